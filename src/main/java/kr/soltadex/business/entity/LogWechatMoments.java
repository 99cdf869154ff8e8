/*
 * Logs a material's posting in log_wechat_moments, with the posted content kept as a free-form
 * JSON object and every other field as a string; toString serialises it through fastjson.
 */
package kr.soltadex.business.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import lombok.Data;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A log of a material posted to WeChat moments.
 */
@Document(collection = "log_wechat_moments")
@Data
public class LogWechatMoments {

    private JSONObject content;
    private String created_time;
    private String creator;
    private String material_id;
    private String material_type;
    private String status;
    private String user_id;

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
