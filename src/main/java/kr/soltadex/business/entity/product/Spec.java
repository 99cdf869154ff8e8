/*
 * Maps def_spec documents onto a single name field, printed as fastjson JSON.
 */
package kr.soltadex.business.entity.product;

import com.alibaba.fastjson.JSON;
import lombok.Data;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A product spec (e.g. colour).
 */
@Document(collection = "def_spec")
@Data
public class Spec {

    private String name;

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
