package kr.soltadex.business.entity.product;

import com.alibaba.fastjson.JSON;
import lombok.Data;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A value of a product spec (e.g. red).
 */
@Document(collection = "def_spec_item")
@Data
public class SpecItem {

    private String name;

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
