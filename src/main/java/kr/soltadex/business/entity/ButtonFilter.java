package kr.soltadex.business.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import lombok.Data;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Per-corp switches for the app's buttons (button_filter holds the flags).
 */
@Document(collection = "def_button_filter")
@Data
public class ButtonFilter {

    private JSONObject button_filter;

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
