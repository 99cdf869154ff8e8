/*
 * Takes records pushed in from an outside system and mirrors them into MongoDB and into the
 * platform's data, product, order and team services. Users, stores, materials, products and orders
 * are each matched to an existing document by a key (phone then user_id, store_id with corp_code,
 * material_offline_id, product_offline_id with user_id, order_no), and that lookup decides between
 * an update and a create. Users and stores are written straight into their collections. Materials,
 * products and orders are forwarded to the remote services, and a changed or new paid order also
 * triggers a background message. Two sync methods walk the active rows of synchronization
 * collections and copy a corporation's products or material groups into a team, optionally on to
 * its child teams, and a batch method files team join requests for a corporation's active users.
 */
package kr.soltadex.weitaokr.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.util.List;
import java.util.Map;

import kr.soltadex.business.common.feignclient.DataService;
import kr.soltadex.business.common.feignclient.ProductService;
import kr.soltadex.business.common.feignclient.TeamService;
import kr.soltadex.business.entity.User;
import kr.soltadex.business.entity.data.MaterialGroup;
import kr.soltadex.business.entity.data.Product;
import kr.soltadex.business.entity.data.TeamMaterialGroup;
import kr.soltadex.common.util.NumberUtil;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import kr.soltadex.weitaokr.service.OpenService;
import kr.soltadex.weitaokr.service.OrderService;
import kr.soltadex.weitaokr.service.common.SendMessage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

/**
 * Spring service bean. Beyond the injected collaborators and the static logger it holds no state,
 * so each call works only from its request and the stores it reads.
 */
@Service
public class OpenServiceImpl implements OpenService {
    private static final Logger log = LogManager.getLogger(OpenServiceImpl.class);
    @Autowired
    MongoTemplate mongoTemplate;
    @Autowired
    OrderService orderService;
    @Autowired
    ProductService productService;
    @Autowired
    DataService dataService;

    @Autowired
    TeamService teamService;

    /**
     * Used only by createOrder, to send background messages when an order is paid or its pay
     * status changes.
     */
    @Autowired
    SendMessage send_message;
    /**
     * Upserts a user into def_user, matching first on phone and then on user_id. For corporation
     * C10055 it also files a join request to a fixed team and accepts all pending requests.
     * Returns SUCCESS with code 0 on every path, including the skip for another corporation's
     * phone.
     */
    @Override
    public DataResponse createUser(DataRequest dataRequest) {
        DBCollection collection = mongoTemplate.getCollection("def_user");
        JSONObject data = dataRequest.getData();
        data.remove("topic");

        String user_id = data.getString("user_id");
        String user_name = data.getString("user_name");
        String phone = data.getString("phone");
        String corp_code = data.getString("corp_code");

        BasicDBObject query = new BasicDBObject();
        query.put("phone", phone);
        // Phone is tried before user_id, so a record whose phone already exists is merged into
        // that document even if its user_id differs.
        DBObject object = collection.findOne(query);

        DataRequest dataRequest1 = new DataRequest();
        if (null != object) {
            //查询phone 和corp_code 的id对应不上
            if (StringUtils.isNotNull(object.get("corp_code"))
                    && !object.get("corp_code").toString().equals(corp_code)) {
                // Nothing is written here, yet the status is SUCCESS with code 0, so the caller
                // sees the record as handled rather than failed.
                return new DataResponse().setStatus(Status.SUCCESS)
                        .setCode("0").setMsg("其他企业有该员工，暂不同步");
            }
            BasicDBObject update = new BasicDBObject();
            data.put("modified_date", TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));
            update.put("$set", data);
            // $set writes every incoming field onto every document with this phone. Fields absent
            // from the request keep their stored values.
            collection.updateMulti(query, update);

            // The same join sequence runs after a fresh insert below, but not when the user is
            // found only by user_id.
            if("C10055".equals(corp_code)){
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("user_id",user_id);
                jsonObject.put("team_id","5c32fc89a403bb3463279dfa");
                jsonObject.put("type","join_team");
                jsonObject.put("is_notice","N");
                jsonObject.put("explain",user_name+"申请入团");
                dataRequest1.setData(jsonObject);
                // Join request for the fixed team with notices turned off. The accept call below
                // is made only when this returns status SUCCESS.
                DataResponse dataResponse = teamService.getData("/team/membersApply", dataRequest1);
                if ("SUCCESS".equals(dataResponse.getStatus().toString())) {
                    jsonObject = new JSONObject();
                    jsonObject.put("user_id","000000000000000000");
                    jsonObject.put("is_all","Y");
                    jsonObject.put("apply","Y");
                    jsonObject.put("ids",new JSONArray());
                    dataRequest1.setData(jsonObject);

                    // The accept response is not inspected, and the method reports success either
                    // way.
                    dataResponse = teamService.getData("/team/acceptMemberAllApply",dataRequest1);

                }
            };
        } else {
            // Reached only when no document has the phone. The user_id match then decides between
            // an update and an insert.
            query = new BasicDBObject();
            query.put("user_id", user_id);
            object = collection.findOne(query);
            if (null != object) {
                BasicDBObject update = new BasicDBObject();
                data.put("modified_date", TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));
                update.put("$set", data);
                // An update on this path triggers no team join, unlike the phone path and the
                // insert path.
                collection.updateMulti(query, update);
            } else {
                data.put("modified_date", TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));
                data.put("created_date", TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));
                // Both dates come from separate calls to the current time, so they can differ by
                // the instant between the two calls.
                mongoTemplate.save(data, "def_user");

                if("C10055".equals(corp_code)){
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("user_id",user_id);
                    jsonObject.put("team_id","5c32fc89a403bb3463279dfa");
                    jsonObject.put("type","join_team");
                    jsonObject.put("is_notice","N");
                    jsonObject.put("explain",user_name+"申请入团");
                    dataRequest1.setData(jsonObject);
                    DataResponse dataResponse = teamService.getData("/team/membersApply", dataRequest1);
                    if ("SUCCESS".equals(dataResponse.getStatus().toString())) {
                        jsonObject = new JSONObject();
                        jsonObject.put("user_id","000000000000000000");
                        jsonObject.put("is_all","Y");
                        jsonObject.put("apply","Y");
                        jsonObject.put("ids",new JSONArray());
                        dataRequest1.setData(jsonObject);

                        dataResponse = teamService.getData("/team/acceptMemberAllApply",dataRequest1);

                    }
                };
            }
        }

        return new DataResponse().setStatus(Status.SUCCESS)
                .setCode("0").setMsg("处理成功");
    }

    /**
     * Upserts a store into def_store keyed on the pair store_id and corp_code, stamping
     * modified_date on every write and created_date on inserts.
     */
    @Override
    public DataResponse createStore(DataRequest dataRequest) {
        DBCollection collection = mongoTemplate.getCollection("def_store");
        JSONObject data = dataRequest.getData();
        data.remove("topic");

        String store_id = data.getString("store_id");
        String corp_code = data.getString("corp_code");

        BasicDBObject query = new BasicDBObject();
        query.put("store_id", store_id);
        query.put("corp_code", corp_code);

        DBObject object = collection.findOne(query);
        if (null != object) {
            BasicDBObject update = new BasicDBObject();
            data.put("modified_date", TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));
            update.put("$set", data);
            // The update has no multi flag, so only the first matching document receives the $set.
            collection.update(query, update);
        } else {
            data.put("modified_date", TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));
            data.put("created_date", TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));
            mongoTemplate.save(data, "def_store");
        }

        return new DataResponse().setStatus(Status.SUCCESS)
                .setCode("0").setMsg("处理成功");
    }

    /**
     * Turns a pushed material into a platform material. It resolves or creates the material group
     * it belongs to and reshapes each image entry. Then it calls the data service's create or
     * modify endpoint, depending on whether material_offline_id is already in def_material.
     */
    @Override
    public DataResponse createMaterial(DataRequest dataRequest) {
        DBCollection collection = mongoTemplate.getCollection("def_material");
        DBCollection collection_group = mongoTemplate.getCollection("def_material_group");
        JSONObject data = dataRequest.getData();
        data.remove("topic");

        String material_offline_id = data.getString("material_id");
        if (StringUtils.isNull(material_offline_id)) {
            // A missing material_id fails with code -1 before any lookup or write.
            return new DataResponse().setStatus(Status.FAILED).setCode("-1");
        }

        JSONArray material_image_url = data.getJSONArray("material_image_url");

        if(material_image_url.size() == 0){
            // An empty image list returns success with code 0 and nothing is saved or forwarded.
            return new DataResponse().setStatus(Status.SUCCESS).setCode("0");
        }
        String material_group_name = data.getString("material_group_name");
        String userId = data.getString("user_id");
        boolean flag = false;

        // 角色为R4000的用户使用企业素材组
        Query query_ = new Query();
        query_.addCriteria(Criteria.where("user_id").is(userId));
        // The user document decides which group scope is used. An unknown user_id fails with a
        // message instead of a code.
        User user = mongoTemplate.findOne(query_, User.class);
        if (null == user) {
            return new DataResponse().setStatus(Status.FAILED).setMsg("用户不存在");
        }
        if (StringUtils.isNotNull(user.getRole_type()) && "R4000".equals(user.getRole_type())) {
            flag = true;
        }

        String material_group_id = "";
        DBObject object_ = null;

        // Users with role R4000 look up an active group by name under corporation C10055. Everyone
        // else looks one up by name among their own groups.
        if (flag) {
            BasicDBObject basicDBObject = new BasicDBObject();
            basicDBObject.put("corp_code", "C10055");
            basicDBObject.put("is_active", "Y");
            basicDBObject.put("material_group_name", material_group_name);
            object_ = collection_group.findOne(basicDBObject);
        } else {
            BasicDBObject basicDBObject = new BasicDBObject();
            basicDBObject.put("user_id", userId);
            basicDBObject.put("is_active", "Y");
            basicDBObject.put("material_group_name", material_group_name);
            object_ = collection_group.findOne(basicDBObject);
        }
        if (null == object_) {
            MaterialGroup materialGroup = new MaterialGroup();
            // The corporation code is set only for R4000 users, so a group created for anyone else
            // belongs to the user alone.
            if (flag) materialGroup.setCorp_code("C10055");
            materialGroup.setIs_active("Y");
            materialGroup.setMaterial_group_name(material_group_name);
            materialGroup.setCreator_id(userId);
            materialGroup.setUser_id(userId);
            materialGroup.setModifier_id(userId);
            materialGroup.setLevel(1);
            materialGroup.setCreated_date(TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));
            materialGroup.setModified_date(TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));
            // A random number below 100, kept to no decimals and parsed, is taken modulo 6, so the
            // colour index falls from 0 to 5. For example, 47.3 becomes 47 and then 5.
            materialGroup.setCover_color(Integer.parseInt(NumberUtil.keepPrecision(Math.random() * 100, 0)) % 6);

            mongoTemplate.save(materialGroup);
            // The id is read after save, which assigns it to the new group object.
            material_group_id = materialGroup.get_id().toString();
        } else {
            material_group_id = object_.get("_id").toString();
        }

        JSONArray jsonArray = new JSONArray();
        // Only when the corporation group already existed does an R4000 user also get a personal
        // group of the same name. If the corporation group was just created, object_ is still null
        // and this block is skipped.
        if (flag && object_ != null) {
            String material_group_ids = "";
            BasicDBObject basicDBObject = new BasicDBObject();
            basicDBObject.put("user_id", userId);
            basicDBObject.put("is_active", "Y");
            basicDBObject.put("material_group_name", material_group_name);
            object_ = collection_group.findOne(basicDBObject);
            if (null == object_) {
                MaterialGroup materialGroup = new MaterialGroup();
                materialGroup.setIs_active("Y");
                materialGroup.setMaterial_group_name(material_group_name);
                materialGroup.setCreator_id(userId);
                materialGroup.setUser_id(userId);
                materialGroup.setModifier_id(userId);
                materialGroup.setLevel(1);
                materialGroup.setCover_color(Integer.parseInt(NumberUtil.keepPrecision(Math.random() * 100, 0)) % 6);
                materialGroup.setCreated_date(TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));
                materialGroup.setModified_date(TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));

                mongoTemplate.save(materialGroup);
                material_group_ids = materialGroup.get_id().toString();
            } else {
                material_group_ids = object_.get("_id").toString();
            }
            JSONObject object_material = new JSONObject();
            object_material.put("material_group_id", material_group_ids);
            object_material.put("material_group_name", material_group_name);
            // The personal group goes in first, so for R4000 users the array holds the personal
            // group and then the corporation group.
            jsonArray.add(object_material);
        }
        JSONObject object_material = new JSONObject();
        object_material.put("material_group_id", material_group_id);
        object_material.put("material_group_name", material_group_name);
        // Every material is linked to at least the group resolved above.
        jsonArray.add(object_material);

        String material_product_url = data.getString("material_product_url");
        JSONArray array_ = new JSONArray();
        // Each image entry becomes an object with the shared product url and its own image url.
        // Price, name with sku and brand are copied only when present.
        for (int i = 0; i < material_image_url.size(); i++) {
            JSONObject image_object_ = material_image_url.getJSONObject(i);
            JSONObject object = new JSONObject();
            log.info("---image_object_-----"+image_object_);
            object.put("url", material_product_url);
            object.put("image_url", image_object_.getString("image_url"));

            if (StringUtils.isNotNull(image_object_.getString("product_price"))) {
                object.put("product_price", image_object_.getString("product_price"));
            }
            if (StringUtils.isNotNull(image_object_.getString("skuno"))) {
                // The sku is appended after two spaces, for example a name Shirt with skuno A1
                // becomes "Shirt  A1". A missing product_name gives the text null before the sku.
                String product = image_object_.getString("product_name")+"  "+image_object_.getString("skuno");
                log.info(product);
                object.put("product_name",product);
            }
            if (StringUtils.isNotNull(image_object_.getString("skuno"))) {
                object.put("sku_no", image_object_.getString("skuno"));
            }
            if (StringUtils.isNotNull(image_object_.getString("brand_name"))) {
                object.put("brand_name", image_object_.getString("brand_name"));
            }
            array_.add(object);
        }

        // Exactly two or three images mark the material as cut. Other counts leave is_cut as it
        // came in.
        if (array_.size() == 2 || array_.size() == 3) {
            data.put("is_cut", "Y");
        }
        data.put("is_corp", "Y");
        data.put("material_theme", "1");
        data.put("material_type", "2");
        data.put("image_url", array_);
        // material_group_id is overwritten with the array of group references built above.
        data.put("material_group_id", jsonArray);
        data.put("material_name", data.getString("material_title"));
        data.put("type", "synchronous");

        BasicDBObject query1 = new BasicDBObject();
        query1.put("material_offline_id", material_offline_id);
        // The offline id decides the call: no match creates a new material, a match sends the
        // stored material_id as both material_id and id to the modify endpoint.
        DBObject object = collection.findOne(query1);
        data.put("material_offline_id", material_offline_id);
        dataRequest.setData(data);
        log.debug("--data-2---"+data);
        if (null == object) {
            return dataService.getData("/material/create", dataRequest);
        } else {
            data.put("material_id", object.get("material_id"));
            data.put("id", object.get("material_id"));
            return dataService.getData("/material/mod", dataRequest);
        }
    }

    /**
     * Upserts a pushed product through the product service, matching on product_offline_id
     * together with user_id in def_product. On a match it switches to the modify endpoint with the
     * stored product id.
     */
    @Override
    public DataResponse createProduct(DataRequest dataRequest) {
        DBCollection collection = mongoTemplate.getCollection("def_product");
        JSONObject data = dataRequest.getData();
        data.remove("topic");
        data.put("is_corp", "Y");
        data.put("is_online_pay", "Y");
        // 产品离线Id取自product_id
        String product_offline_id = data.getString("product_id");

        // 规格放到产品名称后面
        String skuno = data.getString("skuno");
        // Either skuno or sku_no is accepted, with skuno taking precedence when both are set.
        if(StringUtils.isNull(skuno)){
            skuno = data.getString("sku_no");
        }
        if (StringUtils.isNotNull(skuno)) {
            String product_name = data.getString("product_name")+"  "+skuno;
            data.put("product_name",product_name);
        }
        // The name has already been rewritten by this point, but a missing offline id still
        // returns code -1 before anything is sent.
        if (StringUtils.isNull(product_offline_id)) {
            return new DataResponse().setStatus(Status.FAILED).setCode("-1");
        }

        BasicDBObject query = new BasicDBObject();
        query.put("product_offline_id", product_offline_id);
        // The same offline id under another user_id counts as a new product.
        query.put("user_id", data.getString("user_id"));
        DBObject object = collection.findOne(query);
        data.put("product_offline_id", product_offline_id);
        dataRequest.setData(data);
        if (null == object) {
            // The create response is returned as is, whatever its status.
            DataResponse dataResponse = productService.getData("/product/v2/create", dataRequest);
            if ("SUCCESS".equals(dataResponse.getStatus().toString())) {
            }
            return dataResponse;
        }
        // The incoming product_id held the offline id. It is replaced with the stored platform id,
        // which is also sent as id for the modify call.
        data.put("product_id", object.get("product_id"));
        data.put("id", object.get("product_id"));
        log.info("--product_id---"+object.get("product_id"));
        return productService.getData("/product/mod/v2", dataRequest);
    }

    /**
     * Syncs a pushed order through the order service, keyed on order_no in def_order. Line items
     * are first remapped to platform product ids. Existing orders are modified and send a message
     * only when their pay status changes. New orders are added and send a message when they arrive
     * paid with status 1.
     */
    @Override
    public DataResponse createOrder(DataRequest dataRequest) {
        DBCollection collection = mongoTemplate.getCollection("def_order");
        JSONObject data = dataRequest.getData();
        String team_id = data.getString("team_id");
        data.remove("topic");
        // Each line item's product_id arrives as an offline id. It is swapped for the platform
        // product_id found by offline id and user_id, and items with no match keep their original
        // value.
        if (data.containsKey("productList")) {
            JSONArray array = data.getJSONArray("productList");
            JSONArray productList = new JSONArray();
            for (int i = 0; i < array.size(); i++) {
                JSONObject object = array.getJSONObject(i);
                String product_offline_id = object.getString("product_id");
                BasicDBObject query = new BasicDBObject();
                query.put("product_offline_id", product_offline_id);
                query.put("user_id", data.getString("user_id"));
                DBObject object_product = mongoTemplate.getCollection("def_product").findOne(query);
                if (null != object_product) {
                    object.put("product_id", object_product.get("product_id"));
                }
                // A team_id on the order is copied onto every line item.
                if (StringUtils.isNotNull(team_id)) {
                    object.put("team_id", team_id);
                }
                productList.add(object);
            }
            data.put("productList", productList);
        }

        dataRequest.setData(data);
        String order_no = data.getString("order_no");
        // The product list is rewritten before this check, but a missing order_no still fails with
        // code -1 before any order call.
        if (StringUtils.isNull(order_no)) {
            return new DataResponse().setStatus(Status.FAILED).setCode("-1");
        }
        BasicDBObject query = new BasicDBObject();
        query.put("order_no", order_no);
        DBObject object = collection.findOne(query);
        if (null != object) {
            // The stored order must carry order_id and pay_status, and the request must carry
            // pay_info, for the comparison below.
            String order_id = object.get("order_id").toString();
            String order_pay_status = object.get("pay_status").toString();
            String pay_status = data.getJSONObject("pay_info").getString("pay_status");

            data.put("order_id", order_id);
            data.put("id", order_id);
            DataResponse dataResponse = orderService.modv2(dataRequest);

            // Messages go out only when the modify succeeded and the stored pay status differs
            // from the incoming one. Resending the same status sends nothing.
            if("SUCCESS".equals(dataResponse.getStatus().toString()) && !order_pay_status.equals(pay_status)){
                JSONObject content = new JSONObject();
                content.put("order_no",order_no);
                content.put("order_id",order_id);
                // A change to status 3 sends message type 1008 holding just the order number and
                // id.
                if ("3".equals(pay_status)) {
                    //发送消息公共方法
                    JSONObject param = new JSONObject();
                    param.put("type", "1008");
                    param.put("user_id", data.getString("user_id"));
                    param.put("message_content", content);
                    // A send failure is logged and swallowed, so the order response is still
                    // returned.
                    try {
                        send_message.sendBackground(param);
                    } catch (Exception e) {
                        log.error("send message error:"+e.getLocalizedMessage(),e);
                    }
                }
                // A change to status 1 sends message type 1001 with vip, amount and line item
                // details, the same content a new paid order sends.
                if ("1".equals(pay_status)) {
                    content = new JSONObject();
                    content.put("vip_id",data.getJSONObject("order_vip").getString("vip_id"));
                    content.put("vip_name",data.getJSONObject("order_vip").getString("vip_name"));
                    content.put("order_id",order_id);
                    content.put("order_no",order_no);
                    content.put("order_amount_pay",data.getString("order_amount_pay"));
                    content.put("product_short_info",data.getJSONArray("productList"));
                    //发送消息公共方法
                    JSONObject param = new JSONObject();
                    param.put("type", "1001");
                    param.put("user_id", data.getString("user_id"));
                    param.put("message_content", content);
                    try {
                        send_message.sendBackground(param);
                    } catch (Exception e) {
                        log.error("send message error:"+e.getLocalizedMessage(),e);
                    }
                }
            }

            return dataResponse;
        } else {
            // For a new order, pay_info and order_vip must be present, because the message content
            // is built before the add call.
            String pay_status = data.getJSONObject("pay_info").getString("pay_status");

            JSONObject content = new JSONObject();
            content.put("vip_id",data.getJSONObject("order_vip").getString("vip_id"));
            content.put("vip_name",data.getJSONObject("order_vip").getString("vip_name"));
            // No platform order id exists yet, so the order number stands in as order_id in the
            // message content.
            content.put("order_id",order_no);
            content.put("order_no",order_no);
            content.put("order_amount_pay",data.getString("order_amount_pay"));
            content.put("product_short_info",data.getJSONArray("productList"));

            DataResponse dataResponse = orderService.addv2(dataRequest);
            // Only a successful add of an order already in pay status 1 sends the type 1001
            // message.
            if("SUCCESS".equals(dataResponse.getStatus().toString()) && "1".equals(pay_status)){
                //发送消息公共方法
                JSONObject param = new JSONObject();
                param.put("type", "1001");
                param.put("user_id", data.getString("user_id"));
                param.put("message_content", content);
                try {
                    send_message.sendBackground(param);
                } catch (Exception e) {
                    log.error("send message error:"+e.getLocalizedMessage(),e);
                }


            }
            return dataResponse;
        }
    }

    //同步的产品
    @Override
    public DataResponse SysnchronProduct(DataRequest dataRequest) {
        // For each active row in def_product_synchronization, it publishes all active products of
        // that row's corporation to its team in batches of 1000. When the row asks for it, it then
        // pushes the team's products on to child teams. Each of corp_code, team_id, user_id and
        // is_team_child must be present on every row, since each is read with toString. The
        // incoming request is replaced and its content is not used.
        DBCollection collection = mongoTemplate.getCollection("def_product_synchronization");
        BasicDBObject basicDBObject = new BasicDBObject();
        basicDBObject.put("is_active", "Y"); //同步Y的
        DBCursor dbObjects = collection.find(basicDBObject);
        try {
        while (dbObjects.hasNext()) {
            DBObject object = dbObjects.next();
            Map map = object.toMap();
            String corp_code = map.get("corp_code").toString();
            String team_id = map.get("team_id").toString();
            String user_id = map.get("user_id").toString();
            String is_team_child = map.get("is_team_child").toString();
            Query query = new Query();
            query.addCriteria(Criteria.where("corp_code").is(corp_code));
            query.addCriteria(Criteria.where("is_active").is("Y")); //产品Y的
            // All active products of the corporation are loaded into memory at once, before
            // batching.
            List<Product> productList = mongoTemplate.find(query, Product.class);
            int total_results = productList.size();
            JSONArray array = new JSONArray();
            // The loop runs total/1000+1 times. For example, 2500 products give passes 0, 1 and 2
            // with slices 0–1000, 1000–2000 and 2000–2500. An empty list still makes one pass with
            // an empty slice.
            for (int k = 0; k < total_results / 1000 + 1; k++) {
                List<Product> product = null;
                if ((k + 1) * 1000 <= total_results) {
                    product = productList.subList(k * 1000, (k + 1) * 1000);
                } else {
                    product = productList.subList(k * 1000, total_results);
                }
                //同步产品
                array = JSONArray.parseArray(JSON.toJSONString(product));
                JSONObject object2 = new JSONObject();
                object2.put("user_id", user_id);
                object2.put("product_ids", array);
                object2.put("team_id", team_id);
                object2.put("from_team_id", "");
                dataRequest = new DataRequest();
                dataRequest.setData(object2);

                // The publish response is ignored, so a failed batch does not stop later batches
                // or rows.
                productService.getData("/teamProduct/publishV2", dataRequest);
                try {
                    // A 50 ms pause separates batch calls. An interrupt is printed and the loop
                    // goes on.
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
            //判断需不需要同步给下属分团
            if ("Y".equals(is_team_child)) {
                JSONObject object1 = new JSONObject();
                object1.put("user_id", user_id);
                object1.put("parent_team_id", team_id);
                object1.put("is_batch_set", "Y");
                object1.put("is_notice", "N");//不需要发通知
                // This reuses the request object of the last batch, with its data replaced by the
                // child publish parameters.
                dataRequest.setData(object1);
                teamService.getData("/teamProduct/batchPublishTeamProduct", dataRequest);
            }
        }
        return new DataResponse().setStatus(Status.SUCCESS);
        } finally {
            // The cursor is closed in finally, so it is released even if a row or remote call
            // throws.
            dbObjects.close();
        }
    }

    //同步的素材
    @Override
    public DataResponse SysnchronMaterial(DataRequest dataRequest) {
        // For each active row in def_material_synchronization, it copies the corporation's active
        // material groups into team material groups of the same name. It adds each group's
        // materials with $addToSet, then sets material_count to how many were copied in this run.
        // When the row asks for it, it then asks the data service to spread the team's materials
        // to child teams.
        DBCollection collection = mongoTemplate.getCollection("def_material_synchronization");
        DBCollection collection_material = mongoTemplate.getCollection("def_material");
        DBCollection collection_team_material_group = mongoTemplate.getCollection("def_team_material_group");

        BasicDBObject basicDBObject = new BasicDBObject();
        basicDBObject.put("is_active", "Y"); //同步Y的
        DBCursor dbObjects = collection.find(basicDBObject);
        // One timestamp is taken per run, so every team group created in this run shares the same
        // create and modify time.
        String time = TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);
        try {
        while (dbObjects.hasNext()) {
            DBObject object = dbObjects.next();
            Map map = object.toMap();
            String corp_code = map.get("corp_code").toString();
            String team_id = map.get("team_id").toString();
            String user_id = map.get("user_id").toString();
            String is_team_child = map.get("is_team_child").toString();
            Query query = new Query();
            query.addCriteria(Criteria.where("corp_code").is(corp_code));
            query.addCriteria(Criteria.where("is_active").is("Y")); //素材Y的
            List<MaterialGroup> materialGroupsList = mongoTemplate.find(query, MaterialGroup.class);

            //循环素材组
            for (int i = 0; i < materialGroupsList.size(); i++) {
                // k counts only the materials actually copied for this group, after card-type
                // filtering.
                int k = 0;
                MaterialGroup materialGroup = materialGroupsList.get(i);
                String team_group_name = materialGroup.getMaterial_group_name();    //名字
                // The group id is read from the JSON text that the group's toString produces,
                // under the key id.
                String team_group_id = JSONObject.parseObject(materialGroup.toString()).getString("id");    //组id
                int level = materialGroup.getLevel();   //等级

                BasicDBObject basicDBObject1 = new BasicDBObject();
                // Matches materials whose material_group_id array contains an entry with this
                // group id. The projection keeps only the fields copied below.
                basicDBObject1.put("material_group_id.material_group_id", team_group_id);
                basicDBObject1.put("is_active", "Y"); //同步Y的
                BasicDBObject project = new BasicDBObject();
                project.put("material_id", 1);
                project.put("material_name", 1);
                project.put("user_id", 1);
                project.put("created_date", 1);
                project.put("material_type", 1);
                project.put("can_app_show", 1);
                List<DBObject> dbObjectList = collection_material.find(basicDBObject1,project).toArray();

                JSONArray array = new JSONArray();

                //查询组是否存在，不存在则新建
                Query query11 = new Query();
                query11.addCriteria(Criteria.where("name").is(team_group_name));
                query11.addCriteria(Criteria.where("team_id").is(team_id));
                // A team group is matched by name and team only, so two corporation groups with
                // the same name feed one team group.
                TeamMaterialGroup teamMaterialGroup = mongoTemplate.findOne(query11, TeamMaterialGroup.class);
                if(null==teamMaterialGroup) {
                    teamMaterialGroup = new TeamMaterialGroup();
                    teamMaterialGroup.setCreate_id(user_id);
                    teamMaterialGroup.setIs_active("Y");
                    teamMaterialGroup.setLevel(String.valueOf(level));
                    teamMaterialGroup.setModifier_id(user_id);
                    teamMaterialGroup.setCreate_time(time);
                    // This count is provisional, since the $set after the loop overwrites it with
                    // k.
                    teamMaterialGroup.setMaterial_count(dbObjectList.size());
                    teamMaterialGroup.setMaterials(array);
                    teamMaterialGroup.setModified_time(time);
                    teamMaterialGroup.setName(team_group_name);
                    teamMaterialGroup.setTeam_id(team_id);
                    teamMaterialGroup.set_id(new ObjectId());
                    mongoTemplate.save(teamMaterialGroup);
                }

                for (int j = 0; j < dbObjectList.size(); j++) {
                    //循环对组塞数据--复制(同步指定的组，复制到def_team-material_group)
                    DBObject dbObject = dbObjectList.get(j);
                    String def_material_id = dbObject.get("material_id").toString();
                    String created_time = dbObject.get("created_date").toString();
                    String def_user_id = dbObject.get("user_id").toString();
                    String material_name = dbObject.get("material_name").toString();
                    String material_type = StringUtils.checkString(String.valueOf(dbObject.get("material_type")));
                    //卡片类型的素材只复制可见的
                    if("6".equals(material_type)){
                        // A card-type material, type 6, is skipped unless can_app_show is exactly
                        // Y. A missing value becomes the text null and is skipped.
                        String can_app_show = String.valueOf(dbObject.get("can_app_show"));
                        if(!"Y".equals(can_app_show)){
                            continue;
                        }
                    }

                    //为了统计复制过来每组有几个素材
                    k++;
                    // Every fetched material must carry material_id, created_date, user_id and
                    // material_name, since each is read with toString.
                    JSONObject object1 = new JSONObject();
                    object1.put("created_time", created_time);
                    object1.put("from_team_id", "");
                    object1.put("def_material_id", def_material_id);
                    object1.put("def_user_id", def_user_id);
                    object1.put("material_name", material_name);
                    object1.put("material_type", material_type);

                    BasicDBObject object2 = new BasicDBObject();
                    object2.put("materials", object1);
                    BasicDBObject basicDBObject2 = new BasicDBObject();
                    // $addToSet skips an entry only when an identical object is already in
                    // materials. A material whose name or type changed is added again as a new
                    // entry.
                    basicDBObject2.put("$addToSet", object2);
                    BasicDBObject query_ = new BasicDBObject();
                    query_.put("team_id", team_id);
                    query_.put("name", team_group_name);
                    // There is no upsert here, so this relies on the team group existing. When it
                    // was missing, it was created above.
                    collection_team_material_group.update(query_, basicDBObject2);
                }
                BasicDBObject query_ = new BasicDBObject();
                query_.put("team_id", team_id);
                query_.put("name", team_group_name);
                BasicDBObject basicDBObject2 = new BasicDBObject();//inc为增加，$set为覆盖
                // The count is overwritten with this run's copied total, not with the size of the
                // materials array.
                basicDBObject2.put("$set", new BasicDBObject("material_count", k));
                collection_team_material_group.update(query_, basicDBObject2);
            }

            //判断需不需要同步给下属分团
            if ("Y".equals(is_team_child)) {
                JSONObject object1 = new JSONObject();
                object1.put("user_id", user_id);
                object1.put("parent_team_id", team_id);
                // The incoming request object is reused to carry the child-team parameters. Its
                // response is ignored.
                dataRequest.setData(object1);
                dataService.getData("/teamMaterial/batchSetTeamMaterial", dataRequest);
            }
        }
        return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setMsg("同步成功");
        } finally {
            dbObjects.close();
        }
    }



    //企业用户批量申请入团
    @Override
    public DataResponse batchApplyTeam(DataRequest dataRequest) {
        // Files a join request to one fixed team for every active user of the given corporation,
        // with notices off. The responses are ignored and SUCCESS is always returned. A
        // corporation with no active users sends nothing.
        JSONObject data = dataRequest.getData();
        String corp_code = data.getString("corp_code");
        Query query = new Query(Criteria.where("corp_code").is(corp_code).and("is_active").is("Y"));
        List<User> users = mongoTemplate.find(query, User.class);
        String team_id = "";
        for(User user : users){
            JSONObject object = new JSONObject();
            team_id = "5c32fc89a403bb3463279dfa";
            object.put("team_id",team_id);
            object.put("user_id",user.getUser_id());
            object.put("type","join_team");
            object.put("is_notice","N");
            object.put("explain",user.getUser_name()+"申请入团");
            DataRequest request = new DataRequest();
            request.setData(object);
            // Each user gets a fresh request, so one failed application does not affect the
            // others.
            teamService.getData("/team/membersApply", request);
        }
        return new DataResponse().setStatus(Status.SUCCESS);
    }
}
