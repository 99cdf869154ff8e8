/*
 * Turns lists of screen filters (JSON objects with screen_key and screen_value) into MongoDB query
 * documents, pages through a collection with such a query, and writes JSON rows as a CSV file to
 * blob storage. Text values are trimmed of one separator at each end, and their commas become
 * regex alternation. They then pass through El2Str1 and are compiled into case-insensitive
 * contains patterns. Keys for dates or times instead carry a JSON object with start and end that
 * becomes a $gte/$lt range. Several builders first query def_vip, def_user, def_team or def_order
 * to turn names or phones into ids, then filter with $in or $nin on those ids;
 * changeConditionTargetVip reuses changeCondition for its ordinary keys.
 */
package kr.soltadex.weitaokr.service.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.starter.util.oss.BlobClient;

import org.apache.commons.lang.RandomStringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Component;

/**
 * Spring bean whose only state is the three injected fields; no method stores anything between
 * calls.
 */
@Component
public class MongodbUtils {
    /**
     * Source of every DBCollection used here; each method looks collections up by name on every
     * call.
     */
    @Autowired
    MongoTemplate mongoTemplate;

    /**
     * Receives the encoded CSV bytes that exportFile uploads.
     */
    @Autowired
    BlobClient blobClient;

    @Value("${blob.domain}")
    String OSS_DOMAIN;

    /**
     * Builds a filter on orders. VIP name or phone, team name and user name or phone are first
     * resolved to ids, while the other keys match order fields directly. Each accepted filter adds
     * one clause to a list that is wrapped in $and at the end, so all filters must hold; with no
     * usable filters the result is an empty object, which matches every document.
     */
    public BasicDBObject changeConditionO(JSONArray array){
        DBCollection collection_v = mongoTemplate.getCollection("def_vip");
        DBCollection collection_u = mongoTemplate.getCollection("def_user");
        DBCollection collection_t = mongoTemplate.getCollection("def_team");
        BasicDBObject queryCondition = new BasicDBObject();
        BasicDBList values = new BasicDBList();
        // user_name and user_phone are only collected inside the loop, so both feed one def_user
        // query after it; when a key repeats, its last non-empty value wins.
        String user_name = "";
        String user_phone = "";
        for (int i = 0; i < array.size(); i++) {
            String info = array.get(i).toString();
            JSONObject json = JSONObject.parseObject(info);
            String screen_key = json.get("screen_key").toString();
            String screen_value = json.get("screen_value").toString();
            System.out.println(screen_value+"---筛选条件----"+screen_key);
            // Range keys, search_way and is_contains_child skip this block; search_way and
            // is_contains_child match no range branch either, so they add no clause at all. An
            // empty value also adds nothing.
            if (!screen_value.equals("") && !screen_key.equals("created_date") && !screen_key.equals("logistics_time")
                    && !screen_key.equals("pay_date") && !screen_key.equals("order_time") && !screen_key.equals("search_way")
                    && !screen_key.equals("is_contains_child")){
                // Only one leading and one trailing separator is dropped, so ",a,b," becomes "a,b"
                // here and "a|b" below; a value that is a single separator becomes empty and then
                // yields a pattern matching any value.
                if (screen_value.startsWith("|") || screen_value.startsWith(",") || screen_value.startsWith("，") || screen_value.startsWith(" ")) {
                    screen_value = screen_value.substring(1);
                }
                if (screen_value.endsWith("|") || screen_value.endsWith(",") || screen_value.endsWith("，") || screen_value.endsWith(" ")) {
                    screen_value = screen_value.substring(0, screen_value.length() - 1);
                }
                // ASCII and full-width commas turn into regex alternation; El2Str1 leaves '|'
                // unescaped, so "a|b" compiled into "^.*a|b.*$" finds values containing either a
                // or b.
                screen_value = screen_value.replaceAll(",", "|").replaceAll("，", "|");
                screen_value = El2Str1(screen_value);
                // Matches remark_name, or nick_name on VIPs whose remark_name is empty; it uses
                // $regex with the plain string, so unlike the Pattern branches this match is
                // case-sensitive.
                if (screen_key.equals("vip_name")) {
                    BasicDBList dbList2 = new BasicDBList();
                    dbList2.add(new BasicDBObject("remark_name", new BasicDBObject("$regex", screen_value)));
                    BasicDBList dbList1 = new BasicDBList();
                    dbList1.add(new BasicDBObject("nick_name", new BasicDBObject("$regex", screen_value)));
                    dbList1.add(new BasicDBObject("remark_name", ""));
                    dbList2.add(new BasicDBObject("$and", dbList1));
                    BasicDBObject dbObject = new BasicDBObject("$or", dbList2);
                    // The found vip_id values restrict the orders; if no VIP matches, $in gets an
                    // empty list and no order passes.
                    DBCursor cursor = collection_v.find(dbObject);
                    BasicDBList dbList = new BasicDBList();
                    while (cursor.hasNext()) {
                        dbList.add(cursor.next().get("vip_id").toString());
                    }
                    values.add(new BasicDBObject("order_vip.vip_id", new BasicDBObject("$in", dbList)));
                }else if (screen_key.equals("vip_phone")){
                    // Phone text is matched as a case-insensitive contains pattern on def_vip, and
                    // the matching vip_id values restrict the orders in the same way as a VIP name
                    // does.
                    Pattern pattern = Pattern.compile("^.*" + screen_value + ".*$", Pattern.CASE_INSENSITIVE);
                    DBCursor cursor = collection_v.find(new BasicDBObject("vip_phone", pattern));
                    BasicDBList dbList = new BasicDBList();
                    while (cursor.hasNext()) {
                        dbList.add(cursor.next().get("vip_id").toString());
                    }
                    values.add(new BasicDBObject("order_vip.vip_id", new BasicDBObject("$in", dbList)));
                }else if (screen_key.equals("receiver_phone")){
                    Pattern pattern = Pattern.compile("^.*" + screen_value + ".*$", Pattern.CASE_INSENSITIVE);
                    values.add(new BasicDBObject("express_info.address.phone", pattern));
                }else if (screen_key.equals("logistics_code")){
                    Pattern pattern = Pattern.compile("^.*" + screen_value + ".*$", Pattern.CASE_INSENSITIVE);
                    values.add(new BasicDBObject("logisticsList.logistics_code", pattern));
                }else if (screen_key.equals("logistics_name")){
                    Pattern pattern = Pattern.compile("^.*" + screen_value + ".*$", Pattern.CASE_INSENSITIVE);
                    values.add(new BasicDBObject("logisticsList.logistics_name", pattern));
                }else if (screen_key.equals("user_name")){
                    user_name = screen_value;
                }else if (screen_key.equals("user_phone")){
                    user_phone = screen_value;
                }else if (screen_key.equals("team_id")){
                    // team_id is not used as a filter here
                }else if (screen_key.equals("product_name")){
                    Pattern pattern = Pattern.compile("^.*" + screen_value + ".*$", Pattern.CASE_INSENSITIVE);
                    values.add(new BasicDBObject("productList.product_name", pattern));
                }else if (screen_key.equals("pay_status") && "2".equals(screen_value)){
                    values.add(new BasicDBObject("pay_status", "0"));
                }else if (screen_key.equals("commission_status")){
                    // commission_status is not used as a filter here
                }else if (screen_key.equals("team_name")){
                    Pattern pattern = Pattern.compile("^.*" + screen_value + ".*$", Pattern.CASE_INSENSITIVE);
                    // Team ids are read from _id as strings, so productList.team_id must hold that
                    // string form for $in to match.
                    DBCursor cursor = collection_t.find(new BasicDBObject("name", pattern));
                    BasicDBList dbList = new BasicDBList();
                    while (cursor.hasNext()) {
                        dbList.add(cursor.next().get("_id").toString());
                    }
                    values.add(new BasicDBObject("productList.team_id", new BasicDBObject("$in", dbList)));
                }else{
                    // Any other key is matched against the order field of the same name with a
                    // case-insensitive contains pattern.
                    Pattern pattern = Pattern.compile("^.*" + screen_value + ".*$", Pattern.CASE_INSENSITIVE);
                    values.add(new BasicDBObject(screen_key, pattern));
                }
        }

            // These keys carry a JSON object with start and end strings. A non-empty start adds an
            // inclusive $gte clause and a non-empty end adds an exclusive $lt clause on the same
            // field, both compared against the stored values; an empty side is left open.
            if (screen_key.equals("created_date") || screen_key.equals("logistics_time") || screen_key.equals("pay_date"
            ) || screen_key
            .equals("order_time")
            ) {
                JSONObject date = JSON.parseObject(screen_value);
                String start = date.get("start").toString();
                String end = date.get("end").toString();
                if (!start.equals("") && start != null) {
                    values.add(new BasicDBObject(screen_key, new BasicDBObject("$gte", start)));
                }
                if (!end.equals("") &&end != null) {
                    values.add(new BasicDBObject(screen_key, new BasicDBObject("$lt", end)));
                }
            }
        }
        // One def_user query applies both texts together as case-sensitive $regex, and the
        // resulting user_id list limits the orders.
        if (!user_name.equals("") || !user_phone.equals("")) {
            BasicDBObject dbObject = new BasicDBObject();
            if (!user_name.equals("")) {
                dbObject.put("user_name", new BasicDBObject("$regex", user_name));
            }
            if (!user_phone.equals("")) {
                dbObject.put("phone", new BasicDBObject("$regex", user_phone));
            }
            DBCursor cursor = collection_u.find(dbObject);
            BasicDBList dbList = new BasicDBList();
            while (cursor.hasNext()) {
                dbList.add(cursor.next().get("user_id").toString());
            }
            values.add(new BasicDBObject("user_id", new BasicDBObject("$in", dbList)));
        }

        // An empty $and is never written, so no filters yields an empty query object.
        if (values.size() > 0) {
            queryCondition.put("$and", values);
        }
        return queryCondition;
    }

    /**
     * Builds a filter for documents that carry user_id, team_id, status and start_time/end_time
     * themselves; only user_name and team_name need a lookup. Unlike changeConditionO, spaces at
     * the ends are not stripped and user_name alone is enough to trigger the def_user query.
     */
    public BasicDBObject changeConditionTMC(JSONArray array){
        DBCollection collection_u = mongoTemplate.getCollection("def_user");
        DBCollection collection_t = mongoTemplate.getCollection("def_team");
        BasicDBObject queryCondition = new BasicDBObject();
        BasicDBList values = new BasicDBList();
        for (int i = 0; i < array.size(); i++) {
            String info = array.get(i).toString();
            JSONObject json = JSONObject.parseObject(info);
            String screen_key = json.get("screen_key").toString();
            String screen_value = json.get("screen_value").toString();
            if (!screen_value.equals("") && !screen_key.equals("created_date") && !screen_key.equals("logistics_time")
                    && !screen_key.equals("pay_date") && !screen_key.equals("order_time") && !screen_key.equals("search_way")
                    && !screen_key.equals("is_contains_child") && !screen_key.equals("activity_time")){
                System.out.println(screen_value+"---筛选条件----"+screen_key);
                if (screen_value.startsWith("|") || screen_value.startsWith(",") || screen_value.startsWith("，")) {
                    screen_value = screen_value.substring(1);
                }
                if (screen_value.endsWith("|") || screen_value.endsWith(",") || screen_value.endsWith("，")) {
                    screen_value = screen_value.substring(0, screen_value.length() - 1);
                }
                screen_value = screen_value.replaceAll(",", "|").replaceAll("，", "|");
                screen_value = El2Str1(screen_value);
                if (screen_key.equals("user_name")){
                    BasicDBObject dbObject = new BasicDBObject();
                    dbObject.put("user_name", new BasicDBObject("$regex", screen_value));
                    DBCursor cursor = collection_u.find(dbObject);
                    BasicDBList dbList = new BasicDBList();
                    while (cursor.hasNext()) {
                        dbList.add(cursor.next().get("user_id").toString());
                    }
                    values.add(new BasicDBObject("user_id", new BasicDBObject("$in", dbList)));
                }else if (screen_key.equals("team_id")){
                    // team_id and commission_status are exact matches, and commission_status is
                    // compared with the status field.
                    values.add(new BasicDBObject("team_id", screen_value));
                }else if (screen_key.equals("commission_status")){
                    values.add(new BasicDBObject("status", screen_value));
                }else if (screen_key.equals("team_name")){
                    Pattern pattern = Pattern.compile("^.*" + screen_value + ".*$", Pattern.CASE_INSENSITIVE);
                    DBCursor cursor = collection_t.find(new BasicDBObject("name", pattern));
                    BasicDBList dbList = new BasicDBList();
                    while (cursor.hasNext()) {
                        dbList.add(cursor.next().get("_id").toString());
                    }
                    values.add(new BasicDBObject("team_id", new BasicDBObject("$in", dbList)));
                }else {
                    Pattern pattern = Pattern.compile("^.*" + screen_value + ".*$", Pattern.CASE_INSENSITIVE);
                    values.add(new BasicDBObject(screen_key, pattern));
                }
            }

            if (screen_key.equals("created_date") || screen_key.equals("logistics_time") || screen_key.equals("pay_date") || screen_key
                    .equals("order_time")
                    ) {
                // order_time is filtered on the order_datetime field; the other date keys keep
                // their own field names.
                if (screen_key.equals("order_time")){
                    screen_key = "order_datetime";
                }
                JSONObject date = JSON.parseObject(screen_value);
                String start = date.get("start").toString();
                String end = date.get("end").toString();
                if (!start.equals("") && start != null) {
                    values.add(new BasicDBObject(screen_key, new BasicDBObject("$gte", start)));
                }
                if (!end.equals("") &&end != null) {
                    values.add(new BasicDBObject(screen_key, new BasicDBObject("$lt", end)));
                }
            }

            // activity_time is split over two fields: start bounds start_time from below and end
            // bounds end_time from above, so a document passes when its whole span lies inside the
            // range.
            if (screen_key.equals("activity_time")){
                JSONObject date = JSON.parseObject(screen_value);
                String start = date.get("start").toString();
                String end = date.get("end").toString();
                if (!start.equals("") && start != null) {
                    values.add(new BasicDBObject("start_time", new BasicDBObject("$gte", start)));
                }
                if (!end.equals("") &&end != null) {
                    values.add(new BasicDBObject("end_time", new BasicDBObject("$lt", end)));
                }
            }
        }

        if (values.size() > 0) {
            queryCondition.put("$and", values);
        }
        return queryCondition;
    }

    /**
     * Generic builder with no lookups: every key ending in "date" or "time" is a range, and every
     * other non-empty key is a contains pattern on the field of the same name.
     */
    public BasicDBObject changeCondition(JSONArray array){
        BasicDBObject queryCondition = new BasicDBObject();
        BasicDBList values = new BasicDBList();
        for (int i = 0; i < array.size(); i++) {
            String info = array.get(i).toString();
            JSONObject json = JSONObject.parseObject(info);
            String screen_key = json.get("screen_key").toString();
            String screen_value = json.get("screen_value").toString();
            if (!screen_value.equals("") && !screen_key.endsWith("date") && !screen_key.endsWith("time")){
                System.out.println(screen_value+"---筛选条件----"+screen_key);
                if (screen_value.startsWith("|") || screen_value.startsWith(",") || screen_value.startsWith("，")) {
                    screen_value = screen_value.substring(1);
                }
                if (screen_value.endsWith("|") || screen_value.endsWith(",") || screen_value.endsWith("，")) {
                    screen_value = screen_value.substring(0, screen_value.length() - 1);
                }
                // Besides commas, newlines and spaces also become alternation, so "a b" searches
                // for a or b; "a, b" turns into "a||b", whose empty alternative matches every
                // value.
                screen_value = screen_value.replaceAll(",", "|").replaceAll("，", "|").replaceAll("\n","|").replaceAll(" ", "|");
                screen_value = El2Str1(screen_value);
                Pattern pattern = Pattern.compile("^.*" + screen_value + ".*$", Pattern.CASE_INSENSITIVE);
                values.add(new BasicDBObject(screen_key, pattern));
            }

            if (screen_key.endsWith("date") || screen_key.endsWith("time")) {
                JSONObject date = JSON.parseObject(screen_value);
                String start = date.get("start").toString();
                String end = date.get("end").toString();
                if (!start.equals("") && start != null) {
                    values.add(new BasicDBObject(screen_key, new BasicDBObject("$gte", start)));
                }
                if (!end.equals("") &&end != null) {
                    values.add(new BasicDBObject(screen_key, new BasicDBObject("$lt", end)));
                }
            }
        }
        if (values.size() > 0) {
            queryCondition.put("$and", values);
        }
        return queryCondition;
    }

    /**
     * Builds a VIP filter for one corp. order_no and product_id select VIPs through their orders,
     * user_name narrows the corp's users, and all other filters go through changeCondition.
     */
    public BasicDBObject changeConditionTargetVip(JSONArray array,String corp_code){
        String order_no = "";
        String product_id = "";
        String user_name = "";
        JSONArray new_array = new JSONArray();
        for (int i = 0; i < array.size(); i++) {
            JSONObject json = array.getJSONObject(i);
            String screen_key = json.get("screen_key").toString();
            String screen_value = json.get("screen_value").toString();
            // Empty values are dropped here, so they reach neither the special keys nor
            // changeCondition; a repeated special key keeps its last value.
            if (!screen_value.equals("")) {
                if ("order_no".equals(screen_key)) {
                    order_no = screen_value;
                }else if ("product_id".equals(screen_key)) {
                    product_id = screen_value;
                }else if ("user_name".equals(screen_key) && StringUtils.isNotNull(screen_value)) {
                    user_name = screen_value;
                }else {
                    new_array.add(json);
                }
            }
        }
        // The fixed is_active and is_group_vip clauses sit beside the $and list from
        // changeCondition, so they must hold as well.
        BasicDBObject queryCondition = changeCondition(new_array);
        queryCondition.put("is_active","Y");
        queryCondition.put("is_group_vip","N");


        if (StringUtils.isNotNull(order_no) || StringUtils.isNotNull(product_id)) {
            BasicDBObject query_order = new BasicDBObject();
             // order_no is matched exactly, while product_id becomes a contains pattern with comma
             // alternation.
             if (StringUtils.isNotNull(order_no)){
                 query_order.put("order_no", order_no);
             }
             if (StringUtils.isNotNull(product_id)){
                 product_id = product_id.replaceAll(",", "|").replaceAll("，", "|");
                 product_id = El2Str1(product_id);
                 Pattern pattern = Pattern.compile("^.*" + product_id + ".*$", Pattern.CASE_INSENSITIVE);
                 query_order.put("productList.product_id", pattern);
             }
             // Orders without order_vip are skipped, because the vip_id is read out of the JSON
             // text of that subdocument.
             query_order.put("order_vip", new BasicDBObject("$ne", null));
             DBCursor cursor = mongoTemplate.getCollection("def_order").find(query_order);
             BasicDBList dbList = new BasicDBList();
             while (cursor.hasNext()) {
                 DBObject object = cursor.next();
                 String vip_id = JSONObject.parseObject(object.get("order_vip").toString()).getString("vip_id");
                 dbList.add(vip_id);
             }
             // An empty list here excludes every VIP, so an order number or product without
             // matching orders gives no results.
             queryCondition.put("vip_id", new BasicDBObject("$in", dbList));
        }

        // This def_user query runs even without user_name, so the result is always limited to VIPs
        // whose user_id belongs to a user of corp_code.
        BasicDBList list_u = new BasicDBList();
        BasicDBObject dbObject = new BasicDBObject("corp_code",corp_code);
        if (StringUtils.isNotNull(user_name)){
            dbObject.put("user_name", new BasicDBObject("$regex", El2Str1(user_name)));
        }
        DBCursor cursor_u = mongoTemplate.getCollection("def_user").find(dbObject);
        while (cursor_u.hasNext()) {
            list_u.add(cursor_u.next().get("user_id").toString());
        }
        queryCondition.put("user_id", new BasicDBObject("$in", list_u));

        return queryCondition;
    }

    /**
     * Makes text usable inside the contains patterns. '$' is removed, and each listed
     * metacharacter gets a backslash, while '|', '.', '^' and any character not listed keep their
     * regex meaning. Backslashes are doubled first; if this ran later, the backslashes added for
     * the other characters would be doubled too. Example: "a(b)$" becomes "a\(b\)".
     */
    public static String El2Str1(String el) {
        String str = "";
        str = el.replace("$", "");
        str = str.replace("\\", "\\\\");
        str = str.replace("{", "\\{");
        str = str.replace("}", "\\}");
        str = str.replace("*", "\\*");
        str = str.replace("(", "\\(");
        str = str.replace(")", "\\)");
        str = str.replace("[", "\\[");
        str = str.replace("]", "\\]");
        str = str.replace("+", "\\+");
        str = str.replace("?", "\\?");
        return str;
    }

    /** A value for a double-quoted CSV field: its quotes doubled. */
    public static String escapeCsv(String value) {
        // String.valueOf turns a null argument into the text "null"; exportFile never passes null.
        return String.valueOf(value).replace("\"", "\"\"");
    }

    /**
     * Drains the iterator into a new list in iteration order, leaving the iterator used up.
     */
    public static ArrayList iteratorToArray(Iterator iterator) {
        ArrayList arrayList = new ArrayList();
        while (iterator.hasNext()) {
            arrayList.add(iterator.next());
        }
        return arrayList;
    }

    /**
     * Writes the rows as CSV. Each map key is a column header, and its value names the row field
     * to read. Header and rows iterate the same keySet, so columns line up while the map stays
     * unchanged during the call. Every line ends with a trailing comma. Returns the URL of the
     * uploaded file.
     */
    public String exportFile(JSONArray array, Map<String, String> map,String name) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (String key : map.keySet()) {
            sb.append("\"").append(key).append("\"").append(",");
        }

        for (int i=0;i<array.size();i++){
            JSONObject object = array.getJSONObject(i);
            sb.append("\n");
            for (String key : map.keySet()){
                String map_value = map.get(key);
                // A missing field becomes an empty cell.
                String value = object.getString(map_value) != null? object.getString(map_value):"";
                // Codes in pay_way, order_status and pay_status are replaced by display labels;
                // codes not listed pass through unchanged.
                if (map_value.equals("pay_way")) {
                    if (value.equals("online")) {
                        value = "线上支付";
                    } else if (value.equals("offline")) {
                        value = "现货交易";
                    }
                }
                if (map_value.equals("order_status")) {
                    if (value.equals("0")) {
                        value = "未发货";
                    } else if (value.equals("1")) {
                        value = "已发货";
                    } else if (value.equals("2")) {
                        value = "已收货";
                    }
                }
                if (map_value.equals("pay_status")) {
                    if (value.equals("0")) {
                        value = "未支付";
                    } else if (value.equals("1")) {
                        value = "已支付";
                    } else if (value.equals("2")) {
                        value = "支付过期";
                    } else if (value.equals("3")) {
                        value = "已退款";
                    }
                }
                // is_active has just two labels: "Y" maps to one, and every other value, an empty
                // cell included, maps to the other.
                if (map_value.equals("is_active")) {
                    if (value.equals("Y")) {
                        value = "否";
                    } else {
                        value = "是";
                    }
                }
                // Escaping runs after the label mapping, so mapped labels are quoted the same way
                // as raw values.
                value = escapeCsv(value);
                if (map_value.equals("transaction_id") || map_value.equals("logistics_code")){
                    // For these two fields a tab is kept inside the quotes after the value, so the
                    // cell text is never a bare digit string.
                    sb.append("\"").append(value+"\t").append("\"").append(",");
                }else {
                    sb.append("\"").append(value).append("\"").append(",");
                }
            }
        }
        long current_sys = System.currentTimeMillis();
        // The name joins the caller's name, the current time in the TimeUtils date pattern, and
        // five random upper-case letters or digits, so exports made in the same moment rarely
        // share a name.
        String file_name = new StringBuffer(name).append("-").append(TimeUtils.getTime(current_sys,
                TimeUtils
                        .DATETIME_FORMAT_DATE_NO)).append("-").append(RandomStringUtils.randomAlphanumeric(
                5).toUpperCase()).append(".csv").toString();
        // The text is encoded in GB18030, so readers of the file must decode it with that charset.
        ByteArrayInputStream is = new ByteArrayInputStream(sb.toString().getBytes("gb18030"));
        blobClient.passFileStrem("exports/",name+"/"+file_name,is);
        String url = OSS_DOMAIN + "/exports/"+name+"/"+file_name;

        return url;
    }

    /**
     * Combines condition groups for collection_name. Each group has is_exclude and a condition
     * list. A group with is_exclude "N" includes, requiring all its conditions plus fix_query; any
     * other value, null included, makes the group exclude. The result holds $or over including
     * groups and $and over excluding groups in one object, so a document must satisfy both parts;
     * with no groups the query is empty.
     */
    public BasicDBObject transCondition(JSONArray array,BasicDBObject fix_query,String collection_name){
        BasicDBList list_and = new BasicDBList();
        BasicDBList list_or = new BasicDBList();

        for (int i=0;i< array.size();i++){
            JSONObject condition = array.getJSONObject(i);
            String is_exclude = condition.getString("is_exclude");
            JSONArray condition_array = condition.getJSONArray("condition");
            BasicDBList values = new BasicDBList();
            for (int j=0;j<condition_array.size();j++){
                String key = condition_array.getJSONObject(j).getString("screen_key");
                String screen_value = condition_array.getJSONObject(j).getString("screen_value");
                BasicDBObject con = new BasicDBObject();
                // Each clause is built in its positive form, then turned into $nin, $nor or $not
                // for an excluding group, so every clause of an excluding group negates the clause
                // an including group would get.
                if (!screen_value.equals("") && !key.endsWith("date") && !key.endsWith("time")){
                    if (screen_value.startsWith("|") || screen_value.startsWith(",") || screen_value.startsWith("，")) {
                        screen_value = screen_value.substring(1);
                    }
                    if (screen_value.endsWith("|") || screen_value.endsWith(",") || screen_value.endsWith("，")) {
                        screen_value = screen_value.substring(0, screen_value.length() - 1);
                    }
                    screen_value = screen_value.replaceAll(",", "|").replaceAll("，", "|").replaceAll("\n","|").replaceAll(" ", "|");
                    screen_value = El2Str1(screen_value);
                    Pattern pattern = Pattern.compile("^.*" + screen_value + ".*$", Pattern.CASE_INSENSITIVE);
                    // user_name is resolved to user ids through def_user with the same
                    // case-insensitive contains pattern.
                    if ("user_name".equals(key)) {
                        BasicDBList list_u = new BasicDBList();
                        BasicDBObject dbObject = new BasicDBObject();
                        dbObject.put(key, pattern);
                        DBCursor cursor_u = mongoTemplate.getCollection("def_user").find(dbObject);
                        while (cursor_u.hasNext()) {
                            list_u.add(cursor_u.next().get("user_id").toString());
                        }
                        if ("N".equals(is_exclude)) {
                            con = new BasicDBObject("user_id", new BasicDBObject("$in", list_u));
                        }else {
                            con = new BasicDBObject("user_id", new BasicDBObject("$nin", list_u));
                        }
                    }else if ("order_no".equals(key) && collection_name.equals("def_vip")) {
                        BasicDBObject query_order = new BasicDBObject();
                        query_order.put("order_no", new BasicDBObject("$regex", screen_value));
                        query_order.put("order_vip", new BasicDBObject("$ne", null));
                        DBCursor cursor = mongoTemplate.getCollection("def_order").find(query_order);
                        BasicDBList dbList = new BasicDBList();
                        while (cursor.hasNext()) {
                            DBObject object = cursor.next();
                            String vip_id = JSONObject.parseObject(object.get("order_vip").toString()).getString("vip_id");
                            dbList.add(vip_id);
                        }
                        if ("N".equals(is_exclude)) {
                            con = new BasicDBObject("vip_id", new BasicDBObject("$in", dbList));
                        }else {
                            con = new BasicDBObject("vip_id", new BasicDBObject("$nin", dbList));
                        }
                    }else if ("product_name".equals(key) && collection_name.equals("def_vip")) {
                        BasicDBObject query_order = new BasicDBObject();
                        query_order.put("productList.product_name", pattern);
                        query_order.put("order_vip", new BasicDBObject("$ne", null));
                        DBCursor cursor = mongoTemplate.getCollection("def_order").find(query_order);
                        BasicDBList dbList = new BasicDBList();
                        while (cursor.hasNext()) {
                            DBObject object = cursor.next();
                            String vip_id = JSONObject.parseObject(object.get("order_vip").toString()).getString("vip_id");
                            dbList.add(vip_id);
                        }
                        if ("N".equals(is_exclude)) {
                            con = new BasicDBObject("vip_id", new BasicDBObject("$in", dbList));
                        }else {
                            con = new BasicDBObject("vip_id", new BasicDBObject("$nin", dbList));
                        }
                    }else {
                        if ("N".equals(is_exclude)){
                            con = new BasicDBObject(key,pattern);
                        }else {
                            // $nor over a single clause negates it, so documents lacking the field
                            // also pass.
                            BasicDBList dbList = new BasicDBList();
                            dbList.add(new BasicDBObject(key,pattern));
                            con = new BasicDBObject("$nor",dbList);
                        }
                    }
                }

                // A range gives up to two clauses. The start clause is added at once and con is
                // reset, so it is not added a second time below; the end clause is left to the
                // check after this block.
                if (key.endsWith("date") || key.endsWith("time")) {
                    JSONObject date = JSONObject.parseObject(screen_value);
                    String start = date.get("start").toString();
                    String end = date.get("end").toString();
                    if (!start.equals("") && start != null) {
                        if ("N".equals(is_exclude)) {
                            con = new BasicDBObject(key,new BasicDBObject("$gte",start));
                        }else {
                            con = new BasicDBObject(key,new BasicDBObject("$not",new BasicDBObject("$gte",start)));
                        }
                        values.add(con);
                        con = new BasicDBObject();
                    }
                    if (!end.equals("") &&end != null) {
                        if ("N".equals(is_exclude)) {
                            con = new BasicDBObject(key,new BasicDBObject("$lt",end));
                        }else {
                            con = new BasicDBObject(key,new BasicDBObject("$not",new BasicDBObject("$lt",end)));
                        }
                    }
                }
                if (!con.isEmpty()){
                    values.add(con);
                }
            }
            // An including group becomes $and of its clauses and fix_query. An excluding group
            // becomes $or of the negated clauses and a $nor of fix_query, which by De Morgan's law
            // equals NOT(all clauses and fix_query): for clauses A and B it passes every document
            // except those matching A, B and fix_query. An excluding group with no conditions
            // removes every document matching fix_query.
            if ("N".equals(is_exclude)){
                values.add(fix_query);
                list_or.add(new BasicDBObject("$and",values));
            }else {
                BasicDBList dbList = new BasicDBList();
                dbList.add(fix_query);
                values.add(new BasicDBObject("$nor",dbList));
                list_and.add(new BasicDBObject("$or",values));
            }
        }

        // Example: including group G1 and excluding group G2 give {$or:[G1], $and:[{$or:[negations
        // of G2]}]}, which selects documents in G1 and not in G2.
        BasicDBObject query = new BasicDBObject();

        if (list_or.size() > 0) {
            query.put("$or", list_or);
        }

        if (list_and.size() > 0) {
            query.put("$and", list_and);
        }

        return query;
    }

    public JSONObject queryByPage(int page_size,int page_num,BasicDBObject query,BasicDBObject sort,String
            collection_name){
        // page_num is zero-based, since skip is page_num*page_size; page_size 10 and page_num 2
        // return matches 21 to 30 in sort order.
        DBCursor cursor = mongoTemplate.getCollection(collection_name).find(query).sort(sort).skip(page_num * page_size).limit(page_size);
        // DBCursor.count ignores skip and limit, so count is the total number of matches rather
        // than the size of this page.
        int count = cursor.count();
        int pages = 0;
        // Rounds up: 25 matches with page_size 10 give 3 pages. A page_size of 0 makes this modulo
        // throw ArithmeticException.
        if(count % page_size == 0) {
            pages = count / page_size;
        }else {
            pages = count / page_size +1;
        }
        JSONArray array = new JSONArray();
        while (cursor.hasNext()){
            DBObject object = cursor.next();
            // _id is replaced by an id field holding its string form, so callers get a plain
            // string.
            String id = object.get("_id").toString();
            object.removeField("_id");
            object.put("id",id);
            array.add(object);
        }
        JSONObject jsonObject = new JSONObject();
        // All four numbers are returned as strings next to the list.
        jsonObject.put("page_num",page_num+"");
        jsonObject.put("page_size",page_size+"");
        jsonObject.put("pages",pages+"");
        jsonObject.put("count",count+"");
        jsonObject.put("list",array);

        return jsonObject;
    }

}
