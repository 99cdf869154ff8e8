/*
 * Exposes two POST routes, /settlement/{path} and /teamMemmberCommission/{path}. Each handler
 * prefixes the single captured segment with its own fixed route and forwards it, with the
 * unchanged DataRequest body, to orderService.getData. The DataResponse is returned to the caller
 * as is. The injected orderService is the only member both handlers use.
 */
package kr.soltadex.weitaokr.controller.settlement;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import kr.soltadex.business.common.feignclient.OrderService;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * 结算管理
 */
@Api(value = "结算管理", description = "结算管理", tags = {"settlement"})
@RestController
@RefreshScope
public class SettlementController {
    /**
     * 日志
     */
    private static final Logger log = LogManager.getLogger(SettlementController.class);
    /**
     * 订单服务
     */
    @Autowired
    OrderService orderService;

    /**
     * 结算单管理
     *
     * @param path    请求路径
     * @param request 请求主体
     * @return DataResponse
     */
    @ApiOperation(value = "结算单管理",
            notes = "测试参数<br>{<br>" +
                    "\"id\": \"string\",<br>" +
                    "\"method\": \"string\",<br>" +
                    "\"sign\": \"string\",<br>" +
                    "\"source\": \"WHALE\",<br>" +
                    "\"timestamp\": \"string\",<br>" +
                    "\"access_key\": \"string\",<br>" +
                    "\"data\": {<br>" +
                    "\"user_id\": \"登陆用户主键\",<br>" +
                    "\"name\": \"团队名称\"<br>" +
                    "}<br>" +
                    "}"
    )
    @RequestMapping(value = {"/settlement/{path}"}, method = RequestMethod.POST)
    public DataResponse teamRequest(@PathVariable(value = "path") String path, @RequestBody DataRequest request) {
        // {path} holds one URL segment only. "/settlement/list" forwards "/settlement/list", while
        // "/settlement/a/b" matches neither handler here.
        String real_path = "/settlement/" + path;
        // The body is bound by @RequestBody, so Spring rejects a missing or unreadable body before
        // this call; there is no null fallback as in the bankroll handler.
        return orderService.getData(real_path, request);
    }

    /**
     * 团队成员提成管理
     *
     * @param path    请求路径
     * @param request 请求主体
     * @return DataResponse
     */
    @ApiOperation(value = "团队类型管理",
            notes = "测试参数<br>{<br>" +
                    "\"id\": \"string\",<br>" +
                    "\"method\": \"string\",<br>" +
                    "\"sign\": \"string\",<br>" +
                    "\"source\": \"WHALE\",<br>" +
                    "\"timestamp\": \"string\",<br>" +
                    "\"access_key\": \"string\",<br>" +
                    "\"data\": {<br>" +
                    "\"user_id\": \"登陆用户主键\",<br>" +
                    "\"name\": \"团队名称\"<br>" +
                    "}<br>" +
                    "}"
    )
    @RequestMapping(value = {"/teamMemmberCommission/{path}"}, method = RequestMethod.POST)
    public DataResponse teamMemmberCommissionRequest(@PathVariable(value = "path") String path, @RequestBody DataRequest request) {
        // The prefix is rebuilt from this literal, spelling included, so the forwarded path equals
        // the requested one, e.g. "/teamMemmberCommission/detail". Renaming the mapping without
        // this string would make them differ.
        String real_path = "/teamMemmberCommission/" + path;
        // This goes to the same orderService as the settlement handler; the two routes differ only
        // in the prefix of the path string.
        return orderService.getData(real_path, request);
    }
}
