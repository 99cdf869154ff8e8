/*
 * Manages customer member (Vip) records in MongoDB for each user_id. It creates, edits, deletes,
 * lists and searches members, groups and labels them, and assembles detail, order, coupon,
 * reminder and behaviour views. Each public method reads parameters from the DataRequest's JSON
 * data and answers with a DataResponse whose status, code, message and data the caller checks.
 * Some methods call each other through that shared request data: vipDetail reuses vipCouponList
 * and selectVipOrder, bingVip calls bingOpenId, and JnbyVipQuery falls back to searchVipByOpenId.
 * Group changes go through wxService first and touch MongoDB only after it reports SUCCESS.
 * Methods marked @CacheEvict clear the "vip" cache that vipGroup fills.
 */
package kr.soltadex.weitaokr.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.AggregationOutput;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.WriteResult;

import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kr.soltadex.business.entity.Captcha;
import kr.soltadex.business.entity.LogVipOperation;
import kr.soltadex.business.entity.Memorandum;
import kr.soltadex.business.entity.Order;
import kr.soltadex.business.entity.SysContact;
import kr.soltadex.business.entity.User;
import kr.soltadex.business.entity.Vip;
import kr.soltadex.business.entity.VipGroup;
import kr.soltadex.business.entity.coupon.Coupon;
import kr.soltadex.business.entity.coupon.CouponType;
import kr.soltadex.business.entity.vip.VipGrade;
import kr.soltadex.business.entity.vip.VipGroupLabel;
import kr.soltadex.business.entity.vip.VipLabel;
import kr.soltadex.common.util.AliCDNUrlAuth;
import kr.soltadex.common.util.JSONArraySortUtil;
import kr.soltadex.common.util.MD5Util;
import kr.soltadex.common.util.NumberUtil;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import kr.soltadex.starter.util.redis.RedisClient;
import kr.soltadex.weitaokr.network.NetWorkCommon;
import kr.soltadex.weitaokr.service.VipService;
import kr.soltadex.weitaokr.service.WechatOpenAuthorizer;
import kr.soltadex.weitaokr.service.WxService;
import kr.soltadex.weitaokr.service.common.SendMessage;
import kr.soltadex.weitaokr.service.common.UserRedisUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationOperation;
import org.springframework.data.mongodb.core.aggregation.AggregationResults;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

/**
 * 会员相关
 **/
@Service
public class VipServiceImpl implements VipService {
    private static final Logger log = LogManager.getLogger(VipServiceImpl.class);

    /**
     * Used two ways throughout: typed find, save and upsert calls on entity classes such as Vip
     * and Order, and raw DBCollection handles fetched by name (def_vip, def_order, def_vip_group
     * and others) for $set, $addToSet and $pull updates and for aggregation pipelines.
     */
    @Autowired
    MongoTemplate mongoTemplate;
    /**
     * Carries the label operations the group methods call first; vipGroupCreate, vipGroupDelete
     * and VipGroupOperate write group data to MongoDB only after its response status reads
     * SUCCESS.
     */
    @Autowired
    WxService wxService;
    /**
     * Read only by vipDetail, which takes user_name from the JSON it returns when that JSON is not
     * empty.
     */
    @Autowired
    UserRedisUtils userRedisUtils;
    /**
     * Holds the authorisation payload that checkVip and bingVip read under wx_<app_id>_<open_id>,
     * and receives the remark-name keys and the syncContacts<user_id> marker that syncContacts
     * writes.
     */
    @Autowired
    RedisClient redisClient;
    /**
     * Called only from checkVip, inside a new thread, so its notice work can still be running
     * after checkVip has returned.
     */
    @Autowired
    WechatOpenAuthorizer wechatOpenAuthorizer;
    /**
     * Called only at the end of syncContacts to push a background message to the user whose
     * contacts were synced.
     */
    @Autowired
    SendMessage sendMessage;
    /**
     * Prefix of the group-buy page address that checkVip builds when a material_id arrives without
     * an article_id.
     */
    @Value("${weixin.server.pay.domain}")
    String web_server_domain;
    /**
     * Signs relative head image paths in vipDetail; paths starting with http are returned without
     * signing.
     */
    @Autowired
    AliCDNUrlAuth aliCDNUrlAuth;
    /**
     * Put in front of the encoded relative image path, joined by a slash, before vipDetail signs
     * it.
     */
    @Value("${oss.oss_domain}")
    String OSS_DOMAIN;

    /**
     * 新增会员
     *
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse add(DataRequest dataRequest) {
        String current = TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String nick_name = data.getString("nick_name");
        String user_id = data.getString("user_id");
        // The creating user is looked up first because its wx_id is copied into the new member's
        // u_uin.
        Query query_ = new Query();
        query_.addCriteria(Criteria.where("user_id").is(user_id));
        User user_ = mongoTemplate.findOne(query_, User.class);
        String user_wx_id = user_.getWx_id();
        String wx_id = data.getString("wx_id");
        String vip_name = data.getString("vip_name");
        String remark_name = data.getString("remark_name");
        String sex = data.getString("vip_sex");
        String head_img = data.getString("head_img");
        JSONArray address = data.getJSONArray("address_list");
        String birthday = data.getString("birthday");
        String age = data.getString("age");
        String vip_phone = data.getString("vip_phone");
        // Duplicate phones are refused before anything is written: the first active member of this
        // user with the same phone is returned as data along with the failure. A missing vip_phone
        // is passed on as null, and the equality query then matches active members that have no
        // phone at all.
        List<Vip> vips = vipPhone(user_id,vip_phone);
        if(vips.size()>0){
            return new DataResponse().setStatus(Status.FAILED).setMsg("会员手机号已存在").setData(JSONObject.parseObject(vips.get(0).toString()));
        }
        // open_id is kept as an array, so searchVipByOpenId and other equality queries on a single
        // id match any element of it.
        JSONArray open_id = data.getJSONArray("open_id");
        Vip vip = new Vip();
        vip.setAddress_list(address);
        vip.setU_uin(user_wx_id);
        vip.setAge(age);
        vip.setCorp_code("C10021");
        vip.setBirthday(birthday);
        vip.setCreated_date(current);
        vip.setCreator_id(user_id);
        // New members start active and as non-group members (is_group_vip N); the list and search
        // methods filter on both fields.
        vip.setIs_active("Y");
        vip.setHead_img(head_img);
        vip.setModified_date(current);
        vip.setNick_name(StringUtils.isNotBlank(nick_name)?nick_name:vip_name);
        vip.setRemark_name(remark_name);
        vip.setModifier_id(user_id);
        vip.setUser_id(user_id);
        vip.setVip_name(vip_name);
        vip.setVip_phone(vip_phone);
        vip.setVip_sex(sex);
        vip.setWx_id(wx_id);
        vip.setOpen_id(open_id);
        vip.setIs_group_vip("N");
        // save inserts the document and fills the generated _id on the entity, which the response
        // returns as id.
        mongoTemplate.save(vip);
        try {
            JSONObject dataResult = new JSONObject();
            dataResult.put("id", vip.get_id().toString());
            dataResponse.setCode("0").setData(dataResult).setStatus(Status.SUCCESS);
        } catch (Exception e) {
            dataResponse.setStatus(Status.FAILED)
                    .setMsg(e.getLocalizedMessage());
        }
        return dataResponse;
    }

    @Override
    public DataResponse searchVipByOpenId(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        String open_id = data.getString("open_id");
        // A single open_id string matches a member whose stored open_id array contains it; the
        // first such member of user_id is used.
        Query query = new Query(Criteria.where("user_id").is(user_id).and("open_id").is(open_id));
        Vip vip = mongoTemplate.findOne(query,Vip.class);
        if(null!=vip){
            JSONObject jsonObject = new JSONObject();
            // The response key nick_name carries vip_name, not the stored nick_name; JnbyVipQuery
            // reads this key in its fallback path.
            jsonObject.put("nick_name",vip.getVip_name());
            dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(jsonObject);
        }else {
            dataResponse.setStatus(Status.FAILED).setMsg("会员不存在");
        }
        return dataResponse;
    }

    @Override
    public DataResponse checkVip(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        // The request feeds two jobs: an optional background notice tied to material_id, and
        // registering the visitor as a member through NetWorkCommon.JnbyDm, using either a unionid
        // given by the caller or the cached authorisation payload.
        String app_id = data.getString("app_id");
        String user_id = data.getString("user_id");
        String open_id = data.getString("open_id");
        String material_id = data.getString("material_id");
        String article_id = data.getString("article_id");
        String unionid = data.getString("unionid");
        data.getString("type");
        String hash = data.getString("hash");
        String nick_name = "";
        String head_img = "";
        // The notice parameters differ by source. With article_id, the caller's url becomes
        // product_url. Without it, a group-buy page address is built from web_server_domain with
        // material_id, open_id, app_id, hash and user_id appended as query parameters in that
        // order.
        if(StringUtils.isNotBlank(material_id)){
            JSONObject get_param_ = new JSONObject();
            if(StringUtils.isNotBlank(article_id)){
                get_param_.put("article_id", article_id);
                get_param_.put("material_id", material_id);
                get_param_.put("open_id", open_id);
                get_param_.put("product_url",data.getString("url"));
                get_param_.put("user_id", user_id);
            }else{
                get_param_.put("material_id", material_id);
                get_param_.put("open_id", open_id);
                String url = web_server_domain+ "/m/group/buy.html?material_id="+material_id+"&open_id="+open_id+"&appid="+app_id+"&hash="+hash+"&user_id="+user_id;
                get_param_.put("product_url", url);
                get_param_.put("user_id", user_id);
            }
            try {
                // noticeUser runs on its own thread so the member check below does not wait for
                // it. An exception thrown inside run is not caught by the surrounding try, which
                // covers only creating and starting the thread.
                Runnable order_commission = new Runnable() {
                    @Override
                    public void run() {
                        wechatOpenAuthorizer.noticeUser(get_param_);
                    }
                };
                Thread thread = new Thread(order_commission);
                thread.start();
            }catch (Exception e){
                log.error("check_vip error:"+e.getLocalizedMessage(),e);
            }
        }
        // The response starts as success, and each early failure returns it after overwriting
        // status, code and message. Past the nickname check it is reset to failure, and only a
        // recognised add-member reply turns it back to success.
        DataResponse dataResponse = new DataResponse();
        dataResponse.setStatus(Status.SUCCESS).setCode("0").setMsg("存在");
        // A unionid from the caller sends the lookup to the memberQuery API for nickname and
        // avatar. Without one, nickname, avatar and unionid all come from the Redis payload stored
        // under wx_<app_id>_<open_id>.
        if(!kr.soltadex.common.util.StringUtils.isNull(unionid)){//存在unionid
            JSONObject pdate = new JSONObject();
            pdate.put("openId", open_id);
            pdate.put("optType", "1");
            pdate.put("moblie", "");
            JSONObject object_jnby = new JSONObject();
            object_jnby.put("hash", hash);
            object_jnby.put("apiUrl", "open-api/memberQuery.json");
            object_jnby.put("apiParam", pdate);
            log.info(pdate);
            try {
                // A null reply and any exception both end the call with code -1 and 查询会员失败.
                String string = NetWorkCommon.JnbyDm(object_jnby);
                if (null == string) {
                    return dataResponse.setMsg("查询会员失败").setStatus(Status.FAILED).setCode("-1");
                }
                JSONObject jsonObject = JSONObject.parseObject(string);
                // Nickname and avatar are filled only for a reply holding both data and error keys
                // whose memberQuery_response.result is 1. Any other reply leaves nick_name empty,
                // which the check after this branch turns into a failure. data is read as a string
                // and parsed again, which accepts it either as a nested object or as JSON text.
                if (jsonObject.containsKey("data") && jsonObject.containsKey("error")) {
                    JSONObject datas = JSONObject.parseObject(jsonObject.getString("data"));
                    if(datas.containsKey("memberQuery_response")){
                        JSONObject memberQuery_response = datas.getJSONObject("memberQuery_response");
                        if(null!=memberQuery_response&&memberQuery_response.containsKey("result")){
                            String results = memberQuery_response.getString("result");
                            if("1".equals(results)){
                                JSONObject memberInfo = memberQuery_response.getJSONObject("memberInfo");
                                nick_name = memberInfo.getString("nickName");
                                head_img = memberInfo.getString("thirdImgUrl");
                            }
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                return dataResponse.setMsg("查询会员失败").setStatus(Status.FAILED).setCode("-1");
            }
        }else{
            // Key example: app_id a1 and open_id o1 read the key wx_a1_o1. A missing entry fails
            // with 授权信息失败 before any add-member call is made.
            String param = redisClient.getValueOps().getValueString("wx_"+app_id+"_"+open_id);
            log.info("-param---"+param);
            if(null ==param){
                return dataResponse.setMsg("授权信息失败").setStatus(Status.FAILED).setCode("-1");
            }
            JSONObject dataParam = JSONObject.parseObject(param);
            // The unionid from the payload replaces the request's empty one and is sent with the
            // add-member request below.
            unionid = dataParam.getString("unionid");
            nick_name = dataParam.getString("nickname");
            head_img = dataParam.getString("headimgurl");
        }
        // Both branches meet here; a nickname that the project's isNull check rejects stops the
        // call before anything is sent to addMemberId.
        if(kr.soltadex.common.util.StringUtils.isNull(nick_name)){
            return dataResponse.setMsg("查询会员失败").setStatus(Status.FAILED).setCode("-1");
        }
        JSONObject pdate = new JSONObject();
        pdate.put("openId", open_id);
        pdate.put("unionid", unionid);
        pdate.put("headImgUrl", head_img);
        // Each character in the listed ranges becomes one space. A supplementary character whose
        // high surrogate is D83C or D83D matches as its whole surrogate pair, and U+2600 to U+27FF
        // match singly. A name of four letters followed by one such character is therefore sent as
        // the four letters and a space.
        nick_name = nick_name.replaceAll("[\\uD83C\\uDC00-\\uD83C\\uDFFF]|[\\uD83D\\uDC00-\\uD83D\\uDFFF]|[\\u2600-\\u27FF]"," ");
        pdate.put("nickName", nick_name);
        // empId carries the requesting user_id, tying the new member to that user in the external
        // call.
        pdate.put("empId", user_id);
        JSONObject object_jnby = new JSONObject();
        object_jnby.put("hash", hash);
        object_jnby.put("apiUrl", "open-api/addMemberId.json");
        object_jnby.put("apiParam", pdate);
        // Failure is preset so that a null reply, an exception, or any reply shape not matched
        // below all return 会员新增失败 with code -1.
        dataResponse.setMsg("会员新增失败").setStatus(Status.FAILED).setCode("-1");
        try {
            String result = NetWorkCommon.JnbyDm(object_jnby);
            log.info("--会员新增---"+result);
            if (null == result) {
                return dataResponse;
            }
            JSONObject jsonObject = JSONObject.parseObject(result);
            if(jsonObject.containsKey("data")&&jsonObject.containsKey("error")){
                JSONObject datas = jsonObject.getJSONObject("data");
                if(datas.containsKey("addMemberId_response")){
                    JSONObject addMemberId_response = datas.getJSONObject("addMemberId_response");
                    if(null!=addMemberId_response&&addMemberId_response.containsKey("result")){
                        String results = addMemberId_response.getString("result");
                        // Result codes 14004 and 1 are both treated as success, and the
                        // addMemberId_response object becomes the response data.
                        if("14004".equals(results)||"1".equals(results)){
                            dataResponse.setMsg("会员新增成功").setStatus(Status.SUCCESS).setCode("0").setData(addMemberId_response);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.info("--catch---"+e.getLocalizedMessage());
        }
        return dataResponse;
    }

    /**
     * 根据手机号查询会员
     * @param user_id
     * @param vip_phone
     * @return
     */
    public List<Vip> vipPhone(String user_id,String vip_phone){
        // Lists every active member of user_id whose vip_phone equals the given value. add rejects
        // a new member when this list is not empty; mod rejects a phone change when any entry has
        // another vip_id.
        return mongoTemplate.find(Query.query(Criteria.where("user_id").is(user_id).and("vip_phone").is(vip_phone).and("is_active").is("Y")), Vip.class);
    }

    /**
     * 编辑会员信息
     *
     * @param dataRequest
     * @return
     */
    @Override
    @CacheEvict(value = "vip", allEntries = true)
    public DataResponse mod(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        // vip_id selects the documents to update; user_id from data scopes the phone clash check
        // and, when present, is also written to the member.
        String vip_id = data.getString("vip_id");
        String user_id = data.getString("user_id");
        // 初始化
        BasicDBObject basicDBObject = new BasicDBObject();
        // Only keys present in data are copied into the $set document, so absent keys leave stored
        // values unchanged, while a key sent with a null value writes null.
        BasicDBObject update = new BasicDBObject();
        if(data.containsKey("vip_name")){
            basicDBObject.put("vip_name", data.getString("vip_name"));
        }
        if(data.containsKey("remark_name")){
            basicDBObject.put("remark_name", data.getString("remark_name"));
        }
        if(data.containsKey("nick_name")){
            basicDBObject.put("nick_name", data.getString("nick_name"));
        }
        if(data.containsKey("head_img")){
            basicDBObject.put("head_img",data.getString("head_img"));
        }
        if(data.containsKey("vip_sex")){
            basicDBObject.put("vip_sex",data.getString("vip_sex"));
        }
        if(data.containsKey("user_id")){
            // Sending user_id reassigns the member to that user and mirrors the value into
            // chat_user_id.
            basicDBObject.put("user_id",data.getString("user_id"));
            basicDBObject.put("chat_user_id",data.getString("user_id"));
        }
        log.info("会员等级"+data.getString("vip_grade_id"));
        if(data.containsKey("vip_grade_id")){
            basicDBObject.put("vip_grade_id",data.getString("vip_grade_id"));
        }
        if(data.containsKey("vipParams")){
            basicDBObject.put("vipParams",data.getJSONArray("vipParams"));
        }
        if(data.containsKey("birthday")){
            String birth = data.getString("birthday");
            try {
                // The birthday has its hyphens removed and goes to TimeUtils.convertTime; the
                // first comma-separated part of the result is taken as the birth year. A birth
                // year 30 years before the current one stores age 30. A parse failure is printed
                // and skipped, and birthday is still written below.
                int age = TimeUtils.getCurrentYear()-Integer.parseInt(TimeUtils.convertTime(birth.replace("-","")).split(",")[0]);
                basicDBObject.put("age", age+"");
            } catch (Exception e) {
                e.printStackTrace();
            }
            basicDBObject.put("birthday",data.getString("birthday"));
        }
        // Checked after birthday, so an explicit age in the same request replaces the derived one.
        if(data.containsKey("age")){
            basicDBObject.put("age",data.getString("age"));
        }
        if(data.containsKey("vip_phone")){
            basicDBObject.put("vip_phone",data.getString("vip_phone"));
            //手机号存在提醒
            List<Vip> vips = vipPhone(user_id,data.getString("vip_phone"));
            // The clash check returns before the update runs, so nothing is written when another
            // active member of user_id already has this phone; a hit on this member's own vip_id
            // is allowed.
            for(Vip vip:vips){
                if(!vip.getVip_id().equals(vip_id)){
                    return new DataResponse().setStatus(Status.FAILED).setMsg("会员已绑定该导购").setData(JSONObject.parseObject(vip.toString()));
                }
            }
        }
        if(data.containsKey("address_list")){
            // The stored member is fetched so that the first address's phone can fill vip_phone
            // when neither the stored record nor the request has one. Element 0 is read in that
            // case, so the address list sent needs at least one entry.
            Vip vip =  mongoTemplate.findOne(Query.query(Criteria.where("vip_id").is(vip_id)), Vip.class);
            JSONArray array = data.getJSONArray("address_list");
            String vip_phone = vip.getVip_phone();
            if(StringUtils.isBlank(vip_phone)&&StringUtils.isBlank(data.getString("vip_phone"))){
                JSONObject object = array.getJSONObject(0);
                String phone = object.getString("phone");
                basicDBObject.put("vip_phone", phone);
            }
            basicDBObject.put("address_list",data.getJSONArray("address_list"));
        }
        if(data.containsKey("province")){
            basicDBObject.put("province",data.getString("province"));
        }
        if(data.containsKey("city")){
            basicDBObject.put("city",data.getString("city"));
        }
        // modified_date is stamped on every edit, even when no other field was sent.
        basicDBObject.put("modified_date", TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));
        if(data.containsKey("open_id")){
            try {
                // open_id must parse as a JSON array; a value that does not is dropped without
                // notice and the stored open_id stays.
                JSONArray array = data.getJSONArray("open_id");
                basicDBObject.put("open_id", array);
            } catch (Exception e) {
            }
        }
        update.put("$set",basicDBObject);
        BasicDBObject query = new BasicDBObject();
        query.put("vip_id",vip_id);
        log.info("update>>"+update+">>>>>>>>>query>>>>>>>"+query);
        // updateMulti applies the $set to every def_vip document carrying this vip_id. getN()
        // reports the documents updated, so an unknown vip_id gives 修改失败.
        WriteResult writeResult = mongoTemplate.getCollection("def_vip").updateMulti(query,update);
        if(writeResult.getN()>0){
            JSONObject da = new JSONObject();
            da.put("message","修改成功");
            dataResponse.setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId()).setData(da);
        }else {
            JSONObject da = new JSONObject();
            da.put("message","修改失败");
            dataResponse.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId()).setData(da)
                    .setMsg("修改失败");
        }
        return dataResponse;
    }

    /**
     * 删除会员信息
     *
     * @param dataRequest
     * @return
     */
    @Override
    @CacheEvict(value = "vip", allEntries = true)
    public DataResponse del(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        // id is the document's ObjectId in hex form; new ObjectId throws IllegalArgumentException
        // for a malformed value, and that exception propagates to the caller.
        String id = data.getString("id");
        DBCollection collection = mongoTemplate.getCollection("def_vip");
        BasicDBObject basicDB = new BasicDBObject();
        BasicDBList basicDBList1 = new BasicDBList();
        basicDBList1.add(new BasicDBObject("user_id",user_id));
        basicDBList1.add(new BasicDBObject("_id",new ObjectId(id)));
        basicDB.put("$and",basicDBList1);
        // The document is removed outright, and only when it carries both this user_id and this
        // _id; a mismatch on either gives N = 0 and the failure response.
        WriteResult writeResult = collection.remove(basicDB);
        if(writeResult.getN()>0){
            JSONObject da = new JSONObject();
            da.put("message","删除成功");
            dataResponse.setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId()).setData(da);
        }else {
            JSONObject da = new JSONObject();
            da.put("message","删除失败");
            dataResponse.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId()).setData(da)
                    .setMsg("修改失败");
        }
        return dataResponse;
    }

    /**
     * 查询会员参数
     *
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse queryVipParam(DataRequest dataRequest) {
        dataRequest.getData();
        // Every def_vip_param document with corp_code C10000 is returned; the request data plays
        // no part in the filter.
        DBCollection collection = mongoTemplate.getCollection("def_vip_param");
        BasicDBObject basicDBObject = new BasicDBObject();
        basicDBObject.put("corp_code", "C10000");
        DBCursor dbCur = collection.find(basicDBObject);
        JSONObject jsonObject = new JSONObject();
        JSONArray array = new JSONArray();
        while (dbCur.hasNext()) {
            DBObject object = dbCur.next();
            Map<String, String> map = object.toMap();
            // _id is replaced by its string form under id so the map serialises as plain JSON.
            Object id = map.get("_id");
            map.put("id", id.toString());
            map.remove("_id");
            array.add(map);
        }
        jsonObject.put("message", array);
        return new DataResponse().setStatus(Status.SUCCESS).setData(jsonObject);
    }

    /**
     * 会员列表查询
     *
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse queryList(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        String vip_name = data.getString("vip_name");
        String is_group_vip = data.getString("is_group_vip");
        int page_num = data.getIntValue("page_num");
        int page_size = data.getIntValue("page_size");
        Query query_ = new Query();
        query_.addCriteria(Criteria.where("user_id").is(user_id));
        // A user_id with no User record yields an empty success list rather than an error.
        User user_ = mongoTemplate.findOne(query_, User.class);
        if(null==user_){
            JSONObject result = new JSONObject();
            result.put("message", new JSONArray());
            return new DataResponse().setData(result).setCode("0").setStatus(Status.SUCCESS);
        }
        user_.getRole_type();
        //查询当前用户下的所有会员
        Criteria criteria = new Criteria();
        criteria.and("user_id").is(user_id);
        criteria.and("is_active").is("Y");
        // The search term is applied as a case-insensitive regex to vip_name or nick_name. It is
        // not passed through Pattern.quote as in searchVip, so characters such as . or * act as
        // regex operators.
        if(kr.soltadex.common.util.StringUtils.isNotNull(vip_name)){
            Criteria criteria_or= new Criteria();
            criteria_or.and("vip_name").regex(vip_name,"i");
            Criteria criteria_or_= new Criteria();
            criteria_or_.and("nick_name").regex(vip_name,"i");
            Criteria criteria_= new Criteria();
            criteria_.orOperator(criteria_or_,criteria_or);
            criteria.andOperator(criteria_);
        }
        log.info(criteria);
        Query query1 = new Query();
        //是群分组全部列表查询修改时间排序，客户管理时全部列表查询按照首字母排序
        if(StringUtils.isNotBlank(is_group_vip)){// 群分组
            criteria.and("is_group_vip").is(is_group_vip);
            // Paging is zero-based: page_num 2 with page_size 20 skips 40 documents and returns up
            // to 20. A missing page_size reads as 0, and a MongoDB limit of 0 means no limit, so
            // every match is returned.
            query1 =new Query(criteria).skip(page_num*page_size).limit(page_size).with(new Sort(Sort.Direction.ASC, "modified_date"));
        }else{
            query1 =new Query(criteria).skip(page_num*page_size).limit(page_size).with(new Sort(Sort.Direction.ASC, "remark_name"));
        }
        log.info("---vipAll----"+query1);
        List<Vip> groups = mongoTemplate.find(query1, Vip.class);
        JSONArray array = new JSONArray();
        for(Vip vip:groups){
            // Each Vip is serialised with toString and parsed back, so the list holds whatever
            // JSON Vip.toString produces.
            array.add(JSONObject.parse(vip.toString()));
        }
        JSONObject result = new JSONObject();
        result.put("message", array);
        return new DataResponse().setData(result).setCode("0").setStatus(Status.SUCCESS);
    }

    /**
     * 搜索会员生日
     *
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse searchBirthVip(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        String is_group_vip = data.getString("is_group_vip");
        String time = data.getString("time");//月
        int page_num = data.getIntValue("page_num");
        int page_size = data.getIntValue("page_size");
        Query query_ = new Query();
        query_.addCriteria(Criteria.where("user_id").is(user_id));
        User user_ = mongoTemplate.findOne(query_, User.class);
        // Members are matched on the User's uin as u_uin, in addition to user_id and active state.
        String u_uin = user_.getUin();
        //查询当前用户下的所有会员
        Criteria criteria = new Criteria();
        criteria.and("user_id").is(user_id);
        criteria.and("u_uin").is(u_uin);
        criteria.and("is_active").is("Y");
        // 群分组
        if(StringUtils.isNotBlank(is_group_vip)){
            criteria.and("is_group_vip").is(is_group_vip);
        }
        //月
        if(StringUtils.isNotBlank(time)){
            // time is matched as the unanchored regex -<time>, so time 05 matches any birthday
            // text that contains -05.
            criteria.and("birthday").regex("-"+time);
        }
        // Sorted by vip_py_initial descending and paged zero-based as in queryList.
        Query query1 =new Query(criteria).skip(page_num*page_size).limit(page_size).with(new Sort(Sort.Direction.DESC, "vip_py_initial"));
        log.info("---vipAll----"+query1);
        List<Vip> groups = mongoTemplate.find(query1, Vip.class);
        JSONArray array = new JSONArray();
        for(Vip vip:groups){
            // The name shown is remark_name, or nick_name when remark_name is blank after
            // checkString. It is written into vip_name of the in-memory copy only; nothing is
            // saved.
            String remark_name = vip.getRemark_name();
            if(StringUtils.isBlank(kr.soltadex.common.util.StringUtils.checkString(remark_name))){
                remark_name = vip.getNick_name();
            }
            vip.setVip_name(remark_name);
            array.add(JSONObject.parse(vip.toString()));
        }
        JSONObject result = new JSONObject();
        result.put("message", array);
        return new DataResponse().setData(result).setCode("0").setStatus(Status.SUCCESS);
    }

    /**
     * 会员详情
     *
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse vipDetail(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String vip_id = data.getString("vip_id");
        String user_id = data.getString("user_id");
        Criteria criteria = new Criteria();
        criteria.and("vip_id").is(vip_id);
        Query query = new Query(criteria);
        // The member is found by vip_id alone. Ownership is reported through is_belong, which is Y
        // only when the stored user_id equals the requesting one.
        Vip vip = mongoTemplate.findOne(query, Vip.class);
        new JSONArray();
        if(null!=vip){
            JSONObject jsonObject = new JSONObject();
            String is_user_id = vip.getUser_id();
            if(StringUtils.isNotBlank(is_user_id)){
                if(is_user_id.equals(user_id)){
                    jsonObject.put("is_belong", "Y");
                }else {
                    jsonObject.put("is_belong", "N");
                }
            }else{
                jsonObject.put("is_belong", "N");
            }
            String vipAge = vip.getAge();
            // When no age is stored, it is derived from the first four characters of birthday,
            // counting the current year as 1: a birth year 20 years back gives 21. The value goes
            // only into the response; the document is not updated.
            if(null==vipAge){
                String birthday = vip.getBirthday();
                if(null!=birthday){
                    Integer year = Integer.parseInt(birthday.substring(0,4));
                    String now = TimeUtils.getTime(System.currentTimeMillis());
                    Integer nowYear = Integer.parseInt(now.substring(0,4));
                    vip.setAge(String.valueOf(nowYear-year+1));
                }
            }
            if(vip.getVip_grade_id() != null){
                String vip_grade_id = vip.getVip_grade_id();
                // vip_grade_id is converted to an ObjectId, so a value that is not hex throws; a
                // grade that is not found just leaves vipGradeInfo out.
                VipGrade vipGrade = mongoTemplate.findOne(Query.query(Criteria.where("_id").is(new ObjectId(vip_grade_id))), VipGrade.class);
                if(vipGrade != null){
                    jsonObject.put("vipGradeInfo",vipGrade);
                }
            }

            //提醒查询
            Criteria remind= Criteria.where("user_id").is(user_id).and("status").ne("0");
            // remind is the newest reminder listing this member whose status is not 0 (not
            // completed). counts is taken separately from a raw def_memorandum query with no
            // status filter, so it includes completed reminders too. With no open reminder, counts
            // stays 0.
            remind.and("vipList").elemMatch(Criteria.where("vip_id").is(vip_id));
            Query  query_remind = new Query(remind).with(new Sort(Sort.Direction.DESC, "modified_date"));
            log.info(query_remind);
            Memorandum remindList = mongoTemplate.findOne(query_remind, Memorandum.class);
            JSONObject remind_json = new JSONObject();
            remind_json.put("counts","0");
            if(null!=remindList){
                remind_json = JSONObject.parseObject(remindList.toString());
                BasicDBObject basicDBObject = new BasicDBObject() ;
                basicDBObject.put("user_id",user_id);
                basicDBObject.put("vipList",new BasicDBObject("$elemMatch",new BasicDBObject("vip_id",vip_id)));
                DBCursor dbObjects = mongoTemplate.getCollection("def_memorandum").find(basicDBObject);
                remind_json.put("counts",dbObjects.count()+"");
            }
            //消费统计 successful
            Criteria order= Criteria.where("order_vip.vip_id").is(vip_id).and("pay_status").is("1");
            // The newest paid order (pay_status 1) of this member supplies the order fields.
            // amt_trade and num_trade are then replaced by selectVipOrder's totals over all paid
            // orders. With no paid order, both stay 0.
            Query  query_order = new Query(order).with(new Sort(Sort.Direction.DESC, "modified_date"));
            Order orderOne = mongoTemplate.findOne(query_order, Order.class);
            JSONObject order_json = new JSONObject();
            order_json.put("amt_trade","0");
            order_json.put("num_trade","0");
            if(null!=orderOne){
                order_json = JSONObject.parseObject(orderOne.toString());
                Map<String,String> stringMap = selectVipOrder(vip_id,user_id);
                String amt_trade = stringMap.get("sum_amount");
                String num_trade = stringMap.get("counts");
                order_json.put("amt_trade",amt_trade);
                order_json.put("num_trade",num_trade);
            }
            // The member's own fields are merged after is_belong and vipGradeInfo, so a member
            // field with the same name would replace them.
            jsonObject.putAll(JSON.parseObject(vip.toString()));
            String user_name = "";
            // user_name stays empty when the cached user JSON is empty.
            JSONObject user = userRedisUtils.getUser(user_id,false);
            if(!user.isEmpty()){
               user_name = user.getString("user_name");
            }
            jsonObject.put("user_name",user_name);

            //用户头像在此处做签名处理
            String head_img = vip.getHead_img();
            if(StringUtils.isNotBlank(head_img)){
                // Relative paths are signed: a leading slash is stripped, the rest is URL-encoded,
                // then OSS_DOMAIN and a slash are put in front. For /a/b.jpg the encoded part is
                // a%2Fb.jpg, because URLEncoder also encodes the slash. Paths starting with http
                // pass through unchanged.
                if(!head_img.startsWith("http")){
                    if(head_img.startsWith("/")){
                        head_img = head_img.substring(1,head_img.length());
                    }
                    head_img = URLEncoder.encode(head_img);
                    head_img = aliCDNUrlAuth.getAuthURLA(OSS_DOMAIN + "/" + head_img);
                }
            }
            jsonObject.put("auth_head_img",head_img);
            jsonObject.put("remind",remind_json);
            jsonObject.put("order",order_json);

            // 查询前3张优惠券
            try {
                // vipCouponList reads paging from this same data object, so these puts make it
                // return the first page of three. The caller's data keeps the changed values
                // afterwards. Any exception here is swallowed, and the coupon key is then absent.
                data.put("page_size","3");
                data.put("page_num","0");
                JSONArray array1 = new JSONArray();
                DataResponse response = vipCouponList(dataRequest);
                if("SUCCESS".equals(response.getStatus().toString())){
                    array1 = response.getData().getJSONArray("message");
                }
                jsonObject.put("coupon",array1);
            }catch (Exception e){
            }
            // 最近一次行为查询
            LogVipOperation vipOperation = mongoTemplate.findOne(Query.query(Criteria.where("vip_id").is(vip_id)).with(new Sort(Sort.Direction.DESC, "created_time")),LogVipOperation.class);
            // behavior is the newest operation log by created_time for this vip_id, or null when
            // there is none.
            jsonObject.put("behavior",vipOperation);
            return new DataResponse().setData(jsonObject).setCode("0").setStatus(Status.SUCCESS);
        }else {
            return new DataResponse().setMsg("会员不存在").setCode("-1").setStatus(Status.FAILED);
        }
    }

    /**
     * Sums the paid orders whose order_vip.vip_id equals vip_id into one group: order_amount_pay
     * totals become sum_amount and the order count becomes counts, both returned as strings.
     * user_id is not used in the match. With no matching order the map is empty and both keys read
     * null.
     */
    public Map<String,String> selectVipOrder(String vip_id,String user_id){
        DBCollection collection = mongoTemplate.getCollection("def_order");
        BasicDBObject basicDBObject = new BasicDBObject();
        basicDBObject.put("pay_status","1");
        basicDBObject.put("order_vip.vip_id",vip_id);
        log.info("--$match---"+basicDBObject);
        BasicDBObject match_user = new BasicDBObject("$match",basicDBObject );
        // 创建group group对象
        DBObject groupField = new BasicDBObject("_id", "$order_vip.vip_id");
        groupField.put("sum_amount", new BasicDBObject("$sum", "$order_amount_pay"));
        groupField.put("counts", new BasicDBObject("$sum",1));
        DBObject group_user = new BasicDBObject("$group",groupField );
        log.info("--$group---"+group_user);
        AggregationOutput output_user = collection.aggregate(match_user, group_user);
        Map<String ,String> map = new HashMap<>();
        // At most one group comes back, since every matched order shares the same group _id. Two
        // orders of 30 and 19.5 give sum_amount 49.5 and counts 2.
        for (DBObject dbObject : output_user.results()) {
            BasicDBObject basicDBObject1 = (BasicDBObject) dbObject;
            log.info("-output_user-"+basicDBObject1);
            String sum_amount = basicDBObject1.getString("sum_amount");
            String counts = basicDBObject1.getString("counts");
            map.put("sum_amount",sum_amount);
            map.put("counts",counts);
        }
        return map;
    }

    /**
     * 会员提醒V2
     *
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse vipRemind(DataRequest dataRequest) {
        String current = TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);
        JSONObject data = dataRequest.getData();
        String vip_id = data.getString("vip_id");
        String user_id = data.getString("user_id");
        String search_time = data.getString("time");
        //提醒查询
        Criteria remind= Criteria.where("user_id").is(user_id);
        // Every reminder of this user that lists the member is returned, completed ones included.
        // An optional time narrows remind_time by a case-insensitive regex, so a partial text
        // matches any remind_time containing it.
        remind.and("vipList").elemMatch(Criteria.where("vip_id").is(vip_id));
        if(StringUtils.isNotBlank(search_time)){
            remind.and("remind_time").regex(search_time,"i");
        }
        Query query_remind = new Query(remind).with(new Sort(Sort.Direction.DESC, "modified_date"));
        List<Memorandum> remindList = mongoTemplate.find(query_remind, Memorandum.class);
        JSONObject jsonObject = new JSONObject();
        JSONArray unused_array = new JSONArray();
        JSONArray used_array = new JSONArray();
        JSONArray overdue_array = new JSONArray();
        // Status 0 goes to used_array. Every other reminder goes to unused_array, and those for
        // which TimeUtils.compareDateTime(remind_time, now) is true also go to overdue_array.
        // count therefore covers overdue and pending reminders together.
        for(Memorandum memorandum:remindList){
            String time = memorandum.getRemind_time();
            String status = memorandum.getStatus();
            JSONObject object = JSONObject.parseObject(memorandum.toString());
            object.remove("_id");
            // id is taken from data_id after _id is removed.
            object.put("id",object.getString("data_id"));
            if("0".equals(status)){
                used_array.add(object);//已完成
            }else {
                if(TimeUtils.compareDateTime(time, current,TimeUtils.DATETIME_FORMAT_DATE)){
                    overdue_array.add(object);//逾期
                    unused_array.add(object);
                }else {//未逾期
                    unused_array.add(object);
                }
            }
        }
        jsonObject.put("count",unused_array.size());
        jsonObject.put("unused_array",unused_array);//未完成
        jsonObject.put("overdue_array",overdue_array);//逾期
        jsonObject.put("used_array",used_array);//已完成
        return new DataResponse().setData(jsonObject).setStatus(Status.SUCCESS).setCode("0");
    }

    /**
     * 订单查询V2
     *
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse vipOrder(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String vip_id = data.getString("vip_id");
        data.getString("user_id");
        String query_type = data.getString("query_type");
        int page_num = data.getIntValue("page_num");
        int page_size = data.getIntValue("page_size");
        // query_type selects the filter. Blank means every order of the member. 0 means
        // order_status 0 and paid; -1 means unpaid (pay_status 0); 1 means order_status 1 or 2.
        // Any other value is used directly as order_status.
        Criteria order = Criteria.where("order_vip.vip_id").is(vip_id);
        if(StringUtils.isNotBlank(query_type)){
            if("0".equals(query_type)){
                order.and("order_status").is(query_type);
                order.and("pay_status").is("1");
            }else if("-1".equals(query_type)){
                order.and("pay_status").is("0");
            }else if("1".equals(query_type)){//订单状态为1或2
                Criteria criteria_or= new Criteria();
                criteria_or.and("order_status").is("1");
                Criteria criteria_or_= new Criteria();
                criteria_or_.and("order_status").is("2");
                Criteria criteria_= new Criteria();
                criteria_.orOperator(criteria_or_,criteria_or);
                order.andOperator(criteria_);
            }else {
                order.and("order_status").is(query_type);
            }
        }
        log.info(order);
        // Newest first by created_date, paged with a zero-based page_num.
        Query query_order = new Query(order).skip(page_num*page_size).limit(page_size).with(new Sort(Sort.Direction.DESC, "created_date"));
        List<Order> orderList = mongoTemplate.find(query_order, Order.class);
        JSONArray array = new JSONArray();
        for(Order order1:orderList){
            array.add(JSONObject.parseObject(order1.toString()));
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("orderList",array);
        return new DataResponse().setData(jsonObject).setCode("0").setStatus(Status.SUCCESS);
    }

    /**
     * 查询会员标签
     *
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse vipLabel(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String vip_id = data.getString("vip_id");
        String user_id = data.getString("user_id");
        Criteria criteria = new Criteria();
        criteria.and("vip_id").is(vip_id);
        criteria.and("user_id").is(user_id);
        Query query = new Query(criteria);
        // The member must match both vip_id and user_id; otherwise, or when it has no labels, an
        // empty array is returned.
        Vip vip = mongoTemplate.findOne(query, Vip.class);
        JSONArray array =new JSONArray();
        if(null!=vip){
            JSONArray jsonArray = vip.getVipLabels();
            if(null!=jsonArray){
                array = jsonArray;
            }
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("message",array);
        return new DataResponse().setData(jsonObject).setCode("0").setStatus(Status.SUCCESS);
    }

    /**
     * 新增会员标签
     *
     * @param dataRequest
     * @return
     */
    @Override
    @CacheEvict(value = "vip", allEntries = true)
    public DataResponse vipLabelCreate(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String vip_id = data.getString("vip_id");
        data.getString("user_id");
        String label_name = data.getString("label_name");
        JSONObject label = new JSONObject();
        label.put("label_name", label_name);
        Query query = new Query();
        query.addCriteria(Criteria.where("vip_id").is(vip_id));
        // The ne filter on the whole {label_name} object skips a member that already holds that
        // exact entry, so a duplicate produces N = 0 and the 已存在 reply. An unknown vip_id gives
        // the same reply. updateFirst changes at most one document.
        query.addCriteria(Criteria.where("vipLabels").ne(label));
        Update update = new Update();
        update.addToSet("vipLabels", label);
        WriteResult writeResult = mongoTemplate.updateFirst(query,update,Vip.class);
        if(writeResult.getN()>0){
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("message","新增成功");
            return new DataResponse().setData(jsonObject).setCode("0").setStatus(Status.SUCCESS);
        }else{
            return new DataResponse().setMsg("已存在").setStatus(Status.FAILED);
        }
    }

    /**
     * 删除会员标签
     *
     * @param dataRequest
     * @return
     */
    @Override
    @CacheEvict(value = "vip", allEntries = true)
    public DataResponse vipLabelRemove(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String vip_id = data.getString("vip_id");
        String user_id = data.getString("user_id");
        String label_name = data.getString("label_name");
        String type = data.getString("type");

        DBCollection collection = mongoTemplate.getCollection("def_vip");
        JSONObject label = new JSONObject();
        label.put("label_name", label_name);
        BasicDBObject query = new BasicDBObject();
        query.put("vip_id",vip_id);
        query.put("user_id",user_id);
        BasicDBObject update = new BasicDBObject();
        // type all replaces vipLabels with an empty array; otherwise $pull removes every element
        // equal to {label_name}. collection.update without the multi flag changes at most one
        // member matching vip_id and user_id, and a member that is not found gives 删除失败.
        if("all".equals(type)){//移除所有
            BasicDBObject basicDBObject = new BasicDBObject();
            basicDBObject.put("vipLabels",new JSONArray());
            update.put("$set",basicDBObject);
        }else {
            BasicDBObject basicDBObject = new BasicDBObject();
            basicDBObject.put("vipLabels",label);
            update.put("$pull",basicDBObject);
        }
        WriteResult writeResult = collection.update(query,update);
        if(writeResult.getN()>0){
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("message","删除成功");
            return new DataResponse().setData(jsonObject).setCode("0").setStatus(Status.SUCCESS);
        }else{
            return new DataResponse().setMsg("删除失败").setStatus(Status.FAILED);
        }
    }

    /**
     * 删除会员分组 V2
     *
     * @param dataRequest
     * @return
     */
    @Override
    @CacheEvict(value = "vip", allEntries = true)
    public DataResponse vipGroupDelete(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        String id = data.getString("id");
        DBCollection collection = mongoTemplate.getCollection("def_vip_group");
        BasicDBObject basicDB = new BasicDBObject();
        BasicDBList basicDBList1 = new BasicDBList();
        basicDBList1.add(new BasicDBObject("user_id",user_id));
        // The group is addressed by vip_group_id, the label id that vipGroupCreate stores,
        // together with user_id.
        basicDBList1.add(new BasicDBObject("vip_group_id",id));
        basicDB.put("$and",basicDBList1);

        log.info(basicDB);
        DBCursor dbCur = collection.find(basicDB);
        // A single matching group of type sys blocks the whole deletion before wxService is
        // called.
        while (dbCur.hasNext()) {
            DBObject object = dbCur.next();
            Map<String, String> map = object.toMap();
            String type = map.get("type");
            if("sys".equals(type)){
                dataResponse.setStatus(Status.FAILED).setCode("-1").setId("")
                        .setMsg("系统分组无法删除！");
                return dataResponse;
            }
        }
        // 删除标签
        DataResponse dataResponse1 = wxService.removeContactLabel(dataRequest);
        // The label is removed through wxService first, with the same request. Only on SUCCESS are
        // the def_vip_group documents removed; otherwise wxService's response is returned as it
        // is.
        if("SUCCESS".equals(dataResponse1.getStatus().toString())){
            WriteResult writeResult = collection.remove(basicDB);
            if(writeResult.getN()>0){
                JSONObject da = new JSONObject();
                da.put("message","删除成功");
                dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(da).setMsg("删除成功").setId("");
            }else {
                JSONObject da = new JSONObject();
                da.put("message","删除失败");
                dataResponse.setStatus(Status.FAILED).setCode("-1").setData(da)
                        .setMsg("修改失败").setId("");
            }
            return dataResponse;
        }else {
            return dataResponse1;
        }
    }

    /**
     * 会员分组的新增修改
     * @param dataRequest
     * @return
     */
    @Override
    @CacheEvict(value = "vip", allEntries = true)
    public DataResponse vipGroupCreate(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        // Failure is preset and replaced only when the label list contains the group name. A label
        // that was created but is not found in the list still answers 新增失败.
        dataResponse = dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("新增失败");
        JSONObject data = dataRequest.getData();
        String vip_group_name = data.getString("vip_group_name");
        JSONArray vipList = data.getJSONArray("vipList");
        String user_id = data.getString("user_id");
        Query query_ = new Query();
        query_.addCriteria(Criteria.where("user_id").is(user_id));
        User user_ = mongoTemplate.findOne(query_, User.class);
        String  u_uin = user_.getUin();
        //微信新建标签
        DataResponse dataResponse1 = wxService.addContactLabel(dataRequest);
        // The label is created through wxService first, then the full label list is fetched to
        // find the id that was assigned to it.
        if("SUCCESS".equals(dataResponse1.getStatus().toString())){
            //查询该标签分组ID
            DataResponse response = wxService.getContactLabelList(dataRequest);
            JSONObject object_ = response.getData();
            if(object_.containsKey("message")){
                log.info(object_);
                JSONObject jsonObject = object_.getJSONObject("message");
                JSONArray array = jsonObject.getJSONArray("contact_label_list");
                log.info("---array---"+array.size());
                for(int i=0;i<array.size();i++){
                    JSONObject jsonObject1 = array.getJSONObject(i);
                    // containsValue checks every field of the label entry, so any field equal to
                    // the group name selects it; its id becomes vip_group_id.
                    if(jsonObject1.containsValue(vip_group_name)){
                        String id = jsonObject1.getString("id");
                        // query_ still carries the user_id criterion and now also requires this
                        // name and is_active Y. An existing active group with the same name is
                        // reused instead of being saved again.
                        query_.addCriteria(Criteria.where("vip_group_name").is(vip_group_name));
                        query_.addCriteria(Criteria.where("is_active").is("Y"));
                        VipGroup vipGroup1 = mongoTemplate.findOne(query_, VipGroup.class);
                        if(null==vipGroup1){
                            VipGroup vipGroup = new VipGroup();
                            vipGroup.setUser_id(user_id);
                            vipGroup.setCreator_id(user_id);
                            vipGroup.setModifier_id(user_id);
                            vipGroup.setCreated_date(TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));
                            vipGroup.setModified_date(TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));
                            vipGroup.setIs_active("Y");
                            vipGroup.setVip_group_name(vip_group_name);
                            vipGroup.setVip_group_id(id);
                            // New groups get level 100; vipGroup sorts by level ascending, so they
                            // list after groups with lower levels.
                            vipGroup.setLevel(100);
                            vipGroup.setU_uin(u_uin);
                            mongoTemplate.save(vipGroup);
                        }
                        //将会员标签关联上，并在会员表中更新会员的标签数组
                        JSONObject json = new JSONObject();
                        json.put("message", "新增成功");
                        log.info("---vipList--"+vipList.size());
                        // Each member is labelled through wxService first, and only on SUCCESS
                        // gets {vip_group_id: id} added to vipGroups with $addToSet. Members whose
                        // labelling fails are skipped without notice, and the reply is still 新增成功.
                        for(int j=0;j<vipList.size();j++){
                            JSONObject vipListJSONObject = vipList.getJSONObject(j);
                            String vip_id = vipListJSONObject.getString("vip_id");
                            JSONObject object = new JSONObject();
                            object.put("vip_group_id", id);
                            BasicDBObject query3 = new BasicDBObject();
                            query3.put("vip_id",vip_id);
                            query3.put("user_id",user_id);
                            BasicDBObject update = new BasicDBObject();
                            BasicDBObject basicDBObject = new BasicDBObject();
                            basicDBObject.put("vipGroups",object);
                            update.put("$addToSet",basicDBObject);
                            //关联到微信
                            DataRequest dataRequest1 = new DataRequest();
                            JSONObject object1 = new JSONObject();
                            object1.put("user_id",user_id);
                            object1.put("vip_id",vip_id);
                            object1.put("label_id",id);
                            object1.put("type","add");
                            dataRequest1.setData(object1);
                            DataResponse dataResponse_ = wxService.setContactLabel(dataRequest1);
                            if("SUCCESS".equals(dataResponse_.getStatus().toString())){
                                mongoTemplate.getCollection("def_vip").update(query3,update);
                            }
                        }
                        dataResponse = new DataResponse().setData(json).setCode("0").setStatus(Status.SUCCESS);
                    }
                }
            }
        }else{
            dataResponse = new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg(dataResponse1.getMsg());
        }
        return dataResponse;
    }

    /**
     * 会员分组的排序
     *
     * @param dataRequest
     * @return
     */
    @Override
    @CacheEvict(value = "vip", allEntries = true)
    public DataResponse vipGroupLevelMod(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        JSONArray array = data.getJSONArray("content");
        WriteResult writeResult = null;
        // Each entry's level (if sent) and modified_date are set on the def_vip_group document
        // with that _id; here vip_group_id carries the hex ObjectId.
        for(int i=0;i<array.size();i++){
            JSONObject object = array.getJSONObject(i);
            String _id = object.getString("vip_group_id");
            int level = object.getIntValue("level");
            BasicDBObject basicDBObject = new BasicDBObject();
            BasicDBObject update = new BasicDBObject();
            if(object.containsKey("level")){
                basicDBObject.put("level", level);
            }
            basicDBObject.put("modified_date", TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));
            update.put("$set",basicDBObject);
            BasicDBObject query = new BasicDBObject();
            query.put("_id",new ObjectId(_id));
            // Only the last entry's result is kept. With three entries where only the third
            // matches nothing, the reply is 修改失败 even though the first two were updated. An empty
            // content array leaves writeResult null and also fails.
            writeResult = mongoTemplate.getCollection("def_vip_group").updateMulti(query,update);
        }
        if(null!=writeResult){
            if(writeResult.getN()>0){
                JSONObject da = new JSONObject();
                da.put("message","修改成功");
                dataResponse.setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId()).setData(da);
            }else {
                JSONObject da = new JSONObject();
                da.put("message","修改失败");
                dataResponse.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId()).setData(da)
                        .setMsg("修改失败");
            }
        }else {
            JSONObject da = new JSONObject();
            da.put("message","修改失败");
            dataResponse.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId()).setData(da)
                    .setMsg("修改失败");
        }

        return dataResponse;
    }

    /**
     * 会员加入分组
     * @param dataRequest
     * @return
     */
    @Override
    @CacheEvict(value = "vip", allEntries = true)
    public DataResponse vipAddGroup(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String vip_group_id = data.getString("vip_group_id");
        String vip_id = data.getString("vip_id");
        String user_id = data.getString("user_id");

        DBCollection collection = mongoTemplate.getCollection("def_vip");
        JSONObject object = new JSONObject();
        object.put("vip_group_id", vip_group_id);
        BasicDBObject query = new BasicDBObject();
        query.put("vip_id",vip_id);
        query.put("user_id",user_id);
        BasicDBObject update = new BasicDBObject();
        BasicDBObject basicDBObject = new BasicDBObject();
        basicDBObject.put("vipGroups",object);
        update.put("$addToSet",basicDBObject);

        // Adds {vip_group_id} to the first member matching vip_id and user_id, without any
        // wxService call. An entry that is already present is not duplicated by $addToSet.
        WriteResult writeResult = collection.update(query,update);
        if(writeResult.getN()>0){
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("message","新增成功");
            return new DataResponse().setData(jsonObject).setCode("0").setStatus(Status.SUCCESS);
        }else{
            return new DataResponse().setMsg("删除失败").setStatus(Status.FAILED);
        }

    }

    /**
     * 会员加入或者移出分组
     * @param dataRequest
     * @return
     */
    @Override
    @CacheEvict(value = "vip", allEntries = true)
    public DataResponse VipGroupOperate(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String vip_group_id = data.getString("vip_group_id");
        JSONArray vip_del = data.getJSONArray("del");
        JSONArray vip_add = data.getJSONArray("add");
        String user_id = data.getString("user_id");
        WriteResult writeResult = null;
        DBCollection collection = mongoTemplate.getCollection("def_vip");

        // Additions run before removals. Each member is labelled or unlabelled through wxService
        // first, and its vipGroups entry is added or pulled only when that call reports SUCCESS.
        for(int i=0;i<vip_add.size();i++){
            JSONObject jsonObject = vip_add.getJSONObject(i);
            String vip_id = jsonObject.getString("vip_id");
            JSONObject object = new JSONObject();
            object.put("vip_group_id", vip_group_id);
            BasicDBObject query = new BasicDBObject();
            query.put("vip_id",vip_id);
            query.put("user_id",user_id);
            BasicDBObject update = new BasicDBObject();
            BasicDBObject basicDBObject = new BasicDBObject();
            basicDBObject.put("vipGroups",object);
            update.put("$addToSet",basicDBObject);
            // 微信加入分组
            DataRequest dataRequest1 = new DataRequest();
            JSONObject object1 = new JSONObject();
            object1.put("user_id",user_id);
            object1.put("vip_id",vip_id);
            object1.put("label_id",vip_group_id);
            object1.put("type","add");
            dataRequest1.setData(object1);
            DataResponse dataResponse = wxService.setContactLabel(dataRequest1);
            if("SUCCESS".equals(dataResponse.getStatus().toString())){
                // writeResult keeps only the most recent successful write.
                writeResult = collection.update(query,update);
            }

        }

        for(int i=0;i<vip_del.size();i++){
            JSONObject jsonObject = vip_del.getJSONObject(i);
            String vip_id = jsonObject.getString("vip_id");
            JSONObject object = new JSONObject();
            object.put("vip_group_id", vip_group_id);
            BasicDBObject query = new BasicDBObject();
            query.put("vip_id",vip_id);
            query.put("user_id",user_id);
            BasicDBObject update = new BasicDBObject();
            BasicDBObject basicDBObject = new BasicDBObject();
            basicDBObject.put("vipGroups",object);
            update.put("$pull",basicDBObject);
            // 微信移出分组
            DataRequest dataRequest1 = new DataRequest();
            JSONObject object1 = new JSONObject();
            object1.put("user_id",user_id);
            object1.put("vip_id",vip_id);
            object1.put("label_id",vip_group_id);
            object1.put("type","del");
            dataRequest1.setData(object1);
            DataResponse dataResponse = wxService.setContactLabel(dataRequest1);
            if("SUCCESS".equals(dataResponse.getStatus().toString())){
                writeResult = collection.update(query,update);
            }
        }

        // The reply follows the last successful write. With two additions and one removal whose
        // wxService call fails, the second addition's result decides. When every wxService call
        // failed the reply is a failure, and two empty lists give 操作成功.
        if(null!=writeResult){
            if(writeResult.getN()>0){
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("message","新增成功");
                return new DataResponse().setData(jsonObject).setCode("0").setStatus(Status.SUCCESS);
            }else{
                return new DataResponse().setMsg("删除失败").setStatus(Status.FAILED);
            }
        }else if(vip_add.size()==0&&vip_del.size()==0){
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("message","操作成功");
            return new DataResponse().setData(jsonObject).setCode("0").setStatus(Status.SUCCESS);
        }else {
            return new DataResponse().setMsg("删除失败").setStatus(Status.FAILED);
        }
    }

    /**
     * 绑定会员信息
     *
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse bingVip(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String open_id = data.getString("open_id");
        String app_id = data.getString("app_id");
        // The authorisation payload cached for this app and open id supplies nickname, sex, avatar
        // and unionid; without it, binding stops at once.
        String param = redisClient.getValueOps().getValueString("wx_"+app_id+"_"+open_id);
        log.info("-param---"+param);
        if(null ==param){
            return new DataResponse().setStatus(Status.FAILED).setCode("0").setMsg("授权信息失败");
        }
        JSONObject dataParam = JSONObject.parseObject(param);
        String phone = data.getString("phone");
        String code = data.getString("code");
        Query query_ = new Query();
        query_.addCriteria(Criteria.where("phone").is(phone));
        // The captcha is looked up by phone alone, and the first match is used.
        Captcha captcha = mongoTemplate.findOne(query_, Captcha.class);
        if(null==captcha){
            return new DataResponse().setStatus(Status.FAILED).setCode("0").setMsg("手机号暂未获取验证码");
        }
        String valid_code = captcha.getValid_code();
        String time = captcha.getTime();
        Timestamp modifiedate = Timestamp.valueOf(time);
        log.debug("dbvaildcode jo ----->" + code+"-----"+valid_code);
        log.debug("modifiedate jo --------->" + modifiedate);
        // The time elapsed since the captcha's time is split into whole days, remaining hours and
        // minutes. The code is refused when day > 0 or hour > 2, so 2 h 59 min passes and 3 h 0
        // min fails.
        long l = System.currentTimeMillis() - modifiedate.getTime();
        long day = l / (24 * 60 * 60 * 1000);
        long hour = (l / (60 * 60 * 1000) - day * 24);
        long min = ((l / (60 * 1000)) - day * 24 * 60 - hour * 60);
        log.debug("day->" + day + "--hour--" + hour + "--min--" + min);
        // The entered code is accepted when it equals the stored value or when its 32-character
        // MD5 does; this check runs before the expiry check.
        if(!valid_code.equals(code)){
            if(!MD5Util.getMD5Str32(code).equals(valid_code)){
                return new DataResponse().setStatus(Status.FAILED).setMsg("验证码错误,请重新输入!");
            }
        }
        if(day>0||hour>2){
            return new DataResponse().setStatus(Status.FAILED).setMsg("验证码已失效，请重新获取！");
        }
        String order_id = data.getString("order_id");
        JSONArray array = new JSONArray();
        array.add(open_id);
        String user_id =  data.getString("user_id");
        String nick_name = dataParam.getString("nickname");
        // sex 1 maps to M; any other or missing value maps to F.
        String sex =  "1".equals(dataParam.getString("sex"))?"M":"F";
        String head_img = dataParam.getString("headimgurl");
        String unionid = dataParam.getString("unionid");
        // unionid, and later user_id, vip_id, vip_phone and bing_nick_name, are written into the
        // shared data object because bingOpenId reads them from the same request.
        data.put("unionid",unionid);
        Query query_order = new Query(Criteria.where("order_id").is(order_id));
        Order orderInfo = mongoTemplate.findOne(query_order, Order.class);
        if(null==orderInfo){
            return new DataResponse().setStatus(Status.FAILED).setCode("0").setMsg("绑定失败");
        }
        // The order's owner replaces any user_id sent by the caller, so the member is bound under
        // the user the order belongs to.
        user_id = orderInfo.getUser_id();
        data.put("user_id",user_id);
        User user = mongoTemplate.findOne(new Query(Criteria.where("user_id").is(user_id)),User.class);
        if(null==user){
            return new DataResponse().setStatus(Status.FAILED).setCode("0").setMsg("绑定失败");
        }
        JSONObject order_vip = orderInfo.getOrder_vip();
        // Without order_vip, the member is found by open_id, then by phone, and is created only
        // when both lookups fail. The member found or created is then written into the order as
        // order_vip.
        if(null==order_vip){
            Query query1 = new Query(Criteria.where("open_id").is(open_id).and("is_active").is("Y").and("user_id").is(user_id));
            Vip vip = mongoTemplate.findOne(query1,Vip.class);
            if(null==vip){// 创建新的会员
                //根据手机号查询
                Query query_phone = new Query(Criteria.where("vip_phone").is(phone).and("is_active").is("Y").and("user_id").is(user_id));
                vip = mongoTemplate.findOne(query_phone, Vip.class);
                if(null==vip){
                    vip = new Vip();
                    vip.setIs_group_vip("N");
                    vip.setU_uin(user.getUin());
                    vip.setHead_img(head_img);//头像
                    vip.setIs_active("Y");
                    vip.setIs_friends("Y");
                    vip.setNick_name(nick_name);
                    vip.setBing_nick_name(nick_name);
                    vip.setOpen_id(array);
                    vip.setVip_phone(phone);
                    vip.setRemark_name(nick_name);
                    vip.setUser_id(user_id);
                    vip.setVip_name(nick_name);
                    vip.setVip_sex(sex);
                    // A new member gets this open_id as its only element and the entered phone,
                    // with the cached nickname in every name field.
                    mongoTemplate.save(vip);
                }else{
                    data.put("vip_id",vip.getVip_id());
                    data.put("bing_nick_name",nick_name);
                    data.put("vip_phone",phone);
                    // An existing member found by phone is bound to this open_id through
                    // bingOpenId; a failure reply from it is returned directly.
                    DataResponse dataResponse =  bingOpenId(dataRequest);
                    if(!"SUCCESS".equals(dataResponse.getStatus().toString())){
                        return dataResponse;
                    }
                }
            }else{//绑定该会员
                data.put("vip_id",vip.getVip_id());
                if(kr.soltadex.common.util.StringUtils.isNotNull(vip.getVip_phone())){
                    data.put("vip_phone",vip.getVip_phone());
                }else {
                    data.put("vip_phone",phone);
                    data.put("bing_nick_name",nick_name);
                }
                DataResponse dataResponse=  bingOpenId(dataRequest);
                if(!"SUCCESS".equals(dataResponse.getStatus().toString())){
                    return dataResponse;
                }
            }
            // These values come from the in-memory member, so after a bingOpenId call vip_phone is
            // the one read before binding; a null phone falls back to the entered phone.
            String vip_phone = vip.getVip_phone();
            String vip_name = vip.getVip_name();
            String vip_id = vip.getVip_id();
            JSONObject object = new JSONObject();
            object.put("vip_phone",kr.soltadex.common.util.StringUtils.isNotNull(vip_phone)?vip_phone:phone);
            object.put("vip_name",vip_name);
            object.put("bing_nick_name",nick_name);
            object.put("vip_id",vip_id);
            Update update = new Update();
            update.set("order_vip",object);
            // upsert on order_id writes order_vip onto the order fetched above.
            mongoTemplate.upsert(query_order,update,Order.class);
        }else{
            // With order_vip already set, its vip_id is bound again and its stored phone is kept
            // when present, otherwise the entered phone is used. The updated order_vip is written
            // back only after bingOpenId succeeds.
            data.put("vip_id",order_vip.getString("vip_id"));
            if(kr.soltadex.common.util.StringUtils.isNotNull(order_vip.getString("vip_phone"))){
                data.put("vip_phone",order_vip.getString("vip_phone"));
                order_vip.put("vip_phone", order_vip.getString("vip_phone"));
            }else {
                data.put("vip_phone",phone);
                order_vip.put("vip_phone", phone);
            }
            data.put("vip_phone",order_vip.getString("vip_phone"));
            data.put("bing_nick_name",nick_name);
            order_vip.put("bing_nick_name",nick_name);
            DataResponse dataResponse=  bingOpenId(dataRequest);
            if(!"SUCCESS".equals(dataResponse.getStatus().toString())){
                return dataResponse;
            }
            Update update = new Update();
            update.set("order_vip",order_vip);
            mongoTemplate.upsert(query_order,update,Order.class);
        }
        return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setMsg("绑定成功");
    }

    /**
     * 通过外部会员接口查询会员
     *
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse JnbyVipQuery(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String openId = data.getString("open_id");
        DataResponse dataResponse = new DataResponse();
        JSONObject jsonObject = null;
        try {
            // error 1000 together with a data key counts as success, and data is returned as
            // vipList.
            String result = NetWorkCommon.JnbyVipQuery(openId);
            if (null == result) {
                return dataResponse.setMsg("会员查询失败").setStatus(Status.FAILED).setCode("-1");
            }
            jsonObject = JSONObject.parseObject(result);
            log.info(jsonObject);
            if (jsonObject.containsKey("data") && jsonObject.containsKey("error")) {
                if("1000".equals(jsonObject.getString("error"))){// 成功
                    JSONArray array = jsonObject.getJSONArray("data");
                    JSONObject object = new JSONObject();
                    object.put("vipList",array);
                    dataResponse.setData(object).setStatus(Status.SUCCESS).setCode("0");
                }else {
                    // On any other error code, the local member for user_id and open_id from the
                    // same data is tried. Its vip_name, returned under nick_name, becomes the
                    // single nickName entry of vipList. When neither source succeeds, the reply's
                    // errMsg is returned.
                    DataResponse dataResponse1 = searchVipByOpenId(dataRequest);
                    if("SUCCESS".equals(dataResponse1.getStatus().toString())){
                        JSONArray array = new JSONArray();
                        JSONObject a = new JSONObject();
                        a.put("nickName",dataResponse1.getData().getString("nick_name"));
                        array.add(a);
                        JSONObject object = new JSONObject();
                        object.put("vipList",array);
                        dataResponse.setData(object).setStatus(Status.SUCCESS).setCode("0");
                    }else {
                        dataResponse.setMsg(jsonObject.getString("errMsg")).setStatus(Status.FAILED).setCode("-1");
                    }
                }
            }else {
                dataResponse.setMsg("会员查询失败").setStatus(Status.FAILED).setCode("-1");
            }
        } catch (Exception e) {
            e.printStackTrace();
            dataResponse.setMsg("会员查询失败").setStatus(Status.FAILED).setCode("-1");
        }
        return dataResponse;
    }

    /**
     * 查询是否会员
     *
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse isVip(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String open_id = data.getString("open_id");
        String order_id = data.getString("order_id");
        // The order's user_id scopes the member lookup, so the same open_id can map to different
        // members under different users.
        Query query_order = new Query(Criteria.where("order_id").is(order_id));
        Order orderInfo = mongoTemplate.findOne(query_order, Order.class);
        String user_id = orderInfo.getUser_id();
        Query query = new Query(Criteria.where("open_id").is(open_id).and("is_active").is("Y").and("user_id").is(user_id));
        Vip vip = mongoTemplate.findOne(query,Vip.class);
        if(null==vip){
            return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("会员不存在");
        }else {
            String vip_name = vip.getVip_name();
            // vip_name is filled from nick_name in the returned copy only.
            if(kr.soltadex.common.util.StringUtils.isNull(vip_name)){
                vip.setVip_name(vip.getNick_name());
            }
            return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setMsg("会员存在").setData(JSONObject.parseObject(vip.toString()));
        }

    }


    /**
     * 绑定OpenID
     */
    public DataResponse bingOpenId(DataRequest dataRequest){
        log.info(dataRequest);
        JSONObject data = dataRequest.getData();
        String open_id = data.getString("open_id");
        String user_id = data.getString("user_id");
        String vip_phone = data.getString("vip_phone");
        String phone = data.getString("phone");
        String unionid = data.getString("unionid");
        String bing_nick_name = data.getString("bing_nick_name");
        JSONArray array = new JSONArray();
        array.add(open_id);
        String vip_id = data.getString("vip_id");
        // open_id is replaced by a one-element array, so earlier ids on the member are dropped.
        // bing_nick_name, vip_phone and unionid are overwritten with whatever data carries, null
        // included.
        Query query = new Query(Criteria.where("vip_id").is(vip_id));
        Update update = new Update();
        update.set("open_id",array);
        update.set("bing_nick_name",bing_nick_name);
        update.set("vip_phone",vip_phone);
        update.set("unionid",unionid);
        // The clash check uses phone, the number the caller entered, not vip_phone. Another active
        // member of user_id with that phone and a different vip_id causes the binding to be
        // refused.
        Vip vip = mongoTemplate.findOne(Query.query(Criteria.where("user_id").is(user_id).and("vip_phone").is(phone).and("is_active").is("Y")), Vip.class);
        if(null!=vip){
            if(!vip_id.equals(vip.getVip_id())){
                return new DataResponse().setStatus(Status.FAILED).setCode("0").setMsg("该手机号已被其他会员绑定，请联系卖家。");
            }
        }
        // upsert by vip_id: when no member has this vip_id, a new document holding vip_id and the
        // set fields is inserted. The reply is success whatever N is.
        WriteResult writeResult = mongoTemplate.upsert(query,update,Vip.class);
        log.info(writeResult.getN());
        return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setMsg("绑定成功");
    }

    /**
     * 会员分组
     * @param dataRequest
     * @return
     */
    @Override
    @Cacheable(value = "vip", key = "#dataRequest.data")
    public DataResponse vipGroup(DataRequest dataRequest) {
        // Results are cached in vip, keyed by the request data object. A repeated request with
        // equal data gets the cached reply until a method annotated with @CacheEvict on vip runs.
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        int page_num = data.getIntValue("page_num");
        int page_size = data.getIntValue("page_size");
        boolean flag = data.getBooleanValue("flag");
        log.info("----会员分组---");
        Query query_ = new Query();
        query_.addCriteria(Criteria.where("user_id").is(user_id));
        User user_ = mongoTemplate.findOne(query_, User.class);
        String  u_uin = user_.getUin();
        Criteria criteria = new Criteria();
        criteria.and("user_id").is(user_id);
        criteria.and("is_active").is("Y");
        criteria.and("u_uin").is(u_uin);
        // Only active groups of this user and uin are listed, ordered by level ascending and paged
        // zero-based.
        Query query1 =new Query(criteria).skip(page_num*page_size).limit(page_size).with(new Sort(Sort.Direction.ASC, "level"));
        log.info(query1);
        List<VipGroup> groups = mongoTemplate.find(query1, VipGroup.class);
        JSONArray array = new JSONArray();
        for(VipGroup vipGroup:groups){
            JSONObject vips = new JSONObject();
            String vip_group_id = vipGroup.getVip_group_id();
            String vip_group_name = vipGroup.getVip_group_name();
            String vip_group_type = vipGroup.getType();
            // flag true loads every member of the group, sorted by remark_name descending and
            // without the is_active filter. flag false returns a count plus at most three active
            // members.
            if(flag){//获取全部会员
                Criteria order= Criteria.where("user_id").is(user_id).andOperator(Criteria.where("u_uin").is(u_uin));
                order.and("vipGroups").elemMatch(Criteria.where("vip_group_id").is(vip_group_id));
                Query query_order = new Query(order).with(new Sort(Sort.Direction.DESC, "remark_name"));
                log.info("--拉取会员---"+query_order);
                List<Vip> vipList = mongoTemplate.find(query_order, Vip.class);
                vips.put("vips", vipList);
            }else {
                JSONArray jsonArray = new JSONArray();
                BasicDBObject basicDBObject = new BasicDBObject();
                basicDBObject.put("user_id",user_id);
                basicDBObject.put("u_uin",u_uin);
                basicDBObject.put("is_active","Y");
                basicDBObject.put("vipGroups.vip_group_id",vip_group_id);
                DBCursor dbObjects = mongoTemplate.getCollection("def_vip").find(basicDBObject).skip(0).limit(3);
                // DBCursor.count() ignores skip and limit, so vip_count is the group's total
                // active membership even though only three documents are read.
                vips.put("vip_count",dbObjects.count());
                while (dbObjects.hasNext()) {
                    DBObject object = dbObjects.next();
                    Map<String, String> map = object.toMap();
                    Object id = map.get("_id");
                    map.put("id", id.toString());
                    map.remove("_id");
                    jsonArray.add(map);
                }
                vips.put("vipList", jsonArray);
            }
            vips.put("vip_group_name", vip_group_name);
            vips.put("vip_group_id", vip_group_id);
            vips.put("_id", vipGroup.get_id().toString());
            vips.put("vip_group_type", vip_group_type);
            array.add(vips);
        }
        JSONObject result = new JSONObject();
        result.put("message", array);
        return new DataResponse().setData(result).setCode("0").setStatus(Status.SUCCESS);
    }

    /**
     * 会员分组列表查询
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse vipGroupList(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        String vip_group_id = data.getString("vip_group_id");
        int page_num = data.getIntValue("page_num");
        int page_size = data.getIntValue("page_size");
        Query query_ = new Query();
        query_.addCriteria(Criteria.where("user_id").is(user_id));
        User user_ = mongoTemplate.findOne(query_, User.class);
        String  u_uin = user_.getUin();
        JSONArray array = new JSONArray();
        // Returns the group's members under this user and uin, newest modified first and paged;
        // is_active is not filtered. The list is wrapped in a one-element message array as {vips:
        // [...]}.
        Criteria order= Criteria.where("user_id").is(user_id)
                .andOperator(Criteria.where("u_uin").is(u_uin));
        order.and("vipGroups").elemMatch(Criteria.where("vip_group_id").is(vip_group_id));
        Query query_order = new Query(order).with(new Sort(Sort.Direction.DESC, "modified_date")).skip(page_num*page_size).limit(page_size);
        List<Vip> vipList = mongoTemplate.find(query_order, Vip.class);
        JSONObject vips = new JSONObject();
        vips.put("vips", vipList);
        array.add(vips);
        JSONObject result = new JSONObject();
        result.put("message", array);
        return new DataResponse().setData(result).setCode("0").setStatus(Status.SUCCESS);
    }

    /**
     * 会员优惠券列表
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse vipCouponList(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String vip_id = data.getString("vip_id");
        String status = data.getString("status");
        int page_num = data.getIntValue("page_num");
        int page_size = data.getIntValue("page_size");

        // vip_id may list several members separated by commas; a1,b2 selects active coupons of
        // either member.
        String[] vip_ids = vip_id.split(",");
        Query query = new Query(Criteria.where("vip_id").in(vip_ids)
                .and("is_active").is("Y"));
        // Status filter: blank means all; 2 means status 1 or 2; 3 means any status except 2;
        // anything else is split on commas and matched as a set.
        if(StringUtils.isNotBlank(status)){
            if(!"3".equals(status)) {
                if ("2".equals(status)) {
                    query.addCriteria(Criteria.where("status").
                            in(new String[]{"1", "2"}));
                } else {
                    query.addCriteria(Criteria.where("status").in(status.split(",")));
                }
            }
        }
        if("3".equals(status)){
            query.addCriteria(Criteria.where("status").ne("2"));
        }
        log.info("----query----"+query);
        List<Coupon> couponList = mongoTemplate.find(query, Coupon.class);
        JSONArray array = new JSONArray();
        for(int i=0;i<couponList.size();i++){
            JSONObject jsonObject = new JSONObject();
            Coupon coupon = couponList.get(i);
            coupon.getBegin_date();
            String end_date = coupon.getEnd_date();
            String coupon_status = coupon.getStatus();
            // For status 3, only coupons for which compareDateTime(end_date, today) is true are
            // kept, each reported with status 3.
            if("3".equals(status)){
                String current_time = TimeUtils.getTime(System.currentTimeMillis());
                if(TimeUtils.compareDateTime(end_date,current_time,TimeUtils.DATE_FORMAT_DATE)){
                    JSONObject jsonObject1 = JSON.parseObject(coupon.toString());
                    jsonObject1.put("coupon_id",jsonObject1.getString("_id"));
                    jsonObject1.put("status","3");
                    jsonObject.putAll(jsonObject1);
                    //查询券类型
                    String coupon_type = coupon.getCoupon_type_id();
                    // coupon_type_id must be a hex ObjectId; each kept coupon costs one CouponType
                    // lookup.
                    Query query1 = new Query(Criteria.where("_id").is(new ObjectId(coupon_type)));
                    CouponType couponType = mongoTemplate.findOne(query1, CouponType.class);
                    jsonObject.putAll(JSON.parseObject(couponType.toString()));
                    array.add(jsonObject);
                }
            }else {
                String current_time = TimeUtils.getTime(System.currentTimeMillis());
                JSONObject jsonObject1 = JSON.parseObject(coupon.toString());
                // coupon_id keeps the coupon's _id because the coupon type's fields are merged
                // afterwards and replace keys with the same name.
                jsonObject1.put("coupon_id",jsonObject1.getString("_id"));
                // Coupons for which compareDateTime(end_date, today) is true are left out when the
                // request asked for status 1 or 0. In other requests they are kept and reported as
                // status 3, unless their own status is 2.
                if(("1".equals(status)||"0".equals(status))&&TimeUtils.compareDateTime(end_date,current_time,TimeUtils.DATE_FORMAT_DATE)){
                    //已使用和已过期却生效中
                }else{
                    if(TimeUtils.compareDateTime(end_date,current_time,TimeUtils.DATE_FORMAT_DATE)){
                        if(!"2".equals(coupon_status)){//已过期状态
                            jsonObject1.put("status","3");
                        }
                    }
                    jsonObject.putAll(jsonObject1);
                    //查询券类型
                    String coupon_type = coupon.getCoupon_type_id();
                    Query query1 = new Query(Criteria.where("_id").is(new ObjectId(coupon_type)));
                    CouponType couponType = mongoTemplate.findOne(query1, CouponType.class);
                    jsonObject.putAll(JSON.parseObject(couponType.toString()));
                    array.add(jsonObject);
                }
            }

        }
        //分页
        int endIndex = (page_num+1)*page_size;
        if(endIndex>array.size()){
            endIndex = array.size();
        }
        JSONArray coupon_list = new JSONArray();
        for(int i= page_num*page_size;i<endIndex;i++){
            coupon_list.add(array.getJSONObject(i));
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("message",coupon_list);
        return new DataResponse().setData(jsonObject).setCode("0").setStatus(Status.SUCCESS);
    }
    /**
     * 查询新增会员
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse newVip(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        String query_type = data.getString("query_type");//daily/monthly/weekly
        int page_num = data.getIntValue("page_num");
        int page_size = data.getIntValue("page_size");
        // time, the date without separators, feeds convertTime for year and month. time_, the
        // formatted date, is matched against created_date for daily and passed to getWeek for
        // weekly.
        String time = TimeUtils.getCurrentTimeInString(TimeUtils.DATE_FORMAT_DATE_NO);
        String time_ = TimeUtils.getCurrentTimeInString(TimeUtils.DATE_FORMAT_DATE);
        String time_Y = "";
        String time_M = "";
        String time_W = "";
        String time_D = "";
        JSONObject jsonObject = new JSONObject();
        try {
            String[] strings = TimeUtils.convertTime(time).split(",");//返回年,月,周,日
            time_Y = strings[0];
            time_M = strings[1];
            Query query_ = new Query();
            query_.addCriteria(Criteria.where("user_id").is(user_id));
            User user_ = mongoTemplate.findOne(query_, User.class);
            String  u_uin = user_.getUin();
            Criteria criteria = new Criteria();
            criteria.and("user_id").is(user_id);
            criteria.and("u_uin").is(u_uin);
            if("daily".equals(query_type)){//查询本日
                // daily uses today's formatted date as an unanchored regex on created_date.
                criteria.and("created_date").regex(time_);
            }
            //按周查询需要查询周一到周日
            if("weekly".equals(query_type)){
                // getWeek returns comma-separated dates. Elements 0 and 6 bound the week from
                // 00:00:00 of the first to 23:59:59 of the last, compared as strings.
                String[] split =  TimeUtils.getWeek(time_).split(",");
                String monday = split[0]+" 00:00:00";
                String sunday = split[6]+" 23:59:59";
                criteria.and("created_date").gte(monday).lte(sunday);
            }
            if("monthly".equals(query_type)){
                // monthly matches created_date text containing <year>-<month>-.
                criteria.and("created_date").regex(time_Y+"-"+time_M+"-");
            }
            // Any other query_type applies no date filter; paging is zero-based as elsewhere.
            Query query1 =new Query(criteria).skip(page_num*page_size).limit(page_size);
            log.info("--newVip--"+query1);
            List<Vip> vipList = mongoTemplate.find(query1, Vip.class);
            jsonObject.put("message",vipList);
        } catch (Exception e) {
            // An exception is printed and the reply is still success, with no message key in its
            // data.
            e.printStackTrace();
        }
        return new DataResponse().setData(jsonObject).setCode("0").setStatus(Status.SUCCESS);
    }

    /**
     * 会员生日
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse birthdayVip(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        String query_type = data.getString("query_type");//daily/monthly/next_monthly
        int page_num = data.getIntValue("page_num");
        int page_size = data.getIntValue("page_size");
        JSONObject jsonObject = new JSONObject();
        try {
            String time = TimeUtils.getCurrentTimeInString(TimeUtils.DATE_FORMAT_DATE_NO);
            String time_Y = "";
            String time_M = "";
            String time_W = "";
            String time_D = "";
            String[] strings = TimeUtils.convertTime(time).split(",");//返回年,月,周,日
            time_Y = strings[0];
            time_M = strings[1];
            time_W = strings[2];
            time_D = strings[3];
            Query query_ = new Query();
            query_.addCriteria(Criteria.where("user_id").is(user_id));
            User user_ = mongoTemplate.findOne(query_, User.class);
            String  u_uin = user_.getUin();
            Criteria criteria = new Criteria();
            criteria.and("user_id").is(user_id);
            criteria.and("u_uin").is(u_uin);
            // daily matches birthday text containing <month>-<day>; monthly matches text
            // containing -<month>-.
            if("daily".equals(query_type)){//查询本日
                criteria.and("birthday").regex(time_M+"-"+time_D);
            }
            if("monthly".equals(query_type)){
                criteria.and("birthday").regex("-"+time_M+"-");
            }
            if("next_monthly".equals(query_type)){
                // next_monthly rolls December over to January and pads to two digits: month 12
                // becomes 01, month 9 becomes 10, month 3 becomes 04.
                int month = Integer.parseInt(time_M);//01-12
                if(month==12){
                    month =1;
                }else {
                    month = month+1;
                }
                if(month<10){
                    time_M = "0"+month;
                }else {
                    time_M = month+"";
                }
                criteria.and("birthday").regex("-"+time_M+"-");
            }
            Query query1 =new Query(criteria).skip(page_num*page_size).limit(page_size);
            log.info("--birthdayVip--"+query1);
            List<Vip> vipList = mongoTemplate.find(query1, Vip.class);
            jsonObject.put("message",vipList);
        } catch (Exception e) {
            // As in newVip, an exception leaves data without a message key, yet the reply is
            // success.
            e.printStackTrace();
        }
        return new DataResponse().setData(jsonObject).setCode("0").setStatus(Status.SUCCESS);
    }
    /**
     * 消费会员TOP
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse consumeVip(DataRequest dataRequest) {
        DBCollection collection = mongoTemplate.getCollection("def_order");
        BasicDBList basicDBList = new BasicDBList();
        BasicDBObject basic_ = new BasicDBObject();
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        String query_type = data.getString("query_type");//daily/monthly/weekly
        int page_num = data.getIntValue("page_num");
        int page_size = data.getIntValue("page_size");
        JSONObject jsonObject = new JSONObject();
        try {
            String time = TimeUtils.getCurrentTimeInString(TimeUtils.DATE_FORMAT_DATE_NO);
            String week = TimeUtils.getWeek(TimeUtils.getCurrentTimeInString(TimeUtils.DATE_FORMAT_DATE));
            String time_Y = "";
            String time_M = "";
            String time_D = "";
            String[] strings = TimeUtils.convertTime(time).split(",");//返回年,月,周,日
            time_Y = strings[0];
            time_M = strings[1];
            time_D = strings[3];
            // The $match combines this user's paid orders with the optional order_time filter for
            // the chosen period; weekly adds separate $gte and $lte clauses under the same $and.
            BasicDBObject basicDBObject = new BasicDBObject();
            basicDBObject.put("user_id",user_id);
            basicDBObject.put("pay_status","1");
            basicDBList.add(basicDBObject);
            if("monthly".equals(query_type)){//month
                BasicDBObject basic = new BasicDBObject();
                // monthly uses the unanchored regex <year>-<month> on order_time.
                basic.put("$regex",time_Y+"-"+time_M);
                basicDBList.add(new BasicDBObject("order_time",basic));
            }
            if("weekly".equals(query_type)){
                String monday = week.split(",")[0]+" 00:00:00";
                String sunday = week.split(",")[6]+" 23:59:59";
                BasicDBObject bas = new BasicDBObject();
                bas.put("$gte",monday);
                basicDBList.add(new BasicDBObject("order_time",bas));
                BasicDBObject basi = new BasicDBObject();
                basi.put("$lte",sunday);
                basicDBList.add(new BasicDBObject("order_time",basi));
            }
            if("daily".equals(query_type)){
                BasicDBObject basic = new BasicDBObject();
                basic.put("$regex",time_Y+"-"+time_M+"-"+time_D);
                basicDBList.add(new BasicDBObject("order_time",basic));
            }
            basic_.put("$and",basicDBList);
            log.info("--$match---"+basic_);
            BasicDBObject match_user = new BasicDBObject("$match",basic_ );
            // 创建group group对象
            DBObject groupField = new BasicDBObject("_id", "$order_vip.vip_id");
            // Orders are grouped per order_vip.vip_id with order_amount_pay summed, then sorted by
            // that sum descending before $skip and $limit, so page 0 holds the top spenders.
            groupField.put("sum_amount", new BasicDBObject("$sum", "$order_amount_pay"));
            DBObject group_user = new BasicDBObject("$group",groupField );
            //skip=page_num*page_size limit=每页的记录数
            BasicDBObject basicSkip  = new BasicDBObject("$skip",page_num*page_size);
            // A page_size of 0 gives $limit 0, which MongoDB rejects; the exception is caught
            // below and the reply carries no message key.
            BasicDBObject basicLimit  = new BasicDBObject("$limit", page_size);
            BasicDBObject sort = new BasicDBObject();
            sort.put("sum_amount",-1);
            BasicDBObject agg_sort  = new BasicDBObject("$sort", sort);
            AggregationOutput output_user = collection.aggregate(match_user,group_user,agg_sort,basicSkip,basicLimit);
            JSONArray jsonArray = new JSONArray();
            for (DBObject dbObject: output_user.results()) {
                BasicDBObject basicDBObject1 = (BasicDBObject)dbObject;
                String vip_id= basicDBObject1.getString("_id");
                String sum_amount = basicDBObject1.getString("sum_amount");
                Criteria criteria = new Criteria();
                criteria.and("user_id").is(user_id);
                criteria.and("vip_id").is(vip_id);
                Query query = new Query(criteria);
                // Each group's member is looked up under this user; groups whose member is missing
                // are dropped, so a page can hold fewer than page_size entries.
                Vip vip = mongoTemplate.findOne(query, Vip.class);
                if(null!=vip){
                    JSONObject vipInfo = JSONObject.parseObject(vip.toString());
                    vipInfo.put("sum_amount",NumberUtil.keepPrecision(sum_amount));
                    jsonArray.add(vipInfo);
                }
            }
            jsonObject.put("message",jsonArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new DataResponse().setData(jsonObject).setCode("0").setStatus(Status.SUCCESS);
    }

    /**
     * 最近消费会员
     *
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse recentConsumeVip(DataRequest dataRequest) {
        return null;
    }
    /**
     * 查询会员集合
     *
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse searchVip(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String user_id =  data.getString("user_id");
        String wx_id = data.getString("wx_id");
        String open_id = data.getString("open_id");
        String phone = data.getString("phone");
        String is_group_vip = data.getString("is_group_vip");
        Query query_ = new Query();
        query_.addCriteria(Criteria.where("user_id").is(user_id));
        User user_ = mongoTemplate.findOne(query_, User.class);
        // An unknown user_id yields an empty success list.
        if(null==user_){
            JSONObject result = new JSONObject();
            result.put("message", new JSONArray());
            return new DataResponse().setData(result).setCode("0").setStatus(Status.SUCCESS);
        }
        String  u_uin = user_.getUin();
        int page_num = data.getIntValue("page_num");
        int page_size = data.getIntValue("page_size");
        DBCollection collection = mongoTemplate.getCollection("def_vip");
        BasicDBObject basicDB = new BasicDBObject();
        BasicDBList basicDBList1 = new BasicDBList();
        BasicDBList basicDBList1_or = new BasicDBList();
        BasicDBList basicDBList_or = new BasicDBList();
        // Each filter that is supplied becomes its own clause under one $and; open_id equality
        // matches any element of the stored array.
        if(StringUtils.isNotBlank(wx_id)){
            basicDBList1.add(new BasicDBObject("wx_id",wx_id));
        }
        if(StringUtils.isNotBlank(is_group_vip)){
            basicDBList1.add(new BasicDBObject("is_group_vip",is_group_vip));
        }
        if(StringUtils.isNotBlank(open_id)){
            basicDBList1.add(new BasicDBObject("open_id",open_id));
        }
        if(StringUtils.isNotBlank(phone)){
            basicDBList1.add(new BasicDBObject("vip_phone",phone));
        }
        basicDBList1.add(new BasicDBObject("user_id",user_id));
        // u_uin matches the user's uin or null; a null equality also matches members that lack the
        // field.
        basicDBList_or.add(new BasicDBObject("u_uin",u_uin));
        basicDBList_or.add(new BasicDBObject("u_uin",null));
        basicDBList1.add(new BasicDBObject("$or",basicDBList_or));
        basicDBList1.add(new BasicDBObject("is_active","Y"));
        if(StringUtils.isNotBlank(data.getString("nick_name"))){
            String search_name = data.getString("nick_name").trim();
            // Pattern.quote wraps the trimmed term in \Q and \E, so it matches literally and
            // case-insensitively in nick_name, remark_name or vip_phone: a.b finds only the text
            // a.b.
            basicDBList1_or.add(new BasicDBObject("nick_name",new BasicDBObject("$regex",Pattern.quote(search_name)).append("$options","i")));
            basicDBList1_or.add(new BasicDBObject("remark_name",new BasicDBObject("$regex",Pattern.quote(search_name)).append("$options","i")));
            basicDBList1_or.add(new BasicDBObject("vip_phone",new BasicDBObject("$regex",Pattern.quote(search_name)).append("$options","i")));
            basicDBList1.add(new BasicDBObject("$or",basicDBList1_or));
        }
        basicDB.put("$and",basicDBList1);
        log.info(basicDB);
        // Sorted by vip_py_initial ascending and paged zero-based.
        DBCursor dbCur = collection.find(basicDB).skip(page_num*page_size).limit(page_size)
                .sort(new BasicDBObject("vip_py_initial",1));
        JSONObject jsonObject = new JSONObject();
        JSONArray vipList = new JSONArray();
        while (dbCur.hasNext()) {
            DBObject object = dbCur.next();
            Map<String, String> map = object.toMap();
            Object id = map.get("_id");
            map.put("id",id.toString());
            // vip_name in each result is replaced by remark_name, or by nick_name when remark_name
            // is blank after checkString.
            String remark_name = map.get("remark_name");
            if(StringUtils.isBlank(kr.soltadex.common.util.StringUtils.checkString(remark_name))){
                remark_name = map.get("nick_name");
            }
            map.remove("vip_name");
            map.put("vip_name",remark_name);
            map.remove("_id");
            vipList.add(map);
        }
        jsonObject.put("message",vipList);
        return dataResponse.setStatus(Status.SUCCESS).setData(jsonObject).setCode("0");
    }

    /**
     * 会员高级搜索
     *
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse vipSearchPro(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        Query query_ = new Query();
        query_.addCriteria(Criteria.where("user_id").is(user_id));
        User user_ = mongoTemplate.findOne(query_, User.class);
        String  u_uin = user_.getUin();
        // PushServiceImpl.VipTask starts on its own thread with this user_id and uin and is not
        // waited for; the search below runs at once.
        Thread thread = new Thread(new PushServiceImpl.VipTask(user_id,u_uin));
        thread.start();
        JSONObject amount_trade = data.getJSONObject("amount_trade");//采购金额范围
        JSONObject num_trade = data.getJSONObject("num_trade");//采购次数范围
        JSONObject time = data.getJSONObject("join_time");//加入时间范围
        JSONObject address = data.getJSONObject("address");//地址
        BasicDBList basicDBList = new BasicDBList();
        // Each range object has begin and end. A blank bound becomes * and is skipped, so only
        // supplied bounds become $gte or $lte clauses. Bounds are compared as the strings
        // received.
        if(null!=time){
            String start_time = time.getString("begin");
            String end_time = time.getString("end");
            if(StringUtils.isBlank(start_time)){
                start_time = "*";
            }
            if(StringUtils.isBlank(end_time)){
                end_time = "*";
            }
            if(!"*".equals(start_time)){
                BasicDBObject basicDBObject1=new BasicDBObject();
                basicDBObject1.put("$gte",start_time);
                basicDBList.add(new BasicDBObject("created_date",basicDBObject1));
            }
            if(!"*".equals(end_time)){
                BasicDBObject basicDBObject2=new BasicDBObject();
                basicDBObject2.put("$lte",end_time);
                basicDBList.add(new BasicDBObject("created_date",basicDBObject2));
            }
        }
        if(null!=amount_trade){
            String start_amount = amount_trade.getString("begin");
            String end_amount = amount_trade.getString("end");
            if(StringUtils.isBlank(start_amount)){
                start_amount = "*";
            }
            if(StringUtils.isBlank(end_amount)){
                end_amount = "*";
            }
            if(!"*".equals(start_amount)){
                BasicDBObject basicDBObject1=new BasicDBObject();
                basicDBObject1.put("$gte",start_amount);
                basicDBList.add(new BasicDBObject("amt_trade",basicDBObject1));
            }
            if(!"*".equals(end_amount)){
                BasicDBObject basicDBObject2=new BasicDBObject();
                basicDBObject2.put("$lte",end_amount);
                basicDBList.add(new BasicDBObject("amt_trade",basicDBObject2));
            }
        }
        if(null!=num_trade){
            String start_num = num_trade.getString("begin");
            String end_num = num_trade.getString("end");
            if(StringUtils.isBlank(start_num)){
                start_num = "*";
            }
            if(StringUtils.isBlank(end_num)){
                end_num = "*";
            }
            if(!"*".equals(start_num)){
                BasicDBObject basicDBObject1=new BasicDBObject();
                basicDBObject1.put("$gte",start_num);
                basicDBList.add(new BasicDBObject("num_trade",basicDBObject1));
            }
            if(!"*".equals(end_num)){
                BasicDBObject basicDBObject2=new BasicDBObject();
                basicDBObject2.put("$lte",end_num);
                basicDBList.add(new BasicDBObject("num_trade",basicDBObject2));
            }
        }
        if(null!=address){
            String province = address.getString("province");
            String city = address.getString("city");
            if(StringUtils.isNotBlank(province)){
                // province and city are unanchored, case-sensitive regexes matched against any
                // address in address_list.
                basicDBList.add(new BasicDBObject("address_list.province_name", new BasicDBObject("$regex", province)));
            }
            if(StringUtils.isNotBlank(city)){
                basicDBList.add(new BasicDBObject("address_list.city_name", new BasicDBObject("$regex", city)));
            }
        }
        // The search is scoped by u_uin and active state; user_id is not part of the filter.
        basicDBList.add(new BasicDBObject("u_uin", u_uin));
        basicDBList.add(new BasicDBObject("is_active", "Y"));
        int page_num = data.getIntValue("page_num");
        int page_size = data.getIntValue("page_size");
        DBCollection collection = mongoTemplate.getCollection("def_vip");
        BasicDBObject basicDB = new BasicDBObject();
        basicDB.put("$and",basicDBList);
        log.info("---basicDB----"+basicDB);
        DBCursor dbCur = collection.find(basicDB).skip(page_num*page_size).limit(page_size)
                .sort(new BasicDBObject("vip_py_initial",1));
        JSONObject jsonObject = new JSONObject();
        JSONArray productList = new JSONArray();
        while (dbCur.hasNext()) {
            DBObject object = dbCur.next();
            Map<String, String> map = object.toMap();
            Object id = map.get("_id");
            map.put("id",id.toString());
            map.remove("_id");
            productList.add(map);
        }
        jsonObject.put("message",productList);
        return dataResponse.setStatus(Status.SUCCESS).setData(jsonObject).setCode("0");
    }

    /**
     * 联系人同步
     *
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse syncContacts(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String userId = data.getString("user_id");
        String id = data.getString("sync_id");
        JSONArray contacts = data.getJSONArray("message");
        String current = TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);
        Query queryUser = new Query();
        queryUser.addCriteria(Criteria.where("user_id").is(userId));
        User user = mongoTemplate.findOne(queryUser, User.class);
        // The user's uin, nickname and avatar come from its User record. The user's own member
        // entry, the one whose wx_id equals uin, is created, or reactivated and renamed, before
        // contacts are processed.
        String uin = user.getUin();
        String user_nick_name = user.getNick_name();
        String user_head_img = user.getHead_img();
        //更新用户信息
        Query queryContact = new Query();
        queryContact.addCriteria(Criteria.where("user_id").is(userId));
        queryContact.addCriteria(Criteria.where("u_uin").is(uin));
        queryContact.addCriteria(Criteria.where("wx_id").is(uin));
        Vip usr_vip = mongoTemplate.findOne(queryContact, Vip.class);
        if (null == usr_vip) {
            Vip vip_new = new Vip();
            vip_new.setWx_id(uin);
            vip_new.setNick_name(user_nick_name);
            vip_new.setVip_name(user_nick_name);
            vip_new.setUser_id(userId);
            vip_new.setU_uin(uin);
            vip_new.setIs_active("Y");
            vip_new.setIs_friends("Y");
            vip_new.setHead_img(user_head_img);
            vip_new.setCreated_date(current);
            vip_new.setCreator_id(userId);
            vip_new.setModifier_id(userId);
            vip_new.setRemark_name(user_nick_name);
            vip_new.setModified_date(current);
            vip_new.setIs_group_vip("N");
            mongoTemplate.insert(vip_new);
        }else {
            Update update_user_vip = new Update();
            update_user_vip.set("is_active", "Y");
            update_user_vip.set("nick_name", user_nick_name);
            update_user_vip.set("vip_name", user_nick_name);
            update_user_vip.set("modified_date", current);
            mongoTemplate.upsert(queryContact,update_user_vip,Vip.class);
        }
        //同步联系人
        for (int i = 0; i < contacts.size(); i++) {
            // Each contact is upserted by user_id, its own u_uin and wx_id; the contact's u_uin
            // comes from the contact entry, not from the User record.
            JSONObject jsonObject = contacts.getJSONObject(i);
            String nick_name = jsonObject.getString("nick_name");
            String wx_id = jsonObject.getString("wx_id");
            //如果以gh_开头，表示是公众号。则需要过滤
            if (!wx_id.startsWith("gh_")) {
                String sex = jsonObject.getString("sex");
                String is_group = jsonObject.getString("is_group");
                String member_count = jsonObject.getString("member_count");
                String head_image = jsonObject.getString("head_img");
                JSONArray members = jsonObject.getJSONArray("member");
                String remark_name = jsonObject.getString("remark_name");
                jsonObject.getString("province");
                jsonObject.getString("city");
                String py_initial = jsonObject.getString("py_initial");
                String remark_py_initial = jsonObject.getString("remark_py_initial");
                if(StringUtils.isBlank(remark_name)){
                    remark_name = "";
                }
                if(StringUtils.isBlank(remark_py_initial)){
                    remark_py_initial = "";
                }
                JSONArray labels = jsonObject.getJSONArray("label");
                //由原来的标签变为分组
                JSONArray array = new JSONArray();
                // Incoming label ids become {vip_group_id} entries for vipGroups.
                if(null!=labels){
                    for(int j=0;j<labels.size();j++){
                        JSONObject label_name = new JSONObject();
                        String label_object = labels.getString(j);
                        label_name.put("vip_group_id",label_object);
                        array.add(label_name);
                    }
                }
                String u_uin = jsonObject.getString("u_uin");
                String key = userId+"-"+u_uin+"-"+wx_id;
                // Key example: user u1, uin 9 and wx_id w1 store the remark name under u1-9-w1,
                // with an expiry of 10000 in RedisClient's unit.
                redisClient.getValueOps().setValueStringWithExpire(key,remark_name,10000L);
                // sex 1 maps to M; every other value maps to F.
                if (sex.equals("1")) {
                    sex = "M";
                } else {
                    sex = "F";
                }
                Query query4 = new Query();
                query4.addCriteria(Criteria.where("user_id").is(userId));
                query4.addCriteria(Criteria.where("u_uin").is(u_uin));
                query4.addCriteria(Criteria.where("wx_id").is(wx_id));
                Update update = new Update();
                update.set("is_friends", "Y");
                update.set("is_active", "Y");
                update.set("nick_name", nick_name);
                update.set("head_img", head_image);
                // The remark's initial and name are used instead of the contact's own when they
                // are not blank.
                update.set("vip_py_initial", StringUtils.isNotBlank(remark_py_initial)?remark_py_initial:py_initial);
                update.set("vip_name", StringUtils.isNotBlank(remark_name)?remark_name:nick_name);
                update.set("remark_name", remark_name);
                // Group chats also store their member list and count and are flagged is_group_vip
                // Y.
                if ("true".equals(is_group)) {
                    update.set("members", members);
                    update.set("member_count", member_count);
                    //增加群标识
                    update.set("is_group_vip", "Y");//微信群
                } else {
                    update.set("is_group_vip", "N");//微信用户
                }
                //查询是存在该导购下 有个会员对应关系
                Vip vip = mongoTemplate.findOne(query4,Vip.class);
                if(null!=vip){
                    // Stored group entries whose vip_group_id is longer than 4 characters are
                    // appended after the incoming labels; shorter ones are replaced by the
                    // incoming list. Stored 12 and 1234567 with incoming 5 give 5, then 1234567.
                    JSONArray jsonArray = vip.getVipGroups();
                    if(null!=jsonArray){
                        for(int j=0;j<jsonArray.size();j++){
                            JSONObject jsonObject1 = jsonArray.getJSONObject(j);
                            String group_id = jsonObject1.getString("vip_group_id");
                            if(group_id.length()>4){
                                JSONObject a = new JSONObject();
                                a.put("vip_group_id",group_id);
                                array.add(a);
                            }
                        }
                    }
                    update.set("vipGroups",array);
                    update.set("modified_date", current);
                    mongoTemplate.upsert(query4, update, Vip.class);
                }else {
                    Vip vip_new = new Vip();
                    vip_new.setWx_id(wx_id);
                    vip_new.setNick_name(nick_name);
                    vip_new.setVip_name(StringUtils.isNotBlank(remark_name)?remark_name:nick_name);
                    vip_new.setVip_sex(sex);
                    vip_new.setUser_id(userId);
                    vip_new.setU_uin(u_uin);
                    vip_new.setIs_active("Y");
                    vip_new.setIs_friends("Y");
                    vip_new.setHead_img(head_image);
                    vip_new.setVip_py_initial(StringUtils.isNotBlank(remark_py_initial)?remark_py_initial:py_initial);
                    vip_new.setCreated_date(current);
                    vip_new.setCreator_id(userId);
                    vip_new.setModifier_id(userId);
                    vip_new.setRemark_name(remark_name);
                    vip_new.setModified_date(current);
                    if ("true".equals(is_group)) {
                        vip_new.setMembers(members);
                        vip_new.setMember_count(member_count);
                        vip_new.setIs_group_vip("Y");
                    }else {
                        vip_new.setIs_group_vip("N");
                    }
                    vip_new.setVipGroups(array);
                    mongoTemplate.save(vip_new);
                }
            }
        }
        // The syncContacts<user_id> marker, set to SUCCESS, expires after 900 in RedisClient's
        // unit.
        redisClient.getValueOps().setValueStringWithExpire("syncContacts"+userId,Status.SUCCESS.toString(),900L);
        //增加同步联系人状态
        String sysCurr = TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);
        // When sync_id is given, that SysContact record is marked active with the completion time
        // in operation; upsert creates it if it is absent.
        if(StringUtils.isNotBlank(id)){
            Query querySys = new Query();
            querySys.addCriteria(Criteria.where("_id").is(new ObjectId(id)));
            Update update = new Update();
            update.set("is_active", "Y");
            update.set("operation", sysCurr);
            mongoTemplate.upsert(querySys, update, SysContact.class);
        }
        JSONObject messageData = new JSONObject();
        messageData.put("type", "1");
        JSONObject messageContent = new JSONObject();
        messageContent.put("content", "联系人同步成功");
        messageData.put("message_content", messageContent);
        messageData.put("user_id", userId);
        // A background message of type 1 reports completion to the user.
        sendMessage.sendBackground(messageData);
        return new DataResponse().setMsg("同步联系人成功").setCode("0").setStatus(Status.SUCCESS);
    }

    /**
     * 绑定导购
     *
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse bingUser(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String vip_id = data.getString("vip_id");
        String user_id = data.getString("user_id");
        Query query = new Query(Criteria.where("vip_id").is(vip_id));
        Update update = new Update();
        update.set("user_id",user_id);

        // Moves the first member with this vip_id to user_id; the reply is success whether or not
        // a member matched.
        mongoTemplate.updateFirst(query,update,Vip.class);

        return new DataResponse().setCode("0").setStatus(Status.SUCCESS).setMsg("绑定成功");
    }


    /**
     * 返回父级标签组
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse parentLabelGroup(DataRequest dataRequest){
        DataResponse dataResponse = new DataResponse();
        // 获取信息
        JSONObject data = dataRequest.getData();
        data.getString("vip_id");
        // 查询标签集合
        DBCollection collection = mongoTemplate.getCollection("def_vip_group_label");
        // Top-level label groups are those with parent_id 0; they are returned in full, ordered by
        // level ascending.
        BasicDBObject basic = new BasicDBObject();
        basic.put("parent_id", "0");
        BasicDBObject sort = new BasicDBObject();
        sort.append("level", 1);
        DBCursor cursor = collection.find(basic).sort(sort);
        JSONObject data1 = new JSONObject();
        data1.put("list", cursor.toArray());
        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(data1);
    }

    /**
     * 根据父级查询标签组及其标签
     *
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse labelList(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String id = data.getString("id");
        JSONArray newList = new JSONArray();
        // 根据父级Id查找标签
        List<VipGroupLabel> vipGroupLabel = mongoTemplate.find(Query.query(Criteria.where("parent_id").is(id)),VipGroupLabel.class);
        for (int i=0; i<vipGroupLabel.size();i++){
            VipGroupLabel vipGroupLabel1 = vipGroupLabel.get(i);
            String label_group_id = vipGroupLabel1.getLabel_group_id();
            // 查找标签组下面的标签
            List<VipLabel> vipLabel =mongoTemplate.find(Query.query(Criteria.where("label_group_id").is(label_group_id)),VipLabel.class);
            JSONObject jsonObject = JSONObject.parseObject(vipGroupLabel1.toString());
            JSONArray vipLabelArray = new JSONArray();
            vipLabel.stream().forEach(vipLabel1 -> vipLabelArray.add(JSONObject.parse(vipLabel1.toString())));
            jsonObject.put("vipLabelList",vipLabelArray);
            newList.add(jsonObject);
        }
        JSONObject data1 = new JSONObject();
        data1.put("list", newList);
        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(data1);
    }

    /**
     * 会员行为痕迹，按操作时间分组
     * @param dataRequest
     * @return
     */
    public DataResponse vipBehaviorV2(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        String vip_id = data.getString("vip_id");
        Integer page_size = data.getInteger("page_size");
        Integer page_num = data.getInteger("page_num");
        // Either filter may be absent; with neither, the match covers every document in
        // log_vip_operation, a different collection from the def_log_vip_operation that
        // vipBehavior reads.
        Criteria criteria = new Criteria();
        if(StringUtils.isNotBlank(vip_id)){
            criteria.and("vip_id").is(vip_id);
        }
        if(StringUtils.isNotBlank(user_id)){
            criteria.and("user_id").is(user_id);
        }
        // Logs are grouped per operate_time with their distinct log_ids and paged without a sort
        // stage, so the order of groups is whatever the group stage yields.
        Aggregation customerAgg = Aggregation.newAggregation(new AggregationOperation[]{Aggregation.match(criteria),
                Aggregation.group("operate_time").addToSet("log_id").as("log_id"),
                Aggregation.skip(page_num*page_size), Aggregation.limit(page_size)});
        AggregationResults<JSONObject> aggregate = mongoTemplate.aggregate(customerAgg, "log_vip_operation", JSONObject.class);
        List<JSONObject> results = aggregate.getMappedResults();
        JSONArray array = new JSONArray();
        results.stream().forEach(result -> {
            JSONObject object = new JSONObject();
            JSONArray array11 = result.getJSONArray("log_id");
            String _id = result.getString("_id");
            object.put("time",_id);
            JSONArray list = new JSONArray();
            for (int i = 0;i<array11.size();i++){
                JSONObject object1 = new JSONObject();
                String log_id = array11.getString(i);
                // Each log_id costs one findOne, and the entity is put under vipBehavior.
                LogVipOperation vipOperation = mongoTemplate.findOne(Query.query(Criteria.where("log_id").is(log_id)), LogVipOperation.class);
                object1.put("vipBehavior",vipOperation);
                list.add(object1);
            }
            object.put("list",list);
            array.add(object);
        });
        JSONObject restltData = new JSONObject();
        restltData.put("message",array);
        return new DataResponse().setData(restltData).setCode("0").setStatus(Status.SUCCESS);
    }

    public static void main(String[] args) {
        System.out.println(TimeUtils.getTimeBeforDay(2,TimeUtils.DATE_FORMAT_DATE));
    }
    /**
     * 会员行为痕迹查询
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse vipBehavior(DataRequest dataRequest) {
        DBCollection collection = mongoTemplate.getCollection("def_log_vip_operation");
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        String vip_id = data.getString("vip_id");
        Integer page_size = data.getInteger("page_size");
        Integer page_num = data.getInteger("page_num");
        BasicDBObject basicDBObject = new BasicDBObject();
        // With vip_id, logs match either that vip_id or the member's mini_openid as open_id;
        // otherwise the logs of user_id are taken.
        if(StringUtils.isNotBlank(vip_id)){
            Vip vip = mongoTemplate.findOne(Query.query(Criteria.where("vip_id").is(vip_id)),Vip.class);
            String miniOpenId = vip.getMini_openid();
            // 小程序行为
            BasicDBList basicDBList = new BasicDBList();
            basicDBList.add(new BasicDBObject("vip_id",vip_id));
            basicDBList.add(new BasicDBObject("open_id",miniOpenId));
            basicDBObject.put("$or",basicDBList);
        } else if(StringUtils.isNotBlank(user_id)){
            basicDBObject.put("user_id",user_id);
        }
        // 只查询最近几天内的操作
        basicDBObject.put("operate_time",new BasicDBObject("$gte",TimeUtils.getTimeBeforDay(3,TimeUtils.DATE_FORMAT_DATE)));
        // The cutoff from TimeUtils.getTimeBeforDay(3, DATE_FORMAT_DATE) is compared as a string,
        // so operate_time values order correctly against it only when stored as text in a
        // compatible date format.
        BasicDBObject match_user = new BasicDBObject("$match",basicDBObject );
        // 创建group group对象
        DBObject groupField = new BasicDBObject("_id", "$operate_time");
        groupField.put("log_id", new BasicDBObject("$addToSet", "$log_id"));
        DBObject group_user = new BasicDBObject("$group",groupField );
        //skip=page_num*page_size limit=每页的记录数
        BasicDBObject basicSkip  = new BasicDBObject("$skip",page_num*page_size);
        BasicDBObject basicLimit  = new BasicDBObject("$limit", page_size);
        BasicDBObject sort = new BasicDBObject();
        sort.put("_id",-1);
        BasicDBObject agg_sort  = new BasicDBObject("$sort", sort);
        BasicDBObject project = new BasicDBObject();
        project.put("operate_time",1);
        project.put("log_id",1);
        BasicDBObject projects = new BasicDBObject();
        projects.put("$project",project);
        // Pipeline order: match, project to operate_time and log_id, group by operate_time
        // collecting distinct log_ids, sort by operate_time descending, then skip and limit.
        // page_num 1 with page_size 5 therefore returns the sixth to tenth newest time groups.
        AggregationOutput output_user = collection.aggregate(match_user,projects,group_user,agg_sort,basicSkip,basicLimit);
        JSONArray array = new JSONArray();
        for (DBObject dbObject: output_user.results()) {
            BasicDBObject basicDBObject1 = (BasicDBObject)dbObject;
            JSONObject object = new JSONObject();
            JSONArray array1 = JSONArray.parseArray(JSON.toJSONString(basicDBObject1.get("log_id")));
            String _id = basicDBObject1.getString("_id");
            object.put("time",_id);
            JSONArray list = new JSONArray();
            for (int i = 0;i<array1.size();i++){
                String log_id = array1.getString(i);
                LogVipOperation vipOperation = mongoTemplate.findOne(Query.query(Criteria.where("log_id").is(log_id)), LogVipOperation.class);
                list.add(JSONObject.parseObject(vipOperation.toString()));
            }
            // $addToSet gives no order, so each group's logs are sorted by created_time descending
            // with JSONArraySortUtil before being wrapped as vipBehavior entries.
            JSONArray array2 = JSONArraySortUtil.sortDesc(list, "created_time");
            JSONArray array3 = new JSONArray();
            for (int i = 0;i<array2.size();i++){
                JSONObject jsonObject = new JSONObject();
                JSONObject object1 = array2.getJSONObject(i);
                jsonObject.put("vipBehavior",object1);
                array3.add(jsonObject);
            }
            object.put("list",array3);
            array.add(object);
        }
        JSONObject restltData = new JSONObject();
        restltData.put("message",array);
        return new DataResponse().setData(restltData).setCode("0").setStatus(Status.SUCCESS);
    }
}
