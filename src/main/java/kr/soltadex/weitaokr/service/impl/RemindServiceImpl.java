/*
 * Stores, edits, removes and reads per-user reminder records in MongoDB, each method taking the
 * fields it needs from the request's data object and answering with a DataResponse. Ownership is
 * enforced by pairing each update, delete and lookup filter with the caller's user_id, so a record
 * id sent by another user matches nothing. add marks new records active with is_active "Y", and
 * both readers return only active ones. mod, del and query address the def_remind collection by
 * name, queryList reads def_memorandum, and add leaves the collection to the Remind entity's
 * mapping.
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

import java.util.Map;

import kr.soltadex.business.entity.Remind;
import kr.soltadex.common.util.JSONArraySortUtil;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import kr.soltadex.weitaokr.service.RemindService;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Service;

@Service
public class RemindServiceImpl implements RemindService {
    private static final Logger log = LogManager.getLogger(RemindServiceImpl.class);
    @Autowired
    MongoTemplate mongoTemplate;
    /**
     * 添加
     *
     * @return 结果
     */
    @Override
    public DataResponse add(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        // The timestamp is read once, so created_date and modified_date of a new record are
        // identical. The single user_id from the request also fills the owner, creator and
        // modifier fields.
        String current = TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);
        JSONObject data = dataRequest.getData();
        Remind remind = new Remind();
        remind.setContent(data.getString("content"));
        remind.setCreated_date(current);
        remind.setCreator_id(data.getString("user_id"));
        remind.setModified_date(current);
        remind.setModifier_id(data.getString("user_id"));
        remind.setUser_id(data.getString("user_id"));
        remind.setRecurrence(data.getJSONObject("recurrence"));
        remind.setRemind_time(data.getString("remind_time"));
        remind.setVipList(data.getJSONArray("vipList"));
        // New reminders start active and query and queryList filter on is_active "Y", while del
        // removes documents outright rather than clearing this flag.
        remind.setIs_active("Y");
        // MongoTemplate.insert fills the generated _id into the entity, which is what lets the
        // next lines return it.
        mongoTemplate.insert(remind);
        JSONObject da = new JSONObject();
        // The id goes back as the ObjectId's hex string, the form that mod, del and query later
        // pass to new ObjectId.
        da.put("id",remind.get_id().toString());
        dataResponse.setStatus(Status.SUCCESS).setCode("0")
                .setId(dataRequest.getId())
                .setData(da);
        return dataResponse;
    }
    /**
     * 修改
     *
     * @return 结果
     */
    @Override
    public DataResponse mod(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String _id =data.getString("id");
        // Builds a partial $set where only keys present in the request are overwritten. A request
        // holding just id, user_id and status changes status and modified_date and leaves content,
        // remind_time, vipList and recurrence as they were.
        BasicDBObject basicDBObject = new BasicDBObject();
        BasicDBObject update = new BasicDBObject();
        //要修改的字段
        if(data.containsKey("content")){
            basicDBObject.put("content",data.getString("content"));
        }
        if(data.containsKey("status")){
            // add never sets status; queryList filters on the status values "0", "-1" and "1"
            // written here.
            basicDBObject.put("status",data.getString("status"));
        }
        if(data.containsKey("remind_time")){
            basicDBObject.put("remind_time",data.getString("remind_time"));
        }
        if(data.containsKey("vipList")){
            basicDBObject.put("vipList",data.getJSONArray("vipList"));
        }
        if(data.containsKey("recurrence")){
            basicDBObject.put("recurrence",data.getJSONObject("recurrence"));
        }
        // modified_date is always refreshed, so the $set is never empty even when no editable
        // field was sent.
        basicDBObject.put("modified_date", TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));
        update.put("$set", basicDBObject);
        BasicDBObject query = new BasicDBObject();
        // new ObjectId throws on a malformed id before any write is attempted. Adding user_id to
        // the filter means another user's record matches nothing and ends in the failure branch.
        query.put("_id",new ObjectId(_id));
        query.put("user_id",data.getString("user_id"));
        log.info("update>>"+update+">>>>>>>>>query>>>>>>>"+query);
        // _id is unique, so updateMulti touches at most one document. getN reports how many were
        // affected, and zero (wrong id or wrong owner) selects the failure response.
        WriteResult writeResult = mongoTemplate.getCollection("def_remind").updateMulti(query, update);
        if(writeResult.getN()>0){
            JSONObject da = new JSONObject();
            da.put("message","修改成功");
            dataResponse.setStatus(Status.SUCCESS).setCode("0")
                    .setId(dataRequest.getId())
                    .setData(da);
        }else {
            JSONObject da = new JSONObject();
            da.put("message","修改失败");
            dataResponse.setStatus(Status.FAILED).setCode("-1")
                    .setId(dataRequest.getId())
                    .setData(da).setMsg("修改失败");
        }
        return dataResponse;
    }
    /**
     * 删除
     *
     * @return 结果
     */
    @Override
    public DataResponse del(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        String id = data.getString("id");
        DBCollection collection = mongoTemplate.getCollection("def_remind");
        BasicDBObject basicDB = new BasicDBObject();
        BasicDBList basicDBList1 = new BasicDBList();
        basicDBList1.add(new BasicDBObject("user_id",user_id));
        basicDBList1.add(new BasicDBObject("_id",new ObjectId(id)));
        basicDB.put("$and",basicDBList1);
        // The $and of user_id and _id means a wrong owner removes nothing and getN stays 0, which
        // selects the failure response.
        WriteResult writeResult = collection.remove(basicDB);
        if(writeResult.getN()>0){
            JSONObject da = new JSONObject();
            da.put("message","删除成功");
            dataResponse.setStatus(Status.SUCCESS).setCode("0")
                    .setId(dataRequest.getId())
                    .setData(da);
        }else {
            JSONObject da = new JSONObject();
            da.put("message","删除失败");
            dataResponse.setStatus(Status.FAILED).setCode("-1")
                    .setId(dataRequest.getId())
                    .setData(da).setMsg("删除失败");
        }
        return dataResponse;
    }
    /**
     * 详情
     *
     * @return 结果
     */
    @Override
    public DataResponse query(DataRequest dataRequest) {
        // Matches come back in an array under "message", although the unique _id allows at most
        // one. An empty array, meaning not found, inactive or owned by someone else, still carries
        // status SUCCESS.
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        String id = data.getString("id");
        DBCollection collection = mongoTemplate.getCollection("def_remind");
        BasicDBObject basicDB = new BasicDBObject();
        BasicDBList basicDBList1 = new BasicDBList();
        basicDBList1.add(new BasicDBObject("user_id",user_id));
        basicDBList1.add(new BasicDBObject("_id",new ObjectId(id)));
        basicDBList1.add(new BasicDBObject("is_active","Y"));
        basicDB.put("$and",basicDBList1);
        DBCursor dbCur = collection.find(basicDB);
        JSONObject jsonObject = new JSONObject();
        JSONArray array = new JSONArray();
        while (dbCur.hasNext()) {
            DBObject object = dbCur.next();
            Map<String, String> map = object.toMap();
            // Adds the request's id string beside the original _id, which stays in the map here,
            // unlike queryList which removes it.
            map.put("id",id.toString());
            array.add(map);
        }
        jsonObject.put("message",array);
        return dataResponse.setStatus(Status.SUCCESS).setData(jsonObject);
    }

    /**
     * 列表查询
     * @return 结果
     */
    @Override
    public DataResponse queryList(DataRequest dataRequest) {
        // Branches on query_type. Any query_type with an id looks up that one record; "1" without
        // an id filters and pages in memory; "0" picks status "0"; "-1" picks status "-1" or "1".
        // Any other query_type without an id runs no query and returns an empty list with count 0.
        int counts = 0;
        String current = TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);
        JSONObject jsonObject = new JSONObject();
        JSONArray array = new JSONArray();
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        String vip_id = data.getString("vip_id");
        String time_id =data.getString("time");
        // getIntValue yields 0 for absent keys, and paging is zero-based: page_num 2 with
        // page_size 10 skips 20 records and returns records 21 to 30.
        int page_num = data.getIntValue("page_num");
        int page_size = data.getIntValue("page_size");
        String query_type = data.getString("query_type");
        DBCollection collection = mongoTemplate.getCollection("def_memorandum");
        BasicDBObject basicDB = new BasicDBObject();
        BasicDBList basicDBList1 = new BasicDBList();
        basicDBList1.add(new BasicDBObject("user_id",user_id));
        if(StringUtils.isNotBlank(vip_id)){
            // The dotted path matches when any element of the vipList array carries that vip_id.
            basicDBList1.add(new BasicDBObject("vipList.vip_id", vip_id));
        }

        basicDBList1.add(new BasicDBObject("is_active","Y"));
        if(StringUtils.isNotBlank(time_id)){
            // time is applied as an unanchored, case-insensitive regex on remind_time, so a
            // partial value such as a date prefix matches every reminder whose time string
            // contains it.
            basicDBList1.add(new BasicDBObject("remind_time",
                    new BasicDBObject("$regex", time_id).append("$options","i")));
        }
        String _id = data.getString("id");
        if(!"1".equals(query_type)){
            if(StringUtils.isNotBlank(_id)){

                basicDBList1.add(new BasicDBObject("_id",new ObjectId(_id)));
                basicDB.put("$and",basicDBList1);
                // MongoDB applies the sort before skip and limit whatever the call order, so pages
                // follow ascending remind_time. count() on this legacy cursor ignores skip and
                // limit, so counts is the total number of matches, not the page length.
                DBCursor dbCur = collection.find(basicDB).skip(page_num*page_size).limit(page_size).sort(new BasicDBObject("remind_time",1));
                counts= dbCur.count();
                while (dbCur.hasNext()) {
                    DBObject object = dbCur.next();
                    Map<String, String> map = object.toMap();
                    Object id = map.get("_id");
                    map.put("id",id.toString());
                    map.remove("_id");
                    array.add(map);
                }
            }else{
                if("0".equals(query_type)){

                    basicDBList1.add(new BasicDBObject("status","0"));
                    basicDB.put("$and",basicDBList1);
                    // Same sort, paging and total count as the id branch, narrowed to status "0".
                    DBCursor dbCur = collection.find(basicDB).skip(page_num*page_size).limit(page_size).sort(new BasicDBObject("remind_time",1));
                    counts= dbCur.count();
                    while (dbCur.hasNext()) {
                        DBObject object = dbCur.next();
                        Map<String, String> map = object.toMap();
                        Object id = map.get("_id");
                        map.put("id",id.toString());
                        map.remove("_id");
                        array.add(map);
                    }
                }else if("-1".equals(query_type)){
                    // The $or sits inside the $and, so a record must still pass the user, vip,
                    // active and time filters and also have status "-1" or "1".
                    BasicDBList basicDBList1_or = new BasicDBList();
                    basicDBList1_or.add(new BasicDBObject("status","-1"));
                    basicDBList1_or.add(new BasicDBObject("status","1"));
                    basicDBList1.add(new BasicDBObject("$or",basicDBList1_or));
                    basicDB.put("$and",basicDBList1);
                    DBCursor dbCur = collection.find(basicDB).skip(page_num*page_size).limit(page_size).sort(new BasicDBObject("remind_time",1));
                    counts= dbCur.count();
                    while (dbCur.hasNext()) {
                        DBObject object = dbCur.next();
                        Map<String, String> map = object.toMap();
                        Object id = map.get("_id");
                        map.put("id",id.toString());
                        map.remove("_id");
                        array.add(map);
                    }
                }
            }
        }else {
            if(StringUtils.isNotBlank(_id)){
                basicDBList1.add(new BasicDBObject("_id",new ObjectId(_id)));
                basicDB.put("$and",basicDBList1);
                DBCursor dbCur = collection.find(basicDB).skip(page_num*page_size).limit(page_size).sort(new BasicDBObject("remind_time",1));
                counts= dbCur.count();
                while (dbCur.hasNext()) {
                    DBObject object = dbCur.next();
                    Map<String, String> map = object.toMap();
                    Object id = map.get("_id");
                    map.put("id",id.toString());
                    map.remove("_id");
                    array.add(map);
                }
            }else {


            // This path cannot page in the database because the time test runs in Java. Every
            // matching record is therefore loaded, filtered, sorted and only then sliced.
            JSONArray jsonArray = new JSONArray();
            basicDB.put("$and",basicDBList1);
            DBCursor dbCur = collection.find(basicDB);
            while (dbCur.hasNext()) {
                DBObject object = dbCur.next();
                Map<String, String> map = object.toMap();
                Object id = map.get("_id");
                map.put("id",id.toString());
                map.remove("_id");
                String time = map.get("remind_time");
                String status =map.get("status");
                //跳过 status 为 "0" 的记录，以及提醒时间与当前时间比较不成立的记录
                if("0".equals(status) || !TimeUtils.compareDateTime(time,current,TimeUtils.DATETIME_FORMAT_DATE)){
                    continue;
                }
                // Round-tripping through JSON turns the raw map into a JSONObject, the element
                // type that getJSONObject reads when slicing the sorted array.
                jsonArray.add(JSONObject.parseObject(JSON.toJSONString(map)));
            }
            // counts is taken after filtering and before slicing, so it is the total across all
            // pages, like count() in the database branches.
            counts =jsonArray.size() ;
            log.info(jsonArray);
            //对结果集按remind_time排序，
            JSONArray jsonArraymessage= JSONArraySortUtil.sortAesc(jsonArray,"remind_time");
            log.info(jsonArraymessage);
            // Example: with 15 kept records, page_num 1 and page_size 10 give indices 10 to 14,
            // endIndex being clamped from 20 to 15. A start past the end returns an empty page,
            // and page_size 0 returns nothing here, whereas limit(0) in the database branches
            // returns all matches.
            int endIndex = (page_num+1)*page_size;
            if(endIndex>jsonArraymessage.size()){
                endIndex = jsonArraymessage.size();
            }
            for (int i = page_num*page_size; i <endIndex;i++){
                JSONObject map = jsonArraymessage.getJSONObject(i);
                array.add(map);
            }

            }

        }
        jsonObject.put("message",array);
        jsonObject.put("count",counts);
        return dataResponse.setStatus(Status.SUCCESS).setData(jsonObject);
    }
}
