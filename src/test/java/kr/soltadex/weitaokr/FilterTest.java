/*
 * Drives the request filter over HTTP. It covers an unsigned health check, the message for each
 * part missing from the signed envelope, a sign compared without regard to case, and which paths
 * and bodies are refused before any sign check. assertFailed holds the shape of every refusal:
 * code "-1", status FAILED and the given msg.
 */
package kr.soltadex.weitaokr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

/**
 * The health check and MyFilter's rules, through HTTP: the signature, and the whitelist and XML bodies that skip it;
 * other paths that merely start with the whitelist's letters are signed.
 */
public class FilterTest extends WebTest {

    @Test
    public void healthCheckAnswersUnsigned() {
        // A plain GET with no envelope; the whole body must match this JSON text, so key order and
        // spacing matter.
        assertEquals("{\"status\":\"SUCCESS\",\"code\":\"0\",\"msg\":\"health check ok!\"}",
                rest.getForObject("/health/check", String.class));
    }

    @Test
    public void eachMissingPartOfTheEnvelopeGetsItsOwnMessage() {
        // An empty body is refused before any key is looked at.
        assertFailed("请求参数为空", post("/memorandum/search", ""));
        JSONObject request = signed(new JSONObject());
        for (String key : new String[]{"access_key", "timestamp", "sign"}) {
            // Each pass copies the signed request through a JSON round trip, so removing one key
            // leaves the other two and the message names only the missing key.
            JSONObject partial = JSON.parseObject(request.toJSONString());
            partial.remove(key);
            assertFailed(key + "不存在", post("/memorandum/search", partial));
        }
        // With all three keys present but the sign replaced, the refusal moves on to the sign
        // message.
        request.put("sign", "0123");
        assertFailed("sign不正确", post("/memorandum/search", request));
    }

    @Test
    public void aGoodSignPassesWithAnyCase() {
        JSONObject request = signed(new JSONObject());
        // Lowercasing the sign still gives code "0", so the comparison ignores case.
        request.put("sign", request.getString("sign").toLowerCase());
        JSONObject answer = post("/memorandum/search", request);
        assertEquals("0", answer.getString("code"));
    }

    @Test
    public void whitelistedPathsAndXmlBodiesPassUnsigned() {
        JSONObject stores = new JSONObject();
        stores.put("data", new JSONObject().fluentPut("corp_code", "C-FILTER").fluentPut("page_num", 0).fluentPut("page_size", 5));
        // Without access_key these JSON posts get the access_key refusal, as does /user/sysMessage
        // below.
        assertFailed("access_key不存在", post("/store/queryList", stores));
        JSONObject messages = new JSONObject();
        messages.put("data", new JSONObject().fluentPut("user_id", "filter-user-1"));
        assertFailed("access_key不存在", post("/sysMessage/queryList", messages));
        HttpHeaders xml = new HttpHeaders();
        xml.setContentType(MediaType.TEXT_XML);
        // A text/xml body posted to the pay callback is answered with an XML SUCCESS return_code
        // although it carries no envelope.
        String reply = rest.postForObject("/weixinOrder/payCallback",
                new HttpEntity<>("<xml><out_trade_no>filter-1</out_trade_no></xml>", xml), String.class);
        assertTrue(reply, reply.contains("<return_code><![CDATA[SUCCESS]]></return_code>"));
        assertFailed("access_key不存在", post("/user/sysMessage", messages));
    }

    /**
     * Reads the three fields of a refusal and compares each, so a refusal with the right msg but
     * another code still fails.
     */
    private static void assertFailed(String msg, JSONObject answer) {
        assertEquals("-1", answer.getString("code"));
        assertEquals("FAILED", answer.getString("status"));
        assertEquals(msg, answer.getString("msg"));
    }
}
