/*
 * Maps def_material_group documents with creator and modifier fields, a colour and a level. Its
 * JSON form names the ObjectId "id" as hex text, and parsing that JSON back does not restore it.
 */
package kr.soltadex.business.entity.data;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.serializer.ToStringSerializer;
import lombok.Data;
import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A corp's material folder.
 */
@Document(collection = "def_material_group")
@Data
public class MaterialGroup {

    /**
     * Serialised as "id": readers take the group id from that key.
     */
    @JSONField(name = "id", serializeUsing = ToStringSerializer.class, deserialize = false)
    private ObjectId _id;
    private String user_id;
    private String is_active;
    private String creator_id;
    private String created_date;
    private String modifier_id;
    private String modified_date;
    private String corp_code;
    /**
     * cover_color and level are primitive ints, so both read as 0 when a document lacks the key.
     */
    private int cover_color;
    private int level;
    private String material_group_name;

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
