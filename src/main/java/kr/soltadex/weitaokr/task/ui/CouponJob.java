/*
 * When the job name starts with "sendCoupon", passes the coupon id taken from the key's group to
 * the UI agent at "/management/coupon/sendCouponJob". Any call that returns normally then sets the
 * matching def_queue_item entry to status "0", including names that match no step.
 */
package kr.soltadex.weitaokr.task.ui;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;

import kr.soltadex.business.common.agent.UiAgent;
import kr.soltadex.common.exception.CommonException;
import kr.soltadex.weitaokr.service.PushService;
import kr.soltadex.weitaokr.task.common.AbstractJob;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Component;

@RefreshScope
@Component
public class CouponJob extends AbstractJob {
    private static final Logger log = LogManager.getLogger(CouponJob.class);

    @Autowired
    PushService pushService;

    @Autowired
    MongoTemplate mongoTemplate;

    @Autowired
    UiAgent uiAgent;


    @Override
    protected void process(JobExecutionContext jec) throws CommonException {
        log.debug("doing......");
        // 得到任务详情
        JobKey jobKey = jec.getJobDetail().getKey();
        // 队列id
        String queue_id = jobKey.getGroup();
        // 队列项id
        String queue_item_id = jobKey.getName();
        // replace strips every occurrence of the prefix, so the stripped names must match what
        // def_queue_item stores.
        queue_item_id = queue_item_id.replace("queue_item_", "");
        queue_id = queue_id.replace("queue_", "");
        log.info("测试定时任务 queue_id:" + queue_id + "  queue_item_id:" + queue_item_id);

        if (queue_item_id.startsWith("sendCoupon")) {
            JSONObject param = new JSONObject();
            param.put("id", queue_id);
            // The agent's response is not read; if getData throws, process exits before the queue
            // item is marked done.
            uiAgent.getData(param, "/management/coupon/sendCouponJob");
        }
        // The entry is matched on both stripped ids, and update without multi changes at most one
        // entry.
        BasicDBObject query = new BasicDBObject();
        query.put("queue_id", queue_id);
        query.put("queue_item_id", queue_item_id);

        BasicDBObject update = new BasicDBObject();
        update.put("status", "0");
        mongoTemplate.getCollection("def_queue_item").update(query, new BasicDBObject("$set", update));

    }
}
