package kr.soltadex.weitaokr.service.impl;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import java.util.ArrayList;
import java.util.List;
import kr.soltadex.business.common.agent.TeamAgent;
import kr.soltadex.business.entity.data.Product;
import kr.soltadex.business.entity.product.ProductStock;
import kr.soltadex.business.entity.product.Sku;
import kr.soltadex.common.util.AliCDNUrlAuth;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import kr.soltadex.weitaokr.service.OrderService;
import kr.soltadex.weitaokr.service.common.MongodbUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

@Service
public class OrderServiceImpl implements OrderService {

    private static final Logger log = LogManager.getLogger(OrderServiceImpl.class);


    @Autowired
    MongoTemplate mongoTemplate;

    @Autowired
    TeamAgent teamAgent;
    @Autowired
    MongodbUtils mongodbUtils;

   @Autowired
   AliCDNUrlAuth aliCDNUrlAuth;

    @Override
    public DataResponse adjustStock(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        String order_no = data.getString("order_no");
        String type = data.getString("type");
        String pay_status = data.getString("pay_status");
        if (StringUtils.isNull(pay_status)){
            JSONObject object  = new JSONObject();
            object.putAll(data);
            object.put("time", TimeUtils.getTime(System.currentTimeMillis()));
            mongoTemplate.save(object, "log_stock_error");
        }
        String is_online_pay = data.getString("is_online_pay");
        String trade_type = data.getString("trade_type");
        if (StringUtils.isNull(trade_type)){
            if ("Y".equals(is_online_pay)){
                trade_type  = "online";
            }else if ("N".equals(is_online_pay)){
                trade_type = "offline";
            }else {
                trade_type  = "online";
            }
        }
        String time = TimeUtils.getTime(System.currentTimeMillis());
        JSONArray array = data.getJSONArray("productList");
        if ("mod".equals(type)){
            mongoTemplate.remove(Query.query(Criteria.where("order_no").is(order_no)), ProductStock.class);
        }
        if ("del".equals(type)){
            mongoTemplate.updateMulti(Query.query(Criteria.where("order_no").is(order_no)), Update.update("is_active", "N"), ProductStock.class);
        }
        for (int i = 0; i < array.size(); i++) {
            JSONObject object = array.getJSONObject(i);
            String corp_code = object.getString("corp_code");
            String is_group = object.getString("is_group");
            int product_num = object.getIntValue("product_num");
            if (!"Y".equals(is_group)){
                String team_id = object.getString("team_id");
                String team_relation_id = "";
                String product_id = object.getString("product_id");
                String sku_id = object.getString("sku_id");
                if ("add".equals(type) || "mod".equals(type)){
                    ProductStock stock = new ProductStock();
                    stock.setOrder_no(order_no);
                    stock.setPay_status(pay_status);
                    stock.setIs_online_pay("Y");
                    stock.setTrade_type(trade_type);
                    stock.setIs_active("Y");
                    stock.setTeam_relation_id(team_relation_id);
                    stock.setCreated_date(time);
                    if (StringUtils.isNotNull(corp_code)){
                        stock.setCorp_code(corp_code);
                    }
                    stock.setCreator_id(user_id);
                    stock.setModified_date(time);
                    stock.setModifier_id(user_id);
                    stock.setProduct_id(product_id);
                    if (StringUtils.isNotNull(sku_id)){
                        stock.setSku_id(sku_id);
                    }
                    stock.setStock_num(-1 * product_num);
                    stock.setType("order");
                    mongoTemplate.save(stock);
                }
            } else if ("Y".equals(is_group)){
                JSONArray select_group_info = object.getJSONArray("select_group_info");
                for (int j = 0; j < select_group_info.size(); j++) {
                    JSONObject jsonObject = select_group_info.getJSONObject(j);
                    String team_id = object.getString("team_id");
                    String team_relation_id = "";
                    String product_id = jsonObject.getString("product_id");
                    String sku_id = jsonObject.getJSONObject("select_sku").getString("sku_id");
                    Integer sku_num = jsonObject.getJSONObject("select_sku").getInteger("num");
                    if ("add".equals(type) || "mod".equals(type)) {
                        ProductStock stock = new ProductStock();
                        stock.setOrder_no(order_no);
                        stock.setPay_status(pay_status);
                        stock.setIs_online_pay("Y");
                        stock.setTrade_type(trade_type);
                        stock.setIs_active("Y");
                        stock.setTeam_relation_id(team_relation_id);
                        stock.setCreated_date(time);
                        if (StringUtils.isNotNull(corp_code)){
                            stock.setCorp_code(corp_code);
                        }
                        stock.setCreator_id(user_id);
                        stock.setModified_date(time);
                        stock.setModifier_id(user_id);
                        stock.setProduct_id(product_id);
                        if (StringUtils.isNotNull(sku_id)) {
                            stock.setSku_id(sku_id);
                        }
                        stock.setStock_num(-1 * product_num * sku_num);
                        stock.setType("order");
                        mongoTemplate.save(stock);
                    }
                }
            }
        }
        return new DataResponse().setStatus(Status.SUCCESS).setCode("0");
    }

    @Override
    public DataResponse checkStock(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String product_id = data.getString("product_id");
        Product product = mongoTemplate.findOne(Query.query(Criteria.where("product_id").is(product_id).and("is_active").is("Y")), Product.class);
        boolean s = checkStock(data, product);
        if (!s) {
            return new DataResponse().setCode("0").setStatus(Status.SUCCESS);
        }
        return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("库存不足");
    }

    @Override
    public DataResponse orderDetail(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        String team_id = data.getString("team_id");
        String type  = data.getString("type");
        String tag = data.getString("tag");
        String query_type = data.getString("query_type");
        Integer page_num = data.getInteger("page_num");
        Integer page_size = data.getInteger("page_size");
        JSONObject data1 = new JSONObject();
        JSONArray commission_data = new JSONArray();
        List<String> teamIds = new ArrayList<>();
        if (StringUtils.isNotNull(tag)) {
            if ("0".equalsIgnoreCase(tag)) {
                JSONObject team_info = new JSONObject();
                JSONObject team = new JSONObject();
                team.put("team_id",team_id);
                team.put("is_contains_self","Y");
                team.put("is_all_child","Y");
                try {
                    team_info = teamAgent.getData(team, "/team/getChildTeams");
                }catch (Exception e){
                    log.error("get team_info error:" + e.getLocalizedMessage(), e);
                }
                teamIds = (List<String>) team_info.get("list");
            } else {
                commission_data.add(user_id);
            }
        }else {
            commission_data.add(user_id);
        }
        if ("0".equals(type)){
            String time = TimeUtils.getCurrentTimeInString(TimeUtils.DATE_FORMAT_DATE_NO);
            String time_Y = "";
            String time_M = "";
            String time_D = "";
            String[] strings = new String[0];
            try {
               strings = TimeUtils.convertTime(time).split(",");
            } catch (Exception e) {
               e.printStackTrace();
            }
            time_Y = strings[0];
            time_M = strings[1];
            time_D = strings[3];
            BasicDBObject basic =new BasicDBObject();
            BasicDBObject query = new BasicDBObject();
            if (StringUtils.isNotNull(query_type)){
                if ("all".equals(query_type)){

                }
                if ("daily".equals(query_type)){
                    basic.put("$regex",time_Y+"-"+time_M+"-"+time_D);
                    query.put("created_date",basic);
                }
                if ("monthly".equals(query_type)){
                    basic.put("$regex",time_Y+"-"+time_M);
                    query.put("created_date",basic);
                }
                if ("yearly".equals(query_type)){
                    basic.put("$regex",time_Y);
                    query.put("created_date",basic);
                }
            }
            if ("0".equals(tag)){
                query.put("exclusive_user",new BasicDBObject("$ne",null));
                query.put("pay_status","1");
                query.put("productList.team_id",new BasicDBObject("$in",teamIds));
            }else {
                query.put("exclusive_user",new BasicDBObject("$in",commission_data));
                query.put("pay_status","1");
                query.put("productList.team_id",team_id);
            }
            log.info(query);
            JSONObject jsonObject = mongodbUtils.queryByPage(page_size, page_num, query, new BasicDBObject("created_date", -1), "def_order");
            JSONArray list = jsonObject.getJSONArray("list");
            JSONArray jsonArray1 = new JSONArray();
            for (int i = 0; i < list.size(); i++) {
                JSONObject order = list.getJSONObject(i);
                if (StringUtils.isNotNull(order.get("productList"))){
                    JSONArray productList = JSONObject.parseArray(order.get("productList").toString());
                    JSONArray arr = new JSONArray();
                    if (StringUtils.isNotNull(productList) && productList.size()>0){
                        for (int j = 0; j < productList.size(); j++) {
                            JSONObject object = productList.getJSONObject(j);
                            String first_image_url = object.getString("first_image_url");
                            if (StringUtils.isNotNull(first_image_url)){
                                String authUrl = aliCDNUrlAuth.getAuthUrl(first_image_url);
                                object.put("first_image_url", authUrl);
                            }
                            JSONArray array1 = object.getJSONArray("product_image_url");
                            if (StringUtils.isNotNull(array1) && array1.size()>0){
                                JSONArray jsonArray = new JSONArray();
                                for (int z=0;z< array1.size();z++){
                                    JSONObject object1 = array1.getJSONObject(z);
                                    String image_url = object1.getString("image_url");
                                    if (StringUtils.isNotNull(image_url)){
                                        String authUrl1 = aliCDNUrlAuth.getAuthUrl(image_url);
                                        object1.put("image_url",authUrl1);
                                    }
                                    jsonArray.add(object1);
                                }
                                object.put("product_image_url",jsonArray);
                            }
                            String sku_id = object.getString("sku_id");
                            if (StringUtils.isNotNull(sku_id)){
                                Query query1 = new Query(Criteria.where("_id").is(new ObjectId(sku_id)));
                                Sku sku = mongoTemplate.findOne(query1, Sku.class);
                                object.put("sku",sku);
                            }
                            arr.add(object);
                        }
                    }
                    order.put("productList",arr);
                    jsonArray1.add(order);
                }else {
                    jsonArray1.add(order);
                }
                data1.put("list", jsonArray1);
            }

        }else if ("1".equals(type)){
            String time = TimeUtils.getCurrentTimeInString(TimeUtils.DATE_FORMAT_DATE_NO);
            String time_Y = "";
            String time_M = "";
            String time_D = "";
            String[] strings = new String[0];
            try {
                strings = TimeUtils.convertTime(time).split(",");
            } catch (Exception e) {
                e.printStackTrace();
            }
            time_Y = strings[0];
            time_M = strings[1];
            time_D = strings[3];
            BasicDBObject basic =new BasicDBObject();
            BasicDBObject query = new BasicDBObject();
            if (StringUtils.isNotNull(query_type)){
                if ("all".equals(query_type)){

                }
                if ("daily".equals(query_type)){
                    basic.put("$regex",time_Y+"-"+time_M+"-"+time_D);
                    query.put("created_date",basic);
                }
                if ("monthly".equals(query_type)){
                    basic.put("$regex",time_Y+"-"+time_M);
                    query.put("created_date",basic);
                }
                if ("yearly".equals(query_type)){
                    basic.put("$regex",time_Y);
                    query.put("created_date",basic);
                }
            }
            if ("0".equals(tag)){
                query.put("user_id",new BasicDBObject("$ne",null));
                query.put("pay_status","1");
                query.put("productList.team_id",new BasicDBObject("$in",teamIds));
            }else {
                query.put("user_id",new BasicDBObject("$in",commission_data));
                query.put("pay_status","1");
                query.put("productList.team_id",team_id);
            }
            log.info("---团队查询订单----"+query);
            JSONObject jsonObject = mongodbUtils.queryByPage(page_size, page_num, query, new BasicDBObject("created_date", -1), "def_order");
            JSONArray list = jsonObject.getJSONArray("list");
            JSONArray jsonArray1 = new JSONArray();
            for (int i = 0; i < list.size(); i++) {
                JSONObject order = list.getJSONObject(i);
                if (StringUtils.isNotNull(order.get("productList"))){
                    JSONArray productList = JSONObject.parseArray(order.get("productList").toString());
                    JSONArray arr = new JSONArray();
                    if (StringUtils.isNotNull(productList) && productList.size()>0){
                        for (int j = 0; j < productList.size(); j++) {
                            JSONObject object = productList.getJSONObject(j);
                            String first_image_url = object.getString("first_image_url");
                            if (StringUtils.isNotNull(first_image_url)){
                                String authUrl = aliCDNUrlAuth.getAuthUrl(first_image_url);
                                object.put("first_image_url", authUrl);
                            }
                            JSONArray array1 = object.getJSONArray("product_image_url");
                            if (StringUtils.isNotNull(array1) && array1.size()>0){
                                JSONArray jsonArray = new JSONArray();
                                for (int z=0;z< array1.size();z++){
                                    JSONObject object1 = array1.getJSONObject(z);
                                    String image_url = object1.getString("image_url");
                                    if (StringUtils.isNotNull(image_url)){
                                        String authUrl1 = aliCDNUrlAuth.getAuthUrl(image_url);
                                        object1.put("image_url",authUrl1);
                                    }
                                    jsonArray.add(object1);
                                }
                                object.put("product_image_url",jsonArray);
                            }
                            String sku_id = object.getString("sku_id");
                            if (StringUtils.isNotNull(sku_id)){
                                Query query1 = new Query(Criteria.where("_id").is(new ObjectId(sku_id)));
                                Sku sku = mongoTemplate.findOne(query1, Sku.class);
                                object.put("sku",sku);
                            }
                            arr.add(object);
                        }
                    }
                    order.put("productList",arr);
                    jsonArray1.add(order);
                }else {
                    jsonArray1.add(order);
                }
                data1.put("list", jsonArray1);
            }

        }else if ("2".equals(type)){
            String time = TimeUtils.getCurrentTimeInString(TimeUtils.DATE_FORMAT_DATE_NO);
            String time_Y = "";
            String time_M = "";
            String time_D = "";
            String[] strings = new String[0];
            try {
                strings = TimeUtils.convertTime(time).split(",");
            } catch (Exception e) {
                e.printStackTrace();
            }
            time_Y = strings[0];
            time_M = strings[1];
            time_D = strings[3];
            BasicDBObject basic =new BasicDBObject();
            BasicDBObject query = new BasicDBObject();
            if (StringUtils.isNotNull(query_type)){
                if ("all".equals(query_type)){

                }
                if ("daily".equals(query_type)){
                    basic.put("$regex",time_Y+"-"+time_M+"-"+time_D);
                    query.put("created_date",basic);
                }
                if ("monthly".equals(query_type)){
                    basic.put("$regex",time_Y+"-"+time_M);
                    query.put("created_date",basic);
                }
                if ("yearly".equals(query_type)){
                    basic.put("$regex",time_Y);
                    query.put("created_date",basic);
                }
            }
            if ("0".equals(tag)){
                query.put("pay_status","1");
                query.put("order_status","1");
                query.put("productList.team_id",new BasicDBObject("$in",teamIds));
            }else {
                query.put("user_id",new BasicDBObject("$in",commission_data));
                query.put("pay_status","1");
                query.put("productList.team_id",team_id);
            }
            JSONObject jsonObject = mongodbUtils.queryByPage(page_size, page_num, query, new BasicDBObject("created_date", -1), "def_order");
            JSONArray list = jsonObject.getJSONArray("list");
            JSONArray jsonArray1 = new JSONArray();
            for (int i = 0; i < list.size(); i++) {
                JSONObject order = list.getJSONObject(i);
                if (StringUtils.isNotNull(order.get("productList"))){
                    JSONArray productList = JSONObject.parseArray(order.get("productList").toString());
                    JSONArray arr = new JSONArray();
                    if (StringUtils.isNotNull(productList) && productList.size()>0){
                        for (int j = 0; j < productList.size(); j++) {
                            JSONObject object = productList.getJSONObject(j);
                            String first_image_url = object.getString("first_image_url");
                            if (StringUtils.isNotNull(first_image_url)){
                                String authUrl = aliCDNUrlAuth.getAuthUrl(first_image_url);
                                object.put("first_image_url", authUrl);
                            }
                            JSONArray array1 = object.getJSONArray("product_image_url");
                            if (StringUtils.isNotNull(array1) && array1.size()>0){
                                JSONArray jsonArray = new JSONArray();
                                for (int z=0;z< array1.size();z++){
                                    JSONObject object1 = array1.getJSONObject(z);
                                    String image_url = object1.getString("image_url");
                                    if (StringUtils.isNotNull(image_url)){
                                        String authUrl1 = aliCDNUrlAuth.getAuthUrl(image_url);
                                        object1.put("image_url",authUrl1);
                                    }
                                    jsonArray.add(object1);
                                }
                                object.put("product_image_url",jsonArray);
                            }
                            String sku_id = object.getString("sku_id");
                            if (StringUtils.isNotNull(sku_id)){
                                Query query1 = new Query(Criteria.where("_id").is(new ObjectId(sku_id)));
                                Sku sku = mongoTemplate.findOne(query1, Sku.class);
                                object.put("sku",sku);
                            }
                            arr.add(object);
                        }
                    }
                    order.put("productList",arr);
                    jsonArray1.add(order);
                }else {
                    jsonArray1.add(order);
                }
                data1.put("list", jsonArray1);
            }

        }
        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(data1);
    }


}
