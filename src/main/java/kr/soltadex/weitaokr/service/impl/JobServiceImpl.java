/*
 * Adds, updates and removes scheduled jobs whose definitions are stored as queue items in
 * def_queue_item, keeping MongoDB and the ScheduleManger in step. Each method fills queue_id,
 * trigger_id and queue_item_id from one id before binding the JSON to a QueueItemEntity. This way
 * the scheduler sees the same keys for a job on add, modify and remove. addJob saves the item and
 * then schedules it, modify updates the stored fields and then reschedules, and removeJob
 * unschedules either one item or a user's active items. Store and scheduler errors caught here are
 * only logged, so a 0 return does not confirm that the job changed.
 */
package kr.soltadex.weitaokr.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.WriteResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.soltadex.common.util.StringUtils;
import kr.soltadex.starter.util.mongodb.MongodbUtil;
import kr.soltadex.weitaokr.service.JobService;
import kr.soltadex.weitaokr.task.common.QueueItemEntity;
import kr.soltadex.weitaokr.task.common.QueueParam;
import kr.soltadex.weitaokr.task.common.ScheduleManger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Service;

@Service
public class JobServiceImpl implements JobService {
	private static final Logger log =LogManager.getLogger(JobServiceImpl.class);
	@Autowired
	private ScheduleManger scheduleManger;
	@Autowired
	MongoTemplate mongoTemplate;

	/**
	 * Works in two modes. With an id, that one queue item is unscheduled and its documents are
	 * deleted. Without one, every active item of user_id is unscheduled, but its documents stay in
	 * the collection. Every path returns 0, including empty input.
	 */
	@Override
	public int removeJob(JSONObject data) {
		if (data == null || data.isEmpty()) {
			return 0;
		}
		DBCollection collection = mongoTemplate.getCollection("def_queue_item");
		String _id = data.getString("id");
		String user_id = data.getString("user_id");
		if (StringUtils.isNotNull(_id)) {
			QueueItemEntity qie = null;
			try {
				// These are the same defaults addJob applies, so the rebuilt entity carries the
				// keys the job was registered under. A trigger_id or queue_item_id supplied by the
				// caller wins.
				data.put("queue_id", _id);
				if (!data.containsKey("trigger_id")) {
					data.put("trigger_id", _id.toString());
				}
				if (!data.containsKey("queue_item_id")) {
					data.put("queue_item_id", _id.toString());
				}
				qie = (QueueItemEntity) JSONObject.parseObject(data.toJSONString(), QueueItemEntity.class);
				scheduleManger.removeJob(qie);
				BasicDBObject basicDB = new BasicDBObject();
				BasicDBList basicDBList1 = new BasicDBList();
				basicDBList1.add(new BasicDBObject("queue_id", qie.getQueue_id()));
				basicDBList1.add(new BasicDBObject("queue_item_id", qie.getQueue_item_id()));
				// Deletes by queue_id and queue_item_id together. For a job added without its own
				// queue_item_id, both fields equal the id.
				basicDB.put("$and", basicDBList1);
				WriteResult writeResult = collection.remove(basicDB);
				log.info(writeResult.getN());
			} catch (Exception e) {
				log.error("json string:" + data.toJSONString() + " to queueitementity obj error:" + e.getLocalizedMessage(), e);
			}
			return 0;
		}
		if (StringUtils.isNull(user_id)) {
			return 0;
		}
		DBCursor dbCur = null;
		BasicDBObject mongoCondition = new BasicDBObject();
		BasicDBList condition_list = new BasicDBList();
		condition_list.add(new BasicDBObject("is_active", "Y"));
		condition_list.add(new BasicDBObject("user_id", user_id));
		mongoCondition.put("$and", condition_list);
		BasicDBObject projection = new BasicDBObject();
		// The ids the job and trigger keys were built from when the job was added.
		projection.put("_id", 1);
		projection.put("queue_id", 1);
		projection.put("queue_item_id", 1);
		projection.put("trigger_id", 1);
		try {
			dbCur = collection.find(mongoCondition, projection);
		} catch (Exception e) {
			log.error("get queue item from mongodb error:" + e.getLocalizedMessage(), e);
		}
		if (dbCur == null) {
			log.error("not find queue item from mongodb");
			return 0;
		}
		Object temp_id = null;
		DBObject object = null;
		QueueItemEntity qie = null;
		Map<String, Object> map = new HashMap<String, Object>();
		while (dbCur.hasNext()) {
			object = dbCur.next();
			map = object.toMap();
			if (map!=null&&!map.isEmpty()) {
				temp_id = map.get("_id");
				// The ObjectId is converted to a string before fastjson binds the map. A failing
				// item is logged and the loop continues with the next one.
				map.put("_id", temp_id.toString());
				try {
					qie = (QueueItemEntity) JSONObject.parseObject(JSON.toJSONString(map), QueueItemEntity.class);
					scheduleManger.removeJob(qie);
				} catch (Exception e) {
					log.error("remove job list error:" + e.getLocalizedMessage(), e);
				}
			}
		}
		return 0;
	}

	/**
	 * The job id comes from data._id if present, else a new ObjectId. It becomes queue_id, the
	 * default trigger_id and queue_item_id, and the value of the QueueParam named _id. For
	 * example, with no _id a new id X yields queue_id=X, trigger_id=X and queue_item_id=X. The
	 * saved document receives a separate fresh _id, so removeJob and modify find it by queue_id.
	 */
	@Override
	public int addJob(JSONObject data) {
		if (data == null || data.isEmpty()) {
			return -1;
		}
		log.debug("datas:"+data.toJSONString());
		ObjectId _id = null;
		if (StringUtils.isNotNull(data.get("_id"))) {
			_id = new ObjectId(data.get("_id").toString());
		} else {
			_id = new ObjectId();
		}
		
		QueueParam qp = new QueueParam();
		qp.set_id(new ObjectId());
		qp.setName("_id");
		qp.setValue(_id.toString());
		qp.setQueue_item_id(_id.toString());
		data.put("queue_id", _id.toString());
		if (!data.containsKey("trigger_id")) {
			data.put("trigger_id", _id.toString());
		}
		if (!data.containsKey("queue_item_id")) {
			data.put("queue_item_id", _id.toString());
		}
		try {
			QueueItemEntity qie = (QueueItemEntity) JSONObject.parseObject(data.toJSONString(), QueueItemEntity.class);
			qie.set_id(new ObjectId());
			// The item is saved before scheduling. If the scheduler call throws, the document
			// stays stored and the error is only logged.
			mongoTemplate.save(qie);
			List<QueueParam> paramList = new ArrayList<QueueParam>();
			paramList.add(qp);
			scheduleManger.addJob(qie, paramList);
		} catch (Exception e) {
			 log.error(" error:"+e.getLocalizedMessage(), e);
		}
		return 0;
	}
	
	
	/**
	 * Finds the stored item by queue_id (the id field) and queue_item_id, which defaults to the
	 * same id. It applies a new recurrence if one is given, writes the request's fields to every
	 * matching document, then passes the entity to modifyJob.
	 */
	@Override
	public int modify(JSONObject data) {
		if (data == null || data.isEmpty()) {
			return -1;
		}
		String queue_id=data.getString("id");
		String queue_item_id=queue_id;
		if(data.containsKey("queue_item_id")) {
			queue_item_id=data.getString("queue_item_id");
		}
		ObjectId _id = new ObjectId(data.getString("id"));
		if (StringUtils.isNull(_id)) {
			return -1;
		}
		log.debug("mod data:" + data.toJSONString());
		
		BasicDBObject query_ma=new BasicDBObject();
		query_ma.put("queue_id", queue_id);
		query_ma.put("queue_item_id", queue_item_id);
		
		QueueItemEntity qie=new QueueItemEntity();
		DBCursor dbCur=mongoTemplate.getCollection("def_queue_item").find(query_ma);
		// When several documents match, the last one read is the entity that gets rescheduled.
		while(dbCur.hasNext()) {
			DBObject object = dbCur.next();
			Map<String, Object> map = object.toMap();
			log.info("--map----"+map);
		    qie = (QueueItemEntity)JSONObject.parseObject(JSON.toJSONString(map), QueueItemEntity.class);
		}
		if(data.containsKey("recurrence")) {
			JSONObject recurrence=data.getJSONObject("recurrence");
			qie.setRecurrence(recurrence);
		}
		
		log.info("-qie---"+qie);
		QueueParam qp = new QueueParam();
		qp.set_id(new ObjectId());
		qp.setName("_id");
		qp.setValue(_id.toString());
		qp.setQueue_item_id(_id.toString());
		data.put("queue_id", _id.toString());
		if (!data.containsKey("trigger_id")) {
			data.put("trigger_id", _id.toString());
		}
		if (!data.containsKey("queue_item_id")) {
			data.put("queue_item_id", _id.toString());
		}
		
		// The update is built from the whole request, including the queue_id and key defaults
		// added just above.
		BasicDBObject update = MongodbUtil.checkMongoUpdate(data);
		BasicDBObject query = new BasicDBObject();
		query.put("queue_id", queue_id);
		query.put("queue_item_id", queue_item_id);
		
		log.info("update>>"+update+">>>>>>>>>query>>>>>>>"+query);
		mongoTemplate.getCollection("def_queue_item").updateMulti(query, update);
		try {
			List<QueueParam> paramList = new ArrayList<QueueParam>();
			paramList.add(qp);
			scheduleManger.modifyJob(qie, paramList);
		} catch (Exception e) {
			 log.error(" error:"+e.getLocalizedMessage(), e);
		}
		return 0;
	}
	
}
