/*
 * Maps def_coupon_type documents; only the ObjectId key is mapped, so the JSON text holds just
 * that id.
 */
package kr.soltadex.business.entity.coupon;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.serializer.ToStringSerializer;
import lombok.Data;
import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A coupon type (the template coupons are issued from).
 */
@Document(collection = "def_coupon_type")
@Data
public class CouponType {

    /**
     * Written as hex text by ToStringSerializer; parsing JSON back does not set it.
     */
    @JSONField(serializeUsing = ToStringSerializer.class, deserialize = false)
    private ObjectId _id;

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
