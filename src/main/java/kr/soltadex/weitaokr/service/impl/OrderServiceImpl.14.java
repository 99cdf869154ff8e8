package kr.soltadex.weitaokr.service.impl;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.WriteResult;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import kr.soltadex.business.entity.ApplyRefund;
import kr.soltadex.business.entity.Logistics;
import kr.soltadex.business.entity.Order;
import kr.soltadex.business.entity.Vip;
import kr.soltadex.business.entity.coupon.Coupon;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import kr.soltadex.weitaokr.service.OrderService;
import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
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

    @Override
    public DataResponse refuseRefundApply(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String id = data.getString("id");        //售后申请id
        String user_id = data.getString("user_id");
        String refuse_reason = data.getString("reason");

        Query query = new Query().addCriteria(Criteria.where("_id").is(new ObjectId(id)));   //查询售后是否存在以及售后状态
        ApplyRefund refund = (ApplyRefund) mongoTemplate.findOne(query, ApplyRefund.class);

        if (refund == null)
            return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("退款申请不存在");

        if ("N".equals(refund.getIs_active()))
            return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("当前申请已撤销");

        if ("2".equals(refund.getStatus())) {
            return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("当前申请已完成");
        }

        final String refund_user_id = refund.getUser_id();
        final String refund_kind = refund.getRefund_kind();
        String order_id = refund.getOrder_id();

        Query query_o = new Query().addCriteria(Criteria.where("order_id").is(order_id));
        Order order = (Order) mongoTemplate.findOne(query_o, Order.class);
        if (order == null)
            return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("订单不存在");  //查询订单是否存在以及订单状态
        if (!"1".equals(order.getPay_status()))
            return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("订单未支付或已退款");  //查询订单是否存在以及订单状态
        final String order_no = order.getOrder_no();
        Update update = new Update();
        update.set("status", "3");      //改变售后申请的状态为拒绝
        update.set("refuse_reason", refuse_reason);
        update.set("modified_date", TimeUtils.getCurrentTimeInString());
        update.set("refuse_date", TimeUtils.getCurrentTimeInString());
        update.set("modifier_id", user_id);
        mongoTemplate.upsert(query, update, ApplyRefund.class);
        JSONArray productList = refund.getRefund_product();  //商品数据
        for (int i = 0; i < productList.size(); i++) {
            JSONObject object = productList.getJSONObject(i);
            String sku_id = object.getString("sku_id");      //进行数据的组装
            Query queryO = new Query(Criteria.where("order_id").is(order_id));
            queryO.addCriteria(Criteria.where("productList.sku_id").is(sku_id));
            Update updateO = new Update();
            updateO.set("productList.$.refund_good_status", "3");
            mongoTemplate.updateFirst(queryO, updateO, Order.class);
        }

        Runnable sendMessage = new Runnable() {
            @Override
            public void run() {
                String type = "";
                if ("0".equals(refund_kind))
                    type = "1006";
                else
                    type = "1007";
                JSONObject param = new JSONObject();
                param.put("type", type);
                param.put("user_id", refund_user_id);
                JSONObject content = new JSONObject();
                content.put("order_id", order_id);
                content.put("order_no", order_no);
                content.put("short_message", "驳回理由：" + refuse_reason);
                param.put("message_content", content);

            }
        };
        try {
            ScheduledExecutorService executorService =
                    new ScheduledThreadPoolExecutor
                            (1, new BasicThreadFactory.Builder().namingPattern("example-schedule-pool-%d").daemon(true).build());
            executorService.execute(sendMessage);
            executorService.shutdown();
        } catch (Exception e) {
            log.error("set message error:" + e.getLocalizedMessage(), e);
        }

        JSONObject data1 = new JSONObject();
        data1.put("message", "操作成功");

        return new DataResponse().setData(data1).setStatus(Status.SUCCESS).setCode("0");
    }


    @CacheEvict(value = "order", allEntries = true)
    @Override
    public DataResponse modExpress(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String _id = data.getString("id");
        String coupon_id = data.getString("coupon_id");//优惠券id

        Query query_ = new Query();
        query_.addCriteria(Criteria.where("order_id").is(_id));
        Order order = (Order) mongoTemplate.findOne(query_, Order.class);   //订单信息
        if (null == order) {
            JSONObject da = new JSONObject();
            da.put("message", "订单不存在");
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId()).setData(da).setMsg("订单不存在");
        }

        String currentTimeInString = TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);
        String create_date = StringUtils.valueOf(order.getCreated_date());      //订单的创建时间
        String pay_status = order.getPay_status();
        String is_on = order.getIs_online_pay();
        String trade_type = order.getTrade_type();

        if ("Y".equals(is_on) || "online".equals(trade_type)) {

            DBCollection collection_order_param = mongoTemplate.getCollection("def_order_param");
            DBObject dbObject = collection_order_param.findOne();
            int over_time = 12;
            if (null != dbObject && dbObject.containsField("order_overdue_time")) {
                over_time = Integer.parseInt(dbObject.get("order_overdue_time").toString());
            }
            if (TimeUtils.getDistanceTimes(create_date, currentTimeInString) >= over_time && !"1".equals(pay_status))
                return dataResponse.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId()).setMsg("此订单已过期");

        }

        JSONObject order_vip = order.getOrder_vip();
        String vip_id = "";
        if (null != order_vip && order_vip.size() > 0) {
            vip_id = order_vip.getString("vip_id"); //会员id
        }

        BasicDBObject basicDBObject = new BasicDBObject();

        BasicDBObject update = new BasicDBObject();

        String is_self_pick = "Y";

        DataResponse dataResponse1 = new DataResponse();
        if (StringUtils.isNotNull(coupon_id) || StringUtils.isNotNull(data.get("no_use_coupon"))) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("coupon_id", data.getString("coupon_id"));
            jsonObject.put("order_id", _id);
            DataRequest datarequest = new DataRequest();
            datarequest.setData(jsonObject);
            log.info("-----dataResponse1-----" + dataResponse1);
            if (StringUtils.isNotNull(coupon_id)) {
                if (!"SUCCESS".equals(dataResponse1.getStatus().toString())) {
                    return dataResponse1;
                }
            }
        }

        if (data.containsKey("express_info")) {   //物流信息
            if (data.getJSONObject("express_info").containsKey("is_self_pick")) {
                is_self_pick = StringUtils.checkString(data.getJSONObject("express_info").getString("is_self_pick"));
                basicDBObject.put("express_info.is_self_pick", is_self_pick);
            }

            if (data.getJSONObject("express_info").containsKey("address") && "N".equals(is_self_pick) && data.getJSONObject("express_info").getJSONObject("address").size() > 0) {
                basicDBObject.put("express_info.address", data.getJSONObject("express_info").getJSONObject("address"));
                JSONObject a = data.getJSONObject("express_info");    //物流信息
                JSONObject address = a.getJSONObject("address");
                //新地址
                String vip_phone = address.getString("phone");

                if (StringUtils.isNotNull(vip_id) && address.size() > 0) {

                    Vip vip = (Vip) mongoTemplate.findOne(Query.query(Criteria.where("vip_id").is(vip_id)), Vip.class);   //会员信息
                    if (StringUtils.isNull(vip.getVip_phone())) {
                        log.info("收货地址更新手机号" );
                        mongoTemplate.upsert(Query.query(Criteria.where("vip_id").is(vip_id)), Update.update("vip_phone", vip_phone), Vip.class);
                    }

                    boolean address_exist = false;        //数据库比对数据(地址是否存在)
                    JSONArray address_list = vip.getAddress_list();   //地址列表
                    if (null != address_list) {
                        for (int i = 0; i < address_list.size(); i++) {
                            JSONObject address_obj = address_list.getJSONObject(i);
                            if (address_obj.getString("province_name").equals(address.getString("province_name")) && address_obj.getString("city_name").equals(address.getString("city_name")) && address_obj.getString("country_name").equals(address.getString("country_name")) && address_obj.getString("address").equals(address.getString("address")) &&      //传输过来的地址
                                    address_obj.getString("name").equals(address.getString("name")) && address_obj.getString("phone").equals(address.getString("phone"))) {
                                address_exist = true;
                            }
                        }
                    }
                    if (!address_exist) { //新地址
                        address.put("is_default", "N");
                        BasicDBObject update_ = new BasicDBObject();//address_list
                        BasicDBObject query_vip = new BasicDBObject();
                        query_vip.put("vip_id", vip_id);
                        BasicDBObject basicDBObject_ = new BasicDBObject();
                        basicDBObject_.put("address_list", address);
                        update_.put("$addToSet", basicDBObject_);
                        mongoTemplate.getCollection("def_vip").update(query_vip, update_);
                    }

                }
            }
        }

        if (data.containsKey("order_vip")) {//会员信息

            basicDBObject.put("order_vip", data.getJSONObject("order_vip"));
        }

        if (data.containsKey("order_remark")) {//订单备注

            basicDBObject.put("order_remark", data.getString("order_remark"));
        }


        basicDBObject.put("modified_date", TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));

        update.put("$set", basicDBObject);
        BasicDBObject query = new BasicDBObject();
        query.put("_id", new ObjectId(_id));

        log.info("update>>" + update + ">>>>>>>>>query>>>>>>>" + query);

        WriteResult writeResult = mongoTemplate.getCollection("def_order").updateMulti(query, update);

        if (writeResult.getN() > 0) {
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


    @CacheEvict(value = "order", allEntries = true)
    @Override
    public DataResponse del(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");  //用户id
        String id = data.getString("id");   //订单id

        DBCollection collection = mongoTemplate.getCollection("def_order");
        BasicDBObject basicDB = new BasicDBObject();
        BasicDBList basicDBList1 = new BasicDBList();
        if (StringUtils.isNotNull(user_id)) {
            basicDBList1.add(new BasicDBObject("user_id", user_id));
        }
        basicDBList1.add(new BasicDBObject("_id", new ObjectId(id)));
        basicDB.put("$and", basicDBList1);
        DBObject dbObject = collection.findOne(basicDB);

        if (null != dbObject && "0".equals(dbObject.get("pay_status").toString())) {  //未支付

            BasicDBObject update = new BasicDBObject();
            BasicDBObject basicDBObject = new BasicDBObject();
            basicDBObject.put("is_active", "N");
            update.put("$set", basicDBObject);

            WriteResult writeResult = collection.update(basicDB, update);
            //订单详情
            mongoTemplate.getCollection("def_order_detail").updateMulti(basicDB, update);

            if (writeResult.getN() > 0) {

                Query query = new Query();
                query.addCriteria(Criteria.where("order_id").is(id));
                Order order = (Order) mongoTemplate.findOne(query, Order.class);
                String pay_status = order.getPay_status();
                JSONArray product_list = order.getProductList();
                DataRequest dataRequestadjust = new DataRequest();      //修改库存
                JSONObject jsonObjectadjust = new JSONObject();
                jsonObjectadjust.put("order_no", order.getOrder_no());
                jsonObjectadjust.put("pay_status", order.getPay_status());
                jsonObjectadjust.put("productList", product_list);
                jsonObjectadjust.put("user_id", user_id);
                if (StringUtils.isNull(order.getTrade_type())) {
                    jsonObjectadjust.put("trade_type", order.getTrade_type());
                } else {
                    jsonObjectadjust.put("is_online_pay", order.getIs_online_pay());
                }
                jsonObjectadjust.put("type", "del");
                dataRequestadjust.setData(jsonObjectadjust);
                this.adjustStock(dataRequestadjust);
                if ("0".equals(pay_status) && StringUtils.isNotNull(order.getCoupon_id_array())) {

                    JSONArray array = order.getCoupon_id_array();
                    for (int i = 0; i < array.size(); i++) {
                        String coupon_id = array.getString(i);
                        Query query_coupon = new Query();
                        query_coupon.addCriteria(Criteria.where("_id").is(new ObjectId(coupon_id)));
                        Update update1 = new Update();
                        update1.set("status", "0");
                        mongoTemplate.updateMulti(query_coupon, update1, Coupon.class);
                    }

                    BasicDBObject update_ = new BasicDBObject();

                    BasicDBObject basicDBObject_ = new BasicDBObject();
                    basicDBObject_.put("coupon_id_array", null);

                    update_.put("$set", basicDBObject_);

                    collection.update(basicDB,update_);
                }

                //删除 def_logistics表中记录
                mongoTemplate.remove(query, Logistics.class);

                JSONObject da = new JSONObject();
                da.put("message", "删除成功");
                dataResponse.setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId()).setData(da);
            } else {
                JSONObject da = new JSONObject();
                da.put("message", "删除失败");
                dataResponse.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId()).setData(da).setMsg("修改失败");
            }

        } else {
            JSONObject da = new JSONObject();
            da.put("message", "删除失败");
            dataResponse.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId()).setData(da).setMsg("订单已支付或退款");
        }


        return dataResponse;
    }

    @Override
    public DataResponse query(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id"); //用户id
        String id = data.getString("id");       //订单id

        DBCollection collection = mongoTemplate.getCollection("def_order");
        BasicDBObject basicDB = new BasicDBObject();
        BasicDBList basicDBList1 = new BasicDBList();
        basicDBList1.add(new BasicDBObject("user_id", user_id));
        basicDBList1.add(new BasicDBObject("_id", new ObjectId(id)));
        basicDB.put("$and", basicDBList1);

        DBCursor dbCur = collection.find(basicDB);
        JSONObject jsonObject = new JSONObject();
        JSONArray array = new JSONArray();
        while (dbCur.hasNext()) {
            DBObject object = dbCur.next();
            Map<String, String> map = object.toMap();
            map.put("id", id.toString());
            String user_id_ = map.get("user_id");
            if (!user_id.equals(user_id_)) {
                map.put("can_edit", "false");
                map.put("can_remove", "false");
            } else {
                map.put("can_edit", "true");
                map.put("can_remove", "true");
            }

            array.add(map);
        }
        jsonObject.put("message", array);
        return dataResponse.setStatus(Status.SUCCESS).setData(jsonObject);
    }


}
