/*
 * Stores per-user reminder memos in the def_memorandum MongoDB collection and keeps a scheduled
 * job in step with each one through JobService. Creating a memo fills in recurrence defaults,
 * derives a cron string, saves the memo, saves a QueueParam pointing back at the memo id, then
 * registers the job. Updating and deleting change the document first and touch the job only when a
 * document matched. Reads come in two forms: a direct lookup by id and/or user, and a paged,
 * cached search over active memos. Each write evicts the whole memorandum and remind caches, so
 * cached searches do not outlive a change.
 */
package kr.soltadex.weitaokr.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.WriteResult;

import java.time.LocalDateTime;
import java.util.Map;
import java.util.regex.Pattern;

import kr.soltadex.business.entity.Memorandum;
import kr.soltadex.common.util.DateSwitchUtil;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import kr.soltadex.starter.util.mongodb.MongodbUtil;
import kr.soltadex.weitaokr.service.JobService;
import kr.soltadex.weitaokr.service.MemorandumService;
import kr.soltadex.weitaokr.task.common.QueueParam;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Service;

@Service
public class MemorandumServiceImpl implements MemorandumService {

    private static final Logger log = LogManager.getLogger(MemorandumServiceImpl.class);

    /**
     * 周期表达式原始参数 LocalDateTime.now()
     */
    final static private String[] cron_format_ori = new String[]{"seconds", "minutes", "hours", "dayofmonth", "month",
            "dayofweek", "year"};
    /**
     * 周期表达式对象输入格式
     */
    final static private String[] cron_format = new String[]{"seconds", "minutes", "hours", "day", "month", "week",
            "year"};
    /**
     * 周期默认值
     */
    final static private String[] cron_value = new String[]{"0", "*", "*", "*", "*", "?", "*"};
    
    /**
     * Used in two ways: save() for entity objects, and raw driver access to def_memorandum through
     * getCollection.
     */
    @Autowired
    MongoTemplate mongoTemplate;
    
    /**
     * Handles the scheduling side of each write: addJob after create, modify after update,
     * removeJob after delete.
     */
    @Autowired
    private JobService jobService;

    /**
     * 备忘增加
     *
     * @param dataRequest
     *          remind_time  开始时间
     *          content 内容
     *          images  图片参数
     *          recurrence 周期参数
     *                  start_time String
     *                  end_time  String
     *                  interval  Interger
     *                  repeat_date String --*/
    /*
     {"cron":"",
     "interval":"weak/day/week/month/year",
     "start_time":"yyyy-MM-dd" 日期格式
     "end_time":"yyyy-MM-dd" 日期格式
     "repeat_date":"day, weak",
     "interval_num":1}
     */
    @Override
    @CacheEvict(value = {"memorandum", "remind"}, allEntries = true)
    public DataResponse add(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        log.debug("dat:" + data.toJSONString());
        // user_id becomes the owner, creator and modifier of the new memo.
        String user_id = data.getString("user_id");
        // 存储备忘表参数
        Memorandum memorandum = new Memorandum();
        // The ObjectId is assigned up front, so the QueueParam, the job payload and the response
        // can all reuse a known id.
        memorandum.set_id(new ObjectId());
        memorandum.setUser_id(user_id);
        memorandum.setIs_active("Y");
        memorandum.setCreator_id(user_id);
        memorandum.setCreated_date(TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));
        memorandum.setModifier_id(user_id);
        // The modified date starts as the same string as the created date.
        memorandum.setModified_date(memorandum.getCreated_date());
        memorandum.setRemind_time(data.getString("remind_time"));
        memorandum.setContent(data.getString("content"));
        memorandum.setImages(data.getJSONArray("images"));

        memorandum.setVipList(data.getJSONArray("vipList"));
        // This is the class name of the job the scheduler runs for this memo, and it is stored
        // with the memo record.
        memorandum.setClass_name("kr.soltadex.weitaokr.task.vip.vipremind.VipRemindJob");
        // 接收周期参数
        JSONObject recurrence = data.getJSONObject("recurrence");
        // Recurrence is mandatory. A null or empty object fails before anything is written, so a
        // rejected request leaves no memo and no job.
        if (recurrence == null || recurrence.isEmpty()) {
            log.error("recurrence can not be null");
            return dataResponse.setStatus(Status.FAILED).setMsg("提醒周期信息不能为空").setCode("-1");
        }
        // A missing start_time defaults to the current date and is written back into recurrence,
        // so both the stored object and the cron derivation see it.
        String start_time_str = recurrence.getString("start_time");
        if (StringUtils.isNull(start_time_str)) {
            start_time_str = DateSwitchUtil.getCurrentDate();
            recurrence.put("start_time", start_time_str);
        }
        String end_time_str = recurrence.getString("end_time");
        // When end_time is absent it is derived from the other recurrence fields. If getEndTime
        // returns null, end_time stays unset and the memo is saved without an end.
        if (StringUtils.isNull(end_time_str)) {
            LocalDateTime end_datetime = MongodbUtil.getEndTime(recurrence);
            if (end_datetime != null) {
                end_time_str = DateSwitchUtil.toString(end_datetime);
                recurrence.put("end_time", end_time_str);
            }
        }
        // The cron string is computed only after the defaults are filled in, so it reflects the
        // final start_time and end_time. It is then stored inside recurrence as "cron".
        String cron = MongodbUtil.cron_expression(recurrence);
        recurrence.put("cron", cron);
        memorandum.setRecurrence(recurrence);
        log.info("create begin....");
        // The memo is saved before the QueueParam and the job, so it stays saved if a later step
        // throws.
        mongoTemplate.save(memorandum);
        log.info("create end...");
        // The QueueParam is a name/value pair (_id to the memo id) keyed by queue_item_id, linking
        // the queue entry back to this memo.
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
        mongoTemplate.save(qp);

        String str = memorandum.toString();
        log.info("str:" + str);
        // The job payload is the memo re-parsed from its toString(). That method must therefore
        // produce JSON text, or parseObject throws after both records are already saved.
        jobService.addJob(JSON.parseObject(str));

        JSONObject da = new JSONObject();
        da.put("id", memorandum.get_id().toString());
        // The response carries only the new memo id as a hex string.
        return dataResponse.setStatus(Status.SUCCESS).setMsg("创建成功").setCode("0").setData(da);
    }

    /**
     * 备忘修改
     *
     * @param dataRequest      id  备忘ID
     *                         content  内容
     *                         images 图片数组
     *                         remind_time 提醒开始时间
     *                         vipList
     *                         recurrence 周期参数
     *                         start_time String
     *                         end_time
     *                         interval COUNTS  --  interval_num
     *                         repeat_date String
     * @return
     */
    @Override
    @CacheEvict(value = {"memorandum", "remind"}, allEntries = true)
    public DataResponse mod(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        // The memo id is the only required key here. Unlike add, every other field is optional and
        // only supplied keys are updated.
        String _id = data.getString("id");
        if (StringUtils.isNull(_id)) {
            log.error("current user mast has value");
            return dataResponse.setCode("-1").setMsg("修改记录ID不能为空");
        }
        String user_id = data.getString("user_id");
        // modifier_id and modified_date are also put back into data, because data itself is later
        // handed to jobService.modify.
        data.put("modifier_id", user_id);
        data.put("modified_date", TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));
        BasicDBObject basicDBObject = new BasicDBObject();
        BasicDBObject update = new BasicDBObject();
        // Each field goes into $set only when its key is present in the request, so absent keys
        // leave stored values untouched.
        if (data.containsKey("content")) {
            basicDBObject.put("content", data.getString("content"));
        }
        if (data.containsKey("images")) {
            basicDBObject.put("images", data.getJSONArray("images"));
        }
        if (data.containsKey("status")) {
            basicDBObject.put("status", data.getString("status"));
        }
        if (data.containsKey("remind_time")) {
            basicDBObject.put("remind_time", data.getString("remind_time"));
        }
        if(data.containsKey("vipList")){
            basicDBObject.put("vipList", data.getJSONArray("vipList"));
        }
        // A supplied recurrence goes through the same defaulting and cron derivation as in add,
        // and it replaces the stored recurrence as a whole.
        if (data.containsKey("recurrence")) {
            JSONObject recurrence = data.getJSONObject("recurrence");
            if (recurrence == null || recurrence.isEmpty()) {
                log.error("recurrence can not be null");
                return dataResponse.setStatus(Status.FAILED).setMsg("提醒周期信息不能为空").setCode("-1");
            }
            String start_time_str = recurrence.getString("start_time");
            if (StringUtils.isNull(start_time_str)) {
                start_time_str = DateSwitchUtil.getCurrentDate();
                recurrence.put("start_time", start_time_str);
            }
            String end_time_str = recurrence.getString("end_time");
            if (StringUtils.isNull(end_time_str)) {
                LocalDateTime end_datetime = MongodbUtil.getEndTime(recurrence);
                if (end_datetime != null) {
                    end_time_str = DateSwitchUtil.toString(end_datetime);
                    recurrence.put("end_time", end_time_str);
                }
            }
            String cron = MongodbUtil.cron_expression(recurrence);
            recurrence.put("cron", cron);
            // The enriched recurrence is written back into data, so jobService.modify sees the
            // cron and the defaulted dates rather than the raw input.
            data.put("recurrence", recurrence);
            basicDBObject.put("recurrence", recurrence);
        }

        // modified_date and modifier_id are set on every update, even when no other field was
        // supplied.
        basicDBObject.put("modified_date", TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE)); // 修改时间
        basicDBObject.put("modifier_id", user_id);
        update.put("$set", basicDBObject);
        // 构建查询条件
        BasicDBObject query = new BasicDBObject();
        // Matching on both _id and user_id limits the update to the caller's own memo. new
        // ObjectId throws on a malformed id string.
        query.put("_id", new ObjectId(_id));
        query.put("user_id", user_id);
        log.info("update>>" + update + ">>>>>>>>>query>>>>>>>" + query);
        // updateMulti matches at most one document here because _id is unique. getN() reports how
        // many documents were affected.
        WriteResult writeResult = mongoTemplate.getCollection("def_memorandum").updateMulti(query, update);
        if (writeResult.getN() > 0) {
            JSONObject da = new JSONObject();
            da.put("message", "修改成功");
            // A failure while rescheduling is logged and swallowed, so the response still reports
            // success because the document change already happened.
            try {
                jobService.modify(data);
            } catch (Exception e) {
                log.error("modify task error:" + e.getLocalizedMessage(), e);
            }
            dataResponse.setStatus(Status.SUCCESS)
                    .setCode("0")
                    .setId(dataRequest.getId())
                    .setData(da);
        } else {
            JSONObject da = new JSONObject();
            da.put("message", "修改失败");
            dataResponse.setStatus(Status.FAILED)
                    .setCode("-1")
                    .setId(dataRequest.getId())
                    .setData(da)
                    .setMsg("修改失败");
        }
        return dataResponse;
    }

    /**
     * 根据id删除
     *
     * @param dataRequest
     * @return
     */
    @Override
    @CacheEvict(value = {"memorandum", "remind"}, allEntries = true)
    public DataResponse del(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String _id = data.getString("id");
        String user_id = data.getString("user_id");
        DBCollection collection = mongoTemplate.getCollection("def_memorandum");

        // Conditions are collected into an $and list. The id is optional, so a request with
        // user_id but no id removes every memo of that user.
        BasicDBList basicDB = new BasicDBList();
        if (StringUtils.isNotNull(_id)) {
            basicDB.add(new BasicDBObject("_id", new ObjectId(_id)));
        }
        // 用户ID
        basicDB.add(new BasicDBObject("user_id", user_id));

        // The user check runs before the remove executes, so a request without user_id deletes
        // nothing.
        if (StringUtils.isNull(user_id)) {
            log.error("current user mast has value");
            return dataResponse.setCode("-1").setMsg("用户信息有误");
        }
        log.info("remove--" + basicDB);
        BasicDBObject basic = new BasicDBObject();
        basic.put("$and", basicDB);
        // getN() gives the number of deleted documents, and only a positive count triggers
        // removeJob.
        WriteResult writeResult = collection.remove(basic);
        if (writeResult.getN() > 0) {
            JSONObject da = new JSONObject();
            da.put("message", "删除成功");
            // removeJob receives the raw request data (id and user_id), not the deleted document.
            jobService.removeJob(data);

            dataResponse.setStatus(Status.SUCCESS)
                    .setCode("0")
                    .setId(dataRequest.getId())
                    .setData(da);
        } else {
            JSONObject da = new JSONObject();
            da.put("message", "删除失败");
            dataResponse.setStatus(Status.FAILED)
                    .setCode("-1")
                    .setId(dataRequest.getId())
                    .setData(da)
                    .setMsg("修改失败");
        }
        return dataResponse;
    }

    /**
     * 备忘查询
     *
     * @param dataRequest id   备忘表id
     * @return
     */
    @Override
    public DataResponse query(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();

        String _id = data.getString("id");
        String user_id = data.getString("user_id");
        Object temp_id = null;
        Map<String, Object> map = null;
        JSONArray memorandum_array = new JSONArray();
        BasicDBList condition_list = new BasicDBList();
        // Either key alone narrows the match, and both together must match at once.
        if (StringUtils.isNotNull(_id)) {
            condition_list.add(new BasicDBObject("_id", new ObjectId(_id)));
        }

        // A request with neither id nor user_id is rejected here; otherwise it would become an
        // $and over an empty list.
        if (StringUtils.isNull(_id) && StringUtils.isNull(user_id)) {
            log.error("id and user_id mast has value of any one");
            return dataResponse.setStatus(Status.FAILED)
                    .setMsg("提醒记录ID与会员不能同时为空")
                    .setCode("-1");
        }
        if (StringUtils.isNotNull(user_id)) {
            condition_list.add(new BasicDBObject("user_id", user_id));
        }
        BasicDBObject condition = new BasicDBObject();
        condition.put("$and", condition_list);
        log.debug("query:" + condition);
        // Unlike search, no is_active filter or paging applies here, so every matching memo is
        // returned.
        DBCollection collection = mongoTemplate.getCollection("def_memorandum");
        DBCursor dbCur = collection.find(condition);
        DBObject object = null;
        while (dbCur.hasNext()) {
            object = dbCur.next();
            temp_id = object.get("_id");
            map = object.toMap();
            // Each document becomes a map that gains a string "id" copy of its ObjectId, while the
            // original _id stays in the map.
            map.put("id", temp_id.toString());
            memorandum_array.add(map);
        }
        JSONObject result_obj = new JSONObject();
        // Results sit under the "message" key, which holds an empty array when nothing matches.
        result_obj.put("message", memorandum_array);
        return dataResponse.setStatus(Status.SUCCESS).setData(result_obj).setCode("0");
    }

    /**
     * 备忘搜索
     *
     * @param dataRequest  // type=text 输入框搜索类型 客户"vipList.vip_name" or 备注"content"
     *                     // type=date 时间搜索
     *                     user_id
     *                     vip_id
     *                     content 搜索内容
     *                     type 搜索类型
     *                     page_num
     *                     page_size
     * @return
     */
    @Cacheable(value = "memorandum", key = "#dataRequest.data")
    @Override
    public DataResponse search(DataRequest dataRequest) {
        // Results are cached in "memorandum" keyed by the request data. A repeat of the same
        // search skips MongoDB until add, mod or del evicts that cache.
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        String vip_id = data.getString("vip_id");
        // getIntValue yields 0 for a missing key, so page_num is zero-based and defaults to the
        // first page.
        int page_num = data.getIntValue("page_num");
        int page_size = data.getIntValue("page_size");
        String search_text = data.getString("content");
        String type = data.getString("type");

        DBCollection collection = mongoTemplate.getCollection("def_memorandum");
        BasicDBObject basicDB = new BasicDBObject();
        BasicDBList basicDBList1 = new BasicDBList();
        // The base filter selects the user's own active memos, optionally narrowed to those whose
        // vipList contains vip_id.
        basicDBList1.add(new BasicDBObject("user_id", user_id));
        basicDBList1.add(new BasicDBObject("is_active", "Y"));
        if (StringUtils.isNotNull(vip_id)) {
            basicDBList1.add(new BasicDBObject("vipList.vip_id", vip_id));
        }
        // Text search matches the input anywhere in a vip_name inside vipList or in content,
        // ignoring case. Pattern.quote makes regex metacharacters match literally, e.g. "a.b"
        // matches only the text a.b.
        if ("text".equals(type)) {
            BasicDBList basicDBList1_or = new BasicDBList();
            basicDBList1_or.add(new BasicDBObject("vipList.vip_name", new BasicDBObject("$regex", Pattern.quote(search_text)).append("$options", "i")));
            basicDBList1_or.add(new BasicDBObject("content", new BasicDBObject("$regex", Pattern.quote(search_text)).append("$options", "i")));
            basicDBList1.add(new BasicDBObject("$or", basicDBList1_or));
        }
        // Date search treats content as a day string D and bounds created_date from "D 00:00:00"
        // to "D 23:59:59", while "*" adds no bound. The comparison is on strings, so created_date
        // must use the same layout to sort correctly.
        if ("date".equals(type)) {
            String send_time_value = search_text;
            String start_time = send_time_value + " 00:00:00";
            String end_time = send_time_value + " 23:59:59";
            if (!"*".equals(send_time_value)) {
                BasicDBObject basicDBObject1 = new BasicDBObject();
                basicDBObject1.put("$gte", start_time);
                basicDBList1.add(new BasicDBObject("created_date", basicDBObject1));
            }
            if (!"*".equals(send_time_value)) {
                BasicDBObject basicDBObject2 = new BasicDBObject();
                basicDBObject2.put("$lte", end_time);
                basicDBList1.add(new BasicDBObject("created_date", basicDBObject2));
            }
        }
        basicDB.put("$and", basicDBList1);
        log.info("---备忘搜索----" + basicDB);
        // skip is page_num * page_size, e.g. page 2 of size 10 skips 20 documents. A page_size of
        // 0 gives limit(0), which MongoDB treats as no limit.
        DBCursor dbCur = collection.find(basicDB).skip(page_num * page_size).limit(page_size);
        JSONObject jsonObject = new JSONObject();
        JSONArray productList = new JSONArray();
        while (dbCur.hasNext()) {
            DBObject object = dbCur.next();
            Map<String, Object> map = object.toMap();
            // The ObjectId is replaced by its string form under "id", and _id is dropped before
            // the result is returned.
            Object id = map.get("_id");
            map.put("id", id.toString());
            map.remove("_id");
            productList.add(map);
        }
        jsonObject.put("message", productList);
        return dataResponse.setStatus(Status.SUCCESS).setData(jsonObject).setCode("0");
    }
}
