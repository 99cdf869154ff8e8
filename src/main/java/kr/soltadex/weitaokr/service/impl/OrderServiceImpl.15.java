package kr.soltadex.weitaokr.service.impl;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import kr.soltadex.business.common.feignclient.CouponService;
import kr.soltadex.business.entity.Logistics;
import kr.soltadex.business.entity.Order;
import kr.soltadex.business.entity.Store;
import kr.soltadex.business.entity.User;
import kr.soltadex.business.entity.Vip;
import kr.soltadex.business.entity.product.Sku;
import kr.soltadex.common.util.AliCDNUrlAuth;
import kr.soltadex.common.util.NumberUtil;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import kr.soltadex.starter.util.redis.RedisClient;
import kr.soltadex.weitaokr.service.OrderService;
import kr.soltadex.weitaokr.service.common.UserRedisUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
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

    @Value("${order_url}")
    private String order_url;

    @Autowired
    CouponService couponService;

    @Override
    public DataResponse queryList(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        String query_type = data.getString("query_type");
        String vip_id = data.getString("vip_id");
        int page_num = data.getIntValue("page_num");
        int page_size = data.getIntValue("page_size");
//        初始化集合
        DBCollection collection = mongoTemplate.getCollection("def_order");
        BasicDBObject basicDB = new BasicDBObject();
        BasicDBList basicDBList1 = new BasicDBList();
        DBCollection collection_order_param = mongoTemplate.getCollection("def_order_param");
        DBObject dbObject = collection_order_param.findOne();
        int over_time = 12;
        if(null!=dbObject&&dbObject.containsField("order_overdue_time")){
            over_time = Integer.parseInt(dbObject.get("order_overdue_time").toString());
        }

        String _id = data.getString("id");//订单号查询
        if (org.apache.commons.lang.StringUtils.isNotBlank(_id)) {
            if (_id.startsWith("WX")) {
                basicDBList1.add(new BasicDBObject( "order_no", _id));
            } else {
                basicDBList1.add(new BasicDBObject( "_id", new ObjectId(_id)));
            }
        } else {
            if (StringUtils.isNotNull(user_id)) {
                BasicDBList basicDBListOr = new BasicDBList();
                basicDBListOr.add(new BasicDBObject("user_id", user_id));
                basicDBList1.add(new BasicDBObject( "$or", basicDBListOr ));
            }
            basicDBList1.add(new BasicDBObject( "is_active", "Y"));
        }
        if (StringUtils.isNull(_id)){
            basicDBList1.add(new BasicDBObject("order_pay_status", new BasicDBObject("$ne", "0")));
        }

        if (StringUtils.isNotNull(vip_id)) {
            String[] vip_ids = vip_id.split(",");
            basicDBList1.add(new BasicDBObject("order_vip.vip_id", new BasicDBObject( "$in", vip_ids)));
        }
        if (StringUtils.isNotNull(query_type)) {
            if ("0".equals(query_type)) {//待配货
                basicDBList1.add(new BasicDBObject( "order_status", query_type));
                basicDBList1.add(new BasicDBObject( "pay_status", "1"));
                basicDBList1.add(new BasicDBObject( "productList.refund_good_status", new BasicDBObject("$in", new String[]{"3",null})));
                basicDBList1.add(new BasicDBObject( "out_refund_no", new BasicDBObject( "$eq", null)));
            } else if ("-1".equals(query_type)) {
                basicDBList1.add(new BasicDBObject( "pay_status", "0"));
            } else if ("1".equals(query_type)) {
                BasicDBList basicDBListOr = new BasicDBList();
                basicDBList1.add(new BasicDBObject( "order_status", "1"));
                basicDBList1.add(new BasicDBObject( "pay_status", new BasicDBObject( "$ne", "3")));
            } else if ("3".equals(query_type)) {
                BasicDBList basicDBListOr = new BasicDBList();
                basicDBListOr.add(new BasicDBObject( "pay_status", "3"));//refunded
                String[] status = {"0", "1", "2"};
                basicDBListOr.add(new BasicDBObject( "productList.refund_good_status", new BasicDBObject( "$in", status)));
                basicDBList1.add(new BasicDBObject( "$or", basicDBListOr));
            } else if ("2".equals(query_type)) {
                Vip vip = mongoTemplate.findOne(Query.query(Criteria.where("vip_id").is(vip_id)), Vip.class);
                String vip_phone = vip.getVip_phone();
                JSONObject object = new JSONObject();
                object.put("phone", vip_phone);
                DataRequest dataRequest1 = new DataRequest();
                dataRequest1.setData(object);
            } else {
                basicDBList1.add(new BasicDBObject("order_status", query_type));
                basicDBList1.add(new BasicDBObject("pay_status", new BasicDBObject("$ne", "3")));
            }
        }
        basicDB.put( "$and", basicDBList1);
        log.info(basicDB);
        DBCursor dbCur = collection.find(basicDB).skip(page_num * page_size).limit(page_size).sort(new BasicDBObject("order_time",-1));
        JSONObject jsonObject = new JSONObject();
        JSONArray productList = new JSONArray();
        DBCollection collection_s = mongoTemplate.getCollection("def_store");
        DBCollection collection_e = mongoTemplate.getCollection("def_express");
        while (dbCur.hasNext()) {
            DBObject object = dbCur.next();
            Map<String, Object> map = object.toMap();//订单

            Object id = map.get("_id");
            if (StringUtils.isNotNull(map.get("erp_deliver_store_name"))) {
                map.put("deliver_goods_store_name", map.get("erp_deliver_store_name"));
            }
            JSONArray products = JSONArray.parseArray(map.get("productList").toString());

            try {
                if (null != map.get("logisticsList")) {
                    JSONArray result_array = new JSONArray();
                    JSONArray logisticsList = JSONArray.parseArray(map.get("logisticsList").toString());
                    for (int i = 0; i < logisticsList.size(); i++) {
                        JSONObject temp_object = (JSONObject) logisticsList.getJSONObject(i);
                        String store_code = temp_object.getString("logistics_store");
                        /**
                         * 查询对应的门店
                         * */
                        String store_name = "";
                        String address = "";
                        if (StringUtils.isNotNull(store_code)) {
                            DBObject object_store = collection_s.findOne(new BasicDBObject("store_code", store_code));
                            if (StringUtils.isNotNull(object_store)) {
                                store_name = object_store.get("store_name") != null ? object_store.get("store_name").toString() : "";
                                address = object_store.get("address") != null ? object_store.get("address").toString() : "";
                            }
                        }
                        temp_object.put("store_name", store_name);
                        temp_object.put("address", address);
                        result_array.add(temp_object);
                    }
                    map.put("logisticsList", result_array);
                    //单配送或取货
                    JSONArray jsonObject1 = new JSONArray();
                    if (logisticsList.size() == 1) {
                        JSONObject object1 = logisticsList.getJSONObject(0);
                        if(object1.containsKey("is_one")&& "Y".equals(object1.get("is_one"))){
                            if (!object1.containsKey("product_list")) {
                                object1.put("product_list",products);
                                object1.put("order_id",id.toString());
                                jsonObject1.add(object1);
                                map.put("logisticsList", jsonObject1);
                                Query query1 = new Query();
                                query1.addCriteria(Criteria.where("_id").is(new ObjectId(id.toString())));
                                Update update1 = new Update();
                                update1.set("logisticsList",jsonObject1);
                                mongoTemplate.upsert(query1,update1, Order.class);

                                Query query1_ = new Query();
                                query1_.addCriteria(Criteria.where("order_id").is(id.toString()));
                                Update update1_ = new Update();
                                update1_.set("productList",products);
                                mongoTemplate.upsert(query1_,update1_, Logistics.class);

                            }

                            if(object1.containsKey("product_list")){
                                try {
                                    if(object1.getJSONArray("product_list").size()==0){
                                        object1.put("product_list",products);
                                        object1.put("order_id",id.toString());
                                        jsonObject1.add(object1);
                                        map.put("logisticsList", jsonObject1);
                                        Query query1 = new Query();
                                        query1.addCriteria(Criteria.where("_id").is(new ObjectId(id.toString())));
                                        Update update1 = new Update();
                                        update1.set("logisticsList",jsonObject1);
                                        mongoTemplate.upsert(query1,update1, Order.class);

                                        Query query1_ = new Query();
                                        query1_.addCriteria(Criteria.where("order_id").is(id.toString()));
                                        Update update1_ = new Update();
                                        update1_.set("productList",products);
                                        mongoTemplate.upsert(query1_,update1_, Logistics.class);
                                    }
                                }catch (Exception e){
                                    object1.put("product_list",products);
                                    object1.put("order_id",id.toString());
                                    jsonObject1.add(object1);
                                    map.put("logisticsList", jsonObject1);
                                    Query query1 = new Query();
                                    query1.addCriteria(Criteria.where("_id").is(new ObjectId(id.toString())));
                                    Update update1 = new Update();
                                    update1.set("logisticsList",jsonObject1);
                                    mongoTemplate.upsert(query1,update1, Order.class);

                                    Query query1_ = new Query();
                                    query1_.addCriteria(Criteria.where("order_id").is(id.toString()));
                                    Update update1_ = new Update();
                                    update1_.set("productList",products);
                                    mongoTemplate.upsert(query1_,update1_, Logistics.class);

                                }

                            }


                        }
                    }
                }

                String refund_good_status = "";
                String refund_kind = "";
                for (int i = 0; i < products.size(); i++) {
                    JSONObject product_obj = products.getJSONObject(i);
                    String sku_id = product_obj.getString("sku_id");

                    //申请退款的商品标识和已申请退款的标识
                    if(StringUtils.isNotNull(product_obj.get("refund_kind"))){
                        refund_kind = product_obj.getString("refund_kind");
                    }
                    if(StringUtils.isNotNull(product_obj.get("refund_good_status"))){
                        refund_good_status = product_obj.getString("refund_good_status");
                    }
                    if (StringUtils.isNotNull(sku_id)) {
                        Sku sku = getItemsBysku(sku_id);

                        if(null!=sku){
                            product_obj.put("sku",JSONObject.parse(sku.toString()));
                        }
                    }

                    //商品图片url
                    JSONArray product_image_url = product_obj.getJSONArray("product_image_url");
                    JSONArray img = new JSONArray();
                    if(null!=product_image_url){
                        for(int j=0;j<product_image_url.size();j++){
                            String url = product_image_url.getJSONObject(j).getString("image_url");
                            JSONObject object1 = new JSONObject();
                            object1.put("image_url", aliCDNUrlAuth.getAuthURLA(url));
                            img.add(object1);
                        }
                    }
                    product_obj.put("product_image_url", img);
                    product_obj.put("product_image_url_old",product_image_url);
                }
                map.put("productList", products);
                map.put("refund_kind", refund_kind);
                map.put("refund_good_status", refund_good_status);
            } catch (Exception e) {
                log.info(e,e);
            }
            String currentTimeInString = TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);
            //订单是否超时
            String create_date = StringUtils.valueOf(map.get("created_date"));

            String pay_status = map.get("pay_status").toString();

            if (StringUtils.isNotNull(map.get("expired_time"))) {
                if (String.valueOf(map.get("expired_time")).compareTo(currentTimeInString) > 0) {
                    map.put("is_overtime", "false");
                    map.put("over_time",String.valueOf(map.get("expired_time")));
                } else {
                    map.put("is_overtime", "true");
                }
            } else {
                if (TimeUtils.getDistanceTimes(create_date,currentTimeInString) >= over_time) {

                    if (!"1".equals(pay_status)) {
                        map.put("is_overtime", "true");
                    } else {
                        map.put("is_overtime", "false");
                        map.put("over_time", over_time);
                    }

                }else{
                    map.put("is_overtime", "false");
                }

            }
            //订单id

            map.put("id", id.toString());
            map.remove("_id");


            String order_url = map.get("order_url")!=null?map.get("order_url").toString():"";


            if (StringUtils.isNotNull(_id)) {
                //从redis里查询订单对应的那些优惠劵
                try {
                    String redisKey = "orderCouponInfo_" + _id;
                    JSONObject orderInfo = null;

                    data.put("order_id", _id);
                    dataRequest.setData(data);
                    if (redisClient.exists(redisKey)) {
                        //从redis里取出优惠劵id列表
                         orderInfo = (JSONObject) redisClient.getValueOps().getValueObject(redisKey);
                        //先验证优惠券是否可用
                           dataResponse = couponService.getData("/coupon/checkOrderCoupons", dataRequest);
                        if(!dataResponse.getCode().equals("0")&& "false".equals(map.get("is_overtime"))){
                            orderInfo = getOrderInfo(_id);
                        }
                        if (orderInfo.containsKey("coupon_id_array")) {
                            JSONArray coupon_id_array = orderInfo.getJSONArray("coupon_id_array");

                            if (null != coupon_id_array) {
                                map.put("coupon_id_array", coupon_id_array);
                            }

                        }
                        if (orderInfo != null&&!orderInfo.isEmpty()) {
                            map.put("order_amount_pay", orderInfo.getDouble("order_amount_pay"));
                            if (orderInfo.containsKey("discount_amount"))
                                map.put("discount_amount", orderInfo.getDouble("discount_amount"));
                        }
                    }

                    else {
                        if ("false".equals(map.get("is_overtime"))) {
                            orderInfo = getOrderInfo(_id);

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String user_name = "";
                String user_store_id = "";
                String head_img = "";
                if (StringUtils.isNotNull(map.get("user_id"))) {
                    String order_user_id = map.get("user_id").toString();
                    JSONObject user = userRedisUtils.getUser(order_user_id, false);//redis
                    if (user != null) {
                        user_name = user.getString("user_name");
                        user_store_id = user.getString("store_id");
                        head_img = user.getString("head_img");
                        if (StringUtils.isNotNull(head_img) && !head_img.startsWith("http")){
                            if(head_img.startsWith("/")){
                                head_img = URLEncoder.encode(head_img.substring(1, head_img.length()));
                                head_img = aliCDNUrlAuth.getAuthURLA("https://images.example/"+head_img);
                            }else {
                                head_img = URLEncoder.encode(head_img);
                                head_img = aliCDNUrlAuth.getAuthURLA("https://images.example/"+head_img);
                            }
                        }
                    }
                }
                if (StringUtils.isNotNull(object.get("store_code"))) {
                    String store_code = String.valueOf(object.get("store_code"));
                    Store store = mongoTemplate.findOne(Query.query(Criteria.where("store_code").is(store_code)), Store.class);
                    if (null != store) {
                        map.put("store_name", store.getStore_name());
                    } else {
                        map.put("store_name", store_code);
                    }
                }
                if (StringUtils.isNotNull(object.get("logistics_user"))) {
                    String logistics_user = String.valueOf(object.get("logistics_user"));
                    User user = mongoTemplate.findOne(Query.query(Criteria.where("user_code").is(logistics_user)), User.class);

                    if (null != user) {
                        map.put("logistics_user_name", user.getUser_name());
                    } else {
                        map.put("logistics_user_name", logistics_user);
                    }
                }
                if (StringUtils.isNotNull(object.get("exclusive_user"))) {
                    String exclusive_user = String.valueOf(object.get("exclusive_user"));
                    User user = mongoTemplate.findOne(Query.query(Criteria.where("user_id").is(exclusive_user)), User.class);
                    if (null != user) {
                        map.put("exclusive_user_name", user.getUser_name());
                        Query exclusive_user_store_query = new Query(Criteria.where("store_id").is(user.getStore_id())).addCriteria(Criteria.where("is_active").is("Y"));
                        Store exclusive_user_store = mongoTemplate.findOne(exclusive_user_store_query, Store.class);
                        if (exclusive_user_store != null) {
                            map.put("exclusive_user_store_name", exclusive_user_store.getStore_name());
                        }
                    } else {
                        Query exclusive_user_query = new Query(Criteria.where("user_id").is(exclusive_user)).addCriteria(Criteria.where("is_active").is("Y"));
                        User exclusive_user1 = mongoTemplate.findOne(exclusive_user_query, User.class);
                        if (exclusive_user1 != null) {
                            map.put("exclusive_user_name", exclusive_user1.getUser_name());
                            Query exclusive_user_store_query = new Query(Criteria.where("store_id").is(exclusive_user1.getStore_id())).addCriteria(Criteria.where("is_active").is("Y"));
                            Store exclusive_user_store = mongoTemplate.findOne(exclusive_user_store_query, Store.class);
                            if (exclusive_user_store != null) {
                                map.put("exclusive_user_store_name", exclusive_user_store.getStore_name());
                            }
                        }
                    }

                }
                map.put("user_name", user_name);
                Query user_store_query = new Query(Criteria.where("store_id").is(user_store_id)).addCriteria(Criteria.where("is_active").is("Y"));
                Store user_store = mongoTemplate.findOne(user_store_query, Store.class);
                if (user_store != null) {
                    map.put("user_store_name", user_store.getStore_name());
                }
                map.put("head_img", head_img);
                String corp_name = "";
                if (StringUtils.isNotNull(map.get("corp_code"))) {
                    String corp_code = map.get("corp_code").toString();
                    DBObject object1 = mongoTemplate.getCollection("def_corp").findOne(new BasicDBObject("corp_code", corp_code));
                    if (object1 != null && StringUtils.isNotNull(object1.get("corp_name")))
                        corp_name = object1.get("corp_name").toString();
                }
                map.put("corp_name", corp_name);

                //计算可用优惠券
                map.put("can_use_coupon", canUseCoupon(map));
                if (StringUtils.isNotNull(map.get("express_info"))) {
                    JSONObject expressInfo = JSONObject.parseObject(map.get("express_info").toString());
                    if (StringUtils.isNotNull(expressInfo.get("store_id"))) {
                        String storeId = expressInfo.getString("store_id");
                        BasicDBObject queryS = new BasicDBObject("store_id", storeId);
                        DBObject store = mongoTemplate.getCollection("def_store").findOne(queryS);
                        if (store != null) {
                            for (String key : store.keySet()) {
                                if (!"_id".equals(key)) {
                                    if ("address".equals(key)) {
                                        expressInfo.put("store_address", store.get(key));
                                    } else
                                        expressInfo.put(key, store.get(key));
                                }
                            }

                        }
                        map.put("express_info", expressInfo);
                    }
                }

                products = JSONArray.parseArray(map.get("productList").toString());
                for (int i = 0; i < products.size(); i++) {
                    JSONObject product_obj = products.getJSONObject(i);
                    String sku_id = product_obj.getString("sku_id");
                    //商品图片url
                    JSONArray product_image_url = product_obj.getJSONArray("product_image_url");
                    JSONArray img = new JSONArray();
                    if(null!=product_image_url){
                        for(int j=0;j<product_image_url.size();j++){
                            String url = product_image_url.getJSONObject(j).getString("image_url");
                            JSONObject object1 = new JSONObject();

                            if(StringUtils.isNotNull(url)){
                                object1.put("image_url", aliCDNUrlAuth.getAuthURLA(url));
                                img.add(object1);
                            }
                        }
                    }

                    if (StringUtils.isNotNull(sku_id)) {
                        Sku sku = getItemsBysku(sku_id);

                        if(null!=sku){
                            product_obj.put("sku",JSONObject.parse(sku.toString()));
                        }
                    }
                    product_obj.put("product_image_url", img);
                    product_obj.put("product_image_url_old",product_image_url);
                    if(StringUtils.isNotNull(product_obj.get("refund_id"))){
                        String refund_id = product_obj.getString("refund_id");

                        DBObject applyRefund = mongoTemplate.getCollection("def_apply_refund").findOne(new BasicDBObject("_id", new ObjectId(refund_id)));
                        if(applyRefund!=null){
                            product_obj.put("refund",applyRefund);
                        }
                    }
                }
                map.put("productList", products);
            }
            map.put("order_url", order_url);

            if (StringUtils.isNotNull(map.get("user_id"))) {
                String user_id_ = map.get("user_id").toString();
                if (StringUtils.isNotNull(user_id)) {
                    if (!user_id.equals(user_id_)) {
                        map.put("can_edit", "false");
                        map.put("can_remove", "false");
                    } else {
                        map.put("can_edit", "true");
                        map.put("can_remove", "true");
                    }
                }
            }
            map.put("order_amount_pay",NumberUtil.round(map.get("order_amount_pay"), 2));

            List<Integer> timeList = new ArrayList<>();
            for (int i = 0; i < products.size(); i++) {
                JSONObject pObj = products.getJSONObject(i);
                String product_id = pObj.getString("product_id");
                String sku_id = pObj.getString("sku_id");
                DBObject activityObj = mongoTemplate.getCollection("def_seckill_activity").
                        findOne(new BasicDBObject().
                                append("status", "1").
                                append("is_active", "Y").
                                append("product_id", product_id));
                if (activityObj != null) {
                    DBObject skuObj = mongoTemplate.getCollection("rel_seckill_activity").
                            findOne(new BasicDBObject("activity_id", activityObj.get("_id")).
                                    append("product_id", product_id).append("sku_id", sku_id));
                    if (skuObj != null) {
                        timeList.add(Integer.parseInt(activityObj.get("cancleOrderTime").toString()));
                    }
                }
            }
            Integer cancleOrderTime = null;
            if (timeList.size() > 0) {
                Collections.sort(timeList);
                cancleOrderTime = timeList.get(0);
            } else {
                DBCursor dbCursor = mongoTemplate.getCollection("def_order_param").find();
                while (dbCursor.hasNext()) {
                    DBObject obj = dbCursor.next();
                    cancleOrderTime = obj.get("order_overdue_time") == null ? 60 : Integer.parseInt(obj.get("order_overdue_time").toString()) * 60;
                }
            }
            map.put("cancle_order_time", cancleOrderTime);
            productList.add(map);
        }
        jsonObject.put("message", productList);
        JSONArray storeArray = new JSONArray();
        storeArray.add("5ee33aa484dbbd00018edc04");
        storeArray.add("5f6dba3c7c983c0001253f0e");
        DBCursor users = mongoTemplate.getCollection("def_user").find(new BasicDBObject("store_id",new BasicDBObject("$in",storeArray)));
        List<String> userIds = new ArrayList<>();
        while(users.hasNext()){
            userIds.add(users.next().get("_id").toString());
        }
        if(userIds.contains(user_id)){
            jsonObject.put("message", new JSONArray());
        }
        return dataResponse.setStatus(Status.SUCCESS).setData(jsonObject).setCode("0");
    }

}
