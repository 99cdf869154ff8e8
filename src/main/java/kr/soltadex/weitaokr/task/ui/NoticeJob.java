/*
 * Quartz job that delivers one active notice as system messages and then marks it as sent. The
 * notice id comes from the job key's group; the notice either carries an explicit user list or a
 * set of screen conditions. With conditions, a def_user query is assembled from the generic
 * filters (changeCondition), a reach limit built from teams the notice's creator leads, and
 * optional team and address filters. Every matched user_id gets one message through the message
 * service. The notice's status is set to "1" afterwards in both paths.
 */
package kr.soltadex.weitaokr.task.ui;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import kr.soltadex.business.common.agent.TeamAgent;
import kr.soltadex.business.common.feignclient.MessageService;
import kr.soltadex.business.entity.Notice;
import kr.soltadex.business.entity.User;
import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.weitaokr.task.common.AbstractJob;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

/**
 * Runs through AbstractJob, which calls process with the Quartz context; the three injected beans
 * are its only state.
 */
public class NoticeJob extends AbstractJob {

	private final static Logger log = LogManager.getLogger(NoticeJob.class);
	
	/**
	 * Serves the Notice and User lookups and the raw queries on def_team, def_team_member and
	 * def_user.
	 */
	@Autowired
	MongoTemplate mongoTemplate;
	
	/**
	 * Each recipient causes one call to /sysMessage/sendMessage with a DataRequest whose data
	 * holds user_id, type "1" and message_content.
	 */
	@Autowired
	MessageService sysMessageService;
	
	/**
	 * Used only to expand a team into its child teams through /team/getChildTeams.
	 */
	@Autowired
	TeamAgent team_agent;
	
    /**
     * Removes every "$" and backslash-escapes * ( ) [ ] + ? so they match literally inside the
     * regex built by changeCondition; "|" is left alone so it still acts as alternation, e.g.
     * "a(b)|c$" becomes "a\(b\)|c".
     */
    public static String El2Str1(String el) {
        String str = "";
        str = el.replace("$", "");
        str = str.replace("*", "\\*");
        str = str.replace("(", "\\(");
        str = str.replace(")", "\\)");
        str = str.replace("[", "\\[");
        str = str.replace("]", "\\]");
        str = str.replace("+", "\\+");
        str = str.replace("?", "\\?");
        return str;
    }
	
	/**
	 * Each array element must be JSON with screen_key and screen_value; each usable condition
	 * becomes one clause, and all clauses are joined under $and, so an array with no usable
	 * entries yields an empty object that matches every document.
	 */
	public BasicDBObject changeCondition(JSONArray array){
		BasicDBObject queryCondition = new BasicDBObject();
		BasicDBList values = new BasicDBList();
		
		for (int i = 0; i < array.size(); i++) {
    		String info=array.get(i).toString();
    		JSONObject json=JSONObject.parseObject(info);
    		String screen_key = json.get("screen_key").toString(); //指标
            String screen_value = json.get("screen_value").toString();//value
    		
            // Date and time keys are skipped here and handled below; an empty value for any other
            // key adds no clause.
            if (!screen_value.equals("") && !screen_key.endsWith("date") && !screen_key.endsWith("time")) {//条件
            	System.out.println(screen_value+"---筛选条件----"+screen_key);
                //查询的方式是 '包含'
                if (screen_value.startsWith("|") || screen_value.startsWith(",") || screen_value.startsWith("，")) {
                	screen_value = screen_value.substring(1);
                }
                if (screen_value.endsWith("|") || screen_value.endsWith(",") || screen_value.endsWith("，")) {
                	screen_value = screen_value.substring(0,screen_value.length()-1);
                }
                // ASCII and full-width commas both turn into regex alternation, so "red,blue"
                // matches a field containing either word.
                screen_value = screen_value.replaceAll(",", "|").replaceAll("，", "|");

                screen_value = El2Str1(screen_value);
                
                // "^.*red|blue.*$" parses as "^.*red" or "blue.*$", which still means the field
                // contains one of the values, ignoring case.
                Pattern pattern = Pattern.compile("^.*" + screen_value + ".*$", Pattern.CASE_INSENSITIVE);

                values.add(new BasicDBObject(screen_key,
                        pattern));
            }
            if (screen_key.endsWith("date") || screen_key.endsWith("time")) {//时间
                // For date/time keys screen_value must itself be a JSON object with start and end;
                // bounds are compared as strings, start inclusive and end exclusive, so stored
                // values must sort lexically.
                JSONObject date = JSON.parseObject(screen_value);
                String start = date.get("start").toString();
                String end = date.get("end").toString();

                if (!start.equals("") && start != null) {
                    values.add(new BasicDBObject(screen_key,
                            new BasicDBObject("$gte", start)));
                }
                if (!end.equals("") && end != null) {
                    values.add(new BasicDBObject(screen_key,
                            new BasicDBObject("$lt", end)));
                }
            }
		}
		
		// $and is added only when at least one clause exists.
		if (values.size() > 0) {
            queryCondition.put("$and", values);
        }
		return queryCondition;
	}
	@Override
	protected void process(JobExecutionContext jec) throws CommonException {
		log.debug("doing......");
		JobKey jobKey=jec.getJobDetail().getKey();
		
		String queue_id=jobKey.getGroup();
		String queue_item_id=jobKey.getName();
		queue_item_id=queue_item_id.replace("queue_item_", "");
		queue_id=queue_id.replace("queue_", "");
		log.info("测试定时任务 queue_id:"+queue_id+ "  queue_item_id:"+queue_item_id);
		// Only a notice with is_active "Y" is handled; otherwise nothing is sent and the status is
		// left as it was.
		Notice notice = mongoTemplate.findOne(Query.query(Criteria.where("notice_id").is(queue_id).and("is_active").is("Y")),Notice.class);
		if(null!=notice){
			// A non-null user list wins over any conditions; an empty list sends nothing but still
			// reaches the status update.
			JSONArray array = notice.getUserList();
			if(null!=array){
				if(array.size()>0){
					for(int i=0;i<array.size();i++){
						JSONObject userJson = array.getJSONObject(i);
						String user_id = userJson.getString("user_id");
						DataRequest drq=new DataRequest();
						JSONObject data=new JSONObject();
						data.put("user_id", user_id);
						data.put("type", "1");
						JSONObject message_content = new JSONObject();
						message_content.put("content", notice.getContent());
						// The url is passed on only when set, and only in this explicit-list path.
						if(StringUtils.isNotNull(notice.getUrl())){
							message_content.put("url", notice.getUrl());
						}
						message_content.put("title", notice.getTitle());
						data.put("message_content", message_content);
						drq.setData(data);
						sysMessageService.getData("/sysMessage/sendMessage", drq);
					}
				}
			}else{
				// The notice's user_id is its creator, whose corp_code and role_type decide how
				// far the recipient search may reach.
				JSONArray condition = notice.getUser_condition();
				String user_id = notice.getUser_id();
				User user = mongoTemplate.findOne(Query.query(Criteria.where("user_id").is(user_id)),User.class);
				String corp_code = user.getCorp_code();
				String role_type = user.getRole_type();
				JSONArray filter = condition;
				BasicDBObject query = new BasicDBObject();
				JSONArray new_filter = new JSONArray(); //排除团队和地址的，其他的走统一的
				JSONArray team_id = new JSONArray();
				JSONArray address = new JSONArray();

				// Filters are split three ways: a non-empty team_id entry, any entry having
				// "address" among its values (containsValue checks values, such as a screen_key of
				// "address"), and the rest for changeCondition; a later team_id or address entry
				// replaces an earlier one.
				for(int i=0;i<filter.size();i++){
					JSONObject json = filter.getJSONObject(i);
					String screen_key = json.getString("screen_key");
					String screen_value = json.getString("screen_value");
					if("team_id".equals(screen_key) && StringUtils.isNotNull(screen_value)){
						team_id = JSON.parseArray(screen_value);
					}else if(json.containsValue("address")){
						address = JSON.parseArray(screen_value);
					}else{
						new_filter.add(filter.get(i));
					}
				}
				
				log.info("---new_filter-"+new_filter);
				
				if(StringUtils.isNotNull(new_filter)){
					query = changeCondition(new_filter);
				}
				
				// For R4000 with a corp_code a user qualifies by sharing that corp_code or by
				// being in an active team the creator leads; every other creator reaches only
				// members of the teams they lead.
				if( role_type.equals("R4000") && StringUtils.isNotNull(corp_code)){
					//根据corp_code 和 user_id 查询
					BasicDBList basicDBList = new BasicDBList();
					BasicDBObject basicDBObject_corp = new BasicDBObject();
					basicDBObject_corp.put("corp_code", corp_code);
					
					BasicDBObject basicDBObject_user = new BasicDBObject();
					BasicDBObject basicDBObject = new BasicDBObject();
					
					basicDBObject.put("leader", user_id);
					BasicDBObject project = new BasicDBObject();
					project.put("_id", 1);
					// Only _id is projected, and it is turned into a string so it can match
					// team_id in def_team_member.
					DBCursor dbObjects = mongoTemplate.getCollection("def_team").find(basicDBObject,project);
					List<String> strings = new ArrayList<>();
					try {
						while(dbObjects.hasNext()){
							DBObject object = dbObjects.next();
							String id = object.get("_id").toString();
							strings.add(id);
						}
					} finally {
						dbObjects.close();
					}
					basicDBObject = new BasicDBObject();
					basicDBObject.put("team_id", new BasicDBObject("$in", strings));
					basicDBObject.put("is_active", "Y");
					
					project = new BasicDBObject();
					project.put("user_id", 1);
					project.put("user_name", 1);
					dbObjects = mongoTemplate.getCollection("def_team_member").find(basicDBObject,project);
					strings = new ArrayList<>();
					try {
						while(dbObjects.hasNext()){
							DBObject object = dbObjects.next();
							String id = object.get("user_id").toString();
							strings.add(id);
						}
					} finally {
						dbObjects.close();
					}
					basicDBObject_user.put("user_id", new BasicDBObject("$in", strings));
					
					basicDBList.add(basicDBObject_corp);
					basicDBList.add(basicDBObject_user);
					// $or sits at the top level beside the $and from changeCondition, so a user
					// must meet both.
					query.put("$or", basicDBList);
				}else{
					BasicDBObject basicDBObject = new BasicDBObject();
					basicDBObject.put("leader", user_id);
					BasicDBObject project = new BasicDBObject();
					project.put("_id", 1);
					DBCursor dbObjects = mongoTemplate.getCollection("def_team").find(basicDBObject,project);
					List<String> strings = new ArrayList<>();
					try {
						while(dbObjects.hasNext()){
							DBObject object = dbObjects.next();
							String id = object.get("_id").toString();
							strings.add(id);
						}
					} finally {
						dbObjects.close();
					}
					
					basicDBObject = new BasicDBObject();
					basicDBObject.put("team_id", new BasicDBObject("$in", strings));
					basicDBObject.put("is_active", "Y");
					
					project = new BasicDBObject();
					project.put("user_id", 1);
					project.put("user_name", 1);
					dbObjects = mongoTemplate.getCollection("def_team_member").find(basicDBObject,project);
					strings = new ArrayList<>();
					try {
						while(dbObjects.hasNext()){
							DBObject object = dbObjects.next();
							String id = object.get("user_id").toString();
							strings.add(id);
						}
					} finally {
						dbObjects.close();
					}
					// If the creator leads no team this $in list is empty and the query matches no
					// one.
					query.put("user_id", new BasicDBObject("$in", strings));
				}
                    //团队查询
                    if (team_id.size() > 0) {
                        List<String> team_ids = new ArrayList<>();
                        log.info("---team_id--" + team_id);
                        for (int i = 0; i < team_id.size(); i++) {
                            JSONObject teamInfo = team_id.getJSONObject(i);
                            if (teamInfo.containsValue("Y")) {
                                String teamId = teamInfo.getString("team_id");
                                JSONObject team_info = new JSONObject();
                                JSONObject team = new JSONObject();
                                team.put("team_id", teamId);
                                team.put("is_contains_self", "Y"); //是否包含自己
                                team.put("is_all_child", "Y"); //是否递归全部查出
                                // On failure the error is logged and team_info stays an empty
                                // object, so list is null and that team adds nothing.
                                try {
									team_info = team_agent.getData(team, "/team/getChildTeams");
								} catch (Exception e) {
									log.error("get team_info error:" + e.getLocalizedMessage(), e);
								}
                                List<String> strings = (List<String>) team_info.get("list");
                                if (strings != null) {
                                    team_ids.addAll(strings);
                                }
                            } else {
                                team_ids.add(teamInfo.getString("team_id"));
                            }
                        }

                        BasicDBObject basicDBObject = new BasicDBObject();
                        basicDBObject.put("team_id", new BasicDBObject("$in", team_ids));
                        basicDBObject.put("is_active", "Y");

                        BasicDBObject project = new BasicDBObject();
                        project.put("user_id", 1);
                        DBCursor dbObjects = mongoTemplate.getCollection("def_team_member").find(basicDBObject, project);
                        // A set drops members listed in several chosen teams.
                        Set<String> strings = new HashSet<>();
                        try {
                            while (dbObjects.hasNext()) {
                                DBObject object = dbObjects.next();
                                String id = object.get("user_id").toString();
                                strings.add(id);
                            }
                        } finally {
                            dbObjects.close();
                        }

                        // Replaces any user_id condition set above; in the non-R4000 case only
                        // members of the led teams set above are kept.
                        Object ledMembers = query.get("user_id");
                        if (ledMembers != null) {
                            strings.retainAll((List<String>) ((BasicDBObject) ledMembers).get("$in"));
                        }
                        // In the R4000 case nothing was set for user_id above, so the team members
                        // are used as they are.
                        query.put("user_id", new BasicDBObject("$in", strings));
                    }
                    
                    if (address.size() > 0) {
                    	log.info("---address---"+address);
                    	// The address array is read as [province, city]; the city may be left out.
                    	query.put("province", address.getString(0));
                    	if (address.size() > 1) {
                    		query.put("city", address.getString(1));
                    	}
                    }
				
				log.info("-------"+query);
				// Only user_id is projected; each matched user gets one message with content and
				// title but no url.
				DBCursor cursor = mongoTemplate.getCollection("def_user").find(query,new BasicDBObject("user_id", 1));
				try {
					while(cursor.hasNext()){
						DBObject object = cursor.next();
						String id = object.get("user_id").toString();
						DataRequest drq=new DataRequest();
						JSONObject data=new JSONObject();
						data.put("user_id", id);
						data.put("type", "1");
						JSONObject message_content = new JSONObject();
						message_content.put("content", notice.getContent());
						message_content.put("title", notice.getTitle());
						data.put("message_content", message_content);
						drq.setData(data);
						sysMessageService.getData("/sysMessage/sendMessage", drq);
					}
				} finally {
					cursor.close();
				}
			}
			// Runs after either path; the upsert keyed on notice_id only sets status "1" and does
			// not check whether any message call succeeded.
			mongoTemplate.upsert(Query.query(Criteria.where("notice_id").is(queue_id)), Update.update("status", "1"), Notice.class); //更改推送状态
		}
	}

}
