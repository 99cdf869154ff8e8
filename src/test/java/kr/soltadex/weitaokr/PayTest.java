/*
 * Exercises the order pay link and the WeChat Pay endpoints, checking both the application's HTTP
 * answers and what the StandIns servers received. Each test sends requests through the inherited
 * rest client or call helper. It then reads back the newest request a named platform service got,
 * using last, which scans StandIns.PLATFORM's received list. The pay link test follows two 302
 * redirects with a WeChat browser User-Agent, then reads the fan record the flow cached in Redis.
 * The callback test posts raw XML through xml and compares each reply with the fixed SUCCESS or
 * FAILED body.
 */
package kr.soltadex.weitaokr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import kr.soltadex.starter.util.redis.RedisClient;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.util.UriComponentsBuilder;

import stubs.StandIns;
import stubs.StandInServer;

/**
 * J32: the order pay link through WeChat's authorization; J34: WeChat Pay calls and the callbacks WeChat Pay sends.
 */
public class PayTest extends WebTest {

    /**
     * Exact reply expected when a callback is accepted; replies are compared as whole strings, so
     * any change in whitespace or element order in the application's reply fails the test.
     */
    private static final String SUCCESS = "<xml><return_code><![CDATA[SUCCESS]]></return_code><return_msg><![CDATA[OK]]></return_msg></xml>";
    /**
     * Exact reply expected when a callback body is rejected; it is checked together with an
     * unchanged request count, so a rejected body must also not be relayed.
     */
    private static final String FAILED = "<xml><return_code><![CDATA[FAILED]]></return_code><return_msg><![CDATA[FAILED]]></return_msg></xml>";

    /**
     * Used only to read the fan record the authorization flow stores under wx_ plus appid, an
     * underscore and open_id.
     */
    @Autowired
    RedisClient redisClient;

    /**
     * With a MicroMessenger user agent, getUrl answers with a redirect whose target comes from
     * wechat-service, asked with the order id and the snsapi_userinfo scope; following it ends on
     * the requested page with the fan's open_id.
     */
    @Test
    public void payLinkInWechatGoesThroughAuthorizationToThePayPage() {
        HttpHeaders headers = new HttpHeaders();
        // The MicroMessenger marker in the User-Agent is what this test relies on to get the
        // WeChat authorization branch; the same headers are reused for the second hop.
        headers.set("User-Agent", "Mozilla/5.0 MicroMessenger/8.0");
        // redirect asserts the 302 and returns its Location, here the authorization URL that is
        // followed next.
        String authorize = redirect(rest.exchange("/order/getUrl?order_id=pay-order-1&url=/order/detail", HttpMethod.GET, new HttpEntity<>(headers), String.class));
        // The path keeps the endpoint's own spelling getAuhtorizeUrl; the parameters the
        // application sent sit under data.post_param.
        JSONObject asked = last("wechat-service", "/wechat/public/authorize/getAuhtorizeUrl").getJSONObject("data").getJSONObject("post_param");
        assertEquals("pay-order-1", asked.getString("order_id"));
        assertEquals("snsapi_userinfo", asked.getString("scope"));

        // Following the authorization URL must redirect again, this time to the page from the url
        // parameter with order_id and open_id appended.
        String page = redirect(rest.exchange(URI.create(authorize), HttpMethod.GET, new HttpEntity<>(headers), String.class));
        // Passing page as the message prints the actual location on failure; open_id must begin
        // with openid-.
        assertTrue(page, page.startsWith("http://127.0.0.1:18120/order/detail?order_id=pay-order-1&open_id=openid-"));
        // appid and open_id are taken from the final location's query so the Redis key can be
        // built from the same values the application used.
        MultiValueMap<String, String> query = UriComponentsBuilder.fromUriString(page).build().getQueryParams();
        String fan = redisClient.getValueOps().getValueString("wx_" + query.getFirst("appid") + "_" + query.getFirst("open_id"));
        // The fan lookup answers with nickname nick- plus the openid, so a matching nickname shows
        // the cached record came from that lookup.
        assertEquals("nick-" + query.getFirst("open_id"), JSON.parseObject(fan).getString("nickname"));
        // The scope-info lookup must have been asked for the same openid that ended up in the page
        // URL.
        assertEquals(query.getFirst("open_id"), last("wechat-service", "/wechat/public/fans/getScopeInfo").getJSONObject("data").getString("openid"));
    }

    /**
     * Without a url parameter there is no page to send the customer to, and the link is refused
     * with code -1 and the order-info failure message instead of a redirect.
     */
    @Test
    public void payLinkWithoutAPageIsRefused() {
        JSONObject answer = JSON.parseObject(rest.getForObject("/order/getUrl?order_id=pay-order-2", String.class));
        assertEquals("-1", answer.getString("code"));
        assertEquals("获取订单信息失败", answer.getString("msg"));
    }

    /**
     * Each of the three pay paths is relayed to weixinpay-service on the same path with its data
     * unchanged, and the service's answer is echoed back with code 0.
     */
    @Test
    public void payCallsArePassedToThePayService() {
        for (String path : new String[]{"/weixinOrder/unifiedOrder", "/weixinOrder/refund", "/pay/order/prepay"}) {
            JSONObject data = new JSONObject();
            data.put("order_id", "pay-order-3");
            // refund_fee is sent to every path, so each relay must carry the whole data object,
            // and the value stays the string 0.1 for a text comparison.
            data.put("refund_fee", "0.1");
            JSONObject answer = call(path, data);
            assertEquals("0", answer.getString("code"));
            assertEquals("pay-order-3", answer.getJSONObject("data").getString("order_id"));
            assertEquals("0.1", last("weixinpay-service", path).getJSONObject("data").getString("refund_fee"));
        }
        assertEquals("127.0.0.1", last("weixinpay-service", "/pay/order/prepay").getJSONObject("data").getString("ip"));
    }

    @Test
    public void callbacksAnswerWechatInItsXmlAndRefundsGoToTheRefundCallback() throws Exception {
        // The XML elements of a pay notice reach weixinpay-service as JSON fields with the same
        // names, sign included.
        assertEquals(SUCCESS, xml("/weixinOrder/payCallback", "<xml><out_trade_no>pay-cb-1</out_trade_no><sign>S1</sign></xml>"));
        JSONObject paid = last("weixinpay-service", "/weixinOrder/payCallback").getJSONObject("data");
        assertEquals("pay-cb-1", paid.getString("out_trade_no"));
        assertEquals("S1", paid.getString("sign"));

        // A body carrying req_info posted to payCallback is routed to refundCallback instead, and
        // the CDATA wrapper is removed from its value.
        assertEquals(SUCCESS, xml("/weixinOrder/payCallback", "<xml><req_info><![CDATA[pay-cb-2]]></req_info></xml>"));
        assertEquals("pay-cb-2", last("weixinpay-service", "/weixinOrder/refundCallback").getJSONObject("data").getString("req_info"));
        // The refund callback path takes req_info as plain element text as well.
        assertEquals(SUCCESS, xml("/weixinOrder/refundCallback", "<xml><req_info>pay-cb-3</req_info></xml>"));
        assertEquals("pay-cb-3", last("weixinpay-service", "/weixinOrder/refundCallback").getJSONObject("data").getString("req_info"));

        // The mini program notice is relayed on its own path when it has out_trade_no.
        assertEquals(SUCCESS, xml("/payCallback/mini/notify", "<xml><out_trade_no>pay-cb-4</out_trade_no></xml>"));
        assertEquals("pay-cb-4", last("weixinpay-service", "/payCallback/mini/notify").getJSONObject("data").getString("out_trade_no"));
        // As on payCallback, a req_info body posted to the mini notify path goes to
        // refundCallback.
        assertEquals(SUCCESS, xml("/payCallback/mini/notify", "<xml><req_info>pay-cb-5</req_info></xml>"));
        assertEquals("pay-cb-5", last("weixinpay-service", "/weixinOrder/refundCallback").getJSONObject("data").getString("req_info"));

        // The request count is taken before the three bad bodies and compared after them, so none
        // of them may be relayed, not even with the FAILED answer.
        int before = StandIns.PLATFORM.received("weixinpay-service").size();
        // An empty xml element has neither out_trade_no nor req_info.
        assertEquals(FAILED, xml("/weixinOrder/payCallback", "<xml></xml>"));
        // Unclosed XML must be answered with FAILED rather than an error page.
        assertEquals(FAILED, xml("/payCallback/mini/notify", "<xml>not closed"));
        // A temporary file with known content gives the external entity below a readable target.
        Path file = Files.write(Files.createTempFile("pay-cb", ".txt"), "pay-cb-file".getBytes());
        // The DOCTYPE declares an external entity pointing at the temp file; the body must be
        // refused, because if the entity were resolved, out_trade_no would carry the file content
        // and be relayed, raising the count checked next.
        assertEquals(FAILED, xml("/payCallback/mini/notify", "<!DOCTYPE xml [<!ENTITY e SYSTEM \"" + file.toUri()
                + "\">]><xml><out_trade_no>&e;</out_trade_no></xml>"));
        assertEquals(before, StandIns.PLATFORM.received("weixinpay-service").size());
    }

    /** Where the answer redirects to. */
    private static String redirect(ResponseEntity<String> answer) {
        // Only 302 passes, so the rest client has to hand redirects back instead of following
        // them.
        assertEquals(302, answer.getStatusCodeValue());
        // getLocation is null when the answer has no Location header, and toString then throws a
        // NullPointerException.
        return answer.getHeaders().getLocation().toString();
    }

    /**
     * Sends the body as text/xml and returns the reply body as a string, so callers can compare it
     * whole with SUCCESS or FAILED.
     */
    private String xml(String path, String body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.TEXT_XML);
        return rest.postForObject(path, new HttpEntity<>(body, headers), String.class);
    }

    /** The newest request a platform service got on a path. */
    static JSONObject last(String service, String path) {
        // found stays null when no request matched; callers chain getJSONObject on the result and
        // would then fail with a NullPointerException.
        JSONObject found = null;
        // found is overwritten on each match, so the last matching entry in the received list is
        // returned.
        for (StandInServer.Request request : StandIns.PLATFORM.received(service)) {
            if (request.path.equals(path)) {
                found = request.json();
            }
        }
        return found;
    }
}
