/*
 * Keeps one vip operation row in def_log_vip_operation, with its ids and two time values all held
 * as plain strings; toString renders the object as JSON.
 */
package kr.soltadex.business.entity;

import com.alibaba.fastjson.JSON;
import lombok.Data;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * One logged operation (behaviour) of a vip.
 */
@Document(collection = "def_log_vip_operation")
@Data
public class LogVipOperation {

    private String log_id;
    private String vip_id;
    private String user_id;
    private String created_time;
    private String operate_time;

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
