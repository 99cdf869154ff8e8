/*
 * Maps a refund request document of def_apply_refund to a Lombok data class, whose toString prints
 * the whole object as JSON through fastjson.
 */
package kr.soltadex.business.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.serializer.ToStringSerializer;
import lombok.Data;
import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A customer's refund or return request on an order.
 */
@Document(collection = "def_apply_refund")
@Data
public class ApplyRefund {

    /**
     * fastjson writes the ObjectId as its hex string and skips it when reading JSON, so parsed
     * input never sets the id.
     */
    @JSONField(serializeUsing = ToStringSerializer.class, deserialize = false)
    private ObjectId _id;
    private String user_id;
    private String is_active;
    private String creator_id;
    private String created_date;
    private String modifier_id;
    private String modified_date;
    private String corp_code;
    private String description;
    private String order_id;
    /**
     * Boxed Double, so an absent amount stays null rather than 0.0.
     */
    private Double refund_amount;
    private String refund_kind;
    private String refund_logistics_title;
    private String refund_logistics_url;
    private JSONArray refund_product;
    private String status;
    private String team_id;
    private String type;

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
