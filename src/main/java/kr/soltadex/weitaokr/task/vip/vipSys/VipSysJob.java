/*
 * Syncs one user's contact list for a queued sync record. The Quartz job group name, minus
 * "queue_", gives the record id, and the SysContact record is loaded by that id. Nothing happens
 * if the record is missing or already marked active "Y". Otherwise wxService.getContactList is
 * called for the record's user, with one retry 3 seconds later. A successful "message" array is
 * handed to a background PushServiceImpl.WxGetFriends thread. After a second failure, the cause,
 * the user's port and the current time are written back onto the record.
 */
package kr.soltadex.weitaokr.task.vip.vipSys;

import com.alibaba.fastjson.JSONObject;

import kr.soltadex.business.common.feignclient.MessageService;
import kr.soltadex.business.entity.SysContact;
import kr.soltadex.business.entity.User;
import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import kr.soltadex.starter.util.redis.RedisClient;
import kr.soltadex.weitaokr.service.MemorandumService;
import kr.soltadex.weitaokr.service.PushService;
import kr.soltadex.weitaokr.service.WxService;
import kr.soltadex.weitaokr.service.impl.PushServiceImpl;
import kr.soltadex.weitaokr.task.common.AbstractJob;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;

/**
 * 同步联系人数据
 */
@Component
public class VipSysJob extends AbstractJob {
    private static final Logger log = LogManager.getLogger(VipSysJob.class);

    @Autowired
    MemorandumService memorandumService;
    @Autowired
    PushService pushService;

    @Autowired
    MongoTemplate mongoTemplate;

    @Autowired
    WxService wxService;
    @Autowired
    RedisClient redisClient;
    @Autowired
    MessageService messageService;

    @Override
    protected void process(JobExecutionContext jec) throws CommonException {
        log.debug("doing......");
        JobKey jobKey = jec.getJobDetail().getKey();
        // The group name carries the record id behind a "queue_" prefix; replace strips every
        // occurrence, so "queue_123" becomes "123".
        String queue_id = jobKey.getGroup();
        queue_id = queue_id.replace("queue_", "");
        log.info("测试定时任务 queue_id:" + queue_id);
        Query query_ = new Query();
        // The lookup matches the sys_contacts_id field, while the failure update further down
        // matches _id as an ObjectId built from the same string.
        query_.addCriteria(Criteria.where("sys_contacts_id").is(queue_id));
        SysContact sysContact = mongoTemplate.findOne(query_, SysContact.class);
        if (sysContact == null) {
            return;
        }
        String is_active = sysContact.getIs_active();
        if (is_active.equals("Y")) {
            return;
        }
        // Every failure below, including a malformed id at the ObjectId conversion, is caught and
        // logged at info level, so the scheduler always sees the run as completed.
        try {
            DataRequest dataRequest = new DataRequest();
            // The record's stored data is passed unchanged as the contact-list request, and its
            // user_id field also selects the user.
            dataRequest.setData(sysContact.getData());
            String id = sysContact.getSys_contacts_id();
            String user_id = sysContact.getData().getString("user_id");
            Query query_user = new Query();
            query_user.addCriteria(Criteria.where("user_id").is(user_id));
            User user = mongoTemplate.findOne(query_user, User.class);
            TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);
            // Without a matching user that has a uin, no request is made and nothing is recorded
            // on the record.
            if (null != user && null != user.getUin()) {
                // The port is kept only so it can be stored on the record if both attempts fail.
                String port = user.getPort();
                //数据请求
                DataResponse dataResponse = wxService.getContactList(dataRequest);
                log.info("-user_id----" + user_id + dataResponse.getStatus().toString());
                // A successful response without a "message" key starts no sync and is not retried.
                if (dataResponse.getStatus().equals(Status.SUCCESS)) {
                    JSONObject object_ = dataResponse.getData();
                    if (object_.containsKey("message")) {
                        // The friend sync runs on its own new thread, so process returns without
                        // waiting for it; the record id travels with the contact array.
                        new Thread(new PushServiceImpl.WxGetFriends(object_.getJSONArray("message"), user_id, user.getUin(), id)).start();
                        log.info("-开始-同步联系人数据1-user_id-" + user_id);
                    }
                } else {
//                第2次执行时判断
                    log.info("---第二次获取--user_id-" + user_id);
                    try {
                        // The retry waits 3000 ms; if the sleep is interrupted, the trace is
                        // printed and the retry still runs.
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // The retry sends the same request object as the first attempt.
                    DataResponse dataResponse_ = wxService.getContactList(dataRequest);
                    log.info("第二次获取联系人--" + dataRequest + dataResponse_.getMsg() + dataResponse_.getStatus().toString());
                    if (dataResponse_.getStatus().equals(Status.SUCCESS)) {
                        JSONObject object_ = dataResponse_.getData();
                        if (object_.containsKey("message")) {
                            new Thread(new PushServiceImpl.WxGetFriends(object_.getJSONArray("message"), user_id, user.getUin(), id)).start();
                            log.info("-开始第二次-同步联系人数据--user_id-" + user_id);
                        }
                    } else {
                        // With a blank id there is no document to mark, so the failure is only
                        // logged.
                        if (StringUtils.isNotBlank(id)) {
                            Query query_sys = new Query();
                            query_sys.addCriteria(Criteria.where("_id").is(new ObjectId(id)));
                            Update update = new Update();
                            update.set("cause", dataResponse_.getMsg());
                            update.set("port", port);
                            update.set("operation", TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));
                            // An upsert writes the fields onto the document with that _id, or
                            // creates one with that _id if none exists.
                            mongoTemplate.upsert(query_sys, update, SysContact.class);
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.info(e, e);
        }
    }

}
