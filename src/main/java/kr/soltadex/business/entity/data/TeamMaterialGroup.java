/*
 * Maps def_team_material_group documents: a team's folder with its own name, level, material array
 * and count, printed as fastjson JSON.
 */
package kr.soltadex.business.entity.data;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.serializer.ToStringSerializer;
import lombok.Data;
import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A team's copy of a corp material folder.
 */
@Document(collection = "def_team_material_group")
@Data
public class TeamMaterialGroup {

    /**
     * Written as hex text; parsing JSON back leaves _id unset.
     */
    @JSONField(serializeUsing = ToStringSerializer.class, deserialize = false)
    private ObjectId _id;
    private String create_id;
    private String create_time;
    private String is_active;
    /**
     * level is text here, while MaterialGroup keeps it as an int.
     */
    private String level;
    /**
     * The count is stored on its own, and this class does not derive it from materials.
     */
    private int material_count;
    private JSONArray materials;
    private String modified_time;
    private String modifier_id;
    private String name;
    private String team_id;

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
