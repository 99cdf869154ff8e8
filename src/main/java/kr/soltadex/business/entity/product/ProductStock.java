/*
 * Maps def_product_stock documents: one stock movement for a product and sku, with order, payment
 * and audit fields, printed as fastjson JSON.
 */
package kr.soltadex.business.entity.product;

import com.alibaba.fastjson.JSON;
import lombok.Data;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A stock movement of a product sku (manual set or order).
 */
@Document(collection = "def_product_stock")
@Data
public class ProductStock {

    private String is_active;
    private String creator_id;
    private String created_date;
    private String modifier_id;
    private String modified_date;
    private String corp_code;
    private String is_online_pay;
    private String order_no;
    private String pay_status;
    private String product_id;
    private String sku_id;
    /**
     * A primitive int, so a document without stock_num reads as 0.
     */
    private int stock_num;
    private String team_relation_id;
    /**
     * trade_type and type are both free text, and this class does not restrict their values.
     */
    private String trade_type;
    private String type;

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
