/*
 * Tests refund requests, stock checks and adjustments, points at checkout, and brand goods and
 * orders, against documents written straight into Mongo and values put into Redis. Fixtures come
 * from order, which saves an order whose two products split its amount 3/5 and 2/5, and from
 * refund, which saves a refund request on one product's sku. Results are read back through doc,
 * orderDoc and docs, which turn raw collection queries into fastjson objects, and through cached,
 * which reads an order's points state from Redis. Brand tests check what the BRAND server received
 * and holds. Every test uses its own order ids.
 */
package kr.soltadex.weitaokr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import com.mongodb.BasicDBObject;

import java.util.List;

import kr.soltadex.business.entity.ApplyRefund;
import kr.soltadex.business.entity.Order;

import org.bson.types.ObjectId;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;

import stubs.StandIns;

/**
 * J27-J31: refund requests (customer side) and their handling (guide and store side), stock check and
 * adjustment, points at checkout, and the brand's goods lookup and order push.
 */
public class RefundTest extends WebTest {

    /**
     * The user who handles requests in these tests; it differs from an order's own guide, which
     * order sets to guide-of- plus the order id.
     */
    private static final String GUIDE = "refund-guide-1";

    /**
     * Used for the stock keys the stock test sets and for the points state that cached reads.
     */
    @Autowired
    private StringRedisTemplate redis;

    @Test
    public void customerAppliesForARefundThenCancelsIt() {
        // An online order, paid, with pay status 1 and amount 200, so its products are 120 and 80.
        String order_id = order("refund-order-1", "Y", "1", 200).getOrder_id();
        JSONObject apply = new JSONObject().fluentPut("order_id", order_id).fluentPut("user_id", "guide-of-" + order_id)
                .fluentPut("refund_kind", "1").fluentPut("type", "all").fluentPut("refund_amount", 200).fluentPut("description", "wrong size")
                .fluentPut("refund_product", new JSONArray().fluentAdd(new JSONObject().fluentPut("sku_id", "sku-r1").fluentPut("product_num", 1)));
        // The stored request gets status 0 (pending), the products' corp_code, and a logistics URL
        // ending in the order id and app id.
        JSONObject answer = call("/order/v2/applyRefund", apply);
        assertEquals("提交成功", answer.getString("msg"));
        String id = answer.getJSONObject("data").getString("id");
        JSONObject refund = doc("def_apply_refund", id);
        assertEquals("0", refund.getString("status"));
        assertEquals("C-REFUND", refund.getString("corp_code"));
        assertEquals("sku-r1", refund.getJSONArray("refund_product").getJSONObject(0).getString("sku_id"));
        assertTrue(refund.getString("refund_logistics_url").endsWith("?order_id=" + order_id + "&app_id=wx0000000000000001"));
        // Applying also marks the order itself with refund_good_status 0.
        assertEquals("0", orderDoc(order_id).getString("refund_good_status"));

        JSONObject logistics = new JSONObject().fluentPut("order_id", order_id)
                .fluentPut("logistics_info", new JSONObject().fluentPut("logistics_name", "SF").fluentPut("logistics_code", "SF9001"));
        // Logistics are saved by order id onto the pending request.
        assertEquals("保存成功", call("/order/v4/saveRefundLogistics", logistics).getString("msg"));
        // queryApplyRefund answers under data.message, and the answer carries order_no from the
        // order alongside the saved logistics.
        JSONObject found = call("/order/v3/queryApplyRefund", new JSONObject().fluentPut("order_id", order_id))
                .getJSONObject("data").getJSONObject("message");
        assertEquals("SF9001", found.getJSONObject("logistics_info").getString("logistics_code"));
        assertEquals("NO-refund-order-1", found.getString("order_no"));

        // Cancelling deactivates the request and sets the order's refund fields to empty strings
        // rather than removing them.
        assertEquals("撤销成功", call("/order/v2/cancelRefund", new JSONObject().fluentPut("order_id", order_id)).getString("msg"));
        assertEquals("N", doc("def_apply_refund", id).getString("is_active"));
        assertEquals("", orderDoc(order_id).getString("refund_good_status"));
        assertEquals("", orderDoc(order_id).getString("refund_kind"));
    }

    @Test
    public void guideAndStoreHandleRefundRequests() {
        Order order = order("refund-order-2", "Y", "1", 300);
        // Two pending, active requests, one on each product line.
        String agreed = refund(order, 0, "0", "Y");
        String refused = refund(order, 1, "0", "Y");
        // refund_id on each line ties it to its request; the order is saved again so the handling
        // endpoints can find the lines.
        order.getProductList().getJSONObject(0).put("refund_id", agreed);
        order.getProductList().getJSONObject(1).put("refund_id", refused);
        mongoTemplate.save(order);
        JSONObject guide = new JSONObject().fluentPut("user_id", order.getUser_id());
        // The count covers pending requests for the order's own guide, here 2.
        assertEquals(2, call("/order/v2/refundApplyCount", guide).getJSONObject("data").getIntValue("count"));
        // page_num starts at 0.
        JSONObject list = call("/order/v2/refundApplyList", new JSONObject().fluentPut("user_id", order.getUser_id())
                .fluentPut("status", "0").fluentPut("page_num", 0).fluentPut("page_size", 10)).getJSONObject("data");
        assertEquals(2, list.getJSONArray("list").size());
        assertEquals("NO-refund-order-2", list.getJSONArray("list").getJSONObject(0).getString("order_no"));

        JSONObject address = new JSONObject().fluentPut("name", "Store Seoul").fluentPut("address", "1 Main St");
        JSONObject operate = new JSONObject().fluentPut("id", agreed).fluentPut("address", address);
        // The store operation stores the return address on the request.
        assertEquals("0", call("/store/applyRefundOperate", operate).getString("code"));
        assertEquals("1 Main St", doc("def_apply_refund", agreed).getJSONObject("address").getString("address"));

        JSONObject agree = new JSONObject().fluentPut("id", agreed).fluentPut("user_id", GUIDE).fluentPut("address", address);
        // Agreeing and refusing answer under data.message rather than msg.
        assertEquals("申请通过", call("/order/v2/agreeRefundApply", agree).getJSONObject("data").getString("message"));
        JSONObject refuse = new JSONObject().fluentPut("id", refused).fluentPut("user_id", GUIDE).fluentPut("reason", "worn");
        assertEquals("操作成功", call("/order/v2/refuseRefundApply", refuse).getJSONObject("data").getString("message"));
        // Confirming receipt by refund_id sets logistics_confirm_time on the agreed request.
        assertEquals("确认收货成功", call("/order/v2/refundGoodReceipt", new JSONObject().fluentPut("refund_id", agreed)).getString("msg"));

        JSONObject agreedDoc = doc("def_apply_refund", agreed);
        // The end states: agreed is 1, refused is 3, and the refusal reason is stored as
        // refuse_reason.
        assertEquals("1", agreedDoc.getString("status"));
        assertTrue(agreedDoc.containsKey("logistics_confirm_time"));
        assertEquals("3", doc("def_apply_refund", refused).getString("status"));
        assertEquals("worn", doc("def_apply_refund", refused).getString("refuse_reason"));
        // Each request's status is copied to the order line whose refund_id names it.
        JSONArray products = orderDoc(order.getOrder_id()).getJSONArray("productList");
        assertEquals("1", products.getJSONObject(0).getString("refund_good_status"));
        assertEquals("3", products.getJSONObject(1).getString("refund_good_status"));
        // Neither request is pending any more, so the count drops to 0.
        assertEquals(0, call("/order/v2/refundApplyCount", guide).getJSONObject("data").getIntValue("count"));
    }

    /** A refund of two products marks their order lines; agreeing it marks both lines, and the order detail shows the refund on them. */
    @Test
    public void agreedRefundMarksTheOrderLinesItNames() {
        Order order = order("refund-order-9", "Y", "1", 300);
        order.setOrder_time("2026-09-01 10:00:00");
        order.setCreated_date("2026-09-01 10:00:00");
        JSONArray lines = new JSONArray();
        for (int i = 0; i < 2; i++) {
            // Each line gets a unique hex sku, and the refund names both lines by these skus.
            order.getProductList().getJSONObject(i).put("sku_id", new ObjectId().toHexString());
            lines.add(new JSONObject().fluentPut("sku_id", order.getProductList().getJSONObject(i).getString("sku_id")));
        }
        mongoTemplate.save(order);
        // The request has no amount or type, only the two sku lines.
        JSONObject apply = new JSONObject().fluentPut("order_id", order.getOrder_id()).fluentPut("user_id", order.getUser_id())
                .fluentPut("refund_kind", "1").fluentPut("refund_product", lines);
        String id = call("/order/v2/applyRefund", apply).getJSONObject("data").getString("id");
        JSONObject agreed = call("/order/v2/agreeRefundApply", new JSONObject().fluentPut("id", id).fluentPut("user_id", GUIDE));
        assertEquals("SUCCESS", agreed.getString("status"));
        assertEquals("1", doc("def_apply_refund", id).getString("status"));
        // Agreeing sets refund_id and status 1 on every line the request names, here both.
        for (Object line : orderDoc(order.getOrder_id()).getJSONArray("productList")) {
            assertEquals(id, ((JSONObject) line).getString("refund_id"));
            assertEquals("1", ((JSONObject) line).getString("refund_good_status"));
        }
        // The order detail is found by its _id hex; each product line carries a refund object with
        // the request's status.
        JSONObject detail = call("/order/v2/query", new JSONObject().fluentPut("id", order.get_id().toHexString()).fluentPut("page_num", 0)
                .fluentPut("page_size", 10)).getJSONObject("data").getJSONArray("message").getJSONObject(0);
        for (Object line : detail.getJSONArray("productList")) {
            assertEquals("1", ((JSONObject) line).getJSONObject("refund").getString("status"));
        }
    }

    @Test
    public void stockIsCheckedAgainstSkuStockAndRedisThenAdjusted() {
        // One product with two skus, each with 5 of 10 left in def_sku_stock.
        mongoTemplate.getCollection("def_product").insert(new BasicDBObject("product_id", "refund-prod-1").append("is_active", "Y")
                .append("corp_code", "C-REFUND"));
        for (String sku : new String[]{"sku-s1", "sku-s2"}) {
            mongoTemplate.getCollection("def_sku_stock").insert(new BasicDBObject("product_id", "refund-prod-1").append("sku_id", sku)
                    .append("is_active", "Y").append("left_stock", 5).append("original_stock", 10));
        }
        // With the Redis stock key removed, v2 checks against the stored left_stock, and 3 of 5
        // passes.
        redis.delete("STOCKrefund-prod-1sku-s1");
        JSONObject check = new JSONObject().fluentPut("product_id", "refund-prod-1").fluentPut("sku_id", "sku-s1").fluentPut("product_num", 3);
        assertEquals("0", call("/order/v2/checkStock", check).getString("code"));
        // The key is STOCK plus product_id plus sku_id with no separators; with it set to 3, v3
        // refuses the same request of 3.
        redis.opsForValue().set("STOCKrefund-prod-1sku-s1", "3");
        assertEquals("库存不足", call("/order/v3/checkStock", check).getString("msg"));

        JSONArray items = new JSONArray();
        items.add(new JSONObject().fluentPut("product_id", "refund-prod-1").fluentPut("sku_id", "sku-s1").fluentPut("product_num", 2).fluentPut("corp_code", "C-REFUND"));
        items.add(new JSONObject().fluentPut("product_id", "refund-prod-1").fluentPut("sku_id", "sku-s2").fluentPut("product_num", 1).fluentPut("corp_code", "C-REFUND"));
        // add with is_online_pay Y holds stock for order NO-stock-1.
        JSONObject adjust = new JSONObject().fluentPut("user_id", GUIDE).fluentPut("order_no", "NO-stock-1").fluentPut("type", "add")
                .fluentPut("pay_status", "1").fluentPut("is_online_pay", "Y").fluentPut("productList", items);
        assertEquals("0", call("/order/v4/adjustStock", adjust).getString("code"));
        // One def_product_stock record per item, taken in insertion order: the 2 taken show as
        // stock_num -2, and trade_type comes from the online payment flag.
        List<JSONObject> held = docs("def_product_stock", new BasicDBObject("order_no", "NO-stock-1"));
        assertEquals(2, held.size());
        assertEquals(-2, held.get(0).getIntValue("stock_num"));
        assertEquals("online", held.get(1).getString("trade_type"));

        // in with source refund puts the items back: sku-s1 goes 5 + 2 = 7, sku-s2 goes 5 + 1 = 6,
        // and a def_sku_flow record notes the source.
        JSONObject back = new JSONObject().fluentPut("user_id", GUIDE).fluentPut("type", "in").fluentPut("source", "refund").fluentPut("productList", items);
        assertEquals("0", call("/order/v2/adjustStockV2", back).getString("code"));
        assertEquals(7, docs("def_sku_stock", new BasicDBObject("sku_id", "sku-s1")).get(0).getIntValue("left_stock"));
        assertEquals(6, docs("def_sku_stock", new BasicDBObject("sku_id", "sku-s2")).get(0).getIntValue("left_stock"));
        assertEquals("refund", docs("def_sku_flow", new BasicDBObject("sku_id", "sku-s1")).get(0).getString("source"));
    }

    @Test
    public void pointsLowerTheOrderThenAreTakenBack() {
        // An unpaid order of 200, so its lines are 120 and 80.
        String id = order("refund-order-3", "Y", "0", 200).get_id().toHexString();
        // 5000 points are 50 units, so the amount to pay is 200 − 50 = 150; the first line carries
        // 3/5 of the discount, 120 − 30 = 90.
        JSONObject points = new JSONObject().fluentPut("order_id", id).fluentPut("points", 5000);
        JSONObject calculated = call("/order/v2/orderCalculateByPoints", points).getJSONObject("data");
        assertEquals(150.0, calculated.getDoubleValue("order_amount_pay"), 0);
        assertEquals(90.0, calculated.getJSONArray("productList").getJSONObject(0).getDoubleValue("product_amount"), 0);
        // The discount is kept in Redis under orderCouponInfo_ plus the order's _id hex.
        assertEquals(50.0, cached(id).getDoubleValue("points_discount_amount"), 0);

        // Cancelling restores 200 and the second line's 80, and removes the discount from the
        // cached state.
        JSONObject cancelled = call("/order/v2/cancelOrderCalculateByPoints", new JSONObject().fluentPut("order_id", id)).getJSONObject("data");
        assertEquals(200.0, cancelled.getDoubleValue("order_amount_pay"), 0);
        assertEquals(80.0, cancelled.getJSONArray("productList").getJSONObject(1).getDoubleValue("product_amount"), 0);
        assertFalse(cached(id).containsKey("points_discount_amount"));
    }

    @Test
    public void brandGoodsAreLookedUpAndOrdersPushedToTheBrand() {
        // The lookup asks the brand's /goods/query with skuNo; the GOODSID value is the one the
        // BRAND server answers for RF001.
        JSONArray goods = call("/order/v2/queryGoodsInfo", new JSONObject().fluentPut("skuno", "RF001")).getJSONObject("data").getJSONArray("message");
        assertEquals("GRF001", goods.getJSONObject(0).getString("GOODSID"));
        assertEquals("RF001", last(StandIns.BRAND.receivedOn("/goods/query")).json().getString("skuNo"));

        // The fan record key is wx_ plus app_id, an underscore and open_id; its unionid is what
        // the pushed order must carry.
        redis.opsForValue().set("wx_wxrefund_openid-refund-1", "{\"unionid\":\"union-refund-1\",\"nickname\":\"Kim\",\"headimgurl\":\"img\"}");
        // orderItem is sent as a JSON string of two items, not as an array.
        String items = "[{\"SL\":\"1\",\"SKUID\":\"1202890\",\"GOODSID\":\"586566\",\"BARCODE\":\"B1\"},"
                + "{\"SL\":\"2\",\"SKUID\":\"1202891\",\"GOODSID\":\"586567\",\"BARCODE\":\"B2\"}]";
        JSONObject create = new JSONObject().fluentPut("open_id", "openid-refund-1").fluentPut("app_id", "wxrefund").fluentPut("hash", "h1")
                .fluentPut("user_id", GUIDE).fluentPut("team_id", "team-refund-1").fluentPut("orderItem", items);
        String url = call("/order/v4/orderCreate", create).getJSONObject("data").getString("url");
        JSONObject pushed = last(StandIns.BRAND.receivedOn("/order/create")).json();
        // The returned URL ends with the guide, channel wtk and team; its orderid parameter must
        // name an order the BRAND server now holds.
        assertTrue(url.endsWith("&empId=" + GUIDE + "&channel=wtk&teamId=team-refund-1"));
        assertTrue(StandIns.BRAND.orders.containsKey(url.replaceAll(".*orderid=([^&]+).*", "$1")));
        assertEquals("union-refund-1", pushed.getString("unionid"));
        assertEquals(2, pushed.getJSONArray("orderItems").size());
        // Each pushed item's COMMENTS ends with the guide and team, separated by pipes.
        assertTrue(pushed.getJSONArray("orderItems").getJSONObject(1).getString("COMMENTS").endsWith("|empId=" + GUIDE + "|teamId=team-refund-1"));

        // Registering a member for the second open_id lets v3 put its card number on the carts;
        // unionid is sent in the body, as no Redis record exists for it.
        StandIns.BRAND.members.put("openid-refund-2", new JSONObject().fluentPut("openId", "openid-refund-2").fluentPut("cardNo", "JC-REFUND"));
        create.fluentPut("open_id", "openid-refund-2").fluentPut("unionid", "union-refund-2");
        url = call("/order/v3/orderCreate", create).getJSONObject("data").getString("url");
        assertTrue(url.contains("shoppingCartIds="));
        // Everything after the first '=' is read as the cart list, so shoppingCartIds must be the
        // URL's first parameter; each cart must carry the member's card number.
        for (String cart : url.substring(url.indexOf('=') + 1).split(",")) {
            assertEquals("JC-REFUND", StandIns.BRAND.cart.get(cart).getString("memberCardNo"));
        }
        // Two items give two cart ids.
        assertEquals(2, url.split(",").length);
    }

    /** Refund states: one pending request at a time, a re-application replaces it, an offline order is refunded at once. */
    @Test
    public void refundRequestStatesOnTheCustomerSide() {
        String online = order("refund-order-4", "Y", "1", 100).getOrder_id();
        // A customer applies for a refund of kind 0 on the paid online order.
        JSONObject apply = new JSONObject().fluentPut("order_id", online).fluentPut("user_id", "refund-customer-4").fluentPut("refund_kind", "0");
        String first = call("/order/v2/applyRefund", apply).getJSONObject("data").getString("id");
        // While the first request is pending, a second one is refused with the pending-review
        // message.
        JSONObject again = call("/order/v2/applyRefund", apply);
        assertEquals("FAILED", again.getString("status"));
        assertEquals("申请已提交,等待审核", again.getString("msg"));
        // is_reapply Y is accepted instead, deactivating the first request and making the new one
        // active.
        String second = call("/order/v2/applyRefund", apply.fluentPut("is_reapply", "Y")).getJSONObject("data").getString("id");
        assertEquals("N", doc("def_apply_refund", first).getString("is_active"));
        assertEquals("Y", doc("def_apply_refund", second).getString("is_active"));

        // For an offline order the refund happens at once: pay status 3 in both places,
        // refund_good_status 1, and no request record.
        String offline = order("refund-order-5", "N", "1", 100).getOrder_id();
        // is_reapply is removed so the offline application is a plain one; the customer and kind
        // are kept.
        apply.remove("is_reapply");
        assertEquals("提交成功", call("/order/v2/applyRefund", apply.fluentPut("order_id", offline)).getString("msg"));
        JSONObject refunded = orderDoc(offline);
        assertEquals("3", refunded.getString("pay_status"));
        assertEquals("3", refunded.getJSONObject("pay_info").getString("pay_status"));
        assertEquals("1", refunded.getString("refund_good_status"));
        assertEquals(0, docs("def_apply_refund", new BasicDBObject("order_id", offline)).size());
        // An order already refunded cannot be cancelled, and the answer says it was refunded.
        JSONObject cancel = call("/order/v2/cancelRefund", new JSONObject().fluentPut("order_id", offline));
        assertEquals("FAILED", cancel.getString("status"));
        assertEquals("撤销失败，已退款", cancel.getString("msg"));
    }

    /** Refusals of the guide side: a list needs its user, only a pending request of a paid order is agreed, a cancelled or finished one is not refused. */
    @Test
    public void refundHandlingRefusals() {
        // Without user_id the list is refused with code -1.
        JSONObject list = call("/order/v2/refundApplyList", new JSONObject().fluentPut("page_num", 0).fluentPut("page_size", 10));
        assertEquals("-1", list.getString("code"));
        assertEquals("user_id为空", list.getString("msg"));

        Order paid = order("refund-order-6", "Y", "1", 100);
        Order unpaid = order("refund-order-7", "Y", "0", 100);
        // Each case gives the endpoint, a request in a given status and active flag, and the
        // expected message; the request's status must stay unchanged.
        String[][] cases = {
                {"/order/v2/agreeRefundApply", refund(paid, 0, "1", "Y"), "当前申请不是待审核状态"},
                {"/order/v2/agreeRefundApply", refund(unpaid, 0, "0", "Y"), "未支付或已退款"},
                {"/order/v2/refuseRefundApply", refund(paid, 0, "0", "N"), "当前申请已撤销"},
                {"/order/v2/refuseRefundApply", refund(paid, 0, "2", "Y"), "当前申请已完成"}};
        for (String[] c : cases) {
            // The status is read before the call so the check after it proves the refusal changed
            // nothing.
            String before = doc("def_apply_refund", c[1]).getString("status");
            JSONObject answer = call(c[0], new JSONObject().fluentPut("id", c[1]).fluentPut("user_id", GUIDE));
            assertEquals(c[2], answer.getString("msg"));
            assertEquals(before, doc("def_apply_refund", c[1]).getString("status"));
        }
    }

    /** Points: 100 points are 1 unit (rounded to cents), a new amount replaces the last, and points may not pay the whole order. */
    @Test
    public void pointsRules() {
        // An unpaid order of 100, so the rules are easy to trace.
        String id = order("refund-order-8", "Y", "0", 100).get_id().toHexString();
        JSONObject points = new JSONObject().fluentPut("order_id", id);
        // 150 points are 1.50, so 100 − 1.5 = 98.5.
        assertEquals(98.5, call("/order/v2/orderCalculateByPoints", points.fluentPut("points", 150)).getJSONObject("data").getDoubleValue("order_amount_pay"), 0);
        // 1000 points are 10, giving 90; the amount replaces the earlier 150 points instead of
        // adding to them.
        assertEquals(90.0, call("/order/v2/orderCalculateByPoints", points.fluentPut("points", 1000)).getJSONObject("data").getDoubleValue("order_amount_pay"), 0);
        // 10000 points are 100, which would leave nothing to pay, so the request is refused.
        JSONObject all = call("/order/v2/orderCalculateByPoints", points.fluentPut("points", 10000));
        assertEquals("订单支付金额暂不能为零，请重新输入积分", all.getString("msg"));
        // The refused call leaves the cache at the last accepted state: 90 to pay, 1000 points.
        assertEquals(90.0, cached(id).getDoubleValue("order_amount_pay"), 0);
        assertEquals(1000, cached(id).getIntValue("points"));
    }

    /** An order of a guide of its own, of two products (3/5 and 2/5 of the amount), paid online ("Y") or offline ("N"). */
    private Order order(String order_id, String online, String pay_status, double amount) {
        Order order = new Order();
        order.set_id(new ObjectId());
        order.setOrder_id(order_id);
        order.setOrder_no("NO-" + order_id);
        order.setUser_id("guide-of-" + order_id);
        order.setIs_active("Y");
        order.setIs_online_pay(online);
        // trade_type follows the online flag: Y gives online, anything else offline.
        order.setTrade_type("Y".equals(online) ? "online" : "offline");
        order.setPay_status(pay_status);
        // The pay status is stored both at the top level and inside pay_info, as the refund checks
        // read either.
        order.setPay_info(new JSONObject().fluentPut("pay_status", pay_status));
        order.setOrder_amount_pay(amount);
        JSONArray products = new JSONArray();
        // The first line is 3/5 of the amount and the second 2/5: for 200 that is 120 and 80, for
        // 300 it is 180 and 120.
        products.add(new JSONObject().fluentPut("product_id", "p1").fluentPut("sku_id", "sku-" + order_id + "a")
                .fluentPut("product_amount", amount * 3 / 5).fluentPut("corp_code", "C-REFUND"));
        products.add(new JSONObject().fluentPut("product_id", "p2").fluentPut("sku_id", "sku-" + order_id + "b")
                .fluentPut("product_amount", amount * 2 / 5).fluentPut("corp_code", "C-REFUND"));
        order.setProductList(products);
        // Saved so the endpoints find it; orderDoc reads it back from def_order by order_id.
        mongoTemplate.save(order);
        return order;
    }

    /** A refund request to the order's guide on the sku of one of its products; returns its id. */
    private String refund(Order order, int product, String status, String is_active) {
        ApplyRefund refund = new ApplyRefund();
        refund.set_id(new ObjectId());
        refund.setUser_id(order.getUser_id());
        refund.setOrder_id(order.getOrder_id());
        refund.setStatus(status);
        refund.setIs_active(is_active);
        refund.setRefund_kind("1");
        // Names only the sku of the chosen line, by index into the order's product list.
        refund.setRefund_product(new JSONArray().fluentAdd(new JSONObject().fluentPut("sku_id", order.getProductList().getJSONObject(product).getString("sku_id"))));
        // The request's hex _id is what the handling endpoints and doc take as id.
        mongoTemplate.save(refund);
        return refund.get_id().toHexString();
    }

    private JSONObject doc(String collection, String id) {
        // Fails with an index error when nothing matches the id.
        return docs(collection, new BasicDBObject("_id", new ObjectId(id))).get(0);
    }

    private JSONObject orderDoc(String order_id) {
        return docs("def_order", new BasicDBObject("order_id", order_id)).get(0);
    }

    private List<JSONObject> docs(String collection, BasicDBObject query) {
        // The driver's documents go through a fastjson string so each one becomes a JSONObject.
        return JSON.parseArray(JSON.toJSONString(mongoTemplate.getCollection(collection).find(query).toArray()), JSONObject.class);
    }

    private JSONObject cached(String order_id) {
        // The points state for an order is kept as JSON under orderCouponInfo_ plus the order's
        // _id hex.
        return JSON.parseObject(redis.opsForValue().get("orderCouponInfo_" + order_id));
    }

    private static <T> T last(List<T> list) {
        // Throws on an empty list, so a missing request fails the test at once.
        return list.get(list.size() - 1);
    }
}
