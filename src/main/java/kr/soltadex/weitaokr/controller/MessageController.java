/*
 * Serves the /message HTTP endpoints for chat between sales users and members. Most handlers take
 * a DataRequest envelope and pass it unchanged to the V1 MessageService, so request checks and
 * storage for those calls live in the service. The mini-program endpoint checks the WeChat
 * signature first. On GET it echoes echostr back, and on POST it reads the raw body and query
 * string through getParam and forwards the combined object on to /message/miniChatToUserV2.
 * remarkName copies remark names from the def_user and def_vip Mongo collections into Redis.
 */
package kr.soltadex.weitaokr.controller;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.XML;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import kr.soltadex.starter.util.redis.RedisClient;
import kr.soltadex.weitaokr.network.NetWorkCommon;
import kr.soltadex.weitaokr.service.MessageService;
import kr.soltadex.weitaokr.service.WxService;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * The class is in refresh scope, so Spring Cloud rebuilds the bean when configuration is refreshed
 * and picks up a new weixin.mini.token value without a restart.
 */
@Api(value = "会话管理",description = "会话管理",tags = "message")
@RestController
@RefreshScope
@RequestMapping("/message")
public class MessageController {

    private static final Logger log = LogManager.getLogger(MessageController.class);

    /**
     * Bound to the bean named messageServiceImplV1; every DataRequest endpoint below, V2 paths
     * included, calls this one instance.
     */
    @Qualifier("messageServiceImplV1")
    @Autowired
    MessageService messageService;

    @Autowired
    MongoTemplate mongoTemplate;

    @Autowired
    RedisClient redisClient;

    @Autowired
    WxService wxService;

    /**
     * Shared secret used only by the signature check in miniChatToUser; it must match the token
     * configured on the WeChat side or every callback gets 403.
     */
    @Value("${weixin.mini.token}")
    String miniToken;

    @ApiOperation(value = "发送用户",
            notes = "测试参数<br>" +
                    "{ \n<br>" +
                    "\"access_key\": \"string\", \n<br>" +
                    "\"data\": " +
                    "{\"wx_id\":\"接收者微信id\"," +
                    "\"nick_name\":\"张三\"," +
                    "\"head_img\":\"图片地址\"," +
                    "\"message_content\":\"内容\"," +
                    "\"message_type\":\"text\"," +
                    "\"message_date\":\"2017-10-11 12:12:22\"," +
                    "\"id\":\"发送者微信id\"},\n<br>" +
                    "\"id\": \"string\", \n<br>" +
                    "\"method\": \"string\", \n<br>" +
                    "\"sign\": \"string\", \n<br>" +
                    "\"source\": \"WHALE\", \n<br>" +
                    "\"timestamp\": \"string\" \n<br>" +
                    "}")
    @RequestMapping(value = "/chatToUser", method = RequestMethod.POST)
    public DataResponse pushToUser(@RequestBody DataRequest dataRequest) {
        // No check of access_key, sign or timestamp is done in this controller; the whole envelope
        // goes to the service and its DataResponse is returned as is.
        return messageService.chatToUser(dataRequest);
    }

    @ApiOperation(value = "发送用户",
            notes = "测试参数<br>" +
                    "{ \n<br>" +
                    "\"access_key\": \"string\", \n<br>" +
                    "\"data\": " +
                    "{\"wx_id\":\"接收者微信id\"," +
                    "\"nick_name\":\"张三\"," +
                    "\"head_img\":\"图片地址\"," +
                    "\"message_content\":\"内容\"," +
                    "\"message_type\":\"text\"," +
                    "\"message_date\":\"2017-10-11 12:12:22\"," +
                    "\"id\":\"发送者微信id\"},\n<br>" +
                    "\"id\": \"string\", \n<br>" +
                    "\"method\": \"string\", \n<br>" +
                    "\"sign\": \"string\", \n<br>" +
                    "\"source\": \"WHALE\", \n<br>" +
                    "\"timestamp\": \"string\" \n<br>" +
                    "}")
    @RequestMapping(value = "/miniChatToUser", method = {RequestMethod.GET,RequestMethod.POST})
    public void miniChatToUser(HttpServletRequest request,HttpServletResponse response) {

        // The mapping allows only GET and POST, so any request that is not GET is treated as a
        // POST message push.
        boolean isGet = request.getMethod().toLowerCase().equals("get");
        // WeChat signs each call with sha1 of the sorted token, timestamp and nonce.
        String[] signed = {miniToken, String.valueOf(request.getParameter("timestamp")), String.valueOf(request.getParameter("nonce"))};
        // Sorting makes the joined string independent of which value is token, timestamp or nonce.
        // For example, token "b", timestamp "c" and nonce "a" join to "abc" before hashing. A
        // missing timestamp or nonce enters the array as the text "null" through String.valueOf.
        Arrays.sort(signed);
        // The hex digest is compared with the signature query parameter. If signature is absent,
        // equals(null) is false and the request is refused. This check runs before either branch,
        // so a GET verification with a bad signature never reaches the echo.
        if (!DigestUtils.sha1Hex(String.join("", signed)).equals(request.getParameter("signature"))) {
            // Returns with an empty 403 body; nothing is logged and nothing is forwarded.
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        if(isGet){
            // server URL verification: echo back echostr
            String signature = request.getParameter("signature");
            String timestamp = request.getParameter("timestamp");
            String nonce = request.getParameter("nonce");
            String echostr = request.getParameter("echostr");
            // Logs the four values run together with no separator, only as a trace of the
            // verification call.
            log.info(signature+timestamp+nonce+echostr);
            PrintWriter out = null;
            try {
                response.setContentType("text/plain;charset=UTF-8");
                // The echo is sent as plain UTF-8 text with nosniff, so the browser does not guess
                // a different content type from the echoed value.
                response.setHeader("X-Content-Type-Options", "nosniff");
                out = response.getWriter();
                out.print(echostr);
                out.flush();
            } catch (IOException e) {
                // A failure to get or write the response writer is only printed; the status stays
                // at its default, and the finally block still closes the writer if one was
                // obtained.
                e.printStackTrace();
            }finally {
                if (out != null) {
                    out.close();
                }
            }
        }else {
            try {
                // The request encoding is set before getParam reads the body, so getParam decodes
                // it as UTF-8 rather than falling back to iso8859-1.
                request.setCharacterEncoding("UTF-8");
                response.setCharacterEncoding("UTF-8");
                JSONObject object = getParam(request);
                // The parsed body and query parameters are handed to NetWorkCommon together with
                // the path of miniChatToUserV2 in this controller. The returned string is only
                // logged and does not affect the reply.
                String result = NetWorkCommon.common(object,"/message/miniChatToUserV2");
                log.info("----"+result);
                PrintWriter out = response.getWriter();
                // The caller always gets the literal SUCCESS once forwarding returns without
                // throwing, whatever the result string holds.
                out.print("SUCCESS");
                out.close();
            } catch (Exception ex) {
                log.error("微信帐号接口配置失败！", ex);
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                ex.printStackTrace();
            }
        }
    }

    @ApiOperation(value = "发送会员",
            notes = "测试参数<br>" +
                    "{ \n<br>" +
                    "\"access_key\": \"string\", \n<br>" +
                    "\"data\": " +
                    "{\"user_id\":\"111\"," +
                    "\"nick_name\":\"张三\"," +
                    "\"head_img\":\"二维码素材地址\"," +
                    "\"message_content\":\"二维码素材地址\"," +
                    "\"message_type\":\"Text、Picture、Sharing\"," +
                    "\"message_date\":\"2017-10-11 12:12:22\"," +
                    "\"vip_id\":\"01001\"},\n<br>" +
                    "\"id\": \"string\", \n<br>" +
                    "\"method\": \"string\", \n<br>" +
                    "\"sign\": \"string\", \n<br>" +
                    "\"source\": \"WHALE\", \n<br>" +
                    "\"timestamp\": \"string\" \n<br>" +
                    "}")
    @RequestMapping(value = "/miniChatToUserV2", method = RequestMethod.POST)
    public String miniChatToUserV2(@RequestBody DataRequest dataRequest) {
        // Only the data part of the envelope reaches WxService; access_key, sign and the other
        // envelope fields are dropped here.
        JSONObject object = dataRequest.getData();
        // The String returned by acceptMessage is written as the response body, unlike the
        // DataResponse used by the other endpoints.
        return wxService.acceptMessage(object);
    }


    @ApiOperation(value = "发送会员",
            notes = "测试参数<br>" +
                    "{ \n<br>" +
                    "\"access_key\": \"string\", \n<br>" +
                    "\"data\": " +
                    "{\"user_id\":\"111\"," +
                    "\"nick_name\":\"张三\"," +
                    "\"head_img\":\"二维码素材地址\"," +
                    "\"message_content\":\"二维码素材地址\"," +
                    "\"message_type\":\"Text、Picture、Sharing\"," +
                    "\"message_date\":\"2017-10-11 12:12:22\"," +
                    "\"vip_id\":\"01001\"},\n<br>" +
                    "\"id\": \"string\", \n<br>" +
                    "\"method\": \"string\", \n<br>" +
                    "\"sign\": \"string\", \n<br>" +
                    "\"source\": \"WHALE\", \n<br>" +
                    "\"timestamp\": \"string\" \n<br>" +
                    "}")
    @RequestMapping(value = "/chatToVip", method = RequestMethod.POST)
    public DataResponse pushToVip(@RequestBody DataRequest dataRequest) {
        // Forwards the whole envelope to the V1 service's chatToVip.
        return messageService.chatToVip(dataRequest);
    }

    @ApiOperation(value = "发送会员",
            notes = "测试参数<br>" +
                    "{ \n<br>" +
                    "\"access_key\": \"string\", \n<br>" +
                    "\"data\": " +
                    "{\"user_id\":\"111\"," +
                    "\"nick_name\":\"张三\"," +
                    "\"head_img\":\"二维码素材地址\"," +
                    "\"message_content\":\"二维码素材地址\"," +
                    "\"message_type\":\"Text、Picture、Sharing\"," +
                    "\"message_date\":\"2017-10-11 12:12:22\"," +
                    "\"vip_id\":\"01001\"},\n<br>" +
                    "\"id\": \"string\", \n<br>" +
                    "\"method\": \"string\", \n<br>" +
                    "\"sign\": \"string\", \n<br>" +
                    "\"source\": \"WHALE\", \n<br>" +
                    "\"timestamp\": \"string\" \n<br>" +
                    "}")
    @RequestMapping(value = "/chatToVipV2", method = RequestMethod.POST)
    public DataResponse chatToVipV2(@RequestBody DataRequest dataRequest) {
        // Same envelope and documented fields as chatToVip, but it is routed to the service's
        // chatToVipV2 method.
        return messageService.chatToVipV2(dataRequest);
    }

    @ApiOperation(value = "聊天内容",
            notes = "测试参数<br>" +
                    "{ \n<br>" +
                    "\"access_key\": \"string\", \n<br>" +
                    "\"data\": " +
                    "{\"vip_id\":\"111\"," +
                    "\"user_id\":\"张三\"," +
                    "\"page_size\":\"10\"," +
                    "\"page_num\":\"0\"},\n<br>" +
                    "\"id\": \"string\", \n<br>" +
                    "\"method\": \"string\", \n<br>" +
                    "\"sign\": \"string\", \n<br>" +
                    "\"source\": \"WHALE\", \n<br>" +
                    "\"timestamp\": \"string\" \n<br>" +
                    "}" )
    @RequestMapping(value = "/chatMessage", method = RequestMethod.POST)
    public DataResponse chatMessage(@RequestBody DataRequest dataRequest) {
        // Paging values page_size and page_num travel inside data as strings; this controller
        // neither parses nor checks them.
        return messageService.chatMessage(dataRequest);
    }


    @ApiOperation(value = "聊天内容",
            notes = "测试参数<br>" +
                    "{ \n<br>" +
                    "\"access_key\": \"string\", \n<br>" +
                    "\"data\": " +
                    "{\"vip_id\":\"111\"," +
                    "\"user_id\":\"张三\"," +
                    "\"page_size\":\"10\"," +
                    "\"page_num\":\"0\"},\n<br>" +
                    "\"id\": \"string\", \n<br>" +
                    "\"method\": \"string\", \n<br>" +
                    "\"sign\": \"string\", \n<br>" +
                    "\"source\": \"WHALE\", \n<br>" +
                    "\"timestamp\": \"string\" \n<br>" +
                    "}" )
    @RequestMapping(value = "/chatMessageV2", method = RequestMethod.POST)
    public DataResponse chatMessageV2(@RequestBody DataRequest dataRequest) {
        // Same request shape as chatMessage, handled by the service's chatMessageV2.
        return messageService.chatMessageV2(dataRequest);
    }


    @ApiOperation(value = "删除聊天内容",
            notes = "测试参数<br>" +
                    "{ \n<br>" +
                    "\"access_key\": \"string\", \n<br>" +
                    "\"data\": {\n" +
                    "\"message_id\":\"0\"},\n<br>" +
                    "\"id\": \"string\", \n<br>" +
                    "\"method\": \"string\", \n<br>" +
                    "\"sign\": \"string\", \n<br>" +
                    "\"source\": \"WHALE\", \n<br>" +
                    "\"timestamp\": \"string\" \n<br>" +
                    "}" )
    @RequestMapping(value = "/removeChatMessage", method = RequestMethod.POST)
    public DataResponse removeChatMessage(@RequestBody DataRequest dataRequest) {
        // The message_id in data is passed through without being checked here.
        return messageService.removeChatMessage(dataRequest);
    }

    @ApiOperation(value = "聊天列表",
            notes = "测试参数<br>" +
                    "{ \n<br>" +
                    "\"access_key\": \"string\", \n<br>" +
                    "\"data\": " +
                    "{\"user_id\":\"张三\"," +
                    "\"page_size\":\"10\"," +
                    "\"page_num\":\"0\"},\n<br>" +
                    "\"id\": \"string\", \n<br>" +
                    "\"method\": \"string\", \n<br>" +
                    "\"sign\": \"string\", \n<br>" +
                    "\"source\": \"WHALE\", \n<br>" +
                    "\"timestamp\": \"string\" \n<br>" +
                    "}" )
    @RequestMapping(value = "/chatList", method = RequestMethod.POST)
    public DataResponse chatList(@RequestBody DataRequest dataRequest) {
        // Paging values travel inside data and are read by the service.
        return messageService.chatList(dataRequest);
    }

    @ApiOperation(value = "聊天列表",
            notes = "测试参数<br>" +
                    "{ \n<br>" +
                    "\"access_key\": \"string\", \n<br>" +
                    "\"data\": " +
                    "{\"user_id\":\"张三\"," +
                    "\"page_size\":\"10\"," +
                    "\"page_num\":\"0\"},\n<br>" +
                    "\"id\": \"string\", \n<br>" +
                    "\"method\": \"string\", \n<br>" +
                    "\"sign\": \"string\", \n<br>" +
                    "\"source\": \"WHALE\", \n<br>" +
                    "\"timestamp\": \"string\" \n<br>" +
                    "}" )
    @RequestMapping(value = "/chatListV2", method = RequestMethod.POST)
    public DataResponse chatListV2(@RequestBody DataRequest dataRequest) {
        // Same request shape as chatList, handled by the service's chatListV2.
        return messageService.chatListV2(dataRequest);
    }

    @ApiOperation(value = "聊天历史推送商品",
            notes = "测试参数<br>" +
                    "{ \n<br>" +
                    "\"access_key\": \"string\", \n<br>" +
                    "\"data\": " +
                    "{\"user_id\":\"张三\"," +
                    "\"vip_id\":\"10\"," +
                    "\"page_size\":\"10\"," +
                    "\"page_num\":\"0\"},\n<br>" +
                    "\"id\": \"string\", \n<br>" +
                    "\"method\": \"string\", \n<br>" +
                    "\"sign\": \"string\", \n<br>" +
                    "\"source\": \"WHALE\", \n<br>" +
                    "\"timestamp\": \"string\" \n<br>" +
                    "}" )
    @RequestMapping(value = "/chatProductList", method = RequestMethod.POST)
    public DataResponse chatProductList(@RequestBody DataRequest dataRequest) {
        // Pages the pushed-product history for the user_id and vip_id pair in data, as the
        // operation note documents.
        return messageService.chatProductList(dataRequest);
    }

    @ApiOperation(value = "删除聊天历史商品",
            notes = "测试参数<br>" +
                    "{ \n<br>" +
                    "\"access_key\": \"string\", \n<br>" +
                    "\"data\": " +
                    "{\"user_id\":\"张三\"," +
                    "\"vip_id\":\"10\"," +
                    "\"product_id\":\"0\"},\n<br>" +
                    "\"id\": \"string\", \n<br>" +
                    "\"method\": \"string\", \n<br>" +
                    "\"sign\": \"string\", \n<br>" +
                    "\"source\": \"WHALE\", \n<br>" +
                    "\"timestamp\": \"string\" \n<br>" +
                    "}" )
    @RequestMapping(value = "/removeChatProduct", method = RequestMethod.POST)
    public DataResponse removeChatProductList(@RequestBody DataRequest dataRequest) {
        // The handler is named removeChatProductList, but it maps to /removeChatProduct and calls
        // the service's removeChatProduct.
        return messageService.removeChatProduct(dataRequest);
    }

    @ApiOperation(value = "聊天消息搜索",
            notes = "测试参数<br>" +
                    "{ \n<br>" +
                    "\"access_key\": \"string\", \n<br>" +
                    "\"data\": " +
                    "{\"user_id\":\"张三\"," +
                    "\"vip_id\":\"10\"," +
                    "\"message_content\":\"10\"," +
                    "\"page_size\":\"10\"," +
                    "\"page_num\":\"0\"},\n<br>" +
                    "\"id\": \"string\", \n<br>" +
                    "\"method\": \"string\", \n<br>" +
                    "\"sign\": \"string\", \n<br>" +
                    "\"source\": \"WHALE\", \n<br>" +
                    "\"timestamp\": \"string\" \n<br>" +
                    "}" )
    @RequestMapping(value = "/search", method = RequestMethod.POST)
    public DataResponse searchMessageContent(@RequestBody DataRequest dataRequest) {
        // The search text travels as message_content inside data, next to the paging fields.
        return messageService.searchMessageContent(dataRequest);
    }

    @ApiOperation(value = "删除聊天消息列表",
            notes = "测试参数<br>" +
                    "{ \n<br>" +
                    "\"access_key\": \"string\", \n<br>" +
                    "\"data\": " +
                    "{\"user_id\":\"1231312\"," +
                    "\"vip_id\":\"10\"," +
                    "\"wx_id\":\"fasdf10\"},\n<br>" +
                    "\"id\": \"string\", \n<br>" +
                    "\"method\": \"string\", \n<br>" +
                    "\"sign\": \"string\", \n<br>" +
                    "\"source\": \"WHALE\", \n<br>" +
                    "\"timestamp\": \"string\" \n<br>" +
                    "}" )
    @RequestMapping(value = "/removeChatList", method = RequestMethod.POST)
    public DataResponse removeChatList(@RequestBody DataRequest dataRequest) {
        // The path is /removeChatList, but the call goes to the service's removeChatListItem; data
        // carries user_id, vip_id and wx_id.
        return messageService.removeChatListItem(dataRequest);
    }

    @ApiOperation(value = "已读聊天消息",
            notes = "测试参数<br>" +
                    "{ \n<br>" +
                    "\"access_key\": \"string\", \n<br>" +
                    "\"data\": " +
                    "{\"user_id\":\"张三\"}," +
                    "\n<br>" +
                    "\"id\": \"string\", \n<br>" +
                    "\"method\": \"string\", \n<br>" +
                    "\"sign\": \"string\", \n<br>" +
                    "\"source\": \"WHALE\", \n<br>" +
                    "\"timestamp\": \"string\" \n<br>" +
                    "}" )
    @RequestMapping(value = "/readAllChatList", method = RequestMethod.POST)
    public DataResponse readAllMessage(@RequestBody DataRequest dataRequest) {
        // Only user_id is documented in data for this call.
        return messageService.readAllMessage(dataRequest);
    }

    @ApiOperation(value = "已读聊天消息",
            notes = "测试参数<br>" +
                    "{ \n<br>" +
                    "\"access_key\": \"string\", \n<br>" +
                    "\"data\": " +
                    "{\"user_id\":\"张三\"}," +
                    "\n<br>" +
                    "\"id\": \"string\", \n<br>" +
                    "\"method\": \"string\", \n<br>" +
                    "\"sign\": \"string\", \n<br>" +
                    "\"source\": \"WHALE\", \n<br>" +
                    "\"timestamp\": \"string\" \n<br>" +
                    "}" )
    @RequestMapping(value = "/readAllChatListV2", method = RequestMethod.POST)
    public DataResponse readAllMessageV2(@RequestBody DataRequest dataRequest) {
        // Same request shape as readAllChatList, handled by the service's readAllMessageV2.
        return messageService.readAllMessageV2(dataRequest);
    }

    @ApiOperation(value = "是否存在已读消息",
            notes = "测试参数<br>" +
                    "{ \n<br>" +
                    "\"access_key\": \"string\", \n<br>" +
                    "\"data\": " +
                    "{\"user_id\":\"张三\"}," +
                    "\n<br>" +
                    "\"id\": \"string\", \n<br>" +
                    "\"method\": \"string\", \n<br>" +
                    "\"sign\": \"string\", \n<br>" +
                    "\"source\": \"WHALE\", \n<br>" +
                    "\"timestamp\": \"string\" \n<br>" +
                    "}" )
    @RequestMapping(value = "/isMessageRead", method = RequestMethod.POST)
    public DataResponse isMessageRead(@RequestBody DataRequest dataRequest) {
        // Only user_id is documented in data; the DataResponse comes back from the service
        // unchanged.
        return messageService.isMessageRead(dataRequest);
    }

    @ApiOperation(value = "是否存在已读消息",
            notes = "测试参数<br>" +
                    "{ \n<br>" +
                    "\"access_key\": \"string\", \n<br>" +
                    "\"data\": " +
                    "{\"user_id\":\"张三\"}," +
                    "\n<br>" +
                    "\"id\": \"string\", \n<br>" +
                    "\"method\": \"string\", \n<br>" +
                    "\"sign\": \"string\", \n<br>" +
                    "\"source\": \"WHALE\", \n<br>" +
                    "\"timestamp\": \"string\" \n<br>" +
                    "}" )
    @RequestMapping(value = "/isMessageReadV2", method = RequestMethod.POST)
    public DataResponse isMessageReadV2(@RequestBody DataRequest dataRequest) {
        // Same request shape as isMessageRead, handled by the service's isMessageReadV2.
        return messageService.isMessageReadV2(dataRequest);
    }

    /**
     * Rebuilds Redis remark-name entries by scanning every def_user document; the request body is
     * accepted but none of its fields are read.
     */
    @RequestMapping(value = "/remarkName", method = RequestMethod.POST)
    public DataResponse remarkName(@RequestBody DataRequest dataRequest) {
        DBCollection collection = mongoTemplate.getCollection("def_user");
        DBCollection collection_vip = mongoTemplate.getCollection("def_vip");
        // An empty query object matches every document, so the scan covers the whole def_user
        // collection in one pass.
        DBCursor dbCur = collection.find(new BasicDBObject());
        while (dbCur.hasNext()) {
            DBObject object = dbCur.next();
            // The document is read through a Map of String values, so uin and user_id are taken as
            // strings.
            Map<String, String> map = object.toMap();
            String uin = map.get("uin");
            String user_id = map.get("user_id");
            log.info(uin+user_id);
            // Users with no uin, or only whitespace, are skipped, because the vip lookup and the
            // Redis key both need it.
            if(StringUtils.isBlank(uin)){
                continue;
            }else{
                BasicDBObject basicDBObject = new BasicDBObject();
                // The vip query matches on two fields: user_id equal to the user's user_id, and
                // u_uin equal to the user's uin.
                basicDBObject.put("user_id",user_id);
                basicDBObject.put("u_uin",uin);
                DBCursor dbCur_ = collection_vip.find(basicDBObject);
                // Logs how many vip documents matched, before iterating them.
                log.info(dbCur_.count());
                while (dbCur_.hasNext()) {
                    DBObject object_ = dbCur_.next();
                    Map<String,String> map_ = object_.toMap();

                    String wx_id = map_.get("wx_id");
                    String remark_name = map_.get("remark_name");
                    // Vips without a remark_name field are skipped; an empty string is still
                    // written.
                    if(null != remark_name){
                        // The key joins user_id, uin and wx_id with hyphens. For example, user_id
                        // "u1", uin "123" and wx_id "w9" give the key "u1-123-w9". A later run
                        // writes the same key again, so the newest remark_name wins.
                        redisClient.getValueOps().setValueString(user_id+"-"+uin+"-"+wx_id,remark_name);
                    }
                }
            }
        }
        // Success is returned after the scan, however many users or vips were found or written.
        return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setMsg("设置成功");
    }


    /**
     * Reads the whole request body and query parameters into one JSONObject shaped as
     * {"post_param": {...}, "get_param": {...}}. Both keys are always present, holding empty
     * objects when nothing usable was sent.
     */
    private JSONObject getParam(HttpServletRequest request) {

        String post_str = null;
        InputStream inputStream = null;

        String charset = request.getCharacterEncoding();
        // Falls back to iso8859-1 when the request declares no encoding; miniChatToUser sets UTF-8
        // first, so that path decodes as UTF-8.
        charset = charset == null ? "iso8859-1" : charset;
        try {
            inputStream = request.getInputStream();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            BufferedInputStream bis = null;
            // The body is copied in blocks of up to 2048 bytes until read returns -1. A 5000-byte
            // body, for example, arrives in reads of 2048, 2048 and 904 bytes.
            byte[] buf = new byte[2048];
            bis = new BufferedInputStream(inputStream);
            int len = 0;
            while ((len = bis.read(buf)) != -1) {
                baos.write(buf, 0, len);
            }
            // Closing the servlet input stream means the body cannot be read a second time later
            // in this request.
            inputStream.close();

            // The bytes are decoded only once, after the whole body has been collected, so
            // multi-byte characters split across 2048-byte blocks still decode correctly.
            post_str = baos.toString(charset);
        } catch (IOException e) {
            log.error("error:" + e.getLocalizedMessage(), e);
            // A read failure is logged and rethrown as CommonException with code -1, which ends
            // the caller's try block.
            throw new CommonException("-1", "获取POST参数失败");
        }
        log.info("get_param:" + request.getQueryString());

        JSONObject param = new JSONObject();
        JSONObject post_param = null;
        // Parsing is attempted only when the body passes the common isNotNull check; otherwise
        // post_param stays null and is replaced below.
        if (kr.soltadex.common.util.StringUtils.isNotNull(post_str)) {
            try {
                // A body starting with "<xml", as WeChat XML pushes do, goes through the XML
                // converter; anything else is parsed as JSON.
                if (post_str.startsWith("<xml")) {
                    post_param = XML.toJSONObject(post_str);
                } else {
                    post_param = JSONObject.parseObject(post_str);
                }
            } catch (Exception e) {
                // A parse failure in either format is logged and swallowed, leaving post_param
                // null so the empty-object default applies.
                log.error("xml to jsonobject error:" + e.getLocalizedMessage(), e);
            }
        }

        // The default guarantees callers always find a JSONObject under post_param, even for an
        // empty or malformed body.
        if (post_param == null) {
            post_param = new JSONObject();
        }
        param.put("post_param", post_param);

        JSONObject get_param_info = new JSONObject();
        // These are the request parameters, so the signature, timestamp and nonce checked in
        // miniChatToUser also end up in get_param.
        Map<String, String[]> get_param = request.getParameterMap();
        if (get_param != null && !get_param.isEmpty()) {
            Set<Map.Entry<String, String[]>> entrys = get_param.entrySet();
            for (Map.Entry<String, String[]> entry : entrys) {
                // When the common isNull check flags the value array, the key is still kept, with
                // an empty string as its value.
                if (kr.soltadex.common.util.StringUtils.isNull(entry.getValue())) {
                    get_param_info.put(entry.getKey(), "");
                    continue;
                }
                // Only the first value of a repeated parameter is kept; with a=1&a=2, get_param
                // holds a as "1".
                if (entry.getValue().length > 0) {
                    get_param_info.put(entry.getKey(), entry.getValue()[0]);
                    continue;
                }
                // An empty value array also maps to an empty string, so every parameter name
                // appears in get_param with a String value.
                get_param_info.put(entry.getKey(), "");
            }
        }
        param.put("get_param", get_param_info);

        // The caller owns the returned object. Nothing is cached, and each call builds a new one
        // from the current request.
        return param;
    }
}
