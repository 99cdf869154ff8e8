/*
 * Maps def_coupon documents: an ObjectId key, a coupon type id, begin and end date text and a
 * status, printed as fastjson JSON.
 */
package kr.soltadex.business.entity.coupon;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.serializer.ToStringSerializer;
import lombok.Data;
import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A coupon held by a vip.
 */
@Document(collection = "def_coupon")
@Data
public class Coupon {

    /**
     * ToStringSerializer writes the ObjectId as its hex text, and deserialize = false means
     * parsing that JSON back into a Coupon leaves _id unset.
     */
    @JSONField(serializeUsing = ToStringSerializer.class, deserialize = false)
    private ObjectId _id;
    private String begin_date;
    private String coupon_type_id;
    private String end_date;
    private String status;

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
