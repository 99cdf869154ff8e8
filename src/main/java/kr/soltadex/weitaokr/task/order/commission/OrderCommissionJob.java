/*
 * Finds paid, online-paid orders created after a fixed cutoff whose products still need
 * commission, then asks the order service to calculate commission for each order id in turn. Order
 * ids are first collected into a JSON array and only then sent, so the cursor is fully read before
 * any remote call. A failure for one order is logged and the loop moves on, while a failure in the
 * query itself ends the run after logging.
 */
package kr.soltadex.weitaokr.task.order.commission;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import kr.soltadex.business.common.feignclient.OrderService;
import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.weitaokr.task.common.AbstractJob;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobExecutionContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Component;

/**
 * 订单佣金JOB
 *
 */
@Component
@RefreshScope
public class OrderCommissionJob extends AbstractJob {
    private static final  Logger log = LogManager.getLogger(OrderCommissionJob.class);
    @Autowired
    MongoTemplate mongoTemplate;
    @Autowired
    OrderService orderService;

    @Override
    protected void process(JobExecutionContext jec) throws CommonException {
        BasicDBObject order_query = new BasicDBObject("pay_status","1");
        //只处理在线付款的订单
        order_query.put("is_online_pay","Y");
        BasicDBObject gt_query = new BasicDBObject("$gt","2019-11-12 00:00:00");
        order_query.put("created_date",gt_query);
        //货品列表中状态不是已经结算，则查询出来，现在是尝试找出未计算佣金的订单
        order_query.put("productList.commission_status",new BasicDBObject("$ne","1"));
        order_query.put("productList",new BasicDBObject("$elemMatch",new BasicDBObject("is_commission",new BasicDBObject("$ne","Y"))));
        BasicDBObject show_key = new BasicDBObject();
        show_key.put("order_id",1);
        log.info("begin order commission by:"+order_query);
        DBCursor db_cursor = null;
        //单次最多取10000条订单
        try {
            // Only order_id is projected, and at most 10000 orders are fetched per run, so any
            // further matches are not handled in this run.
            db_cursor = mongoTemplate.getCollection("def_order").find(order_query,show_key).limit(10000);
        } catch (Exception exception) {
            log.error("get not commission oreder by:"+order_query+" error:"+ exception.getLocalizedMessage(),exception);
            return;
        }
        if(db_cursor == null){
            log.error("not find commission by"+order_query);
            return;
        }
        String order_id = null;
        DBObject db_object = null;
        JSONObject temp_order = null;
        JSONArray order_array = new JSONArray();
        while (db_cursor.hasNext()){
            db_object = db_cursor.next();
            order_id = StringUtils.valueOf(db_object.get("order_id"));
            // Rows without a usable order_id are dropped and are never sent for calculation.
            if(StringUtils.isNotNull(order_id)){
                temp_order = new JSONObject();
                temp_order.put("order_id",order_id);
                order_array.add(temp_order);
            }
        }
        DataRequest request = null;
        DataResponse response = null;
        int order_length = order_array.size();
        for (int i = 0; i < order_length; i++) {
            temp_order = order_array.getJSONObject(i);
            request = new DataRequest();
            request.setData(temp_order);
            log.info("order commissioning by:"+temp_order);
            try {//打印日志
                // Each order is sent as its own request that contains only order_id. A null
                // response is logged as such rather than treated as an error.
                response = orderService.getData("/teamMemmberCommission/commissionCalculate", request);
                log.info("order commission by:"+temp_order+" result:"+(response==null?"is null":response.toJSONObject()));
            } catch (Exception exception) {
                log.error("order"+temp_order+" commission error:"+ exception.getLocalizedMessage(),exception);
            }
        }
        log.info("end order commission by:"+order_query);
    }
}
