package kr.soltadex.weitaokr.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.AggregationOutput;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.WriteResult;
import java.net.URLEncoder;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.regex.Pattern;
import javax.servlet.http.HttpServletRequest;

import kr.soltadex.business.common.agent.ActivityAgent;
import kr.soltadex.business.common.agent.DataAgent;
import kr.soltadex.business.common.agent.OrderAgent;
import kr.soltadex.business.common.agent.TeamAgent;
import kr.soltadex.business.common.agent.UiAgent;
import kr.soltadex.business.common.agent.WingMixAgent;
import kr.soltadex.business.common.feignclient.CouponService;
import kr.soltadex.business.common.feignclient.UiService;
import kr.soltadex.business.common.feignclient.WechatService;
import kr.soltadex.business.entity.ApplyRefund;
import kr.soltadex.business.entity.Corp;
import kr.soltadex.business.entity.Express;
import kr.soltadex.business.entity.Logistics;
import kr.soltadex.business.entity.Memorandum;
import kr.soltadex.business.entity.Order;
import kr.soltadex.business.entity.Store;
import kr.soltadex.business.entity.User;
import kr.soltadex.business.entity.Vip;
import kr.soltadex.business.entity.activity.ActivityJoinRecord;
import kr.soltadex.business.entity.coupon.Coupon;
import kr.soltadex.business.entity.coupon.CouponType;
import kr.soltadex.business.entity.data.Product;
import kr.soltadex.business.entity.data.TeamNews;
import kr.soltadex.business.entity.data.TeamProduct;
import kr.soltadex.business.entity.product.ProductStock;
import kr.soltadex.business.entity.product.Sku;
import kr.soltadex.business.entity.product.Spec;
import kr.soltadex.business.entity.product.SpecItem;
import kr.soltadex.business.entity.stock.SkuFlow;
import kr.soltadex.business.entity.team.Team;
import kr.soltadex.business.entity.team.TeamCommissionRule;
import kr.soltadex.business.entity.team.TeamMember;
import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.AliCDNUrlAuth;
import kr.soltadex.common.util.DateSwitchUtil;
import kr.soltadex.common.util.JSONArraySortUtil;
import kr.soltadex.common.util.NumberUtil;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import kr.soltadex.starter.util.mongodb.MongodbUtil;
import kr.soltadex.starter.util.redis.RedisClient;
import kr.soltadex.weitaokr.network.NetWorkCommon;
import kr.soltadex.weitaokr.service.JobService;
import kr.soltadex.weitaokr.service.KdniaoService;
import kr.soltadex.weitaokr.service.OrderService;
import kr.soltadex.weitaokr.service.common.MongodbUtils;
import kr.soltadex.weitaokr.service.common.UserRedisUtils;
import kr.soltadex.weitaokr.task.common.QueueParam;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

@Service
public class OrderServiceImpl implements OrderService {

	private static final Logger log = LogManager.getLogger(OrderServiceImpl.class);
	@Autowired
	MongoTemplate mongoTemplate;
	@Autowired
	JobService jobService;//任务发送
	@Autowired
	KdniaoService kdniaoService;
	@Autowired
	UserRedisUtils userRedisUtils;//用户redis
	@Autowired
	RedisTemplate redisTemplate;
	@Autowired
	DataAgent dataAgent;
	@Autowired
	UiAgent uiAgent;
	@Autowired
	UiService uiService;
	@Autowired
	RedisClient redisClient;
	@Autowired
	OrderAgent orderAgent;
	@Autowired
	TeamAgent teamAgent;
	@Autowired
	MongodbUtils mongodbUtils;
	@Autowired
	ActivityAgent activityAgent;
	@Autowired
	AliCDNUrlAuth aliCDNUrlAuth;

	@Autowired
	private WechatService wechatService;


	static final String IMAGER_URL = "https://cdn.shop.example/";

	@Value("${order_url}")
	private String order_url;

	@Value("${public.appid}")
	String public_appid;

	@Value("${refund_logistics_url}")
	private String refund_logistics_url;

	@Value("${api.server.domain}")
	private String api_server_domain;

	@Value("${weixin.server.order.url}")
	private String weixin_server_order_url;

	@Autowired
	CouponService couponService;
	@Autowired
	WingMixAgent wingMixAgent;

	/**
	 * 订单新增
	 */
	@CacheEvict(value = "order",allEntries=true)
	@Override
	public DataResponse add(DataRequest dataRequest) {
		DataResponse dataResponse = new DataResponse();
		String current = TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);
		JSONObject data = dataRequest.getData();
		String user_id = data.getString("user_id");
		JSONArray logistics_info = data.getJSONArray("logisticsList");

		Double order_amount_pay = data.getDouble("order_price");
		Double order_amount = data.getDouble("order_amount");
		JSONObject order_reback_time = data.getJSONObject("order_reback_time");
		JSONObject recurrence = data.getJSONObject("recurrence");
		JSONArray recurrenceList = data.getJSONArray("recurrenceList");
		JSONObject vip_order = data.getJSONObject("order_vip");
		Double order_freight = data.getDouble("order_freight");
		int order_num = data.getIntValue("order_num");
		JSONArray array = data.getJSONArray("productList");
		JSONArray newArray = new JSONArray();
		//取商品中的组团id,查询下单用户在该团中的等级
		String team_id = "";
		for(int i = 0;i < array.size(); i++){
			team_id = array.getJSONObject(i).getString("team_id");
		}
		String grade_id = "";
		if(StringUtils.isNotNull(team_id)){
			JSONObject param_user = new JSONObject();
			param_user.put("user_id",user_id);
			param_user.put("team_id",team_id);
			grade_id = teamAgent.getData(param_user, "/team/getTeamMemberGrade").getString("grade_id");
		}
		array = this.setOrderDetailProductParentTeam(array,grade_id);

		Double product_amount = 0.0;
		Double product_price = 0.0;
		int product_num = 0;
		for (int i = 0; i < array.size(); i++) {
			JSONObject product = array.getJSONObject(i);
			// 小计
			product_amount = product.getDouble("product_amount");
			// 商品售价
			product_price = product.getDouble("product_price");
			product_num = product.getIntValue("product_num");
			product.remove("product_amount");
			product.put("product_amount", product_amount);
			product.remove("product_num");
			product.put("product_num", product_num);
			product.remove("product_price");
			product.put("product_price", product_price);
			newArray.add(product);
		}
		Query query_ = new Query();
		query_.addCriteria(Criteria.where("user_id").is(user_id));
		User user_ = mongoTemplate.findOne(query_, User.class);
		String u_uin = user_.getUin();
		String corp_code = user_.getCorp_code();
		Order order = new Order();
		order.setOrder_price(order_amount_pay);
		order.setOrder_amount_pay(order_amount_pay);
		order.setOrder_amount(order_amount);
		order.setOrder_reback_time(order_reback_time);
		order.setRecurrence(recurrence);
		order.setRecurrenceList(recurrenceList);
		order.setOrder_time(current);
		order.setLogisticsList(logistics_info);
		order.setU_uin(u_uin);
		if (StringUtils.isNotNull(corp_code)) {
			order.setCorp_code(corp_code);
		}
		order.setOrder_vip(vip_order);
		order.setOrder_freight(order_freight);
		order.setOrder_num(order_num);
		order.setUser_id(user_id);
		order.setProductList(newArray);
		order.setCreator_id(user_id);
		order.setModifier_id(user_id);
		order.setCreated_date(current);
		order.setModified_date(current);
		order.setIs_active("Y");
		try{
			if (data.containsKey("order_reback_time")) {//订单备忘
				JSONObject order_json = JSONObject.parseObject(order.toString());
				order_json.put("order_id", order.get_id().toString());
				JSONArray jsonArray = new JSONArray();
				jsonArray.add(vip_order);
				Memorandum memorandum = new Memorandum();
				memorandum.set_id(new ObjectId());
				memorandum.setUser_id(user_id);
				memorandum.setIs_active("Y");
				memorandum.setCreator_id(user_id);
				memorandum.setCreated_date(TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));
				memorandum.setModifier_id(user_id);
				memorandum.setModified_date(memorandum.getCreated_date());
				memorandum.setRemind_time(data.getJSONObject("order_reback_time").getString("time"));
				memorandum.setContent("【订单回访】" +data.getJSONObject("recurrence").getString("remind_content"));
				memorandum.setVipList(jsonArray);
				memorandum.setClass_name("kr.soltadex.weitaokr.task.vip.vipremind.VipRemindJob");
				//对开始时间,结束时间,推送时间进行判断
				String start_time_str = recurrence.getString("start_time");
				if(StringUtils.isNull(start_time_str)) {
					start_time_str = DateSwitchUtil.getCurrentDate();
					recurrence.put("start_time", start_time_str);
				}
				String end_time_str = recurrence.getString("end_time");
				if(StringUtils.isNull(end_time_str)) {
					LocalDateTime end_datetime = MongodbUtil.getEndTime(recurrence);
					if(end_datetime != null) {
						end_time_str = DateSwitchUtil.toString(end_datetime);
						recurrence.put("end_time", end_time_str);
					}
				}
				String cron = MongodbUtil.cron_expression(recurrence);
				recurrence.put("cron", cron);
				memorandum.setRecurrence(recurrence);
				log.info("create begin....");
				mongoTemplate.insert(memorandum);
				log.info("create end...");

				QueueParam qp = new QueueParam();
				qp.set_id(new ObjectId());
				qp.setUser_id(memorandum.getUser_id());
				qp.setCreator_id(user_id);
				qp.setCreated_date(memorandum.getCreated_date());
				qp.setModifier_id(user_id);
				qp.setModified_date(memorandum.getModified_date());
				qp.setIs_active("Y");
				qp.setName("_id");
				qp.setValue(memorandum.get_id().toString());
				qp.setQueue_item_id(memorandum.get_id().toString());
				mongoTemplate.insert(qp);


				String str = memorandum.toString();
				log.info("str:"+str);
				jobService.addJob(JSON.parseObject(str));
				order.setRemind_id(memorandum.get_id().toString());
			}
			if (data.containsKey("productList")) {//商品备忘
				for (int i = 0; i < array.size(); i++) {
					JSONObject product = array.getJSONObject(i);
					if (product.containsKey("product_reback_time")) {
						Memorandum memorandum = new Memorandum();
						if (product.getJSONObject("recurrence").size() != 0) {
							if (product.getJSONObject("recurrence").size() > 0 &&
									product.getJSONObject("recurrence").containsKey("remind_content")) {
								memorandum.setContent("【商品回访】" + product.getJSONObject("recurrence").getString("remind_content"));
							}
							if (product.getJSONObject("product_reback_time").size() > 0 &&
									product.getJSONObject("product_reback_time").containsKey("time")) {
								if(org.apache.commons.lang.StringUtils.isNotBlank(product.getJSONObject("product_reback_time").getString("time"))){
									memorandum.setRemind_time(product.getJSONObject("product_reback_time").getString("time"));
								}else {
									continue;
								}
							}
							JSONObject jsonObject_recurrence = product.getJSONObject("recurrence");
							JSONArray jsonArray = new JSONArray();
							jsonArray.add(vip_order);
							memorandum.set_id(new ObjectId());
							memorandum.setUser_id(user_id);
							memorandum.setIs_active("Y");
							memorandum.setCreator_id(user_id);
							memorandum.setCreated_date(TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));
							memorandum.setModifier_id(user_id);
							memorandum.setModified_date(memorandum.getCreated_date());
							memorandum.setVipList(jsonArray);
							memorandum.setClass_name("kr.soltadex.weitaokr.task.vip.vipremind.VipRemindJob");
							//对开始时间,结束时间,推送时间进行判断
							String start_time_str = jsonObject_recurrence.getString("start_time");
							if(StringUtils.isNull(start_time_str)) {
								start_time_str = DateSwitchUtil.getCurrentDate();
								jsonObject_recurrence.put("start_time", start_time_str);
							}
							String end_time_str = jsonObject_recurrence.getString("end_time");
							if(StringUtils.isNull(end_time_str)) {
								LocalDateTime end_datetime = MongodbUtil.getEndTime(jsonObject_recurrence);
								if(end_datetime != null) {
									end_time_str = DateSwitchUtil.toString(end_datetime);
									jsonObject_recurrence.put("end_time", end_time_str);
								}
							}
							String cron = MongodbUtil.cron_expression(jsonObject_recurrence);
							jsonObject_recurrence.put("cron", cron);
							memorandum.setRecurrence(jsonObject_recurrence);
							log.info("create begin....");
							mongoTemplate.insert(memorandum);
							log.info("create end...");

							QueueParam qp = new QueueParam();
							qp.set_id(new ObjectId());
							qp.setUser_id(memorandum.getUser_id());
							qp.setCreator_id(user_id);
							qp.setCreated_date(memorandum.getCreated_date());
							qp.setModifier_id(user_id);
							qp.setModified_date(memorandum.getModified_date());
							qp.setIs_active("Y");
							qp.setName("_id");
							qp.setValue(memorandum.get_id().toString());
							qp.setQueue_item_id(memorandum.get_id().toString());
							mongoTemplate.insert(qp);

							String str = memorandum.toString();
							log.info("str:"+str);
							jobService.addJob(JSON.parseObject(str));

							Query query1 = new Query();
							query1.addCriteria(Criteria.where("_id").is(new ObjectId(product.getString("product_id"))));
							Update update = new Update();
							update.set("remind_id", memorandum.get_id().toString());
							mongoTemplate.upsert(query1, update, Product.class);
						}
					}
				}
			}
		}catch (Exception e) {
			log.info("---订单备忘录----", e);
		}

		mongoTemplate.save(order);
		JSONObject da = new JSONObject();
		da.put("id", order.get_id().toString());
		dataResponse.setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId()).setData(da);
		return dataResponse;
	}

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
                        item.put("payment_account_id", payinfo.getString("payment_account_id"));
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

    @Override
	public DataResponse createV2(DataRequest dataRequest) {
		JSONObject object = dataRequest.getData();
		String user_id = object.getString("user_id");
		String vip_id = object.getString("vip_id");
		String type = object.getString("type");
		String team_id = object.getString("team_id");
		String mini_appid = object.getString("mini_appid");
		String livingid = "";
		String order_source = "";
		try {
			livingid = object.getString("livingid");
		}catch (Exception e){
			livingid = "";
		}
		try {
			order_source = object.getString("order_source");
		}catch (Exception e){
			order_source = "";
		}
		String share_guide = object.getString("share_guide");

		object.put("is_create", "N");// 订单有效，非草稿单
		JSONArray items = object.getJSONArray("orderItem");
		Double order_amount_pay = 0d;
		Double order_amount = 0d;
		String order_time = TimeUtils.getTime(System.currentTimeMillis());
		int order_num = 0;
		Double order_freight = 0d;// 默认免运费
		String is_online_pay = "Y";// 默认可在线支付

		JSONObject pay_info = new JSONObject();// 支付信息,默认为未支付
		pay_info.put("pay_status", "0");
		pay_info.put("pay_way", "online");// 默认为线上支付
		// 订单用户信息
		JSONObject order_vip = new JSONObject();
		String exclusive_user = "";
		if (StringUtils.isNotNull(vip_id)){
            order_vip.put("vip_id", vip_id);
            Vip vip = mongoTemplate.findOne(Query.query(Criteria.where("vip_id").is(vip_id)),Vip.class);
            if (null == vip){
                order_vip.put("vip_name","未知顾客");
            }else {
            	//VIP的user_id为专属客服
				exclusive_user = vip.getUser_id();
                String vip_name = vip.getVip_name();
                if (StringUtils.isNull(vip_name)){
                    vip_name = vip.getNick_name();
                }
                order_vip.put("vip_name",vip_name);
                String bing_user_id = vip.getUser_id();
                if (StringUtils.isNull(team_id)){
                    team_id = vip.getTeam_id();
                }
                if(StringUtils.isNotNull(bing_user_id) && StringUtils.isNull(user_id)){
                    user_id = bing_user_id;
                    object.put("user_id",user_id);
                }
            }
        }

		JSONArray array = new JSONArray();
		String product_name_ = "";
		for (int i = 0; i < items.size(); i++) {
			String is_group = null;
			JSONObject item = items.getJSONObject(i);
			item.getString("product_id");
			if (item.getIntValue("num") <= 0){
				return new DataResponse().setStatus(Status.FAILED).setMsg("商品数量有误，请重新选择商品");
			}
			is_group = item.getString("is_group");
			if (!"Y".equals(is_group)){
				item.put("user_id",user_id);
				JSONObject product = getProductInfoV2(item);
				String sku_id = product.getString("sku_id");
				//team_id 为空时，先取商品的团队ID，再取用户所在的团队
				String team_id_product = item.getString("team_id");
				if(StringUtils.isNull(team_id)){
					team_id = team_id_product;
				}
				if (StringUtils.isNull(team_id) && StringUtils.isNotNull(user_id)){
					Team team = mongoTemplate.findOne(Query.query(Criteria.where("members").in(user_id)),Team.class);
					if (null != team){
						team_id = team.get_id().toString();
					}
				}

				product.put("team_id",team_id);

				product_name_ = product.getString("product_name");
				if(StringUtils.isNotNull(product.get("on_sale"))){
					int on_sale = product.getInteger("on_sale");
					if (on_sale != 1){
						return new DataResponse().setStatus(Status.FAILED).setMsg("商品："+product_name_+" 已被下架，请重新选择商品");
					}
				}

				if (StringUtils.isNotNull(sku_id)){

					Sku sku = mongoTemplate.findOne(new Query(Criteria.where("_id").is(new ObjectId(sku_id))),Sku.class);
					if (sku == null){
						return new DataResponse().setStatus(Status.FAILED).setMsg("商品："+product_name_+"条码数据有误");
					}
					if (!"Y".equals(sku.getIs_active())){
						JSONArray specArray = sku.getSpec_array();
						List<ObjectId> objectIds = new ArrayList<>();
						for (int j = 0;j<specArray.size();j++){
							objectIds.add(new ObjectId(specArray.getJSONObject(j).getString("spec_item_id")));
						}
						StringBuffer specItemName = new StringBuffer();
						if (!objectIds.isEmpty()){
							Query query = new Query(Criteria.where("_id").in(objectIds));
							List<SpecItem> specItem = mongoTemplate.find(query,SpecItem.class);
							if (StringUtils.isNotNull(specItem)){
								for (int j = 0;j<specItem.size();j++){
									specItemName.append(specItem.get(j).getName());
								}
							}
						}
						return new DataResponse().setStatus(Status.FAILED).setMsg("商品："+product_name_+specItemName+" 已无法购买，请重新选择商品");
					}
					if (sku.getPrice() > 0){
						product.put("product_price",sku.getPrice());
						product.put("sku_code",sku.getOutter_id());
						JSONArray jsonArray = sku.getSpec_array();
						JSONArray spec_array = new JSONArray();
						for (int j = 0;j<jsonArray.size();j++){
							JSONObject object1 = jsonArray.getJSONObject(j);
							String spec_id = object1.getString("spec_id");
							String spec_item_id = object1.getString("spec_item_id");
							Spec spec = mongoTemplate.findOne(Query.query(Criteria.where("spec_id").is(spec_id)),Spec.class);
							SpecItem specItem = mongoTemplate.findOne(Query.query(Criteria.where("spec_item_id").is(spec_item_id)),SpecItem.class);
							if (null != spec){
								object1.put("name",spec.getName());
							}
							if (null != specItem){
								object1.put("spec_item_name",specItem.getName());
							}
							spec_array.add(object1);
						}
						product.put("spec_array",spec_array);
					}
				}
				if(StringUtils.isNotNull(team_id)){
					// 如果有团队ID时，需要判断商品是否已上架，下架已不允许购买
					String status = product.getString("status");
					String product_name = product.getString("product_name");
					if ("2".equals(status)){
						return new DataResponse().setStatus(Status.FAILED).setMsg("该商品："+product_name+" 已下架，请重新选择商品");
					}else {
						//获取团队的支付方式id
						JSONObject payinfo = new JSONObject();
						payinfo.put("team_id", team_id);
						DataRequest dataRequest1 = new DataRequest();
						dataRequest1.setData(payinfo);
						DataResponse paydataresponse = dataAgent.callRest(dataRequest1, "/paymentAccount/getHierarchyPaymentAccount");
						if ("SUCCESS".equals(paydataresponse.getStatus().toString())) {
							payinfo = paydataresponse.getData();
							if (payinfo.containsKey("payment_account_id")) {
								product.put("payment_account_id", payinfo.getString("payment_account_id"));
							}
						}
					}
				}
				order_amount_pay += product.getDouble("product_price") * product.getDouble("product_num");
				order_amount += product.getDouble("product_price") * product.getDouble("product_num");
				order_num += product.getIntValue("product_num");
				array.add(product);
			}else {
				JSONObject product = getProductInfoV2(item);
				//team_id 为空时，先取商品的团队ID，再取用户所在的团队
				String team_id_product = item.getString("team_id");
				if(StringUtils.isNull(team_id)){
					team_id = team_id_product;
				}
				if (StringUtils.isNull(team_id) && StringUtils.isNotNull(user_id)){
					Team team = mongoTemplate.findOne(Query.query(Criteria.where("members").in(user_id)),Team.class);
					if (null != team){
						team_id = team.get_id().toString();
					}
				}
				product.put("team_id",team_id);
				product_name_ = product.getString("product_name");
				if(StringUtils.isNotNull(product.get("on_sale"))){
					int on_sale = product.getInteger("on_sale");
					if (on_sale != 1){
						return new DataResponse().setStatus(Status.FAILED).setMsg("商品："+product_name_+" 已被下架，请重新选择商品");
					}
				}
				order_amount_pay += product.getDouble("product_price") * product.getDouble("product_num");
				order_amount += product.getDouble("product_price") * product.getDouble("product_num");
				order_num += product.getIntValue("product_num");
				array.add(product);
			}
		}

        if(StringUtils.isNotNull(vip_id)){
            object.put("order_vip", order_vip);
        }
        //如果是直播下单，添加直播的主题和开始时间
		if(StringUtils.isNotNull(livingid)) {
			DataRequest livRequest = new DataRequest();
			JSONObject livInfo = new JSONObject();

			try {
				livInfo.put("mini_appid", mini_appid);
				livInfo.put("livingid", livingid);
				livRequest.setData(livInfo);
				DataResponse livResponse = wechatService.getData("/live/getLivingInfo", livRequest);
				JSONObject livData = livResponse.getData();
				if (StringUtils.isNotNull(livData.get("theme"))){

					object.put("living_theme", livData.get("theme"));
				}else{
					log.error("theme is null prams:"+JSON.toJSONString(livData) );
				}
				if (StringUtils.isNotNull(livData.get("living_start"))){
					object.put("living_start", livData.get("living_start"));
				}else{
					log.error("theme is null prams:"+JSON.toJSONString(livData) );
				}

				log.debug("---| get living share info, param:" + JSON.toJSONString(livRequest) + ", response:{}"
						+ JSON.toJSONString(livResponse));

			} catch (Exception e) {
				log.debug("---| get living info error" + e.getLocalizedMessage());
			}
			if(StringUtils.isNotNull(order_source)) {
				object.put("order_source", order_source);
			}
			else {
				log.error("living is null prams:"+JSON.toJSONString(dataRequest) );
			}
			if(StringUtils.isNotNull(share_guide)) {
				object.put("share_guide", share_guide);
			}
			else {
				log.error("share_guide is null prams:"+JSON.toJSONString(dataRequest) );
			}

		}
		else {
			object.put("share_guide",share_guide);
			object.put("order_source",order_source);
            object.put("living_start","");
			object.put("living_theme","");
			object.put("livingid",livingid);

		}


		object.put("order_time", order_time);
		object.put("order_freight", order_freight);
		object.put("is_online_pay", is_online_pay);
		object.put("pay_info", pay_info);
		object.put("productList", array);
		object.put("order_amount_pay", order_amount_pay);
		object.put("order_num", order_num);
		object.put("order_amount", order_amount);
		object.put("order_type", "0");// 新订单理论都是普通订单
		object.put("type", type);
		object.put("exclusive_user", exclusive_user);
		object.put("order_pay_status", "0");// 0未支付

		log.info("-----addv4---"+dataRequest);

		DataResponse dataResponse = addv4(dataRequest);
		if ("SUCCESS".equals(dataResponse.getStatus().toString())) {
			String id = dataResponse.getData().getString("id");
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("order_id", id);
			jsonObject.put("url", api_server_domain + "/order/getUrl?order_id="+id+"&url="+weixin_server_order_url);

			return new DataResponse().setData(jsonObject).setStatus(Status.SUCCESS).setCode("0");
		} else {
			if(StringUtils.isNotNull(dataResponse.getMsg())){
				return dataResponse;
			}
			return new DataResponse().setStatus(Status.FAILED).setMsg("创建订单失败");
		}

	}

	/**
	 * 获取商品信息
	 */
	public JSONObject getProductInfoV2(JSONObject jsonObject) {
		JSONObject product = new JSONObject();
		String sku_id = jsonObject.getString("sku_id");
		String team_id = jsonObject.getString("team_id");
		String user_id = jsonObject.getString("user_id");
		String product_id = jsonObject.getString("product_id");
		int num = jsonObject.getIntValue("num");
		BasicDBObject basicDBObject = new BasicDBObject();
		basicDBObject.put("product_id", product_id);
		DBObject dbObject_product = mongoTemplate.getCollection("def_product").findOne(basicDBObject);
		JSONObject object_product = JSONObject.parseObject(JSON.toJSONString(dbObject_product));
		product.put("product_id", product_id);

		product.put("product_no", dbObject_product.get("product_no"));// 商品编码
		product.put("team_id",team_id);// 商品带入团队ID
		product.put("select_group_info", jsonObject.getJSONArray("select_group_info"));// 商品带入拼团时选中的零件信息
		if(StringUtils.isNotNull(jsonObject.getString("is_group"))){
			product.put("is_group", jsonObject.getString("is_group"));// 标志是否是拼团商品
		}else {
			product.put("is_group", "N");// 标志是否是拼团商品
		}
		product.put("product_price", Double.valueOf(object_product.getDoubleValue("product_price")));

		if(StringUtils.isNotNull(team_id)){
			basicDBObject = new BasicDBObject();
			basicDBObject.put("team_id", team_id);
			basicDBObject.put("product_id", product_id);
			DBObject dbObject = mongoTemplate.getCollection("def_team_product").findOne(basicDBObject);
			Map map = dbObject.toMap();
			JSONObject param = new JSONObject();
			param.put("team_id",team_id);
			param.put("sku_id",sku_id);
			param.put("product_id",product_id);
			param.put("team_product",JSONObject.parseObject(JSON.toJSONString(dbObject)));
			JSONObject jsonObject1 = dataAgent.getData(param,"/teamProduct/getTeamSkuPrice");
			product.put("product_price", jsonObject1.getString("team_sku_price")); // 获取商品的团队sku价格
			product.put("team_product_id", map.get("_id").toString());// 团队商品ID
			product.put("status", map.get("status").toString());// 团队商品的商品状态
			//如果团队有绑定佣金规则，则需要根据会员等级增加佣金比例返回
            if (map.containsKey("team_commission_rule_id") && null != map.get("team_commission_rule_id")){
            	String team_commission_rule_id = map.get("team_commission_rule_id").toString();
            	if (StringUtils.isNotNull(team_commission_rule_id) ){// 绑定了佣金规则
					product.put("team_commission_rule_id", team_commission_rule_id);

					//commission_scale 佣金比例（折扣价）
					TeamCommissionRule teamCommissionRule = mongoTemplate.findOne(Query.query(Criteria.where("_id").is(new ObjectId(team_commission_rule_id))),TeamCommissionRule.class);
					String commission_scale = "";
					if (null != teamCommissionRule){
						JSONArray grades = teamCommissionRule.getGrades();
						if (null != grades){
							TeamMember teamMember = mongoTemplate.findOne(Query.query(Criteria.where("team_id").is(team_id).and("user_id").is(user_id)),TeamMember.class);
							if (null != teamMember){
								String grade_id = teamMember.getGrade_id();
								for (int i = 0;i<grades.size(); i++) {
									JSONObject gradeItem = grades.getJSONObject(i);
									if (gradeItem.containsValue(grade_id)){
										commission_scale = gradeItem.getString("grade_scale");
									}
                                }
							}
						}
					}
					product.put("commission_scale", commission_scale);
				}
			}
		}
		product.put("creator_id", object_product.getString("creator_id"));// 商品创建者id
		product.put("on_sale", object_product.get("on_sale"));// 是否是上架商品
		product.put("product_desc", object_product.getJSONArray("product_desc"));// 商品的描述
		product.put("product_name", object_product.getString("product_name"));// 商品名称
		JSONObject object = new JSONObject();
		object.put("image_url", object_product.getString("first_image_url"));
		JSONArray array = new JSONArray();
		array.add(object);
		product.put("product_image_url", array);
		product.put("corp_code", object_product.getString("corp_code"));// 商户corp_code
		product.put("product_url", object_product.getJSONArray("product_url"));// 获取商品的小图

		product.put("product_num", num);
		if (StringUtils.isNotNull(sku_id)){
			product.put("sku_id", sku_id);
		}

		return product;
	}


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

            JSONObject product = array.getJSONObject(i);
            team_id = product.getString("team_id");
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

        String living_id = StringUtils.isNotNull(data.getString("living_id")) ? data.getString("living_id") : data.getString("livingid");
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
                if (StringUtils.isNull(sku_code) && StringUtils.isNotNull(sku_id)) {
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

    public void insertRemind(DataRequest dataRequest, String product_id, String team_id) {
        /*
         * 订单提醒
         */
        JSONObject object = dataRequest.getData();
        JSONArray array = dataRequest.getData().getJSONArray("recurrenceList");//存储提醒的集合
        String order_time = object.getString("order_time");//下单时间
        String user_id = object.getString("user_id");//代理商id
        JSONObject vip_order = object.getJSONObject("order_vip");//提醒者
        JSONArray recurrenceList = new JSONArray();
        for (int i = 0; i < array.size(); i++) {
            JSONObject jsonObject_recurrence = array.getJSONObject(i);
            jsonObject_recurrence.put("order_time", order_time);
            jsonObject_recurrence.put("cycle", "1");
            //根据多个提醒,循环创建多个
            Memorandum memorandum = new Memorandum();
            /*
             添加团队team_id
            */
            if (StringUtils.isNotNull(team_id)) {
                memorandum.setTeam_id(team_id);
            }

            memorandum.setContent(jsonObject_recurrence.getString("remind_content"));//内容
            String start_time = DateSwitchUtil.toString(MongodbUtil.getStartTime(jsonObject_recurrence));
            jsonObject_recurrence.put("start_time", start_time);
            memorandum.setRemind_time(start_time);//提醒时间
            JSONArray jsonArray = new JSONArray();
            jsonArray.add(vip_order);
            memorandum.set_id(new ObjectId());
            memorandum.setUser_id(user_id);//记录user_id
            memorandum.setIs_active("Y");//是否有效
            memorandum.setCreator_id(user_id);//创建人id
            memorandum.setCreated_date(TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));//创建时间
            memorandum.setModifier_id(user_id);//修改人id
            memorandum.setModified_date(memorandum.getCreated_date());//修改时间
            memorandum.setVipList(jsonArray);
            memorandum.setClass_name("kr.soltadex.weitaokr.task.vip.vipremind.VipRemindJob");
            //构建Cron表达式，需要开始事件与结束事件
            String start_time_str = jsonObject_recurrence.getString("start_time");
            if (StringUtils.isNull(start_time_str)) {
                start_time_str = DateSwitchUtil.getCurrentDate();
                jsonObject_recurrence.put("start_time", start_time_str);
            }
            //结束时间设为提醒时间
            jsonObject_recurrence.put("end_time", start_time);
            String cron = MongodbUtil.cron_expression(jsonObject_recurrence);
            jsonObject_recurrence.put("cron", cron);
            memorandum.setRecurrence(jsonObject_recurrence);
            //创建备忘录
            log.info("create begin....");
            mongoTemplate.save(memorandum);
            log.info("create end...");

            //创建队列
            QueueParam qp = new QueueParam();
            qp.set_id(new ObjectId());
            qp.setUser_id(memorandum.getUser_id());
            qp.setCreator_id(user_id);
            qp.setCreated_date(memorandum.getCreated_date());
            qp.setModifier_id(user_id);
            qp.setModified_date(memorandum.getModified_date());
            qp.setIs_active("Y");
            qp.setName("_id");
            qp.setValue(memorandum.get_id().toString());
            qp.setQueue_item_id(memorandum.get_id().toString());
            mongoTemplate.save(qp);

            //添加任务
            String str = memorandum.toString();
            log.info("str:" + str);
            jobService.addJob(JSON.parseObject(str));
            jsonObject_recurrence.put("remind_id", memorandum.get_id().toString());
            recurrenceList.add(jsonObject_recurrence);
        }
        Query query = new Query();
        query.addCriteria(Criteria.where("order_id").is(product_id));
        Update update = new Update();
        update.set("recurrenceList", recurrenceList);
        mongoTemplate.upsert(query, update, Order.class);
    }

    public void updateOrderRemind(DataRequest dataRequest, String order_id) {
        /*
         * 订单提醒
         */
        JSONObject jsonObject = dataRequest.getData();
        JSONArray array = jsonObject.getJSONArray("recurrenceList");
        String order_time = jsonObject.getString("order_time");
        Query query = new Query();
        query.addCriteria(Criteria.where("order_id").is(order_id));
        Order order = mongoTemplate.findOne(query, Order.class);
        if (StringUtils.isNull(order_time)) {
            order_time = order.getOrder_time();
        }
        String user_id = order.getUser_id();
        JSONObject vip_order = order.getOrder_vip();
        JSONArray recurrenceList = new JSONArray();
        for (int i = 0; i < array.size(); i++) {
            JSONObject jsonObject_recurrence = array.getJSONObject(i);
            String remind_id = jsonObject_recurrence.getString("remind_id");
            if (StringUtils.isNotNull(remind_id)) {
                //移除定时任务
                JSONObject object = new JSONObject();
                object.put("user_id", user_id);
                object.put("id", remind_id);
                jobService.removeJob(object);
                //删除存储的备忘录
                Query query_remind = new Query();
                query_remind.addCriteria(Criteria.where("_id").is(new ObjectId(remind_id)));
                mongoTemplate.remove(query_remind, Memorandum.class);
            }
            jsonObject_recurrence.put("order_time", order_time);
            jsonObject_recurrence.put("cycle", "1");
            //根据多个提醒,循环创建多个
            Memorandum memorandum = new Memorandum();
            memorandum.setContent(jsonObject_recurrence.getString("remind_content"));//内容
            String start_time = DateSwitchUtil.toString(MongodbUtil.getStartTime(jsonObject_recurrence));
            jsonObject_recurrence.put("start_time", start_time);
            memorandum.setRemind_time(start_time);//提醒时间
            JSONArray jsonArray = new JSONArray();
            jsonArray.add(vip_order);
            memorandum.set_id(new ObjectId());
            memorandum.setUser_id(user_id);//记录user_id
            memorandum.setIs_active("Y");//是否有效
            memorandum.setCreator_id(user_id);//创建人id
            memorandum.setCreated_date(TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));//创建时间
            memorandum.setModifier_id(user_id);//修改人id
            memorandum.setModified_date(memorandum.getCreated_date());//修改时间
            memorandum.setVipList(jsonArray);
            memorandum.setClass_name("kr.soltadex.weitaokr.task.vip.vipremind.VipRemindJob");
            //构建Cron表达式，需要开始事件与结束事件
            String start_time_str = jsonObject_recurrence.getString("start_time");
            if (StringUtils.isNull(start_time_str)) {
                start_time_str = DateSwitchUtil.getCurrentDate();
                jsonObject_recurrence.put("start_time", start_time_str);
            }
            //结束时间设为提醒时间
            jsonObject_recurrence.put("end_time", start_time);
            String cron = MongodbUtil.cron_expression(jsonObject_recurrence);
            jsonObject_recurrence.put("cron", cron);
            memorandum.setRecurrence(jsonObject_recurrence);
            //创建备忘录
            log.info("create begin....");
            mongoTemplate.save(memorandum);
            log.info("create end...");
            //创建队列
            QueueParam qp = new QueueParam();
            qp.set_id(new ObjectId());
            qp.setUser_id(memorandum.getUser_id());
            qp.setCreator_id(user_id);
            qp.setCreated_date(memorandum.getCreated_date());
            qp.setModifier_id(user_id);
            qp.setModified_date(memorandum.getModified_date());
            qp.setIs_active("Y");
            qp.setName("_id");
            qp.setValue(memorandum.get_id().toString());
            qp.setQueue_item_id(memorandum.get_id().toString());
            //保存
            mongoTemplate.save(qp);
            //添加任务
            String str = memorandum.toString();
            log.info("str:" + str);
            jobService.addJob(JSON.parseObject(str));
            jsonObject_recurrence.put("remind_id", memorandum.get_id().toString());
            recurrenceList.add(jsonObject_recurrence);
        }
        Update update = new Update();
        update.set("recurrenceList", recurrenceList);
        mongoTemplate.upsert(query, update, Order.class);
    }

    public void insertlogisict(JSONObject object) {
        String logistics_code = object.getString("logistics_code");
        String order_id = object.getString("order_id");
        String logistics_name = object.getString("logistics_name");
        String shipper_code = object.getString("shipper_code");
        String is_one = object.getString("is_one");//是否合并多序号
        String is_postage = object.getString("is_postage");//是否包邮
        JSONArray product_list = object.getJSONArray("product_list");//物流商品
        Double logistics_freight = object.getDouble("freight");//物流费
        //根据物流单号，所属订单，物流公司编码去物流表查询对应物流信息
        //*********查询是否有这个物流信息
        Query query = new Query();
        query.addCriteria(Criteria.where("shipper_code").is(shipper_code));
        query.addCriteria(Criteria.where("order_id").is(order_id));
        query.addCriteria(Criteria.where("logistics_code").is(logistics_code));
        Logistics logisticsOne = mongoTemplate.findOne(query, Logistics.class);
        //查询快递的配置信息
        Query query11 = new Query();
        query11.addCriteria(Criteria.where("logistics_name").is(logistics_name));
        query11.addCriteria(Criteria.where("shipper_code").is(shipper_code));
        Express express = mongoTemplate.findOne(query11, Express.class);
        String kuaidi100 = "";
        if (null != express) {
            kuaidi100 = StringUtils.checkString(express.getKuaidi100());
        }
        if (null == logisticsOne) {
            //*********没有物流信息，添加一条物流信息
            Logistics logistics = new Logistics();
            logistics.setIs_logistics("Y");//是否有效
            logistics.setLogistics_code(logistics_code);//物流单号
            logistics.setProductList(product_list);//物流商品列表
            logistics.setShipper_code(shipper_code);//物流公司编码
            logistics.setIs_one(is_one);//物流多单合并
            logistics.setIs_postage(is_postage);//是否包邮
            logistics.setFreight(logistics_freight);//物流费
            logistics.setLogistics_name(logistics_name);//物流名称
            logistics.setOrder_id(order_id);//订单号
            logistics.setKuaidi100(kuaidi100);//订阅实时物流需要用到的kuaidi100
            mongoTemplate.save(logistics);
            //实时订阅物流信息
            kdniaoService.subOrderTraces(shipper_code, logistics_code, order_id);
            //物流即时查询
            kdniaoService.queryOrderTraces(shipper_code, logistics_code);
        } else {
            //*********已经有这个物流信息，修改是否包邮，或者是否多单合并，乃至物流商品
            Update update = new Update();
            update.set("logistics_code", logistics_code);
            update.set("logistics_name", logistics_name);
            update.set("shipper_code", shipper_code);
            update.set("kuaidi100", kuaidi100);
            update.set("is_one", is_one);//物流多单合并
            update.set("is_postage", is_postage);//是否包邮
            update.set("productList", product_list);//物流商品列表
            update.set("freight", logistics_freight);//运费
            mongoTemplate.upsert(query, update, Logistics.class);
        }
    }

    /**
     * 修改订单信息
     *
     * @param dataRequest
     * @return
     */
    @Override
    @CacheEvict(value = "order", allEntries = true)
    public DataResponse mod(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String _id = data.getString("id");
        String user_id = data.getString("user_id");
        JSONArray array = data.getJSONArray("productList");
        String team_id = "";
        for (int i = 0; i < array.size(); i++) {
            team_id = array.getJSONObject(i).getString("team_id");
        }
        String grade_id = "";
        if (StringUtils.isNotNull(team_id)) {
            JSONObject param_user = new JSONObject();
            param_user.put("user_id", user_id);
            param_user.put("team_id", team_id);
            grade_id = teamAgent.getData(param_user, "/team/getTeamMemberGrade").getString("grade_id");
        }
        array = setOrderDetailProductParentTeam(array, grade_id);
        BasicDBObject basicDBObject = new BasicDBObject();
        BasicDBObject update = new BasicDBObject();
        if (data.containsKey("order_price")) {
            basicDBObject.put("order_price", data.getDouble("order_price"));
        }
        if (data.containsKey("order_reback_time")) {
            basicDBObject.put("order_reback_time", data.getJSONObject("order_reback_time"));
        }
        if (data.containsKey("order_vip")) {
            basicDBObject.put("order_vip", data.getJSONObject("order_vip"));
        }
        if (data.containsKey("order_freight")) {
            basicDBObject.put("order_freight", data.getString("order_freight"));
        }
        if (data.containsKey("order_num")) {//数量
            basicDBObject.put("order_num", data.getString("order_num"));
        }
        if (data.containsKey("productList")) {//商品列表
            basicDBObject.put("productList", data.getJSONArray("productList"));
        }
        if (data.containsKey("recurrence")) {
            basicDBObject.put("recurrence", data.getJSONObject("recurrence"));
        }
        if (data.containsKey("recurrenceList")) {
            basicDBObject.put("recurrenceList", data.getJSONArray("recurrenceList"));
        }
        basicDBObject.put("modified_date", TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));//修改时间
        update.put("$set", basicDBObject);
        //查询
        BasicDBObject query = new BasicDBObject();
        query.put("_id", new ObjectId(_id));
        log.info("update>>" + update + ">>>>>>>>>" + "query>>>>>>>" + query);
        WriteResult writeResult = mongoTemplate.getCollection("def_order").updateMulti(query, update);
        if (writeResult.getN() > 0) {
            writeResult = mongoTemplate.getCollection("def_order_detail").updateMulti(query, update);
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

    public JSONArray operateProduct(JSONArray array, Double order_amount_pay, Double order_amount, String id, Double fright) {
        if (StringUtils.isNotNull(id)) {
            Query query_ = new Query();
            query_.addCriteria(Criteria.where("_id").is(new ObjectId(id)));
            Order order = mongoTemplate.findOne(query_, Order.class);
            if (StringUtils.isNull(array)) {
                array = order.getProductList();
            }
            if (StringUtils.isNull(order_amount_pay)) {
                order_amount_pay = order.getOrder_amount_pay();
            }
            if (StringUtils.isNull(order_amount)) {
                order_amount = order.getOrder_amount();
            }
            if (StringUtils.isNull(fright)) {
                fright = order.getOrder_freight();
            }
        }
        order_amount_pay = order_amount_pay - fright;
        JSONArray array_product = new JSONArray();
        Double product_all = 0.0;
        for (int i = 0; i < array.size(); i++) {
            JSONObject object = array.getJSONObject(i);
            Double product_price = object.getDouble("product_price");
            Double product_num = object.getDouble("product_num");
            Double product_amount = 0.0;
            if (order_amount > 0) {
                Double s = (product_price * product_num / order_amount) * order_amount_pay;
                product_amount = NumberUtil.round(s);
            } else {
                product_amount = 0.0;
            }
            log.info(product_amount);
            //最后一个商品取剩余金额，避免四舍五入误差
            if (i == array.size() - 1) {
                if (i != 0) {
                    object.put("product_amount", NumberUtil.round(order_amount_pay - product_all));
                } else {
                    object.put("product_amount", product_amount);
                }
            } else {
                object.put("product_amount", product_amount);
            }
            product_all += product_amount;
            array_product.add(object);
        }
        return array_product;
    }

	/**
	 * 订单修改服务
	 */
    @Override
	@CacheEvict(value="order", allEntries=true)
    public DataResponse modv3(DataRequest dataRequest){
        DataResponse dataResponse = new DataResponse();
        JSONObject data=dataRequest.getData();
        String _id = data.getString("id"); //订单流水号
        Query query_ = new Query();
        query_.addCriteria(Criteria.where("order_id").is(_id));
        Order order = (Order) mongoTemplate.findOne(query_, Order.class);
        String old_pay_status = order.getPay_status();
        String order_no = order.getOrder_no();
        String team_id = "";
        String trade_type = order.getTrade_type();
        JSONArray productList=order.getProductList();
        JSONObject order_vip = order.getOrder_vip();
        String vip_id = "";
        if(null !=order_vip && order_vip.size()>0){
            vip_id = order_vip.getString("vip_id");
        }
        for (int i = 0; i < productList.size();i++){
            JSONObject member = productList.getJSONObject(i);
            team_id = member.getString("team_id");
        }

        JSONArray order_product_array = data.getJSONArray("productList");
        String user_id = data.getString("user_id");
        //获取用户的团队级别
        for (int i = 0; i < productList.size();i++){
            JSONObject member = productList.getJSONObject(i);
            team_id = member.getString("team_id");
        }
        String grade_id = "";
        if(StringUtils.isNotNull(team_id)){
            JSONObject param_user = new JSONObject();
            param_user.put("user_id",user_id);
            param_user.put("team_id",team_id);
            JSONObject team_grade = teamAgent.getData(param_user,"/team/getTeamMemberGrade");
            grade_id = team_grade.getString("grade_id");
        }

        //判断下该用户能否把该针对该商品享受一级团队折扣
        order_product_array = setOrderDetailProductParentTeam(order_product_array,grade_id);

        Update basicDBObject = new Update();
        JSONArray array = new JSONArray();

        if(data.containsKey("order_amount_pay")){
            basicDBObject.set("order_amount_pay" , NumberUtil.round(data.getDoubleValue("order_amount_pay")) );
            //支付金额有改动

            array = operateProduct(data.getJSONArray("productList"),NumberUtil.round(data.getDoubleValue("order_amount_pay")), NumberUtil.round(data.getDoubleValue("order_amount")), _id,NumberUtil.round(data.getDoubleValue("order_freight")));
        }
        if(data.containsKey("seller_remark")){

            basicDBObject.set("seller_remark",data.getString("seller_remark"));
        }
        if(data.containsKey("order_amount")){

            basicDBObject.set("order_amount",NumberUtil.round(data.getDoubleValue("order_amount")));
            //支付金额有改动

            array = operateProduct(data.getJSONArray("productList"),NumberUtil.round(data.getDoubleValue("order_amount_pay")), NumberUtil.round(data.getDoubleValue("order_amount")), _id,NumberUtil.round(data.getDoubleValue("order_freight")));
        }
        if (data.containsKey("order_status")){

            basicDBObject.set("order_status",data.getString("order_status"));
            if("1".equals(data.getString("order_status"))){  //订单完成更新物流时间
                basicDBObject.set("logistics_time", TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));
            }
        }

        if (data.containsKey("pay_status")){

            basicDBObject.set("pay_status",data.getString("pay_status"));
            if("1".equals(data.getString("pay_status"))){
                basicDBObject.set("pay_date", TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));

            }
        }

        if (data.containsKey("is_online_pay")){

            basicDBObject.set("is_online_pay",data.getString("is_online_pay"));
        }

        if (data.containsKey("trade_type")){
            trade_type = data.getString("trade_type");
            basicDBObject.set("trade_type",data.getString("trade_type"));
        }

        if (data.containsKey("order_vip")){//vip_id

            basicDBObject.set("order_vip",data.getJSONObject("order_vip"));
        }

        if (data.containsKey("order_freight")){
            basicDBObject.set("order_freight",data.getDoubleValue("order_freight"));
            array = operateProduct(data.getJSONArray("productList"),data.getDoubleValue("order_amount_pay"), data.getDoubleValue("order_amount"), _id,NumberUtil.round(data.getDoubleValue("order_freight")));
        }
        if (data.containsKey("order_num")){
            basicDBObject.set("order_num",data.getIntValue("order_num"));
        }

        //修改productList,逐个校验商品是否存在及库存是否充足
        if (data.containsKey("productList")){
            basicDBObject.set("productList",data.getJSONArray("productList"));
            array = operateProduct(data.getJSONArray("productList"),data.getDoubleValue("order_amount_pay"), data.getDoubleValue("order_amount"), _id,NumberUtil.round(data.getDoubleValue("order_freight")));

            Double product_amount = 0.0;
            Double product_price = 0.0;
            int product_num = 0;


            JSONArray newArray = new JSONArray();
            for (int i =0;i<array.size();i++){
                JSONObject product=array.getJSONObject(i);
                String product_id=product.getString("product_id");
                product_num=product.getIntValue("product_num");
                team_id=product.getString("team_id");
                Query q = new Query();
                q.addCriteria(Criteria.where("product_id").is(product_id));
                Product productInfo = (Product) mongoTemplate.findOne(q, Product.class);
                String sku_id = getProductSkuId(product_id);
                //规格产品赋值普通skuid
                if (StringUtils.isNotNull(sku_id)){
                    product.put("sku_id",sku_id);
                }
                if(productInfo==null){
                    JSONObject da = new JSONObject();
                    da.put("msg",product.getString("product_name")+"已被删除，请重新下单");
                    dataResponse.setStatus(Status.FAILED).setCode("0").setId(dataRequest.getId()).setData(da).setMsg(product.getString("product_name")+"已被删除，请重新下单");
                    return  dataResponse;
                }
                JSONObject object=new JSONObject();
                object.put("product_id",product_id);
                object.put("product_num",product_num);
                object.put("sku_id",sku_id);
                object.put("team_id",team_id);
                object.put("trade_type",trade_type);
                if(checkStock( object,productInfo )){//返回为true为库存不足
                    dataResponse.setStatus(Status.FAILED)
                            .setMsg("商品\""+productInfo.getProduct_name()+"\"库存不足，请移除该商品后重新下单！").setId(dataRequest.getId());
                    return dataResponse;
                }
                product_amount = product.getDoubleValue("product_amount");
                product_price = product.getDoubleValue("product_price");
                product_num=product.getIntValue("product_num");
                product.remove("product_amount");
                product.put("product_amount", product_amount);
                product.remove("product_num");
                product.put("product_num", product_num);
                product.remove("product_price");
                product.put("product_price", product_price);
                newArray.add(product);

            }
            array = newArray;
        }
        if ( array.size()>0){
            basicDBObject.set("productList",array);
        }
        //订单催单
        if(data.containsKey("recurrenceList")){
            updateOrderRemind(dataRequest,_id);
        }

        if (data.containsKey("logisticsList")){
            JSONArray jsonArray = data.getJSONArray("logisticsList");
            JSONArray array3 = new JSONArray();
            for (int i=0;i<jsonArray.size();i++){
                JSONObject object = jsonArray.getJSONObject(i);
                JSONArray array1 = object.getJSONArray("product_list");
                JSONArray array2 = new JSONArray();
                if(null != array1){
                    for (int j=0;j<array1.size();j++){
                        JSONObject jsonObject = array1.getJSONObject(j);
                        jsonObject.put("product_price",Double.valueOf(jsonObject.getDoubleValue("product_price")));
                        jsonObject.put("product_num",Integer.valueOf(jsonObject.getIntValue("product_num")));
                        jsonObject.put("product_amount",Double.valueOf(jsonObject.getDoubleValue("product_amount")));
                        array2.add(jsonObject);
                    }
                }
                object.put("product_list",array2);
                array3.add(object);
            }
            basicDBObject.set("logisticsList",array3);
           JSONArray logistics_info = data.getJSONArray("logisticsList");
           if(null != logistics_info){
               for (int i=0;i<logistics_info.size();i++){
                   insertlogisict(logistics_info.getJSONObject(i));
               }
           }
        }

        // 判断pay_status
        String pay_status = "";
        if (data.containsKey("pay_info")){
            basicDBObject.set("pay_info",data.getJSONObject("pay_info"));
            if(data.getJSONObject("pay_info").containsKey("pay_status")){
                pay_status = data.getJSONObject("pay_info").getString("pay_status");
                if (StringUtils.isNull(pay_status)){
                    String is_pay = data.getJSONObject("pay_info").getString("is_pay");
                    if ("Y".equals(is_pay)){
                         pay_status = "1";
                    }else {
                         pay_status = "0";
                    }
                }

                basicDBObject.set("pay_status",pay_status);
                if("1".equals(pay_status)){

                    String corp_code = order.getProductList().getJSONObject(0).getString("corp_code");
                    if ("C10041".equals(corp_code)){
                        redisClient.getValueOps().setValueString("Order_"+corp_code+order.getOrder_no(),JSON.toJSONString(order));
                    }

                    basicDBObject.set("pay_date", TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));
                }
            }

            if(data.getJSONObject("pay_info").containsKey("pay_way")){
                String pay_way =  data.getJSONObject("pay_info").getString("pay_way");
                trade_type = pay_way;
                basicDBObject.set("trade_type",pay_way);
            }
        }

        // 非微信线上单，已支付的不能改为未支付
        if(!order_no.startsWith("WX") && ("1").equals(old_pay_status) && ("0").equals(pay_status)) {
            JSONObject da = new JSONObject();
            da.put("message", "修改失败");
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId())
                    .setData(da).setMsg("订单已支付");
        }

        if (data.containsKey("express_info")){
            JSONObject a = data.getJSONObject("express_info");
            //更新会员手机号码
            if (a.containsKey("address")){
                JSONObject address = a.getJSONObject("address");
                String vip_phone = address.getString("phone");
                if (StringUtils.isNotNull(vip_id) && address.size()>0 ){
                    Vip vip = mongoTemplate.findOne(Query.query(Criteria.where("vip_id").is(vip_id)), Vip.class);
                    if (vip != null){
                        if (StringUtils.isNull(vip.getVip_phone())){
                            log.info("收货地址更新手机号");
                            mongoTemplate.upsert(Query.query(Criteria.where("vip_id").is(vip_id)), Update.update("vip_phone",vip_phone), Vip.class);
                        }
                    }
                }
            }

            if (StringUtils.isNotNull(data.get("logisticsList"))){
                a.put("is_self_pick","N");
            }
            basicDBObject.set("express_info",a);
        }

        if("1".equals(pay_status)){
            //如果是线上单,不需要判断
            if(!"online".equals(trade_type)){
                Vip vip = mongoTemplate.findOne(Query.query(Criteria.where("vip_id").is(vip_id)), Vip.class);
                if (null == vip || StringUtils.isNotNull(vip.getVip_phone())){
                }else {
                    return dataResponse.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId())
                            .setMsg("请先维护会员手机号");
                }
            }
            basicDBObject.set("pay_date", TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));
        }
        if (data.containsKey("recurrence")){
            basicDBObject.set("recurrence",data.getJSONObject("recurrence"));
        }
        basicDBObject.set("modified_date", TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));

        //将该订单涉及到的优惠券恢复为未使用
        try {
            unUseCoupon(order);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Query query1 = new Query();
        query1.addCriteria(Criteria.where("order_id").is(_id));
        log.info("update>>" + basicDBObject + ">>>>>>>>>query>>>>>>>" + query1);

        DataRequest bankroll = new DataRequest();
        bankroll.setSign("");
        Update update_bank = basicDBObject;
        Update update_new =  basicDBObject;
        if("bankroll".equals(trade_type)){//储值
            //校验储值
            update_bank.set("order_id",_id);
            bankroll.setData(JSONObject.parseObject(update_bank.toString()));
            DataResponse response=orderAgent.callRest(bankroll,"/bankroll/verifyBankroll");
            if (!"SUCCESS".equals(response.getStatus().toString())){
                return response;
            }
        }
        log.info("--update_new----"+update_new);
        WriteResult writeResult = mongoTemplate.upsert(query1, update_new,"def_order" );
        if (writeResult.getN() > 0) {
            //订单修改后调整相关商品的库存
            DataRequest adjuststockRequest = new DataRequest();
            JSONObject datarequest = new JSONObject();
            if (data.containsKey("productList")){
                datarequest.put("productList",data.getJSONArray("productList"));
            }else {
                datarequest.put("productList",productList);
            }
            datarequest.put("user_id",data.getString("user_id"));
            datarequest.put("order_no",order.getOrder_no());
            datarequest.put("type","mod");
            datarequest.put("pay_status",pay_status);
            datarequest.put("is_online_pay",order.getIs_online_pay());
            adjuststockRequest.setData(datarequest);

            //异步调整库存
            Runnable adjuststock=new Runnable() {
                @Override
                public void run() {
                    adjustStock(adjuststockRequest);
                }
            };
            try {
                Thread t= new Thread(adjuststock);//这里会开启一个线程
                t.start();
            } catch (Exception e) {
                log.error("set message error:"+e.getLocalizedMessage(),e);
            }

            //如果支付状态为已支付,消耗储值，发放优惠券
            if(pay_status.equals("1")){
                //消费储值
                if("bankroll".equals(trade_type)){
                    JSONObject jsonObject_bank_consumer = new JSONObject();
                    jsonObject_bank_consumer.put("order_id",_id);
                    bankroll.setData(jsonObject_bank_consumer);
                    DataResponse response = orderAgent.callRest(bankroll,"/bankroll/consume");
                    if (!"SUCCESS".equals(response.getStatus().toString())){
                        return response;
                    }
                }
                //支付时赠送优惠券服务调用
                DataRequest dataRequest1=new DataRequest();
                JSONObject jsonObject=new JSONObject();
                jsonObject.put("order_id",_id);
                dataRequest1.setData(jsonObject);
                log.info("--mod--消费发券----"+jsonObject);
                DataResponse dataResponse1=couponService.getData("/coupon/orderPaySuccessSendCoupon",dataRequest1);
                log.info("--mod--消费发返回----"+dataResponse1);
                //支付成功后异步创建线下订单
                Runnable createOfflineCreate = new Runnable() {
                    @Override
                    public void run() {
                        JSONObject param = new JSONObject();
                        param.put("order_id",_id);
                        orderAgent.getData(param,"/order/createOfflineOrder");
                    }
                };
                try {
                    Thread t = new Thread(createOfflineCreate);//这里会开启一个线程
                    t.start();
                } catch (Exception e) {
                    log.error("set message error:" + e.getLocalizedMessage(), e);
                }

                //更新订单详情表
                //应该对比原来支付与现在支付
                if (old_pay_status.equals("1")){
                    //已支付记录
                    writeResult = mongoTemplate.updateMulti(query1, basicDBObject, "def_order_detail");

                }else if(old_pay_status.equals("0")){

                    BasicDBObject order_query = new BasicDBObject("order_id",order.getOrder_id());//据订单
                    BasicDBObject unwind = new BasicDBObject("$unwind", "$productList");//用户拆解数据
                    BasicDBObject match = new BasicDBObject("$match",order_query);//匹配字段
                    AggregationOutput aggregationOutput = mongoTemplate.getCollection("def_order").aggregate(unwind,match);
                    List<DBObject> list = new ArrayList<DBObject>();
                    for (DBObject object : aggregationOutput.results()) {
                        object.removeField("_id");
                        list.add(object);
                    }

                    mongoTemplate.getCollection("def_order_detail").insert(list);


                    if (StringUtils.isNotNull(team_id)){
                        try {
                            TeamNews news = new TeamNews();
                            news.setNews_type("addOrder");
                            news.setTeam_id(team_id);
                            news.setUser_id(order.getUser_id());
                            JSONObject news_obj = JSON.parseObject(news.toString());
                            JSONObject order_obj = JSONObject.parseObject(order.toString());
                            order_obj.remove("_id");
                            news_obj.put("news_value",order_obj);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }



                }

            }

            JSONObject a = new JSONObject();
            a.put("message", "修改成功");
            dataResponse.setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId()).
                    setData(a);
        } else {
            JSONObject a = new JSONObject();
            a.put("message", "修改失败");
            dataResponse.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId()).
                    setData(a).setMsg("修改失败");
        }
        return dataResponse;
    }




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
                    if (StringUtils.isNull(sku_code) && StringUtils.isNotNull(sku_id)){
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

    /**
     * 修改
     */
    @Override
    @CacheEvict(value = "order", allEntries = true)
    public DataResponse modv2(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        //received params JSONOBJECT
        JSONObject data = dataRequest.getData();
        //order_id
        String _id = data.getString("id");
        // order info
        Query query_ = new Query();
        query_.addCriteria(Criteria.where("order_id").is(_id));
        Order order = mongoTemplate.findOne(query_, Order.class);

        String old_pay_status = order.getPay_status();
        String order_no = order.getOrder_no();
        String team_id = "";

        String is_online_pay = order.getIs_online_pay();
        String trade_type = order.getTrade_type();
        JSONArray productList = order.getProductList();
        JSONObject order_vip = order.getOrder_vip();
        String vip_id = "";
        if (null != order_vip && order_vip.size() > 0) {
            vip_id = order_vip.getString("vip_id");
        }

        for (int i = 0; i < productList.size(); i++) {
            team_id = productList.getJSONObject(i).getString("team_id");
        }
        JSONArray order_product_array = data.getJSONArray("productList");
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
        order_product_array = setOrderDetailProductParentTeam(order_product_array, grade_id);

        Update basicDBObject = new Update();
        JSONArray array = new JSONArray();

        if (data.containsKey("order_amount_pay")) {
            basicDBObject.set("order_amount_pay", NumberUtil.round(data.getDoubleValue("order_amount_pay")));
            array = operateProduct(data.getJSONArray("productList"), NumberUtil.round(data.getDoubleValue("order_amount_pay")), NumberUtil.round(data.getDoubleValue("order_amount")), _id, NumberUtil.round(data.getDoubleValue("order_freight")));
        }
        if (data.containsKey("order_amount")) {
            basicDBObject.set("order_amount", NumberUtil.round(data.getDoubleValue("order_amount")));
            array = operateProduct(data.getJSONArray("productList"), NumberUtil.round(data.getDoubleValue("order_amount_pay")), NumberUtil.round(data.getDoubleValue("order_amount")), _id, NumberUtil.round(data.getDoubleValue("order_freight")));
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
        if (data.containsKey("order_vip")) {
            basicDBObject.set("order_vip", data.getJSONObject("order_vip"));
        }
        if (data.containsKey("order_freight")) {
            basicDBObject.set("order_freight", data.getDoubleValue("order_freight"));
            array = operateProduct(data.getJSONArray("productList"), data.getDoubleValue("order_amount_pay"), data.getDoubleValue("order_amount"), _id, NumberUtil.round(data.getDoubleValue("order_freight")));
        }
        if (data.containsKey("order_num")) {
            basicDBObject.set("order_num", data.getIntValue("order_num"));
        }
        if (data.containsKey("seller_remark")) {
            basicDBObject.set("seller_remark", data.getString("seller_remark"));
        }
        if (data.containsKey("productList")) {
            basicDBObject.set("productList", data.getJSONArray("productList"));
            array = operateProduct(data.getJSONArray("productList"), data.getDoubleValue("order_amount_pay"), data.getDoubleValue("order_amount"), _id, NumberUtil.round(data.getDoubleValue("order_freight")));

            Double product_amount = 0.0;
            Double product_price = 0.0;
            int product_num = 0;

            JSONArray newArray = new JSONArray();
            for (int i = 0; i < array.size(); i++) {
                JSONObject product = array.getJSONObject(i);
                String product_id = product.getString("product_id");
                product_num = product.getIntValue("product_num");
                team_id = product.getString("team_id");

                Query q = new Query();
                q.addCriteria(Criteria.where("product_id").is(product_id));

                Product productInfo = mongoTemplate.findOne(q, Product.class);
                String sku_id = getProductSkuId(product_id);
                if (StringUtils.isNotNull(sku_id)) {
                    product.put("sku_id", sku_id);
                }
                if (productInfo == null) {
                    JSONObject da = new JSONObject();
                    da.put("msg", product.getString("product_name") + "已被删除，请重新下单");

                    dataResponse.setStatus(Status.FAILED).setCode("0").setId(dataRequest.getId())
                            .setData(da)
                            .setMsg(product.getString("product_name") + "已被删除，请重新下单");
                    return dataResponse;
                }
                JSONObject object = new JSONObject();
                object.put("product_id", product_id);
                object.put("product_num", product_num);
                object.put("sku_id", sku_id);
                object.put("team_id", team_id);
                object.put("is_online_pay", is_online_pay);
                if (StringUtils.isNull(trade_type)) {
                    if ("Y".equals(is_online_pay)) {
                        object.put("trade_type", "online");
                    } else {
                        object.put("trade_type", "offline");
                    }
                } else {
                    object.put("trade_type", trade_type);
                }
                boolean ifStock = checkStock(object, productInfo);
                if (ifStock) {
                    dataResponse.setStatus(Status.FAILED).setMsg("商品\"" + productInfo.getProduct_name() + "\"库存不足，请移除该商品后重新下单！").setId(dataRequest.getId());
                    return dataResponse;
                }
                product_amount = product.getDoubleValue("product_amount");
                product_price = product.getDoubleValue("product_price");
                product_num = product.getIntValue("product_num");

                product.remove("product_amount");
                product.put("product_amount", product_amount);
                product.remove("product_num");
                product.put("product_num", product_num);
                product.remove("product_price");
                product.put("product_price", product_price);
                newArray.add(product);
            }
            array = newArray;
        }
        if (array.size() > 0) {
            basicDBObject.set("productList", array);
        }
        if (data.containsKey("recurrenceList")) {
            updateOrderRemind(dataRequest, _id);
        }
        if (data.containsKey("logisticsList")) {
            JSONArray jsonArray = data.getJSONArray("logisticsList");
            JSONArray array3 = new JSONArray();

            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                String logistics_code = object.getString("logistics_code");
                String shipper_code = object.getString("shipper_code");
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

            basicDBObject.set("logisticsList", array3);
            JSONArray logistics_info = data.getJSONArray("logisticsList");
            if (null != logistics_info) {
                for (int i = 0; i < logistics_info.size(); i++) {
                    JSONObject object = logistics_info.getJSONObject(i);
                    insertlogisict(object);
                }
            }
        }
        String pay_status = "";
        // pay_info 修改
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
                    String corp_code = order.getProductList().getJSONObject(0).getString("corp_code");
                    if ("C10041".equals(corp_code)) {
                        redisClient.getValueOps().setValueString("Order_" + corp_code + order.getOrder_no(), JSON.toJSONString(order));
                    }

                    basicDBObject.set("pay_date", TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));
                }
            }
            if (data.getJSONObject("pay_info").containsKey("pay_way")) {
                String pay_way = data.getJSONObject("pay_info").getString("pay_way");
                if ("online".equals(pay_way)) {
                    basicDBObject.set("is_online_pay", "Y");
                }
                if ("offline".equals(pay_way)) {
                    basicDBObject.set("is_online_pay", "N");
                }
            }
        }

        if (!order_no.startsWith("WX") && "1".equals(old_pay_status) && "0".equals(pay_status)) {
            JSONObject da = new JSONObject();
            da.put("message", "修改失败");
            return dataResponse
                    .setStatus(Status.FAILED)
                    .setCode("-1")
                    .setId(dataRequest.getId())
                    .setData(da)
                    .setMsg("订单已支付");
        }

        if (data.containsKey("express_info")) {
            JSONObject express_info = data.getJSONObject("express_info");
            if (express_info.containsKey("address")) {
                JSONObject address = express_info.getJSONObject("address");

                String vip_phone = address.getString("phone");
                if (StringUtils.isNotNull(vip_id) && address.size() > 0) {
                    Vip vip = mongoTemplate.findOne(Query.query(Criteria.where("vip_id").is(vip_id)), Vip.class);
                    if (vip != null && StringUtils.isNull(vip.getVip_phone())) {
                        log.info("收货地址更新手机号");
                        mongoTemplate.upsert(Query.query(Criteria.where("vip_id").is(vip_id)),
                                Update.update("vip_phone", vip_phone), Vip.class);
                    }
                }
            }
            if (StringUtils.isNotNull(data.get("logisticsList"))) {
                express_info.put("is_self_pick", "N");
            }

            basicDBObject.set("express_info", express_info);
        }
        if ("1".equals(pay_status)) {
            if ("N".equals(is_online_pay) || "offline".equals(trade_type)) {
                //校验 vip_phone 是否为空
                Vip vip = mongoTemplate.findOne(Query.query(Criteria.where("vip_id").is(vip_id)), Vip.class);
                if (null != vip && StringUtils.isNull(vip.getVip_phone())) {
                    return dataResponse.setStatus(Status.FAILED)
                            .setCode("-1")
                            .setId(dataRequest.getId())
                            .setMsg("请先维护会员手机号");
                }
            }
            basicDBObject.set("pay_date", TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));
        }
        if (data.containsKey("recurrence")) {
            basicDBObject.set("recurrence", data.getJSONObject("recurrence"));
        }
        basicDBObject.set("modified_date", TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));
        try {
            unUseCoupon(order);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Query query1 = new Query();
        query1.addCriteria(Criteria.where("order_id").is(_id));
        log.info("update>>" + basicDBObject + ">>>>>>>>>query>>>>>>>" + query1);
        WriteResult writeResult = mongoTemplate.upsert(query1, basicDBObject, "def_order");
        if (writeResult.getN() > 0) {
            DataRequest adjuststockRequest = new DataRequest();
            JSONObject datarequest = new JSONObject();
            if (data.containsKey("productList")) {
                datarequest.put("productList", data.getJSONArray("productList"));
            } else {
                datarequest.put("productList", productList); // 过去的productList
            }
            datarequest.put("user_id", data.getString("user_id"));
            datarequest.put("order_no", order.getOrder_no());
            datarequest.put("type", "mod"); //修改

            datarequest.put("pay_status", pay_status);
            if (StringUtils.isNull(order.getIs_online_pay())) {
                datarequest.put("trade_type", order.getTrade_type());
            } else {
                datarequest.put("is_online_pay", order.getIs_online_pay());
            }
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
                DataRequest dataRequest1 = new DataRequest();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("order_id", _id);
                dataRequest1.setData(jsonObject);

                log.info("--mod--消费发券----" + jsonObject);
                DataResponse dataResponse1 = couponService.getData("/coupon/orderPaySuccessSendCoupon", dataRequest1);
                log.info("--mod--消费发返回----" + dataResponse1);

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
                if (old_pay_status.equals("1")) {
                    writeResult = mongoTemplate.updateMulti(query1, basicDBObject, "def_order_detail");
                } else if (old_pay_status.equals("0")) {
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
            dataResponse.setStatus(Status.SUCCESS)
                    .setCode("0")
                    .setId(dataRequest.getId())
                    .setData(da);
        } else {
            JSONObject da = new JSONObject();
            da.put("message", "修改失败");
            dataResponse.setStatus(Status.FAILED)
                    .setCode("-1")
                    .setId(dataRequest.getId())
                    .setData(da)
                    .setMsg("修改失败");
        }
        return dataResponse;
    }

    /**
     * For every product whose stock_num is set, saves one manualSet record with the quantity left
     * after paid sales. It also saves one negative order record per unexpired unpaid order line.
     */
    public void sysStock() {
        List<Product> productList = mongoTemplate.find(Query.query(Criteria.where("stock_num").ne(null)), Product.class);
        for (int i = 0; i < productList.size(); i++) {
            Product product = productList.get(i);
            String stock_num = product.getStock_num();
            String time = TimeUtils.getTime(System.currentTimeMillis());
            String product_id = product.getProduct_id();
            String user_id = product.getUser_id();
            String corp_code = product.getCorp_code();

            // 统计所有已支付订单的商品销量
            BasicDBObject match1 = new BasicDBObject();
            match1.put("pay_status", "1");//已付款订单
            match1.put("is_active", "Y");
            match1.put("productList.product_id", product_id);
            BasicDBObject basicDBObject_ = new BasicDBObject();
            basicDBObject_.put("_id", "$productList.product_id");
            basicDBObject_.put("count", new BasicDBObject("$sum", "$productList.product_num"));
            BasicDBObject group1 = new BasicDBObject("$group", basicDBObject_);
            // $unwind runs before $match, so each order line becomes its own document. The match
            // on productList.product_id then keeps only this product's lines, and the group sums
            // just their product_num.
            AggregationOutput aggregate = mongoTemplate.getCollection("def_order").aggregate(new BasicDBObject("$unwind", "$productList"), new DBObject[]{new BasicDBObject("$match", match1), group1});
            int num_sales = 0;
            for (DBObject obj : aggregate.results()) {
                BasicDBObject dbObject1 = (BasicDBObject) obj;
                // Grouping by a single product id gives at most one row. With no paid orders
                // num_sales stays 0.
                num_sales = Integer.parseInt(dbObject1.get("count").toString());
            }
            // 录入当前剩余商品数量
            int last = 0;
            if (StringUtils.isNotNull(stock_num)) {
                int stock_num_int = Integer.parseInt(stock_num);
                last = stock_num_int - num_sales;
            }
            // Only a positive remainder is written. An empty stock_num, or sales equal to or above
            // stock, writes no manualSet record. Example: stock_num "10" with 3 units sold saves
            // 7.
            if (last > 0) {
                ProductStock stock = new ProductStock();
                stock.setIs_active("Y");
                stock.setCreated_date(time);
                if (StringUtils.isNotNull(corp_code)) {
                    stock.setCorp_code(corp_code);
                }
                stock.setCreator_id(user_id);
                stock.setModified_date(time);
                stock.setModifier_id(user_id);
                stock.setProduct_id(product_id);
                stock.setStock_num(last);
                stock.setType("manualSet");
                mongoTemplate.save(stock);
            }

            // 未支付且未过期的订单记为占用库存
            DBCollection collection_order_param = mongoTemplate.getCollection("def_order_param");
            DBObject dbObject = collection_order_param.findOne();
            // Defaults to 12 when def_order_param has no document or no order_overdue_time. The
            // value is negated and passed to TimeUtils.getBeforeTime. Orders whose created_date is
            // at or after the result count as unexpired.
            int over_time = 12;
            if (null != dbObject) {
                if (dbObject.containsField("order_overdue_time")) {
                    over_time = Integer.parseInt(dbObject.get("order_overdue_time").toString());
                }
            }

            match1 = new BasicDBObject();
            match1.put("created_date", new BasicDBObject("$gte", TimeUtils.getBeforeTime(-over_time)));
            match1.put("pay_status", "0");
            match1.put("productList.product_id", product_id);
            match1.put("is_active", "Y");
            // There is no $group here, so every matching unpaid order line produces its own
            // negative record.
            aggregate = mongoTemplate.getCollection("def_order").aggregate(new BasicDBObject("$unwind", "$productList"), new DBObject[]{new BasicDBObject("$match", match1)});
            for (DBObject obj : aggregate.results()) {
                Map map = obj.toMap();
                String created_date = String.valueOf(map.get("created_date"));
                String is_online_pay = String.valueOf(map.get("is_online_pay"));
                int product_num = Integer.parseInt(String.valueOf(((DBObject) map.get("productList")).get("product_num")));
                ProductStock stock = new ProductStock();
                stock.setIs_active("Y");
                if (StringUtils.isNotNull(corp_code)) {
                    stock.setCorp_code(corp_code);
                }
                stock.setCreator_id(user_id);
                stock.setModified_date(time);
                stock.setModifier_id(user_id);
                stock.setProduct_id(product_id);
                // Stored as a negative number so that summing stock_num over def_product_stock
                // subtracts the reserved quantity from the manualSet total, as checkStockV2 and
                // checkStockV3 do.
                stock.setStock_num(0 - product_num);
                stock.setType("order");
                stock.setIs_online_pay(is_online_pay);
                stock.setPay_status("0");
                // Keeps the order's own created_date rather than the current time, so the expiry
                // window in the stock checks still applies to this record.
                stock.setCreated_date(created_date);
                mongoTemplate.save(stock);
            }

        }

    }

    /**
     * Returns true when stock is insufficient. Without sku_id it compares product.stock_num with
     * online order totals. With sku_id it sums def_product_stock records, where negative order
     * records net against manualSet quantities.
     */
    public boolean checkStockV2(JSONObject object, Product product) {
        log.info("\u5224\u65ad\u5e93\u5b58" + object + "----" + product);
        boolean flag = false;
        DBCollection collection = mongoTemplate.getCollection("def_product_stock");
        String product_id = object.getString("product_id");
        int product_num = object.getIntValue("product_num");
        String sku_id = object.getString("sku_id");
        String order_no = object.getString("order_no");
        DBObject dbObject = mongoTemplate.getCollection("def_order_param").findOne();
        int over_time = 12;
        if (null != dbObject) {
            if (dbObject.containsField("order_overdue_time")) {
                over_time = Integer.parseInt(dbObject.get("order_overdue_time").toString());
            }
        }
        DBCollection collection1 = mongoTemplate.getCollection("def_order");
        double num_sales = 0;
        if (StringUtils.isNull(sku_id)) {
            // 统计线上已支付及未过期的待支付订单销量
            BasicDBObject object1 = new BasicDBObject();
            object1.put("pay_status", "1");
            object1.put("trade_type", "online");
            BasicDBObject object2 = new BasicDBObject();
            object2.put("created_date", new BasicDBObject("$gte", TimeUtils.getBeforeTime(-over_time)));
            object2.put("pay_status", "0");
            object2.put("trade_type", "online");
            BasicDBList basicDBList = new BasicDBList();
            basicDBList.add(object1);
            basicDBList.add(object2);
            BasicDBObject matchs = new BasicDBObject("$or", basicDBList);
            matchs.put("productList.product_id", product_id);
            matchs.put("is_active", "Y");
            BasicDBObject group = new BasicDBObject();
            group.put("_id", "$productList.product_id");
            group.put("count", new BasicDBObject("$sum", "$productList.product_num"));
            AggregationOutput aggregate = collection1.aggregate(new BasicDBObject("$unwind", "$productList"), new DBObject[]{new BasicDBObject("$match", matchs), new BasicDBObject("$group", group)});
            for (DBObject obj : aggregate.results()) {
                BasicDBObject dbObject1 = (BasicDBObject) obj;
                double num_sale = Double.parseDouble(dbObject1.get("count").toString());
                // Insufficient when stock is below paid plus unexpired unpaid quantity plus the
                // request: stock 10, 8 counted and 3 requested gives 10 < 11. A null stock_num or
                // no matching orders leaves the result false. A non-numeric stock_num throws
                // NumberFormatException.
                if (null != product.getStock_num() && Integer.valueOf(product.getStock_num()) < num_sale + product_num) {
                    flag = true;
                }
            }
        } else {
            BasicDBObject matchs = new BasicDBObject();
            matchs.put("product_id", product_id);
            matchs.put("is_active", "Y");
            matchs.put("sku_id", sku_id);

            // 汇总已支付订单、未过期的待支付订单以及手工设置的库存记录
            BasicDBList basicDBList = new BasicDBList();
            BasicDBObject match = new BasicDBObject();
            match.put("pay_status", "1");
            match.put("trade_type", "online");
            match.put("type", "order");
            BasicDBObject match1 = new BasicDBObject();
            match1.put("created_date", new BasicDBObject("$gte", TimeUtils.getBeforeTime(-over_time)));
            match1.put("pay_status", "0");
            if (StringUtils.isNotNull(order_no)) { //去掉本单
                // Leaves this order's own reservation out, so re-checking an existing order does
                // not count its quantity twice.
                match1.put("order_no", new BasicDBObject("$ne",order_no));
            }
            match1.put("trade_type", "online");
            match1.put("type", "order");
            BasicDBObject match2 = new BasicDBObject();
            match2.put("type", "manualSet");
            basicDBList.add(match);
            basicDBList.add(match1);
            basicDBList.add(match2);
            matchs.put("$or", basicDBList);
            log.info("check stock :" + matchs);
            BasicDBObject group = new BasicDBObject();
            group.put("_id", 1);
            group.put("count", new BasicDBObject("$sum", "$stock_num"));
            AggregationOutput aggregate = collection.aggregate(new BasicDBObject("$match", matchs), new DBObject[]{new BasicDBObject("$group", group)});
            for (DBObject obj : aggregate.results()) {
                num_sales = Double.parseDouble(obj.get("count").toString());
                log.debug("check stock last:"+obj.toString());
                // The sum is the remaining stock, and a remainder equal to product_num still
                // passes. No matching records leaves the result false.
                if (num_sales < product_num) {
                    flag = true;
                }
            }
        }
        return flag;
    }

    /**
     * Returns true when stock is insufficient. With sku_id, the available quantity is left_stock
     * in def_sku_stock minus the count held in Redis.
     */
    public boolean checkStock(JSONObject object, Product product) {
        log.info("\u5224\u65ad\u5e93\u5b58" + object + "----" + product);
        boolean flag = false;
        String product_id = object.getString("product_id");
        int product_num = object.getIntValue("product_num");
        String sku_id = object.getString("sku_id");
        String unified_order = object.getString("unified_order");
        product.getCorp_code();
        DBObject dbObject = mongoTemplate.getCollection("def_order_param").findOne();
        int over_time = 12;
        if (null != dbObject) {
            if (dbObject.containsField("order_overdue_time")) {
                over_time = Integer.parseInt(dbObject.get("order_overdue_time").toString());
            }
        }
        DBCollection collection1 = mongoTemplate.getCollection("def_order");
        if (StringUtils.isNull(sku_id)) {
            // 统计线上已支付及未过期的待支付订单销量
            BasicDBObject object1 = new BasicDBObject();
            object1.put("pay_status", "1");
            object1.put("trade_type", "online");
            BasicDBObject object2 = new BasicDBObject();
            object2.put("created_date", new BasicDBObject("$gte", TimeUtils.getBeforeTime(-over_time)));
            object2.put("pay_status", "0");
            object2.put("trade_type", "online");
            BasicDBList basicDBList = new BasicDBList();
            basicDBList.add(object1);
            basicDBList.add(object2);
            BasicDBObject matchs = new BasicDBObject("$or", basicDBList);
            matchs.put("productList.product_id", product_id);
            matchs.put("is_active", "Y");
            BasicDBObject group = new BasicDBObject();
            group.put("_id", "$productList.product_id");
            group.put("count", new BasicDBObject("$sum", "$productList.product_num"));
            AggregationOutput aggregate = collection1.aggregate(new BasicDBObject("$unwind", "$productList"), new DBObject[]{new BasicDBObject("$match", matchs), new BasicDBObject("$group", group)});
            for (DBObject obj : aggregate.results()) {
                BasicDBObject dbObject1 = (BasicDBObject) obj;
                double num_sale = Double.parseDouble(dbObject1.get("count").toString());
                if (null != product.getStock_num() && Integer.valueOf(product.getStock_num()) < num_sale + product_num) {
                    flag = true;
                }
            }
        } else {
            BasicDBObject matchs = new BasicDBObject();
            matchs.put("product_id", product_id);
            matchs.put("is_active", "Y");
            matchs.put("sku_id", sku_id);
            DBObject object_sku_stock = mongoTemplate.getCollection("def_sku_stock").findOne(new BasicDBObject("product_id",product_id).append("sku_id",sku_id));
            // A sku with no def_sku_stock document is treated as out of stock.
            if (StringUtils.isNull(object_sku_stock)){
                return true;
            }
            // left_stock must be present, since a missing field cannot be unboxed into an int.
            int left_stock = JSONObject.parseObject(object_sku_stock.toString()).getInteger("left_stock");
            // The key joins product_id and sku_id directly after "STOCK", with no separator.
            Object temp_object = redisTemplate.opsForValue().get("STOCK" + product_id + sku_id);
            // A missing Redis key counts as nothing occupied. Example: left_stock 10, occupied 4
            // and a request of 7 gives 7 > 6, so stock is insufficient.
            String occupied_stock = (temp_object != null ? temp_object.toString() : "0");
            if (product_num > left_stock - Integer.parseInt(occupied_stock)) {
                //销售库存不足，是否是由产品明细拉去的合并订单
                if (StringUtils.isNotNull(unified_order)){
                    // Only unified_order "Y" lets the shortfall pass; any other value reports
                    // insufficient stock.
                    return "Y".equals(unified_order)?false:true;
                }
                return true;
            }
        }
        return flag;
    }

    /**
     * 按团队库存或商品库存校验库存是否不足
     */
    public boolean checkStockV3(JSONObject object, Product product) {
        boolean flag = false;
        DBCollection collection = mongoTemplate.getCollection("def_product_stock");
        String product_id = object.getString("product_id");
        int product_num = object.getIntValue("product_num");
        String sku_id = object.getString("sku_id");
        String team_id = object.getString("team_id");
        String is_online_pay = object.getString("is_online_pay");
        String trade_type = object.getString("trade_type");
        // Items with is_online_pay "N" are not checked and always pass, as does any explicit
        // trade_type other than online.
        if ("N".equals(is_online_pay)){
            return flag;
        }
        if (StringUtils.isNotNull(trade_type)){
            if (!"online".equals(trade_type)){
                return flag;
            }
        }else {
            // With no trade_type, is_online_pay "Y" means online. Any other value except "N"
            // becomes offline, which later skips the order-based fallback.
            if ("Y".equals(is_online_pay)){
                trade_type = "online";
            }else {
                trade_type = "offline";
            }
        }

        BasicDBObject matchs = new BasicDBObject();
        //有团队时按团队对应的库存取值
        if (StringUtils.isNull(team_id)) {
            matchs.put("product_id", product_id);
            if (StringUtils.isNotNull(product.getCorp_code())) {
                matchs.put("corp_code", product.getCorp_code());
            }
            matchs.put("is_active", "Y");
            // Querying team_id null matches records whose team_id is null or absent, which is the
            // stock not assigned to any team.
            matchs.put("team_id", null);
            if (StringUtils.isNotNull(sku_id)) {
                matchs.put("sku_id", sku_id);
            }

        } else {
            matchs.put("product_id", product_id);
            //根据team_id product_id 获取对应的stock_team_id
            String team_relation_id = "";
            // A TeamProduct must exist for this team and product, because the lookup result is
            // used without a null check.
            TeamProduct teamProduct = mongoTemplate.findOne(Query.query(Criteria.where("team_id").is(team_id).and("product_id").is(product_id)), TeamProduct.class);
            JSONArray array = teamProduct.getTeam_stock_list();
            if (null != array) {
                // sku_id 不为空 按sku库存模式
                if (StringUtils.isNotNull(sku_id)) {
                    for (int i = 0; i < array.size(); i++) {
                        JSONObject jsonObject = array.getJSONObject(i);
                        // containsValue matches sku_id against any value in the entry, not a
                        // particular field. If several entries match, the last one wins.
                        if (jsonObject.containsValue(sku_id)) {
                            team_relation_id = jsonObject.getString("team_id");
                        }
                    }
                } else {
                    // Without a sku, a team stock is used only when the team has exactly one stock
                    // entry. Otherwise the stock without a team applies.
                    if (array.size() == 1) {
                        team_relation_id = array.getJSONObject(0).getString("team_id");
                    }
                }
            }

            if (StringUtils.isNotNull(team_relation_id)) {
                matchs.put("team_id", team_relation_id);
            } else {  //没有对应的库存则调用总库存
                matchs.put("team_id", null);
            }
            matchs.put("is_active", "Y");
            if (StringUtils.isNotNull(sku_id)) {
                matchs.put("sku_id", sku_id);
            }
        }

        BasicDBObject bas = new BasicDBObject();
        bas.put("_id", 1);
        bas.put("count", new BasicDBObject("$sum", "$stock_num"));
        BasicDBObject group = new BasicDBObject("$group", bas);
        DBCollection collection_order_param = mongoTemplate.getCollection("def_order_param");
        DBObject dbObject = collection_order_param.findOne();
        int over_time = 12;
        if (null != dbObject) {
            if (dbObject.containsField("order_overdue_time")) {
                over_time = Integer.parseInt(dbObject.get("order_overdue_time").toString());
            }
        }

        BasicDBList basicDBList = new BasicDBList();
        BasicDBObject match = new BasicDBObject();
        match.put("pay_status", "1");
        match.put("trade_type", "online");
        match.put("type", "order");
        BasicDBObject match1 = new BasicDBObject();
        match1.put("created_date", new BasicDBObject("$gte", TimeUtils.getBeforeTime(-over_time)));
        match1.put("pay_status", "0");
        match1.put("trade_type", "online");
        match1.put("type", "order");
        BasicDBObject match2 = new BasicDBObject();
        match2.put("type", "manualSet");
        basicDBList.add(match1);
        basicDBList.add(match);
        basicDBList.add(match2);
        matchs.put("$or", basicDBList);
        log.info(matchs);
        AggregationOutput aggregate = collection.aggregate(new BasicDBObject("$match", matchs), new DBObject[]{group});
        int num_sales = 0;
        boolean flags = false;

        if (null != aggregate) {
            for (DBObject obj : aggregate.results()) {
                BasicDBObject dbObject1 = (BasicDBObject) obj;
                num_sales = Integer.parseInt(dbObject1.get("count").toString());
                flags = true;
            }
            // Once any stock record matched, its sum alone decides: a sum of 5 with 5 requested
            // passes, and 6 requested fails.
            if (flags) {
                if (num_sales < product_num) {
                    flag = true;
                }
            } else {

                // Only when no stock record matched does the check fall back to product.stock_num
                // against online order totals. This applies only to online trades with stock_num
                // set.
                if ("online".equals(trade_type)) {
                    if (StringUtils.isNotNull(product.getStock_num())) {
                        DBCollection collection1 = mongoTemplate.getCollection("def_order");
                        basicDBList = new BasicDBList();
                        match = new BasicDBObject();
                        match.put("pay_status", "1");//已付款订单
                        match.put("trade_type", "online");
                        match1 = new BasicDBObject();
                        match1.put("created_date", new BasicDBObject("$gte", TimeUtils.getBeforeTime(-over_time)));
                        match1.put("pay_status", "0");
                        match1.put("trade_type", "online");
                        basicDBList.add(match1);
                        basicDBList.add(match);
                        matchs = new BasicDBObject("$or", basicDBList);
                        matchs.put("productList.product_id", product_id);
                        matchs.put("is_active", "Y");
                        bas = new BasicDBObject();
                        bas.put("_id", "$productList.product_id");
                        bas.put("count", new BasicDBObject("$sum", "$productList.product_num"));
                        group = new BasicDBObject("$group", bas);
                        aggregate = collection1.aggregate(new BasicDBObject("$unwind", "$productList"), new DBObject[]{new BasicDBObject("$match", matchs), group});
                        for (DBObject obj : aggregate.results()) {
                            BasicDBObject dbObject1 = (BasicDBObject) obj;
                            int num_sale = Integer.parseInt(dbObject1.get("count").toString());
                            if (Integer.valueOf(product.getStock_num()) < num_sale + product_num) {
                                flag = true;
                            }
                        }
                    }
                }
            }
        } else {
            // Same fallback as above, used when the aggregation output itself is null.
            if ("online".equals(trade_type)) {
                if (StringUtils.isNotNull(product.getStock_num())) {
                    DBCollection collection1 = mongoTemplate.getCollection("def_order");
                    basicDBList = new BasicDBList();
                    match = new BasicDBObject();
                    match.put("pay_status", "1");//已付款订单
                    match.put("trade_type", "online");
                    match1 = new BasicDBObject();
                    match1.put("created_date", new BasicDBObject("$gte", TimeUtils.getBeforeTime(-over_time)));
                    match1.put("pay_status", "0");
                    match1.put("trade_type", "online");
                    basicDBList.add(match1);
                    basicDBList.add(match);
                    matchs = new BasicDBObject("$or", basicDBList);
                    matchs.put("productList.product_id", product_id);
                    matchs.put("is_active", "Y");
                    bas = new BasicDBObject();
                    bas.put("_id", "$productList.product_id");
                    bas.put("count", new BasicDBObject("$sum", "$productList.product_num"));
                    group = new BasicDBObject("$group", bas);
                    aggregate = collection1.aggregate(new BasicDBObject("$unwind", "$productList"), new DBObject[]{new BasicDBObject("$match", matchs), group});
                    for (DBObject obj : aggregate.results()) {
                        BasicDBObject dbObject1 = (BasicDBObject) obj;
                        int num_sale = Integer.parseInt(dbObject1.get("count").toString());
                        if (Integer.valueOf(product.getStock_num()) < num_sale + product_num) {
                            flag = true;
                        }
                    }
                }
            }
        }
        return flag;
    }

    @Override
    public DataResponse adjustStock(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        String order_no = data.getString("order_no");
        String type = data.getString("type");
        String pay_status = data.getString("pay_status");
        if (StringUtils.isNull(pay_status)){
            JSONObject object  = new JSONObject();
            object.putAll(data);
            object.put("time", TimeUtils.getTime(System.currentTimeMillis()));
            mongoTemplate.save(object, "log_stock_error");
        }
        String is_online_pay = data.getString("is_online_pay");
        String trade_type = data.getString("trade_type");
        if (StringUtils.isNull(trade_type)){
            if ("Y".equals(is_online_pay)){
                trade_type  = "online";
            }else if ("N".equals(is_online_pay)){
                trade_type = "offline";
            }else {
                trade_type  = "online";
            }
        }
        String time = TimeUtils.getTime(System.currentTimeMillis());
        JSONArray array = data.getJSONArray("productList");
        if ("mod".equals(type)){
            mongoTemplate.remove(Query.query(Criteria.where("order_no").is(order_no)), ProductStock.class);
        }
        if ("del".equals(type)){
            mongoTemplate.updateMulti(Query.query(Criteria.where("order_no").is(order_no)), Update.update("is_active", "N"), ProductStock.class);
        }
        for (int i = 0; i < array.size(); i++) {
            JSONObject object = array.getJSONObject(i);
            String corp_code = object.getString("corp_code");
            String is_group = object.getString("is_group");
            int product_num = object.getIntValue("product_num");
            if (!"Y".equals(is_group)){
                String team_id = object.getString("team_id");
                String team_relation_id = "";
                String product_id = object.getString("product_id");
                String sku_id = object.getString("sku_id");
                if ("add".equals(type) || "mod".equals(type)){
                    ProductStock stock = new ProductStock();
                    stock.setOrder_no(order_no);
                    stock.setPay_status(pay_status);
                    stock.setIs_online_pay("Y");
                    stock.setTrade_type(trade_type);
                    stock.setIs_active("Y");
                    stock.setTeam_relation_id(team_relation_id);
                    stock.setCreated_date(time);
                    if (StringUtils.isNotNull(corp_code)){
                        stock.setCorp_code(corp_code);
                    }
                    stock.setCreator_id(user_id);
                    stock.setModified_date(time);
                    stock.setModifier_id(user_id);
                    stock.setProduct_id(product_id);
                    if (StringUtils.isNotNull(sku_id)){
                        stock.setSku_id(sku_id);
                    }
                    stock.setStock_num(-1 * product_num);
                    stock.setType("order");
                    mongoTemplate.save(stock);
                }
            } else if ("Y".equals(is_group)){
                JSONArray select_group_info = object.getJSONArray("select_group_info");
                for (int j = 0; j < select_group_info.size(); j++) {
                    JSONObject jsonObject = select_group_info.getJSONObject(j);
                    String team_id = object.getString("team_id");
                    String team_relation_id = "";
                    String product_id = jsonObject.getString("product_id");
                    String sku_id = jsonObject.getJSONObject("select_sku").getString("sku_id");
                    Integer sku_num = jsonObject.getJSONObject("select_sku").getInteger("num");
                    if ("add".equals(type) || "mod".equals(type)) {
                        ProductStock stock = new ProductStock();
                        stock.setOrder_no(order_no);
                        stock.setPay_status(pay_status);
                        stock.setIs_online_pay("Y");
                        stock.setTrade_type(trade_type);
                        stock.setIs_active("Y");
                        stock.setTeam_relation_id(team_relation_id);
                        stock.setCreated_date(time);
                        if (StringUtils.isNotNull(corp_code)){
                            stock.setCorp_code(corp_code);
                        }
                        stock.setCreator_id(user_id);
                        stock.setModified_date(time);
                        stock.setModifier_id(user_id);
                        stock.setProduct_id(product_id);
                        if (StringUtils.isNotNull(sku_id)) {
                            stock.setSku_id(sku_id);
                        }
                        stock.setStock_num(-1 * product_num * sku_num);
                        stock.setType("order");
                        mongoTemplate.save(stock);
                    }
                }
            }
        }
        return new DataResponse().setStatus(Status.SUCCESS).setCode("0");
    }

    @Override
    public DataResponse checkStock(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String product_id = data.getString("product_id");
        Product product = mongoTemplate.findOne(Query.query(Criteria.where("product_id").is(product_id).and("is_active").is("Y")), Product.class);
        boolean s = checkStock(data, product);
        if (!s) {
            return new DataResponse().setCode("0").setStatus(Status.SUCCESS);
        }
        return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("库存不足");
    }

    @Override
    public DataResponse orderDetail(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        String team_id = data.getString("team_id");
        String type  = data.getString("type");
        String tag = data.getString("tag");
        String query_type = data.getString("query_type");
        Integer page_num = data.getInteger("page_num");
        Integer page_size = data.getInteger("page_size");
        JSONObject data1 = new JSONObject();
        JSONArray commission_data = new JSONArray();
        List<String> teamIds = new ArrayList<>();
        if (StringUtils.isNotNull(tag)) {
            if ("0".equalsIgnoreCase(tag)) {
                JSONObject team_info = new JSONObject();
                JSONObject team = new JSONObject();
                team.put("team_id",team_id);
                team.put("is_contains_self","Y");
                team.put("is_all_child","Y");
                try {
                    team_info = teamAgent.getData(team, "/team/getChildTeams");
                }catch (Exception e){
                    log.error("get team_info error:" + e.getLocalizedMessage(), e);
                }
                teamIds = (List<String>) team_info.get("list");
            } else {
                commission_data.add(user_id);
            }
        }else {
            commission_data.add(user_id);
        }
        if ("0".equals(type)){
            String time = TimeUtils.getCurrentTimeInString(TimeUtils.DATE_FORMAT_DATE_NO);
            String time_Y = "";
            String time_M = "";
            String time_D = "";
            String[] strings = new String[0];
            try {
               strings = TimeUtils.convertTime(time).split(",");
            } catch (Exception e) {
               e.printStackTrace();
            }
            time_Y = strings[0];
            time_M = strings[1];
            time_D = strings[3];
            BasicDBObject basic =new BasicDBObject();
            BasicDBObject query = new BasicDBObject();
            if (StringUtils.isNotNull(query_type)){
                if ("all".equals(query_type)){

                }
                if ("daily".equals(query_type)){
                    basic.put("$regex",time_Y+"-"+time_M+"-"+time_D);
                    query.put("created_date",basic);
                }
                if ("monthly".equals(query_type)){
                    basic.put("$regex",time_Y+"-"+time_M);
                    query.put("created_date",basic);
                }
                if ("yearly".equals(query_type)){
                    basic.put("$regex",time_Y);
                    query.put("created_date",basic);
                }
            }
            if ("0".equals(tag)){
                query.put("exclusive_user",new BasicDBObject("$ne",null));
                query.put("pay_status","1");
                query.put("productList.team_id",new BasicDBObject("$in",teamIds));
            }else {
                query.put("exclusive_user",new BasicDBObject("$in",commission_data));
                query.put("pay_status","1");
                query.put("productList.team_id",team_id);
            }
            log.info(query);
            JSONObject jsonObject = mongodbUtils.queryByPage(page_size, page_num, query, new BasicDBObject("created_date", -1), "def_order");
            JSONArray list = jsonObject.getJSONArray("list");
            JSONArray jsonArray1 = new JSONArray();
            for (int i = 0; i < list.size(); i++) {
                JSONObject order = list.getJSONObject(i);
                if (StringUtils.isNotNull(order.get("productList"))){
                    JSONArray productList = JSONObject.parseArray(order.get("productList").toString());
                    JSONArray arr = new JSONArray();
                    if (StringUtils.isNotNull(productList) && productList.size()>0){
                        for (int j = 0; j < productList.size(); j++) {
                            JSONObject object = productList.getJSONObject(j);
                            String first_image_url = object.getString("first_image_url");
                            if (StringUtils.isNotNull(first_image_url)){
                                String authUrl = aliCDNUrlAuth.getAuthUrl(first_image_url);
                                object.put("first_image_url", authUrl);
                            }
                            JSONArray array1 = object.getJSONArray("product_image_url");
                            if (StringUtils.isNotNull(array1) && array1.size()>0){
                                JSONArray jsonArray = new JSONArray();
                                for (int z=0;z< array1.size();z++){
                                    JSONObject object1 = array1.getJSONObject(z);
                                    String image_url = object1.getString("image_url");
                                    if (StringUtils.isNotNull(image_url)){
                                        String authUrl1 = aliCDNUrlAuth.getAuthUrl(image_url);
                                        object1.put("image_url",authUrl1);
                                    }
                                    jsonArray.add(object1);
                                }
                                object.put("product_image_url",jsonArray);
                            }
                            String sku_id = object.getString("sku_id");
                            if (StringUtils.isNotNull(sku_id)){
                                Query query1 = new Query(Criteria.where("_id").is(new ObjectId(sku_id)));
                                Sku sku = mongoTemplate.findOne(query1, Sku.class);
                                object.put("sku",sku);
                            }
                            arr.add(object);
                        }
                    }
                    order.put("productList",arr);
                    jsonArray1.add(order);
                }else {
                    jsonArray1.add(order);
                }
                data1.put("list", jsonArray1);
            }

        }else if ("1".equals(type)){
            String time = TimeUtils.getCurrentTimeInString(TimeUtils.DATE_FORMAT_DATE_NO);
            String time_Y = "";
            String time_M = "";
            String time_D = "";
            String[] strings = new String[0];
            try {
                strings = TimeUtils.convertTime(time).split(",");
            } catch (Exception e) {
                e.printStackTrace();
            }
            time_Y = strings[0];
            time_M = strings[1];
            time_D = strings[3];
            BasicDBObject basic =new BasicDBObject();
            BasicDBObject query = new BasicDBObject();
            if (StringUtils.isNotNull(query_type)){
                if ("all".equals(query_type)){

                }
                if ("daily".equals(query_type)){
                    basic.put("$regex",time_Y+"-"+time_M+"-"+time_D);
                    query.put("created_date",basic);
                }
                if ("monthly".equals(query_type)){
                    basic.put("$regex",time_Y+"-"+time_M);
                    query.put("created_date",basic);
                }
                if ("yearly".equals(query_type)){
                    basic.put("$regex",time_Y);
                    query.put("created_date",basic);
                }
            }
            if ("0".equals(tag)){
                query.put("user_id",new BasicDBObject("$ne",null));
                query.put("pay_status","1");
                query.put("productList.team_id",new BasicDBObject("$in",teamIds));
            }else {
                query.put("user_id",new BasicDBObject("$in",commission_data));
                query.put("pay_status","1");
                query.put("productList.team_id",team_id);
            }
            log.info("---团队查询订单----"+query);
            JSONObject jsonObject = mongodbUtils.queryByPage(page_size, page_num, query, new BasicDBObject("created_date", -1), "def_order");
            JSONArray list = jsonObject.getJSONArray("list");
            JSONArray jsonArray1 = new JSONArray();
            for (int i = 0; i < list.size(); i++) {
                JSONObject order = list.getJSONObject(i);
                if (StringUtils.isNotNull(order.get("productList"))){
                    JSONArray productList = JSONObject.parseArray(order.get("productList").toString());
                    JSONArray arr = new JSONArray();
                    if (StringUtils.isNotNull(productList) && productList.size()>0){
                        for (int j = 0; j < productList.size(); j++) {
                            JSONObject object = productList.getJSONObject(j);
                            String first_image_url = object.getString("first_image_url");
                            if (StringUtils.isNotNull(first_image_url)){
                                String authUrl = aliCDNUrlAuth.getAuthUrl(first_image_url);
                                object.put("first_image_url", authUrl);
                            }
                            JSONArray array1 = object.getJSONArray("product_image_url");
                            if (StringUtils.isNotNull(array1) && array1.size()>0){
                                JSONArray jsonArray = new JSONArray();
                                for (int z=0;z< array1.size();z++){
                                    JSONObject object1 = array1.getJSONObject(z);
                                    String image_url = object1.getString("image_url");
                                    if (StringUtils.isNotNull(image_url)){
                                        String authUrl1 = aliCDNUrlAuth.getAuthUrl(image_url);
                                        object1.put("image_url",authUrl1);
                                    }
                                    jsonArray.add(object1);
                                }
                                object.put("product_image_url",jsonArray);
                            }
                            String sku_id = object.getString("sku_id");
                            if (StringUtils.isNotNull(sku_id)){
                                Query query1 = new Query(Criteria.where("_id").is(new ObjectId(sku_id)));
                                Sku sku = mongoTemplate.findOne(query1, Sku.class);
                                object.put("sku",sku);
                            }
                            arr.add(object);
                        }
                    }
                    order.put("productList",arr);
                    jsonArray1.add(order);
                }else {
                    jsonArray1.add(order);
                }
                data1.put("list", jsonArray1);
            }

        }else if ("2".equals(type)){
            String time = TimeUtils.getCurrentTimeInString(TimeUtils.DATE_FORMAT_DATE_NO);
            String time_Y = "";
            String time_M = "";
            String time_D = "";
            String[] strings = new String[0];
            try {
                strings = TimeUtils.convertTime(time).split(",");
            } catch (Exception e) {
                e.printStackTrace();
            }
            time_Y = strings[0];
            time_M = strings[1];
            time_D = strings[3];
            BasicDBObject basic =new BasicDBObject();
            BasicDBObject query = new BasicDBObject();
            if (StringUtils.isNotNull(query_type)){
                if ("all".equals(query_type)){

                }
                if ("daily".equals(query_type)){
                    basic.put("$regex",time_Y+"-"+time_M+"-"+time_D);
                    query.put("created_date",basic);
                }
                if ("monthly".equals(query_type)){
                    basic.put("$regex",time_Y+"-"+time_M);
                    query.put("created_date",basic);
                }
                if ("yearly".equals(query_type)){
                    basic.put("$regex",time_Y);
                    query.put("created_date",basic);
                }
            }
            if ("0".equals(tag)){
                query.put("pay_status","1");
                query.put("order_status","1");
                query.put("productList.team_id",new BasicDBObject("$in",teamIds));
            }else {
                query.put("user_id",new BasicDBObject("$in",commission_data));
                query.put("pay_status","1");
                query.put("productList.team_id",team_id);
            }
            JSONObject jsonObject = mongodbUtils.queryByPage(page_size, page_num, query, new BasicDBObject("created_date", -1), "def_order");
            JSONArray list = jsonObject.getJSONArray("list");
            JSONArray jsonArray1 = new JSONArray();
            for (int i = 0; i < list.size(); i++) {
                JSONObject order = list.getJSONObject(i);
                if (StringUtils.isNotNull(order.get("productList"))){
                    JSONArray productList = JSONObject.parseArray(order.get("productList").toString());
                    JSONArray arr = new JSONArray();
                    if (StringUtils.isNotNull(productList) && productList.size()>0){
                        for (int j = 0; j < productList.size(); j++) {
                            JSONObject object = productList.getJSONObject(j);
                            String first_image_url = object.getString("first_image_url");
                            if (StringUtils.isNotNull(first_image_url)){
                                String authUrl = aliCDNUrlAuth.getAuthUrl(first_image_url);
                                object.put("first_image_url", authUrl);
                            }
                            JSONArray array1 = object.getJSONArray("product_image_url");
                            if (StringUtils.isNotNull(array1) && array1.size()>0){
                                JSONArray jsonArray = new JSONArray();
                                for (int z=0;z< array1.size();z++){
                                    JSONObject object1 = array1.getJSONObject(z);
                                    String image_url = object1.getString("image_url");
                                    if (StringUtils.isNotNull(image_url)){
                                        String authUrl1 = aliCDNUrlAuth.getAuthUrl(image_url);
                                        object1.put("image_url",authUrl1);
                                    }
                                    jsonArray.add(object1);
                                }
                                object.put("product_image_url",jsonArray);
                            }
                            String sku_id = object.getString("sku_id");
                            if (StringUtils.isNotNull(sku_id)){
                                Query query1 = new Query(Criteria.where("_id").is(new ObjectId(sku_id)));
                                Sku sku = mongoTemplate.findOne(query1, Sku.class);
                                object.put("sku",sku);
                            }
                            arr.add(object);
                        }
                    }
                    order.put("productList",arr);
                    jsonArray1.add(order);
                }else {
                    jsonArray1.add(order);
                }
                data1.put("list", jsonArray1);
            }

        }
        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(data1);
    }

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
        for (int i = 0; i < order.getProductList().size(); i++) {
            if (id.equals(order.getProductList().getJSONObject(i).getString("refund_id"))) {
                mongoTemplate.updateFirst(query_o, Update.update("productList." + i + ".refund_good_status", "1"), Order.class);
            }
        }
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
        for (int i = 0; i < order.getProductList().size(); i++) {
            if (id.equals(order.getProductList().getJSONObject(i).getString("refund_id"))) {
                mongoTemplate.updateFirst(query_o, Update.update("productList." + i + ".refund_good_status", "1"), Order.class);
            }
        }
        JSONObject data1 = new JSONObject();
        data1.put("message", "申请通过");
        return new DataResponse().setData(data1).setStatus(Status.SUCCESS).setCode("0");
    }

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
                    cancleOrderTime = obj.get("order_overdue_time") == null ? over_time * 60 : Integer.parseInt(obj.get("order_overdue_time").toString()) * 60;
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
                applyRefund.setRefund_product(object.getJSONArray("refund_product"));
                applyRefund.set_id(new ObjectId());
                applyRefund.setRefund_logistics_url(refund_logistics_url + "?order_id=" + order_id + "&app_id=" + public_appid);
                applyRefund.setRefund_logistics_title("亲，请填写您的退货信息");


                mongoTemplate.save(applyRefund);
                jsonObject.put("id", applyRefund.get_id().toString());
                JSONArray refund_product = applyRefund.getRefund_product() == null ? new JSONArray() : applyRefund.getRefund_product();
                for (int i = 0; i < refund_product.size(); i++) {
                    Query queryO = new Query(Criteria.where("order_id").is(order_id));
                    queryO.addCriteria(Criteria.where("productList.sku_id").is(refund_product.getJSONObject(i).getString("sku_id")));
                    mongoTemplate.updateFirst(queryO, Update.update("productList.$.refund_id", jsonObject.getString("id")), Order.class);
                }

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


    private JSONArray setOrderDetailProductParentTeam(JSONArray order_product_array, String grade_id) {
        if (order_product_array != null && !order_product_array.isEmpty()) {
            String parent_team_id ,team_product_id ;
            JSONObject order_product_info = null;
            parent_team_id=team_product_id=null;
            int order_product_length = order_product_array.size();
            JSONArray newOrderProduct=new JSONArray();
            for (int i = 0; i < order_product_length; i++) {
                order_product_info = order_product_array.getJSONObject(i);
                team_product_id = order_product_info.getString("team_product_id");
                if (StringUtils.isNull(team_product_id)&&StringUtils.isNotNull(order_product_info.getString("team_id"))) {
                    BasicDBObject queryTeamProduct = new BasicDBObject();
                    queryTeamProduct.put("team_id", order_product_info.getString("team_id"));
                    queryTeamProduct.put("product_id", order_product_info.getString("product_id"));
                    try {
                        DBObject teamProduct = mongoTemplate.getCollection("def_team_product").findOne(queryTeamProduct);
                        if (teamProduct != null) {
                            order_product_info.put("team_product_id", teamProduct.get("_id").toString());
                            order_product_info.put("parent_team_id", StringUtils.valueOf(teamProduct.get("from_team_id")));
                            order_product_info.put("team_commission_rule_id", teamProduct.get("team_commission_rule_id"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                team_product_id = order_product_info.getString("team_product_id");
                parent_team_id = order_product_info.getString("parent_team_id");
                if (StringUtils.isNull(parent_team_id)&&StringUtils.isNotNull(team_product_id)) {
                    try {
                        BasicDBObject queryTeamProduct = new BasicDBObject();
                        queryTeamProduct.put("_id", new ObjectId(team_product_id));
                        DBObject teamProduct = mongoTemplate.getCollection("def_team_product")
                                .findOne(queryTeamProduct);
                        if (teamProduct != null) {
                            order_product_info.put("parent_team_id", StringUtils.valueOf(teamProduct.get("from_team_id")));
                        }
                    } catch (Exception e) {
                        log.error("string to objectid error:" + e.getLocalizedMessage(), e);
                    }
                }
                String team_commission_rule_id=order_product_info.getString("team_commission_rule_id");
                if (StringUtils.isNotNull(team_commission_rule_id)&&StringUtils.isNotNull(grade_id)) {
                    DBObject commission = mongoTemplate.getCollection("def_team_commission_rule")
                            .findOne(new BasicDBObject("_id", new ObjectId(team_commission_rule_id)));
                    if (commission != null) {
                        JSONArray grades = JSONArray.parseArray(commission.get("grades").toString());
                        for (int j = 0; j < grades.size(); j++) {
                            if (grade_id.equals(grades.getJSONObject(j).get("grade_id"))) {
                                order_product_info.put("commission_scale", grades.getJSONObject(j).getString("grade_scale"));
                                break;
                            }
                        }
                    }
                }
                newOrderProduct.add(order_product_info);
            }
            return newOrderProduct;
        }
        log.error("order product array can not be null");
        return order_product_array;
    }

    private DataResponse disposeGroupOrder(String activity_id, String join_record_id, String vip_id) {

        DataResponse dataResponse = new DataResponse();
        DBObject object_act = mongoTemplate.getCollection("def_activity").findOne(new BasicDBObject("_id", new ObjectId(activity_id)));
        if (object_act != null && object_act.get("activity_status").equals("2")) {
            dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("此活动已过期");
            return dataResponse;
        }
        String now = TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);
        try {
            String now_before_10 = TimeUtils.getHourAfter(-0.16, now, TimeUtils.DATETIME_FORMAT_DATE);
            DBObject query_o = new BasicDBObject();
            query_o.put("activity_id", activity_id);
            query_o.put("order_vip.vip_id", vip_id);
            query_o.put("created_date", new BasicDBObject("$gt", now_before_10));
            query_o.put("pay_status", "0");
            if (StringUtils.isNull(join_record_id)) {
                query_o.put("activity_join_id", null);
                //查询是否有还没有开团，如果有转去支付开团
                DBObject orders = mongoTemplate.getCollection("def_order").findOne(query_o);
                if (orders != null) {
                    JSONObject da = new JSONObject();
                    da.put("id", orders.get("order_id").toString());
                    dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(da);
                    return dataResponse;
                }
            } else {
                Query query = new Query();
                query.addCriteria(Criteria.where("_id").is(new ObjectId(join_record_id)));
                ActivityJoinRecord record = mongoTemplate.findOne(query, ActivityJoinRecord.class);
                if (record != null) {
                    log.info("====拼团记录：" + record.toString());
                    JSONArray buyers = record.getBuyers();
                    String status = record.getStatus();
                    int people_limit = record.getPeople_limit();
                    if (status.equals("1")) {
                        return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("此拼团已满员，请重新开团");
                    } else if (status.equals("-1")) {
                        return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("此拼团已过期，请重新开团");
                    } else if (status.equals("lock") && !vip_id.equals(record.getLock_vipid())) {
                        return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("还有小伙伴未支付，10分钟内未付款，您就还有机会哦~");
                    } else {
                        query_o.put("activity_join_id", join_record_id);
                        DBObject orders = mongoTemplate.getCollection("def_order").findOne(query_o);
                        if (orders != null) {
                            JSONObject da = new JSONObject();
                            da.put("id", orders.get("order_id").toString());
                            dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(da);
                            return dataResponse;
                        }
                    }
                    if (buyers.size() == people_limit - 1) {
                        Update update = new Update();
                        update.set("status", "lock");
                        update.set("lock_vipid", vip_id);
                        mongoTemplate.upsert(query, update, "def_activity_join_record");

                        String cron = TimeUtils.getHourAfter(0.17, now,
                                TimeUtils.DATETIME_FORMAT_DATE);
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("is_active", "Y");
                        jsonObject.put("class_name", "kr.soltadex.weitaokr.task.ui.ActivityJob");
                        jsonObject.put("user_id", "");
                        jsonObject.put("creator_id", "");
                        jsonObject.put("modifier_id", "");
                        jsonObject.put("created_date", now);
                        jsonObject.put("modified_date", now);

                        jsonObject.put("_id", join_record_id);
                        jsonObject.put("trigger_id", "unlock" + join_record_id);
                        jsonObject.put("queue_item_id", "unlock" + join_record_id);
                        jsonObject.put("total_count", "1");
                        jsonObject.put("status", "-1");
                        JSONObject recurrence = new JSONObject();
                        recurrence.put("cron", TimeUtils.getCron(TimeUtils.DATETIME_FORMAT_DATE.parse(cron)));
                        recurrence.put("type", "Fixed");
                        jsonObject.put("recurrence", recurrence);
                        int a = jobService.addJob(jsonObject);
                        log.info(join_record_id + "#######创建定时任务#####" + a);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error(join_record_id + "#######创建定时任务#####" + e.getLocalizedMessage(), e);
        }
        return dataResponse.setCode("0").setStatus(Status.SUCCESS).setMsg("");
    }


    /**
     * 处理预售的订单
     * @param type
     * @param map
     * @return
     */
    private Map<String, Object> disposePresellOrder(String type, Map<String, Object> map) {
        if ("presell".equals(type) && StringUtils.isNotNull(map.get("activity_join_record_id"))) {
            String activity_id = map.get("activity_id").toString();
            JSONObject object_act = new JSONObject();
            object_act.put("activity_id", activity_id);
            JSONObject activity = uiAgent.getData(object_act, "management/activity/mob/getActivityById").getJSONObject("info");
            String rest_start_time = activity.getString("rest_start_time");
            String rest_end_time = activity.getString("rest_end_time");
            String activity_join_record_id = map.get("activity_join_record_id").toString();
            BasicDBObject query = new BasicDBObject("activity_join_record_id", activity_join_record_id);
            query.put("type", "presell_r");
            DBObject rest_order = mongoTemplate.getCollection("def_order").findOne(query);
            rest_order.put("rest_start_time", rest_start_time);
            rest_order.put("rest_end_time", rest_end_time);
            map.put("rest_order", rest_order);
            map.put("is_overtime", "false");
        }
        return map;
    }

    private String getProductSkuId(String product_id) {
        String sku_id = "";
        Query q = new Query();
        q.addCriteria(Criteria.where("product_id").is(product_id));
        List<Sku> sku = mongoTemplate.find(q, Sku.class);
        if (sku.size() > 0 && sku.size() == 1) {
            Sku skuItem = sku.get(0);
            sku_id = skuItem.get_id().toString();

        }
        return sku_id;
    }

    private String canUseCoupon(Map<String, Object> map) {
        String can_use_coupon = "Y";
        if (StringUtils.isNotNull(map.get("activity_id"))) {
            String activity_id = map.get("activity_id").toString();
            JSONObject object_act = new JSONObject();
            object_act.put("activity_id", activity_id);
            JSONObject activity = uiAgent.getData(object_act, "management/activity/mob/getActivityById").getJSONObject("info");
            if (activity != null && "N".equals(activity.getString("can_use_coupon"))) {
                can_use_coupon = "N";
            }
        }
        return can_use_coupon;
    }


    private void unUseCoupon(Order order) {
        Query query = new Query();
        query.addCriteria(Criteria.where("order_id").is(order.getOrder_id()));
        if (StringUtils.isNotNull(order.getDiscount_amount())) {
            double discount_amount = order.getDiscount_amount();
            double order_amount_pay = order.getOrder_amount_pay();
            Update update = new Update();
            update.unset("coupon_id_array");
            update.unset("discount_amount");
            update.set("order_amount_pay", order_amount_pay + discount_amount);
            mongoTemplate.upsert(query, update, "def_order");
        }
    }

    @Override
    public DataResponse orderCalculateByPoints(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String order_id = data.getString("order_id");
        Double points = data.getDoubleValue("points");
        Double points_discount_amount = NumberUtil.round(points / 100);
        String redisKey = "orderCouponInfo_" + order_id;
        JSONObject orderInfo = null;
        data.put("order_id", order_id);
        dataRequest.setData(data);
        if (redisClient.exists(redisKey)) {
            orderInfo = (JSONObject) redisClient.getValueOps().getValueObject(redisKey);
            JSONArray productList = orderInfo.getJSONArray("productList");
            Double order_amount_pay = orderInfo.getDoubleValue("order_amount_pay");
            Double original_order_amount_pay = order_amount_pay;
            log.info("===========sa========order_amount_pay:{}", order_amount_pay);
            if (orderInfo.containsKey("points_discount_amount")) {
                order_amount_pay = order_amount_pay + orderInfo.getDoubleValue("points_discount_amount");
                log.info("===========sa========order_amount_pay1:{}", order_amount_pay);
            }
            Double order_amount_pay_after = order_amount_pay - points_discount_amount;
            log.info("=============sa======order_amount_pay_after:{}", order_amount_pay_after);
            if (order_amount_pay_after <= 0) {
                return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("订单支付金额暂不能为零，请重新输入积分");
            }
            orderInfo.put("points_discount_amount", points_discount_amount);
            orderInfo.put("order_amount_pay", order_amount_pay_after);
            orderInfo.put("points", points);
            //重新计算商品总价
            JSONArray products = new JSONArray();
            for (int i = 0; i < productList.size(); i++) {
                JSONObject object = productList.getJSONObject(i);
                Double product_amount = object.getDoubleValue("product_amount");
                product_amount = (product_amount * order_amount_pay_after) / original_order_amount_pay;
                log.info("============sa=======product_amount:{}", product_amount);
                product_amount = NumberUtil.round(product_amount);
                object.put("product_amount", product_amount);
                products.add(object);
            }
            orderInfo.put("productList", products);
            redisClient.getValueOps().setValueObjectWithExpire("orderCouponInfo_" + order_id, orderInfo, 3600L);
        } else {
            Query query = Query.query(Criteria.where("_id").is(new ObjectId(order_id)));
            Order order = mongoTemplate.findOne(query, Order.class);
            orderInfo = JSONObject.parseObject(order.toString());
            JSONArray productList = order.getProductList();
            Double order_amount_pay = order.getOrder_amount_pay();
            log.info("==========s=========order_amount_pay:{}", order_amount_pay);
            Double order_amount_pay_after = order_amount_pay - points_discount_amount;
            log.info("=========s==========order_amount_pay_after:{}", order_amount_pay_after);
            if (order_amount_pay_after <= 0) {
                return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("订单支付金额暂不能为零，请重新输入积分");
            }
            //重新计算商品总价
            JSONArray products = new JSONArray();
            for (int i = 0; i < productList.size(); i++) {
                JSONObject object = productList.getJSONObject(i);
                Double product_amount = object.getDoubleValue("product_amount");
                product_amount = (product_amount * (order_amount_pay_after)) / (order_amount_pay);
                log.info("==========s=========product_amount:{}", product_amount);
                product_amount = NumberUtil.round(product_amount);
                object.put("product_amount", product_amount);
                products.add(object);
            }
            orderInfo.put("productList", products);
            orderInfo.put("points_discount_amount", points_discount_amount);
            orderInfo.put("points", points);
            orderInfo.put("order_amount_pay", order_amount_pay_after);
            redisClient.getValueOps().setValueObjectWithExpire("orderCouponInfo_" + order_id, orderInfo, 3600L);
        }
        return dataResponse.setData(orderInfo).setStatus(Status.SUCCESS).setCode("0");
    }

    @Override
    public DataResponse refundGoodReceipt(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String refund_id = data.getString("refund_id");
        Update update = new Update();
        update.set("logistics_confirm_time", TimeUtils.getTime(System.currentTimeMillis()));
        mongoTemplate.updateMulti(Query.query(Criteria.where("_id").is(new ObjectId(refund_id))), update, ApplyRefund.class);
        return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setMsg("确认收货成功");
    }


    @Override
    public DataResponse unUsePoint(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String order_id = data.getString("order_id");
        String redisKey = "orderCouponInfo_" + order_id;
        JSONObject orderInfo = null;

        data.put("order_id", order_id);
        dataRequest.setData(data);
        if (redisClient.exists(redisKey)) {
            orderInfo = (JSONObject) redisClient.getValueOps().getValueObject(redisKey);
            JSONArray productList = orderInfo.getJSONArray("productList");
            Double order_amount_pay = orderInfo.getDoubleValue("order_amount_pay");
            log.info("============ua-order_amount_pay:{}", order_amount_pay);
            Double order_amount_pay_after = (double) 0;
            if (orderInfo.containsKey("points_discount_amount")) {
                order_amount_pay_after = order_amount_pay + orderInfo.getDoubleValue("points_discount_amount");
                log.info("============ua-order_amount_pay_after:{}", order_amount_pay_after);
            } else {
                order_amount_pay_after = order_amount_pay;
                log.info("============ua-order_amount_pay_after1:{}", order_amount_pay_after);
            }
            orderInfo.remove("points_discount_amount");
            orderInfo.put("order_amount_pay", order_amount_pay_after);
            //重新计算商品总价
            JSONArray products = new JSONArray();
            for (int i = 0; i < productList.size(); i++) {
                JSONObject object = productList.getJSONObject(i);
                Double product_amount = object.getDoubleValue("product_amount");
                product_amount = (product_amount * (order_amount_pay_after)) / (order_amount_pay);
                log.info("============ua-product_amount:{}", product_amount);
                product_amount = NumberUtil.round(product_amount);
                object.put("product_amount", product_amount);
                products.add(object);
            }
            orderInfo.put("productList", products);
            redisClient.getValueOps().setValueObjectWithExpire("orderCouponInfo_" + order_id, orderInfo, 3600L);
        } else {
            Query query = Query.query(Criteria.where("_id").is(new ObjectId(order_id)));
            Order order = mongoTemplate.findOne(query, Order.class);
            orderInfo = JSONObject.parseObject(order.toString());
            redisClient.getValueOps().setValueObjectWithExpire("orderCouponInfo_" + order_id, orderInfo, 3600L);

        }
        return dataResponse.setData(orderInfo).setStatus(Status.SUCCESS).setCode("0");
    }


    /**
     * 判断订单是否已过期
     *
     * @param order
     * @param over_time
     * @param currentTimeInString
     * @return true 已过期 false 未过期
     */
    private boolean isOverTime(JSONObject order, int over_time, String currentTimeInString) {
        boolean overTime = true;
        String createDate = StringUtils.valueOf(order.get("created_date"));
        if (StringUtils.isNotNull(order.get("expired_time"))) {
            if (order.getString("expired_time").compareTo(currentTimeInString) > 0) {
                overTime = false;
            }
        } else {
            if (TimeUtils.getDistanceTimes(createDate, currentTimeInString) < over_time) {
                overTime = false;
            }
        }
        if ("1".equals(order.getString("pay_status"))) {
            overTime = false;
        }
        return overTime;
    }
}
