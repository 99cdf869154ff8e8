package kr.soltadex.weitaokr.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.AggregationOutput;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

import kr.soltadex.business.entity.Vip;
import kr.soltadex.common.util.HttpClient;
import kr.soltadex.common.util.spring.SpringUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import kr.soltadex.weitaokr.service.PushService;
import kr.soltadex.weitaokr.service.VipService;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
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
     * Stores a user's WeChat contacts (fetched by the caller) as the user's Vips and flags the sync done, as the
     * contact-sync callback does: VipService.syncContacts with the contacts as its message and id as its sync_id.
     */
    public static class WxGetFriends implements Runnable {
        private final JSONArray contacts;
        private final String user_id;
        private final String id;

        public WxGetFriends(JSONArray contacts, String user_id, String uin, String id) {
            this.contacts = contacts;
            this.user_id = user_id;
            this.id = id;
        }

        @Override
        public void run() {
            JSONObject data = new JSONObject();
            data.put("user_id", user_id);
            data.put("sync_id", id);
            data.put("message", contacts);
            log.info("-开始-同步联系人数据-user_id-" + user_id);
            SpringUtils.getBean(VipService.class).syncContacts(new DataRequest().setData(data));
        }
    }
}
