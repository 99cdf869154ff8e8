package kr.soltadex.business.entity;

import com.alibaba.fastjson.JSON;
import lombok.Data;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A corp (brand) with its WeChat official account and mini program.
 */
@Document(collection = "def_corp")
@Data
public class Corp {

    private String app_id;
    private String corp_code;
    private String hash;
    private String mini_appid;
    private String mini_cover;

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
