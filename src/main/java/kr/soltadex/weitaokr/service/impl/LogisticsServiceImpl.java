/*
 * Builds per-order shipment details and back-fills each paid order's received date from tracking
 * data. query fetches tracking traces through KdniaoService for each Logistics record of an order.
 * It then walks the order's def_express documents, filling in a kuaidi100 code, signing product
 * image URLs and attaching traces where the stored logistics_info is empty. syncJob runs query for
 * each paid order that has no express_received_date. From the order's State "3" shipments it
 * stores one AcceptTime as express_received_date.
 */
package kr.soltadex.weitaokr.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.soltadex.business.common.agent.DataAgent;
import kr.soltadex.business.entity.Express;
import kr.soltadex.business.entity.Logistics;
import kr.soltadex.common.util.AliCDNUrlAuth;
import kr.soltadex.common.util.JSONArraySortUtil;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import kr.soltadex.weitaokr.service.KdniaoService;
import kr.soltadex.weitaokr.service.LogisticsService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
public class LogisticsServiceImpl implements LogisticsService {
	private static final Logger log =LogManager.getLogger(LogisticsServiceImpl.class);
	@Autowired
	MongoTemplate mongoTemplate;
	@Autowired
	KdniaoService kdniaoService;
	@Autowired
	AliCDNUrlAuth aliCDNUrlAuth;
	@Autowired
	DataAgent dataAgent;

	/**
	 * Returns the order's express documents under data.message, each with _id replaced by a string
	 * id, always with code "0".
	 */
	@Override
	public DataResponse query(DataRequest dataRequest) {
		DataResponse dataResponse = new DataResponse();
		JSONObject data = dataRequest.getData();
		log.info("--logistics--"+data);
		String order_id = data.getString("order_id");
		
		Query query = new Query();
		query.addCriteria(Criteria.where("order_id").is(order_id));
		List<Logistics> logisticsList = mongoTemplate.find(query, Logistics.class);
		
		// Traces are keyed by logistics_code, so two Logistics records with the same code keep
		// only the later trace list.
		Map<String,JSONArray> mapList=new  HashMap<String,JSONArray>();
		for (Logistics logistics : logisticsList) {
			String logistics_code=logistics.getLogistics_code();
			String shipper_code=logistics.getShipper_code();
			JSONArray array = kdniaoService.queryOrderTraces(shipper_code,logistics_code);
			mapList.put(logistics_code, array);
		 }
		
		DBCollection collection = mongoTemplate.getCollection("def_express");
		BasicDBObject dbObject = new BasicDBObject();
		dbObject.put("order_id", order_id);
		DBCursor cursor = collection.find(dbObject);
		JSONArray Logistics = new JSONArray();
		while(cursor.hasNext()) {
			DBObject object = cursor.next();
			Map<String, Object> map = object.toMap();
			Object id = map.get("_id");
			String logistics_name = String.valueOf(map.get("logistics_name"));
			String shipper_code = String.valueOf(map.get("shipper_code"));
			String logisticsCode=String.valueOf(map.get("logistics_code"));
			// A missing kuaidi100 is looked up in Express by logistics_name and shipper_code. When
			// there is no match, an empty string is stored.
			if (StringUtils.isNull(map.get("kuaidi100"))) {
				Query query11 = new Query();
				query11.addCriteria(Criteria.where("logistics_name").is(logistics_name));
				query11.addCriteria(Criteria.where("shipper_code").is(shipper_code));
				Express logistics = mongoTemplate.findOne(query11, Express.class);
				String kuaidi100 = "";
				if (null != logistics) {
					kuaidi100 = StringUtils.checkString(logistics.getKuaidi100());
				}
				map.put("kuaidi100", kuaidi100);
			}
			
			JSONArray product = JSONArray.parseArray(map.get("productList").toString());
			JSONArray jsonArray = new JSONArray();
			// Only products that carry a product_image_url array are copied into the rebuilt
			// productList. Each image_url in that array is replaced by the URL returned from
			// getAuthUrl.
			for (int i = 0; i <product.size(); i++) {
				JSONObject jsonObject1 = product.getJSONObject(i);
				JSONArray objects =jsonObject1. getJSONArray("product_image_url");
				if (objects!=null) {
				     JSONArray array = new JSONArray();
				     for (int j = 0; j < objects.size(); j++) {
				    	 JSONObject jsonObject2 = objects.getJSONObject(j);
						 String image_url = jsonObject2.getString("image_url");
						 String image=aliCDNUrlAuth.getAuthUrl(image_url);
						 jsonObject2.put("image_url", image);
						 array.add(jsonObject2);
					}
				    jsonObject1.put("product_image_url", array);
					jsonArray.add(jsonObject1);
				}
			}
			map.remove("_id");
			map.put("id", id.toString());
			// Stored logistics_info is kept when it has entries. Otherwise the fetched trace for
			// this document's logistics_code is attached, but only if it is non-empty.
			if(null==map.get("logistics_info")||JSONArray.parseArray(map.get("logistics_info").toString()).size()<=0) {
				JSONArray arrays=mapList.get(logisticsCode);
				if(null!=arrays&&arrays.size()>0) {
					map.put("logistics_info", arrays);
				}
			}
			map.put("productList", jsonArray);
			Logistics.add(map);
		}
		JSONObject object = new JSONObject();
		object.put("message",Logistics);
		return dataResponse.setData(object).setCode("0").setStatus(Status.SUCCESS);
	}

	@Override
	public DataResponse syncJob(DataRequest request) {
		DataResponse dataResponse = new DataResponse();
		JSONObject data = request.getData();
		String id = data.getString("id");
		Query query = new Query();
		query.addCriteria(Criteria.where("queue_id").is(id));
		BasicDBObject showKey = new BasicDBObject();
		showKey.put("logisticsList.logistics_code", 1);
		showKey.put("express_received_date", 1);
		showKey.put("_id", 1);
		BasicDBObject query11 = new BasicDBObject();
		query11.put("pay_status", "1");
		DBCursor dbCursor = null;
		DBObject dbObject = null;
		String orderId="";
		String express_received_date="";
		try {
			dbCursor = mongoTemplate.getCollection("def_order").find(query11, showKey);
		} catch (Exception e) {
			log.error("get brankroll flow by:" + query + " error:"+e.getLocalizedMessage(),e);
			return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("查询失败");
		}
		while(dbCursor.hasNext()) {
			dbObject= dbCursor.next();
			orderId=dbObject.get("_id").toString();
			// each order is checked on its own received date
			express_received_date="";
			  if (dbObject.get("express_received_date") != null) {
					express_received_date = dbObject.get("express_received_date").toString();
				}
			  if (StringUtils.isNotNull(express_received_date)) {
				  log.debug("express_received_date is not null");
				  continue;
			  }
			  data = new JSONObject();
			   data.put("order_id", orderId);
			   // Each order reuses query, and only a response with code "0" is examined further.
			   dataResponse = query(new DataRequest().setData(data));
			   String now_express_received_date = "";
			   if (dataResponse.getCode().equals("0")) {
				   log.debug(dataResponse.getData().toString());
				   JSONObject result = dataResponse.getData();
				   JSONArray resultArray = result.getJSONArray("message");
				   if (resultArray == null) {
					   log.info("query logistics message is null");
				   } 
				   // Shipments with no State or no logistics_info, or with a State other than "3",
				   // are skipped. For the rest, the traces are sorted by AcceptTime with sortDesc,
				   // and the entry at index 0 is used.
				   for (int i = 0; i < resultArray.size(); i++) {
				        result = resultArray.getJSONObject(i);
				        if (StringUtils.isNull(result.get("State"))) {
				          continue;
				        }
				        String state = result.getString("State");
				        JSONArray logistics_info = result.getJSONArray("logistics_info");
				        if (logistics_info == null) {
				          continue;
				        }
				        logistics_info = JSONArraySortUtil.sortDesc(logistics_info, "AcceptTime");
				        if (!"3".equals(state)) {
				          continue;
				        }
				        // The seed comes from the first shipment in State 3. Later shipments are compared against
				        // it with TimeUtils.compareDateTime, and replace it when that returns
				        // true.
				        if (StringUtils.isNull(now_express_received_date)) {
				          now_express_received_date = logistics_info.getJSONObject(0).getString("AcceptTime");
				        } else {
				          express_received_date = logistics_info.getJSONObject(0).getString("AcceptTime");
				          boolean compareResult = TimeUtils.compareDateTime(now_express_received_date,
				              express_received_date, TimeUtils.DATETIME_FORMAT_DATE);
				          if (compareResult) {
				            now_express_received_date = express_received_date;
				          }
				        }
				 }
				   // The order is updated only when some State "3" shipment supplied a time.
				   // Otherwise it stays without a date and is picked up again by the next syncJob
				   // call.
				   if (StringUtils.isNotNull(now_express_received_date)) {
				        BasicDBObject query_order = new BasicDBObject();
				        query_order.put("_id", new ObjectId(orderId));
				        BasicDBObject basicDBObject_ = new BasicDBObject();
				        basicDBObject_.put("express_received_date", now_express_received_date);
				        BasicDBObject update_ = new BasicDBObject("$set", basicDBObject_);
				        mongoTemplate.getCollection("def_order").update(query_order, update_);
				   }
			   }
		}
		return new DataResponse().setMsg("处理完成").setCode("0").setStatus(Status.SUCCESS);
	}
	
}
