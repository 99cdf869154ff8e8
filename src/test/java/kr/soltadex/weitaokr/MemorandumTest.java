/*
 * Walks a memorandum through its REST endpoints and checks each step in three places: the
 * def_memorandum document, its def_queue_item and def_job_param rows, and the Quartz job whose key
 * is built from the memo id. Later tests pin the recurrence rules by creating memos and reading
 * back the stored cron and end_time. The expired query is checked against documents seeded
 * directly. create asserts success and returns the new id, which memo, job and cronInQuartz all
 * key on.
 */
package kr.soltadex.weitaokr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import kr.soltadex.common.util.DateSwitchUtil;
import kr.soltadex.weitaokr.task.vip.vipremind.VipRemindJob;

import org.bson.types.ObjectId;
import org.junit.Test;
import org.quartz.CronTrigger;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

/**
 * J14: a guide's memorandum with its reminder job in Quartz, created, modified, found by query and search, and
 * removed; then the rules it rests on: recurrence to cron and end time, and remind_time against now.
 */
public class MemorandumTest extends WebTest {

    /**
     * The scheduler bean named "Scheduler" is injected so jobs and their triggers can be inspected
     * directly.
     */
    @Autowired
    @Qualifier("Scheduler")
    private Scheduler scheduler;

    @Test
    public void createModifyQuerySearchRemove() throws Exception {
        String user_id = "memo-user-1";
        // Both memos share user and recurrence, so later steps can remove one and show the other
        // is untouched.
        String id = create(user_id, "call Kim about the coat", recurrence("day,1", "3", "2030-01-05 09:30:00", null));
        String other = create(user_id, "send the new catalogue", recurrence("day,1", "3", "2030-01-05 09:30:00", null));
        assertEquals(VipRemindJob.class.getName(), memo(id).getString("class_name"));
        // Each memo gets exactly one queue item and one job parameter row, both keyed by the memo
        // id.
        assertEquals(1, mongoTemplate.count(Query.query(Criteria.where("queue_id").is(id)), "def_queue_item"));
        assertEquals(1, mongoTemplate.count(Query.query(Criteria.where("queue_item_id").is(id)), "def_job_param"));
        // "day,1" at 09:30:00 yields second 0, minute 30, hour 9 and day-of-month 1/1, which means
        // every day.
        assertEquals("0 30 9 1/1 * ?", cronInQuartz(id));
        assertTrue(scheduler.checkExists(job(other)));
        JSONObject search = new JSONObject();
        search.put("user_id", user_id);
        search.put("type", "text");
        // The lowercase "kim" finds "Kim", so the text search ignores case.
        search.put("content", "kim");
        search.put("page_num", 0);
        search.put("page_size", 10);
        assertEquals("call Kim about the coat", call("/memorandum/search", search).getJSONObject("data").getJSONArray("message").getJSONObject(0).getString("content"));

        JSONObject mod = new JSONObject();
        mod.put("id", id);
        mod.put("user_id", user_id);
        mod.put("content", "call Kim about the scarf");
        mod.put("recurrence", recurrence("week,1", "2", "2030-01-07 18:00:00", null));
        assertEquals("0", call("/memorandum/mod", mod).getString("code"));
        assertEquals("call Kim about the scarf", memo(id).getString("content"));
        // "week,1" sets day-of-month to ? and day-of-week to start_time's weekday, a Monday, which
        // Quartz numbers 2. The new cron is both stored and rescheduled.
        assertEquals("0 0 18 ? * 2", memo(id).getJSONObject("recurrence").getString("cron"));
        assertEquals("0 0 18 ? * 2", cronInQuartz(id));

        JSONObject query = new JSONObject();
        query.put("user_id", user_id);
        query.put("query_type", "1");
        query.put("page_num", 0);
        query.put("page_size", 10);
        // Both query_type values return both of this user's memos.
        assertEquals(2, call("/memorandum/query", query).getJSONObject("data").getJSONArray("message").size());
        query.put("query_type", "-1");
        assertEquals(2, call("/memorandum/query", query).getJSONObject("data").getJSONArray("message").size());

        JSONArray found = call("/memorandum/search", search).getJSONObject("data").getJSONArray("message");
        // After the modify, only one memo still contains "kim", and it keeps its id.
        assertEquals(1, found.size());
        assertEquals(id, found.getJSONObject(0).getString("id"));
        assertEquals("call Kim about the scarf", found.getJSONObject(0).getString("content"));

        JSONObject remove = new JSONObject();
        remove.put("id", other);
        remove.put("user_id", user_id);
        assertEquals("0", call("/memorandum/remove", remove).getString("code"));
        assertNull(mongoTemplate.getCollection("def_memorandum").findOne(new ObjectId(other)));
        // Removing one memo deletes its Quartz job and queue items but leaves the other memo's job
        // in place.
        assertFalse(scheduler.checkExists(job(other)));
        assertEquals(0, mongoTemplate.count(Query.query(Criteria.where("queue_id").is(other)), "def_queue_item"));
        assertTrue(scheduler.checkExists(job(id)));
        // With id dropped, a remove carrying only user_id deletes the remaining memo of that user
        // and its job.
        remove.remove("id");
        assertEquals("0", call("/memorandum/remove", remove).getString("code"));
        assertNull(mongoTemplate.getCollection("def_memorandum").findOne(new ObjectId(id)));
        assertFalse(scheduler.checkExists(job(id)));
        assertEquals(0, call("/memorandum/search", search).getJSONObject("data").getJSONArray("message").size());
    }

    /** Rule: the list answers a repeated query with what was written since, and only the owner's id modifies a memo. */
    @Test
    public void listFollowsWritesAndModifyNeedsTheOwner() {
        // The query is signed once and posted twice unchanged; the second answer includes the memo
        // written in between.
        JSONObject query = signed(new JSONObject().fluentPut("user_id", "memo-user-5").fluentPut("query_type", "-1")
                .fluentPut("page_num", 0).fluentPut("page_size", 10));
        assertEquals(0, post("/memorandum/query", query).getJSONObject("data").getJSONArray("message").size());
        String id = create("memo-user-5", "fit the coat", recurrence("day,1", "1", "2030-01-05 09:30:00", null));
        assertEquals(1, post("/memorandum/query", query).getJSONObject("data").getJSONArray("message").size());

        JSONObject mod = new JSONObject().fluentPut("id", id).fluentPut("user_id", "memo-user-6").fluentPut("content", "not yours");
        // A mod naming a different user_id is refused, and the content is left as it was.
        assertEquals("-1", call("/memorandum/mod", mod).getString("code"));
        assertEquals("fit the coat", memo(id).getString("content"));
    }

    @Test
    public void createWithoutRecurrenceIsRefused() {
        JSONObject data = new JSONObject();
        data.put("user_id", "memo-user-2");
        data.put("content", "no reminder");
        JSONObject answer = call("/memorandum/create", data);
        assertEquals("-1", answer.getString("code"));
        // Without recurrence nothing is created, and the message is fixed text.
        assertEquals("提醒周期信息不能为空", answer.getString("msg"));
    }

    /** Rule: the recurrence becomes a cron on start_time's grid, and end_time comes from cycle unless given. */
    @Test
    public void recurrenceBecomesCronAndEndTime() {
        String start = "2030-03-10 08:15:00";
        // Start hour 8 with a 6-hour step puts the hour field at 8 mod 6 = 2, so fires fall at 2,
        // 8, 14 and 20. cycle 4 counts the start as the first fire, so end_time is the fourth
        // fire, 18 hours later at 02:15 the next day.
        assertRecurrence(recurrence("hours,6", "4", start, null), "0 15 2/6 * * ?", "2030-03-11 02:15:00");
        // A given end_time is kept even though cycle is 5.
        assertRecurrence(recurrence("day,1", "5", start, "2030-03-12 00:00:00"), "0 15 8 1/1 * ?", "2030-03-12 00:00:00");
        // Month 3 with a 2-month step gives month field 1/2 (3 mod 2 = 1) on day 10; cycle 0
        // leaves end_time null.
        assertRecurrence(recurrence("month,2", "0", start, null), "0 15 8 10 1/2 ?", null);
        // An unknown value gives a one-off cron pinned to start_time's full date including its
        // year, with end_time equal to start_time.
        assertRecurrence(recurrence("not", "1", start, null), "0 15 8 10 3 ? 2030", start);
        String before = DateSwitchUtil.getCurrentDate();
        // An empty start_time is replaced by the current time, so it is no earlier than before.
        // The yearly cron then ends with the current year and step 1.
        JSONObject stored = memo(create("memo-user-3", "now", recurrence("year,1", "0", "", null))).getJSONObject("recurrence");
        assertTrue(stored.getString("start_time").compareTo(before) >= 0);
        assertTrue(stored.getString("cron").endsWith("? " + before.substring(0, 4) + "/1"));
    }

    /** Rule: query_type 1 (expired) keeps the reminders not done whose remind_time is before now, oldest first. */
    @Test
    public void expiredQueryKeepsPastRemindersNotDone() {
        String user_id = "memo-user-4";
        // Three rows have a past remind_time with status "1", "0" or none. One row with status "1"
        // lies far in the future.
        seedMemo(user_id, "2020-02-01 08:00:00", "1");
        seedMemo(user_id, "2099-01-01 08:00:00", "1");
        seedMemo(user_id, "2020-01-15 08:00:00", "0");
        seedMemo(user_id, "2020-01-01 08:00:00", null);
        JSONObject query = new JSONObject();
        query.put("user_id", user_id);
        query.put("query_type", "1");
        query.put("page_num", 1);
        query.put("page_size", 1);
        JSONObject data = call("/memorandum/query", query).getJSONObject("data");
        // A count of 2 shows that the future row and one of the past rows are left out.
        assertEquals(2, data.getIntValue("count"));
        // Pages are zero-based, so page 1 of size 1 is the second kept row in oldest-first order:
        // the newer past row, with status "1".
        assertEquals("2020-02-01 08:00:00", data.getJSONArray("message").getJSONObject(0).getString("remind_time"));
    }

    private void assertRecurrence(JSONObject recurrence, String cron, String end_time) {
        // Creates a memo and compares its stored cron and end_time; a null expected end_time needs
        // the field absent or null.
        JSONObject stored = memo(create("memo-user-3", "rule", recurrence)).getJSONObject("recurrence");
        assertEquals(cron, stored.getString("cron"));
        assertEquals(end_time, stored.getString("end_time"));
    }

    private static JSONObject recurrence(String value, String cycle, String start_time, String end_time) {
        JSONObject recurrence = new JSONObject();
        // type is "Custom" in every test here; value holds unit and step, and cycle sets how many
        // fires end_time covers.
        recurrence.put("type", "Custom");
        recurrence.put("value", value);
        recurrence.put("cycle", cycle);
        recurrence.put("start_time", start_time);
        recurrence.put("end_time", end_time);
        return recurrence;
    }

    private String create(String user_id, String content, JSONObject recurrence) {
        JSONObject data = new JSONObject();
        data.put("user_id", user_id);
        data.put("content", content);
        // Every created memo gets this same remind_time; only recurrence varies between them.
        data.put("remind_time", "2026-01-05 09:30:00");
        data.put("recurrence", recurrence);
        JSONObject answer = call("/memorandum/create", data);
        assertEquals("0", answer.getString("code"));
        return answer.getJSONObject("data").getString("id");
    }

    private void seedMemo(String user_id, String remind_time, String status) {
        // Writes straight to def_memorandum with is_active "Y", so no Quartz job or queue item
        // exists for the row. content repeats remind_time so rows can be told apart, and a null
        // status is stored as an explicit null field.
        DBObject memo = new BasicDBObject("user_id", user_id).append("is_active", "Y").append("content", remind_time)
                .append("remind_time", remind_time).append("status", status);
        mongoTemplate.getCollection("def_memorandum").insert(memo);
    }

    private JSONObject memo(String id) {
        // findOne returns null for an unknown id, so this fails instead of returning an empty
        // object.
        return new JSONObject(mongoTemplate.getCollection("def_memorandum").findOne(new ObjectId(id)).toMap());
    }

    private static JobKey job(String id) {
        // The key must match the one the application gives each memo's job, or checkExists answers
        // false.
        return JobKey.jobKey("queue_item_" + id, "queue_" + id);
    }

    private String cronInQuartz(String id) throws Exception {
        // Only the first trigger of the job is read, and it must be a CronTrigger or the cast
        // fails.
        return ((CronTrigger) scheduler.getTriggersOfJob(job(id)).get(0)).getCronExpression();
    }
}
