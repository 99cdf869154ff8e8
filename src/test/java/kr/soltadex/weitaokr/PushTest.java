package kr.soltadex.weitaokr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bson.types.ObjectId;
import org.junit.Test;
import org.quartz.CronTrigger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SimpleTrigger;
import org.quartz.TriggerKey;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import stubs.StandIns;

/**
 * J48 file upload to the blob store; J49 pushes to a guide's app through the push gateway and the Quartz job admin
 * (/job/*), then how /job/create reads a recurrence.
 */
public class PushTest extends WebTest {

    @Autowired
    @Qualifier("Scheduler")
    Scheduler scheduler;

    /** A job that notes the names of the job keys it ran for. */
    public static class NotingJob implements Job {
        /**
         * Static and concurrent because Quartz's default job factory builds a new instance for
         * each run on a worker thread while the test thread reads the set; it is never cleared, so
         * each test uses fresh ids to keep names apart.
         */
        static final Set<String> RAN = ConcurrentHashMap.newKeySet();

        @Override
        public void execute(JobExecutionContext context) {
            // Records the job key name, queue_item_ plus the job id, which is what the lifecycle
            // test waits for.
            RAN.add(context.getJobDetail().getKey().getName());
        }
    }

    /**
     * Each of the three kinds must answer SUCCESS and leave a push at the gateway that carries the
     * kind, the alias and the content.
     */
    @Test
    public void notificationsReachTheGateway() {
        for (String kind : new String[]{"notification", "message", "notificationToApp"}) {
            JSONObject data = new JSONObject();
            data.put("user_id", "push-user-1");
            data.put("alias", "13800000001");
            data.put("title", "new order");
            data.put("content", "an order is waiting: " + kind);
            JSONObject answer = call("/push/" + kind, data);
            assertEquals("SUCCESS", answer.getString("status"));
            // The newest push is the last one in the list.
            JSONObject pushed = StandIns.PUSH.pushes.get(StandIns.PUSH.pushes.size() - 1);
            assertEquals(kind, pushed.getString("kind"));
            assertEquals("13800000001", pushed.getString("alias"));
            assertEquals("an order is waiting: " + kind, pushed.getString("content"));
        }
    }

    /**
     * The stored path is normalized: the directory is lower-cased with underscores turned into
     * hyphens, the file name only lower-cased, so Material/push_test/ and Push_1.TXT give
     * material/push-test/push_1.txt.
     */
    @Test
    public void uploadedFileIsStoredInTheBlobStore() throws Exception {
        byte[] bytes = "push-file-1".getBytes(StandardCharsets.UTF_8);
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // The overridden getFilename makes Spring's form converter send the part as a file; a
        // ByteArrayResource without a filename would not be sent as a file part.
        form.add("file", new ByteArrayResource(bytes) {
            @Override
            public String getFilename() {
                return "a.txt";
            }
        });
        // file_name and dir_path set the stored name, not the part's own a.txt.
        form.add("file_name", "Push_1.TXT");
        form.add("dir_path", "Material/push_test/");
        JSONObject answer = JSON.parseObject(rest.postForObject("/oss/input", form, String.class));
        assertEquals("上传成功", answer.getString("msg"));
        assertEquals("material/push-test/push_1.txt", answer.getJSONObject("data").getString("src_url"));
        // auth_url is a signed link carrying auth_key, and fetching it must return the uploaded
        // bytes unchanged.
        assertTrue(answer.getJSONObject("data").getString("auth_url").contains("auth_key="));
        assertArrayEquals(bytes, fetch(answer.getJSONObject("data").getString("auth_url")));

        JSONObject copy = new JSONObject().fluentPut("dir", "material/copies").fluentPut("name", "copy_1.txt");
        // create copies a file from a URL on the application's own host into dir and name.
        JSONObject created = post("/oss/create", new JSONObject().fluentPut("data", copy.fluentPut("url", "http://127.0.0.1:18120/material/push-test/push_1.txt")));
        assertEquals("上传成功", created.getString("msg"));
        // A file: URL pointing at a local temp file must be refused, and nothing may be stored
        // under its name.
        JSONObject local = new JSONObject().fluentPut("dir", "material/copies").fluentPut("name", "copy_2.txt").fluentPut("url",
                Files.write(Files.createTempFile("copy", ".txt"), bytes).toUri().toString());
        assertEquals("上传失败", post("/oss/create", new JSONObject().fluentPut("data", local)).getString("msg"));
        assertNull(StandIns.WEB.blob("material/copies/copy_2.txt"));
        // query with the same dir and name must return the URL that create gave.
        String url = post("/oss/query", new JSONObject().fluentPut("data", copy)).getJSONObject("data").getString("url");
        assertEquals(created.getJSONObject("data").getString("url"), url);
        assertArrayEquals(bytes, fetch(url));
        // remove must delete the blob itself, not only answer code 0.
        assertEquals("0", post("/oss/remove", new JSONObject().fluentPut("data", copy)).getString("code"));
        assertNull(StandIns.WEB.blob("material/copies/copy_1.txt"));
    }

    @Test
    public void jobsAreScheduledTriggeredModifiedAndRemoved() throws Exception {
        // A fresh ObjectId keeps this job's keys and queue item apart from other tests' jobs.
        String id = new ObjectId().toString();
        // The cron names a far future year, so the job never fires by itself and can only run when
        // /job/consume triggers it.
        JSONObject job = new JSONObject().fluentPut("_id", id).fluentPut("user_id", "push-user-2")
                .fluentPut("class_name", NotingJob.class.getName()).fluentPut("recurrence", new JSONObject().fluentPut("cron", "0 0 0 1 1 ? 2099"));
        assertEquals("创建成功", call("/job/create", job).getString("msg"));
        JobKey key = new JobKey("queue_item_" + id, "queue_" + id);
        assertTrue(scheduler.checkExists(key));
        // create also stores one queue item whose queue_id is the job id.
        assertEquals(1, mongoTemplate.getCollection("def_queue_item").count(new BasicDBObject("queue_id", id)));

        // consume triggers the job by its key right away.
        call("/job/consume", new JSONObject().fluentPut("job_name", key.getName()).fluentPut("job_group", key.getGroup()));
        // The run happens on a Quartz thread, so the test polls up to 50 times at 100 ms, about 5
        // seconds, before failing.
        for (int i = 0; i < 50 && !NotingJob.RAN.contains(key.getName()); i++) {
            Thread.sleep(100);
        }
        assertTrue(NotingJob.RAN.contains(key.getName()));

        // modify replaces the cron both on the scheduled trigger and in the stored queue item.
        call("/job/modify", new JSONObject().fluentPut("id", id).fluentPut("recurrence", new JSONObject().fluentPut("cron", "0 0 0 1 2 ? 2099")));
        assertEquals("0 0 0 1 2 ? 2099", ((CronTrigger) scheduler.getTrigger(trigger(id))).getCronExpression());
        assertEquals("0 0 0 1 2 ? 2099", JSON.parseObject(mongoTemplate.getCollection("def_queue_item")
                .findOne(new BasicDBObject("queue_id", id)).toString()).getJSONObject("recurrence").getString("cron"));

        // remove deletes the job from the scheduler and its queue item from Mongo.
        assertEquals("删除成功", call("/job/remove", new JSONObject().fluentPut("id", id)).getString("msg"));
        assertFalse(scheduler.checkExists(key));
        assertEquals(0, mongoTemplate.getCollection("def_queue_item").count(new BasicDBObject("queue_id", id)));
    }

    @Test
    public void createReadsIntervalsAndCronsAndSkipsAnIncompleteRecurrence() throws Exception {
        // type 1 reads value as unit,amount: seconds,3600 gives an interval of 3,600,000 ms, and
        // cycle 3 gives repeat count 2, since Quartz counts repeats after the first firing.
        SimpleTrigger seconds = (SimpleTrigger) scheduler.getTrigger(create(new JSONObject().fluentPut("type", "1")
                .fluentPut("value", "seconds,3600").fluentPut("cycle", 3)));
        assertEquals(3600 * 1000L, seconds.getRepeatInterval());
        assertEquals(2, seconds.getRepeatCount());
        // Without cycle the trigger repeats Integer.MAX_VALUE - 1 times; hours,2 gives 2 × 3600 ×
        // 1000 = 7,200,000 ms.
        SimpleTrigger hours = (SimpleTrigger) scheduler.getTrigger(create(new JSONObject().fluentPut("type", "1").fluentPut("value", "hours,2")));
        assertEquals(2 * 3600 * 1000L, hours.getRepeatInterval());
        assertEquals(Integer.MAX_VALUE - 1, hours.getRepeatCount());
        // type 2 takes the cron field as the trigger's expression.
        CronTrigger cron = (CronTrigger) scheduler.getTrigger(create(new JSONObject().fluentPut("type", "2").fluentPut("cron", "0 0 0 1 1 ? 2099")));
        assertEquals("0 0 0 1 1 ? 2099", cron.getCronExpression());
        // A missing value, a non-numeric amount and an unknown type still get the success message,
        // but no trigger exists, so getTrigger returns null.
        for (JSONObject incomplete : new JSONObject[]{new JSONObject().fluentPut("type", "1"),
                new JSONObject().fluentPut("type", "1").fluentPut("value", "seconds,x"), new JSONObject().fluentPut("type", "login_success")}) {
            assertNull(incomplete.toJSONString(), scheduler.getTrigger(create(incomplete)));
        }
    }

    /** Creates a job with this recurrence through /job/create (which always answers 创建成功) and gives its trigger key. */
    private TriggerKey create(JSONObject recurrence) {
        // Each call makes a new id, so several jobs can be created in one test without key
        // clashes.
        String id = new ObjectId().toString();
        JSONObject job = new JSONObject().fluentPut("_id", id).fluentPut("class_name", NotingJob.class.getName()).fluentPut("recurrence", recurrence);
        assertEquals("创建成功", call("/job/create", job).getString("msg"));
        return trigger(id);
    }

    /**
     * Rebuilds the trigger key the job endpoints give a job, so tests can look it up in the
     * scheduler.
     */
    private static TriggerKey trigger(String id) {
        return new TriggerKey("trigger_queue_item_" + id, "trigger_queue_" + id);
    }
}
