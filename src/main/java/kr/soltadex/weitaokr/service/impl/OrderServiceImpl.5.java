package kr.soltadex.weitaokr.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.AggregationOutput;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import java.util.ArrayList;
import java.util.List;

import kr.soltadex.business.common.agent.ActivityAgent;
import kr.soltadex.business.common.agent.TeamAgent;
import kr.soltadex.business.common.feignclient.CouponService;
import kr.soltadex.business.common.feignclient.UiService;
import kr.soltadex.business.entity.Corp;
import kr.soltadex.business.entity.Order;
import kr.soltadex.business.entity.User;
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
import kr.soltadex.weitaokr.service.OrderService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

/**
 * 订单
 */
@Service
public class OrderServiceImpl implements OrderService {
    private static final Logger log = LogManager.getLogger(OrderServiceImpl.class);

    @Autowired
    MongoTemplate mongoTemplate;

    @Autowired
    UiService uiService;

    @Autowired
    TeamAgent teamAgent;
    @Autowired
    ActivityAgent activityAgent;

    @Value("${api.server.domain}")
    private String api_server_domain;

    @Value("${weixin.server.order.url}")
    private String weixin_server_order_url;

    @Autowired
    CouponService couponService;

    @Override
    public DataResponse addv4(DataRequest dataRequest) {
        /**
         * 验证库存，验证满减活动，验证组合商品，考虑赠品的库存扣减
         */
        DataResponse dataResponse = new DataResponse();
        String current = TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        String type = data.getString("type");
        String trade_type = StringUtils.isNotNull(data.getString("trade_type")) ? data.getString("trade_type") : "online";
        String order_no = data.getString("order_no");
        String order_remark = data.getString("order_remark");
        String mini_appid = data.getString("mini_appid");

        //公司
        String corp_code = "";
        if (StringUtils.isNotNull(mini_appid)) {
            Corp corp = mongoTemplate.findOne(Query.query(Criteria.where("mini_appid").is(mini_appid)), Corp.class);
            corp_code = corp.getCorp_code();
        }
        if (StringUtils.isNull(mini_appid) && StringUtils.isNotNull(user_id)) {
            User user = mongoTemplate.findOne(Query.query(Criteria.where("user_id").is(user_id)), User.class);
            corp_code = user.getCorp_code();
        }

        JSONObject recurrence = data.getJSONObject("recurrence");
        JSONArray logistics_info = data.getJSONArray("logisticsList");
        JSONObject express = data.getJSONObject("express_info");
        JSONObject pay_info = data.getJSONObject("pay_info");
        String pay_status = "0";
        if (StringUtils.isNotNull(pay_info)) {
            String pay = pay_info.getString("pay_way");
            pay_status = pay_info.getString("pay_status");
            if (StringUtils.isNull(pay_status)) {
                String is_pay = pay_info.getString("is_pay");
                if ("Y".equals(is_pay)) {
                    pay_status = "1";
                }

            }
            if (!"online".equals(pay)) {
            }
        }
        JSONObject vip_order = data.getJSONObject("order_vip");
        Double order_freight = NumberUtil.round(data.getDouble("order_freight"));
        JSONArray array = data.getJSONArray("productList");
        String team_id = data.getString("team_id");
        if (StringUtils.isNull(team_id)) {
            for (int i = 0; i < array.size(); i++) {
                team_id = array.getJSONObject(i).getString("team_id");
            }
        }
        String grade_id = "";
        if (StringUtils.isNotNull(team_id)) {
            JSONObject param_user = new JSONObject();
            param_user.put("user_id", user_id);
            param_user.put("team_id", team_id);
            grade_id = teamAgent.getData(param_user, "/team/getTeamMemberGrade").getString("grade_id");
        }
        //验证满减
        //1.拼接请求满减活动验证参数
        JSONArray productList = new JSONArray();
        for (int i = 0; i < array.size(); i++) {
            JSONObject object = array.getJSONObject(i);
            object.put("num", object.getInteger("product_num"));
            productList.add(object);
        }
        //2.请求满减活动
        JSONObject calculateProducts = new JSONObject();
        calculateProducts.put("productInfo", productList);
        //判断是否是会员价传递会员信息
        if (StringUtils.isNotNull(vip_order)) {
            calculateProducts.put("vip_id", vip_order.getString("vip_id"));
        }
        JSONObject result = activityAgent.getData(calculateProducts, "/activity/calculateProducts");
        log.info("---验证满减活动---" + result);

        //3.组装商品数据金额数据
        JSONArray productListActivity = result.getJSONArray("productInfo");
        Double order_amount_pay = 0d;
        Double order_amount = 0d;
        int order_num = 0;
        for (int j = 0; j < productListActivity.size(); j++) {
            JSONObject object = productListActivity.getJSONObject(j);
            object.put("product_amount", object.getDouble("productsDiscountAmount"));
            order_amount_pay = order_amount_pay + object.getDouble("productsDiscountAmount");
            order_amount = order_amount + object.getDouble("product_price") * object.getDouble("product_num");
            order_num += object.getIntValue("product_num");
        }
        //4.为赠品设置所属团队
        array = setOrderDetailProductParentTeam(productListActivity, grade_id);
        //5.维护赠品数据
        array = operateProduct(array, order_amount_pay, order_amount, "", order_freight);

        JSONArray recurrenceList = data.getJSONArray("recurrenceList");
        //根据user_id,判断是否存在
        if (StringUtils.isNotNull(user_id)) {
            Query query_ = new Query();
            query_.addCriteria(Criteria.where("user_id").is(user_id));
            User user_ = mongoTemplate.findOne(query_, User.class);
            if (null == user_) {
                return dataResponse.setStatus(Status.FAILED).setId(dataRequest.getId()).setMsg("用户不存在");
            }
        }

        Vip vip = null;
        Order order = new Order();

        /*判断是否是vip的订单**/
        if (StringUtils.isNotNull(user_id) && (null != vip_order && !vip_order.isEmpty())) {
            vip = mongoTemplate.findOne(Query.query(Criteria.where("vip_id").is(vip_order.getString("vip_id"))), Vip.class);
            if (null != vip && null != vip.getUser_id()) {
                order.setExclusive_user(vip.getUser_id());
            }
        }
        //判断团购或者秒杀等的订单
        if (StringUtils.isNotNull(type)) {
            order.setType(type);
            if ("group".equals(type)) {
                dataResponse = disposeGroupOrder(data.getString("activity_id"), data.getString("record_id"), vip_order.getString("vip_id"));
                if (dataResponse.getStatus().equals(Status.FAILED)) {
                    return dataResponse;
                } else {
                    if (dataResponse.getData() != null && dataResponse.getData().containsKey("id")) {
                        return dataResponse;
                    }
                }
            } else {
                //秒杀的验证逻辑
                if ("seckill".equals(type)) {
                    JSONObject param_act = new JSONObject();
                    param_act.put("activity_id", data.getString("activity_id"));
                    param_act.put("vip_id", data.getString("vip_id"));
                    param_act.put("productList", data.getJSONArray("productList"));
                    dataResponse = uiService.getData("/management/activity/mob/checkActivityOrder", new DataRequest().setData(param_act));
                    if (dataResponse.getStatus().equals(Status.FAILED)) {
                        return dataResponse;
                    }
                }
            }
        } else {
            order.setType("common");
        }

        String living_id = data.getString("living_id");
        order.setLiving_id(living_id);
        order.setOrder_remark(order_remark);
        order.setActivity_ids(result.getJSONArray("activity_ids"));
        order.setOrder_amount_pay(order_amount_pay);
        order.setOrder_amount(order_amount);
        if (null != result.getDouble("discountAmount") && result.getDouble("discountAmount") > 0d) {
            order.setActivity_discount_amount(result.getDouble("discountAmount"));
        }
        if (null != result.getJSONArray("activityRuleInfo") && result.getJSONArray("activityRuleInfo").size() > 0) {
            order.setActivityRuleInfo(result.getJSONArray("activityRuleInfo"));
        }
        if (StringUtils.isNotNull(corp_code)) {
            order.setCorp_code(corp_code);
        }
        order.setRecurrence(recurrence);
        order.setTrade_type(trade_type);
        order.setRecurrenceList(recurrenceList);
        order.setOrder_time(current);
        if (StringUtils.isNull(pay_status)) {
            order.setPay_status("0");
        } else {
            order.setPay_status(pay_status);
        }
        if ("1".equals(order.getPay_status())) {
            order.setPay_date(current);
        }
        order.setLogisticsList(logistics_info);

        //订单编号
        if (StringUtils.isNotNull(order_no)) {
            order.setOrder_no(order_no);
        } else {
            order.setOrder_no("ORD" + TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE_NO) +
                    org.apache.commons.lang.RandomStringUtils.randomAlphanumeric(5).toUpperCase());
        }

        order.setExpress_info(express);
        order.setOrder_vip(vip_order);
        order.setOrder_freight(order_freight);
        order.setOrder_num(order_num);
        order.setUser_id(user_id);

        JSONArray newArray = new JSONArray();
        Double product_amount = 0d;
        Double product_price = 0d;
        int product_num = 0;
        //校验库存
        for (int i = 0; i < array.size(); i++) {
            JSONObject product = array.getJSONObject(i);
            JSONArray array1 = product.getJSONArray("product_image_url");
            String first_image_url = "";
            if (product.containsKey("first_image_url")) {
                first_image_url = product.getString("first_image_url");
            }
            JSONArray jsonArray = new JSONArray();
            JSONObject image = new JSONObject();
            image.put("image_url", first_image_url);
            if (StringUtils.isNotNull(first_image_url)) {
                jsonArray.add(image);
            }
            jsonArray.addAll(array1);
            product.put("product_image_url", jsonArray);
            log.info("-验证-product-" + product);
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
                //校验商品是否已下架
                if (productInfo != null && productInfo.getOn_sale() != 1) {
                    dataResponse.setStatus(Status.FAILED).setMsg("商品\"" + productInfo.getProduct_name() + "\"已下架或未上架！").setId(dataRequest.getId());
                    return dataResponse;
                }

                String sku_id = product.getString("sku_id");
                String sku_code = product.getString("sku_code");
                log.info("-sku_code--" + sku_code);
                if (StringUtils.isNull(sku_code)) {
                    Sku sku = mongoTemplate.findOne(Query.query(Criteria.where("_id").is(new ObjectId(sku_id))), Sku.class);
                    log.info("-sku--" + sku);
                    if (null != sku) {
                        sku_code = sku.getOutter_id();
                        product.put("sku_code", sku.getCode());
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
                if (checkStock(object, productInfo)) {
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
                product.put("sku_code", sku_code);
                log.info("--product-" + product);
                newArray.add(product);
            } else {
                if (StringUtils.isNotNull(productGroup.getStock_num())) {
                    //校验组合商品库存是否足够
                    String stock_num = productGroup.getStock_num();
                    Integer qty = productGroup.getQty();
                    Integer stock = Integer.valueOf(stock_num);
                    if (null == qty) {
                        qty = 0;
                    }
                    if (null != qty && (qty + product_num) > stock) {
                        dataResponse.setStatus(Status.FAILED).setMsg("组合商品\"" + productGroup.getProduct_name() + "\"库存不足，请移除该商品后重新下单！").setId(dataRequest.getId());
                        return dataResponse;
                    }
                }
                //组合商品验证库存
                JSONArray select_group_info = product.getJSONArray("select_group_info");//组合商品信息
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
                    //校验商品是否已下架
                    if (productInfo.getOn_sale() != 1) {
                        dataResponse.setStatus(Status.FAILED).setMsg("组合商品中\"" + productInfo.getProduct_name() + "\"已下架或未上架！").setId(dataRequest.getId());
                        return dataResponse;
                    }
                    if (checkStock(object, productInfo)) {
                        dataResponse.setStatus(Status.FAILED).setMsg("组合商品中\"" + productInfo.getProduct_name() + "\"库存不足，请移除该商品后重新下单！").setId(dataRequest.getId());
                        return dataResponse;
                    }
                }
                newArray.add(product);
            }
        }

        //再次确认团队归属
        if (StringUtils.isNotNull(team_id)) {
            JSONObject param_user = new JSONObject();
            param_user.put("user_id", user_id);
            param_user.put("team_id", team_id);
            grade_id = teamAgent.getData(param_user, "/team/getTeamMemberGrade").getString("grade_id");
            order.setUser_grade_id(grade_id);
        }
        order.setProductList(newArray);
        order.setCreator_id(user_id);
        order.setModifier_id(user_id);
        order.setCreated_date(current);
        order.setModified_date(current);
        order.setPay_info(pay_info);
        order.setIs_active("Y");

        if (data.containsKey("is_active")) {
            order.setIs_active(data.getString("is_active"));
        }
        if (data.containsKey("activity_id")) {
            order.setActivity_id(data.getString("activity_id"));
        }
        if (data.containsKey("record_id")) {
            order.setActivity_join_record_id(data.getString("record_id"));
        }

        //构造支付链接
        order.setOrder_url(api_server_domain + "/order/getUrl?order_id=" + order.getOrder_id() + "&url=" + weixin_server_order_url);
        if ("1".equals(pay_status) && !("online".equals(trade_type))) {
        }
        //保存订单
        mongoTemplate.insert(order);

        //库存扣减
        DataRequest dataRequestadjust = new DataRequest();
        JSONArray product_list = order.getProductList();
        JSONObject jsonObjectadjust = new JSONObject();
        jsonObjectadjust.put("order_no", order.getOrder_no());
        jsonObjectadjust.put("pay_status", "0");
        jsonObjectadjust.put("productList", product_list);
        jsonObjectadjust.put("user_id", user_id);
        jsonObjectadjust.put("trade_type", order.getTrade_type());
        jsonObjectadjust.put("type", "add");
        dataRequestadjust.setData(jsonObjectadjust);

        adjustStock(dataRequestadjust);
        //备忘录,订单日期提醒
        String finalTeam_id = team_id;
        Runnable order_commission = new Runnable() {
            @Override
            public void run() {
                try {
                    if (null != recurrenceList) {
                        //保存备忘录
                        insertRemind(dataRequest, order.getOrder_id(), finalTeam_id);
                    }

                    if (null != logistics_info) {
                        //关联物流
                        for (int i = 0; i < logistics_info.size(); i++) {
                            insertlogisict(logistics_info.getJSONObject(i));
                        }
                    }
                } catch (Exception e) {
                    log.info("---订单备忘录----", e);
                }
            }
        };
        try {
            Thread t = new Thread(order_commission);
            //启动线程
            t.start();
        } catch (Exception e) {
            log.error("order recurrenceListlogistics_info error:" + e.getLocalizedMessage(), e);
        }
        //保存订单详情
        if ("1".equals(pay_status)) {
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
                    news.setUser_id(user_id);
                    JSONObject news_obj = JSON.parseObject(news.toString());
                    news_obj.put("news_value", order);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            DataRequest dataRequest1 = new DataRequest();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("order_id", order.getOrder_id());
            dataRequest1.setData(jsonObject);
            log.info("--add--消费发券----" + jsonObject);
            DataResponse dataResponse1 = couponService.getData("/coupon/orderPaySuccessSendCoupon", dataRequest1);
            log.info("--add--消费发返回----" + dataResponse1);
        }


        DataRequest data_save = new DataRequest();
        JSONObject jsonObject_save = new JSONObject();
        jsonObject_save.put("description", "新增订单");
        jsonObject_save.put("user_id", user_id);
        jsonObject_save.put("way", "save");
        jsonObject_save.put("operate_time", TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));
        jsonObject_save.put("data_new", order.toString());
        data_save.setData(jsonObject_save);

        JSONObject da = new JSONObject();
        da.put("id", order.get_id().toString());
        dataResponse.setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId()).setData(da);

        return dataResponse;
    }

    /**
     * @Description: 校验限时购
     */
    public DataResponse checkActivityStock(JSONArray array, String vip_id) {
        JSONObject dataRequest = new JSONObject();
        dataRequest.put("vip_id", vip_id);
        dataRequest.put("productInfo", array);
        DataRequest dataRequest1 = new DataRequest();
        dataRequest1.setData(dataRequest);
        return activityAgent.callRest(dataRequest1, "/seckill/activity/checkVipByLimitBuy");
    }
}
