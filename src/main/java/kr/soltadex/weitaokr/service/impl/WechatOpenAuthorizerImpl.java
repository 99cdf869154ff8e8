/*
 * Turns visits to shared links and mini-program codes into staff notifications, redirect URLs and
 * code images, all backed by MongoDB collections and a Redis cache. noticeUser and noticeUserV2
 * look up the visiting VIP, build a browse message from the shared material, activity or product,
 * and send it to the sharing staff user through the message service. dispose resolves the redirect
 * URL for an order payment, a shared material or a shared product, recording the visitor's open id
 * and starting background threads for scan logs and VIP checks that may finish after the URL is
 * returned. getMpCode reuses or creates a LogMpCode record, asks the WeChat agent for a code image
 * and caches the record in Redis for an hour.
 */
package kr.soltadex.weitaokr.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import kr.soltadex.business.common.agent.WechatAgent;
import kr.soltadex.business.common.feignclient.MessageService;
import kr.soltadex.business.entity.Corp;
import kr.soltadex.business.entity.LogMpCode;
import kr.soltadex.business.entity.QrcodeScanLog;
import kr.soltadex.business.entity.activity.Activity;
import kr.soltadex.business.entity.data.Material;
import kr.soltadex.business.entity.data.Product;
import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.common.util.UrlUtil;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import kr.soltadex.starter.util.redis.RedisClient;
import kr.soltadex.weitaokr.service.VipService;
import kr.soltadex.weitaokr.service.WechatOpenAuthorizer;
import kr.soltadex.weitaokr.service.common.UserRedisUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;

@Component
public class WechatOpenAuthorizerImpl implements WechatOpenAuthorizer {

    private static final Logger log = LogManager.getLogger(WechatOpenAuthorizerImpl.class);

    /**
     * Path appended to order_pay_domain when dispose builds the order payment redirect.
     */
    @Value("${weixin.server.pay.url}")
    String order_pay_url;

    /**
     * Besides serving as the payment host, this prefix plus "/" is the only origin a
     * caller-supplied product_url may have and still be used by dispose.
     */
    @Value("${weixin.server.pay.domain}")
    String order_pay_domain;

    @Value("${api.server.domain}")
    String server_domain;

    /**
     * Remote message service; noticeUser and noticeUserV2 post to its "/sysMessage/sendMessage"
     * path.
     */
    @Autowired
    MessageService messageService;

    @Autowired
    MongoTemplate mongoTemplate;

    /**
     * Gives the cached staff user JSON that dispose and getMpCode read qrcode and corp_code from.
     */
    @Autowired
    UserRedisUtils userRedisUtils;
    
    @Autowired
    VipService vipService;

    /**
     * Remote WeChat agent used by getMpCode to render the mini-program code image.
     */
    @Autowired
    WechatAgent wechatAgent;

    /**
     * Holds the "logMpCode_<id>" entries that getMpCode writes with a one-hour expiry and reads
     * back on reuse.
     */
    @Autowired
    RedisClient redisClient;

    /**
     * Sends a browse notification to staff user user_id. With ids present the text comes from
     * MongoDB lookups, and later checks overwrite earlier text: material first, then activity,
     * then product only when no material id. With material_id and activity_id both set, the
     * activity text is sent. Custom content is used only when none of the three ids is given.
     */
    @Override
    public DataResponse noticeUser(JSONObject param) {
        // Logs the raw parameters of every call.
        log.info("--noticeUser--" + param);
        DataResponse dataResponse = new DataResponse();
        String user_id = param.getString("user_id");
        String product_url = "";
        String time = TimeUtils.getTime(System.currentTimeMillis());
        String product_id = param.getString("product_id");
        String material_id = param.getString("material_id");
        String activity_id = param.getString("activity_id");
        String article_id = param.getString("article_id");
        String content = param.getString("content");
        String cardno = "";
        String userName = "";
        // The VIP lookup runs only for requests carrying open_id; without it cardno and userName
        // stay empty strings and the branch without a card number is taken.
        if (StringUtils.isNotNull(param.get("open_id"))) {
            DataRequest dataRequest = new DataRequest().setData(param);
            DataResponse dataResponse1 = vipService.JnbyVipQuery(dataRequest);
            // A failed lookup returns the empty response from above, so no message is sent.
            if(!"SUCCESS".equals(dataResponse1.getStatus().toString())){
            	return dataResponse;
            }
            JSONObject jsonObject = dataResponse1.getData();
            JSONArray array = jsonObject.getJSONArray("vipList");
            // An empty vipList also stops here without sending anything.
            if(array.size()==0){
            	return dataResponse;
            }
            // Only the first VIP in the list supplies the card number and nickname.
            JSONObject vip = array.getJSONObject(0);
    		cardno = vip.getString("cardNo");
    		userName = vip.getString("nickName");
        }
        JSONObject data = new JSONObject();
        data.put("user_id", user_id);
        JSONObject message_content = new JSONObject();
        // Any one of the three ids selects the templated message; the custom content branch is
        // reached only when all three are empty.
        if (StringUtils.isNotNull(material_id) || StringUtils.isNotNull(product_id) || StringUtils.isNotNull(activity_id)) {
        	
        	// A card number is only set when a VIP was found, so this branch adds it to the
        	// activity and product texts.
        	if (StringUtils.isNotNull(cardno)) {
        		if (StringUtils.isNotNull(material_id)) {
                    Material material = mongoTemplate.findOne(Query.query(Criteria.where("material_id").is(material_id)), Material.class);
                    String name = material.getMaterial_name();
                    // An article_id marks the visit as an article inside the material, which
                    // changes the wording of the message.
                    if (StringUtils.isNotNull(article_id)) {
                    	message_content.put("content", "用户："+userName+"（卡号："+ cardno+") 于 " + time + " 查看了您分享的<" + name + ">素材软文");
                    } else {
                    	if (!product_url.contains("material_id")) {
                            product_url = product_url + "?material_id=" + material_id;
                        }
                        message_content.put("content", "用户："+userName+"（卡号："+ cardno+") 于 " + time + " 查看了您分享的<" + name + ">素材");
                    }
                }
        		
    			// Runs after the material block, so for a request with both ids the activity text
    			// replaces the material text.
    			if(StringUtils.isNotNull(activity_id)) {
    	        	Activity activity = mongoTemplate.findOne(Query.query(Criteria.where("activity_id").is(activity_id)), Activity.class);
    	            String name = activity.getActivity_theme();
    	            message_content.put("content", "用户："+userName+"（卡号："+ cardno+") 于 " + time + " 查看了您分享的<" + name + ">活动");
    			}
                // Skipped whenever a material id exists, so material beats product; with activity
                // and product but no material, the product text wins because it is written last.
                if (StringUtils.isNotNull(product_id)  && StringUtils.isNull(material_id)) {
                    Product product = mongoTemplate.findOne(Query.query(Criteria.where("product_id").is(product_id)), Product.class);
                    String name = product.getProduct_name();
                    message_content.put("content", "用户："+userName+"（卡号："+ cardno+") 于 " + time + " 查看了您分享的<" + name + ">商品");
                }
    			
        	} else {

                if (StringUtils.isNotNull(material_id)) {
                    Material material = mongoTemplate.findOne(Query.query(Criteria.where("material_id").is(material_id)), Material.class);
                    String name = material.getMaterial_name();
                    if (StringUtils.isNotNull(article_id)) {
                    	message_content.put("content", "用户："+userName+"（卡号："+ cardno+") 于 " + time + " 查看了您分享的<" + name + ">素材软文");
                    } else {
                    	if (!product_url.contains("material_id")) {
                            product_url = product_url + "?material_id=" + material_id;
                        }
                        message_content.put("content", "用户："+userName+"（卡号："+ cardno+") 于 " + time + " 查看了您分享的<" + name + ">素材");
                    }
                }
        		
    			if(StringUtils.isNotNull(activity_id)) {
    	        	Activity activity = mongoTemplate.findOne(Query.query(Criteria.where("activity_id").is(activity_id)), Activity.class);
    	            String name = activity.getActivity_theme();
    	            message_content.put("content", "用户："+userName+" 于 " + time + " 查看了您分享的<" + name + ">活动");
    			}

                if (StringUtils.isNotNull(product_id)  && StringUtils.isNull(material_id)) {
                    Product product = mongoTemplate.findOne(Query.query(Criteria.where("product_id").is(product_id)), Product.class);
                    String name = product.getProduct_name();
                    message_content.put("content", "用户："+userName+" 于 " + time + " 查看了您分享的<" + name + ">商品");
                }
            }
        	
            // Templated messages use the fixed browse title and message type "1".
            message_content.put("title","浏览通知");
            data.put("message_content", message_content);
            data.put("type", "1");
            DataRequest drq = new DataRequest();
            drq.setData(data);
            dataResponse = messageService.getData("/sysMessage/sendMessage", drq);
        } else if(StringUtils.isNotNull(content)){
            //自定义内容
            message_content.put("content", content);
            // A caller title replaces the default browse title only for custom content.
            if(StringUtils.isNull(param.get("title"))){
            	message_content.put("title","浏览通知");
            }else{
            	message_content.put("title",param.getString("title"));
            }
            data.put("message_content", message_content);
            data.put("type", "1");
            DataRequest drq = new DataRequest();
            drq.setData(data);
            dataResponse = messageService.getData("/sysMessage/sendMessage", drq);
        }

        // Returns the message service's response, or the empty DataResponse when nothing was sent.
        return dataResponse;
    }

    /**
     * Variant that always identifies the visitor through searchVipByOpenId and uses its nick_name,
     * without card numbers. Text selection follows the same material, activity, product overwrite
     * order as noticeUser, and there is no custom-content branch.
     */
    @Override
    public DataResponse noticeUserV2(JSONObject param) {
        log.info("--noticeUserV2--" + param);
        DataResponse dataResponse = new DataResponse();
        String user_id = param.getString("user_id");
        String product_url = "";
        String time = TimeUtils.getTime(System.currentTimeMillis());
        String product_id = param.getString("product_id");
        String material_id = param.getString("material_id");
        String activity_id = param.getString("activity_id");
        DataRequest dataRequest = new DataRequest().setData(param);
        DataResponse dataResponse1 = vipService.searchVipByOpenId(dataRequest);
        String userName = "";
        // Any non-success lookup returns an empty response before any id is examined.
        if(!"SUCCESS".equals(dataResponse1.getStatus().toString())){
            return dataResponse;
        }
        userName = dataResponse1.getData().getString("nick_name");
        if (StringUtils.isNotNull(material_id) || StringUtils.isNotNull(product_id) || StringUtils.isNotNull(activity_id)) {
            JSONObject data = new JSONObject();
            data.put("user_id", user_id);
            JSONObject message_content = new JSONObject();
            if (StringUtils.isNotNull(material_id)) {
                Material material = mongoTemplate.findOne(Query.query(Criteria.where("material_id").is(material_id)), Material.class);
                // A missing material still yields a message, with an empty name between the angle
                // brackets.
                String name = null == material ? "" : material.getMaterial_name();
                message_content.put("content", "用户："+userName+" 于 " + time + " 查看了您分享的<" + name + ">素材");
            }
            if(StringUtils.isNotNull(activity_id)) {
                Activity activity = mongoTemplate.findOne(Query.query(Criteria.where("activity_id").is(activity_id)), Activity.class);
                String name = activity.getActivity_theme();
                message_content.put("content", "用户："+userName+" 于 " + time + " 查看了您分享的<" + name + ">活动");
            }
            // The product text is used only without a material id, and because it is written last
            // it overrides an activity text.
            if (StringUtils.isNotNull(product_id)  && StringUtils.isNull(material_id)) {
                Product product = mongoTemplate.findOne(Query.query(Criteria.where("product_id").is(product_id)), Product.class);
                String name = product.getProduct_name();
                message_content.put("content", "用户："+userName+" 于 " + time + " 查看了您分享的<" + name + ">商品");
            }
            message_content.put("title","浏览通知");
            message_content.put("url",product_url);
            data.put("message_content", message_content);
            data.put("type", "1");
            DataRequest drq = new DataRequest();
            drq.setData(data);
            // The message is only sent when at least one id is present; otherwise the empty
            // response is returned.
            dataResponse = messageService.getData("/sysMessage/sendMessage", drq);
        }
        return dataResponse;
    }

    /**
     * Builds the redirect URL for a visit. It first reads the staff user's store, then chooses one
     * branch: order payment when url contains "order_id", material share when material_id is
     * non-empty, or product share when the product_id key exists and the material_id key does not.
     * It then appends employee, store and team parameters and returns {"url": ...}. A request
     * whose material_id key exists but is empty matches no branch and returns an empty url.
     */
    @Override
    public JSONObject dispose(JSONObject param) {

        JSONObject data = param;
        UrlUtil urlUtil = new UrlUtil();
        log.info("---WechatOpenAuthorizerImpl--data--" + data);
        String open_id = data.getString("open_id");
        String unionid = data.getString("unionid");
        String app_id = data.getString("app_id");
        String given_url = urlUtil.urlCheck(data.getString("product_url"));
        // A page given in the request is followed only on the H5 site.
        String product_url = given_url.startsWith(order_pay_domain + "/") ? given_url : "";
        String query_url = data.getString("url");
        String user_id = data.getString("user_id");
        String material_id = data.getString("material_id");
        String team_id = data.getString("team_id");
        String product_id = data.getString("product_id");
        String url = "";

        // The same user_id filter is reused later as the upsert filter on def_user_open_id.
        BasicDBObject query = new BasicDBObject();
        query.put("user_id", user_id);
        DBObject user = mongoTemplate.getCollection("def_user").findOne(query);
        String store_id = "";
        if(null!=user){
            // store_id falls back to "1234" when the user is missing or has an empty store_id.
            store_id = StringUtils.isNull(StringUtils.valueOf(user.get("store_id"))) ? "1234" : StringUtils.valueOf(user.get("store_id"));
        }else{
            store_id = "1234";
        }

        //订单支付跳转
        if (StringUtils.isNotNull(query_url) && query_url.contains("order_id")) {
            url = order_pay_url;
            StringBuffer url_sb1 = new StringBuffer(order_pay_domain).append(order_pay_url);
            if(StringUtils.isNull(query_url)){
                url_sb1.append("?openid=").append(open_id);
            }else{
                url_sb1.append("?").append(query_url).append("&openid=").append(open_id);
            }
            url = url_sb1.toString();
        } else if (StringUtils.isNotNull(data.getString("material_id"))) {
            log.info("---素材分享--");
            JSONObject object = new JSONObject();
            object.put("open_id", open_id);
            object.put("app_id", app_id);
            BasicDBObject fans = new BasicDBObject();
            fans.put("openList", object);
            BasicDBObject saveValue = new BasicDBObject();
            saveValue.put("$addToSet",fans);
            // $addToSet with upsert and multi set adds the open_id/app_id pair to each matching
            // user document, creating one if none exists, and does not add an identical pair
            // twice.
            mongoTemplate.getCollection("def_user_open_id").update(query, saveValue, true,true);
            url = product_url;
            //如果带有商品链接
            if (StringUtils.isNotNull(product_id)) {
                BasicDBObject dbObject = new BasicDBObject();
                dbObject.put("material_id",material_id);
                BasicDBObject returnDao = new BasicDBObject();
                returnDao.put("image_url",1);
                // The projection fetches only image_url; a missing material aborts the request
                // with CommonException.
                DBObject material = mongoTemplate.getCollection("def_material").findOne(dbObject,returnDao);
                if(null == material){
                    throw new CommonException("对应素材不存在");
                }
                if(StringUtils.isNotNull(material.get("image_url"))){
                    JSONArray image_url_array = JSONArray.parseArray(material.get("image_url").toString());
                    for (int i = 0; i < image_url_array.size(); i++) {
                        JSONObject json = image_url_array.getJSONObject(i);
                        // containsValue matches the product id in any field of the entry, and the
                        // loop does not stop, so the last matching entry's product_url is used.
                        if (json.containsValue(product_id)) {
                            url = urlUtil.urlCheck(json.getString("product_url"));
                        }
                    }
                }

                StringBuffer url_sb1 = new StringBuffer(url);
                // indexOf > 0 detects an existing query string; otherwise "?" is added before the
                // "&"-led parameters, giving URLs like "page?&ropenid=o1".
                if (url.indexOf("?") > 0) {
                    url_sb1.append("&ropenid=").append(open_id).append("&runionid=").append(unionid).append("&appid=").append(app_id).append("&productId=").append(product_id);
                } else {
                    url_sb1.append("?").append("&ropenid=").append(open_id).append("&runionid=").append(unionid).append("&appid=").append(app_id).append("&productId=").append(product_id);
                }
                url = url_sb1.toString();
            } else if(StringUtils.isNotNull(data.getString("article_id"))){
                Material material = mongoTemplate.findOne(Query.query(Criteria.where("material_id").is(material_id)), Material.class);
                if(null == material){
                    throw new CommonException("对应素材不存在");
                }
                String article_id = data.getString("article_id");
                JSONObject redis_user = userRedisUtils.getUser(user_id,false);
                JSONArray content = material.getArticles();
                // Only the first article with a matching article_id is used.
                for (int i = 0; i < content.size(); i++) {
                    JSONObject json = content.getJSONObject(i);
                    if(json.getString("article_id").equals(article_id)){
                        // When the staff user has a qrcode and the article asks to show it, the
                        // wechat_url is used only if the visitor is already a recorded fan of
                        // app_id; otherwise the default URL stays.
                        if(StringUtils.isNotNull(redis_user.getString("qrcode")) && "Y".equals(json.getString("is_show_qrcode"))){
                            JSONObject data_c = new JSONObject();
                            data_c.put("app_id",app_id);
                            data_c.put("open_id",open_id);
                            DataResponse response = checkFansExist(data_c);
                            if("SUCCESS".equals(response.getStatus().toString()) && StringUtils.isNotNull(json.getString("wechat_url"))){
                                url = json.getString("wechat_url");
                            }
                        }else {

                            if (StringUtils.isNotNull(json.getString("wechat_url"))) {
                                url = json.getString("wechat_url");
                            }
                        }
                        break;
                    }
                }
                //进入文章详情页，进行vip验证问题
                try {
                    // The VIP check runs on its own thread so the redirect does not wait on it;
                    // the try block covers only creating and starting the thread, not errors
                    // inside run().
                    Runnable checkVip = new Runnable() {
                        @Override
                        public void run() {
                            Corp corp = mongoTemplate.findOne(Query.query(Criteria.where("app_id").is(app_id)), Corp.class);
                            if(null == corp){
                                // Without a corp for app_id, the corp with code "C00000" supplies
                                // the hash.
                                corp = mongoTemplate.findOne(Query.query(Criteria.where("corp_code").is("C00000")), Corp.class);
                            }
                            JSONObject param = new JSONObject();
                            param.put("open_id",open_id);
                            param.put("material_id",material_id);
                            param.put("app_id",app_id);
                            param.put("hash",corp.getHash());
                            param.put("user_id",user_id);
                            //素材软文的方式是article
                            param.put("type","article");
                            param.put("url",product_url);
                            param.put("article_id",data.getString("article_id"));
                            vipService.checkVip(new DataRequest().setData(param));
                        }
                    };
                    Thread thread = new Thread(checkVip);
                    thread.start();
                }catch (Exception e){
                    log.error("redirect material:"+material_id+" check vip error:"+e.getLocalizedMessage(),e);
                }
            }

            // Every material redirect gets openId and appId, after any product parameters added
            // above.
            StringBuffer url_sb1 = new StringBuffer(url);
            if (url.indexOf("?") > 0) {
                url_sb1.append("&openId=").append(open_id).append("&appId=").append(app_id);
            } else {
                url_sb1.append("?").append("&openId=").append(open_id).append("&appId=").append(app_id);
            }
            url = url_sb1.toString();
            // 异步保存扫码记录
            try {
                // The scan log is written on a separate thread with the material id and no
                // product; a failure to start the thread is ignored.
                Runnable t = new Runnable() {
                    public void run() {
                        saveScanLog(param, null, material_id);
                    }
                };
                Thread thread = new Thread(t);
                thread.start();
            } catch (Exception e) {
            }

        } else if (data.containsKey("product_id") && !data.containsKey("material_id")) {
            JSONObject object = new JSONObject();
            object.put("open_id", open_id);
            object.put("app_id", app_id);
            BasicDBObject fans = new BasicDBObject();
            fans.put("openList", object);
            BasicDBObject saveValue = new BasicDBObject();
            saveValue.put("$addToSet",fans);
            mongoTemplate.getCollection("def_user_open_id").update(query, saveValue, true,true);
            // The filtered product_url is the fallback when the product is missing or has no first
            // url entry.
            url = product_url;
            log.debug("-----商品分享----" + url);
            if (StringUtils.isNotNull(product_id)) {
                Product product = mongoTemplate.findOne(new Query().addCriteria(Criteria.where("product_id").is(product_id)), Product.class);
                if (product != null) {
                    try {
                        JSONArray productUrl = product.getProduct_url();
                        log.debug("---productUrl-" + productUrl);
                        // Only the first product_url entry is used, and only when it has a "url"
                        // key.
                        if (null != productUrl && productUrl.size() > 0) {
                            JSONObject productInfo1 = productUrl.getJSONObject(0);
                            if (productInfo1.containsKey("url")) {
                                url = productInfo1.getString("url");
                            }
                        }
                        //商品扫描入库
                        Runnable t = new Runnable() {
                            public void run() {
                                saveScanLog(param, product, null);
                            }
                        };
                        Thread thread = new Thread(t);
                        thread.start();
                    } catch (Exception e) {
                        url = product_url;
                    }
                }
            }
            StringBuffer url_sb1 = new StringBuffer(url);
            if (url.indexOf("?") > 0) {
                url_sb1.append("&ropenid=").append(open_id).append("&runionid=").append(unionid).append("&appid=").append(app_id).append("&productId=").append(product_id);
            } else {
                url_sb1.append("?").append("&ropenid=").append(open_id).append("&runionid=").append(unionid).append("&appid=").append(app_id).append("&productId=").append(product_id);
            }
            url = url_sb1.toString();
        }
        // emp_id becomes "user@team" when a team is given, e.g. "u1@t2", and is appended after the
        // other employee parameters.
        String emp_id = user_id;
        log.debug("-----url----" + url);
        if (StringUtils.isNotNull(url)) {
            StringBuffer url_sb1 = new StringBuffer(url);
            if (url.indexOf("?") > 0) {
                url_sb1.append("&empId=").append(user_id).append("&storecode=").append("&storeId=").append(store_id);
            } else {
                url_sb1.append("?").append("empId=").append(user_id).append("&storecode=").append("&storeId=").append(store_id);
            }
            if (StringUtils.isNotNull(team_id)) {
                emp_id = emp_id + "@" + team_id;
                if (url.indexOf("?") > 0) {
                    url_sb1.append("&teamId=").append(team_id);
                } else {
                    url_sb1.append("?").append("&teamId=").append(team_id);
                }
            }
            url_sb1.append("&emp_id=").append(emp_id);
            url = url_sb1.toString();
        }
        log.debug("---分享--url----" + url);
        // URLs on this shop host are moved under its "/wap/" path.
        if (url.contains("http://www.shop.example/")) {
            url = url.replace("http://www.shop.example/", "http://www.shop.example/wap/");
        }

        // The result holds only "url", which is empty when no branch produced one.
        JSONObject result = new JSONObject();
        result.put("url", url);
        log.info(result);
        return result;
    }

    /**
     * Reports whether log_fans holds a record for both open_id and app_id: SUCCESS with code "0"
     * and message "Y" when found, FAILED with code "-1" and message "N" when either value is empty
     * or no record exists. dispose uses the status to decide whether to show an article's
     * wechat_url.
     */
    @Override
    public DataResponse checkFansExist(JSONObject data) {
        String open_id = data.getString("open_id");
        String app_id = data.getString("app_id");
        if(StringUtils.isNull(open_id) || StringUtils.isNull(app_id)){
            return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("N");
        }
        BasicDBObject query = new BasicDBObject();
        query.put("open_id",open_id);
        query.put("app_id",app_id);
        DBObject fans = mongoTemplate.getCollection("log_fans").findOne(query);
        if(fans == null){
            return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("N");
        }
        return new DataResponse().setCode("0").setStatus(Status.SUCCESS).setMsg("Y");
    }

    /**
     * Writes one QrcodeScanLog from the request's open_id, app_id, team_id, user_id and state,
     * plus a summary of the scanned product or material. dispose calls it only from background
     * threads.
     */
    private void saveScanLog(JSONObject param, Product product, String material_id) {

        QrcodeScanLog scanLog = new QrcodeScanLog();
        scanLog.setCreated_time(TimeUtils.getTime(System.currentTimeMillis()));
        scanLog.setOpen_id(param.getString("open_id"));
        scanLog.setApp_id(param.getString("app_id"));
        scanLog.setTeam_id(param.getString("team_id"));
        scanLog.setUser_id(param.getString("user_id"));
        scanLog.setType(param.getString("state"));
        JSONObject m_param = new JSONObject();
        // A product takes precedence; material details are looked up only when no product is
        // passed.
        if (StringUtils.isNotNull(product)) {
            m_param.put("product_id", product.getProduct_id());
            m_param.put("product_name", product.getProduct_name());
            m_param.put("product_price", product.getProduct_price());
            m_param.put("corp_code", product.getCorp_code());
            m_param.put("brand_name", product.getBrand_name());
        } else if (StringUtils.isNotNull(material_id)) {
            //查找素材相关信息
            m_param.put("material_id", material_id);
            Query query1 = new Query().addCriteria(Criteria.where("material_id").is(material_id));
            Material material = mongoTemplate.findOne(query1, Material.class);
            String brand_name = "";
            // An unknown material id still logs the id, but without name, type, corp or brand.
            if (material != null) {
                m_param.put("material_name", material.getMaterial_name());
                m_param.put("material_type", material.getMaterial_type());
                m_param.put("corp_code", material.getCorp_code());
                //如果是商品图，查找素材对应商品
                if ("2".equals(material.getMaterial_type())) {
                    JSONArray image_url = material.getImage_url();
                    for (int i = 0; i < image_url.size(); i++) {
                        if (StringUtils.isNotNull(image_url.getJSONObject(i).getString("brand_name"))) {
                            brand_name = image_url.getJSONObject(i).getString("brand_name");
                            break;
                        }
                    }
                }
                m_param.put("brand_name", brand_name);
            }
        }
        scanLog.setParam(m_param);

        // Each call inserts a new document, so repeated scans produce repeated log entries.
        mongoTemplate.insert(scanLog);
    }

    /**
     * Returns a mini-program code image URL for a share. It collects scene values, chooses the
     * target page, reuses an existing LogMpCode for visitor shares or saves a new one, then asks
     * the WeChat agent for the image and caches the record in Redis. The result is {"url": ...},
     * or an empty object when no image URL is available.
     */
    @Override
    public JSONObject getMpCode(JSONObject data) {
        /*参数信息介绍
		 * 分享用户id：user_id
		 * 分享vip_id：vip_id
		 * 小程序参数：mini_appid
		 * 商品id：product_id
		 * 显示活动id：activity_id
		 * 订单id：order_id
		 * 媒体id：material_id*/
        String userId = data.getString("user_id");

        String miniAppid = data.getString("mini_appid");
        String productId = data.getString("product_id");
        String activityId = data.getString("activity_id");
        String materialId = data.getString("material_id");
        String orderId = data.getString("order_id");
        String is_invitation = data.getString("is_invitation");//邀请有礼 字段
        // Either spelling of the share open id key is accepted, with "share_open_id" preferred.
        String share_open_id = null != data.getString("share_open_id") ? data.getString("share_open_id") : data.getString("share_openid");
        String taskId = data.getString("task_id");
        String vipId = data.getString("vip_id");
        String url = data.getString("url");//后端传参，邀请有礼传递路径

        // Without mini_appid, the app id comes from the def_corp record matching the cached staff
        // user's corp_code.
        if (StringUtils.isNull(miniAppid) && StringUtils.isNotNull(userId)) {
            JSONObject user = userRedisUtils.getUser(userId,false);
            String corp_code = user.getString("corp_code");
            BasicDBObject query = new BasicDBObject();
            query.put("corp_code", corp_code);
            DBObject object = mongoTemplate.getCollection("def_corp").findOne(query);
            miniAppid = object.get("mini_appid").toString();
        }

        // Each id is copied into the scene, and the first one with a default page sets url unless
        // the caller gave one. Order: product, material, share_open_id, invitation, activity,
        // order, task. Example: product_id and activity_id give "pages/goods_detail".
        JSONObject sceneValue = new JSONObject();
        if (StringUtils.isNotNull(userId)) sceneValue.put("s_uid", userId);
        if (StringUtils.isNotNull(vipId)) sceneValue.put("s_vid", vipId);
        if (StringUtils.isNotNull(productId)) {
            sceneValue.put("product_id", productId);
            if (StringUtils.isNull(url)) {
                url = "pages/goods_detail";
            }
        }
        if (StringUtils.isNotNull(materialId)) {
            sceneValue.put("material_id", materialId);
            if (StringUtils.isNull(url)) {
                url = "pages/goods_detail";
            }
        }
        if (StringUtils.isNotNull(share_open_id)) {
            sceneValue.put("share_open_id", share_open_id);
            if (StringUtils.isNull(url)) {
                url = "pages/joinUs/index";
            }
        }
        if (StringUtils.isNotNull(is_invitation)) {
            // The invitation flag is stored as "Y" whatever value the caller sent.
            sceneValue.put("is_invitation", "Y");
            if (StringUtils.isNull(url)) {
                url = "pages/home/index";
            }
        }
        if (StringUtils.isNotNull(activityId)) {
            sceneValue.put("activity_id", activityId);
            if (StringUtils.isNull(url)) {
                url = "pages/activity_detail";
            }
        }
        if (StringUtils.isNotNull(orderId)) {
            sceneValue.put("order_id", orderId);
            if (StringUtils.isNull(url)) {
                url = "pages/order/confirm";
            }
        }

        if (StringUtils.isNotNull(taskId)) {
            sceneValue.put("task_id", taskId);
            if (StringUtils.isNull(url)) {
                url = "pages/task_detail";
            }
        }

        LogMpCode logMpCode = null;
        // An existing record is reused only for visitor shares, meaning a share_open_id without
        // user_id. It is matched by product id, else by type "inviting" for invitations, else by
        // type "jion".
        if (StringUtils.isNotNull(share_open_id) && StringUtils.isNull(userId)) {
            if (StringUtils.isNotNull(productId)) {
                logMpCode = mongoTemplate.findOne(Query.query(Criteria.where("share_open_id").is(share_open_id).and("ids").is(productId)), LogMpCode.class);
            } else if (StringUtils.isNotNull(is_invitation)) {
                logMpCode = mongoTemplate.findOne(Query.query(Criteria.where("share_open_id").is(share_open_id).and("type").is("inviting")), LogMpCode.class);
            } else {
                logMpCode = mongoTemplate.findOne(Query.query(Criteria.where("share_open_id").is(share_open_id).and("type").is("jion")), LogMpCode.class);
            }
        }
        JSONObject result = new JSONObject();
        // A new record is typed "product" with the product id in ids. Otherwise it is "jion"
        // unless the page is the login page, and "inviting" overrides both when the invitation
        // flag is set.
        if (null == logMpCode) {
            logMpCode = new LogMpCode();
            logMpCode.setCreated_time(TimeUtils.getCurrentTimeInString());
            if (StringUtils.isNotNull(productId)) {
                logMpCode.setType("product");
                logMpCode.setIds(productId);
                logMpCode.setShare_open_id(share_open_id);
            } else {
                if (!"pages/login/index".equals(url)) {
                    logMpCode.setType("jion");
                }

                if (StringUtils.isNotNull(is_invitation)) {
                    logMpCode.setType("inviting");
                }

                logMpCode.setShare_open_id(share_open_id);
            }
            logMpCode.setIs_read("N");
            JSONObject mpCodeParam = new JSONObject();
            // The scene values are copied into the record, so the stored param mirrors what the
            // code encodes.
            for (String key : sceneValue.keySet()) {
                mpCodeParam.put(key, sceneValue.get(key));
            }
            logMpCode.setParam(mpCodeParam);


            // Saving first yields the generated _id, which becomes the scene parameter and the
            // Redis key suffix.
            mongoTemplate.save(logMpCode);
            String id = logMpCode.get_id().toString();
            Query query = new Query(Criteria.where("_id").is(new ObjectId(id)));

            log.info("----jumpUrl----" + sceneValue.toString());
            JSONObject param = new JSONObject();
            // "jion" records with a share open id encode that open id directly; all other codes
            // encode the record id.
            if ("jion".equals(logMpCode.getType()) && StringUtils.isNotNull(share_open_id)) {
                param.put("scene_param", share_open_id);
            } else {
                param.put("scene_param", id);
            }

            param.put("page", url);
            param.put("mini_appid", miniAppid);

            // Only invitation codes request a non-transparent background.
            if (StringUtils.isNotNull(is_invitation)) {
                param.put("is_hyaline", false);
            }
            DataRequest resu = new DataRequest();
            resu.setData(param);
            DataResponse response = wechatAgent.callRest(resu, "/wechat/mini/getWXACodeUnlimitImage");
            // On success the image URL is stored on the record in MongoDB and the record is cached
            // under "logMpCode_<id>" for 3600 seconds. On failure the saved record keeps no URL
            // and the result is empty.
            if ("SUCCESS".equals(response.getStatus().toString())) {
                JSONObject urlInfo = response.getData();
                logMpCode.setUrl(urlInfo.getString("url"));
                mongoTemplate.updateFirst(query, Update.update("url", urlInfo.getString("url")), LogMpCode.class);
                redisClient.getValueOps().setValueStringWithExpire("logMpCode_" + id, JSON.toJSONString(logMpCode), 3600L);
                result.put("url", urlInfo.getString("url"));

            }
        } else { // 查询已有二维码
            // For an existing record the Redis copy is read when the key exists, otherwise
            // MongoDB; the url is returned only when non-empty.
            String id = logMpCode.get_id().toString();
            LogMpCode codeInfo;
            if (redisClient.exists("logMpCode_" + id)) {
                String codeInfoStr = redisClient.getValueOps().getValueString("logMpCode_" + id);
                codeInfo = JSON.parseObject(codeInfoStr, LogMpCode.class);
            } else {
                Query query = new Query(Criteria.where("_id").is(new ObjectId(id)));
                codeInfo = mongoTemplate.findOne(query, LogMpCode.class);
            }
            String urlQcode = codeInfo.getUrl();
            if (StringUtils.isNotNull(urlQcode)) {
                result.put("url", urlQcode);
            }

        }
        // The caller receives either the code image URL or an empty JSON object.
        return result;
    }

}
