/*
 * Maps def_sku_flow documents: one stock change of a sku with its source, type and the stock left.
 */
package kr.soltadex.business.entity.stock;

import com.alibaba.fastjson.JSON;
import lombok.Data;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A stock change of a sku.
 */
@Document(collection = "def_sku_flow")
@Data
public class SkuFlow {

    private String corp_code;
    private String created_date;
    private String creator_id;
    /**
     * left_stock is a primitive and reads as 0 when missing, while stock_num is boxed and stays
     * null.
     */
    private int left_stock;
    private String sku_id;
    private String source;
    private Integer stock_num;
    private String type;

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
