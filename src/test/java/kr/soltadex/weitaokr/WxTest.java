package kr.soltadex.weitaokr;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kr.soltadex.business.entity.User;

import org.junit.Test;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import stubs.StandIns;

/**
 * J18-J19: a guide logs in to the personal-WeChat bot, adds friends, and lists the contacts.
 */
public class WxTest extends WebTest {

    @Test
    public void loginThenFriendsThenContactList() {
        String user_id = seedUser("wx-user-1");
        JSONObject data = new JSONObject();
        data.put("user_id", user_id);
        JSONObject login = call("/wx/login", data);
        assertEquals("0", login.getString("code"));
        assertEquals("wxid_" + user_id, login.getJSONObject("data").getJSONObject("message").getString("wx_id"));
        User user = mongoTemplate.findOne(Query.query(Criteria.where("user_id").is(user_id)), User.class);
        assertEquals("wxid_" + user_id, user.getWx_id());
        assertEquals(1, mongoTemplate.count(Query.query(Criteria.where("user_id").is(user_id)), "def_wx_login"));
        assertEquals(8081, StandIns.BOT.receivedOn("/user/login").get(0).port);

        for (String friend : new String[]{"wxid_friend_a", "wxid_friend_b"}) {
            JSONObject add = new JSONObject();
            add.put("user_id", user_id);
            add.put("friend_wx_id", friend);
            assertEquals("0", call("/wx/addFriend", add).getString("code"));
        }
        JSONArray contacts = call("/wx/getContactList", data).getJSONObject("data").getJSONArray("message");
        assertEquals(2, contacts.size());
        assertEquals("wxid_friend_a", contacts.getJSONObject(0).getString("wx_id"));
    }

    @Test
    public void friendsOfAUserNotLoggedInAreRefused() {
        JSONObject data = new JSONObject();
        data.put("user_id", seedUser("wx-user-2"));
        JSONObject answer = call("/wx/getFriends", data);
        assertEquals("-1", answer.getString("code"));
        assertEquals("当前微信暂未绑定", answer.getString("msg"));
    }

    private String seedUser(String user_id) {
        User user = new User();
        user.setUser_id(user_id);
        user.setPhone("138" + Math.abs(user_id.hashCode()));
        user.setPort("8081");
        mongoTemplate.save(user);
        return user_id;
    }
}
