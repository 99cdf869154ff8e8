/*
 * Republishes recent products to teams. For each active def_product_synchronization record, it
 * loads that corp_code's active products created within the last month. It sends them in batches
 * of up to 1000 to the product service's /teamProduct/publishV2 under the record's user_id and
 * team_id, pausing 50 ms between batches. After all batches, if is_team_child is "Y", it asks the
 * team service to push the parent team's products to its child teams.
 */
package kr.soltadex.weitaokr.task.product;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kr.soltadex.business.common.feignclient.ProductService;
import kr.soltadex.business.common.feignclient.TeamService;
import kr.soltadex.business.entity.data.Product;
import kr.soltadex.common.exception.CommonException;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.weitaokr.task.common.AbstractJob;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobExecutionContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

/**
 * 商品自动同步
 *
 *
 */
@Component
public class ProductJob extends AbstractJob {

	private static final Logger log = LogManager.getLogger(ProductJob.class);

	@Autowired
	MongoTemplate mongoTemplate;

	@Autowired
	ProductService productService;

	@Autowired
	TeamService teamService;

	/**
	 * do the job!
	 * 
	 * @param jec
	 * @throws CommonException
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected void process(JobExecutionContext jec) throws CommonException {

		try {
			log.info("---执行商品同步-----");
		} catch (Exception e) {
		}
		// 先查询 def_product_synchronization 集合里面的 corp_code 下面有多少商品
		// 每1000个分批写入
		DBCollection dbCollection = mongoTemplate.getCollection("def_product_synchronization");
		BasicDBObject basicDBObject = new BasicDBObject();
		basicDBObject.put("is_active", "Y");
		DBCursor dbObjects = dbCollection.find(basicDBObject);
        // The cutoff is one calendar month back, computed once per run. Calendar clamps the day,
        // so running on the 31st gives the last day of the previous month.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.MONTH, -1);
        Date before = calendar.getTime();
        // This fixed-width pattern makes string order match time order for the gte on
        // created_date.
        String before_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(before);
        DataRequest dataRequest = null;
		try {
		while (dbObjects.hasNext()) {
			DBObject object = dbObjects.next();
			// The record's four fields are read as strings.
			Map map = object.toMap();
			String corp_code = map.get("corp_code").toString();
			String team_id = map.get("team_id").toString();
			String user_id = map.get("user_id").toString();
			String is_team_child = map.get("is_team_child").toString();
			Query query = new Query();
			query.addCriteria(Criteria.where("corp_code").is(corp_code));
			query.addCriteria(Criteria.where("is_active").is("Y"));
			query.addCriteria(Criteria.where("created_date").gte(before_time));
			// Every matching product is loaded into memory at once, and batching only bounds each
			// request's size.
			List<Product> productList = mongoTemplate.find(query, Product.class);
			int total_results = productList.size();
			JSONArray array = new JSONArray();
			// The loop runs total/1000 + 1 times. For 2500 products, k=0,1,2 gives [0,1000),
			// [1000,2000) and [2000,2500). For exactly 2000, or for 0 products, the last pass
			// sends an empty list.
			for (int k = 0; k < (total_results / 1000) + 1; k++) {
				List<Product> product = null;
				if ((k + 1) * 1000 <= total_results) {
					// subList is a view of productList, not a copy.
					product = productList.subList(k * 1000, (k + 1) * 1000);
				} else {
					product = productList.subList(k * 1000, total_results);
				}
				// Whole product objects are serialized and sent under the key product_ids.
				array = JSONArray.parseArray(JSON.toJSONString(product));
				// 向团队商品表里面写入数据
				JSONObject object2 = new JSONObject();
				object2.put("user_id", user_id);
				object2.put("product_ids", array);
				object2.put("team_id", team_id);
				object2.put("from_team_id","");
				dataRequest = new DataRequest();
				dataRequest.setData(object2);
				// The response is ignored. An exception here leaves process, the finally closes
				// the cursor and the remaining records are skipped.
				productService.getData("/teamProduct/publishV2", dataRequest);
				try {
					// A 50 ms pause between batch calls. An interrupt is printed, restored and the
					// job stops.
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
					Thread.currentThread().interrupt();
					return;
				}
			}

			// 同步到子团队
			if ("Y".equals(is_team_child)) {
				JSONObject object1 = new JSONObject();
				object1.put("user_id", user_id);
				object1.put("parent_team_id", team_id);
				object1.put("is_notice", "N");
				dataRequest = new DataRequest();
				dataRequest.setData(object1);
				teamService.getData("/teamProduct/batchPublishTeamProduct", dataRequest);
			}
		}
		} finally {
			dbObjects.close();
		}
	}

}
