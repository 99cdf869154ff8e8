/*
 * Forwards message requests to the MessageService client: a POST to /sysMessage/{path} is passed
 * on with its body unchanged to the same path on that service, and the service's DataResponse is
 * returned to the caller as is.
 */
package kr.soltadex.weitaokr.controller.message;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import kr.soltadex.business.common.feignclient.MessageService;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * 通知服务
 */
@Api(value = "通知服务", description = "通知服务", tags = "sysMessageService")
@RefreshScope
@RestController
public class SysMessageController {

    @Autowired
    MessageService sysMessageService;


    /**
     * 按路径转发到消息服务
     */
    @ApiOperation(value = "通知服务", notes = "测试参数<br>" +
            "{<br>\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"user_id\": \"登陆用户主键\",<br>" +
            "\"name\": \"团队名称\"<br>" +
            "}<br>}")
    @RequestMapping(value = "/sysMessage/{path}", method = RequestMethod.POST)
    public DataResponse generate(@PathVariable(value = "path") String path,
                                 @RequestBody DataRequest dataRequest) {
        // Rebuilds the full path from the one captured segment, so a POST to /sysMessage/send is
        // forwarded as "/sysMessage/send"; a {path} variable matches a single segment, so deeper
        // paths do not reach this method.
        String real_url="/sysMessage/"+path;
        return sysMessageService.getData(real_url, dataRequest);
    }

}
