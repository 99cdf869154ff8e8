/*
 * Maps def_team documents onto an ObjectId key and a store id, printed as fastjson JSON.
 */
package kr.soltadex.business.entity.team;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.serializer.ToStringSerializer;
import lombok.Data;
import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A team (store staff group).
 */
@Document(collection = "def_team")
@Data
public class Team {

    /**
     * Written as hex text by ToStringSerializer; parsing JSON back leaves _id unset.
     */
    @JSONField(serializeUsing = ToStringSerializer.class, deserialize = false)
    private ObjectId _id;
    private String store_id;

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
