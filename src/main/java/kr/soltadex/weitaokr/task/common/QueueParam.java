/*
 * One named string parameter stored in def_job_param and tied to a queue item through
 * queue_item_id. ScheduleManger copies each name and value into the job data map, so names act as
 * keys there and a repeated name overwrites the earlier value.
 */
package kr.soltadex.weitaokr.task.common;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.mongodb.core.mapping.Document;

@JSONType
@Document(collection = "def_job_param")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class QueueParam {

    @JSONField
    private Object _id;
    @JSONField
    private String user_id;
    @JSONField
    private String is_active;
    @JSONField
    private String creator_id;
    @JSONField
    private String created_date;
    @JSONField
    private String modifier_id;
    @JSONField
    private String modified_date;

    private String queue_item_id;
    private String name;
    private String value;
}
