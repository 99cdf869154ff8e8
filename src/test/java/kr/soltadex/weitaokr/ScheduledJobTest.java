package kr.soltadex.weitaokr;

import static java.util.stream.Collectors.toList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import kr.soltadex.business.entity.SysContact;
import kr.soltadex.business.entity.User;
import kr.soltadex.business.entity.Vip;
import kr.soltadex.business.entity.data.MaterialGroup;
import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.DateSwitchUtil;
import kr.soltadex.weitaokr.service.Schedule;
import kr.soltadex.weitaokr.task.common.QueueInit;
import kr.soltadex.weitaokr.task.common.QueueItemEntity;
import kr.soltadex.weitaokr.task.common.ScheduleManger;
import kr.soltadex.weitaokr.task.product.ProductCategroySyncTask;

import org.bson.types.ObjectId;
import org.junit.Test;
import org.quartz.CronTrigger;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.TriggerKey;
import org.quartz.TriggerUtils;
import org.quartz.spi.OperableTrigger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.scheduling.annotation.ScheduledAnnotationBeanPostProcessor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.config.CronTask;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.scheduling.support.ScheduledMethodRunnable;
import org.springframework.test.util.ReflectionTestUtils;

import stubs.StandIns;

/**
 * S1-S17: each scheduled job started as its caller starts it (the program's start, a memorandum, or /job/create
 * with a one-shot recurrence of a second), let fire, and its result checked; then the rules they rest on: reloading
 * def_queue_item, ScheduleManger's recurrence values and cron, AbstractJob's status record.
 */
public class ScheduledJobTest extends WebTest {

    /**
     * The timestamp format the seeded created_date and recurrence fields use; the relative times
     * built with ago() and plusSeconds() are written in it.
     */
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    @Autowired
    StringRedisTemplate redis;

    @Autowired
    ApplicationContext context;

    @Autowired
    QueueInit queueInit;

    @Autowired
    ScheduleManger scheduleManger;

    /**
     * The Quartz scheduler bean, looked up by name, so the tests can read, delete and check the
     * jobs and triggers it holds.
     */
    @Autowired
    @Qualifier("Scheduler")
    Scheduler scheduler;

    @Test
    public void vipTradeTotalsAreSummedFromPaidOrders() throws Exception {
        Vip vip = new Vip();
        vip.setVip_id("jobs-vip-1");
        mongoTemplate.save(vip);
        for (double amount : new double[]{120.5, 80.0}) {
            insert("def_order", "is_active", "Y", "pay_status", "1", "order_amount_pay", amount,
                    "order_vip", new JSONObject().fluentPut("vip_id", "jobs-vip-1"));
        }
        // Two paid orders for the vip give num_trade 2 and amt_trade 120.5 + 80.0 = 200.5, both
        // stored as strings. Waiting on the count first means the amount is read only after the
        // job has written it.
        await(() -> "2".equals(vip("jobs-vip-1").get("num_trade")));
        assertEquals("200.5", vip("jobs-vip-1").get("amt_trade"));
    }

    @Test
    public void birthdayNoticeGoesToTheGuideAtItsTime() throws Exception {
        // Characters 4 to 9 of the formatted now are the dash, month, dash and day, so each
        // birthday becomes a year followed by today's month and day.
        String today = LocalDateTime.now().format(TIME).substring(4, 10);
        insert("def_vip", "is_active", "Y", "user_id", "jobs-guide-2", "birthday", "1990" + today, "vip_name", "Kim");
        insert("def_vip", "is_active", "Y", "user_id", "jobs-guide-2", "birthday", "1985" + today, "vip_name", "Lee");
        // Schedules the birthday run for two seconds from now as a time of day (HH:mm:ss), so the
        // notice fires within the await window.
        new Schedule().fixedRate(LocalTime.now().plusSeconds(2).format(DateTimeFormatter.ofPattern("HH:mm:ss")));
        await(() -> !sent("message-service", "/sysMessage/sendMessage", "user_id", "jobs-guide-2").isEmpty());
        JSONObject message = sent("message-service", "/sysMessage/sendMessage", "user_id", "jobs-guide-2").get(0);
        assertEquals("3001", message.getString("type"));
        // Both vips share guide jobs-guide-2, so one message is sent whose short text counts two
        // friends, rather than one message per vip.
        assertTrue(message.getJSONObject("message_content").getString("short_message").contains("等2个好友"));
        await(() -> find("def_sys_birth_notice", "user_id", "jobs-guide-2") != null);
        assertEquals("Y", find("def_sys_birth_notice", "user_id", "jobs-guide-2").get("is_active"));
    }

    @Test
    public void memorandumReminderIsPushedToTheGuide() throws Exception {
        reminder("jobs-guide-3", "13900000003", "bring the blue coat");
        // The reminder is logged in def_notice_log with the memo's content.
        await(() -> find("def_notice_log", "user_id", "jobs-guide-3") != null);
        assertEquals("bring the blue coat", find("def_notice_log", "user_id", "jobs-guide-3").get("content"));
        List<String> kinds = StandIns.PUSH.pushes.stream().filter(p -> "13900000003".equals(p.getString("alias")))
                .map(p -> p.getString("kind")).collect(toList());
        // The guide is reached through the push alias equal to their phone: first a notification,
        // then a message.
        assertEquals(Arrays.asList("notification", "message"), kinds);
    }

    /** A simple trigger fires before its end only: a memo of cycle 2 fires twice. */
    @Test
    public void memorandumOfTwoCyclesFiresTwice() throws Exception {
        JSONObject data = new JSONObject().fluentPut("user_id", "jobs-guide-3").fluentPut("content", "twice").fluentPut("recurrence",
                new JSONObject().fluentPut("type", "1").fluentPut("value", "seconds,3").fluentPut("cycle", 2).fluentPut("start_time", "2099-01-01 00:00:00"));
        String id = call("/memorandum/create", data).getJSONObject("data").getString("id");
        // Queue jobs are keyed job "queue_item_<id>" in group "queue_<id>", with the memo id as
        // both parts.
        Trigger trigger = scheduler.getTriggersOfJob(JobKey.jobKey("queue_item_" + id, "queue_" + id)).get(0);
        // computeFireTimes asks for up to 10 firings but gets 2, since the trigger ends after its
        // repeat count.
        assertEquals(2, TriggerUtils.computeFireTimes((OperableTrigger) trigger, null, 10).size());
    }

    /** After a restart (Quartz's jobs gone), a memo's reminder is scheduled again from def_queue_item and fires. */
    @Test
    public void savedReminderFiresAfterARestart() throws Exception {
        String id = reminder("jobs-guide-17", "13900000017", "after the restart");
        // Deleting the Quartz job leaves only the saved def_queue_item, as after a restart;
        // start_from_mongodb must then rebuild the job from it.
        scheduler.deleteJob(JobKey.jobKey("queue_item_" + id, "queue_" + id));
        queueInit.start_from_mongodb();
        await(() -> find("def_notice_log", "user_id", "jobs-guide-17") != null);
        assertTrue(StandIns.PUSH.pushes.stream().anyMatch(p -> "13900000017".equals(p.getString("alias"))));
    }

    @Test
    public void contactSyncAsksTheBotServiceForTheContacts() throws Exception {
        User user = new User();
        user.setUser_id("jobs-guide-4");
        user.setUin("uin-4");
        mongoTemplate.save(user);
        SysContact task = new SysContact();
        task.setData(new JSONObject().fluentPut("user_id", "jobs-guide-4"));
        task.setIs_active("N");
        mongoTemplate.insert(task, "def_sys_contacts");
        // The job is created with the SysContact's _id. The job asks wechat-service for the
        // contact list of the user named in that record's data.
        createJob("vip.vipSys.VipSysJob", task.get_id().toString(), null);
        await(() -> !sent("wechat-service", "/wxAuth/getContactList", "user_id", "jobs-guide-4").isEmpty());
    }

    @Test
    public void presellEndRefundsTheDepositsOfUnpaidBalances() throws Exception {
        ObjectId activity = new ObjectId();
        insert("def_activity", "_id", activity, "can_front_refund", "Y");
        for (String order : new String[]{"jobs-presell-1", "jobs-presell-2"}) {
            insert("def_activity_join_record", "activity_id", activity.toString(), "status", "0",
                    "buyers", new JSONArray().fluentAdd(new JSONObject().fluentPut("order_id", order)));
        }
        // The third argument becomes the job's queue_item_id. The ActivityJob tests pass different
        // prefixes (restEndTime, endGroup, restStartTime) plus the id and expect different
        // effects.
        createJob("ui.ActivityJob", activity.toString(), "restEndTime" + activity);
        await(() -> !sent("weixinpay-service", "/weixinOrder/refund", "order_id", "jobs-presell-2").isEmpty());
        // With can_front_refund Y, each join record's buyer is refunded exactly once and both
        // records move to status -1.
        assertEquals(1, sent("weixinpay-service", "/weixinOrder/refund", "order_id", "jobs-presell-1").size());
        assertEquals(2, mongoTemplate.count(Query.query(Criteria.where("activity_id").is(activity.toString())
                .and("status").is("-1")), "def_activity_join_record"));
    }

    @Test
    public void fullGroupLockedAtItsEndIsCompletedNotRefunded() throws Exception {
        ObjectId record = new ObjectId();
        // Two buyers fill the people_limit of 2, so at the group's end the locked record is
        // expected to turn to status 1 with no refund.
        insert("def_activity_join_record", "_id", record, "status", "lock", "people_limit", 2, "buyers", new JSONArray()
                .fluentAdd(new JSONObject().fluentPut("order_id", "jobs-group-1")).fluentAdd(new JSONObject().fluentPut("order_id", "jobs-group-2")));
        createJob("ui.ActivityJob", record.toString(), "endGroup" + record);
        // Waiting for the status to leave "lock" and then asserting "1" separates a wrong outcome
        // from a job that never ran.
        await(() -> !"lock".equals(find("def_activity_join_record", "_id", record).get("status")));
        assertEquals("1", find("def_activity_join_record", "_id", record).get("status"));
        assertTrue(sent("weixinpay-service", "/weixinOrder/refund", "order_id", "jobs-group-1").isEmpty());
    }

    @Test
    public void presellEndWithoutRefundMarksEveryOrderPaid() throws Exception {
        ObjectId activity = new ObjectId();
        insert("def_activity", "_id", activity, "can_front_refund", "N");
        for (String order : new String[]{"jobs-presell-3", "jobs-presell-4"}) {
            insert("def_order", "order_id", order, "activity_id", activity.toString(), "pay_status", "0", "front_pay_status", "1");
        }
        createJob("ui.ActivityJob", activity.toString(), "restEndTime" + activity);
        // With can_front_refund N, both deposit-paid orders must end with pay_status 1 at the top
        // level and in pay_info.
        await(() -> mongoTemplate.count(Query.query(Criteria.where("activity_id").is(activity.toString()).and("pay_status").is("1")
                .and("pay_info.pay_status").is("1")), "def_order") == 2);
    }

    @Test
    public void paidOnlineOrdersGetTheirCommissionCalculated() throws Exception {
        for (String order : new String[]{"jobs-commission-1", "jobs-commission-2"}) {
            // Orders paid online an hour ago with an uncommissioned product; the job must send one
            // commission request per order.
            insert("def_order", "order_id", order, "pay_status", "1", "is_online_pay", "Y", "created_date", ago(1),
                    "productList", new JSONArray().fluentAdd(new JSONObject().fluentPut("is_commission", "N")));
        }
        createJob("order.commission.OrderCommissionJob", new ObjectId().toString(), null);
        String path = "/teamMemmberCommission/commissionCalculate";
        await(() -> !sent("order-service", path, "order_id", "jobs-commission-1").isEmpty()
                && !sent("order-service", path, "order_id", "jobs-commission-2").isEmpty());
    }

    @Test
    public void couponsOfStaleUnpaidOrdersAreReleased() throws Exception {
        ObjectId first = new ObjectId();
        ObjectId second = new ObjectId();
        insert("def_coupon", "_id", first, "status", "1");
        insert("def_coupon", "_id", second, "status", "1");
        // An unpaid order 13 hours old holds two coupons. Both coupons must go back to status 0
        // and the order must lose its coupon_id_array.
        insert("def_order", "order_id", "jobs-coupon-order", "pay_status", "0", "created_date", ago(13),
                "coupon_id_array", new JSONArray().fluentAdd(first.toString()).fluentAdd(second.toString()));
        createJob("order.coupon.OrderCouponJob", new ObjectId().toString(), null);
        await(() -> "0".equals(find("def_coupon", "_id", first).get("status")) && "0".equals(find("def_coupon", "_id", second).get("status")));
        assertNull(find("def_order", "order_id", "jobs-coupon-order").get("coupon_id_array"));
    }

    @Test
    public void settlementBillsOlderThanTenMinutesAreSettled() throws Exception {
        ObjectId first = new ObjectId();
        ObjectId second = new ObjectId();
        // 11 minutes old, just past the 10-minute age the test name gives for settling a bill.
        String created = LocalDateTime.now().minusMinutes(11).format(TIME);
        insert("slm_settlement_bill", "_id", first, "status", "1", "created_date", created);
        insert("slm_settlement_bill", "_id", second, "status", "1", "created_date", created);
        createJob("order.settlement.SettlementJob", new ObjectId().toString(), null);
        String path = "/settlement/orderSettlement";
        await(() -> !sent("order-service", path, "settlement_bill_id", first.toString()).isEmpty()
                && !sent("order-service", path, "settlement_bill_id", second.toString()).isEmpty());
    }

    @Test
    public void unpaidOrdersExpireAfterThirtySixHours() throws Exception {
        insert("def_order", "order_id", "jobs-del-old-1", "pay_status", "0", "is_active", "Y", "created_date", ago(37));
        insert("def_order", "order_id", "jobs-del-old-2", "pay_status", "0", "is_active", "Y", "created_date", ago(40));
        // 37 and 40 hours are past the 36-hour limit, while the 1-hour order must stay active, so
        // the cutoff lies between 1 and 37 hours.
        insert("def_order", "order_id", "jobs-del-new", "pay_status", "0", "is_active", "Y", "created_date", ago(1));
        createJob("order.order.OrderDelJob", new ObjectId().toString(), null);
        await(() -> "N".equals(find("def_order", "order_id", "jobs-del-old-1").get("is_active")));
        assertEquals("N", find("def_order", "order_id", "jobs-del-old-2").get("is_active"));
        assertEquals("Y", find("def_order", "order_id", "jobs-del-new").get("is_active"));
    }

    @Test
    public void receivedDateIsTakenFromTheSignedShipment() throws Exception {
        ObjectId first = new ObjectId();
        ObjectId second = new ObjectId();
        // This shipment has two signed traces and is expected to take the later AcceptTime; the
        // second shipment has one trace, which is taken as is.
        shipment(first, "2026-12-01 10:00:00", "2026-12-02 09:00:00");
        shipment(second, "2026-12-03 08:00:00");
        String id = new ObjectId().toString();
        createJob("Logistics.OrderDeliveryStatusJob", id, "syncOrderReceiveStatus" + id);
        await(() -> find("def_order", "_id", second).get("express_received_date") != null);
        assertEquals("2026-12-03 08:00:00", find("def_order", "_id", second).get("express_received_date"));
        assertEquals("2026-12-02 09:00:00", find("def_order", "_id", first).get("express_received_date"));
    }

    @Test
    public void reservedStockOfUnpaidOrdersIsReleased() throws Exception {
        String birthday = new ObjectId().toString();
        String common = new ObjectId().toString();
        // Stock counters keyed STOCK + product id + sku id.
        redis.opsForValue().set("STOCKjobs-p1s1", "5");
        redis.opsForValue().set("STOCKjobs-p1s2", "1");
        redis.opsForValue().set("STOCKjobs-p2s1", "4");
        insert("def_order", "queue_id", birthday, "pay_status", "0", "productList", new JSONArray()
                .fluentAdd(product("jobs-p1", "s1", 2)).fluentAdd(product("jobs-p1", "s2", 3)));
        insert("def_birthday_order", "queue_id", birthday, "is_active", "Y", "is_success_used", "N");
        insert("def_order", "queue_id", common, "pay_status", "0", "productList", new JSONArray().fluentAdd(product("jobs-p2", "s1", 1)));
        createJob("ui.BirthdayOrderJob", birthday, null);
        createJob("ui.CommonOrderJob", common, null);
        // The assertions expect each counter lowered by the order's product_num: p2s1 4 − 1 = 3
        // and p1s1 5 − 2 = 3, while p1s2 1 − 3 is expected to end at 0, not −2. The birthday order
        // is also expected to turn inactive.
        await(() -> "N".equals(find("def_birthday_order", "queue_id", birthday).get("is_active"))
                && "3".equals(redis.opsForValue().get("STOCKjobs-p2s1")));
        assertEquals("3", redis.opsForValue().get("STOCKjobs-p1s1"));
        assertEquals("0", redis.opsForValue().get("STOCKjobs-p1s2"));
    }

    @Test
    public void couponSendingIsAskedOfTheUiService() throws Exception {
        String id = new ObjectId().toString();
        createJob("ui.CouponJob", id, "sendCoupon" + id);
        await(() -> !sent("ui-service", "/management/coupon/sendCouponJob", "id", id).isEmpty());
    }

    @Test
    public void noticeIsSentToEachListedGuide() throws Exception {
        String notice = new ObjectId().toString();
        insert("def_notice", "notice_id", notice, "is_active", "Y", "title", "Sale", "content", "winter sale", "url", "pages/sale",
                "userList", new JSONArray().fluentAdd(new JSONObject().fluentPut("user_id", "jobs-guide-13a"))
                        .fluentAdd(new JSONObject().fluentPut("user_id", "jobs-guide-13b")));
        createJob("ui.NoticeJob", notice, null);
        // The notice's status turns to "1" once it is handled, so waiting on it means both guides'
        // messages have been sent.
        await(() -> "1".equals(find("def_notice", "notice_id", notice).get("status")));
        for (String guide : new String[]{"jobs-guide-13a", "jobs-guide-13b"}) {
            JSONObject content = sent("message-service", "/sysMessage/sendMessage", "user_id", guide).get(0).getJSONObject("message_content");
            assertEquals("winter sale", content.getString("content"));
            assertEquals("pages/sale", content.getString("url"));
        }
    }

    @Test
    public void noticeToAProvinceWithoutACityReachesItsGuides() throws Exception {
        String notice = new ObjectId().toString();
        // The admin (role R4000) sends the notice. The guide shares the admin's corp and is chosen
        // by an address condition that names a province and no city.
        insert("def_user", "user_id", "jobs-admin-15", "corp_code", "C-JOBS-15", "role_type", "R4000");
        insert("def_user", "user_id", "jobs-guide-15", "corp_code", "C-JOBS-15", "province", "Seoul");
        insert("def_notice", "notice_id", notice, "is_active", "Y", "content", "spring sale", "user_id", "jobs-admin-15", "user_condition",
                new JSONArray().fluentAdd(new JSONObject().fluentPut("screen_key", "address").fluentPut("screen_value", "[\"Seoul\"]")));
        createJob("ui.NoticeJob", notice, null);
        await(() -> "1".equals(find("def_notice", "notice_id", notice).get("status")));
        assertEquals("spring sale", sent("message-service", "/sysMessage/sendMessage", "user_id", "jobs-guide-15").get(0)
                .getJSONObject("message_content").getString("content"));
    }

    @Test
    public void failedTemplateMessageIsSentAgainAndItsLogRemoved() throws Exception {
        ObjectId log = new ObjectId();
        // A log of a template message that failed with errcode 41028. The job must send the
        // message again with the logged fields and then delete the log.
        insert("log_send_template", "_id", log, "errcode", "41028", "mini_appid", "wx-mini-1", "template_id", "tpl-1",
                "openid", "jobs-openid-14", "page", "pages/order", "form_id", "form-14");
        createJob("wechat.NoticeJob", log.toString(), null);
        // find returns null when no document matches, so this waits until the log is gone.
        await(() -> find("log_send_template", "_id", log) == null);
        assertEquals("tpl-1", sent("wechat-service", "/wechat/mini/sendTemplateMessage", "openid", "jobs-openid-14").get(0).getString("template_id"));
    }

    @Test
    public void corpMaterialsAreCopiedIntoTheTeamFolder() throws Exception {
        insert("def_material_synchronization", "is_active", "Y", "corp_code", "jobs-corp-15", "team_id", "jobs-team-15",
                "user_id", "jobs-guide-15", "is_team_child", "Y");
        MaterialGroup group = new MaterialGroup();
        group.setCorp_code("jobs-corp-15");
        group.setIs_active("Y");
        group.setMaterial_group_name("Autumn");
        mongoTemplate.save(group);
        for (String material : new String[]{"jobs-material-1", "jobs-material-2"}) {
            insert("def_material", "is_active", "Y", "material_id", material, "material_name", material, "user_id", "jobs-guide-15",
                    "created_date", ago(1), "material_type", "1", "material_group_id",
                    new JSONArray().fluentAdd(new JSONObject().fluentPut("material_group_id", group.get_id().toString())));
        }
        createJob("material.MaterialJob", new ObjectId().toString(), null);
        // The batch call to data-service marks the job's end, so the folder is checked only after
        // it.
        await(() -> !sent("data-service", "/teamMaterial/batchSetTeamMaterial", "parent_team_id", "jobs-team-15").isEmpty());
        DBObject folder = find("def_team_material_group", "team_id", "jobs-team-15");
        assertEquals("Autumn", folder.get("name"));
        // Both materials link to the corp group "Autumn" and were made an hour ago, so the team
        // folder copies its name and holds 2 materials.
        assertEquals(2, folder.get("material_count"));
        assertEquals(2, ((List<?>) folder.get("materials")).size());
    }

    @Test
    public void lastMonthsCorpProductsArePublishedToTheTeam() throws Exception {
        insert("def_product_synchronization", "is_active", "Y", "corp_code", "jobs-corp-16", "team_id", "jobs-team-16",
                "user_id", "jobs-guide-16", "is_team_child", "Y");
        insert("def_product", "corp_code", "jobs-corp-16", "is_active", "Y", "product_id", "jobs-product-1", "created_date", ago(24));
        insert("def_product", "corp_code", "jobs-corp-16", "is_active", "Y", "product_id", "jobs-product-2", "created_date", ago(48));
        // 62 days old, so it falls outside last month, while the 1- and 2-day-old products are
        // published.
        insert("def_product", "corp_code", "jobs-corp-16", "is_active", "Y", "product_id", "jobs-product-old", "created_date", ago(24 * 62));
        createJob("product.ProductJob", new ObjectId().toString(), null);
        await(() -> !sent("team-service", "/teamProduct/batchPublishTeamProduct", "parent_team_id", "jobs-team-16").isEmpty());
        JSONArray published = sent("product-service", "/teamProduct/publishV2", "team_id", "jobs-team-16").get(0).getJSONArray("product_ids");
        // The published ids are sorted before comparing, so the order of product_ids does not
        // matter.
        assertEquals(Arrays.asList("jobs-product-1", "jobs-product-2"),
                published.stream().map(p -> ((JSONObject) p).getString("product_id")).sorted().collect(toList()));
    }

    @Test
    public void productSyncRunsHourlyAndCategorySyncsOnTheTaskExecutor() throws Exception {
        // The registrar of @Scheduled methods is a private field of the post-processor, reached by
        // reflection.
        ScheduledTaskRegistrar registrar = (ScheduledTaskRegistrar) ReflectionTestUtils.getField(
                context.getBean(ScheduledAnnotationBeanPostProcessor.class), "registrar");
        CronTask hourly = registrar.getCronTaskList().stream()
                .filter(t -> "productSync".equals(((ScheduledMethodRunnable) t.getRunnable()).getMethod().getName())).findFirst().get();
        assertEquals("0 0 * * * *", hourly.getExpression());
        hourly.getRunnable().run();
        // The hourly sync is expected to send the previous hour, formatted to the hour, as
        // exec_time.
        String hour = LocalDateTime.now().minusHours(1).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH"));
        assertEquals(1, sent("wingmix-service", "/pvh/executionSyncProduct", "exec_time", hour).size());

        ThreadPoolTaskExecutor executor = context.getBean("taskExecutor", ThreadPoolTaskExecutor.class);
        // Taken before the daily tasks run, so the wait below counts only their two executions.
        long done = executor.getThreadPoolExecutor().getCompletedTaskCount();
        List<CronTask> daily = registrar.getCronTaskList().stream().filter(t -> "0 0 0 * * *".equals(t.getExpression())
                && ((ScheduledMethodRunnable) t.getRunnable()).getTarget() instanceof ProductCategroySyncTask).collect(toList());
        // Two midnight cron tasks on ProductCategroySyncTask. Running them hands the work to
        // taskExecutor, so the calls are checked after its completed count rises by two.
        assertEquals(2, daily.size());
        daily.forEach(t -> t.getRunnable().run());
        await(() -> executor.getThreadPoolExecutor().getCompletedTaskCount() == done + 2);
        assertEquals(1, sent("wingmix-service", "/pvh/syncCategory", "type", "ck").size());
        assertEquals(1, sent("wingmix-service", "/pvh/syncCategory", "type", "tommy").size());
    }

    @Test
    public void jobSavedInTheQueueIsScheduledAgainFromMongo() throws Exception {
        ObjectId item = new ObjectId();
        // A saved item with no Quartz job: its recurrence fires once after a second, and its
        // wechat NoticeJob gets its _id from the def_job_param row below.
        insert("def_queue_item", "_id", item, "is_active", "Y", "queue_id", item.toString(), "class_name",
                "kr.soltadex.weitaokr.task.wechat.NoticeJob", "recurrence", new JSONObject().fluentPut("type", "1")
                        .fluentPut("value", "seconds,1").fluentPut("cycle", "1"));
        insert("def_job_param", "is_active", "Y", "queue_item_id", item.toString(), "name", "_id", "value", item.toString());
        // The template log shares the item's _id, which is the _id the job parameter passes to
        // NoticeJob.
        insert("log_send_template", "_id", item, "errcode", "41028", "openid", "jobs-openid-reload");
        queueInit.start_from_mongodb();
        await(() -> "4".equals(find("def_queue_item", "_id", item).get("status")));
        assertEquals(1, sent("wechat-service", "/wechat/mini/sendTemplateMessage", "openid", "jobs-openid-reload").size());
    }

    @Test
    public void recurrenceValuesAndCronBuildTheTrigger() throws Exception {
        // "seconds,2" gives a 2000 ms interval, and cycle 3 gives 3 − 1 = 2 repeats.
        SimpleTrigger everyTwoSeconds = (SimpleTrigger) trigger(recurrence("seconds,2", 3));
        assertEquals(2000, everyTwoSeconds.getRepeatInterval());
        assertEquals(2, everyTwoSeconds.getRepeatCount());
        SimpleTrigger endless = (SimpleTrigger) trigger(recurrence("minutes,5", 0));
        assertEquals(300000, endless.getRepeatInterval());
        // Cycle 0 means no end: the repeat count becomes Integer.MAX_VALUE − 1.
        assertEquals(Integer.MAX_VALUE - 1, endless.getRepeatCount());
        assertEquals(3600000, ((SimpleTrigger) trigger(recurrence("hours,1", 1))).getRepeatInterval());
        // Type "Fixed" takes its cron expression, start time and end time from the recurrence
        // itself.
        CronTrigger cron = (CronTrigger) trigger(new JSONObject().fluentPut("type", "Fixed").fluentPut("cron", "0 0/5 * * * ?")
                .fluentPut("start_time", "2099-01-01 00:00:00").fluentPut("end_time", "2099-02-01 00:00:00"));
        assertEquals("0 0/5 * * * ?", cron.getCronExpression());
        assertEquals(DateSwitchUtil.parseDate("2099-01-01 00:00:00"), cron.getStartTime());
        assertEquals(DateSwitchUtil.parseDate("2099-02-01 00:00:00"), cron.getEndTime());

        List<String> refusals = new ArrayList<>();
        // An empty recurrence is refused with one message; a value with no unit amount, a
        // non-numeric amount, and a Fixed type with no cron all get a second, shared message.
        for (JSONObject wrong : Arrays.asList(new JSONObject(), recurrence("seconds", 1), recurrence("seconds,x", 1),
                new JSONObject().fluentPut("type", "Fixed"))) {
            try {
                trigger(wrong);
            } catch (CommonException e) {
                refusals.add(e.getMessage());
            }
        }
        assertEquals(Arrays.asList("周期不能为空", "提醒周期值错误", "提醒周期值错误", "提醒周期值错误"), refusals);

        String id = new ObjectId().toString();
        // Without a recurrence, /job/create still reports success but no Quartz job exists for the
        // id.
        JSONObject answer = call("/job/create", new JSONObject().fluentPut("_id", id).fluentPut("class_name",
                "kr.soltadex.weitaokr.task.order.order.OrderDelJob"));
        assertEquals("创建成功", answer.getString("msg"));
        assertFalse(scheduler.checkExists(JobKey.jobKey("queue_item_" + id, "queue_" + id)));
    }

    @Test
    public void statusRecordTellsSuccessAndFailure() throws Exception {
        String activity = new ObjectId().toString();
        createJob("ui.ActivityJob", activity, "restStartTime" + activity);
        // A run that succeeds writes status 4, exec_result "success" and total_count 1.
        await(() -> "4".equals(find("def_queue_item", "queue_id", activity).get("status")));
        DBObject done = find("def_queue_item", "queue_id", activity);
        assertEquals("success", done.get("exec_result"));
        assertEquals(1, done.get("total_count"));

        ObjectId group = new ObjectId();
        // people_limit "two" cannot be parsed as a number. The run fails with status 3,
        // exec_result set to the exception message, and total_count 0.
        insert("def_activity_join_record", "_id", group, "people_limit", "two", "status", "0", "buyers", new JSONArray());
        createJob("ui.ActivityJob", group.toString(), "endGroup" + group);
        await(() -> "3".equals(find("def_queue_item", "queue_id", group.toString()).get("status")));
        DBObject failed = find("def_queue_item", "queue_id", group.toString());
        assertEquals("For input string: \"two\"", failed.get("exec_result"));
        assertEquals(0, failed.get("total_count"));
    }

    /** A guide with this phone and a memo that reminds once, 3 s from now; returns the memo's id. */
    private String reminder(String user_id, String phone, String content) {
        User user = new User();
        user.setUser_id(user_id);
        user.setPhone(phone);
        mongoTemplate.save(user);
        // Both remind_time and the recurrence start three seconds ahead, and a cycle of 1 makes
        // the memo fire once.
        String start = LocalDateTime.now().plusSeconds(3).format(TIME);
        JSONObject data = new JSONObject().fluentPut("user_id", user_id).fluentPut("content", content).fluentPut("remind_time", start)
                .fluentPut("recurrence", new JSONObject().fluentPut("type", "Custom").fluentPut("value", "seconds,1").fluentPut("cycle", "1")
                        .fluentPut("start_time", start));
        JSONObject answer = call("/memorandum/create", data);
        assertEquals("0", answer.getString("code"));
        return answer.getJSONObject("data").getString("id");
    }

    /** Posts /job/create for a class of task/**, firing once a second after now. */
    void createJob(String task, String id, String queueItemId) {
        // Class names are relative to kr.soltadex.weitaokr.task. Recurrence type 1 with
        // "seconds,1" and cycle 1 fires the job once, right away.
        JSONObject data = new JSONObject().fluentPut("_id", id).fluentPut("class_name", "kr.soltadex.weitaokr.task." + task)
                .fluentPut("recurrence", new JSONObject().fluentPut("type", "1").fluentPut("value", "seconds,1").fluentPut("cycle", "1"));
        // The queue_item_id is sent only when given; the other jobs are created without one.
        if (queueItemId != null) {
            data.put("queue_item_id", queueItemId);
        }
        assertEquals("0", call("/job/create", data).getString("code"));
    }

    /** Waits up to 6 s for a job's result. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // The condition is polled every 200 ms. After six seconds the assertion fails with "no
        // result in time" instead of the test hanging.
        long deadline = System.currentTimeMillis() + 6000;
        while (!done.getAsBoolean()) {
            assertTrue("no result in time", System.currentTimeMillis() < deadline);
            Thread.sleep(200);
        }
    }

    /** The data of the calls a platform service got on a path with field = value. */
    static List<JSONObject> sent(String service, String path, String field, String value) {
        return StandIns.PLATFORM.received(service).stream().filter(r -> r.path.equals(path))
                .map(r -> r.json().getJSONObject("data")).filter(d -> value.equals(d.getString(field))).collect(toList());
    }

    void insert(String collection, Object... fieldsAndValues) {
        BasicDBObject document = new BasicDBObject();
        // Arguments come in name, value pairs; an odd count makes the last index run past the
        // array.
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            document.put((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        mongoTemplate.getCollection(collection).insert(document);
    }

    DBObject find(String collection, String field, Object value) {
        return mongoTemplate.getCollection(collection).findOne(new BasicDBObject(field, value));
    }

    private DBObject vip(String vipId) {
        return find("def_vip", "vip_id", vipId);
    }

    private void shipment(ObjectId order, String... acceptTimes) {
        // A paid order and its express record with state 3, one "signed" trace per given accept
        // time, and an empty product list.
        insert("def_order", "_id", order, "pay_status", "1");
        JSONArray traces = new JSONArray();
        for (String time : acceptTimes) {
            traces.add(new JSONObject().fluentPut("AcceptTime", time).fluentPut("AcceptStation", "signed"));
        }
        insert("def_express", "order_id", order.toString(), "shipper_code", "SF", "logistics_code", "SF-" + order,
                "State", "3", "logistics_info", traces, "productList", new JSONArray());
    }

    /** Schedules an item with this recurrence (starting in 2099) and returns its trigger, then unschedules it. */
    private Trigger trigger(JSONObject recurrence) throws Exception {
        // One fresh id serves as queue, item and trigger id, so the trigger is found under
        // trigger_queue_item_<id> in group trigger_queue_<id>.
        String id = new ObjectId().toString();
        QueueItemEntity item = new QueueItemEntity();
        item.setQueue_id(id);
        item.setQueue_item_id(id);
        item.setTrigger_id(id);
        item.setClass_name("kr.soltadex.weitaokr.task.order.order.OrderDelJob");
        item.setRecurrence(recurrence);
        scheduleManger.addJob(item, null);
        Trigger trigger = scheduler.getTrigger(TriggerKey.triggerKey("trigger_queue_item_" + id, "trigger_queue_" + id));
        // The job is removed once its trigger is read, so nothing built here stays scheduled.
        scheduleManger.removeJob(item);
        return trigger;
    }

    private static JSONObject recurrence(String value, int cycle) {
        // A start in 2099 keeps these test triggers from ever firing.
        return new JSONObject().fluentPut("type", "1").fluentPut("value", value).fluentPut("cycle", cycle)
                .fluentPut("start_time", "2099-01-01 00:00:00");
    }

    private static JSONObject product(String product, String sku, int num) {
        return new JSONObject().fluentPut("product_id", product).fluentPut("sku_id", sku).fluentPut("product_num", num);
    }

    private static String ago(int hours) {
        // A timestamp this many hours before now, in TIME's format.
        return LocalDateTime.now().minusHours(hours).format(TIME);
    }
}
