/*
 * Maps a user of def_user: identity, role and store strings, the bound WeChat fields, auth_users
 * as an array, and two payment settings as nested JSON objects; toString emits the whole object as
 * JSON.
 */
package kr.soltadex.business.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import lombok.Data;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A platform user (shop assistant) with the WeChat account bound to it.
 */
@Document(collection = "def_user")
@Data
public class User {

    private JSONArray auth_users;
    private String corp_code;
    private String email;
    private String head_img;
    private String nick_name;
    private String phone;
    private String port;
    private String pwd;
    private String role_type;
    private String store_id;
    private String store_user_id;
    private String uin;
    private String user_id;
    private String user_name;
    private String wx_id;
    private String wx_login_time;
    private String qrcode;
    /**
     * Payment settings stay untyped JSONObjects, so their keys are whatever the stored document
     * holds.
     */
    private JSONObject wechat_payment;
    private JSONObject alipay_payment;

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
