package kr.soltadex.weitaokr.service.impl;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.AggregationOutput;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import java.util.List;
import java.util.Map;
import kr.soltadex.business.entity.data.Product;
import kr.soltadex.business.entity.data.TeamProduct;
import kr.soltadex.business.entity.product.ProductStock;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.weitaokr.service.OrderService;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

@Service
public class OrderServiceImpl implements OrderService {

    private static final Logger log = LogManager.getLogger(OrderServiceImpl.class);

    @Autowired
    MongoTemplate mongoTemplate;

    @Autowired
    RedisTemplate redisTemplate;

    /**
     * For every product whose stock_num is set, saves one manualSet record with the quantity left
     * after paid sales. It also saves one negative order record per unexpired unpaid order line.
     */
    public void sysStock() {
        List<Product> productList = mongoTemplate.find(Query.query(Criteria.where("stock_num").ne(null)), Product.class);
        for (int i = 0; i < productList.size(); i++) {
            Product product = productList.get(i);
            String stock_num = product.getStock_num();
            String time = TimeUtils.getTime(System.currentTimeMillis());
            String product_id = product.getProduct_id();
            String user_id = product.getUser_id();
            String corp_code = product.getCorp_code();

            // 统计所有已支付订单的商品销量
            BasicDBObject match1 = new BasicDBObject();
            match1.put("pay_status", "1");//已付款订单
            match1.put("is_active", "Y");
            match1.put("productList.product_id", product_id);
            BasicDBObject basicDBObject_ = new BasicDBObject();
            basicDBObject_.put("_id", "$productList.product_id");
            basicDBObject_.put("count", new BasicDBObject("$sum", "$productList.product_num"));
            BasicDBObject group1 = new BasicDBObject("$group", basicDBObject_);
            // $unwind runs before $match, so each order line becomes its own document. The match
            // on productList.product_id then keeps only this product's lines, and the group sums
            // just their product_num.
            AggregationOutput aggregate = mongoTemplate.getCollection("def_order").aggregate(new BasicDBObject("$unwind", "$productList"), new DBObject[]{new BasicDBObject("$match", match1), group1});
            int num_sales = 0;
            for (DBObject obj : aggregate.results()) {
                BasicDBObject dbObject1 = (BasicDBObject) obj;
                // Grouping by a single product id gives at most one row. With no paid orders
                // num_sales stays 0.
                num_sales = Integer.parseInt(dbObject1.get("count").toString());
            }
            // 录入当前剩余商品数量
            int last = 0;
            if (StringUtils.isNotNull(stock_num)) {
                int stock_num_int = Integer.parseInt(stock_num);
                last = stock_num_int - num_sales;
            }
            // Only a positive remainder is written. An empty stock_num, or sales equal to or above
            // stock, writes no manualSet record. Example: stock_num "10" with 3 units sold saves
            // 7.
            if (last > 0) {
                ProductStock stock = new ProductStock();
                stock.setIs_active("Y");
                stock.setCreated_date(time);
                if (StringUtils.isNotNull(corp_code)) {
                    stock.setCorp_code(corp_code);
                }
                stock.setCreator_id(user_id);
                stock.setModified_date(time);
                stock.setModifier_id(user_id);
                stock.setProduct_id(product_id);
                stock.setStock_num(last);
                stock.setType("manualSet");
                mongoTemplate.save(stock);
            }

            // 未支付且未过期的订单记为占用库存
            DBCollection collection_order_param = mongoTemplate.getCollection("def_order_param");
            DBObject dbObject = collection_order_param.findOne();
            // Defaults to 12 when def_order_param has no document or no order_overdue_time. The
            // value is negated and passed to TimeUtils.getBeforeTime. Orders whose created_date is
            // at or after the result count as unexpired.
            int over_time = 12;
            if (null != dbObject) {
                if (dbObject.containsField("order_overdue_time")) {
                    over_time = Integer.parseInt(dbObject.get("order_overdue_time").toString());
                }
            }

            match1 = new BasicDBObject();
            match1.put("created_date", new BasicDBObject("$gte", TimeUtils.getBeforeTime(-over_time)));
            match1.put("pay_status", "0");
            match1.put("productList.product_id", product_id);
            match1.put("is_active", "Y");
            // There is no $group here, so every matching unpaid order line produces its own
            // negative record.
            aggregate = mongoTemplate.getCollection("def_order").aggregate(new BasicDBObject("$unwind", "$productList"), new DBObject[]{new BasicDBObject("$match", match1)});
            for (DBObject obj : aggregate.results()) {
                Map map = obj.toMap();
                String created_date = String.valueOf(map.get("created_date"));
                String is_online_pay = String.valueOf(map.get("is_online_pay"));
                int product_num = Integer.parseInt(String.valueOf(map.get("product_num")));
                ProductStock stock = new ProductStock();
                stock.setIs_active("Y");
                if (StringUtils.isNotNull(corp_code)) {
                    stock.setCorp_code(corp_code);
                }
                stock.setCreator_id(user_id);
                stock.setModified_date(time);
                stock.setModifier_id(user_id);
                stock.setProduct_id(product_id);
                // Stored as a negative number so that summing stock_num over def_product_stock
                // subtracts the reserved quantity from the manualSet total, as checkStockV2 and
                // checkStockV3 do.
                stock.setStock_num(0 - product_num);
                stock.setType("order");
                stock.setIs_online_pay(is_online_pay);
                stock.setPay_status("0");
                // Keeps the order's own created_date rather than the current time, so the expiry
                // window in the stock checks still applies to this record.
                stock.setCreated_date(created_date);
                mongoTemplate.save(stock);
            }

        }

    }

    /**
     * Returns true when stock is insufficient. Without sku_id it compares product.stock_num with
     * online order totals. With sku_id it sums def_product_stock records, where negative order
     * records net against manualSet quantities.
     */
    public boolean checkStockV2(JSONObject object, Product product) {
        log.info("\u5224\u65ad\u5e93\u5b58" + object + "----" + product);
        boolean flag = false;
        DBCollection collection = mongoTemplate.getCollection("def_product_stock");
        String product_id = object.getString("product_id");
        int product_num = object.getIntValue("product_num");
        String sku_id = object.getString("sku_id");
        String order_no = object.getString("order_no");
        DBObject dbObject = mongoTemplate.getCollection("def_order_param").findOne();
        int over_time = 12;
        if (null != dbObject) {
            if (dbObject.containsField("order_overdue_time")) {
                over_time = Integer.parseInt(dbObject.get("order_overdue_time").toString());
            }
        }
        DBCollection collection1 = mongoTemplate.getCollection("def_order");
        double num_sales = 0;
        if (StringUtils.isNull(sku_id)) {
            // 统计线上已支付及未过期的待支付订单销量
            BasicDBObject object1 = new BasicDBObject();
            object1.put("pay_status", "1");
            object1.put("trade_type", "online");
            BasicDBObject object2 = new BasicDBObject();
            object2.put("created_date", new BasicDBObject("$gte", TimeUtils.getBeforeTime(-over_time)));
            object2.put("pay_status", "0");
            object2.put("trade_type", "online");
            BasicDBList basicDBList = new BasicDBList();
            basicDBList.add(object1);
            basicDBList.add(object2);
            BasicDBObject matchs = new BasicDBObject("$or", basicDBList);
            matchs.put("productList.product_id", product_id);
            matchs.put("is_active", "Y");
            BasicDBObject group = new BasicDBObject();
            group.put("_id", "$productList.product_id");
            group.put("count", new BasicDBObject("$sum", "$productList.product_num"));
            AggregationOutput aggregate = collection1.aggregate(new BasicDBObject("$unwind", "$productList"), new DBObject[]{new BasicDBObject("$match", matchs), new BasicDBObject("$group", group)});
            for (DBObject obj : aggregate.results()) {
                BasicDBObject dbObject1 = (BasicDBObject) obj;
                double num_sale = Double.parseDouble(dbObject1.get("count").toString());
                // Insufficient when stock is below paid plus unexpired unpaid quantity plus the
                // request: stock 10, 8 counted and 3 requested gives 10 < 11. A null stock_num or
                // no matching orders leaves the result false. A non-numeric stock_num throws
                // NumberFormatException.
                if (null != product.getStock_num() && Integer.valueOf(product.getStock_num()) < num_sale + product_num) {
                    flag = true;
                }
            }
        } else {
            BasicDBObject matchs = new BasicDBObject();
            matchs.put("product_id", product_id);
            matchs.put("is_active", "Y");
            matchs.put("sku_id", sku_id);

            // 汇总已支付订单、未过期的待支付订单以及手工设置的库存记录
            BasicDBList basicDBList = new BasicDBList();
            BasicDBObject match = new BasicDBObject();
            match.put("pay_status", "1");
            match.put("trade_type", "online");
            match.put("type", "order");
            BasicDBObject match1 = new BasicDBObject();
            match1.put("created_date", new BasicDBObject("$gte", TimeUtils.getBeforeTime(-over_time)));
            match1.put("pay_status", "0");
            if (StringUtils.isNotNull(order_no)) { //去掉本单
                // Leaves this order's own reservation out, so re-checking an existing order does
                // not count its quantity twice.
                match1.put("order_no", new BasicDBObject("$ne",order_no));
            }
            match1.put("trade_type", "online");
            match1.put("type", "order");
            BasicDBObject match2 = new BasicDBObject();
            match2.put("type", "manualSet");
            basicDBList.add(match);
            basicDBList.add(match1);
            basicDBList.add(match2);
            matchs.put("$or", basicDBList);
            log.info("check stock :" + matchs);
            BasicDBObject group = new BasicDBObject();
            group.put("_id", 1);
            group.put("count", new BasicDBObject("$sum", "$stock_num"));
            AggregationOutput aggregate = collection.aggregate(new BasicDBObject("$match", matchs), new DBObject[]{new BasicDBObject("$group", group)});
            for (DBObject obj : aggregate.results()) {
                num_sales = Double.parseDouble(obj.get("count").toString());
                log.debug("check stock last:"+obj.toString());
                // The sum is the remaining stock, and a remainder equal to product_num still
                // passes. No matching records leaves the result false.
                if (num_sales < product_num) {
                    flag = true;
                }
            }
        }
        return flag;
    }

    /**
     * Returns true when stock is insufficient. With sku_id, the available quantity is left_stock
     * in def_sku_stock minus the count held in Redis.
     */
    public boolean checkStock(JSONObject object, Product product) {
        log.info("\u5224\u65ad\u5e93\u5b58" + object + "----" + product);
        boolean flag = false;
        String product_id = object.getString("product_id");
        int product_num = object.getIntValue("product_num");
        String sku_id = object.getString("sku_id");
        String unified_order = object.getString("unified_order");
        product.getCorp_code();
        DBObject dbObject = mongoTemplate.getCollection("def_order_param").findOne();
        int over_time = 12;
        if (null != dbObject) {
            if (dbObject.containsField("order_overdue_time")) {
                over_time = Integer.parseInt(dbObject.get("order_overdue_time").toString());
            }
        }
        DBCollection collection1 = mongoTemplate.getCollection("def_order");
        if (StringUtils.isNull(sku_id)) {
            // 统计线上已支付及未过期的待支付订单销量
            BasicDBObject object1 = new BasicDBObject();
            object1.put("pay_status", "1");
            object1.put("trade_type", "online");
            BasicDBObject object2 = new BasicDBObject();
            object2.put("created_date", new BasicDBObject("$gte", TimeUtils.getBeforeTime(-over_time)));
            object2.put("pay_status", "0");
            object2.put("trade_type", "online");
            BasicDBList basicDBList = new BasicDBList();
            basicDBList.add(object1);
            basicDBList.add(object2);
            BasicDBObject matchs = new BasicDBObject("$or", basicDBList);
            matchs.put("productList.product_id", product_id);
            matchs.put("is_active", "Y");
            BasicDBObject group = new BasicDBObject();
            group.put("_id", "$productList.product_id");
            group.put("count", new BasicDBObject("$sum", "$productList.product_num"));
            AggregationOutput aggregate = collection1.aggregate(new BasicDBObject("$unwind", "$productList"), new DBObject[]{new BasicDBObject("$match", matchs), new BasicDBObject("$group", group)});
            for (DBObject obj : aggregate.results()) {
                BasicDBObject dbObject1 = (BasicDBObject) obj;
                double num_sale = Double.parseDouble(dbObject1.get("count").toString());
                if (null != product.getStock_num() && Integer.valueOf(product.getStock_num()) < num_sale + product_num) {
                    flag = true;
                }
            }
        } else {
            BasicDBObject matchs = new BasicDBObject();
            matchs.put("product_id", product_id);
            matchs.put("is_active", "Y");
            matchs.put("sku_id", sku_id);
            DBObject object_sku_stock = mongoTemplate.getCollection("def_sku_stock").findOne(new BasicDBObject("product_id",product_id).append("sku_id",sku_id));
            // A sku with no def_sku_stock document is treated as out of stock.
            if (StringUtils.isNull(object_sku_stock)){
                return true;
            }
            // left_stock must be present, since a missing field cannot be unboxed into an int.
            int left_stock = JSONObject.parseObject(object_sku_stock.toString()).getInteger("left_stock");
            // The key joins product_id and sku_id directly after "STOCK", with no separator.
            Object temp_object = redisTemplate.opsForValue().get("STOCK" + product_id + sku_id);
            // A missing Redis key counts as nothing occupied. Example: left_stock 10, occupied 4
            // and a request of 7 gives 7 > 6, so stock is insufficient.
            String occupied_stock = (temp_object != null ? temp_object.toString() : "0");
            if (product_num > left_stock - Integer.parseInt(occupied_stock)) {
                //销售库存不足，是否是由产品明细拉去的合并订单
                if (StringUtils.isNotNull(unified_order)){
                    // Only unified_order "Y" lets the shortfall pass; any other value reports
                    // insufficient stock.
                    return "Y".equals(unified_order)?false:true;
                }
                return true;
            }
        }
        return flag;
    }

    /**
     * 按团队库存或商品库存校验库存是否不足
     */
    public boolean checkStockV3(JSONObject object, Product product) {
        boolean flag = false;
        DBCollection collection = mongoTemplate.getCollection("def_product_stock");
        String product_id = object.getString("product_id");
        int product_num = object.getIntValue("product_num");
        String sku_id = object.getString("sku_id");
        String team_id = object.getString("team_id");
        String is_online_pay = object.getString("is_online_pay");
        String trade_type = object.getString("trade_type");
        // Items with is_online_pay "N" are not checked and always pass, as does any explicit
        // trade_type other than online.
        if ("N".equals(is_online_pay)){
            return flag;
        }
        if (StringUtils.isNotNull(trade_type)){
            if (!"online".equals(trade_type)){
                return flag;
            }
        }else {
            // With no trade_type, is_online_pay "Y" means online. Any other value except "N"
            // becomes offline, which later skips the order-based fallback.
            if ("Y".equals(is_online_pay)){
                trade_type = "online";
            }else {
                trade_type = "offline";
            }
        }

        BasicDBObject matchs = new BasicDBObject();
        //有团队时按团队对应的库存取值
        if (StringUtils.isNull(team_id)) {
            matchs.put("product_id", product_id);
            if (StringUtils.isNotNull(product.getCorp_code())) {
                matchs.put("corp_code", product.getCorp_code());
            }
            matchs.put("is_active", "Y");
            // Querying team_id null matches records whose team_id is null or absent, which is the
            // stock not assigned to any team.
            matchs.put("team_id", null);
            if (StringUtils.isNotNull(sku_id)) {
                matchs.put("sku_id", sku_id);
            }

        } else {
            matchs.put("product_id", product_id);
            //根据team_id product_id 获取对应的stock_team_id
            String team_relation_id = "";
            // A TeamProduct must exist for this team and product, because the lookup result is
            // used without a null check.
            TeamProduct teamProduct = mongoTemplate.findOne(Query.query(Criteria.where("team_id").is(team_id).and("product_id").is(product_id)), TeamProduct.class);
            JSONArray array = teamProduct.getTeam_stock_list();
            if (null != array) {
                // sku_id 不为空 按sku库存模式
                if (StringUtils.isNotNull(sku_id)) {
                    for (int i = 0; i < array.size(); i++) {
                        JSONObject jsonObject = array.getJSONObject(i);
                        // containsValue matches sku_id against any value in the entry, not a
                        // particular field. If several entries match, the last one wins.
                        if (jsonObject.containsValue(sku_id)) {
                            team_relation_id = jsonObject.getString("team_id");
                        }
                    }
                } else {
                    // Without a sku, a team stock is used only when the team has exactly one stock
                    // entry. Otherwise the stock without a team applies.
                    if (array.size() == 1) {
                        team_relation_id = array.getJSONObject(0).getString("team_id");
                    }
                }
            }

            if (StringUtils.isNotNull(team_relation_id)) {
                matchs.put("team_id", team_relation_id);
            } else {  //没有对应的库存则调用总库存
                matchs.put("team_id", null);
            }
            matchs.put("is_active", "Y");
            if (StringUtils.isNotNull(sku_id)) {
                matchs.put("sku_id", sku_id);
            }
        }

        BasicDBObject bas = new BasicDBObject();
        bas.put("_id", 1);
        bas.put("count", new BasicDBObject("$sum", "$stock_num"));
        BasicDBObject group = new BasicDBObject("$group", bas);
        DBCollection collection_order_param = mongoTemplate.getCollection("def_order_param");
        DBObject dbObject = collection_order_param.findOne();
        int over_time = 12;
        if (null != dbObject) {
            if (dbObject.containsField("order_overdue_time")) {
                over_time = Integer.parseInt(dbObject.get("order_overdue_time").toString());
            }
        }

        BasicDBList basicDBList = new BasicDBList();
        BasicDBObject match = new BasicDBObject();
        match.put("pay_status", "1");
        match.put("trade_type", "online");
        match.put("type", "order");
        BasicDBObject match1 = new BasicDBObject();
        match1.put("created_date", new BasicDBObject("$gte", TimeUtils.getBeforeTime(-over_time)));
        match1.put("pay_status", "0");
        match1.put("trade_type", "online");
        match1.put("type", "order");
        BasicDBObject match2 = new BasicDBObject();
        match2.put("type", "manualSet");
        basicDBList.add(match1);
        basicDBList.add(match);
        basicDBList.add(match2);
        matchs.put("$or", basicDBList);
        log.info(matchs);
        AggregationOutput aggregate = collection.aggregate(new BasicDBObject("$match", matchs), new DBObject[]{group});
        int num_sales = 0;
        boolean flags = false;

        if (null != aggregate) {
            for (DBObject obj : aggregate.results()) {
                BasicDBObject dbObject1 = (BasicDBObject) obj;
                num_sales = Integer.parseInt(dbObject1.get("count").toString());
                flags = true;
            }
            // Once any stock record matched, its sum alone decides: a sum of 5 with 5 requested
            // passes, and 6 requested fails.
            if (flags) {
                if (num_sales < product_num) {
                    flag = true;
                }
            } else {

                // Only when no stock record matched does the check fall back to product.stock_num
                // against online order totals. This applies only to online trades with stock_num
                // set.
                if ("online".equals(trade_type)) {
                    if (StringUtils.isNotNull(product.getStock_num())) {
                        DBCollection collection1 = mongoTemplate.getCollection("def_order");
                        basicDBList = new BasicDBList();
                        match = new BasicDBObject();
                        match.put("pay_status", "1");//已付款订单
                        match.put("trade_type", "online");
                        match1 = new BasicDBObject();
                        match1.put("created_date", new BasicDBObject("$gte", TimeUtils.getBeforeTime(-over_time)));
                        match1.put("pay_status", "0");
                        match1.put("trade_type", "online");
                        basicDBList.add(match1);
                        basicDBList.add(match);
                        matchs = new BasicDBObject("$or", basicDBList);
                        matchs.put("productList.product_id", product_id);
                        matchs.put("is_active", "Y");
                        bas = new BasicDBObject();
                        bas.put("_id", "$productList.product_id");
                        bas.put("count", new BasicDBObject("$sum", "$productList.product_num"));
                        group = new BasicDBObject("$group", bas);
                        aggregate = collection1.aggregate(new BasicDBObject("$unwind", "$productList"), new DBObject[]{new BasicDBObject("$match", matchs), group});
                        for (DBObject obj : aggregate.results()) {
                            BasicDBObject dbObject1 = (BasicDBObject) obj;
                            int num_sale = Integer.parseInt(dbObject1.get("count").toString());
                            if (Integer.valueOf(product.getStock_num()) < num_sale + product_num) {
                                flag = true;
                            }
                        }
                    }
                }
            }
        } else {
            // Same fallback as above, used when the aggregation output itself is null.
            if ("online".equals(trade_type)) {
                if (StringUtils.isNotNull(product.getStock_num())) {
                    DBCollection collection1 = mongoTemplate.getCollection("def_order");
                    basicDBList = new BasicDBList();
                    match = new BasicDBObject();
                    match.put("pay_status", "1");//已付款订单
                    match.put("trade_type", "online");
                    match1 = new BasicDBObject();
                    match1.put("created_date", new BasicDBObject("$gte", TimeUtils.getBeforeTime(-over_time)));
                    match1.put("pay_status", "0");
                    match1.put("trade_type", "online");
                    basicDBList.add(match1);
                    basicDBList.add(match);
                    matchs = new BasicDBObject("$or", basicDBList);
                    matchs.put("productList.product_id", product_id);
                    matchs.put("is_active", "Y");
                    bas = new BasicDBObject();
                    bas.put("_id", "$productList.product_id");
                    bas.put("count", new BasicDBObject("$sum", "$productList.product_num"));
                    group = new BasicDBObject("$group", bas);
                    aggregate = collection1.aggregate(new BasicDBObject("$unwind", "$productList"), new DBObject[]{new BasicDBObject("$match", matchs), group});
                    for (DBObject obj : aggregate.results()) {
                        BasicDBObject dbObject1 = (BasicDBObject) obj;
                        int num_sale = Integer.parseInt(dbObject1.get("count").toString());
                        if (Integer.valueOf(product.getStock_num()) < num_sale + product_num) {
                            flag = true;
                        }
                    }
                }
            }
        }
        return flag;
    }
}
