package kr.soltadex.weitaokr.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.AggregationOutput;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import java.util.ArrayList;
import java.util.List;
import kr.soltadex.business.common.agent.OrderAgent;
import kr.soltadex.business.common.agent.TeamAgent;
import kr.soltadex.business.common.feignclient.CouponService;
import kr.soltadex.business.common.feignclient.UiService;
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
import kr.soltadex.weitaokr.service.OrderService;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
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
    UiService uiService;
    @Autowired
    OrderAgent orderAgent;
    @Autowired
    TeamAgent teamAgent;
    @Value("${api.server.domain}")
    private String api_server_domain;
    @Value("${weixin.server.order.url}")
    private String weixin_server_order_url;
    @Autowired
    CouponService couponService;

    @Override
    @CacheEvict(value = "order", allEntries = true)
    public DataResponse addv2(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        String current = TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);

        JSONObject data = dataRequest.getData();
        log.info("--add2----" + data);
        String user_id = data.getString("user_id");
        String store_id = "";
        String order_type = data.getString("order_type");
        String order_pay_status = data.getString("order_pay_status");
        String type = data.getString("type");
        data.getString("is_create");
        String share_open_id = data.getString("share_open_id");

        String order_no = data.getString("order_no");

        String source = data.getString("source");
        String vipDiscount = data.getString("vipDiscount");
        String order_remark = data.getString("order_remark");
        Double order_amount_pay = NumberUtil.round(data.getDouble("order_amount_pay"));
        Double order_amount = NumberUtil.round(data.getDouble("order_amount"));
        // 直播id
        String living_id = data.getString("living_id");
        // 直播题目
        String living_theme = data.getString("living_theme");
        // 直播开始时间
        String living_start = data.getString("living_start");
        // 订单来源
        String order_source = data.getString("order_source");
        // 分享导购
        String share_guide = data.getString("share_guide");

        log.info("XYZ TEST living_id +++++"+living_id);
        log.info("创建订单===================》" + current);
        if (StringUtils.isNotNull(user_id)) {
            DBObject match = new BasicDBObject("is_active", "Y");
            DBObject matchB = new BasicDBObject("is_active", "N");

            match.put("user_id", user_id);
            matchB.put("user_id", user_id);

            DBObject temp_user = mongoTemplate.getCollection("def_user").findOne(match);
            DBObject no_use_user = mongoTemplate.getCollection("def_user").findOne(matchB);

            if (StringUtils.isNotNull(temp_user)) {
                store_id = temp_user.get("store_id") != null ? temp_user.get("store_id").toString() : "";
            }
            if (StringUtils.isNotNull(no_use_user)) {
                String corp_code = no_use_user.get("corp_code") != null ? no_use_user.get("corp_code").toString() : "";
                // 停用的导购：改挂到所在门店的店长名下，门店已关闭则不挂导购
                if ("C10041".equals(corp_code) || "C10042".equals(corp_code)) {
                    store_id = no_use_user.get("store_id") != null ? no_use_user.get("store_id").toString() : "";

                    if (StringUtils.isNotNull(store_id)) {
                        DBObject store_query = new BasicDBObject("store_id", store_id);
                        store_query.put("status", "C");
                        DBObject temp_store = mongoTemplate.getCollection("def_store").findOne(store_query);

                        if (StringUtils.isNotNull(temp_store)) {
                            user_id = "";
                            store_id = "";
                        } else {
                            DBObject query_new = new BasicDBObject("is_active", "Y");
                            query_new.put("role_type", "R2000");
                            query_new.put("store_id", store_id);
                            DBObject tempNew = mongoTemplate.getCollection("def_user").findOne(query_new);

                            if (StringUtils.isNotNull(tempNew)) {
                                user_id = tempNew.get("user_id") != null ? tempNew.get("user_id").toString() : "";
                            }
                        }
                    } else {
                        user_id = "";
                        store_id = "";
                    }
                }
            }

        }


        JSONObject recurrence = data.getJSONObject("recurrence"); // 定时任务
        JSONArray logistics_info = data.getJSONArray("logisticsList"); // 物流信息
        JSONObject express = data.getJSONObject("express_info"); // 物流单号
        JSONObject pay_info = data.getJSONObject("pay_info");
        String is_online_pay = "Y";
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
                is_online_pay = "N";
            }

        }
        String trade_type = data.getString("trade_type");
        JSONObject vip_order = data.getJSONObject("order_vip");

        if (StringUtils.isNotNull(order_type)) {
            if (vip_order.size() == 0) {
                return new DataResponse().setMsg("请选择消费会员").setStatus(Status.FAILED);
            }
        } else {
            if (null == vip_order) {
                return new DataResponse().setMsg("请选择消费会员").setStatus(Status.FAILED);
            } else {
                if (vip_order.size() == 0) {
                    return new DataResponse().setMsg("请选择消费会员").setStatus(Status.FAILED);
                }
            }
        }

        Vip vip = null;
        String vip_id = "";
        String vip_name = "";
        String corp_code = "";

        if (StringUtils.isNotNull(vip_order)) {
            vip_id = vip_order.getString("vip_id");
            vip_name = vip_order.getString("vip_name");

            vip = mongoTemplate.findOne(Query.query(Criteria.where("vip_id").is(vip_id)), Vip.class);
            corp_code = vip_order.getString("corp_code");
            if (StringUtils.isNull(vip_name) && null != vip) {
                vip_name = vip.getVip_name() != null ? vip.getVip_name() : vip.getNick_name();
            }
            vip_order.put("vip_name", vip_name);
        }

        Double order_freight = NumberUtil.round(data.getDouble("order_freight"));
        int order_num = data.getIntValue("order_num");

        JSONArray array = data.getJSONArray("productList");

        JSONArray p_array = new JSONArray();

        String team_id = "";

        for (int i = 0; i < array.size(); i++) {
            JSONObject product = array.getJSONObject(i);

            String product_id = product.getString("product_id");
            String sku_id = product.getString("sku_id");
            Integer product_num = product.getIntValue("product_num");
            team_id = product.getString("team_id");
            if (StringUtils.isNotNull(team_id)) {
                team_id = team_id.trim();
            }

            JSONObject p_order = new JSONObject();

            p_order.put("product_id", product_id);
            p_order.put("product_num", product_num);
            p_order.put("num", product_num);
            p_order.put("sku_id", sku_id);
            p_order.put("team_id", team_id);
            p_order.put("is_online_pay", is_online_pay);
            p_order.put("trade_type", trade_type);

            p_array.add(p_order);
        }

        // 取团队成员等级
        String grade_id = "";
        if (StringUtils.isNotNull(team_id)) {
            JSONObject param_user = new JSONObject();
            param_user.put("user_id", user_id);
            param_user.put("team_id", team_id);
            grade_id = teamAgent.getData(param_user, "/team/getTeamMemberGrade").getString("grade_id");
        }

        array = setOrderDetailProductParentTeam(array, grade_id);

        JSONArray array_product = operateProduct(array, order_amount_pay, order_amount, "", order_freight);

        JSONArray recurrenceList = data.getJSONArray("recurrenceList"); // 定时任务

        Order order = new Order();

        if (StringUtils.isNotNull(type)) {
            order.setType(type);

            if ("group".equals(type)) {
                dataResponse = disposeGroupOrder(data.getString("activity_id"), data.getString("record_id"), vip_order.getString("vip_id"));

                if (dataResponse.getStatus().equals(Status.FAILED)) {
                    return dataResponse;
                }

                if (dataResponse.getData() != null && dataResponse.getData().containsKey("id")) {
                    return dataResponse;
                }
            } else if ("seckill".equals(type)) {
                JSONObject param_act = new JSONObject();
                param_act.put("activity_id", data.getString("activity_id"));
                param_act.put("vip_id", vip_order.getString("vip_id"));
                param_act.put("productList", data.getJSONArray("productList"));

                dataResponse = uiService.getData("/management/activity/mob/checkActivityOrder", new DataRequest().setData(param_act));

                if (dataResponse.getStatus().equals(Status.FAILED)) {
                    return dataResponse;
                }
            }
        } else {
            order.setType("common");
        }

        order.setOrder_remark(order_remark);
        order.setActivity_ids(data.getJSONArray("activity_ids"));
        order.setOrder_amount_pay(order_amount_pay); // 实付金额
        order.setOrder_amount(order_amount); // 付款总额

        if (null != data.getDouble("activity_discount_amount") && data.getDouble("activity_discount_amount") > 0) {
            order.setActivity_discount_amount(data.getDouble("activity_discount_amount"));
        }

        if (null != data.getJSONArray("activityRuleInfo") && data.getJSONArray("activityRuleInfo").size() > 0) {
            order.setActivityRuleInfo(data.getJSONArray("activityRuleInfo"));
        }

        order.setSource(source);
        if (StringUtils.isNotNull(corp_code)) {
            order.setCorp_code(corp_code);
        }
        order.setRecurrence(recurrence); // 如是定时订单，存定时任务信息
        order.setRecurrenceList(recurrenceList); // 如是定时订单，存定时任务信息
        order.setOrder_time(current); // 下单时间
        if (StringUtils.isNull(pay_status)) {
            order.setPay_status("0"); // 默认为未支付
        } else {
            order.setPay_status(pay_status);
        }

        if (order.getPay_status().equals("1")) {
            order.setPay_date(current); // 0为未支付，1为支付
        }

        order.setLogisticsList(logistics_info); // 物流信息
        if (StringUtils.isNotNull(order_no)) {
            order.setOrder_no(order_no); // 订单号
        } else {
            order.setOrder_no("ORD" + TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE_NO) + RandomStringUtils.randomAlphanumeric(5).toUpperCase());
        }

        order_no = order.getOrder_no();

        if (StringUtils.isNull(trade_type)) {
            if ("Y".equals(is_online_pay)) {
                trade_type = "online";
            } else {
                trade_type = "offline";
            }
        }

        if ("0".equals(order_pay_status)) {
            order.setOrder_pay_status(order_pay_status);
        } else {
            order.setOrder_pay_status("1");
        }

        order.setExpress_info(express); // 订单物流单号
        order.setOrder_vip(vip_order); // 订单的用户信息
        order.setOrder_freight(order_freight); // 运费
        order.setOrder_num(order_num); // 订单数量
        order.setUser_id(user_id);
        order.setShare_open_id(share_open_id);

        JSONArray new_array = new JSONArray();

        Double product_amount = 0D;
        Double product_price = 0D;
        int product_num = 0;

        for (int i = 0; i < array_product.size(); i++) {
            JSONObject product = array_product.getJSONObject(i);

            String product_id = product.getString("product_id");
            String sku_id = product.getString("sku_id");
            product_num = product.getIntValue("product_num");
            team_id = product.getString("team_id");

            Query q = new Query();
            q.addCriteria(Criteria.where("product_id").is(product_id));
            Product productInfo = mongoTemplate.findOne(q, Product.class);

            if (StringUtils.isNull(sku_id)) {
                sku_id = getProductSkuId(product_id);
            }
            //存入sku
            if (StringUtils.isNotNull(sku_id)) {
                product.put("sku_id", sku_id);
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
            object.put("is_online_pay", is_online_pay);
            object.put("trade_type", trade_type);
            if (checkStock(object, productInfo)) {
                dataResponse.setStatus(Status.FAILED).setMsg("商品\"" + productInfo.getProduct_name()
                        + "\"库存不足，请移除该商品后重新下单！").setId(dataRequest.getId());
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
            product.put("total_product_price", product_price * product_num);
            product.put("productShipStatus", "0");
            new_array.add(product);
        }

        if (StringUtils.isNotNull(team_id)) {
            JSONObject param_user = new JSONObject();
            param_user.put("user_id", user_id);
            param_user.put("team_id", team_id);
            grade_id = teamAgent.getData(param_user, "/team/getTeamMemberGrade").getString("grade_id");
            order.setUser_grade_id(grade_id);
        }

        order.setProductList(new_array); // 商品列表
        order.setCreator_id(user_id);
        order.setModifier_id(user_id);
        order.setCreated_date(current);
        order.setModified_date(current);
        order.setPay_info(pay_info);
        order.setIs_active("Y");
        order.setShipStatus("0");

        if (data.containsKey("is_active")) {
            order.setIs_active(data.getString("is_active"));
        }
        //专属用户
        if (data.containsKey("exclusive_user")) {
            order.setExclusive_user(data.getString("exclusive_user"));
        }

        if (data.containsKey("activity_id")) {
            order.setActivity_id(data.getString("activity_id"));
        }

        if (data.containsKey("record_id")) {
            order.setActivity_join_record_id(data.getString("record_id"));
        }

        order.setIs_online_pay(is_online_pay); //Y/N
        order.setTrade_type(trade_type);

        if (StringUtils.isNotNull(data.getString("mini_appid"))) {
            order.setMini_appid(data.getString("mini_appid"));
        }

        order.setOrder_url(api_server_domain + "/order/getUrl?order_id=" + order.getOrder_id() + "&url=" + weixin_server_order_url);

        if ("1".equals(pay_status) && "N".equals(is_online_pay)) {
            if (null != vip) {
                if (StringUtils.isNull(vip.getVip_phone())) {
                    return dataResponse.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId()).setMsg("请先维护会员手机号");
                }
            }
        }

        if ("Y".equals(data.getString("is_birthday_discount"))) {
            order.setIs_birthday_discount("Y");
            String now = TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);
            data.put("created_date", now);
            data.put("is_birthday_discount", "Y");
            data.put("is_success_used", "N");
            data.put("is_real_pay", "N");
            data.put("order_no", order_no);
            data.put("is_active", "N");
            // 创建寿星订单记录
            mongoTemplate.insert(data, "def_birthday_order");
        }

        log.info("创建订单蹦砂卡拉卡=====================================》");

        order.setStore_id(store_id);

        order.setLiving_id(living_id);
        order.setLiving_start(living_start);
        order.setLiving_theme(living_theme);
        order.setShare_guide(share_guide);
        order.setOrder_source(order_source);

        log.info("XYZ TEST order ++++"+order);
        mongoTemplate.insert(order);

        if ("Y".equals(data.getString("is_birthday_discount"))) {
            Query query = new Query(Criteria.where("order_no").is(order_no)); //查询条件
            Update update = new Update();//修改的文档
            update.set("vipDiscount", vipDiscount);
            mongoTemplate.updateFirst(query, update, "def_order");
        }

        final String finalTeam_id = team_id;
        Runnable order_commission = new Runnable() {
            @Override
            public void run() {
                //定时订单生成
                try {
                    if (null != recurrenceList) {
                        insertRemind(dataRequest, order.getOrder_id(), finalTeam_id);
                    }
                    if (null != logistics_info) {
                        for (int i = 0; i < logistics_info.size(); i++) {
                            insertlogisict(logistics_info.getJSONObject(i));
                        }
                    }
                } catch (Exception ignore) {
                    log.info("---订单备忘录----", ignore);
                }
            }
        };
        try {
            Thread t = new Thread(order_commission);
            t.start();
        } catch (Exception e) {
            log.error("order recurrenceListlogistics_info error:" + e.getLocalizedMessage(), e);
        }

        if ("1".equals(pay_status)) {
            // 成功下单之后插入order_detail表
            BasicDBObject order_query = new BasicDBObject("order_id", order.getOrder_id());
            BasicDBObject unwind = new BasicDBObject("$unwind", "$productList");
            BasicDBObject match = new BasicDBObject("$match", order_query);
            AggregationOutput aggregationOutput = mongoTemplate.getCollection("def_order").aggregate(unwind, match);
            List<DBObject> list = new ArrayList<DBObject>();
            for (DBObject o : aggregationOutput.results()) {
                o.removeField("_id");
                list.add(o);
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

            // 消费返券
            DataRequest dataRequest1 = new DataRequest();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("order_id", order.getOrder_id());
            dataRequest1.setData(jsonObject);
            log.info("--add--消费发券----"+jsonObject);
            DataResponse dataResponse1 = couponService.getData("/coupon/orderPaySuccessSendCoupon", dataRequest1);
            log.info("--add--消费发返回----"+dataResponse1);

            Runnable createOfflineCreate = new Runnable() {
                @Override
                public void run() {
                    JSONObject param = new JSONObject();
                    param.put("order_id", order.getOrder_id());
                    orderAgent.getData(param, "/order/createOfflineOrder");
                }
            };
            try {
                Thread t = new Thread(createOfflineCreate);
                t.start();
            } catch (Exception e) {
                log.error("set message error:" + e.getLocalizedMessage(), e);
            }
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

}
