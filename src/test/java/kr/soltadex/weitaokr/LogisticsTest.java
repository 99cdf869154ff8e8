/*
 * Exercises the logistics endpoints against a recording logistics API. It covers subscribing and
 * querying a waybill, the signed form push of traces into def_express, an order's shipment list
 * with carrier codes and traces, and carrier paging and search. The shipment and carrier helpers
 * seed Mongo directly, push posts the form, and kdniao reads back what the API was sent.
 * Assertions can therefore check both the stored data and the outgoing requests.
 */
package kr.soltadex.weitaokr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import kr.soltadex.business.entity.Logistics;
import kr.soltadex.common.util.MD5Util;

import org.junit.Test;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import stubs.StandIns;
import stubs.StandInServer;

/**
 * J33: subscribing and tracking a waybill through the logistics API, the API's push of new traces, an order's
 * shipments with their traces, and the carrier list.
 */
public class LogisticsTest extends WebTest {

    @Test
    public void subscribedWaybillIsQueriedNewestFirst() throws Exception {
        JSONObject data = new JSONObject();
        data.put("shipper_code", "SF");
        data.put("logistic_code", "SF100200300");
        data.put("order_code", "order-logistics-0");
        // Subscribing sends a request of type 1008 whose RequestData carries the order_code. It
        // also registers the waybill under the key made of shipper code, a slash and logistic
        // code.
        assertEquals("SUCCESS", call("/logistics/subOrderTrace", data).getString("status"));
        assertEquals("order-logistics-0", kdniao("1008", "SF100200300").getString("OrderCode"));
        assertTrue(StandIns.KDNIAO.waybills.containsKey("SF/SF100200300"));

        JSONArray traces = call("/logistics/queryOrderTrace", data).getJSONObject("data").getJSONArray("traces");
        assertEquals(2, traces.size());
        // AcceptTime strings are year-first and zero-padded, so a string comparison orders them
        // like times; the first trace must be the same as or later than the second.
        assertTrue(traces.getJSONObject(0).getString("AcceptTime").compareTo(traces.getJSONObject(1).getString("AcceptTime")) >= 0);
        // The query itself sent a request of type 1002 for this waybill.
        assertEquals("SF", kdniao("1002", "SF100200300").getString("ShipperCode"));
    }

    @Test
    public void pushedTracesAreStoredAndShownWithTheOrdersShipments() throws Exception {
        shipment("order-logistics-1", "YTO", "YT55501", "圆通速递");
        shipment("order-logistics-1", "SF", "SF55502", "顺丰速运");
        carrier("圆通速递", "YTO", "yuantong");

        String traces = "{\"Data\":[{\"ShipperCode\":\"YTO\",\"LogisticCode\":\"YT55501\",\"State\":\"3\","
                + "\"Traces\":[{\"AcceptTime\":\"2026-12-01 10:00:00\",\"AcceptStation\":\"signed\"}]}]}";
        // A push whose DataSign does not match is answered with Success false and leaves the
        // seeded shipment's State unset.
        assertTrue(push(traces, "x").getBody().contains("\"Success\":false"));
        assertNull(mongoTemplate.getCollection("def_express").findOne(new BasicDBObject("logistics_code", "YT55501")).get("State"));
        // The logistics API signs with base64 of the md5 of the data and the app key (application.yml).
        String answer = push(traces, Base64.getEncoder().encodeToString(MD5Util.getMD5Str32(traces + "local-kdniao-key")
                .getBytes(StandardCharsets.UTF_8))).getBody();
        assertTrue(answer.contains("\"Success\":true"));
        // The document is reread with a Criteria query and copied into a JSONObject through toMap,
        // so State is read as stored.
        JSONObject stored = new JSONObject(mongoTemplate.getCollection("def_express")
                .findOne(Query.query(Criteria.where("logistics_code").is("YT55501")).getQueryObject()).toMap());
        assertEquals("3", stored.getString("State"));

        JSONObject data = new JSONObject();
        data.put("order_id", "order-logistics-1");
        JSONArray shipments = call("/logistics/info", data).getJSONObject("data").getJSONArray("message");
        // Both seeded shipments come back, the pushed one first.
        assertEquals(2, shipments.size());
        JSONObject pushed = shipments.getJSONObject(0);
        // The carrier row seeded for this shipper code supplies kuaidi100, and logistics_info
        // holds the single pushed trace.
        assertEquals("yuantong", pushed.getString("kuaidi100"));
        assertEquals("signed", pushed.getJSONArray("logistics_info").getJSONObject(0).getString("AcceptStation"));
        String image = pushed.getJSONArray("productList").getJSONObject(0).getJSONArray("product_image_url").getJSONObject(0).getString("image_url");
        // The relative image path saved by shipment comes back with a host prefix and an auth_key
        // query parameter.
        assertTrue(image, image.startsWith("http://127.0.0.1:18120/img/YT55501.jpg?auth_key="));
        JSONObject live = shipments.getJSONObject(1);
        // No carrier row exists for the second shipper code, so kuaidi100 is empty; its two traces
        // come from the logistics API.
        assertEquals("", live.getString("kuaidi100"));
        assertEquals(2, live.getJSONArray("logistics_info").size());
        // A type 1002 request for the first waybill also reached the logistics API.
        assertEquals("YTO", kdniao("1002", "YT55501").getString("ShipperCode"));
    }

    @Test
    public void pushWithoutItsSignIsRefused() {
        // A push form lacking DataSign is rejected with HTTP 400.
        assertEquals(400, push("{\"Data\":[]}", null).getStatusCodeValue());
    }

    @Test
    public void carriersArePagedAndSearched() {
        carrier("Carrier-Test East", "CTE", "cte");
        carrier("Carrier-Test West", "CTW", "ctw");
        JSONObject page = new JSONObject();
        page.put("page_num", 0);
        page.put("page_size", 1);
        // page_size 1 limits the first page to one carrier, and each entry carries an id.
        JSONArray first = call("/logistics/baseInfo", page).getJSONObject("data").getJSONArray("message");
        assertEquals(1, first.size());
        assertTrue(first.getJSONObject(0).containsKey("id"));

        JSONObject search = new JSONObject();
        search.put("logistics_name", "carrier-test");
        // The lower-case term matches both mixed-case names, so the name search ignores case; the
        // East carrier comes first.
        JSONArray found = call("/logistics/baseInfoSearch", search).getJSONObject("data").getJSONArray("message");
        assertEquals(2, found.size());
        assertEquals("cte", found.getJSONObject(0).getString("kuaidi100"));
    }

    /** Posts the logistics API's push form, without DataSign when it is null. */
    private ResponseEntity<String> push(String requestData, String dataSign) {
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        // RequestType is fixed at 101 for every push, and the form is sent URL-encoded.
        form.add("RequestData", requestData);
        form.add("RequestType", "101");
        // DataSign is left out entirely rather than sent empty, which pushWithoutItsSignIsRefused
        // relies on.
        if (dataSign != null) {
            form.add("DataSign", dataSign);
        }
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        return rest.postForEntity("/express/updateOrderTrace", new HttpEntity<>(form, headers), String.class);
    }

    /** The RequestData of the newest request of this type the logistics API got for a waybill. */
    private static JSONObject kdniao(String requestType, String logistic_code) throws IOException {
        // Scans every recorded request in arrival order and overwrites found on each match, so the
        // last match wins; null when none matches.
        JSONObject found = null;
        for (StandInServer.Request request : StandIns.KDNIAO.received) {
            JSONObject form = request.form();
            // RequestData is parsed for each request before the type check, so every recorded
            // request, of any type, must carry parsable RequestData.
            JSONObject data = JSONObject.parseObject(form.getString("RequestData"));
            if (requestType.equals(form.getString("RequestType")) && logistic_code.equals(data.getString("LogisticCode"))) {
                found = data;
            }
        }
        return found;
    }

    private void shipment(String order_id, String shipper_code, String logistics_code, String logistics_name) {
        // Saves one Logistics document with a single product whose image list holds one relative
        // path built from the waybill code. Two calls for the same order give two separate
        // documents.
        Logistics logistics = new Logistics();
        logistics.setOrder_id(order_id);
        logistics.setShipper_code(shipper_code);
        logistics.setLogistics_code(logistics_code);
        logistics.setLogistics_name(logistics_name);
        JSONObject product = new JSONObject().fluentPut("product_id", "p-" + logistics_code)
                .fluentPut("product_image_url", new JSONArray().fluentAdd(new JSONObject().fluentPut("image_url", "img/" + logistics_code + ".jpg")));
        logistics.setProductList(new JSONArray().fluentAdd(product));
        mongoTemplate.save(logistics);
    }

    private void carrier(String logistics_name, String shipper_code, String kuaidi100) {
        // Inserts the carrier row straight into def_express_company, so the three given fields are
        // all the row holds.
        mongoTemplate.getCollection("def_express_company").insert(new BasicDBObject("logistics_name", logistics_name)
                .append("shipper_code", shipper_code).append("kuaidi100", kuaidi100));
    }
}
