package kr.soltadex.weitaokr.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.AggregationOutput;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

import kr.soltadex.business.common.feignclient.MessageService;
import kr.soltadex.business.entity.SysContact;
import kr.soltadex.business.entity.Vip;
import kr.soltadex.common.util.HttpClient;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.common.util.spring.SpringUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import kr.soltadex.starter.util.redis.RedisClient;
import kr.soltadex.weitaokr.service.PushService;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

/**
 * Pushes to the users' app through the push gateway at push.url: each kind of push is a JSON POST of the request's
 * data ({alias, user_id, title, content, sound?, extra, channel?}) to push.url/&lt;kind&gt;; the gateway's code "0" is
 * SUCCESS. Also holds two background tasks started by callers on their own threads.
 */
@Service
public class PushServiceImpl implements PushService {

    private static final Logger log = LogManager.getLogger(PushServiceImpl.class);

    private final HttpClient httpClient = new HttpClient();

    @Value("${push.url}")
    private String pushUrl;

    @Override
    public DataResponse notificationPush(DataRequest request) {
        return send("notificationPush", request);
    }

    @Override
    public DataResponse xingePushNotice(DataRequest request) {
        return send("xingePushNotice", request);
    }

    @Override
    public DataResponse xingePushMessage(DataRequest request) {
        return send("xingePushMessage", request);
    }

    @Override
    public DataResponse messagePush(DataRequest request) {
        return send("messagePush", request);
    }

    @Override
    public DataResponse notificationAliPush(DataRequest request) {
        return send("notificationAliPush", request);
    }

    @Override
    public DataResponse messageAliPush(DataRequest request) {
        return send("messageAliPush", request);
    }

    @Override
    public DataResponse message(DataRequest request) {
        return send("message", request);
    }

    @Override
    public DataResponse notification(DataRequest request) {
        return send("notification", request);
    }

    @Override
    public DataResponse notificationToApp(DataRequest request) {
        return send("notificationToApp", request);
    }

    /** Posts the request's data to push.url/kind; the gateway's reply becomes the response's data. */
    private DataResponse send(String kind, DataRequest request) {
        Request post = new Request.Builder().url(pushUrl + "/" + kind)
                .post(RequestBody.create(HttpClient.JSON, JSON.toJSONString(request.getData()))).build();
        try (Response response = httpClient.post(post)) {
            JSONObject reply = JSON.parseObject(response.body().string());
            log.info("push " + kind + " " + request.getData() + " -> " + reply);
            boolean ok = "0".equals(reply.getString("code"));
            return new DataResponse().setStatus(ok ? Status.SUCCESS : Status.FAILED).setCode(ok ? "0" : "-1")
                    .setMsg(reply.getString("msg")).setData(reply);
        } catch (Exception e) {
            log.error("push " + kind + " error:" + e.getLocalizedMessage(), e);
            return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg(e.getLocalizedMessage());
        }
    }

    /**
     * Recomputes amt_trade / num_trade (as strings) of one user's VIPs on the account u_uin from the user's active,
     * paid orders, grouped by order_vip.vip_id: Schedule's VipTask for one user.
     */
    public static class VipTask implements Runnable {
        private final String user_id;
        private final String u_uin;

        public VipTask(String user_id, String u_uin) {
            this.user_id = user_id;
            this.u_uin = u_uin;
        }

        @Override
        public void run() {
            try {
                MongoTemplate mongoTemplate = (MongoTemplate) SpringUtils.getBean("mongoTemplate");
                DBCollection collection = mongoTemplate.getCollection("def_order");
                BasicDBObject basicDBObject = new BasicDBObject();
                basicDBObject.put("is_active", "Y");
                basicDBObject.put("pay_status", "1");
                basicDBObject.put("user_id", user_id);
                BasicDBObject match_user = new BasicDBObject("$match", basicDBObject);
                DBObject groupField = new BasicDBObject("_id", "$order_vip.vip_id");
                groupField.put("sum_amount", new BasicDBObject("$sum", "$order_amount_pay"));
                groupField.put("count", new BasicDBObject("$sum", 1));
                DBObject group_user = new BasicDBObject("$group", groupField);

                AggregationOutput output_user = collection.aggregate(match_user, group_user);
                for (DBObject dbObject : output_user.results()) {
                    BasicDBObject result = (BasicDBObject) dbObject;
                    Query query = new Query(Criteria.where("vip_id").is(result.getString("_id")).and("u_uin").is(u_uin));
                    Update update = new Update();
                    update.set("amt_trade", result.getString("sum_amount"));
                    update.set("num_trade", result.getString("count"));
                    // Only VIPs that exist are updated, as in Schedule's findOne-then-upsert.
                    mongoTemplate.updateFirst(query, update, Vip.class);
                }
            } catch (Exception e) {
                log.info(e, e);
            }
        }
    }

    /**
     * Stores a user's WeChat contacts (fetched by the caller) as Vips of the account uin, then flags the sync done:
     * Redis "syncContacts"+user_id, the SysContact id active, and a system message to the user. It is the success
     * branch of Schedule's VipSys.
     */
    public static class WxGetFriends implements Runnable {
        private final JSONArray contacts;
        private final String user_id;
        private final String uin;
        private final String id;

        public WxGetFriends(JSONArray contacts, String user_id, String uin, String id) {
            this.contacts = contacts;
            this.user_id = user_id;
            this.uin = uin;
            this.id = id;
        }

        @Override
        public void run() {
            try {
                MongoTemplate mongoTemplate = (MongoTemplate) SpringUtils.getBean("mongoTemplate");
                RedisClient redisClient = (RedisClient) SpringUtils.getBean("redisClient");
                MessageService sysMessageService = SpringUtils.getBean(MessageService.class);
                log.info("-开始-同步联系人数据-user_id-" + user_id);
                for (int i = 0; i < contacts.size(); i++) {
                    String current = TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);
                    JSONObject contact = contacts.getJSONObject(i);
                    String wx_id = contact.getString("wx_id");
                    if (wx_id.startsWith("gh_")) {
                        continue;
                    }
                    String nick_name = contact.getString("nick_name");
                    String is_group = contact.getString("is_group");
                    String member_count = contact.getString("member_count");
                    String head_image = contact.getString("head_img");
                    JSONArray members = contact.getJSONArray("member");
                    String py_initial = contact.getString("py_initial");
                    String remark_name = StringUtils.defaultIfBlank(contact.getString("remark_name"), "");
                    String remark_py_initial = StringUtils.defaultIfBlank(contact.getString("remark_py_initial"), "");
                    String vip_name = StringUtils.isNotBlank(remark_name) ? remark_name : nick_name;
                    String vip_py_initial = StringUtils.isNotBlank(remark_py_initial) ? remark_py_initial : py_initial;
                    String sex = "1".equals(contact.getString("sex")) ? "M" : "F";

                    JSONArray array = new JSONArray();
                    JSONArray labels = contact.getJSONArray("label");
                    if (null != labels) {
                        for (int j = 0; j < labels.size(); j++) {
                            JSONObject label_name = new JSONObject();
                            label_name.put("vip_group_id", labels.getString(j));
                            array.add(label_name);
                        }
                    }
                    redisClient.getValueOps().setValueStringWithExpire(user_id + "-" + uin + "-" + wx_id, remark_name, 10000);

                    Query query2 = new Query();
                    query2.addCriteria(Criteria.where("user_id").is(user_id));
                    query2.addCriteria(Criteria.where("u_uin").is(uin));
                    query2.addCriteria(Criteria.where("wx_id").is(wx_id));
                    Vip vip = mongoTemplate.findOne(query2, Vip.class);
                    if (null != vip) {
                        Update update = new Update();
                        update.set("is_friends", "Y");
                        update.set("is_active", "Y");
                        update.set("nick_name", nick_name);
                        update.set("head_img", head_image);
                        update.set("vip_py_initial", vip_py_initial);
                        update.set("vip_name", vip_name);
                        update.set("remark_name", remark_name);
                        if ("true".equals(is_group)) {
                            update.set("members", members);
                            update.set("member_count", member_count);
                        }
                        update.set("is_group_vip", "true".equals(is_group) ? "Y" : "N");
                        // Existing group ids longer than four characters are kept beside the fresh labels.
                        JSONArray jsonArray = vip.getVipGroups();
                        if (null != jsonArray) {
                            for (int j = 0; j < jsonArray.size(); j++) {
                                String group_id = jsonArray.getJSONObject(j).getString("vip_group_id");
                                if (group_id.length() > 4) {
                                    JSONObject a = new JSONObject();
                                    a.put("vip_group_id", group_id);
                                    array.add(a);
                                }
                            }
                        }
                        update.set("vipGroups", array);
                        update.set("modified_date", current);
                        mongoTemplate.upsert(query2, update, Vip.class);
                    } else {
                        Vip vip_new = new Vip();
                        vip_new.setWx_id(wx_id);
                        vip_new.setNick_name(nick_name);
                        vip_new.setVip_name(vip_name);
                        vip_new.setVip_sex(sex);
                        vip_new.setUser_id(user_id);
                        vip_new.setU_uin(uin);
                        vip_new.setIs_active("Y");
                        vip_new.setIs_friends("Y");
                        vip_new.setHead_img(head_image);
                        vip_new.setVip_py_initial(vip_py_initial);
                        vip_new.setCreated_date(current);
                        vip_new.setCreator_id(user_id);
                        vip_new.setModifier_id(user_id);
                        vip_new.setRemark_name(remark_name);
                        vip_new.setModified_date(current);
                        if ("true".equals(is_group)) {
                            vip_new.setMembers(members);
                            vip_new.setMember_count(member_count);
                        }
                        vip_new.setIs_group_vip("true".equals(is_group) ? "Y" : "N");
                        vip_new.setVipGroups(array);
                        mongoTemplate.save(vip_new);
                    }
                }

                redisClient.getValueOps().setValueString("syncContacts" + user_id, Status.SUCCESS.toString());
                if (StringUtils.isNotBlank(id)) {
                    Update update = new Update();
                    update.set("is_active", "Y");
                    update.set("operation", TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));
                    mongoTemplate.upsert(new Query(Criteria.where("_id").is(new ObjectId(id))), update, SysContact.class);
                }
                JSONObject data = new JSONObject();
                data.put("user_id", user_id);
                data.put("type", "1");
                JSONObject message_content = new JSONObject();
                message_content.put("content", "联系人同步成功");
                data.put("message_content", message_content);
                sysMessageService.getData("/sysMessage/sendMessage", new DataRequest().setData(data));
                log.info("联系人同步成功---" + user_id);
            } catch (Exception e) {
                log.info(e, e);
            }
        }
    }
}
