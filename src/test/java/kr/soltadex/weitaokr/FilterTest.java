package kr.soltadex.weitaokr;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

/**
 * The health check and MyFilter's signature rules, through HTTP.
 */
public class FilterTest extends WebTest {

    @Test
    public void healthCheckAnswersUnsigned() {
        assertEquals("{\"status\":\"SUCCESS\",\"code\":\"0\",\"msg\":\"health check ok!\"}",
                rest.getForObject("/health/check", String.class));
    }

    @Test
    public void eachMissingPartOfTheEnvelopeGetsItsOwnMessage() {
        assertFailed("请求参数为空", post("/memorandum/search", ""));
        JSONObject request = signed(new JSONObject());
        for (String key : new String[]{"access_key", "timestamp", "sign"}) {
            JSONObject partial = JSON.parseObject(request.toJSONString());
            partial.remove(key);
            assertFailed(key + "不存在", post("/memorandum/search", partial));
        }
        request.put("sign", "0123");
        assertFailed("sign不正确", post("/memorandum/search", request));
    }

    @Test
    public void aGoodSignPassesWithAnyCase() {
        JSONObject request = signed(new JSONObject());
        request.put("sign", request.getString("sign").toLowerCase());
        JSONObject answer = post("/memorandum/search", request);
        assertEquals("0", answer.getString("code"));
    }

    private static void assertFailed(String msg, JSONObject answer) {
        assertEquals("-1", answer.getString("code"));
        assertEquals("FAILED", answer.getString("status"));
        assertEquals(msg, answer.getString("msg"));
    }
}
