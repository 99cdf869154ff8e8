package kr.soltadex.business.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.serializer.ToStringSerializer;
import lombok.Data;
import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A pending contact-sync task of a user (data holds the request).
 */
@Document(collection = "def_sys_contacts")
@Data
public class SysContact {

    @JSONField(serializeUsing = ToStringSerializer.class, deserialize = false)
    private ObjectId _id = new ObjectId();
    /**
     * The _id as text, stored with the task: the sync job finds the task by it.
     */
    private String sys_contacts_id = _id.toString();
    private String created_date;
    private JSONObject data;
    private String is_active;

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
