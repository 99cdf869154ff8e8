package kr.soltadex.weitaokr;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

import stubs.StandIns;

/**
 * J49: a notification pushed to a guide's app through the push gateway.
 */
public class PushTest extends WebTest {

    @Test
    public void notificationReachesTheGateway() {
        JSONObject data = new JSONObject();
        data.put("user_id", "push-user-1");
        data.put("alias", "13800000001");
        data.put("title", "new order");
        data.put("content", "an order is waiting");
        JSONObject answer = call("/push/notification", data);
        assertEquals("SUCCESS", answer.getString("status"));
        JSONObject pushed = StandIns.PUSH.pushes.get(StandIns.PUSH.pushes.size() - 1);
        assertEquals("13800000001", pushed.getString("alias"));
        assertEquals("an order is waiting", pushed.getString("content"));
    }
}
