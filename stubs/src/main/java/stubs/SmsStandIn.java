package stubs;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the SMS gateway (network.sms.url) that NetWorkCommon.SendSmsv2/SendSmsv4 post to: it keeps each
 * message sent ({phone, text, corpCode}) and answers {result:"0"}, or {result:"1"} when phone or text is missing.
 */
public class SmsStandIn extends StandInServer {

    public final List<JSONObject> sent = new CopyOnWriteArrayList<>();

    @Override
    protected byte[] answer(Request request) {
        if (!"/sms/send".equals(request.path)) {
            return null;
        }
        JSONObject message = request.json();
        if (message.getString("phone") == null || message.getString("text") == null) {
            return text(new JSONObject().fluentPut("result", "1").fluentPut("msg", "phone and text are required"));
        }
        sent.add(message);
        return text(new JSONObject().fluentPut("result", "0").fluentPut("msg", "sent to " + message.getString("phone")));
    }
}
