/*
 * Handles user-level requests, each reading JSON data and answering with a DataResponse: starting
 * a contact sync, logging logins, listing stores, setting a refund address and listing payment
 * accounts. Contact sync is the stateful flow. A Redis key per user records progress, a
 * def_sys_contacts document records the task, and JobService schedules a job whose definition
 * carries that document's id. The other methods are single MongoDB reads or writes.
 */
package kr.soltadex.weitaokr.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.time.LocalDateTime;
import java.util.List;
import java.util.regex.Pattern;

import kr.soltadex.business.entity.ApplyRefund;
import kr.soltadex.business.entity.Store;
import kr.soltadex.business.entity.SysContact;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import kr.soltadex.starter.util.redis.RedisClient;
import kr.soltadex.weitaokr.service.JobService;
import kr.soltadex.weitaokr.service.UserService;
import kr.soltadex.weitaokr.service.WxService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

@Service
public class USerServiceImpl implements UserService {
    private static final Logger log = LogManager.getLogger(USerServiceImpl.class);
    @Autowired
    MongoTemplate mongoTemplate;
    @Autowired
    WxService wxService;
    @Autowired
    RedisClient redisClient;
    @Autowired
    JobService jobService;

    //同步联系人
    @Override
    public DataResponse syncContacts(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        // The Redis key decides the outcome. Absent starts a new sync, "SUCCESS" reports success,
        // and any other value, such as the ONGOING marker set below, reports that a sync is in
        // progress.
        String user_id = data.getString("user_id");
        //redis获取同步进度
        String redis_time = redisClient.getValueOps().getValueString("syncContacts" + user_id);
        log.info("--redis_time--" + user_id + "----" + redis_time);
        //没有同步进度  开始同步
        if (StringUtils.isNull(redis_time)) {

                String now = TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);
                try {
                    // Looks back from now by the -0.3 offset given to getHourAfter. created_date
                    // values are strings from the same formatter, so $gt compares them as strings.
                    String team_before = TimeUtils.getHourAfter(-0.3, now, TimeUtils.DATETIME_FORMAT_DATE);
                    BasicDBObject basicDBObject = new BasicDBObject();
                    basicDBObject.put("data.user_id", user_id);
                    basicDBObject.put("is_active", "N");
                    basicDBObject.put("created_date", new BasicDBObject("$gt", team_before));
                    basicDBObject.put("cause", new BasicDBObject("$ne", "当前微信暂未绑定"));
                    long count = mongoTemplate.getCollection("def_sys_contacts").count(basicDBObject);
                    // A recent unfinished task (is_active "N") whose cause differs from the fixed
                    // message in the filter blocks a new sync. This catches a pending task even
                    // when the Redis key is missing.
                    if (count != 0) {
                        return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("正在同步中……");
                    }

                    // The ONGOING marker is written before the task and job are created, so
                    // requests arriving after this point see a non-SUCCESS value and are turned
                    // away. Its expiry of 30*60 = 1800 lets the marker clear by itself.
                    redisClient.getValueOps().setValueObjectWithExpire("syncContacts" + user_id, Status.ONGOING.toString(), 30 * 60);
                    //保存任务
                    SysContact sysContact = new SysContact();
                    // The whole request data, user_id included, is stored with the task, and the
                    // job definition references this document by its generated _id.
                    sysContact.setData(dataRequest.getData());
                    sysContact.setIs_active("N");
                    sysContact.setCreated_date(TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));
                    mongoTemplate.insert(sysContact, "def_sys_contacts");
                    //启动定时任务
                    String cron = TimeUtils.getHourAfter(0.02, now, TimeUtils.DATETIME_FORMAT_DATE);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("is_active", "Y");
                    jsonObject.put("class_name", "kr.soltadex.weitaokr.task.vip.vipSys.VipSysJob");//任务类
                    jsonObject.put("user_id", user_id);
                    jsonObject.put("creator_id", user_id);
                    jsonObject.put("modifier_id", user_id);
                    jsonObject.put("created_date", now);
                    jsonObject.put("modified_date", now);
                    jsonObject.put("_id", sysContact.get_id().toString());//关联id
                    jsonObject.put("total_count", "1");
                    jsonObject.put("status", "-1");
                    JSONObject recurrence = new JSONObject();
                    recurrence.put("cron", TimeUtils.getCron(TimeUtils.DATETIME_FORMAT_DATE.parse(cron)));
                    recurrence.put("type", "Fixed");
                    jsonObject.put("recurrence", recurrence);
                    //添加任务
                    int a = jobService.addJob(jsonObject);
                    log.info("#######创建定时任务  同步联系人#####" + a);


                } catch (Exception e) {
                    log.error("syncContacts error " + user_id, e);
                    // Deleting the Redis key on any failure lets the user retry at once rather
                    // than wait for the marker to expire. A task document inserted before the
                    // failure stays in def_sys_contacts.
                    redisClient.getRedisTemplate().delete("syncContacts" + user_id);
                    return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("同步失败");
                }
            }else {
                if(!"SUCCESS".equals(redis_time)){
                    return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("正在同步中……");
                }
            }



        JSONObject object = new JSONObject();
        object.put("message", "同步成功");
        return new DataResponse().setStatus(Status.SUCCESS).setData(object).setCode("0").setMsg("同步成功");
    }


    @Override
    public DataResponse userLogSave(DataRequest dataRequest) {
        //基础数据获取
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        // Keeps one document per day in def_user_login, keyed by the login_time date string, with
        // one field per hour holding an array of {user_id} objects.
        String time = TimeUtils.getCurrentTimeInString(TimeUtils.DATE_FORMAT_DATE);
        LocalDateTime currentTime = LocalDateTime.now();
        //构造数据
        JSONObject object = new JSONObject();
        object.put("user_id",user_id);
        //构造查询
        BasicDBObject query = new BasicDBObject();
        query.put("login_time",time);
        //构造插入
        BasicDBObject update = new BasicDBObject();
        BasicDBObject basicDBObject = new BasicDBObject();
        // The field name is the hour as a string from "0" to "23". A login at 14:05 adds {user_id}
        // to the "14" array of today's document.
        basicDBObject.put(currentTime.getHour()+"",object);
        update.put("$addToSet",basicDBObject);
        // upsert creates the day's document on its first login. $addToSet keeps one entry per user
        // per hour however often that user logs in.
        mongoTemplate.getCollection("def_user_login").update(query,update,true,true);
        return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setMsg("记录成功");
    }

    @Override
    public DataResponse storeQueryList(JSONObject data) {
        String corp_code =data.getString("corp_code");
        // page_num and page_size must both be present, because getInteger returns null and
        // unboxing it in the skip multiplication throws.
        Integer page_size =data.getInteger("page_size");
        Integer page_num = data.getInteger("page_num");
        if(StringUtils.isNull(corp_code)){
            return new DataResponse().setMsg("企业编号不能为空").setStatus(Status.FAILED).setCode("-1");
        }
        String value = data.getString("search_value");
        Query query = new Query();
        if(StringUtils.isNotNull(value)){
            // Pattern.quote makes search_value literal, so characters such as '.' or '*' match
            // themselves. The case-insensitive pattern finds the text anywhere in store_name.
            query.addCriteria(Criteria.where("store_name").regex(Pattern.quote(value), "i"));
        }
        query.addCriteria(Criteria.where("corp_code").is(corp_code));

        // Pages are zero-based and no sort is applied, so records come in MongoDB's natural order.
        query.skip(page_num * page_size);
        query.limit(page_size);
        List<Store> storeList = mongoTemplate.find(query,Store.class);
        JSONObject object = new JSONObject();
        object.put("list",storeList);
        return new DataResponse().setMsg("查询成功").setStatus(Status.SUCCESS).setCode("0").setData(object);
    }

    //申请处理
    @Override
    public DataResponse applyRefundOperate(JSONObject data) {
        //1、基础数据
        String id = data.getString("id");
        //2、地址
        JSONObject address = data.getJSONObject("address");
        //3、修改
        mongoTemplate.updateFirst(Query.query(Criteria.where("_id").is(new ObjectId(id))), Update.update("address", address), ApplyRefund.class);
        // updateFirst replaces the whole address field with the request's object. The response is
        // SUCCESS whether or not a document matched the id.
        return new DataResponse().setMsg("").setStatus(Status.SUCCESS).setCode("0");
    }


    /**
     * 用户的第三方收款账号
     * <p>
     *      有 team_id 时查询团队的收款账号，否则查询用户自己创建的收款账号
     * </p>
     *
     * @param dataRequest 请求
     * @return 请求的返回值
     */
    @Override
    public DataResponse userPaymentAccount(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();

        //获取请求的基本数据
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        String team_id = data.getString("team_id");


        BasicDBObject payment_account_query = new BasicDBObject();
        JSONArray array = new JSONArray();

        // team_id 不为空 属于团队收款账号 否则是用户自己的
        if (StringUtils.isNotNull(team_id)){
            // The empty query above is always replaced. When a team_id is given, user_id plays no
            // part in the filter.
            payment_account_query = new BasicDBObject("team_id", team_id);
        }else {
            payment_account_query = new BasicDBObject("creator_id", user_id);
        }

        log.debug("query:" + payment_account_query.toString());
        DBCursor payment_accounts = mongoTemplate.getCollection("def_payment_account").find(payment_account_query);
        while (payment_accounts.hasNext()){
            DBObject object = payment_accounts.next();
            // Each _id is copied out as its hex string under id and then removed, giving the same
            // reply shape as the reminder lists.
            object.put("id", object.get("_id").toString());
            object.removeField("_id");
            array.add(object);
        }

        JSONObject result = new JSONObject();
        result.put("message", array);

        return dataResponse.setCode("0").setStatus(Status.SUCCESS).setData(result);
    }
}
