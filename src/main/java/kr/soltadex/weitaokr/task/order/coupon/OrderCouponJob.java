/*
 * Releases coupons held by unpaid orders that are older than a cutoff. Each run queries def_order
 * for documents with pay_status "0", a non-null coupon_id_array and a created_date at or before
 * the cutoff string from TimeUtils.getBeforeTime(-12). For each order found, every listed coupon
 * gets status "0", and then the order's coupon_id_array is set to null. The cursor is walked
 * inside try/finally so that it is closed even when a step throws.
 */
package kr.soltadex.weitaokr.task.order.coupon;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import kr.soltadex.business.entity.coupon.Coupon;
import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.weitaokr.task.common.AbstractJob;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.quartz.JobExecutionContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;

/**
 * 订单用优惠券
 *
 *
 */
@Component
@RefreshScope
public class OrderCouponJob extends AbstractJob {

	private static final Logger log = LogManager.getLogger(OrderCouponJob.class);

	@Autowired
	MongoTemplate mongoTemplate;

	/**
	 * do the job!
	 * 
	 * @param jec
	 * @throws CommonException
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected void process(JobExecutionContext jec) throws CommonException {

		// The start message is logged inside its own try with an empty catch, so a failure while
		// building it does not stop the job.
		try {
			log.info("---开始执行订单券处理-----" + jec.getFireTime());
		} catch (Exception e) {
		}
		BasicDBObject basicDBObject = new BasicDBObject();
		basicDBObject.put("pay_status", "0");
		basicDBObject.put("coupon_id_array", new BasicDBObject("$ne", null));
		String current_2 = TimeUtils.getBeforeTime(-12);
		// The comparison is with a String, so only created_date values stored as strings in the
		// same format can match.
		basicDBObject.put("created_date", new BasicDBObject("$lte", current_2));
		log.info(basicDBObject);
		DBCursor db_cursor = mongoTemplate.getCollection("def_order").find(basicDBObject);
		try {
		// count() sends a separate count query before iteration starts.
		log.info("--count---" + db_cursor.count());
		while (db_cursor.hasNext()) {
			DBObject db_object = db_cursor.next();
			// The stored list is parsed back from its JSON text; a coupon id that is not a valid
			// ObjectId throws and ends the whole run.
			String coupon_id_array_string = JSON.toJSONString(db_object.get("coupon_id_array"));
			JSONArray array = JSONArray.parseArray(coupon_id_array_string);
			for (int i = 0; i < array.size(); i++) {
				String coupon_id = array.getString(i);
				Query query_coupon = new Query();
				query_coupon.addCriteria(Criteria.where("_id").is(new ObjectId(coupon_id)));
				Update update1 = new Update();
				update1.set("status", "0");
				// Each query matches a single _id, so updateMulti changes at most one coupon, in
				// the collection mapped to the Coupon entity.
				mongoTemplate.updateMulti(query_coupon, update1, Coupon.class);
			}
			// Coupons are reset before the list is cleared, so if a coupon update throws, the
			// order still matches and is picked up again next run.
			BasicDBObject update_ = new BasicDBObject();
			BasicDBObject basicDBObject_ = new BasicDBObject();
			basicDBObject_.put("coupon_id_array", null);
			update_.put("$set", basicDBObject_);
			BasicDBObject basicDB = new BasicDBObject();
			basicDB.put("order_id", db_object.get("order_id").toString());
			// The order is matched by order_id as a string, and this update without the multi flag
			// changes only the first matching document.
			mongoTemplate.getCollection("def_order").update(basicDB, update_);
		}
		} finally {
			db_cursor.close();
		}
	}

}
