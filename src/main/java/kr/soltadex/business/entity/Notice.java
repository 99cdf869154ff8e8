/*
 * Keeps a notice in def_notice with its title, content and url, and holds user_condition and
 * userList as raw JSON arrays; toString gives fastjson's JSON.
 */
package kr.soltadex.business.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import lombok.Data;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A notice pushed to the users that match its conditions.
 */
@Document(collection = "def_notice")
@Data
public class Notice {

    private String content;
    private String title;
    private String url;
    private JSONArray user_condition;
    private String user_id;
    private JSONArray userList;

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
