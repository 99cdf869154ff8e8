package kr.soltadex.weitaokr.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.WriteResult;
import kr.soltadex.business.common.agent.WingMixAgent;
import kr.soltadex.business.entity.ApplyRefund;
import kr.soltadex.business.entity.Corp;
import kr.soltadex.business.entity.Logistics;
import kr.soltadex.business.entity.Order;
import kr.soltadex.business.entity.Store;
import kr.soltadex.business.entity.User;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import kr.soltadex.weitaokr.service.OrderService;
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

    @Autowired
    WingMixAgent wingMixAgent;

    @Override
    @CacheEvict(value = "order", allEntries = true)
    public DataResponse receiveOrder(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String id = data.getString("id");
        String order_id = data.getString("order_id");
        if(StringUtils.isNotNull(id)){
            order_id = id;
        }
        Query query_ = new Query();
        query_.addCriteria(Criteria.where("order_id").is(order_id));
        Order order = mongoTemplate.findOne(query_,Order.class);
        if(null == order){
            JSONObject da = new JSONObject();
            da.put("message","订单不存在");
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId())
                    .setData(da)
                    .setMsg("订单不存在");
        }
        TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);
        StringUtils.valueOf(order.getCreated_date());
        String pay_status = order.getPay_status();
        if(!"1".equals(pay_status)){
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId())
                    .setMsg("订单未付款");
        }
        JSONArray productList = order.getProductList();
        JSONArray productListNew = new JSONArray();

        for (int i = 0; i < productList.size(); i++) {
            JSONObject product = productList.getJSONObject(i);
            if(StringUtils.isNotNull(product.getString("refund_good_status"))){//订单内商品是否申请退货
                String refund_good_status = product.getString("refund_good_status");
                String refund_id = product.getString("refund_id");
                if(StringUtils.isNotNull(refund_id) && !"0".equals(product.getString("left_amount"))){
                    //修改售后单状态(作废)
                    Query query1 = new Query(Criteria.where("_id").is(new ObjectId(refund_id)));
                    Update  refundUpdate = new Update ();
                    refundUpdate.set("is_active", "N");
                    mongoTemplate.updateFirst(query1, refundUpdate,"def_apply_refund");
                }
                if("0".equals(refund_good_status) || "1".equals(refund_good_status) || "3".equals(refund_good_status)){
                    product.remove("refund_good_status");
                    product.remove("refund_id");
                    BasicDBObject queryApply = new BasicDBObject();
                    queryApply.put("_id", new ObjectId(refund_id));
                    new BasicDBObject();
                }

            }
            productListNew.add(product);
        }

        BasicDBObject basicDBObject = new BasicDBObject();
        BasicDBObject update = new BasicDBObject();
        basicDBObject.put("order_status","2");
        basicDBObject.put("productList",productListNew);
        basicDBObject.put("received_date",TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));
        update.put("$set", basicDBObject);
        BasicDBObject query1 = new BasicDBObject();
        query1.put("order_id", order_id);
        log.info("update>>"+update +">>>>>>>>>query>>>>>>>"+query1);
        WriteResult writeResult = mongoTemplate.getCollection("def_order").updateMulti(query1,update);
        if(writeResult.getN() > 0){
            JSONObject da = new JSONObject();
            da.put("message","修改成功");
            dataResponse.setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId())
                    .setData(da);
        }else {
            JSONObject da = new JSONObject();
            da.put("message","修改失败");
            dataResponse.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId())
                    .setData(da)
                    .setMsg("修改失败");
        }
        return dataResponse;
    }

    @Override
    public DataResponse modExpressV2(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String _id = data.getString("id");

        Query query_ = new Query();
        query_.addCriteria(Criteria.where("order_id").is(_id));
        Order order = mongoTemplate.findOne(query_,Order.class);
        if(null == order){
            JSONObject da = new JSONObject();
            da.put("message","订单不存在");
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId())
                    .setData(da)
                    .setMsg("订单不存在");
        }
        String pay_status = order.getPay_status();
        String order_status = order.getOrder_status();
        if (!"1".equals(pay_status)) {
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId())
                    .setMsg("不满足修改条件");
        }
        if (!"0".equals(order_status)) {
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId())
                    .setMsg("不满足修改条件");
        }
        BasicDBObject basicDBObject = new BasicDBObject();
        BasicDBObject update = new BasicDBObject();
        if (data.containsKey("express_info")) {

            basicDBObject.put("express_info", data.getJSONObject("express_info"));
        }
        basicDBObject.put("modified_date",TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));
        update.put("$set", basicDBObject);
        BasicDBObject query1 = new BasicDBObject();
        query1.put("_id", new ObjectId(_id));
        log.info("update>>" + update + ">>>>>>>>>query>>>>>>>" + query1);
        WriteResult writeResult = mongoTemplate.getCollection("def_order").updateMulti(query1, update);
        if (writeResult.getN() > 0) {
            //查询corp_code
            Corp corp = mongoTemplate.findOne(new Query().addCriteria(new Criteria("corp_code").is(order.getProductList().getJSONObject(0).getString("corp_code"))), Corp.class);
            //订单修改同步小程序
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("order_id", _id);
            jsonObject.put("seller_remark", data.getString("seller_remark"));
            jsonObject.put("mini_appid", corp.getMini_appid());
            if (data.containsKey("express_info")) {
                jsonObject.putAll(data.getJSONObject("express_info").getJSONObject("address"));
            }

            DataRequest dataRequest1 = new DataRequest();
            dataRequest1.setData(jsonObject);
            wingMixAgent.callRest(dataRequest1, "/order/orderDetailModify");
            JSONObject da = new JSONObject();
            da.put("message", "修改成功");
            dataResponse.setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId())
                    .setData(da);
        } else {
            JSONObject da = new JSONObject();
            da.put("message", "修改失败");
            dataResponse.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId())
                    .setData(da)
                    .setMsg("修改失败");
        }
        return dataResponse;
    }

    @Override
    public DataResponse agreeApplyRefund(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String id = data.getString("id");
        String user_id = data.getString("user_id");
        Query query = new Query().addCriteria(Criteria.where("_id").is(new ObjectId(id)));
        ApplyRefund refund = mongoTemplate.findOne(query, ApplyRefund.class);
        if (refund == null) {
            return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("退款申请不存在");
        } else if ("N".equals(refund.getIs_active())) {
            return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("当前申请已撤销");
        } else if (!"0".equals(refund.getStatus())) {
            return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("当前申请不是待审核状态");
        }
        String order_id = refund.getOrder_id();
        Query query_o = new Query().addCriteria(Criteria.where("order_id").is(order_id));
        Order order = mongoTemplate.findOne(query_o, Order.class);
        if (order == null) {
            return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("订单不存在");
        } else if (!"1".equals(order.getPay_status())) {
            return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("未支付或已退款");
        }

        order.getOrder_no();

        Update update = new Update();
        update.set("status", "1");//0,待审核;1,通过
        update.set("modified_date", TimeUtils.getCurrentTimeInString());
        update.set("modifier_id", user_id);
        mongoTemplate.upsert(query, update, ApplyRefund.class);
        Query queryO = new Query(Criteria.where("order_id").is(order_id));
        queryO.addCriteria(Criteria.where("productList.refund_id").is(id));
        Update updateO = new Update();
        updateO.set("productList.$.refund_good_status", "1");
        mongoTemplate.upsert(queryO, updateO, Order.class);
        JSONObject data1 = new JSONObject();
        data1.put("message", "申请通过");
        return new DataResponse().setData(data1).setStatus(Status.SUCCESS).setCode("0");
    }

    @Override
    public DataResponse refundApplyCount(DataRequest dataRequest) {
        JSONObject object = new JSONObject();
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        DBCollection collection_s = mongoTemplate.getCollection("def_apply_refund");// 售后表
        BasicDBObject basicDBObject = new BasicDBObject();
        basicDBObject.put("user_id", user_id);
        basicDBObject.put("status", "0");
        Long s = collection_s.count(basicDBObject);
        object.put("count", s);
        return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId()).setData(object);
    }

    @Override
    public DataResponse refundApplyList(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        DBCollection collection_s = mongoTemplate.getCollection("def_apply_refund");// 售后表
        DBCollection collection_o = mongoTemplate.getCollection("def_order");//订单表
        JSONObject data = dataRequest.getData();

        int page_num = data.getInteger("page_num");
        int page_size = data.getInteger("page_size");
        String user_id = data.getString("user_id");
        String status = data.getString("status");
        String refund_id = data.getString("id");
        BasicDBObject query = new BasicDBObject();
        if (StringUtils.isNull(user_id)) {
            return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("user_id为空");
        }
        query.put("user_id", user_id);
        //售后单状态
        if (StringUtils.isNotNull(status)) {
            String[] strings = status.split(",");
            query.put("status", new BasicDBObject("$in", strings));
        }
        if(StringUtils.isNotNull(refund_id)){
            query.put("_id", new ObjectId(refund_id));
        }
        log.info(query);
        DBCursor cursor = collection_s.find(query).sort(new BasicDBObject("created_date", -1)).skip(page_num * page_size).limit(page_size);
        int count = cursor.count();//数 量
        int pages = 0;//总页数
        if (count % page_size == 0) {
            pages = count / page_size;
        } else {
            pages = count / page_size + 1;
        }
        JSONArray array = new JSONArray();
        while (cursor.hasNext()) {
            DBObject object = cursor.next();
            String id = object.get("_id").toString();
            object.removeField("_id");
            object.put("id", id);
            String order_no = "";
            String order_id = object.get("order_id").toString();
            BasicDBObject query_o = new BasicDBObject();
            query_o.put("order_id", order_id);
            DBObject cursor_o = collection_o.findOne(query_o);//订单信息
            if (cursor_o == null){
                continue;
            }
            if(StringUtils.isNotNull(refund_id)){
                String store_code = "";
                if(null == object.get("address")){
                    User user = mongoTemplate.findOne(Query.query(Criteria.where("user_id").is(user_id)), User.class);
                    if(null != user){
                        String store_id = user.getStore_id();
                        Store store = mongoTemplate.findOne(Query.query(Criteria.where("store_id").is(store_id)), Store.class);
                        object.put("address", store);
                        object.put("user", user);
                    }
                }
                if(null == object.get("address")){
                            Query query1 = new Query();
                            query1.addCriteria(Criteria.where("order_id").is(order_id));
                            Logistics logistics = mongoTemplate.findOne(query1, Logistics.class);
                            String is_one = logistics.getIs_one();
                            if("Y".equals(is_one)){
                                store_code = logistics.getStore_code();
                            }else{
                                JSONArray refund_product = JSONArray.parseArray(object.get("refund_product").toString());
                                query1.addCriteria(Criteria.where("productList.sku_id").is(refund_product.getJSONObject(0).getString("sku_id")));
                                logistics = mongoTemplate.findOne(query1, Logistics.class);
                                store_code = logistics.getStore_code();
                            }
                    if(StringUtils.isNotNull(store_code)){
                        Store store = mongoTemplate.findOne(Query.query(Criteria.where("store_code").is(store_code)), Store.class);
                        object.put("address", store);
                    }
                }
            }
            order_no = cursor_o.get("order_no").toString();
            object.put("order_no",order_no);
            object.put("order_info", cursor_o);
            object.put("order_vip", cursor_o.get("order_vip"));
            array.add(object);
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("list", array);
        jsonObject.put("page_num", page_num + "");
        jsonObject.put("page_size", page_size + "");
        jsonObject.put("pages", pages + "");
        jsonObject.put("count", count + "");
        return dataResponse.setCode("0").setStatus(Status.SUCCESS).setData(jsonObject);
    }
    @Override
    public DataResponse agreeRefundApply(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String id = data.getString("id");
        JSONObject address = data.getJSONObject("address");
        String user_id = data.getString("user_id");
        Query query = new Query().addCriteria(Criteria.where("_id").is(new ObjectId(id)));
        ApplyRefund refund = mongoTemplate.findOne(query, ApplyRefund.class);
        if (refund == null) {
            return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("退款申请不存在");
        } else if ("N".equals(refund.getIs_active())) {
            return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("当前申请已撤销");
        } else if (!"0".equals(refund.getStatus())) {
            return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("当前申请不是待审核状态");
        }
        String order_id = refund.getOrder_id();
        Query query_o = new Query().addCriteria(Criteria.where("order_id").is(order_id));
        Order order = mongoTemplate.findOne(query_o, Order.class);
        if (order == null) {
            return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("订单不存在");
        } else if (!"1".equals(order.getPay_status())) {
            return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("未支付或已退款");
        }

        order.getOrder_no();

        Update update = new Update();
        update.set("status", "1");//0,待审核;1,通过
        update.set("modified_date", TimeUtils.getCurrentTimeInString());
        update.set("modifier_id", user_id);
        update.set("address", address);
        mongoTemplate.upsert(query, update, ApplyRefund.class);
        Query queryO = new Query(Criteria.where("order_id").is(order_id));
        queryO.addCriteria(Criteria.where("productList.refund_id").is(id));
        Update updateO = new Update();
        updateO.set("productList.$.refund_good_status", "1");
        mongoTemplate.upsert(queryO, updateO, Order.class);
        JSONObject data1 = new JSONObject();
        data1.put("message", "申请通过");
        return new DataResponse().setData(data1).setStatus(Status.SUCCESS).setCode("0");
    }
}
