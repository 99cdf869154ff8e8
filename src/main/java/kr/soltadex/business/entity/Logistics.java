/*
 * Stores one shipment in def_express, carrying both the courier's shipper_code and its kuaidi100
 * code next to the tracking number; Lombok generates accessors and toString prints JSON.
 */
package kr.soltadex.business.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import lombok.Data;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * One shipment of an order (courier, tracking number, shipped products).
 */
@Document(collection = "def_express")
@Data
public class Logistics {

    /**
     * Boxed Double, so a shipment without a freight figure keeps null.
     */
    private Double freight;
    private String is_logistics;
    private String is_one;
    private String is_postage;
    private String kuaidi100;
    private String logistics_code;
    private String logistics_name;
    private String order_id;
    private JSONArray productList;
    private String shipper_code;
    private String store_code;

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
