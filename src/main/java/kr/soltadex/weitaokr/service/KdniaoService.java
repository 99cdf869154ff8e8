/*
 * Declares two operations, query and search, that map a DataRequest to a DataResponse, next to
 * order-trace methods that work on plain strings and fastjson values instead of request wrappers.
 */
package kr.soltadex.weitaokr.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

public interface KdniaoService {

    DataResponse query(DataRequest request);
    DataResponse search(DataRequest request);

    /**
     * Returns a boolean rather than a DataResponse, so callers see only success or failure.
     */
    boolean subOrderTraces(String corp, String phone, String shipperCode);
    JSONObject queryOrderTracesFromKdniao(String order_code, String corp, String phone);
    boolean updateOrderTraces(JSONObject orderTraces);
    JSONArray queryOrderTraces(String order_code, String corp);
    /** Kdniao's DataSign of the given RequestData, as sent and as pushed. */
    String dataSign(String requestData);

}
