package kr.soltadex.weitaokr.network;

import com.alibaba.fastjson.JSONObject;

import java.util.UUID;

import kr.soltadex.common.util.HttpClient;
import kr.soltadex.common.util.MD5Util;
import kr.soltadex.common.util.spring.SpringUtils;
import kr.soltadex.starter.model.DataRequest;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.core.env.Environment;

/**
 * Outbound JSON calls to the personal-WeChat bot server (network.wx.host, port per call), the JNBY brand API
 * (network.jnby.url), the SMS gateway (network.sms.url) and this service itself (network.self.url).
 * Each method POSTs a JSON body and returns the answer's text; the settings are read at call time.
 */
public class NetWorkCommon {
    private static final Logger log = LogManager.getLogger(NetWorkCommon.class);

    /** Calls the bot server listening on the given port. */
    public static String commonwx(JSONObject param, String path, String port) throws Exception {
        return post("http://" + setting("network.wx.host") + ":" + port + path, param.toJSONString());
    }

    /** Calls a signed endpoint of this service, param being the request's data. */
    public static String common(JSONObject param, String path) throws Exception {
        String accessKey = setting("spring.application.name");
        String timestamp = String.valueOf(System.currentTimeMillis());
        DataRequest request = new DataRequest().setId(UUID.randomUUID().toString()).setAccess_key(accessKey)
                .setTimestamp(timestamp).setData(param)
                .setSign(MD5Util.getMD5Str32(accessKey + "YOUR_SIGN_SECRET" + timestamp).toUpperCase());
        return post(setting("network.self.url") + path, request.toString());
    }

    public static String JnbyGoodQuery(String skuNo) throws Exception {
        JSONObject param = new JSONObject();
        param.put("skuNo", skuNo);
        return jnby("/goods/query", param);
    }

    public static String JnbyOrderCreate(JSONObject param) throws Exception {
        return jnby("/order/create", param);
    }

    /** Forwards {hash, apiUrl, apiParam} to the brand's open API named by apiUrl. */
    public static String JnbyDm(JSONObject param) throws Exception {
        return jnby("/dm", param);
    }

    public static String JnbyVipQuery(String openId) throws Exception {
        JSONObject param = new JSONObject();
        param.put("openId", openId);
        return jnby("/vip/query", param);
    }

    public static String JnbygetQrCode(JSONObject param) throws Exception {
        return jnby("/qrcode", param);
    }

    public static String JnbygetXcxQrCodeStreamV2(JSONObject param) throws Exception {
        return jnby("/qrcode/stream", param);
    }

    public static String SendSmsv2(String phone, String text) throws Exception {
        return SendSmsv4(phone, text, null);
    }

    /** Sends a text message; the gateway answers {result:"0"} when it is sent. */
    public static String SendSmsv4(String phone, String text, String corpCode) throws Exception {
        JSONObject param = new JSONObject();
        param.put("phone", phone);
        param.put("text", text);
        param.put("corpCode", corpCode);
        return post(setting("network.sms.url") + "/sms/send", param.toJSONString());
    }

    private static String jnby(String path, JSONObject param) throws Exception {
        return post(setting("network.jnby.url") + path, param.toJSONString());
    }

    private static String setting(String key) {
        return SpringUtils.getBean(Environment.class).getProperty(key);
    }

    private static String post(String url, String json) throws Exception {
        log.info("post " + url + " " + json);
        Request request = new Request.Builder().url(url).post(RequestBody.create(HttpClient.JSON, json)).build();
        try (Response response = new HttpClient().post(request)) {
            return response.body().string();
        }
    }
}
