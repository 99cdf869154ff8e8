/*
 * Loads a user record as JSON. It reads the Redis key "user_"+id first and falls back to the
 * def_user collection in MongoDB, then writes the Mongo result back under the same key for later
 * reads. A null or empty id, a missing document or a failed query each return an empty JSONObject
 * rather than null.
 */
package kr.soltadex.weitaokr.service.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.Map;

import kr.soltadex.common.util.StringUtils;
import kr.soltadex.starter.util.redis.RedisClient;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Component;

@Component
public class UserRedisUtils {
	private static final Logger log = LogManager.getLogger(UserRedisUtils.class);
	@Autowired
	RedisClient redis_client;
	@Autowired
	MongoTemplate mongo_template;

	public JSONObject getUser(String user_id, boolean is_refresh) {
		JSONObject user_jo = new JSONObject();
		if (StringUtils.isNull(user_id)) {
			return user_jo;
		}
		String user_str = null;
		String redis_user = "user_" + user_id;
		// is_refresh=true skips the cache read, so the record is reloaded from MongoDB and the
		// cached copy is overwritten. An unparsable cached string also leaves user_jo empty and
		// falls through to MongoDB.
		if (redis_client.exists(redis_user) && !is_refresh) {
			user_str = redis_client.getValueOps().getValueString(redis_user);
			if (StringUtils.isNotNull(user_str)) {
				try {
					user_jo = JSONObject.parseObject(user_str);
				} catch (Exception e) {
					log.error("redis user string to jsonobject error:" + e.getLocalizedMessage(), e);
				}
			}
		}
		if (user_jo.isEmpty()) {
			BasicDBObject user_query = new BasicDBObject("user_id", user_id);
			DBObject db_bject = null;
			try {
				db_bject = mongo_template.getCollection("def_user").findOne(user_query);
			} catch (Exception e) {
				log.error("get user by query:" + user_query + " error:" + e.getLocalizedMessage(), e);
			}
			if (db_bject == null) {
				log.error("not find user by query:" + user_query);
				return user_jo;
			}
			Object _id = db_bject.get("_id");
			// The Mongo _id is dropped and its string form is stored under id. An ObjectId
			// therefore reaches callers as plain hex text rather than a nested object.
			Map<String, Object> map = db_bject.toMap();
			map.remove("_id");
			map.remove("_id");
			map.put("id", _id.toString());
			user_str = JSON.toJSONString(map);
			user_jo = JSONObject.parseObject(user_str);
			// Only a non-empty record is cached.
			if (!user_jo.isEmpty()) {
				redis_client.getValueOps().setValueString(redis_user, user_str);
			}
		}
		return user_jo;
	}
}
