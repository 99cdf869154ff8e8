/*
 * Integration tests for the share endpoints. Each test posts signed JSON over HTTP and then checks
 * what the server left behind: rows in the log_share and log_mp_code Mongo collections, a Redis
 * entry, and the last request recorded by the stubbed wechat-service and tinyurl-service, read
 * through PayTest.last. Tests that call seed() rely on fixture rows in def_user, def_corp,
 * def_product and def_material, which are inserted only once. The refusal test needs no fixtures,
 * because the missing url is rejected first.
 */
package kr.soltadex.weitaokr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;

import java.util.Base64;
import java.util.Map;

import kr.soltadex.starter.util.redis.RedisClient;

import org.bson.types.ObjectId;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.MultiValueMap;
import org.springframework.web.util.UriComponentsBuilder;

import stubs.StandIns;

/**
 * J38: share logging, share links (WeChat authorization behind a short link) and mini-program codes.
 */
public class ShareTest extends WebTest {

    /**
     * Static so it outlives the per-method test instances JUnit creates; fixtures are inserted on
     * the first seed() call only, and inserting them again would give duplicate rows.
     */
    private static boolean seeded;

    @Autowired
    RedisClient redisClient;

    @Test
    public void sharesAreLoggedWithTheBrandOfWhatIsShared() {
        seed();
        // The id is fetched first so the product share is stored under it; the lookup below wraps
        // it in new ObjectId, so it must be a 24-character hex ObjectId string.
        String id = post("/share/getLogShareId", signed(new JSONObject())).getJSONObject("data").getString("log_share_id");
        JSONObject data = new JSONObject();
        data.put("user_id", "share-user-2");
        data.put("type", "product");
        data.put("product_id", "share-prod-1");
        data.put("log_share_id", id);
        assertEquals("0", post("/share/add", signed(data)).getString("code"));
        // Reuses the payload as a material share with no log_share_id, so the server must create
        // its own record; that record is found below by material_id and user_id instead.
        data.fluentPut("type", "material").fluentPut("material_id", "share-mat-1").remove("log_share_id");
        assertEquals("0", post("/share/add", signed(data)).getString("code"));

        JSONObject product = new JSONObject(mongoTemplate.getCollection("log_share").findOne(new ObjectId(id)).toMap());
        // jnby is the product's brand_name, and C-SHARE is the corp_code on both the product and
        // the corp fixture.
        assertEquals("jnby", product.getString("brand_name"));
        assertEquals("C-SHARE", product.getString("corp_code"));
        assertEquals("share-user-2", product.getString("creator"));
        assertEquals(id, product.getString("log_share_id"));
        JSONObject material = new JSONObject(mongoTemplate.getCollection("log_share")
                .findOne(new BasicDBObject("material_id", "share-mat-1").append("user_id", "share-user-2")).toMap());
        // The seeded material has no top-level brand; less is the brand_name of the second
        // image_url entry, since the first entry is empty.
        assertEquals("less", material.getString("brand_name"));
        assertNotNull(material.getString("created_time"));
    }

    @Test
    public void shareUrlIsAShortLinkToTheAuthorizeUrlOfTheBrandsAccount() {
        seed();
        JSONObject data = new JSONObject();
        data.put("user_id", "share-user-1");
        data.put("product_id", "share-prod-1");
        data.put("url", "http://127.0.0.1:18120/m/page.html");
        String tiny = post("/share/getshareUrl", signed(data)).getJSONObject("data").getString("url");
        assertTrue(tiny, tiny.startsWith("/s/"));
        // post_param holds the parameters the server sent for the authorize URL; state carries the
        // share type, here product.
        JSONObject asked = PayTest.last("wechat-service", "/wechat/public/authorize/getAuhtorizeUrl").getJSONObject("data").getJSONObject("post_param");
        assertEquals("wx-share-app", asked.getString("app_id"));
        assertEquals("product", asked.getString("state"));
        assertTrue(asked.getString("redirect_url"), asked.getString("redirect_url").startsWith(
                "/wechat/public/fans/getWebAuthorize?user_id=share-user-1&product_id=share-prod-1&product_url=http%3A%2F%2F127.0.0.1"));
        String generated = PayTest.last("tinyurl-service", "/tinyUrl/generate").getJSONObject("data").getString("url");
        // The long URL handed to the tiny-URL service is the redirect_url extended with a code
        // parameter and ending in the brand's appid.
        assertTrue(generated, generated.startsWith(asked.getString("redirect_url") + "&code="));
        assertTrue(generated, generated.endsWith("&appid=wx-share-app"));
    }

    @Test
    public void shareUrlWithoutAPageIsRefused() {
        JSONObject data = new JSONObject();
        data.put("user_id", "share-user-1");
        JSONObject answer = post("/share/getshareUrl", signed(data));
        assertEquals("-1", answer.getString("code"));
        assertEquals("url参数为空", answer.getString("msg"));
    }

    @Test
    public void miniProgramCodesAndLinksCarryTheShare() {
        seed();
        JSONObject data = new JSONObject();
        data.put("user_id", "share-user-3");
        data.put("product_id", "share-prod-1");
        data.put("url", "http://127.0.0.1:18120/m/product.html");
        JSONObject link = post("/share/getshareUrl/v2", signed(data)).getJSONObject("data");
        // The query string is parsed so that each share parameter appended to the page link can be
        // checked by name.
        MultiValueMap<String, String> query = UriComponentsBuilder.fromUriString(link.getString("url")).build().getQueryParams();
        assertTrue(link.getString("url"), link.getString("url").startsWith("http://127.0.0.1:18120/m/product.html?"));
        assertEquals("share-user-3", query.getFirst("user_id"));
        assertEquals("share-prod-1", query.getFirst("product_id"));
        assertEquals(link.getString("log_share_id"), query.getFirst("log_share_id"));

        // Without a url, the same v2 endpoint returns a mini-program code image, encoded in
        // base64, instead of a link.
        data.remove("url");
        JSONObject code = post("/share/getshareUrl/v2", signed(data)).getJSONObject("data");
        assertPng(Base64.getDecoder().decode(code.getString("qrcodeStream")));
        JSONObject asked = PayTest.last("wechat-service", "/wechat/mini/getWXACodeUnlimitV2").getJSONObject("data");
        assertEquals("wx-mini-share", asked.getString("mini_appid"));
        assertEquals("pages/good/detail", asked.getString("page"));
        // scene_param is the hex ObjectId of the log_mp_code record, whose param map keeps the
        // log_share_id and so ties the code to the share.
        JSONObject logged = new JSONObject(mongoTemplate.getCollection("log_mp_code").findOne(new ObjectId(asked.getString("scene_param"))).toMap());
        assertEquals(code.getString("log_share_id"), new JSONObject((Map) logged.get("param")).getString("log_share_id"));

        // getMpCode stores the image under wxacode/<mini_appid>/<scene id>.png; the same URL is
        // expected in Mongo and in the Redis entry logMpCode_<id>.
        String url = post("/share/getMpCode", signed(data)).getJSONObject("data").getString("url");
        String id = PayTest.last("wechat-service", "/wechat/mini/getWXACodeUnlimitImage").getJSONObject("data").getString("scene_param");
        assertEquals("wxacode/wx-mini-share/" + id + ".png", url);
        assertPng(StandIns.WEB.blob(url));
        assertEquals(url, mongoTemplate.getCollection("log_mp_code").findOne(new ObjectId(id)).get("url"));
        assertEquals(url, JSONObject.parseObject(redisClient.getValueOps().getValueString("logMpCode_" + id)).getString("url"));
    }

    private static void assertPng(byte[] image) {
        // A PNG file starts with byte 0x89 followed by the ASCII letters PNG, so bytes 1 to 3
        // identify the format.
        assertEquals("PNG", new String(image, 1, 3));
    }

    private void seed() {
        if (seeded) {
            return;
        }
        seeded = true;
        // Clears any Redis entry under user_share-user-3, so a value left from an earlier run
        // cannot be used in place of the def_user row inserted next.
        redisClient.getRedisTemplate().delete("user_share-user-3");
        insert("def_user", "{user_id:'share-user-3',corp_code:'C-SHARE'}");
        // The corp supplies app_id, used for web authorization, and mini_appid, used for
        // mini-program codes; the tests assert both values.
        insert("def_corp", "{corp_code:'C-SHARE',app_name:'jnby',app_id:'wx-share-app',hash:'h-share',mini_appid:'wx-mini-share'}");
        insert("def_product", "{product_id:'share-prod-1',product_name:'Share coat',brand_name:'jnby',corp_code:'C-SHARE'}");
        insert("def_material", "{material_id:'share-mat-1',material_type:'2',corp_code:'C-SHARE',image_url:[{brand_name:''},{brand_name:'less'}]}");
    }

    private void insert(String collection, String json) {
        // Parses the relaxed JSON fixture, with unquoted keys and single quotes, into a document
        // and inserts it as is.
        mongoTemplate.getCollection(collection).insert(BasicDBObject.parse(json));
    }
}
