/*
 * Exposes share-related HTTP endpoints that record share events in MongoDB and build share links
 * or mini-program codes for products, materials, activities, orders and tasks. The /add endpoint
 * fills a LogShare with the brand and corp taken from the shared material or product and inserts
 * it. /getshareUrl builds a WeChat web-authorization redirect, asks the WeChat service for the
 * authorize URL and can shorten it through the tiny-URL service. /getshareUrl/v2 either appends
 * scene parameters to a page on the configured web domain or asks WechatAgent for a mini-program
 * code image. A log_share_id from /getLogShareId or /getshareUrl/v2 can later be sent to /add so
 * that the stored share record carries that same id.
 */
package kr.soltadex.weitaokr.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;

import kr.soltadex.business.common.agent.WechatAgent;
import kr.soltadex.business.common.feignclient.TinyUrlService;
import kr.soltadex.business.common.feignclient.WechatService;
import kr.soltadex.business.entity.Corp;
import kr.soltadex.business.entity.LogShare;
import kr.soltadex.business.entity.data.LogMpCode;
import kr.soltadex.business.entity.data.Material;
import kr.soltadex.business.entity.data.Product;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import kr.soltadex.weitaokr.service.WechatOpenAuthorizer;
import kr.soltadex.weitaokr.service.common.UserRedisUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * RefreshScope makes Spring Cloud rebuild this bean when configuration is refreshed, so the
 * injected domain and page paths below can change without a restart.
 */
@Api(value = "分享", description = "分享管理", tags = "share")
@RestController
@RefreshScope
@RequestMapping("/share")
public class ShareController {

    private static final Logger log = LogManager.getLogger(ShareController.class);

    @Autowired
    MongoTemplate mongoTemplate;

    @Autowired
    WechatService wechatService;

    @Autowired
    TinyUrlService tinyUrlService;

    @Autowired
    UserRedisUtils userRedisUtils;

    @Autowired
    WechatAgent wechatAgent;

    @Autowired
    WechatOpenAuthorizer wechatOpenAuthorizer;

    /**
     * Base web domain, used in two places: /getshareUrl/v2 only appends query parameters when the
     * target url starts with it, and /getshareUrl builds the news share page from it.
     */
    @Value("${weixin.server.pay.domain}")
    String web_server_domain;

    /**
     * The page paths below are the fallback targets that /getshareUrl/v2 uses when the request
     * gives no url; containerPage is not read anywhere in this class.
     */
    @Value("${page.orderDetail}")
    String orderDetailPage;

    @Value("${page.goodDetail}")
    String goodDetailPage;

    @Value("${page.groupDetail}")
    String groupDetailPage;

    @Value("${page.taskDetail}")
    String taskDetailPage;

    @Value("${page.appointmentDetail}")
    String appointmentDetailPage;

    @Value("${page.container}")
    String containerPage;

    @ApiOperation(value = "新增分享日志", notes = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {<br>\"user_id\":\"13000000000\",\n<br>\"src\":\"分享来源 详情页面detail/动态news\",\n<br>\"type\":\"分享类型 商品product/素材material/活动activity/订单order\",\n<br>\"product_id\":\"商品id\",\n<br>\"material_id\":\"素材id\",\n<br>\"activity_id\":\"活动id\",\n<br>\"order_id\":\"订单id\",\n<br>\"team_id\":\"团队id\"\n<br>},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}")
    @RequestMapping(value = "/add", method = RequestMethod.POST)
    public DataResponse create(@RequestBody DataRequest dataRequest){
        // log_share_id is read here from the raw data and applied after parsing, because the
        // record's Mongo _id must be set from it explicitly.
        JSONObject data = dataRequest.getData();
        String log_share_id = data.getString("log_share_id");

        LogShare logShare = JSON.parseObject(data.toJSONString(),LogShare.class);
        // The creator is always the sharing user, whatever creator value the request body may
        // contain.
        logShare.setCreated_time(TimeUtils.getTime(System.currentTimeMillis()));
        logShare.setCreator(logShare.getUser_id());

        // Brand and corp are copied from the shared item; a type other than material or product,
        // or an id that matches no document, leaves them as parsed from the request.
        if ("material".equals(logShare.getType())) {
            String material_id = logShare.getMaterial_id();
            Query query = new Query().addCriteria(Criteria.where("material_id").is(material_id));
            Material material = mongoTemplate.findOne(query,Material.class);
            String brand_name = "";
            if (material != null) {
                // Only materials of type "2" carry per-image brand names; the first image entry
                // with a non-empty brand_name wins, and any other type stores an empty brand_name.
                if ("2".equals(material.getMaterial_type())) {
                    JSONArray image_url = material.getImage_url();
                    for (int i = 0; i < image_url.size(); i++) {
                        if(StringUtils.isNotNull(image_url.getJSONObject(i).getString("brand_name"))){
                            brand_name = image_url.getJSONObject(i).getString("brand_name");
                            break;
                        }
                    }
                }
                logShare.setBrand_name(brand_name);
                logShare.setCorp_code(material.getCorp_code());
            }

        }else if ("product".equals(logShare.getType())) {
            String product_id = logShare.getProduct_id();
            Query query = new Query().addCriteria(Criteria.where("product_id").is(product_id));
            Product product = mongoTemplate.findOne(query,Product.class);
            if(product != null){
                logShare.setBrand_name(product.getBrand_name());
                logShare.setCorp_code(product.getCorp_code());
            }
        }

        // Reusing a client-supplied id ties this record to a link made earlier; new ObjectId
        // throws IllegalArgumentException if the string is not a valid 24-character hex id.
        if(StringUtils.isNotNull(log_share_id)){
            logShare.set_id(new ObjectId(log_share_id));
            logShare.setLog_share_id(log_share_id);
        }

        // insert, unlike save, never overwrites, so posting the same log_share_id twice makes the
        // second insert fail with a duplicate-key error instead of replacing the first record.
        mongoTemplate.insert(logShare);

        JSONObject object = new JSONObject();
        object.put("message","分享成功");
        return new DataResponse().setCode("0").setStatus(Status.SUCCESS).setData(object);
    }


    @ApiOperation(value = "获取分享链接", notes = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {<br>\"user_id\":\"13000000000\",\n<br>\"product_id\":\"商品id\",\n<br>\"material_id\":\"素材id\",\n<br>\"team_id\":\"团队id\"\n<br>},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}")
    @RequestMapping(value = "/getshareUrl", method = RequestMethod.POST)
    public DataResponse getshareUrl(@RequestBody DataRequest dataRequest){
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");

        String team_id = data.getString("team_id");
        String product_id = data.getString("product_id");
        String activity_id = data.getString("activity_id");
        String is_scope = data.getString("is_scope");
        String material_id = data.getString("material_id");
        String url = data.getString("url");
        // The target url is required because it ends up percent-encoded as product_url inside the
        // redirect.
        if(StringUtils.isNull(url)){
            return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("url参数为空");
        }

        // need_tiny equal to "N" returns the raw authorize URL; any other value, including absent,
        // goes on to the tiny-URL service.
        String need_tiny = data.getString("need_tiny");

        // get_param is sent empty; all inputs for the WeChat service travel in post_param.
        JSONObject get_param = new JSONObject();

        JSONObject post_param = new JSONObject();
        post_param.put("method","getOrderVipOpenidAuthorizeUrl");
        post_param.put("url",url);
        String brand_name = "";

        String hash = "";
        String corp_code =  "";
        String app_id =  "";
        // is_scope "N" asks for the user-info scope, and anything else, null included, uses the
        // base scope; the corp branches below may still force snsapi_userinfo once an app_id is
        // known.
        if("N".equals(is_scope)){
            post_param.put("scope","snsapi_userinfo");
        }else{
            post_param.put("scope","snsapi_base");
        }
        // corp_code is only filled from a product, so the corp-dependent branches below can only
        // run when product_id was given and matched; an unknown product ends the request here.
        if (StringUtils.isNotNull(product_id)) {
            Product product = mongoTemplate.findOne(Query.query(Criteria.where("product_id").is(product_id)), Product.class);
            if (null == product) {
                return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("商品不存在");
            }
            corp_code = product.getCorp_code();
        }
        //组装分享链接
        String redir = "";
        // An activity share takes priority over every other kind and uses its own openid endpoint
        // with state "activity".
        if(StringUtils.isNotNull(activity_id)){
            redir ="/api/management/activity/mob/getOpenid?";
            post_param.put("state","activity");
        }else{
            if (StringUtils.isNotNull(corp_code)) {
                // A material shared together with a product goes through the corp-specific
                // material authorizer, which needs the corp's app_id and hash.
                if(StringUtils.isNotNull(material_id)){
                    post_param.put("state","material");
                    if (StringUtils.isNotNull(product_id)) {
                        redir = "/wechat/corpMaterial/getWebAuthorize?";
                        Product product = mongoTemplate.findOne(Query.query(Criteria.where("product_id").is(product_id)), Product.class);
                        brand_name = product.getBrand_name();
                        Corp corp = null;
                        if(StringUtils.isNotNull(brand_name)){
                            // The Corp is looked up by corp_code plus the product's brand as
                            // app_name when a brand exists, otherwise by corp_code alone, and then
                            // falls back to the Corp whose corp_code is the fixed value C00000.
                            corp = mongoTemplate.findOne(Query.query(Criteria.where("corp_code").is(corp_code).and("app_name").is(brand_name)), Corp.class);
                        }else {
                            corp = mongoTemplate.findOne(Query.query(Criteria.where("corp_code").is(corp_code)), Corp.class);
                        }
                        if(null == corp){
                            corp = mongoTemplate.findOne(Query.query(Criteria.where("corp_code").is("C00000")), Corp.class);
                        }
                        app_id = corp.getApp_id();
                        hash = corp.getHash();
                        post_param.put("app_id",app_id);
                        post_param.put("scope","snsapi_userinfo");
                    }else{
                        redir ="/wechat/public/fans/getWebAuthorize?";
                    }
                }else{
                    // Without a material, the product sets state "product" and the fans authorizer
                    // handles the redirect.
                    if(StringUtils.isNotNull(product_id)){
                        post_param.put("state","product");
                    }
                    redir ="/wechat/public/fans/getWebAuthorize?";
                }
            }else{
                if(StringUtils.isNotNull(material_id)){
                    post_param.put("state","material");
                }
                // With no corp the state is material when material_id is given, else product when
                // only product_id is given, and it stays unset when neither is present.
                if(StringUtils.isNull(material_id) && StringUtils.isNotNull(product_id)){
                    post_param.put("state","product");
                }
                redir ="/wechat/public/fans/getWebAuthorize?";
            }

        }

        // The redirect query string is only built when user_id is present; without it the method
        // ends with the missing user_id error in the final else branch.
        StringBuffer redirectUrl = new StringBuffer(redir);
        // For example, user u1, team t1 and product p1 with no material or activity give
        // "/wechat/public/fans/getWebAuthorize?user_id=u1&team_id=t1&product_id=p1&product_url="
        // followed by the encoded url; hash only appears when the material branch above found a
        // Corp.
        if(StringUtils.isNotNull(user_id)){
            redirectUrl.append("user_id=" + user_id);
            if(StringUtils.isNotNull(team_id)){
                redirectUrl.append("&team_id=" + team_id);
            }
            if (StringUtils.isNotNull(hash)) {
                redirectUrl.append("&hash=" + hash);
            }
            if(StringUtils.isNotNull(product_id)){
                redirectUrl.append("&product_id=" + product_id);
            }
            // Activity links repeat the ids under the short names aid, uid and tid next to the
            // long names.
            if(StringUtils.isNotNull(activity_id)){
                redirectUrl.append("&aid=" + activity_id);
                redirectUrl.append("&uid=" + user_id);
                if(StringUtils.isNotNull(team_id)) {
                    redirectUrl.append("&tid=" + team_id);
                }
            }
            if(StringUtils.isNotNull(material_id)){
                redirectUrl.append("&material_id="+material_id);
                // A material's own app_id, when present, replaces any app_id set by the corp
                // branch above.
                Material material = mongoTemplate.findOne(Query.query(Criteria.where("material_id").is(material_id)), Material.class);
                if (null != material && StringUtils.isNotNull(material.getApp_id())) {
                    post_param.put("app_id", material.getApp_id());
                }
                // With an article_id the target becomes the news page on web_server_domain, for
                // example material m1 and article a1 give web_server_domain +
                // "/m/share/news.html?id=m1&articleId=a1".
                if(StringUtils.isNotNull(data.getString("article_id"))){
                    String article_id = data.getString("article_id");
                    redirectUrl.append("&article_id=" + article_id);
                    url = web_server_domain + "/m/share/news.html?id=" + material_id + "&articleId=" + article_id;
                }
            }

            // For a pure product share the brand-specific Corp, if one exists, supplies the app_id
            // and forces the user-info scope; unlike the material branch there is no fallback Corp
            // here.
            if(StringUtils.isNull(material_id) &&  StringUtils.isNotNull(product_id)){
                Product product = mongoTemplate.findOne(Query.query(Criteria.where("product_id").is(product_id)), Product.class);
                brand_name = product.getBrand_name();
                Corp corp = mongoTemplate.findOne(Query.query(Criteria.where("corp_code").is(corp_code).and("app_name").is(brand_name)), Corp.class);
                if(null != corp){
                    app_id = corp.getApp_id();
                    hash = corp.getHash();
                    post_param.put("app_id",app_id);
                    post_param.put("scope","snsapi_userinfo");
                }
            }

            // The target url is percent-encoded so that its own ? and & do not split the
            // redirect's query string; UTF-8 is always supported in Java, so the catch branch does
            // not run in practice.
            if(StringUtils.isNotNull(url)){
                try {
                    redirectUrl.append("&product_url=" + URLEncoder.encode(url,"UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            post_param.put("redirect_url",redirectUrl.toString());

            log.info("---redirectUrl---" + post_param);

            // The WeChat service takes a wrapper holding get_param and post_param and answers with
            // authorize_url in its data.
            JSONObject param = new JSONObject() ;
            param.put("get_param",get_param);
            param.put("post_param",post_param);
            DataRequest data_request = new DataRequest();
            data_request.setData(param);
            DataResponse data_response = wechatService.getData("/wechat/public/authorize/getAuhtorizeUrl", data_request);
            log.info("data_response-----" + data_response);
            // Each failed step below, whether a non-success status, missing data or an empty URL,
            // returns the same generic failure message.
            if(!Status.SUCCESS.equals(data_response.getStatus())){
                return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("获取url失败");
            }
            JSONObject result_jo = data_response.getData();
            if(result_jo != null && result_jo.containsKey("authorize_url")){
                url = result_jo.getString("authorize_url");
                if(StringUtils.isNull(url)){
                    return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("获取url失败");
                }
                log.info("-authorize_url---" + url);

                if("N".equals(need_tiny)){
                    JSONObject object = new JSONObject();
                    object.put("url",url);
                    return new DataResponse().setCode("0").setStatus(Status.SUCCESS).setData(object);
                }

                // The authorize URL is written into the data object read from the incoming
                // request, and that request is what is forwarded, so the shortener receives the
                // other original fields plus the new url.
                data.put("url",url);
                data_response = tinyUrlService.getData("/tinyUrl/generate", dataRequest);
                log.info("data_response-----" + data_response);
                if(!Status.SUCCESS.equals(data_response.getStatus())){
                    return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("获取url失败");
                }
                result_jo = data_response.getData();
                // The short link is returned under the same url key as the unshortened case, so
                // callers handle both answers alike.
                if(result_jo != null && result_jo.containsKey("tiny_url")){
                    url = result_jo.getString("tiny_url");
                    if(StringUtils.isNull(url)){
                        return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("获取url失败");
                    }
                    log.info("--tiny_url--" + url);
                    JSONObject object = new JSONObject();
                    object.put("url",url);
                    return new DataResponse().setCode("0").setStatus(Status.SUCCESS).setData(object);
                }else{
                    return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("获取url失败");
                }
            }else{
                return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("获取url失败");
            }
        }else{
            return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("缺少user_id参数");
        }

    }


    @ApiOperation(value = "获取小程序码", notes = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {<br>\"user_id\":\"13000000000\",\n<br>\"product_id\":\"商品id\",\n<br>\"material_id\":\"素材id\",\n<br>\"team_id\":\"团队id\"\n<br>},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}")
    @RequestMapping(value = "/getshareUrl/v2", method = RequestMethod.POST)
    public DataResponse getshareUrlV2(@RequestBody DataRequest dataRequest){


        JSONObject data = dataRequest.getData();
        // mini_appid picks which mini-program makes the code; when it is absent and user_id is
        // given it is resolved from the user's corp further down.
        String userId = data.getString("user_id");

        String miniAppid = data.getString("mini_appid");

        String productId = data.getString("product_id");
        String activityId = data.getString("activity_id");
        String materialId = data.getString("material_id");
        String orderId = data.getString("order_id");
        String taskId = data.getString("task_id");
        String vipId = data.getString("vip_id");
        String url = data.getString("url");
        String team_id = data.getString("team_id");
        // sceneValue collects the parameters the opened page receives, either as URL query
        // parameters or as the code's scene.
        JSONObject sceneValue = new JSONObject();
        if(StringUtils.isNotNull(userId)){
            sceneValue.put("user_id",userId);
        }
        if(StringUtils.isNotNull(team_id)){
            sceneValue.put("team_id",team_id);
        }
        if(StringUtils.isNotNull(vipId)){
            sceneValue.put("vip_id",vipId);
        }
        // A fresh id is made on every call and returned on every success path, but only enters the
        // scene when a product is shared; the caller can later pass it to /add.
        String log_share_id = new ObjectId().toString();
        if(StringUtils.isNotNull(productId)){
            sceneValue.put("product_id",productId);
            sceneValue.put("log_share_id",log_share_id);
            Query query = new Query(Criteria.where("product_id").is(productId));
            Product product = mongoTemplate.findOne(query,Product.class);
            // When no url is given, the first matching id in the order product, activity, order,
            // task, material picks the target page, because later blocks only fill url while it is
            // still empty; product and order together give the product page.
            if (StringUtils.isNull(url)) {
                // Group-buy products, where is_group is "Y", open the group detail page, and all
                // other products or an unknown product open the goods detail page.
                if(product != null && "Y".equals(product.getIs_group())){    //拼团商品
                    url = groupDetailPage;
                }else{
                    url = goodDetailPage;
                }
            }

        }


        if (StringUtils.isNotNull(activityId)) {
            sceneValue.put("activity_id",activityId);
            if (StringUtils.isNull(url)) {
                url = appointmentDetailPage;
            }
        }

        if (StringUtils.isNotNull(orderId)) {
            sceneValue.put("order_id",orderId);
            if (StringUtils.isNull(url)) {
                url = orderDetailPage;
            }
        }

        if (StringUtils.isNotNull(taskId)) {
            sceneValue.put("task_id",taskId);
            if (StringUtils.isNull(url)) {
                url = taskDetailPage;
            }
        }


        if (StringUtils.isNotNull(materialId)) {
            sceneValue.put("material_id",materialId);
            if (StringUtils.isNull(url)) {
                url = goodDetailPage;
            }
        }


        // Links to the web domain skip code generation and return the url with the scene appended
        // as query parameters; the order of the keys follows the JSONObject's key set.
        if(StringUtils.isNotNull(url) && url.startsWith(web_server_domain)){
            StringBuffer param = new StringBuffer();
            for (String key : sceneValue.keySet()) {
                param.append(key + "=" + sceneValue.get(key).toString() + "&");
            }
            String paramStr = param.toString();
            // The trailing "&" is cut; with no scene values paramStr stays empty and the url ends
            // with a bare "?" or "&".
            paramStr = paramStr.isEmpty() ? paramStr : paramStr.substring(0,paramStr.length()-1);
            // An existing query string is extended with "&", so a url holding "?a=1" becomes
            // "?a=1&user_id=u1" rather than gaining a second "?".
            if(url.indexOf("?") >= 0){
                url = url + "&" + paramStr;
            }else{
                url = url + "?" + paramStr;
            }

            log.info("-authorize_url---" + url);
            JSONObject object = new JSONObject();
            object.put("url",url);
            object.put("log_share_id",log_share_id);
            return new DataResponse().setCode("0").setStatus(Status.SUCCESS).setData(object);
        }
        if(StringUtils.isNull(miniAppid) && StringUtils.isNotNull(userId)){
            // The user is read from the Redis-backed cache; the corp's mini_appid is taken from
            // the def_corp collection and stays null if the corp has none.
            JSONObject user = userRedisUtils.getUser(userId, false);
            if (null == user) {
                return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("用户不存在");
            }
            String corp_code = user.getString("corp_code");
            BasicDBObject query = new BasicDBObject();
            query.put("corp_code",corp_code);
            DBObject object = mongoTemplate.getCollection("def_corp").findOne(query);
            if (null != object && null != object.get("mini_appid")) {
                miniAppid = object.get("mini_appid").toString();
            }
        }
        if (StringUtils.isNotNull(productId)) {
            Query query = new Query(Criteria.where("product_id").is(productId));
            Product product = mongoTemplate.findOne(query,Product.class);

            // can_mini_show defaults to "Y" when the product is missing or the field is empty, so
            // only an explicit non-"Y" value turns off the unlimited code.
            String canMiniShow = product != null && StringUtils.isNotNull(product.getCan_mini_show()) ? product.getCan_mini_show():"Y";

            // The full scene is kept in a LogMpCode record, and only that record's id is passed as
            // the code's scene; the record is saved even when can_mini_show later skips code
            // generation.
            LogMpCode logMpCode = new LogMpCode();
            logMpCode.setCreated_time(TimeUtils.getCurrentTimeInString());
            logMpCode.setType("product");
            logMpCode.setIs_read("N");
            logMpCode.setIds(productId);
            JSONObject mpCodeParam = new JSONObject();
            for (String key : sceneValue.keySet()) {
                mpCodeParam.put(key, sceneValue.get(key));
            }
            mpCodeParam.put("can_mini_show", canMiniShow);
            logMpCode.setParam(mpCodeParam);
            // save must come before get_id, because Spring Data fills the generated ObjectId into
            // the entity during save.
            mongoTemplate.save(logMpCode);
            if ("Y".equals(canMiniShow)) {
                String id = logMpCode.get_id().toString();
                JSONObject param = new JSONObject();
                param.put("scene_param", id);
                param.put("page", url);
                param.put("mini_appid", miniAppid);
                try {
                    JSONObject result = wechatAgent.getData(param, "/wechat/mini/getWXACodeUnlimitV2");
                    // A result with qr_base64 is returned as qrcodeStream; any other result is
                    // passed back as it is, still with code "0", plus log_share_id.
                    if (result.containsKey("qr_base64")) {
                        JSONObject dataObject = new JSONObject();
                        dataObject.put("qrcodeStream",result.getString("qr_base64"));
                        dataObject.put("log_share_id",log_share_id);
                        log.info("生成小程序码=======》》》》》" + dataObject);
                        return new DataResponse().setData(dataObject).setStatus(Status.SUCCESS).setCode("0");
                    }
                    result.put("log_share_id",log_share_id);
                    return new DataResponse().setCode("0").setStatus(Status.SUCCESS).setData(result);
                } catch (Exception e) {
                    e.printStackTrace();
                    return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("小程序码生成失败");
                }
            }
        }
        // Requests without a product, or products whose can_mini_show is not "Y", reach this path
        // and send the scene itself to getWXACode instead of a stored id.
        log.info("----jumpUrl----" + sceneValue.toString());
        if(sceneValue.containsKey("product_price")){
            sceneValue.remove("product_price");
        }

        // material_id is dropped from the scene sent to the code service, so a material shared
        // without a custom url opens goods detail with only the remaining parameters.
        if(sceneValue.containsKey("material_id")){
            sceneValue.remove("material_id");
        }
        JSONObject param = new JSONObject() ;
        param.put("scene_param",sceneValue);
        param.put("page", url);
        param.put("mini_appid", miniAppid);
        try {
            // The scene object itself is sent here as scene_param, unlike the unlimited path
            // above, which sends only the LogMpCode id.
            JSONObject result = wechatAgent.getData(param, "/wechat/mini/getWXACode");
            if (result.containsKey("qr_base64")) {

                JSONObject dataObject = new JSONObject();
                dataObject.put("qrcodeStream",result.getString("qr_base64"));
                dataObject.put("log_share_id",log_share_id);
                log.info("生成小程序二维码参数=========>>>>>>>>>" + dataObject);

                return new DataResponse().setData(dataObject).setStatus(Status.SUCCESS).setCode("0");
            }
            result.put("log_share_id",log_share_id);
            return new DataResponse().setCode("0").setStatus(Status.SUCCESS).setData(result);
        } catch (Exception e) {
            e.printStackTrace();
            return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("小程序码生成失败");
        }
    }




    @ApiOperation(value = "获取小程序码", notes = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {<br>\"user_id\":\"13000000000\",\n<br>\"product_id\":\"商品id\",\n<br>\"material_id\":\"素材id\",\n<br>\"team_id\":\"团队id\"\n<br>},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}")
    @RequestMapping(value = "/getMpCode", method = RequestMethod.POST)
    public DataResponse getMpCode(@RequestBody DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        try {
            JSONObject result = wechatOpenAuthorizer.getMpCode(data);
            // A result with a url key is reduced to just that url; any other result is returned
            // whole with code "0".
            if (result.containsKey("url")) {
                JSONObject dataObject = new JSONObject();
                dataObject.put("url",result.getString("url"));
                return new DataResponse().setData(dataObject).setStatus(Status.SUCCESS).setCode("0");
            }
            return new DataResponse().setCode("0").setStatus(Status.SUCCESS).setData(result);
        } catch (Exception e) {
            e.printStackTrace();
            return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("小程序码生成失败");
        }
    }

    /**
     * Makes a new ObjectId for a share that is about to happen without writing anything; the
     * client returns it to /add as log_share_id so that it becomes the stored record's _id.
     */
    @RequestMapping(value = "getLogShareId", method = RequestMethod.POST)
    public @ResponseBody
    DataResponse getLogShareId(HttpServletRequest request) {
        ObjectId share_log_id = new ObjectId();

        JSONObject data = new JSONObject();
        data.put("log_share_id",share_log_id.toString());
        log.info("生成新的分享id======>>" + share_log_id.toString());
        return new DataResponse().setCode("0").setMsg("请求成功").setData(data).setStatus(Status.SUCCESS);
    }

}
