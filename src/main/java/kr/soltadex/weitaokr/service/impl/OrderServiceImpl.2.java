package kr.soltadex.weitaokr.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import java.util.ArrayList;
import java.util.List;

import kr.soltadex.business.common.agent.ActivityAgent;
import kr.soltadex.business.common.agent.DataAgent;
import kr.soltadex.business.common.feignclient.WechatService;
import kr.soltadex.business.entity.User;
import kr.soltadex.business.entity.Vip;
import kr.soltadex.business.entity.product.Sku;
import kr.soltadex.business.entity.product.Spec;
import kr.soltadex.business.entity.product.SpecItem;
import kr.soltadex.business.entity.team.Team;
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

@Service
public class OrderServiceImpl implements OrderService {

    private static final Logger log = LogManager.getLogger(OrderServiceImpl.class);


    @Autowired
    MongoTemplate mongoTemplate;
    @Autowired
    DataAgent dataAgent;

    @Autowired
    ActivityAgent activityAgent;

    @Autowired
    private WechatService wechatService;

    @Value("${api.server.domain}")
    private String api_server_domain;
    @Value("${weixin.server.order.url}")
    private String weixin_server_order_url;

    /**
     * 生成订单
     */
    @Override
    public DataResponse create(DataRequest dataRequest) {
        JSONObject object = dataRequest.getData();
        String user_id = object.getString("user_id");
        String open_id = object.getString("open_id");
        String app_id = object.getString("app_id");
        String vip_id = object.getString("vip_id");
        String type = object.getString("type");
        String record_id = object.getString("record_id");
        String source = object.getString("source");
        String team_id = object.getString("team_id");
        String share_open_id = object.getString("share_open_id");
        String mini_appid = object.getString("mini_appid");
        // Empty defaults make an absent living_id or order_source count as "not live" in the later
        // checks.
        String living_id = "";
        String order_source = "";
        //增加获取直播ID
        if (object.getString("living_id") != null) {
            living_id = object.getString("living_id");
        }
        if( object.getString("order_source") != null ){
            order_source = object.getString("order_source");
        }
        String share_guide = object.getString("share_guide");
        //兼容旧数据，没有user_id从share open_id中获取
        if (StringUtils.isNull(user_id) && StringUtils.isNotNull(share_open_id)) {
            Vip vip1 = this.mongoTemplate.findOne(Query.query(Criteria.where("mini_openid").is(share_open_id)), Vip.class);
            if (null != vip1 && StringUtils.isNotNull(vip1.getVip_phone())) {
                User user = this.mongoTemplate.findOne(Query.query(Criteria.where("phone").is(vip1.getVip_phone()).and("corp_code").is(vip1.getCorp_code())), User.class);
                if (null != user) {
                    user_id = user.getUser_id();
                    object.put("user_id", user_id);
                    log.info("share_open_id-----" + dataRequest.getData().toString());
                }
            }
        }
        //订单超时时间
        int over_time = 12;
        String expiredTime = "";
        try {
            //订单超时时间，如果没有设置就是12
            DBCollection collection_order_param = this.mongoTemplate.getCollection("def_order_param");
            DBObject dbObject = collection_order_param.findOne();
            if (null != dbObject && dbObject.containsField("order_overdue_time")) {
                // order_overdue_time from the first def_order_param document overrides the default
                // of 12. A read or parse error keeps 12.
                over_time = Integer.parseInt(dbObject.get("order_overdue_time").toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        JSONArray items = object.getJSONArray("orderItem");

        Double order_amount_pay = 0.0;//结算总价
        Double order_amount = 0.0;//商品单价乘以数量
        String order_time = TimeUtils.getTime(System.currentTimeMillis());//当前时间
        int order_num = 0;//购买总数量
        Double order_freight = 0.0;//运费
        String is_online_pay = "Y";//是否在线支付
        JSONObject pay_info = new JSONObject();
        pay_info.put("pay_status", "0");//支付状态
        pay_info.put("pay_way", "online");//支付方式

        JSONObject order_vip = new JSONObject();
        String exclusive_user = "";
        if (StringUtils.isNotNull(vip_id)) {
            order_vip.put("vip_id", vip_id);
            Vip vip = this.mongoTemplate.findOne(Query.query(Criteria.where("vip_id").is(vip_id)), Vip.class);
            //判断会员是否为空
            if (null == vip) {
                // An unknown member does not stop the order; a placeholder name is stored instead.
                order_vip.put("vip_name", "未知顾客");
            } else {
                exclusive_user = vip.getUser_id();
                String vip_name = vip.getVip_name();
                //获取微信昵称
                if (StringUtils.isNull(vip_name)) {
                    vip_name = vip.getNick_name();
                }
                order_vip.put("vip_name", vip_name);

                //兼容历史数据，没有上传user_id的自动绑定user_id
                String bing_user_id = vip.getUser_id();
                if (StringUtils.isNull(team_id)) {
                    team_id = vip.getTeam_id();
                }
                // The member's bound user fills user_id only if neither the request nor the share
                // lookup supplied one.
                if (StringUtils.isNotNull(bing_user_id) && StringUtils.isNull(user_id)) {
                    user_id = bing_user_id;
                    object.put("user_id", user_id);
                }
            }
        }
        //优惠券产品限制参数
        mongoTemplate.getCollection("def_coupon_product_param").findOne();

        JSONArray array = new JSONArray();
        //产品名称
        String product_name_ = "";
        JSONObject calculateProducts = new JSONObject();
        calculateProducts.put("productInfo", items);
        calculateProducts.put("vip_id", vip_id);
        JSONObject result = activityAgent.getData(calculateProducts, "/activity/calculateProducts");

        //优惠后的数据
        log.info("---验证满减--" + result);

        JSONArray productListActivity = result.getJSONArray("productInfo");
        JSONArray activity_ids = result.getJSONArray("activityInfo");
        JSONArray activityRuleInfo = result.getJSONArray("activityRuleInfo");
        // The loop walks the activity service's product list, not the raw request items. The first
        // unavailable item aborts the whole order.
        for (int i = 0; i < productListActivity.size(); i++) {
            JSONObject item = productListActivity.getJSONObject(i);
            item.put("user_id", user_id);
            JSONObject product = getProductInfoV2(item);
            // Product fields overwrite same-named keys already on the item.
            item.putAll(product);

            String team_id_product = item.getString("team_id");
            String sku_id = item.getString("sku_id");
            // team_id is resolved in this priority: request, then the member's team, then the
            // first product that has one, then a team listing the user as a member. Once set, it
            // is kept for every later item, so all items share one team.
            if (StringUtils.isNull(team_id)) {
                team_id = team_id_product;
            }
            //没有匹配到默认主部门
            if (StringUtils.isNull(team_id) && StringUtils.isNotNull(user_id)) {
                //没有获取到部门ID，获取主部门
                Team team = this.mongoTemplate.findOne(Query.query(Criteria.where("members").in(user_id)), Team.class);
                if (null != team) {
                    team_id = team.get_id().toString();
                }
            }
            //去除部门id的空格
            if (StringUtils.isNotNull(team_id)) {
                team_id = team_id.trim();
            }
            item.put("team_id", team_id);
            product_name_ = product.getString("product_name");
            //验证是否下架
            if (StringUtils.isNotNull(product.get("on_sale"))) {
                int on_sale = product.getInteger("on_sale");
                if (on_sale != 1) {
                    return new DataResponse().setStatus(Status.FAILED).setMsg("商品：" + product_name_ + " 已被下架，请重新选择商品");
                }
            }
            item.put("product_name", product.getString("product_name"));//产品名称
            item.put("product_price", product.getDouble("product_price"));//产品单价

            if (StringUtils.isNotNull(sku_id)) {
                Sku sku = this.mongoTemplate.findOne(new Query(Criteria.where("_id").is(new ObjectId(sku_id))), Sku.class);
                //判断sku商品是否存在，sku_id传错的体况
                if (sku == null) {
                    return new DataResponse().setStatus(Status.FAILED).setMsg("商品：" + product_name_ + "条码数据有误");
                }
                // An inactive SKU is refused. Its spec item names are joined with no separator.
                // For example, items "红" and "XL" give "红XL" in the message.
                if (!"Y".equals(sku.getIs_active())) {
                    JSONArray specArray = sku.getSpec_array();
                    List<ObjectId> objectIds = new ArrayList<>();
                    for (int j = 0; j < specArray.size(); j++) {
                        objectIds.add(new ObjectId(specArray.getJSONObject(j).getString("spec_item_id")));
                    }
                    StringBuffer specItemName = new StringBuffer();
                    //判断子规格是否为空
                    if (!objectIds.isEmpty()) {
                        Query query = new Query(Criteria.where("_id").in(objectIds));
                        List<SpecItem> specItem = this.mongoTemplate.find(query, SpecItem.class);
                        //有子规格
                        if (StringUtils.isNotNull(specItem)) {
                            for (int j = 0; j < specItem.size(); j++) {
                                specItemName.append(specItem.get(j).getName());
                            }
                        }
                    }
                    return new DataResponse().setStatus(Status.FAILED).setMsg("商品：" + product_name_ + specItemName + " 已无法购买，请重新选择商品");
                }
                // The SKU price and spec details replace the product's only when the SKU price is
                // positive. Otherwise the product price and the original spec_array stay.
                if (sku.getPrice() > 0) {
                    item.put("product_price", sku.getPrice());//条码单价
                    item.put("sku_code", sku.getCode());
                    JSONArray jsonArray = sku.getSpec_array();
                    JSONArray spec_array = new JSONArray();
                    for (int j = 0; j < jsonArray.size(); j++) {
                        JSONObject object1 = jsonArray.getJSONObject(j);
                        String spec_id = object1.getString("spec_id");
                        String spec_item_id = object1.getString("spec_item_id");
                        // Each spec and spec item is looked up by its business id; names are
                        // filled in only when found.
                        Spec spec = this.mongoTemplate.findOne(Query.query(Criteria.where("spec_id").is(spec_id)), Spec.class);
                        SpecItem specItem = this.mongoTemplate.findOne(Query.query(Criteria.where("spec_item_id").is(spec_item_id)), SpecItem.class);
                        if (null != spec) {
                            object1.put("name", spec.getName());
                        }
                        if (null != specItem) {
                            object1.put("spec_item_name", specItem.getName());
                        }
                        spec_array.add(object1);
                    }
                    item.put("spec_array", spec_array);
                }

            }
            //验证商品状态并获取支付账户
            if (StringUtils.isNotNull(team_id)) {
                String status = product.getString("status");
                String product_name = product.getString("product_name");
                // Status "2" is rejected only when a team_id was found, because this check sits
                // inside the team branch.
                if ("2".equals(status)) {
                    return new DataResponse().setStatus(Status.FAILED).setMsg("该商品：" + product_name + " 已下架，请重新选择商品");
                }
                JSONObject payinfo = new JSONObject();
                payinfo.put("team_id", team_id);
                DataRequest dataRequest1 = new DataRequest();
                dataRequest1.setData(payinfo);
                DataResponse paydataresponse = this.dataAgent.callRest(dataRequest1, "/paymentAccount/getHierarchyPaymentAccount");
                if ("SUCCESS".equals(paydataresponse.getStatus().toString())) {
                    payinfo = paydataresponse.getData();
                    if (payinfo.containsKey("payment_account_id")) {
                        product.put("payment_account_id", payinfo.getString("payment_account_id"));
                    }
                }
            }
            item.put("product_amount", item.getDouble("productsDiscountAmount"));//单个商品折扣后总价
            // The payable total sums the per-item discounted amounts returned by the activity
            // service. The list total below is the undiscounted price times quantity. Example:
            // price 10, num 3, productsDiscountAmount 25 gives order_amount 30 and
            // order_amount_pay 25.
            order_amount_pay += item.getDouble("productsDiscountAmount");//通过满减折扣过的商品总价，折扣独立计算
            // product_price here is the SKU price when that is above zero, otherwise the product
            // price.
            order_amount += (item.getDouble("product_price") * item.getDouble("num"));//商品单价乘以数量
            order_num += item.getIntValue("num");
            array.add(item);
        }
        // Every order field is written only when vip_id is present. Products are still priced and
        // validated before this point, so a missing member is reported only after all items pass.
        if (StringUtils.isNotNull(vip_id)) {
            object.put("order_vip", order_vip);
            object.put("order_time", order_time);
            object.put("order_freight", order_freight);
            object.put("is_online_pay", is_online_pay);
            object.put("pay_info", pay_info);
            object.put("productList", array);
            object.put("order_amount_pay", order_amount_pay);//结算总价
            object.put("activity_discount_amount", result.getDouble("discountAmount"));//折扣金额
            object.put("order_num", order_num);
            object.put("order_amount", order_amount);
            object.put("order_type", "0");
            object.put("type", type);
            object.put("activity_ids", activity_ids);
            object.put("exclusive_user", exclusive_user);//专属销售人员
            object.put("order_pay_status", "0");
            object.put("activityRuleInfo", activityRuleInfo);//活动规则信息

            //创建门店id
            if (StringUtils.isNotNull(team_id)) {
                // team_id was trimmed above because new ObjectId needs the exact 24-hex form. Only
                // an active team supplies store_id.
                Query teamQuery = new Query(Criteria.where("_id").is(new ObjectId(team_id))).addCriteria(Criteria.where("is_active").is("Y"));
                Team team = mongoTemplate.findOne(teamQuery, Team.class);
                if (team != null && StringUtils.isNotNull(team.getStore_id())) {
                    object.put("store_id", team.getStore_id());
                }
            }
            //直播数据获取
            if (StringUtils.isNotNull(living_id)) {
                DataRequest livRequest = new DataRequest();
                JSONObject livInfo = new JSONObject();
                try {
                    livInfo.put("mini_appid", mini_appid);
                    livInfo.put("livingid", living_id);
                    livRequest.setData(livInfo);
                    DataResponse livResponse = wechatService.getData("/live/getLivingInfo", livRequest);
                    JSONObject livData = livResponse.getData();
                    if (StringUtils.isNotNull(livData.get("theme"))) {
                        object.put("living_theme", livData.get("theme"));//直播主题
                    } else {
                        log.error("theme is null prams:" + JSON.toJSONString(livData));
                    }
                    if (StringUtils.isNotNull(livData.get("living_start"))) {
                        // living_start arrives in seconds and is converted to milliseconds for
                        // formatting.
                        String living_start = TimeUtils.getTime(livData.getLong("living_start") * 1000L);
                        object.put("living_start", living_start);//直播开始时间
                    } else {
                        log.error("theme is null prams:" + JSON.toJSONString(livData));
                    }
                    log.debug(
                            "---| get living share info, param:" + JSON.toJSONString(livRequest) + ", response:{}" + JSON
                                    .toJSONString(livResponse));
                } catch (Exception e) {
                    log.debug(
                            "---| get living info error" + e.getLocalizedMessage());
                }
                //直播来源
                if (StringUtils.isNotNull(order_source)) {
                    object.put("order_source", order_source);//直播订单来源
                } else {
                    log.error("living is null prams:" + JSON.toJSONString(dataRequest));
                }
                //导购人员
                if (StringUtils.isNotNull(share_guide)) {
                    User user = this.mongoTemplate.findOne(Query.query(Criteria.where("user_id").is(share_guide)), User.class);
                    // Live orders store the guide's name. The non-live branch below stores the raw
                    // share_guide id.
                    object.put("share_guide", user.getUser_name());//导购姓名
                } else {
                    log.error("share_guide is null prams:" + JSON.toJSONString(dataRequest));
                }

            } else {
                // Non-live orders get explicit empty live fields so the stored order always has
                // these keys.
                object.put("share_guide", share_guide);
                object.put("order_source", order_source);
                object.put("living_start", "");//直播开始时间
                object.put("living_theme", "");//直播主题
                object.put("living_id", living_id);
            }
            //记录生日折扣
            if (StringUtils.isNotNull(result.getString("is_birthday_discount")) && "Y".equals(result.getString("is_birthday_discount"))) {
                JSONObject data = dataRequest.getData();
                data.put("is_birthday_discount", result.getString("is_birthday_discount"));
                data.put("vipDiscount", result.getString("vipDiscount"));
                dataRequest.setData(data);
            }
            DataResponse dataResponse = addv2(dataRequest);
            if ("SUCCESS".equals(dataResponse.getStatus().toString())) {
                String id = dataResponse.getData().getString("id");
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("order_id", id);
                // The returned url points back to the order page, passing the order id and the
                // configured order url as query parameters.
                jsonObject.put("url", api_server_domain + "/order/getUrl?order_id=" + id + "&url=" + weixin_server_order_url);

                return new DataResponse().setData(jsonObject).setStatus(Status.SUCCESS).setCode("0");
            } else {
                //释放秒杀库存
                if (null != dataResponse.getMsg() && !dataResponse.getMsg().startsWith("秒杀校验失败")) {
                    JSONObject object1 = new JSONObject();
                    object1.put("productInfo", items);
                    object1.put("type", "ADD");
                    DataRequest dataRequest1 = new DataRequest();
                    dataRequest1.setData(object1);
                    DataResponse dataResponse1 = activityAgent.callRest(dataRequest1, "/seckill/activity/handleSeckillStock");
                    log.info("-handleSeckillStock--" + dataResponse1);
                }

                if (StringUtils.isNotNull(dataResponse.getMsg())) {
                    String msg = "";
                    if (dataResponse.getMsg().startsWith("秒杀校验失败")) {
                        // A seckill failure message carries its user-facing text after the first
                        // colon. For example, "秒杀校验失败:库存不足" becomes "库存不足". Any other message is
                        // passed through unchanged.
                        msg = dataResponse.getMsg().split(":")[1];
                    } else {
                        msg = dataResponse.getMsg();
                    }
                    return dataResponse.setMsg(msg);
                }
                return new DataResponse().setStatus(Status.FAILED).setMsg("创建订单失败");
            }
        } else {
            return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("请选择会员");
        }
    }

}
