/*
 * Drives the guide-account endpoints through WebTest's call(), seeding def_user and related Mongo
 * collections directly and then checking both the JSON answers and the side effects: stored
 * documents, Redis cache entries and the requests recorded by StandIns (SMS, PLATFORM, BOT,
 * BRAND). Each test seeds its own user ids, phones and corp codes, and its queries filter on them.
 * The private helpers seed users, read single documents and return the latest recorded SMS or
 * platform request, so a "last" assertion refers to whichever call ran just before it.
 */
package kr.soltadex.weitaokr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kr.soltadex.starter.util.redis.RedisClient;

import org.bson.types.ObjectId;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import stubs.BotStandIn;
import stubs.StandInServer;
import stubs.StandIns;

/**
 * J1-J6: a guide's account in the app: login by texted captcha, profile and app settings, home dashboard, QR codes,
 * system notices, and the store list.
 */
public class AccountTest extends WebTest {

    /**
     * Used to clear the user_ and userQrCode_ cache keys before a call and to read back what the
     * endpoint wrote there.
     */
    @Autowired
    private RedisClient redisClient;

    @Test
    public void loginWithTheTextedCaptcha() {
        // The seeded corp code C10021 is what the corpCode assertion on the captcha SMS expects,
        // so the SMS carries the user's corp.
        seedUser("acct-user-1", "13900000101", "C10021");
        JSONObject phone = new JSONObject().fluentPut("phone", "13900000101");
        assertEquals("0", call("/getCaptcha", phone).getString("code"));
        JSONObject sms = lastSms();
        assertEquals("C10021", sms.getString("corpCode"));
        // The captcha is read back from the SMS text as the first run of six digits; find() has to
        // succeed before group(1), since Matcher.group throws IllegalStateException when no match
        // was made.
        Matcher code = Pattern.compile("(\\d{6})").matcher(sms.getString("text"));
        assertTrue(code.find());
        // The same phone and code go to /user/checkCaptcha and then to /login, so the test expects
        // the code to stay usable for login after the check accepts it.
        JSONObject withCode = new JSONObject().fluentPut("phone", "13900000101").fluentPut("valid_code", code.group(1));
        assertEquals("验证成功", call("/user/checkCaptcha", withCode).getJSONObject("data").getString("message"));

        // Besides answering with the user_id, login is expected to stamp a time on the def_user
        // document and create a def_user_agreement entry for the user.
        JSONObject login = call("/login", withCode);
        assertEquals("acct-user-1", login.getJSONObject("data").getString("user_id"));
        assertNotNull(user("acct-user-1").get("time"));
        assertNotNull(one("def_user_agreement", "user_id", "acct-user-1"));

        // /sendSms sends free text; the last recorded SMS must carry that text unchanged.
        JSONObject text = new JSONObject().fluentPut("phone", "13900000101").fluentPut("text", "see you at 3");
        assertEquals("发送成功", call("/sendSms", text).getJSONObject("data").getString("message"));
        assertEquals("see you at 3", lastSms().getString("text"));
    }

    @Test
    public void loginWithAWrongCodeIsRefused() {
        seedUser("acct-user-0", "13900000100", "C10022");
        // A captcha record exists for the phone, but its valid_code differs from the 111111 sent
        // to /login, so the refusal comes from the mismatch.
        mongoTemplate.getCollection("def_captcha").insert(new BasicDBObject("phone", "13900000100")
                .append("valid_code", "0").append("time", "2030-01-01 00:00:00"));
        JSONObject answer = call("/login", new JSONObject().fluentPut("phone", "13900000100").fluentPut("valid_code", "111111"));
        // The refusal arrives as status FAILED, with the message compared verbatim.
        assertEquals("FAILED", answer.getString("status"));
        assertEquals("验证码错误,请重新输入!", answer.getString("msg"));
    }

    @Test
    public void profileSettingsAndAppMetadata() {
        String id = seedUser("acct-user-2", "13900000102", "C10022");
        // Deleting the cached user_ entry first makes /user/info read def_user and write the cache
        // again, which the next assertion checks by finding the phone in it.
        redisClient.getRedisTemplate().delete("user_" + id);
        JSONObject user = new JSONObject().fluentPut("user_id", id);
        assertEquals("13900000102", call("/user/info", user).getJSONObject("data").getJSONObject("user").getString("phone"));
        assertTrue(redisClient.getValueOps().getValueString("user_" + id).contains("13900000102"));
        // The login log is matched with $or over the 24 clauses built by hours(); exactly one
        // document must hold this user under some hour field.
        assertEquals(1, mongoTemplate.getCollection("def_user_login").count(new BasicDBObject("$or", hours(id))));

        // An active def_button_filter for the user's corp feeds is_show in /user/info/v2, which
        // looks the user up by phone rather than user_id.
        mongoTemplate.getCollection("def_button_filter").insert(new BasicDBObject("corp_code", "C10022").append("is_active", "Y")
                .append("button_filter", new BasicDBObject("product_filter_button", "Y").append("bos_url", "http://bos")));
        JSONObject isShow = call("/user/info/v2", new JSONObject().fluentPut("phone", "13900000102")).getJSONObject("data").getJSONObject("is_show");
        assertEquals("Y", isShow.getString("product_filter_button"));
        assertEquals("http://bos", isShow.getString("bos_url"));
        // Once the user has an email and pwd, bos_url gets both appended as query parameters with
        // URL encoding: @ becomes %40, & becomes %26 and = becomes %3D, so a password of a&b=c
        // stays a single parameter value.
        mongoTemplate.getCollection("def_user").update(new BasicDBObject("user_id", id),
                new BasicDBObject("$set", new BasicDBObject("email", "kim@shop.kr").append("pwd", "a&b=c")));
        isShow = call("/user/info/v2", new JSONObject().fluentPut("phone", "13900000102")).getJSONObject("data").getJSONObject("is_show");
        assertEquals("http://bos?email=kim%40shop.kr&pwd=a%26b%3Dc", isShow.getString("bos_url"));

        // /user/mod is expected to change user_name in def_user, refresh the Redis copy and
        // forward the rename to team-service at /team/modifyTeamMemberName.
        assertEquals("0", call("/user/mod", new JSONObject().fluentPut("user_id", id).fluentPut("user_name", "Kim")).getString("code"));
        assertEquals("Kim", user(id).get("user_name"));
        assertTrue(redisClient.getValueOps().getValueString("user_" + id).contains("Kim"));
        assertEquals("/team/modifyTeamMemberName", last("team-service").path);

        // Two payment accounts are created with creator_id set to the user, and /user/payAccounts
        // must return both.
        for (String bank : new String[]{"kb", "shinhan"}) {
            mongoTemplate.getCollection("def_payment_account").insert(new BasicDBObject("creator_id", id).append("bank", bank));
        }
        assertEquals(2, call("/user/payAccounts", user).getJSONObject("data").getJSONArray("message").size());

        // The agreement is added by user_id but queried by phone, so the query has to resolve the
        // phone to the same user.
        call("/user/agreement/add", user);
        JSONObject agreement = call("/user/agreement/query", new JSONObject().fluentPut("phone", "13900000102"));
        assertEquals(id, agreement.getJSONObject("data").getJSONObject("message").getString("user_id"));

        mongoTemplate.getCollection("def_boot_page_param").insert(new BasicDBObject("corp_code", "C10022").append("image_url", "boot.png"));
        assertEquals("boot.png", call("/bootPage/getParam", user).getJSONObject("data").getString("image_url"));

        // Two active versions exist for the platform and 1.2.0 is expected; it is both the higher
        // version and the later insert, so this test alone does not tell which ordering picks it.
        for (String version : new String[]{"1.0.0", "1.2.0"}) {
            mongoTemplate.getCollection("def_app_version").insert(new BasicDBObject("platform", "acct-os").append("isactive", "Y").append("version_id", version));
        }
        assertEquals("1.2.0", call("/app/version", new JSONObject().fluentPut("platform", "acct-os")).getJSONObject("data").getString("version_id"));
        // The request's log field is expected to land as content in def_error_log under the user's
        // id.
        call("/app/errorLog", new JSONObject().fluentPut("user_id", id).fluentPut("log", "NPE at home").fluentPut("version", "1.2.0"));
        assertEquals("NPE at home", one("def_error_log", "user_id", id).get("content"));

        // /user/auth answers with corp_code C10000 and also writes it into def_user, replacing the
        // seeded C10022.
        JSONObject auth = call("/user/auth", new JSONObject().fluentPut("phone", "13900000102"));
        assertEquals("C10000", auth.getJSONObject("data").getJSONObject("message").getString("corp_code"));
        assertEquals("C10000", user(id).get("corp_code"));
    }

    @Test
    public void homeDashboardShowsTheWeChatState() {
        String id = seedUser("acct-user-3", "13900000103", "C10031");
        // BOT.users is keyed by user_id; the online flag of this entry is what /homePage reports
        // as wx_status.
        BotStandIn.User bot = new BotStandIn.User();
        bot.online = true;
        StandIns.BOT.users.put(id, bot);
        // One item is seeded for each dashboard section (an open memorandum with status 1, an
        // order, a product of the user's corp and two material groups), and each must appear in
        // the home data.
        mongoTemplate.getCollection("def_memorandum").insert(new BasicDBObject("user_id", id).append("status", "1").append("content", "call Lee"));
        mongoTemplate.getCollection("def_order").insert(new BasicDBObject("user_id", id).append("created_date", "2030-01-01 00:00:00"));
        mongoTemplate.getCollection("def_product").insert(new BasicDBObject("corp_code", "C10031").append("product_name", "coat"));
        for (String name : new String[]{"spring", "summer"}) {
            mongoTemplate.getCollection("def_material_group").insert(new BasicDBObject("corp_code", "C10031").append("material_group_name", name));
        }
        JSONObject user = new JSONObject().fluentPut("user_id", id);
        JSONObject home = call("/homePage", user).getJSONObject("data");
        assertEquals("online", home.getJSONObject("wx").getString("wx_status"));
        assertEquals("call Lee", home.getJSONObject("remind").getString("content"));
        assertEquals(id, home.getJSONObject("order").getString("user_id"));
        assertEquals("coat", home.getJSONObject("product").getString("product_name"));
        assertEquals(2, home.getJSONArray("materialGroup").size());
        // /homePage is expected to ask wechat-service about the user, sending the user_id in data.
        assertEquals(id, last("wechat-service").json().getJSONObject("data").getString("user_id"));

        // A user with no corp code gets the product of type sys from /homePageV2, and the answer
        // has no wx section.
        String loner = seedUser("acct-user-3b", "13900000113", null);
        mongoTemplate.getCollection("def_product").insert(new BasicDBObject("type", "sys").append("product_name", "house tee"));
        JSONObject homeV2 = call("/homePageV2", new JSONObject().fluentPut("user_id", loner)).getJSONObject("data");
        assertEquals("house tee", homeV2.getJSONObject("product").getString("product_name"));
        assertEquals(null, homeV2.get("wx"));

        // Flipping online on the object already held in BOT.users changes what /user/checkLogin
        // sees without registering the user again.
        bot.online = false;
        assertEquals("offline", call("/user/checkLogin", user).getJSONObject("data").getJSONObject("wx").getString("wx_status"));
    }

    @Test
    public void guideQrCodes() {
        String id = seedUser("acct-user-4", "13900000104", "C10032");
        // def_corp supplies the mini_appid sent to wechat-service, and the team whose members
        // include the user supplies the team_id in scene_param.
        mongoTemplate.getCollection("def_corp").insert(new BasicDBObject("corp_code", "C10032").append("mini_appid", "wxmini-acct"));
        ObjectId team = new ObjectId();
        mongoTemplate.getCollection("def_team").insert(new BasicDBObject("_id", team).append("members", Arrays.asList(id)));
        // Both QR cache keys are removed so the calls below generate new codes instead of
        // returning cached ones; the team key is the user id and team id joined with no separator.
        redisClient.getRedisTemplate().delete(Arrays.asList("userQrCode_" + id, "userQrCode_" + id + "acct-team-9"));

        JSONObject user = new JSONObject().fluentPut("user_id", id);
        String code = call("/user/getQrCode", user).getJSONObject("data").getString("code");
        // The length check only confirms that a substantial code came back; the cache must then
        // contain that same code.
        assertTrue(code.length() > 100);
        assertTrue(redisClient.getValueOps().getValueString("userQrCode_" + id).contains(code));
        JSONObject asked = last("wechat-service").json().getJSONObject("data");
        assertEquals("wxmini-acct", asked.getString("mini_appid"));
        assertEquals(team.toString(), asked.getJSONObject("scene_param").getString("team_id"));

        // With an explicit team_id, /user/getQrCodeV2 sends it in scene_param in place of the team
        // found by membership and caches under the joined key.
        call("/user/getQrCodeV2", new JSONObject().fluentPut("user_id", id).fluentPut("team_id", "acct-team-9"));
        assertEquals("acct-team-9", last("wechat-service").json().getJSONObject("data").getJSONObject("scene_param").getString("team_id"));
        assertTrue(redisClient.exists("userQrCode_" + id + "acct-team-9"));

        JSONObject brand = new JSONObject().fluentPut("user_id", id).fluentPut("hash", "h42");
        // The brand QR path is built from the hash and the user id, and the mini-program stream is
        // Base64 whose decoded text carries empId with the user id.
        assertTrue(call("/user/getQrcode", brand).getJSONObject("data").getString("qrcode").startsWith("qrcode/h42/" + id));
        String stream = call("/user/getXcxQrcode", brand).getJSONObject("data").getString("qrcodeStream");
        assertTrue(new String(Base64.getDecoder().decode(stream), StandardCharsets.UTF_8).contains("empId=" + id));
    }

    @Test
    public void systemNoticesReachTheGuides() {
        String kim = seedUser("acct-user-5", "13900000105", "C-ACCT5");
        String lee = seedUser("acct-user-5b", "13900000115", "C-ACCT5");
        // Both users are in C-ACCT5, so the corp message must reach exactly them; noticed() keeps
        // recorded order, so the list equality also checks that they come in seed order.
        call("/user/sysMessage", new JSONObject().fluentPut("corp_code", "C-ACCT5").fluentPut("content", "stock count at 6"));
        assertEquals(Arrays.asList(kim, lee), noticed("stock count at 6"));
        call("/user/sysMessageToAll", new JSONObject().fluentPut("content", "new app version"));
        // A message to all also reaches users seeded by other tests, hence containsAll instead of
        // equality.
        assertTrue(noticed("new app version").containsAll(Arrays.asList(kim, lee)));

        // BRAND.members is keyed by open_id and supplies card number and nickname, which
        // /user/notice combines with the product name into the content matched by the regex.
        StandIns.BRAND.members.put("acct-open-1", new JSONObject().fluentPut("cardNo", "JC77").fluentPut("nickName", "Park"));
        mongoTemplate.getCollection("def_product").insert(new BasicDBObject("product_id", "acct-p1").append("product_name", "wool scarf"));
        call("/user/notice", new JSONObject().fluentPut("user_id", kim).fluentPut("open_id", "acct-open-1").fluentPut("product_id", "acct-p1"));
        JSONObject notice = last("message-service").json().getJSONObject("data");
        assertEquals(kim, notice.getString("user_id"));
        assertTrue(notice.getJSONObject("message_content").getString("content").matches("用户：Park（卡号：JC77.*<wool scarf>商品"));

        // The list query is forwarded to message-service under the same path and its code comes
        // back as 0.
        JSONObject list = call("/sysMessage/queryList", new JSONObject().fluentPut("user_id", kim));
        assertEquals("0", list.getString("code"));
        assertEquals("/sysMessage/queryList", last("message-service").path);
    }

    @Test
    public void storeListOfACorp() {
        // Three stores belong to C-ACCT6, two of them containing gangnam in different case, and
        // one Gangnam store belongs to another corp; the search for GANGNAM must match
        // case-insensitively within the corp only, returning the two in insertion order.
        for (String[] store : new String[][]{{"C-ACCT6", "Gangnam East"}, {"C-ACCT6", "gangnam West"}, {"C-ACCT6", "Mapo"}, {"C-OTHER", "Gangnam"}}) {
            mongoTemplate.getCollection("def_store").insert(new BasicDBObject("corp_code", store[0]).append("store_name", store[1])
                    .append("store_id", "id-" + store[1]));
        }
        JSONObject query = new JSONObject().fluentPut("corp_code", "C-ACCT6").fluentPut("search_value", "GANGNAM")
                .fluentPut("page_num", 0).fluentPut("page_size", 10);
        JSONArray stores = call("/store/queryList", query).getJSONObject("data").getJSONArray("list");
        assertEquals(Arrays.asList("Gangnam East", "gangnam West"),
                stores.stream().map(s -> ((JSONObject) s).getString("store_name")).collect(Collectors.toList()));
        // store_id passes through from the stored document unchanged.
        assertEquals("id-Gangnam East", stores.getJSONObject(0).getString("store_id"));
    }

    /**
     * Inserts an active user named "guide " plus the id; corp_code may be null and is stored as
     * such. Returns the id so callers can chain it.
     */
    private String seedUser(String user_id, String phone, String corp_code) {
        mongoTemplate.getCollection("def_user").insert(new BasicDBObject("user_id", user_id).append("phone", phone)
                .append("corp_code", corp_code).append("is_active", "Y").append("user_name", "guide " + user_id));
        return user_id;
    }

    private DBObject user(String user_id) {
        return one("def_user", "user_id", user_id);
    }

    private DBObject one(String collection, String key, String value) {
        // findOne yields null when no document matches, so assertNotNull on the result checks that
        // the endpoint created it.
        return mongoTemplate.getCollection(collection).findOne(new BasicDBObject(key, value));
    }

    /** A guide's entry in any hour of the login log. */
    private static List<BasicDBObject> hours(String user_id) {
        // For h from 0 to 23 this builds clauses such as {"0.user_id": id} through {"23.user_id":
        // id}, 24 in all, for use under $or.
        List<BasicDBObject> hours = new ArrayList<>();
        for (int h = 0; h < 24; h++) {
            hours.add(new BasicDBObject(h + ".user_id", user_id));
        }
        return hours;
    }

    /**
     * Returns the most recent SMS; get(size - 1) fails when nothing has been sent yet.
     */
    private static JSONObject lastSms() {
        List<JSONObject> sent = StandIns.SMS.sent;
        return sent.get(sent.size() - 1);
    }

    /**
     * Returns the most recent request the named platform service received; fails when it received
     * none.
     */
    private static StandInServer.Request last(String service) {
        List<StandInServer.Request> received = StandIns.PLATFORM.received(service);
        return received.get(received.size() - 1);
    }

    /** The guides a system message with this content was sent to. */
    private static List<String> noticed(String content) {
        // Keeps only /sysMessage/sendMessage requests whose message_content.content equals the
        // text exactly, and returns their user_ids in the order they were received.
        return StandIns.PLATFORM.received("message-service").stream()
                .filter(r -> r.path.equals("/sysMessage/sendMessage")).map(r -> r.json().getJSONObject("data"))
                .filter(d -> content.equals(d.getJSONObject("message_content").getString("content")))
                .map(d -> d.getString("user_id")).collect(Collectors.toList());
    }
}
