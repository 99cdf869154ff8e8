/*
 * Releases the stock held in Redis by an unpaid order tied to the fired job's queue id, then marks
 * that queue item done. The queue id is the key's group minus "queue_"; the trimmed, stripped name
 * is only checked for presence. Each qualifying product line lowers "STOCK"+product_id+sku_id by
 * its product_num, floored at zero, as in BirthdayOrderJob. Unlike that job, nothing touches
 * def_birthday_order, and the queue item is marked done even when no unpaid order is found.
 */
package kr.soltadex.weitaokr.task.ui;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.starter.util.redis.RedisClient;
import kr.soltadex.weitaokr.task.common.AbstractJob;

import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;

@Component
@RefreshScope
public class CommonOrderJob extends AbstractJob {


    private final static Logger log = LoggerFactory.getLogger(CommonOrderJob.class);

    @Autowired
    MongoTemplate mongoTemplate;

    @Autowired
    RedisClient redisClient;

    @Override
    protected void process(JobExecutionContext jec) throws CommonException {

        // 得到任务详情
        JobKey jobKey = jec.getJobDetail().getKey();
        // 队列id
        String queue_id = jobKey.getGroup();
        // 队列项id
        String queue_item_id = jobKey.getName();
        queue_id = queue_id.replace("queue_", "");
        queue_item_id = queue_item_id.trim();
        queue_item_id = queue_item_id.replace("queue_item_", "");
        log.info("测试定时任务 queue_id:" + queue_id + "  queue_item_id" + queue_item_id);
        if (StringUtils.isNotNull(queue_id) && StringUtils.isNotNull(queue_item_id)) {

            // findOne returns one order with this queue id and pay_status "0"; further matches are
            // ignored.
            DBObject temp_order = mongoTemplate.getCollection("def_order")
                    .findOne(new BasicDBObject("queue_id", queue_id)
                            .append("pay_status", "0"));
            if (StringUtils.isNotNull(temp_order)) {
                JSONArray productList
                        = JSONObject.parseObject(temp_order.toString()).getJSONArray("productList");
                for (int i = 0; i < productList.size(); i++) {
                    JSONObject temp_product = productList.getJSONObject(i);
                    Integer product_num = temp_product.getInteger("product_num");
                    String sku_id = temp_product.getString("sku_id");
                    String product_id = temp_product.getString("product_id");

                    String join_activity_type = temp_product.getString("join_activity_type");

                    // "SA" lines and lines without a count, SKU or product id are skipped; for
                    // them no Redis key is read or written.
                    if ("SA".equals(join_activity_type) || StringUtils.isNull(product_num)
                            || StringUtils.isNull(sku_id) || StringUtils.isNull(product_id)) {
                        continue;
                    }
                    //释放出库数
                    String occupied_stock =
                            redisClient.getValueOps().getValueString("STOCK" + product_id + sku_id);//从redis获取库存
                    if (!StringUtils.isNull(occupied_stock)) {
                        // For example, a held count of "4" with product_num 1 becomes "3", and a
                        // count of "1" with product_num 3 is written as "0". A count that is not
                        // numeric makes parseInt throw before the queue item is updated.
                        Integer new_occupied_stock =
                                Integer.parseInt(occupied_stock) - product_num;
                        //出库数不大于零 赋值0
                        if (new_occupied_stock
                                <= 0) {
                            redisClient.getValueOps().setValueString(
                                    "STOCK" + product_id + sku_id,
                                    "0");
                        }
                        if (new_occupied_stock > 0) {// 将预占库存重新写入redis中
                            redisClient.getValueOps().setValueString(
                                    "STOCK" + product_id + sku_id,
                                    String.valueOf(new_occupied_stock));

                        }
                    }

                }
            }

            // The queue item is updated whether or not an order was found, matched on queue_id
            // alone, and updateFirst changes at most one entry.
            Update update_queue = new Update();
            update_queue.set("status", "0");
            Query query_queue = new Query(Criteria.where("queue_id").is(queue_id));
            mongoTemplate.updateFirst(query_queue, update_queue, "def_queue_item");
        }

    }
}
