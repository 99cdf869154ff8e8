/*
 * Bridges client requests to per-user WeChat worker processes and keeps MongoDB in step with their
 * answers. Most methods load the User by user_id to pick its port, post a small JSON body to a
 * /user/... path through NetWorkCommon.commonwx, and wrap the parsed reply in a DataResponse,
 * replacing the worker's not-online message with a not-bound notice. Scan login records identity
 * fields and a login log, then starts a thread that copies contact labels into VipGroup documents.
 * publishPicture turns a stored Material into a moments post, while acceptMessage stores inbound
 * mini-program messages for an assigned user and pushes notifications.
 */
package kr.soltadex.weitaokr.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.WriteResult;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import kr.soltadex.business.common.agent.TinyUrlAgent;
import kr.soltadex.business.common.agent.WechatAgent;
import kr.soltadex.business.entity.Corp;
import kr.soltadex.business.entity.LogWechatMoments;
import kr.soltadex.business.entity.User;
import kr.soltadex.business.entity.Vip;
import kr.soltadex.business.entity.VipGroup;
import kr.soltadex.business.entity.data.Material;
import kr.soltadex.common.util.AliCDNUrlAuth;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.common.util.qrcode.QRCodeUtil;
import kr.soltadex.common.util.spring.SpringUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import kr.soltadex.starter.util.oss.BlobClient;
import kr.soltadex.weitaokr.network.NetWorkCommon;
import kr.soltadex.weitaokr.service.PushService;
import kr.soltadex.weitaokr.service.WxService;
import kr.soltadex.weitaokr.service.common.UserPortUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

@Service
public class WxServiceImpl implements WxService {

    /**
     * Static so that the nested WxGetContactLabel runnable and the static main method can log
     * without an instance of the service.
     */
    private static final Logger log = LogManager.getLogger(WxServiceImpl.class);
    /**
     * Injected only when Spring builds the bean; an instance created with new, as
     * WxGetContactLabel does, leaves this null, which getContactLabelList handles by looking the
     * bean up itself.
     */
    @Autowired
    MongoTemplate mongoTemplate;

    @Autowired
    BlobClient blobClient;

    @Autowired
    TinyUrlAgent tinyUrlAgent;

    @Autowired
    WechatAgent wechatAgent;

    @Autowired
    PushService pushService;

    /**
     * Active Spring profile name, forwarded to the worker as the active field by login, reLogin,
     * check_web_login, resumeOnline and genQrcode.
     */
    @Value("${spring.profiles.active}")
    private String active;

    /**
     * Base address used only by publishPicture to build the default share link for a type 5
     * material that has no article_url of its own.
     */
    @Value("${weixin.server.pay.domain}")
    private String domain;
    /**
     * Signs OSS object addresses before publishPicture downloads a material image to draw a QR
     * code onto it.
     */
    @Autowired
    AliCDNUrlAuth aliCDNUrlAuth;
    /**
     * Prefix joined with a slash to a material's image key to form the address that aliCDNUrlAuth
     * signs.
     */
    @Value("${oss.oss_domain}")
    String OSS_DOMAIN;
    /**
     * Exact text the worker returns when the user has no online WeChat session; methods compare it
     * with equals and substitute 当前微信暂未绑定 (WeChat not yet bound), while any other message text is
     * passed through unchanged.
     */
    public static final String NotOnline = "User is not online";

    /**
     * add, mod, del, query and queryList do no work and return null, so a caller that reads the
     * status of their result gets a NullPointerException.
     */
    @Override
    public DataResponse add(DataRequest dataRequest) {
        return null;
    }

    @Override
    public DataResponse mod(DataRequest dataRequest) {
        return null;
    }

    /**
     * Asks the user's worker to restore the existing WeChat session without a new scan. A missing
     * User fails before any network call. On SUCCESS it writes a 重新上线 (back online) entry to
     * def_wx_login and stamps wx_login_time on the User; a reply with any other status returns
     * FAILED with code 0 and a prompt to scan again, unlike the code -1 of the other failure
     * paths.
     */
    @Override
    public DataResponse reLogin(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("user_id", user_id);
        jsonObject.put("active", active);
        Query query_ = new Query();
        query_.addCriteria(Criteria.where("user_id").is(user_id));
        User user_ = mongoTemplate.findOne(query_, User.class);
        if (null == user_) {
            return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("重新登入失败");
        }
        // The stored port goes through UserPortUtils.getUserPort before use, as in most methods
        // here; login below passes the stored value unchanged.
        String port = UserPortUtils.getUserPort(user_.getPort());
        try {
            String result = NetWorkCommon.commonwx(jsonObject, "/user/reLogin", port);
            JSONObject object = JSON.parseObject(result);
            // A reply without a status key skips both branches and ends at the final 重新登入失败
            // (re-login failed) return after the try block.
            if (object.containsKey("status")) {
                if ("SUCCESS".equals(object.getString("status"))) {
                    JSONObject dataObject = new JSONObject();
                    dataObject.put("message","重新登入成功");
                    // 记录上线日志
                    JSONObject wx_object = new JSONObject();
                    // One timestamp string is reused for the log entry and the User update, so
                    // both record the same moment.
                    String time = TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);
                    wx_object.put("login_time",time);
                    wx_object.put("user_id",user_id);
                    wx_object.put("way", "重新上线");
                    wx_object.put("phone",user_.getPhone());
                    wx_object.put("wx_id",user_.getWx_id());
                    wx_object.put("uin",user_.getUin());
                    // insert always adds a new document, so every successful re-login leaves its
                    // own row for wx_login_log to page through.
                    mongoTemplate.insert(wx_object,"def_wx_login");

                    //更新微信登录时间
                    Update update = new Update();
                    // Only wx_login_time changes; the User was found by the same query above, so
                    // the upsert updates that document rather than creating one.
                    update.set("wx_login_time",time);
                    mongoTemplate.upsert(query_,update,User.class);
                    return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setMsg(object.getString("msg")).setData(dataObject);
                } else {
                    return new DataResponse().setStatus(Status.FAILED).setCode("0").setMsg("请扫码登入");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("重新登入失败");
        }
        return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("重新登入失败");
    }

    @Override
    public DataResponse del(DataRequest dataRequest) {
        return null;
    }

    @Override
    public DataResponse query(DataRequest dataRequest) {
        return null;
    }

    @Override
    public DataResponse queryList(DataRequest dataRequest) {
        return null;
    }

    /**
     * Completes a scan login: the worker reports the WeChat identity (wx_id, uin, head_img,
     * nick_name), which is copied onto the User and logged, and the worker's data is echoed back
     * under message. Unlike most user lookups here, a missing User returns a response with code -1
     * but no status set.
     */
    @Override
    public DataResponse login(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("user_id", user_id);
        jsonObject.put("active", active);
        Query query = new Query();
        query.addCriteria(Criteria.where("user_id").is(user_id));
        User user = mongoTemplate.findOne(query, User.class);
        log.info("user---"+user);
        if (null == user) {
            return new DataResponse().setCode("-1").setMsg("发送失败,未找到用户");
        }
        String phone = user.getPhone();
        // The stored port is handed to commonwx as it is, without passing through
        // UserPortUtils.getUserPort.
        String port = user.getPort();
        try {
            String result = NetWorkCommon.commonwx(jsonObject, "/user/login", port);
            JSONObject object = JSON.parseObject(result);
            if (object.containsKey("status")) {
                if ("SUCCESS".equals(object.getString("status"))) {
                    // Assumes a SUCCESS reply carries a data object; if it does not, getJSONObject
                    // yields null, the resulting NullPointerException is caught, and the caller
                    // gets 登入失败 (login failed).
                    String wx_id = object.getJSONObject("data").getString("wx_id");
                    String uin = object.getJSONObject("data").getString("uin");
                    String head_img = object.getJSONObject("data").getString("head_img");
                    String nick_name = object.getJSONObject("data").getString("nick_name");
                    Update update = new Update();
                    // Identity fields and the login log are written only when the worker returned
                    // a wx_id; a SUCCESS without one still answers SUCCESS and still starts the
                    // label sync.
                    if (StringUtils.isNotNull(wx_id)) {
                        update.set("wx_id", wx_id);
                        update.set("uin", uin);
                        update.set("head_img", head_img);
                        update.set("nick_name", nick_name);
                        String time = TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);
                        update.set("wx_login_time", time);
                        log.info(query+"------"+update);
                        // Upsert keyed on user_id; writeResult.getN() is logged to show how many
                        // User documents the update touched.
                        WriteResult writeResult = mongoTemplate.upsert(query, update, User.class);
                        log.info("----更新用户信息----" + writeResult.getN());
                        JSONObject wx_object = new JSONObject();
                        wx_object.put("login_time", time);
                        wx_object.put("user_id", user_id);
                        wx_object.put("way", "扫码登入");
                        wx_object.put("phone", phone);
                        wx_object.put("wx_id", wx_id);
                        wx_object.put("uin", uin);
                        // save on a JSONObject with no _id adds a new def_wx_login entry tagged
                        // 扫码登入 (scan login), parallel to the insert done by reLogin.
                        mongoTemplate.save(wx_object, "def_wx_login");
                    }

                    // The raw reply is parsed a second time here; only its data part is returned,
                    // next to the user_id and active values that were sent.
                    jsonObject.put("message", JSONObject.parseObject(result).get("data"));
                    // Label sync runs on a plain new thread, so start returns at once and the
                    // response does not wait for it; anything that goes wrong there is not
                    // reported back to this caller.
                    Thread thread = new Thread(new WxGetContactLabel(dataRequest, mongoTemplate));
                    thread.start();
                    return new DataResponse()
                            .setStatus(Status.SUCCESS)
                            .setCode("0")
                            .setData(jsonObject);
                } else {
                    String msg = object.getString("msg");
                    if (NotOnline.equals(msg)) {
                        msg = "当前微信暂未绑定";
                    }
                    return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg(msg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("登入失败");
        }
        return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("登入失败");
    }

    /**
     * Copies the user's WeChat contact labels into VipGroup documents. It gets the label list
     * through a freshly constructed WxServiceImpl with no injected fields, so that call relies on
     * getContactLabelList falling back to the Spring mongoTemplate bean, while the template passed
     * in here does the reads and writes. Each label whose id is not yet stored for this user_id
     * and uin becomes an active VipGroup at level 100 named after the label. Existing groups are
     * left untouched, so a renamed label keeps its stored name.
     */
    public static class WxGetContactLabel implements Runnable {
        DataRequest dataRequest;
        MongoTemplate mongoTemplate = null;

        public WxGetContactLabel(DataRequest dataRequest, MongoTemplate mongoTemplate) {
            this.dataRequest = dataRequest;
            this.mongoTemplate = mongoTemplate;
        }

        @Override
        public void run() {
            // Created with new, so every injected field of this instance is null; only
            // getContactLabelList is called on it.
            WxService wxService = new WxServiceImpl();
            String user_id = dataRequest.getData().getString("user_id");
            Query query_ = new Query();
            query_.addCriteria(Criteria.where("user_id").is(user_id));
            User user_ = mongoTemplate.findOne(query_, User.class);
            // A missing User makes getUin throw; because this runs on its own thread, the
            // exception ends only that thread and the login reply has already been built.
            String u_uin = user_.getUin();
            DataResponse dataResponse = wxService.getContactLabelList(dataRequest);
            if (dataResponse.getStatus().equals(Status.SUCCESS)) {
                JSONObject object_ = dataResponse.getData();
                // getContactLabelList puts the worker's data under message and the labels sit in
                // its contact_label_list array; when that array is absent no VipGroup is created.
                if (object_.containsKey("message")) {
                    log.info(object_);
                    JSONObject jsonObject = object_.getJSONObject("message");
                    JSONArray array = jsonObject.getJSONArray("contact_label_list");
                    if (null != array) {
                        for (int i = 0; i < array.size(); i++) {
                            JSONObject label = array.getJSONObject(i);
                            String name = label.getString("name");
                            String id = label.getString("id");
                            // The lookup key is the triple vip_group_id, user_id and u_uin, so the
                            // same label id under another WeChat account (uin) of the same user
                            // gets its own group.
                            Query query1 = new Query();
                            query1.addCriteria(Criteria.where("vip_group_id").is(id));
                            query1.addCriteria(Criteria.where("user_id").is(user_id));
                            query1.addCriteria(Criteria.where("u_uin").is(u_uin));
                            VipGroup vipGroup_ = mongoTemplate.findOne(query1, VipGroup.class);
                            if (null == vipGroup_) {
                                VipGroup vipGroup = new VipGroup();
                                vipGroup.setVip_group_id(id);
                                vipGroup.setUser_id(user_id);
                                vipGroup.setCreator_id(user_id);
                                vipGroup.setModifier_id(user_id);
                                vipGroup.setCreated_date(TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));
                                vipGroup.setModified_date(TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));
                                vipGroup.setIs_active("Y");
                                vipGroup.setVip_group_name(name);
                                // Level 100 is the fixed level given to every group created from a
                                // WeChat label.
                                vipGroup.setLevel(100);
                                vipGroup.setU_uin(u_uin);
                                mongoTemplate.save(vipGroup);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Delegates to the WeChat agent's /wxAuth/getState endpoint, the same call getState tries
     * first, but without the checkLogin fallback or the exception handling.
     */
    @Override
    public DataResponse check_login(DataRequest dataRequest) {
        return wechatAgent.callRest(dataRequest, "/wxAuth/getState");
    }

    /**
     * Tries /wxAuth/getState and returns it when its status is SUCCESS; any other status triggers
     * a second call to /wxAuth/checkLogin, whose response is returned whatever its status. An
     * exception from either call becomes a FAILED reply with code -1 and a friendly retry-later
     * message.
     */
    @Override
    public DataResponse getState(DataRequest dataRequest) {
        try {
            DataResponse response = wechatAgent.callRest(dataRequest, "/wxAuth/getState");
            if (response.getStatus().equals(Status.SUCCESS))
                return response;
            response = wechatAgent.callRest(dataRequest, "/wxAuth/checkLogin");
            return response;
        } catch (Exception e) {
            e.printStackTrace();
            return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("天气太热，服务器避暑去啦，请稍后重试。");
        }
    }

    /**
     * Asks the worker for the session state through /user/checkStatus and returns the reply's
     * data.status string under message. The User lookup and getPort run before the try, so a
     * missing User throws to the caller instead of producing the 请求失败 (request failed) reply.
     */
    @Override
    public DataResponse check_web_login(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("user_id", user_id);
        jsonObject.put("active", active);
        Query query_ = new Query();
        query_.addCriteria(Criteria.where("user_id").is(user_id));
        User user_ = mongoTemplate.findOne(query_, User.class);
        String port = UserPortUtils.getUserPort(user_.getPort());
        try {
            String result = NetWorkCommon.commonwx(jsonObject, "/user/checkStatus", port);
            log.info("check_web_login--" + result);
            JSONObject object = JSON.parseObject(result);
            if (object.containsKey("status")) {
                log.info("---成功----" + object);
                if ("SUCCESS".equals(object.getString("status"))) {
                    // Re-parses the raw reply rather than reusing object; the data object read
                    // here is the same content.
                    JSONObject object1 = JSONObject.parseObject(result).getJSONObject("data");
                    jsonObject.put("message", object1.getString("status"));
                    return new DataResponse()
                            .setStatus(Status.SUCCESS)
                            .setCode("0")
                            .setData(jsonObject);
                } else {
                    String msg = object.getString("msg");
                    if (NotOnline.equals(msg)) {
                        msg = "当前微信暂未绑定";
                    }
                    return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg(msg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("请求失败");
    }

    /**
     * Fetches the friend list through /user/getFriends with update set to true and returns the
     * worker's data object under message. A reply without a status key returns the raw reply text
     * as the message, with no code set.
     */
    @Override
    public DataResponse getFriends(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("user_id", user_id);
        jsonObject.put("update", true);
        String result = "";
        Query query_ = new Query();
        query_.addCriteria(Criteria.where("user_id").is(user_id));
        User user_ = mongoTemplate.findOne(query_, User.class);
        String port = UserPortUtils.getUserPort(user_.getPort());
        try {
            result = NetWorkCommon.commonwx(jsonObject, "/user/getFriends", port);
            log.info("--getFriends-" + result);
            JSONObject object = JSONObject.parseObject(result);
            if (object.containsKey("status")) {
                log.info("---成功----" + object);
                if ("SUCCESS".equals(object.getString("status"))) {
                    jsonObject.put("message", JSON.parseObject(result).getJSONObject("data"));
                    return new DataResponse()
                            .setStatus(Status.SUCCESS)
                            .setCode("0")
                            .setData(jsonObject);
                } else {
                    String msg = object.getString("msg");
                    if (NotOnline.equals(msg)) {
                        msg = "当前微信暂未绑定";
                    }
                    return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg(msg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // result still holds the raw reply, or the empty string when commonwx threw, so callers
        // receive the worker's text, possibly empty, as the error message.
        return new DataResponse().setStatus(Status.FAILED).setMsg(result);

    }

    /**
     * Resolves a vip_id that must belong to the requesting user_id into the member's wx_id and
     * nick_name, and asks the worker for that single friend. The data comes back as an array under
     * message, unlike getFriends, which returns an object.
     */
    @Override
    public DataResponse getFriend(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        String vip_id = data.getString("vip_id");
        Query query = new Query();
        query.addCriteria(Criteria.where("vip_id").is(vip_id));
        query.addCriteria(Criteria.where("user_id").is(user_id));
        Vip vip = mongoTemplate.findOne(query, Vip.class);
        if (null == vip) {
            return new DataResponse().setStatus(Status.FAILED).setMsg("会员不存在");
        }
        String wx_id = vip.getWx_id();
        String nick_name = vip.getNick_name();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("user_id", user_id);
        jsonObject.put("wx_id", wx_id);
        jsonObject.put("nick_name", nick_name);
        String result = "";
        Query query_ = new Query();
        query_.addCriteria(Criteria.where("user_id").is(user_id));
        User user_ = mongoTemplate.findOne(query_, User.class);
        String port = UserPortUtils.getUserPort(user_.getPort());
        try {
            result = NetWorkCommon.commonwx(jsonObject, "/user/getFriend", port);
            log.info("--getFriend--" + result);
            JSONObject object = JSONObject.parseObject(result);
            if (object.containsKey("status")) {
                log.info("---成功----" + object);
                if ("SUCCESS".equals(object.getString("status"))) {
                    jsonObject.put("message", JSONObject.parseObject(result).getJSONArray("data"));
                    return new DataResponse()
                            .setStatus(Status.SUCCESS)
                            .setCode("0")
                            .setData(jsonObject);
                } else {
                    String msg = object.getString("msg");
                    if (NotOnline.equals(msg)) {
                        msg = "当前微信暂未绑定";
                    }
                    return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg(msg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new DataResponse().setStatus(Status.FAILED).setMsg(result);
    }

    /**
     * Builds the member list of a group chat from the stored Vip record without calling the
     * worker. The group Vip is matched on user_id, wx_id and the user's uin, and each member gets
     * is_friend Y plus its vip_id when a Vip with that wx_id exists under the same user and uin. A
     * missing group yields SUCCESS with an empty vip_list.
     */
    @Override
    public DataResponse getGroups(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        String wx_id = data.getString("wx_id");
        Query query_ = new Query();
        query_.addCriteria(Criteria.where("user_id").is(user_id));
        User user_ = mongoTemplate.findOne(query_, User.class);
        String u_uin = user_.getUin();
        Query query1 = new Query();
        query1.addCriteria(Criteria.where("u_uin").is(u_uin));
        query1.addCriteria(Criteria.where("wx_id").is(wx_id));
        query1.addCriteria(Criteria.where("user_id").is(user_id));
        Vip vip = mongoTemplate.findOne(query1, Vip.class);
        JSONArray vips_array = new JSONArray();
        if (null != vip) {
            // members may hold objects that carry a wx_id field or bare wx_id strings; the try
            // block handles the object form and the catch block the string form.
            JSONArray array = vip.getMembers();
            for (int i = 0; i < array.size(); i++) {
                JSONObject a = new JSONObject();
                String is_friend = "N";
                try {
                    // For a bare string element getJSONObject throws, so the catch block starts
                    // with the still empty a; there it also copies head image and nick name from
                    // the matching Vip, which the object form does not.
                    a = array.getJSONObject(i);
                    String wx_ids = a.getString("wx_id");
                    Query query_wx = new Query();
                    query_wx.addCriteria(Criteria.where("wx_id").is(wx_ids));
                    query_wx.addCriteria(Criteria.where("u_uin").is(u_uin));
                    query_wx.addCriteria(Criteria.where("user_id").is(user_id));
                    Vip vips = mongoTemplate.findOne(query_wx, Vip.class);
                    if (null != vips) {
                        a.put("vip_id", vips.getVip_id());
                        is_friend = "Y";
                    }
                    // Object-form elements are the JSONObjects taken from the Vip's members array,
                    // now with is_friend and possibly vip_id added to them.
                    a.put("is_friend", is_friend);
                    vips_array.add(a);
                } catch (Exception e) {
                    String wx_ids = array.getString(i);
                    Query query_wx = new Query();
                    query_wx.addCriteria(Criteria.where("wx_id").is(wx_ids));
                    query_wx.addCriteria(Criteria.where("u_uin").is(u_uin));
                    query_wx.addCriteria(Criteria.where("user_id").is(user_id));
                    Vip vip_by = mongoTemplate.findOne(query_wx, Vip.class);
                    if (null != vip_by) {
                        a.put("vip_id", vip_by.getVip_id());
                        a.put("head_image", vip_by.getHead_img());
                        a.put("nick_name", vip_by.getNick_name());
                        is_friend = "Y";
                    }
                    a.put("is_friend", is_friend);
                    a.put("wx_id", wx_ids);
                    vips_array.add(a);
                }
            }
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("vip_list", vips_array);
        return new DataResponse()
                .setStatus(Status.SUCCESS)
                .setMsg("查询成功")
                .setCode("0")
                .setData(jsonObject);


    }

    /**
     * Lists a group chat's live members from the worker, marking the owner and which members are
     * already stored Vips of this user. Two worker calls are made, getGroupMemberList for the
     * members and getContact on the same id to read contact_info.owner; wx_id is sent both as
     * group_id and as wx_id so one body serves both paths.
     */
    @Override
    public DataResponse getGroupsMemberList(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        String wx_id = data.getString("wx_id");
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("user_id", user_id);
        jsonObject.put("group_id", wx_id);
        jsonObject.put("wx_id", wx_id);
        Query query_ = new Query();
        query_.addCriteria(Criteria.where("user_id").is(user_id));
        User user_ = mongoTemplate.findOne(query_, User.class);
        String u_uin = user_.getUin();
        String result = "";
        String result_ = "";
        String owner_wx_id = "";
        String port = UserPortUtils.getUserPort(user_.getPort());
        try {
            // Both calls are made before either reply is checked; a failed getContact returns its
            // message even when the member list came back fine.
            result = NetWorkCommon.commonwx(jsonObject, "/user/getGroupMemberList", port);
            result_ = NetWorkCommon.commonwx(jsonObject, "/user/getContact", port);
            log.info("-result_--" + result_);
            JSONObject object_ = JSONObject.parseObject(result_);
            if (object_.containsKey("status")) {
                if ("SUCCESS".equals(object_.getString("status"))) {
                    // owner_wx_id stays empty when the getContact reply has no status key, so then
                    // no member is marked as owner.
                    owner_wx_id = object_.getJSONObject("data").getJSONObject("contact_info").getString("owner");
                } else {
                    String msg = object_.getString("msg");
                    if (NotOnline.equals(msg)) {
                        msg = "当前微信暂未绑定";
                    }
                    return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg(msg);
                }
            }
            JSONObject object = JSONObject.parseObject(result);
            if (object.containsKey("status")) {
                log.info("---WX_GET_GROUPMEMBERSLIST------" + object);
                // member_list must be present and non-null; otherwise, or when status is not
                // SUCCESS, control falls through to the final return.
                if ("SUCCESS".equals(object.getString("status"))
                        && object.getJSONObject("data").containsKey("member_list") && null != object.getJSONObject("data").get("member_list")) {
                    JSONArray array = object.getJSONObject("data").getJSONArray("member_list");
                    JSONArray array1 = new JSONArray();
                    for (int i = 0; i < array.size(); i++) {
                        JSONObject jsonObject1 = array.getJSONObject(i);
                        // Worker fields are renamed for the client: user_name becomes wx_id and
                        // small_head becomes head_img, while nick_name and invited_by keep their
                        // names.
                        String member_wx_id = jsonObject1.getString("user_name");
                        String head_image = jsonObject1.getString("small_head");
                        String nick_name = jsonObject1.getString("nick_name");
                        String invited_by = jsonObject1.getString("invited_by");
                        String is_owner = "N";
                        JSONObject member = new JSONObject();
                        member.put("nick_name", nick_name);
                        member.put("head_img", head_image);
                        member.put("wx_id", member_wx_id);
                        member.put("invited_by", invited_by);
                        // member_wx_id is the receiver of equals, so a member entry without
                        // user_name throws and the whole call ends in the catch block and the
                        // fallback return.
                        if (member_wx_id.equals(owner_wx_id)) {
                            is_owner = "Y";
                        }
                        member.put("is_owner", is_owner);
                        String is_friend = "N";
                        Query query_wx = new Query();
                        query_wx.addCriteria(Criteria.where("wx_id").is(member_wx_id));
                        query_wx.addCriteria(Criteria.where("u_uin").is(u_uin));
                        query_wx.addCriteria(Criteria.where("user_id").is(user_id));
                        Vip vips = mongoTemplate.findOne(query_wx, Vip.class);
                        if (null != vips) {
                            member.put("vip_id", vips.getVip_id());
                            is_friend = "Y";
                        }
                        member.put("is_friend", is_friend);
                        array1.add(member);
                    }

                    JSONObject vip = new JSONObject();
                    vip.put("vip_list", array1);
                    return new DataResponse()
                            .setStatus(Status.SUCCESS)
                            .setCode("0")
                            .setData(vip);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.info(e, e);
        }
        // This fallback reports SUCCESS with 查询成功 (query succeeded) and the request body of
        // user_id, group_id and wx_id as data, with no vip_list key.
        return new DataResponse()
                .setStatus(Status.SUCCESS)
                .setMsg("查询成功")
                .setCode("0")
                .setData(jsonObject);
    }

    /**
     * Ends the user's WeChat session on the worker; on SUCCESS the whole parsed reply, not only
     * its data, is returned under message. genQrcode calls this first and ignores its result.
     */
    @Override
    public DataResponse userLogout(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("user_id", user_id);
        jsonObject.put("update", true);
        String result = "";
        Query query_ = new Query();
        query_.addCriteria(Criteria.where("user_id").is(user_id));
        User user_ = mongoTemplate.findOne(query_, User.class);
        log.info("----user----" + user_);
        String port = UserPortUtils.getUserPort(user_.getPort());
        try {
            result = NetWorkCommon.commonwx(jsonObject, "/user/logout", port);
            JSONObject object = JSONObject.parseObject(result);
            if (object.containsKey("status")) {
                log.info("---------" + object);
                if ("SUCCESS".equals(object.getString("status"))) {
                    jsonObject.put("message", object);
                    return new DataResponse()
                            .setStatus(Status.SUCCESS)
                            .setCode("0")
                            .setData(jsonObject);
                } else {
                    String msg = object.getString("msg");
                    if (NotOnline.equals(msg)) {
                        msg = "当前微信暂未绑定";
                    }
                    return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg(msg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.info(e, e);
        }
        return new DataResponse().setStatus(Status.FAILED).setMsg(result);
    }

    /**
     * Passes the request straight to the WeChat agent's /wxAuth/getContactList; getContactListV2
     * goes through the user's worker port instead.
     */
    @Override
    public DataResponse getContactList(DataRequest dataRequest) {
        return wechatAgent.callRest(dataRequest, "/wxAuth/getContactList");
    }

    /**
     * Reads the contact list from the worker with update false and returns only the
     * data.contact_list array under message. A SUCCESS reply lacking that array, or a reply with
     * no status key, ends in the generic failure whose message names the user_id.
     */
    @Override
    public DataResponse getContactListV2(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("user_id", user_id);
        jsonObject.put("update", false);
        String result = "";
        Query query_ = new Query();
        query_.addCriteria(Criteria.where("user_id").is(user_id));
        User user_ = mongoTemplate.findOne(query_, User.class);
        String port = UserPortUtils.getUserPort(user_.getPort());
        try {
            result = NetWorkCommon.commonwx(jsonObject, "/user/getContactList", port);
            JSONObject object = JSONObject.parseObject(result);
            if (object.containsKey("status")) {
                if ("SUCCESS".equals(object.getString("status"))) {
                    if (object.getJSONObject("data").containsKey("contact_list") && null != object.getJSONObject("data").get("contact_list")) {
                        jsonObject.put("message", object.getJSONObject("data").getJSONArray("contact_list"));
                        return new DataResponse()
                                .setStatus(Status.SUCCESS)
                                .setCode("0")
                                .setData(jsonObject);
                    }
                } else {
                    String msg = object.getString("msg");
                    if (NotOnline.equals(msg)) {
                        msg = "当前微信暂未绑定";
                    }
                    return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg(msg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error("-获取联系人失败--user_id---" + user_id, e);
        }
        log.info("-获取联系人失败--user_id---" + user_id);
        return new DataResponse().setStatus(Status.FAILED).setMsg("-获取联系人失败--user_id---" + user_id);
    }

    /**
     * Asks the worker to resume the user's online session; success carries only a fixed message
     * and no data, and failures are logged with the user_id.
     */
    @Override
    public DataResponse resumeOnline(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("user_id", user_id);
        jsonObject.put("active", active);
        String result = "";
        Query query_ = new Query();
        query_.addCriteria(Criteria.where("user_id").is(user_id));
        User user_ = mongoTemplate.findOne(query_, User.class);
        String port = UserPortUtils.getUserPort(user_.getPort());
        try {
            result = NetWorkCommon.commonwx(jsonObject, "/user/resumeOnline", port);
            JSONObject object = JSONObject.parseObject(result);
            if (object.containsKey("status")) {
                if ("SUCCESS".equals(object.getString("status"))) {
                    return new DataResponse()
                            .setStatus(Status.SUCCESS)
                            .setCode("0")
                            .setMsg("resumeOnline成功");
                } else {
                    String msg = object.getString("msg");
                    if (NotOnline.equals(msg)) {
                        msg = "当前微信暂未绑定";
                    }
                    return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg(msg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error("-获取联系人失败WX_GET_resumeOnline_PATH--user_id---" + user_id, e);
        }
        log.info("-获取联系人失败WX_GET_resumeOnline_PATH--user_id---" + user_id);
        return new DataResponse().setStatus(Status.FAILED).setMsg("-获取联系人失败-WX_GET_resumeOnline_PATH-user_id---" + user_id);
    }

    /**
     * Fetches one contact by wx_id with update true and returns its data object under message;
     * getGroupsMemberList and delGroupMember make the same worker call with a group's id to read
     * its owner.
     */
    @Override
    public DataResponse getContact(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        String wx_id = data.getString("wx_id");
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("user_id", user_id);
        jsonObject.put("wx_id", wx_id);
        jsonObject.put("update", true);
        String result = "";
        Query query_ = new Query();
        query_.addCriteria(Criteria.where("user_id").is(user_id));
        User user_ = mongoTemplate.findOne(query_, User.class);
        String port = UserPortUtils.getUserPort(user_.getPort());
        try {
            result = NetWorkCommon.commonwx(jsonObject, "/user/getContact", port);
            log.info("--getGroups---" + result);
            JSONObject object = JSONObject.parseObject(result);
            if (object.containsKey("status")) {
                log.info(object);
                if ("SUCCESS".equals(object.getString("status"))) {
                    jsonObject.put("message", JSONObject.parseObject(result).getJSONObject("data"));
                    return new DataResponse()
                            .setStatus(Status.SUCCESS)
                            .setCode("0")
                            .setData(jsonObject);
                } else {
                    String msg = object.getString("msg");
                    if (NotOnline.equals(msg)) {
                        msg = "当前微信暂未绑定";
                    }
                    return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg(msg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.info(e, e);
        }
        return new DataResponse().setStatus(Status.FAILED).setMsg(result);
    }

    /**
     * Starts a fresh QR-code login: it logs the user out, picks a port from
     * UserPortUtils.getSysPort, saves it on the User, and asks the worker on that port for a QR
     * code. Storing the port before the call lets the later methods, which read User.port, reach
     * the same worker. When rebind is absent the request also sets auto_login to Y.
     */
    @Override
    public DataResponse genQrcode(DataRequest dataRequest) {
        // Logout runs against the previously stored port, before that port is replaced below, and
        // its outcome is not checked.
        userLogout(dataRequest);
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        String rebind = data.getString("rebind");
        data.getString("auto_login");
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("user_id", user_id);
        jsonObject.put("active", active);
        jsonObject.put("rebind", rebind);
        if (StringUtils.isNull(rebind)) {
            jsonObject.put("auto_login", "Y");
        }
        Query query_ = new Query();
        query_.addCriteria(Criteria.where("user_id").is(user_id));
        String port = UserPortUtils.getSysPort();
        log.info("------port-----" + port);
        Update update = new Update();
        update.set("port", port);
        // Upsert on user_id means a user_id with no User document gets a new one holding only the
        // port.
        mongoTemplate.upsert(query_, update, User.class);
        // 微信绑定功能正在维护,暂停使用 (WeChat binding under maintenance) is what the caller sees when commonwx
        // throws before result is reassigned, because the final return uses result as its message.
        String result = "微信绑定功能正在维护,暂停使用";
        try {
            result = NetWorkCommon.commonwx(jsonObject, "/user/genQrcode", port);
            log.info("--WX_GET_GENQRCODE_PATH---" + result);
            JSONObject object = JSONObject.parseObject(result);
            if (object.containsKey("status")) {
                log.info(object);
                if ("SUCCESS".equals(object.getString("status"))) {
                    // The QR image itself is not part of this response; success only carries a
                    // fixed 获取成功 (fetched) message next to the request fields.
                    jsonObject.put("message", "获取成功");
                    return new DataResponse()
                            .setStatus(Status.SUCCESS)
                            .setCode("0")
                            .setData(jsonObject);
                } else {
                    String msg = object.getString("msg");
                    if (NotOnline.equals(msg)) {
                        msg = "当前微信暂未绑定";
                    }
                    return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg(msg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.info(e, e);
        }
        return new DataResponse().setStatus(Status.FAILED).setMsg(result);
    }

    /**
     * Resolves vip_id to the group's wx_id for this user and asks the worker for its members
     * through /user/getGroupMembers, returning the data object as it is; unlike
     * getGroupsMemberList it adds no owner or friend flags.
     */
    @Override
    public DataResponse getGroupMembers(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        String vip_id = data.getString("vip_id");
        Query query = new Query();
        query.addCriteria(Criteria.where("vip_id").is(vip_id));
        query.addCriteria(Criteria.where("user_id").is(user_id));
        Vip vip = mongoTemplate.findOne(query, Vip.class);
        if (null == vip) {
            return new DataResponse().setStatus(Status.FAILED).setMsg("会员不存在");
        }
        String wx_id = vip.getWx_id();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("user_id", user_id);
        jsonObject.put("wx_id", wx_id);
        String result = "";
        Query query_ = new Query();
        query_.addCriteria(Criteria.where("user_id").is(user_id));
        User user_ = mongoTemplate.findOne(query_, User.class);
        String port = UserPortUtils.getUserPort(user_.getPort());
        try {
            result = NetWorkCommon.commonwx(jsonObject, "/user/getGroupMembers", port);
            log.info("-getGroupMembers--" + result);
            JSONObject object = JSONObject.parseObject(result);
            if (object.containsKey("status")) {
                log.info("---成功----" + object);
                if ("SUCCESS".equals(object.getString("status"))) {
                    jsonObject.put("message", JSONObject.parseObject(result).getJSONObject("data"));
                    return new DataResponse()
                            .setStatus(Status.SUCCESS)
                            .setCode("0")
                            .setData(jsonObject);
                } else {
                    String msg = object.getString("msg");
                    if (NotOnline.equals(msg)) {
                        msg = "当前微信暂未绑定";
                    }
                    return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg(msg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.info(e, e);
        }
        return new DataResponse().setStatus(Status.FAILED).setMsg(result);
    }

    /**
     * Invites several wx_ids into a group. The User lookup and the split run outside the try, so a
     * missing User or a missing member_wx_ids throws to the caller rather than producing a FAILED
     * reply.
     */
    @Override
    public DataResponse addGroupMembers(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        Query query_ = new Query();
        query_.addCriteria(Criteria.where("user_id").is(user_id));
        User user_ = mongoTemplate.findOne(query_, User.class);
        String port = UserPortUtils.getUserPort(user_.getPort());
        String group_wx_id = data.getString("group_wx_id");
        String member_wx_ids = data.getString("member_wx_ids");
        log.info("--member_wx_ids---" + member_wx_ids);
        // member_wx_ids arrives as one comma-separated string and is split into an array, for
        // example "a,b,c" becomes three entries; an empty string becomes a single empty entry that
        // is still sent.
        String[] member_wx_id = member_wx_ids.split(",");
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("user_id", user_id);
        jsonObject.put("group_wx_id", group_wx_id);
        jsonObject.put("member_wx_ids", member_wx_id);
        String result = "";
        try {
            result = NetWorkCommon.commonwx(jsonObject, "/user/addGroupMembers", port);
            log.info("-getGroupMembers--" + result);
            JSONObject object = JSONObject.parseObject(result);
            if (object.containsKey("status")) {
                log.info("---成功----" + object);
                if ("SUCCESS".equals(object.getString("status"))) {
                    jsonObject.put("message", JSONObject.parseObject(result).getJSONObject("data"));
                    return new DataResponse()
                            .setStatus(Status.SUCCESS)
                            .setCode("0")
                            .setData(jsonObject);
                } else {
                    String msg = object.getString("msg");
                    if (NotOnline.equals(msg)) {
                        msg = "当前微信暂未绑定";
                    }
                    return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg(msg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.info(e, e);
        }
        return new DataResponse().setStatus(Status.FAILED).setMsg(result);
    }

    /**
     * Sends a friend request for friend_wx_id; the id travels to the worker under the key
     * group_wx_id, and the reply's data is returned under message.
     */
    @Override
    public DataResponse addFriend(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        Query query_ = new Query();
        query_.addCriteria(Criteria.where("user_id").is(user_id));
        User user_ = mongoTemplate.findOne(query_, User.class);
        String port = UserPortUtils.getUserPort(user_.getPort());
        String friend_wx_id = data.getString("friend_wx_id");
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("user_id", user_id);
        jsonObject.put("group_wx_id", friend_wx_id);
        String result = "";
        try {
            result = NetWorkCommon.commonwx(jsonObject, "/user/addFriend", port);
            log.info("-getGroupMembers--" + result);
            JSONObject object = JSONObject.parseObject(result);
            if (object.containsKey("status")) {
                log.info("---成功----" + object);
                if ("SUCCESS".equals(object.getString("status"))) {
                    jsonObject.put("message", JSONObject.parseObject(result).getJSONObject("data"));
                    return new DataResponse()
                            .setStatus(Status.SUCCESS)
                            .setCode("0")
                            .setData(jsonObject);
                } else {
                    String msg = object.getString("msg");
                    if (NotOnline.equals(msg)) {
                        msg = "当前微信暂未绑定";
                    }
                    return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg(msg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.info(e, e);
        }
        return new DataResponse().setStatus(Status.FAILED).setMsg(result);
    }

    /**
     * Creates a WeChat contact label named by vip_group_name, sent to the worker as label_name. A
     * missing User returns code -1 without a status, as login does.
     */
    @Override
    public DataResponse addContactLabel(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        Query query_ = new Query();
        query_.addCriteria(Criteria.where("user_id").is(user_id));
        User user_ = mongoTemplate.findOne(query_, User.class);
        if (null == user_) {
            return new DataResponse().setCode("-1").setMsg("发送失败,未找到对应客服");
        }
        String port = UserPortUtils.getUserPort(user_.getPort());
        String label_name = data.getString("vip_group_name");
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("user_id", user_id);
        jsonObject.put("label_name", label_name);
        String result = "";
        try {
            result = NetWorkCommon.commonwx(jsonObject, "/user/addContactLabel", port);
            log.info("-getGroupMembers--" + result);
            JSONObject object = JSONObject.parseObject(result);
            if (object.containsKey("status")) {
                log.info("---成功----" + object);
                if ("SUCCESS".equals(object.getString("status"))) {
                    jsonObject.put("message", JSONObject.parseObject(result).getJSONObject("data"));
                    return new DataResponse()
                            .setStatus(Status.SUCCESS)
                            .setCode("0")
                            .setData(jsonObject);
                } else {
                    String msg = object.getString("msg");
                    if (NotOnline.equals(msg)) {
                        msg = "当前微信暂未绑定";
                    }
                    return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg(msg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.info(e, e);
        }
        return new DataResponse().setStatus(Status.FAILED).setMsg(result);
    }

    /**
     * Deletes a contact label on WeChat; the request's id field is forwarded as label_id, and the
     * User must exist because its port is read outside the try.
     */
    @Override
    public DataResponse removeContactLabel(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        Query query_ = new Query();
        query_.addCriteria(Criteria.where("user_id").is(user_id));
        User user_ = mongoTemplate.findOne(query_, User.class);
        String label_id = data.getString("id");
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("user_id", user_id);
        jsonObject.put("label_id", label_id);
        String result = "";
        String port = UserPortUtils.getUserPort(user_.getPort());
        try {
            result = NetWorkCommon.commonwx(jsonObject, "/user/removeContactLabel", port);
            log.info("-getGroupMembers--" + result);
            JSONObject object = JSONObject.parseObject(result);
            if (object.containsKey("status")) {
                log.info("---成功----" + object);
                if ("SUCCESS".equals(object.getString("status"))) {
                    jsonObject.put("message", JSONObject.parseObject(result).getJSONObject("data"));
                    return new DataResponse()
                            .setStatus(Status.SUCCESS)
                            .setCode("0")
                            .setData(jsonObject);
                } else {
                    String msg = object.getString("msg");
                    if (NotOnline.equals(msg)) {
                        msg = "当前微信暂未绑定";
                    }
                    return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg(msg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.info(e, e);
        }
        return new DataResponse().setStatus(Status.FAILED).setMsg(result);
    }

    /**
     * Standalone trace of the label_ids building used by setContactLabel, run on four fixed
     * groups. With type del and label_id 2 the loop appends ",1", ",3" and ",4", and substring(1)
     * trims the leading comma, logging 1,3,4; with type add it would log 2,1,2,3,4 because, unlike
     * setContactLabel, it does not skip the id being added.
     */
    public static void main(String[] args) {
        String label_id = "2";
        String type = "del";
        String label_ids = "";
        JSONArray array = new JSONArray();
        JSONObject a = new JSONObject();
        a.put("vip_group_id", "1");
        JSONObject b = new JSONObject();
        b.put("vip_group_id", "2");
        JSONObject c = new JSONObject();
        c.put("vip_group_id", "3");
        JSONObject d = new JSONObject();
        d.put("vip_group_id", "4");
        array.add(a);
        array.add(b);
        array.add(c);
        array.add(d);
        if ("add".equalsIgnoreCase(type)) {
            for (int i = 0; i < array.size(); i++) {
                JSONObject jsonObject = array.getJSONObject(i);
                String id = jsonObject.getString("vip_group_id");
                // Ids of five or more characters are left out, as in setContactLabel.
                if (id.length() < 5) {
                    label_ids = label_ids + "," + id;
                }
            }
            label_ids = label_id + label_ids;
        } else {
            for (int i = 0; i < array.size(); i++) {
                JSONObject jsonObject = array.getJSONObject(i);
                String id = jsonObject.getString("vip_group_id");
                if (!label_id.equalsIgnoreCase(id)) {
                    if (id.length() < 5) {
                        label_ids = label_ids + "," + id;
                    }
                }
            }
            label_ids = label_ids.substring(1, label_ids.length());
        }
        log.info(label_ids);
    }

    /**
     * Replaces a Vip's full label set on WeChat with a comma-separated id list built from its
     * stored vipGroups plus or minus label_id. Only ids shorter than five characters are carried
     * over, so longer group ids never reach the worker. The Vip is found by vip_id alone, without
     * user_id, and must exist.
     */
    @Override
    public DataResponse setContactLabel(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        log.info(data);
        String user_id = data.getString("user_id");
        String label_id = data.getString("label_id");
        String type = data.getString("type");
        Query query_ = new Query();
        query_.addCriteria(Criteria.where("user_id").is(user_id));
        String vip_id = data.getString("vip_id");
        String label_ids = "";
        Query query1 = new Query();
        query1.addCriteria(Criteria.where("vip_id").is(vip_id));
        Vip vip = mongoTemplate.findOne(query1, Vip.class);
        String wx_id = vip.getWx_id();
        // The vipGroups array must be non-null and each entry needs a vip_group_id, since length()
        // is called on it in both loops.
        JSONArray array = vip.getVipGroups();
        log.info("----getVipGroups----" + array);
        // add keeps every other short id and puts label_id first: stored ids 1, 2, 3 with label_id
        // 2 build ",1,3" and then "2,1,3", so adding an id already present does not duplicate it.
        // Any type other than add, compared case-insensitively, removes instead.
        if ("add".equalsIgnoreCase(type)) {
            for (int i = 0; i < array.size(); i++) {
                JSONObject jsonObject = array.getJSONObject(i);
                String id = jsonObject.getString("vip_group_id");
                if (id.length() < 5) {
                    if (!id.equals(label_id)) {
                        label_ids = label_ids + "," + id;
                    }
                }
            }
            label_ids = label_id + label_ids;
        } else {
            for (int i = 0; i < array.size(); i++) {
                JSONObject jsonObject = array.getJSONObject(i);
                String id = jsonObject.getString("vip_group_id");
                // Removal drops label_id and keeps the other short ids: stored 1, 2, 3 minus 2
                // build ",1,3", which the trim below turns into "1,3".
                if (!label_id.equalsIgnoreCase(id)) {
                    if (id.length() < 5) {
                        label_ids = label_ids + "," + id;
                    }
                }
            }
            // The leading comma is cut only when StringUtils.isNotNull accepts the built string.
            if (StringUtils.isNotNull(label_ids)) {
                label_ids = label_ids.substring(1, label_ids.length());
            }
        }
        log.info("---label_ids--" + label_ids);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("user_id", user_id);
        jsonObject.put("wx_id", wx_id);
        // The whole computed list is sent under the single key label_id, together with the Vip's
        // wx_id.
        jsonObject.put("label_id", label_ids);
        String result = "";
        Query quer = new Query();
        quer.addCriteria(Criteria.where("user_id").is(user_id));
        User user_ = mongoTemplate.findOne(quer, User.class);
        String port = UserPortUtils.getUserPort(user_.getPort());
        try {
            result = NetWorkCommon.commonwx(jsonObject, "/user/setContactLabel", port);
            log.info("-getGroupMembers--" + result);
            JSONObject object = JSONObject.parseObject(result);
            if (object.containsKey("status")) {
                log.info("---成功----" + object);
                if ("SUCCESS".equals(object.getString("status"))) {
                    jsonObject.put("message", JSONObject.parseObject(result).getJSONObject("data"));
                    return new DataResponse()
                            .setStatus(Status.SUCCESS)
                            .setCode("0")
                            .setData(jsonObject);
                } else {
                    String msg = object.getString("msg");
                    if (NotOnline.equals(msg)) {
                        msg = "当前微信暂未绑定";
                    }
                    return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg(msg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.info(e, e);
        }
        return new DataResponse().setStatus(Status.FAILED).setMsg(result);
    }

    /**
     * Fetches the user's contact labels with update true and returns the data object, which holds
     * contact_label_list, under message. It is the only method here that tolerates a null
     * mongoTemplate, because WxGetContactLabel calls it on an instance created with new.
     */
    @Override
    public DataResponse getContactLabelList(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("user_id", user_id);
        jsonObject.put("update", true);
        String result = "";
        Query query_ = new Query();
        query_.addCriteria(Criteria.where("user_id").is(user_id));
        log.info("--getContactLabelList--" + query_);
        // Fallback for an instance not built by Spring; the bean looked up is kept in the field,
        // so later calls on the same instance reuse it.
        if (mongoTemplate == null) {
            mongoTemplate = (MongoTemplate) SpringUtils.getBean("mongoTemplate");
        }
        User user_ = mongoTemplate.findOne(query_, User.class);
        String port = UserPortUtils.getUserPort(user_.getPort());
        try {
            result = NetWorkCommon.commonwx(jsonObject, "/user/getContactLabelList", port);
            log.info("-getContactLabelList--" + result);
            JSONObject object = JSONObject.parseObject(result);
            if (object.containsKey("status")) {
                log.info("---成功----" + object);
                if ("SUCCESS".equals(object.getString("status"))) {
                    jsonObject.put("message", JSONObject.parseObject(result).getJSONObject("data"));
                    return new DataResponse()
                            .setStatus(Status.SUCCESS)
                            .setCode("0")
                            .setData(jsonObject);
                } else {
                    String msg = object.getString("msg");
                    if (NotOnline.equals(msg)) {
                        msg = "当前微信暂未绑定";
                    }
                    return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg(msg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.info(e, e);
        }
        return new DataResponse().setStatus(Status.FAILED).setMsg(result);
    }

    /**
     * Adds one wx_id to group_id through the worker and, on SUCCESS, returns the whole parsed
     * reply as data rather than putting the worker's data under message.
     */
    @Override
    public DataResponse addGroupMember(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        String group_id = data.getString("group_id");
        String wx_id = data.getString("wx_id");
        Query query_ = new Query();
        query_.addCriteria(Criteria.where("user_id").is(user_id));
        User user_ = mongoTemplate.findOne(query_, User.class);
        String port = UserPortUtils.getUserPort(user_.getPort());
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("user_id", user_id);
        jsonObject.put("group_id", group_id);
        jsonObject.put("wx_id", wx_id);
        String result = "";
        try {
            result = NetWorkCommon.commonwx(jsonObject, "/user/addGroupMember", port);
            log.info("-getContactLabelList--" + result);
            JSONObject object = JSONObject.parseObject(result);
            if (object.containsKey("status")) {
                log.info("---成功----" + object);
                if ("SUCCESS".equals(object.getString("status"))) {
                    return new DataResponse()
                            .setStatus(Status.SUCCESS)
                            .setCode("0")
                            .setData(object);
                } else {
                    String msg = object.getString("msg");
                    if (NotOnline.equals(msg)) {
                        msg = "当前微信暂未绑定";
                    }
                    return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg(msg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.info(e, e);
        }
        return new DataResponse().setStatus(Status.FAILED).setMsg(result);
    }

    /**
     * Removes wx_id from group_id only after a getContact call on the group shows that its owner
     * equals the User's own wx_id; otherwise it returns 您不是群主 (you are not the group owner)
     * without calling delete. The ownership check uses a separate body in which group_id is sent
     * as wx_id.
     */
    @Override
    public DataResponse delGroupMember(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        String group_id = data.getString("group_id");
        String wx_id = data.getString("wx_id");
        Query query_ = new Query();
        query_.addCriteria(Criteria.where("user_id").is(user_id));
        User user_ = mongoTemplate.findOne(query_, User.class);
        String port = UserPortUtils.getUserPort(user_.getPort());
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("user_id", user_id);
        jsonObject.put("group_id", group_id);
        jsonObject.put("wx_id", wx_id);
        String result = "";
        try {
            JSONObject jsonObject_ = new JSONObject();
            jsonObject_.put("user_id", user_id);
            jsonObject_.put("wx_id", group_id);
            result = NetWorkCommon.commonwx(jsonObject_, "/user/getContact", port);
            // flag stays false when the getContact reply has no status key, which skips the delete
            // and ends in 删除失败 (delete failed).
            Boolean flag = false;
            log.info("-getContactLabelList--" + result);
            JSONObject object = JSONObject.parseObject(result);
            if (object.containsKey("status")) {
                if ("SUCCESS".equals(object.getString("status"))) {
                    String owner_wx_id = object.getJSONObject("data").getJSONObject("contact_info").getString("owner");
                    // owner_wx_id is the receiver of equals, so a group reply without an owner
                    // throws, is caught, and also ends in 删除失败.
                    if (owner_wx_id.equals(user_.getWx_id())) {
                        flag = true;
                    } else {
                        return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("您不是群主");
                    }
                } else {
                    String msg = object.getString("msg");
                    if (NotOnline.equals(msg)) {
                        msg = "当前微信暂未绑定";
                    }
                    return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg(msg);
                }
            }
            if (flag) {
                result = NetWorkCommon.commonwx(jsonObject, "/user/delGroupMember", port);
                log.info("-getContactLabelList--" + result);
                JSONObject object_ = JSONObject.parseObject(result);
                if (object_.containsKey("status")) {
                    log.info("---成功----" + object_);
                    if ("SUCCESS".equals(object_.getString("status"))) {
                        return new DataResponse()
                                .setStatus(Status.SUCCESS)
                                .setCode("0")
                                .setData(object_);
                    } else {
                        String msg = object_.getString("msg");
                        if (NotOnline.equals(msg)) {
                            msg = "当前微信暂未绑定";
                        }
                        return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg(msg);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.info(e, e);
        }
        return new DataResponse().setStatus(Status.FAILED).setMsg("删除失败");
    }

    /**
     * Pages through one user's def_wx_login entries using the driver's DBCollection API directly,
     * and returns them under message as maps in which the ObjectId under _id has been replaced by
     * its string form under id.
     */
    @Override
    public DataResponse wx_login_log(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        // getIntValue reads a missing page_num or page_size as 0.
        int page_num = data.getIntValue("page_num");
        int page_size = data.getIntValue("page_size");
        DBCollection collection = mongoTemplate.getCollection("def_wx_login");
        BasicDBObject basicDB = new BasicDBObject();
        BasicDBList basicDBList1 = new BasicDBList();
        basicDBList1.add(new BasicDBObject("user_id", user_id));
        // An $and with a single clause matches the same documents as a plain user_id filter.
        basicDB.put("$and", basicDBList1);
        // page_num is zero-based: page_num 2 with page_size 10 skips 20 entries and returns the
        // 21st to 30th. A MongoDB limit of 0 means no limit, so page_size 0 returns every entry.
        // login_time values are strings from TimeUtils, so the descending sort orders them as
        // strings.
        DBCursor dbCur = collection.find(basicDB).skip(page_num * page_size).limit(page_size)
                .sort(new BasicDBObject("login_time", -1));
        JSONObject jsonObject = new JSONObject();
        JSONArray productList = new JSONArray();
        while (dbCur.hasNext()) {
            DBObject object = dbCur.next();
            Map<String, String> map = object.toMap();
            // Every MongoDB document has an _id, so toString is always called on a value; the id
            // key then carries its string form for the client.
            Object id = map.get("_id");
            map.put("id", id.toString());
            map.remove("_id");
            productList.add(map);
        }
        jsonObject.put("message", productList);
        return dataResponse.setStatus(Status.SUCCESS).setData(jsonObject).setCode("0");
    }

    /**
     * Asks the worker to upload the image stored under img_key; on SUCCESS data.upload_info
     * carries big_url, which publishPicture puts into posts. Failures keep the worker's msg,
     * defaulting to 上传图片失败 (image upload failed), without the not-bound substitution the other
     * methods make.
     */
    @Override
    public DataResponse snsUploadImg(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        String img_key = data.getString("img_key");
        Query query_ = new Query();
        query_.addCriteria(Criteria.where("user_id").is(user_id));
        User user_ = mongoTemplate.findOne(query_, User.class);
        String port = UserPortUtils.getUserPort(user_.getPort());
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("user_id", user_id);
        jsonObject.put("img_key", img_key);
        String result = "";
        try {
            result = NetWorkCommon.commonwx(jsonObject, "/user/snsUploadImg", port);
            log.info("-snsUploadImg--" + result);
            JSONObject object = JSONObject.parseObject(result);
            if (object.containsKey("status")) {
                log.info("---成功----" + object);
                if ("SUCCESS".equals(object.getString("status"))) {
                    jsonObject.put("message", JSONObject.parseObject(result).getJSONObject("data"));
                    return new DataResponse()
                            .setStatus(Status.SUCCESS)
                            .setCode("0")
                            .setData(jsonObject);
                } else {
                    String msg = object.getString("msg");
                    if (StringUtils.isNull(msg)) {
                        msg = "上传图片失败";
                    }
                    return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg(msg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.info(e, e);
        }
        return new DataResponse().setStatus(Status.FAILED).setMsg(result);
    }

    /**
     * Publishes a stored Material to the user's WeChat moments, choosing the post form by
     * material_type: 1 text, 2 images with optional QR composites, 3 a generated QR code, 4 a
     * stored image, 5 a link card; other types are refused. Uploaded addresses are written back to
     * def_material so type 2 plain images and type 5 covers are uploaded once. Any exception
     * becomes FAILED with its message, and a successful post is logged as a LogWechatMoments
     * entry.
     */
    @Override
    public DataResponse publishPicture(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        String material_id = data.getString("material_id");
        String material_type = "";
        try {
            // Without a material_id no material branch runs and nothing is published; the response
            // created above goes straight to the status check after the try.
            if (StringUtils.isNotNull(material_id)) {
                Query query = new Query();
                query.addCriteria(Criteria.where("material_id").is(material_id));
                Material material = mongoTemplate.findOne(query, Material.class);
                if (material == null) {
                    return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("素材不存在");
                }
                material_type = material.getMaterial_type();
                if ("1".equals(material_type)) {
                    // data is the request's own object, so content and every later key are added
                    // to the caller's request before it is passed on to the helper.
                    data.put("content", material.getMaterial_content());
                    dataResponse = snsPublish(dataRequest);
                } else if ("2".equals(material_type)) {
                    data.put("content_desc", material.getMaterial_content());
                    JSONArray pictures = new JSONArray();
                    JSONArray image_url = material.getImage_url();
                    // Each image entry adds exactly one address to pictures or aborts the method,
                    // so the post keeps the material's image order.
                    for (int i = 0; i < image_url.size(); i++) {
                        JSONObject img_obj = image_url.getJSONObject(i);
                        String image = img_obj.getString("image_url");
                        // The link comes from url, falling back to product_url only when url is
                        // absent; an image with neither is posted as a plain picture, and one with
                        // a link gets a QR code drawn on it.
                        String url = img_obj.getString("url") == null ? img_obj.getString("product_url") : img_obj.getString("url");
                        if (StringUtils.isNull(url)) {
                            // wechat_url caches the big_url of an earlier upload of this image, so
                            // the upload is skipped on later publishes.
                            if (StringUtils.isNotNull(img_obj.getString("wechat_url"))) {
                                pictures.add(img_obj.getString("wechat_url"));
                            } else {
                                DataRequest dataRequest1 = new DataRequest();
                                JSONObject data1 = new JSONObject();
                                data1.put("user_id", user_id);
                                data1.put("img_key", image);
                                dataRequest1.setData(data1);
                                DataResponse dataResponse1 = snsUploadImg(dataRequest1);
                                if (!dataResponse1.getStatus().equals(Status.SUCCESS)) {
                                    return dataResponse1;
                                }
                                // Assumes a SUCCESS upload reply holds data.upload_info; its
                                // big_url is the address the post references.
                                JSONObject upload_info = dataResponse1.getData().getJSONObject("message").getJSONObject("upload_info");
                                pictures.add(upload_info.getString("big_url"));

                                // 更新wechat_url地址
                                BasicDBObject update_query = new BasicDBObject();
                                update_query.put("material_id", material_id);
                                // The positional $ targets the first image_url element whose
                                // image_url equals this key, so the cached wechat_url lands on
                                // that entry of the material.
                                update_query.put("image_url.image_url", image);
                                BasicDBObject update_item = new BasicDBObject("image_url.$.wechat_url", upload_info.getString("big_url"));
                                BasicDBObject update_data = new BasicDBObject("$set", update_item);
                                mongoTemplate.getCollection("def_material").update(update_query, update_data);
                            }
                        } else {
                            // direction must be present, because a null Integer cannot be unboxed
                            // into int; the failure ends the whole publish in the catch block.
                            int direction = img_obj.getInteger("direction");
                            String material_dynamic_code_url = img_obj.getString("material_dynamic_code_url");
                            String redirect_uri = img_obj.getString("redirect_uri");
                            String product_id = img_obj.getString("product_id");
                            String activity_id = img_obj.getString("activity_id");
                            String team_id = img_obj.getString("team_id");

                            // redirect_uri is a template: <user_id>, <material_id> and
                            // <product_url> are always filled, while <product_id>, <activity_id>
                            // and <team_id> are filled only when present, so an absent value
                            // leaves its placeholder in the address.
                            redirect_uri = redirect_uri.replace("<user_id>", user_id).replace("<material_id>", material_id).replace("<product_url>", url);
                            if (StringUtils.isNotNull(product_id)) {
                                redirect_uri = redirect_uri.replace("<product_id>", product_id);
                            }
                            if (StringUtils.isNotNull(activity_id)) {
                                redirect_uri = redirect_uri.replace("<activity_id>", activity_id);
                            }
                            if (StringUtils.isNotNull(team_id)) {
                                redirect_uri = redirect_uri.replace("<team_id>", team_id);
                            }
                            // Encoding after all substitutions turns the complete redirect address
                            // into one URL-encoded value before it is placed into
                            // material_dynamic_code_url; the one-argument URLEncoder.encode uses
                            // the platform default charset.
                            redirect_uri = URLEncoder.encode(redirect_uri);

                            material_dynamic_code_url = material_dynamic_code_url.replace("<redirect_uri>", redirect_uri);
                            JSONObject param = new JSONObject();
                            param.put("url", material_dynamic_code_url);
                            // The long code URL is shortened first, and the QR code below encodes
                            // the tiny_url returned by the agent.
                            JSONObject tiny_url_data = tinyUrlAgent.getData(param, "/tinyUrl/generate");

                            // The material image is fetched from OSS_DOMAIN, a slash and its key,
                            // through the signed address returned by aliCDNUrlAuth.
                            image = aliCDNUrlAuth.getAuthURLA(OSS_DOMAIN + "/" + image);
                            InputStream bigImgIs = new URL(image).openStream();

                            BufferedImage smallImg = QRCodeUtil.createImage(tiny_url_data.getString("tiny_url"), "", false);
                            // The QR image is drawn onto the material image with zero offsets,
                            // placed according to direction.
                            BufferedImage buffImg = QRCodeUtil.bigImgAddSmallImgAndText(bigImgIs, smallImg, 0.0, 0.0, 0.0, 0.0, direction);
                            ByteArrayOutputStream os = new ByteArrayOutputStream();
                            ImageIO.write(buffImg, "jpg", os);
                            InputStream is = new ByteArrayInputStream(os.toByteArray());
                            // The file name is the current millisecond count, a dash and the
                            // picture index, for example <millis>-2.jpg for index 2, so names stay
                            // distinct within one publish.
                            String name = System.currentTimeMillis() + "-" + i + ".jpg";
                            blobClient.passFileStrem("material-imgs/", material_id + "/" + name, is);
                            String image_key = "material_imgs/" + material_id + "/" + name;

                            DataRequest dataRequest1 = new DataRequest();
                            JSONObject data1 = new JSONObject();
                            data1.put("user_id", user_id);
                            data1.put("img_key", image_key);
                            dataRequest1.setData(data1);
                            // Composite images are uploaded on every publish and, unlike plain
                            // images, their big_url is not cached on the material.
                            DataResponse dataResponse1 = snsUploadImg(dataRequest1);
                            if (!dataResponse1.getStatus().equals(Status.SUCCESS)) {
                                // An upload failure aborts the publish at once; pictures already
                                // uploaded in earlier iterations are not posted.
                                return dataResponse1;
                            }
                            JSONObject upload_info = dataResponse1.getData().getJSONObject("message").getJSONObject("upload_info");
                            pictures.add(upload_info.getString("big_url"));
                        }
                    }
                    // pictures holds one big_url per image entry, still untrimmed;
                    // snsPublishPicture shortens them before sending.
                    data.put("pictures", pictures);
                    dataRequest.setData(data);
                    dataResponse = snsPublishPicture(dataRequest);
                } else if ("3".equals(material_type) || "4".equals(material_type)) {
                    JSONArray pictures = new JSONArray();
                    String image_key = "";
                    // Type 3 encodes material_qrcode as a fresh QR image and stores it in blob
                    // storage; type 4 uses the key in material_all_url as it is.
                    if ("3".equals(material_type)) {
                        String url = material.getMaterial_qrcode();
                        BufferedImage buffImg = QRCodeUtil.createImage(url, "", false);
                        ByteArrayOutputStream os = new ByteArrayOutputStream();
                        ImageIO.write(buffImg, "jpg", os);
                        InputStream is = new ByteArrayInputStream(os.toByteArray());
                        String name = System.currentTimeMillis() + "-.jpg";
                        blobClient.passFileStrem("material-imgs/", material_id + "/" + name, is);
                        image_key = "material_imgs/" + material_id + "/" + name;
                    } else {
                        image_key = material.getMaterial_all_url();
                    }
                    DataRequest dataRequest1 = new DataRequest();
                    JSONObject data1 = new JSONObject();
                    data1.put("user_id", user_id);
                    data1.put("img_key", image_key);
                    dataRequest1.setData(data1);
                    DataResponse dataResponse1 = snsUploadImg(dataRequest1);
                    if (!dataResponse1.getStatus().equals(Status.SUCCESS)) {
                        return dataResponse1;
                    }
                    JSONObject upload_info = dataResponse1.getData().getJSONObject("message").getJSONObject("upload_info");
                    pictures.add(upload_info.getString("big_url"));
                    // 更新wechat_url地址
                    BasicDBObject update_query = new BasicDBObject();
                    // For types 3 and 4 the cached address goes to a top-level wechat_url on the
                    // material; this method does not read it back, so each publish of these types
                    // uploads again.
                    update_query.put("material_id", material_id);
                    BasicDBObject update_item = new BasicDBObject("wechat_url", upload_info.getString("big_url"));
                    BasicDBObject update_data = new BasicDBObject("$set", update_item);
                    mongoTemplate.getCollection("def_material").update(update_query, update_data);
                    // Types 3 and 4 post a single image with an empty description.
                    data.put("content_desc", "");
                    data.put("pictures", pictures);
                    dataRequest.setData(data);
                    dataResponse = snsPublishPicture(dataRequest);
                } else if ("5".equals(material_type)) {
                    String image_url = "";
                    // Cover image priority: the first media entry, then article_image_url, then
                    // the first src attribute in material_content. A found image is uploaded and
                    // media is set to a one-element array holding its big_url, so later publishes
                    // take the media branch without uploading.
                    if (material.getMedia().size() <= 0) {
                        if (StringUtils.isNotNull(material.getArticle_image_url())) {
                            image_url = material.getArticle_image_url();
                        } else {
                            String material_content = material.getMaterial_content();
                            // Captures a src value with optional quotes, for example <img
                            // src="pic.png"> gives pic.png; with no match image_url stays empty
                            // and the link card is posted without an image.
                            Matcher m = Pattern.compile("\\bsrc\\b\\s*=\\s*[\\'\\\"]?([^\\'\\\"]*)[\\'\\\"]?").matcher(material_content);
                            if (m.find()) {
                                image_url = m.group(1);
                            }
                        }
                        if (StringUtils.isNotNull(image_url)) {
                            DataRequest dataRequest1 = new DataRequest();
                            JSONObject data1 = new JSONObject();
                            data1.put("user_id", user_id);
                            // The address is passed as img_key whether it came from
                            // article_image_url or from the HTML content.
                            data1.put("img_key", image_url);
                            dataRequest1.setData(data1);
                            DataResponse dataResponse1 = snsUploadImg(dataRequest1);
                            if (!dataResponse1.getStatus().equals(Status.SUCCESS)) {
                                return dataResponse1;
                            }
                            JSONObject upload_info = dataResponse1.getData().getJSONObject("message").getJSONObject("upload_info");
                            image_url = upload_info.getString("big_url");
                            // update material_id media
                            BasicDBObject update_query = new BasicDBObject();
                            update_query.put("material_id", material_id);
                            JSONArray media = new JSONArray();
                            media.add(image_url);
                            BasicDBObject update_item = new BasicDBObject("media", media);
                            BasicDBObject update_data = new BasicDBObject("$set", update_item);
                            mongoTemplate.getCollection("def_material").update(update_query, update_data);
                        }
                    } else {
                        // media[0] already holds an uploaded big_url, so it is used without
                        // another upload.
                        image_url = material.getMedia().getString(0);
                    }
                    // A material with no article_url links to the share page on domain, for
                    // example material m1 gives domain + /m/share/article.html?id=m1.
                    String material_url = material.getArticle_url() != null ? material.getArticle_url() :
                            domain + "/m/share/article.html?id=" + material_id;
                    // A missing description is sent as an empty string rather than left out.
                    String material_des = material.getMaterial_des() != null ? material.getMaterial_des() : "";
                    data.put("content_desc", material_des);
                    data.put("url", material_url);
                    data.put("title", material.getMaterial_name());
                    data.put("img_url", image_url);
                    dataRequest.setData(data);
                    dataResponse = snsPublishLink(dataRequest);
                } else {
                    return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("素材类型不支持发布朋友圈");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The exception's localized message becomes the reply text, with code -1 and nothing
            // logged to LogWechatMoments.
            return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg(e.getLocalizedMessage());
        }
        log.info("=====发布朋友圈接口===" + dataRequest.toString());
        // Only a successful post is logged, with the publish_info from the worker's reply stored
        // as the entry's content.
        if (dataResponse.getStatus().equals(Status.SUCCESS)) {
            LogWechatMoments logWechatMoments = new LogWechatMoments();
            logWechatMoments.setCreator(user_id);
            logWechatMoments.setUser_id(user_id);
            logWechatMoments.setCreated_time(TimeUtils.getTime(System.currentTimeMillis()));
            logWechatMoments.setMaterial_id(material_id);
            logWechatMoments.setMaterial_type(material_type);
            logWechatMoments.setStatus("SUCCESS");
            // All three sns helpers put the worker's data under message, so publish_info is read
            // the same way whichever helper ran.
            logWechatMoments.setContent(dataResponse.getData().getJSONObject("message").getJSONObject("publish_info"));
            mongoTemplate.insert(logWechatMoments);
        }
        return dataResponse;
    }

    /**
     * Sends a moments post with content_desc and a list of image addresses through
     * /user/snsPublishPicture. Failures keep the worker's msg, defaulting to 发布朋友圈失败 (moments post
     * failed), without the not-bound substitution.
     */
    private DataResponse snsPublishPicture(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        String content_desc = data.getString("content_desc");
        JSONArray pictures_o = data.getJSONArray("pictures");
        JSONArray pictures = new JSONArray();
        for (int i = 0; i < pictures_o.size(); i++) {
            String picture = pictures_o.getString(i);
            // Each address loses its last character before sending, so a 40-character big_url is
            // sent as its first 39 characters; an empty entry would make substring throw outside
            // the try.
            picture = picture.substring(0, picture.length() - 1);
            pictures.add(picture);
        }
        Query query_ = new Query();
        query_.addCriteria(Criteria.where("user_id").is(user_id));
        User user_ = mongoTemplate.findOne(query_, User.class);
        String port = UserPortUtils.getUserPort(user_.getPort());
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("user_id", user_id);
        jsonObject.put("content_desc", content_desc);
        jsonObject.put("pictures", pictures);
        String result = "";
        try {
            result = NetWorkCommon.commonwx(jsonObject, "/user/snsPublishPicture", port);
            log.info("-snsPublishPicture--" + result);
            JSONObject object = JSONObject.parseObject(result);
            if (object.containsKey("status")) {
                log.info("---成功----" + object);
                if ("SUCCESS".equals(object.getString("status"))) {
                    jsonObject.put("message", JSONObject.parseObject(result).getJSONObject("data"));
                    return new DataResponse()
                            .setStatus(Status.SUCCESS)
                            .setCode("0")
                            .setData(jsonObject);
                } else {
                    String msg = object.getString("msg");
                    if (StringUtils.isNull(msg)) {
                        msg = "发布朋友圈失败";
                    }
                    return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg(msg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.info(e, e);
        }
        return new DataResponse().setStatus(Status.FAILED).setMsg(result);
    }

    /**
     * Posts a link card by sending the whole request data object as the body, so every key
     * publishPicture set (content_desc, url, title, img_url) and any others the caller sent reach
     * the worker. The reply's data is added to that same object under message and returned.
     */
    private DataResponse snsPublishLink(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        String img_url = data.getString("img_url");
        if (StringUtils.isNotNull(img_url)) {
            // img_url loses its last character, like each picture in snsPublishPicture, and is
            // written back into data before it is sent.
            img_url = img_url.substring(0, img_url.length() - 1);
            data.put("img_url", img_url);
        }
        Query query_ = new Query();
        query_.addCriteria(Criteria.where("user_id").is(user_id));
        User user_ = mongoTemplate.findOne(query_, User.class);
        String port = UserPortUtils.getUserPort(user_.getPort());
        String result = "";
        try {
            result = NetWorkCommon.commonwx(data, "/user/snsPublishLink", port);
            log.info("-snsPublishLink--" + result);
            JSONObject object = JSONObject.parseObject(result);
            if (object.containsKey("status")) {
                log.info("---成功----" + object);
                if ("SUCCESS".equals(object.getString("status"))) {
                    data.put("message", JSONObject.parseObject(result).getJSONObject("data"));
                    return new DataResponse()
                            .setStatus(Status.SUCCESS)
                            .setCode("0")
                            .setData(data);
                } else {
                    String msg = object.getString("msg");
                    if (StringUtils.isNull(msg)) {
                        msg = "发布朋友圈失败";
                    }
                    return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg(msg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.info(e, e);
        }
        return new DataResponse().setStatus(Status.FAILED).setMsg(result);
    }

    /**
     * Posts a text-only moment with content; a missing msg becomes 发布朋友圈失败, and the not-online
     * message is replaced with the not-bound notice.
     */
    private DataResponse snsPublish(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        String content = data.getString("content");
        Query query_ = new Query();
        query_.addCriteria(Criteria.where("user_id").is(user_id));
        User user_ = mongoTemplate.findOne(query_, User.class);
        String port = UserPortUtils.getUserPort(user_.getPort());
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("user_id", user_id);
        jsonObject.put("content", content);
        String result = "";
        try {
            result = NetWorkCommon.commonwx(jsonObject, "/user/snsPublish", port);
            log.info("-snsPublish--" + result);
            JSONObject object = JSONObject.parseObject(result);
            if (object.containsKey("status")) {
                log.info("---成功----" + object);
                if ("SUCCESS".equals(object.getString("status"))) {
                    jsonObject.put("message", JSONObject.parseObject(result).getJSONObject("data"));
                    return new DataResponse()
                            .setStatus(Status.SUCCESS)
                            .setCode("0")
                            .setData(jsonObject);
                } else {
                    String msg = object.getString("msg");
                    if (StringUtils.isNull(msg)) {
                        msg = "发布朋友圈失败";
                    }
                    if (NotOnline.equals(msg)) {
                        msg = "当前微信暂未绑定";
                    }
                    return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg(msg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.info(e, e);
        }
        return new DataResponse().setStatus(Status.FAILED).setMsg(result);
    }

    /**
     * Deletes a published moment identified by content_id; an absent msg defaults to 删除失败 before
     * the not-online substitution is checked.
     */
    @Override
    public DataResponse snsRemove(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        String content_id = data.getString("content_id");
        Query query_ = new Query();
        query_.addCriteria(Criteria.where("user_id").is(user_id));
        User user_ = mongoTemplate.findOne(query_, User.class);
        String port = UserPortUtils.getUserPort(user_.getPort());
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("user_id", user_id);
        jsonObject.put("content_id", content_id);
        String result = "";
        try {
            result = NetWorkCommon.commonwx(jsonObject, "/user/snsRemove", port);
            log.info("-snsRemove--" + result);
            JSONObject object = JSONObject.parseObject(result);
            if (object.containsKey("status")) {
                log.info("---成功----" + object);
                if ("SUCCESS".equals(object.getString("status"))) {
                    jsonObject.put("message", JSONObject.parseObject(result).getJSONObject("data"));
                    return new DataResponse()
                            .setStatus(Status.SUCCESS)
                            .setCode("0")
                            .setData(jsonObject);
                } else {
                    String msg = object.getString("msg");
                    if (StringUtils.isNull(msg)) {
                        msg = "删除失败";
                    }
                    if (NotOnline.equals(msg)) {
                        msg = "当前微信暂未绑定";
                    }
                    return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg(msg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.info(e, e);
        }
        return new DataResponse().setStatus(Status.FAILED).setMsg(result);
    }

    /**
     * Collects the user_id of each online session from the worker's /sys/info on the fixed port
     * 8080 rather than a per-user port, returning the ids under message.
     */
    @Override
    public DataResponse getOnlineUsers(DataRequest dataRequest) {
        try {
            List<String> user_ids = new ArrayList<>();
            String result = NetWorkCommon.commonwx(new JSONObject(), "/sys/info", "8080");
            JSONObject object = JSONObject.parseObject(result);
            if (object.containsKey("status")) {
                if ("SUCCESS".equals(object.getString("status"))) {
                    JSONObject jsonObject = object.getJSONObject("data");
                    JSONArray total_user_list = jsonObject.getJSONArray("total_user_list");
                    for(int i = 0; i < total_user_list.size(); i++) {
                        // Each entry of total_user_list needs is_online, since a null Boolean
                        // cannot be unboxed in the condition; that failure is caught and its
                        // message returned.
                        if(total_user_list.getJSONObject(i).getBoolean("is_online")) {
                            user_ids.add(total_user_list.getJSONObject(i).getString("user_id"));
                        }
                    }

                    JSONObject data = new JSONObject();
                    data.put("message", user_ids);
                    log.info("---------" + data);
                    return new DataResponse()
                            .setStatus(Status.SUCCESS)
                            .setCode("0")
                            .setData(data);
                } else {
                    return new DataResponse().setStatus(Status.FAILED).setMsg(result);
                }
            } else {
                return new DataResponse().setStatus(Status.FAILED).setMsg(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new DataResponse().setStatus(Status.FAILED).setMsg(e.getLocalizedMessage());
        }

    }

    /**
     * Requests a user's QR code from the WeChat agent, sending only a user_id.
     */
    @Override
    public DataResponse getUserQrcode(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String userId = data.getString("user_id");
        String storeUserId = data.getString("store_user_id");
        JSONObject jsonObject = new JSONObject();
        // store_user_id, when set, takes the place of user_id in the request.
        if (StringUtils.isNotNull(storeUserId)) {
            jsonObject.put("user_id", storeUserId);
        } else {
            jsonObject.put("user_id", userId);
        }
        return wechatAgent.callRest(new DataRequest().setData(jsonObject), "/wxAuth/getUserQrcode");
    }

    /**
     * Handles an inbound customer message forwarded under post_param. Text and image messages are
     * stored for the responsible user and pushed to that user's device; a user_enter_tempsession
     * event, any other message type and a sender with no matching Vip are acknowledged without
     * that. Every return gives SUCCESS, and exceptions propagate to the caller.
     */
    @Override
    public String acceptMessage(JSONObject request) {
        JSONObject post_param = request.getJSONObject("post_param");
        log.info("--post_param--" + post_param);
        String Event = post_param.getString("Event");
        String PicUrl = post_param.getString("PicUrl");
        String Content = post_param.getString("Content");
        String ToUserName = post_param.getString("ToUserName");
        String FromUserName = post_param.getString("FromUserName");
        String MsgType = post_param.getString("MsgType");

        String message_type = "";
        String message_content = "";
        // Event is checked before MsgType, so an event post without MsgType still returns; any
        // other post needs MsgType, since toLowerCase is called on it.
        if ("user_enter_tempsession".equals(Event)) {
            return "SUCCESS";
        } else if ("image".equals(MsgType.toLowerCase())) {
            message_type = "Picture";
            message_content = PicUrl;
        } else if ("text".equals(MsgType.toLowerCase())) {
            message_type = "Text";
            message_content = Content;
        } else {
            // Unhandled message types are kept raw in log_chat_user.
            mongoTemplate.insert(post_param, "log_chat_user");
            return "SUCCESS";
        }
        String corp_code = "";
        // The receiving account (ToUserName) is matched to a Corp by its gh field; without a match
        // corp_code stays empty and is used only in the fallback user search below.
        Corp corp = mongoTemplate.findOne(Query.query(Criteria.where("gh").is(ToUserName))
                , Corp.class);
        if (null != corp) {
            corp_code = corp.getCorp_code();
        }


        String message_direction = "0";
        String MsgId = post_param.getString("MsgId");

        JSONObject pusToUser = new JSONObject();
        // The sender is matched to a Vip by mini_openid; unknown senders are acknowledged and
        // nothing is stored.
        Vip vip = mongoTemplate.findOne(Query.query(Criteria.where("mini_openid").is(FromUserName))
                , Vip.class);
        if (null == vip) {
            return "SUCCESS";
        }
        String user_id = "";

        // Recipient priority: the Vip's chat_user_id, then its bound user_id, then the first
        // active R1000 user of the corp, then the fixed fallback user id below.
        String chat_user_id = vip.getChat_user_id();
        String bing_user_id = vip.getUser_id();   //绑定的 user_id
        if (StringUtils.isNotNull(chat_user_id)) {
            user_id = chat_user_id;
        } else if (StringUtils.isNotNull(bing_user_id)) {
            user_id = bing_user_id;
        }
        if (StringUtils.isNull(user_id)) {
            User user = mongoTemplate.findOne(Query.query(Criteria.where("role_type").is("R1000").and("corp_code").is(corp_code).and("is_active").is("Y"))
                    , User.class);
            if (null == user) {
                // Fixed user id that receives the message when the corp has no active R1000 user.
                user_id = "5d5519cd5c82620c10a02c75";
            } else {
                user_id = user.getUser_id();
            }
        }
        // The chosen user must exist, because getPhone is called without a null check; the phone
        // becomes the push alias.
        User user = mongoTemplate.findOne(Query.query(Criteria.where("user_id").is(user_id))
                , User.class);
        String phone = user.getPhone();
        String vip_id = vip.getVip_id();
        DataRequest pusData = new DataRequest();
        pusToUser.put("alias", phone);
        pusToUser.put("title", "您有一条新的消息");
        pusToUser.put("content", message_content);
        JSONObject extra = new JSONObject();
        // extra carries the inbound MsgId and the vip_id, plus fixed from_self and is_silence
        // flags of N.
        extra.put("message_id", MsgId);
        extra.put("vip_id", vip_id);
        extra.put("from_self", "N");
        extra.put("is_silence", "N");
        pusToUser.put("extra", extra);

        pusToUser.put("user_id", user_id);
        pusData.setData(pusToUser);

        JSONObject message = new JSONObject();
        message.put("nick_name", vip.getVip_name());
        message.put("message_type", message_type);
        message.put("message_direction", message_direction);
        message.put("message_date", TimeUtils.getTime(System.currentTimeMillis()));
        message.put("head_img", vip.getHead_img());
        message.put("vip_id", vip_id);
        message.put("user_id", user_id);

        message.put("is_group_vip", "N");
        message.put("message_content", message_content);
        message.put("is_friend", "Y");
        message.put("is_read", "N");


        JSONObject last_message = new JSONObject();
        last_message.put("message_content", message_content);
        last_message.put("is_group_vip", "N");
        last_message.put("message_date", TimeUtils.getTime(System.currentTimeMillis()));
        last_message.put("message_type", message_type);
        last_message.put("message_direction", message_direction);

        BasicDBObject basicDBObject = new BasicDBObject();//对象-相当于对象jsobject
        basicDBObject.put("last_message", last_message);
        BasicDBObject queryMessage = new BasicDBObject();//条件
        queryMessage.put("user_id", user_id);//将当前的user_id放进去
        queryMessage.put("vip_id", vip_id);
        BasicDBObject update = new BasicDBObject();
        update.put("$set", basicDBObject);//将basicDBObject对象传入set中
        // 不存在则新增，存在则更新最后一条消息
        long count = mongoTemplate.getCollection("vip_message").count(queryMessage);
        // Count-then-write keeps one vip_message per user_id and vip_id: the first message inserts
        // a conversation document with profile fields and modified_date, later ones only replace
        // last_message.
        if (count < 1) {
            JSONObject object = new JSONObject();
            object.put("last_message", last_message);
            object.put("nick_name", vip.getVip_name());
            object.put("user_id", user_id);
            object.put("head_img", vip.getHead_img());
            object.put("vip_id", vip_id);
            object.put("modified_date", TimeUtils.getTime(System.currentTimeMillis()));
            mongoTemplate.insert(object, "vip_message");
        } else {
            mongoTemplate.getCollection("vip_message").update(queryMessage, update);
        }
        log.info("---新增-from_self-true-" + count);
        // Each message is appended to vip_message_content with is_read N, after the conversation
        // summary is written and before the pushes.
        mongoTemplate.insert(message, "vip_message_content");
        // Two push calls are made with the same payload, one notification push and one message
        // push, both addressed by the phone alias.
        pushService.notificationAliPush(pusData);
        pushService.messageAliPush(pusData);
        return "SUCCESS";
    }
}
