/*
 * Drives the WeChat controllers with raw XML, JSON and GET requests and checks what they pass on
 * to the WeChat service, reading the last forwarded request back from StandIns.PLATFORM with
 * lastTo(). The landing-page test seeds products, materials and OAuth codes (in
 * StandIns.PLATFORM.stored), follows each redirect through its Location header, and then checks
 * the fan records left in Redis and MongoDB. Signed calls go through call(), while event posts and
 * the fan check are sent unsigned.
 */
package kr.soltadex.weitaokr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kr.soltadex.starter.util.redis.RedisClient;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

import stubs.StandIns;
import stubs.StandInServer;

/**
 * J40 WeChat open-platform and public-account events passed to the WeChat service; J41 the landing pages a fan
 * reaches through WeChat's OAuth from a shared product or material, and the follower check.
 */
public class WechatTest extends WebTest {

    @Autowired
    RedisClient redisClient;

    @Test
    public void platformEventsArePassedOnWithTheirParams() {
        // The controller answers "success" at once and forwards the parsed XML elements to the
        // WeChat service under post_param.
        String xml = "<xml><ToUserName><![CDATA[gh_wechat_1]]></ToUserName><Event><![CDATA[subscribe]]></Event></xml>";
        assertEquals("success", postText("/wechat/open/authorize?timestamp=1", xml, MediaType.TEXT_XML));
        assertEquals("subscribe", lastTo("/wechat/open/authorize").getJSONObject("post_param").getString("Event"));
        assertEquals("success", postText("/wechat/public/event/wechat-app-1", xml, MediaType.TEXT_XML));
        assertEquals("gh_wechat_1", lastTo("/wechat/public/event/wechat-app-1").getJSONObject("post_param").getString("ToUserName"));
        // The mp GET is forwarded to the public event path of the same app, with its query
        // parameters under get_param.
        assertEquals("success", rest.getForObject("/wechat/mp/event/wechat-app-2?echostr=e1", String.class));
        assertEquals("e1", lastTo("/wechat/public/event/wechat-app-2").getJSONObject("get_param").getString("echostr"));
        String authorize = postText("/wechat/public/authorize/getAuhtorizeUrl",
                "{\"url\":\"http://127.0.0.1:18120/m/wechat-1.html\",\"scope\":\"snsapi_base\"}", MediaType.APPLICATION_JSON_UTF8);
        String url = JSON.parseObject(authorize).getJSONObject("data").getString("authorize_url");
        assertTrue(url, url.startsWith("http://127.0.0.1:18120/m/wechat-1.html?code="));
        // Both paths pass the given url through to the service and return the service's data
        // unchanged.
        for (String path : new String[]{"/wechat/open/getAuhtorizeUrl", "/wechat/public/getJssdk"}) {
            JSONObject answer = call(path, new JSONObject().fluentPut("url", path));
            assertEquals(path, answer.getJSONObject("data").getString("url"));
            assertEquals(path, lastTo(path).getString("url"));
        }
    }

    @Test
    public void fanLandingPagesRecordTheFanAndRedirect() {
        mongoTemplate.save(new JSONObject().fluentPut("product_id", "wechat-product-1").fluentPut("product_name", "coat")
                .fluentPut("product_url", new JSONArray().fluentAdd(new JSONObject().fluentPut("url", "http://127.0.0.1:18120/p/wechat-1.html"))), "def_product");
        // The code's scope is snsapi_userinfo, so the profile is fetched and cached; the cache key
        // is deleted first so the assertion sees this run's value.
        StandIns.PLATFORM.stored.put("code/wechat-code-1", new JSONObject().fluentPut("scope", "snsapi_userinfo"));
        redisClient.getRedisTemplate().delete("wx_wechat-app-1_openid-wechat-code-1");
        // The redirect goes to the product's own URL and carries the openid and unionid the code
        // resolved to, together with the guide and product ids.
        String location = location("/wechat/public/fans/getWebAuthorize?code=wechat-code-1&state=product&appid=wechat-app-1"
                + "&user_id=wechat-user-1&product_id=wechat-product-1");
        assertEquals("http://127.0.0.1:18120/p/wechat-1.html?&ropenid=openid-wechat-code-1&runionid=union-openid-wechat-code-1"
                + "&appid=wechat-app-1&productId=wechat-product-1&empId=wechat-user-1&storecode=&storeId=1234&emp_id=wechat-user-1", location);
        assertEquals("nick-openid-wechat-code-1", JSON.parseObject(redisClient.getValueOps()
                .getValueString("wx_wechat-app-1_openid-wechat-code-1")).getString("nickname"));
        JSONObject fans = mongoTemplate.findOne(Query.query(Criteria.where("user_id").is("wechat-user-1")), JSONObject.class, "def_user_open_id");
        assertEquals("openid-wechat-code-1", fans.getJSONArray("openList").getJSONObject(0).getString("open_id"));

        mongoTemplate.save(new JSONObject().fluentPut("material_id", "wechat-material-1").fluentPut("material_name", "spring look")
                .fluentPut("material_type", "1"), "def_material");
        StandIns.PLATFORM.stored.put("code/wechat-code-2", new JSONObject().fluentPut("scope", "snsapi_base"));
        // The material page is given through product_url and is accepted, so the redirect goes
        // there with the material, open id, app and hash.
        location = location("/wechat/corpMaterial/getWebAuthorize?code=wechat-code-2&appid=wechat-app-1&user_id=wechat-user-1"
                + "&material_id=wechat-material-1&hash=h1&product_url=http://127.0.0.1:18120/m/wechat-2.html");
        assertEquals("http://127.0.0.1:18120/m/wechat-2.html?material_id=wechat-material-1&open_id=openid-wechat-code-2"
                + "&appid=wechat-app-1&hash=h1&user_id=wechat-user-1&team_id=&store_id=1234", location);
        // A product_url on another host: the material endpoint answers code -1 with no redirect,
        // and the fans endpoint redirects somewhere that is not on that host.
        String elsewhere = "&material_id=wechat-material-1&product_url=http://127.0.0.2/m/wechat-3.html";
        ResponseEntity<String> away = rest.getForEntity("/wechat/corpMaterial/getWebAuthorize?code=wechat-code-2&appid=wechat-app-1"
                + "&user_id=wechat-user-1" + elsewhere, String.class);
        assertNull(away.getHeaders().getLocation());
        assertEquals("-1", JSON.parseObject(away.getBody()).getString("code"));
        location = location("/wechat/public/fans/getWebAuthorize?code=wechat-code-2&state=material&appid=wechat-app-1"
                + "&user_id=wechat-user-1" + elsewhere);
        assertFalse(location, location.contains("127.0.0.2"));
        JSONObject scan = mongoTemplate.findOne(Query.query(Criteria.where("open_id").is("openid-wechat-code-2")), JSONObject.class, "log_qrcode_scan");
        assertEquals("spring look", scan.getJSONObject("param").getString("material_name"));
        assertTrue(redisClient.exists("wx_wechat-app-1_openid-wechat-code-2"));

        // The fan check answers Y only when a log_fans entry matches both open_id and app_id;
        // without app_id it answers N with code -1.
        mongoTemplate.save(new JSONObject().fluentPut("open_id", "openid-wechat-code-2").fluentPut("app_id", "wechat-app-1"), "log_fans");
        JSONObject fan = new JSONObject().fluentPut("open_id", "openid-wechat-code-2").fluentPut("app_id", "wechat-app-1");
        assertEquals("Y", post("/wechat/checkFansExist", new JSONObject().fluentPut("data", fan)).getString("msg"));
        fan.remove("app_id");
        JSONObject missing = post("/wechat/checkFansExist", new JSONObject().fluentPut("data", fan));
        assertEquals("N", missing.getString("msg"));
        assertEquals("-1", missing.getString("code"));
    }

    private String postText(String path, String body, MediaType type) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(type);
        return rest.postForObject(path, new HttpEntity<>(body, headers), String.class);
    }

    private String location(String url) {
        // Throws a NullPointerException when the answer has no Location header.
        return rest.getForEntity(url, String.class).getHeaders().getLocation().toString();
    }

    /** The data of the last request the WeChat service got on a path. */
    private static JSONObject lastTo(String path) {
        // Throws when the service has received nothing on the path.
        List<StandInServer.Request> got = StandIns.PLATFORM.receivedOn(path);
        return got.get(got.size() - 1).json().getJSONObject("data");
    }
}
