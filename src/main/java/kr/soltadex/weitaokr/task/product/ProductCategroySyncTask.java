/*
 * Triggers two category syncs through WingMixAgent every day at midnight (seconds, minutes and
 * hours all 0). Each method sends a type, "ck" or "tommy", with syncSort "true" to
 * /pvh/syncCategory and logs the response. @Async("taskExecutor") moves each call off the
 * scheduler thread, so the two run independently and their order is not fixed.
 */
package kr.soltadex.weitaokr.task.product;

import com.alibaba.fastjson.JSONObject;

import kr.soltadex.business.common.agent.WingMixAgent;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class ProductCategroySyncTask {
    private static final Logger log = LoggerFactory.getLogger(ProductCategroySyncTask.class);

    /**
     * Injected through the constructor that Lombok generates for final fields.
     */
    private final WingMixAgent wingMixAgent;


    @Async("taskExecutor")
    @Scheduled(cron = "0 0 0 * * *")
    public void productCategroySyncByCk() {
        DataRequest dataRequest = new DataRequest();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", "ck");
        // syncSort is sent as the string "true", not as a JSON boolean.
        jsonObject.put("syncSort", "true");
        dataRequest.setData(jsonObject);
        DataResponse dataResponse = wingMixAgent.callRest(dataRequest, "/pvh/syncCategory");
        log.info("productCategroySync--ck:{}", dataResponse);
    }

    /**
     * Same schedule as the "ck" method, so both fire together and may overlap on the executor.
     */
    @Async("taskExecutor")
    @Scheduled(cron = "0 0 0 * * *")
    public void productCategroySyncByTommy() {
        DataRequest dataRequest = new DataRequest();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", "tommy");
        jsonObject.put("syncSort", "true");
        dataRequest.setData(jsonObject);
        DataResponse dataResponse = wingMixAgent.callRest(dataRequest, "/pvh/syncCategory");
        log.info("productCategroySync--tommy:{}", dataResponse);
    }


}
