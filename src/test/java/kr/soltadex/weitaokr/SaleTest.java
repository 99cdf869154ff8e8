/*
 * Checks the sale reports (team and personal totals, the corp order export) against orders seeded
 * into Mongo, and the share, browse and material reports both as JSON data and as CSV files in the
 * blob store. Each request goes through the WebTest helpers: post or call sends it, and fetch
 * reads the exported file back from the URL the answer gives. Tests that read seeded rows call
 * seed() first. A static flag makes the inserts happen once for the whole class, so every count
 * below assumes one copy of each seeded document.
 */
package kr.soltadex.weitaokr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import kr.soltadex.starter.util.redis.RedisClient;

import org.bson.types.ObjectId;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;

import stubs.StandIns;

/**
 * J35: team and personal sales and the corp's order export; J36: finance calls passed to the order service;
 * J37: share, browse and material-creation reports; and the CSV files the exports leave in the blob store.
 */
public class SaleTest extends WebTest {

    /**
     * The report window that report() sends; the exports write it back as "begin~end" in their
     * time column, as the assertions on the export rows show.
     */
    private static final String RANGE_BEGIN = "2019-02-01 00:00:00";
    private static final String RANGE_END = "2019-02-03 00:00:00";
    /**
     * Static because JUnit 4 makes a new instance for every test method, so an instance field
     * would reset and seed() would insert duplicates that double every count.
     */
    private static boolean seeded;

    @Autowired
    RedisClient redisClient;

    @Test
    public void teamSaleSumsThePaidOrdersOfTheTeamAndItsChildren() {
        seed();
        String teamKey = "queryTeamSaleteam_sale-team-1allsale-user-1";
        String selfKey = "querySelfSaleteam_sale-team-1allsale-user-1";
        redisClient.getRedisTemplate().delete(teamKey);
        redisClient.getRedisTemplate().delete(selfKey);
        JSONObject data = new JSONObject();
        data.put("user_id", "sale-user-1");
        data.put("team_id", "sale-team-1");
        data.put("query_type", "all");

        JSONObject team = post("/sale/queryTeamSale", signed(data)).getJSONObject("data");
        // 150.50 is 100.5 from SA001 (team sale-team-1) plus 50 from SA002 (the child team
        // sale-team-2). SA003 has pay_status 0, so its 999 is left out. sale_num 3 likewise sums
        // only the two paid orders, 2 + 1.
        assertEquals("150.50", team.getString("amount_trade"));
        assertEquals("3", team.getString("sale_num"));
        assertEquals("2", team.getString("delivery_num"));
        assertEquals("2", team.getString("vip_num"));
        // The cached value must equal the response field for field.
        assertEquals(team, JSONObject.parseObject(redisClient.getValueOps().getValueString(teamKey)));
        // The child teams are asked of team-service for the queried team; PayTest.last returns the
        // data of that service's latest call on the path.
        assertEquals("sale-team-1", PayTest.last("team-service", "/team/getChildTeams").getJSONObject("data").getString("team_id"));

        JSONObject self = post("/sale/querySelfSale", signed(data)).getJSONObject("data");
        // Only SA001 is both paid and owned by sale-user-1: it gives 100.50 and 2 items. SA002
        // belongs to sale-user-2.
        assertEquals("100.50", self.getString("amount_trade"));
        assertEquals("2", self.getString("sale_num"));
        // A positive expiry shows the personal answer was cached with a time to live.
        assertTrue(redisClient.getRedisTemplate().getExpire(selfKey) > 0);
    }

    @Test
    public void financeCallsArePassedToTheOrderService() {
        // Each request carries its own path in its data, so the answer and the order-service's
        // record of the call can both be matched against it.
        String[] paths = {"/report/sale/daily", "/bankroll/verifyBankroll", "/web/list", "/settlement/create", "/teamMemmberCommission/query"};
        for (String path : paths) {
            JSONObject data = new JSONObject();
            data.put("user_id", "finance-user-1");
            data.put("path", path);
            JSONObject answer = call(path, data);
            // The path is the assertion message, so a failure names the route that broke.
            assertEquals(path, "0", answer.getString("code"));
            assertEquals(path, answer.getJSONObject("data").getString("path"));
            assertEquals(path, PayTest.last("order-service", path).getJSONObject("data").getString("path"));
        }
    }

    @Test
    public void shareBrowseAndMaterialReportsGroupByUserAndBrand() {
        seed();
        JSONArray shares = report("/export/queryShare", "all").getJSONArray("list");
        // The three log_share rows group by user and brand into three rows: u1/jnby, u1/less and
        // u2/jnby. Brands are stored in lower case, and the report is expected to show them in
        // upper case.
        assertEquals(3, shares.size());
        JSONObject jnby = shares.stream().map(o -> (JSONObject) o)
                .filter(o -> "share-report-u1".equals(o.getString("user_id")) && "JNBY".equals(o.getString("brand_name"))).findFirst().get();
        assertEquals("Park", jnby.getString("user_name"));
        assertEquals("Gangnam", jnby.getString("store_name"));
        assertEquals(1, jnby.getIntValue("counts"));
        // In the seed, 777 appears only as the prodId parameter of the shared product's
        // product_url, so the item is expected to carry its id taken from that URL.
        assertEquals("777", jnby.getJSONArray("product_items").getJSONObject(0).getString("xcx_product_id"));
        // With page size 2, the three rows give a list of 2, a count of 3 and ceil(3 / 2) = 2
        // pages.
        JSONObject page = report("/export/queryShare", "page");
        assertEquals(2, page.getJSONArray("list").size());
        assertEquals("3", page.getString("count"));
        assertEquals("2", page.getString("pages"));

        JSONObject browse = report("/export/queryShareBrowse", "all").getJSONArray("list").getJSONObject(0);
        assertEquals("JNBY", browse.getString("brand_name"));
        // Three qr-code scans by u1 with brand jnby give counts 3. Their open_ids are sr-open-1
        // twice and sr-open-2, so number, the distinct viewers, is 2.
        assertEquals(3, browse.getIntValue("counts"));
        assertEquals(2, browse.getIntValue("number"));

        JSONObject material = report("/export/queryCreateMaterial", "all").getJSONArray("list").getJSONObject(0);
        // The material's brand comes from its image_url entry ("less"), shown in upper case.
        assertEquals("LESS", material.getString("brand_name"));
        assertEquals("sr-mat-1", material.getJSONArray("product_items").getJSONObject(0).getString("material_id"));
    }

    @Test
    public void exportsAreCsvFilesWithAHeaderAndARowPerItem() {
        seed();
        // The corp export answers with a redirect whose Location is the CSV file itself.
        ResponseEntity<String> corp = rest.getForEntity("/sale/queryCorpSale/SALE-C1", String.class);
        assertEquals(302, corp.getStatusCodeValue());
        String[] lines = new String(fetch(corp.getHeaders().getLocation().toString()), StandardCharsets.UTF_8).split("\n");
        assertEquals("\"下单时间\",\"单号\",\"销售名称\",\"销售手机号\",\"交易类型\",\"团员等级\",\"团队名称\",\"顾客昵称\",\"收货人姓名\","
                + "\"收货人手机号\",\"收货地址\",\"订单备注\",\"微信支付单号\",\"单据状态\",\"发货时间\",\"快递单号\",\"商品名称\",\"标准价\","
                + "\"成交价\",\"数量\",\"标准金额\",\"成交金额\",\"佣金金额\"", lines[0]);
        // A header plus one row per SALE-C1 item of SA001, SA002 and SA003. SA001's SALE-C2
        // product is not in this corp's file.
        assertEquals(4, lines.length);
        // Worked row for SA001: the address joins province P, city C, district D and "1 Road" into
        // "PCD1 Road". The standard amount is 60 × 2 = 120.0, the deal price is 100.5 / 2 = 50.25,
        // and the shipping time and number come from the def_express record linked in seed().
        assertEquals("\"2019-02-01 10:00:00\",\"SA001\",\"Kim\",\"13900000001\",\"线上交易\",\"Gold\",\"Sale team\",\"Lee\",\"Lee\","
                + "\"13900000002\",\"PCD1 Road\",\"\",\"wx-t-1\",\"已发货\",\"2019-02-02 09:00:00\",\"SF900\",\"Coat\",\"60.0\","
                + "\"50.25\",\"2\",\"120.0\",\"100.5\",\"0\"", lines[1]);
        // The unpaid order SA003 is still exported, with its unpaid status text.
        assertTrue(lines[3], lines[3].contains("\"SA003\"") && lines[3].contains("\"未付款\""));
        String none = rest.getForEntity("/sale/queryCorpSale/SALE-NONE", String.class).getHeaders().getLocation().toString();
        // A corp with no orders yields a file holding only the header line and no trailing
        // newline.
        assertEquals(lines[0], new String(fetch(none), StandardCharsets.UTF_8));

        // The share log groups by user only: a header plus u1 and u2 makes 3 lines. The row order
        // is not fixed, so u1's row is picked by content.
        String[] shareLog = export("/export/shareLog", "http://127.0.0.1:18120/exports/shareLog/");
        assertEquals("\"姓名\",\"身份证\",\"店铺名称\",\"次数\",\"商品明细\",\"时间\",", shareLog[0]);
        assertEquals(3, shareLog.length);
        String u1 = shareLog[1].contains("share-report-u1") ? shareLog[1] : shareLog[2];
        // u1 shared twice in the window (one jnby product, one less material), so the count is 2.
        assertTrue(u1, u1.startsWith("\"Park\",\"share-report-u1\",\"Gangnam\",\"2\",\"[{"));
        // Each field is quoted and followed by a comma, including the last one, and the time
        // column is the requested window.
        assertTrue(u1, u1.endsWith("}]\",\"" + RANGE_BEGIN + "~" + RANGE_END + "\","));
        String[] byBrand = export("/export/queryShare", "http://127.0.0.1:18120/exports/shareLog/");
        assertEquals("\"姓名\",\"品牌\",\"身份证\",\"店铺名称\",\"次数\",\"商品明细\",\"时间\",", byBrand[0]);
        // Grouped by user and brand, this export has the same three groups as the JSON report,
        // plus the header.
        assertEquals(4, byBrand.length);
        String[] materials = export("/export/createMaterial", "http://127.0.0.1:18120/exports/createMaterial/");
        assertEquals(shareLog[0], materials[0]);
        // u1 created one material (sr-mat-1) in the window.
        assertTrue(materials[1], materials[1].startsWith("\"Park\",\"share-report-u1\",\"Gangnam\",\"1\","));
        String[] browse = export("/export/queryShareBrowse", "http://127.0.0.1:18120/exports/shareBrowse/");
        assertEquals("\"姓名\",\"品牌\",\"身份证\",\"店铺名称\",\"人数\",\"次数\",\"时间\",", browse[0]);
        // The browse row matches the JSON report: 2 distinct viewers and 3 scans.
        assertEquals("\"Park\",\"JNBY\",\"share-report-u1\",\"Gangnam\",\"2\",\"3\",\"" + RANGE_BEGIN + "~" + RANGE_END + "\",", browse[1]);
    }

    /** A report of the share range: "all" or "page" (2 a page) as data, anything else as an export file. */
    private JSONObject report(String path, String kind) {
        JSONObject data = new JSONObject();
        data.put("begin_time", RANGE_BEGIN);
        data.put("end_time", RANGE_END);
        // "all" and "page" ask for JSON data; any other kind, such as "export", asks for a file,
        // and page_type still carries the kind.
        data.put("type", "all".equals(kind) || "page".equals(kind) ? "data" : "export");
        data.put("page_type", kind);
        data.put("page_num", 0);
        data.put("page_size", 2);
        JSONObject answer = call(path, data);
        assertEquals("0", answer.getString("code"));
        return answer.getJSONObject("data");
    }

    /** The lines of the CSV an export left in the blob store, read as the exports write it (GB18030). */
    private String[] export(String path, String prefix) {
        // An export answer puts the file URL under data.message.oss_url; the prefix check confirms
        // which export folder it went to.
        String url = report(path, "export").getJSONObject("message").getString("oss_url");
        assertTrue(url, url.startsWith(prefix));
        return new String(fetch(url), Charset.forName("GB18030")).split("\n");
    }

    private void seed() {
        if (seeded) {
            return;
        }
        seeded = true;
        // Removes the Redis entry user_sale-user-1 left by an earlier run before the matching
        // def_user is inserted.
        redisClient.getRedisTemplate().delete("user_sale-user-1");
        StandIns.PLATFORM.stored.put("team/sale-team-1", new JSONObject().fluentPut("name", "Sale team"));
        StandIns.PLATFORM.stored.put("team/sale-team-2", new JSONObject().fluentPut("name", "Child team").fluentPut("parent_team_id", "sale-team-1"));
        insert("def_user", "{user_id:'sale-user-1',user_name:'Kim',phone:'13900000001'}");
        insert("def_team_grade", "{team_id:'sale-team-1',is_default:'Y',name:'Gold'}");
        insert("def_order", "{order_id:'" + new ObjectId() + "',order_no:'SA001',user_id:'sale-user-1',pay_status:'1',order_status:'1',"
                + "is_active:'Y',is_online_pay:'Y',order_amount_pay:100.5,order_num:2,exclusive_user:'sale-user-1',"
                + "logistics_user:'sale-user-1',transaction_id:'wx-t-1',created_date:'2019-02-01 10:00:00',order_vip:{vip_name:'Lee'},"
                + "express_info:{address:{name:'Lee',phone:'13900000002',province_name:'P',city_name:'C',country_name:'D',address:'1 Road'}},"
                + "productList:[{team_id:'sale-team-1',corp_code:'SALE-C1',product_id:'sp-1',product_name:'Coat',product_num:2,"
                + "product_price:60,product_amount:100.5},{corp_code:'SALE-C2',product_id:'sp-9',product_name:'Other corp'}]}");
        String orderA = mongoTemplate.getCollection("def_order").findOne(new BasicDBObject("order_no", "SA001")).get("order_id").toString();
        insert("def_express", "{order_id:'" + orderA + "',logistics_code:'SF900',shipper_code:'SF',logistics_time:'2019-02-02 09:00:00',"
                + "productList:[{product_id:'sp-1'}]}");
        // SA002 is paid but unshipped (order_status 0) and belongs to another user in the child
        // team.
        insert("def_order", "{order_no:'SA002',user_id:'sale-user-2',pay_status:'1',order_status:'0',is_active:'Y',order_amount_pay:50,"
                + "order_num:1,created_date:'2019-02-01 11:00:00',productList:[{team_id:'sale-team-2',corp_code:'SALE-C1',product_num:1}]}");
        // SA003 is unpaid. Its large amount and count would show at once if the totals failed to
        // exclude it.
        insert("def_order", "{order_no:'SA003',user_id:'sale-user-1',pay_status:'0',is_active:'Y',order_amount_pay:999,order_num:9,"
                + "created_date:'2019-02-01 12:00:00',productList:[{team_id:'sale-team-1',corp_code:'SALE-C1',product_num:9}]}");

        insert("def_user", "{user_id:'share-report-u1',user_name:'Park',store_id:'sr-store-1'}");
        insert("def_store", "{store_id:'sr-store-1',store_name:'Gangnam'}");
        insert("def_product", "{product_id:'sr-prod-1',product_name:'Scarf',brand_name:'jnby',product_offline_id:'OFF-1',"
                + "product_url:[{url:'https://shop.example/p?prodId=777'}]}");
        insert("def_material", "{material_id:'sr-mat-1',user_id:'share-report-u1',created_date:'2019-02-01 09:00:00',"
                + "image_url:[{product_id:'sr-prod-1',brand_name:'less'}]}");
        insert("log_share", "{user_id:'share-report-u1',product_id:'sr-prod-1',brand_name:'jnby',created_time:'2019-02-01 11:00:00'}");
        insert("log_share", "{user_id:'share-report-u1',material_id:'sr-mat-1',brand_name:'less',created_time:'2019-02-01 12:00:00'}");
        insert("log_share", "{user_id:'share-report-u2',product_id:'sr-prod-1',brand_name:'jnby',created_time:'2019-02-02 12:00:00'}");
        // sr-open-1 is repeated so that the scan count (3) and the distinct-viewer count (2)
        // differ.
        for (String open_id : new String[]{"sr-open-1", "sr-open-1", "sr-open-2"}) {
            insert("log_qrcode_scan", "{user_id:'share-report-u1',open_id:'" + open_id + "',param:{brand_name:'jnby'},created_time:'2019-02-01 13:00:00'}");
        }
    }

    private void insert(String collection, String json) {
        mongoTemplate.getCollection(collection).insert(BasicDBObject.parse(json));
    }
}
