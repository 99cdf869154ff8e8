/*
 * Maps def_vip_grade documents onto their ObjectId key only, printed as fastjson JSON.
 */
package kr.soltadex.business.entity.vip;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.serializer.ToStringSerializer;
import lombok.Data;
import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A vip grade (membership level).
 */
@Document(collection = "def_vip_grade")
@Data
public class VipGrade {

    /**
     * Written as hex text by ToStringSerializer; parsing JSON back leaves _id unset.
     */
    @JSONField(serializeUsing = ToStringSerializer.class, deserialize = false)
    private ObjectId _id;

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
