package kr.soltadex.weitaokr;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

import stubs.StandIns;
import stubs.StandInServer;

/**
 * Calls passed on to the platform's other services: the coupon proxy (J45).
 */
public class ProxyTest extends WebTest {

    @Test
    public void couponPathIsPassedThrough() {
        JSONObject data = new JSONObject();
        data.put("user_id", "coupon-user-1");
        data.put("coupon_type_id", "ct-9");
        JSONObject answer = call("/coupon/receive", data);
        assertEquals("0", answer.getString("code"));
        assertEquals("ct-9", answer.getJSONObject("data").getString("coupon_type_id"));
        StandInServer.Request sent = StandIns.PLATFORM.received("coupon-service").get(0);
        assertEquals("/coupon/receive", sent.path);
        assertEquals("coupon-user-1", sent.json().getJSONObject("data").getString("user_id"));
    }
}
