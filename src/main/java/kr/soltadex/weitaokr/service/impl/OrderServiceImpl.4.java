package kr.soltadex.weitaokr.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.AggregationOutput;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import java.util.ArrayList;
import java.util.List;
import kr.soltadex.business.common.agent.TeamAgent;
import kr.soltadex.business.common.feignclient.CouponService;
import kr.soltadex.business.common.feignclient.UiService;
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

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
public class OrderServiceImpl implements OrderService {

    private static final Logger log = LogManager.getLogger(OrderServiceImpl.class);

    @Autowired
    MongoTemplate mongoTemplate;

    @Autowired
    UiService uiService;

    @Autowired
    TeamAgent teamAgent;

    @Value("${api.server.domain}")
    private String api_server_domain;

    @Value("${weixin.server.order.url}")
    private String weixin_server_order_url;

    @Autowired
    CouponService couponService;


    @Override
    public DataResponse addv3(DataRequest dataRequest) {
        String current = TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        data.getString("order_type");
        String type = data.getString("type");
        String trade_type = data.getString("trade_type");
        String order_no = data.getString("order_no");
        String order_remark = data.getString("order_remark");
        Double order_amount_pay = NumberUtil.round(data.getDouble("order_amount_pay"));//实付金额
        Double order_amount = NumberUtil.round(data.getDouble("order_amount"));//订单金额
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

        //在APP制单时，订单消费者的会员专属店员
        String setExclusive_user = "";

        JSONObject vip_order = data.getJSONObject("order_vip");
        String vip_name;
        if (null != vip_order && !vip_order.isEmpty()) {
            String vip_id = vip_order.getString("vip_id");
            //获取APP制单订单 订单消费者的会员信息
            Vip vip = mongoTemplate.findOne(Query.query(Criteria.where("vip_id").is(vip_id)), Vip.class);
            if (vip == null) {
                return new DataResponse().setMsg("消费会员不存在").setStatus(Status.FAILED);
            }

            vip_name = vip_order.getString("vip_name");
            if (StringUtils.isNull(vip_name)) {
                vip_name = vip.getVip_name() != null ? vip.getVip_name() : vip.getNick_name();
                vip_order.put("vip_name", vip_name);
            }
            /** 取会员的专属店员*/
            if (StringUtils.isNotNull(vip.getUser_id())) {
                setExclusive_user = vip.getUser_id();
            }

        }

        Double order_freight = NumberUtil.round(data.getDouble("order_freight"));//运费
        int order_num = data.getIntValue("order_num");//商品总数

        JSONArray array = data.getJSONArray("productList");
        String team_id = "";

        for (int i = 0; i < array.size(); i++) {

            JSONObject orther = array.getJSONObject(i);
            team_id = orther.getString("team_id");
        }

        String grade_id = "";
        //获取用户在团队中的分组ID
        if (StringUtils.isNotNull(team_id)) {
            JSONObject param_user = new JSONObject();
            param_user.put("user_id", user_id);
            param_user.put("team_id", team_id);
            grade_id = teamAgent.getData(param_user, "/team/getTeamMemberGrade").getString("grade_id");
        }

        array = setOrderDetailProductParentTeam(array, grade_id);

        // 检查SKU及SKU价格
        JSONArray array_product = operateProduct(array, order_amount_pay, order_amount, "", order_freight);

        JSONArray recurrenceList = data.getJSONArray("recurrenceList");

        Query query_ = new Query();
        query_.addCriteria(Criteria.where("user_id").is(user_id));
        User user_ = mongoTemplate.findOne(query_, User.class);
        if (null == user_) {
            return dataResponse.setStatus(Status.FAILED).setId(dataRequest.getId()).setMsg("用户不存在");
        }
        String u_uin = user_.getUin();
        String corp_code = user_.getCorp_code();
        Order order = new Order();

        // 订单营销类型
        if (StringUtils.isNotNull(type)) {
            order.setType(type);

            if ("group".equals(type)) {
                dataResponse = disposeGroupOrder(data.getString("activity_id"), data.getString("record_id"), vip_order.getString("vip_id"));

                // 校验错误 返回
                if (dataResponse.getStatus().equals(Status.FAILED)) {
                    return dataResponse;
                }

                // 订单数据存在（少点编号重复）直接返回订单ID
                if (dataResponse.getData() != null && dataResponse.getData().containsKey("id")) {
                    return dataResponse;
                }

            } else if ("seckill".equals(type)) {
                JSONObject param_act = new JSONObject();
                param_act.put("activity_id", data.getString("activity_id"));
                param_act.put("vip_id", data.getString("vip_id"));
                param_act.put("productList", data.getJSONArray("productList"));

                // 校验错误 返回
                dataResponse = uiService.getData("/management/activity/mob/checkActivityOrder", new DataRequest().setData(param_act));
                if (dataResponse.getStatus().equals(Status.FAILED)) {
                    return dataResponse;
                }
            }
        } else {
            order.setType("common");
        }

        order.setOrder_remark(order_remark);
        order.setOrder_amount_pay(order_amount_pay);
        order.setOrder_amount(order_amount);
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
        if (order.getPay_status().equals("1")) {
            order.setPay_date(current);
        }
        order.setLogisticsList(logistics_info);

        order.setU_uin(u_uin);

        if (StringUtils.isNotNull(order_no)) {
            order.setOrder_no(order_no);
        } else {
            //生成订单号
            order.setOrder_no("ORD" + TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE_NO)
                    + RandomStringUtils.randomAlphanumeric(5).toUpperCase());
        }
        //订单配送方式
        order.setExpress_info(express);
        order.setOrder_vip(vip_order);
        order.setOrder_freight(order_freight);
        order.setOrder_num(order_num);
        order.setUser_id(user_id);

        if (StringUtils.isNotNull(setExclusive_user)) {
            order.setExclusive_user(setExclusive_user);
        }


        JSONArray newArray = new JSONArray();

        Double product_amount = 0.0;//商品总金额
        Double product_price = 0.0;//单价
        int product_num = 0;
        for (int i = 0; i < array_product.size(); i++) {
            JSONObject product = array_product.getJSONObject(i);
            String product_id = product.getString("product_id");
            product_num = product.getIntValue("product_num");
            team_id = product.getString("team_id");

            Query q = new Query();
            q.addCriteria(Criteria.where("product_id").is(product_id));
            Product productInfo = mongoTemplate.findOne(q, Product.class);

            // 校验sku
            String sku_id = product.getString("sku_id");
            String sku_code = product.getString("sku_code");
            log.info("-sku_code--" + sku_code);
            if (StringUtils.isNull(sku_code) && StringUtils.isNotNull(sku_id)) {
                Sku sku = mongoTemplate.findOne(Query.query(Criteria.where("_id").is(new ObjectId(sku_id))), Sku.class);
                log.info("-sku--" + sku);
                if (null != sku) {
                    sku_code = sku.getOutter_id();
                    product.put("sku_code", sku.getCode());
                }
            }
            if (StringUtils.isNull(sku_id) && !StringUtils.isNotNull(sku_code)) {
                return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("请填写商品款号和颜色尺码");
            }
            if (productInfo == null) {
                JSONObject da = new JSONObject();
                da.put("msg", product.getString("product_name") + "已被删除，请重新下单");
                dataResponse.setStatus(Status.FAILED).setCode("0").setId(dataRequest.getId()).setData(da);
                return dataResponse;
            }

            // 校验库存 - 有库存约束的数据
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

            // 设定sku_code
            product.put("sku_code", sku_code);
            log.info("--product-" + product);
            newArray.add(product);
        }

        //查询用户在团队所在分组ID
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
        order.setCreated_date(current);//创建时间
        order.setModified_date(current);//修改时间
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

        order.setOrder_url(api_server_domain + "/order/getUrl?order_id=" + order.getOrder_id() + "&url=" + weixin_server_order_url);

        if ("1".equals(pay_status) && !"online".equals(trade_type)) {
        }
        mongoTemplate.insert(order);


        // -------------------落款结束 落单成功，调整库存 start---------------------

        JSONArray product_list = order.getProductList();
        DataRequest dataRequestadjust = new DataRequest();
        JSONObject jsonObjectadjust = new JSONObject();
        jsonObjectadjust.put("order_no", order.getOrder_no());
        jsonObjectadjust.put("pay_status", order.getPay_status());
        jsonObjectadjust.put("productList", product_list);
        jsonObjectadjust.put("user_id", user_id);
        jsonObjectadjust.put("trade_type", order.getTrade_type());
        jsonObjectadjust.put("type", "add");
        dataRequestadjust.setData(jsonObjectadjust);
        adjustStock(dataRequestadjust);
        // -------------------落款结束 落单成功，调整库存 end---------------------

        // -------------------订单提醒和物理信息 begin---------------------
        final String finalTeam_id = team_id;
        Runnable order_commission = new Runnable() {

            @Override
            public void run() {
                try {
                    if (null != recurrenceList) {
                        insertRemind(dataRequest, order.getOrder_id(), finalTeam_id);
                    }
                    if (null != logistics_info) {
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
            t.start();
        } catch (Exception e) {
            //就算异步出现异常，业务还继续执行。
            log.error("order recurrenceListlogistics_info error:" + e.getLocalizedMessage(), e);
        }

        // 落单即付款，提取商品明细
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

            // 构造团队动态消息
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

            // 给获品人发券
            DataRequest dataRequest1 = new DataRequest();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("order_id", order.getOrder_id());
            dataRequest1.setData(jsonObject);
            log.info("--add--消费发券----" + jsonObject);
            DataResponse dataResponse1 = couponService.getData("/coupon/orderPaySuccessSendCoupon", dataRequest1);
            log.info("--add--消费发返回----" + dataResponse1);

        }

        // 构造操作记录数据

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


}
