package kr.soltadex.business.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.serializer.ToStringSerializer;
import lombok.Data;
import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A user's reminder note about vips, scheduled as a queue item.
 */
@Document(collection = "def_memorandum")
@Data
public class Memorandum {

    @JSONField(serializeUsing = ToStringSerializer.class, deserialize = false)
    private ObjectId _id;
    private String user_id;
    private String is_active;
    private String creator_id;
    private String created_date;
    private String modifier_id;
    private String modified_date;
    private String class_name;
    private String content;
    private JSONArray images;
    private JSONObject recurrence;
    private String remind_time;
    /** A new reminder is not done ("-1"), as the reminder queries and digests read it. */
    private String status = "-1";
    private String team_id;
    private JSONArray vipList;

    /**
     * The _id as text; serialised as "data_id", which the vip reminder list returns as "id".
     */
    public String getData_id() {
        return _id == null ? null : _id.toString();
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
