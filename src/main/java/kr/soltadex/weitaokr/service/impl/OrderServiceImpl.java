package kr.soltadex.weitaokr.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.time.LocalDateTime;

import kr.soltadex.business.common.agent.ActivityAgent;
import kr.soltadex.business.common.agent.DataAgent;
import kr.soltadex.business.common.agent.OrderAgent;
import kr.soltadex.business.common.agent.TeamAgent;
import kr.soltadex.business.common.agent.UiAgent;
import kr.soltadex.business.common.agent.WingMixAgent;
import kr.soltadex.business.common.feignclient.CouponService;
import kr.soltadex.business.common.feignclient.UiService;
import kr.soltadex.business.common.feignclient.WechatService;
import kr.soltadex.business.entity.Memorandum;
import kr.soltadex.business.entity.Order;
import kr.soltadex.business.entity.User;
import kr.soltadex.business.entity.data.Product;
import kr.soltadex.common.util.AliCDNUrlAuth;
import kr.soltadex.common.util.DateSwitchUtil;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import kr.soltadex.starter.util.mongodb.MongodbUtil;
import kr.soltadex.starter.util.redis.RedisClient;
import kr.soltadex.weitaokr.service.JobService;
import kr.soltadex.weitaokr.service.KdniaoService;
import kr.soltadex.weitaokr.service.OrderService;
import kr.soltadex.weitaokr.service.common.MongodbUtils;
import kr.soltadex.weitaokr.service.common.UserRedisUtils;
import kr.soltadex.weitaokr.task.common.QueueParam;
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

}
