/*
 * Sends a push reminder for one memorandum entry when its Quartz trigger fires. The entry's id
 * comes from the job data map under "_id" and is looked up through memorandumService. The first
 * element of the returned "message" array supplies the owning user_id and the reminder text. The
 * user's phone becomes the push alias, and both a notification and a message are sent. The
 * payload, stamped with notice_time, is then inserted into def_notice_log, and the run ends with a
 * 10-second pause.
 */
package kr.soltadex.weitaokr.task.vip.vipremind;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kr.soltadex.business.entity.User;
import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import kr.soltadex.weitaokr.service.MemorandumService;
import kr.soltadex.weitaokr.service.PushService;
import kr.soltadex.weitaokr.task.common.AbstractJob;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

@Component
public class VipRemindJob extends AbstractJob {
    private static final Logger log = LogManager.getLogger(VipRemindJob.class);

    @Autowired
    MemorandumService memorandumService;
    @Autowired
    PushService pushService;

    @Autowired
    MongoTemplate mongoTemplate;
    @Override
    protected void process(JobExecutionContext jec) throws CommonException {
            log.debug("doing......");
            JobDataMap jdm = jec.getJobDetail().getJobDataMap();
            log.info(jdm);

            // Without an "_id" in the job data the job ends silently; a value that is not a valid
            // ObjectId string makes the next line throw out of process, since nothing here catches
            // it.
            if (StringUtils.isNull(jdm.get("_id"))){
                return;
            }

            ObjectId _id = new ObjectId(StringUtils.valueOf(jdm.get("_id")));
            JSONObject data = new JSONObject();
            // This object is reused: it is the query payload here, then it is cleared and refilled
            // as the push payload.
            data.put("id",_id);
            DataRequest drq = new DataRequest();
            drq.setData(data);
            DataResponse drs = memorandumService.query(drq);
            // A null or non-success query result, an empty data object or an empty "message" array
            // each end the run with an error log and send nothing.
            if (drs == null || !Status.SUCCESS.equals(drs.getStatus())){
                log.error("query data error");
                return;
            }

            log.info("data:" + drs.getData());
            JSONObject memorandum_data = drs.getData();
            if (memorandum_data==null || memorandum_data.isEmpty()){
                log.error("data is null");
                return;
            }
            JSONArray memorandum_list = memorandum_data.getJSONArray("message");
             if (memorandum_list==null || memorandum_list.isEmpty() || memorandum_list.size()<=0){
                 log.error("data list is null");
                 return;
             }
             // Only the first entry of the array is used.
             memorandum_data = memorandum_list.getJSONObject(0);
             // Clearing drops the "id" query key, so the push payload holds only the fields added
             // below.
             data.clear();
            String user_id = memorandum_data.getString("user_id");
            Query query = new Query();
            query.addCriteria(Criteria.where("user_id").is(user_id));
            User u=mongoTemplate.findOne(query,User.class);
            // A memorandum whose user_id matches no User sends no push and writes no log entry.
            if(null==u){
                return;
            }
             String content = memorandum_data.getString("content");
             String phone = u.getPhone();

             data.put("alias",phone);
             data.put("user_id",user_id);
             // Blank or missing content falls back to a default reminder sentence.
             data.put("content",StringUtils.isNull(content)?"您有个备忘提醒，请查看。":content);
             data.put("title","备忘录提醒");
             data.put("sound","memorandum.caf");
             JSONObject extra = new JSONObject();
             // The memorandum id is sent as its hex string under extra.remind_id.
             extra.put("remind_id",_id.toString());
             data.put("extra",extra);
             drq.setData(data);
            // Both push calls receive the same payload; the notification result is overwritten at
            // once, so only the message result is checked and logged.
            drs = pushService.notification(drq);
            drs = pushService.message(drq);
            if (drs == null){
                log.error("push message error");
            } else {
                log.info("push message resutl:" + drs.getStatus());
            }

            // 记录通知日志
            data.put("notice_time", TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));
            // The log entry is the push payload itself plus notice_time, and it is inserted
            // whether or not the push succeeded.
            mongoTemplate.insert(data,"def_notice_log");
            // Each run holds its worker thread for 10 seconds after logging; an interrupted sleep
            // is only logged.
            try {Thread.sleep(10 * 1000);} catch (Exception e) {log.error("sleep 10000 error:" + e.getLocalizedMessage(),e);}


    }

}
