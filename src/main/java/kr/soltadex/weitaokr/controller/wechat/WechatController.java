/*
 * Exposes HTTP endpoints under /wechat that mostly relay a call to WechatService.getData, using a
 * path built from the incoming route, and then return the reply as a plain string, as a
 * DataResponse, or as a browser redirect. Raw callback endpoints first go through getParam, which
 * reads the body (XML or JSON) and the query parameters into one object keyed post_param and
 * get_param. The three user-authorization callbacks share a sequence: exchange the query through a
 * fans path, read openid from data.message, optionally fetch the profile through getScopeInfo and
 * cache it in Redis, then redirect. On failure they write a JSON body instead of redirecting. The
 * material and fans callbacks also notify the user through WechatOpenAuthorizer on a separate
 * thread, and the material callback records a QrcodeScanLog in MongoDB.
 */
package kr.soltadex.weitaokr.controller.wechat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kr.soltadex.business.common.feignclient.WechatService;
import kr.soltadex.business.entity.QrcodeScanLog;
import kr.soltadex.business.entity.User;
import kr.soltadex.business.entity.data.Material;
import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.common.util.XML;
import kr.soltadex.common.util.spring.SpringUtils;
import kr.soltadex.starter.config.annotation.WebLog;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import kr.soltadex.starter.util.redis.RedisClient;
import kr.soltadex.weitaokr.service.WechatOpenAuthorizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Description: 微信平台管理controller
 */
@Api(value = "微信平台管理", description = "微信公众平台服务", tags = "wechatService")
@RefreshScope
@RestController
@RequestMapping(value = "/wechat")
public class WechatController {
    private static final Logger log = LogManager.getLogger(WechatController.class);

    // swagger 接口说明中的测试参数示例
    private static final String DATA_REQUEST = "测试参数<br>{<br>\"id\": \"string\",<br>\"method\": \"string\",<br>\"sign\": \"string\",<br>\"source\": \"WHALE\",<br>\"timestamp\": \"string\",<br>\"access_key\": \"string\",<br>\"data\": {<br>\"user_id\": \"登陆用户主键\",<br>\"name\": \"团队名称\"<br>}<br>}";

    /**
     * Shared relay for most endpoints: each handler passes a path string starting with /wechat/
     * and a DataRequest. Handlers that inspect the reply treat null the same as a FAILED status;
     * pass-through handlers return whatever comes back, including null.
     */
    @Autowired
    WechatService            wechatService;
    /**
     * Used only to cache a fan's profile JSON under the key wx_ + appid + _ + openid. The shown
     * call passes just the key and the value.
     */
    @Autowired
    RedisClient              redisClient;
    /**
     * Looks up a User by user_id for the store id, and a Material by material_id for scan-log
     * details. It also stores each QrcodeScanLog.
     */
    @Autowired
    MongoTemplate            mongoTemplate;
    /**
     * Used by checkFansExist and by the material callback. fansAuthorizeEvent declares a local of
     * the same name, chosen by bean name, which hides this field inside that method.
     */
    @Autowired
    WechatOpenAuthorizer     wechatOpenAuthorizer;
    @Value("${weixin.server.pay.url}")
    String                   order_pay_url;
    /**
     * Prefixed to order_url to build the order redirect. In the material callback, product_url
     * must start with this value followed by "/".
     */
    @Value("${weixin.server.pay.domain}")
    String                   order_pay_domain;

    /**
     * 开放平台授权事件
     */
    @ResponseBody
    @ApiOperation(value = "开放平台管理", notes = DATA_REQUEST)
    @RequestMapping(value = "/open/authorize", method = RequestMethod.POST)
    public String authorize(HttpServletRequest request, HttpServletResponse response) {
        String real_path = "/wechat/open/authorize";
        // getParam consumes the request body here, so nothing later in this handler can read the
        // body again.
        JSONObject param = getParam(request);
        DataRequest data_request = new DataRequest();
        data_request.setData(param);
        DataResponse data_response = wechatService.getData(real_path, data_request);
        // Both branches return the literal "success", so the caller always receives the same
        // acknowledgement; a failure is only written to the log.
        if (data_response == null || Status.FAILED.equals(data_response.getStatus())) {
            log.error("open authorize error");
            return "success";
        }
        return "success";
    }

    /**
     * 获取预授权码
     */
    @ApiOperation(value = "获取预授权码", notes = DATA_REQUEST)
    @RequestMapping(value = "/open/getAuhtorizeUrl", method = RequestMethod.POST)
    public DataResponse getPrecode(@RequestBody DataRequest request) {
        String real_path = "/wechat/open/getAuhtorizeUrl";
        // The client's DataRequest is forwarded unchanged and the reply is returned as is, which
        // may be null.
        DataResponse response = wechatService.getData(real_path, request);
        return response;
    }

    /**
     * 公众平台事件处理
     */
    @ResponseBody
    @ApiOperation(value = "公众平台事件", notes = DATA_REQUEST)
    @RequestMapping(value = { "/public/event/{appid}",
            "/mp/event/{appid}" }, method = { RequestMethod.POST, RequestMethod.GET })
    public String publicEvent(@PathVariable("appid") String publicAppid, HttpServletRequest request, HttpServletResponse response) {
        // Both /public/event/{appid} and /mp/event/{appid} forward to
        // /wechat/public/event/{appid}, so the account id travels in the forwarded path.
        String real_path = "/wechat/public/event/" + publicAppid;
        JSONObject param = getParam(request);
        DataRequest data_request = new DataRequest();
        data_request.setData(param);
        DataResponse data_response = wechatService.getData(real_path, data_request);
        log.info("data_response:" + (data_response == null ? " is null" : data_response.toJSONObject()));
        // getResult turns data.message into the reply body, falling back to "success" when there
        // is nothing to send.
        return getResult(data_response);
    }

    /**
     * 公众号授权回调事件
     */
    @ResponseBody
    @ApiOperation(value = "公众号授权回调事件", notes = DATA_REQUEST)
    @RequestMapping(value = "/public/authorize/{path}", method = { RequestMethod.GET, RequestMethod.POST })
    public String publicAuthorizeEvent(@PathVariable("path") String path, HttpServletRequest request,
            HttpServletResponse response) {
        String real_path = "/wechat/public/authorize/" + path;
        JSONObject param = getParam(request);
        DataRequest data_request = new DataRequest();
        data_request.setData(param);
        DataResponse data_response = wechatService.getData(real_path, data_request);
        log.info(real_path + " result :" + (data_response == null ? " is null" : data_response.toJSONObject()));
        // Unlike publicEvent, this returns the whole DataResponse serialized as JSON text, or an
        // empty string when the reply is null.
        return data_response == null ? "" : data_response.toJSONObject().toJSONString();
    }

    /**
     * 公众号JS密钥获取
     */
    @ApiOperation(value = "微信JS密钥", notes = DATA_REQUEST)
    @RequestMapping(value = "/public/getJssdk", method = RequestMethod.POST)
    public DataResponse getJssdk(@RequestBody DataRequest request) {
        // Pure pass-through: the request body is forwarded and the reply is returned unchanged.
        DataResponse data_response = wechatService.getData("/wechat/public/getJssdk", request);
        return data_response;
    }

    /**
     * 用户授权回调事件
     */
    @ApiOperation(value = "微信用户授权回调事件", notes = DATA_REQUEST)
    @RequestMapping(value = { "/callback/{path}" }, method = RequestMethod.GET)
    public void AuthorizeEvent(@PathVariable("path") String path, HttpServletRequest request,
            HttpServletResponse response) {
        // The segment after /callback/ is forwarded under the fans prefix, so /callback/x becomes
        // /wechat/public/fans/x.
        String real_path = "/wechat/public/fans/" + path;
        JSONObject param = getParam(request);
        DataRequest data_request = new DataRequest();
        // Only the query parameters are forwarded, not the parsed body.
        JSONObject get_param = param.getJSONObject("get_param");
        data_request.setData(get_param);
        DataResponse data_response = wechatService.getData(real_path, data_request);
        // First of four failure checks (null or FAILED status here, then empty data, missing
        // message, and a failed profile fetch). Each check writes a JSON body with code -1 to the
        // output stream and returns without redirecting.
        if (data_response == null || Status.FAILED.equals(data_response.getStatus())) {
            log.error("open authorize error");
            // A new DataResponse is created when the reply is null so that a failure body can
            // still be built.
            if (data_response == null) data_response = new DataResponse();
            data_response.setStatus(Status.FAILED).setCode("-1").setMsg("获取粉丝信息失败");
            try {
                write(response.getOutputStream(), data_response.toJSONObject().toJSONString());
            } catch (Exception e) {
                log.error(" error:" + e.getLocalizedMessage(), e);
            }
            return;
        }
        JSONObject data = data_response.getData();
        if (data == null || data.isEmpty()) {
            data_response.setStatus(Status.FAILED).setCode("-1").setMsg("获取粉丝信息失败");
            try {
                write(response.getOutputStream(), data_response.toJSONObject().toJSONString());
            } catch (Exception e) {
                log.error(" error:" + e.getLocalizedMessage(), e);
            }
            return;
        }
        // The exchange result is expected under data.message, carrying openid and access_token.
        JSONObject result_data = data.getJSONObject("message");
        log.info("get openid result:" + (result_data == null ? null : result_data.getString("openid")));
        if (result_data == null || result_data.isEmpty()) {
            data_response.setStatus(Status.FAILED).setCode("-1").setMsg("获取粉丝信息失败");
            try {
                write(response.getOutputStream(), data_response.toJSONObject().toJSONString());
            } catch (Exception e) {
                log.error(" error:" + e.getLocalizedMessage(), e);
            }
            return;
        }
        String openid = result_data.getString("openid");
        String access_token = result_data.getString("access_token");
        // appid is taken from the callback's query rather than from the exchange result. It serves
        // as public_appid, as part of the cache key and in the redirect URL.
        String appid = request.getParameter("appid");
        // A new object holding only openid, access_token and public_appid replaces the query
        // parameters. It goes into the same DataRequest for the profile call.
        get_param = new JSONObject();
        get_param.put("openid", openid);
        get_param.put("access_token", access_token);
        get_param.put("public_appid", appid);
        data_request.setData(get_param);
        //获取粉丝信息

        data_response = wechatService.getData("/wechat/public/fans/getScopeInfo", data_request);
        // The profile fetch fails the same way as the exchange, again with no redirect.
        if (data_response == null || Status.FAILED.equals(data_response.getStatus())) {
            log.error("open authorize error");
            if (data_response == null) data_response = new DataResponse();
            data_response.setStatus(Status.FAILED).setCode("-1").setMsg("获取粉丝信息失败");
            try {
                write(response.getOutputStream(), data_response.toJSONObject().toJSONString());
            } catch (Exception e) {
                log.error(" error:" + e.getLocalizedMessage(), e);
            }
            return;
        }
        log.info(data_response.getData());
        JSONObject wx = data_response.getData();
        // Example: appid wxA and openid o1 give the key "wx_wxA_o1". A later callback for the same
        // pair overwrites the stored profile.
        redisClient.getValueOps().setValueString("wx_" + appid + "_" + openid, wx.toJSONString());
        String order_id = request.getParameter("order_id");
        response.setContentType("text/html");
        response.setCharacterEncoding("UTF-8");
        try {
            // Example: with domain D, order_url "/pay", order_id 7, openid o1 and appid wxA, the
            // target is "D/pay?order_id=7&open_id=o1&appid=wxA". A missing query parameter appears
            // as the text "null" through string concatenation.
            String url = order_pay_domain + request.getParameter("order_url") + "?order_id=" + order_id + "&open_id="
                    + openid + "&appid=" + appid;
            log.info("order_url----" + url);
            response.sendRedirect(url);
        } catch (IOException e) {
            // A failed redirect only prints a stack trace; the client receives no other output.
            e.printStackTrace();
        }

    }

    /**
     * 用户授权回调事件
     */
    @ApiOperation(value = "微信用户授权回调事件", notes = DATA_REQUEST)
    @RequestMapping(value = { "/corpMaterial/{path}" }, method = RequestMethod.GET)
    public void MaterialAuthorizeEvent(@PathVariable("path") String path, HttpServletRequest request,
            HttpServletResponse response) {
        // Same path mapping as the order callback: the /corpMaterial/{path} segment is forwarded
        // under /wechat/public/fans/.
        String real_path = "/wechat/public/fans/" + path;
        JSONObject param = getParam(request);
        DataRequest data_request = new DataRequest();
        // fastjson returns the stored nested object, so both variables start as the same
        // query-parameter object. get_param is reassigned later, while get_param_ keeps the query
        // values and is handed to the notification.
        JSONObject get_param = param.getJSONObject("get_param");
        JSONObject get_param_ = param.getJSONObject("get_param");
        log.info("----get_param---" + get_param);
        data_request.setData(get_param);
        String user_id = get_param.getString("user_id");
        get_param.getString("product_id");
        // The scanning link's owner is looked up to get a store id for the redirect.
        User user = mongoTemplate.findOne(Query.query(Criteria.where("user_id").is(user_id)), User.class);
        String store_id = "";
        if (null != user) {
            // The fixed default store id is used both when the user is missing and when the user's
            // store id is empty.
            store_id = StringUtils.isNull(user.getStore_id()) ? "1234" : user.getStore_id();
        }else{
            store_id = "1234";
        }
        String team_id = get_param.getString("team_id");
        // A missing team_id, or the literal text "<team_id>", is treated as empty. It may be
        // filled in later from the material's image entries.
        if (StringUtils.isNull(team_id) || "<team_id>".equals(team_id)) {
            team_id = "";
        }
        DataResponse data_response = wechatService.getData(real_path, data_request);
        // Same failure handling as the order callback, including the later profile fetch. Each
        // failure writes JSON with code -1 and returns before any scan log or redirect.
        if (data_response == null || Status.FAILED.equals(data_response.getStatus())) {
            log.error("open authorize error");
            if (data_response == null) data_response = new DataResponse();
            data_response.setStatus(Status.FAILED).setCode("-1").setMsg("获取粉丝信息失败");
            try {
                write(response.getOutputStream(), data_response.toJSONObject().toJSONString());
            } catch (Exception e) {
                log.error(" error:" + e.getLocalizedMessage(), e);
            }
            return;
        }
        JSONObject data = data_response.getData();
        if (data == null || data.isEmpty()) {
            data_response.setStatus(Status.FAILED).setCode("-1").setMsg("获取粉丝信息失败");
            try {
                write(response.getOutputStream(), data_response.toJSONObject().toJSONString());
            } catch (Exception e) {
                log.error(" error:" + e.getLocalizedMessage(), e);
            }
            return;
        }
        JSONObject result_data = data.getJSONObject("message");
        log.info("get openid result:" + (result_data == null ? null : result_data.getString("openid")));
        if (result_data == null || result_data.isEmpty()) {
            data_response.setStatus(Status.FAILED).setCode("-1").setMsg("获取粉丝信息失败");
            try {
                write(response.getOutputStream(), data_response.toJSONObject().toJSONString());
            } catch (Exception e) {
                log.error(" error:" + e.getLocalizedMessage(), e);
            }
            return;
        }
        String openid = result_data.getString("openid");
        String access_token = result_data.getString("access_token");
        // appid comes from the query, as in the order callback, and keys the Redis profile cache.
        String appid = request.getParameter("appid");
        get_param = new JSONObject();
        get_param.put("openid", openid);
        get_param.put("access_token", access_token);
        get_param.put("public_appid", appid);
        data_request.setData(get_param);
        //获取粉丝信息

        data_response = wechatService.getData("/wechat/public/fans/getScopeInfo", data_request);
        if (data_response == null || Status.FAILED.equals(data_response.getStatus())) {
            log.error("open authorize error");
            if (data_response == null) data_response = new DataResponse();
            data_response.setStatus(Status.FAILED).setCode("-1").setMsg("获取粉丝信息失败");
            try {
                write(response.getOutputStream(), data_response.toJSONObject().toJSONString());
            } catch (Exception e) {
                log.error(" error:" + e.getLocalizedMessage(), e);
            }
            return;
        }
        log.info(data_response.getData());
        JSONObject wx = data_response.getData();
        redisClient.getValueOps().setValueString("wx_" + appid + "_" + openid, wx.toJSONString());
        String material_id = request.getParameter("material_id");
        String hash = request.getParameter("hash");
        response.setContentType("text/html");
        response.setCharacterEncoding("UTF-8");
        try {
            //扫码日志记录
            QrcodeScanLog scanLog = new QrcodeScanLog();
            // The scan time is taken from the current clock through TimeUtils, at the moment the
            // scan is logged.
            scanLog.setCreated_time(TimeUtils.getTime(System.currentTimeMillis()));
            scanLog.setOpen_id(openid);
            scanLog.setApp_id(appid);
            scanLog.setTeam_id(team_id);
            scanLog.setUser_id(user_id);
            scanLog.setType("material");
            JSONObject m_param = new JSONObject();
            m_param.put("material_id", material_id);
            // Material details are looked up only when a material_id was passed. Otherwise the
            // logged param holds just the empty material_id.
            if (StringUtils.isNotNull(material_id)) {
                Query query = new Query().addCriteria(Criteria.where("material_id").is(material_id));
                Material material = mongoTemplate.findOne(query, Material.class);
                String brand_name = "";
                if (material != null) {
                    m_param.put("material_name", material.getMaterial_name());
                    m_param.put("material_type", material.getMaterial_type());
                    m_param.put("corp_code", material.getCorp_code());
                    // For material type "2", the first image entry with a non-empty brand_name
                    // supplies the brand, and also the team_id if none came in. Example: entries
                    // [{brand_name:""}, {brand_name:"B", team_id:"t9"}] with no team_id give brand
                    // "B" and team "t9". The team value then also appears in the redirect.
                    if("2".equals(material.getMaterial_type())){
                        JSONArray image_url = material.getImage_url();
                        for (int i = 0; i < image_url.size(); i++) {
                            if(StringUtils.isNotNull(image_url.getJSONObject(i).getString("brand_name"))){
                                brand_name = image_url.getJSONObject(i).getString("brand_name");
                                if(StringUtils.isNull(team_id)){
                                    team_id = image_url.getJSONObject(i).getString("team_id");
                                }
                                break;
                            }
                        }
                    }
                    // brand_name is stored as "" whenever no entry matched or the material is not
                    // of type "2".
                    m_param.put("brand_name", brand_name);
                }
            }
            scanLog.setParam(m_param);
            // Any exception while building or inserting the log is caught and logged, so a logging
            // failure does not stop the redirect.
            mongoTemplate.insert(scanLog);
        } catch (Exception e) {
            log.error("qrcode scan log error:" + e.getLocalizedMessage(), e);
        }
        String product_url = request.getParameter("product_url");
        // Example: with domain D, "D/item" passes, while "D", "Ditem" or any other host are
        // rejected with a JSON failure and no notification is sent.
        if (product_url == null || !product_url.startsWith(order_pay_domain + "/")) {
            data_response.setStatus(Status.FAILED).setCode("-1").setMsg("跳转地址无效");
            try {
                write(response.getOutputStream(), data_response.toJSONObject().toJSONString());
            } catch (Exception e) {
                log.error(" error:" + e.getLocalizedMessage(), e);
            }
            return;
        }
        try {
            // Every tracking value is appended to product_url. Query values that are absent show
            // up as the text "null".
            String url = product_url + "?material_id=" + material_id + "&open_id="
                    + openid + "&appid=" + appid + "&hash=" + hash + "&user_id=" + user_id + "&team_id=" + team_id+ "&store_id=" +store_id;
            log.info("material_url----" + url);
            // The original query parameters are enriched with open_id and the final URL before the
            // notification thread reads them.
            get_param_.put("open_id", openid);
            get_param_.put("product_url", url);
            try {
                //异步通知用户
                Runnable order_commission = new Runnable() {
                    public void run() {
                        wechatOpenAuthorizer.noticeUser(get_param_);
                    }
                };
                Thread thread = new Thread(order_commission);
                thread.start();
            } catch (Exception e) {
                log.error(
                        "order recurrenceListlogistics_info error:" + e.getLocalizedMessage(), e);
            }
            // The redirect is sent after the notification thread has started. Only an IOException
            // from the redirect is caught, and it is just printed.
            response.sendRedirect(url);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * 用户授权回调事件
     */
    @ApiOperation(value = "微信用户授权回调事件", notes = DATA_REQUEST)
    @RequestMapping(value = { "/public/fans/{path}" }, method = RequestMethod.GET)
    public void fansAuthorizeEvent(@PathVariable("path") String path, HttpServletRequest request,
            HttpServletResponse response) {
        // The forwarded path mirrors the route: /public/fans/x is forwarded to
        // /wechat/public/fans/x.
        String real_path = "/wechat/public/fans/" + path;
        JSONObject param = getParam(request);
        DataRequest data_request = new DataRequest();
        JSONObject get_param = param.getJSONObject("get_param");
        get_param.getString("state");
        log.info("--get_param---" + get_param);
        data_request.setData(get_param);
        DataResponse data_response = wechatService.getData(real_path, data_request);
        // Same failure checks as the other callbacks, each ending in a JSON failure body and no
        // redirect.
        if (data_response == null || Status.FAILED.equals(data_response.getStatus())) {
            log.error("open authorize error");
            if (data_response == null) data_response = new DataResponse();
            data_response.setStatus(Status.FAILED).setCode("-1").setMsg("获取粉丝信息失败");
            try {
                write(response.getOutputStream(), data_response.toJSONObject().toJSONString());
            } catch (Exception e) {
                log.error(" error:" + e.getLocalizedMessage(), e);
            }
            return;
        }
        JSONObject data = data_response.getData();
        if (data == null || data.isEmpty()) {
            data_response.setStatus(Status.FAILED).setCode("-1").setMsg("获取粉丝信息失败");
            try {
                write(response.getOutputStream(), data_response.toJSONObject().toJSONString());
            } catch (Exception e) {
                log.error(" error:" + e.getLocalizedMessage(), e);
            }
            return;
        }
        JSONObject result_data = data.getJSONObject("message");
        log.info("get openid result:" + (result_data == null ? null : result_data.getString("openid")));
        if (result_data == null || result_data.isEmpty()) {
            data_response.setStatus(Status.FAILED).setCode("-1").setMsg("获取粉丝信息失败");
            try {
                write(response.getOutputStream(), data_response.toJSONObject().toJSONString());
            } catch (Exception e) {
                log.error(" error:" + e.getLocalizedMessage(), e);
            }
            return;
        }
        log.info("---result_data---" + result_data.getString("openid"));
        String openid = result_data.getString("openid");
        // open_id is added to the query-parameter object, which is later passed to noticeUserV2.
        get_param.put("open_id", openid);
        String scope = result_data.getString("scope");
        log.info("---scope--" + scope);
        // The profile is fetched and cached only for the snsapi_userinfo scope. Any other scope
        // skips getScopeInfo and Redis and goes straight to URL resolution.
        if (StringUtils.isNotNull(scope) && "snsapi_userinfo".equals(scope)) {
            String access_token = result_data.getString("access_token");
            String appid = request.getParameter("appid");
            JSONObject getparam = new JSONObject();
            getparam.put("openid", openid);
            getparam.put("access_token", access_token);
            getparam.put("public_appid", appid);
            data_request.setData(getparam);
            //获取粉丝信息

            data_response = wechatService.getData("/wechat/public/fans/getScopeInfo", data_request);
            if (data_response == null || Status.FAILED.equals(data_response.getStatus())) {
                log.info("获取getScopeInfo失败");
                if (data_response == null) data_response = new DataResponse();
                data_response.setStatus(Status.FAILED).setCode("-1").setMsg("获取粉丝信息失败");
                // Here a write failure is dropped without logging, unlike the other failure paths.
                try {
                    write(response.getOutputStream(), data_response.toJSONObject().toJSONString());
                } catch (Exception e) {
                }
                return;
            }
            log.info("--获取getScopeInfo---" + data_response.getData());
            JSONObject wx = data_response.getData();
            redisClient.getValueOps().setValueString("wx_" + appid + "_" + openid, wx.toJSONString());
        }
        // unionid becomes an empty string when the exchange result has none.
        String unionid = StringUtils.isNull(result_data.getString("unionid")) ? ""
                : result_data.getString("unionid");
        String url = "";
        // The raw query string is handed to dispose under the key "url".
        String query_url = request.getQueryString();
        WechatOpenAuthorizer wechatOpenAuthorizer = null;
        // The handler bean is selected by the query parameter "method", defaulting to
        // "wechatOpenAuthorizerImpl". The cast assumes that the named bean implements
        // WechatOpenAuthorizer.
        String bean_name = get_param.getString("method");
        if (StringUtils.isNull(bean_name)) {
            bean_name = "wechatOpenAuthorizerImpl";
        }
        wechatOpenAuthorizer = (WechatOpenAuthorizer) SpringUtils.getBean(bean_name);
        String user_id = request.getParameter("user_id");
        String team_id = request.getParameter("team_id");
        String product_id = request.getParameter("product_id");
        String product_url = request.getParameter("product_url");
        String material_id = request.getParameter("material_id");
        String article_id = request.getParameter("article_id");
        String app_id = request.getParameter("appid");
        String state = request.getParameter("state");
        // user_id, team_id, app_id, product_url and state are always put, even when null.
        // material_id, article_id and product_id are added only when non-empty.
        JSONObject object = new JSONObject();
        object.put("open_id", openid);
        object.put("unionid", unionid);
        object.put("user_id", user_id);
        object.put("team_id", team_id);
        object.put("app_id", app_id);
        object.put("product_url", product_url);
        if (StringUtils.isNotNull(material_id)) {
            object.put("material_id", material_id);
        }
        if (StringUtils.isNotNull(article_id)) {
            object.put("article_id", article_id);
        }
        if (StringUtils.isNotNull(product_id)) {
            object.put("product_id", product_id);
        }
        object.put("url", query_url);
        object.put("state", state);
        JSONObject url_data = null;
        try {
            // dispose decides the redirect target. If it throws, the handler logs the error and
            // returns without writing any response.
            url_data = wechatOpenAuthorizer.dispose(object);
        } catch (Exception e) {
            log.error(" error:" + e.getLocalizedMessage(), e);
            return;
        }
        // When the result has no "url" key, url stays the empty string and is still passed to
        // sendRedirect.
        if (url_data.containsKey("url")) {
            url = url_data.getString("url");
        }
        log.info("url:" + url);
        // The resolved URL is stored as product_url in the query-parameter object used by
        // noticeUserV2.
        get_param.put("product_url", url);
        try {
            //异步通知用户
            final WechatOpenAuthorizer finalWechatOpenAuthorizer=wechatOpenAuthorizer;
            Runnable notice = new Runnable() {
                public void run() {
                    finalWechatOpenAuthorizer.noticeUserV2(get_param);
                }
            };
            Thread thread = new Thread(notice);
            thread.start();
        } catch (Exception e) {
            log.error("order recurrenceListlogistics_info error:" + e.getLocalizedMessage(), e);
        }
        response.setContentType("text/html");
        response.setCharacterEncoding("UTF-8");
        StringBuffer html_str = new StringBuffer();
        html_str.append("<html><body><script>window.location.href='").append(url).append("';</script></body></html>");
        try {
            // Any redirect failure is only logged.
            response.sendRedirect(url);

        } catch (Exception e) {
            log.error("forward error:" + e.getLocalizedMessage(), e);
        }

    }

    /**
     * 素材管理
     * @return DataResponse
     */
    @ResponseBody
    @ApiOperation(value = "微信素材管理", notes = DATA_REQUEST)
    @RequestMapping(value = "/material/{path}", method = RequestMethod.POST)
    public DataResponse material(@PathVariable("path") String path, HttpServletRequest request,
            HttpServletResponse response) {
        // The body is parsed as a DataRequest payload rather than through getParam, and the path
        // segment is appended to /wechat/material/.
        String real_path = "/wechat/material/" + path;
        DataRequest data_request = DataRequest.getRequestPayload(request);
        DataResponse data_response = wechatService.getData(real_path, data_request);
        return data_response;
    }

    /**
     * 微信消息
     * @return DataResponse
     */
    @ResponseBody
    @ApiOperation(value = "微信消息管理", notes = DATA_REQUEST)
    @RequestMapping(value = "/message/{path}", method = RequestMethod.POST)
    public DataResponse message(@PathVariable("path") String path, HttpServletRequest request,
            HttpServletResponse response) {
        // Same as material, but forwarded under /wechat/message/.
        String real_path = "/wechat/message/" + path;
        DataRequest data_request = DataRequest.getRequestPayload(request);
        DataResponse data_response = wechatService.getData(real_path, data_request);
        return data_response;
    }

    /**
     * Builds {post_param, get_param} from one request. It consumes the body stream, so a second
     * call on the same request would find no body.
     */
    private JSONObject getParam(HttpServletRequest request) {
        String post_str = null;
        // 从输入流中获取请求信息
        InputStream inputStream = null;
        String charset = request.getCharacterEncoding();
        // Without a declared request encoding, the body bytes are decoded as ISO-8859-1.
        charset = charset == null ? "iso8859-1" : charset;
        try {
            inputStream = request.getInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            BufferedInputStream bis = null;
            byte[] buf = new byte[2048];
            bis = new BufferedInputStream(inputStream);
            int len = 0;
            // The body is copied in 2048-byte chunks until read returns -1. An empty body yields
            // an empty string.
            while ((len = bis.read(buf)) != -1) {
                baos.write(buf, 0, len);
            }
            inputStream.close();
            post_str = baos.toString(charset);
        } catch (IOException e) {
            log.error("error:" + e.getLocalizedMessage(), e);
            // An I/O failure becomes a CommonException with code -1 instead of returning partial
            // data.
            throw new CommonException("-1", "获取POST参数失败");
        }
        log.info("post_param:" + post_str);
        log.info("get_param:" + request.getQueryString());
        JSONObject param = new JSONObject();
        JSONObject post_param = null;
        if (StringUtils.isNotNull(post_str)) {
            try {
                // A body beginning with "<xml" is parsed as XML and anything else as JSON. A parse
                // error is logged and leaves post_param empty.
                if (post_str.startsWith("<xml")) {
                    post_param = XML.toJSONObject(post_str);
                } else {
                    post_param = JSONObject.parseObject(post_str);
                }
            } catch (Exception e) {
                log.error("xml to jsonobject error:" + e.getLocalizedMessage(), e);
            }
        }
        if (post_param == null) post_param = new JSONObject();
        param.put("post_param", post_param);
        JSONObject get_param_info = new JSONObject();
        // Each parameter keeps only its first value, and a null or empty value array becomes "".
        // Example: ?a=1&a=2&b= gives {a:"1", b:""}.
        Map<String, String[]> get_param = request.getParameterMap();
        if (get_param != null && !get_param.isEmpty()) {
            Set<Map.Entry<String, String[]>> entrys = get_param.entrySet();
            for (Map.Entry<String, String[]> entry : entrys) {
                if (StringUtils.isNull(entry.getValue())) {
                    get_param_info.put(entry.getKey(), "");
                    continue;
                }
                if (entry.getValue().length > 0) {
                    get_param_info.put(entry.getKey(), entry.getValue()[0]);
                    continue;
                }
                get_param_info.put(entry.getKey(), "");
            }
        }
        param.put("get_param", get_param_info);
        return param;
    }

    /**
     * Default reply is "success" for a null or FAILED response, empty data or an empty message. A
     * String message is returned verbatim; any other message is serialized. Example: message
     * {"x":1} returns the text {"x":1}.
     */
    private String getResult(DataResponse response) {
        String result = "success";
        if (response == null || Status.FAILED.equals(response.getStatus())) {
            log.error("open authorize error");
            return result;
        }
        JSONObject data = response.getData();
        if (data == null || data.isEmpty()) {
            return result;
        }
        Object result_data = data.get("message");
        if (StringUtils.isNull(result_data)) return result;
        if (result_data instanceof String) {
            result = (String) result_data;
        } else {
            result = JSON.toJSONString(result_data);
        }
        return result;
    }

    /**
     * Sends UTF-8 bytes and then closes the stream, which ends the response, so callers return
     * right after. Errors are logged, not rethrown.
     */
    private void write(OutputStream outputStream, String text) {
        try {
            outputStream.write(text.getBytes("utf-8"));
            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {
            log.error("write error:" + e.getLocalizedMessage(), e);
        }
    }

    @ApiOperation("判断是否已关注")
    @RequestMapping(value = "/checkFansExist", method = RequestMethod.POST)
    public DataResponse checkFansExist(@RequestBody DataRequest dataRequest) {
        // Only the data part of the request reaches the injected authorizer; the bean selection
        // used in fansAuthorizeEvent does not apply here.
        return wechatOpenAuthorizer.checkFansExist(dataRequest.getData());
    }

    /**
     * 微信小程序
     * @return DataResponse
     */
    @WebLog(description = "获取code2Session")
    @ResponseBody
    @ApiOperation(value = "微信小程序管理", notes = DATA_REQUEST)
    @RequestMapping(value = "/mini/{path}", method = RequestMethod.POST)
    public DataResponse miniProgram(@PathVariable("path") String path, @RequestBody DataRequest request) {
        // The path segment is appended to /wechat/mini/ and the reply is returned unchanged;
        // @WebLog adds a description for this endpoint.
        String real_path = "/wechat/mini/" + path;
        DataResponse data_response = wechatService.getData(real_path, request);
        return data_response;
    }
}
