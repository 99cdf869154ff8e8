/*
 * Maps a vip group of def_vip_group: audit strings, name, type, u_uin and vip_group_id, with level
 * held as an int; Lombok adds accessors and toString prints JSON.
 */
package kr.soltadex.business.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.serializer.ToStringSerializer;
import lombok.Data;
import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A user's group of vips.
 */
@Document(collection = "def_vip_group")
@Data
public class VipGroup {

    /**
     * Emitted as hex text and skipped on JSON input; no code here links it to vip_group_id.
     */
    @JSONField(serializeUsing = ToStringSerializer.class, deserialize = false)
    private ObjectId _id;
    private String user_id;
    private String is_active;
    private String creator_id;
    private String created_date;
    private String modifier_id;
    private String modified_date;
    /**
     * Primitive int, so a missing level reads as 0.
     */
    private int level;
    private String type;
    private String u_uin;
    private String vip_group_id;
    private String vip_group_name;

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
