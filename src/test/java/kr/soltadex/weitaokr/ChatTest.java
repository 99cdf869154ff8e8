/*
 * Exercises the chat endpoints end to end: guides are saved as User documents and logged in to the
 * bot through /wx/login so they carry a wx_id and uin, VIPs are saved with those values, and
 * messages then flow out through the bot or the mini-program customer-service path and in through
 * /message/chatToUser or the mini-program XML callback. Assertions check the stored vip_message
 * (one per guide and VIP, holding last_message) and vip_message_content (one per message, with
 * is_read) documents, the Redis sorted sets of unread messages keyed by m@user@uin@date@vip, and
 * requests recorded by StandIns. Tests that count unread entries clear their user's Redis keys
 * first.
 */
package kr.soltadex.weitaokr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;

import java.util.Set;
import java.util.stream.Collectors;

import kr.soltadex.business.entity.Corp;
import kr.soltadex.business.entity.User;
import kr.soltadex.business.entity.Vip;
import kr.soltadex.business.entity.data.ProductMessage;
import kr.soltadex.common.util.TimeUtils;

import org.apache.commons.codec.digest.DigestUtils;
import org.bson.types.ObjectId;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

import stubs.StandIns;
import stubs.StandInServer;

/**
 * J15-J17: a guide chats with VIPs through the personal-WeChat bot and the mini-program's customer service:
 * sending, receiving, the chat list and history with their read state, search, and the products recommended.
 */
public class ChatTest extends WebTest {

    /**
     * Reads and clears the unread-message sorted sets, whose keys start with m@ and the guide's
     * user_id.
     */
    @Autowired
    private StringRedisTemplate redis;

    @Test
    public void chatToVipThroughTheBotAndTheOfficialAccount() {
        // No role is given here; the corp with a mini_appid and the VIP's corp_code and
        // mini_openid let the V2 send reach the mini-program customer service.
        User user = loggedIn("chat-user-1", null);
        Corp corp = new Corp();
        corp.setCorp_code("C-CHAT-1");
        corp.setMini_appid("wx-mini-chat-1");
        mongoTemplate.save(corp);
        Vip vip = vip("chat-vip-1", user, "wxid_chat_a", "Kim");
        vip.setCorp_code("C-CHAT-1");
        vip.setMini_openid("openid-chat-1");
        mongoTemplate.save(vip);

        // The bot path: the last item the bot user sent must carry the VIP's wx_id and the text,
        // and the text must be stored both as last_message and as exactly one content row.
        assertEquals("0", call("/message/chatToVip", message(user, "chat-vip-1", "is the coat fine?")).getString("code"));
        JSONArray sent = StandIns.BOT.users.get(user.getUser_id()).sent;
        assertEquals("wxid_chat_a", sent.getJSONObject(sent.size() - 1).getString("wx_id"));
        assertEquals("is the coat fine?", sent.getJSONObject(sent.size() - 1).getString("msg_content"));
        assertEquals("is the coat fine?", lastMessage(user.getUser_id(), "chat-vip-1"));
        assertEquals(1, contents(user.getUser_id(), "chat-vip-1", "is the coat fine?"));

        assertEquals("0", call("/message/chatToVipV2", message(user, "chat-vip-1", "new colours are in")).getString("code"));
        // Other tests post to the same kf path, so the request is picked by its body containing
        // this corp's mini_appid; message_data is a JSON string inside data and is parsed a second
        // time.
        StandInServer.Request kf = StandIns.PLATFORM.receivedOn("/wechat/message/kf").stream()
                .filter(r -> r.body.contains("wx-mini-chat-1")).findFirst().get();
        JSONObject messageData = JSON.parseObject(kf.json().getJSONObject("data").getString("message_data"));
        assertEquals("openid-chat-1", messageData.getString("touser"));
        assertEquals("new colours are in", messageData.getJSONObject("text").getString("content"));
        assertEquals("new colours are in", lastMessage(user.getUser_id(), "chat-vip-1"));
        assertEquals(1, contents(user.getUser_id(), "chat-vip-1", "new colours are in"));
        // Search is a case-insensitive substring match: COAT FINE finds the first message and
        // colours the second, one each; the search text is the assertion message, so a failure
        // shows which one.
        for (String text : new String[]{"COAT FINE", "colours"}) {
            JSONObject search = new JSONObject().fluentPut("user_id", user.getUser_id()).fluentPut("message_content", text)
                    .fluentPut("page_num", 0).fluentPut("page_size", 10);
            assertEquals(text, 1, call("/message/search", search).getJSONObject("data").getJSONArray("message").size());
        }
    }

    @Test
    public void chatToAnUnknownVipIsRefused() {
        // No VIP with this id exists, so the send is refused with status FAILED and the message
        // compared verbatim.
        JSONObject data = new JSONObject().fluentPut("user_id", "chat-user-4").fluentPut("vip_id", "chat-vip-none");
        JSONObject answer = call("/message/chatToVip", data.fluentPut("message_type", "Text").fluentPut("message_content", "hello"));
        assertEquals("FAILED", answer.getString("status"));
        assertEquals("会员不存在", answer.getString("msg"));
    }

    @Test
    public void inboundMessagesFromTheBotAndTheMiniProgram() {
        User store = loggedIn("chat-user-2", "R2000");
        // Clearing earlier runs' keys leaves only this test's queued message, which
        // iterator().next() then reads.
        forgetChats(store);
        // An inbound message from an unknown wx_id is expected to create a Vip for the guide with
        // the way value checked below.
        JSONObject inbound = inbound(store, "wxid_chat_new", "Lee", "is the coat in stock?", null);
        inbound.put("is_silence", false);
        assertEquals("0", call("/message/chatToUser", inbound).getString("code"));
        Vip added = mongoTemplate.findOne(Query.query(Criteria.where("wx_id").is("wxid_chat_new").and("user_id").is("chat-user-2")), Vip.class);
        assertEquals("聊天新增", added.getWay());
        // The unread queue key is m@, user_id, uin, today's date in DATE_FORMAT_DATE_NO and the
        // new VIP's _id joined by @; each member is the message as JSON.
        String key = "m@chat-user-2@" + store.getUin() + "@" + TimeUtils.getCurrentTimeInString(TimeUtils.DATE_FORMAT_DATE_NO) + "@" + added.get_id();
        Set<String> queued = redis.opsForZSet().range(key, 0, -1);
        assertEquals("is the coat in stock?", JSON.parseObject(queued.iterator().next()).getString("message_content"));
        // The guide is expected to get a notificationAliPush whose extra mentions the new VIP's
        // _id.
        assertTrue(StandIns.PUSH.pushes.stream().anyMatch(p -> "notificationAliPush".equals(p.getString("kind"))
                && String.valueOf(p.get("extra")).contains(added.get_id().toString())));

        // WeChat's signature: sha1 of the sorted token (application.yml), timestamp and nonce.
        String signed = "?signature=" + DigestUtils.sha1Hex("1local-mini-tokenn") + "&timestamp=1&nonce=n";
        // The GET handshake with a valid signature returns echostr as the body, and a wrong
        // signature gets 403.
        String echo = rest.getForObject("/message/miniChatToUser" + signed + "&echostr=echo-42", String.class);
        assertEquals("echo-42", echo);
        assertEquals(403, rest.getForEntity("/message/miniChatToUser?signature=s&timestamp=1&nonce=n&echostr=echo-42", String.class).getStatusCodeValue());

        Vip mini = vip("chat-vip-3", store, "wxid_chat_mini", "Han");
        mini.setMini_openid("openid-chat-3");
        mongoTemplate.save(mini);
        // The mini-program XML comes from the VIP's mini_openid; the callback answers SUCCESS,
        // stores the text once as unread and makes it the VIP's last_message.
        String xml = "<xml><ToUserName><![CDATA[gh_chat]]></ToUserName><FromUserName><![CDATA[openid-chat-3]]></FromUserName>"
                + "<CreateTime>1700000000</CreateTime><MsgType><![CDATA[text]]></MsgType><Content><![CDATA[hello from the mini program]]></Content>"
                + "<MsgId>42</MsgId></xml>";
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.TEXT_XML);
        assertEquals("SUCCESS", rest.postForObject("/message/miniChatToUser" + signed, new HttpEntity<>(xml, headers), String.class));
        assertEquals(1, mongoTemplate.count(Query.query(Criteria.where("vip_id").is(mini.getVip_id())
                .and("message_content").is("hello from the mini program").and("is_read").is("N")), "vip_message_content"));
        assertEquals("hello from the mini program", lastMessage("chat-user-2", "chat-vip-3"));
    }

    @Test
    public void chatListHistoryReadStateSearchAndProducts() {
        User store = loggedIn("chat-user-3", "R2000");
        forgetChats(store);
        vip("chat-vip-31", store, "wxid_chat_31", "Park");
        vip("chat-vip-32", store, "wxid_chat_32", "Choi");
        // The second message_time is 60 greater than the first, so chat-vip-32 has the later
        // message and heads the list with one unread.
        call("/message/chatToUser", inbound(store, "wxid_chat_31", "Park", "a red coat?", "1893456000"));
        call("/message/chatToUser", inbound(store, "wxid_chat_32", "Choi", "the red scarf?", "1893456060"));
        JSONObject user = new JSONObject();
        user.put("user_id", "chat-user-3");
        user.put("page_num", 0);
        user.put("page_size", 10);

        JSONArray list = call("/message/chatList", user).getJSONObject("data").getJSONArray("user");
        assertEquals(2, list.size());
        assertEquals("chat-vip-32", list.getJSONObject(0).getString("vip_id"));
        assertEquals("1", list.getJSONObject(0).getString("count"));
        JSONArray history = call("/message/chatMessage", with(user, "chat-vip-31")).getJSONObject("data").getJSONArray("message");
        assertEquals("a red coat?", history.getJSONObject(0).getString("message_content"));
        // Reading all clears the user's m@ Redis keys but keeps the content rows, and the entry
        // then shows a count of 0.
        assertEquals("0", call("/message/readAllChatList", user).getString("code"));
        assertEquals(1, contents("chat-user-3", "chat-vip-32", "the red scarf?"));
        assertTrue(redis.keys("m@chat-user-3@*").isEmpty());
        list = call("/message/chatList", user).getJSONObject("data").getJSONArray("user");
        assertEquals("0", list.getJSONObject(1).getString("count"));

        user.put("message_content", "RED");
        JSONArray found = call("/message/search", user).getJSONObject("data").getJSONArray("message");
        assertEquals(2, found.size());
        // Names are sorted before comparing, so the order of search results doesn't matter.
        assertEquals("[Choi, Park]", found.stream().map(o -> ((JSONObject) o).getString("nick_name")).sorted().collect(Collectors.toList()).toString());
        user.remove("message_content");
        // The history entry's id removes that one content row; removing the chat list entry by
        // vip_id and wx_id removes its vip_message document.
        assertEquals("0", call("/message/removeChatMessage", new JSONObject().fluentPut("message_id", history.getJSONObject(0).getString("id"))).getString("code"));
        assertEquals(0, contents("chat-user-3", "chat-vip-31", "a red coat?"));
        call("/message/removeChatList", with(user, "chat-vip-31").fluentPut("wx_id", "wxid_chat_31"));
        assertEquals(0, mongoTemplate.count(Query.query(Criteria.where("user_id").is("chat-user-3").and("vip_id").is("chat-vip-31")), "vip_message"));

        // The V2 read state comes from is_read in vip_message_content: one unread row per VIP
        // makes the flag Y, reading chat-vip-32's history leaves one unread row, and reading all
        // leaves the flag N.
        for (String vip_id : new String[]{"chat-vip-31", "chat-vip-32"}) {
            mongoTemplate.getCollection("vip_message_content").insert(new BasicDBObject("user_id", "chat-user-3")
                    .append("vip_id", vip_id).append("message_content", "unread").append("is_read", "N"));
        }
        assertEquals("Y", call("/message/isMessageReadV2", user).getJSONObject("data").getString("flag"));
        assertEquals(1, call("/message/chatListV2", user).getJSONObject("data").getJSONArray("user").getJSONObject(0).getIntValue("count"));
        call("/message/chatMessageV2", with(user, "chat-vip-32"));
        assertEquals(1, mongoTemplate.count(Query.query(Criteria.where("user_id").is("chat-user-3").and("is_read").is("N")), "vip_message_content"));
        call("/message/readAllChatListV2", user);
        assertEquals("N", call("/message/isMessageRead", user).getJSONObject("data").getString("flag"));

        // Two products share one recommend time and the third is later; after one of the pair is
        // removed, the list groups by time with the later group first, holding the later product,
        // and the other group keeps one product.
        String[] products = {product("blue coat"), product("red scarf"), product("grey hat")};
        recommend("chat-vip-31", products[0], "2026-03-01 10:00:00");
        recommend("chat-vip-31", products[1], "2026-03-01 10:00:00");
        recommend("chat-vip-31", products[2], "2026-03-02 10:00:00");
        JSONObject removal = with(user, "chat-vip-31").fluentPut("product_id", products[1]);
        assertEquals("删除成功", call("/message/removeChatProduct", removal).getJSONObject("data").getString("message"));
        JSONArray recommended = call("/message/chatProductList", with(user, "chat-vip-31")).getJSONObject("data").getJSONArray("message");
        assertEquals("2026-03-02 10:00:00", recommended.getJSONObject(0).getString("recommend_time"));
        assertEquals("grey hat", recommended.getJSONObject(0).getJSONArray("product_list").getJSONObject(0).getString("product_name"));
        assertEquals(1, recommended.getJSONObject(1).getJSONArray("product_list").size());
    }

    /** A guide's user, logged in to the bot (so it has its wx_id and uin). */
    private User loggedIn(String user_id, String role_type) {
        // The phone is 139 followed by the absolute hash of the user id, giving each test user its
        // own number.
        User user = new User();
        user.setUser_id(user_id);
        user.setPhone("139" + Math.abs(user_id.hashCode()));
        user.setPort("8081");
        user.setRole_type(role_type);
        user.setStore_id("store-" + user_id);
        user.setCorp_code("C-CHAT");
        mongoTemplate.save(user);
        // The user is read back after /wx/login so the returned object carries the wx_id and uin
        // the login stored.
        assertEquals("0", call("/wx/login", new JSONObject().fluentPut("user_id", user_id)).getString("code"));
        return mongoTemplate.findOne(Query.query(Criteria.where("user_id").is(user_id)), User.class);
    }

    private Vip vip(String vip_id, User user, String wx_id, String nick_name) {
        Vip vip = new Vip();
        vip.setVip_id(vip_id);
        vip.setUser_id(user.getUser_id());
        // u_uin is copied from the user, so the user must come from loggedIn() for the VIP to
        // match the guide's account.
        vip.setU_uin(user.getUin());
        vip.setWx_id(wx_id);
        vip.setNick_name(nick_name);
        mongoTemplate.save(vip);
        return vip;
    }

    /** Forgets the unread chats a user's earlier runs left in Redis. */
    private void forgetChats(User user) {
        redis.delete(redis.keys("m@" + user.getUser_id() + "@*"));
    }

    private static JSONObject message(User user, String vip_id, String content) {
        return new JSONObject().fluentPut("user_id", user.getUser_id()).fluentPut("vip_id", vip_id)
                .fluentPut("message_type", "Text").fluentPut("message_content", content);
    }

    /** A message as the bot posts it: user_id is the guide's wx_id, wx_id the friend's. */
    private static JSONObject inbound(User user, String wx_id, String nick_name, String content, String message_time) {
        // message_time may be null, as in the first inbound test.
        return new JSONObject().fluentPut("user_id", user.getWx_id()).fluentPut("wx_id", wx_id).fluentPut("nick_name", nick_name)
                .fluentPut("head_img", "head/" + wx_id + ".jpg").fluentPut("message_type", "text")
                .fluentPut("message_content", content).fluentPut("message_time", message_time);
    }

    private static JSONObject with(JSONObject user, String vip_id) {
        return new JSONObject(user).fluentPut("vip_id", vip_id);
    }

    private String lastMessage(String user_id, String vip_id) {
        BasicDBObject query = new BasicDBObject("user_id", user_id).append("vip_id", vip_id);
        // Reads last_message.message_content from the vip_message document for the guide and VIP;
        // findOne has to find one for toMap to work.
        JSONObject message = new JSONObject(mongoTemplate.getCollection("vip_message").findOne(query).toMap());
        return message.getJSONObject("last_message").getString("message_content");
    }

    /**
     * Counts content rows for the pair whose text equals the given one exactly.
     */
    private long contents(String user_id, String vip_id, String content) {
        return mongoTemplate.count(Query.query(Criteria.where("user_id").is(user_id).and("vip_id").is(vip_id)
                .and("message_content").is(content)), "vip_message_content");
    }

    private String product(String name) {
        // The _id is generated before the insert, so the id string can be returned without reading
        // the product back.
        BasicDBObject product = new BasicDBObject("_id", new ObjectId()).append("product_name", name);
        mongoTemplate.getCollection("def_product").insert(product);
        return product.getObjectId("_id").toString();
    }

    private void recommend(String vip_id, String product_id, String time) {
        // Recommendations are always made for chat-user-3, the user of the one test that calls
        // this.
        ProductMessage recommended = new ProductMessage();
        recommended.setUser_id("chat-user-3");
        recommended.setVip_id(vip_id);
        recommended.setProduct_id(product_id);
        recommended.setRecommend_time(time);
        mongoTemplate.save(recommended);
    }
}
