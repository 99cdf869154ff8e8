/*
 * Forwards POST /wxAuth/{path} to the same path on the WechatService client and returns its
 * DataResponse unchanged. Unlike the other controllers it binds no @RequestBody;
 * DataRequest.getRequestPayload builds the request from the servlet request itself. /wxAuth is not
 * whitelisted in MyFilter, so calls reach this method only after the access_key, timestamp and
 * sign checks pass.
 */
package kr.soltadex.weitaokr.controller.wechat;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kr.soltadex.business.common.feignclient.WechatService;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * 微信授权管理
 *
 */
@Api(value = "微信平台管理", description = "微信公众平台服务", tags = "wechatService")
@RefreshScope
@RestController
public class WxAuthController {

    private static final Logger log = LogManager.getLogger(WxAuthController.class);

    @Autowired
    WechatService wechatService;

    /**
     * 微信授权管理
     *
     * @param path 请求path
     * @return with data
     */
    @ResponseBody
    @ApiOperation(value = "微信授权管理", notes = "测试参数<br>{<br>\"id\": \"string\",<br>\"method\": \"string\",<br>\"sign\": \"string\",<br>\"source\": \"WHALE\",<br>\"timestamp\": \"string\",<br>\"access_key\": \"string\",<br>\"data\": {<br>\"user_id\": \"登陆用户主键\",<br>\"name\": \"团队名称\"<br>}<br>}")
    @RequestMapping(value = "/wxAuth/{path}", method = RequestMethod.POST)
    public DataResponse wxAuth(@PathVariable("path") String path
            , HttpServletRequest request, HttpServletResponse response) {
        // For path "callback" the target is /wxAuth/callback.
        String real_path = "/wxAuth/" + path;
        // The servlet request here is the body-reading wrapper MyFilter passed down the chain,
        // whose body the filter has already read once.
        DataRequest data_request = DataRequest.getRequestPayload(request);

        DataResponse data_response = wechatService.getData(real_path, data_request);
        return data_response;
    }

}
