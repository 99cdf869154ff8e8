/*
 * Exposes WeChat account operations as HTTP POST endpoints under /wx. Each endpoint takes a JSON
 * DataRequest envelope and returns the DataResponse built by WxService. The controller has no
 * logic or state of its own: every handler passes the request object unchanged to one service
 * method and returns that method's result. Any checking of the envelope fields therefore happens
 * outside this class. Some routes share one service method, so their behaviour can only be
 * separated by changing the calls here. The Swagger annotations document the routes and sample
 * bodies and play no part in handling requests.
 */
package kr.soltadex.weitaokr.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.weitaokr.service.WxService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * The tags value groups every handler below under one wxService heading in Swagger UI. The value
 * and description strings are display text only.
 */
@Api(value ="微信绑定",description = "个人微信服务",tags = "wxService")
@RestController
@RefreshScope
@RequestMapping("/wx")
public class WxController {

    private static final Logger log = LogManager.getLogger(WxController.class);

    @Autowired
    WxService wxService;

    /**
     * Each notes string uses <br> tags and escaped quotes so Swagger UI shows the sample envelope
     * one field per line. The data object holds the call-specific fields, here only user_id.
     */
    @ApiOperation(value = "微信绑定",notes = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"13800000000\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}")
    @RequestMapping(value = "/binding", method = RequestMethod.POST)
    public DataResponse binding(@RequestBody DataRequest dataRequest){
        // /binding calls the same wxService.login as /login, so a binding request follows the
        // login flow exactly. Giving binding its own behaviour means changing this call.
        return wxService.login(dataRequest);
    }

    @ApiOperation(value = "微信登入",notes = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"13800000000\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}")
    @RequestMapping(value = "/login", method = RequestMethod.POST)
    public DataResponse login(@RequestBody DataRequest dataRequest){
        // Returns whatever login builds, including failure responses. The controller does no
        // status mapping, so the HTTP status stays 200 unless the service throws.
        return wxService.login(dataRequest);
    }

    @ApiOperation(value = "微信登入验证",notes = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"13800000000\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}")
    @RequestMapping(value = "/checkLogin", method = RequestMethod.POST)
    public DataResponse checkLogin(@RequestBody DataRequest dataRequest){
        // Maps the camel-case route to the snake-case service method check_login. @RequestBody is
        // required by default, so Spring rejects a request with no body before this line runs.
        return wxService.check_login(dataRequest);
    }

    @ApiOperation(value = "Web验证",notes = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"13800000000\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}")
    @RequestMapping(value = "/checkStatus", method = RequestMethod.POST)
    public DataResponse checkWebLogin(@RequestBody DataRequest dataRequest){
        // The route /checkStatus, the handler name checkWebLogin and the service method
        // check_web_login all differ. Clients only see the route, so renaming the handler does not
        // affect callers.
        return wxService.check_web_login(dataRequest);
    }

    /**
     * This sample body adds wx_id next to user_id. How wx_id is used is decided in the service.
     */
    @ApiOperation(value = "getFriend",notes = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"13800000000\",\"wx_id\":\"13800000000\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}")
    @RequestMapping(value = "/getFriend", method = RequestMethod.POST)
    public DataResponse getFriend(@RequestBody DataRequest dataRequest){
        // The envelope is passed through as received. Which of user_id or wx_id is read, and what
        // happens when one is absent, is up to getFriend.
        return wxService.getFriend(dataRequest);
    }

    @ApiOperation(value = "获取微信好友",notes = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"13800000000\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}")
    @RequestMapping(value = "/getFriends", method = RequestMethod.POST)
    public DataResponse getFriends(@RequestBody DataRequest dataRequest){
        // Same envelope shape as getFriend, but the sample carries only user_id.
        return wxService.getFriends(dataRequest);
    }

    @ApiOperation(value = "获取群列表",notes = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"13800000000\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}")
    @RequestMapping(value = "/getGroups", method = RequestMethod.POST)
    public DataResponse getGroups(@RequestBody DataRequest dataRequest){
        // Forwards to getGroups, which builds the response for the user named in data.
        return wxService.getGroups(dataRequest);
    }

    /**
     * The annotation text matches the one on getGroupMemberList below, so Swagger UI shows two
     * operations with the same title.
     */
    @ApiOperation(value = "获取群人员",notes = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"13800000000\",\"wx_id\":\"13800000000\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}")
    @RequestMapping(value = "/getGroupMembers", method = RequestMethod.POST)
    public DataResponse getGroupMembers(@RequestBody DataRequest dataRequest){
        // Both /getGroupMembers and /getGroupMemberList call getGroupsMemberList, so they return
        // the same result for the same body. Removing either mapping breaks clients that use that
        // route.
        return wxService.getGroupsMemberList(dataRequest);
    }

    @ApiOperation(value = "获取群人员",notes = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"13800000000\",\"wx_id\":\"13800000000\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}")
    @RequestMapping(value = "/getGroupMemberList", method = RequestMethod.POST)
    public DataResponse getGroupMemberList(@RequestBody DataRequest dataRequest){
        // Second route to getGroupsMemberList. Any change in data keys must suit callers of both
        // routes.
        return wxService.getGroupsMemberList(dataRequest);
    }

    /**
     * This sample names the target friend_wx_id rather than wx_id. Key names differ between
     * endpoints, so each sample follows the key its own service method reads.
     */
    @ApiOperation(value = "添加好友",notes = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"13800000000\",\"friend_wx_id\":\"fs1r\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}")
    @RequestMapping(value = "/addFriend", method = RequestMethod.POST)
    public DataResponse addFriend(@RequestBody DataRequest dataRequest){
        // Passes the envelope, including friend_wx_id, to addFriend unchanged.
        return wxService.addFriend(dataRequest);
    }

    @ApiOperation(value = "获取二维码",notes = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"13800000000\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}")
    @RequestMapping(value = "/genQrcode", method = RequestMethod.POST)
    public DataResponse genQrcode(@RequestBody DataRequest dataRequest){
        // Forwards to genQrcode. The response content depends entirely on the service.
        return wxService.genQrcode(dataRequest);
    }

    /**
     * The "get all contacts" sample and the "get single contact" sample below both carry only
     * user_id.
     */
    @ApiOperation(value = "获取所有联系人",notes = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"13800000000\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}")
    @RequestMapping(value = "/getContactList", method = RequestMethod.POST)
    public DataResponse getContactList(@RequestBody DataRequest dataRequest){
        // Forwards to getContactList.
        return wxService.getContactList(dataRequest);
    }

    @ApiOperation(value = "获取单个联系人",notes = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"13800000000\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}")
    @RequestMapping(value = "/getContact", method = RequestMethod.POST)
    public DataResponse getContact(@RequestBody DataRequest dataRequest){
        // Forwards to getContact. Any key that picks the single contact is read by the service
        // from data.
        return wxService.getContact(dataRequest);
    }

    @ApiOperation(value = "获取状态",notes = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"13800000000\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}")
    @RequestMapping(value = "/getState", method = RequestMethod.POST)
    public DataResponse getState(@RequestBody DataRequest dataRequest){
        // Forwards to getState for the user in data.
        return wxService.getState(dataRequest);
    }

    @ApiOperation(value = "获取用户联系人标签的接口",notes = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"13800000000\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}")
    @RequestMapping(value = "/getContactLabelList", method = RequestMethod.POST)
    public DataResponse getContactLabelList(@RequestBody DataRequest dataRequest){
        // Forwards to getContactLabelList, whose annotation describes fetching the user's contact
        // labels.
        return wxService.getContactLabelList(dataRequest);
    }
    @ApiOperation(value = "群删除联系人",notes = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"13800000000\",\"group_id\":\"werwr@chatroom\",\"wx_id\":\"ewrqqr\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}")
    @RequestMapping(value = "/delGroupMember", method = RequestMethod.POST)
    public DataResponse delGroupMember(@RequestBody DataRequest dataRequest){
        // Passes group_id and wx_id through unchanged to delGroupMember.
        return wxService.delGroupMember(dataRequest);
    }

    @ApiOperation(value = "群添加联系人",notes = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"13800000000\",\"group_id\":\"werwr@chatroom\",\"wx_id\":\"ewrqqr\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}")
    @RequestMapping(value = "/addGroupMember", method = RequestMethod.POST)
    public DataResponse addGroupMember(@RequestBody DataRequest dataRequest){
        // Mirror of delGroupMember with the same data keys, routed to addGroupMember.
        return wxService.addGroupMember(dataRequest);
    }

    /**
     * The sample sends page_size and page_num as strings, with page_num "0" for the first page.
     * Parsing and range handling happen in the service.
     */
    @ApiOperation(value = "微信登入记录",notes = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"13800000000\",\"page_size\":\"10\",\"page_num\":\"0\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}")
    @RequestMapping(value = "/wxLoginLog", method = RequestMethod.POST)
    public DataResponse wx_login_log(@RequestBody DataRequest dataRequest){
        // The route /wxLoginLog maps to the snake-case handler and service method wx_login_log.
        return wxService.wx_login_log(dataRequest);
    }

    @PostMapping("/logout")
    @ApiOperation(value = "微信注销",notes = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"13800000000\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}")
    public DataResponse loginOut(@RequestBody DataRequest dataRequest){
        // The handler is named loginOut but calls userLogout. Only the route /logout is visible to
        // clients.
        return wxService.userLogout(dataRequest);
    }

    @PostMapping("/reLogin")
    @ApiOperation(value = "微信重登",notes = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"13800000000\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}")
    public DataResponse reLogin(@RequestBody DataRequest dataRequest){
        // Forwards to reLogin with the same user_id-only envelope as login.
        return wxService.reLogin(dataRequest);
    }

    @PostMapping("/resumeOnline")
    @ApiOperation(value = "resumeOnline",notes = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"13800000000\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}")
    public DataResponse resumeOnline(@RequestBody DataRequest dataRequest){
        // Forwards to resumeOnline, whose Swagger title is the method name itself.
        return wxService.resumeOnline(dataRequest);
    }

    /**
     * The snsUploadImg, snsPublishPicture, snsRemove, getOnlineUsers and getUserQrcode samples all
     * reuse the group-member body with group_id and wx_id.
     */
    @ApiOperation(value = "上传朋友圈图片",notes = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"13800000000\",\"group_id\":\"werwr@chatroom\",\"wx_id\":\"ewrqqr\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}")
    @RequestMapping(value = "/snsUploadImg", method = RequestMethod.POST)
    public DataResponse snsUploadImg(@RequestBody DataRequest dataRequest){
        // Passes the envelope to snsUploadImg. Any image content travels inside data, since the
        // endpoint accepts only a JSON body.
        return wxService.snsUploadImg(dataRequest);
    }

    @ApiOperation(value = "发布朋友圈",notes = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"13800000000\",\"group_id\":\"werwr@chatroom\",\"wx_id\":\"ewrqqr\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}")
    @RequestMapping(value = "/snsPublishPicture", method = RequestMethod.POST)
    public DataResponse snsPublishPicture(@RequestBody DataRequest dataRequest){
        // The route /snsPublishPicture calls publishPicture, so the route name and the service
        // name differ.
        return wxService.publishPicture(dataRequest);
    }

    @ApiOperation(value = "删除朋友圈",notes = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"13800000000\",\"group_id\":\"werwr@chatroom\",\"wx_id\":\"ewrqqr\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}")
    @RequestMapping(value = "/snsRemove", method = RequestMethod.POST)
    public DataResponse snsRemove(@RequestBody DataRequest dataRequest){
        // Forwards to snsRemove, whose annotation describes deleting a Moments post.
        return wxService.snsRemove(dataRequest);
    }

    @ApiOperation(value = "获取在线用户",notes = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"13800000000\",\"group_id\":\"werwr@chatroom\",\"wx_id\":\"ewrqqr\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}")
    @RequestMapping(value = "/getOnlineUsers", method = RequestMethod.POST)
    public DataResponse getOnlineUsers(@RequestBody DataRequest dataRequest){
        // Forwards to getOnlineUsers. The route still expects a full envelope even though its
        // sample data names a single user.
        return wxService.getOnlineUsers(dataRequest);
    }

    @ApiOperation(value = "获取用户二维码",notes = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"13800000000\",\"group_id\":\"werwr@chatroom\",\"wx_id\":\"ewrqqr\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}")
    @RequestMapping(value = "/getUserQrcode", method = RequestMethod.POST)
    public DataResponse getUserQrcode(@RequestBody DataRequest dataRequest){
        // Forwards to getUserQrcode, which is separate from genQrcode above. The two routes reach
        // different service methods.
        return wxService.getUserQrcode(dataRequest);
    }
}
