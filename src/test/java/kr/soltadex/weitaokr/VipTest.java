/*
 * Exercises the guide-customer endpoints end to end: call() signs each request through WebTest and
 * posts it to the running application, and the test checks both the answer and the MongoDB
 * documents directly. Each test seeds its own guide through user() with a distinct user_id, so the
 * tests share one database without reading each other's customers. Fixtures are either saved
 * through mongoTemplate or inserted straight into collections such as def_order, def_coupon and
 * def_vip_param. Background work is waited for with await(). The BotStandIn users registered by
 * online() record the WeChat labels and contacts the application changes, and the group and sync
 * tests read those back.
 */
package kr.soltadex.weitaokr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import kr.soltadex.business.entity.Captcha;
import kr.soltadex.business.entity.Memorandum;
import kr.soltadex.business.entity.Order;
import kr.soltadex.business.entity.SysContact;
import kr.soltadex.business.entity.User;
import kr.soltadex.business.entity.Vip;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.starter.util.redis.RedisClient;

import org.bson.types.ObjectId;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import stubs.BotStandIn;
import stubs.StandIns;

/**
 * J7-J13: a guide's customers (VIPs): records, lists and segments, labels, groups mirrored to WeChat contact labels,
 * side info, the customers' own binding, and the sync of the guide's WeChat contacts; then the paging and segment
 * rules the lists rest on.
 */
public class VipTest extends WebTest {

    /**
     * Used to seed cached WeChat profiles and to read the per-user contact-sync status and
     * remark-name keys.
     */
    @Autowired
    RedisClient redisClient;

    @Test
    public void createModifyDetailDelete() {
        String user = user("vip-user-7");
        JSONObject created = call("/vip/create", data("user_id", user, "wx_id", "wxid_kim", "vip_name", "Kim",
                "vip_phone", "13900000071", "remark_name", "K", "vip_sex", "F", "head_img", "head/kim.jpg",
                "birthday", "1990-05-06", "address_list", new JSONArray().fluentAdd(data("province_name", "Seoul"))));
        assertEquals("0", created.getString("code"));
        String id = created.getJSONObject("data").getString("id");
        assertEquals(user, vipById(id).getUser_id());

        // A second create with the same phone is rejected even with a different name and no wx_id,
        // and the answer's data.vip_id points at the existing record.
        JSONObject again = call("/vip/create", data("user_id", user, "vip_name", "Kim 2", "vip_phone", "13900000071"));
        assertEquals("FAILED", again.getString("status"));
        assertEquals("会员手机号已存在", again.getString("msg"));
        assertEquals(id, again.getJSONObject("data").getString("vip_id"));

        // The age is asserted as the current year minus 1991, so only the birth year counts; month
        // and day play no part.
        JSONObject mod = call("/vip/mod", data("vip_id", id, "user_id", user, "remark_name", "Kim S", "birthday", "1991-05-06"));
        assertEquals("修改成功", mod.getJSONObject("data").getString("message"));
        assertEquals("Kim S", vipById(id).getRemark_name());
        assertEquals(String.valueOf(TimeUtils.getCurrentYear() - 1991), vipById(id).getAge());

        // One paid order and one status-1 memo naming this vip are what make the detail's
        // num_trade, amt_trade and remind counts each come out at one.
        order(user, id, 99.5, now());
        Memorandum memo = new Memorandum();
        memo.setUser_id(user);
        memo.setStatus("1");
        memo.setVipList(new JSONArray().fluentAdd(data("vip_id", id)));
        mongoTemplate.save(memo);
        JSONObject detail = call("/vip/vipDetail", data("vip_id", id, "user_id", user)).getJSONObject("data");
        assertEquals("Y", detail.getString("is_belong"));
        assertEquals("guide vip-user-7", detail.getString("user_name"));
        assertEquals("1", detail.getJSONObject("order").getString("num_trade"));
        assertEquals("99.5", detail.getJSONObject("order").getString("amt_trade"));
        assertEquals("1", detail.getJSONObject("remind").getString("counts"));
        // The stored head_img path appears URL-encoded in auth_head_img, with its slash written as
        // %2F, followed by an auth_key query parameter.
        assertTrue(detail.getString("auth_head_img").contains("head%2Fkim.jpg?auth_key="));

        // Deletion takes the vip's id under the key "id", not "vip_id".
        assertEquals("删除成功", call("/vip/del", data("user_id", user, "id", id)).getJSONObject("data").getString("message"));
        assertNull(vipById(id));
    }

    @Test
    public void listsAndSearches() throws Exception {
        String user = user("vip-user-8");
        Vip alice = vip(user, "Alice");
        alice.setBirthday("1990-07-10");
        alice.setAddress_list(new JSONArray().fluentAdd(data("province_name", "北京市")));
        Vip bob = vip(user, "Bob");
        bob.setBirthday("1991-03-15");
        bob.setAddress_list(new JSONArray().fluentAdd(data("province_name", "上海市")));
        mongoTemplate.save(alice);
        mongoTemplate.save(bob);
        order(user, alice.getVip_id(), 300.0, now());
        order(user, bob.getVip_id(), 150.0, now());

        // "ali" matches "Alice", so the vip_name filter is a case-insensitive partial match.
        assertEquals(Arrays.asList("Alice"), names(call("/vip/vipAll", data("user_id", user, "vip_name", "ali", "page_num", "0", "page_size", "10"))));
        assertEquals(Arrays.asList("Bob"), names(call("/vip/searchVip", data("user_id", user, "nick_name", "bo", "page_num", "0", "page_size", "10"))));
        // The time parameter is month-day only and is matched against the month and day of the
        // stored birthday, whatever the year.
        assertEquals(Arrays.asList("Alice"), names(call("/vip/searchBirthVip", data("user_id", user, "time", "07-10", "page_num", "0", "page_size", "10"))));
        // An empty city means only the province is filtered on, so Alice (北京市) is kept and Bob
        // (上海市) is dropped.
        assertEquals(Arrays.asList("Alice"), names(call("/vip/vipSearchPro", data("user_id", user, "page_num", "0", "page_size", "10",
                "address", data("province", "北京市", "city", "")))));
        // vipSearchPro's VipTask (and the scheduled S1) write the trade totals the amount filter reads
        await(() -> "300.0".equals(mongoTemplate.getCollection("def_vip").findOne(new BasicDBObject("vip_id", alice.getVip_id())).get("amt_trade")));
        // Only the lower bound of each range is given: an amount of at least 200 keeps Alice (300)
        // and drops Bob (150), while at least one trade holds for both of them.
        assertEquals(Arrays.asList("Alice"), names(call("/vip/vipSearchPro", data("user_id", user, "page_num", "0", "page_size", "10",
                "amount_trade", data("begin", "200", "end", ""), "num_trade", data("begin", "1", "end", "")))));

        // containsAll is used rather than equality because the shared database may already hold
        // other parameters for this corp.
        mongoTemplate.getCollection("def_vip_param").insert(new BasicDBObject("corp_code", "C10000").append("param_name", "vip-job"));
        mongoTemplate.getCollection("def_vip_param").insert(new BasicDBObject("corp_code", "C10000").append("param_name", "vip-hobby"));
        List<String> params = message(call("/vip/vipParam", data("user_id", user))).stream()
                .map(p -> ((JSONObject) p).getString("param_name")).collect(Collectors.toList());
        assertTrue(params.containsAll(Arrays.asList("vip-job", "vip-hobby")));
    }

    @Test
    public void labels() {
        String user = user("vip-user-9");
        Vip vip = vip(user, "Lina");
        mongoTemplate.save(vip);
        // The VIP and Coat labels are both added; after VIP is removed by name, Coat must be the
        // only label left.
        for (String label : new String[]{"VIP", "Coat"}) {
            assertEquals("0", call("/vip/label/create", data("user_id", user, "vip_id", vip.getVip_id(), "label_name", label)).getString("code"));
        }
        assertEquals("删除成功", call("/vip/label/remove", data("user_id", user, "vip_id", vip.getVip_id(), "label_name", "VIP"))
                .getJSONObject("data").getString("message"));
        JSONArray labels = message(call("/vip/label/query", data("user_id", user, "vip_id", vip.getVip_id())));
        assertEquals(1, labels.size());
        assertEquals("Coat", labels.getJSONObject(0).getString("label_name"));

        // Each row is parent_id, level, label_group_id: two top-level groups (parent "0") at
        // levels 2 and 1, and one child under vip-age.
        for (String[] group : new String[][]{{"0", "2", "vip-style"}, {"0", "1", "vip-age"}, {"vip-age", "1", "vip-age-young"}}) {
            mongoTemplate.getCollection("def_vip_group_label").insert(new BasicDBObject("parent_id", group[0])
                    .append("level", Integer.valueOf(group[1])).append("label_group_id", group[2]));
        }
        mongoTemplate.getCollection("def_vip_label").insert(new BasicDBObject("label_group_id", "vip-age-young").append("label_name", "20s"));
        mongoTemplate.getCollection("def_vip_label").insert(new BasicDBObject("label_group_id", "vip-age-young").append("label_name", "30s"));
        // Only parent-"0" groups come back, ordered by level ascending, so vip-age (level 1) comes
        // before vip-style (level 2) even though it was inserted later.
        JSONArray parents = call("/vip/parentLabelGroup", data("user_id", user)).getJSONObject("data").getJSONArray("list");
        assertEquals("vip-age", parents.getJSONObject(0).getString("label_group_id"));
        assertEquals("vip-style", parents.getJSONObject(1).getString("label_group_id"));
        // Asking for vip-age returns its single child group, and that child carries both of its
        // labels, 20s and 30s.
        JSONArray children = call("/vip/labelList", data("user_id", user, "id", "vip-age")).getJSONObject("data").getJSONArray("list");
        assertEquals(1, children.size());
        assertEquals(2, children.getJSONObject(0).getJSONArray("vipLabelList").size());
    }

    @Test
    public void groupsMirroredToWechatLabels() {
        String user = user("vip-user-10");
        // Both customers must be contacts of the online bot account so that group membership can
        // be mirrored onto their WeChat contacts.
        BotStandIn.User bot = online(user, "wxid_Mina", "wxid_Jun");
        Vip mina = vip(user, "Mina");
        mongoTemplate.save(mina);
        Vip jun = vipById(call("/vip/create", data("user_id", user, "wx_id", "wxid_Jun", "vip_name", "Jun", "vip_phone", "13900000102")).getJSONObject("data").getString("id"));
        JSONArray members = new JSONArray().fluentAdd(data("vip_id", mina.getVip_id())).fluentAdd(data("vip_id", jun.getVip_id()));
        // Creating the group makes a WeChat label on the bot account, and that label's id becomes
        // the group's vip_group_id.
        assertEquals("0", call("/vip/group/create", data("user_id", user, "vip_group_name", "Gold", "vipList", members)).getString("code"));
        String labelId = bot.labels.getJSONObject(0).getString("id");
        assertEquals(Arrays.asList(labelId), bot.contacts.get("wxid_Jun").getJSONArray("label"));
        DBObject group = mongoTemplate.getCollection("def_vip_group").findOne(new BasicDBObject("user_id", user));
        assertEquals(labelId, group.get("vip_group_id"));

        JSONObject listed = message(call("/vip/group/query", data("user_id", user, "flag", "false", "page_num", "0", "page_size", "10"))).getJSONObject(0);
        assertEquals("Gold", listed.getString("vip_group_name"));
        assertEquals(2, listed.getIntValue("vip_count"));

        // Removing Jun through the label endpoint strips the label from Jun's WeChat contact and
        // leaves Mina as the group's only listed member.
        JSONObject moved = call("/vip/group/labelAddOrDelMember", data("user_id", user, "vip_group_id", labelId,
                "add", new JSONArray(), "del", new JSONArray().fluentAdd(data("vip_id", jun.getVip_id()))));
        assertEquals("0", moved.getString("code"));
        assertEquals(0, bot.contacts.get("wxid_Jun").getJSONArray("label").size());
        assertEquals(Arrays.asList("Mina"), names(message(call("/vip/group/queryList",
                data("user_id", user, "vip_group_id", labelId, "page_num", "0", "page_size", "10"))).getJSONObject(0).getJSONArray("vips")));
        // Jun is added back by vip_id alone, and his Vip record then lists exactly one group.
        assertEquals("0", call("/vip/group/add", data("user_id", user, "vip_group_id", labelId, "vip_id", jun.getVip_id())).getString("code"));
        assertEquals(1, vipById(jun.getVip_id()).getVipGroups().size());

        // modLevel is keyed by the group document's _id taken from the listing, not by the label
        // id, and it carries no user_id.
        JSONArray levels = new JSONArray().fluentAdd(data("vip_group_id", listed.getString("_id"), "level", 1));
        assertEquals("0", call("/vip/group/modLevel", data("content", levels)).getString("code"));
        assertEquals(1, mongoTemplate.getCollection("def_vip_group").findOne(group.get("_id")).get("level"));

        // Removal is keyed by the label id and deletes both the bot's label and every
        // def_vip_group row of this user; its message sits at the top level of the answer.
        assertEquals("删除成功", call("/vip/group/remove", data("user_id", user, "id", labelId)).getString("msg"));
        assertEquals(0, bot.labels.size());
        assertEquals(0, mongoTemplate.getCollection("def_vip_group").count(new BasicDBObject("user_id", user)));
    }

    @Test
    public void ordersRemindersCouponsBehaviour() {
        String user = user("vip-user-11");
        Vip vip = vip(user, "Sora");
        // The mini-program openid ties behaviour logs recorded only by open_id to this vip.
        vip.setMini_openid("vip-mini-11");
        mongoTemplate.save(vip);
        String id = vip.getVip_id();
        order(user, id, 10.0, "2024-01-01 10:00:00");
        order(user, id, 20.0, "2024-02-01 10:00:00");
        // With two orders a month apart, the later one is expected first, so vipOrder lists orders
        // newest first.
        JSONArray orders = call("/vip/vipOrder", data("user_id", user, "vip_id", id, "page_num", "0", "page_size", "10"))
                .getJSONObject("data").getJSONArray("orderList");
        assertEquals(2, orders.size());
        assertEquals("2024-02-01 10:00:00", orders.getJSONObject(0).getString("created_date"));

        // Three reminders for the vip: status 0 in the past, status 1 in the past, and status 1
        // far in the future; the answer is expected to count two, with one overdue and one in
        // used_array.
        for (String[] memo : new String[][]{{"0", "2024-01-01 09:00:00"}, {"1", "2024-01-02 09:00:00"}, {"1", "2099-01-01 09:00:00"}}) {
            Memorandum m = new Memorandum();
            m.setUser_id(user);
            m.setStatus(memo[0]);
            m.setRemind_time(memo[1]);
            m.setVipList(new JSONArray().fluentAdd(data("vip_id", id)));
            mongoTemplate.save(m);
        }
        JSONObject reminds = call("/vip/vipRemind", data("user_id", user, "vip_id", id)).getJSONObject("data");
        assertEquals(2, reminds.getIntValue("count"));
        assertEquals(1, reminds.getJSONArray("overdue_array").size());
        assertEquals(1, reminds.getJSONArray("used_array").size());

        // Two of the three coupons have status 0, so the status-0 query returns two, each with a
        // coupon_id.
        coupons(id, "0", "0", "2");
        JSONArray coupons = message(call("/vip/coupon/queryList", data("vip_id", id, "status", "0", "page_num", "0", "page_size", "10")));
        assertEquals(2, coupons.size());
        assertNotNull(coupons.getJSONObject(0).getString("coupon_id"));

        // Both logs fall on today: one found by vip_id, the other by the vip's mini_openid; the
        // day group lists the 10:00 entry before the 09:00 one.
        String today = TimeUtils.getCurrentTimeInString(TimeUtils.DATE_FORMAT_DATE);
        mongoTemplate.getCollection("def_log_vip_operation").insert(new BasicDBObject("log_id", "vip-log-1").append("vip_id", id)
                .append("operate_time", today).append("created_time", today + " 09:00:00"));
        mongoTemplate.getCollection("def_log_vip_operation").insert(new BasicDBObject("log_id", "vip-log-2").append("open_id", "vip-mini-11")
                .append("operate_time", today).append("created_time", today + " 10:00:00"));
        JSONObject day = message(call("/vip/vipBehavior", data("user_id", user, "vip_id", id, "page_num", "0", "page_size", "10"))).getJSONObject(0);
        assertEquals(today, day.getString("time"));
        assertEquals("vip-log-2", day.getJSONArray("list").getJSONObject(0).getJSONObject("vipBehavior").getString("log_id"));
        assertEquals(2, day.getJSONArray("list").size());
    }

    @Test
    public void customerBindsThemselves() throws Exception {
        String user = user("vip-user-12");
        String openId = "vip-open-12";
        // The key is "wx_" + app_id + "_" + open_id and holds the WeChat profile that binding
        // reads for the new vip's nickname, sex, head image and unionid.
        redisClient.getValueOps().setValueString("wx_vip-app_" + openId, data("nickname", "Lee", "sex", "1",
                "headimgurl", "head/lee.jpg", "unionid", "vip-union-12").toJSONString());
        // The captcha pairs the phone with code 4321 and is stamped now, so the code given to
        // bingVip is checked against a fresh entry.
        Captcha captcha = new Captcha();
        captcha.setPhone("13900000121");
        captcha.setValid_code("4321");
        captcha.setTime(now());
        mongoTemplate.save(captcha);
        // The order names only its guide; binding gives the new vip that guide's user_id and
        // writes the vip's id into the order's order_vip.
        mongoTemplate.getCollection("def_order").insert(new BasicDBObject("order_id", "vip-order-12").append("user_id", user));

        JSONObject bound = call("/vip/bingVip", data("open_id", openId, "app_id", "vip-app", "phone", "13900000121", "code", "4321",
                "order_id", "vip-order-12"));
        assertEquals("绑定成功", bound.getString("msg"));
        Vip vip = mongoTemplate.findOne(Query.query(Criteria.where("open_id").is(openId)), Vip.class);
        assertEquals(user, vip.getUser_id());
        assertEquals("13900000121", vip.getVip_phone());
        Order order = mongoTemplate.findOne(Query.query(Criteria.where("order_id").is("vip-order-12")), Order.class);
        assertEquals(vip.getVip_id(), order.getOrder_vip().getString("vip_id"));

        JSONObject isVip = call("/vip/isVip", data("open_id", openId, "order_id", "vip-order-12"));
        assertEquals(vip.getVip_id(), isVip.getJSONObject("data").getString("vip_id"));

        // checkVip registers the customer as a member with the brand, its empId being the guide,
        // and sends the guide a message naming the shared material.
        mongoTemplate.getCollection("def_material").insert(new BasicDBObject("material_id", "vip-mat-12").append("material_name", "Spring lookbook"));
        JSONObject checked = call("/vip/checkVip", data("app_id", "vip-app", "user_id", user, "open_id", openId,
                "material_id", "vip-mat-12", "hash", "h12"));
        assertEquals("会员新增成功", checked.getString("msg"));
        assertEquals(user, StandIns.BRAND.members.get(openId).getString("empId"));
        await(() -> sent(user, "查看了您分享的<Spring lookbook>素材"));

        // bingUser moves an existing vip to another guide without any other check shown here.
        assertEquals("0", call("/vip/bingUser", data("vip_id", vip.getVip_id(), "user_id", "vip-user-12b")).getString("code"));
        assertEquals("vip-user-12b", vipById(vip.getVip_id()).getUser_id());
    }

    @Test
    public void contactSync() throws Exception {
        String user = user("vip-user-13");
        // It matches the uin set by user() and online(), and the synced Vip records are stored
        // under it as u_uin.
        String uin = "wxid_" + user;
        BotStandIn.User bot = online(user, "wxid_Park", "wxid_Choi");
        // Clearing the status key first keeps an earlier run's ONGOING or SUCCESS value from
        // changing the first call's answer.
        redisClient.getRedisTemplate().delete("syncContacts" + user);

        // The first call only queues the work: an inactive SysContact task, one VipSysJob queue
        // item keyed by the task's id, and an ONGOING status, so a second call answers that a sync
        // is still running.
        assertEquals("同步成功", call("/user/syncContacts", data("user_id", user)).getString("msg"));
        SysContact task = mongoTemplate.findOne(Query.query(Criteria.where("data.user_id").is(user)), SysContact.class);
        assertEquals("N", task.getIs_active());
        assertEquals(1, mongoTemplate.getCollection("def_queue_item").count(new BasicDBObject("queue_id", task.get_id().toString())
                .append("class_name", "kr.soltadex.weitaokr.task.vip.vipSys.VipSysJob")));
        assertTrue(redisClient.getValueOps().getValueString("syncContacts" + user).contains("ONGOING"));
        assertEquals("正在同步中……", call("/user/syncContacts", data("user_id", user)).getString("msg"));

        // The job and group names are derived from the task's id, which is how /job/consume
        // locates the queued item.
        JSONObject job = data("job_name", "queue_item_" + task.get_id(), "job_group", "queue_" + task.get_id());
        assertEquals("0", call("/job/consume", job).getString("code"));
        await(() -> "SUCCESS".equals(redisClient.getValueOps().getValueString("syncContacts" + user)));
        assertEquals(3, mongoTemplate.count(Query.query(Criteria.where("user_id").is(user).and("u_uin").is(uin)), Vip.class));
        assertEquals("Y", mongoTemplate.findById(task.get_id(), SysContact.class).getIs_active());
        // Each synced contact gets a Redis key of user, uin and wx_id joined by dashes, holding
        // its remark name.
        assertTrue(redisClient.exists(user + "-" + uin + "-wxid_Choi"));
        await(() -> sent(user, "联系人同步成功"));

        // The incremental sync adds Han and marks Choi inactive instead of deleting him, and it
        // leaves the status key without an expiry (-1).
        bot.contacts.put("wxid_Han", contact(uin, "wxid_Han"));
        bot.contacts.remove("wxid_Choi");
        assertEquals("0", call("/user/syncOneContacts", data("user_id", user)).getString("code"));
        assertEquals(1, mongoTemplate.count(Query.query(Criteria.where("user_id").is(user).and("wx_id").is("wxid_Han")), Vip.class));
        assertEquals("N", mongoTemplate.findOne(Query.query(Criteria.where("user_id").is(user).and("wx_id").is("wxid_Choi")), Vip.class).getIs_active());
        assertEquals(Long.valueOf(-1), redisClient.getRedisTemplate().getExpire("syncContacts" + user));

        // The remark name is changed only in MongoDB, and /message/remarkName is what copies it
        // into the contact's Redis key.
        mongoTemplate.getCollection("def_vip").update(new BasicDBObject("user_id", user).append("wx_id", "wxid_Park"),
                new BasicDBObject("$set", new BasicDBObject("remark_name", "Park VIP")));
        assertEquals("0", call("/message/remarkName", data("user_id", user)).getString("code"));
        assertEquals("Park VIP", redisClient.getValueOps().getValueString(user + "-" + uin + "-wxid_Park"));
    }

    /** Rule: list endpoints skip page_num*page_size items and return at most page_size, in the database or in memory. */
    @Test
    public void pagingRule() {
        // They are saved as Pa, Pc, Pb, yet the first page is Pa, Pb, so the list is sorted and
        // not in insertion order.
        String user = user("vip-user-p");
        for (String name : new String[]{"Pa", "Pc", "Pb"}) {
            mongoTemplate.save(vip(user, name));
        }
        assertEquals(Arrays.asList("Pa", "Pb"), names(call("/vip/vipAll", data("user_id", user, "page_num", "0", "page_size", "2"))));
        // Page 1 of size 2 skips two vips and leaves only Pc.
        assertEquals(Arrays.asList("Pc"), names(call("/vip/vipAllV2", data("user_id", user, "page_num", "1", "page_size", "2"))));
        coupons("vip-paging-coupons", "0", "0", "0");
        // Three coupons with page 1 of size 2: two are skipped and one is returned.
        assertEquals(1, message(call("/vip/coupon/queryList", data("vip_id", "vip-paging-coupons", "status", "0", "page_num", "1", "page_size", "2"))).size());
    }

    /** Rule: the segments pick birthdays of today / this month / next month, VIPs new today / this week / this month,
     * and the top spenders of this month or of all time. */
    @Test
    public void segmentRules() {
        String user = user("vip-user-s");
        LocalDate today = LocalDate.now();
        // A yyyy-MM-dd date gives "-MM-dd" here, so "1990" + md is a birthday that falls today.
        String md = today.toString().substring(4);
        // A day of the month that is never today's, so the Month vip has a birthday this month but
        // not today.
        String otherDay = today.getDayOfMonth() == 1 ? "02" : "01";
        Vip a = vip(user, "Today");
        a.setBirthday("1990" + md);
        Vip b = vip(user, "Month");
        b.setBirthday("1990" + md.substring(0, 4) + otherDay);
        // Created 40 days ago, so it is outside every new-vip window; Next is a year old for the
        // same reason, and only Today counts as new.
        b.setCreated_date(today.minusDays(40) + " 10:00:00");
        Vip c = vip(user, "Next");
        // The "-MM-" part of next month's date, followed by day 15.
        c.setBirthday("1990" + today.plusMonths(1).toString().substring(4, 8) + "15");
        c.setCreated_date(today.minusYears(1) + " 10:00:00");
        for (Vip v : new Vip[]{a, b, c}) {
            mongoTemplate.save(v);
        }
        // Each segment maps to its expected nicknames, sorted and comma-joined, so the answer's
        // order does not matter.
        String[][] birthdays = {{"daily", "Today"}, {"monthly", "Month,Today"}, {"next_monthly", "Next"}};
        for (String[] segment : birthdays) {
            List<String> found = names(call("/vip/birthdayVip", data("user_id", user, "query_type", segment[0], "page_num", "0", "page_size", "10")));
            assertEquals(segment[0], segment[1], found.stream().sorted().collect(Collectors.joining(",")));
        }
        for (String segment : new String[]{"daily", "weekly", "monthly"}) {
            assertEquals(segment, Arrays.asList("Today"), names(call("/vip/newVip", data("user_id", user, "query_type", segment, "page_num", "0", "page_size", "10"))));
        }
        // Today's two orders this month add up to 150, shown as "150.00"; Month's 500 is old, so
        // it appears only in the all-time ranking, ahead of Today.
        order(user, a.getVip_id(), 100.0, now());
        order(user, a.getVip_id(), 50.0, now());
        order(user, b.getVip_id(), 500.0, "2001-01-01 10:00:00");
        JSONArray month = message(call("/vip/consumeVip", data("user_id", user, "query_type", "monthly", "page_num", "0", "page_size", "10")));
        assertEquals(Arrays.asList("Today"), names(month));
        assertEquals("150.00", month.getJSONObject(0).getString("sum_amount"));
        assertEquals(Arrays.asList("Month", "Today"), names(call("/vip/consumeVip", data("user_id", user, "query_type", "total", "page_num", "0", "page_size", "10"))));
    }

    /**
     * Saves a guide whose wx_id and uin are both "wxid_" + user_id, the same value vip() uses for
     * u_uin and online() uses for the bot's uin; the phone is derived from the id's hash.
     */
    private String user(String user_id) {
        User user = new User();
        user.setUser_id(user_id);
        user.setUser_name("guide " + user_id);
        user.setNick_name("nick " + user_id);
        user.setPhone("137" + Math.abs(user_id.hashCode()));
        user.setPort("8081");
        user.setWx_id("wxid_" + user_id);
        user.setUin("wxid_" + user_id);
        mongoTemplate.save(user);
        return user_id;
    }

    /** An active VIP of the user's WeChat account, created now, not yet saved; its wx_id is wxid_{nick}. */
    private static Vip vip(String user_id, String nick) {
        Vip vip = new Vip();
        vip.setUser_id(user_id);
        vip.setU_uin("wxid_" + user_id);
        vip.setWx_id("wxid_" + nick);
        vip.setIs_active("Y");
        vip.setNick_name(nick);
        vip.setVip_name(nick);
        vip.setRemark_name(nick);
        // The pinyin initial is the nick's first character, so nick must not be empty.
        vip.setVip_py_initial(nick.substring(0, 1));
        vip.setCreated_date(now());
        return vip;
    }

    /** The user logged in to the bot, with these WeChat friends. */
    private static BotStandIn.User online(String user_id, String... wxIds) {
        // The bot account is put into StandIns.BOT.users under user_id, replacing any earlier one,
        // and the test keeps the object so it can read the labels and contacts the application
        // changes.
        BotStandIn.User bot = new BotStandIn.User();
        bot.online = true;
        bot.wxId = bot.uin = "wxid_" + user_id;
        for (String wxId : wxIds) {
            bot.contacts.put(wxId, contact(bot.uin, wxId));
        }
        StandIns.BOT.users.put(user_id, bot);
        return bot;
    }

    /**
     * Strips the five-character "wxid_" prefix to get the nick name, and takes the next character
     * as the initial: wxid_Park gives nick_name "Park" and py_initial "P".
     */
    private static JSONObject contact(String uin, String wxId) {
        return data("wx_id", wxId, "nick_name", wxId.substring(5), "sex", "1", "is_group", "false", "u_uin", uin,
                "head_img", "head/" + wxId + ".jpg", "py_initial", wxId.substring(5, 6), "remark_name", "", "label", new JSONArray());
    }

    private void order(String user_id, String vip_id, double pay, String time) {
        // Every order is active and paid, uses the same time as order_time and created_date, and
        // names its vip in a nested order_vip document.
        mongoTemplate.getCollection("def_order").insert(new BasicDBObject("order_id", new ObjectId().toString()).append("user_id", user_id)
                .append("is_active", "Y").append("pay_status", "1").append("order_amount_pay", pay).append("order_time", time)
                .append("created_date", time).append("order_vip", new BasicDBObject("vip_id", vip_id)));
    }

    /** Active coupons of a vip in these statuses, valid until 2099, of one new coupon type. */
    private void coupons(String vip_id, String... statuses) {
        // A fresh coupon type per call, so the coupon names in one test never depend on another
        // test's types; the coupons refer to it by the id's string form.
        ObjectId type = new ObjectId();
        mongoTemplate.getCollection("def_coupon_type").insert(new BasicDBObject("_id", type).append("coupon_name", "10 off"));
        for (String status : statuses) {
            mongoTemplate.getCollection("def_coupon").insert(new BasicDBObject("vip_id", vip_id).append("is_active", "Y")
                    .append("status", status).append("begin_date", "2020-01-01").append("end_date", "2099-12-31")
                    .append("coupon_type_id", type.toString()));
        }
    }

    private Vip vipById(String vip_id) {
        // Returns null when no vip has this id, which the delete test relies on.
        return mongoTemplate.findOne(Query.query(Criteria.where("vip_id").is(vip_id)), Vip.class);
    }

    /** Whether the message service got a system message for the user containing the text. */
    private static boolean sent(String user_id, String text) {
        // Scans every request the message service has received so far, so a match from an earlier
        // call in the same test also counts.
        return StandIns.PLATFORM.received("message-service").stream().map(r -> r.json().getJSONObject("data"))
                .anyMatch(d -> user_id.equals(d.getString("user_id")) && d.toJSONString().contains(text));
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 100 times, 100 ms apart, about ten seconds in all, and stops as soon as the
        // condition holds.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        // The condition is checked once more so that a timeout fails the test instead of passing
        // silently.
        assertTrue(done.getAsBoolean());
    }

    private static String now() {
        return TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);
    }

    private static JSONObject data(Object... pairs) {
        // An ordered JSONObject keeps keys in insertion order; arguments alternate key and value,
        // so an odd count throws on the missing value.
        JSONObject data = new JSONObject(true);
        for (int i = 0; i < pairs.length; i += 2) {
            data.put((String) pairs[i], pairs[i + 1]);
        }
        return data;
    }

    private static JSONArray message(JSONObject answer) {
        // List endpoints put their rows in data.message.
        return answer.getJSONObject("data").getJSONArray("message");
    }

    private static List<String> names(JSONObject answer) {
        return names(message(answer));
    }

    private static List<String> names(JSONArray vips) {
        // Lists are compared by nick_name, the field vip() sets to the nick it was given.
        return vips.stream().map(v -> ((JSONObject) v).getString("nick_name")).collect(Collectors.toList());
    }
}
