package kr.soltadex.starter.util.mongodb;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.DBObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Component;

/**
 * Reads MongoDB documents as fastjson objects.
 */
@Component
public class MongodbClient {

    @Autowired
    private MongoTemplate mongoTemplate;

    /**
     * First document of the collection matching the query, or null when none matches.
     */
    public JSONObject findOne(String collection, DBObject query) {
        DBObject document = mongoTemplate.getCollection(collection).findOne(query);
        return document == null ? null : new JSONObject(document.toMap());
    }
}
