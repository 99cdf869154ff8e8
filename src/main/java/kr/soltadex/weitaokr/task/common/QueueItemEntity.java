/*
 * Mongo document from the def_queue_item collection that describes one schedulable queue item.
 * ScheduleManger builds Quartz keys from queue_id, queue_item_id and trigger_id, loads class_name
 * as the job class, reads its schedule from recurrence and copies total_count into the job data.
 */
package kr.soltadex.weitaokr.task.common;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "def_queue_item")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class QueueItemEntity {

    @JSONField(name = "_id")
    Object _id;
    @JSONField
    String user_id;
    @JSONField
    String is_active;
    @JSONField
    String creator_id;
    @JSONField
    String created_date;
    @JSONField
    String modifier_id;
    @JSONField
    String modified_date;

    private String queue_id;
    private String queue_item_id;
    private String trigger_id;
    private String class_name;
    private JSONObject recurrence;
    private int total_count;

}
