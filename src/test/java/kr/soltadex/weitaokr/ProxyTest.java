/*
 * Checks the calls the application forwards to other services, by sending them and then finding
 * the request the forward produced in a StandIns server's log. assertRelayed does most of the
 * work: it sends a body with a marker field asked set to the path and expects code 0 and the
 * marker echoed back. It then checks that the newest request the target got was on the expected
 * remote path and carried the same marker. The target is a PLATFORM service, or the WEB gateway
 * when the service is null. Short links are checked separately by following the generated link's
 * redirect.
 */
package kr.soltadex.weitaokr;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.junit.Test;

import stubs.StandIns;
import stubs.StandInServer;

/**
 * Calls passed on to the platform's other services: short links (J39), the WeChat proxies (J42), the data (J43),
 * team (J44), coupon (J45) and UI (J46) services.
 */
public class ProxyTest extends WebTest {

    /**
     * generate registers the link with tinyurl-service and returns a path; following that path
     * redirects to the original url, and an unknown code redirects to the portal page.
     */
    @Test
    public void shortLinkRedirectsToItsUrl() {
        JSONObject answer = call("/tinyUrl/generate", new JSONObject().fluentPut("url", "http://127.0.0.1:18120/m/proxy-1.html"));
        String tiny = answer.getJSONObject("data").getString("tiny_url");
        // getForEntity returns the redirect answer itself, so the Location header gives the target
        // without visiting it.
        assertEquals("http://127.0.0.1:18120/m/proxy-1.html", rest.getForEntity(tiny, String.class).getHeaders().getLocation().toString());
        List<StandInServer.Request> asked = StandIns.PLATFORM.received("tinyurl-service");
        assertEquals("http://127.0.0.1:18000" + tiny, asked.get(asked.size() - 1).json().getJSONObject("data").getString("tiny_url"));
        // An unknown code still redirects, to the fixed portal address.
        assertEquals("https://portal.example/manage", rest.getForEntity("/s/proxy-unknown", String.class).getHeaders().getLocation().toString());
    }

    @Test
    public void wechatPathsArePassedThrough() {
        // Each WeChat path is relayed to wechat-service on the same path.
        for (String path : new String[]{"/wechat/material/batchget", "/wechat/message/sendTemplate", "/wechat/mini/code2Session", "/wxAuth/getQrcode"}) {
            assertRelayed(path, "wechat-service", path);
        }
    }

    @Test
    public void dataPathsArePassedThrough() {
        for (String path : new String[]{"/material/list", "/materialGroup/list", "/product/detail", "/product/v2/list", "/product/sku/list",
                "/teamProduct/list", "/teamMaterial/list", "/data/teamNews/list", "/data/indexNews/list"}) {
            assertRelayed(path, "data-service", path);
        }
        // This path sits with the team products but is relayed to team-service, not data-service.
        assertRelayed("/teamProduct/batchPublishTeamProduct", "team-service", "/teamProduct/batchPublishTeamProduct");
    }

    @Test
    public void teamPathsArePassedThrough() {
        for (String path : new String[]{"/team/list", "/teamType/list", "/license/list", "/teamGrade/list", "/teamCommissionRule/list"}) {
            assertRelayed(path, "team-service", path);
        }
    }

    @Test
    public void couponPathIsPassedThrough() {
        assertRelayed("/coupon/receive", "coupon-service", "/coupon/receive");
    }

    @Test
    public void uiPathsArePassedThrough() {
        // /ui is replaced by /management, so /ui/order/list becomes /management/order/list on
        // ui-service.
        assertRelayed("/ui/activity/mob/getActivityList", "ui-service", "/management/activity/mob/getActivityList");
        assertRelayed("/ui/order/list", "ui-service", "/management/order/list");
        // A null service means the WEB gateway; mobV1 arrives there as
        // /api/management/activity/mob/getActivityList, with mobV1 turned into mob.
        assertRelayed("/ui/activity/mobV1/getActivityList", null, "/api/management/activity/mob/getActivityList");
    }

    /** Calls path with a signed envelope and checks that the service (null: the web gateway) got it at remotePath and its answer came back. */
    private void assertRelayed(String path, String service, String remotePath) {
        // The asked marker lets the remote request and the echoed answer both be tied to this
        // call.
        JSONObject answer = call(path, new JSONObject().fluentPut("user_id", "proxy-user-1").fluentPut("asked", path));
        // Using path as the assertion message names the relayed path that failed in the loops
        // above.
        assertEquals(path, "0", answer.getString("code"));
        assertEquals(path, answer.getJSONObject("data").getString("asked"));
        // The WEB log is filtered by path, while the PLATFORM log holds every path of that
        // service, so the path check below is what proves the mapping there.
        List<StandInServer.Request> got = service == null ? StandIns.WEB.receivedOn(remotePath) : StandIns.PLATFORM.received(service);
        // The newest request is taken as the last list entry.
        StandInServer.Request last = got.get(got.size() - 1);
        assertEquals(remotePath, last.path);
        assertEquals(path, last.json().getJSONObject("data").getString("asked"));
    }
}
