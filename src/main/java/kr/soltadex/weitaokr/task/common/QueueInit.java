/*
 * Loads scheduled jobs from MongoDB and hands them to ScheduleManger. start_from_mongodb walks the
 * active def_queue_item documents, fills missing ids from each document's own _id, and turns each
 * document into a QueueItemEntity. It collects the item's parameters from def_job_param, led by an
 * "_id" parameter holding the queue id, and calls addJob for each item. A failure on one item is
 * logged and skips that item without stopping the rest, and the startOrder methods build fixed
 * cron-driven queue items for commission, coupon and settlement job classes.
 */
package kr.soltadex.weitaokr.task.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kr.soltadex.common.util.TimeUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Component;

@Component
public class QueueInit {

  private static final Logger log = LogManager.getLogger(QueueInit.class);

  @Autowired
  private ScheduleManger scheduleManger;

  @Autowired
  private MongoTemplate mongoTemplate;

  /**
   * SQL form of the item load: active queues joined to their active items, the job class name and
   * the trigger cron, under the aliases queue_id, queue_item_id and trigger_id that
   * start_from_mongodb reads as document fields.
   */
  private static final String GET_QUEUE_ITEM_SQL =
      "select q._id as 'queue_id',qi._id as 'queue_item_id',qi.total_count,"
          + "t._id as 'trigger_id',t.cron_expression,j.class_name,q.type,q.interval_second,"
          + "q.count,q.end_time from def_job_queue q join def_job_queue_item qi "
          + "on qi.def_job_queue_id=q._id join def_job_process j on j._id=qi.def_job_id "
          + "join def_trigger t on t._id=q.def_trigger_id "
          + "where q.is_active='Y' and qi.is_active='Y'";



  /**
   * Parameter rows for one item, with the parameter's own _id aliased as queue_item_id;
   * start_from_mongodb builds its parameter maps the same way.
   */
  private static final String GET_QUEUE_PARAM_SQL =
      "select jp._id as 'queue_item_id',jp.name,jp.value from def_job_param jp "
          + "where jp.def_job_queue_item_id=?";

  public void start_from_mongodb() {
    DBCursor dbCur = null;

    DBCollection collection = mongoTemplate.getCollection("def_queue_item");

    BasicDBObject mongoCondition = new BasicDBObject();
    mongoCondition.put("is_active", "Y");

    try {
      // If find throws, dbCur stays null and the method returns after logging, so no job is added.
      dbCur = collection.find(mongoCondition);
    } catch (Exception e) {
      log.error("get queue item from mongodb error:" + e.getLocalizedMessage(), e);
    }

    if (dbCur == null) {
      log.error("not find queue item from mongodb");
      return;
    }

    Object _id = null;

    DBObject object = null;
    Map<String, Object> map = null;

    QueueItemEntity qie = null;

    List<QueueParam> queueParams = null;

    JSONObject temp_item_obj = null;

    int i = -1;


    // Only name and value are asked for, but MongoDB still returns _id unless it is excluded, and
    // the parameter loop below relies on that _id.
    BasicDBObject projection = new BasicDBObject();
    projection.put("name", 1);
    projection.put("value", 1);

    JSONArray queue_param_array = null;
    DBCursor quueu_param_cursor = null;

    while (dbCur.hasNext()) {
      i++;

      object = dbCur.next();

      map = object.toMap();

      if (map != null && !map.isEmpty()) {
        _id = map.get("_id");

        // The item keeps the queue_id, queue_item_id and trigger_id that addJob saved it with. A
        // document without them serves as its own queue, item and trigger: each becomes its _id.
        map.put("_id", _id.toString());
        map.putIfAbsent("queue_id", _id.toString());
        map.putIfAbsent("queue_item_id", _id.toString());

        map.putIfAbsent("trigger_id", _id.toString());

        try {
          // The map goes to JSON and back to bind it to QueueItemEntity fields by name. A parse
          // error or a null result skips this document.
          qie = JSONObject.parseObject(JSON.toJSONString(map), QueueItemEntity.class);
        } catch (Exception e) {
          log.error("json string index:" + i + " to queueitementity obj error:" + e.getLocalizedMessage(),
              e);
          continue;
        }

        if (qie == null) {
          log.error("json string index:" + i + " to queueitementity obj entity is null");
          continue;
        }

        // As addJob gives it, the job's "_id" parameter is the queue_id; saved params follow it.
        QueueParam idParam = new QueueParam();
        idParam.setName("_id");
        idParam.setValue(qie.getQueue_id());
        queueParams = new ArrayList<>(Collections.singletonList(idParam));

        // 获取队列参数
        collection = mongoTemplate.getCollection("def_job_param");

        // Selects params that are active and whose queue_item_id equals this item's queue_item_id.
        BasicDBList condigtion_array = new BasicDBList();

        condigtion_array.add(new BasicDBObject("is_active", "Y"));
        condigtion_array.add(new BasicDBObject("queue_item_id", qie.getQueue_item_id()));

        mongoCondition = new BasicDBObject();
        mongoCondition.put("$and", condigtion_array);

        try {
          quueu_param_cursor = collection.find(mongoCondition, projection);
        } catch (Exception e) {
          log.error("get queue item param error:" + e.getLocalizedMessage(), e);
          continue;
        }

        // An item with no saved params keeps only its "_id" param.
        if (quueu_param_cursor != null && quueu_param_cursor.hasNext()) {
          queue_param_array = new JSONArray();

          while (quueu_param_cursor.hasNext()) {
            object = quueu_param_cursor.next();

            map = object.toMap();
            if (map != null && !map.isEmpty()) {
              _id = map.get("_id");

              // As in GET_QUEUE_PARAM_SQL, each parameter's queue_item_id becomes that parameter
              // document's own _id string, replacing any stored value.
              map.put("queue_item_id", _id.toString());

              queue_param_array.add(map);
            }
          }

          try {
            // If these parameters cannot be bound, the whole item is skipped rather than scheduled
            // with only its "_id" parameter.
            queueParams.addAll(JSONArray.parseArray(JSON.toJSONString(queue_param_array), QueueParam.class));
          } catch (Exception e) {
            log.error("queue item param json string to queueparam error:" + e.getLocalizedMessage(), e);
            continue;
          }


        }

        try {
          // An error from addJob is logged, and the loop goes on to the next item.
          scheduleManger.addJob(qie, queueParams);
        } catch (Exception e) {
          log.error("add job error:" + e.getLocalizedMessage(), e);
        }

      }
    }

  }

  /**
   * Builds a commission queue item whose queue, item and trigger ids all equal one new ObjectId.
   * Its recurrence has type "2", a Quartz cron firing at second 0 of every fifth minute, and a
   * start_time taken from the current time.
   */
  public void startOrderCommission() {
    ObjectId _id = new ObjectId();
    JSONObject recurrence = new JSONObject();
    String current_time = TimeUtils.getTime(System.currentTimeMillis());

    QueueItemEntity qie = new QueueItemEntity();

    qie.set_id(_id);
    qie.setQueue_id(_id.toString());
    qie.setQueue_item_id(_id.toString());

    qie.setTrigger_id(_id.toString());
    qie.setClass_name("kr.soltadex.weitaokr.task.order.commission.OrderCommissionJob");
    qie.setRecurrence(recurrence);

    recurrence.put("type", "2");
    recurrence.put("cron", "0 0/5 * * * ?");
    recurrence.put("start_time", current_time);
  }

  /**
   * Same as startOrderCommission but for the coupon job class, with a cron firing at minute 0 of
   * every second hour counted from midnight.
   */
  public void startOrderCoupon() {
    ObjectId _id = new ObjectId();
    JSONObject recurrence = new JSONObject();
    String current_time = TimeUtils.getTime(System.currentTimeMillis());

    QueueItemEntity qie = new QueueItemEntity();

    qie.set_id(_id);
    qie.setQueue_id(_id.toString());
    qie.setQueue_item_id(_id.toString());

    qie.setTrigger_id(_id.toString());
    qie.setClass_name("kr.soltadex.weitaokr.task.order.coupon.OrderCouponJob");
    qie.setRecurrence(recurrence);

    recurrence.put("type", "2");
    recurrence.put("cron", "0 0 0/2 * * ?");
    recurrence.put("start_time", current_time);
  }

  /**
   * Same as startOrderCommission, firing every fifth minute, for the settlement job class.
   */
  public void startOrderSettlement() {
    ObjectId _id = new ObjectId();
    JSONObject recurrence = new JSONObject();
    String current_time = TimeUtils.getTime(System.currentTimeMillis());

    QueueItemEntity qie = new QueueItemEntity();

    qie.set_id(_id);
    qie.setQueue_id(_id.toString());
    qie.setQueue_item_id(_id.toString());

    qie.setTrigger_id(_id.toString());
    qie.setClass_name("kr.soltadex.weitaokr.task.order.settlement.SettlementJob");
    qie.setRecurrence(recurrence);

    recurrence.put("type", "2");
    recurrence.put("cron", "0 0/5 * * * ?");
    recurrence.put("start_time", current_time);
  }

  /**
   * Walks the active def_job_process documents, fetching only class_name plus _id. In each
   * document's map it sets queue_id, queue_item_id and trigger_id to the _id string, as
   * start_from_mongodb does for items lacking them.
   */
  private void initJobProcess() {

    DBCollection collection = mongoTemplate.getCollection("def_job_process");

    BasicDBObject basicDB = new BasicDBObject();
    basicDB.put("$and", new BasicDBObject("is_active", "Y"));
    BasicDBObject projection = new BasicDBObject();
    projection.put("class_name", 1);

    DBCursor dbCur = collection.find(basicDB, projection);

    if (dbCur == null) {
      return;
    }

    Object _id = null;

    DBObject object = null;
    Map<String, Object> map = null;

    while (dbCur.hasNext()) {
      object = dbCur.next();

      map = object.toMap();

      if (map != null && !map.isEmpty()) {
        _id = map.get("_id");

        map.put("_id", _id.toString());
        map.put("queue_id", _id.toString());
        map.put("queue_item_id", _id.toString());

        map.put("trigger_id", _id.toString());
        map.put("trigger_id", _id.toString());

      }
    }

  }

}
