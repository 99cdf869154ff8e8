package kr.soltadex.weitaokr.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.WriteResult;
import kr.soltadex.business.common.agent.TeamAgent;
import kr.soltadex.business.entity.Express;
import kr.soltadex.business.entity.Logistics;
import kr.soltadex.business.entity.Memorandum;
import kr.soltadex.business.entity.Order;
import kr.soltadex.common.util.DateSwitchUtil;
import kr.soltadex.common.util.NumberUtil;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import kr.soltadex.starter.util.mongodb.MongodbUtil;
import kr.soltadex.weitaokr.service.JobService;
import kr.soltadex.weitaokr.service.KdniaoService;
import kr.soltadex.weitaokr.service.OrderService;
import kr.soltadex.weitaokr.task.common.QueueParam;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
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
    JobService jobService;

    @Autowired
    KdniaoService kdniaoService;

    /**
     * 团队微服务请求
     */
    @Autowired
    TeamAgent teamAgent;

    public void insertRemind(DataRequest dataRequest, String product_id, String team_id) {
        /*
         * 订单提醒
         */
        JSONObject object = dataRequest.getData();
        JSONArray array = dataRequest.getData().getJSONArray("recurrenceList");//存储提醒的集合
        String order_time = object.getString("order_time");//下单时间
        String user_id = object.getString("user_id");//代理商id
        JSONObject vip_order = object.getJSONObject("order_vip");//提醒者
        JSONArray recurrenceList = new JSONArray();
        for (int i = 0; i < array.size(); i++) {
            JSONObject jsonObject_recurrence = array.getJSONObject(i);
            jsonObject_recurrence.put("order_time", order_time);
            jsonObject_recurrence.put("cycle", "1");
            //根据多个提醒,循环创建多个
            Memorandum memorandum = new Memorandum();
            /*
             添加团队team_id
            */
            if (StringUtils.isNotNull(team_id)) {
                memorandum.setTeam_id(team_id);
            }

            memorandum.setContent(jsonObject_recurrence.getString("remind_content"));//内容
            String start_time = DateSwitchUtil.toString(MongodbUtil.getStartTime(jsonObject_recurrence));
            jsonObject_recurrence.put("start_time", start_time);
            memorandum.setRemind_time(start_time);//提醒时间
            JSONArray jsonArray = new JSONArray();
            jsonArray.add(vip_order);
            memorandum.set_id(new ObjectId());
            memorandum.setUser_id(user_id);//记录user_id
            memorandum.setIs_active("Y");//是否有效
            memorandum.setCreator_id(user_id);//创建人id
            memorandum.setCreated_date(TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));//创建时间
            memorandum.setModifier_id(user_id);//修改人id
            memorandum.setModified_date(memorandum.getCreated_date());//修改时间
            memorandum.setVipList(jsonArray);
            memorandum.setClass_name("kr.soltadex.weitaokr.task.vip.vipremind.VipRemindJob");
            //构建Cron表达式，需要开始事件与结束事件
            String start_time_str = jsonObject_recurrence.getString("start_time");
            if (StringUtils.isNull(start_time_str)) {
                start_time_str = DateSwitchUtil.getCurrentDate();
                jsonObject_recurrence.put("start_time", start_time_str);
            }
            //结束时间设为提醒时间
            jsonObject_recurrence.put("end_time", start_time);
            String cron = MongodbUtil.cron_expression(jsonObject_recurrence);
            jsonObject_recurrence.put("cron", cron);
            memorandum.setRecurrence(jsonObject_recurrence);
            //创建备忘录
            log.info("create begin....");
            mongoTemplate.save(memorandum);
            log.info("create end...");

            //创建队列
            QueueParam qp = new QueueParam();
            qp.set_id(new ObjectId());
            qp.setUser_id(memorandum.getUser_id());
            qp.setCreator_id(user_id);
            qp.setCreated_date(memorandum.getCreated_date());
            qp.setModifier_id(user_id);
            qp.setModified_date(memorandum.getModified_date());
            qp.setIs_active("Y");
            qp.setName("_id");
            qp.setValue(memorandum.get_id().toString());
            qp.setQueue_item_id(memorandum.get_id().toString());
            mongoTemplate.save(qp);

            //添加任务
            String str = memorandum.toString();
            log.info("str:" + str);
            jobService.addJob(JSON.parseObject(str));
            jsonObject_recurrence.put("remind_id", memorandum.get_id().toString());
            recurrenceList.add(jsonObject_recurrence);
        }
        Query query = new Query();
        query.addCriteria(Criteria.where("order_id").is(product_id));
        Update update = new Update();
        update.set("recurrenceList", recurrenceList);
        mongoTemplate.upsert(query, update, Order.class);
    }

    public void updateOrderRemind(DataRequest dataRequest, String order_id) {
        /*
         * 订单提醒
         */
        JSONObject jsonObject = dataRequest.getData();
        JSONArray array = jsonObject.getJSONArray("recurrenceList");
        String order_time = jsonObject.getString("order_time");
        Query query = new Query();
        query.addCriteria(Criteria.where("order_id").is(order_id));
        Order order = mongoTemplate.findOne(query, Order.class);
        if (StringUtils.isNull(order_time)) {
            order_time = order.getOrder_time();
        }
        String user_id = order.getUser_id();
        JSONObject vip_order = order.getOrder_vip();
        JSONArray recurrenceList = new JSONArray();
        for (int i = 0; i < array.size(); i++) {
            JSONObject jsonObject_recurrence = array.getJSONObject(i);
            String remind_id = jsonObject_recurrence.getString("remind_id");
            if (StringUtils.isNotNull(remind_id)) {
                //移除定时任务
                JSONObject object = new JSONObject();
                object.put("user_id", user_id);
                object.put("id", remind_id);
                jobService.removeJob(object);
                //删除存储的备忘录
                Query query_remind = new Query();
                query_remind.addCriteria(Criteria.where("_id").is(new ObjectId(remind_id)));
                mongoTemplate.remove(query_remind, Memorandum.class);
            }
            jsonObject_recurrence.put("order_time", order_time);
            jsonObject_recurrence.put("cycle", "1");
            //根据多个提醒,循环创建多个
            Memorandum memorandum = new Memorandum();
            memorandum.setContent(jsonObject_recurrence.getString("remind_content"));//内容
            String start_time = DateSwitchUtil.toString(MongodbUtil.getStartTime(jsonObject_recurrence));
            jsonObject_recurrence.put("start_time", start_time);
            memorandum.setRemind_time(start_time);//提醒时间
            JSONArray jsonArray = new JSONArray();
            jsonArray.add(vip_order);
            memorandum.set_id(new ObjectId());
            memorandum.setUser_id(user_id);//记录user_id
            memorandum.setIs_active("Y");//是否有效
            memorandum.setCreator_id(user_id);//创建人id
            memorandum.setCreated_date(TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));//创建时间
            memorandum.setModifier_id(user_id);//修改人id
            memorandum.setModified_date(memorandum.getCreated_date());//修改时间
            memorandum.setVipList(jsonArray);
            memorandum.setClass_name("kr.soltadex.weitaokr.task.vip.vipremind.VipRemindJob");
            //构建Cron表达式，需要开始事件与结束事件
            String start_time_str = jsonObject_recurrence.getString("start_time");
            if (StringUtils.isNull(start_time_str)) {
                start_time_str = DateSwitchUtil.getCurrentDate();
                jsonObject_recurrence.put("start_time", start_time_str);
            }
            //结束时间设为提醒时间
            jsonObject_recurrence.put("end_time", start_time);
            String cron = MongodbUtil.cron_expression(jsonObject_recurrence);
            jsonObject_recurrence.put("cron", cron);
            memorandum.setRecurrence(jsonObject_recurrence);
            //创建备忘录
            log.info("create begin....");
            mongoTemplate.save(memorandum);
            log.info("create end...");
            //创建队列
            QueueParam qp = new QueueParam();
            qp.set_id(new ObjectId());
            qp.setUser_id(memorandum.getUser_id());
            qp.setCreator_id(user_id);
            qp.setCreated_date(memorandum.getCreated_date());
            qp.setModifier_id(user_id);
            qp.setModified_date(memorandum.getModified_date());
            qp.setIs_active("Y");
            qp.setName("_id");
            qp.setValue(memorandum.get_id().toString());
            qp.setQueue_item_id(memorandum.get_id().toString());
            //保存
            mongoTemplate.save(qp);
            //添加任务
            String str = memorandum.toString();
            log.info("str:" + str);
            jobService.addJob(JSON.parseObject(str));
            jsonObject_recurrence.put("remind_id", memorandum.get_id().toString());
            recurrenceList.add(jsonObject_recurrence);
        }
        Update update = new Update();
        update.set("recurrenceList", recurrenceList);
        mongoTemplate.upsert(query, update, Order.class);
    }

    public void insertlogisict(JSONObject object) {
        String logistics_code = object.getString("logistics_code");
        String order_id = object.getString("order_id");
        String logistics_name = object.getString("logistics_name");
        String shipper_code = object.getString("shipper_code");
        String is_one = object.getString("is_one");//是否合并多序号
        String is_postage = object.getString("is_postage");//是否包邮
        JSONArray product_list = object.getJSONArray("product_list");//物流商品
        Double logistics_freight = object.getDouble("freight");//物流费
        //根据物流单号，所属订单，物流公司编码去物流表查询对应物流信息
        //*********查询是否有这个物流信息
        Query query = new Query();
        query.addCriteria(Criteria.where("shipper_code").is(shipper_code));
        query.addCriteria(Criteria.where("order_id").is(order_id));
        query.addCriteria(Criteria.where("logistics_code").is(logistics_code));
        Logistics logisticsOne = mongoTemplate.findOne(query, Logistics.class);
        //查询快递的配置信息
        Query query11 = new Query();
        query11.addCriteria(Criteria.where("logistics_name").is(logistics_name));
        query11.addCriteria(Criteria.where("shipper_code").is(shipper_code));
        Express express = mongoTemplate.findOne(query11, Express.class);
        String kuaidi100 = "";
        if (null != express) {
            kuaidi100 = StringUtils.checkString(express.getKuaidi100());
        }
        if (null == logisticsOne) {
            //*********没有物流信息，添加一条物流信息
            Logistics logistics = new Logistics();
            logistics.setIs_logistics("Y");//是否有效
            logistics.setLogistics_code(logistics_code);//物流单号
            logistics.setProductList(product_list);//物流商品列表
            logistics.setShipper_code(shipper_code);//物流公司编码
            logistics.setIs_one(is_one);//物流多单合并
            logistics.setIs_postage(is_postage);//是否包邮
            logistics.setFreight(logistics_freight);//物流费
            logistics.setLogistics_name(logistics_name);//物流名称
            logistics.setOrder_id(order_id);//订单号
            logistics.setKuaidi100(kuaidi100);//订阅实时物流需要用到的kuaidi100
            mongoTemplate.save(logistics);
            //实时订阅物流信息
            kdniaoService.subOrderTraces(shipper_code, logistics_code, order_id);
            //物流即时查询
            kdniaoService.queryOrderTraces(shipper_code, logistics_code);
        } else {
            //*********已经有这个物流信息，修改是否包邮，或者是否多单合并，乃至物流商品
            Update update = new Update();
            update.set("logistics_code", logistics_code);
            update.set("logistics_name", logistics_name);
            update.set("shipper_code", shipper_code);
            update.set("kuaidi100", kuaidi100);
            update.set("is_one", is_one);//物流多单合并
            update.set("is_postage", is_postage);//是否包邮
            update.set("productList", product_list);//物流商品列表
            update.set("freight", logistics_freight);//运费
            mongoTemplate.upsert(query, update, Logistics.class);
        }
    }

    /**
     * 修改订单信息
     *
     * @param dataRequest
     * @return
     */
    @Override
    @CacheEvict(value = "order", allEntries = true)
    public DataResponse mod(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String _id = data.getString("id");
        String user_id = data.getString("user_id");
        JSONArray array = data.getJSONArray("productList");
        String team_id = "";
        for (int i = 0; i < array.size(); i++) {
            team_id = array.getJSONObject(i).getString("team_id");
        }
        String grade_id = "";
        if (StringUtils.isNotNull(team_id)) {
            JSONObject param_user = new JSONObject();
            param_user.put("user_id", user_id);
            param_user.put("team_id", team_id);
            grade_id = teamAgent.getData(param_user, "/team/getTeamMemberGrade").getString("grade_id");
        }
        array = setOrderDetailProductParentTeam(array, grade_id);
        BasicDBObject basicDBObject = new BasicDBObject();
        BasicDBObject update = new BasicDBObject();
        if (data.containsKey("order_price")) {
            basicDBObject.put("order_price", data.getDouble("order_price"));
        }
        if (data.containsKey("order_reback_time")) {
            basicDBObject.put("order_reback_time", data.getJSONObject("order_reback_time"));
        }
        if (data.containsKey("order_vip")) {
            basicDBObject.put("order_vip", data.getJSONObject("order_vip"));
        }
        if (data.containsKey("order_freight")) {
            basicDBObject.put("order_freight", data.getString("order_freight"));
        }
        if (data.containsKey("order_num")) {//数量
            basicDBObject.put("order_num", data.getString("order_num"));
        }
        if (data.containsKey("productList")) {//商品列表
            basicDBObject.put("productList", data.getJSONArray("productList"));
        }
        if (data.containsKey("recurrence")) {
            basicDBObject.put("recurrence", data.getJSONObject("recurrence"));
        }
        if (data.containsKey("recurrenceList")) {
            basicDBObject.put("recurrenceList", data.getJSONArray("recurrenceList"));
        }
        basicDBObject.put("modified_date", TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));//修改时间
        update.put("$set", basicDBObject);
        //查询
        BasicDBObject query = new BasicDBObject();
        query.put("_id", new ObjectId(_id));
        log.info("update>>" + update + ">>>>>>>>>" + "query>>>>>>>" + query);
        WriteResult writeResult = mongoTemplate.getCollection("def_order").updateMulti(query, update);
        if (writeResult.getN() > 0) {
            writeResult = mongoTemplate.getCollection("def_order_detail").updateMulti(query, update);
            JSONObject da = new JSONObject();
            da.put("message", "修改成功");
            dataResponse.setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId()).setData(da);
        } else {
            JSONObject da = new JSONObject();
            da.put("message", "修改失败");
            dataResponse.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId()).setData(da).setMsg("修改失败");
        }
        return dataResponse;
    }

    public JSONArray operateProduct(JSONArray array, Double order_amount_pay, Double order_amount, String id, Double fright) {
        if (StringUtils.isNotNull(id)) {
            Query query_ = new Query();
            query_.addCriteria(Criteria.where("_id").is(new ObjectId(id)));
            Order order = mongoTemplate.findOne(query_, Order.class);
            if (StringUtils.isNull(array)) {
                array = order.getProductList();
            }
            if (StringUtils.isNull(order_amount_pay)) {
                order_amount_pay = order.getOrder_amount_pay();
            }
            if (StringUtils.isNull(order_amount)) {
                order_amount = order.getOrder_amount();
            }
            if (StringUtils.isNull(fright)) {
                fright = order.getOrder_freight();
            }
        }
        order_amount_pay = order_amount_pay - fright;
        JSONArray array_product = new JSONArray();
        Double product_all = 0.0;
        for (int i = 0; i < array.size(); i++) {
            JSONObject object = array.getJSONObject(i);
            Double product_price = object.getDouble("product_price");
            Double product_num = object.getDouble("product_num");
            Double product_amount = 0.0;
            if (order_amount > 0) {
                Double s = (product_price * product_num / order_amount) * order_amount_pay;
                product_amount = NumberUtil.round(s);
            } else {
                product_amount = 0.0;
            }
            log.info(product_amount);
            //最后一个商品取剩余金额，避免四舍五入误差
            if (i == array.size() - 1) {
                if (i != 0) {
                    object.put("product_amount", NumberUtil.round(order_amount_pay - product_all));
                } else {
                    object.put("product_amount", product_amount);
                }
            } else {
                object.put("product_amount", product_amount);
            }
            product_all += product_amount;
            array_product.add(object);
        }
        return array_product;
    }

}
