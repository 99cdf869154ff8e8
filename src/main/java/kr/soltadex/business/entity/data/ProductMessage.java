/*
 * Maps def_message_product documents linking a product id to a vip id, with a recommend time and
 * audit fields.
 */
package kr.soltadex.business.entity.data;

import com.alibaba.fastjson.JSON;
import lombok.Data;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A product recommended to a vip.
 */
@Document(collection = "def_message_product")
@Data
public class ProductMessage {

    /**
     * The same creator, modifier and date text fields as MaterialGroup, with is_active kept as
     * text.
     */
    private String user_id;
    private String is_active;
    private String creator_id;
    private String created_date;
    private String modifier_id;
    private String modified_date;
    private String product_id;
    private String recommend_time;
    private String vip_id;

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
