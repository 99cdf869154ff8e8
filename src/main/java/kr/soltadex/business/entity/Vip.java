package kr.soltadex.business.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.serializer.ToStringSerializer;
import lombok.Data;
import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A vip (customer contact or group chat) of a user.
 */
@Document(collection = "def_vip")
@Data
public class Vip {

    @JSONField(serializeUsing = ToStringSerializer.class, deserialize = false)
    private ObjectId _id = new ObjectId();
    private String user_id;
    private String is_active;
    private String creator_id;
    private String created_date;
    private String modifier_id;
    private String modified_date;
    private JSONArray address_list;
    private String age;
    private String bing_nick_name;
    private String birthday;
    private String chat_user_id;
    private String corp_code;
    private String head_img;
    private String is_friends;
    private String is_group_vip;
    private String member_count;
    private JSONArray members;
    private String mini_openid;
    private String nick_name;
    private JSONArray open_id;
    private String remark_name;
    private String team_id;
    private String u_uin;
    private String vip_grade_id;
    /**
     * The _id as text, stored with the vip: callers find a vip by it and hand it on as the vip's id.
     */
    private String vip_id = _id.toString();
    private String vip_name;
    private String vip_phone;
    private String vip_py_initial;
    private String vip_sex;
    /** A new vip is in no group yet: callers add to and read this list without a null check. */
    private JSONArray vipGroups = new JSONArray();
    private JSONArray vipLabels;
    private String way;
    private String wx_id;

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
