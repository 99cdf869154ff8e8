/*
 * Computes sales statistics from the def_order collection and exports a corporation's order lines
 * as a CSV file. queryTeamSale and querySelfSale each run three MongoDB $match/$group
 * aggregations: paid orders, paid orders with order_status "1", and paid orders carrying an
 * exclusive_user. All three share one date-regex filter picked by query_type, and the per-group
 * sums are added up in Java. Both cache their four-figure result in Redis for five minutes, keyed
 * by method, team, query type and user. queryCorpSale walks every order holding a product of the
 * requested corp and writes one row per matching product. Each row draws on user data from
 * UserRedisUtils, shipping data from getOrderExpress, a team grade cached for the call and a team
 * name from TeamService. pushToOssFile then uploads the file through BlobClient and returns a
 * signed URL.
 */
package kr.soltadex.weitaokr.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.AggregationOutput;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.soltadex.business.common.agent.TeamAgent;
import kr.soltadex.business.common.feignclient.TeamService;
import kr.soltadex.common.util.AliCDNUrlAuth;
import kr.soltadex.common.util.NumberUtil;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import kr.soltadex.starter.util.mongodb.MongodbClient;
import kr.soltadex.weitaokr.service.common.MongodbUtils;
import kr.soltadex.starter.util.oss.BlobClient;
import kr.soltadex.starter.util.redis.RedisClient;
import kr.soltadex.weitaokr.service.SaleService;
import kr.soltadex.weitaokr.service.common.UserRedisUtils;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
public class SaleServiceImpl implements SaleService {
    private static final Logger log = LogManager.getLogger(SaleServiceImpl.class);

    @Autowired
    MongoTemplate mongoTemplate;
    @Autowired
    MongodbClient mongodbClient;
    @Autowired
    BlobClient blobClient;
    @Autowired
    UserRedisUtils user_redis_utils;
    @Autowired
    TeamService teamService;
    @Autowired
    TeamAgent team_agent;
    @Autowired
    RedisClient redisClient;
    @Autowired
    AliCDNUrlAuth aliCDNUrlAuth;
    /**
     * Base URL prefix. pushToOssFile appends "/exports/order/" and the file name to it, then signs
     * the result.
     */
    @Value("${blob.domain}")
    String OSS_DOMAIN;

    /**
     * Returns amount_trade, delivery_num, sale_num and vip_num for orders whose products belong to
     * the given team or any team returned by /team/getChildTeams. Every value is a formatted
     * string. A cached copy is returned as is when present.
     */
    @Override
    public DataResponse queryTeamSale(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        BasicDBList basicDBList = new BasicDBList();
        BasicDBObject basic_ = new BasicDBObject();
        String user_id = data.getString("user_id");
        String team_id = data.getString("team_id");

        String query_type = data.getString("query_type");

        // Cache key is the plain concatenation of prefix, team_id, query_type and user_id, e.g.
        // team "t1", type "daily", user "u9" gives "queryTeamSaleteam_t1dailyu9". A missing
        // query_type becomes the text "null". The key written at 273 must be built the same way.
        String saleInfo = redisClient.getValueOps().getValueString("queryTeamSale" + "team_" + team_id + query_type + user_id);
        JSONObject team_info = new JSONObject();
        JSONObject team = new JSONObject();
        team.put("team_id", team_id);
        // Both flags are sent as "Y" to /team/getChildTeams. The returned "list" becomes the $in
        // set for productList.team_id in all three pipelines.
        team.put("is_contains_self", "Y");
        team.put("is_all_child", "Y");
        // If the remote call throws, team_info stays an empty object. "list" is then null, teamIds
        // becomes empty and the $in matches nothing, so all four figures come out as zero.
        try {
            team_info = team_agent.getData(team, "/team/getChildTeams");
        } catch (Exception e) {
            log.error("get team_info error:" + e.getLocalizedMessage(), e);
        }
        // Raw cast: the "list" entry is taken to be a list of team id strings.
        List<String> teamIds = (List) team_info.get("list");
        if (teamIds == null) {
            teamIds = new ArrayList<String>();
        }
        JSONObject object = new JSONObject();
        // On a cache hit the stored JSON is parsed and returned without touching MongoDB.
        if (null != saleInfo) {
            object = JSONObject.parseObject(saleInfo);
        } else {

            DBCollection collection = mongoTemplate.getCollection("def_order");

            // Today's date is formatted with DATE_FORMAT_DATE_NO and split on commas by
            // convertTime. Indices 0, 1 and 3 supply the year, month and day parts used in the
            // regex filters below.
            String time = TimeUtils.getCurrentTimeInString(TimeUtils.DATE_FORMAT_DATE_NO);
            String time_Y = "";
            String time_M = "";
            String time_D = "";
            String[] strings = new String[0];
            try {
                strings = (TimeUtils.convertTime(time)).split(",");
            } catch (Exception e) {
                e.printStackTrace();
            }
            time_Y = strings[0];
            time_M = strings[1];
            time_D = strings[3];

            // Only "daily", "monthly" and "yearly" add a created_date condition: regex "Y-M-D",
            // "Y-M" or "Y" built from today's parts. "all", any other value or null adds none, so
            // the match covers all dates. The regex is unanchored and may match anywhere in the
            // created_date string.
            if (StringUtils.isNotNull(query_type)) {
                if ("all".equals(query_type)) {

                }
                if ("daily".equals(query_type)) {
                    BasicDBObject basic = new BasicDBObject();
                    basic.put("$regex", (time_Y + "-" + time_M + "-" + time_D));
                    basicDBList.add(new BasicDBObject("created_date", basic));

                }
                if ("monthly".equals(query_type)) {
                    BasicDBObject basic = new BasicDBObject();
                    basic.put("$regex", (time_Y + "-" + time_M));
                    basicDBList.add(new BasicDBObject("created_date", basic));
                }
                if ("yearly".equals(query_type)) {
                    BasicDBObject basic = new BasicDBObject();
                    basic.put("$regex", (time_Y));
                    basicDBList.add(new BasicDBObject("created_date", basic));

                }
            }
            //---------------------------------------交易总金额------------------------------------------------------------------------
            BasicDBObject basicDBObject = new BasicDBObject();
            // The condition object is added to the list before its keys are filled. This still
            // works because the list keeps the reference, so the later puts appear inside $and.
            basicDBList.add(basicDBObject);
            basicDBObject.put("pay_status","1");
            // Matches an order when any element of productList has a team_id in teamIds. The whole
            // order's amount and count are then summed, not just that product's share.
            basicDBObject.put("productList.team_id",new BasicDBObject("$in", teamIds));
            basicDBObject.put("is_active", "Y");
            // $and joins the optional date condition with the status, team and active conditions.
            basic_.put("$and", basicDBList);
            log.info("--$match---" + basic_);
            BasicDBObject match_user = new BasicDBObject("$match", basic_);
            // Groups by user_id, summing order_amount_pay and order_num per user. The loop below
            // adds the groups back together, so the result is a total over all buyers.
            DBObject groupField = new BasicDBObject("_id", "$user_id");
            groupField.put("amount_trade", new BasicDBObject("$sum", "$order_amount_pay"));
            groupField.put("num_sales", new BasicDBObject("$sum", "$order_num"));
            DBObject group_user = new BasicDBObject("$group", groupField);
            AggregationOutput output_user = collection.aggregate(match_user, group_user);


            Double amount_trade_double_all = 0.0;
            Double amount_trade_double = 0.0;
            Double sale_num_sales_double = 0.0;
            Double logistics_num_sales_double = 0.0;

            Map<String, String> map = new HashMap<String, String>();

            for (DBObject dbObject : output_user.results()) {
                BasicDBObject obj = (BasicDBObject) dbObject;
                // $sum over missing or non-numeric fields yields 0, so each group holds a number
                // for getDouble.
                amount_trade_double += obj.getDouble("amount_trade");
                sale_num_sales_double += obj.getDouble("num_sales");
            }
            // Adds to a zero start, so the total equals amount_trade_double.
            amount_trade_double_all = amount_trade_double_all + amount_trade_double;

            log.info("amount_trade_double_all--" + amount_trade_double_all);

            //---------------------------------------发货总数----------------------------------------------------------------------
            basicDBList = new BasicDBList();
            basic_ = new BasicDBObject();

            if (StringUtils.isNotNull(query_type)) {
                if ("all".equals(query_type)) {

                }
                if ("daily".equals(query_type)) {
                    BasicDBObject basic = new BasicDBObject();
                    basic.put("$regex", (time_Y + "-" + time_M + "-" + time_D));
                    basicDBList.add(new BasicDBObject("created_date", basic));

                }
                if ("monthly".equals(query_type)) {
                    BasicDBObject basic = new BasicDBObject();
                    basic.put("$regex", (time_Y + "-" + time_M));
                    basicDBList.add(new BasicDBObject("created_date", basic));
                }
                if ("yearly".equals(query_type)) {
                    BasicDBObject basic = new BasicDBObject();
                    basic.put("$regex", (time_Y));
                    basicDBList.add(new BasicDBObject("created_date", basic));
                }
            }

            basicDBObject = new BasicDBObject();
            basicDBList.add(basicDBObject);
            basicDBObject.put("pay_status","1");
            // order_status "1" with pay_status "1" is the state queryCorpSale labels as shipped.
            // This pipeline therefore counts shipped items.
            basicDBObject.put("order_status","1");
            basicDBObject.put("productList.team_id",new BasicDBObject("$in", teamIds));
            basicDBObject.put("is_active", "Y");

            basic_.put("$and", basicDBList);
            log.info("--$match---" + basic_);
            match_user = new BasicDBObject("$match", basic_);
            // Grouped by logistics_user. Only num_sales is read back, summed over all groups into
            // delivery_num.
            groupField = new BasicDBObject("_id", "$logistics_user");
            groupField.put("amount_trade", new BasicDBObject("$sum", "$order_amount_pay"));
            groupField.put("num_sales", new BasicDBObject("$sum", "$order_num"));
            group_user = new BasicDBObject("$group", groupField);
            output_user = collection.aggregate(match_user, group_user);


            for (DBObject dbObject : output_user.results()) {
                BasicDBObject obj = (BasicDBObject) dbObject;
                logistics_num_sales_double += obj.getDouble("num_sales");
            }

            //---------------------------------------专享订单总数----------------------------------------------------------------------

            basicDBList = new BasicDBList();
            basic_ = new BasicDBObject();

            if (StringUtils.isNotNull(query_type)) {
                if ("all".equals(query_type)) {

                }
                if ("daily".equals(query_type)) {
                    BasicDBObject basic = new BasicDBObject();
                    basic.put("$regex", (time_Y + "-" + time_M + "-" + time_D));
                    basicDBList.add(new BasicDBObject("created_date", basic));

                }
                if ("monthly".equals(query_type)) {
                    BasicDBObject basic = new BasicDBObject();
                    basic.put("$regex", (time_Y + "-" + time_M));
                    basicDBList.add(new BasicDBObject("created_date", basic));
                }
                if ("yearly".equals(query_type)) {
                    BasicDBObject basic = new BasicDBObject();
                    basic.put("$regex", (time_Y));
                    basicDBList.add(new BasicDBObject("created_date", basic));
                }
            }
            basicDBObject = new BasicDBObject();
            basicDBList.add(basicDBObject);
            // $ne null matches only orders where exclusive_user is present and not null.
            basicDBObject.put("exclusive_user", new BasicDBObject("$ne", null));
            basicDBObject.put("pay_status","1");
            basicDBObject.put("productList.team_id",new BasicDBObject("$in", teamIds));
            basicDBObject.put("is_active", "Y");

            basic_.put("$and", basicDBList);
            log.info("--$match---" + basic_);
            match_user = new BasicDBObject("$match", basic_);
            // Grouping by exclusive_user gives one group per exclusive user. Their num_sales are
            // added into exclusive_num_sales_double.
            groupField = new BasicDBObject("_id", "$exclusive_user");
            groupField.put("amount_trade", new BasicDBObject("$sum", "$order_amount_pay"));
            groupField.put("num_sales", new BasicDBObject("$sum", "$order_num"));
            group_user = new BasicDBObject("$group", groupField);
            output_user = collection.aggregate(match_user, group_user);
            Double exclusive_num_sales_double = 0.0;
            for (DBObject dbObject : output_user.results()) {
                BasicDBObject obj = (BasicDBObject) dbObject;
                exclusive_num_sales_double += obj.getDouble("num_sales");
            }

            // The trade amount uses the default keepPrecision overload. The three counts are
            // formatted with 0 digits.
            map.put("amount_trade", NumberUtil.keepPrecision((amount_trade_double_all.doubleValue())));
            map.put("delivery_num", NumberUtil.keepPrecision((logistics_num_sales_double), 0));
            map.put("sale_num", NumberUtil.keepPrecision((sale_num_sales_double), 0));
            map.put("vip_num", NumberUtil.keepPrecision((exclusive_num_sales_double), 0));

            // The map is round-tripped through JSON to get a JSONObject whose values are the
            // formatted strings. The same object is cached and returned.
            object = JSON.parseObject(JSON.toJSONString(map));

            // Expires after 300 seconds. Until then, repeated calls with the same team, type and
            // user return these figures even if new orders arrive.
            redisClient.getValueOps().setValueStringWithExpire("queryTeamSale" + "team_" + team_id + query_type + user_id, object.toJSONString(), 5 * 60);
        }
        return new DataResponse().setStatus(Status.SUCCESS).setData(object).setCode("0");

    }

    /**
     * Same four figures as queryTeamSale, but restricted to one user and to orders with a product
     * in exactly the given team_id. No child-team lookup is made.
     */
    @Override
    public DataResponse querySelfSale(DataRequest dataRequest) {

        JSONObject data = dataRequest.getData();
        BasicDBList basicDBList = new BasicDBList();
        BasicDBObject basic_ = new BasicDBObject();
        String user_id = data.getString("user_id");
        String team_id = data.getString("team_id");
        String query_type = data.getString("query_type");
        // The prefix differs from queryTeamSale's, so self and team results for the same ids never
        // share a cache entry.
        String saleInfo = redisClient.getValueOps().getValueString("querySelfSale" + "team_" + team_id + query_type + user_id);
        JSONObject object = new JSONObject();
        if (null != saleInfo) {
            object = JSONObject.parseObject(saleInfo);
        } else {

            DBCollection collection = mongoTemplate.getCollection("def_order");


            String time = TimeUtils.getCurrentTimeInString(TimeUtils.DATE_FORMAT_DATE_NO);
            String time_Y = "";
            String time_M = "";
            String time_D = "";
            String[] strings = new String[0];
            try {
                // As in queryTeamSale, indices 0, 1 and 3 of the split supply year, month and day
                // for the regex filters.
                strings = (TimeUtils.convertTime(time)).split(",");
            } catch (Exception e) {
                e.printStackTrace();
            }
            time_Y = strings[0];
            time_M = strings[1];
            time_D = strings[3];

            if (StringUtils.isNotNull(query_type)) {
                if ("all".equals(query_type)) {

                }
                if ("daily".equals(query_type)) {
                    BasicDBObject basic = new BasicDBObject();
                    basic.put("$regex", (time_Y + "-" + time_M + "-" + time_D));
                    basicDBList.add(new BasicDBObject("created_date", basic));

                }
                if ("monthly".equals(query_type)) {
                    BasicDBObject basic = new BasicDBObject();
                    basic.put("$regex", (time_Y + "-" + time_M));
                    basicDBList.add(new BasicDBObject("created_date", basic));
                }
                if ("yearly".equals(query_type)) {
                    BasicDBObject basic = new BasicDBObject();
                    basic.put("$regex", (time_Y));
                    basicDBList.add(new BasicDBObject("created_date", basic));
                }
            }
            //---------------------------------------交易总金额------------------------------------------------------------------------
            BasicDBObject basicDBObject = new BasicDBObject();
            basicDBList.add(basicDBObject);
            // user_id must equal the buyer. productList.team_id equal to team_id matches when any
            // product in the order has that team.
            basicDBObject.put("user_id", user_id);
            basicDBObject.put("pay_status","1");
            basicDBObject.put("productList.team_id", team_id);
            basicDBObject.put("is_active", "Y");

            basic_.put("$and", basicDBList);
            log.info("--$match---" + basic_);
            BasicDBObject match_user = new BasicDBObject("$match", basic_);
            DBObject groupField = new BasicDBObject("_id", "$user_id");
            groupField.put("amount_trade", new BasicDBObject("$sum", "$order_amount_pay"));
            groupField.put("num_sales", new BasicDBObject("$sum", "$order_num"));
            DBObject group_user = new BasicDBObject("$group", groupField);
            // With user_id fixed, the $group yields at most one group, so the loop below reads a
            // single total or nothing.
            AggregationOutput output_user = collection.aggregate(match_user, group_user);


            Double amount_trade_double_all = 0.0;
            Double amount_trade_double = 0.0;
            Double sale_num_sales_double = 0.0;
            Double logistics_num_sales_double = 0.0;


            Map<String, String> map = new HashMap<String, String>();
            for (DBObject dbObject : output_user.results()) {
                BasicDBObject obj = (BasicDBObject) dbObject;
                amount_trade_double += obj.getDouble("amount_trade");
                sale_num_sales_double += obj.getDouble("num_sales");
            }
            amount_trade_double_all = amount_trade_double_all + amount_trade_double;
            //---------------------------------------发货总数----------------------------------------------------------------------
            basicDBList = new BasicDBList();
            basic_ = new BasicDBObject();
            if (StringUtils.isNotNull(query_type)) {
                if ("all".equals(query_type)) {

                }
                if ("daily".equals(query_type)) {
                    BasicDBObject basic = new BasicDBObject();
                    basic.put("$regex", (time_Y + "-" + time_M + "-" + time_D));
                    basicDBList.add(new BasicDBObject("created_date", basic));

                }
                if ("monthly".equals(query_type)) {
                    BasicDBObject basic = new BasicDBObject();
                    basic.put("$regex", (time_Y + "-" + time_M));
                    basicDBList.add(new BasicDBObject("created_date", basic));
                }
                if ("yearly".equals(query_type)) {
                    BasicDBObject basic = new BasicDBObject();
                    basic.put("$regex", (time_Y));
                    basicDBList.add(new BasicDBObject("created_date", basic));
                }
            }

            basicDBObject = new BasicDBObject();
            basicDBList.add(basicDBObject);
            // Same filter as the first pipeline plus order_status "1". Grouped by user_id, only
            // num_sales feeds delivery_num.
            basicDBObject.put("user_id", user_id);
            basicDBObject.put("pay_status","1");
            basicDBObject.put("order_status","1");
            basicDBObject.put("productList.team_id", team_id);
            basicDBObject.put("is_active", "Y");

            basic_.put("$and", basicDBList);
            log.info("--$match---" + basic_);
            match_user = new BasicDBObject("$match", basic_);
            groupField = new BasicDBObject("_id", "$user_id");
            groupField.put("amount_trade", new BasicDBObject("$sum", "$order_amount_pay"));
            groupField.put("num_sales", new BasicDBObject("$sum", "$order_num"));
            group_user = new BasicDBObject("$group", groupField);
            output_user = collection.aggregate(match_user, group_user);


            for (DBObject dbObject : output_user.results()) {
                BasicDBObject obj = (BasicDBObject) dbObject;
                logistics_num_sales_double += obj.getDouble("num_sales");
            }

            //---------------------------------------专享订单总数----------------------------------------------------------------------

            basicDBList = new BasicDBList();
            basic_ = new BasicDBObject();

            if (StringUtils.isNotNull(query_type)) {
                if ("all".equals(query_type)) {

                }
                if ("daily".equals(query_type)) {
                    BasicDBObject basic = new BasicDBObject();
                    basic.put("$regex", (time_Y + "-" + time_M + "-" + time_D));
                    basicDBList.add(new BasicDBObject("created_date", basic));

                }
                if ("monthly".equals(query_type)) {
                    BasicDBObject basic = new BasicDBObject();
                    basic.put("$regex", (time_Y + "-" + time_M));
                    basicDBList.add(new BasicDBObject("created_date", basic));
                }
                if ("yearly".equals(query_type)) {
                    BasicDBObject basic = new BasicDBObject();
                    basic.put("$regex", (time_Y));
                    basicDBList.add(new BasicDBObject("created_date", basic));
                }
            }
            basicDBObject = new BasicDBObject();
            basicDBList.add(basicDBObject);
            // Matches orders whose exclusive_user equals the given user rather than the buyer.
            // vip_num therefore counts items where this user is the exclusive user.
            basicDBObject.put("exclusive_user", user_id);
            basicDBObject.put("pay_status","1");
            basicDBObject.put("productList.team_id", team_id);
            basicDBObject.put("is_active", "Y");

            basic_.put("$and", basicDBList);
            log.info("--$match---" + basic_);
            match_user = new BasicDBObject("$match", basic_);
            // Grouped by exclusive_user, which is fixed here, so at most one group is summed.
            groupField = new BasicDBObject("_id", "$exclusive_user");
            groupField.put("amount_trade", new BasicDBObject("$sum", "$order_amount_pay"));
            groupField.put("num_sales", new BasicDBObject("$sum", "$order_num"));
            group_user = new BasicDBObject("$group", groupField);
            output_user = collection.aggregate(match_user, group_user);

            Double exclusive_num_sales_double = 0.0;
            for (DBObject dbObject : output_user.results()) {
                BasicDBObject obj = (BasicDBObject) dbObject;
                exclusive_num_sales_double += obj.getDouble("num_sales");
            }


            // Formatting matches queryTeamSale: default precision for the amount, 0 digits for the
            // counts.
            map.put("amount_trade", NumberUtil.keepPrecision((amount_trade_double_all.doubleValue())));
            map.put("delivery_num", NumberUtil.keepPrecision((logistics_num_sales_double), 0));
            map.put("sale_num", NumberUtil.keepPrecision((sale_num_sales_double), 0));
            map.put("vip_num", NumberUtil.keepPrecision((exclusive_num_sales_double), 0));
            object = JSON.parseObject(JSON.toJSONString(map));

            // The key must be built the same way as at 288 for the cache to be hit. The entry
            // expires after 300 seconds.
            redisClient.getValueOps().setValueStringWithExpire("querySelfSale" + "team_" + team_id + query_type + user_id, object.toJSONString(), 5 * 60);
        }
        return new DataResponse().setStatus(Status.SUCCESS).setData(object).setCode("0");
    }

    /**
     * Builds a CSV with one row per product of corp_code in each matching order, uploads it and
     * returns its URL under message.oss_url. The file is built entirely in memory before the
     * upload.
     */
    @Override
    public DataResponse queryCorpSale(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String corp_code = data.getString("corp_code");
        DBCollection collection = mongoTemplate.getCollection("def_order");

        BasicDBObject basicDBObject = new BasicDBObject();
        // Matches orders where any productList element has this corp_code. Products of other corps
        // in the same order are filtered out later, at 669.
        basicDBObject.put("productList.corp_code", corp_code);
        DBCursor dbObjects = collection.find(basicDBObject);

        // These holders are declared once and reused across all orders and products. Each branch
        // below assigns them on every pass so one row does not inherit another row's values.
        String order_no = null;
        String order_remark = null;
        String order_status = null;
        String order_logistic = null;
        String is_online_pay = null;
        String transaction_id = null;
        String product_name = null;
        int product_num = 0;
        double product_standard_price = 0;
        double product_standard_amount = 0;
        double product_traded_price = 0;
        double product_traded_amount = 0;

        int product_length = 0;
        JSONObject product_info = null;
        JSONArray product_array = null;
        JSONObject order_info = null;
        String product_id = null;
        JSONObject order_product_express_info = null;

        String team_id = null;
        String user_id = null;
        String product_corp = null;
        String pay_status = null;
        String temp_key = null;

        String logistics_time = null;
        String logistics_code = null;

        String phone = null;
        String user_name = null;
        String member_team_grade_name = null;
        String vip_name = null;

        String address_name = null;
        String address_phone = null;
        String address_detail = null;
        String team_name = null;

        JSONObject order_express_info = null;
        JSONObject user_info = null;
        JSONObject order_vip = null;
        JSONObject express_info = null;

        // Header row of 23 quoted columns. The data row at 778 to 804 must append the same number
        // of cells in the same order.
        StringBuffer conter_sb = new StringBuffer();
        conter_sb.append("\"").append("下单时间").append("\"").append(",");
        conter_sb.append("\"").append("单号").append("\"").append(",");

        conter_sb.append("\"").append("销售名称").append("\"").append(",");
        conter_sb.append("\"").append("销售手机号").append("\"").append(",");
        conter_sb.append("\"").append("交易类型").append("\"").append(",");
        conter_sb.append("\"").append("团员等级").append("\"").append(",");
        conter_sb.append("\"").append("团队名称").append("\"").append(",");

        conter_sb.append("\"").append("顾客昵称").append("\"").append(",");
        conter_sb.append("\"").append("收货人姓名").append("\"").append(",");
        conter_sb.append("\"").append("收货人手机号").append("\"").append(",");
        conter_sb.append("\"").append("收货地址").append("\"").append(",");
        conter_sb.append("\"").append("订单备注").append("\"").append(",");

        conter_sb.append("\"").append("微信支付单号").append("\"").append(",");
        conter_sb.append("\"").append("单据状态").append("\"").append(",");
        conter_sb.append("\"").append("发货时间").append("\"").append(",");
        conter_sb.append("\"").append("快递单号").append("\"").append(",");

        conter_sb.append("\"").append("商品名称").append("\"").append(",");
        conter_sb.append("\"").append("标准价").append("\"").append(",");
        conter_sb.append("\"").append("成交价").append("\"").append(",");
        conter_sb.append("\"").append("数量").append("\"").append(",");
        conter_sb.append("\"").append("标准金额").append("\"").append(",");
        conter_sb.append("\"").append("成交金额").append("\"").append(",");
        conter_sb.append("\"").append("佣金金额").append("\"");

        Map<String, String> map = null;
        JSONObject member_team_info = null;
        String grade_id = null;
        JSONObject member_team_grade_info = null;
        // Cache of team grade documents for this call, keyed "team_id_user_id", so the grade
        // lookup runs once per team and user pair.
        JSONObject member_team_product_jo = new JSONObject();

        try {
        // The cursor is closed in the finally block even if a row throws midway.
        while (dbObjects.hasNext()) {
            DBObject object = dbObjects.next();
            map = object.toMap();
            try {
                // The document map is serialised and re-parsed to get a JSONObject. An order that
                // fails this conversion is logged and skipped.
                order_info = JSONObject.parseObject(JSON.toJSONString(map));
            } catch (Exception e) {
                log.error("order string to jsonobject error:" + e.getLocalizedMessage(), e);
                continue;
            }
            if (order_info == null || order_info.isEmpty()) {
                log.error("order data is null");
                continue;
            }

            // "Y" in any letter case selects the online trade label. Any other value, including a
            // missing one, selects the other label.
            if ("Y".equalsIgnoreCase(order_info.getString("is_online_pay"))) {
                is_online_pay = "线上交易";
            } else {
                is_online_pay = "现货交易";
            }

            product_array = order_info.getJSONArray("productList");

            // Orders without a product list produce no rows.
            if (product_array == null || product_array.isEmpty()) {
                log.error("product array data is null");
                continue;
            }
            String created_date = order_info.getString("created_date");
            order_no = order_info.getString("order_no");
            order_remark = StringUtils.checkString(order_info.getString("order_remark"));
            pay_status = order_info.getString("pay_status");
            order_status = StringUtils.checkString(order_info.getString("order_status"));
            // A paid order maps order_status "0", "1" and "2" to three labels, and any other
            // status to an empty cell. An order whose pay_status is not "1" always gets the unpaid
            // label, whatever its order_status.
            if ("1".equals(pay_status)) {
                if ("0".equals(order_status)) {
                    order_status = "已付款";
                } else if ("1".equals(order_status)) {
                    order_status = "已发货";
                } else if ("2".equals(order_status)) {
                    order_status = "已收货";
                } else {
                    order_status = "";
                }
            } else {
                order_status = "未付款";
            }

            order_logistic = StringUtils.checkString(order_info.getString("order_logistic"));

            transaction_id = StringUtils.checkString(order_info.getString("transaction_id"));

            try {
                // getJSONObject converts the stored order_vip value, and a failed conversion is
                // only logged. vip_name falls back to "" when nothing usable is found.
                order_vip = order_info.getJSONObject("order_vip");
            } catch (Exception e) {
                log.error("order_vip string to jsonobject error:" + e.getLocalizedMessage(), e);
            }
            if (order_vip != null && !order_vip.isEmpty()) {
                vip_name = order_vip.getString("vip_name");
            } else {
                vip_name = "";
            }

            user_id = order_info.getString("user_id");
            //查询下单用户手机，昵称信息
            Query query = new Query();
            query.addCriteria(Criteria.where("user_id").is(user_id));
            // Buyer phone and user name come from UserRedisUtils. When no user data is returned
            // both cells are empty.
            user_info = user_redis_utils.getUser(user_id, false);
            if (user_info != null && !user_info.isEmpty()) {
                phone = user_info.getString("phone");
                user_name = user_info.getString("user_name");
            } else {
                phone = "";
                user_name = "";
            }
            //查询收货地址
            try {
                express_info = order_info.getJSONObject("express_info");
            } catch (Exception e) {
                log.error("express_info string to jsonobject error:" + e.getLocalizedMessage(), e);
            }
            if (express_info != null && !express_info.isEmpty()) {
                // The name, phone and full address come from express_info.address. When it is
                // missing or empty all three cells are "".
                JSONObject address = express_info.getJSONObject("address");
                if (address != null && !address.isEmpty()) {
                    address_name = address.getString("name");
                    address_phone = StringUtils.checkString(address.getString("phone"));
                    // Province, city, country and street are joined without separators.
                    // checkString is applied to each part before joining.
                    address_detail = StringUtils.checkString(address.getString("province_name"))
                            + StringUtils.checkString(address.getString("city_name"))
                            + StringUtils.checkString(address.getString("country_name"))
                            + StringUtils.checkString(address.getString("address"));

                } else {
                    address_name = "";
                    address_phone = "";
                    address_detail = "";
                }
            } else {
                address_name = "";
                address_phone = "";
                address_detail = "";
            }
            // Fetched once per order and then looked up by product_id for each product row.
            order_express_info = getOrderExpress(order_info.getString("order_id"));
            product_length = product_array.size();
            for (int i = 0; i < product_length; i++) {
                product_info = product_array.getJSONObject(i);
                if (product_info == null || product_info.isEmpty()) {
                    log.error("product info by index:" + i + " data is null");
                    continue;
                }

                product_corp = product_info.getString("corp_code");
                // Rows are written only for products whose corp_code equals the requested one.
                // Other corps' products in a mixed order are logged and skipped.
                if (!corp_code.equals(product_corp)) {
                    log.error("product corp code:" + product_corp + " not eq corp:" + corp_code);
                    continue;
                }

                product_name = product_info.getString("product_name");
                product_id = product_info.getString("product_id");

                // No express map, or no entry for this product, leaves the shipping time and code
                // empty.
                if (order_express_info != null && !order_express_info.isEmpty()) {
                    order_product_express_info = order_express_info.getJSONObject(product_id);
                } else {
                    order_product_express_info = null;
                }

                if (order_product_express_info != null && !order_product_express_info.isEmpty()) {
                    logistics_time = order_product_express_info.getString("logistics_time");
                    logistics_code = order_product_express_info.getString("logistics_code");
                } else {
                    logistics_time = "";
                    logistics_code = "";
                }

                product_num = product_info.getIntValue("product_num");
                product_standard_price = product_info.getDoubleValue("product_price");
                // Standard amount is price times quantity. Traded price is traded amount divided
                // by quantity when the amount is positive: amount 30 with quantity 3 gives 10. A
                // zero or negative amount gives a traded price of 0.
                product_standard_amount = product_standard_price * product_num;
                product_traded_amount = product_info.getDoubleValue("product_amount");
                if (product_traded_amount > 0) {
                    product_traded_price = product_traded_amount / product_num;
                } else {
                    product_traded_price = 0;
                }

                user_id = order_info.getString("user_id");

                //查询团员等级和团队名称
                team_id = product_info.getString("team_id");

                // Grade and team name are looked up only when the product carries a team_id.
                // Otherwise both cells are empty.
                if (StringUtils.isNotNull(team_id)) {
                    //团员等级
                    temp_key = team_id + "_" + user_id;

                    member_team_grade_info = member_team_product_jo.getJSONObject(temp_key);
                    // A missing or empty cached entry triggers a fresh lookup. A lookup that found
                    // nothing is stored as null or empty, so it is attempted again for the next
                    // product with the same key.
                    if (member_team_grade_info == null || member_team_grade_info.isEmpty()) {
                        member_team_info = null;
                        JSONObject param_user = new JSONObject();
                        param_user.put("user_id", user_id);
                        param_user.put("team_id", team_id);
                        // The member's grade_id comes from /team/getTeamMemberGrade. With a
                        // grade_id, the grade document is matched by team_id and _id. Without one,
                        // the team's grade marked is_default "Y" is used.
                        grade_id = team_agent.getData(param_user, "/team/getTeamMemberGrade").getString("grade_id");
                        BasicDBObject grade_query = new BasicDBObject("team_id", team_id);
                        if (StringUtils.isNotNull(grade_id)) {
                            try {
                                // If grade_id is not a valid ObjectId, the error is logged and the
                                // query keeps only team_id.
                                grade_query.put("_id", new ObjectId(grade_id));
                            } catch (Exception e) {
                                log.error(" error:" + e.getLocalizedMessage(), e);
                            }
                        } else {
                            grade_query.put("is_default", "Y");
                        }

                        try {
                            // A failed findOne leaves member_team_grade_info as it was before the
                            // call. The result is cached under temp_key either way.
                            member_team_grade_info = mongodbClient.findOne("def_team_grade", grade_query);
                        } catch (Exception e) {
                            log.error("get team grade by:" + grade_query + " error:" + e.getLocalizedMessage(), e);
                        }

                        member_team_product_jo.put(temp_key, member_team_grade_info);
                    }

                    if (member_team_grade_info != null && !member_team_grade_info.isEmpty()) {
                        member_team_grade_name = member_team_grade_info.getString("name");
                    } else {
                        member_team_grade_name = "";
                    }

                    //团队名称
                    DataRequest team_request = new DataRequest();
                    JSONObject param = new JSONObject();
                    param.put("team_id", team_id);
                    team_request.setData(param);
                    DataResponse team_response = null;
                    JSONObject result_data = null;
                    try {
                        team_response = teamService.getData("/team/queryTeamByIdWithNothing", team_request);
                    } catch (Exception e) {
                        log.error("get team error:" + e.getLocalizedMessage(), e);
                    }
                    // Only a SUCCESS response is read. The name is taken from data.message.name,
                    // and any missing level yields "".
                    if (team_response != null && Status.SUCCESS.equals(team_response.getStatus())) {
                        result_data = team_response.getData();
                        if (result_data == null || result_data.isEmpty()) {
                            team_name = "";
                        } else {
                            result_data = result_data.getJSONObject("message");
                            if (result_data == null || result_data.isEmpty()) {
                                team_name = "";
                            } else {
                                team_name = result_data.getString("name");
                            }
                        }

                    } else {
                        team_name = "";
                    }
                } else {
                    team_name = "";
                    member_team_grade_name = "";
                }

                // A newline is written before each row rather than after it, so the file has no
                // trailing newline.
                conter_sb.append("\n");

                conter_sb.append("\"").append(created_date).append("\"").append(",");
                conter_sb.append("\"").append(order_no).append("\"").append(",");

                // escapeCsv is applied to free-text cells. Dates, order numbers, ids, statuses and
                // numbers are appended without it.
                conter_sb.append("\"").append(MongodbUtils.escapeCsv(user_name)).append("\"").append(",");
                conter_sb.append("\"").append(phone).append("\"").append(",");
                conter_sb.append("\"").append(is_online_pay).append("\"").append(",");
                conter_sb.append("\"").append(MongodbUtils.escapeCsv(member_team_grade_name)).append("\"").append(",");
                conter_sb.append("\"").append(MongodbUtils.escapeCsv(team_name)).append("\"").append(",");

                conter_sb.append("\"").append(MongodbUtils.escapeCsv(vip_name)).append("\"").append(",");
                conter_sb.append("\"").append(MongodbUtils.escapeCsv(address_name)).append("\"").append(",");
                conter_sb.append("\"").append(MongodbUtils.escapeCsv(address_phone)).append("\"").append(",");
                conter_sb.append("\"").append(MongodbUtils.escapeCsv(address_detail)).append("\"").append(",");
                conter_sb.append("\"").append(MongodbUtils.escapeCsv(order_remark)).append("\"").append(",");

                conter_sb.append("\"").append(transaction_id).append("\"").append(",");
                conter_sb.append("\"").append(order_status).append("\"").append(",");
                conter_sb.append("\"").append(logistics_time).append("\"").append(",");
                conter_sb.append("\"").append(logistics_code).append("\"").append(",");

                conter_sb.append("\"").append(MongodbUtils.escapeCsv(product_name)).append("\"").append(",");
                // Prices and amounts are appended as Java double text, without the formatting used
                // in the sales summaries.
                conter_sb.append("\"").append(product_standard_price).append("\"").append(",");
                conter_sb.append("\"").append(product_traded_price).append("\"").append(",");
                conter_sb.append("\"").append(product_num).append("\"").append(",");
                conter_sb.append("\"").append(product_standard_amount).append("\"").append(",");
                conter_sb.append("\"").append(product_traded_amount).append("\"").append(",");
                // The last column is always written as 0.
                conter_sb.append("\"").append(0).append("\"");

            }
        }
        } finally {
            dbObjects.close();
        }

        long current_sys = System.currentTimeMillis();
        // The name is corp code, current time in DATETIME_FORMAT_DATE_NO and five random
        // alphanumerics, ending ".csv". The random part keeps two exports made within the same
        // time unit from sharing a name.
        String file_name = new StringBuffer(corp_code).append("-")
                .append(TimeUtils.getTime(current_sys, TimeUtils.DATETIME_FORMAT_DATE_NO))
                .append("-").append(RandomStringUtils.randomAlphanumeric(5)).append(".csv").toString();
        // If the upload or signing fails, pushToOssFile returns null. The response below still
        // reports success, with oss_url set to null.
        String url = pushToOssFile(file_name, conter_sb);

        JSONObject result_item = new JSONObject();
        result_item.put("oss_url", url);
        JSONObject result_data = new JSONObject();
        result_data.put("message", result_item);

        return new DataResponse().setStatus(Status.SUCCESS).setData(result_data).setCode("0");
    }

    /**
     * Encodes the CSV as UTF-8 and uploads it under exports/order/. It then builds the public URL
     * from OSS_DOMAIN and signs it with aliCDNUrlAuth. Any exception is logged and null is
     * returned.
     */
    private String pushToOssFile(String filename, StringBuffer content) {
        String url = null;
        try {
            InputStream input = new ByteArrayInputStream(content.toString().getBytes("UTF-8"));
            // The folder passed here and the path joined into the URL below must stay identical,
            // or the signed URL will not point at the uploaded file.
            blobClient.passFileStrem("exports/order/", filename, input);
            url = OSS_DOMAIN + "/exports/order/" + filename;
            url = aliCDNUrlAuth.getAuthURLA(url);
        } catch (Exception e) {
            log.error("push file to oss error:" + e.getLocalizedMessage(), e);
        }
        return url;
    }

    /**
     * Builds a map from product_id to its logistics_code, shipper_code, logistics_name and
     * logistics_time, drawn from every def_express document for the order. A blank order_id or
     * failed query gives null, and no matching documents give an empty object.
     */
    private JSONObject getOrderExpress(String order_id) {
        JSONObject order_express_info = null;

        if (StringUtils.isNull(order_id)) {
            return order_express_info;
        }

        BasicDBObject order_express_query = new BasicDBObject("order_id", order_id);
        DBCursor db_cursor = null;
        try {
            db_cursor = mongoTemplate.getCollection("def_express").find(order_express_query);
        } catch (Exception e) {
            log.error("get order express by:" + order_express_query + " error:" + e.getLocalizedMessage(), e);
            return order_express_info;
        }

        // A cursor that yields no documents falls through to return the empty object created
        // below.
        if (db_cursor == null) {
            log.error("not find order express by:" + order_express_query);
            return order_express_info;
        }

        JSONObject express_info = null;
        JSONArray express_product = null;
        JSONObject temp_express_info = null;
        JSONObject temp_product_info = null;
        DBObject db_object = null;
        int product_length = 0;
        String product_id = null;

        order_express_info = new JSONObject();

        while (db_cursor.hasNext()) {
            db_object = db_cursor.next();
            try {
                // Each express document is converted to JSONObject through a JSON round trip.
                // Documents that fail conversion, are empty or have no productList are skipped.
                express_info = JSONObject.parseObject(JSON.toJSONString(db_object.toMap()));
            } catch (Exception e) {
                log.error(" error:" + e.getLocalizedMessage(), e);
                continue;
            }

            if (express_info == null || express_info.isEmpty()) {
                log.error("data is null");
                continue;
            }
            express_product = express_info.getJSONArray("productList");

            if (express_product == null || express_product.isEmpty()) {
                log.error("product is null");
                continue;
            }

            product_length = express_product.size();

            for (int i = 0; i < product_length; i++) {
                temp_product_info = express_product.getJSONObject(i);
                if (temp_product_info == null || temp_product_info.isEmpty()) {
                    log.error("product index:" + i + " data is null");
                    continue;
                }

                product_id = temp_product_info.getString("product_id");
                // A missing product_id is only logged. The entry is still stored, under that
                // missing key.
                if (StringUtils.isNull(product_id)) {
                    log.error("product index:" + i + " product id is null");
                }
                temp_express_info = new JSONObject();
                temp_express_info.put("logistics_code", express_info.getString("logistics_code"));
                temp_express_info.put("shipper_code", express_info.getString("shipper_code"));
                temp_express_info.put("logistics_name", express_info.getString("logistics_name"));
                temp_express_info.put("logistics_time", express_info.getString("logistics_time"));

                // Each product in the express document gets the document's shared logistics
                // fields. If two documents list the same product, the later one replaces the
                // earlier entry.
                order_express_info.put(product_id, temp_express_info);
            }
        }

        return order_express_info;
    }

}
