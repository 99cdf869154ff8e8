/*
 * Runs one queued sync task, chosen by its Quartz job key. Keys whose item name starts with
 * newsSyn only trigger a remote call to the data service. Every other key reads each active row of
 * the synchronization collection and copies material from that row's corporate material groups
 * into team material groups with the same name, optionally asking the data service to spread the
 * result to child teams. Both branches then stamp the matching queue item's modified_date. Groups
 * and materials are re-read from MongoDB on every run, and $addToSet keeps identical entries from
 * piling up.
 */
package kr.soltadex.weitaokr.task.material;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.util.List;
import java.util.Map;

import kr.soltadex.business.common.feignclient.DataService;
import kr.soltadex.business.entity.data.MaterialGroup;
import kr.soltadex.business.entity.data.TeamMaterialGroup;
import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.weitaokr.task.common.AbstractJob;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

/**
 * 素材同步JOB 从个人素材新增到团队素材
 *
 */
@Component
public class MaterialJob extends AbstractJob {
    private static final Logger log = LogManager.getLogger(MaterialJob.class);
    @Autowired
    MongoTemplate mongoTemplate;
    @Autowired
    DataService dataService;

    @Override
    protected void process(JobExecutionContext jec) throws CommonException {

        // Logging the fire time is wrapped so that a failure while building the message cannot
        // stop the sync.
        try {
            log.info("---执行素材同步-----" + jec.getFireTime());
        } catch (Exception ignored) {

        }
        // The key group and name carry the queue id and queue item id behind the prefixes queue_
        // and queue_item_, and stripping them yields the ids used to find the def_queue_item row
        // at the end. For example, group queue_42 and name queue_item_newsSyn1 give queue id 42
        // and item id newsSyn1, which takes the remote branch.
        JobKey jobKey = jec.getJobDetail().getKey();
        String queue_id = jobKey.getGroup();
        String queue_item_id = jobKey.getName();
        queue_item_id = queue_item_id.replace("queue_item_", "");
        queue_id = queue_id.replace("queue_", "");
        if(queue_item_id.startsWith("newsSyn")){
            //素材同步
            DataRequest dataRequest = new DataRequest();
            dataRequest.setSign("");
            dataRequest.setAccess_key("");
            dataService.getData("/material/newsSyn",dataRequest);

        }else {
            DBCollection collection = mongoTemplate.getCollection("def_material_synchronization");
            DBCollection collection_material = mongoTemplate.getCollection("def_material");
            DBCollection collection_team_material_group = mongoTemplate.getCollection("def_team_material_group");
            BasicDBObject basicDBObject = new BasicDBObject();
            basicDBObject.put("is_active", "Y");
            // Each active synchronization row names one corp, team and user to copy for. The
            // cursor is closed in the finally block even when a row throws.
            DBCursor dbObjects = collection.find(basicDBObject);
            String time = TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);
            try {
            while (dbObjects.hasNext()) {
                DBObject object = dbObjects.next();
                Map map = object.toMap();
                // Each row must carry corp_code, team_id, user_id and is_team_child. A missing
                // field makes toString throw, which ends the loop for the rest of this run.
                String corp_code = map.get("corp_code").toString();//公司
                String team_id = map.get("team_id").toString();//团队id

                String user_id = map.get("user_id").toString();//用户id
                String is_team_child = map.get("is_team_child").toString();//是否子团队 Y，N
                //查询公司下团队文件夹

                Query query = new Query();
                query.addCriteria(Criteria.where("corp_code").is(corp_code));
                query.addCriteria(Criteria.where("is_active").is("Y"));
                // Every active material group of the corp is mirrored into the team, and corp
                // groups are matched to team groups by name, not by id.
                List<MaterialGroup> materialGroupsList = mongoTemplate.find(query, MaterialGroup.class);
                //循环分组版本文件夹
                for (int i = 0; i < materialGroupsList.size(); i++) {
                    // k counts only the materials actually offered to this team group in this
                    // pass, and it later overwrites material_count.
                    int k = 0;
                    MaterialGroup materialGroup = materialGroupsList.get(i);
                    String team_group_name = materialGroup.getMaterial_group_name();
                    // The group id is obtained by serialising the entity to JSON and reading its
                    // id field.
                    String team_group_id = JSONObject.parseObject(materialGroup.toString()).getString("id");
                    int level = materialGroup.getLevel();
                    BasicDBObject basicDBObject1 = new BasicDBObject();
                    // Materials are matched on the group id nested under material_group_id. The
                    // projection limits the fetched fields to those copied into the team entry.
                    basicDBObject1.put("material_group_id.material_group_id", team_group_id);
                    basicDBObject1.put("is_active", "Y");
                    BasicDBObject project = new BasicDBObject();
                    project.put("material_id",1);
                    project.put("material_name",1);
                    project.put("user_id",1);
                    project.put("created_date",1);
                    project.put("material_type",1);
                    project.put("can_app_show",1);
                    List<DBObject> dbObjectList = collection_material.find(basicDBObject1,project).toArray();
                    JSONArray array = new JSONArray();
                    Query query11 = new Query();
                    query11.addCriteria(Criteria.where("name").is(team_group_name));
                    query11.addCriteria(Criteria.where("team_id").is(team_id));
                    // The team group is looked up by name and team id. When it is absent, it is
                    // created with an empty materials array and a material_count equal to the
                    // number of fetched materials, and that count is replaced by k after the loop.
                    TeamMaterialGroup teamMaterialGroup = mongoTemplate.findOne(query11, TeamMaterialGroup.class);
                    if (null == teamMaterialGroup) {
                        teamMaterialGroup = new TeamMaterialGroup();
                        teamMaterialGroup.setCreate_id(user_id);
                        teamMaterialGroup.setIs_active("Y");
                        teamMaterialGroup.setLevel(String.valueOf(level));
                        teamMaterialGroup.setModifier_id(user_id);
                        teamMaterialGroup.setCreate_time(time);
                        teamMaterialGroup.setMaterial_count(dbObjectList.size());
                        teamMaterialGroup.setMaterials(array);
                        teamMaterialGroup.setModified_time(time);
                        teamMaterialGroup.setName(team_group_name);
                        teamMaterialGroup.setTeam_id(team_id);
                        teamMaterialGroup.set_id(new ObjectId());
                        mongoTemplate.save(teamMaterialGroup);
                    }
                    // Each material is pushed with its own update. $addToSet leaves the array
                    // unchanged when an identical entry already exists, so re-running the job does
                    // not duplicate entries whose fields are unchanged.
                    for (int j = 0; j < dbObjectList.size(); j++) {
                        DBObject dbObject = dbObjectList.get(j);
                        String def_material_id = dbObject.get("material_id").toString();
                        String created_time = dbObject.get("created_date").toString();
                        String def_user_id = dbObject.get("user_id").toString();
                        String material_name = dbObject.get("material_name").toString();
                        String material_type = StringUtils.isNotNull(dbObject.get("material_type"))?String.valueOf(dbObject.get("material_type")):"";
                        // Type 6 materials are copied only when can_app_show is exactly Y. For
                        // example, a type 6 item with no can_app_show becomes the string null, is
                        // skipped, and does not count toward k.
                        if("6".equals(material_type)){
                            String can_app_show = String.valueOf(dbObject.get("can_app_show"));
                            if(!"Y".equals(can_app_show)) {
                                continue;
                            }
                        }
                        k++;
                        JSONObject object1 = new JSONObject();
                        object1.put("created_time",created_time);
                        // from_team_id is always an empty string for entries written by this job.
                        object1.put("from_team_id","");
                        object1.put("def_material_id",def_material_id);
                        object1.put("def_user_id",def_user_id);
                        object1.put("material_name",material_name);
                        object1.put("material_type",material_type);
                        BasicDBObject object2 = new BasicDBObject();
                        object2.put("materials",object1);
                        BasicDBObject basicDBObject2 = new BasicDBObject();
                        basicDBObject2.put("$addToSet",object2);
                        BasicDBObject query_ = new BasicDBObject();
                        query_.put("team_id",team_id);
                        query_.put("name",team_group_name);
                        // An update without flags changes only the first team group matching
                        // team_id and name and never inserts, which is why the group is created
                        // beforehand when missing.
                        collection_team_material_group.update(query_,basicDBObject2);
                    }
                    BasicDBObject query_ = new BasicDBObject();
                    query_.put("team_id",team_id);
                    query_.put("name",team_group_name);
                    BasicDBObject basicDBObject2 = new BasicDBObject();
                    // material_count becomes k, the number of materials offered in this pass, not
                    // the array length. For example, if 5 materials are fetched and 2 are hidden
                    // type 6 items, the count becomes 3 even if older entries remain in the array.
                    basicDBObject2.put("$set",new BasicDBObject("material_count",k));
                    collection_team_material_group.update(query_,basicDBObject2);
                }
                //是否同步子团队
                if ("Y".equals(is_team_child)) {
                    JSONObject object1 = new JSONObject();
                    object1.put("user_id",user_id);
                    object1.put("parent_team_id",team_id);
                    DataRequest dataRequest = new DataRequest().setData(object1);
                    dataService.getData("/teamMaterial/batchSetTeamMaterial", dataRequest);
                }
            }
            } finally {
                dbObjects.close();
            }
        }
        // If anything above throws, this point is never reached and the queue item keeps its
        // previous modified_date.
        BasicDBObject query = new BasicDBObject();
        query.put("queue_id",queue_id);
        query.put("queue_item_id",queue_item_id);
        BasicDBObject update = new BasicDBObject();
        update.put("modified_date", TimeUtils.getCurrentTimeInString());
        mongoTemplate.getCollection("def_queue_item").update(query,new BasicDBObject("$set",update));
    }

}
