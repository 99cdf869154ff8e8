package kr.soltadex.business.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.serializer.ToStringSerializer;
import lombok.Data;
import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * An order of a vip.
 */
@Document(collection = "def_order")
@Data
public class Order {

    /** Given when the order is built: callers read order_id (the same id as text) before the order is stored. */
    @JSONField(serializeUsing = ToStringSerializer.class, deserialize = false)
    private ObjectId _id = new ObjectId();
    private String user_id;
    private String is_active;
    private String creator_id;
    private String created_date;
    private String modifier_id;
    private String modified_date;
    private Double activity_discount_amount;
    private String activity_id;
    private JSONArray activity_ids;
    private String activity_join_record_id;
    private JSONArray activityRuleInfo;
    private String corp_code;
    private JSONArray coupon_id_array;
    private Double discount_amount;
    private String exclusive_user;
    private String expired_time;
    private JSONObject express_info;
    private String is_birthday_discount;
    private String is_online_pay;
    private String living_id;
    private String living_start;
    private String living_theme;
    private JSONArray logisticsList;
    private String mini_appid;
    private Double order_amount;
    private Double order_amount_pay;
    private Double order_freight;
    private String order_id = _id.toString();
    private String order_no;
    private int order_num;
    private String order_pay_status;
    private Double order_price;
    private JSONObject order_reback_time;
    private String order_remark;
    private String order_source;
    /** A new order is not shipped yet ("0"); the create methods leave it to this default. */
    private String order_status = "0";
    private String order_time;
    private String order_url;
    private JSONObject order_vip;
    private String out_order_sn;
    private String pay_date;
    private JSONObject pay_info;
    /** Unpaid ("0") and "common" unless a create method sets them, as the v2, v3 and v4 creates default them. */
    private String pay_status = "0";
    private JSONArray productList;
    private JSONObject recurrence;
    private JSONArray recurrenceList;
    private String remind_id;
    private String share_guide;
    private String share_open_id;
    private String shipStatus;
    private String source;
    private String store_id;
    private String trade_type;
    private String type = "common";
    private String u_uin;
    private String user_grade_id;

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
