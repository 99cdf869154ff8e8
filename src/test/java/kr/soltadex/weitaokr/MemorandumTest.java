package kr.soltadex.weitaokr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.bson.types.ObjectId;
import org.junit.Test;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

/**
 * J14: a guide's memorandum with its reminder, created, then found by query and search.
 */
public class MemorandumTest extends WebTest {

    @Test
    public void createThenQueryAndSearch() {
        String user_id = "memo-user-1";
        String id = create(user_id, "call Kim about the coat");
        create(user_id, "send the new catalogue");

        JSONObject stored = new JSONObject(mongoTemplate.getCollection("def_memorandum").findOne(new ObjectId(id)).toMap());
        assertEquals("kr.soltadex.weitaokr.task.vip.vipremind.VipRemindJob", stored.getString("class_name"));
        assertNotNull(stored.getJSONObject("recurrence").getString("cron"));
        assertEquals(1, mongoTemplate.count(Query.query(Criteria.where("queue_id").is(id)), "def_queue_item"));

        JSONObject query = new JSONObject();
        query.put("user_id", user_id);
        query.put("query_type", "1");
        query.put("page_num", 0);
        query.put("page_size", 10);
        JSONObject answer = call("/memorandum/query", query);
        assertEquals("SUCCESS", answer.getString("status"));
        assertEquals(2, answer.getJSONObject("data").getJSONArray("message").size());

        JSONObject search = new JSONObject();
        search.put("user_id", user_id);
        search.put("type", "text");
        search.put("content", "kim");
        search.put("page_num", 0);
        search.put("page_size", 10);
        JSONArray found = call("/memorandum/search", search).getJSONObject("data").getJSONArray("message");
        assertEquals(1, found.size());
        assertEquals(id, found.getJSONObject(0).getString("id"));
    }

    @Test
    public void createWithoutRecurrenceIsRefused() {
        JSONObject data = new JSONObject();
        data.put("user_id", "memo-user-2");
        data.put("content", "no reminder");
        JSONObject answer = call("/memorandum/create", data);
        assertEquals("-1", answer.getString("code"));
        assertEquals("提醒周期信息不能为空", answer.getString("msg"));
    }

    private String create(String user_id, String content) {
        JSONObject recurrence = new JSONObject();
        recurrence.put("type", "Custom");
        recurrence.put("value", "day,1");
        recurrence.put("cycle", "3");
        recurrence.put("start_time", "2026-01-05 09:30:00");
        JSONObject data = new JSONObject();
        data.put("user_id", user_id);
        data.put("content", content);
        data.put("remind_time", "2026-01-05 09:30:00");
        data.put("recurrence", recurrence);
        JSONObject answer = call("/memorandum/create", data);
        assertEquals("0", answer.getString("code"));
        return answer.getJSONObject("data").getString("id");
    }
}
