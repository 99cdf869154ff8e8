/*
 * Holds one store row of def_store, with its id, code, name, address and corp_code as strings;
 * toString prints the object as fastjson JSON.
 */
package kr.soltadex.business.entity;

import com.alibaba.fastjson.JSON;
import lombok.Data;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A store of a corp.
 */
@Document(collection = "def_store")
@Data
public class Store {

    private String store_id;
    private String store_code;
    private String store_name;
    private String store_address;
    private String corp_code;

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
