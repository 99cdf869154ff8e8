package kr.soltadex.weitaokr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;

import javax.imageio.ImageIO;

import kr.soltadex.business.entity.User;
import kr.soltadex.business.entity.Vip;
import kr.soltadex.business.entity.VipGroup;

import org.junit.Test;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import stubs.BotStandIn;
import stubs.StandIns;
import stubs.StandInServer;

/**
 * J18-J20: a guide binds the personal-WeChat bot and keeps its session, works with the bot's contacts and groups,
 * and publishes a material to Moments.
 */
public class WxTest extends WebTest {

    /**
     * Walks one guide through QR login, binding, status checks, logout, re-login and resume, then
     * checks the login log and a store QR code; the steps depend on each other and must keep this
     * order.
     */
    @Test
    public void bindLoginAndSession() throws Exception {
        String user_id = seedUser("wx-user-1", null);
        JSONObject data = new JSONObject().fluentPut("user_id", user_id);
        assertEquals("获取成功", call("/wx/genQrcode", data).getJSONObject("data").getString("message"));
        assertEquals("8081", userOf(user_id).getPort());
        assertEquals("Y", lastTo("/user/genQrcode", user_id).json().getString("auto_login"));
        StandIns.BOT.users.get(user_id).labels.add(new JSONObject().fluentPut("id", "7").fluentPut("name", "regulars"));

        JSONObject binding = call("/wx/binding", data);
        assertEquals("wxid_" + user_id, binding.getJSONObject("data").getJSONObject("message").getString("wx_id"));
        assertEquals("wxid_" + user_id, userOf(user_id).getWx_id());
        // port is the port the last /user/login request for this user arrived on.
        assertEquals(8081, lastTo("/user/login", user_id).port);
        Query label = Query.query(Criteria.where("user_id").is(user_id).and("vip_group_id").is("7"));
        // Polls at most 50 times, 100 ms apart (about 5 s), instead of expecting the VipGroup at
        // once; if it never appears, findOne below gives null and the test fails there.
        for (int i = 0; i < 50 && !mongoTemplate.exists(label, VipGroup.class); i++) {
            Thread.sleep(100);
        }
        assertEquals("regulars", mongoTemplate.findOne(label, VipGroup.class).getVip_group_name());
        assertEquals("online", call("/wx/checkStatus", data).getJSONObject("data").getString("message"));
        assertEquals("online", call("/wx/checkLogin", data).getJSONObject("data").getString("message"));
        assertTrue(call("/wx/getOnlineUsers", data).getJSONObject("data").getJSONArray("message").contains(user_id));

        assertEquals("0", call("/wx/logout", data).getString("code"));
        assertEquals("offline", call("/wx/getState", data).getJSONObject("data").getString("message"));
        assertEquals("0", call("/wx/reLogin", data).getString("code"));
        assertEquals("resumeOnline成功", call("/wx/resumeOnline", data).getString("msg"));
        // The plain /logout path, not /wx/logout, must also take the bot account offline.
        assertEquals("0", call("/logout", data).getString("code"));
        assertFalse(StandIns.BOT.users.get(user_id).online);

        // One page of up to 10 entries; exactly two are expected, one for the QR login and one for
        // the resume, matched by their log texts below.
        JSONArray log = call("/wx/wxLoginLog", new JSONObject(data).fluentPut("page_num", 0).fluentPut("page_size", 10))
                .getJSONObject("data").getJSONArray("message");
        assertEquals(2, log.size());
        assertTrue(log.toJSONString(), log.toJSONString().contains("扫码登入") && log.toJSONString().contains("重新上线"));
        JSONObject qr = call("/wx/getUserQrcode", new JSONObject(data).fluentPut("store_user_id", "wx-store-1"));
        assertEquals("wx-store-1", qr.getJSONObject("data").getString("user_id"));
        // Picks the platform request whose body names the store user and checks that the same
        // user_id reached /wxAuth/getUserQrcode.
        assertEquals("wx-store-1", StandIns.PLATFORM.receivedOn("/wxAuth/getUserQrcode").stream()
                .filter(r -> r.body.contains("wx-store-1")).findFirst().get().json().getJSONObject("data").getString("user_id"));
    }

    @Test
    public void contactsAndGroups() {
        String user_id = loggedIn("wx-user-3");
        User user = userOf(user_id);
        String group = "wx-group-3@chatroom";
        for (String friend : new String[]{"wxid_friend_a", "wxid_friend_b", group}) {
            assertEquals("0", call("/wx/addFriend", data(user_id, "friend_wx_id", friend)).getString("code"));
        }
        JSONObject data = data(user_id, "wx_id", "wxid_friend_b");
        assertEquals(2, call("/wx/getFriends", data).getJSONObject("data").getJSONObject("message").getJSONArray("friend_list").size());
        JSONArray contacts = call("/wx/getContactList", data).getJSONObject("data").getJSONArray("message");
        assertEquals(3, contacts.size());
        assertEquals("wxid_friend_a", contacts.getJSONObject(0).getString("wx_id"));
        JSONObject contact = call("/wx/getContact", data).getJSONObject("data").getJSONObject("message").getJSONObject("contact_info");
        assertEquals("wxid_friend_b", contact.getString("nick_name"));

        vip(user, "wx-vip-a", "wxid_friend_a", null);
        // The group VIP's members mix an object carrying wx_id with a bare string, so both forms
        // are read; wxid_stranger matches no contact.
        vip(user, "wx-vip-g", group, JSON.parseArray("[{\"wx_id\":\"wxid_friend_a\"},\"wxid_stranger\"]"));
        JSONArray friend = call("/wx/getFriend", data(user_id, "vip_id", "wx-vip-a")).getJSONObject("data").getJSONArray("message");
        assertEquals("wxid_friend_a", friend.getJSONObject(0).getString("wx_id"));
        JSONArray members = call("/wx/getGroups", data(user_id, "wx_id", group)).getJSONObject("data").getJSONArray("vip_list");
        // The first member, wxid_friend_a, resolves to the VIP saved for that wx_id; the stranger
        // comes second with is_friend "N".
        assertEquals("wx-vip-a", members.getJSONObject(0).getString("vip_id"));
        assertEquals("N", members.getJSONObject(1).getString("is_friend"));

        JSONObject member = data(user_id, "group_id", group).fluentPut("wx_id", "wxid_friend_b");
        assertEquals("0", call("/wx/addGroupMember", member).getString("code"));
        members = call("/wx/getGroupMemberList", data(user_id, "wx_id", group)).getJSONObject("data").getJSONArray("vip_list");
        // Two members: the owner, whom newContact put first, and wxid_friend_b, appended by
        // addGroupMember; hence index 0 has is_owner "Y".
        assertEquals(2, members.size());
        assertEquals("Y", members.getJSONObject(0).getString("is_owner"));
        assertEquals("0", call("/wx/delGroupMember", member).getString("code"));
        assertFalse(StandIns.BOT.users.get(user_id).contacts.get(group).getJSONArray("member").contains("wxid_friend_b"));
        // Only the owner is left after the removal.
        assertEquals(1, call("/wx/getGroupMembers", data(user_id, "wx_id", group)).getJSONObject("data").getJSONArray("vip_list").size());

        BotStandIn.User bot = StandIns.BOT.users.get(user_id);
        bot.labels.add(new JSONObject().fluentPut("id", "1").fluentPut("name", "regulars"));
        bot.labels.add(new JSONObject().fluentPut("id", "2").fluentPut("name", "new"));
        JSONObject labels = call("/wx/getContactLabelList", data).getJSONObject("data").getJSONObject("message");
        // data still names wxid_friend_b; the label list holds the bot user's labels, not
        // per-contact labels.
        assertEquals(2, labels.getJSONArray("contact_label_list").size());
    }

    @Test
    public void momentsPublishing() throws Exception {
        String user_id = loggedIn("wx-user-4");
        JSONObject upload = call("/wx/snsUploadImg", data(user_id, "img_key", "imgs/wx-scarf.png"));
        assertEquals("imgs/wx-scarf.png", upload.getJSONObject("data").getJSONObject("message").getJSONObject("upload_info").getString("img_key"));

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB), "png", png);
        StandIns.WEB.put("imgs/wx-coat.png", png.toByteArray());
        // The first image carries the placeholders <redirect_uri>, <material_id>, <user_id> and
        // <product_id>, while the second has only an image_url.
        mongoTemplate.save(JSON.parseObject("{\"material_id\":\"wx-mat-1\",\"material_type\":\"2\",\"material_content\":\"new coats\","
                + "\"image_url\":[{\"image_url\":\"imgs/wx-coat.png\",\"url\":\"https://shop.example/p/1\",\"direction\":2,"
                + "\"product_id\":\"p-1\",\"material_dynamic_code_url\":\"https://wechat.example/auth?redirect=<redirect_uri>\","
                + "\"redirect_uri\":\"https://shop.example/m/<material_id>?u=<user_id>&p=<product_id>\"},"
                + "{\"image_url\":\"imgs/wx-scarf.png\"}]}"), "def_material");
        JSONObject publish = call("/wx/snsPublishPicture", data(user_id, "material_id", "wx-mat-1"));
        assertEquals("0", publish.getString("code"));
        JSONObject moment = publish.getJSONObject("data").getJSONObject("message").getJSONObject("publish_info");
        assertEquals("new coats", moment.getString("content_desc"));
        assertEquals(2, moment.getJSONArray("pictures").size());
        // Finds the tiny-URL request made for this material and reads the long URL it carried in
        // data.url.
        String tiny = StandIns.PLATFORM.receivedOn("/tinyUrl/generate").stream().filter(r -> r.body.contains("wx-mat-1"))
                .findFirst().get().json().getJSONObject("data").getString("url");
        assertEquals("https://wechat.example/auth?redirect=" + URLEncoder.encode("https://shop.example/m/wx-mat-1?u=wx-user-4&p=p-1", "UTF-8"), tiny);
        // Among the keys uploaded to the bot, the one containing wx-mat-1 is the composed picture.
        String composed = StandIns.BOT.receivedOn("/user/snsUploadImg").stream().map(r -> r.json().getString("img_key"))
                .filter(key -> key.contains("wx-mat-1")).findFirst().get();
        assertNotNull(StandIns.WEB.blob("material-imgs/wx-mat-1/" + composed.substring(composed.lastIndexOf('/') + 1)));
        // Reads the raw document through the driver and wraps its map in a JSONObject, since
        // def_material is read here without an entity class.
        JSONObject material = new JSONObject(mongoTemplate.getCollection("def_material").findOne(new com.mongodb.BasicDBObject("material_id", "wx-mat-1")).toMap());
        assertNotNull(material.getJSONArray("image_url").getJSONObject(1).getString("wechat_url"));
        // Publishing once must write exactly one log_wechat_moments record for the material.
        assertEquals(1, mongoTemplate.count(Query.query(Criteria.where("material_id").is("wx-mat-1")), "log_wechat_moments"));

        assertEquals("0", call("/wx/snsRemove", data(user_id, "content_id", moment.getString("id"))).getString("code"));
        assertFalse(StandIns.BOT.users.get(user_id).moments.containsKey(moment.getString("id")));
    }

    @Test
    public void friendsOfAUserNotLoggedInAreRefused() {
        // The user has a port but never went through /wx/login, so the service must refuse with
        // code -1 and its "not bound" message.
        JSONObject answer = call("/wx/getFriends", data(seedUser("wx-user-2", "8081"), "wx_id", null));
        assertEquals("-1", answer.getString("code"));
        assertEquals("当前微信暂未绑定", answer.getString("msg"));
    }

    private String seedUser(String user_id, String port) {
        User user = new User();
        user.setUser_id(user_id);
        // Builds the phone number from the user_id's hash, so each seeded user gets its own number
        // without a counter.
        user.setPhone("138" + Math.abs(user_id.hashCode()));
        user.setPort(port);
        mongoTemplate.save(user);
        return user_id;
    }

    private String loggedIn(String user_id) {
        seedUser(user_id, "8081");
        // Fails the calling test at once if binding does not answer code "0".
        assertEquals("0", call("/wx/login", data(user_id, "wx_id", null)).getString("code"));
        return user_id;
    }

    private void vip(User user, String vip_id, String wx_id, JSONArray members) {
        Vip vip = new Vip();
        vip.setVip_id(vip_id);
        vip.setUser_id(user.getUser_id());
        // u_uin is taken from whatever uin the stored User holds at this point, so call this after
        // the user is logged in.
        vip.setU_uin(user.getUin());
        vip.setWx_id(wx_id);
        vip.setNick_name(wx_id);
        vip.setMembers(members);
        mongoTemplate.save(vip);
    }

    private static JSONObject data(String user_id, String key, String value) {
        // value may be null, as used when a call needs no wx_id.
        return new JSONObject().fluentPut("user_id", user_id).fluentPut(key, value);
    }

    private User userOf(String user_id) {
        // Gives null if no user with this user_id was saved.
        return mongoTemplate.findOne(Query.query(Criteria.where("user_id").is(user_id)), User.class);
    }

    /** The last call the bot got on a path for a user. */
    private static StandInServer.Request lastTo(String path, String user_id) {
        // Filters by the user_id in each request's JSON body and keeps the last match through
        // reduce; get() throws NoSuchElementException if the bot never got such a call.
        return StandIns.BOT.receivedOn(path).stream().filter(r -> user_id.equals(r.json().getString("user_id")))
                .reduce((a, b) -> b).get();
    }
}
