/*
 * Exercises the four generations of the order API over HTTP: create, list, search, detail, modify,
 * shipping edits, receipt and removal. It checks the rows left in MongoDB and the requests the
 * application sends to other services. Each test first calls shop with its own tag, which seeds a
 * guide, store, corp, vip and two products with one SKU each, and clears the matching Redis stock
 * holds. It then builds a two-line body with order and posts it through create, which asserts code
 * "0" and returns the new order's id for doc to read back by ObjectId. Requests sent to services
 * are read from the logs of StandIns.PLATFORM and StandIns.KDNIAO. Effects that land after the
 * response are polled with eventually.
 */
package kr.soltadex.weitaokr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.redis.core.StringRedisTemplate;

import stubs.StandIns;
import stubs.StandInServer;

/**
 * Orders (J21-J26): a guide's order created, found, modified, shipped and removed in each version of the order API
 * (/order, /order/v2, /order/v3, /order/v4), orders from a product, and the stock and coupon rules at create.
 */
public class OrderTest extends WebTest {

    /**
     * Used to preset and clear the per-SKU stock holds, kept under the key "STOCK" + product id +
     * SKU id.
     */
    @Autowired
    private StringRedisTemplate redis;

    /** The guide's app creates an order, finds it in the list and in detail, modifies it and removes it. */
    @Test
    public void guideCreatesFindsModifiesAndRemovesAnOrder() {
        // A commission rule with grade g-gold at scale 0.15 is linked to product p1 of team
        // order-team-4, coming from order-team-0. The grade the platform reports for this guide in
        // this team is preset to g-gold.
        String[] sku = shop("4", 10);
        ObjectId rule = new ObjectId();
        seed("def_team_commission_rule", "_id", rule, "grades", JSON.parseArray("[{\"grade_id\":\"g-gold\",\"grade_scale\":\"0.15\"}]"));
        seed("def_team_product", "team_id", "order-team-4", "product_id", "order-p1-4", "from_team_id", "order-team-0",
                "team_commission_rule_id", rule.toString());
        StandIns.PLATFORM.stored.put("grade/order-team-4/order-user-4", new JSONObject().fluentPut("grade_id", "g-gold"));
        // Create data for a v2 order with an order time and a custom recurring reminder.
        JSONObject data = order("4", sku, "0");
        data.put("order_time", "2026-09-01 10:00:00");
        data.put("recurrenceList", JSON.parseArray("[{\"type\":\"Custom\",\"value\":\"day,7\",\"remind_content\":\"ask about the fit\"}]"));
        String id = create("/order/v2/create", data);

        JSONObject stored = doc("def_order", id);
        assertEquals(id, stored.getString("order_id"));
        assertEquals("0", stored.getString("order_status"));
        // The grade comes from the platform's preset answer. The line's parent team and commission
        // scale come from the team product and its rule.
        assertEquals("g-gold", stored.getString("user_grade_id"));
        assertEquals("order-store-4", stored.getString("store_id"));
        JSONObject line = stored.getJSONArray("productList").getJSONObject(0);
        assertEquals("order-team-0", line.getString("parent_team_id"));
        assertEquals("0.15", line.getString("commission_scale"));
        // 84.62 matches the line's 100 (2 × 50) times the payable less freight, 120 − 10 = 110,
        // over the goods total 130, rounded to two places.
        assertEquals(84.62, line.getDoubleValue("product_amount"), 0.001);
        assertTrue(stored.getString("order_url").contains("/order/getUrl?order_id=" + id));
        // The reminder is filled in after the create returns, so the test polls until the first
        // recurrence has a remind_id. It then checks the memorandum that id points to.
        eventually(() -> doc("def_order", id).getJSONArray("recurrenceList").getJSONObject(0).containsKey("remind_id"));
        String remind = doc("def_order", id).getJSONArray("recurrenceList").getJSONObject(0).getString("remind_id");
        assertEquals("ask about the fit", doc("def_memorandum", remind).getString("content"));

        // An empty query_type, page 0 and size 10. This guide has only this order, so exactly one
        // comes back. can_edit is the string "true", and each line's sku is expanded to an object
        // with _id.
        JSONObject list = call("/order/v2/query", new JSONObject().fluentPut("user_id", "order-user-4").fluentPut("query_type", "")
                .fluentPut("page_num", 0).fluentPut("page_size", 10)).getJSONObject("data");
        JSONObject found = list.getJSONArray("message").getJSONObject(0);
        assertEquals(1, list.getJSONArray("message").size());
        assertEquals(id, found.getString("id"));
        assertEquals("true", found.getString("can_edit"));
        assertEquals(sku[0], found.getJSONArray("productList").getJSONObject(0).getJSONObject("sku").getString("_id"));

        // Detail resolves store_name from the guide's store row ("Store 4"), reports is_overtime
        // as "false" and returns both lines.
        JSONObject info = call("/order/v2/info", new JSONObject().fluentPut("order_id", id).fluentPut("user_id", "order-user-4"))
                .getJSONObject("data").getJSONArray("message").getJSONObject(0);
        assertEquals(id, info.getString("id"));
        assertEquals("Store 4", info.getString("store_name"));
        assertEquals("false", info.getString("is_overtime"));
        assertEquals(2, info.getJSONArray("productList").size());

        // New totals agree with the lines: 3 × 50 + 1 × 30 = 180, paid 170 with freight 10, 4
        // items.
        JSONObject mod = new JSONObject().fluentPut("id", id).fluentPut("user_id", "order-user-4").fluentPut("order_amount", 180)
                .fluentPut("order_amount_pay", 170).fluentPut("order_freight", 10).fluentPut("order_num", 4)
                .fluentPut("seller_remark", "gift wrap")
                .fluentPut("productList", new JSONArray().fluentAdd(line("4", "order-p1-4", sku[0], 3, 50)).fluentAdd(line("4", "order-p2-4", sku[1], 1, 30)));
        assertEquals("修改成功", call("/order/v2/mod", mod).getJSONObject("data").getString("message"));
        stored = doc("def_order", id);
        assertEquals(3, stored.getJSONArray("productList").getJSONObject(0).getIntValue("product_num"));
        assertEquals(170.0, stored.getDoubleValue("order_amount_pay"), 0.001);
        assertEquals("gift wrap", stored.getString("seller_remark"));

        // Removal keeps the row and sets is_active to "N".
        JSONObject removed = call("/order/v2/remove", new JSONObject().fluentPut("id", id).fluentPut("user_id", "order-user-4"));
        assertEquals("删除成功", removed.getJSONObject("data").getString("message"));
        assertEquals("N", doc("def_order", id).getString("is_active"));
    }

    /**
     * One path from each of the four order controllers must appear in the Swagger document, so
     * each controller is registered.
     */
    @Test
    public void apiDocsListTheFourOrderControllers() {
        JSONObject paths = JSON.parseObject(rest.getForObject("/v2/api-docs", String.class)).getJSONObject("paths");
        for (String path : new String[] {"/order/getOrderCount", "/order/v2/receiveOrder", "/order/v3/modExpressV2", "/order/v4/createByProductID"}) {
            assertTrue(path, paths.containsKey(path));
        }
    }

    /** J21 through /order/create (the legacy add): the order and its return-visit memorandum; it is listed and removed as a v2 order is. */
    @Test
    public void legacyCreateKeepsAReturnVisitMemorandum() {
        // The legacy create takes order_price, a return-visit time and a single recurrence object
        // instead of a list.
        String[] sku = shop("21", 10);
        JSONObject data = order("21", sku, "0");
        data.put("order_price", 120);
        data.put("order_reback_time", new JSONObject().fluentPut("time", "2026-09-01 10:00:00").fluentPut("cycle", "每周"));
        data.put("recurrence", JSON.parseObject("{\"type\":\"Custom\",\"value\":\"week,1\",\"cycle\":\"3\","
                + "\"start_time\":\"2026-09-01 10:00:00\",\"remind_content\":\"call back\"}"));
        String id = create("/order/create", data);
        JSONObject stored = doc("def_order", id);
        assertEquals(120.0, stored.getDoubleValue("order_price"), 0.001);
        // The memorandum is found through remind_id on the order, and its content is the
        // remind_content behind a fixed bracketed label.
        assertEquals("【订单回访】call back", doc("def_memorandum", stored.getString("remind_id")).getString("content"));

        // A v2 order beside the legacy one: the legacy list shows both, so orders from either
        // create are listed together.
        String v2 = create("/order/v2/create", order("21", sku, "0"));
        JSONArray listed = call("/order/query", new JSONObject().fluentPut("user_id", "order-user-21").fluentPut("query_type", "")
                .fluentPut("page_num", 0).fluentPut("page_size", 10)).getJSONObject("data").getJSONArray("message");
        assertEquals(2, listed.size());
        assertTrue(listed.stream().anyMatch(o -> v2.equals(((JSONObject) o).getString("id"))));
        JSONObject removed = call("/order/remove", new JSONObject().fluentPut("id", id).fluentPut("user_id", "order-user-21"));
        assertEquals("删除成功", removed.getJSONObject("data").getString("message"));
        assertEquals("N", doc("def_order", id).getString("is_active"));

        // The same body without order_vip is refused with status FAILED: a consuming vip is
        // required.
        data.remove("order_vip");
        JSONObject refused = call("/order/v2/create", data);
        assertEquals("FAILED", refused.getString("status"));
        assertEquals("请选择消费会员", refused.getString("msg"));
    }

    /** J22: the mini-program orders products by id; prices come from the SKUs, v2 with a team, v4 through addv4. */
    @Test
    public void createByProductIdPricesFromTheSkus() {
        // A team in the guide's store sells both products at 45 and 25, which differ from the SKU
        // prices 50 and 30.
        String[] sku = shop("22", 10);
        String team = new ObjectId().toString();
        seed("def_team", "_id", new ObjectId(team), "store_id", "order-store-22", "is_active", "Y");
        seed("def_team_product", "team_id", team, "product_id", "order-p1-22", "status", "1", "product_price", "45");
        seed("def_team_product", "team_id", team, "product_id", "order-p2-22", "status", "1", "product_price", "25");
        JSONArray items = JSON.parseArray("[{\"product_id\":\"order-p1-22\",\"sku_id\":\"" + sku[0] + "\",\"num\":2,\"team_id\":\"" + team + "\"},"
                + "{\"product_id\":\"order-p2-22\",\"sku_id\":\"" + sku[1] + "\",\"num\":1,\"team_id\":\"" + team + "\"}]");
        JSONObject answer = call("/order/v2/createByProductID", new JSONObject().fluentPut("vip_id", "order-vip-22").fluentPut("orderItem", items));
        String id = answer.getJSONObject("data").getString("order_id");
        assertTrue(answer.getJSONObject("data").getString("url").contains("order_id=" + id));
        JSONObject stored = doc("def_order", id);
        // 130 = 2 × 50 + 1 × 30 from the SKU prices; the team prices would have given 2 × 45 + 25
        // = 115.
        assertEquals(130.0, stored.getDoubleValue("order_amount"), 0.001);
        // The order is assigned to the vip's own guide, order-user-22.
        assertEquals("order-user-22", stored.getString("exclusive_user"));
        // sku_code and the spec names ("Blue") are copied from the SKU and the spec items it
        // references.
        assertEquals("S-order-p1-22", stored.getJSONArray("productList").getJSONObject(0).getString("sku_code"));
        assertEquals("Blue", stored.getJSONArray("productList").getJSONObject(0).getJSONArray("spec_array").getJSONObject(0).getString("spec_item_name"));
        assertNotNull(stored.getJSONArray("productList").getJSONObject(1).getString("team_product_id"));
        // Two SKU-price lookups carry this team's id, as many as there are lines naming the team.
        assertEquals(2, StandIns.PLATFORM.received("data-service").stream()
                .filter(r -> r.path.equals("/teamProduct/getTeamSkuPrice") && r.body.contains(team)).count());

        // No team this time; the v4 call instead names the mini-program.
        items = JSON.parseArray("[{\"product_id\":\"order-p1-22\",\"sku_id\":\"" + sku[0] + "\",\"num\":1},"
                + "{\"product_id\":\"order-p2-22\",\"sku_id\":\"" + sku[1] + "\",\"num\":2}]");
        id = call("/order/v4/createByProductID", new JSONObject().fluentPut("vip_id", "order-vip-22").fluentPut("mini_appid", "wx-mini-22")
                .fluentPut("orderItem", items)).getJSONObject("data").getString("order_id");
        stored = doc("def_order", id);
        // corp_code C-22 is the corp whose mini_appid is wx-mini-22.
        assertEquals("C-22", stored.getString("corp_code"));
        // 110 = 1 × 50 + 2 × 30.
        assertEquals(110.0, stored.getDoubleValue("order_amount_pay"), 0.001);
        // One stock movement per line, 2 in all, stored under the order's order_no.
        assertEquals(2, mongoTemplate.count(query("order_no", stored.getString("order_no")), "def_product_stock"));
    }

    /** J23: /order/mod sets the price, /order/v3/mod records the payment and the shipment, /order/v4/mod the POS number. */
    @Test
    public void modifyInEachVersion() {
        // The same order is changed through three endpoints, each checked by the one field it is
        // about.
        String[] sku = shop("23", 10);
        String id = create("/order/v2/create", order("23", sku, "0"));
        JSONArray lines = new JSONArray().fluentAdd(line("23", "order-p1-23", sku[0], 2, 50)).fluentAdd(line("23", "order-p2-23", sku[1], 1, 30));
        JSONObject mod = new JSONObject().fluentPut("id", id).fluentPut("user_id", "order-user-23").fluentPut("order_price", 88).fluentPut("productList", lines);
        assertEquals("0", call("/order/mod", mod).getString("code"));
        assertEquals(88.0, doc("def_order", id).getDoubleValue("order_price"), 0.001);

        // One shipment carrying both lines, sent inside logisticsList to the v3 modify together
        // with a paid state.
        JSONObject shipment = new JSONObject().fluentPut("order_id", id).fluentPut("logistics_code", "SF2300001").fluentPut("shipper_code", "SF")
                .fluentPut("logistics_name", "顺丰").fluentPut("product_list", lines);
        mod = new JSONObject().fluentPut("id", id).fluentPut("user_id", "order-user-23")
                .fluentPut("pay_info", new JSONObject().fluentPut("pay_status", "1").fluentPut("pay_way", "online"))
                .fluentPut("logisticsList", new JSONArray().fluentAdd(shipment));
        assertEquals("0", call("/order/v3/mod", mod).getString("code"));
        assertEquals("1", doc("def_order", id).getString("pay_status"));
        // Paying and shipping leave one detail row per line (2) and an express row holding the
        // logistics code.
        assertEquals(2, mongoTemplate.count(query("order_id", id), "def_order_detail"));
        assertEquals("SF2300001", mongoTemplate.getCollection("def_express").findOne(query("order_id", id).getQueryObject()).get("logistics_code"));
        // The coupon call is asserted at once, while the offline-order request is polled because
        // it arrives after the response.
        assertTrue(sentTo("coupon-service", "/coupon/orderPaySuccessSendCoupon", id));
        eventually(() -> sentTo("order-service", "/order/createOfflineOrder", id));
        // Tracking is registered with StandIns.KDNIAO: a request whose body holds both the
        // logistics code and 1008.
        assertTrue(StandIns.KDNIAO.received.stream().anyMatch(r -> r.body.contains("SF2300001") && r.body.contains("1008")));

        mod = new JSONObject().fluentPut("id", id).fluentPut("user_id", "order-user-23").fluentPut("out_order_sn", "POS-23");
        assertEquals("0", call("/order/v4/mod", mod).getString("code"));
        assertEquals("POS-23", doc("def_order", id).getString("out_order_sn"));
    }

    /** J24: a paid order's address edited (v3 modExpressV2, v2 modExpress), then received. */
    @Test
    public void shippingEditAndReceipt() {
        String[] sku = shop("24", 10);
        // A paid order ("1"), whose address is then edited through two endpoints.
        String id = create("/order/v2/create", order("24", sku, "1"));
        JSONObject address = JSON.parseObject("{\"name\":\"Kim\",\"phone\":\"13800000024\",\"province_name\":\"Seoul\","
                + "\"city_name\":\"Seoul\",\"country_name\":\"Mapo\",\"address\":\"24 Order-ro\"}");
        JSONObject edit = new JSONObject().fluentPut("id", id).fluentPut("seller_remark", "leave at the door")
                .fluentPut("express_info", new JSONObject().fluentPut("address", address));
        assertEquals("0", call("/order/v3/modExpressV2", edit).getString("code"));
        // Finds the wingmix-service request for this order among all recorded ones. It carries the
        // corp's mini-program id and the new address line.
        JSONObject sent = StandIns.PLATFORM.received("wingmix-service").stream().map(StandInServer.Request::json)
                .filter(r -> id.equals(r.getJSONObject("data").getString("order_id"))).findFirst().get().getJSONObject("data");
        assertEquals("wx-mini-24", sent.getString("mini_appid"));
        assertEquals("24 Order-ro", sent.getString("address"));

        address.put("address", "25 Order-ro");
        edit = new JSONObject().fluentPut("id", id).fluentPut("order_remark", "ring twice")
                .fluentPut("express_info", new JSONObject().fluentPut("is_self_pick", "N").fluentPut("address", address));
        // The v2 edit with is_self_pick "N" stores the address and order_remark on the order. It
        // also writes the address into the first entry of the vip's address_list.
        assertEquals("0", call("/order/v2/modExpress", edit).getString("code"));
        JSONObject stored = doc("def_order", id);
        assertEquals("25 Order-ro", stored.getJSONObject("express_info").getJSONObject("address").getString("address"));
        assertEquals("ring twice", stored.getString("order_remark"));
        JSONObject vip = new JSONObject(mongoTemplate.getCollection("def_vip").findOne(query("vip_id", "order-vip-24").getQueryObject()).toMap());
        assertEquals("25 Order-ro", vip.getJSONArray("address_list").getJSONObject(0).getString("address"));

        // Receipt moves the order to order_status "2".
        assertEquals("0", call("/order/v2/receiveOrder", new JSONObject().fluentPut("order_id", id)).getString("code"));
        assertEquals("2", doc("def_order", id).getString("order_status"));
    }

    /** J25: search, counts by state, the team's paid orders and the store packages of a shipped order. */
    @Test
    public void searchCountDetailAndPackages() {
        String[] sku = shop("25", 10);
        // One paid and one unpaid order for the same guide and vip.
        String paid = create("/order/v2/create", order("25", sku, "1"));
        String unpaid = create("/order/v2/create", order("25", sku, "0"));
        JSONObject search = new JSONObject().fluentPut("user_id", "order-user-25").fluentPut("type", "text").fluentPut("content", "kim 25")
                .fluentPut("page_num", 0).fluentPut("page_size", 10);
        // A text search for "kim 25" finds both orders of vip "Kim 25".
        JSONArray found = call("/order/v2/search", search).getJSONObject("data").getJSONArray("message");
        assertEquals(2, found.size());
        assertTrue(found.stream().map(o -> ((JSONObject) o).getString("id")).collect(Collectors.toList()).contains(unpaid));

        // Counts by vip: the unpaid order counts as unpaid, and the paid one as waiting to be
        // sent.
        JSONObject count = call("/order/getOrderCount", new JSONObject().fluentPut("vip_id", "order-vip-25")).getJSONObject("data");
        assertEquals(1, count.getIntValue("unpaid_count"));
        assertEquals(1, count.getIntValue("wait_send_count"));

        JSONObject detail = new JSONObject().fluentPut("user_id", "order-user-25").fluentPut("team_id", "order-team-25").fluentPut("type", "1")
                .fluentPut("query_type", "all").fluentPut("page_num", 0).fluentPut("page_size", 10);
        // Type "1" for the team lists only the paid order.
        JSONArray teamOrders = call("/order/v2/orderDetail", detail).getJSONObject("data").getJSONArray("list");
        assertEquals(1, teamOrders.size());
        assertEquals(paid, teamOrders.getJSONObject(0).getString("id"));

        // The paid order is made shipped directly in MongoDB, with two logistics codes. Each
        // express row ties a code to store code S25, whose store row supplies the name and address
        // of the package.
        mongoTemplate.getCollection("def_order").update(new BasicDBObject("_id", new ObjectId(paid)), new BasicDBObject("$set",
                new BasicDBObject("order_status", "1").append("logisticsList", JSON.parseArray("[{\"logistics_code\":\"ST2501\"},{\"logistics_code\":\"ST2502\"}]"))));
        seed("def_express", "order_id", paid, "logistics_code", "ST2501", "store_code", "S25");
        seed("def_express", "order_id", paid, "logistics_code", "ST2502", "store_code", "S25");
        seed("def_store", "store_code", "S25", "store_name", "Mapo store", "address", "1 Mapo-ro");
        JSONArray packages = call("/order/v2/orderPackageInfo", new JSONObject().fluentPut("order_id", paid)).getJSONObject("data").getJSONArray("list");
        // One package per logistics code (2), each with the store name looked up through
        // store_code.
        assertEquals(2, packages.size());
        assertEquals("Mapo store", packages.getJSONObject(1).getString("store_name"));
    }

    /** Rule: create refuses what the SKU's stock, less what Redis holds for open orders, cannot cover. */
    @Test
    public void stockIsCheckedAtCreate() {
        // Stock 5 with 2 held in Redis leaves 3. An order of 3 is accepted and leaves a movement
        // of −3 under its order_no.
        String[] sku = shop("st", 5);
        redis.opsForValue().set("STOCKorder-p1-st" + sku[0], "2");
        JSONObject data = order("st", sku, "0");
        data.put("productList", new JSONArray().fluentAdd(line("st", "order-p1-st", sku[0], 3, 50)));
        String id = create("/order/v3/create", data);
        assertEquals(-3, mongoTemplate.getCollection("def_product_stock").findOne(query("order_no", doc("def_order", id).getString("order_no"))
                .getQueryObject()).get("stock_num"));

        // 4 exceeds even the 3 that were free before the first order, so the create fails with a
        // message naming the product.
        data.put("productList", new JSONArray().fluentAdd(line("st", "order-p1-st", sku[0], 4, 50)));
        JSONObject refused = call("/order/v3/create", data);
        assertEquals("FAILED", refused.getString("status"));
        assertEquals("商品\"Linen shirt st\"库存不足，请移除该商品后重新下单！", refused.getString("msg"));

        // Without a stock row, the SKU has nothing to sell and even 1 is refused.
        mongoTemplate.getCollection("def_sku_stock").remove(new BasicDBObject("sku_id", sku[1]));
        data.put("productList", new JSONArray().fluentAdd(line("st", "order-p2-st", sku[1], 1, 30)));
        assertEquals("FAILED", call("/order/v3/create", data).getString("status"));
    }

    /** Rule: creating a paid order asks the coupon service to send its coupons and keeps its detail rows; an unpaid one does neither. */
    @Test
    public void couponsAreSentForPaidOrdersOnly() {
        String[] sku = shop("cp", 10);
        // The same body sent paid and unpaid through the v4 create.
        String paid = create("/order/v4/create", order("cp", sku, "1"));
        String unpaid = create("/order/v4/create", order("cp", sku, "0"));
        assertTrue(sentTo("coupon-service", "/coupon/orderPaySuccessSendCoupon", paid));
        assertEquals(2, mongoTemplate.count(query("order_id", paid), "def_order_detail"));
        assertFalse(sentTo("coupon-service", "/coupon/orderPaySuccessSendCoupon", unpaid));
        assertEquals(0, mongoTemplate.count(query("order_id", unpaid), "def_order_detail"));
        // Stored as 130, the lines' 2 × 50 + 1 × 30, not the 120 the body sent.
        assertEquals(130.0, doc("def_order", paid).getDoubleValue("order_amount_pay"), 0.001);
    }

    /** Rule: a line with neither sku_id nor sku_code is ordered as its product alone. */
    @Test
    public void lineWithoutSkuIsOrdered() {
        String[] sku = shop("ns", 10);
        JSONObject data = order("ns", sku, "0");
        // The second line keeps only its product id.
        data.getJSONArray("productList").getJSONObject(1).remove("sku_id");
        assertEquals(2, doc("def_order", create("/order/v4/create", data)).getJSONArray("productList").size());
    }

    /** Rule: editing an order gives a used coupon's discount back to the amount payable once, not on every edit. */
    @Test
    public void couponDiscountIsGivenBackOnce() {
        String[] sku = shop("dc", 10);
        String id = create("/order/v2/create", order("dc", sku, "0"));
        // A used coupon is simulated by setting discount 10 with payable 110 directly.
        mongoTemplate.getCollection("def_order").update(new BasicDBObject("_id", new ObjectId(id)),
                new BasicDBObject("$set", new BasicDBObject("discount_amount", 10.0).append("order_amount_pay", 110.0)));
        // Two modifies that change only the remark. A payable of 120 after both means the 10 was
        // added back once: 110 + 10 rather than 110 + 10 + 10.
        for (String remark : new String[]{"first", "second"}) {
            call("/order/v2/mod", new JSONObject().fluentPut("id", id).fluentPut("user_id", "order-user-dc").fluentPut("seller_remark", remark));
        }
        assertEquals(120.0, doc("def_order", id).getDoubleValue("order_amount_pay"), 0.001);
    }

    /**
     * Seeds a guide "order-user-{tag}" of store "order-store-{tag}" and corp "C-{tag}" (mini-program "wx-mini-{tag}"),
     * the guide's vip "order-vip-{tag}" and two products on sale, each with one (blue) SKU holding the given stock; clears
     * the Redis stock counts. Returns the two SKU ids.
     */
    private String[] shop(String tag, int stock) {
        // Rows are inserted without _id where none is given, so each call adds new rows. Every id
        // and code carries the tag, so tests do not see each other's rows.
        seed("def_user", "user_id", "order-user-" + tag, "is_active", "Y", "store_id", "order-store-" + tag, "corp_code", "C-" + tag, "uin", "u" + tag);
        seed("def_store", "store_id", "order-store-" + tag, "store_name", "Store " + tag);
        seed("def_corp", "corp_code", "C-" + tag, "mini_appid", "wx-mini-" + tag);
        seed("def_vip", "vip_id", "order-vip-" + tag, "vip_name", "Kim " + tag, "vip_phone", "1380000" + tag, "user_id", "order-user-" + tag);
        // Spec and spec item are stored with the ObjectId as _id and as a string id field. The
        // SKUs' spec_array references the string ids.
        ObjectId spec = new ObjectId();
        ObjectId item = new ObjectId();
        seed("def_spec", "_id", spec, "spec_id", spec.toString(), "name", "Colour");
        seed("def_spec_item", "_id", item, "spec_item_id", item.toString(), "name", "Blue");
        JSONArray specs = new JSONArray().fluentAdd(new JSONObject().fluentPut("spec_id", spec.toString()).fluentPut("spec_item_id", item.toString()));
        String[] skus = new String[2];
        for (int i = 0; i < 2; i++) {
            String product = "order-p" + (i + 1) + "-" + tag;
            ObjectId sku = new ObjectId();
            skus[i] = sku.toString();
            // The first product is "Linen shirt {tag}" at 50 and the second "Socks {tag}" at 30.
            // The stock refusal message names the first.
            seed("def_product", "product_id", product, "product_name", (i == 0 ? "Linen shirt " : "Socks ") + tag,
                    "product_price", i == 0 ? 50.0 : 30.0, "on_sale", 1, "corp_code", "C-" + tag, "first_image_url", "goods/" + product + ".jpg");
            seed("def_sku", "_id", sku, "product_id", product, "price", i == 0 ? 50.0 : 30.0, "is_active", "Y", "code", "S-" + product,
                    "outter_id", "O-" + product, "spec_array", specs);
            seed("def_sku_stock", "product_id", product, "sku_id", skus[i], "left_stock", stock, "is_active", "Y");
            // Removes any Redis hold under this product and SKU, so the stock counted at create is
            // the left_stock seeded here.
            redis.delete("STOCK" + product + skus[i]);
        }
        return skus;
    }

    /** The guide app's create data: two shirts and a pair of socks of team "order-team-{tag}", paid or not. */
    private static JSONObject order(String tag, String[] sku, String payStatus) {
        // Totals agree with the lines: 2 × 50 + 1 × 30 = 130 across 3 items, with 120 payable and
        // freight 10.
        JSONObject data = new JSONObject();
        data.put("user_id", "order-user-" + tag);
        data.put("order_vip", new JSONObject().fluentPut("vip_id", "order-vip-" + tag));
        data.put("productList", new JSONArray().fluentAdd(line(tag, "order-p1-" + tag, sku[0], 2, 50)).fluentAdd(line(tag, "order-p2-" + tag, sku[1], 1, 30)));
        data.put("order_num", 3);
        data.put("order_amount", 130);
        data.put("order_amount_pay", 120);
        data.put("order_freight", 10);
        data.put("pay_info", new JSONObject().fluentPut("pay_status", payStatus).fluentPut("pay_way", "online"));
        data.put("express_info", new JSONObject().fluentPut("is_postage", "Y"));
        return data;
    }

    /**
     * product_amount is price × num, and product_name repeats the product id. Team and corp follow
     * the tag.
     */
    private static JSONObject line(String tag, String product, String sku, int num, double price) {
        return new JSONObject().fluentPut("product_id", product).fluentPut("sku_id", sku).fluentPut("product_name", product)
                .fluentPut("product_num", num).fluentPut("product_price", price).fluentPut("product_amount", price * num)
                .fluentPut("team_id", "order-team-" + tag).fluentPut("corp_code", "C-" + tag)
                .fluentPut("product_image_url", new JSONArray().fluentAdd(new JSONObject().fluentPut("image_url", "goods/" + product + ".jpg")));
    }

    /** Posts a create and returns the new order's id. */
    private String create(String path, JSONObject data) {
        // The whole answer is the assertion message, so a refused create shows why it failed.
        JSONObject answer = call(path, data);
        assertEquals(answer.toJSONString(), "0", answer.getString("code"));
        return answer.getJSONObject("data").getString("id");
    }

    /**
     * Takes alternating key and value arguments, keeping each value's Java type, so ObjectId,
     * number and JSONArray values are stored as such. An odd count fails with an index error.
     */
    private void seed(String collection, Object... keyValues) {
        BasicDBObject doc = new BasicDBObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            doc.put((String) keyValues[i], keyValues[i + 1]);
        }
        mongoTemplate.getCollection(collection).insert(doc);
    }

    /**
     * The id must be a 24-character hex ObjectId string. A missing row makes toMap fail on null
     * instead of returning null.
     */
    private JSONObject doc(String collection, String id) {
        return new JSONObject(mongoTemplate.getCollection(collection).findOne(new ObjectId(id)).toMap());
    }

    private static Query query(String key, Object value) {
        return Query.query(Criteria.where(key).is(value));
    }

    /** Whether a service got a call on the path for this order. */
    private static boolean sentTo(String service, String path, String orderId) {
        // Matches on path and on data.order_id, so calls for other orders in the same log are
        // ignored.
        List<StandInServer.Request> calls = StandIns.PLATFORM.received(service);
        return calls.stream().anyMatch(r -> r.path.equals(path) && orderId.equals(r.json().getJSONObject("data").getString("order_id")));
    }

    /**
     * Checks up to 100 times, 50 ms apart (about 5 s), then asserts once more so a condition that
     * never holds fails the test. An interrupt during the wait becomes an unchecked exception.
     */
    private static void eventually(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }
}
