/*
 * Holds the signed request envelope and builds it from an HTTP body with fastjson.
 * getRequestPayload never returns null, and the request it returns always has a non-null
 * JSONObject in data, so callers can read from data without null checks.
 */
package kr.soltadex.starter.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import lombok.Data;
import lombok.experimental.Accessors;

import org.springframework.util.StreamUtils;

/**
 * Request envelope: {"id","method","sign","source","timestamp","access_key","data":{...}}.
 */
@Data
@Accessors(chain = true)
public class DataRequest implements Serializable {
    private String id;
    private String method;
    private String sign;
    private String source;
    private String timestamp;
    private String access_key;
    private JSONObject data;

    /**
     * Parses the (re-readable) body of the request; an unreadable or empty body gives an empty request.
     */
    public static DataRequest getRequestPayload(HttpServletRequest request) {
        DataRequest dataRequest = null;
        try {
            String body = StreamUtils.copyToString(request.getInputStream(), StandardCharsets.UTF_8);
            // A blank body makes fastjson return null, which is handled below. Malformed JSON
            // raises fastjson's unchecked JSONException, and that exception passes out of this
            // method.
            dataRequest = JSON.parseObject(body, DataRequest.class);
        } catch (IOException e) {
            dataRequest = null;
        }
        if (dataRequest == null) {
            dataRequest = new DataRequest();
        }
        if (dataRequest.getData() == null) {
            dataRequest.setData(new JSONObject());
        }
        return dataRequest;
    }

    @Override
    public String toString() {
        // fastjson writes the Lombok getters and leaves out null fields by default, so an unset
        // sign or source does not appear in the text.
        return JSON.toJSONString(this);
    }
}
