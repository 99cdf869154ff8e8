package kr.soltadex.weitaokr.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import kr.soltadex.business.entity.ApplyRefund;
import kr.soltadex.business.entity.Order;
import kr.soltadex.business.entity.User;
import kr.soltadex.business.entity.product.Sku;
import kr.soltadex.business.entity.product.Spec;
import kr.soltadex.business.entity.product.SpecItem;
import kr.soltadex.business.entity.stock.SkuFlow;
import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.JSONArraySortUtil;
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

    @Value("${public.appid}")
    String public_appid;

    @Value("${refund_logistics_url}")
    private String refund_logistics_url;

    /**
     * 获取订单信息
     */
    private JSONObject getOrderInfo(String orderId) {
        BasicDBObject orderQuery = new BasicDBObject();
        orderQuery.put("order_id", orderId);
        DBObject dbObject = mongoTemplate.getCollection("def_order").findOne(orderQuery);
        if (dbObject == null) {
            log.error("not find order by:" + orderQuery);
            throw new CommonException("订单信息有误");
        }
        Map map = dbObject.toMap();
        map.put("id", dbObject.get("_id").toString());
        map.remove("_id");
        JSONObject orderInfo = JSONObject.parseObject(JSON.toJSONString(map));
        if (orderInfo == null || orderInfo.isEmpty()) {
            log.error("order is null");
            throw new CommonException("订单信息有误");
        }
        JSONObject vipInfo = orderInfo.getJSONObject("order_vip");
        String vipId = vipInfo.getString("vip_id");
        if (StringUtils.isNull(vipId)) {
            log.error("order:" + orderId + " vip id is null");
            throw new CommonException("订单会员信息有误");
        }
        return orderInfo;
    }

    /**
     * 查询SKU并补全规格名称
     */
    private Sku getItemsBysku(String sku_id) {

        Query query = new Query(Criteria.where("_id").is(new ObjectId(sku_id)));
        Sku sku = mongoTemplate.findOne(query, Sku.class);
        if (null == sku) {
            return null;
        }
        JSONArray spec_array = sku.getSpec_array();
        JSONArray new_spec = new JSONArray();

        if (null != spec_array) {
            for (int i = 0; i < spec_array.size(); i++) {
                JSONObject spec_obj = spec_array.getJSONObject(i);
                String spec_id = spec_obj.getString("spec_id");
                String spec_item_id = spec_obj.getString("spec_item_id");
                Query querySpec = new Query(Criteria.where("_id").is(new ObjectId(spec_id)));
                Spec spec = mongoTemplate.findOne(querySpec, Spec.class);
                if (spec != null) {
                    spec_obj.put("spec_name", spec.getName());
                } else {
                    spec_obj.put("spec_name", "");
                }
                Query querySpecItem = new Query(Criteria.where("_id").is(new ObjectId(spec_item_id)));
                SpecItem specItem = mongoTemplate.findOne(querySpecItem, SpecItem.class);

                if (specItem != null) {
                    spec_obj.put("spec_item_name", specItem.getName());
                } else {
                    spec_obj.put("spec_item_name", "");
                }


                new_spec.add(spec_obj);
            }
        }
        JSONArray array = new JSONArray();
        if (new_spec.size() > 0) {
            array = JSONArraySortUtil.sortDesc(new_spec, "spec_name");
        }
        sku.setSpec_array(array);
        return sku;
    }

    /**
     * 订单数目
     *
     * @param dataRequest 订单列表请求
     * @return 订单数
     */
    @Override
    public DataResponse getOrderCount(DataRequest dataRequest) {

        JSONObject data = dataRequest.getData();
        String vipId = data.getString("vip_id");

        if (StringUtils.isNull(vipId)) {
            return new DataResponse().setMsg("vipId不能为空").setCode("-1").setStatus(Status.FAILED);
        }

        JSONObject resultObject = new JSONObject();

        DBCollection collection_order_param = mongoTemplate.getCollection("def_order_param");
        DBObject dbObject = collection_order_param.findOne();
        int over_time = 12;
        if (null != dbObject && dbObject.containsField("order_overdue_time")) {
            over_time = Integer.parseInt(dbObject.get("order_overdue_time").toString());
        }

        // 待付款
        Query query = new Query(Criteria.where("order_vip.vip_id").is(vipId));
        query.addCriteria(Criteria.where("pay_status").is("0"));
        query.addCriteria(Criteria.where("is_active").is("Y"));

        long count = 0;
        List<Order> orderList = mongoTemplate.find(query, Order.class);

        String currentTimeInString = TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);
        JSONObject orderObj = new JSONObject();
        for (Order order : orderList) {
            orderObj = JSONObject.parseObject(order.toString());
            if (!isOverTime(orderObj, over_time, currentTimeInString)){
                count += 1;
            }
        }
        resultObject.put("unpaid_count", count);

        // 待发货
        query = new Query(Criteria.where("order_vip.vip_id").is(vipId));
        query.addCriteria(Criteria.where("pay_status").is("1"));
        query.addCriteria(Criteria.where("order_status").is("0"));
        query.addCriteria(Criteria.where("is_active").is("Y"));

        count = mongoTemplate.count(query, Order.class);
        resultObject.put("wait_send_count", count);

        // 待收货
        query = new Query(Criteria.where("order_vip.vip_id").is(vipId));
        query.addCriteria(Criteria.where("pay_status").is("1"));
        query.addCriteria(Criteria.where("order_status").is("1"));
        query.addCriteria(Criteria.where("is_active").is("Y"));

        count = mongoTemplate.count(query, Order.class);
        resultObject.put("wait_receiving_count", count);

        return new DataResponse().setMsg("查询成功").setCode("0").setStatus(Status.SUCCESS).setData(resultObject);
    }


    @Override
    public DataResponse orderPackageInfo(HttpServletRequest request) {
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String order_id = data.getString("order_id");
        if (StringUtils.isNull(order_id))
            return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("快递单号不能为空");

        DBObject object_o = mongoTemplate.getCollection("def_order").findOne(new BasicDBObject("order_id", order_id));
        if (StringUtils.isNull(object_o))
            return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("无此订单的相关信息");
        JSONObject json_o = JSONObject.parseObject(object_o.toString());
        if (!"1".equals(json_o.getString("order_status"))) {
            return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("订单未发货");
        }
        JSONArray logisticsList = json_o.getJSONArray("logisticsList");
        ArrayList<JSONObject> result_array = new ArrayList<>();
        DBCollection collection_e = mongoTemplate.getCollection("def_express");
        DBCollection collection_s = mongoTemplate.getCollection("def_store");
        for (int i = 0; i < logisticsList.size(); i++) {
            JSONObject temp_object = logisticsList.getJSONObject(i);
            String logistics_code = temp_object.getString("logistics_code");
            if (StringUtils.isNull(logistics_code))
                continue;
            DBObject object_e = collection_e.findOne(new BasicDBObject("logistics_code", logistics_code));
            if (StringUtils.isNull(object_e))
                continue;
            String store_code = object_e.get("store_code") != null ? object_e.get("store_code").toString() : "";
            String store_name = "";
            String address = "";
            if (StringUtils.isNotNull(store_code)) {
                DBObject object_store = collection_s.findOne(new BasicDBObject("store_code", store_code));
                if (StringUtils.isNotNull(object_store)) {
                    store_name = object_store.get("store_name") != null ? object_store.get("store_name").toString() : "";
                    address = object_store.get("address") != null ? object_store.get("address").toString() : "";
                }
                temp_object.put("store_name", store_name);
                temp_object.put("address", address);
                result_array.add(temp_object);
            }
        }
        JSONObject data1 = new JSONObject();
        data1.put("list", result_array);
        return new DataResponse().setStatus(Status.SUCCESS).setMsg("请求成功").setCode("0").setData(data1);
    }

    @Override
    public DataResponse adjustStockV2(DataRequest request) {
        JSONObject data = request.getData();
        String now = TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);
        JSONArray productList = data.getJSONArray("productList");
        String type = data.getString("type");
        String user_id = data.getString("user_id");
        String source = data.getString("source");
        for (int i = 0; i < productList.size(); i++) {
            JSONObject temp_product = productList.getJSONObject(i);
            Integer product_num = temp_product.getInteger("product_num");
            String corp_code = temp_product.getString("corp_code");
            String product_id = temp_product.getString("product_id");
            String sku_id = temp_product.getString("sku_id");
            if (0 == product_num || StringUtils.isNull(product_id) || StringUtils.isNull(sku_id))
                continue;
            DBObject sku_stock = mongoTemplate.getCollection("def_sku_stock").findOne(new BasicDBObject("sku_id", sku_id).append("is_active", "Y"));
            if (StringUtils.isNull(sku_stock) || sku_stock.get("left_stock") == null || sku_stock.get("original_stock") == null)
                continue;
            Integer left_stock = Integer.parseInt(sku_stock.get("left_stock").toString());
            Integer original_stock = Integer.parseInt(sku_stock.get("original_stock").toString());
            if ("refund".equals(source) && (left_stock + product_num > original_stock))
                continue;
            Query query = new Query(Criteria.where("product_id").is(product_id));
            query.addCriteria(Criteria.where("sku_id").is(sku_id));
            query.addCriteria(Criteria.where("is_active").is("Y"));
            Update update = new Update();
            update.inc("left_stock", product_num);
            update.set("modified_date", now);
            mongoTemplate.updateFirst(query, update, "def_sku_stock");
            SkuFlow skuFlow = new SkuFlow();
            skuFlow.setSku_id(sku_id);
            skuFlow.setLeft_stock(Integer.parseInt(sku_stock.get("left_stock").toString()));
            skuFlow.setStock_num(product_num);
            skuFlow.setCreated_date(now);
            skuFlow.setSource(source);
            skuFlow.setCreator_id(user_id);
            skuFlow.setType(type);
            skuFlow.setCorp_code(corp_code);
            mongoTemplate.insert(skuFlow);
        }
        return new DataResponse().setCode("0").setMsg("调用成功").setStatus(Status.SUCCESS);
    }


    @Override
    public DataResponse search(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        String vip_id = data.getString("vip_id");
        String search_text = data.getString("content");
        // 搜索内容按字面匹配
        String search_pattern = search_text == null ? null : Pattern.quote(search_text);
        String type = data.getString("type");
        String query_type = data.getString("query_type");

        //获取登录用户信息
        Query query_ = new Query();
        query_.addCriteria(Criteria.where("user_id").is(data.getString("user_id")));
        User user_ = mongoTemplate.findOne(query_, User.class);
        user_.getUin();

        int page_num = data.getIntValue("page_num");
        int page_size = data.getIntValue("page_size");
        DBCollection collection = mongoTemplate.getCollection("def_order");
        BasicDBObject basicDB = new BasicDBObject();
        BasicDBList basicDBList1 = new BasicDBList();
        basicDBList1.add(new BasicDBObject("is_active", "Y"));
        basicDBList1.add(new BasicDBObject("user_id", user_id));
        if (StringUtils.isNotNull(query_type)) {
            if ("0".equals(query_type))//待发货
            {
                basicDBList1.add(new BasicDBObject("order_status", query_type));
                basicDBList1.add(new BasicDBObject("pay_status", "1"));
            } else if ("-1".equals(query_type))//待付款
            {
                basicDBList1.add(new BasicDBObject("pay_status", "0"));
            } else if ("1".equals(query_type))//待收货
            {
                BasicDBList basicDBList1_or = new BasicDBList();
                basicDBList1_or.add(new BasicDBObject("order_status", "2"));
                basicDBList1_or.add(new BasicDBObject("order_status", "1"));
                basicDBList1.add(new BasicDBObject("$or", basicDBList1_or));
                basicDBList1.add(new BasicDBObject("pay_status", new BasicDBObject("$ne", "3")));

            } else {
                basicDBList1.add(new BasicDBObject("order_status", query_type));
            }
        }
        if (StringUtils.isNotNull(vip_id)) {
            basicDBList1.add(new BasicDBObject("order_vip.vip_id", vip_id));
        }
        if ("text".equals(type)) {
            BasicDBList basicDBList1_or = new BasicDBList();
            basicDBList1_or.add(new BasicDBObject("order_vip.vip_name", new BasicDBObject("$regex", search_pattern).append("$options", "i")));
            basicDBList1_or.add(new BasicDBObject("order_no", new BasicDBObject("$regex", search_pattern).append("$options", "i")));
            basicDBList1_or.add(new BasicDBObject("productList.product_name", new BasicDBObject("$regex", search_pattern).append("$options", "i")));
            basicDBList1.add(new BasicDBObject("$or", basicDBList1_or));
        }

        if ("date".equals(type)) {
            basicDBList1.add(new BasicDBObject("order_time", new BasicDBObject("$regex", search_pattern).append("$options", "i")));
        }

        basicDB.put("$and", basicDBList1);

        DBCursor dbCur = collection.find(basicDB).skip(page_num * page_size).limit(page_size).sort(new BasicDBObject("order_time", -1));



        JSONObject jsonObject = new JSONObject();
        JSONArray productList = new JSONArray();

        while (dbCur.hasNext()) {
            DBObject object = dbCur.next();
            Map<String, String> map = object.toMap();
            Object id = map.get("_id");
            map.put("id", id.toString());
            map.remove("_id");

            productList.add(map);

        }
        jsonObject.put("message", productList);
        return dataResponse.setStatus(Status.SUCCESS).setData(jsonObject).setCode("0");
    }

    @Override
    public DataResponse applyRefund(DataRequest dataRequest) {
        JSONObject object = dataRequest.getData();
        String order_id = object.getString("order_id");
        String user_id = object.getString("user_id");
        String type = object.getString("type");
        String refund_kind = object.getString("refund_kind");
        String is_reapply = object.getString("is_reapply");
        String team_id = object.getString("team_id");
        double refund_amount = object.getDoubleValue("refund_amount");
        String current = TimeUtils.getTime(System.currentTimeMillis());
        String description = object.getString("description");
        Query query = new Query(Criteria.where("order_id").is(order_id).and("is_active").is("Y"));
        if ("Y".equals(is_reapply)) {
            mongoTemplate.upsert(query, Update.update("is_active", "N"), ApplyRefund.class);
        }
        ApplyRefund applyRefund = mongoTemplate.findOne(query, ApplyRefund.class);
        Order order = mongoTemplate.findOne(query, Order.class);
        String is_online_pay = order.getIs_online_pay();
        String trade_type = order.getTrade_type();
        JSONArray array = order.getProductList();
        JSONObject product = new JSONObject();
        String corp_code = "";
        for (int i = 0; i < array.size(); i++
                ) {
            product = array.getJSONObject(i);
            if (product.containsKey("corp_code")) {
                if (StringUtils.isNotNull(product.getString("corp_code")))
                    corp_code = product.getString("corp_code");
            }
        }
        if (null == applyRefund) {
            JSONObject jsonObject = new JSONObject();
            Query query1 = new Query();
            query1.addCriteria(Criteria.where("order_id").is(order_id));

            if ((StringUtils.isNotNull(is_online_pay) && "Y".equals(is_online_pay)) || (StringUtils.isNotNull(trade_type) && "online".equals(trade_type))) {
                applyRefund = new ApplyRefund();
                applyRefund.setUser_id(user_id);
                applyRefund.setCreator_id(user_id);
                applyRefund.setModified_date(current);
                applyRefund.setModifier_id(user_id);
                applyRefund.setCreated_date(current);
                applyRefund.setIs_active("Y");
                applyRefund.setOrder_id(order_id);
                applyRefund.setStatus("0");
                applyRefund.setCorp_code(corp_code);
                applyRefund.setType(type);
                applyRefund.setTeam_id(team_id);
                applyRefund.setRefund_kind(refund_kind);
                applyRefund.setDescription(description);
                applyRefund.setRefund_amount(refund_amount);
                applyRefund.set_id(new ObjectId());
                applyRefund.setRefund_logistics_url(refund_logistics_url + "?order_id=" + order_id + "&app_id=" + public_appid);
                applyRefund.setRefund_logistics_title("亲，请填写您的退货信息");


                mongoTemplate.save(applyRefund);
                jsonObject.put("id", applyRefund.get_id().toString());

                Update update = new Update();
                update.set("refund_kind", refund_kind);
                update.set("refund_good_status", "0");
                mongoTemplate.upsert(query1, update, Order.class);
            } else {

                Update update = new Update();
                update.set("refund_kind", refund_kind);
                update.set("refund_good_status", "1");
                update.set("pay_status", "3");
                update.set("pay_info.pay_status", "3");
                update.set("refund_date", TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));
                mongoTemplate.upsert(query1, update, Order.class);

            }

            return new DataResponse().setStatus(Status.SUCCESS).setData(jsonObject).setMsg("提交成功").setCode("0");
        } else {
            String status = applyRefund.getStatus();
            DataResponse dataResponse = new DataResponse();
            if ("0".equals(status)) {
                return dataResponse.setMsg("申请已提交,等待审核").setStatus(Status.FAILED);
            } else if ("1".equals(status)) {
                return dataResponse.setMsg("申请已提交,审核中").setStatus(Status.FAILED);

            } else if ("2".equals(status)) {
                return dataResponse.setMsg("审核通过,等待退款").setStatus(Status.FAILED);
            } else {
                return dataResponse.setMsg("审核拒绝,请联系商家").setStatus(Status.FAILED);
            }


        }
    }

}
