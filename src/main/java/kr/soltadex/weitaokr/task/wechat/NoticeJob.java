/*
 * Resends one WeChat mini-program template message that was logged in log_send_template with
 * errcode "41028". The job group name minus "queue_" is the log document's _id, and the job name
 * minus "queue_item_" is only logged. The matching record's send fields are copied into a request
 * to /wechat/mini/sendTemplateMessage through WechatAgent. The record is deleted when the reply
 * code is "0", and otherwise it stays in the collection.
 */
package kr.soltadex.weitaokr.task.wechat;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import kr.soltadex.business.common.agent.WechatAgent;
import kr.soltadex.business.common.feignclient.MessageService;
import kr.soltadex.common.exception.CommonException;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.weitaokr.task.common.AbstractJob;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;

public class NoticeJob extends AbstractJob {
    private static final Logger log = LogManager.getLogger(NoticeJob.class);

    @Autowired
    MongoTemplate mongoTemplate;
    @Autowired
    MessageService sysMessageService;
    @Autowired
    WechatAgent wechatAgent;


    @Override
    protected void process(JobExecutionContext jec) throws CommonException {
        log.debug("doing......");
        JobKey jobKey = jec.getJobDetail().getKey();
        String queue_id = jobKey.getGroup();
        // The item id is used only in the log line below.
        String queue_item_id = jobKey.getName();
        queue_item_id = queue_item_id.replace("queue_item_", "");
        queue_id = queue_id.replace("queue_", "");
        log.info("测试定时任务 queue_id:" + queue_id + "  queue_item_id:" + queue_item_id);

        BasicDBObject query = new BasicDBObject();
        // errcode is matched as the string "41028", together with the exact _id, so the cursor
        // yields at most one record.
        query.put("errcode","41028");
        // A group name that is not a valid ObjectId after stripping throws here, outside the try,
        // so the exception leaves process.
        query.put("_id",new ObjectId(queue_id));
        DBCursor cursor = mongoTemplate.getCollection("log_send_template").find(query);
        while (cursor.hasNext()){
            DBObject object = cursor.next();
            try{
                DataRequest request = new DataRequest();
                JSONObject paramSend = new JSONObject();
                // The six fields are copied from the stored record as they are, so the resend
                // carries the original page, form_id and data.
                paramSend.put("mini_appid", object.get("mini_appid"));
                paramSend.put("template_id", object.get("template_id"));
                paramSend.put("openid", object.get("openid"));
                paramSend.put("page", object.get("page"));
                paramSend.put("form_id", object.get("form_id"));
                paramSend.put("data", object.get("data"));
                request.setData(paramSend);
                DataResponse dataResponse = wechatAgent.callRest(request, "/wechat/mini/sendTemplateMessage");
                // Only reply code "0" counts as delivered; any other reply leaves the record in
                // place.
                if(dataResponse.getCode().equals("0")){
                    // The delete reuses the lookup query, so it removes only this record, and only
                    // while it still carries errcode "41028".
                    mongoTemplate.getCollection("log_send_template").remove(query);
                }
            } catch (Exception e){
                // A failed resend is logged with the queue id, and the record is kept.
                log.error("sendTemplateMessage resend failed, queue_id:" + queue_id, e);
            }
        }
    }

}
