/*
 * Runs as a Quartz job through AbstractJob, which calls process after marking the queue item as
 * started. process recovers the queue id and item id from the job key. When the item id starts
 * with syncOrderReceiveStatus, it calls LogisticsService.syncJob with the queue id. It then sets
 * status "0" on the def_queue_item document that matches both ids.
 */
package kr.soltadex.weitaokr.task.Logistics;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;

import kr.soltadex.business.common.agent.UiAgent;
import kr.soltadex.common.exception.CommonException;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.weitaokr.service.LogisticsService;
import kr.soltadex.weitaokr.task.common.AbstractJob;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Component;

@RefreshScope @Component
public class OrderDeliveryStatusJob extends AbstractJob {
  private static final Logger log = LogManager.getLogger(OrderDeliveryStatusJob.class);

  @Autowired
  MongoTemplate mongoTemplate;

  @Autowired
  UiAgent uiAgent;

  @Autowired
  LogisticsService logisticsService;

  /**
   * 方法描述 : 执行Job
   * @see kr.soltadex.weitaokr.task.common.AbstractJob#process(org.quartz.JobExecutionContext)
   */
  @Override
  protected void process(JobExecutionContext jec) throws CommonException {
    log.debug("doing update order delivery status job......");

    JobKey jobKey = jec.getJobDetail().getKey();

    String queue_id = jobKey.getGroup();
    String queue_item_id = jobKey.getName();

    // replace drops every occurrence of each prefix, not only a leading one: a group of queue_5f1a
    // becomes 5f1a, and a name of queue_item_syncOrderReceiveStatus becomes
    // syncOrderReceiveStatus.
    queue_item_id = queue_item_id.replace("queue_item_", "");
    queue_id = queue_id.replace("queue_", "");

    log.info("定时任务 queue_id:" + queue_id + "  queue_item_id:" + queue_item_id);
    if (queue_item_id.startsWith("syncOrderReceiveStatus")) {
      //调用接口执行相应实现方法
      JSONObject param = new JSONObject();
      param.put("id", queue_id);
      DataRequest request = new DataRequest();
      request.setData(param);
      logisticsService.syncJob(request);
    }

    BasicDBObject query = new BasicDBObject();
    query.put("queue_id", queue_id);
    query.put("queue_item_id", queue_item_id);

    BasicDBObject update = new BasicDBObject();
    update.put("status", "0");

    // This runs for every item, synced or not, but if syncJob throws, it is skipped.
    // executeInternal writes its own status after process returns, so a document matched by both
    // updates ends with status 4.
    mongoTemplate.getCollection("def_queue_item").update(query, new BasicDBObject("$set", update));

  }

}
