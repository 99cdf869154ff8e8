/*
 * Wraps every Quartz run of a subclass in status bookkeeping on the def_queue_item collection in
 * MongoDB. executeInternal logs the job data, parses its "_id" entry as an ObjectId, writes status
 * 2 with an exec date, then calls the subclass's process. When process returns, it writes status 4
 * with a raised total_count; when process throws, it writes status 3 with the error message. All
 * three updates match a document whose queue_id equals that _id, and each is skipped when no
 * ObjectId could be parsed, while process runs either way.
 */
package kr.soltadex.weitaokr.task.common;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;

import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.starter.util.jdbc.JdbcClient;
import kr.soltadex.starter.util.mongodb.MongodbUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.scheduling.quartz.QuartzJobBean;

/**
 * Quartz will not run two instances of the same JobDetail at once. Each run gets a new job instance,
 * so the Mongo query and update objects below belong to that run alone.
 */
@DisallowConcurrentExecution
public abstract class AbstractJob extends QuartzJobBean {
  private static final Logger log = LogManager.getLogger(AbstractJob.class);

  /**
   * These are SQL forms of the three status changes on a def_job_queue_item row: 2 with exec_date,
   * 4 with exec_result success, and 3 with a given exec_result. The last two raise total_count by
   * one, counting null as 0.
   */
  private static final String UPDATE_STATUS_DEF_JOB_QUEUE_LIST_SQL =
      "update def_job_queue_item jql set jql.status=2,jql.exec_date=now() where jql._id=?";

  private static final String UPDATE_FINISH_DEF_QUEUE_LIST_SQL =
      "update def_job_queue_item jql set jql.total_count=ifnull(jql.total_count,0)+1,"
          + "jql.exec_result='success',jql.status=4,jql.finish_date=now() where jql._id=?";

  private static final String UPDATE_FIELD_DEF_QUEUE_LIST_SQL =
      "update def_job_queue_item jql set jql.total_count=ifnull(jql.total_count,0)+1,"
          + "jql.exec_result=?,jql.status=3,jql.finish_date=now() where jql._id=?";

  /**
   * Keys are added step by step and never removed, so the status 3 update also carries the
   * exec_date put in by the start step.
   */
  private final JSONObject TEMP_UPDATE_STATUS_DEF_JOB_QUEUE_LIST_MONGODB =
      new JSONObject();

  private BasicDBObject UPDATE_STATUS_DEF_JOB_QUEUE_LIST_MONGODB = null;

  /**
   * Matches on queue_id only, and each step puts the same _id string into it again.
   */
  private BasicDBObject UPDATE_STATUS_DEF_JOB_QUEUE_LIST_MONGODB_QUERY = new BasicDBObject();

  @Autowired
  @Qualifier("primaryJdbcClient")
  private JdbcClient jdbcClient;

  @Autowired
  private MongoTemplate mongoTemplate;

  @Override
  public final void executeInternal(JobExecutionContext jec) throws JobExecutionException {

    JobDataMap jdm = jec.getJobDetail().getJobDataMap();

    log.info(jdm);

    if (jdm != null && !jdm.isEmpty()) {
      String[] keys = jdm.getKeys();
      for (String key : keys) {
        log.info("key:" + key + " value:" + jdm.get(key));
      }
    }

    ObjectId _id = null;

    // This is read from the job data and stored back as the run count. A value of 3 becomes 4
    // after a run that returns, and stays 3 when process throws.
    Integer total_count = jdm.getIntValue("total_count");

    // A missing or malformed _id only logs an error: _id stays null, every status update is
    // skipped, and process still runs.
    String _id_str = StringUtils.valueOf(jdm.get("_id"));
    if (StringUtils.isNotNull(_id_str)) {
      try {
        _id = new ObjectId(_id_str);
      } catch (Exception e) {
        log.error(" error:" + e.getLocalizedMessage(), e);
      }
    }


    log.info("id:" + (_id == null ? " is null" : _id.toString()));

    if (StringUtils.isNotNull(_id)) {
      try {
        // 查询mongo更新条件
        UPDATE_STATUS_DEF_JOB_QUEUE_LIST_MONGODB_QUERY.put("queue_id", _id.toString());

        // 修改mongo语句
        TEMP_UPDATE_STATUS_DEF_JOB_QUEUE_LIST_MONGODB.put("status", "2");
        TEMP_UPDATE_STATUS_DEF_JOB_QUEUE_LIST_MONGODB.put("exec_date",
            TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));

        UPDATE_STATUS_DEF_JOB_QUEUE_LIST_MONGODB =
            MongodbUtil.checkMongoUpdate(TEMP_UPDATE_STATUS_DEF_JOB_QUEUE_LIST_MONGODB);

        // 执行修改
        mongoTemplate.getCollection("def_queue_item").update(
            UPDATE_STATUS_DEF_JOB_QUEUE_LIST_MONGODB_QUERY,
            UPDATE_STATUS_DEF_JOB_QUEUE_LIST_MONGODB);
      } catch (Exception e) {
        log.error(" error:" + e.getLocalizedMessage(), e);
      }
    }

    Exception re = null;

    try {
      // Any exception from process or from the success update lands in re and is logged, not
      // rethrown, so the failure update below records it.
      process(jec);
      if (StringUtils.isNotNull(_id)) {
        if (total_count == null) {
          total_count = new Integer(0);
        }
        total_count = total_count + 1;

        // 查询mongo更新条件
        UPDATE_STATUS_DEF_JOB_QUEUE_LIST_MONGODB_QUERY.put("queue_id", _id.toString());

        // 修改mongo语句
        TEMP_UPDATE_STATUS_DEF_JOB_QUEUE_LIST_MONGODB.put("status", "4");
        TEMP_UPDATE_STATUS_DEF_JOB_QUEUE_LIST_MONGODB.put("exec_result", "success");
        TEMP_UPDATE_STATUS_DEF_JOB_QUEUE_LIST_MONGODB.put("total_count", total_count);
        TEMP_UPDATE_STATUS_DEF_JOB_QUEUE_LIST_MONGODB.put("finish_date",
            TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));

        UPDATE_STATUS_DEF_JOB_QUEUE_LIST_MONGODB =
            MongodbUtil.checkMongoUpdate(TEMP_UPDATE_STATUS_DEF_JOB_QUEUE_LIST_MONGODB);
        mongoTemplate.getCollection("def_queue_item").update(
            UPDATE_STATUS_DEF_JOB_QUEUE_LIST_MONGODB_QUERY,
            UPDATE_STATUS_DEF_JOB_QUEUE_LIST_MONGODB);
      }
    } catch (CommonException e) {
      log.error("exec CommonException:" + e.getLocalizedMessage(), e);
      re = e;
    } catch (Exception e) {
      re = e;
      log.error("exec Exception:" + e.getLocalizedMessage(), e);
    }

    // Runs only when something was caught and an ObjectId was parsed; an error in this update is
    // itself just logged.
    if (re != null && StringUtils.isNotNull(_id)) {
      try {
        // 查询mongo更新条件
        UPDATE_STATUS_DEF_JOB_QUEUE_LIST_MONGODB_QUERY.put("queue_id", _id.toString());

        // 修改mongo语句
        TEMP_UPDATE_STATUS_DEF_JOB_QUEUE_LIST_MONGODB.put("status", "3");
        TEMP_UPDATE_STATUS_DEF_JOB_QUEUE_LIST_MONGODB.put("exec_result",
            StringUtils.valueOf(re.getLocalizedMessage(), re.getMessage()));
        TEMP_UPDATE_STATUS_DEF_JOB_QUEUE_LIST_MONGODB.put("total_count", total_count);
        TEMP_UPDATE_STATUS_DEF_JOB_QUEUE_LIST_MONGODB.put("finish_date",
            TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));

        UPDATE_STATUS_DEF_JOB_QUEUE_LIST_MONGODB =
            MongodbUtil.checkMongoUpdate(TEMP_UPDATE_STATUS_DEF_JOB_QUEUE_LIST_MONGODB);
        mongoTemplate.getCollection("def_queue_item").update(
            UPDATE_STATUS_DEF_JOB_QUEUE_LIST_MONGODB_QUERY,
            UPDATE_STATUS_DEF_JOB_QUEUE_LIST_MONGODB);

      } catch (Exception e) {
        log.error(" error:" + e.getLocalizedMessage(), e);
      }
    }

  }

  /**
   * This is the subclass work for one run and the only hook, since executeInternal is final. A
   * CommonException or any other exception thrown here marks the item with status 3.
   */
  protected abstract void process(JobExecutionContext jec) throws CommonException;

}
