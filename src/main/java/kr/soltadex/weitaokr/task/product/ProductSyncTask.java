/*
 * Every hour on the hour, asks WingMixAgent at /pvh/executionSyncProduct to sync products for an
 * hour slot. The slot is an hour-precision "yyyy-MM-dd HH" string from TimeUtils.getNextHour with
 * offset -1. The method has no @Async, so the call runs on the scheduling thread, and the response
 * is only logged.
 */
package kr.soltadex.weitaokr.task.product;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kr.soltadex.business.common.agent.WingMixAgent;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class ProductSyncTask {
    private static final Logger log = LoggerFactory.getLogger(ProductSyncTask.class);

    private final WingMixAgent wingMixAgent;

    @Scheduled(cron = "0 0 * * * *")
    public void productSync() {
        // 获取上1个小时时间
        String time = TimeUtils.getNextHour(new Date(), -1, "yyyy-MM-dd HH");
        // The slot goes in the exec_time field, the only field sent.
        DataRequest dataRequest = new DataRequest();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("exec_time", time);
        dataRequest.setData(jsonObject);
        DataResponse dataResponse = wingMixAgent.callRest(dataRequest, "/pvh/executionSyncProduct");
        log.info("productSync:{}", dataResponse);
    }

}
