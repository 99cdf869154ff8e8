/*
 * Maps def_material documents: names, descriptions, URLs, a corp code and app id, and three
 * untyped arrays, printed as fastjson JSON.
 */
package kr.soltadex.business.entity.data;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import lombok.Data;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A marketing material (article, images, video).
 */
@Document(collection = "def_material")
@Data
public class Material {

    private String app_id;
    private String article_image_url;
    private String article_url;
    /**
     * articles, image_url and media are untyped fastjson arrays, so their entry layout is not
     * fixed by this class.
     */
    private JSONArray articles;
    private String corp_code;
    private String created_date;
    private JSONArray image_url;
    private String material_all_url;
    private String material_content;
    private String material_des;
    private String material_name;
    private String material_qrcode;
    private String material_type;
    private JSONArray media;

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
