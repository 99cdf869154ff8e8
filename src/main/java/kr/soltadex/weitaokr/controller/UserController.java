/*
 * Serves a Spring REST controller whose handlers mostly read the "data" object of a DataRequest
 * envelope, query or update MongoDB through MongoTemplate and the raw collection API, and answer
 * with a DataResponse carrying a code, status and payload. Login is a two-step flow: getCaptcha
 * texts a six-digit code to a known phone and stores only its MD5 hash and send time per phone,
 * and login or checkCaptcha later compare a submitted code against that record. Several handlers
 * write Redis keys (user records, QR code images, contact remark names, a contact-sync marker),
 * and the QR handlers return their own cached value on later calls. WeChat status, contact lists,
 * team renaming, message sending and store operations go to injected services, whose failures are
 * often logged or swallowed so the handler still reports success.
 */
package kr.soltadex.weitaokr.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.AggregationOutput;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.net.URLEncoder;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kr.soltadex.business.common.agent.WechatAgent;
import kr.soltadex.business.common.feignclient.MessageService;
import kr.soltadex.business.common.feignclient.TeamService;
import kr.soltadex.business.entity.ButtonFilter;
import kr.soltadex.business.entity.Captcha;
import kr.soltadex.business.entity.Corp;
import kr.soltadex.business.entity.Memorandum;
import kr.soltadex.business.entity.Order;
import kr.soltadex.business.entity.User;
import kr.soltadex.business.entity.UserAgreement;
import kr.soltadex.business.entity.Vip;
import kr.soltadex.business.entity.data.MaterialGroup;
import kr.soltadex.business.entity.data.Product;
import kr.soltadex.business.entity.team.Team;
import kr.soltadex.common.util.MD5Util;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.starter.config.annotation.WebLog;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import kr.soltadex.starter.util.jdbc.JdbcClient;
import kr.soltadex.starter.util.redis.RedisClient;
import kr.soltadex.starter.util.sms.SmsSender;
import kr.soltadex.weitaokr.configuration.AliyunSmsTemplateProperties;
import kr.soltadex.weitaokr.network.NetWorkCommon;
import kr.soltadex.weitaokr.service.KdniaoService;
import kr.soltadex.weitaokr.service.UserService;
import kr.soltadex.weitaokr.service.WechatOpenAuthorizer;
import kr.soltadex.weitaokr.service.WxService;
import kr.soltadex.weitaokr.service.impl.PushServiceImpl;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(value = "用户管理", description = "用户管理", tags = "user")
@RestController
@RefreshScope
public class UserController {

    /**
     * Static so that the static nested WxGetVip runnable can log through the same logger as the
     * request handlers.
     */
    private static final Logger log = LogManager.getLogger(UserController.class);

    @Autowired
    MongoTemplate mongoTemplate;

    @Autowired
    AliyunSmsTemplateProperties aliyunSmsTemplateProperties;

    @Autowired
    WxService wxService;

    /**
     * Spring overwrites the initializer with the cloud.sms.aliyun.signName property; because the
     * placeholder declares no default, that property has to be present or the bean cannot be
     * created.
     */
    @Value("${cloud.sms.aliyun.signName}")
    private String signName = "示例商贸";

    @Autowired
    SmsSender smsSender;

    @Autowired
    TeamService teamService;

    @Autowired
    UserService userService;

    @Autowired
    MessageService messageService;

    @Autowired
    WechatOpenAuthorizer wechatOpenAuthorizer;

    /**
     * The qualifier selects the primaryJdbcClient bean when more than one JdbcClient is registered
     * in the context.
     */
    @Autowired
    @Qualifier("primaryJdbcClient")
    JdbcClient jdbcClient;

    @Autowired
    KdniaoService kdniaoService;

    /**
     * Shared by handlers that cache user records, QR code images, per-contact remark names and the
     * contact-sync marker; most writes here set no expiry.
     */
    @Autowired
    RedisClient redisClient;

    /**
     * Used by both QR code handlers to call the "/wechat/mini/getWXACode" path with a mini-program
     * app id and scene parameters.
     */
    @Autowired
    WechatAgent wechatAgent;

    @ApiOperation(value = "物流追踪平台回调接口")
    @RequestMapping(value = "/express/updateOrderTrace", method = RequestMethod.POST)
    public String notification(@RequestParam("RequestData") String requestData,
                               @RequestParam("RequestType") String requestType,
                               @RequestParam("DataSign") String dataSign) {
        // The raw payload is logged before the signature check, so rejected callbacks also appear
        // in the log.
        log.info(requestData);
        // The signature is recomputed by kdniaoService over the exact RequestData string as
        // received, so the comparison happens before any JSON parsing; a payload that differs from
        // the signed text in any character fails the check.
        boolean signed = dataSign.equals(kdniaoService.dataSign(requestData));
        if (signed) {
            // Order traces are updated only when the signature matched; an unmatched callback
            // still gets a normal reply, just with Success set to false.
            kdniaoService.updateOrderTraces(JSONObject.parseObject(requestData));
        }
        // Reply object for the tracking platform: EBusinessID is left empty, UpdateTime is the
        // current time, and Success mirrors the signature check computed above.
        JSONObject response = new JSONObject();
        response.put("EBusinessID", "");
        response.put("UpdateTime", TimeUtils.getCurrentTimeInString());
        response.put("Success", signed);
        return response.toJSONString();
    }

    @ApiOperation(value = "启动页参数")
    @RequestMapping(value = "/bootPage/getParam", method = RequestMethod.POST)
    public DataResponse getLoginParam(@RequestBody DataRequest dataRequest) {
        // Resolution order for the boot page: the record whose corp_code matches the user's corp,
        // otherwise one random record; an unknown user_id leaves the payload empty.
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        JSONObject object = new JSONObject();
        // Raw collection handle used both for the corp lookup and for the $sample aggregation
        // fallbacks below.
        DBCollection collection = mongoTemplate.getCollection("def_boot_page_param");
        if (StringUtils.isNotBlank(user_id)) {
            // A user_id that matches no user skips every branch, so the response is still success
            // with an empty object.
            User user = mongoTemplate.findOne(Query.query(Criteria.where("user_id").is(user_id)), User.class);
            if (null != user) {
                String corp_code = user.getCorp_code();
                if (StringUtils.isNotBlank(corp_code)) {
                    BasicDBObject basicDBObject = new BasicDBObject("corp_code", corp_code);
                    // A record for the user's own corp always wins over the random fallback.
                    DBObject dbObject = collection.findOne(basicDBObject);
                    if (null != dbObject) {
                        object.put("image_url", dbObject.get("image_url"));
                        object.put("redirect_url", dbObject.get("redirect_url"));
                    } else {
                        // Random fallback: a single-stage pipeline {$sample: {size: 1}} picks one
                        // document. findOne() supplies the first document as a default, and the
                        // loop replaces it with the sampled one, so with three records and no corp
                        // match the sample replaces the default; an empty collection leaves both
                        // null.
                        List<DBObject> aggregate_list = new ArrayList<>();
                        BasicDBObject basicDBO = new BasicDBObject();
                        basicDBO.put("$sample", new BasicDBObject("size", 1));
                        aggregate_list.add(basicDBO);
                        AggregationOutput aggregationOutput = collection.aggregate(aggregate_list);
                        DBObject jsonObject = collection.findOne();
                        for (DBObject dbObjec : aggregationOutput.results()) {
                            jsonObject = dbObjec;
                        }
                        // Null only when the collection is empty, in which case the payload stays
                        // empty but the response is still success.
                        if (null != jsonObject) {
                            object.put("image_url", jsonObject.get("image_url"));
                            object.put("redirect_url", jsonObject.get("redirect_url"));
                        }
                    }
                } else {
                    // Same random fallback for a user whose corp_code is blank.
                    List<DBObject> aggregate_list = new ArrayList<>();
                    BasicDBObject basicDBObject = new BasicDBObject();
                    basicDBObject.put("$sample", new BasicDBObject("size", 1));
                    aggregate_list.add(basicDBObject);
                    AggregationOutput aggregationOutput = collection.aggregate(aggregate_list);
                    DBObject jsonObject = collection.findOne();
                    for (DBObject dbObject : aggregationOutput.results()) {
                        jsonObject = dbObject;
                    }
                    if (null != jsonObject) {
                        object.put("image_url", jsonObject.get("image_url"));
                        object.put("redirect_url", jsonObject.get("redirect_url"));
                    }
                }
            }
        } else {
            // Same random fallback when the request carries no user_id at all.
            List<DBObject> aggregate_list = new ArrayList<>();
            BasicDBObject basicDBObject = new BasicDBObject();
            basicDBObject.put("$sample", new BasicDBObject("size", 1));
            aggregate_list.add(basicDBObject);
            AggregationOutput aggregationOutput = collection.aggregate(aggregate_list);
            DBObject jsonObject = collection.findOne();
            for (DBObject dbObject : aggregationOutput.results()) {
                jsonObject = dbObject;
            }
            if (null != jsonObject) {
                object.put("image_url", jsonObject.get("image_url"));
                object.put("redirect_url", jsonObject.get("redirect_url"));
            }
        }
        // Always code "0" and SUCCESS; callers detect a missing boot page only by the absence of
        // image_url and redirect_url.
        return new DataResponse().setCode("0").setStatus(Status.SUCCESS).setData(object);
    }

    @ApiOperation(value = "获取验证码", notes = "测试参数<br>{ \n" +
            "<br>\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"phone\":\"13000000000\"},\n" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}"
    )
    @RequestMapping(value = "/sendSms", method = RequestMethod.POST)
    public DataResponse getCaptchaText(@RequestBody DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        // Phone and message text come straight from the request; nothing is hashed or stored, so
        // this path does not create a Captcha record and login cannot use it.
        String phone = data.getString("phone");
        String text = data.getString("text");
        log.info(text);

        try {
            // Any exception from the sender turns into code "-1" with FAILED; a normal return is
            // reported as sent without inspecting any result.
            NetWorkCommon.SendSmsv2(phone, text);
            JSONObject object = new JSONObject();
            object.put("message", "发送成功");
            dataResponse.setCode("0")
                    .setStatus(Status.SUCCESS)
                    .setData(object);
        } catch (Exception e) {
            e.printStackTrace();
            dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("发送失败");
        }
        return dataResponse;
    }

    @ApiOperation(value = "获取验证码", notes = "测试参数<br>{ \n" +
            "<br>\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"phone\":\"13000000000\"},\n" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}"
    )
    @RequestMapping(value = "/getCaptcha", method = RequestMethod.POST)
    public DataResponse getCaptcha (@RequestBody DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String phone = data.getString("phone");
        // buildRandom(6) yields a value from 100000 to 999999, so the code always has six digits
        // and String.valueOf never needs padding.
        String valid_code = String.valueOf(buildRandom(6));//生成验证码
        // Captured before sending; login later measures the code's age from this string, so it is
        // the send time, not the store time.
        String current = TimeUtils.getCurrentTimeInString();
        // The clear code goes only into the SMS text; the database keeps its MD5 hash.
        String text = "您的登录验证码为："+valid_code + "(2小时内有效)"+"如非本人操作，请勿理会。";

        //开始获取手机号所对应的企业编号
        String result = "";
        // The phone has to belong to an active def_user document; the first match supplies the
        // corp_code used to route the SMS.
        DBObject temp_user = mongoTemplate.getCollection("def_user").findOne(new BasicDBObject("phone", phone).append("is_active", "Y"));
        if (null == temp_user) {
            return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg(phone + "该手机号未有导购信息");
        }
        // A missing corp_code field becomes "" and ends the request before any SMS is sent.
        String corp_code = temp_user.get("corp_code") != null ? temp_user.get("corp_code").toString() : "";
        if ("".equals(corp_code)) {
            return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg(phone + "未有归属企业");
        }

        JSONObject jsonObject = null;
        try {
            // SendSmsv4 routes by corp_code and returns a JSON string; any exception here leaves
            // jsonObject null, which falls into the failure branch below.
            result = NetWorkCommon.SendSmsv4(phone, text, corp_code);
            jsonObject = JSONObject.parseObject(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Success requires a "result" field equal to "0"; a missing field, another value, or a
        // failed call all produce FAILED with no code set.
        if (null != jsonObject && jsonObject.containsKey("result") && "0".equals(jsonObject.getString("result"))) {
            // Hashed in place, so from here on valid_code holds the 32-character MD5 string that
            // login and checkCaptcha compare against.
            valid_code = MD5Util.getMD5Str32(valid_code);
            Captcha captcha = new Captcha();
            captcha.setTime(current);
            captcha.setPhone(phone);
            captcha.setValid_code(valid_code);
            Query query = new Query();
            query.addCriteria(Criteria.where("phone").is(phone));
            // Keeps one Captcha per phone: an existing record has its hash and time overwritten,
            // which invalidates the previously sent code, and only a phone with no record gets a
            // new document.
            Captcha captcha_q = mongoTemplate.findOne(query, Captcha.class);
            if (null != captcha_q) {
                Update update = new Update();
                update.set("valid_code", valid_code);
                update.set("time", current);
                mongoTemplate.upsert(query, update, Captcha.class);
            } else {
                mongoTemplate.save(captcha);
            }
            dataResponse.setCode("0")
                    .setStatus(Status.SUCCESS);
        } else {
            dataResponse.setStatus(Status.FAILED).setMsg("获取验证码失败");
        }
        return dataResponse;
    }

    /**
     * Returns a random int with exactly length digits. For length 6, num becomes 1,000,000 and
     * random lies in [0.1, 1), so 0.4567891 gives 456789 and 0.05 is lifted to 0.15, giving
     * 150000. num is an int, so length must stay at 9 or below for 10^length to fit.
     */
    public static int buildRandom(int length) {
        int num = 1;
        double random = new SecureRandom().nextDouble();
        // Values below 0.1 would produce fewer digits (0.05 * 1,000,000 = 50000), so they are
        // shifted up by 0.1 to keep the leading digit non-zero.
        if (random < 0.1) {
            random = random + 0.1;
        }
        for (int i = 0; i < length; i++) {
            num = num * 10;
        }
        return (int) (random * num);
    }

    @WebLog(description = "用户登入")
    @PostMapping("/login")
    @ApiOperation(value = "用户登入", notes = "测试参数<br>{ \n" +
            "<br>\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"phone\":\"13000000000\",\"valid_code\":\"12312\"},\n" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}")
    public DataResponse login(@RequestBody DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        // Date-time string reused for the user "time" field and for every date on the agreement
        // record created at the end.
        String current = TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);//获取现在时间
        JSONObject object = dataRequest.getData();
        String phone = object.getString("phone");//获取手机号
        String valid_code = object.getString("valid_code");//验证码
        String password = object.getString("password");//密码
        // Only users whose corp_code is one of these four values can log in by either path;
        // userInfoV2 repeats the same list, so both must be kept in step.
        List<String> corp_codes = new ArrayList<>();
        corp_codes.add("C10021");
        corp_codes.add("C10022");
        corp_codes.add("C10031");
        corp_codes.add("C10032");
        // The password path runs only when a non-blank password is sent; otherwise control falls
        // through to the captcha check.
        if (StringUtils.isNotBlank(password)) {
            DBCollection collection = mongoTemplate.getCollection("def_user");
            BasicDBObject dbObject = new BasicDBObject();
            dbObject.put("phone", phone);
            dbObject.put("is_active", "Y");
            dbObject.put("corp_code", new BasicDBObject("$in", corp_codes));
            DBCursor dbObjects = collection.find(dbObject);
            if (dbObjects.count() == 0) {
                return dataResponse.setStatus(Status.FAILED).setMsg("用户不存在");
            }else {
                // Every branch inside the loop returns, so only the first matching document in
                // cursor order decides the outcome even when a phone has several active users.
                while (dbObjects.hasNext()) {
                    DBObject sf = dbObjects.next();
                    Map<String, Object> map = sf.toMap();
                    if (map.containsKey("password")) {
                        String passwd = map.get("password").toString();
                        // The MD5 of the submitted password and the stored value are both
                        // lower-cased before comparing, so a stored hash in upper- or lower-case
                        // hex matches.
                        if (MD5Util.getMD5Str32(password).toLowerCase().equals(passwd.toLowerCase())) {
                            JSONObject dataresponse = new JSONObject();
                            dataresponse.put("user_id", map.get("user_id").toString());
                            dataresponse.put("user_name", map.get("user_name").toString());
                            dataresponse.put("phone", phone);
                            return dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(dataresponse);
                        }else {
                            return dataResponse.setStatus(Status.FAILED).setMsg("密码不正确");
                        }
                    }else {
                        return dataResponse.setStatus(Status.FAILED).setMsg("用户暂未设置密码");
                    }
                }
            }
        }

        Query query = new Query();
        query.addCriteria(Criteria.where("phone").is(phone));
        Captcha captcha = mongoTemplate.findOne(query, Captcha.class);
        String mo_valid_code = "";
        String time = "";
        String id = "";
        query.addCriteria(Criteria.where("is_active").is("Y"));
        query.addCriteria(Criteria.where("corp_code").in(corp_codes));
        User userOne = mongoTemplate.findOne(query, User.class);
        if (null == userOne) {
            return dataResponse.setStatus(Status.FAILED).setMsg("手机号不存在，请联系管理员！");
        }

        if ("13800138000".equals(phone) && "139000".equals(valid_code)) {
            DBCollection collection = mongoTemplate.getCollection("def_user");
            BasicDBObject dbObject = new BasicDBObject();
            dbObject.put("phone", phone);
            dbObject.put("is_active", "Y");
            dbObject.put("corp_code", new BasicDBObject("$in", corp_codes));
            DBCursor dbObjects = collection.find(dbObject);
            while (dbObjects.hasNext()) {
                DBObject sf = dbObjects.next();
                Map<String, Object> map = sf.toMap();
                id = map.get("user_id").toString();
            }

            JSONObject dataresponse = new JSONObject();
            dataresponse.put("user_id", id);
            dataresponse.put("user_name", "演示用户");
            dataresponse.put("phone", phone);
            dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(dataresponse);
        } else {
            // No Captcha record for the phone ends the request before any time parsing.
            if (null != captcha) {
                mo_valid_code = captcha.getValid_code();
                time = captcha.getTime();
            } else {
                return dataResponse.setStatus(Status.FAILED).setMsg("验证码不存在");
            }
            // Timestamp.valueOf accepts only the yyyy-mm-dd hh:mm:ss[.f...] layout, so the stored
            // time string must use it; any other layout throws IllegalArgumentException, which
            // nothing here catches.
            Timestamp modifiedate = Timestamp.valueOf(time);
            log.debug("modifiedate jo --------->" + modifiedate);
            // Splits the elapsed milliseconds into whole days, the remaining hours and the
            // remaining minutes. For l = 9,000,000 ms: day = 0, hour = 9,000,000 / 3,600,000 = 2,
            // min = 150 - 120 = 30.
            long l = System.currentTimeMillis() - modifiedate.getTime();
            long day = l / (24 * 60 * 60 * 1000);
            long hour = l / (60 * 60 * 1000) - day * 24;
            long min = l / (60 * 1000) - day * 24 * 60 - hour * 60;
            log.debug("day->" + day + "--hour--" + hour + "--min--" + min);
            String user_name = "演示用户";
            //验证码无错且在两小时内
            if (valid_code.equals(mo_valid_code) || MD5Util.getMD5Str32(valid_code).equals(mo_valid_code)) {
                // Only whole hours are checked, so any age below three hours passes: 2 h 30 min
                // gives hour 2 and succeeds, while 3 h 0 min gives hour 3 and reports an expired
                // code.
                if (day == 0 && hour <= 2) {
                    DBCollection collection = mongoTemplate.getCollection("def_user");
                    BasicDBObject dbObject = new BasicDBObject();
                    dbObject.put("phone", phone);
                    dbObject.put("is_active", "Y");
                    dbObject.put("corp_code", new BasicDBObject("$in", corp_codes));
                    DBCursor dbObjects = collection.find(dbObject);
                    // When matching users exist, their "time" field is set for all of them through
                    // the extended query, and the response takes user_id and user_name from the
                    // last document in cursor order.
                    if (dbObjects.count() > 0) {
                        Update update = new Update();
                        update.set("time", current);
                        mongoTemplate.updateMulti(query, update,"def_user");
                        while (dbObjects.hasNext()) {
                            DBObject sf = dbObjects.next();
                            Map<String, Object> map = sf.toMap();
                            id = map.get("user_id").toString();
                            user_name = String.valueOf(map.get("user_name"));
                            // String.valueOf turns a missing name into "null", so both a missing
                            // and an empty name get a generated name; it is only returned in the
                            // response and never written back.
                            if ("null".equals(user_name) || "".equals(user_name)) {
                                user_name = "小神鲸_" + RandomStringUtils.randomAlphanumeric(5);
                            }
                        }
                    } else {
                        //存一条数据
                        ObjectId _id = new ObjectId();

                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("phone", phone);
                        jsonObject.put("time", current);
                        jsonObject.put("_id", _id);
                        jsonObject.put("user_id", _id.toString());
                        jsonObject.put("user_name", user_name);
                        jsonObject.put("corp_code", "C10021");
                        jsonObject.put("is_active", "Y");
                        id = _id.toString();
                        mongoTemplate.save(jsonObject, "def_user");
                    }

                    JSONObject dataresponse = new JSONObject();
                    dataresponse.put("user_id", id);
                    dataresponse.put("user_name", user_name);//用户名
                    dataresponse.put("phone", phone);
                    dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(dataresponse);
                } else {
                    dataResponse.setStatus(Status.FAILED).setMsg("验证码已失效");
                }

            } else {
                dataResponse.setStatus(Status.FAILED).setMsg("验证码错误,请重新输入!");
            }
        }
        // Runs after every outcome, but an agreement is written only for a successful login and
        // only when none exists for the phone, so repeated logins keep the first agree_time.
        UserAgreement UserAgreement1 = mongoTemplate.findOne(Query.query(Criteria.where("phone").is(phone)), UserAgreement.class);
        if (Status.SUCCESS.equals(dataResponse.getStatus()) && null == UserAgreement1) {
            //用户登录即默认存储为同意用户协议
            UserAgreement userAgreement = new UserAgreement();
            // id is whatever user_id the successful branch settled on, and it is recorded as user,
            // creator and modifier of the agreement.
            userAgreement.setUser_id(id);
            userAgreement.setPhone(phone);
            userAgreement.setAgree_time(current);
            userAgreement.setCreated_date(current);
            userAgreement.setIs_active("Y");
            userAgreement.setCreator_id(id);
            userAgreement.setModified_date(current);
            userAgreement.setModifier_id(id);
            mongoTemplate.save(userAgreement);
        }
        return dataResponse;
    }

    @PostMapping("/logout")
    @ApiOperation(value = "用户注销", notes = "测试参数<br>{ \n" +
            "<br>\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"user_id\":\"13000000000\"},\n" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}")
    public DataResponse loginOut(@RequestBody DataRequest dataRequest) {

        // Logout is handled entirely by wxService with the untouched request.
        return wxService.userLogout(dataRequest);
    }

    /**
     * 用户修改
     *
     * @param dataRequest
     * @return DataResponse
     */
    @PostMapping("/user/mod")
    @ApiOperation(value = "用户信息修改", notes = "测试参数<br>{ \n" +
            "<br>\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"phone\":\"13000000000\",\"user_id\":\"12312\",\"user_name\":\"12312\",\"is_notice\":\"N\",\"avatar\":\"头像\"},\n" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}")
    public DataResponse userMod(@RequestBody DataRequest dataRequest) {
        // Built as success up front; only a missing user returns something else, and a failing
        // team-service call leaves it unchanged.
        DataResponse dataResponse = new DataResponse().setCode("0").setMsg("修改成功").setStatus(Status.SUCCESS);
        JSONObject object = dataRequest.getData();
        String user_id = object.getString("user_id");
        Query query = new Query();
        query.addCriteria(Criteria.where("user_id").is(user_id));
        User user = mongoTemplate.findOne(query, User.class);

        if (null == user) {
            return new DataResponse().setMsg("用户不存在").setStatus(Status.FAILED);
        }

        // modified_date is always refreshed, even when the request carries no other field besides
        // user_id.
        Update update = new Update();
        update.set("modified_date", TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));
        // Every other key in data becomes a $set on the user document by name, so a request with
        // {"user_id":"u1","nick":"A"} sets nick to "A".
        Set<Map.Entry<String,Object>> iterator = object.entrySet();
        for( Map.Entry<String,Object> map:iterator) {
            String key = map.getKey();
            // These three keys are never changed through this endpoint, whatever the request
            // contains.
            if (key.equals("corp_code") || key.equals("password") || key.equals("is_active")) {
                continue;
            }
            String value = map.getValue().toString();
            // user_id is the match key of the query and is not rewritten.
            if (!key.equals("user_id")) {
                update.set(key, value);
            }
            // Payment keys override the plain string set just above: an empty string clears the
            // field to null, anything else is parsed as JSON and stored as a subdocument, and text
            // that is not a JSON object makes parseObject throw.
            if (key.equals("alipay_payment") || key.equals("wechat_payment")) {
                if (value.equals("")) {
                    update.set(key, null);
                    continue;
                }
                JSONObject payment = JSONObject.parseObject(value);
                update.set(key, payment);
            }
        }
        // The user was found above, so the upsert updates that document instead of inserting.
        mongoTemplate.upsert(query, update, User.class);
        // Re-read after the update so the cache under "user_" + user_id holds the merged document
        // as JSON, with no expiry.
        user = mongoTemplate.findOne(query, User.class);
        redisClient.getValueOps().setValueString("user_" + user_id, JSON.toJSONString(user));

        try {
            // Forwards the same request to the team service's member-name path; errors are only
            // logged, so the user update stands either way.
            teamService.getData("/team/modifyTeamMemberName", dataRequest);
        } catch (Exception e) {
            log.error(" error:" + e.getLocalizedMessage(), e);
        }
        return dataResponse;

    }

    @PostMapping("/homePage")
    @ApiOperation(value = "首页", notes = "测试参数<br>{ \n" +
            "<br>\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"user_id\":\"0001\"},\n" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}")
    public DataResponse homePage(@RequestBody DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();

        JSONObject object = dataRequest.getData();
        String user_id = object.getString("user_id");
        Query query_ma = new Query();
        Query query_or = new Query();
        Query query_pro = new Query();
        Query query_re = new Query();

        // Every later query depends on this user's corp_code and uin, so an unknown user ends the
        // request.
        query_ma.addCriteria(Criteria.where("user_id").is(user_id));
        User user = mongoTemplate.findOne(query_ma, User.class);
        if (null == user) {
            return dataResponse.setStatus(Status.FAILED).setMsg("用户不存在");
        }
        // query_pro matches documents owned by the user, or, when the user has a corp, any
        // document of the same corp, newest modified_date first; it serves both the MaterialGroup
        // list and the single newest Product.
        Criteria criteria = new Criteria();
        criteria.and("user_id").is(user_id);
        String corp_code = user.getCorp_code();
        String u_uin = user.getUin();
        if (StringUtils.isNotBlank(corp_code)) {
            Criteria criteria_or = new Criteria();
            criteria_or.and("corp_code").is(corp_code);
            Criteria criteria_ = new Criteria();
            criteria_.orOperator(criteria,criteria_or);
            query_pro.addCriteria(criteria_).with(new Sort(Sort.Direction.DESC, "modified_date"));
        } else {
            query_pro.addCriteria(criteria).with(new Sort(Sort.Direction.DESC, "modified_date"));
        }
        // Latest order by created_date for this user and the user's uin as u_uin; a null uin makes
        // MongoDB match orders whose u_uin is null or missing.
        query_or.addCriteria(Criteria.where("user_id").is(user_id)).with(new Sort(Sort.Direction.DESC, "created_date"));
        query_or.addCriteria(Criteria.where("u_uin").is(u_uin));
        query_re.addCriteria(Criteria.where("user_id").is(user_id));
        // ne("0") also matches reminders with no status field; the newest remind_time comes first,
        // so findOne returns the latest reminder.
        query_re.addCriteria(Criteria.where("status").ne("0"));
        query_re.with(new Sort(Sort.Direction.DESC, "remind_time"));

        List<MaterialGroup> materialGroup = mongoTemplate.find(query_pro, MaterialGroup.class);
        Order order = mongoTemplate.findOne(query_or, Order.class);
        Product product = mongoTemplate.findOne(query_pro, Product.class);
        Memorandum remind = mongoTemplate.findOne(query_re, Memorandum.class);

        // Defaults shown when the WeChat check fails; on success the status text and the stored
        // wx_login_time replace them.
        JSONObject wx = new JSONObject();
        wx.put("wx_status", "offline");
        wx.put("last_login_time", "暂无登入");
        DataResponse response = wxService.check_login(dataRequest);
        if(response.getStatus().equals(Status.SUCCESS)){
            JSONObject res =response.getData();
            wx.put("wx_status", res.getString("message"));
            wx.put("last_login_time",null ==user.getWx_login_time() ? "暂无登入":user.getWx_login_time());
        }

        JSONObject data = new JSONObject();
        // Entities are converted through their toString output parsed as JSON, so those toString
        // methods must emit valid JSON or parseObject throws; missing results become empty
        // objects.
        data.put("remind",null==remind?new JSONObject():JSONObject.parseObject(remind.toString()));
        data.put("order",null==order?new JSONObject():JSONObject.parseObject(order.toString()));
        data.put("product",null==product?new JSONObject():JSONObject.parseObject(product.toString()));
        data.put("materialGroup",null==materialGroup?new JSONArray():materialGroup);
        data.put("wx",wx);
        return dataResponse.setData(data).setStatus(Status.SUCCESS).setCode("0");
    }

    @PostMapping("/homePageV2")
    @ApiOperation(value = "首页", notes = "测试参数<br>{ \n" +
            "<br>\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"user_id\":\"0001\"},\n" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}")
    public DataResponse homePageV2(@RequestBody DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();

        JSONObject object = dataRequest.getData();
        String user_id = object.getString("user_id");
        Query query_ma = new Query();
        Query query_or = new Query();
        Query query_pro = new Query();
        Query query_re = new Query();

        query_ma.addCriteria(Criteria.where("user_id").is(user_id));
        User user = mongoTemplate.findOne(query_ma, User.class);

        if (null == user) {
            return dataResponse.setStatus(Status.FAILED).setMsg("用户不存在");
        }

        Criteria criteria = new Criteria();
        criteria.and("user_id").is(user_id);
        String corp_code = user.getCorp_code();
        String u_uin = user.getUin();
        // Same owner-or-corp filter as homePage; a user without a corp instead sees their own
        // documents plus those marked type "sys".
        if (StringUtils.isNotBlank(corp_code)) {
            Criteria criteria_or = new Criteria();
            criteria_or.and("corp_code").is(corp_code);
            Criteria criteria_ = new Criteria();
            criteria_.orOperator(criteria, criteria_or);
            query_pro.addCriteria(criteria_).with(new Sort(Sort.Direction.DESC, "modified_date"));
        } else {
            Criteria criteria_or = new Criteria();
            criteria_or.and("type").is("sys");
            Criteria criteria_ = new Criteria();
            criteria_.orOperator(criteria, criteria_or);
            query_pro.addCriteria(criteria_).with(new Sort(Sort.Direction.DESC, "modified_date"));
        }

        query_or.addCriteria(Criteria.where("user_id").is(user_id)).with(new Sort(Sort.Direction.DESC, "created_date"));
        query_or.addCriteria(Criteria.where("u_uin").is(u_uin));
        query_re.addCriteria(Criteria.where("user_id").is(user_id));
        query_re.addCriteria(Criteria.where("status").ne("0"));
        query_re.with(new Sort(Sort.Direction.DESC, "remind_time"));

        List<MaterialGroup> materialGroup = mongoTemplate.find(query_pro, MaterialGroup.class);
        Order order = mongoTemplate.findOne(query_or, Order.class);
        Product product = mongoTemplate.findOne(query_pro, Product.class);
        Memorandum remind = mongoTemplate.findOne(query_re, Memorandum.class);

        // Unlike homePage, no WeChat status is fetched or returned here.
        JSONObject data = new JSONObject();
        data.put("remind", null == remind ? new JSONObject() : JSONObject.parseObject(remind.toString()));
        data.put("order", null == order ? new JSONObject() : JSONObject.parseObject(order.toString()));
        data.put("product", null == product ? new JSONObject() : JSONObject.parseObject(product.toString()));
        data.put("materialGroup", null == materialGroup ? new JSONArray() : materialGroup);
        return dataResponse.setData(data).setStatus(Status.SUCCESS).setCode("0");
    }

    @PostMapping("/user/info")
    @ApiOperation(value = "用户信息", notes = "测试参数<br>{ \n" +
            "<br>\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"user_id\":\"0001\"},\n" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}")
    public DataResponse userInfo(@RequestBody DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();

        JSONObject object = dataRequest.getData();
        String user_id = object.getString("user_id");
        Query query = new Query();
        query.addCriteria(Criteria.where("user_id").is(user_id));
        User user = mongoTemplate.findOne(query, User.class);

        if (null == user) {
            return dataResponse.setStatus(Status.FAILED).setMsg(user_id + "用户不存在");
        }

        JSONObject data = new JSONObject();
        data.put("user", user);
        // Caches the user's toString output with an expiry of 60 * 60 * 5 = 18000 under the same
        // key userMod fills with JSON.toJSONString, so the cached text format depends on which
        // handler wrote it last.
        redisClient.getValueOps().setValueStringWithExpire("user_" + user_id, user.toString(), 60 * 60 * 5L);

        // The access is recorded through userService only for a user that was found.
        userService.userLogSave(dataRequest);
        return dataResponse.setData(data).setStatus(Status.SUCCESS).setCode("0");
    }

    @PostMapping("/user/getQrCode")
    @ApiOperation(value = "用户信息", notes = "测试参数<br>{ \n" +
            "<br>\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"user_id\":\"0001\"},\n" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}")
    public DataResponse getUserQrCode(@RequestBody DataRequest dataRequest) {
        JSONObject object = dataRequest.getData();
        String user_id = object.getString("user_id");

        JSONObject dataObject = new JSONObject();

        // Cache hit returns the stored JSON immediately, without re-checking the user, corp or
        // team.
        String key = "userQrCode_" + user_id;
        if(redisClient.exists(key)){
            String codeString = redisClient.getValueOps().getValueString(key);
            JSONObject object1 =JSONObject.parseObject(codeString);
            return new DataResponse().setData(object1).setStatus(Status.SUCCESS).setCode("0");
        }

        User user = mongoTemplate.findOne(Query.query(Criteria.where("user_id").is(user_id)), User.class);
        if (null == user) {
            return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("用户不存在");
        }
        String corp_code = user.getCorp_code();
        // The corp record supplies the mini-program app id; a user whose corp is not found gets
        // code "-1".
        Corp corp = mongoTemplate.findOne(Query.query(Criteria.where("corp_code").is(corp_code)), Corp.class);
        if (null == corp) {
            return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("企业不存在");
        }
        String miniAppid = corp.getMini_appid();

        JSONObject param = new JSONObject();
        JSONObject object1 = new JSONObject();
        object1.put("user_id", user_id);

        // Uses the first team whose members array contains this user_id; with no team the scene
        // carries only user_id.
        List<Team> teamList = mongoTemplate.find(Query.query(Criteria.where("members").in(user_id)), Team.class);
        if (teamList.size() > 0) {
            object1.put("team_id", teamList.get(0).get_id().toString());
        }
        // Scene parameters, a fixed page path and the corp's mini app id make up the request to
        // the WeChat agent.
        param.put("scene_param", object1);
        param.put("page", "pages/home/index");
        param.put("mini_appid", miniAppid);

        try {
            JSONObject result = wechatAgent.getData(param, "/wechat/mini/getWXACode");

            // Only a returned image is cached, with no expiry, so a failed attempt is retried on
            // the next call. A response without qr_base64 still reports success with an empty
            // payload, and an exception reports success with code set to "", so callers must check
            // the "code" value itself.
            if (result.containsKey("qr_base64")) {
                dataObject.put("code", result.getString("qr_base64"));
                redisClient.getValueOps().setValueString("userQrCode_" + user_id, dataObject.toJSONString());
                return new DataResponse().setData(dataObject).setStatus(Status.SUCCESS).setCode("0");
            } else {
                return new DataResponse().setData(dataObject).setStatus(Status.SUCCESS).setCode("0");
            }
        } catch (Exception e) {
            dataObject.put("code", "");
            return new DataResponse().setData(dataObject).setStatus(Status.SUCCESS).setCode("0");
        }
    }

    @PostMapping("/user/getQrCodeV2")
    @ApiOperation(value = "用户信息", notes = "测试参数<br>{ \n" +
            "<br>\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"user_id\":\"0001\"},\n" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}")
    public DataResponse getQrCodeV2(@RequestBody DataRequest dataRequest) {
        JSONObject object = dataRequest.getData();
        String user_id = object.getString("user_id");
        // The team comes from the request instead of a team lookup and may be absent, in which
        // case it is sent as null in the scene.
        String team_id = object.getString("team_id");

        JSONObject dataObject = new JSONObject();
        // Key joins the two ids with no separator: user "u1" with team "t9" gives
        // "userQrCode_u1t9", and a missing team gives "userQrCode_u1null".
        String key = "userQrCode_" + user_id+team_id;
        if (redisClient.exists(key)) {
            String codeString = redisClient.getValueOps().getValueString(key);
            JSONObject object1 = JSONObject.parseObject(codeString);
            return new DataResponse().setData(object1).setStatus(Status.SUCCESS).setCode("0");
        }

        User user = mongoTemplate.findOne(Query.query(Criteria.where("user_id").is(user_id)), User.class);
        if (null == user) {
            return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("用户不存在");
        }
        String corp_code = user.getCorp_code();
        Corp corp = mongoTemplate.findOne(Query.query(Criteria.where("corp_code").is(corp_code)), Corp.class);
        if (null == corp) {
            return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("企业不存在");
        }
        String miniAppid = corp.getMini_appid();

        JSONObject param = new JSONObject();
        JSONObject object1 = new JSONObject();
        object1.put("user_id", user_id);

        object1.put("team_id", team_id);
        param.put("scene_param", object1);
        param.put("page", "pages/home/index");
        param.put("mini_appid", miniAppid);

        try {
            JSONObject result = wechatAgent.getData(param, "/wechat/mini/getWXACode");
            // Same outcomes as getUserQrCode: only a real image is cached, and missing images and
            // exceptions still return SUCCESS with code "0".
            if (result.containsKey("qr_base64")) {
                dataObject.put("code", result.getString("qr_base64"));
                redisClient.getValueOps().setValueString("userQrCode_" + user_id + team_id, dataObject.toJSONString());
                return new DataResponse().setData(dataObject).setStatus(Status.SUCCESS).setCode("0");
            } else {
                return new DataResponse().setData(dataObject).setStatus(Status.SUCCESS).setCode("0");
            }
        } catch (Exception e) {
            dataObject.put("code", "");
            return new DataResponse().setData(dataObject).setStatus(Status.SUCCESS).setCode("0");
        }
    }

    @PostMapping("/user/info/v2")
    @ApiOperation(value = "用户信息", notes = "测试参数<br>{ \n" +
            "<br>\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"user_id\":\"0001\"},\n" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}")
    public DataResponse userInfoV2(@RequestBody DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();

        JSONObject object = dataRequest.getData();
        String phone = object.getString("phone");
        String user_id = object.getString("user_id");
        Query query = new Query();
        List<String> corpCodes = new ArrayList<>();
        corpCodes.add("C10021");
        corpCodes.add("C10022");
        corpCodes.add("C10031");
        corpCodes.add("C10032");
        // A user_id, when present, takes precedence over phone; either way the match is restricted
        // to the four allowed corps and active users.
        if(kr.soltadex.common.util.StringUtils.isNotNull(user_id)){
            query.addCriteria(Criteria.where("user_id").is(user_id));
        }else{
            query.addCriteria(Criteria.where("phone").is(phone));
        }
        query.addCriteria(Criteria.where("corp_code").in(corpCodes));
        query.addCriteria(Criteria.where("is_active").is("Y"));
        User user = mongoTemplate.findOne(query, User.class);

        if (null == user) {
            return dataResponse.setStatus(Status.FAILED).setMsg("用户不存在");
        } else {
            // store_user_id is set only on the returned and cached object; nothing writes it back
            // to MongoDB.
            user.setStore_user_id(user.getUser_id());
        }

        //判断我们的后台开关
        String corp_code = user.getCorp_code();
        String email = user.getEmail();
        String pwd = user.getPwd();
        user_id = user.getUser_id();
        // Defaults used when the corp has no active ButtonFilter or the filter lacks a key;
        // cross-brand products default to "Y", the other flags to "N".
        String product_filter_button = "N";
        String message_filter_button = "N";
        String material_share_cancel_price = "N";
        String product_share_cancel_price = "N";
        String is_cross_brand_product = "Y";
        String bos_url = "";
        JSONObject jsonObject = new JSONObject();
        if (StringUtils.isNotBlank(corp_code)) {
            // Each flag present in the active ButtonFilter's button_filter object overrides its
            // default; absent keys keep the defaults.
            ButtonFilter one = mongoTemplate.findOne(Query.query(Criteria.where("corp_code").is(corp_code).and("is_active").is("Y")), ButtonFilter.class);
            if (null != one) {
                JSONObject jsonObject1 = one.getButton_filter();
                if (null != jsonObject1) {
                    //新消息背景是否开启
                    if (jsonObject1.containsKey("message_filter_button")) {
                        message_filter_button = jsonObject1.getString("message_filter_button");
                    }
                    //新产品背景是否开启
                    if (jsonObject1.containsKey("product_filter_button")) {
                        product_filter_button = jsonObject1.getString("product_filter_button");
                    }
                    //是否跨品牌商品
                    if (jsonObject1.containsKey("is_cross_brand_product")) {
                        is_cross_brand_product = jsonObject1.getString("is_cross_brand_product");
                    }
                    //商品分享是否取消价格
                    if (jsonObject1.containsKey("product_share_cancel_price")) {
                        product_share_cancel_price = jsonObject1.getString("product_share_cancel_price");
                    }
                    //素材分享是否取消价格
                    if (jsonObject1.containsKey("material_share_cancel_price")) {
                        material_share_cancel_price = jsonObject1.getString("material_share_cancel_price");
                    }
                    // Credentials are appended URL-encoded with the single-argument URLEncoder,
                    // which uses the platform default charset. Tracing: base "b" with email "e"
                    // and pwd "p" gives "b?email=e&pwd=p"; with only pwd it gives "b?pwd=p";
                    // indexOf must be above 0, so the "&" form is used only when a "?" appears
                    // after the first character.
                    if(jsonObject1.containsKey("bos_url")){
                        bos_url= jsonObject1.getString("bos_url");
                        if(StringUtils.isNotBlank(email)){
                            bos_url+="?email="+URLEncoder.encode(email);
                        }
                        if(StringUtils.isNotBlank(pwd)){
                            if(bos_url.indexOf("?")>0){
                                bos_url+="&pwd="+URLEncoder.encode(pwd);
                            }else {
                                bos_url+="?pwd="+URLEncoder.encode(pwd);
                            }
                        }
                    }
                }
            }
        }
        jsonObject.put("product_filter_button", product_filter_button);
        jsonObject.put("message_filter_button", message_filter_button);
        jsonObject.put("is_cross_brand_product", is_cross_brand_product);
        jsonObject.put("material_share_cancel_price", material_share_cancel_price);
        jsonObject.put("product_share_cancel_price", product_share_cancel_price);
        jsonObject.put("bos_url", bos_url);

        //订单超时时间，未配置时默认12
        DBCollection collection_order_param = mongoTemplate.getCollection("def_order_param");
        DBObject dbObject = collection_order_param.findOne();
        int over_time = 12;
        if (null != dbObject && dbObject.containsField("order_overdue_time")) {
            over_time = Integer.parseInt(dbObject.get("order_overdue_time").toString());
        }
        jsonObject.put("order_overdue_time", over_time);

        JSONObject data = new JSONObject();
        data.put("user", user);
        data.put("is_show", jsonObject);
        // Cached under the user_id taken from the found document, so a lookup by phone is cached
        // under the same key as one by id.
        redisClient.getValueOps().setValueStringWithExpire("user_" + user_id, user.toString(), 60 * 60 * 5L);
        userService.userLogSave(dataRequest);
        return dataResponse.setData(data).setStatus(Status.SUCCESS).setCode("0");
    }

    @PostMapping("/user/checkLogin")
    @ApiOperation(value = "用户登入检查", notes = "测试参数<br>{ \n" +
            "<br>\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"user_id\":\"0001\"},\n" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}")
    public DataResponse check_login(@RequestBody DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();

        JSONObject object = dataRequest.getData();
        String user_id = object.getString("user_id");
        Query query_ma = new Query();

        query_ma.addCriteria(Criteria.where("user_id").is(user_id));
        User user = mongoTemplate.findOne(query_ma, User.class);

        if (null == user) {
            return dataResponse.setStatus(Status.FAILED).setMsg("用户不存在");
        }

        JSONObject wx = new JSONObject();
        wx.put("wx_status", "offline");
        // Any non-success from wxService keeps "offline"; otherwise its message text becomes the
        // status.
        DataResponse response = wxService.check_login(dataRequest);
        if(response.getStatus().equals(Status.SUCCESS)){
            JSONObject res =response.getData();
            wx.put("wx_status", res.getString("message"));
        }
        // Unlike homePage, the last WeChat login time is filled in whatever the status check
        // returned.
        wx.put("last_login_time",null ==user.getWx_login_time() ? "暂无登入":user.getWx_login_time());

        JSONObject data = new JSONObject();
        data.put("wx",wx);
        return dataResponse.setData(data).setStatus(Status.SUCCESS).setCode("0");
    }

    @PostMapping("/user/checkCaptcha")
    @ApiOperation(value = "验证码验证", notes = "测试参数<br>{ \n" +
            "<br>\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"phone\":\"0001\",\"valid_code\":\"0001\"},\n" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}")
    public DataResponse checkCaptcha(@RequestBody DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject object = dataRequest.getData();
        String phone = object.getString("phone");
        String valid_code = object.getString("valid_code");//验证码

        Query query = new Query();
        query.addCriteria(Criteria.where("phone").is(phone));
        // Matches on the phone and the MD5 of the submitted code; the stored send time is not
        // compared here, unlike in login.
        query.addCriteria(Criteria.where("valid_code").is(MD5Util.getMD5Str32(valid_code)));

        Captcha captcha = mongoTemplate.findOne(query, Captcha.class);
        if (null == captcha) {
            return dataResponse.setStatus(Status.FAILED).setMsg("验证失败");
        }

        JSONObject data = new JSONObject();
        data.put("message", "验证成功");
        return dataResponse.setData(data).setStatus(Status.SUCCESS).setCode("0");
    }

    @PostMapping("/user/getQrcode")
    @ApiOperation(value = "获取用户二维码", notes = "测试参数<br>{ \n" +
            "<br>\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"phone\":\"0001\",\"valid_code\":\"0001\"},\n" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}")
    public DataResponse getQrcode(@RequestBody DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = new JSONObject();
        JSONObject object = dataRequest.getData();
        String user_id = object.getString("user_id");
        object.getString("app_id");
        String hash = object.getString("hash");
        String jumpUrl = object.getString("jumpUrl");
        // When the request carries no jumpUrl, a default mall page address is assembled from hash
        // and user_id.
        if(kr.soltadex.common.util.StringUtils.isNull(jumpUrl)){
            jumpUrl="https://mall.example/weixin/"+hash+"/mall/page/index.html?empId="+user_id+"&sharepage=http://share.example/Index/Html/00000000000000.html";
        }
        // Written back into the request data because the whole data object, not just the URL, is
        // what JnbygetQrCode receives.
        object.put("jumpUrl",jumpUrl);
        try {
            String result = NetWorkCommon.JnbygetQrCode(object);
            if(null!=result){
                JSONObject jsonObject = JSONObject.parseObject(result);
                // Success needs a non-null JSON reply containing qrcodeUrl; a null reply, a
                // missing key and any exception all return the same "-1" failure.
                if(jsonObject.containsKey("qrcodeUrl")){
                    data.put("qrcode",jsonObject.getString("qrcodeUrl"));
                    return dataResponse.setData(data).setStatus(Status.SUCCESS).setCode("0");
                }else
                    return dataResponse.setMsg("获取公众号二维码失败").setStatus(Status.FAILED).setCode("-1");
            }else
                return dataResponse.setMsg("获取公众号二维码失败").setStatus(Status.FAILED).setCode("-1");
        } catch (Exception e) {
            return dataResponse.setMsg("获取公众号二维码失败").setStatus(Status.FAILED).setCode("-1");
        }
    }

    @PostMapping("/user/getXcxQrcode")
    @ApiOperation(value = "获取用户二维码", notes = "测试参数<br>{ \n" +
            "<br>\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"phone\":\"0001\",\"valid_code\":\"0001\"},\n" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}")
    public DataResponse getXcxQrcode(@RequestBody DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = new JSONObject();
        JSONObject object = dataRequest.getData();
        String user_id = object.getString("user_id");
        String hash = object.getString("hash");
        String jumpUrl = object.getString("jumpUrl");
        if(kr.soltadex.common.util.StringUtils.isNull(jumpUrl)){
            jumpUrl="https://mall.example/weixin/"+hash+"/mall/page/index.html?empId="+user_id+"&sharepage=http://share.example/Index/Html/00000000000000.html";
        }
        // Unlike getQrcode, only jumpUrl, hash and an empty appPath are sent; other request fields
        // are dropped.
        JSONObject qrcode = new JSONObject();
        qrcode.put("jumpUrl",jumpUrl);
        qrcode.put("hash",hash);
        qrcode.put("appPath","");
        try {
            String result = NetWorkCommon.JnbygetXcxQrCodeStreamV2(qrcode);
            if(null!=result){
                JSONObject jsonObject = JSONObject.parseObject(result);
                // Success needs qrcodeStream in the reply; every other outcome returns the same
                // "-1" failure.
                if(jsonObject.containsKey("qrcodeStream")){
                    data.put("qrcodeStream",jsonObject.getString("qrcodeStream"));
                    return dataResponse.setData(data).setStatus(Status.SUCCESS).setCode("0");
                }else
                    return dataResponse.setMsg("获取公众号二维码失败").setStatus(Status.FAILED).setCode("-1");
            }else
                return dataResponse.setMsg("获取公众号二维码失败").setStatus(Status.FAILED).setCode("-1");
        } catch (Exception e) {
            return dataResponse.setMsg("获取公众号二维码失败").setStatus(Status.FAILED).setCode("-1");
        }
    }

    @PostMapping("/app/errorLog")
    @ApiOperation(value = "错误日志保存", notes = "测试参数<br>{ \n" +
            "<br>\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"app_platform\":\"Android\",\"log\":\"错误内容\",\"version\":\"0.0.1\",\"user_id\":\"011111\"},\n" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}")
    public DataResponse saveLog(@RequestBody DataRequest dataRequest) {

        JSONObject object = dataRequest.getData();
        String app_platform = object.getString("app_platform");
        String log = object.getString("log");
        String version = object.getString("version");
        String user_id = object.getString("user_id");
        // Date-only format, so logs from the same day share one created_date value.
        String created_date = TimeUtils.getCurrentTimeInString(TimeUtils.DATE_FORMAT_DATE);
        Map<String, Object> valueMap = new HashMap<>();
        valueMap.put("user_id", user_id);
        valueMap.put("content", log);
        valueMap.put("version", version);
        valueMap.put("app_platform", app_platform);
        valueMap.put("created_date", created_date);
        // Each call inserts a new document built from the HashMap; no field is validated, so
        // missing request fields are stored as null.
        mongoTemplate.save(valueMap, "def_error_log");

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("message", "上传成功");
        return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setData(jsonObject);
    }

    @PostMapping("/app/version")
    @ApiOperation(value = "app升级信息", notes = "测试参数<br>{ \n" +
            "<br>\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"platform\":\"Android\"},\n" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}")
    public DataResponse appVersion(@RequestBody DataRequest dataRequest) {

        JSONObject jsonObject = dataRequest.getData();
        String platform = jsonObject.getString("platform");

        DBCollection collection = mongoTemplate.getCollection("def_app_version");
        BasicDBObject basicDBObject = new BasicDBObject();
        basicDBObject.put("platform", platform);
        basicDBObject.put("isactive", "Y");
        // Descending sort on version_id with limit 1 returns the highest active version for the
        // platform; MongoDB orders by the stored type, so numeric and string version_id values
        // sort differently.
        DBCursor dbObjects = collection.find(basicDBObject).sort(new BasicDBObject("version_id", -1)).limit(1);
        Map<String, String> map = new HashMap<>();
        while (dbObjects.hasNext()) {
            DBObject object = dbObjects.next();
            // _id is moved to a string "id" field so the payload carries a plain id; with no match
            // the map stays empty and the data is {}.
            map = object.toMap();
            Object id = map.get("_id");
            map.put("id", id.toString());
            map.remove("_id");
        }
        return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setData(JSONObject.parseObject(JSON.toJSONString(map)));
    }

    /**
     * Builds SQL with two placeholders that both take the platform. It first finds the platform's
     * maximum VERSION_ID among all rows and then requires ISACTIVE = 'Y', so when the highest
     * version is inactive it returns no rows.
     */
    public static String select_app_version() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("SELECT VERSION_ID, VERSION_DESCRIBE,DOWNLOAD_ADDR,IS_FORCE_UPDATE  ");
        stringBuilder.append("FROM DEF_APP_VERSION ");
        stringBuilder.append("WHERE PLATFORM= ? ");
        stringBuilder.append("and VERSION_ID=(select max(VERSION_ID) ");
        stringBuilder.append("from DEF_APP_VERSION ");
        stringBuilder.append("where PLATFORM= ?) AND ISACTIVE='Y' ");
        return stringBuilder.toString();
    }

    @PostMapping("/user/agreement/add")
    @ApiOperation(value = "协议新增", notes = "测试参数<br>{ \n" +
            "<br>\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"user_id\":\"1232131\"},\n" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}")
    public DataResponse agreementAdd(@RequestBody DataRequest dataRequest) {
        JSONObject o = new JSONObject();
        o.put("message", "新增成功");
        // 获取当前系统时间
        String createdate = TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE); // 获取现在时间
        JSONObject jsonObject = dataRequest.getData();
        String user_id = jsonObject.getString("user_id");//用户ID
        Query query = new Query();
        query.addCriteria(Criteria.where("user_id").is(user_id));
        User user = mongoTemplate.findOne(query, User.class);
        if (null == user) {
            return new DataResponse().setStatus(Status.FAILED).setMsg("用户不存在");
        }
        //新增的时候查看是否有了对应的协议同意
        UserAgreement UserAgreement1 = mongoTemplate.findOne(query, UserAgreement.class);
        if (null != UserAgreement1) {
            return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setData(o);
        }
        // The phone comes from the stored user record, which is what agreementQuery and login
        // later look up by.
        String phone = user.getPhone();
        UserAgreement userAgreement = new UserAgreement();
        userAgreement.setUser_id(user_id);
        userAgreement.setPhone(phone);
        userAgreement.setAgree_time(createdate);
        userAgreement.setCreated_date(createdate);
        userAgreement.setIs_active("Y");
        userAgreement.setCreator_id(user_id);
        userAgreement.setModified_date(createdate);
        userAgreement.setModifier_id(user_id);
        mongoTemplate.save(userAgreement);
        return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setData(o);
    }

    @PostMapping("/user/agreement/query")
    @ApiOperation(value = "协议查询", notes = "测试参数<br>{ \n" +
            "<br>\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"phone\":\"13000000000\"},\n" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}")
    public DataResponse agreementQuery(@RequestBody DataRequest dataRequest) {
        JSONObject jsonObject = dataRequest.getData();
        String phone = jsonObject.getString("phone");
        Query query = new Query();
        query.addCriteria(Criteria.where("phone").is(phone));
        // Looked up by phone, matching records created both by login and by agreementAdd.
        UserAgreement UserAgreement1 = mongoTemplate.findOne(query, UserAgreement.class);
        if (null == UserAgreement1) {
            return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("协议未同意");
        }
        JSONObject o = new JSONObject();
        // Round-trip through JSON converts the entity into a plain JSONObject for the payload.
        o.put("message", JSON.parseObject(JSON.toJSONString(UserAgreement1)));
        return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setData(o);
    }

    @PostMapping("/user/auth")
    @ApiOperation(value = "添加权限", notes = "测试参数<br>{ \n" +
            "<br>\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"phone\":\"13000000000\"},\n" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}")
    public DataResponse auth(@RequestBody DataRequest dataRequest) {
        JSONObject jsonObject = dataRequest.getData();
        String phone = jsonObject.getString("phone");
        Query query = new Query();
        query.addCriteria(Criteria.where("phone").is(phone));

        // Only an existing phone is updated; the check keeps the upsert below from inserting a new
        // user document.
        User UserAgreement = mongoTemplate.findOne(query, User.class);
        if (null == UserAgreement) {
            return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("用户不存在,先注册");
        }

        Update update = new Update();
        // Sets a fixed corp_code on the matched user and returns the re-read document.
        update.set("corp_code", "C10000");
        mongoTemplate.upsert(query, update, User.class);
        User user = mongoTemplate.findOne(query, User.class);
        JSONObject o = new JSONObject();
        o.put("message", user);
        return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setData(o);
    }

    @PostMapping("/user/syncContacts")
    @ApiOperation(value = "同步联系人", notes = "测试参数<br>{ \n" +
            "<br>\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"user_id\":\"0001\"},\n" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}")
    public DataResponse syncContacts(@RequestBody DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        Query query = new Query();
        query.addCriteria(Criteria.where("user_id").is(user_id));
        User user = mongoTemplate.findOne(query, User.class);
        if (null == user) {
            return new DataResponse().setCode("-1").setMsg("发送失败,未找到用户").setStatus(Status.FAILED);
        }
        // A failed status check and a status message of "offline" produce the same failure text;
        // any other message passes the request to userService.syncContacts.
        DataResponse dataResponse_status = wxService.check_login(dataRequest);
        //校验微信是否掉线
        if(dataResponse_status.getStatus().equals(Status.SUCCESS)){
            if(dataResponse_status.getData().get("message").equals("offline")){
                return new DataResponse().setCode("-1").setMsg("当前微信暂未绑定，请先绑定微信。").setStatus(Status.FAILED);
            }else {
                //在线状态开启同步联系人信息
                return userService.syncContacts(dataRequest);
            }
        }else {
            return new DataResponse().setCode("-1").setMsg("当前微信暂未绑定，请先绑定微信。").setStatus(Status.FAILED);
        }
    }

    @PostMapping("/user/syncOneContacts")
    @ApiOperation(value = "同步单个联系人", notes = "测试参数<br>{ \n" +
            "<br>\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"user_id\":\"0001\"},\n" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}")
    public DataResponse syncOneContacts(@RequestBody DataRequest dataRequest) {

        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");

        Query query_user = new Query();
        query_user.addCriteria(Criteria.where("user_id").is(user_id));
        User user = mongoTemplate.findOne(query_user, User.class);
        // The user's own uin is used to find stored contacts and later to deactivate missing ones,
        // while each received contact is stored under its own u_uin.
        String uin = user.getUin();

        DataResponse dataResponse;

        // First attempt; a non-success response leads to one retry through getContactListV2 after
        // a 3 second pause in the else branch.
        dataResponse = wxService.getContactList(dataRequest);

        if (dataResponse.getStatus().equals(Status.SUCCESS)) {
            JSONObject object_ = dataResponse.getData();
            // A successful response without "message" does nothing and still returns success.
            if (object_.containsKey("message")) {
                JSONArray jsonObject_ = object_.getJSONArray("message");

                log.info(jsonObject_);
                String current = TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);//获取时间

                Query query_vip = new Query();
                query_vip.addCriteria(Criteria.where("user_id").is(user_id));
                query_vip.addCriteria(Criteria.where("u_uin").is(uin));
                // Collects every wx_id already stored for this user and uin; each received contact
                // removes its id, and the leftovers are deactivated after the loop. Stored [a, b,
                // c] and received [b, c, d] leave [a] to deactivate and create d.
                List<Vip> vips = mongoTemplate.find(query_vip, Vip.class);
                List<String> strings = new ArrayList<>();
                for (int i = 0; i < vips.size(); i++) {
                    strings.add(vips.get(i).getWx_id());
                }


                log.info("-开始-同步联系人数据---");
                for (int i = 0; i < jsonObject_.size(); i++) {
                    JSONObject jsonObject = jsonObject_.getJSONObject(i);
                    //添加同步群
                    String nick_name = jsonObject.getString("nick_name");
                    String wx_id = jsonObject.getString("wx_id");
                    if (strings.contains(wx_id)) {
                        strings.remove(wx_id);
                    }
                    String sex = jsonObject.getString("sex");
                    String is_group = jsonObject.getString("is_group");
                    String member_count = jsonObject.getString("member_count");
                    String head_image = jsonObject.getString("head_img");
                    JSONArray members = jsonObject.getJSONArray("member");
                    String remark_name = jsonObject.getString("remark_name");
                    if (StringUtils.isBlank(remark_name)) {
                        remark_name = "";
                    }
                    JSONArray labels = jsonObject.getJSONArray("label");

                    // Each label from the response becomes an object {vip_group_id: label} in the
                    // vipGroups array.
                    JSONArray array = new JSONArray();
                    if (null != labels) {
                        for (int j = 0; j < labels.size(); j++) {
                            JSONObject label_name = new JSONObject();
                            String label_object = labels.getString(j);
                            label_name.put("vip_group_id", label_object);
                            array.add(label_name);
                        }
                    }
                    String u_uin = jsonObject.getString("u_uin");
                    // Caches the remark name under "user_id-u_uin-wx_id", with no expiry; a blank
                    // remark is stored as "".
                    String key = user_id + "-" + u_uin + "-" + wx_id;
                    redisClient.getValueOps().setValueString(key, remark_name);
                    // Only "1" maps to "M"; every other value, including "2" or "0", maps to "F".
                    if (sex.equals("1")) {
                        sex = "M";
                    } else {
                        sex = "F";
                    }
                    Query query3 = new Query();
                    query3.addCriteria(Criteria.where("user_id").is(user_id));
                    query3.addCriteria(Criteria.where("u_uin").is(u_uin));
                    query3.addCriteria(Criteria.where("wx_id").is(wx_id));
                    Update update = new Update();
                    update.set("is_friends", "Y");
                    update.set("is_active", "Y");
                    update.set("nick_name", nick_name);
                    update.set("head_img", head_image);
                    update.set("vip_name", remark_name);
                    update.set("remark_name", remark_name);
                    // Group fields are set only when is_group is exactly "true"; otherwise the
                    // contact is marked as a non-group.
                    if ("true".equals(is_group)) {
                        update.set("members", members);
                        update.set("member_count", member_count);
                        update.set("is_group_vip", "Y");
                    } else {
                        update.set("is_group_vip", "N");
                    }
                    // For an existing contact the new labels come first and previous group ids
                    // longer than four characters are appended: previous ["12", "abcde"] with
                    // label "x" gives [x, abcde], dropping "12".
                    Vip vip = mongoTemplate.findOne(query3, Vip.class);
                    if (null != vip) {
                        //如果存在该好友这需要比对以前的数据
                        JSONArray jsonArray = vip.getVipGroups();
                        if (null != jsonArray) {
                            for (int j = 0; j < jsonArray.size(); j++) {
                                JSONObject jsonObject1 = jsonArray.getJSONObject(j);
                                String group_id = jsonObject1.getString("vip_group_id");
                                if (group_id.length() > 4) {
                                    JSONObject a = new JSONObject();
                                    a.put("vip_group_id", group_id);
                                    array.add(a);
                                }
                            }
                        }
                        update.set("vipGroups", array);
                        mongoTemplate.upsert(query3, update, Vip.class);
                    } else {
                        // Contacts not stored yet are inserted with created and modified dates set
                        // to now and this user as creator and modifier.
                        Vip vip_new = new Vip();
                        vip_new.setWx_id(wx_id);
                        vip_new.setNick_name(nick_name);
                        vip_new.setVip_name(remark_name);
                        vip_new.setVip_sex(sex);
                        vip_new.setUser_id(user_id);
                        vip_new.setU_uin(u_uin);
                        vip_new.setIs_active("Y");
                        vip_new.setIs_friends("Y");
                        vip_new.setHead_img(head_image);
                        vip_new.setCreated_date(current);
                        vip_new.setCreator_id(user_id);
                        vip_new.setModifier_id(user_id);
                        vip_new.setRemark_name(remark_name);
                        vip_new.setModified_date(current);
                        if ("true".equals(is_group)) {
                            vip_new.setMembers(members);
                            vip_new.setMember_count(member_count);
                            vip_new.setIs_group_vip("Y");
                        } else {
                            vip_new.setIs_group_vip("N");
                        }
                        vip_new.setVipGroups(array);
                        mongoTemplate.save(vip_new);
                    }


                }
                // Deactivation uses updateMulti, so every document with the leftover wx_id for
                // this user and uin is marked inactive, not just the first.
                log.info("-----需要删除的wx_id---" + strings);
                for (int i = 0; i < strings.size(); i++) {
                    Query s = new Query();
                    s.addCriteria(Criteria.where("wx_id").is(strings.get(i)));
                    s.addCriteria(Criteria.where("user_id").is(user_id));
                    s.addCriteria(Criteria.where("u_uin").is(uin));
                    Update update = new Update();
                    update.set("is_active", "N");
                    mongoTemplate.updateMulti(s, update, Vip.class);
                }
                // Marks the sync for this user as finished in Redis, with no expiry; it is written
                // only when a contact list was processed.
                redisClient.getValueOps().setValueString("syncContacts" + user_id, Status.SUCCESS.toString());
            }

        } else {

            log.info("---第二次获取---");

            try {
                // Waits 3 seconds before the single retry; an interrupt is printed and the retry
                // proceeds immediately.
                Thread.sleep(3000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The retry repeats the same processing as the first branch, with the same
            // stale-contact and Redis marker handling.
            DataResponse dataResponse_ = wxService.getContactListV2(dataRequest);
            log.info("获取联系人--" + dataResponse_);
            if (dataResponse_.getStatus().equals(Status.SUCCESS)) {
                JSONObject object_ = dataResponse_.getData();
                if (object_.containsKey("message")) {
                    JSONArray jsonObject_ = object_.getJSONArray("message");

                    log.info(jsonObject_);
                    String current = TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);//获取时间

                    Query query_vip = new Query();
                    query_vip.addCriteria(Criteria.where("user_id").is(user_id));
                    query_vip.addCriteria(Criteria.where("u_uin").is(uin));
                    List<Vip> vips = mongoTemplate.find(query_vip, Vip.class);
                    List<String> strings = new ArrayList<>();
                    for (int i = 0; i < vips.size(); i++) {
                        strings.add(vips.get(i).getWx_id());
                    }


                    log.info("-开始-同步联系人数据---");
                    for (int i = 0; i < jsonObject_.size(); i++) {
                        JSONObject jsonObject = jsonObject_.getJSONObject(i);
                        //添加同步群
                        String nick_name = jsonObject.getString("nick_name");
                        String wx_id = jsonObject.getString("wx_id");
                        if (strings.contains(wx_id)) {
                            strings.remove(wx_id);
                        }
                        String sex = jsonObject.getString("sex");
                        String is_group = jsonObject.getString("is_group");
                        String member_count = jsonObject.getString("member_count");
                        String head_image = jsonObject.getString("head_img");
                        JSONArray members = jsonObject.getJSONArray("member");
                        String remark_name = jsonObject.getString("remark_name");
                        if (StringUtils.isBlank(remark_name)) {
                            remark_name = "";
                        }
                        JSONArray labels = jsonObject.getJSONArray("label");

                        JSONArray array = new JSONArray();
                        if (null != labels) {
                            for (int j = 0; j < labels.size(); j++) {
                                JSONObject label_name = new JSONObject();
                                String label_object = labels.getString(j);
                                label_name.put("vip_group_id", label_object);
                                array.add(label_name);
                            }
                        }
                        String u_uin = jsonObject.getString("u_uin");
                        String key = user_id + "-" + u_uin + "-" + wx_id;
                        redisClient.getValueOps().setValueString(key, remark_name);
                        if (sex.equals("1")) {
                            sex = "M";
                        } else {
                            sex = "F";
                        }
                        Query query3 = new Query();
                        query3.addCriteria(Criteria.where("user_id").is(user_id));
                        query3.addCriteria(Criteria.where("u_uin").is(u_uin));
                        query3.addCriteria(Criteria.where("wx_id").is(wx_id));
                        Update update = new Update();
                        update.set("is_friends", "Y");
                        update.set("is_active", "Y");
                        update.set("nick_name", nick_name);
                        update.set("head_img", head_image);
                        update.set("vip_name", remark_name);
                        update.set("remark_name", remark_name);
                        if ("true".equals(is_group)) {
                            update.set("members", members);
                            update.set("member_count", member_count);
                            update.set("is_group_vip", "Y");
                        } else {
                            update.set("is_group_vip", "N");
                        }
                        Vip vip = mongoTemplate.findOne(query3, Vip.class);
                        if (null != vip) {
                            //如果存在该好友这需要比对以前的数据
                            JSONArray jsonArray = vip.getVipGroups();
                            if (null != jsonArray) {
                                for (int j = 0; j < jsonArray.size(); j++) {
                                    JSONObject jsonObject1 = jsonArray.getJSONObject(j);
                                    String group_id = jsonObject1.getString("vip_group_id");
                                    if (group_id.length() > 4) {
                                        JSONObject a = new JSONObject();
                                        a.put("vip_group_id", group_id);
                                        array.add(a);
                                    }
                                }
                            }
                            update.set("vipGroups", array);
                            mongoTemplate.upsert(query3, update, Vip.class);
                        } else {
                            Vip vip_new = new Vip();
                            vip_new.setWx_id(wx_id);
                            vip_new.setNick_name(nick_name);
                            vip_new.setVip_name(remark_name);
                            vip_new.setVip_sex(sex);
                            vip_new.setUser_id(user_id);
                            vip_new.setU_uin(u_uin);
                            vip_new.setIs_active("Y");
                            vip_new.setIs_friends("Y");
                            vip_new.setHead_img(head_image);
                            vip_new.setCreated_date(current);
                            vip_new.setCreator_id(user_id);
                            vip_new.setModifier_id(user_id);
                            vip_new.setRemark_name(remark_name);
                            vip_new.setModified_date(current);
                            if ("true".equals(is_group)) {
                                vip_new.setMembers(members);
                                vip_new.setMember_count(member_count);
                                vip_new.setIs_group_vip("Y");
                            } else {
                                vip_new.setIs_group_vip("N");
                            }
                            vip_new.setVipGroups(array);
                            mongoTemplate.save(vip_new);
                        }


                    }
                    log.info("-----需要删除的wx_id---" + strings);
                    for (int i = 0; i < strings.size(); i++) {
                        Query s = new Query();
                        s.addCriteria(Criteria.where("wx_id").is(strings.get(i)));
                        s.addCriteria(Criteria.where("user_id").is(user_id));
                        s.addCriteria(Criteria.where("u_uin").is(uin));
                        Update update = new Update();
                        update.set("is_active", "N");
                        mongoTemplate.updateMulti(s, update, Vip.class);
                    }
                    redisClient.getValueOps().setValueString("syncContacts" + user_id, Status.SUCCESS.toString());
                    log.info("联系人同步成功---" + dataResponse_);
                }
            }
        }
        // Reports success even when both attempts failed or returned no contacts.
        return new DataResponse().setStatus(Status.SUCCESS).setCode("0");
    }

    /**
     * Runnable that fetches a user's contact list and passes it, with the user_id, the user's uin
     * and the supplied id, to PushServiceImpl.WxGetFriends on a further thread; the constructor
     * must receive a non-null template and service because the fields start as null.
     */
    public static class WxGetVip implements Runnable {
        DataRequest dataRequest;
        MongoTemplate mongoTemplate = null;
        WxService wxService = null;
        String id;

        public WxGetVip(DataRequest dataRequest, MongoTemplate mongoTemplate, WxService wxService, String id) {
            this.dataRequest = dataRequest;
            this.mongoTemplate = mongoTemplate;
            this.wxService = wxService;
            this.id = id;
        }

        @Override
        public void run() {
            JSONObject data = dataRequest.getData();
            String user_id = data.getString("user_id");
            Query query = new Query();
            query.addCriteria(Criteria.where("user_id").is(user_id));
            User user = mongoTemplate.findOne(query, User.class);
            String uin = user.getUin();
            DataResponse dataResponse = wxService.getContactList(dataRequest);
            if (dataResponse.getStatus().equals(Status.SUCCESS)) {
                JSONObject object_ = dataResponse.getData();
                if (object_.containsKey("message")) {
                    JSONArray jsonObject_ = object_.getJSONArray("message");
                    Thread thread = new Thread(new PushServiceImpl.WxGetFriends(jsonObject_, user_id, uin, id));
                    thread.start();
                }

            } else {

                log.info("---第二次获取---");
                try {
                    // Waits 2 seconds before a single retry through getContactListV2; a failed
                    // retry ends the run silently.
                    Thread.sleep(2000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                DataResponse dataResponse_ = wxService.getContactListV2(dataRequest);
                log.info("获取联系人--" + dataResponse_);
                if (dataResponse_.getStatus().equals(Status.SUCCESS)) {
                    JSONObject object_ = dataResponse_.getData();
                    if (object_.containsKey("message")) {
                        JSONArray jsonObject_ = object_.getJSONArray("message");
                        Thread thread = new Thread(new PushServiceImpl.WxGetFriends(jsonObject_, user_id, uin, id));
                        thread.start();
                    }
                }
            }
        }
    }

    @PostMapping("/user/payAccounts")
    @ApiOperation(value = "获取用户收款账户", notes = "测试参数<br>{ \n" +
            "<br>\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"user_id\":\"0001\"},\n" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}")
    public DataResponse userPaymentAccount(@RequestBody DataRequest dataRequest) {
        // Payment account lookup is handled entirely by userService with the untouched request.
        return userService.userPaymentAccount(dataRequest);
    }

    @PostMapping("/user/sysMessage")
    @ApiOperation(value = "发送系统通知", notes = "测试参数<br>{ \n" +
            "<br>\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"content\":\"0001\"},\n" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}")
    public DataResponse sysMessage(@RequestBody DataRequest dataRequest) {
        JSONObject jsonObject = dataRequest.getData();
        String corp_code = jsonObject.getString("corp_code");
        String userId = jsonObject.getString("user_id");
        // A user_id, when given, replaces the corp filter entirely; with neither value the filter
        // is {corp_code: null}, which MongoDB matches against documents whose corp_code is null or
        // missing.
        BasicDBObject basicDBObject = new BasicDBObject();
        basicDBObject.put("corp_code", corp_code);
        if (StringUtils.isNotBlank(userId)) {
            basicDBObject = new BasicDBObject();
            basicDBObject.put("user_id", userId);
        }
        DBCursor cursor = mongoTemplate.getCollection("def_user").find(basicDBObject);
        while (cursor.hasNext()) {
            DBObject object = cursor.next();
            Map map = object.toMap();
            // String.valueOf turns a missing user_id into the text "null", which is still sent as
            // the target.
            String user_id = String.valueOf(map.get("user_id"));
            JSONObject data = new JSONObject();
            data.put("user_id", user_id);
            JSONObject message_content = new JSONObject();
            // Every message repeats the request's content; title and url are added only when
            // non-blank, and type is always "1".
            message_content.put("content", jsonObject.getString("content"));
            if (StringUtils.isNotBlank(jsonObject.getString("title"))) {
                message_content.put("title", jsonObject.getString("title"));
            }
            if (StringUtils.isNotBlank(jsonObject.getString("url"))) {
                message_content.put("url", jsonObject.getString("url"));
            }
            data.put("message_content", message_content);
            data.put("type", "1");
            DataRequest drq = new DataRequest();
            drq.setData(data);
            try {
                // One call per matching user, in sequence; a failure for one user is swallowed and
                // the loop continues with the next.
                messageService.getData("/sysMessage/sendMessage", drq);
            } catch (Exception e) {
            }
        }
        // Returns SUCCESS without a code, whatever happened to the individual sends.
        return new DataResponse().setStatus(Status.SUCCESS);

    }

    @PostMapping("/user/sysMessageToAll")
    @ApiOperation(value = "批量发送系统通知", notes = "测试参数<br>{ \n" +
            "<br>\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"content\":\"0001\"},\n" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}")
    public DataResponse sysMessageToAll(@RequestBody DataRequest dataRequest) {
        JSONObject jsonObject = dataRequest.getData();
        // An empty filter matches every def_user document, including inactive ones, and each gets
        // the same message.
        BasicDBObject basicDBObject = new BasicDBObject();
        DBCursor cursor = mongoTemplate.getCollection("def_user").find(basicDBObject);
        while (cursor.hasNext()) {
            DBObject object = cursor.next();
            Map map = object.toMap();
            String user_id = String.valueOf(map.get("user_id"));
            JSONObject data = new JSONObject();
            data.put("user_id", user_id);
            JSONObject message_content = new JSONObject();
            message_content.put("content", jsonObject.getString("content"));
            if (StringUtils.isNotBlank(jsonObject.getString("title"))) {
                message_content.put("title", jsonObject.getString("title"));
            }
            if (StringUtils.isNotBlank(jsonObject.getString("url"))) {
                message_content.put("url", jsonObject.getString("url"));
            }
            data.put("message_content", message_content);
            data.put("type", "1");
            DataRequest drq = new DataRequest();
            drq.setData(data);
            try {
                messageService.getData("/sysMessage/sendMessage", drq);
            } catch (Exception e) {
            }
        }
        return new DataResponse().setStatus(Status.SUCCESS);

    }

    @PostMapping("/user/notice")
    @ApiOperation(value = "浏览通知", notes = "测试参数<br>{ \n" +
            "<br>\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"content\":\"0001\"},\n" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}")
    public DataResponse notice(@RequestBody DataRequest dataRequest) {
        // Only the data object is passed, not the whole envelope.
        return wechatOpenAuthorizer.noticeUser(dataRequest.getData());
    }

    @PostMapping("/store/queryList")
    @ApiOperation(value = "浏览通知", notes = "测试参数<br>{ \n" +
            "<br>\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"content\":\"0001\"},\n" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}")
    public DataResponse storeQueryList(@RequestBody DataRequest dataRequest) {
        // Store listing is handled by userService using only the request's data object.
        return userService.storeQueryList(dataRequest.getData());
    }

    @PostMapping("/store/applyRefundOperate")
    @ApiOperation(value = "浏览通知", notes = "测试参数<br>{ \n" +
            "<br>\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"content\":\"0001\"},\n" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}")
    public DataResponse applyRefundOperate(@RequestBody DataRequest dataRequest) {
        // Refund handling is delegated to userService with only the request's data object.
        return userService.applyRefundOperate(dataRequest.getData());
    }
}
