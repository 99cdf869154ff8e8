/*
 * Holds a phone number, its code and a time, all as strings, in def_captcha; Lombok adds
 * accessors, and toString gives fastjson's JSON text.
 */
package kr.soltadex.business.entity;

import com.alibaba.fastjson.JSON;
import lombok.Data;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A verification code sent to a phone number.
 */
@Document(collection = "def_captcha")
@Data
public class Captcha {

    private String phone;
    private String time;
    private String valid_code;

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
