/*
 * Runs one scheduled step for an activity or a group-buy join record in MongoDB. The Quartz job
 * key's group, minus "queue_", gives the target id, and its name, minus "queue_item_", gives a
 * step name whose prefix picks one branch: start or end an activity, close or unlock a group, or
 * settle a presell tail-payment deadline. The ending branches rewrite record statuses and send
 * refund requests one order at a time through the payment client, logging and skipping any refund
 * that throws. Any call that returns normally ends by setting the matching def_queue_item entry to
 * status "0".
 */
package kr.soltadex.weitaokr.task.ui;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.util.Iterator;

import kr.soltadex.business.common.feignclient.WeixinPayService;
import kr.soltadex.business.entity.activity.Activity;
import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.weitaokr.service.PushService;
import kr.soltadex.weitaokr.task.common.AbstractJob;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

/**
 * Spring bean in refresh scope, so it is re-created when the cloud configuration is refreshed; it
 * supplies the process hook declared by AbstractJob.
 */
@RefreshScope
@Component
public class ActivityJob extends AbstractJob {
    private static final Logger log = LogManager.getLogger(ActivityJob.class);

    @Autowired
    PushService pushService;

    /**
     * Used both through raw driver collections via getCollection and through typed queries that
     * map documents to Activity.
     */
    @Autowired
    MongoTemplate mongoTemplate;


    /**
     * Receives every refund request at "/weixinOrder/refund", each carrying an order id, a fresh
     * out_refund_no and an empty sign.
     */
    @Autowired
    WeixinPayService weixinPayService;

    /**
     * Branches are chosen with startsWith, so the name only has to begin with the step word; a
     * name that matches no branch runs nothing but still reaches the queue-item update at the end.
     */
    @Override
    protected void process(JobExecutionContext jec) throws CommonException {
        log.debug("doing......");
        // 得到任务详情
        JobKey jobKey = jec.getJobDetail().getKey();
        // 队列id
        String queue_id = jobKey.getGroup();
        // 队列项id
        String queue_item_id = jobKey.getName();
        // replace removes every occurrence of the prefix, not only a leading one; e.g. group
        // "queue_5f1c…" yields "5f1c…", which must be a 24-character hex string wherever a branch
        // turns it into an ObjectId.
        queue_item_id = queue_item_id.replace("queue_item_", "");
        queue_id = queue_id.replace("queue_", "");
        log.info("测试定时任务 queue_id:" + queue_id + "  queue_item_id:" + queue_item_id);
        // 开始活动
        if (queue_item_id.startsWith("startActivity")) { 
            BasicDBObject query = new BasicDBObject();
            // new ObjectId throws IllegalArgumentException for a malformed id, so a bad key fails
            // the job before any write and before the queue item is marked done.
            query.put("_id", new ObjectId(queue_id));

            BasicDBObject update = new BasicDBObject();
            // Status "1" marks the activity started and "2" ended; both are written as strings,
            // not numbers.
            update.put("activity_status", "1");
            mongoTemplate.getCollection("def_activity").update(query, 
                new BasicDBObject("$set", update));
        }
        // 结束活动
        else if (queue_item_id.startsWith("endActivity")) {
            // 更新活动状态为已结束
            BasicDBObject query = new BasicDBObject();
            query.put("_id", new ObjectId(queue_id));

            BasicDBObject update = new BasicDBObject();
            update.put("activity_status", "2");
            mongoTemplate.getCollection("def_activity").update(query, 
                new BasicDBObject("$set", update));

            // 活动结束，给未完成的非预售拼团订单退款
            BasicDBObject query_ajr = new BasicDBObject();
            // Join records hold activity_id as the plain string id, whereas the activity itself is
            // matched by ObjectId above.
            query_ajr.put("activity_id", queue_id);
            query_ajr.put("status", "0");
            // $ne keeps presell groups out of this refund pass; records without an activity_type
            // field still match, because $ne also matches a missing field.
            query_ajr.put("activity_type", new BasicDBObject("$ne", "presell"));

            // The cursor streams matches from the server; the finally block closes it even when
            // parsing a record throws.
            DBCursor cursor = mongoTemplate.getCollection("def_activity_join_record").find(query_ajr);
            try {
            while (cursor.hasNext()) {
                DBObject object = cursor.next();
                // buyers is parsed from its string form; a record without buyers makes get return
                // null, so toString throws and ends the loop before the status update below.
                JSONArray buyers = JSONArray.parseArray(object.get("buyers").toString());
                for (int i = 0; i < buyers.size(); i++) {
                    JSONObject buyer = buyers.getJSONObject(i);
                    // 调用订单退款接口
                    String order_id = buyer.getString("order_id");
                    // Each refund has its own try, so a failing order is logged and the loop moves
                    // on to the next buyer.
                    try {
                        // 加随机串避开微信对单号的重复性校验
                        String out_refund_no = order_id + "--" + RandomStringUtils.randomAlphanumeric(5).toLowerCase();
                        JSONObject param = new JSONObject();
                        param.put("order_id", order_id);
                        param.put("out_refund_no", out_refund_no);
                        DataRequest request = new DataRequest();
                        request.setSign("");
                        request.setData(param);
                        DataResponse response = weixinPayService.getData("/weixinOrder/refund", request);
                        // A null response would throw inside the try and be logged as a refund
                        // error.
                        log.info("======活动结束后退款"+ order_id + response.toJSONObject());
                    } catch (Exception e) {
                        // TODO 微信退款失败，需要有补偿机制
                        log.info("======活动结束后退款异常"+ e.getLocalizedMessage());
                        e.printStackTrace();
                    }
                }
            }
            } finally {
                cursor.close();
            }

            // 将未完成的拼团记录修改为未开团
            BasicDBObject update_ajr = new BasicDBObject();
            // Status "-1" marks the group as not formed. This update reuses query_ajr, so it must
            // run after the refund pass; run first, no record would still have status "0" for the
            // cursor to find.
            update_ajr.put("status", "-1");
            // The trailing false and true mean no upsert and multi, so every matching record is
            // updated, not just the first.
            mongoTemplate.getCollection("def_activity_join_record").update(query_ajr, 
                new BasicDBObject("$set", update_ajr), false, true);
        }
        // 拼团结束
        else if (queue_item_id.startsWith("endGroup")) {
            // In this branch queue_id is the join record's own _id, not an activity id.
            BasicDBObject query = new BasicDBObject();
            query.put("_id", new ObjectId(queue_id));

            // 检查拼团有没有完成
            DBObject object = mongoTemplate.getCollection("def_activity_join_record").findOne(query);
            // When no record is found the branch does nothing, and the queue item is still marked
            // done below.
            if (null != object) {
                // 拼团人数
                int people_limit = Integer.parseInt(object.get("people_limit").toString());
                // 拼团用户
                JSONArray buyers = JSONArray.parseArray(object.get("buyers").toString());
                // 拼团状态
                String status = object.get("status").toString();
                // 如果是拼团中并且成功人数不小于限定人数直接改为已完成
                if ((status.equals("0") || status.equals("lock")) && buyers.size() >= people_limit) {
                    // An open ("0") or locked ("lock") group with buyers.size() at least
                    // people_limit is complete; e.g. a limit of 3 with 3 buyers becomes status "1"
                    // and nobody is refunded.
                    BasicDBObject update = new BasicDBObject();
                    update.put("status", "1");
                    mongoTemplate.getCollection("def_activity_join_record").update(query, 
                        new BasicDBObject("$set", update));
                } else if (status.equals("0") || status.equals("lock")) {
                    // 将记录更新为未开团
                    BasicDBObject update = new BasicDBObject();
                    // Otherwise an open or locked group fails: status "-1" is written first and
                    // then every buyer is refunded. Records in any other status are left as they
                    // are.
                    update.put("status", "-1");
                    mongoTemplate.getCollection("def_activity_join_record").update(query, 
                        new BasicDBObject("$set", update));
                    // 走退款流程
                    for (int i = 0; i < buyers.size(); i++) {
                        JSONObject buyer = buyers.getJSONObject(i);
                        // 调用订单退款接口
                        String order_id = buyer.getString("order_id");
                        try {
                            // 加随机串避开微信对单号的重复性校验
                            String out_refund_no = order_id + "--" + RandomStringUtils.randomAlphanumeric(5).toLowerCase();
                            JSONObject param = new JSONObject();
                            param.put("order_id", order_id);
                            param.put("out_refund_no", out_refund_no);
                            DataRequest request = new DataRequest();
                            request.setSign("");
                            request.setData(param);
                            DataResponse response = weixinPayService.getData("/weixinOrder/refund", request);
                            log.info("======拼团超时后退款"+ order_id + response.toJSONObject());
                        } catch (Exception e) {
                            // TODO 微信退款失败，需要有补偿机制
                            log.info("======拼团超时后退款异常"+ e.getLocalizedMessage());
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        // 解锁拼团
        else if (queue_item_id.startsWith("unlock")) {
            // Here queue_id again names a join record, and only a record whose status is "lock" is
            // changed.
            BasicDBObject query = new BasicDBObject();
            query.put("_id", new ObjectId(queue_id));
            // 检查拼团有没有完成
            DBObject object = mongoTemplate.getCollection("def_activity_join_record").findOne(query);
            if (null != object) {
                // 拼团人数
                int people_limit = Integer.parseInt(object.get("people_limit").toString());
                // 拼团用户
                JSONArray buyers = JSONArray.parseArray(object.get("buyers").toString());
                // 拼团状态
                String status = object.get("status").toString();
                // 记录创建时间
                String created_date = object.get("created_date").toString();
                // 活动id
                String activity_id = object.get("activity_id").toString();
                // 判断是否满足X小时成团条件
                try {
                    // The activity is found through the record's activity_id. If it is missing,
                    // activity is null and the getter throws; the catch below absorbs that and the
                    // record stays unchanged.
                    Query query1 = new Query().addCriteria(Criteria.where("_id").is(new ObjectId(activity_id)));
                    Activity activity = mongoTemplate.findOne(query1,Activity.class);
                    // effective_duration is stored as a string of hours and parsed as a double, so
                    // fractional values such as "1.5" are accepted.
                    double effective_duration = Double.parseDouble(activity.getEffective_duration());
                    // time is the deadline string that TimeUtils.getHourAfter builds from
                    // created_date and effective_duration in DATETIME_FORMAT_DATE.
                    String time = TimeUtils.getHourAfter(effective_duration,created_date,TimeUtils.DATETIME_FORMAT_DATE);

                    if (status.equals("lock")) {
                        BasicDBObject update = new BasicDBObject();
                        // A group whose buyer count equals people_limit becomes "1". Otherwise, if
                        // the current time string sorts after the deadline, the group fails with
                        // "-1", and if not it reopens with "0". Comparing strings orders times
                        // only when both share one fixed-width format. This test uses equality,
                        // while endGroup accepts buyers at or above the limit.
                        if (people_limit == buyers.size()) {
                            //将拼团活动改为拼团完成
                            update.put("status", "1");
                        } else if (TimeUtils.getCurrentTimeInString().compareTo(time) > 0) {
                            //将拼团活动改为拼团失败
                            update.put("status", "-1");
                        } else {
                            //将拼团活动改为拼团中
                            update.put("status", "0");
                        }
                        mongoTemplate.getCollection("def_activity_join_record").update(query,
                                new BasicDBObject("$set", update));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // 预售开始，查找支付过定金的订单
        else if (queue_item_id.startsWith("restStartTime")) {
            // 查找所有支付定金的订单
            BasicDBObject query_o = new BasicDBObject();
            query_o.put("activity_id", queue_id);
            query_o.put("front_pay_status", "1");

            DBCursor orders = mongoTemplate.getCollection("def_order").find(query_o);
            while (orders.hasNext()) {
                orders.next();
            }
        }
        // 预售尾款支付结束,判断是否支付尾款，没支付则退定金
        else if (queue_item_id.startsWith("restEndTime")) {
            // 将未支付尾款的预售记录修改为未开团
            BasicDBObject query = new BasicDBObject();
            // In this branch queue_id is an activity id, and the open ("0") join records of that
            // activity are selected.
            query.put("activity_id", queue_id);
            query.put("status", "0");
            // 查询所有拼团未成功用户
            Iterator<DBObject> records = mongoTemplate.getCollection("def_activity_join_record").find(query).toArray().iterator();
            BasicDBObject update = new BasicDBObject();
            update.put("status", "-1");
            mongoTemplate.getCollection("def_activity_join_record").update(query, 
                new BasicDBObject("$set", update), false, true);
            // 判断是否可以退定金
            Query query1 = new Query().addCriteria(Criteria.where("_id").is(new ObjectId(queue_id)));
            // If the activity is missing, activity is null and the getter throws out of process
            // after the statuses above are written and before the queue item is marked done.
            Activity activity = mongoTemplate.findOne(query1,Activity.class);
            String is_front_refund = activity.getCan_front_refund();
            // Only the exact value "Y" refunds deposits; any other value takes the else branch,
            // and a null value throws.
            if (is_front_refund.equals("Y")) {
                // 走退款流程(退交了定金的)
                while (records.hasNext()) {
                    // Only the first buyer's order in each record is refunded. An empty buyers
                    // array makes getJSONObject(0) throw outside the try, which ends process.
                    DBObject record = records.next();
                    // 拼团用户
                    String order_id = JSONArray.parseArray(record.get("buyers").toString())
                            .getJSONObject(0).getString("order_id");
                    // 调用订单退款接口
                    try {
                        // 加随机串避开微信对单号的重复性校验
                        String out_refund_no = order_id + "--" + RandomStringUtils.randomAlphanumeric(5).toLowerCase();
                        JSONObject param = new JSONObject();
                        param.put("order_id", order_id);
                        param.put("out_refund_no", out_refund_no);
                        DataRequest request = new DataRequest();
                        request.setSign("");
                        request.setData(param);
                        DataResponse response = weixinPayService.getData("/weixinOrder/refund", request);
                        log.info("======尾款未付退定金"+ order_id + response.toJSONObject());
                    } catch (Exception e) {
                        // TODO 微信退款失败，需要有补偿机制
                        log.info("======尾款未付退定金"+ e.getLocalizedMessage());
                        e.printStackTrace();
                    }
                }
            } else {
                // 不退定金，将已付定金未付尾款的订单标记为已支付
                BasicDBObject query_o = new BasicDBObject();
                // Orders of this activity with the deposit paid ("front_pay_status" "1") and
                // pay_status "0" are set to paid both at the top level and under pay_info;
                // updateMulti changes every such order.
                query_o.put("activity_id", queue_id);
                query_o.put("pay_status", "0");
                query_o.put("front_pay_status", "1");
                BasicDBObject update_item = new BasicDBObject("pay_status", "1");
                update_item.put("pay_info.pay_status", "1");
                BasicDBObject update_o = new BasicDBObject("$set", update_item);
                mongoTemplate.getCollection("def_order").updateMulti(query_o, update_o);
            }
        }

        // 执行完任务把对应队列项的status改为0
        BasicDBObject query = new BasicDBObject();
        // The entry is matched on both stripped ids, so the stored queue_item_id must equal the
        // name without its "queue_item_" prefix. update without multi changes at most one entry.
        query.put("queue_id", queue_id);
        query.put("queue_item_id", queue_item_id);

        BasicDBObject update = new BasicDBObject();
        update.put("status", "0");
        mongoTemplate.getCollection("def_queue_item").update(query, new BasicDBObject("$set", update));
    }
}
