package kr.soltadex.weitaokr.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import java.util.List;
import java.util.Map;
import kr.soltadex.business.common.agent.UiAgent;
import kr.soltadex.business.entity.ApplyRefund;
import kr.soltadex.business.entity.Order;
import kr.soltadex.business.entity.activity.ActivityJoinRecord;
import kr.soltadex.business.entity.product.Sku;
import kr.soltadex.common.util.NumberUtil;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import kr.soltadex.starter.util.redis.RedisClient;
import kr.soltadex.weitaokr.service.JobService;
import kr.soltadex.weitaokr.service.OrderService;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

@Service
public class OrderServiceImpl implements OrderService {

    private static final Logger log = LogManager.getLogger(OrderServiceImpl.class);

    @Autowired
    MongoTemplate mongoTemplate;

    @Autowired
    JobService jobService;

    @Autowired
    UiAgent uiAgent;

    @Autowired
    RedisClient redisClient;


    private JSONArray setOrderDetailProductParentTeam(JSONArray order_product_array, String grade_id) {
        if (order_product_array != null && !order_product_array.isEmpty()) {
            String parent_team_id ,team_product_id ;
            JSONObject order_product_info = null;
            parent_team_id=team_product_id=null;
            int order_product_length = order_product_array.size();
            JSONArray newOrderProduct=new JSONArray();
            for (int i = 0; i < order_product_length; i++) {
                order_product_info = order_product_array.getJSONObject(i);
                team_product_id = order_product_info.getString("team_product_id");
                if (StringUtils.isNull(team_product_id)&&StringUtils.isNotNull(order_product_info.getString("team_id"))) {
                    BasicDBObject queryTeamProduct = new BasicDBObject();
                    queryTeamProduct.put("team_id", order_product_info.getString("team_id"));
                    queryTeamProduct.put("product_id", order_product_info.getString("product_id"));
                    try {
                        DBObject teamProduct = mongoTemplate.getCollection("def_team_product").findOne(queryTeamProduct);
                        if (teamProduct != null) {
                            order_product_info.put("team_product_id", teamProduct.get("_id").toString());
                            order_product_info.put("parent_team_id", StringUtils.valueOf(teamProduct.get("from_team_id")));
                            order_product_info.put("team_commission_rule_id", teamProduct.get("team_commission_rule_id"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                team_product_id = order_product_info.getString("team_product_id");
                parent_team_id = order_product_info.getString("parent_team_id");
                if (StringUtils.isNull(parent_team_id)&&StringUtils.isNotNull(team_product_id)) {
                    try {
                        BasicDBObject queryTeamProduct = new BasicDBObject();
                        queryTeamProduct.put("_id", new ObjectId(team_product_id));
                        DBObject teamProduct = mongoTemplate.getCollection("def_team_product")
                                .findOne(queryTeamProduct);
                        if (teamProduct != null) {
                            order_product_info.put("parent_team_id", StringUtils.valueOf(teamProduct.get("from_team_id")));
                        }
                    } catch (Exception e) {
                        log.error("string to objectid error:" + e.getLocalizedMessage(), e);
                    }
                }
                String team_commission_rule_id=order_product_info.getString("team_commission_rule_id");
                if (StringUtils.isNotNull(team_commission_rule_id)&&StringUtils.isNotNull(grade_id)) {
                    DBObject commission = mongoTemplate.getCollection("def_team_commission_rule")
                            .findOne(new BasicDBObject("_id", new ObjectId(team_commission_rule_id)));
                    if (commission != null) {
                        JSONArray grades = JSONArray.parseArray(commission.get("grades").toString());
                        for (int j = 0; j < grades.size(); j++) {
                            if (grade_id.equals(grades.getJSONObject(j).get("grade_id"))) {
                                order_product_info.put("commission_scale", grades.getJSONObject(j).getString("grade_scale"));
                                break;
                            }
                        }
                    }
                }
                newOrderProduct.add(order_product_info);
            }
            return newOrderProduct;
        }
        log.error("order product array can not be null");
        return order_product_array;
    }

    private DataResponse disposeGroupOrder(String activity_id, String join_record_id, String vip_id) {

        DataResponse dataResponse = new DataResponse();
        DBObject object_act = mongoTemplate.getCollection("def_activity").findOne(new BasicDBObject("_id", new ObjectId(activity_id)));
        if (object_act != null && object_act.get("activity_status").equals("2")) {
            dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("此活动已过期");
            return dataResponse;
        }
        String now = TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);
        try {
            String now_before_10 = TimeUtils.getHourAfter(-0.16, now, TimeUtils.DATETIME_FORMAT_DATE);
            DBObject query_o = new BasicDBObject();
            query_o.put("activity_id", activity_id);
            query_o.put("order_vip.vip_id", vip_id);
            query_o.put("created_date", new BasicDBObject("$gt", now_before_10));
            query_o.put("pay_status", "0");
            if (StringUtils.isNull(join_record_id)) {
                query_o.put("activity_join_id", null);
                //查询是否有还没有开团，如果有转去支付开团
                DBObject orders = mongoTemplate.getCollection("def_order").findOne(query_o);
                if (orders != null) {
                    JSONObject da = new JSONObject();
                    da.put("id", orders.get("order_id").toString());
                    dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(da);
                    return dataResponse;
                }
            } else {
                Query query = new Query();
                query.addCriteria(Criteria.where("_id").is(new ObjectId(join_record_id)));
                ActivityJoinRecord record = mongoTemplate.findOne(query, ActivityJoinRecord.class);
                if (record != null) {
                    log.info("====拼团记录：" + record.toString());
                    JSONArray buyers = record.getBuyers();
                    String status = record.getStatus();
                    int people_limit = record.getPeople_limit();
                    if (status.equals("1")) {
                        return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("此拼团已满员，请重新开团");
                    } else if (status.equals("-1")) {
                        return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("此拼团已过期，请重新开团");
                    } else if (status.equals("lock") && !vip_id.equals(record.getLock_vipid())) {
                        return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("还有小伙伴未支付，10分钟内未付款，您就还有机会哦~");
                    } else {
                        query_o.put("activity_join_id", join_record_id);
                        DBObject orders = mongoTemplate.getCollection("def_order").findOne(query_o);
                        if (orders != null) {
                            JSONObject da = new JSONObject();
                            da.put("id", orders.get("order_id").toString());
                            dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(da);
                            return dataResponse;
                        }
                    }
                    if (buyers.size() == people_limit - 1) {
                        Update update = new Update();
                        update.set("status", "lock");
                        update.set("lock_vipid", vip_id);
                        mongoTemplate.upsert(query, update, "def_activity_join_record");

                        String cron = TimeUtils.getHourAfter(0.17, now,
                                TimeUtils.DATETIME_FORMAT_DATE);
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("is_active", "Y");
                        jsonObject.put("class_name", "kr.soltadex.weitaokr.task.ui.ActivityJob");
                        jsonObject.put("user_id", "");
                        jsonObject.put("creator_id", "");
                        jsonObject.put("modifier_id", "");
                        jsonObject.put("created_date", now);
                        jsonObject.put("modified_date", now);

                        jsonObject.put("_id", join_record_id);
                        jsonObject.put("trigger_id", "unlock" + join_record_id);
                        jsonObject.put("queue_item_id", "unlock" + join_record_id);
                        jsonObject.put("total_count", "1");
                        jsonObject.put("status", "-1");
                        JSONObject recurrence = new JSONObject();
                        recurrence.put("cron", TimeUtils.getCron(TimeUtils.DATETIME_FORMAT_DATE.parse(cron)));
                        recurrence.put("type", "Fixed");
                        jsonObject.put("recurrence", recurrence);
                        int a = jobService.addJob(jsonObject);
                        log.info(join_record_id + "#######创建定时任务#####" + a);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error(join_record_id + "#######创建定时任务#####" + e.getLocalizedMessage(), e);
        }
        return dataResponse.setCode("0").setStatus(Status.SUCCESS).setMsg("");
    }


    /**
     * 处理预售的订单
     * @param type
     * @param map
     * @return
     */
    private Map<String, Object> disposePresellOrder(String type, Map<String, Object> map) {
        if ("presell".equals(type) && StringUtils.isNotNull(map.get("activity_join_record_id"))) {
            String activity_id = map.get("activity_id").toString();
            JSONObject object_act = new JSONObject();
            object_act.put("activity_id", activity_id);
            JSONObject activity = uiAgent.getData(object_act, "management/activity/mob/getActivityById").getJSONObject("info");
            String rest_start_time = activity.getString("rest_start_time");
            String rest_end_time = activity.getString("rest_end_time");
            String activity_join_record_id = map.get("activity_join_record_id").toString();
            BasicDBObject query = new BasicDBObject("activity_join_record_id", activity_join_record_id);
            query.put("type", "presell_r");
            DBObject rest_order = mongoTemplate.getCollection("def_order").findOne(query);
            rest_order.put("rest_start_time", rest_start_time);
            rest_order.put("rest_end_time", rest_end_time);
            map.put("rest_order", rest_order);
            map.put("is_overtime", "false");
        }
        return map;
    }

    private String getProductSkuId(String product_id) {
        String sku_id = "";
        Query q = new Query();
        q.addCriteria(Criteria.where("product_id").is(product_id));
        List<Sku> sku = mongoTemplate.find(q, Sku.class);
        if (sku.size() > 0 && sku.size() == 1) {
            Sku skuItem = sku.get(0);
            sku_id = skuItem.get_id().toString();

        }
        return sku_id;
    }

    private String canUseCoupon(Map<String, Object> map) {
        String can_use_coupon = "Y";
        if (StringUtils.isNotNull(map.get("activity_id"))) {
            String activity_id = map.get("activity_id").toString();
            JSONObject object_act = new JSONObject();
            object_act.put("activity_id", activity_id);
            JSONObject activity = uiAgent.getData(object_act, "management/activity/mob/getActivityById").getJSONObject("info");
            if (activity != null && "N".equals(activity.getString("can_use_coupon"))) {
                can_use_coupon = "N";
            }
        }
        return can_use_coupon;
    }


    private void unUseCoupon(Order order) {
        Query query = new Query();
        query.addCriteria(Criteria.where("order_id").is(order.getOrder_id()));
        if (StringUtils.isNotNull(order.getDiscount_amount())) {
            double discount_amount = order.getDiscount_amount();
            double order_amount_pay = order.getOrder_amount_pay();
            Update update = new Update();
            update.unset("coupon_id_array");
            update.set("order_amount_pay", order_amount_pay + discount_amount);
            mongoTemplate.upsert(query, update, "def_order");
        }
    }

    @Override
    public DataResponse orderCalculateByPoints(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String order_id = data.getString("order_id");
        Double points = data.getDoubleValue("points");
        Double points_discount_amount = NumberUtil.round(points / 100);
        String redisKey = "orderCouponInfo_" + order_id;
        JSONObject orderInfo = null;
        data.put("order_id", order_id);
        dataRequest.setData(data);
        if (redisClient.exists(redisKey)) {
            orderInfo = (JSONObject) redisClient.getValueOps().getValueObject(redisKey);
            JSONArray productList = orderInfo.getJSONArray("productList");
            Double order_amount_pay = orderInfo.getDoubleValue("order_amount_pay");
            Double original_order_amount_pay = order_amount_pay;
            log.info("===========sa========order_amount_pay:{}", order_amount_pay);
            if (orderInfo.containsKey("points_discount_amount")) {
                order_amount_pay = order_amount_pay + orderInfo.getDoubleValue("points_discount_amount");
                log.info("===========sa========order_amount_pay1:{}", order_amount_pay);
            }
            Double order_amount_pay_after = order_amount_pay - points_discount_amount;
            log.info("=============sa======order_amount_pay_after:{}", order_amount_pay_after);
            if (order_amount_pay_after <= 0) {
                return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("订单支付金额暂不能为零，请重新输入积分");
            }
            orderInfo.put("points_discount_amount", points_discount_amount);
            orderInfo.put("order_amount_pay", order_amount_pay_after);
            orderInfo.put("points", points);
            //重新计算商品总价
            JSONArray products = new JSONArray();
            for (int i = 0; i < productList.size(); i++) {
                JSONObject object = productList.getJSONObject(i);
                Double product_amount = object.getDoubleValue("product_amount");
                product_amount = (product_amount * order_amount_pay_after) / original_order_amount_pay;
                log.info("============sa=======product_amount:{}", product_amount);
                product_amount = NumberUtil.round(product_amount);
                object.put("product_amount", product_amount);
                products.add(object);
            }
            orderInfo.put("productList", products);
            redisClient.getValueOps().setValueObjectWithExpire("orderCouponInfo_" + order_id, orderInfo, 3600L);
        } else {
            Query query = Query.query(Criteria.where("_id").is(new ObjectId(order_id)));
            Order order = mongoTemplate.findOne(query, Order.class);
            orderInfo = JSONObject.parseObject(order.toString());
            JSONArray productList = order.getProductList();
            Double order_amount_pay = order.getOrder_amount_pay();
            log.info("==========s=========order_amount_pay:{}", order_amount_pay);
            Double order_amount_pay_after = order_amount_pay - points_discount_amount;
            log.info("=========s==========order_amount_pay_after:{}", order_amount_pay_after);
            if (order_amount_pay_after <= 0) {
                return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("订单支付金额暂不能为零，请重新输入积分");
            }
            //重新计算商品总价
            JSONArray products = new JSONArray();
            for (int i = 0; i < productList.size(); i++) {
                JSONObject object = productList.getJSONObject(i);
                Double product_amount = object.getDoubleValue("product_amount");
                product_amount = (product_amount * (order_amount_pay_after)) / (order_amount_pay);
                log.info("==========s=========product_amount:{}", product_amount);
                product_amount = NumberUtil.round(product_amount);
                object.put("product_amount", product_amount);
                products.add(object);
            }
            orderInfo.put("productList", products);
            orderInfo.put("points_discount_amount", points_discount_amount);
            orderInfo.put("points", points);
            orderInfo.put("order_amount_pay", order_amount_pay_after);
            redisClient.getValueOps().setValueObjectWithExpire("orderCouponInfo_" + order_id, orderInfo, 3600L);
        }
        return dataResponse.setData(orderInfo).setStatus(Status.SUCCESS).setCode("0");
    }

    @Override
    public DataResponse refundGoodReceipt(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String refund_id = data.getString("refund_id");
        Update update = new Update();
        update.set("logistics_confirm_time", TimeUtils.getTime(System.currentTimeMillis()));
        mongoTemplate.updateMulti(Query.query(Criteria.where("_id").is(new ObjectId(refund_id))), update, ApplyRefund.class);
        return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setMsg("确认收货成功");
    }


    @Override
    public DataResponse unUsePoint(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String order_id = data.getString("order_id");
        String redisKey = "orderCouponInfo_" + order_id;
        JSONObject orderInfo = null;

        data.put("order_id", order_id);
        dataRequest.setData(data);
        if (redisClient.exists(redisKey)) {
            orderInfo = (JSONObject) redisClient.getValueOps().getValueObject(redisKey);
            JSONArray productList = orderInfo.getJSONArray("productList");
            Double order_amount_pay = orderInfo.getDoubleValue("order_amount_pay");
            log.info("============ua-order_amount_pay:{}", order_amount_pay);
            Double order_amount_pay_after = (double) 0;
            if (orderInfo.containsKey("points_discount_amount")) {
                order_amount_pay_after = order_amount_pay + orderInfo.getDoubleValue("points_discount_amount");
                log.info("============ua-order_amount_pay_after:{}", order_amount_pay_after);
            } else {
                order_amount_pay_after = order_amount_pay;
                log.info("============ua-order_amount_pay_after1:{}", order_amount_pay_after);
            }
            orderInfo.remove("points_discount_amount");
            orderInfo.put("order_amount_pay", order_amount_pay_after);
            //重新计算商品总价
            JSONArray products = new JSONArray();
            for (int i = 0; i < productList.size(); i++) {
                JSONObject object = productList.getJSONObject(i);
                Double product_amount = object.getDoubleValue("product_amount");
                product_amount = (product_amount * (order_amount_pay_after)) / (order_amount_pay);
                log.info("============ua-product_amount:{}", product_amount);
                product_amount = NumberUtil.round(product_amount);
                object.put("product_amount", product_amount);
                products.add(object);
            }
            orderInfo.put("productList", products);
            redisClient.getValueOps().setValueObjectWithExpire("orderCouponInfo_" + order_id, orderInfo, 3600L);
        } else {
            Query query = Query.query(Criteria.where("_id").is(new ObjectId(order_id)));
            Order order = mongoTemplate.findOne(query, Order.class);
            orderInfo = JSONObject.parseObject(order.toString());
            redisClient.getValueOps().setValueObjectWithExpire("orderCouponInfo_" + order_id, orderInfo, 3600L);

        }
        return dataResponse.setData(orderInfo).setStatus(Status.SUCCESS).setCode("0");
    }


    /**
     * 判断订单是否已过期
     *
     * @param order
     * @param over_time
     * @param currentTimeInString
     * @return true 已过期 false 未过期
     */
    private boolean isOverTime(JSONObject order, int over_time, String currentTimeInString) {
        boolean overTime = true;
        String createDate = StringUtils.valueOf(order.get("created_date"));
        if (StringUtils.isNotNull(order.get("expired_time"))) {
            if (order.getString("expired_time").compareTo(currentTimeInString) > 0) {
                overTime = false;
            }
        } else {
            if (TimeUtils.getDistanceTimes(createDate, currentTimeInString) < over_time) {
                overTime = false;
            }
        }
        if ("1".equals(order.getString("pay_status"))) {
            overTime = false;
        }
        return overTime;
    }

}
