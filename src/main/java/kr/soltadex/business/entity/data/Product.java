/*
 * Maps def_product documents: names, ids, price, stock and image URLs of a corp's product, printed
 * as fastjson JSON.
 */
package kr.soltadex.business.entity.data;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import lombok.Data;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A product of a corp.
 */
@Document(collection = "def_product")
@Data
public class Product {

    private String brand_name;
    private String can_mini_show;
    private String corp_code;
    private String is_group;
    /**
     * Boxed Integer and Double fields stay null when the key is missing, unlike primitive fields.
     */
    private Integer on_sale;
    private String product_id;
    private String product_name;
    private String product_offline_id;
    private Double product_price;
    private JSONArray product_url;
    private Integer qty;
    /**
     * stock_num is text here, while ProductStock keeps a field of the same name as an int.
     */
    private String stock_num;
    private String user_id;

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
