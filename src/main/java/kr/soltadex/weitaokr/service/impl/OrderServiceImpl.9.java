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

import kr.soltadex.business.common.agent.ActivityAgent;
import kr.soltadex.business.common.agent.OrderAgent;
import kr.soltadex.business.common.agent.TeamAgent;
import kr.soltadex.business.common.feignclient.CouponService;
import kr.soltadex.business.entity.Order;
import kr.soltadex.business.entity.Vip;
import kr.soltadex.business.entity.data.Product;
import kr.soltadex.business.entity.data.TeamNews;
import kr.soltadex.business.entity.product.Sku;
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
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

/**
 * 功能说明: 创建订单,支付等操作<br>
 */
@Service
public class OrderServiceImpl implements OrderService {
    private final static Logger log = LogManager.getLogger(OrderServiceImpl.class);


    @Autowired
    MongoTemplate mongoTemplate;
    @Autowired
    RedisClient redisClient;
    @Autowired
    OrderAgent orderAgent;

    @Autowired
    TeamAgent teamAgent;

    @Autowired
    ActivityAgent activityAgent;

    @Autowired
    CouponService couponService;




    @Override
    public DataResponse modv4(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String _id = data.getString("id");
        Query query_ = new Query();
        query_.addCriteria(Criteria.where("order_id").is(_id));
        Order order = mongoTemplate.findOne(query_, Order.class);
        String old_pay_status = order.getPay_status();
        String old_out_order_sn = order.getOut_order_sn();
        String order_no = order.getOrder_no();
        String team_id = "";
        String trade_type = order.getTrade_type();
        JSONArray productList = order.getProductList();
        JSONObject order_vip = order.getOrder_vip();
        String vip_id = "";
        if (null != order_vip && order_vip.size() > 0) {
            vip_id = order_vip.getString("vip_id");
        }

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

        Update basicDBObject = new Update();
        JSONArray array = new JSONArray();
        if (data.containsKey("order_amount_pay")) {
            basicDBObject.set("order_amount_pay", NumberUtil.round(data.getDoubleValue("order_amount_pay")));
            array = operateProduct(data.getJSONArray("productList"), NumberUtil.round(data.getDoubleValue("order_amount_pay")), NumberUtil.round(data.getDoubleValue("order_amount")), _id,NumberUtil.round(data.getDoubleValue("order_freight")));
        }
        if (data.containsKey("seller_remark")) {
            basicDBObject.set("seller_remark", data.getString("seller_remark"));
        }
        if (data.containsKey("order_amount")) {
            basicDBObject.set("order_amount", NumberUtil.round(data.getDoubleValue("order_amount")));
            array = operateProduct(data.getJSONArray("productList"), NumberUtil.round(data.getDoubleValue("order_amount_pay")), NumberUtil.round(data.getDoubleValue("order_amount")), _id,NumberUtil.round(data.getDoubleValue("order_freight")));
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
        if (data.containsKey("trade_type")) {
            trade_type = data.getString("trade_type");
            basicDBObject.set("trade_type", data.getString("trade_type"));
        }
        String corp_code = order.getProductList().getJSONObject(0).getString("corp_code");
        if (data.containsKey("out_order_sn")) {
            String out_order_sn = data.getString("out_order_sn");
            if (StringUtils.isNull(old_out_order_sn)) {
                //判断是否已存在
                Order order1 = mongoTemplate.findOne(Query.query(Criteria.where("order_id").ne(_id).and("out_order_sn").is(out_order_sn).and("corp_code").is(corp_code)), Order.class);
                if (null != order1) {
                    return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("POS单号在订单" + order1.getOrder_no() + "已存在");
                }
                basicDBObject.set("out_order_sn", data.getString("out_order_sn"));
            } else if (!old_out_order_sn.equals(out_order_sn)) {
                //判断是否已存在
                Order order1 = mongoTemplate.findOne(Query.query(Criteria.where("order_id").ne(_id).and("out_order_sn").is(out_order_sn).and("corp_code").is(corp_code)), Order.class);
                if (null != order1) {
                    return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("POS单号在订单" + order1.getOrder_no() + "已存在");
                }
                basicDBObject.set("out_order_sn", data.getString("out_order_sn"));
            }

        }
        if (data.containsKey("order_vip")) {
            basicDBObject.set("order_vip", data.getJSONObject("order_vip"));
        }
        if (data.containsKey("order_freight")) {
            basicDBObject.set("order_freight", data.getDoubleValue("order_freight"));
            array = operateProduct(data.getJSONArray("productList"), data.getDoubleValue("order_amount_pay"), data.getDoubleValue("order_amount"), _id,NumberUtil.round(data.getDoubleValue("order_freight")));
        }
        if (data.containsKey("order_num")) {
            basicDBObject.set("order_num", data.getIntValue("order_num"));
        }


        if (data.containsKey("productList")) {

            productList = new JSONArray();
            for (int i = 0; i < array.size(); i++) {
                JSONObject object = array.getJSONObject(i);
                object.put("num", object.getInteger("product_num"));
                productList.add(object);
            }

            JSONObject calculateProducts = new JSONObject();
            calculateProducts.put("productInfo", productList);

            JSONObject result = activityAgent.getData(calculateProducts, "/activity/calculateProducts");
            JSONArray productListActivity = result.getJSONArray("productInfo");
            //计算订单价格

            Double order_amount_pay = 0d;
            Double order_amount = 0d;
            int order_num = 0;
            for (int j = 0; j < productListActivity.size(); j++) {
                JSONObject object = productListActivity.getJSONObject(j);
                object.put("product_amount", object.getDouble("productsDiscountAmount"));
                order_amount_pay += object.getDouble("productsDiscountAmount");
                order_amount += object.getDouble("product_price") * object.getDouble("product_num");
                order_num += object.getIntValue("product_num");
            }

            // 修改上级经销商名称
            array = setOrderDetailProductParentTeam(productListActivity, grade_id);

            JSONArray array_product = operateProduct(array, order_amount_pay, order_amount, "",0d);

            if (null != result.getDouble("discountAmount") && result.getDouble("discountAmount") > 0) {
                basicDBObject.set("activity_discount_amount", result.getDouble("discountAmount"));
            }
            basicDBObject.set("order_amount", order_amount);
            basicDBObject.set("order_amount_pay", order_amount_pay);
            basicDBObject.set("order_num", order_num);
            basicDBObject.set("activity_ids", result.getJSONArray("activity_ids"));
            basicDBObject.set("activityRuleInfo", result.getJSONArray("activityRuleInfo"));
            //校验库存

            Double product_amount = 0d;
            Double product_price = 0d;
            int product_num = 0;

            JSONArray newArray = new JSONArray();

            for (int i = 0; i < array_product.size(); i++) {

                JSONObject product =  array_product.getJSONObject(i);
                log.info("-验证-product-"+product);
                String product_id = product.getString("product_id");
                Product productGroup = mongoTemplate.findOne(Query.query(Criteria.where("product_id").is(product_id)), Product.class);
                String is_group = product.getString("is_group");
                product_num = product.getIntValue("product_num");
                if (!"Y".equals(is_group)) {
                    if (StringUtils.isNull(team_id)) {
                        team_id = product.getString("team_id");
                    }
                    Query q = new Query();
                    q.addCriteria(Criteria.where("product_id").is(product_id));
                    Product productInfo = mongoTemplate.findOne(q, Product.class);
                    if (productInfo != null && productInfo.getOn_sale() != 1) {
                        dataResponse.setStatus(Status.FAILED).setMsg("商品\"" + productInfo.getProduct_name() + "\"已下架或未上架！").setId(dataRequest.getId());
                        return dataResponse;
                    }
                    String sku_id = product.getString("sku_id");
                    String sku_code = product.getString("sku_code");
                    log.info("-sku_code--"+sku_code);
                    if (StringUtils.isNull(sku_code)){
                        Sku  sku = mongoTemplate.findOne(Query.query(Criteria.where("_id").is(new ObjectId(sku_id))), Sku.class);
                        log.info("-sku--"+sku);
                        if (null != sku){
                            sku_code = sku.getOutter_id();
                            product.put("sku_code",sku.getCode());
                        }
                    }

                    if (productInfo == null) {
                        JSONObject da = new JSONObject();
                        da.put("msg", product.getString("product_name") + "已被删除，请重新下单");
                        dataResponse.setStatus(Status.FAILED).setCode("0").setId(dataRequest.getId()).setData(da);
                        return dataResponse;
                    }

                    JSONObject object = new JSONObject();
                    object.put("product_id", product_id);
                    object.put("product_num", product_num);
                    object.put("sku_id", sku_id);
                    object.put("team_id", team_id);
                    object.put("trade_type", trade_type);

                    if (this.checkStock(object, productInfo)) {
                        dataResponse.setStatus(Status.FAILED).setMsg("商品\"" + productInfo.getProduct_name() + "\"库存不足，请移除该商品后重新下单！").setId(dataRequest.getId());
                        return dataResponse;
                    }

                    product_amount = product.getDouble("product_amount");
                    product_price = product.getDouble("product_price");
                    product_num = product.getIntValue("product_num");
                    product.remove("product_amount");
                    product.put("product_amount", product_amount);
                    product.remove("product_num");
                    product.put("product_num", product_num);
                    product.remove("product_price");
                    product.put("product_price", product_price);
                    product.put("sku_code",sku_code);
                    log.info("--product-"+product);
                    newArray.add(product);
                } else {
                    if (StringUtils.isNotNull(productGroup.getStock_num())) {
                        String stock_num = productGroup.getStock_num();
                        Integer qty = productGroup.getQty();
                        if (null == qty) {
                            qty = 0;
                        }
                        Integer stock = Integer.valueOf(stock_num);
                        if (qty + product_num > stock) {
                            dataResponse.setStatus(Status.FAILED).setMsg("组合商品\"" + productGroup.getProduct_name() + "\"库存不足，请移除该商品后重新下单！").setId(dataRequest.getId());
                            return dataResponse;
                        }
                    }

                    JSONArray select_group_info = product.getJSONArray("select_group_info");
                    for (int j = 0; j < select_group_info.size(); j++) {
                        JSONObject jsonObject = select_group_info.getJSONObject(j);
                        String sku_id = jsonObject.getJSONObject("select_sku").getString("sku_id");
                        Integer num = jsonObject.getJSONObject("select_sku").getInteger("num");
                        JSONObject object = new JSONObject();
                        object.put("product_id", jsonObject.getString("product_id"));
                        object.put("product_num", product_num * num);
                        object.put("sku_id", sku_id);
                        object.put("team_id", team_id);
                        object.put("trade_type", trade_type);
                        Query q = new Query();
                        q.addCriteria(Criteria.where("product_id").is(jsonObject.getString("product_id")));
                        Product productInfo = mongoTemplate.findOne(q, Product.class);
                        if (productInfo.getOn_sale() != 1) {
                            dataResponse.setStatus(Status.FAILED).setMsg("组合商品中\"" + productInfo.getProduct_name() + "\"已下架或未上架！").setId(dataRequest.getId());
                            return dataResponse;
                        }
                        if (this.checkStock(object, productInfo)) {
                            dataResponse.setStatus(Status.FAILED).setMsg("组合商品中\"" + productInfo.getProduct_name() + "\"库存不足，请移除该商品后重新下单！").setId(dataRequest.getId());
                            return dataResponse;
                        }
                    }
                    newArray.add(product);
                }
            }
            array = newArray;


        }


        if (array.size() > 0) {
            basicDBObject.set("productList", array);
        }
        if (data.containsKey("recurrenceList")) {
            this.updateOrderRemind(dataRequest, _id);
        }
        //设置物流信息
        if (data.containsKey("logisticsList")) {
            JSONArray jsonArray = data.getJSONArray("logisticsList");
            JSONArray array3 = new JSONArray();
            for (int i = 0; i < jsonArray.size(); i++) {

                JSONObject object = jsonArray.getJSONObject(i);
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
            basicDBObject.set("logisticsList",array3);

            basicDBObject.set("order_status", "1");
            String logisticsTime = TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);
            basicDBObject.set("logistics_time", logisticsTime);
            JSONArray logistics_info = data.getJSONArray("logisticsList");

            //添加到物流库
            if (null != logistics_info) {
                for (int i = 0; i < logistics_info.size(); i++) {
                    JSONObject object = logistics_info.getJSONObject(i);
                    insertlogisict(object);
                }
            }
        }
        String pay_status = "";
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
                    corp_code = order.getProductList().getJSONObject(0).getString("corp_code");
                    if ("C10041".equals(corp_code)) {//该企业的订单存入缓存做防丢单
                        redisClient.getValueOps().setValueString("Order_"+corp_code+order.getOrder_no(), JSON.toJSONString(order));
                    }
                    basicDBObject.set("pay_date", TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));
                }
            }
            if (data.getJSONObject("pay_info").containsKey("pay_way")) {
                String pay_way = data.getJSONObject("pay_info").getString("pay_way");
                trade_type = pay_way;
                basicDBObject.set("trade_type", pay_way);
            }
        }

        if (!order_no.startsWith("WX") && "1".equals(old_pay_status) && "0".equals(pay_status)) {

            JSONObject da = new JSONObject();
            da.put("message", "修改失败");
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId()).setData(da).setMsg("订单已支付");
        }

        //更新快递信息
        if (data.containsKey("express_info")) {
            JSONObject a = data.getJSONObject("express_info");
            //确定收货地址是否为空，为空则说明家为自取,同时判断收货地址是否不为空
            if (a.containsKey("address")) {
                JSONObject address = a.getJSONObject("address");
                String vip_phone = address.getString("phone");

                if (StringUtils.isNotNull(vip_id) && address.size() > 0) {

                    //如果会员手机号为空，则用收货手机号作为会员手机号
                    Vip vip = mongoTemplate.findOne(Query.query(Criteria.where("vip_id").is(vip_id)), Vip.class);
                    if (vip != null && StringUtils.isNull(vip.getVip_phone())) {
                        log.info("收货地址更新手机号");
                        mongoTemplate.upsert(Query.query(Criteria.where("vip_id").is(vip_id)), Update.update("vip_phone", vip_phone), Vip.class);
                    }
                }

            }
            //如果传入的物流信息不为空时则说明商品非自提
            if(StringUtils.isNotNull(data.get("logisticsList"))){
                a.put("is_self_pick","N");
            }
            basicDBObject.set("express_info", a);
        }

        if ("1".equals(pay_status)) {
            if (!"online".equals(trade_type)) {
                //判断手机号是否为空
                Vip vip = mongoTemplate.findOne(Query.query(Criteria.where("vip_id").is(vip_id)), Vip.class);
                if (null != vip && StringUtils.isNull(vip.getVip_phone())) {
                    return dataResponse.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId()).setMsg("请先维护会员手机号");
                }
            }

            basicDBObject.set("pay_date", TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));
        }
        if (data.containsKey("recurrence")) {
            basicDBObject.set("recurrence", data.getJSONObject("recurrence"));
        }
        basicDBObject.set("modified_date", TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));
        Query query1 = new Query();
        query1.addCriteria(Criteria.where("order_id").is(_id));
        log.info("update>>" + basicDBObject + ">>>>>>>>>query>>>>>>>" + query1);

        //余额支付的校验
        DataRequest bankroll = new DataRequest();
        bankroll.setSign("");
        Update update_bank = basicDBObject;
        Update update_new = basicDBObject;
        if ("bankroll".equals(trade_type)) {
            update_bank.set("order_id", _id);
            bankroll.setData(JSONObject.parseObject(update_bank.toString()));
            DataResponse response = orderAgent.callRest(bankroll, "/bankroll/verifyBankroll");
            if (!"SUCCESS".equals(response.getStatus().toString())) {
                return response;
            }
        }

        WriteResult writeResult;

        log.info("--update_new----"+update_new);
        writeResult = mongoTemplate.upsert(query1, update_new, "def_order");
        if (writeResult.getN() > 0) {

            //异步处理调整库存
            final DataRequest adjuststockRequest = new DataRequest();

            JSONObject datarequest = new JSONObject();

            if (data.containsKey("productList")) {
                datarequest.put("productList", data.getJSONArray("productList"));
            } else {
                datarequest.put("productList", productList);
            }

            datarequest.put("user_id", data.getString("user_id"));
            datarequest.put("order_no",order.getOrder_no());
            datarequest.put("type", "mod");
            datarequest.put("pay_status", pay_status);
            datarequest.put("is_online_pay", order.getIs_online_pay());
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

                //余额支付扣款
                if ("bankroll".equals(trade_type)) {
                    JSONObject jsonObject_bank_consumer = new JSONObject();
                    jsonObject_bank_consumer.put("order_id", _id);
                    bankroll.setData(jsonObject_bank_consumer);
                    DataResponse response = orderAgent.callRest(bankroll, "/bankroll/consume");
                    if (!"SUCCESS".equals(response.getStatus().toString())) {
                        return response;
                    }

                }

                //支付成功后发券
                DataRequest dataRequest1 = new DataRequest();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("order_id",_id);
                dataRequest1.setData(jsonObject);
                log.info("--mod--消费发券----"+ jsonObject);
                DataResponse dataResponse1 = couponService.getData("/coupon/orderPaySuccessSendCoupon",dataRequest1);
                log.info("--mod--消费发返回----"+dataResponse1);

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
                //order_detail
                if (old_pay_status.equals("1")) { //操作过的再次修改订单

                    writeResult = mongoTemplate.updateMulti(query1, basicDBObject, "def_order_detail");
                } else if (old_pay_status.equals("0")) { //初次支付操作

                    BasicDBObject order_query = new BasicDBObject("order_id", order.getOrder_id());
                    BasicDBObject unwind = new BasicDBObject("$unwind","$productList");
                    BasicDBObject match = new BasicDBObject("$match",order_query);
                    AggregationOutput aggregationOutput = mongoTemplate.getCollection("def_order").aggregate(unwind,match);
                    List<DBObject> list = new ArrayList<>();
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
            dataResponse.setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId()).setData(da);
        } else {
            JSONObject da = new JSONObject();
            da.put("message", "修改失败");
            dataResponse.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId()).setData(da).setMsg("修改失败");
        }

        return dataResponse;
    }
}
