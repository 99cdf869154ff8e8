/*
 * Stores one record of log_mp_code: a mini-program code's url and type, with its param object kept
 * as nested JSON, plus share and read fields; Lombok adds accessors and toString emits JSON.
 */
package kr.soltadex.business.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.serializer.ToStringSerializer;
import lombok.Data;
import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A generated mini-program code and the parameters it stands for.
 */
@Document(collection = "log_mp_code")
@Data
public class LogMpCode {

    /**
     * Serialised as the ObjectId's hex text and ignored when JSON is parsed.
     */
    @JSONField(serializeUsing = ToStringSerializer.class, deserialize = false)
    private ObjectId _id;
    private String created_time;
    private String ids;
    private String is_read;
    private JSONObject param;
    private String share_open_id;
    private String type;
    private String url;

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
