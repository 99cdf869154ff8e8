/*
 * Declares three operations that take a DataRequest and two that take a raw fastjson JSONObject,
 * all returning a DataResponse.
 */
package kr.soltadex.weitaokr.service;

import com.alibaba.fastjson.JSONObject;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

public interface UserService {

    DataResponse syncContacts(DataRequest request);
    DataResponse userLogSave(DataRequest request);
    DataResponse userPaymentAccount(DataRequest request);
    DataResponse storeQueryList(JSONObject json);
    DataResponse applyRefundOperate(JSONObject json);


}
