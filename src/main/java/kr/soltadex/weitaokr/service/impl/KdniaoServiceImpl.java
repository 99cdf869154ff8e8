package kr.soltadex.weitaokr.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Pattern;

import kr.soltadex.business.entity.Express;
import kr.soltadex.business.entity.Logistics;
import kr.soltadex.common.util.HttpClient;
import kr.soltadex.common.util.MD5Util;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import kr.soltadex.weitaokr.service.KdniaoService;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

/**
 * Waybill tracking through the Kdniao logistics API (1002 instant query, 1008 push subscription), the push
 * callback that stores State and traces on the def_express shipments, and the carrier list (Express).
 * Callers pass (shipperCode, logisticCode[, orderCode]) whatever the interface's parameter names say.
 */
@Service
public class KdniaoServiceImpl implements KdniaoService {
    private static final Logger log = LogManager.getLogger(KdniaoServiceImpl.class);

    @Autowired
    MongoTemplate mongoTemplate;

    @Value("${kdniao.url}")
    String url;
    @Value("${kdniao.ebusiness-id}")
    String eBusinessId;
    @Value("${kdniao.app-key}")
    String appKey;

    private final HttpClient httpClient = new HttpClient();

    /** Carriers, page_num (from 0) by page_size. */
    @Override
    public DataResponse query(DataRequest request) {
        JSONObject data = request.getData();
        int page_num = data.getIntValue("page_num");
        int page_size = data.getIntValue("page_size");
        return carriers(new BasicDBObject(), page_num * page_size, page_size);
    }

    /** Carriers whose logistics_name contains the given text. */
    @Override
    public DataResponse search(DataRequest request) {
        String logistics_name = request.getData().getString("logistics_name");
        BasicDBObject query = new BasicDBObject("logistics_name",
                new BasicDBObject("$regex", Pattern.quote(logistics_name)).append("$options", "i"));
        return carriers(query, 0, 0);
    }

    private DataResponse carriers(BasicDBObject query, int skip, int limit) {
        DBCursor dbCur = mongoTemplate.getCollection(mongoTemplate.getCollectionName(Express.class))
                .find(query).skip(skip).limit(limit);
        JSONArray list = new JSONArray();
        while (dbCur.hasNext()) {
            DBObject object = dbCur.next();
            Map<String, Object> map = object.toMap();
            map.put("id", map.remove("_id").toString());
            list.add(map);
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("message", list);
        return new DataResponse().setStatus(Status.SUCCESS).setData(jsonObject).setCode("0");
    }

    /** Subscribes the waybill to Kdniao's push (1008); true when Kdniao accepts. */
    @Override
    public boolean subOrderTraces(String shipperCode, String logisticCode, String orderCode) {
        JSONObject requestData = new JSONObject();
        requestData.put("ShipperCode", shipperCode);
        requestData.put("LogisticCode", logisticCode);
        requestData.put("OrderCode", orderCode);
        return post("1008", requestData).getBooleanValue("Success");
    }

    /** Kdniao's answer to an instant query (1002); empty when the call fails. */
    @Override
    public JSONObject queryOrderTracesFromKdniao(String shipperCode, String logisticCode, String orderCode) {
        JSONObject requestData = new JSONObject();
        requestData.put("OrderCode", orderCode);
        requestData.put("ShipperCode", shipperCode);
        requestData.put("LogisticCode", logisticCode);
        return post("1002", requestData);
    }

    /** Stores State and Traces (as logistics_info) of each pushed waybill on its def_express shipments. */
    @Override
    public boolean updateOrderTraces(JSONObject orderTraces) {
        JSONArray list = orderTraces.getJSONArray("Data");
        for (int i = 0; i < list.size(); i++) {
            JSONObject trace = list.getJSONObject(i);
            Query query = new Query(Criteria.where("logistics_code").is(trace.getString("LogisticCode"))
                    .and("shipper_code").is(trace.getString("ShipperCode")));
            Update update = new Update().set("State", trace.getString("State"))
                    .set("logistics_info", trace.getJSONArray("Traces"));
            log.info("--logistics push--" + query + " " + mongoTemplate.updateMulti(query, update, Logistics.class));
        }
        return true;
    }

    /** The waybill's traces {AcceptTime, AcceptStation}; empty when there are none or the call fails. */
    @Override
    public JSONArray queryOrderTraces(String shipperCode, String logisticCode) {
        JSONArray traces = queryOrderTracesFromKdniao(shipperCode, logisticCode, "").getJSONArray("Traces");
        return traces == null ? new JSONArray() : traces;
    }

    /** Base64 of the md5 of the data and the app key. */
    @Override
    public String dataSign(String requestData) {
        return Base64.getEncoder().encodeToString(MD5Util.getMD5Str32(requestData + appKey).getBytes(StandardCharsets.UTF_8));
    }

    /** Posts Kdniao's signed form; the parsed answer, or an empty object when the call fails. */
    private JSONObject post(String requestType, JSONObject requestData) {
        String json = requestData.toJSONString();
        // FormBody URL-encodes RequestData and DataSign.
        FormBody body = new FormBody.Builder()
                .add("RequestData", json)
                .add("EBusinessID", eBusinessId)
                .add("RequestType", requestType)
                .add("DataSign", dataSign(json))
                .add("DataType", "2")
                .build();
        try (Response response = httpClient.post(new Request.Builder().url(url).post(body).build())) {
            String answer = response.body().string();
            log.info("--kdniao " + requestType + "--" + json + " " + answer);
            JSONObject result = JSONObject.parseObject(answer);
            return result == null ? new JSONObject() : result;
        } catch (Exception e) {
            log.error("kdniao " + requestType + " " + json + " error:" + e.getLocalizedMessage(), e);
            return new JSONObject();
        }
    }
}
