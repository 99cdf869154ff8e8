/*
 * Maps def_team_commission_rule documents onto an untyped grades array, printed as fastjson JSON.
 */
package kr.soltadex.business.entity.team;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import lombok.Data;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A team's commission rule with its grades.
 */
@Document(collection = "def_team_commission_rule")
@Data
public class TeamCommissionRule {

    /**
     * Untyped, so the layout of each grade entry is left to the readers.
     */
    private JSONArray grades;

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
