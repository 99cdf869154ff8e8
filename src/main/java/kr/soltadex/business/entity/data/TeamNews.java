package kr.soltadex.business.entity.data;

import com.alibaba.fastjson.JSON;
import lombok.Data;

/**
 * A team news item (order events), only built and serialised, never stored here.
 */
@Data
public class TeamNews {

    private String news_type;
    private String team_id;
    private String user_id;

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
