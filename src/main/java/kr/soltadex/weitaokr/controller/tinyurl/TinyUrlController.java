/*
 * Short-link endpoints that delegate to the TinyUrlService client. POST /tinyUrl/{path} relays the
 * signed request to the same path on that service. GET /s/{path} rebuilds the full short URL, asks
 * the service's /tinyUrl/getOrgUrl for the original URL and redirects the browser there, or to a
 * fixed management page when the lookup does not succeed. MyFilter whitelists /s/ paths, so visits
 * need no signed body, while /tinyUrl/ calls must pass its signature check.
 */
package kr.soltadex.weitaokr.controller.tinyurl;

import com.alibaba.fastjson.JSONObject;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kr.soltadex.business.common.feignclient.TinyUrlService;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * 短链服务接口
 */
@Api(value = "短链服务", description = "短链服务", tags = "tinyurlService")
@RefreshScope
@RestController
public class TinyUrlController {


    private static final Logger log = LogManager.getLogger(TinyUrlController.class);

    /**
     * Prefix for rebuilt short links: the service is queried with this domain plus "/s/" plus the
     * path, never with the path alone.
     */
    @Value("${api.server.domain}")
    String api_server_domain;

    @Autowired
    TinyUrlService tinyUrlService;

    @ApiOperation(value = "短链服务", notes = "测试参数<br>{<br>\"id\": \"string\",<br>\"method\": \"string\",<br>\"sign\": \"string\",<br>\"source\": \"WHALE\",<br>\"timestamp\": \"string\",<br>\"access_key\": \"string\",<br>\"data\": {<br>\"user_id\": \"登陆用户主键\",<br>\"name\": \"团队名称\"<br>}<br>}")
    @RequestMapping(value = "/tinyUrl/{path}", method = RequestMethod.POST)
    public DataResponse generate(@PathVariable("path") String path, @RequestBody DataRequest dataRequest) {
        // For path "create" the call goes to /tinyUrl/create on the service, and its DataResponse
        // is returned as is.
        String real_url = "/tinyUrl/" + path;
        return tinyUrlService.getData(real_url, dataRequest);
    }

    @ApiOperation(value = "短链服务跳转", notes = "测试参数<br>{<br>\"id\": \"string\",<br>\"method\": \"string\",<br>\"sign\": \"string\",<br>\"source\": \"WHALE\",<br>\"timestamp\": \"string\",<br>\"access_key\": \"string\",<br>\"data\": {<br>\"user_id\": \"登陆用户主键\",<br>\"name\": \"团队名称\"<br>}<br>}")
    @RequestMapping(value = "/s/{path}", method = RequestMethod.GET)
    public void visit(@PathVariable("path") String path, HttpServletRequest request, HttpServletResponse response) {
        String real_url = "/tinyUrl/getOrgUrl";
        DataRequest data_request = new DataRequest();
        JSONObject get_param = new JSONObject();
        // Example: with domain D and a visit to /s/abc, tiny_url is D + "/s/abc", the full short
        // URL.
        get_param.put("tiny_url", api_server_domain + "/s/" + path);
        data_request.setData(get_param);
        DataResponse dataResponse = tinyUrlService.getData(real_url, data_request);
        log.info("--获取连接---" + dataResponse);
        try {
            // Only status SUCCESS redirects to org_url; any other status, such as FAILED, sends
            // the visitor to the fallback page.
            if ("SUCCESS".equals(dataResponse.getStatus().toString())) {
                String org_url = dataResponse.getData().getString("org_url");
                response.sendRedirect(org_url);
            } else {
                response.sendRedirect("https://portal.example/manage");
            }
        } catch (IOException e) {
            // Only IOException from sendRedirect is caught; it is printed and the method returns
            // without writing anything further.
            e.printStackTrace();
        }
    }

}
