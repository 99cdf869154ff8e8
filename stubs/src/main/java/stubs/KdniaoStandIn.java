package stubs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Kdniao logistics API (setting kdniao.url): the form post RequestData/EBusinessID/RequestType/
 * DataSign/DataType. RequestType 1008 (subscribe) keeps the waybill with the time it was subscribed; 1002
 * (instant query) answers State "2" (in transit) with two traces built from the waybill: accepted at the time the
 * waybill was first seen (subscribed or queried), in transit now. DataSign is not checked.
 */
public class KdniaoStandIn extends StandInServer {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** ShipperCode/LogisticCode to the time the waybill was first seen. */
    public final Map<String, String> waybills = new ConcurrentHashMap<>();

    @Override
    protected byte[] answer(Request request) throws Exception {
        JSONObject form = request.form();
        JSONObject data = JSONObject.parseObject(form.getString("RequestData"));
        String shipperCode = data.getString("ShipperCode");
        String logisticCode = data.getString("LogisticCode");
        String now = LocalDateTime.now().format(TIME);
        String since = waybills.computeIfAbsent(shipperCode + "/" + logisticCode, k -> now);
        JSONObject answer = new JSONObject();
        answer.put("EBusinessID", form.getString("EBusinessID"));
        answer.put("Success", true);
        switch (form.getString("RequestType")) {
            case "1008":
                answer.put("UpdateTime", now);
                return text(answer);
            case "1002":
                JSONArray traces = new JSONArray();
                traces.add(trace(since, shipperCode + " accepted waybill " + logisticCode));
                traces.add(trace(now, "waybill " + logisticCode + " in transit"));
                answer.put("ShipperCode", shipperCode);
                answer.put("LogisticCode", logisticCode);
                answer.put("State", "2");
                answer.put("Traces", traces);
                return text(answer);
            default:
                return null;
        }
    }

    private static JSONObject trace(String time, String station) {
        JSONObject trace = new JSONObject();
        trace.put("AcceptTime", time);
        trace.put("AcceptStation", station);
        return trace;
    }
}
