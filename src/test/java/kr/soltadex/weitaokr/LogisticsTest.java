package kr.soltadex.weitaokr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kr.soltadex.business.entity.Logistics;

import org.junit.Test;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import stubs.StandIns;

/**
 * J33: tracking a waybill through the logistics API, and the API's push of new traces.
 */
public class LogisticsTest extends WebTest {

    @Test
    public void queryOrderTraceAnswersTheNewestFirst() throws Exception {
        JSONObject data = new JSONObject();
        data.put("shipper_code", "SF");
        data.put("logistic_code", "SF100200300");
        JSONArray traces = call("/logistics/queryOrderTrace", data).getJSONObject("data").getJSONArray("traces");
        assertEquals(2, traces.size());
        assertTrue(traces.getJSONObject(0).getString("AcceptTime").compareTo(traces.getJSONObject(1).getString("AcceptTime")) >= 0);
        JSONObject sent = StandIns.KDNIAO.receivedOn("/Ebusiness/EbusinessOrderHandle.aspx").get(0).form();
        assertEquals("1002", sent.getString("RequestType"));
        assertTrue(sent.getString("RequestData").contains("SF100200300"));
    }

    @Test
    public void pushedTracesAreStoredOnTheShipment() {
        Logistics logistics = new Logistics();
        logistics.setOrder_id("order-logistics-1");
        logistics.setShipper_code("YTO");
        logistics.setLogistics_code("YT55501");
        mongoTemplate.save(logistics);

        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("RequestData", "{\"Data\":[{\"ShipperCode\":\"YTO\",\"LogisticCode\":\"YT55501\",\"State\":\"3\","
                + "\"Traces\":[{\"AcceptTime\":\"2026-12-01 10:00:00\",\"AcceptStation\":\"signed\"}]}]}");
        form.add("RequestType", "101");
        form.add("DataSign", "x");
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        String answer = rest.postForObject("/express/updateOrderTrace", new HttpEntity<>(form, headers), String.class);
        assertTrue(answer.contains("\"Success\":true"));

        JSONObject stored = new JSONObject(mongoTemplate.getCollection("def_express")
                .findOne(Query.query(Criteria.where("order_id").is("order-logistics-1")).getQueryObject()).toMap());
        assertEquals("3", stored.getString("State"));
        assertEquals("signed", stored.getJSONArray("logistics_info").getJSONObject(0).getString("AcceptStation"));
    }
}
