/*
 * Declares five operations on fastjson JSONObject input. dispose and getMpCode return a
 * JSONObject, while the other three return a DataResponse.
 */
package kr.soltadex.weitaokr.service;

import com.alibaba.fastjson.JSONObject;

import kr.soltadex.starter.model.DataResponse;

public interface WechatOpenAuthorizer {

	JSONObject dispose(JSONObject json);

	DataResponse noticeUser(JSONObject json);

    DataResponse noticeUserV2(JSONObject json);

	DataResponse checkFansExist(JSONObject json);

	JSONObject getMpCode(JSONObject json);


}
