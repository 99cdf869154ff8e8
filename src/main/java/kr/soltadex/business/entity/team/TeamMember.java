/*
 * Maps def_team_member documents onto a grade id text field, printed as fastjson JSON.
 */
package kr.soltadex.business.entity.team;

import com.alibaba.fastjson.JSON;
import lombok.Data;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A member of a team.
 */
@Document(collection = "def_team_member")
@Data
public class TeamMember {

    private String grade_id;

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
