/*
 * Records a user's agreement in def_user_agreement with audit strings, the agree_time and the
 * phone; it declares no _id field, and toString returns fastjson's JSON text.
 */
package kr.soltadex.business.entity;

import com.alibaba.fastjson.JSON;
import lombok.Data;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A user's acceptance of the user agreement.
 */
@Document(collection = "def_user_agreement")
@Data
public class UserAgreement {

    private String user_id;
    private String is_active;
    private String creator_id;
    private String created_date;
    private String modifier_id;
    private String modified_date;
    private String agree_time;
    private String phone;

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
