package kr.soltadex.business.entity;

import com.alibaba.fastjson.JSON;
import lombok.Data;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A courier company: maps logistics_name/shipper_code to its kuaidi100 code.
 */
@Document(collection = "def_express_company")
@Data
public class Express {

    private String kuaidi100;

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
