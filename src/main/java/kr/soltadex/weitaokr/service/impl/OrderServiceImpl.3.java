package kr.soltadex.weitaokr.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kr.soltadex.business.common.agent.DataAgent;
import kr.soltadex.business.common.feignclient.WechatService;
import kr.soltadex.business.entity.Vip;
import kr.soltadex.business.entity.product.Sku;
import kr.soltadex.business.entity.product.Spec;
import kr.soltadex.business.entity.product.SpecItem;
import kr.soltadex.business.entity.team.Team;
import kr.soltadex.business.entity.team.TeamCommissionRule;
import kr.soltadex.business.entity.team.TeamMember;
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
    private WechatService wechatService;

    @Value("${api.server.domain}")
    private String api_server_domain;
    @Value("${weixin.server.order.url}")
    private String weixin_server_order_url;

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

}
