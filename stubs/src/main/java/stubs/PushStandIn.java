package stubs;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the app push gateway (setting push.url): PushServiceImpl POSTs each push's data {alias, user_id,
 * title, content, sound?, extra} as JSON to /&lt;kind&gt;. It keeps every push (with its kind and number) and answers
 * {"code":"0","msg":"ok","push_id":n}, or code "-1" when the push names no target (neither alias nor user_id).
 */
public class PushStandIn extends StandInServer {

    private static final List<String> KINDS = Arrays.asList("notificationPush", "xingePushNotice", "xingePushMessage",
            "messagePush", "notificationAliPush", "messageAliPush", "message", "notification", "notificationToApp");

    /** The pushes accepted, oldest first: the data sent plus "kind" and "push_id". */
    public final List<JSONObject> pushes = new CopyOnWriteArrayList<>();

    @Override
    protected synchronized byte[] answer(Request request) {
        String kind = request.path.substring(1);
        if (!KINDS.contains(kind)) {
            return null;
        }
        JSONObject push = request.json();
        JSONObject answer = new JSONObject();
        if (isBlank(push.getString("alias")) && isBlank(push.getString("user_id"))) {
            answer.put("code", "-1");
            answer.put("msg", kind + ": no alias or user_id");
            return text(answer);
        }
        push.put("kind", kind);
        push.put("push_id", pushes.size() + 1);
        pushes.add(push);
        answer.put("code", "0");
        answer.put("msg", "ok");
        answer.put("push_id", push.get("push_id"));
        return text(answer);
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
