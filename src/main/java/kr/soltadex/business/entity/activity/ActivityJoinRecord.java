/*
 * Maps def_activity_join_record documents: a buyer list, a people limit and text status fields,
 * printed as fastjson JSON.
 */
package kr.soltadex.business.entity.activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import lombok.Data;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A group-buy record of an activity and its buyers.
 */
@Document(collection = "def_activity_join_record")
@Data
public class ActivityJoinRecord {

    /**
     * Kept as an untyped fastjson array, so each reader picks its own keys from the entries.
     */
    private JSONArray buyers;
    private String lock_vipid;
    /**
     * A primitive int, so a document without this key reads as 0, not null.
     */
    private int people_limit;
    private String status;

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
