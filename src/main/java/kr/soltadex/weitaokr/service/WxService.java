/*
 * Declares account, contact, group, label and sns operations, each taking a DataRequest and
 * returning a DataResponse. The one exception is acceptMessage, which takes a fastjson JSONObject
 * and returns a String.
 */
package kr.soltadex.weitaokr.service;

import com.alibaba.fastjson.JSONObject;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

public interface WxService {

    public DataResponse add(DataRequest request);

	public DataResponse mod(DataRequest request);

    public DataResponse reLogin(DataRequest request);

    public DataResponse del(DataRequest request);

    public DataResponse query(DataRequest request);

    public DataResponse queryList(DataRequest request);

    /**
     * wx_login_log uses snake case, as do check_login and check_web_login below, so references
     * must match these exact names.
     */
    public DataResponse wx_login_log(DataRequest request);

    //根据uid获取token 再根据token进行登录
    public DataResponse login(DataRequest request);
    //长时间检测登录状态-划分登录状态
    public DataResponse check_login(DataRequest request);
    //web登录状态的检测
    public DataResponse check_web_login(DataRequest request);
    /**
     * The friend and group calls follow. getGroups and getGroupsMemberList are distinct methods,
     * and so are getGroupMembers, addGroupMembers, addGroupMember and delGroupMember; their names
     * differ by as little as one letter, so check the exact name when wiring a call.
     */
    public DataResponse getFriends(DataRequest request);

    public DataResponse getFriend(DataRequest request);

    public DataResponse getGroups(DataRequest request);

    public DataResponse getGroupMembers(DataRequest request);

    public DataResponse addGroupMembers(DataRequest request);

    public DataResponse addFriend(DataRequest request);

    public DataResponse genQrcode(DataRequest request);

    public DataResponse getState(DataRequest request);

    public DataResponse getContact(DataRequest request);

    public DataResponse getContactList(DataRequest request);

    /**
     * Shares its signature with getContactList, so callers pick the version only by name.
     */
    public DataResponse getContactListV2(DataRequest request);

    public DataResponse resumeOnline(DataRequest request);

    public DataResponse getContactLabelList(DataRequest request);

    public DataResponse addGroupMember(DataRequest request);

    public DataResponse delGroupMember(DataRequest request);

    public DataResponse getGroupsMemberList(DataRequest request);

    public DataResponse userLogout(DataRequest request);

    public DataResponse addContactLabel(DataRequest request);
    public DataResponse removeContactLabel(DataRequest request);
    public DataResponse setContactLabel(DataRequest request);
    public DataResponse snsUploadImg(DataRequest request);
    public DataResponse publishPicture(DataRequest request);
    public DataResponse snsRemove(DataRequest request);
    public DataResponse getOnlineUsers(DataRequest request);
    public DataResponse getUserQrcode(DataRequest request);
    /**
     * This is the only method that takes a JSONObject and returns a plain String, so its result is
     * not wrapped in a DataResponse like the others.
     */
    public String acceptMessage(JSONObject param);

}
