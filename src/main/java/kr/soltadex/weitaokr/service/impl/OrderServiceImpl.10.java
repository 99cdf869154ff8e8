package kr.soltadex.weitaokr.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.AggregationOutput;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.WriteResult;
import java.util.ArrayList;
import java.util.List;
import kr.soltadex.business.common.agent.OrderAgent;
import kr.soltadex.business.common.agent.TeamAgent;
import kr.soltadex.business.common.feignclient.CouponService;
import kr.soltadex.business.entity.Order;
import kr.soltadex.business.entity.Vip;
import kr.soltadex.business.entity.data.Product;
import kr.soltadex.business.entity.data.TeamNews;
import kr.soltadex.common.util.NumberUtil;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import kr.soltadex.starter.util.redis.RedisClient;
import kr.soltadex.weitaokr.service.OrderService;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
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
    RedisClient redisClient;

    @Autowired
    OrderAgent orderAgent;
    @Autowired
    TeamAgent teamAgent;

    @Autowired
    CouponService couponService;

    /**
     * 修改
     */
    @Override
    @CacheEvict(value = "order", allEntries = true)
    public DataResponse modv2(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        //received params JSONOBJECT
        JSONObject data = dataRequest.getData();
        //order_id
        String _id = data.getString("id");
        // order info
        Query query_ = new Query();
        query_.addCriteria(Criteria.where("order_id").is(_id));
        Order order = mongoTemplate.findOne(query_, Order.class);

        String old_pay_status = order.getPay_status();
        String order_no = order.getOrder_no();
        String team_id = "";

        String is_online_pay = order.getIs_online_pay();
        String trade_type = order.getTrade_type();
        JSONArray productList = order.getProductList();
        JSONObject order_vip = order.getOrder_vip();
        String vip_id = "";
        if (null != order_vip && order_vip.size() > 0) {
            vip_id = order_vip.getString("vip_id");
        }

        for (int i = 0; i < productList.size(); i++) {
            team_id = productList.getJSONObject(i).getString("team_id");
        }
        JSONArray order_product_array = data.getJSONArray("productList");
        String user_id = data.getString("user_id");
        for (int i = 0; i < productList.size(); i++) {
            team_id = productList.getJSONObject(i).getString("team_id");
        }
        String grade_id = "";
        if (StringUtils.isNotNull(team_id)) {
            JSONObject param_user = new JSONObject();
            param_user.put("user_id", user_id);
            param_user.put("team_id", team_id);
            grade_id = teamAgent.getData(param_user, "/team/getTeamMemberGrade").getString("grade_id");
        }
        order_product_array = setOrderDetailProductParentTeam(order_product_array, grade_id);

        Update basicDBObject = new Update();
        JSONArray array = new JSONArray();

        if (data.containsKey("order_amount_pay")) {
            basicDBObject.set("order_amount_pay", NumberUtil.round(data.getDoubleValue("order_amount_pay")));
            array = operateProduct(data.getJSONArray("productList"), NumberUtil.round(data.getDoubleValue("order_amount_pay")), NumberUtil.round(data.getDoubleValue("order_amount")), _id, NumberUtil.round(data.getDoubleValue("order_freight")));
        }
        if (data.containsKey("order_amount")) {
            basicDBObject.set("order_amount", NumberUtil.round(data.getDoubleValue("order_amount")));
            array = operateProduct(data.getJSONArray("productList"), NumberUtil.round(data.getDoubleValue("order_amount_pay")), NumberUtil.round(data.getDoubleValue("order_amount")), _id, NumberUtil.round(data.getDoubleValue("order_freight")));
        }
        if (data.containsKey("order_status")) {
            basicDBObject.set("order_status", data.getString("order_status"));
            if ("1".equals(data.getString("order_status"))) {
                basicDBObject.set("logistics_time", TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));
            }
        }
        if (data.containsKey("pay_status")) {
            basicDBObject.set("pay_status", data.getString("pay_status"));
            if ("1".equals(data.getString("pay_status"))) {
                basicDBObject.set("pay_date", TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));
            }
        }
        if (data.containsKey("is_online_pay")) {
            basicDBObject.set("is_online_pay", data.getString("is_online_pay"));
        }
        if (data.containsKey("order_vip")) {
            basicDBObject.set("order_vip", data.getJSONObject("order_vip"));
        }
        if (data.containsKey("order_freight")) {
            basicDBObject.set("order_freight", data.getDoubleValue("order_freight"));
            array = operateProduct(data.getJSONArray("productList"), data.getDoubleValue("order_amount_pay"), data.getDoubleValue("order_amount"), _id, NumberUtil.round(data.getDoubleValue("order_freight")));
        }
        if (data.containsKey("order_num")) {
            basicDBObject.set("order_num", data.getIntValue("order_num"));
        }
        if (data.containsKey("seller_remark")) {
            basicDBObject.set("seller_remark", data.getString("seller_remark"));
        }
        if (data.containsKey("productList")) {
            basicDBObject.set("productList", data.getJSONArray("productList"));
            array = operateProduct(data.getJSONArray("productList"), data.getDoubleValue("order_amount_pay"), data.getDoubleValue("order_amount"), _id, NumberUtil.round(data.getDoubleValue("order_freight")));

            Double product_amount = 0.0;
            Double product_price = 0.0;
            int product_num = 0;

            JSONArray newArray = new JSONArray();
            for (int i = 0; i < array.size(); i++) {
                JSONObject product = array.getJSONObject(i);
                String product_id = product.getString("product_id");
                product_num = product.getIntValue("product_num");
                team_id = product.getString("team_id");

                Query q = new Query();
                q.addCriteria(Criteria.where("product_id").is(product_id));

                Product productInfo = mongoTemplate.findOne(q, Product.class);
                String sku_id = getProductSkuId(product_id);
                if (StringUtils.isNotNull(sku_id)) {
                    product.put("sku_id", sku_id);
                }
                if (productInfo == null) {
                    JSONObject da = new JSONObject();
                    da.put("msg", product.getString("product_name") + "已被删除，请重新下单");

                    dataResponse.setStatus(Status.FAILED).setCode("0").setId(dataRequest.getId())
                            .setData(da)
                            .setMsg(product.getString("product_name") + "已被删除，请重新下单");
                    return dataResponse;
                }
                JSONObject object = new JSONObject();
                object.put("product_id", product_id);
                object.put("product_num", product_num);
                object.put("sku_id", sku_id);
                object.put("team_id", team_id);
                object.put("is_online_pay", is_online_pay);
                if (StringUtils.isNull(trade_type)) {
                    if ("Y".equals(is_online_pay)) {
                        object.put("trade_type", "online");
                    } else {
                        object.put("trade_type", "offline");
                    }
                } else {
                    object.put("trade_type", trade_type);
                }
                boolean ifStock = checkStock(object, productInfo);
                if (ifStock) {
                    dataResponse.setStatus(Status.FAILED).setMsg("商品\"" + productInfo.getProduct_name() + "\"库存不足，请移除该商品后重新下单！").setId(dataRequest.getId());
                    return dataResponse;
                }
                product_amount = product.getDoubleValue("product_amount");
                product_price = product.getDoubleValue("product_price");
                product_num = product.getIntValue("product_num");

                product.remove("product_amount");
                product.put("product_amount", product_amount);
                product.remove("product_num");
                product.put("product_num", product_num);
                product.remove("product_price");
                product.put("product_price", product_price);
                newArray.add(product);
            }
            array = newArray;
        }
        if (array.size() > 0) {
            basicDBObject.set("productList", array);
        }
        if (data.containsKey("recurrenceList")) {
            updateOrderRemind(dataRequest, _id);
        }
        if (data.containsKey("logisticsList")) {
            JSONArray jsonArray = data.getJSONArray("logisticsList");
            JSONArray array3 = new JSONArray();

            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                String logistics_code = object.getString("logistics_code");
                String shipper_code = object.getString("shipper_code");
                JSONArray array1 = object.getJSONArray("product_list");


                JSONArray array2 = new JSONArray();

                if (null != array1) {
                    for (int j = 0; j < array1.size(); j++) {
                        JSONObject jsonObject = array1.getJSONObject(j);
                        jsonObject.put("product_price", jsonObject.getDoubleValue("product_price"));
                        jsonObject.put("product_num", jsonObject.getIntValue("product_num"));
                        jsonObject.put("product_amount", jsonObject.getDoubleValue("product_amount"));
                        array2.add(jsonObject);
                    }
                }
                object.put("product_list", array2);
                array3.add(object);
            }

            basicDBObject.set("logisticsList", array3);
            JSONArray logistics_info = data.getJSONArray("logisticsList");
            if (null != logistics_info) {
                for (int i = 0; i < logistics_info.size(); i++) {
                    JSONObject object = logistics_info.getJSONObject(i);
                    insertlogisict(object);
                }
            }
        }
        String pay_status = "";
        // pay_info 修改
        if (data.containsKey("pay_info")) {
            basicDBObject.set("pay_info", data.getJSONObject("pay_info"));
            if (data.getJSONObject("pay_info").containsKey("pay_status")) {
                pay_status = data.getJSONObject("pay_info").getString("pay_status");
                if (StringUtils.isNull(pay_status)) {
                    String is_pay = data.getJSONObject("pay_info").getString("is_pay");
                    if ("Y".equals(is_pay)) {
                        pay_status = "1";
                    } else {
                        pay_status = "0";
                    }
                }
                basicDBObject.set("pay_status", pay_status);
                if ("1".equals(pay_status)) {
                    String corp_code = order.getProductList().getJSONObject(0).getString("corp_code");
                    if ("C10041".equals(corp_code)) {
                        redisClient.getValueOps().setValueString("Order_" + corp_code + order.getOrder_no(), JSON.toJSONString(order));
                    }

                    basicDBObject.set("pay_date", TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));
                }
            }
            if (data.getJSONObject("pay_info").containsKey("pay_way")) {
                String pay_way = data.getJSONObject("pay_info").getString("pay_way");
                if ("online".equals(pay_way)) {
                    basicDBObject.set("is_online_pay", "Y");
                }
                if ("offline".equals(pay_way)) {
                    basicDBObject.set("is_online_pay", "N");
                }
            }
        }

        if (!order_no.startsWith("WX") && "1".equals(old_pay_status) && "0".equals(pay_status)) {
            JSONObject da = new JSONObject();
            da.put("message", "修改失败");
            return dataResponse
                    .setStatus(Status.FAILED)
                    .setCode("-1")
                    .setId(dataRequest.getId())
                    .setData(da)
                    .setMsg("订单已支付");
        }

        if (data.containsKey("express_info")) {
            JSONObject express_info = data.getJSONObject("express_info");
            if (express_info.containsKey("address")) {
                JSONObject address = express_info.getJSONObject("address");

                String vip_phone = address.getString("phone");
                if (StringUtils.isNotNull(vip_id) && address.size() > 0) {
                    Vip vip = mongoTemplate.findOne(Query.query(Criteria.where("vip_id").is(vip_id)), Vip.class);
                    if (vip != null && StringUtils.isNull(vip.getVip_phone())) {
                        log.info("收货地址更新手机号");
                        mongoTemplate.upsert(Query.query(Criteria.where("vip_id").is(vip_id)),
                                Update.update("vip_phone", vip_phone), Vip.class);
                    }
                }
            }
            if (StringUtils.isNotNull(data.get("logisticsList"))) {
                express_info.put("is_self_pick", "N");
            }

            basicDBObject.set("express_info", express_info);
        }
        if ("1".equals(pay_status)) {
            if ("N".equals(is_online_pay) || "offline".equals(trade_type)) {
                //校验 vip_phone 是否为空
                Vip vip = mongoTemplate.findOne(Query.query(Criteria.where("vip_id").is(vip_id)), Vip.class);
                if (null != vip && StringUtils.isNull(vip.getVip_phone())) {
                    return dataResponse.setStatus(Status.FAILED)
                            .setCode("-1")
                            .setId(dataRequest.getId())
                            .setMsg("请先维护会员手机号");
                }
            }
            basicDBObject.set("pay_date", TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));
        }
        if (data.containsKey("recurrence")) {
            basicDBObject.set("recurrence", data.getJSONObject("recurrence"));
        }
        basicDBObject.set("modified_date", TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));
        try {
            unUseCoupon(order);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Query query1 = new Query();
        query1.addCriteria(Criteria.where("order_id").is(_id));
        log.info("update>>" + basicDBObject + ">>>>>>>>>query>>>>>>>" + query1);
        WriteResult writeResult = mongoTemplate.upsert(query1, basicDBObject, "def_order");
        if (writeResult.getN() > 0) {
            DataRequest adjuststockRequest = new DataRequest();
            JSONObject datarequest = new JSONObject();
            if (data.containsKey("productList")) {
                datarequest.put("productList", data.getJSONArray("productList"));
            } else {
                datarequest.put("productList", productList); // 过去的productList
            }
            datarequest.put("user_id", data.getString("user_id"));
            datarequest.put("order_no", order.getOrder_no());
            datarequest.put("type", "mod"); //修改

            datarequest.put("pay_status", pay_status);
            if (StringUtils.isNull(order.getIs_online_pay())) {
                datarequest.put("trade_type", order.getTrade_type());
            } else {
                datarequest.put("is_online_pay", order.getIs_online_pay());
            }
            adjuststockRequest.setData(datarequest);
            Runnable adjuststock = new Runnable() {
                @Override
                public void run() {
                    adjustStock(adjuststockRequest);
                }
            };
            try {
                Thread t = new Thread(adjuststock);
                t.start();
            } catch (Exception e) {
                log.error("set message error:" + e.getLocalizedMessage(), e);
            }
            if (pay_status.equals("1")) {
                DataRequest dataRequest1 = new DataRequest();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("order_id", _id);
                dataRequest1.setData(jsonObject);

                log.info("--mod--消费发券----" + jsonObject);
                DataResponse dataResponse1 = couponService.getData("/coupon/orderPaySuccessSendCoupon", dataRequest1);
                log.info("--mod--消费发返回----" + dataResponse1);

                Runnable createOfflineCreate = new Runnable() {
                    @Override
                    public void run() {
                        JSONObject param = new JSONObject();
                        param.put("order_id", _id);
                        orderAgent.getData(param, "/order/createOfflineOrder");
                    }
                };
                try {
                    Thread t = new Thread(createOfflineCreate);
                    t.start();
                } catch (Exception e) {
                    log.error("set message error:" + e.getLocalizedMessage(), e);
                }
                if (old_pay_status.equals("1")) {
                    writeResult = mongoTemplate.updateMulti(query1, basicDBObject, "def_order_detail");
                } else if (old_pay_status.equals("0")) {
                    BasicDBObject order_query = new BasicDBObject("order_id", order.getOrder_id());
                    BasicDBObject unwind = new BasicDBObject("$unwind", "$productList");
                    BasicDBObject match = new BasicDBObject("$match", order_query);
                    AggregationOutput aggregationOutput = mongoTemplate.getCollection("def_order").aggregate(unwind, match);
                    List<DBObject> list = new ArrayList<DBObject>();
                    for (DBObject object : aggregationOutput.results()) {
                        object.removeField("_id");
                        list.add(object);
                    }
                    mongoTemplate.getCollection("def_order_detail").insert(list);
                    if (StringUtils.isNotNull(team_id)) {

                        try {
                            TeamNews news = new TeamNews();
                            news.setNews_type("addOrder");
                            news.setTeam_id(team_id);
                            news.setUser_id(order.getUser_id());
                            JSONObject news_obj = JSON.parseObject(news.toString());
                            JSONObject order_obj = JSONObject.parseObject(order.toString());
                            order_obj.remove("_id");
                            news_obj.put("news_value", order_obj);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            JSONObject da = new JSONObject();
            da.put("message", "修改成功");
            dataResponse.setStatus(Status.SUCCESS)
                    .setCode("0")
                    .setId(dataRequest.getId())
                    .setData(da);
        } else {
            JSONObject da = new JSONObject();
            da.put("message", "修改失败");
            dataResponse.setStatus(Status.FAILED)
                    .setCode("-1")
                    .setId(dataRequest.getId())
                    .setData(da)
                    .setMsg("修改失败");
        }
        return dataResponse;
    }

}
