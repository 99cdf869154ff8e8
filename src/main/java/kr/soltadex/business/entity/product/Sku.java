/*
 * Maps def_sku documents: an ObjectId key, code, outer id, price and an untyped spec array,
 * printed as fastjson JSON.
 */
package kr.soltadex.business.entity.product;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.serializer.ToStringSerializer;
import lombok.Data;
import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A sku (spec combination) of a product.
 */
@Document(collection = "def_sku")
@Data
public class Sku {

    /**
     * Written as hex text; parsing JSON back leaves _id unset.
     */
    @JSONField(serializeUsing = ToStringSerializer.class, deserialize = false)
    private ObjectId _id;
    private String code;
    private String is_active;
    private String outter_id;
    /**
     * A boxed Double, so a missing price stays null.
     */
    private Double price;
    private JSONArray spec_array;

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
