package kr.soltadex.business.entity.data;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import lombok.Data;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A team's product with its own stock per sku.
 */
@Document(collection = "def_team_product")
@Data
public class TeamProduct {

    private JSONArray team_stock_list;

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
