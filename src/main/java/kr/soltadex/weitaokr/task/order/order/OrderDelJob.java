/*
 * Deactivates stale unpaid orders in one bulk write. Every def_order document with pay_status "0",
 * is_active "Y" and created_date at or before the cutoff string from TimeUtils.getBeforeTime(-36)
 * gets is_active "N". No documents are removed.
 */
package kr.soltadex.weitaokr.task.order.order;

import com.mongodb.BasicDBObject;

import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.weitaokr.task.common.AbstractJob;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobExecutionContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Component;

/**
 * 订单删除数据处理
 *
 *
 */
@Component
@RefreshScope
public class OrderDelJob extends AbstractJob {

	private static final Logger log = LogManager.getLogger(OrderDelJob.class);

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

		BasicDBObject order_query = new BasicDBObject("pay_status", "0");
		order_query.put("is_active", "Y");
		order_query.put("created_date", new BasicDBObject("$lte", TimeUtils.getBeforeTime(-36)));

		// pay_status is set to "0", the value the query already requires, so in practice only
		// is_active changes.
		BasicDBObject update = new BasicDBObject("pay_status", "0");
		update.put("is_active", "N");

		// updateMulti changes every match, and updated orders no longer meet is_active "Y" on
		// later runs.
		mongoTemplate.getCollection("def_order").updateMulti(order_query, new BasicDBObject("$set", update));

	}

}
