package kr.soltadex.weitaokr.service.impl;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import java.util.HashMap;
import java.util.Map;
import kr.soltadex.business.entity.ApplyRefund;
import kr.soltadex.business.entity.Logistics;
import kr.soltadex.business.entity.Order;
import kr.soltadex.business.entity.coupon.Coupon;
import kr.soltadex.business.entity.coupon.CouponType;
import kr.soltadex.common.util.AliCDNUrlAuth;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import kr.soltadex.starter.util.redis.RedisClient;
import kr.soltadex.weitaokr.network.NetWorkCommon;
import kr.soltadex.weitaokr.service.OrderService;
import kr.soltadex.weitaokr.service.common.UserRedisUtils;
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
    UserRedisUtils userRedisUtils;
    @Autowired
    RedisClient redisClient;
    @Autowired
    AliCDNUrlAuth aliCDNUrlAuth;

    /**
     * function:撤销退款申请
     *
     * @param dataRequest 请求体参数
     */
    @Override
    public DataResponse cancelRefund(DataRequest dataRequest) {
        JSONObject object = dataRequest.getData();
        String order_id = object.getString("order_id");
        String user_id = object.getString("user_id");
        //查询def_order表格的记录
        Query query = new Query(Criteria.where("order_id").is(order_id).and("is_active").is("Y"));
        Order order = mongoTemplate.findOne(query, Order.class);
        String is_online_pay = order.getIs_online_pay();
        String trade_type = order.getTrade_type();
        String pay_status = order.getPay_status();
        if ("3".equals(pay_status)) {
            return new DataResponse().setStatus(Status.FAILED).setMsg("撤销失败，已退款");
        } else {
            if ("Y".equals(is_online_pay) || "online".equals(trade_type)) {//线上支付/在线交易
                //修改def_apply_refund的is_active为N
                mongoTemplate.upsert(query, Update.update("is_active", "N"), ApplyRefund.class);
                //修改def_order的refund_good_status为空
                mongoTemplate.upsert(query, Update.update("refund_good_status", ""), Order.class);
                mongoTemplate.upsert(query, Update.update("refund_kind", ""), Order.class);
            } else {//线下支付/到店支付
                //修改def_apply_refund的is_active为N
                mongoTemplate.upsert(query, Update.update("is_active", "N"), ApplyRefund.class);
                //修改def_order的refund_good_status为空
                mongoTemplate.upsert(query, Update.update("refund_good_status", ""), Order.class);
                mongoTemplate.upsert(query, Update.update("refund_kind", ""), Order.class);
                //修改def_order的pay_status为未付款
                mongoTemplate.upsert(query, Update.update("pay_status", "1"), Order.class);
                //修改pay_info里面的pay_status为未支付
                mongoTemplate.upsert(query, Update.update("pay_info.pay_status", "1"), Order.class);
            }
            return new DataResponse().setStatus(Status.SUCCESS).setMsg("撤销成功");
        }
    }


    /**
     * function:查询申请退款信息
     *
     * @param dataRequest 请求体参数
     */
    @Override
    public DataResponse queryApplyRefund(DataRequest dataRequest) {
        JSONObject object = dataRequest.getData();
        String order_id = object.getString("order_id");
        //查询退款信息
        BasicDBObject basicDBObject = new BasicDBObject();
        basicDBObject.put("is_active", "Y");
        basicDBObject.put("order_id", order_id);
        DBObject dbObject = mongoTemplate.getCollection("def_apply_refund").findOne(basicDBObject);
        JSONObject object1 = new JSONObject();
        if (null != dbObject) {
            //查询订单信息
            DBObject dbObject_order = mongoTemplate.getCollection("def_order").findOne(basicDBObject);
            Map map = new HashMap();
            map.putAll(dbObject.toMap());
            map.putAll(dbObject_order.toMap());
            map.remove("_id");
            object1.put("message", map);
        }
        return new DataResponse().setStatus(Status.SUCCESS).setMsg("").setData(object1);
    }

    /**
     * function:保存退货物流信息
     *
     * @param dataRequest 请求体参数
     */
    @Override
    public DataResponse saveRefundLogistics(DataRequest dataRequest) {
        JSONObject object = dataRequest.getData();
        JSONObject logistics_info = object.getJSONObject("logistics_info");
        String order_id = object.getString("order_id");
        //修改退货物流信息
        Query query = new Query();
        query.addCriteria(Criteria.where("order_id").is(order_id));
        if (null != logistics_info) {
            mongoTemplate.upsert(query, Update.update("logistics_info", logistics_info), ApplyRefund.class);//退货物流信息
        }
        return new DataResponse().setStatus(Status.SUCCESS).setMsg("保存成功");
    }

    /**
     * function:第三方商城平台下单
     *
     * @param dataRequest 请求体参数
     */
    @Override
    public DataResponse orderCreate(DataRequest dataRequest) {

        JSONObject data = dataRequest.getData();
        DataResponse dataResponse = new DataResponse();
        try {

            String open_id = data.getString("open_id");
            String app_id = data.getString("app_id");
            String hash = data.getString("hash");

            String team_id = data.getString("team_id");
            String unionid = data.getString("unionid");
            String user_id = data.getString("user_id");

            String COMMENTS = "http://share.shop.example/Index/Html/00000000000000.html";
            if (StringUtils.isNotNull(user_id)) {
                COMMENTS += "|empId=" + user_id;
            }

            if (StringUtils.isNotNull(team_id)) {
                COMMENTS += "|teamId=" + team_id;
            }

            JSONArray orderItems = data.getJSONArray("orderItem");
            String CID = "0";
            JSONArray array = new JSONArray();
            for (int i = 0; i < orderItems.size(); i++) {
                JSONObject object = orderItems.getJSONObject(i);
                object.put("CID", CID);
                object.put("COMMENTS", COMMENTS);
                array.add(object);
            }
            if (StringUtils.isNull(unionid)) {
                String param = redisClient.getValueOps().getValueString("wx_" + app_id + "_" + open_id);
                if (null == param) {
                    return new DataResponse().setStatus(Status.FAILED).setCode("0").setMsg("授权信息失败");
                }
                JSONObject dataParam = JSONObject.parseObject(param);
                unionid = dataParam.getString("unionid");
                String nick_name = dataParam.getString("nickname");
                String head_img = dataParam.getString("headimgurl");
                JSONObject pdate = new JSONObject();
                pdate.put("openid", open_id);
                pdate.put("openId", open_id);
                pdate.put("unionid", unionid);
                pdate.put("headImgUrl", head_img);
                pdate.put("nickName", nick_name);
                pdate.put("hash", hash);
                pdate.put("orderItems", array);
                String result = NetWorkCommon.JnbyOrderCreate(pdate);
                if (null != result) {
                    JSONObject jsonObject = JSONObject.parseObject(result);
                    if (jsonObject.containsKey("ret") && jsonObject.containsKey("errMsg")) {
                        if ("1".equals(jsonObject.getString("ret"))) {
                            String outOrderid = jsonObject.getString("outOrderid");
                            JSONObject object = new JSONObject();
                            String url = "https://mall.shop.example/weixin/" + hash
                                    + "/mall/page/orderConfirm.html?orderid=" + outOrderid + "&empId=" + user_id
                                    + "&channel=wtk";
                            if (StringUtils.isNotNull(team_id)) {
                                url += "&teamId=" + team_id;
                            }
                            object.put("url", url);
                            dataResponse.setData(object).setStatus(Status.SUCCESS).setCode("0");
                            return dataResponse;
                        }
                        dataResponse.setMsg(jsonObject.getString("errMsg")).setStatus(Status.FAILED).setCode("-1");
                        return dataResponse;
                    }
                    dataResponse.setMsg("下单失败").setStatus(Status.FAILED).setCode("-1");
                    return dataResponse;
                }
                dataResponse.setMsg("下单失败").setStatus(Status.FAILED).setCode("-1");
                return dataResponse;
            } else {
                String cardNum = data.getString("cardNum");
                JSONObject pdate = null;
                JSONObject object_jnby = null;
                if (StringUtils.isNull(cardNum)) {
                    //调查询卡号
                    pdate = new JSONObject();
                    object_jnby = new JSONObject();
                    pdate.put("openId", open_id);
                    pdate.put("optType", "1");
                    pdate.put("moblie", "");
                    object_jnby.put("hash", hash);
                    object_jnby.put("apiUrl", "open-api/memberQuery.json");
                    object_jnby.put("apiParam", pdate);
                    try {
                        String string = NetWorkCommon.JnbyDm(object_jnby);
                        if (null != string) {

                            JSONObject jsonObject_ = JSONObject.parseObject(string);

                            if (jsonObject_.containsKey("data") && jsonObject_.containsKey("error")) {
                                JSONObject datas = JSONObject.parseObject(jsonObject_.getString("data"));
                                if (datas.containsKey("memberQuery_response")) {
                                    JSONObject memberQuery_response = datas.getJSONObject("memberQuery_response");

                                    if (null != memberQuery_response && memberQuery_response.containsKey("result")) {
                                        String results = memberQuery_response.getString("result");
                                        if ("1".equals(results)) {
                                            JSONObject memberInfo = memberQuery_response.getJSONObject("memberInfo");
                                            cardNum = memberInfo.getString("cardNo");

                                        }
                                    }
                                }
                            }
                        } else {
                            return dataResponse.setMsg("查询会员失败").setStatus(Status.FAILED).setCode("-1");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return dataResponse.setMsg("查询会员失败").setStatus(Status.FAILED).setCode("-1");
                    }
                }
                //加入购物车
                pdate = new JSONObject();
                pdate.put("memberCardNo", cardNum);
                JSONArray proList = new JSONArray();
                for (int i = 0; i < orderItems.size(); i++) {
                    JSONObject object = orderItems.getJSONObject(i);
                    JSONObject object1 = new JSONObject();
                    object1.put("skuCode", object.getString("BARCODE"));
                    object1.put("num", object.getString("SL"));
                    proList.add(object1);
                }
                pdate.put("proList", proList);

                object_jnby = new JSONObject();

                object_jnby.put("hash", hash);
                object_jnby.put("apiUrl", "open-api/addShoppingCart.json");
                object_jnby.put("apiParam", pdate);
                String result = NetWorkCommon.JnbyDm(object_jnby);
                if (null != result) {
                    JSONObject jsonObject_ = JSONObject.parseObject(result);
                    if (jsonObject_.containsKey("data") && jsonObject_.containsKey("error")) {
                        JSONObject datas = JSONObject.parseObject(jsonObject_.getString("data"));
                        if (datas.containsKey("addShoppingCart_response")) {
                            JSONObject addShoppingCart_response = datas.getJSONObject("addShoppingCart_response");

                            if (null != addShoppingCart_response && addShoppingCart_response.containsKey("result")) {
                                String results = addShoppingCart_response.getString("result");
                                if ("1".equals(results)) {
                                    String outOrderid = addShoppingCart_response.getString("data");
                                    JSONObject object = new JSONObject();
                                    String url = "/pages/mall/mall-shopping-cart-order-ensure/mall-shopping-cart-order-ensure?shoppingCartIds="
                                            + outOrderid;
                                    object.put("url", url);
                                    dataResponse.setData(object).setStatus(Status.SUCCESS).setCode("0");
                                }
                                return dataResponse;
                            }
                        }
                        return dataResponse;
                    }
                    return dataResponse;
                }
                return dataResponse;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataResponse;
    }

    /**
     * 订单详情
     *
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse info(DataRequest dataRequest) {
        String user_id1 = dataRequest.getData().getString("user_id");
        DataResponse dataResponse = new DataResponse();
        JSONObject jsonObject = new JSONObject();
        JSONArray productList = new JSONArray();
        JSONObject data = dataRequest.getData();
        String order_id = data.getString("order_id");
        //查询订单信息
        BasicDBObject basicDBObject = new BasicDBObject();
        basicDBObject.put("order_id", order_id);
        String store_name = "";
        DBCollection collection_u = mongoTemplate.getCollection("def_user");
        DBCollection collection_s = mongoTemplate.getCollection("def_store");
        DBCollection collection = mongoTemplate.getCollection("def_order");
        DBCollection collection_order_param = mongoTemplate.getCollection("def_order_param");
        if (StringUtils.isNotNull(user_id1)) {
            DBObject temp_user = collection_u.findOne(new BasicDBObject("user_id", user_id1));
            if (StringUtils.isNotNull(temp_user)) {
                String store_id = temp_user.get("store_id") != null ? temp_user.get("store_id").toString() : "";
                if (StringUtils.isNotNull(store_id)) {
                    DBObject temp_store = collection_s.findOne(new BasicDBObject("store_id", store_id));
                    if (StringUtils.isNotNull(temp_store)) {
                        store_name = temp_store.get("store_name") != null ? temp_store.get("store_name").toString() : "";
                    }
                }
            }
        }
        DBObject dbObject = collection_order_param.findOne();
//订单超时时间
        int over_time = 12;
        if (null != dbObject && dbObject.containsField("order_overdue_time")) {
            over_time = Integer.parseInt(dbObject.get("order_overdue_time").toString());
        }
        DBObject object = collection.findOne(basicDBObject);
        if (null != object) {
            Map<String, Object> map = object.toMap();
            Object id = map.get("_id");
            String pos_time = map.get("pos_time") != null ? map.get("pos_time").toString() : "";
            //发货时间
            String logistics_time = map.get("logistics_time") != null ? map.get("logistics_time").toString() : "";
            //发货门店
            String deliver_good_store_id = map.get("deliver_goods_store_id") != null ? map.get("deliver_goods_store_id").toString() : "";
            String deliver_good_store_name = map.get("deliver_goods_store_name") != null ? map.get("deliver_goods_store_name").toString() : "";
            map.put("pos_time", pos_time);
            map.put("delivery_time", logistics_time);
            map.put("deliver_good_store_id", deliver_good_store_id);
            map.put("deliver_good_store_name", deliver_good_store_name);

            String currentTimeInString = TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);
            String create_date = StringUtils.valueOf(map.get("created_date"));
            String is_online_pay = StringUtils.valueOf(map.get("is_online_pay"));
            String trade_type = StringUtils.valueOf(map.get("trade_type"));
            String order_vip = StringUtils.valueOf(map.get("order_vip"));
            String user_id = StringUtils.valueOf(map.get("user_id"));

            //优惠券信息
            String coupon_id_array = StringUtils.valueOf(map.get("coupon_id_array"));
            if (StringUtils.isNotNull(coupon_id_array)) {
                JSONArray array = JSONArray.parseArray(coupon_id_array);
                for (int i = 0; i < array.size(); i++) {
                    String coupon_id = array.getString(i);
                    Query query = new Query(Criteria.where("_id").is(new ObjectId(coupon_id)));
                    Coupon coupon = mongoTemplate.findOne(query, Coupon.class);
                    query = new Query(Criteria.where("_id").is(new ObjectId(coupon.getCoupon_type_id())));
                    CouponType couponType = mongoTemplate.findOne(query, CouponType.class);
                    map.put("coupon_info", JSONObject.parseObject(couponType.toString()));
                }
            }


            String pay_status = StringUtils.valueOf(map.get("pay_status"));
            JSONObject pay_info = JSONObject.parseObject(map.get("pay_info").toString());
            if (pay_info.containsKey("pay_way") && "offline".equals(pay_info.getString("pay_way"))) {
                JSONObject user = userRedisUtils.getUser(user_id, false);
                if (user.containsKey("wechat_payment")) {
                    JSONObject wechat_payment = user.getJSONObject("wechat_payment");
                    if (!"".equals(StringUtils.checkString(wechat_payment.getString("qrcode")))) {
                        String qrcode = wechat_payment.getString("qrcode");
                        qrcode = aliCDNUrlAuth.getAuthURLA(qrcode);
                        wechat_payment.put("qrcode", qrcode);
                        map.put("wechat_payment", wechat_payment);
                    }
                }
                if (user.containsKey("alipay_payment")) {
                    JSONObject alipay_payment = user.getJSONObject("alipay_payment");
                    if (!"".equals(StringUtils.checkString(alipay_payment.getString("qrcode")))) {
                        String qrcode = alipay_payment.getString("qrcode");
                        qrcode = aliCDNUrlAuth.getAuthURLA(qrcode);
                        alipay_payment.put("qrcode", qrcode);
                        map.put("alipay_payment", alipay_payment);
                    }

                }
            }
            //添加是否超时标识
            if ("Y".equals(is_online_pay) || "online".equals(trade_type)) {//线上支付/在线交易/在线消费
                //存在截止时间
                if (StringUtils.isNotNull(map.get("expired_time"))) {
                    //判断截止时间是否过期
                    if (String.valueOf(map.get("expired_time")).compareTo(currentTimeInString) > 0) {
                        map.put("is_overtime", "false");
                    } else {
                        map.put("is_overtime", "true");
                    }
                } else {
                    if (TimeUtils.getDistanceTimes(create_date, currentTimeInString) >= over_time) {
                        if (!"1".equals(pay_status)) {//支付状态不为1时视为超时
                            map.put("is_overtime", "true");
                        } else {
                            map.put("is_overtime", "false");
                        }
                    } else {
                        map.put("is_overtime", "false");
                    }
                }
            } else {
                map.put("is_overtime", "false");
            }
            map.put("can_use_coupon", canUseCoupon(map));
            map.put("store_name", store_name);
            JSONArray product = JSONArray.parseArray(map.get("productList").toString());
            try {
                if (null != map.get("logisticsList")) {
                    JSONArray logisticsList = JSONArray.parseArray(map.get("logisticsList").toString());
                    JSONArray jsonObject1 = new JSONArray();
                    if (logisticsList.size() == 1) {
                        JSONObject object1 = logisticsList.getJSONObject(0);
                        if (object1.containsKey("is_one") && "Y".equals(object1.get("is_one"))) {
                            if (!object1.containsKey("product_list")) {
                                object1.put("product_list", product);
                                object1.put("order_id", id.toString());
                                jsonObject1.add(object1);
                                map.put("logisticsList", jsonObject1);
                                Query query1 = new Query();
                                query1.addCriteria(Criteria.where("_id").is(new ObjectId(id.toString())));
                                Update update1 = new Update();
                                update1.set("logisticsList", jsonObject1);
                                mongoTemplate.upsert(query1, update1, Order.class);

                                Query query1_ = new Query();
                                query1_.addCriteria(Criteria.where("order_id").is(id.toString()));
                                Update update1_ = new Update();
                                update1_.set("productList", product);
                                mongoTemplate.upsert(query1_, update1_, Logistics.class);
                            }
                            if (object1.containsKey("product_list")) {
                                try {
                                    if (object1.getJSONArray("product_list").size() == 0) {
                                        object1.put("product_list", product);
                                        object1.put("order_id", id.toString());
                                        jsonObject1.add(object1);
                                        map.put("logisticsList", jsonObject1);
                                        Query query1 = new Query();
                                        query1.addCriteria(Criteria.where("_id").is(new ObjectId(id.toString())));
                                        Update update1 = new Update();
                                        update1.set("logisticsList", jsonObject1);
                                        mongoTemplate.upsert(query1, update1, Order.class);

                                        Query query1_ = new Query();
                                        query1_.addCriteria(Criteria.where("order_id").is(id.toString()));
                                        Update update1_ = new Update();
                                        update1_.set("productList", product);
                                        mongoTemplate.upsert(query1_, update1_, Logistics.class);
                                    }
                                } catch (Exception e) {
                                    object1.put("product_list", product);
                                    object1.put("order_id", id.toString());
                                    jsonObject1.add(object1);
                                    map.put("logisticsList", jsonObject1);
                                    Query query1 = new Query();
                                    query1.addCriteria(Criteria.where("_id").is(new ObjectId(id.toString())));
                                    Update update1 = new Update();
                                    update1.set("logisticsList", jsonObject1);
                                    mongoTemplate.upsert(query1, update1, Order.class);

                                    Query query1_ = new Query();
                                    query1_.addCriteria(Criteria.where("order_id").is(id.toString()));
                                    Update update1_ = new Update();
                                    update1_.set("productList", product);
                                    mongoTemplate.upsert(query1_, update1_, Logistics.class);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                log.error(e, e);
            }
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < product.size(); i++) {
                JSONObject jsonObject1 = product.getJSONObject(i);
                JSONArray objects = jsonObject1.getJSONArray("product_image_url");
                JSONArray array = new JSONArray();
                for (int j = 0; j < objects.size(); j++) {
                    JSONObject jsonObject2 = objects.getJSONObject(j);
                    String image = jsonObject2.getString("image_url");
                    if (!image.startsWith("http")) {
                        String image_url = jsonObject2.getString("image_url");
                        image = aliCDNUrlAuth.getAuthURLA(image_url);
                    }
                    jsonObject2.put("image_url", image);
                    array.add(jsonObject2);
                }
                jsonObject1.put("product_image_url", array);
                jsonArray.add(jsonObject1);
            }
            String order_status = map.get("order_status").toString();
            String type1 = map.get("type").toString();
            map.remove("_id");
            map.put("id", id.toString());
            map.put("order_status", order_status);
            map.put("productList", jsonArray);
            productList.add(map);
        }
        jsonObject.put("message", productList);
        return dataResponse.setStatus(Status.SUCCESS).setData(jsonObject).setCode("0");
    }


}
