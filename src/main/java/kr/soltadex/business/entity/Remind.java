/*
 * Maps a reminder of def_remind: audit strings, content, a remind_time string, a recurrence object
 * and the vipList array, with the nested values held as fastjson types; Lombok adds accessors and
 * toString outputs JSON.
 */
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
 * A user's reminder.
 */
@Document(collection = "def_remind")
@Data
public class Remind {

    /**
     * Written as the ObjectId's hex text and ignored on JSON input; unlike Order or Vip, no
     * initialiser assigns it.
     */
    @JSONField(serializeUsing = ToStringSerializer.class, deserialize = false)
    private ObjectId _id;
    private String user_id;
    private String is_active;
    private String creator_id;
    private String created_date;
    private String modifier_id;
    private String modified_date;
    private String content;
    private JSONObject recurrence;
    private String remind_time;
    private JSONArray vipList;

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
