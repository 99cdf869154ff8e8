package kr.soltadex.business.entity.message;

import com.alibaba.fastjson.JSON;
import lombok.Data;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * One chat message between a user and a vip.
 */
@Document(collection = "vip_message_content")
@Data
public class VipMessageContent {

    private String user_id;
    private String vip_id;
    private String is_read;

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
