/*
 * Starts settlement for pending bills. Each run reads at most 20 slm_settlement_bill ids with
 * status "1" and a created_date at least ten minutes old. For each id it calls the order service
 * at /settlement/orderSettlement with settlement_bill_id. The result or error is logged, and a
 * failure on one bill does not stop the others.
 */
package kr.soltadex.weitaokr.task.order.settlement;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import kr.soltadex.business.common.feignclient.OrderService;
import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.weitaokr.task.common.AbstractJob;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobExecutionContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Component;

/**
 * 结算
 *
 *
 */
@Component
@RefreshScope
public class SettlementJob extends AbstractJob {

	private static final Logger log = LogManager.getLogger(SettlementJob.class);

	@Autowired
	MongoTemplate mongoTemplate;

	@Autowired
	OrderService orderService;

	/**
	 * do the job!
	 * 
	 * @param jec
	 * @throws CommonException
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected void process(JobExecutionContext jec) throws CommonException {
		// 600000 ms is ten minutes, so a run at 12:30:00 uses a cutoff of 12:20:00, formatted by
		// TimeUtils.getTime.
		String current_time = TimeUtils.getTime((System.currentTimeMillis() - 600000L));

		BasicDBObject settlement_query = new BasicDBObject();
		settlement_query.put("status", "1");
		settlement_query.put("created_date", new BasicDBObject("$lte", current_time));

		// This projection returns only _id, which is the one field the loop reads.
		BasicDBObject show_key = new BasicDBObject("_id", "1");
		log.info("begin settlement by:" + settlement_query);
		DBCursor db_cursor = null;
		try {
			// limit(20) caps the bills handled in one run.
			db_cursor = mongoTemplate.getCollection("slm_settlement_bill").find(settlement_query, show_key).limit(20);
			// hasNext makes the query run inside the try. If find itself throws, db_cursor stays
			// null and the check below ends the run.
			db_cursor.hasNext();
		} catch (Exception e) {
			log.error("get settlement bill by:" + settlement_query + " error:" + e.getLocalizedMessage(), e);
		}

		if (db_cursor == null) {
			log.error("not find seetlement by:" + settlement_query);
			return;
		}
		// These holders are reused on every iteration and overwritten each time.
		Object _id = null;
		DBObject db_object = null;
		DataRequest request = null;
		DataResponse response = null;
		JSONObject param = null;
		String settlement_id = null;

		while (db_cursor.hasNext()) {
			db_object = db_cursor.next();
			_id = db_object.get("_id");
			if (_id == null) {
				log.error("_id is null");
				continue;
			}
			// The _id, usually an ObjectId, is sent as its string form.
			settlement_id = _id.toString();
			if (StringUtils.isNull(settlement_id)) {
				log.error("id is null");
				continue;
			}
			param = new JSONObject();
			param.put("settlement_bill_id", settlement_id);
			request = new DataRequest();
			request.setData(param);
			log.info("settlementing by:" + param);
			try {
				// Exceptions are caught for each bill, and a null response is logged as "is null"
				// rather than dereferenced.
				response = orderService.getData("/settlement/orderSettlement", request);
				log.info("settlementing by:" + param + " result:" + (response == null ? "is null" : response.toJSONObject()));
			} catch (Exception e) {
				log.error(" error:" + e.getLocalizedMessage(), e);
			}
		}
		log.info("end settlement by:" + settlement_query);

	}

}
