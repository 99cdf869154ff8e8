/*
 * Maps documents of the Mongo collection def_activity onto three text fields and renders itself as
 * fastjson JSON text.
 */
package kr.soltadex.business.entity.activity;

import com.alibaba.fastjson.JSON;
import lombok.Data;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A sales activity.
 */
@Document(collection = "def_activity")
@Data
public class Activity {

    private String activity_theme;
    private String can_front_refund;
    private String effective_duration;

    @Override
    public String toString() {
        // fastjson reads the Lombok getters, and fields that are null are left out of the text by
        // default.
        return JSON.toJSONString(this);
    }
}
