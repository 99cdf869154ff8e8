/*
 * Maps def_vip_group_label documents onto a label_group_id text field, printed as fastjson JSON.
 */
package kr.soltadex.business.entity.vip;

import com.alibaba.fastjson.JSON;
import lombok.Data;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A group of vip labels.
 */
@Document(collection = "def_vip_group_label")
@Data
public class VipGroupLabel {

    private String label_group_id;

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
