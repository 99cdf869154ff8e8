/*
 * Serves the /order endpoints. Most of them take a DataRequest envelope (access_key, data, sign,
 * timestamp and so on, as the Swagger notes show), pass it unchanged to OrderService, and return
 * its DataResponse as is. Only GET /order/getUrl has logic of its own. It redirects the browser to
 * an order page. First it checks that the requested path stays on the configured pay domain. If
 * the user agent is WeChat's in-app browser, it asks WechatService for an OAuth authorize URL and
 * redirects there; otherwise it redirects to the domain plus the path. server_doamin is the one
 * piece of shared state, read by both getOrderUrl and isOnServerDomain.
 */
package kr.soltadex.weitaokr.controller;

import com.alibaba.fastjson.JSONObject;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kr.soltadex.business.common.feignclient.WechatService;
import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import kr.soltadex.weitaokr.service.OrderService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@Api(value = "订单管理", description = "订单管理", tags = "order")
@RestController
@RefreshScope
@RequestMapping("/order")
public class OrderController {

    private static final Logger log = LogManager.getLogger(OrderController.class);
    /**
     * Receives every create, delete, modify, list, search, detail and count request body exactly
     * as the client sent it.
     */
    @Autowired
    OrderService orderService;
    /**
     * Used only by getOrderUrl, to fetch a WeChat authorize URL.
     */
    @Autowired
    WechatService wechatService;

    @Value("${weixin.server.pay.domain}")
    String server_doamin;

    /**
     * 新增
     */
    @ApiOperation(value = "新增", notes = "测试参数<br>" + "{ \n<br>\"access_key\": \"string\", \n"
            + "<br>\"data\": { \n"
            + "  \"user_id\" : \"13800000000\",\n" + "    \"productList\" : [ \n"
            + "        {	\n"
            + "            \"product_id\":\"\",\n" + "            \"product_image_url\":\"\",\n"
            + "            \"product_name\" : \"测试商品\",\n" + "            \"product_desc\":\"5000ml装\",\n"
            + "            \"product_num\" : \"3\",\n"
            + "            \"product_price\" : \"12312\"\n" + "        }\n" + "    ],\n"
            + "    \"order_num\" : \"3\",\n" + "    \"order_freight\" : \"112\",\n"
            + "    \"order_reback_time\" : {\n"
            + "         \"time\":\"2017-01-11 11:11:11\",\n" + "         \"cycle\":\"每周\"\n"
            + "       },\n" + "    \"order_time\" : \"2017-01-11 11:11:11\",\n"
            + "    \"order_price\" : 123,\n" + "    \"order_vip\" : {\n"
            + "        \"vip_name\" : \"李四\",\n"
            + "        \"vip_id\" : \"5a3c7b0143f091d145b93ec2\"\n" + "    },\n"
            + "    \"recurrence\" : {\n" + "        \"type\" : \"Custom/Fixed\",\n"
            + "        \"value\" : \"week/day/not/year/month/week,1\"\n" + "    }\n" + "    },\n"
            + "<br>\"id\": \"string\", " + "\n<br>\"method\": \"string\", \n"
            + "<br>\"sign\": \"string\", \n" + "<br>\"source\": \"WHALE\", \n"
            + "<br>\"timestamp\": \"string\" " + "\n<br>}")
    @RequestMapping(value = "/create", method = RequestMethod.POST)
    public DataResponse create(@RequestBody DataRequest dataRequest) {
        // No checking happens here; the productList, order_vip and recurrence fields shown in the
        // notes reach OrderService as sent.
        return orderService.add(dataRequest);
    }

    /**
     * 删除
     */
    @ApiOperation(value = "删除", notes = "测试参数<br>" + "{ \n<br>\"access_key\": \"string\", \n"
            + "<br>\"data\": {\"id\":\"123123123213\",\"user_id\":\"123213\"},\n"
            + "<br>\"id\": \"string\", " + "\n<br>\"method\": \"string\", \n"
            + "<br>\"sign\": \"string\", \n" + "<br>\"source\": \"WHALE\", \n"
            + "<br>\"timestamp\": \"string\" " + "\n<br>}")
    @RequestMapping(value = "/remove", method = RequestMethod.POST)
    public DataResponse remove(@RequestBody DataRequest dataRequest) {
        // The notes show data carrying the order id and the owning user_id.
        return orderService.del(dataRequest);
    }

    /**
     * 修改
     */
    @ApiOperation(value = "修改", notes = "测试参数<br>" + "{ \n<br>\"access_key\": \"string\", \n"
            + "<br>\"data\": { \n" + "  \"user_id\" : \"13800000000\",\n"
            + "    \"id\" : \"5a3c7b0143f091d145b93ec2\",\n" + "    \"productList\" : [ \n"
            + "        {	\n"
            + "            \"product_id\":\"5a3c7b0143f091d145b\",\n"
            + "            \"product_image_url\":\"goods_imgs/5a434d4cca2d3c2a3fa64f9d/5a434d4cca2d3c2a3fa64f9d-1514381912902.jpg\",\n"
            + "            \"product_name\" : \"测试商品\",\n" + "            \"product_desc\":\"5000ml装\",\n"
            + "            \"product_num\" : \"3\",\n"
            + "            \"product_revisit_time\" : \"2017-01-11 11:11:11\",\n"
            + "            \"product_price\" : \"12312\"\n" + "        }\n" + "    ],\n"
            + "    \"order_num\" : \"3\",\n" + "    \"order_freight\" : \"112\",\n"
            + "    \"order_reback_time\" : {\n"
            + "         \"time\":\"2017-01-11 11:11:11\",\n" + "         \"cycle\":\"每周\"\n"
            + "       },\n" + "    \"order_time\" : \"2017-01-11 11:11:11\",\n"
            + "    \"order_price\" : 123,\n" + "    \"order_vip\" : {\n"
            + "        \"vip_name\" : \"李四\",\n"
            + "        \"vip_id\" : \"5a3c7b0143f091d145b93ec2\"\n" + "    },\n"
            + "    \"recurrence\" : {\n" + "        \"type\" : \"Custom/Fixed\",\n"
            + "        \"value\" : \"week/day/not/year/month/week,1\"\n" + "    }\n" + "    },\n"
            + "<br>\"id\": \"string\", " + "\n<br>\"method\": \"string\", \n"
            + "<br>\"sign\": \"string\", \n" + "<br>\"source\": \"WHALE\", \n"
            + "<br>\"timestamp\": \"string\" " + "\n<br>}")
    @RequestMapping(value = "/mod", method = RequestMethod.POST)
    public DataResponse mod(@RequestBody DataRequest dataRequest) {
        // Same envelope as create, plus the order id and per-product fields such as
        // product_revisit_time.
        return orderService.mod(dataRequest);
    }

    /**
     * 查询
     */
    @ApiOperation(value = "查询", notes = "测试参数<br>" + "{ \n<br>\"access_key\": \"string\", \n"
            + "<br>\"data\": {\"user_id\":\"00001\",\"query_type\":\"全部：“”,待付款：-1 ,代发货：0 ,已发货：1 ,退货：3\n"
            + "\",\"page_size\":\"10\",\"page_num\":\"0\",\"vip_id\":\"\",\"id\":\"00001\"},\n"
            + "<br>\"id\": \"string\", " + "\n<br>\"method\": \"string\", \n"
            + "<br>\"sign\": \"string\", \n" + "<br>\"source\": \"WHALE\", \n"
            + "<br>\"timestamp\": \"string\" " + "\n<br>}")
    @RequestMapping(value = "/query", method = RequestMethod.POST)
    public DataResponse queryList(@RequestBody DataRequest dataRequest) {
        // The notes give the query_type codes: empty for all, -1 awaiting payment, 0 awaiting
        // shipment, 1 shipped, 3 returned. Paging comes in page_size and page_num.
        return orderService.queryList(dataRequest);
    }

    /**
     * 搜索
     */
    @ApiOperation(value = "搜索", notes = "测试参数<br>" + "{ \n<br>\"access_key\": \"string\", \n"
            + "<br>\"data\": {\"user_id\":\"00001\",\"content\":\"搜索内容(文本类型 如：张/date类型 如：2017-10-04 00:00:00 ~ 2017-11-09 00:00:00)\",\"type\":\"text/date\",\"page_size\":\"10\",\"page_num\":\"0\"},\n"
            + "<br>\"id\": \"string\", " + "\n<br>\"method\": \"string\", \n"
            + "<br>\"sign\": \"string\", \n" + "<br>\"source\": \"WHALE\", \n"
            + "<br>\"timestamp\": \"string\" " + "\n<br>}")
    @RequestMapping(value = "/search", method = RequestMethod.POST)
    public DataResponse search(@RequestBody DataRequest dataRequest) {
        // type selects text search or a date range written as "start ~ end" in content.
        return orderService.search(dataRequest);
    }

    /**
     * 查询订单详情
     */
    @ApiOperation(value = "查询订单详情", notes = "测试参数<br>" + "{ \n<br>\"access_key\": \"string\", \n"
            + "<br>\"data\": {\"order_id\":\"5ae30cb97582b80b0a16a06e\",\"user_id\":\"13800000000\"},\n"
            + "<br>\"id\": \"string\", " + "\n<br>\"method\": \"string\", \n"
            + "<br>\"sign\": \"string\", \n" + "<br>\"source\": \"WHALE\", \n"
            + "<br>\"timestamp\": \"string\" " + "\n<br>}")
    @RequestMapping(value = "/info", method = RequestMethod.POST)
    public DataResponse info(@RequestBody DataRequest dataRequest) {
        // Looks up one order by order_id for the given user_id.
        return orderService.info(dataRequest);
    }

    /**
     * 根据类型调整 订单地址
     */
    @RequestMapping(value = "/getUrl", method = RequestMethod.GET)
    public DataResponse getOrderUrl(HttpServletRequest request, HttpServletResponse response) {
        // Stays empty until one of the returns below sets its status, code and message.
        DataResponse result = new DataResponse();
        String userAgent = request.getHeader("user-agent");
        boolean is_weixin = false;
        // A user agent containing "micromessenger" marks WeChat's in-app browser. Lowercasing
        // makes the match case-insensitive, and a missing header counts as a plain browser.
        if (userAgent != null && userAgent.toLowerCase().contains("micromessenger")) {
            is_weixin = true;
        }
        String url = request.getParameter("url");
        String order_id = request.getParameter("order_id");
        log.info("----server_doamin--" + server_doamin);
        log.info("--request---" + url + "--order_id---" + order_id);
        log.info(is_weixin);
        // The check runs before either branch builds a redirect, so a url parameter that changes
        // the host stops here with code "-1". A null url fails the same way.
        if (!isOnServerDomain(url)) {
            return result.setStatus(Status.FAILED).setCode("-1").setMsg("获取订单信息失败");
        }
        if (is_weixin) {
            JSONObject get_param = new JSONObject();

            // The request asks for the snsapi_userinfo scope. Its redirect_url hands order_id and
            // the original url on to the callback path as query parameters.
            JSONObject post_param = new JSONObject();
            post_param.put("method", "getOrderVipOpenidAuthorizeUrl");
            post_param.put("order_id", order_id);
            post_param.put("url", url);
            post_param.put("scope", "snsapi_userinfo");
            post_param.put("redirect_url",
                    "/wechat/callback/getWebAuthorize?order_id=" + order_id + "&order_url=" + url);
            // The WeChat service expects data to hold two objects, get_param (left empty here) and
            // post_param.
            JSONObject param = new JSONObject();
            param.put("get_param", get_param);
            param.put("post_param", post_param);
            DataRequest data_request = new DataRequest();
            data_request.setData(param);
            DataResponse data_response = null;
            try {
                // 调用微信 获取授权接口
                data_response =
                        wechatService.getData("/wechat/public/authorize/getAuhtorizeUrl", data_request);
            } catch (CommonException e) {
                // A CommonException's own code and message go back to the caller instead of the
                // generic "-1".
                log.error("get weixin authorizhe error:" + e.getLocalizedMessage(), e);
                return result.setStatus(Status.FAILED).setCode(e.getCode()).setMsg(e.getMessage());
            } catch (Exception e) {
                // Any other exception is only logged. data_response then stays null and is handled
                // by the check below.
                log.error("get weixin authorizhe error:" + e.getLocalizedMessage(), e);
            }
            // Turning null into a failed response lets the single status check below cover both a
            // thrown exception and a missing reply.
            if (data_response == null) {
                data_response = new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("获取订单信息失败");
            }
            log.info("data_response-----" + data_response);
            if (!Status.SUCCESS.equals(data_response.getStatus())) {
                return result.setStatus(Status.FAILED).setCode("-1").setMsg("获取订单信息失败");
            }
            JSONObject result_jo = data_response.getData();
            // A successful reply is still rejected if it has no data or no authorize_url key.
            if (result_jo == null || !result_jo.containsKey("authorize_url")) {
                return result.setStatus(Status.FAILED).setCode("-1").setMsg("获取订单信息失败");
            }
            url = result_jo.getString("authorize_url");
            // An authorize_url key holding a value that StringUtils.isNull rejects fails the same
            // way as a missing key.
            if (StringUtils.isNull(url)) {
                return result.setStatus(Status.FAILED).setCode("-1").setMsg("获取订单信息失败");
            }
            log.info(url);
            try {
                // A failed redirect is only logged, and the method still falls through to the
                // success result at the end.
                response.sendRedirect(url);
            } catch (Exception e) {
                log.error(" error:" + e.getLocalizedMessage(), e);
            }
        } else {

            try {
                url = server_doamin + url + "?order_id=" + order_id;
                log.info(url);
                response.sendRedirect(url);
            } catch (Exception e) {
                log.error(" error:" + e.getLocalizedMessage(), e);
            }
        }
        // Reached on both branches after the redirect attempt, whether or not sendRedirect threw.
        return result.setStatus(Status.SUCCESS).setCode("0").setMsg("获取订单信息......");
    }

    private boolean isOnServerDomain(String path) {
        // With a null path or a null domain there is nothing to compare, so the answer is false.
        if (path == null || server_doamin == null) {
            return false;
        }
        try {
            URI base = new URI(server_doamin);
            URI target = new URI(server_doamin + path);
            return base.getRawAuthority() != null
                    && base.getRawAuthority().equalsIgnoreCase(target.getRawAuthority())
                    && base.getScheme() != null
                    && base.getScheme().equalsIgnoreCase(target.getScheme());
        } catch (URISyntaxException e) {
            // A string that is not a valid URI, such as a path containing a space, is treated as
            // off-domain.
            return false;
        }
    }

    /**
     * 查询vip订单 订单数量
     */
    @ApiOperation(value = "查询VIP订单数量", notes = "测试参数<br>" + "{ \n<br>\"access_key\": \"string\", \n"
            + "<br>\"data\": {\"order_id\":\"5ae30cb97582b80b0a16a06e\",\"user_id\":\"13800000000\"},\n"
            + "<br>\"id\": \"string\", " + "\n<br>\"method\": \"string\", \n"
            + "<br>\"sign\": \"string\", \n" + "<br>\"source\": \"WHALE\", \n"
            + "<br>\"timestamp\": \"string\" " + "\n<br>}")
    @RequestMapping(value = "/getOrderCount", method = RequestMethod.POST)
    public DataResponse getOrderCount(@RequestBody DataRequest dataRequest) {
        // The notes show data with order_id and user_id. The count itself is computed by
        // OrderService.
        return orderService.getOrderCount(dataRequest);
    }

}
