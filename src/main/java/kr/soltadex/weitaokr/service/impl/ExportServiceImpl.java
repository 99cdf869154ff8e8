/*
 * Builds per-employee activity reports from MongoDB. The reports cover share logs, QR-code scan
 * logs and newly created materials. Each report filters by a user_id length pattern and an
 * inclusive created-time window, then groups the entries with an aggregation pipeline. For every
 * group, follow-up findOne calls through MongoTemplate attach the user's name, the store name and,
 * for shares and materials, a list of product rows, resolved either directly by product_id or
 * through a material's image_url entries. The query methods return the rows as a list (optionally
 * one page of them with totals), or pass them with an ordered column map to
 * MongodbUtils.exportFile and return the resulting URL after AliCDNUrlAuth.getAuthURLA; the export
 * methods always take the exportFile path.
 */
package kr.soltadex.weitaokr.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.AggregationOutput;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

import kr.soltadex.business.entity.LogShare;
import kr.soltadex.business.entity.Store;
import kr.soltadex.business.entity.User;
import kr.soltadex.business.entity.data.Material;
import kr.soltadex.business.entity.data.Product;
import kr.soltadex.common.util.AliCDNUrlAuth;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import kr.soltadex.weitaokr.service.ExportService;
import kr.soltadex.weitaokr.service.common.MongodbUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

/**
 * Spring service bean. Each public method reads begin_time and end_time from the request's data
 * object. The query methods also read type, page_type, page_num, page_size and an optional
 * user_id. Every method returns a DataResponse.
 */
@Service
public class ExportServiceImpl implements ExportService {


    /**
     * Used only to log the number of groups that queryShare gets back from its first aggregation.
     */
    private static final Logger log = LogManager.getLogger(ExportServiceImpl.class);


    /**
     * Serves the findOne lookups and also supplies the raw DBCollection handles that the legacy
     * aggregate calls run on.
     */
    @Autowired
    MongoTemplate mongoTemplate;
    /**
     * exportFile receives the row array, the ordered header-to-key map and a name, and its
     * returned string is sent back as oss_url. The static iteratorToArray collects an iterator so
     * aggregation results can be counted.
     */
    @Autowired
    MongodbUtils mongodbUtils;
    /**
     * getAuthURLA is applied to the exported URL in the three query methods only; the two export
     * methods return the exportFile result unchanged.
     */
    @Autowired
    AliCDNUrlAuth aliCDNUrlAuth;

    /**
     * Exports one row per user who has share-log entries in the window: the number of shares, the
     * user's name and store, and the products those shares point to. Grouping is by user_id alone,
     * so brands are not split out as they are in queryShare. There is no paging, and the rows
     * always go through exportFile under the name shareLog.
     */
    @Override
    public DataResponse exportShare(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String begin_time = data.getString("begin_time");
        String end_time = data.getString("end_time");
        DataResponse dataResponse = new DataResponse();
        // Legacy driver collection handle; aggregate below takes the pipeline stages as varargs
        // and runs them in the order given.
        DBCollection collection = mongoTemplate.getCollection("log_share");
        //查询条件
        BasicDBObject queryObject = new BasicDBObject();
        // Keeps only entries whose user_id is 12 to 19 characters long. The anchors make the regex
        // match the whole value, so an id of 11 or 20 characters is dropped.
        queryObject.put("user_id", new BasicDBObject("$regex", "^.{12,19}$"));
        // begin_time and end_time go into the range as the raw strings from the request, with no
        // parsing or validation; both bounds are inclusive.
        queryObject.put("created_time", new BasicDBObject("$gte", begin_time).append("$lte", end_time));
        //$match操作,并组合上queryObject两个操作
        BasicDBObject match = new BasicDBObject();
        match.put("$match", queryObject);
        //分组条件
        BasicDBObject groupBy = new BasicDBObject();
        // count is the number of matching log entries per user, and ids is the set of their
        // distinct _id values. Because _id is unique per entry, both have the same size here.
        groupBy.put("_id", "$user_id");
        groupBy.put("count", new BasicDBObject("$sum", 1));
        groupBy.put("ids", new BasicDBObject("$addToSet", "$_id"));
        //分组操作
        BasicDBObject group = new BasicDBObject();
        group.put("$group", groupBy);
        // Collects one JSON row per group; the keys put on each row must match the values of the
        // header map built below.
        JSONArray array = new JSONArray();
        // Only match and group run here. With no sort stage, the order of the groups, and so of
        // the exported rows, is whatever the server returns.
        AggregationOutput output_user = collection.aggregate(match, group);
        for (DBObject obj : output_user.results()) {
            BasicDBObject dbObject = (BasicDBObject) obj;
            String user_id = dbObject.getString("_id");
            // JSON.serialize renders the collected ids as JSON text. Each element is read back as an
            // object whose "$oid" key holds the hex id, and that id is rebuilt as an ObjectId for
            // the lookup.
            JSONArray jsonArray = JSONArray.parseArray(JSON.serialize(dbObject.get("ids")));
            JSONArray productList = new JSONArray();
            // Each id is fetched again as a full LogShare so its product_id or material_id can be
            // read; this costs one findOne per log entry.
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject object = new JSONObject();
                String idString = jsonArray.get(i).toString();
                JSONObject oidJson = JSONObject.parseObject(idString);
                ObjectId id = new ObjectId(oidJson.getString("$oid"));
                LogShare logShare = mongoTemplate.findOne(Query.query(Criteria.where("_id").is(id)), LogShare.class);

                String product_id = logShare.getProduct_id();
                //如果没有product_id,则用material_id查询
                if (StringUtils.isNull(product_id)) {
                    String material_id = logShare.getMaterial_id();
                    Material material = mongoTemplate.findOne(Query.query(Criteria.where("material_id").is(material_id)), Material.class);
                    if (null != material) {
                        // Each image_url entry may carry a product_id. Entries without the key, or
                        // whose value fails StringUtils.isNotNull, are skipped.
                        JSONArray image_url = material.getImage_url();
                        //防止重复
                        Set<String> strings = new HashSet<>();
                        // The set is created per material, so duplicates are removed only inside
                        // one material. Example: image_url product_ids A, A, B yield rows for A
                        // and B. The same product reached from two different log entries still
                        // gives two rows.
                        for (int j = 0; null != image_url && j < image_url.size(); j++) {
                            JSONObject products = image_url.getJSONObject(j);
                            if (products.containsKey("product_id") && StringUtils.isNotNull(products.getString("product_id"))
                                    && !strings.contains(products.getString("product_id"))) {
                                strings.add(products.getString("product_id"));
                                Product product = mongoTemplate.findOne(Query.query(Criteria.where("product_id").is(products.getString("product_id"))), Product.class);
                                if (null != product) {
                                    // A fresh row object per product, because one material can add
                                    // several rows to productList.
                                    object = new JSONObject();
                                    object.put("product_name", product.getProduct_name());
                                    object.put("brand_name", product.getBrand_name());
                                    // The product_id column takes the product's offline id, not
                                    // the product_id used for the lookup.
                                    object.put("product_id", product.getProduct_offline_id());
                                    productList.add(object);
                                }
                            }
                        }
                    }
                } else {
                    // Direct path: this log entry adds one row, reusing the object created at the
                    // top of the loop. A product_id with no Product document adds nothing.
                    Product product = mongoTemplate.findOne(Query.query(Criteria.where("product_id").is(product_id)), Product.class);
                    if (null != product) {
                        object.put("product_name", product.getProduct_name());
                        object.put("brand_name", product.getBrand_name());
                        object.put("product_id", product.getProduct_offline_id());
                        productList.add(object);
                    }
                }


            }
            // count comes from the $sum stage, so it counts log entries even when none of them
            // resolved to a product row.
            int counts = dbObject.getInt("count");
            // These placeholder names stay when no User matches the user_id. If the user exists
            // but no Store matches its store_id, the store name becomes the third literal instead.
            String user_name = "员工";
            String store_name = "店铺";
            JSONObject object = new JSONObject();
            User user = mongoTemplate.findOne(Query.query(Criteria.where("user_id").is(user_id)), User.class);
            if (null != user) {
                user_name = user.getUser_name();
                String store_id = user.getStore_id();
                Store store = mongoTemplate.findOne(Query.query(Criteria.where("store_id").is(store_id)), Store.class);
                if (null != store) {
                    store_name = store.getStore_name();
                } else {
                    store_name = "办公室";
                }
            }
            object.put("user_name", user_name);
            object.put("user_id", user_id);
            object.put("store_name", store_name);
            object.put("counts", counts);
            object.put("product_items", productList);
            // The time column repeats the requested window, not any entry's own time. Example:
            // begin_time A and end_time B give "A~B".
            object.put("time", begin_time + "~" + end_time);
            array.add(object);
        }
        // LinkedHashMap keeps insertion order, so the columns follow this order. Each entry maps a
        // header label to the row key whose value fills that column.
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put("姓名", "user_name");
        map.put("身份证", "user_id");
        map.put("店铺名称", "store_name");
        map.put("次数", "counts");
        map.put("商品明细", "product_items");
        map.put("时间", "time");
        try {
            // productList travels as a nested array under product_items; how it is laid out in the
            // file is up to exportFile.
            String url = mongodbUtils.exportFile(array, map, "shareLog");
            JSONObject result_item = new JSONObject();
            result_item.put("oss_url", url);
            JSONObject result_data = new JSONObject();
            result_data.put("message", result_item);
            dataResponse.setData(result_data).setStatus(Status.SUCCESS).setCode("0");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataResponse;
    }

    /**
     * Reports share-log activity grouped by both user and brand. With type "data" the rows go back
     * to the page: all of them when page_type is "all", otherwise one sorted page plus totals. Any
     * other type, including null, exports all rows and returns the URL after getAuthURLA. Product
     * rows here also carry the lookup product_id, the material_id, the log entry's own time and an
     * xcx_product_id taken from the product URL.
     */
    @Override
    public DataResponse queryShare(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String begin_time = data.getString("begin_time");
        String page_type = data.getString("page_type");
        String type = data.getString("type");
        String end_time = data.getString("end_time");
        // getIntValue returns 0 for a missing key, so an absent page_num selects the first page.
        int page_num = data.getIntValue("page_num");
        int page_size = data.getIntValue("page_size");
        DataResponse dataResponse = new DataResponse();
        DBCollection collection = mongoTemplate.getCollection("log_share");
        //查询条件
        BasicDBObject queryObject = new BasicDBObject();
        queryObject.put("user_id", new BasicDBObject("$regex", "^.{12,19}$"));
        String userId = data.getString("user_id");
        // A non-empty user_id from the request replaces the length regex on the same key with an
        // exact match, so the length rule no longer applies.
        if (StringUtils.isNotNull(userId)) {
            queryObject.put("user_id", userId);
        }
        queryObject.put("created_time", new BasicDBObject("$gte", begin_time).append("$lte", end_time));
        //$match操作,并组合上queryObject两个操作
        BasicDBObject match = new BasicDBObject();
        match.put("$match", queryObject);
        //分组条件
        BasicDBObject groupBy = new BasicDBObject();
        // The group key is a subdocument of user_id and brand_name. One user who shared two brands
        // therefore yields two rows, each with its own count and product list.
        BasicDBObject basicDBObject = new BasicDBObject();
        basicDBObject.put("user_id", "$user_id");
        basicDBObject.put("brand_name", "$brand_name");
        groupBy.put("_id", basicDBObject);
        groupBy.put("ids", new BasicDBObject("$addToSet", "$_id"));
        groupBy.put("count", new BasicDBObject("$sum", 1));
        //分组操作
        BasicDBObject group = new BasicDBObject();
        group.put("$group", groupBy);
        JSONArray array = new JSONArray();
        //查询分页
        BasicDBObject basicSkip = new BasicDBObject("$skip", page_num * page_size);
        BasicDBObject basicLimit = new BasicDBObject("$limit", page_size);
        AggregationOutput output_user = null;
        if ("data".equals(type)) {//点击页面搜索
            if ("all".equals(page_type)) {//页面查询所有数据
                output_user = collection.aggregate(match, group);
            } else {//页面分页
                // Sorting on the compound _id before skip and limit gives the groups a fixed
                // order, so successive pages neither overlap nor miss groups; the unpaged calls
                // have no sort.
                output_user = collection.aggregate(match, group, new BasicDBObject("$sort", new BasicDBObject("_id", 1)), basicSkip, basicLimit);
            }

        } else {//导出excel查询所有的所有数据
            output_user = collection.aggregate(match, group);
        }
        // countss only feeds the log line below; results() is then iterated a second time to build
        // the rows.
        int countss = MongodbUtils.iteratorToArray(output_user.results().iterator()).size();
        log.info("----count---" + countss);
        for (DBObject obj : output_user.results()) {
            BasicDBObject dbObject = (BasicDBObject) obj;
            // _id is a subdocument, so getString yields its JSON text, which fastjson parses back
            // to read user_id and brand_name.
            String _id = dbObject.getString("_id");
            JSONObject jsonObject = JSONObject.parseObject(_id);
            String user_id = jsonObject.getString("user_id");
            String brand_name = jsonObject.getString("brand_name");

            int counts = dbObject.getInt("count");
            String user_name = "员工";
            String store_name = "店铺";
            JSONObject object_ = new JSONObject();
            User user = mongoTemplate.findOne(Query.query(Criteria.where("user_id").is(user_id)), User.class);
            if (null != user) {
                user_name = user.getUser_name();
                String store_id = user.getStore_id();
                Store store = mongoTemplate.findOne(Query.query(Criteria.where("store_id").is(store_id)), Store.class);
                if (null != store) {
                    store_name = store.getStore_name();
                } else {
                    store_name = "办公室";
                }
            }

            object_.put("user_name", user_name);

            // Only the exact lowercase values less and jnby are uppercased. Any other non-empty
            // brand passes through unchanged, and a missing or empty one becomes an empty string.
            if (StringUtils.isNotNull(brand_name)) {
                if ("less".equals(brand_name)) {
                    brand_name = "LESS";
                }
                if ("jnby".equals(brand_name)) {
                    brand_name = "JNBY";
                }
            } else {
                brand_name = "";
            }

            // The ids are decoded through the same JSON and $oid round trip as in exportShare.
            JSONArray jsonArray = JSONArray.parseArray(JSON.serialize(dbObject.get("ids")));
            JSONArray productList = new JSONArray();
            for (int i = 0; i < jsonArray.size(); i++) {

                String idString = jsonArray.get(i).toString();
                JSONObject oidJson = JSONObject.parseObject(idString);
                ObjectId id = new ObjectId(oidJson.getString("$oid"));
                // Each distinct log _id is fetched individually to reach its product_id,
                // material_id and created_time.
                LogShare logShare = mongoTemplate.findOne(Query.query(Criteria.where("_id").is(id)), LogShare.class);

                String product_id = logShare.getProduct_id();
                // The entry's own created_time is copied into every product row it produces, while
                // the row-level time column still holds the requested window.
                String time = logShare.getCreated_time();
                //如果没有product_id,则用material_id查询
                if (StringUtils.isNull(product_id)) {
                    String material_id = logShare.getMaterial_id();
                    Material material = mongoTemplate.findOne(Query.query(Criteria.where("material_id").is(material_id)), Material.class);
                    if (null != material) {
                        JSONArray image_url = material.getImage_url();
                        if (null != image_url) {
                            //防止重复
                            Set<String> strings = new HashSet<>();
                            for (int j = 0; j < image_url.size(); j++) {
                                JSONObject products = image_url.getJSONObject(j);
                                if (products.containsKey("product_id") && StringUtils.isNotNull(products.getString("product_id"))
                                        && !strings.contains(products.getString("product_id"))) {
                                    strings.add(products.getString("product_id"));
                                    Product product = mongoTemplate.findOne(Query.query(Criteria.where("product_id").is(products.getString("product_id"))), Product.class);
                                    if (null != product) {
                                        // Only the first product_url entry is read. Splitting on
                                        // prodId= and keeping index 1 takes the text after the
                                        // first occurrence, up to any next one. Example: a url
                                        // ending ?prodId=123 gives 123, and prodId=123&a=1 gives
                                        // 123&a=1. With no prodId= in the url the array has one
                                        // element and xcx_product_id is left out.
                                        String url = product.getProduct_url().getJSONObject(0).getString("url");
                                        String[] strings1 = url.split("prodId=");

                                        JSONObject object = new JSONObject();
                                        object.put("product_name", product.getProduct_name());
                                        object.put("brand_name", product.getBrand_name());
                                        object.put("product_offline_id", product.getProduct_offline_id());
                                        object.put("product_id", product.getProduct_id());
                                        // material_id is set only on rows reached through a
                                        // material; the direct branch below omits it.
                                        object.put("material_id", material_id);
                                        object.put("time", time);
                                        if (strings1.length > 1) {
                                            object.put("xcx_product_id", strings1[1]);
                                        }
                                        productList.add(object);
                                    }
                                }
                            }
                        }

                    }
                } else {
                    Product product = mongoTemplate.findOne(Query.query(Criteria.where("product_id").is(product_id)), Product.class);
                    if (null != product) {
                        String url = product.getProduct_url().getJSONObject(0).getString("url");
                        String[] strings1 = url.split("prodId=");

                        JSONObject object = new JSONObject();
                        object.put("product_name", product.getProduct_name());
                        object.put("brand_name", product.getBrand_name());
                        object.put("product_offline_id", product.getProduct_offline_id());
                        object.put("product_id", product.getProduct_id());
                        object.put("time", time);
                        if (strings1.length > 1) {
                            object.put("xcx_product_id", strings1[1]);
                        }
                        productList.add(object);
                    }
                }

            }


            object_.put("brand_name", brand_name);
            object_.put("user_id", jsonObject.getString("user_id"));
            object_.put("store_name", store_name);
            object_.put("counts", counts);
            object_.put("product_items", productList);
            object_.put("time", begin_time + "~" + end_time);
            array.add(object_);
        }

        try {
            JSONObject result_item = new JSONObject();

            JSONObject result_data = new JSONObject();
            // The response shape depends on type: a list, with totals when paged, for the page, or
            // an oss_url message for the export.
            if ("data".equals(type)) {
                if ("all".equals(page_type)) {
                    result_data.put("list", array);
                } else {
                    // The pipeline runs again without sort, skip or limit, to count every group
                    // matching the filter, since the paged result holds one page only.
                    output_user = collection.aggregate(match, group);
                    //获取所有数据,用于获取数据总条数,总页数
                    int count = MongodbUtils.iteratorToArray(output_user.results().iterator()).size();
                    int pages = 0;
                    // Ceiling division. Example: 23 groups with page_size 10 give 23 % 10 = 3, so
                    // 2 + 1 = 3 pages; 20 groups give exactly 2.
                    if (count % page_size == 0) {
                        pages = count / page_size;
                    } else {
                        pages = count / page_size + 1;
                    }
                    result_data.put("list", array);
                    // count, page_num, page_size and pages are sent as strings, not numbers.
                    result_data.put("count", count + "");
                    result_data.put("page_num", page_num + "");
                    result_data.put("page_size", page_size + "");
                    result_data.put("pages", pages + "");
                }
                // Both branches of the query methods echo the request id; the two export methods
                // do not.
                dataResponse.setData(result_data).setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId());
            } else {
                LinkedHashMap<String, String> map = new LinkedHashMap<>();
                map.put("姓名", "user_name");
                map.put("品牌", "brand_name");
                map.put("身份证", "user_id");
                map.put("店铺名称", "store_name");
                map.put("次数", "counts");
                map.put("商品明细", "product_items");
                map.put("时间", "time");

                String url = mongodbUtils.exportFile(array, map, "shareLog");
                // The URL from exportFile is passed through getAuthURLA before it goes out as
                // oss_url.
                url = aliCDNUrlAuth.getAuthURLA(url);
                result_item.put("oss_url", url);
                result_data.put("message", result_item);
                dataResponse.setData(result_data).setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataResponse;
    }

    /**
     * Reports QR-code scan activity from log_qrcode_scan, grouped by user and by the brand_name
     * nested under param. It follows the same type, page_type, paging and user_id rules as
     * queryShare. Rows carry scan counts only, with no product lookups.
     */
    @Override
    public DataResponse queryShareLook(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String begin_time = data.getString("begin_time");

        String type = data.getString("type");
        String page_type = data.getString("page_type");
        String end_time = data.getString("end_time");
        int page_num = data.getIntValue("page_num");
        int page_size = data.getIntValue("page_size");

        DataResponse dataResponse = new DataResponse();
        DBCollection collection = mongoTemplate.getCollection("log_qrcode_scan");
        //查询条件
        BasicDBObject queryObject = new BasicDBObject();
        queryObject.put("user_id", new BasicDBObject("$regex", "^.{12,19}$"));
        String userId = data.getString("user_id");
        if (StringUtils.isNotNull(userId)) {
            queryObject.put("user_id", userId);
        }
        queryObject.put("created_time", new BasicDBObject("$gte", begin_time).append("$lte", end_time));
        //$match操作,并组合上queryObject两个操作
        BasicDBObject match = new BasicDBObject();
        match.put("$match", queryObject);
        //分组条件
        BasicDBObject groupBy = new BasicDBObject();
        BasicDBObject basicDBObject = new BasicDBObject();
        basicDBObject.put("user_id", "$user_id");
        // Dot notation reads brand_name from inside the param subdocument of each scan entry.
        basicDBObject.put("brand_name", "$param.brand_name");
        groupBy.put("_id", basicDBObject);
        groupBy.put("count", new BasicDBObject("$sum", 1));
        // open_ids collects distinct open_id values, so each row can separate total scans from
        // distinct scanners.
        groupBy.put("open_ids", new BasicDBObject("$addToSet", "$open_id"));
        //分组操作
        BasicDBObject group = new BasicDBObject();
        group.put("$group", groupBy);
        JSONArray array = new JSONArray();

        //查询分页
        BasicDBObject basicSkip = new BasicDBObject("$skip", page_num * page_size);
        BasicDBObject basicLimit = new BasicDBObject("$limit", page_size);
        AggregationOutput output_user = null;
        if ("data".equals(type)) {//点击页面搜索
            if ("all".equals(page_type)) {//页面查询所有数据
                output_user = collection.aggregate(match, group);
            } else {//页面分页
                output_user = collection.aggregate(match, group, new BasicDBObject("$sort", new BasicDBObject("_id", 1)), basicSkip, basicLimit);
            }

        } else {//导出excel查询所有的所有数据
            output_user = collection.aggregate(match, group);
        }

        for (DBObject obj : output_user.results()) {
            BasicDBObject dbObject = (BasicDBObject) obj;
            String _id = dbObject.getString("_id");
            // Only the size of this decoded set is used, as the number column.
            JSONArray jsonArray = JSONArray.parseArray(JSON.serialize(dbObject.get("open_ids")));
            JSONObject jsonObject = JSONObject.parseObject(_id);
            String user_id = jsonObject.getString("user_id");
            String brand_name = jsonObject.getString("brand_name");

            // counts is the number of scan entries and number is the distinct open_id count.
            // Example: five scans by three open_ids give counts 5 and number 3.
            int counts = dbObject.getInt("count");
            String user_name = "员工";
            String store_name = "店铺";
            JSONObject object = new JSONObject();
            User user = mongoTemplate.findOne(Query.query(Criteria.where("user_id").is(user_id)), User.class);
            if (null != user) {
                user_name = user.getUser_name();
                String store_id = user.getStore_id();
                Store store = mongoTemplate.findOne(Query.query(Criteria.where("store_id").is(store_id)), Store.class);
                if (null != store) {
                    store_name = store.getStore_name();
                } else {
                    store_name = "办公室";
                }
            }
            object.put("user_name", user_name);
            if (StringUtils.isNotNull(brand_name)) {
                if ("less".equals(brand_name)) {
                    brand_name = "LESS";
                }
                if ("jnby".equals(brand_name)) {
                    brand_name = "JNBY";
                }
            } else {
                brand_name = "";
            }
            object.put("brand_name", brand_name);
            object.put("user_id", jsonObject.getString("user_id"));
            object.put("store_name", store_name);
            object.put("counts", counts);
            object.put("number", jsonArray.size());
            object.put("time", begin_time + "~" + end_time);
            array.add(object);
        }
        // The map is built on every call but used only by the export branch. It puts the distinct
        // count before the total count and has no product column.
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put("姓名", "user_name");
        map.put("品牌", "brand_name");
        map.put("身份证", "user_id");
        map.put("店铺名称", "store_name");
        map.put("人数", "number");
        map.put("次数", "counts");

        map.put("时间", "time");
        try {
            JSONObject result_data = new JSONObject();
            JSONObject result_item = new JSONObject();
            if ("data".equals(type)) {
                if ("all".equals(page_type)) {
                    result_data.put("list", array);
                } else {
                    // Recount over all matching groups, as in queryShare, to fill count and pages.
                    output_user = collection.aggregate(match, group);
                    //获取所有数据,用于获取数据总条数,总页数
                    int count = MongodbUtils.iteratorToArray(output_user.results().iterator()).size();
                    int pages = 0;
                    if (count % page_size == 0) {
                        pages = count / page_size;
                    } else {
                        pages = count / page_size + 1;
                    }
                    result_data.put("list", array);
                    result_data.put("count", count + "");
                    result_data.put("page_num", page_num + "");
                    result_data.put("page_size", page_size + "");
                    result_data.put("pages", pages + "");
                }
                dataResponse.setData(result_data).setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId());
            } else {
                // Exported under the name shareBrowse, then passed through getAuthURLA.
                String url = mongodbUtils.exportFile(array, map, "shareBrowse");
                url = aliCDNUrlAuth.getAuthURLA(url);
                result_item.put("oss_url", url);
                result_data.put("message", result_item);
                dataResponse.setData(result_data).setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId());
            }


        } catch (Exception e) {
            e.printStackTrace();
        }


        return dataResponse;
    }


    /**
     * Exports one row per user who created materials in the window, counting the materials and
     * listing the products tagged in their image_url entries. It has no paging, brand split or URL
     * post-processing. The file always goes through exportFile under the name createMaterial.
     */
    @Override
    public DataResponse exportCreateMaterial(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String begin_time = data.getString("begin_time");
        String end_time = data.getString("end_time");
        data.getIntValue("page_num");
        data.getIntValue("page_size");
        DataResponse dataResponse = new DataResponse();

        // Reads material definitions rather than logs, and filters on created_date instead of
        // created_time.
        DBCollection collection = mongoTemplate.getCollection("def_material");
        //查询条件
        BasicDBObject queryObject = new BasicDBObject();
        queryObject.put("user_id", new BasicDBObject("$regex", "^.{12,19}$"));
        // A null value in the match selects documents whose material_offline_id is null or
        // missing, so materials that carry an offline id are left out.
        queryObject.put("material_offline_id", null);
        queryObject.put("created_date", new BasicDBObject("$gte", begin_time).append("$lte", end_time));
        //$match操作,并组合上queryObject两个操作
        BasicDBObject match = new BasicDBObject();
        match.put("$match", queryObject);
        //分组条件
        BasicDBObject groupBy = new BasicDBObject();
        groupBy.put("_id", "$user_id");
        groupBy.put("count", new BasicDBObject("$sum", 1));
        // ids collects distinct material_id values. If two documents share a material_id, the list
        // is shorter than count.
        groupBy.put("ids", new BasicDBObject("$addToSet", "$material_id"));
        //分组操作
        BasicDBObject group = new BasicDBObject();
        group.put("$group", groupBy);
        JSONArray array = new JSONArray();
        // No sort stage here either; the row order follows the server's group output.
        AggregationOutput output_user = collection.aggregate(match, group);
        for (DBObject obj : output_user.results()) {
            BasicDBObject dbObject = (BasicDBObject) obj;
            String user_id = dbObject.getString("_id");
            JSONArray jsonArray = JSONArray.parseArray(JSON.serialize(dbObject.get("ids")));
            JSONArray productList = new JSONArray();
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject object = new JSONObject();
                // The ids are plain strings here, so no ObjectId round trip is needed.
                String material_id = jsonArray.getString(i);
                // findOne returns the first matching material; a material_id with no document adds
                // no rows but still counts in count.
                Material material = mongoTemplate.findOne(Query.query(Criteria.where("material_id").is(material_id)), Material.class);

                if (null != material) {
                    JSONArray image_url = material.getImage_url();
                    //防止重复
                    Set<String> strings = new HashSet<>();
                    for (int j = 0; null != image_url && j < image_url.size(); j++) {
                        JSONObject products = image_url.getJSONObject(j);
                        if (products.containsKey("product_id") && StringUtils.isNotNull(products.getString("product_id"))) {
                            String product_id = products.getString("product_id");

                            // Duplicates are removed per material, exactly as in exportShare.
                            if (!strings.contains(products.getString("product_id"))) {
                                strings.add(products.getString("product_id"));
                                Product product = mongoTemplate.findOne(Query.query(Criteria.where("product_id").is(product_id)), Product.class);
                                if (null != product) {
                                    object = new JSONObject();
                                    object.put("product_name", product.getProduct_name());
                                    object.put("brand_name", product.getBrand_name());
                                    object.put("product_id", product.getProduct_offline_id());
                                    productList.add(object);
                                }
                            }

                        }

                    }
                }

            }
            int counts = dbObject.getInt("count");
            String user_name = "员工";
            String store_name = "店铺";
            JSONObject object = new JSONObject();
            User user = mongoTemplate.findOne(Query.query(Criteria.where("user_id").is(user_id)), User.class);
            if (null != user) {
                user_name = user.getUser_name();
                String store_id = user.getStore_id();
                Store store = mongoTemplate.findOne(Query.query(Criteria.where("store_id").is(store_id)), Store.class);
                if (null != store) {
                    store_name = store.getStore_name();
                } else {
                    store_name = "办公室";
                }
            }
            object.put("user_name", user_name);
            object.put("user_id", user_id);
            object.put("store_name", store_name);
            object.put("counts", counts);
            object.put("product_items", productList);
            object.put("time", begin_time + "~" + end_time);
            array.add(object);
        }
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put("姓名", "user_name");
        map.put("身份证", "user_id");
        map.put("店铺名称", "store_name");
        map.put("次数", "counts");
        map.put("商品明细", "product_items");
        map.put("时间", "time");
        try {
            String url = mongodbUtils.exportFile(array, map, "createMaterial");
            JSONObject result_item = new JSONObject();
            result_item.put("oss_url", url);
            JSONObject result_data = new JSONObject();
            result_data.put("message", result_item);
            dataResponse.setData(result_data).setStatus(Status.SUCCESS).setCode("0");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataResponse;
    }


    /**
     * Reports created materials grouped by user and brand, with the same type, page_type, paging
     * and user_id rules as queryShare. Each product row carries the material's created_date as its
     * time, its material_id, both product ids and the xcx_product_id from the product URL.
     */
    @Override
    public DataResponse queryCreateMaterial(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String begin_time = data.getString("begin_time");
        String page_type = data.getString("page_type");

        String end_time = data.getString("end_time");
        int page_num = data.getIntValue("page_num");
        int page_size = data.getIntValue("page_size");
        String type = data.getString("type");

        DataResponse dataResponse = new DataResponse();

        DBCollection collection = mongoTemplate.getCollection("def_material");
        //查询条件
        BasicDBObject queryObject = new BasicDBObject();
        queryObject.put("user_id", new BasicDBObject("$regex", "^.{12,19}$"));
        String userId = data.getString("user_id");
        if (StringUtils.isNotNull(userId)) {
            queryObject.put("user_id", userId);
        }
        // Same offline-id filter as in exportCreateMaterial.
        queryObject.put("material_offline_id", null);
        queryObject.put("created_date", new BasicDBObject("$gte", begin_time).append("$lte", end_time));
        //$match操作,并组合上queryObject两个操作
        BasicDBObject match = new BasicDBObject();
        match.put("$match", queryObject);
        //分组条件
        BasicDBObject groupBy = new BasicDBObject();
        BasicDBObject basicDBObject = new BasicDBObject();
        basicDBObject.put("user_id", "$user_id");
        // image_url is an array, so this path yields the array of brand_name values across its
        // entries. Two materials by one user share a group only when those arrays are equal.
        basicDBObject.put("brand_name", "$image_url.brand_name");
        groupBy.put("_id", basicDBObject);
        groupBy.put("count", new BasicDBObject("$sum", 1));
        groupBy.put("ids", new BasicDBObject("$addToSet", "$material_id"));
        //分组操作
        BasicDBObject group = new BasicDBObject();
        group.put("$group", groupBy);
        JSONArray array = new JSONArray();
        //查询分页
        BasicDBObject basicSkip = new BasicDBObject("$skip", page_num * page_size);
        BasicDBObject basicLimit = new BasicDBObject("$limit", page_size);
        AggregationOutput output_user = null;
        if ("data".equals(type)) {//点击页面搜索
            if ("all".equals(page_type)) {//页面查询所有数据
                output_user = collection.aggregate(match, group);
            } else {//页面分页
                output_user = collection.aggregate(match, group, new BasicDBObject("$sort", new BasicDBObject("_id", 1)), basicSkip, basicLimit);
            }

        } else {//导出excel查询所有的所有数据
            output_user = collection.aggregate(match, group);
        }


        for (DBObject obj : output_user.results()) {
            BasicDBObject dbObject = (BasicDBObject) obj;
            String _id = dbObject.getString("_id");
            // Only user_id is read from the parsed key here; the brand is read below as an array.
            JSONObject jsonObject = JSONObject.parseObject(_id);
            String user_id = jsonObject.getString("user_id");

            JSONArray jsonArray = JSONArray.parseArray(JSON.serialize(dbObject.get("ids")));
            JSONArray productList = new JSONArray();
            for (int i = 0; i < jsonArray.size(); i++) {
                String material_id = jsonArray.getString(i);
                Material material = mongoTemplate.findOne(Query.query(Criteria.where("material_id").is(material_id)), Material.class);

                if (null != material) {
                    // The material's created_date becomes the time of every product row it
                    // produces.
                    String time = material.getCreated_date();
                    JSONArray image_url = material.getImage_url();

                    if (null != image_url) {
                        //防止重复
                        Set<String> strings = new HashSet<>();
                        for (int j = 0; j < image_url.size(); j++) {
                            JSONObject products = image_url.getJSONObject(j);
                            if (products.containsKey("product_id") && StringUtils.isNotNull(products.getString("product_id"))) {
                                String product_id = products.getString("product_id");

                                if (!strings.contains(products.getString("product_id"))) {
                                    strings.add(products.getString("product_id"));
                                    Product product = mongoTemplate.findOne(Query.query(Criteria.where("product_id").is(product_id)), Product.class);


                                    if (null != product) {
                                        // Same first-url prodId= split as in queryShare.
                                        String url = product.getProduct_url().getJSONObject(0).getString("url");
                                        String[] strings1 = url.split("prodId=");
                                        JSONObject object = new JSONObject();
                                        object.put("product_name", product.getProduct_name());
                                        object.put("brand_name", product.getBrand_name());
                                        object.put("product_id", product.getProduct_id());
                                        object.put("product_offline_id", product.getProduct_offline_id());
                                        object.put("material_id", material_id);
                                        object.put("time", time);
                                        if (strings1.length > 1) {
                                            object.put("xcx_product_id", strings1[1]);
                                        }

                                        productList.add(object);
                                    }
                                }

                            }

                        }
                    }

                }

            }
            String brand_name = "";
            // Only the first element of the grouped brand array is shown. Example: [jnby, less]
            // gives jnby, which becomes JNBY below. An absent or empty array leaves an empty
            // string.
            JSONArray array1 = jsonObject.getJSONArray("brand_name");
            if (null != array1 && array1.size() > 0) {
                brand_name = jsonObject.getJSONArray("brand_name").getString(0);
            }

            int counts = dbObject.getInt("count");
            String user_name = "员工";
            String store_name = "店铺";
            JSONObject object = new JSONObject();
            User user = mongoTemplate.findOne(Query.query(Criteria.where("user_id").is(user_id)), User.class);
            if (null != user) {
                user_name = user.getUser_name();
                String store_id = user.getStore_id();
                Store store = mongoTemplate.findOne(Query.query(Criteria.where("store_id").is(store_id)), Store.class);
                if (null != store) {
                    store_name = store.getStore_name();
                } else {
                    store_name = "办公室";
                }
            }
            object.put("user_name", user_name);
            // Only the exact lowercase values are uppercased; an empty brand matches neither check
            // and stays empty.
            if ("less".equals(brand_name)) {
                brand_name = "LESS";
            }
            if ("jnby".equals(brand_name)) {
                brand_name = "JNBY";
            }
            object.put("brand_name", brand_name);
            object.put("user_id", user_id);
            object.put("store_name", store_name);
            object.put("counts", counts);
            object.put("product_items", productList);
            object.put("time", begin_time + "~" + end_time);
            array.add(object);
        }
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put("姓名", "user_name");
        map.put("品牌", "brand_name");
        map.put("身份证", "user_id");
        map.put("店铺名称", "store_name");
        map.put("次数", "counts");
        map.put("商品明细", "product_items");
        map.put("时间", "time");
        try {
            JSONObject result_item = new JSONObject();

            JSONObject result_data = new JSONObject();
            if ("data".equals(type)) {
                if ("all".equals(page_type)) {
                    result_data.put("list", array);
                } else {
                    // Recount over all matching groups for count and pages, as in queryShare.
                    output_user = collection.aggregate(match, group);
                    //获取所有数据,用于获取数据总条数,总页数
                    int count = MongodbUtils.iteratorToArray(output_user.results().iterator()).size();
                    int pages = 0;
                    if (count % page_size == 0) {
                        pages = count / page_size;
                    } else {
                        pages = count / page_size + 1;
                    }
                    result_data.put("list", array);
                    result_data.put("count", count + "");
                    result_data.put("page_num", page_num + "");
                    result_data.put("page_size", page_size + "");
                    result_data.put("pages", pages + "");
                }
                dataResponse.setData(result_data).setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId());
            } else {
                // Exported under createMaterial, the same name exportCreateMaterial uses, then
                // passed through getAuthURLA.
                String url = mongodbUtils.exportFile(array, map, "createMaterial");
                url = aliCDNUrlAuth.getAuthURLA(url);
                result_item.put("oss_url", url);
                result_data.put("message", result_item);
                dataResponse.setData(result_data).setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId());
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataResponse;
    }
}
