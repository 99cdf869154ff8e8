/*
 * Schedules the service's background jobs. A daily birthday job sends one message per advisor
 * whose VIPs have a birthday today. Morning and afternoon memo jobs push reminder counts to users'
 * phones. One job copies paid-order totals onto Vip records, and a contact sync pulls contact
 * lists through WxService into Vip documents. Most public methods create or reuse a
 * ScheduledExecutorService and register one Runnable inner class, either at a time of day computed
 * by getTimeMillis or at a fixed delay. The inner classes are non-static, so they share the outer
 * instance's service fields and fill any that are null from SpringUtils at run time. Every job
 * reads MongoDB through MongoTemplate, using raw $match/$group pipelines or Spring Query objects,
 * and catches Exception around its whole body.
 */
package kr.soltadex.weitaokr.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.AggregationOutput;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kr.soltadex.business.entity.SysContact;
import kr.soltadex.business.entity.User;
import kr.soltadex.business.entity.Vip;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.common.util.spring.SpringUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import kr.soltadex.starter.util.redis.RedisClient;
import kr.soltadex.weitaokr.task.common.QueueInit;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

public class Schedule {
    private static final Logger log = LogManager.getLogger(Schedule.class);
    /**
     * Used only by getTimeMillis: dayFormat renders today's date with a two-digit year, and
     * dateFormat parses that date plus an HH:mm:ss time back into a Date. Both are static and
     * shared by every instance.
     */
    private static DateFormat dateFormat = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
    private static DateFormat dayFormat = new SimpleDateFormat("yy-MM-dd");
    /**
     * Shared by all instances, and only fixBirthSys schedules on it. The other scheduling methods
     * build their own executor on each call, so calling one of them twice registers its task
     * twice.
     */
    private static ScheduledExecutorService excutor= Executors.newScheduledThreadPool(15);

    /**
     * Injected only when Spring manages the instance; otherwise it is filled by the constructor or
     * lazily by the task that needs it.
     */
    @Autowired
    MongoTemplate mongoTemplate;

    @Autowired
    PushService pushService;

    /**
     * The constructor does not fetch this; QuzrtzTask and VipSys look it up on first use if it is
     * null.
     */
    @Autowired
    kr.soltadex.business.common.feignclient.MessageService sysMessageService;
    @Autowired
    WxService wxService;
    /**
     * Read only by VipSys, which fetches it by bean name when it is null.
     */
    @Autowired
    RedisClient redisClient;

    /*队列初始化器*/
    @Autowired
    private QueueInit queueInit;

    public Schedule(){
        try{
            if (null == mongoTemplate) {
                mongoTemplate = (MongoTemplate)SpringUtils.getBean("mongoTemplate");
                pushService = SpringUtils.getBean(PushService.class);
                wxService = SpringUtils.getBean(WxService.class);
            }
        }
        catch (Exception e){

        }
    }

    //如执行一个周期性任务
    public void fixedRate(String time) {
        // Registers QuzrtzTask to run once a day at the given HH:mm:ss, using a fresh
        // single-thread pool for each call.
        ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
        //生日执行时间设定  接收用户输入的定制执行时间
        long oneDay = 24 * 60 * 60 * 1000;
        // Milliseconds from now until today's occurrence of time. Example: time 08:00:00 called at
        // 09:30 gives minus 5 400 000 ms, meaning the slot has already passed today.
        long initDelay  = getTimeMillis(time) - System.currentTimeMillis();
        // A slot that has already passed is moved to tomorrow by adding one day: minus 5 400 000
        // plus 86 400 000 gives 81 000 000 ms, or 22.5 hours, which lands on 08:00 the next day.
        // Called at 07:00 instead, the delay stays at 3 600 000.
        initDelay  = initDelay > 0 ? initDelay  : oneDay+initDelay;
        // A fixed rate keeps starts 24 h apart, measured from the first start, so runs stay at the
        // same clock time as long as each run lasts under a day. A periodic task that throws is
        // never run again, which the task's own catch of Exception prevents.
        executor.scheduleAtFixedRate(
                //要执行的任务
                new QuzrtzTask(time),
                initDelay  ,
                oneDay,
                //初始时间的时间单位
                TimeUnit.MILLISECONDS
        );
    }

    public void fixDelay() {
        // Recomputes VIP trade totals 5 s after the call and then 2 s after each run ends. Because
        // the delay is fixed, only one run is active at a time even though the pool has five
        // threads.
        ScheduledExecutorService excutor= Executors.newScheduledThreadPool(5);
        excutor.scheduleWithFixedDelay(new VipTask(""),
                5L,
                2L,
                //初始时间的时间单位
                TimeUnit.SECONDS);
    }

   //测试
    public void Test() {
        // Runs the afternoon memo task 20 s after the call and then 180 s after each run ends,
        // with 16:00:00 as the cutoff for the completed-today count.
        ScheduledExecutorService excutor= Executors.newSingleThreadScheduledExecutor();//创建一个单线程的执行器
        excutor.scheduleWithFixedDelay(new MemorandumTaskOne("16:00:00"),
                20L,
                180L,
                //初始时间的时间单位
                TimeUnit.SECONDS);

    }

    public void fixSaleDelay() {
        // Same VipTask as fixDelay but on a slower cycle: the first run comes after 20 s, then
        // each next run 180 s after the previous one ends.
        ScheduledExecutorService excutor= Executors.newScheduledThreadPool(1);
        excutor.scheduleWithFixedDelay(new VipTask(""),
                20L,
                180L,
                //初始时间的时间单位
                TimeUnit.SECONDS);

    }

    public void fixDelaySys(String asc){
    }



    /**
     * Unlike fixedRate, this takes no time of day, so the daily cycle is anchored to when this
     * method was called plus the length of each run.
     */
    public void fixBirthSys(){
        // This runs on the shared 15-thread pool: first after 20 s, then a day after each run
        // finishes. Every run sends one birthday message per advisor and inserts one
        // def_sys_birth_notice record.
        excutor.scheduleWithFixedDelay(new QuzrtzTask(""),
                20L,
                24 * 60 * 60L,
                //初始时间的时间单位
                TimeUnit.SECONDS);
    }

    public void dayOfDelay(String time) {
        // Schedules the afternoon memo push daily at time. Inside the task, time also ends the
        // window used to count today's completed memos.
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();//创建一个单线程的执行器
        //下午执行时间设定  接收用户输入的定制执行时间
        long oneDay = 24 * 60 * 60 * 1000;
        long initDelay  = getTimeMillis(time) - System.currentTimeMillis();
        // Same rollover rule as fixedRate: a time already past today is moved to tomorrow by
        // adding one day.
        initDelay  = initDelay > 0 ? initDelay  : oneDay+initDelay;

        executor.scheduleAtFixedRate(
                //要执行的任务
                new MemorandumTaskOne(time),
                initDelay  ,
                oneDay,
                //初始时间的时间单位
                TimeUnit.MILLISECONDS
        );
    }

    public void dayOfDelayMemorandum(String time) {
        // Schedules the morning memo push daily at time. Inside the task, time splits today's open
        // memos into overdue ones (due at or before it) and ones still to do (due after it).
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();//创建一个单线程的执行器
        //早上执行时间设定  接收用户输入的定制执行时间
        long oneDay = 24 * 60 * 60 * 1000;
        long initDelay  = getTimeMillis(time) - System.currentTimeMillis();
        // Same rollover as fixedRate. For example, time 07:30:00 called at 07:31:00 waits 86 340
        // 000 ms.
        initDelay  = initDelay > 0 ? initDelay  : oneDay+initDelay;

        executor.scheduleAtFixedRate(
                //要执行的任务
                new MemorandumTaskTwo(time),
                initDelay  ,
                oneDay,
                //初始时间的时间单位
                TimeUnit.MILLISECONDS
        );
    }

    /**
     * 获取指定时间对应的毫秒数
     * @param time "HH:mm:ss"
     * @return 今天该时间的毫秒数，解析失败时为0
     */
    private static long getTimeMillis(String time) {
        // The date part comes from dayFormat, so both formats agree on the two-digit year. time
        // must match HH:mm:ss; if parsing fails, the trace is printed and 0 is returned.
        try {
            // Example: passing 16:00:00 yields the epoch milliseconds of 16:00 local time today.
            Date currentDate  = dateFormat.parse(dayFormat.format(new Date()) + " " + time);
            return currentDate.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return 0;
    }

    //查询生日提醒事项
    private class QuzrtzTask implements Runnable {
        // 属性
        String time;

        public QuzrtzTask(String time)
        {
            this.time = time;
        }

        /**
         * Each run groups today's active birthday VIPs by their owning user_id, sends one message
         * per user naming one VIP plus the total count, and logs each send in def_sys_birth_notice
         * with is_active Y or N.
         */
        @Override
        public void run() {
            log.info("开始生日提醒");

            try {
                // Checked on each run because the field can still be null when the instance was
                // not built by Spring. The assignment stays on the outer instance, so later runs
                // and the other tasks reuse it.
                if (null == mongoTemplate) {
                    log.info("MongoTemplate is null");
                    mongoTemplate = (MongoTemplate)SpringUtils.getBean("mongoTemplate");;
                }

                if (null == pushService) {
                    log.info("pushService is null");
                    pushService = SpringUtils.getBean(PushService.class);
                }
                if (null == sysMessageService) {
                    log.info("sysMessageService is null");
                    sysMessageService = SpringUtils.getBean(kr.soltadex.business.common.feignclient.MessageService.class);
                }

                //生日 第一步 找到 当前时间 包含 月日的 并且 激活状态的 VIP信息
                DBCollection collection = mongoTemplate.getCollection("def_vip");//生日vip
                BasicDBObject basicDBObject = new BasicDBObject();
                basicDBObject.put("is_active", "Y");//正常
                String start = TimeUtils.getCurrentTimeInString(TimeUtils.DATE_FORMAT_DATE);
                // birthday is matched as an unanchored regex against the current date string with
                // its first four characters removed. For a date string that starts with a
                // four-digit year, this leaves the month-day part, so the year of birth is
                // ignored.
                basicDBObject.put("birthday", new BasicDBObject("$regex", start.substring(4)));
                BasicDBObject match_user = new BasicDBObject("$match",basicDBObject);
                // Groups by user_id and counts, yielding documents shaped like { _id: user_id,
                // counts: 3 }. One message is sent per group.
                DBObject groupField = new BasicDBObject("_id", "$user_id");
                groupField.put("counts", new BasicDBObject("$sum", 1));
                DBObject group_user = new BasicDBObject("$group", groupField);

                // AggregationOutput holds the whole result inline, and the loop below walks it in
                // memory.
                AggregationOutput output_user = collection.aggregate(match_user, group_user);
                for (DBObject dbObject : output_user.results()) {
                    BasicDBObject basicDBObject1 = (BasicDBObject) dbObject;
                    log.info("-----生日----"+basicDBObject1);
                    // The group key is the owning user's id, and counts becomes the number shown
                    // in the message.
                    String user_id = basicDBObject1.getString("_id");
                    int all = basicDBObject1.getInt("counts");
                    //查询此运营顾问绑定当天过生日的VIP
                        collection = mongoTemplate.getCollection("def_vip");
                        // Picks one of this user's VIPs with today's birthday to name in the
                        // message. This lookup has no is_active filter, so the named VIP can be an
                        // inactive one while the count covers only active ones.
                        BasicDBObject basicDB = new BasicDBObject();
                        basicDB.put("user_id", user_id);
                        basicDB.put("birthday", new BasicDBObject("$regex", start.substring(4)));
                        DBObject object_vip = null;
                        try {
                            // A query failure is logged and leaves object_vip null, which skips
                            // this user below without stopping the loop over the other users.
                            object_vip = collection.findOne(basicDB);
                        }catch (Exception e){
                            log.error("quzrtztask query vip error:"+e.getLocalizedMessage(),e);
                        }
                        if(object_vip==null){
                            log.error("quzrtztask query vip is null");
                            continue;
                        }
                        // A missing _id is only logged, and processing of this user continues.
                        if(kr.soltadex.common.util.StringUtils.isNull(object_vip.get("_id"))){
                            log.error("quzrtztask query vip id is null");
                        }
                        // The shown name falls back from vip_name to nick_name when vip_name is
                        // absent or judged null by isNull. If nick_name is absent too, toString
                        // throws and the outer catch ends the whole run, skipping the remaining
                        // users.
                        Object vip_name_value = object_vip.get("vip_name");
                        String vip_name = null == vip_name_value ? null : vip_name_value.toString();
                        if(kr.soltadex.common.util.StringUtils.isNull(vip_name)){
                            vip_name = object_vip.get("nick_name").toString();
                        }
                        JSONObject data = new JSONObject();
                        data.put("user_id", user_id);


                        JSONObject message_content = new JSONObject();
                        // The text quotes the one chosen VIP name followed by the total. For
                        // example, vip_name X with all = 3 reads “X”等3个好友…, and the same wording
                        // is used when all is 1.
                        message_content.put("short_message","“"+vip_name+"”等"+all+"个好友将要（或今日）过生日，快去给TA们送上生日祝福吧~");

                        data.put("message_content", message_content);
                        // type 3001 and send_time belong both to the message that is sent and to
                        // the record that is stored.
                        data.put("type", "3001");
                        String currentTimeInString_2 = TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);
                        data.put("send_time",currentTimeInString_2);
                        DataRequest drq = new DataRequest();
                        drq.setData(data);
                        try {
                            DataResponse dataResponse = null;
                            // The same data object is sent and then inserted, so the stored record
                            // carries user_id, message_content, type and send_time, plus the
                            // is_active outcome added afterwards.
                            dataResponse = sysMessageService.getData("/sysMessage/sendMessage", drq);
                            // The status is compared through toString, so only a status whose
                            // string form is exactly SUCCESS counts as sent; anything else is
                            // stored as N.
                            if ("SUCCESS".equals(dataResponse.getStatus().toString())) {
                                data.put("is_active", "Y");

                            } else {

                                data.put("is_active", "N");
                            }
                            // One notice record is inserted per user per run, whether or not the
                            // send worked.
                            mongoTemplate.insert(data,"def_sys_birth_notice");
                        }catch (Exception e){
                            // Covers a send that throws as well as a null response or status. The
                            // record is still stored, marked N; if this insert also throws, the
                            // outer catch ends the run.
                            data.put("is_active", "N");
                            mongoTemplate.insert(data,"def_sys_birth_notice");
                        }
                }
            } catch (Exception e) {
                // Catching here keeps the periodic schedule alive, since a scheduled task that
                // throws is not run again.
                log.info(e,e);
            }

        }
    }

    /**
     * 早上备忘录提醒
     */
    private class MemorandumTaskTwo implements Runnable {
        // 属性
        String time;

        public MemorandumTaskTwo(String time)
        {
            this.time = time;
        }

        @Override
        public void run() {
            // Morning reminder: for every user with open memos due by the end of today, pushes one
            // message giving the number still due today and the number already overdue.
            log.info("开始早上备忘录提醒");

            try {
                if (null == mongoTemplate) {
                    log.info("MongoTemplate is null");
                    mongoTemplate = (MongoTemplate)SpringUtils.getBean("mongoTemplate");;
                }

                if (null == pushService) {
                    log.info("pushService is null");
                    pushService = SpringUtils.getBean(PushService.class);
                }
                DBCollection collection = mongoTemplate.getCollection("def_memorandum");//备忘录
                BasicDBObject basicDBObject = new BasicDBObject();
                basicDBObject.put("is_active", "Y");//数据正常
                basicDBObject.put("status", "-1");//提醒未完成
                String start = TimeUtils.getCurrentTimeInString(TimeUtils.DATE_FORMAT_DATE);
                // remind_time is compared as a string, so this relies on it being stored in the
                // same zero-padded date-time text as start plus a time. The bound start 23:59:59
                // takes in everything up to the end of today, including earlier days.
                basicDBObject.put("remind_time", new BasicDBObject("$lte", start + " 23:59:59"));
                log.info("--$match---"+basicDBObject);
                BasicDBObject match_user = new BasicDBObject("$match",basicDBObject);
                // Grouping by user_id turns the match into the list of users to notify. The
                // per-user numbers that are sent are computed by the two finds below.
                DBObject groupField = new BasicDBObject("_id", "$user_id");
                groupField.put("counts", new BasicDBObject("$sum", 1));
                DBObject group_user = new BasicDBObject("$group", groupField);

                AggregationOutput output_user = collection.aggregate(match_user, group_user);
                for (DBObject dbObject : output_user.results()) {
                    BasicDBObject basicDBObject1 = (BasicDBObject) dbObject;
                    log.info("-----常用素材----"+basicDBObject1);
                    String user_id = basicDBObject1.getString("_id");
                    basicDBObject1.getInt("counts");
                    //用户ID不为空
                    if (StringUtils.isNotBlank(user_id)) {
                        //查询 是否存在提醒任务 如果有 发送推送
                        Query query = new Query();
                        // Users without a matching User document are skipped, so no push goes out
                        // for them.
                        query.addCriteria(Criteria.where("user_id").is(user_id));
                        User user = mongoTemplate.findOne(query, User.class);
                        if (null == user) {
                            continue;
                        }

                        //已超时的备忘录
                        BasicDBObject basic = new BasicDBObject();
                        basic.put("is_active", "Y");//数据正常
                        basic.put("status", "-1");//提醒未完成
                        basic.put("user_id",user_id);

                        // Overdue: still open and due at or before today's run time, which
                        // includes memos from earlier days.
                        basic.put("remind_time", new BasicDBObject("$lte", start+" "+time));
                        DBCursor cursor_0 =   collection.find(basic);
                        // count() asks the server for the number of matches to the cursor's query;
                        // no documents are fetched.
                        int x = cursor_0.count();


                        //今日待办的备忘录
                        basic.remove("remind_time");

                        // Still to do today: due from the run time up to 23:59:59. Both bounds are
                        // inclusive, so a memo due exactly at time is counted in both x and y.
                        // Example with time 08:00:00: one open memo due yesterday and one due at
                        // 10:00 today give x = 1 and y = 1.
                        basic.put("remind_time", new BasicDBObject("$gte", start+" "+time).append("$lte", start + " 23:59:59"));
                        log.info("---代办---"+basic);
                        DBCursor cursor_y =   collection.find(basic);
                        int y = cursor_y.count();

                        String phone = user.getPhone();//用户手机号
                        log.info("---phone--"+phone);
                        JSONObject data = new JSONObject();
                        data.put("alias", phone);
                        data.put("sound", "memorandum.caf");
                        data.put("user_id", user_id);

                        // Built from the two counts. For example, y = 2 and x = 1 read
                        // 今日您有代办事项2件。另有超时事项1件。
                        String content = "您有一条小秘书的通知：\n早上好！今日您有代办事项"+y+"件。另有超时事项"+x+"件。请注意及时处理。";

                        data.put("content", content);

                        data.put("title", "备忘录提醒");
                        JSONObject extra = new JSONObject();
                        extra.put("remind_user_id", user_id);
                        data.put("extra", extra);
                        DataRequest drq = new DataRequest();
                        drq.setData(data);
                        log.info("---备忘录提醒---"+drq);
                        //推送消息
                        pushService.notification(drq);
                        // The same request goes out twice, once through notification and once
                        // through message.
                        pushService.message(drq);
                    }
                }
            } catch (Exception e) {
                // As in the other tasks, this catch keeps the daily schedule running. A failure on
                // one user ends only this run, not later ones.
                log.info(e,e);
            }

        }
    }
    /**
     * 下午备忘录提醒
     */
    private class MemorandumTaskOne implements Runnable {
        // 属性
        String time;

        public MemorandumTaskOne(String time)
        {
            this.time = time;
        }

        @Override
        public void run() {
            // Afternoon reminder: for each user with open memos due by the end of today, pushes
            // how many memos were completed today up to the run time and how many remain open.
            log.info("开始下午备忘录提醒");

            try {
                if (null == mongoTemplate) {
                    log.info("MongoTemplate is null");
                    mongoTemplate = (MongoTemplate)SpringUtils.getBean("mongoTemplate");;
                }

                if (null == pushService) {
                    log.info("pushService is null");
                    pushService = SpringUtils.getBean(PushService.class);
                }
                DBCollection collection = mongoTemplate.getCollection("def_memorandum");//备忘录
                BasicDBObject basicDBObject = new BasicDBObject();
                basicDBObject.put("is_active", "Y");//数据正常
                basicDBObject.put("status", "-1");//提醒未完成
                String start = TimeUtils.getCurrentTimeInString(TimeUtils.DATE_FORMAT_DATE);
                // Same string-compared match as the morning task: the memo is active, still open
                // (status -1) and due at or before the end of today.
                basicDBObject.put("remind_time", new BasicDBObject("$lte", start + " 23:59:59"));
                log.info("--$match---"+basicDBObject);
                BasicDBObject match_user = new BasicDBObject("$match",basicDBObject);
                DBObject groupField = new BasicDBObject("_id", "$user_id");
                groupField.put("counts", new BasicDBObject("$sum", 1));
                DBObject group_user = new BasicDBObject("$group", groupField);

                AggregationOutput output_user = collection.aggregate(match_user, group_user);
                for (DBObject dbObject : output_user.results()) {
                    BasicDBObject basicDBObject1 = (BasicDBObject) dbObject;
                    log.info("-----备忘----"+basicDBObject1);
                    String user_id = basicDBObject1.getString("_id");
                    // counts from the group stage is reused as the number still waiting, so it
                    // includes open memos from earlier days.
                    int count = basicDBObject1.getInt("counts");
                    //用户ID不为空
                    if (StringUtils.isNotBlank(user_id)) {
                        //查询 是否存在提醒任务 如果有 发送推送
                        Query query = new Query();
                        query.addCriteria(Criteria.where("user_id").is(user_id));
                        User user = mongoTemplate.findOne(query, User.class);
                        if (null == user) {
                            continue;
                        }

                        //完成的备忘录
                        BasicDBObject basic = new BasicDBObject();
                        basic.put("is_active", "Y");//数据正常
                        basic.put("status", "0");//完成状态
                        basic.put("user_id",user_id);

                        // Completed memos (status 0) whose remind_time falls between midnight and
                        // the run time today. Example with time 16:00:00: a completed memo due at
                        // 17:00 today is not counted.
                        basic.put("remind_time", new BasicDBObject("$gte", start+" 00:00:00").append("$lte", start+" "+time));
                        log.info("-完成--"+basic);
                        DBCursor cursor_0 =   collection.find(basic);
                        int x = cursor_0.count();

                        String phone = user.getPhone();//用户手机号
                        log.info("---phone--"+phone);
                        JSONObject data = new JSONObject();
                        data.put("alias", phone);
                        data.put("user_id", user_id);
                        data.put("sound", "memorandum.caf");

                        // Example: x = 4 completed and count = 2 open yield 今日完成代办事项4件。另有2件事项等待处理。
                        String content = "您有一条小秘书的通知：\n下午好，辛苦了一天看看你的成果。\n今日完成代办事项"+x+"件。另有"+count+"件事项等待处理，请注意及时处理。";

                        data.put("content", content);

                        data.put("title", "备忘录提醒");
                        JSONObject extra = new JSONObject();
                        extra.put("remind_user_id", user_id);
                        data.put("extra", extra);
                        DataRequest drq = new DataRequest();
                        drq.setData(data);
                        log.info("---备忘录提醒---"+drq);
                        //推送消息
                        pushService.notification(drq);
                        pushService.message(drq);
                    }
                }
            } catch (Exception e) {
                log.info(e,e);
            }

        }
    }

    //调度 vip
    private class VipTask implements Runnable {
        String time;
        public  VipTask(String time){this.time = time;}

        @Override
        public void run() {

            // Recomputes, for every VIP with paid orders, the total amount paid and the number of
            // orders, and writes both onto the matching Vip document.
            try {
                if (null == mongoTemplate) {
                    log.info("MongoTemplate is null");
                    mongoTemplate = (MongoTemplate)SpringUtils.getBean("mongoTemplate");;
                }

                if (null == pushService) {
                    log.info("pushService is null");
                    pushService = SpringUtils.getBean(PushService.class);
                }

                DBCollection collection = mongoTemplate.getCollection("def_order");
                BasicDBObject basicDBObject = new BasicDBObject();
                basicDBObject.put("is_active", "Y");
                // Only active orders with pay_status 1 contribute.
                basicDBObject.put("pay_status", "1");
                BasicDBObject match_user = new BasicDBObject("$match",basicDBObject);
                // Groups on the nested order_vip.vip_id: sum_amount adds up order_amount_pay and
                // count adds one per order. Example: two orders paying 10 and 25 for one vip give
                // sum_amount 35 and count 2.
                DBObject groupField = new BasicDBObject("_id", "$order_vip.vip_id");
                groupField.put("sum_amount", new BasicDBObject("$sum", "$order_amount_pay"));
                groupField.put("count", new BasicDBObject("$sum", 1));
                DBObject group_user = new BasicDBObject("$group", groupField);

                AggregationOutput output_user = collection.aggregate(match_user, group_user);
                for (DBObject dbObject : output_user.results()) {
                    BasicDBObject basicDBObject1 = (BasicDBObject) dbObject;

                    String vip_id =  basicDBObject1.getString("_id");
                    // getString returns the string form of each aggregated number, so amt_trade
                    // and num_trade are written as text rather than as numbers.
                    String sum_amount =  basicDBObject1.getString("sum_amount");
                    String count =  basicDBObject1.getString("count");
                    Criteria criteria = new Criteria();
                    criteria.and("vip_id").is(vip_id);
                    Query query = new Query(criteria);


                    Update update = new Update();
                    update.set("amt_trade", sum_amount);
                    update.set("num_trade",count);

                    // The upsert runs only after findOne has found a Vip with this vip_id, so it
                    // updates an existing document and never creates one. Orders whose vip has no
                    // Vip document are ignored.
                    Vip vip = mongoTemplate.findOne(query, Vip.class);
                    if(null != vip){
                        mongoTemplate.upsert(query, update, Vip.class);
                    }
                }
            } catch (Exception e) {
                log.info(e,e);
            }


        }
    }

    //调度 vip
    private class VipSys implements Runnable {
        String time;
        /**
         * ASC sets the order in which pending sync records are processed: Y means oldest
         * created_date first, and any other value means newest first.
         */
        String ASC;
        public  VipSys(String time,String ASC){this.time = time;
            this.ASC = ASC;
        }

        @Override
        public void run() {


            // Processes every pending contact-sync record. For each one, a worker thread fetches
            // the user's contact list, writes one Vip per contact, deactivates contacts no longer
            // returned, records the outcome on the SysContact, messages the user and refreshes the
            // user's own Vip entry.
            try {
                if (null == mongoTemplate) {
                    log.info("MongoTemplate is null");
                    mongoTemplate = (MongoTemplate)SpringUtils.getBean("mongoTemplate");;
                }
                if(null == wxService){
                    log.info("wxService is null");
                    wxService = SpringUtils.getBean(WxService.class);
                }
                // Unlike the other lookups, this one is made by bean name and is not logged.
                if(null == redisClient) {
                    redisClient = (RedisClient) SpringUtils.getBean("redisClient");
                }

                if(null == sysMessageService) {
                    log.info("sysMessageService is null");
                    sysMessageService = SpringUtils.getBean(kr.soltadex.business.common.feignclient.MessageService.class);
                }

                Query query_ = new Query();

                // Pending means is_active N, with cause not equal to the not-yet-bound text and
                // is_status not N. Records that failed for that reason, or that have is_status N,
                // are left alone.
                if("Y".equals(ASC)){
                    query_.addCriteria(Criteria.where("is_active").is("N").and("cause").ne("当前微信暂未绑定").and("is_status").ne("N")).with(new Sort(Sort.Direction.ASC, "created_date"));
                }else{
                    query_.addCriteria(Criteria.where("is_active").is("N").and("cause").ne("当前微信暂未绑定").and("is_status").ne("N")).with(new Sort(Sort.Direction.DESC, "created_date"));
                }

                //查询所有未同步联系人数据
                List<SysContact> sysContactList = mongoTemplate.find(query_, SysContact.class);
                // Each run creates its own 5-thread pool, so at most five users are synced in
                // parallel. The pool is shut down once every task has been submitted; queued tasks still run.
                ExecutorService pool = Executors.newFixedThreadPool(5);

                // The futures are kept so the run can wait for every submitted task before it
                // finishes.
                List<Future> value_list = new ArrayList<>();
                for (SysContact sysContact:sysContactList) {
                    // The anonymous Callable captures sysContact, which is a fresh, effectively
                    // final variable on each iteration, so every task sees its own record.
                    Future f = pool.submit(new Callable() {
                        @Override
                        public Object call() throws Exception {
                            JSONObject value_object = new JSONObject();
                            DataRequest dataRequest = new DataRequest();
                            // The record's stored data is passed as the request to WxService, so
                            // the fetch parameters come from the SysContact itself.
                            dataRequest.setData(sysContact.getData());

                            //联系人ＩＤ
                            String id =sysContact.getSys_contacts_id();

                            String user_id = sysContact.getData().getString("user_id");

                            //判断用户ID是否存在
                            Query query_user = new Query();
                            query_user.addCriteria(Criteria.where("user_id").is(user_id));
                            User user = mongoTemplate.findOne(query_user, User.class);

                            String current = TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);
                            // Without a User, or without the user's uin, nothing is synced and the
                            // task returns an empty object, which the collector below drops.
                            if(null != user && null != user.getUin()){
                                //存在

                                String port = user.getPort();
                                // First attempt. On any non-success status, the else branch tries
                                // to bring the account back online and then retries once with
                                // getContactListV2.
                                DataResponse dataResponse = wxService.getContactList(dataRequest);
                                log.info("-user_id----" + user_id + dataResponse.getStatus().toString());


                                if (dataResponse.getStatus().equals(Status.SUCCESS)) {
                                    JSONObject object_ = dataResponse.getData();
                                    // Ends up holding the u_uin of the last contact processed,
                                    // which scopes the sweep that deactivates stale Vips.
                                    String sys_u_uin = "";

                                    // A successful response without a message array does nothing
                                    // further: there is no retry and no status change, and the
                                    // task returns an empty result apart from the self-entry
                                    // update.
                                    if (object_.containsKey("message")) {
                                        // Taken before any Vip is written, so every Vip touched in
                                        // this pass gets a modified_date at or after it and
                                        // survives the sweep below.
                                        String sys_current = TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);
                                        JSONArray jsonObject_ = object_.getJSONArray("message");
                                        log.info("-开始-同步联系人数据1-user_id-" + user_id);
                                        for (int i = 0; i < jsonObject_.size(); i++) {
                                            // Refreshed for each contact so that each Vip is
                                            // stamped with the time it was written.
                                            current = TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);
                                            JSONObject jsonObject = jsonObject_.getJSONObject(i);

                                            String nick_name = jsonObject.getString("nick_name");

                                            String wx_id = jsonObject.getString("wx_id");

                                            // Entries whose wx_id starts with gh_ are skipped
                                            // entirely: they are not written, not cached and not
                                            // used for sys_u_uin. An existing Vip for such an
                                            // entry therefore gets deactivated by the sweep.
                                            if (wx_id.startsWith("gh_") == true) {
                                                continue;
                                            }
                                            String sex = jsonObject.getString("sex");

                                            String is_group = jsonObject.getString("is_group");

                                            String member_count = jsonObject.getString("member_count");

                                            String head_image = jsonObject.getString("head_img");

                                            JSONArray members = jsonObject.getJSONArray("member");

                                            String remark_name = jsonObject.getString("remark_name");

                                            String province = jsonObject.getString("province");
                                            String city = jsonObject.getString("city");

                                            String py_initial = jsonObject.getString("py_initial");
                                            String remark_py_initial = jsonObject.getString("remark_py_initial");
                                            // Blank remark fields are normalised to empty strings
                                            // so the fallbacks below pick nick_name and py_initial
                                            // instead.
                                            if (StringUtils.isBlank(remark_name)) {
                                                remark_name = "";
                                            }

                                            if (StringUtils.isBlank(remark_py_initial)) {
                                                remark_py_initial = "";
                                            }

                                            JSONArray labels = jsonObject.getJSONArray("label");

                                            // Each label string becomes { vip_group_id: label }.
                                            // With no label array, the list starts empty.
                                            JSONArray array = new JSONArray();
                                            if (null != labels) {
                                                for (int j = 0; j < labels.size(); j++) {
                                                    JSONObject label_name = new JSONObject();
                                                    String label_object = labels.getString(j);

                                                    label_name.put("vip_group_id", label_object);

                                                    array.add(label_name);
                                                }
                                            }

                                            String u_uin = jsonObject.getString("u_uin");
                                            sys_u_uin = u_uin;
                                            String key = user_id + "-" + u_uin + "-" + wx_id;

                                            // Caches the remark name under user_id-u_uin-wx_id
                                            // with the expiry 10000. For example, user u1, uin 9
                                            // and wx_id w give the key u1-9-w.
                                            redisClient.getValueOps().setValueStringWithExpire(key, remark_name, 10000);

                                            // Any sex value other than 1 is stored as F. A null
                                            // sex throws here, which fails this whole task.
                                            if (sex.equals("1")) {
                                                sex = "M";
                                            } else {
                                                sex = "F";
                                            }
                                            // A contact is identified by the triple user_id, u_uin
                                            // and wx_id, the same triple used for the Redis key.
                                            Query query2 = new Query();
                                            query2.addCriteria(Criteria.where("user_id").is(user_id));
                                            query2.addCriteria(Criteria.where("u_uin").is(u_uin));
                                            query2.addCriteria(Criteria.where("wx_id").is(wx_id));


                                            // The update always refreshes the names: vip_name
                                            // prefers the remark name and vip_py_initial prefers
                                            // remark_py_initial. vip_sex is set only on new Vips,
                                            // never on existing ones.
                                            Update update = new Update();
                                            update.set("is_friends", "Y");
                                            update.set("is_active", "Y");
                                            update.set("nick_name", nick_name);
                                            update.set("head_img", head_image);
                                            update.set("vip_py_initial", StringUtils.isNotBlank(remark_py_initial) ? remark_py_initial : py_initial);
                                            update.set("vip_name", StringUtils.isNotBlank(remark_name) ? remark_name : nick_name);
                                            update.set("remark_name", remark_name);

                                            // Group fields are written only for group contacts, so
                                            // a contact that stops being a group keeps its old
                                            // members and member_count.
                                            if ("true".equals(is_group)) {
                                                update.set("members", members);
                                                update.set("member_count", member_count);
                                                update.set("is_group_vip", "Y");

                                            } else {
                                                update.set("is_group_vip", "N");

                                            }

                                            //查询 数据 存在 则 更新 不存在 将 数据 插入 mongo
                                            Vip vip = mongoTemplate.findOne(query2, Vip.class);

                                            if (null != vip) {

                                                // Stored groups whose id is longer than four
                                                // characters are kept and appended after the fresh
                                                // labels; shorter ids are dropped. Example: labels
                                                // [7] and stored groups [12, abcdef] give [7,
                                                // abcdef]. No de-duplication is done, so an id
                                                // present in both lists appears twice.
                                                JSONArray jsonArray = vip.getVipGroups();

                                                if (null != jsonArray) {
                                                    for (int j = 0; j < jsonArray.size(); j++) {
                                                        JSONObject jsonObject1 = jsonArray.getJSONObject(j);
                                                        String group_id = jsonObject1.getString("vip_group_id");
                                                        if (group_id.length() > 4) {
                                                            JSONObject a = new JSONObject();
                                                            a.put("vip_group_id", group_id);
                                                            array.add(a);
                                                        }
                                                    }

                                                }
                                                // The sweep below compares against modified_date.
                                                update.set("vipGroups", array);
                                                update.set("modified_date", current);
                                                // Upserts on the identifying triple. Because findOne
                                                // has just found a match, this updates that
                                                // document.
                                                mongoTemplate.upsert(query2, update, Vip.class);

                                            } else {

                                                // A new contact is written as a full Vip document,
                                                // with creator and modifier set to the owning user.
                                                Vip vip_new = new Vip();
                                                vip_new.setWx_id(wx_id);
                                                vip_new.setNick_name(nick_name);
                                                vip_new.setVip_name(StringUtils.isNotBlank(remark_name) ? remark_name : nick_name);
                                                vip_new.setVip_sex(sex);
                                                vip_new.setUser_id(user_id);
                                                vip_new.setU_uin(u_uin);
                                                vip_new.setIs_active("Y");
                                                vip_new.setIs_friends("Y");
                                                vip_new.setHead_img(head_image);
                                                vip_new.setVip_py_initial(StringUtils.isNotBlank(remark_py_initial) ? remark_py_initial : py_initial);
                                                vip_new.setCreated_date(current);
                                                vip_new.setCreator_id(user_id);
                                                vip_new.setModifier_id(user_id);
                                                vip_new.setRemark_name(remark_name);
                                                vip_new.setModified_date(current);

                                                if ("true".equals(is_group)) {
                                                    vip_new.setMembers(members);
                                                    vip_new.setMember_count(member_count);
                                                    vip_new.setIs_group_vip("Y");
                                                } else {
                                                    vip_new.setIs_group_vip("N");
                                                }
                                                vip_new.setVipGroups(array);
                                                mongoTemplate.save(vip_new);
                                            }

                                        }

                                        // Marks the user's sync as successful in Redis under
                                        // syncContacts followed by user_id; no expiry is set here.
                                        redisClient.getValueOps().setValueString("syncContacts" + user_id, Status.SUCCESS.toString());
                                        //修改联系人状态
                                        if (StringUtils.isNotBlank(id)) {
                                            //同步联系人成功 修改状态
                                            Query query_sys = new Query();
                                            // Only when the record has an id: the SysContact is
                                            // reactivated, which drops it from the pending query
                                            // of later runs, and the port and operation time are
                                            // recorded.
                                            query_sys.addCriteria(Criteria.where("_id").is(new ObjectId(id)));
                                            Update update = new Update();
                                            update.set("is_active", "Y");
                                            update.set("port", port);
                                            update.set("operation", TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));
                                            mongoTemplate.upsert(query_sys, update, SysContact.class);
                                            Query query3 = new Query();
                                            query3.addCriteria(Criteria.where("user_id").is(user_id));
                                            query3.addCriteria(Criteria.where("u_uin").is(sys_u_uin));
                                            // Sweep: Vips of this user and u_uin whose
                                            // modified_date is older than sys_current were not
                                            // returned this time, so they are marked inactive. The
                                            // dates compare as strings, so they must share one
                                            // zero-padded format.
                                            query3.addCriteria(Criteria.where("modified_date").lt(sys_current));
                                            Update update_vip = new Update();
                                            update_vip.set("is_active", "N");
                                            Query query_ = new Query();
                                            query_.addCriteria(Criteria.where("user_id").is(user_id));
                                            query_.addCriteria(Criteria.where("u_uin").is(sys_u_uin));
                                            // A second sweep covers Vips that never got a
                                            // modified_date, which the lt test alone cannot match.
                                            query_.addCriteria(Criteria.where("modified_date").is(null));
                                            mongoTemplate.updateMulti(query3, update_vip, Vip.class);
                                            mongoTemplate.updateMulti(query_, update_vip, Vip.class);
                                        }
                                        //通知用户联系人同步成功
                                        Query query2 = new Query();
                                        query2.addCriteria(Criteria.where("user_id").is(user_id));
                                        DataRequest drq = new DataRequest();

                                        JSONObject data = new JSONObject();
                                        data.put("user_id", user_id);
                                        // A type 1 system message tells the user the sync
                                        // finished.
                                        data.put("type", "1");
                                        JSONObject message_content = new JSONObject();
                                        message_content.put("content", "联系人同步成功");
                                        data.put("message_content", message_content);
                                        drq.setData(data);

                                        sysMessageService.getData("/sysMessage/sendMessage", drq);
                                        // Returning the record marks this task as one that synced;
                                        // the collector keeps only non-empty results.
                                        value_object.put("data",sysContact);
                                    }

                                }  else {
                                    // Asks WxService to bring the account back online. A FAILED
                                    // result is recorded as cause on the SysContact, but the retry
                                    // below runs regardless.
                                    DataResponse response = wxService.resumeOnline(dataRequest);
                                    if (response.getStatus().equals(Status.FAILED)) {
                                        Query query_sys = new Query();
                                        query_sys.addCriteria(Criteria.where("_id").is(new ObjectId(id)));
                                        Update update = new Update();
                                        update.set("port", port);
                                        update.set("cause", "resumeOnline失败");
                                        update.set("operation", TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));
                                        mongoTemplate.upsert(query_sys, update, SysContact.class);
                                    }

                                    //在获取一次

                                    log.info("---第二次获取--user_id-" + user_id);
                                    try {
                                        // Waits 3 s before the second fetch; an interrupt is only
                                        // printed, and the retry goes ahead.
                                        Thread.sleep(3000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    // Second fetch, through the V2 call. Its success path repeats
                                    // the first pass, including the stale-Vip sweep and the
                                    // success message.
                                    DataResponse dataResponse_ = wxService.getContactListV2(dataRequest);
                                    log.info("第二次获取联系人--" + dataRequest+ dataResponse_.getMsg()+dataResponse_.getStatus().toString());


                                    if (dataResponse_.getStatus().equals(Status.SUCCESS)) {

                                        JSONObject object_ = dataResponse_.getData();
                                        if (object_.containsKey("message")) {
                                            String sys_u_uin = "";
                                            JSONArray jsonObject_ = object_.getJSONArray("message");
                                            String sys_current = TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);
                                            log.info("-开始第二次-同步联系人数据--user_id-" + user_id);
                                            // Same per-contact processing as in the first pass.
                                            for (int i = 0; i < jsonObject_.size(); i++) {
                                                current = TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);
                                                JSONObject jsonObject = jsonObject_.getJSONObject(i);

                                                String nick_name = jsonObject.getString("nick_name");

                                                String wx_id = jsonObject.getString("wx_id");

                                                if (wx_id.startsWith("gh_") == true) {
                                                    continue;
                                                }
                                                String sex = jsonObject.getString("sex");

                                                String is_group = jsonObject.getString("is_group");

                                                String member_count = jsonObject.getString("member_count");

                                                String head_image = jsonObject.getString("head_img");

                                                JSONArray members = jsonObject.getJSONArray("member");

                                                String remark_name = jsonObject.getString("remark_name");
                                                String py_initial = jsonObject.getString("py_initial");
                                                String province = jsonObject.getString("province");
                                                String city = jsonObject.getString("city");
                                                String remark_py_initial = jsonObject.getString("remark_py_initial");

                                                if (StringUtils.isBlank(remark_name)) {
                                                    remark_name = "";
                                                }
                                                if (StringUtils.isBlank(remark_py_initial)) {
                                                    remark_py_initial = "";
                                                }
                                                JSONArray labels = jsonObject.getJSONArray("label");

                                                JSONArray array = new JSONArray();

                                                if (null != labels) {
                                                    for (int j = 0; j < labels.size(); j++) {
                                                        JSONObject label_name = new JSONObject();
                                                        String label_object = labels.getString(j);

                                                        label_name.put("vip_group_id", label_object);

                                                        array.add(label_name);
                                                    }
                                                }

                                                String u_uin = jsonObject.getString("u_uin");
                                                sys_u_uin = u_uin;
                                                String key = user_id + "-" + u_uin + "-" + wx_id;

                                                redisClient.getValueOps().setValueStringWithExpire(key, remark_name, 10000);

                                                if (sex.equals("1")) {
                                                    sex = "M";
                                                } else {
                                                    sex = "F";
                                                }
                                                Query query2 = new Query();
                                                query2.addCriteria(Criteria.where("user_id").is(user_id));
                                                query2.addCriteria(Criteria.where("u_uin").is(u_uin));
                                                query2.addCriteria(Criteria.where("wx_id").is(wx_id));


                                                Update update = new Update();
                                                update.set("is_friends", "Y");
                                                update.set("head_img", head_image);


                                                update.set("is_active", "Y");
                                                update.set("nick_name", nick_name);

                                                update.set("vip_py_initial", StringUtils.isNotBlank(remark_py_initial) ? remark_py_initial : py_initial);

                                                update.set("vip_name", StringUtils.isNotBlank(remark_name) ? remark_name : nick_name);
                                                update.set("remark_name", remark_name);


                                                if ("true".equals(is_group)) {
                                                    update.set("members", members);
                                                    update.set("member_count", member_count);
                                                    update.set("is_group_vip", "Y");

                                                } else {
                                                    update.set("is_group_vip", "N");

                                                }

                                                //查询 数据 存在 则 更新 不存在 将 数据 插入 mongo
                                                Vip vip = mongoTemplate.findOne(query2, Vip.class);

                                                if (null != vip) {

                                                    JSONArray jsonArray = vip.getVipGroups();

                                                    if (null != jsonArray) {
                                                        for (int j = 0; j < jsonArray.size(); j++) {
                                                            JSONObject jsonObject1 = jsonArray.getJSONObject(j);
                                                            String group_id = jsonObject1.getString("vip_group_id");
                                                            if (group_id.length() > 4) {
                                                                JSONObject a = new JSONObject();
                                                                a.put("vip_group_id", group_id);
                                                                array.add(a);
                                                            }
                                                        }

                                                    }
                                                    update.set("vipGroups", array);
                                                    update.set("modified_date", current);
                                                    mongoTemplate.upsert(query2, update, Vip.class);

                                                } else {

                                                    Vip vip_new = new Vip();
                                                    vip_new.setWx_id(wx_id);
                                                    vip_new.setNick_name(nick_name);
                                                    vip_new.setVip_name(StringUtils.isNotBlank(remark_name) ? remark_name : nick_name);
                                                    vip_new.setVip_py_initial(StringUtils.isNotBlank(remark_py_initial) ? remark_py_initial : py_initial);

                                                    vip_new.setVip_sex(sex);
                                                    vip_new.setUser_id(user_id);
                                                    vip_new.setU_uin(u_uin);
                                                    vip_new.setIs_active("Y");
                                                    vip_new.setIs_friends("Y");
                                                    vip_new.setHead_img(head_image);
                                                    vip_new.setCreated_date(current);
                                                    vip_new.setCreator_id(user_id);
                                                    vip_new.setModifier_id(user_id);

                                                    vip_new.setRemark_name(remark_name);

                                                    vip_new.setModified_date(current);

                                                    if ("true".equals(is_group)) {
                                                        vip_new.setMembers(members);
                                                        vip_new.setMember_count(member_count);
                                                        vip_new.setIs_group_vip("Y");
                                                    } else {
                                                        vip_new.setIs_group_vip("N");
                                                    }
                                                    vip_new.setVipGroups(array);
                                                    mongoTemplate.save(vip_new);
                                                }

                                            }

                                            redisClient.getValueOps().setValueString("syncContacts" + user_id, Status.SUCCESS.toString());
                                            //修改联系人状态
                                            if (StringUtils.isNotBlank(id)) {
                                                //同步联系人成功 修改状态
                                                Query query_sys = new Query();
                                                query_sys.addCriteria(Criteria.where("_id").is(new ObjectId(id)));
                                                Update update = new Update();
                                                update.set("is_active", "Y");
                                                update.set("port", port);
                                                update.set("operation", TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));
                                                mongoTemplate.upsert(query_sys, update, SysContact.class);
                                                Query query3 = new Query();
                                                query3.addCriteria(Criteria.where("user_id").is(user_id));
                                                query3.addCriteria(Criteria.where("u_uin").is(sys_u_uin));
                                                query3.addCriteria(Criteria.where("modified_date").lt(sys_current));
                                                Update update_vip = new Update();
                                                update_vip.set("is_active", "N");
                                                Query query_ = new Query();
                                                query_.addCriteria(Criteria.where("user_id").is(user_id));
                                                query_.addCriteria(Criteria.where("u_uin").is(sys_u_uin));
                                                query_.addCriteria(Criteria.where("modified_date").is(null));
                                                mongoTemplate.updateMulti(query3, update_vip, Vip.class);
                                                mongoTemplate.updateMulti(query_, update_vip, Vip.class);
                                            }
                                            //通知用户联系人同步成功
                                            Query query2 = new Query();
                                            query2.addCriteria(Criteria.where("user_id").is(user_id));
                                            DataRequest drq = new DataRequest();

                                            JSONObject data = new JSONObject();
                                            data.put("user_id", user_id);
                                            data.put("type", "1");
                                            JSONObject message_content = new JSONObject();
                                            message_content.put("content", "联系人同步成功");
                                            data.put("message_content", message_content);
                                            drq.setData(data);

                                            sysMessageService.getData("/sysMessage/sendMessage", drq);
                                            value_object.put("data",sysContact);
                                            log.info("联系人同步成功---");
                                        }
                                    }else{
                                        // Failure after the retry: the V2 message is stored as
                                        // cause and is_active stays N. A later run skips the
                                        // record only if the stored cause equals the not-yet-bound
                                        // text; otherwise it is picked up again.
                                        if (StringUtils.isNotBlank(id)) {
                                            //同步联系人失败 更新失败原因
                                            Query query_sys = new Query();
                                            query_sys.addCriteria(Criteria.where("_id").is(new ObjectId(id)));
                                            Update update = new Update();
                                            update.set("cause", dataResponse_.getMsg());
                                            update.set("port", port);
                                            update.set("operation", TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));
                                            mongoTemplate.upsert(query_sys, update, SysContact.class);
                                        }

                                    }

                                }

                                /****************************************联系人同步结束*********************************************/
                                //联系人同步结束之后 再更新自己
                                String uin = user.getUin();
                                String user_nick_name = user.getNick_name();
                                String user_head_img = user.getHead_img();

                                Query query_user_vip= new Query();
                                query_user_vip.addCriteria(Criteria.where("user_id").is(user_id));
                                query_user_vip.addCriteria(Criteria.where("u_uin").is(uin));
                                // The user's own entry is the Vip whose wx_id and u_uin both equal
                                // the user's uin. It is created or refreshed whenever the user
                                // exists with a uin, whatever the sync outcome.
                                query_user_vip.addCriteria(Criteria.where("wx_id").is(uin));

                                Vip usr_vip = mongoTemplate.findOne(query_user_vip, Vip.class);
                                if(null == usr_vip){
                                    Vip vip_new = new Vip();
                                    vip_new.setWx_id(uin);
                                    vip_new.setNick_name(user_nick_name);
                                    vip_new.setVip_name(user_nick_name);
                                    vip_new.setUser_id(user_id);
                                    vip_new.setU_uin(uin);
                                    vip_new.setIs_active("Y");
                                    vip_new.setIs_friends("Y");
                                    vip_new.setHead_img(user_head_img);
                                    // current is the stamp from the last contact written, or the
                                    // task's start time if no contact was processed.
                                    vip_new.setCreated_date(current);
                                    vip_new.setCreator_id(user_id);
                                    vip_new.setModifier_id(user_id);
                                    vip_new.setRemark_name(user_nick_name);
                                    vip_new.setModified_date(current);
                                    vip_new.setIs_group_vip("N");
                                    mongoTemplate.insert(vip_new);
                                }else{
                                    // An existing self entry is reactivated and gets the user's
                                    // current nick name; head_img is set only on insert.
                                    Update update_user_vip = new Update();
                                    update_user_vip.set("is_active", "Y");
                                    update_user_vip.set("nick_name", user_nick_name);
                                    update_user_vip.set("vip_name", user_nick_name);
                                    update_user_vip.set("modified_date",current);
                                    mongoTemplate.upsert(query_user_vip, update_user_vip,Vip.class);
                                }

                        /****************************************更新自己结束*********************************************/
                    }

                    // Empty unless a sync pass succeeded and reached the message step.
                    return value_object;
                        }

                    });
                    value_list.add(f);

                }
                // shutdown only stops new submissions. Tasks already queued still run, and the
                // loop below waits for each of them.
                pool.shutdown();
                JSONArray value_array =new JSONArray();
                for (Future value : value_list) {

                    // get blocks until that task is done. If a task threw, get throws
                    // ExecutionException, the outer catch logs it and the remaining futures are
                    // not waited for, though their tasks keep running.
                    if(StringUtils.isNotBlank(value.get().toString())){
                        String value_ = value.get().toString();
                        // The result's JSON text is parsed back, and empty objects from skipped
                        // users are dropped.
                        JSONObject json = JSONObject.parseObject(value_);
                        if(json.size() > 0){
                            value_array.add(json);
                        }
                    }


                }




            } catch (Exception e) {
                // Logs the failure and ends the run. Records that were not updated keep is_active
                // N, so a later run selects them again unless their cause is the not-yet-bound
                // text.
                log.info(e,e);
            }


        }

    }



}
