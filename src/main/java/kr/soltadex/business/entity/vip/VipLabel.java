/*
 * Maps def_vip_label documents onto a label_group_id text field, printed as fastjson JSON.
 */
package kr.soltadex.business.entity.vip;

import com.alibaba.fastjson.JSON;
import lombok.Data;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A vip label.
 */
@Document(collection = "def_vip_label")
@Data
public class VipLabel {

    private String label_group_id;

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
