/*
 * Relays /ui requests to backend management endpoints. Two handlers forward the DataRequest
 * unchanged through the UiService client, turning /ui/activity/mob/X into
 * /management/activity/mob/X and /ui/order/X into /management/order/X. webApiRequest3 instead
 * posts over okhttp to the configured pay domain under /api/management/activity/mob/ and parses
 * the reply into a DataResponse. None of these paths is on MyFilter's whitelist, so each call
 * arrives only after its signature check passes.
 */
package kr.soltadex.weitaokr.controller.ui;

import com.alibaba.fastjson.JSONObject;

import kr.soltadex.business.common.feignclient.UiService;
import kr.soltadex.common.util.HttpClient;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import okhttp3.Request;
import okhttp3.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RefreshScope
@RequestMapping("/ui")
public class UiController {

    private static final Logger log = LogManager.getLogger(UiController.class);

    @Autowired
    UiService uiService;

    @Autowired
    MongoTemplate mongoTemplate;

    /**
     * Base URL for webApiRequest3; it is joined directly to a path starting with "/api", so a
     * trailing slash here would yield a double slash.
     */
    @Value("${weixin.server.pay.domain}")
    String server_doamin;

    @RequestMapping(value = "/activity/mob/{path}", method = RequestMethod.POST)
    public DataResponse webApiRequest(@PathVariable("path") String path, @RequestBody DataRequest request) {
        // For path "list" the call goes to /management/activity/mob/list on the UiService client.
        String real_path = "/management/activity/mob/" + path;
        log.info("uiController" + real_path);
        return uiService.getData(real_path, request);
    }

    /**
     * 订单管理接口
     *
     * @param path    类型 接口路径
     * @param request 请求参数
     */
    @RequestMapping(value = "/order/{path}", method = RequestMethod.POST)
    public DataResponse orderManagement(@PathVariable("path") String path, @RequestBody DataRequest request) {
        String real_path = "/management/order/" + path;
        log.info("uiController" + real_path);
        return uiService.getData(real_path, request);
    }

    @RequestMapping(value = "/activity/mobV1/{path}", method = RequestMethod.POST)
    public DataResponse webApiRequest3(@PathVariable("path") String path, @RequestBody DataRequest request) {
        try {
            HttpClient httpClient = new HttpClient();
            String real_path = "/api/management/activity/mob/" + path;
            // The posted body is the text of request.toString(), sent with the HttpClient.JSON
            // media type.
            okhttp3.RequestBody body = okhttp3.RequestBody.create(HttpClient.JSON, request.toString());
            Request requestm = new Request.Builder()
                    .url(server_doamin + real_path)
                    .addHeader("Content-Type", "application/json; charset=utf-8")
                    .post(body)
                    .build();
            Response responsem = httpClient.post(requestm);
            // The whole reply body is read as one string; the HTTP status is not checked, so an
            // error reply is still parsed as a DataResponse.
            String returns = responsem.body().string();
            DataResponse response = (DataResponse) JSONObject.parseObject(returns, DataResponse.class);
            return response;
        } catch (Exception e) {
            // Any failure, whether connecting, reading or parsing, becomes a new DataResponse
            // whose msg is the exception's localized message, which can be null.
            return new DataResponse().setMsg(e.getLocalizedMessage());
        }
    }




}
