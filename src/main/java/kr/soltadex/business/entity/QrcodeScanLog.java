/*
 * Logs a QR code scan in log_qrcode_scan with the scanner's open_id and app_id, the team and user,
 * and the code's param object as nested JSON; toString serialises it.
 */
package kr.soltadex.business.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import lombok.Data;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * One scan of a product or material QR code.
 */
@Document(collection = "log_qrcode_scan")
@Data
public class QrcodeScanLog {

    private String app_id;
    private String created_time;
    private String open_id;
    private JSONObject param;
    private String team_id;
    private String type;
    private String user_id;

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
