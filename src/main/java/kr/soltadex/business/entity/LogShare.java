/*
 * Records one share event in log_share as flat strings, holding the ids of the sharer, the shared
 * product or material and the corp; Lombok supplies accessors and toString returns fastjson's
 * JSON.
 */
package kr.soltadex.business.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.serializer.ToStringSerializer;
import lombok.Data;
import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * One share of a product or material by a user.
 */
@Document(collection = "log_share")
@Data
public class LogShare {

    /**
     * Written out as the ObjectId's hex text; JSON input never fills it.
     */
    @JSONField(serializeUsing = ToStringSerializer.class, deserialize = false)
    private ObjectId _id;
    private String brand_name;
    private String corp_code;
    private String created_time;
    private String creator;
    private String log_share_id;
    private String material_id;
    private String product_id;
    private String type;
    private String user_id;

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
