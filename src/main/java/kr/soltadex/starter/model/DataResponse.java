/*
 * Carries the response envelope with chained Lombok setters and renders it through fastjson,
 * either as a JSONObject tree or as JSON text.
 */
package kr.soltadex.starter.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Response envelope: {"status","code","msg","id","data":{...}}.
 */
@Data
@Accessors(chain = true)
public class DataResponse implements Serializable {
    private Status status;
    private String code;
    private String msg;
    private String id;
    private JSONObject data;

    public JSONObject toJSONObject() {
        // The cast holds because fastjson turns a bean into a JSONObject.
        return (JSONObject) JSON.toJSON(this);
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
