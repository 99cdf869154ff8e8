/*
 * Forwards team-related POST calls to teamService.getData, with one handler per route: /team,
 * /teamType, /license, /teamGrade and /teamCommissionRule. Each handler takes the single path
 * segment after its route and rebuilds "/<route>/<segment>". It then passes that with the
 * unchanged DataRequest body and returns the DataResponse as is. The handlers check neither the
 * segment nor the body before forwarding, and they share only the injected teamService.
 */
package kr.soltadex.weitaokr.controller.team;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import kr.soltadex.business.common.feignclient.TeamService;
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
 * 团队服务
 */
@Api(value = "团队服务", description = "团队服务", tags = {"teamService"})
@RefreshScope
@RestController
public class TeamController {

    /**
     * 团队服务
     */
    @Autowired
    TeamService teamService;

    /**
     * 团队管理
     *
     * @param path    请求路径
     * @param request 请求主体
     * @return DataResponse
     */
    @ApiOperation(value = "团队管理",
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
    @RequestMapping(value = {"/team/{path}"}, method = RequestMethod.POST)
    public DataResponse teamRequest(@PathVariable(value = "path") String path, @RequestBody DataRequest request) {
        // {path} matches exactly one segment. A POST to "/team/list" forwards "/team/list", while
        // "/team/a/b" matches no handler in this class.
        String real_path = "/team/" + path;
        // Calls go to teamService, not the orderService used by the report and settlement
        // controllers, so path changes here concern only that client.
        return teamService.getData(real_path, request);
    }

    /**
     * 团队类型管理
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
    @RequestMapping(value = {"/teamType/{path}"}, method = RequestMethod.POST)
    public DataResponse teamTypeRequest(@PathVariable(value = "path") String path, @RequestBody DataRequest request) {
        // The literal must stay equal to the mapping's route, because the forwarded path is the
        // request path rebuilt from it. For example, "/teamType/save" forwards "/teamType/save".
        String real_path = "/teamType/" + path;
        // The body reaches getData exactly as Spring bound it; nothing is read or filled in from
        // it here.
        return teamService.getData(real_path, request);
    }

    /**
     * 团队证书管理
     *
     * @param path    请求路径
     * @param request 请求主体
     * @return DataResponse
     */
    @ApiOperation(value = "团队证书管理",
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
    @RequestMapping(value = {"/license/{path}"}, method = RequestMethod.POST)
    public DataResponse licenseRequest(@PathVariable(value = "path") String path, @RequestBody DataRequest request) {
        // This route has no "team" prefix, so only "/license/<segment>" requests land here. For
        // example, "/license/upload" forwards "/license/upload".
        String real_path = "/license/" + path;
        // As in the other handlers, the DataResponse is returned without inspection, so any error
        // status comes from teamService.
        return teamService.getData(real_path, request);
    }

    /**
     * 团队等级管理
     *
     * @param path    请求路径
     * @param request 请求主体
     * @return DataResponse
     */
    @ApiOperation(value = "团队等级管理",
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
    @RequestMapping(value = {"/teamGrade/{path}"}, method = RequestMethod.POST)
    public DataResponse teamGradeRequest(@PathVariable(value = "path") String path, @RequestBody DataRequest request) {
        // A segment with an encoded slash, such as "a%2Fb", is not decoded into two segments as
        // reportRequest does. It is passed through as Spring binds it.
        String real_path = "/teamGrade/" + path;
        // The teamGrade route shares teamService with the other four, so a change to getData's
        // signature touches all five handlers.
        return teamService.getData(real_path, request);
    }

    /**
     * 团队提成规则
     *
     * @param path    请求路径
     * @param request 请求主体
     * @return DataResponse
     */
    @ApiOperation(value = "团队提成规则管理",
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
    @RequestMapping(value = {"/teamCommissionRule/{path}"}, method = RequestMethod.POST)
    public DataResponse teamCommissionRuleRequest(@PathVariable(value = "path") String path, @RequestBody DataRequest request) {
        // "/teamCommissionRule/calc" forwards "/teamCommissionRule/calc". An empty segment such as
        // "/teamCommissionRule/" does not bind {path} and so never reaches this line.
        String real_path = "/teamCommissionRule/" + path;
        // Last of the five pass-throughs; adding a route means repeating this mapping and prefix
        // pair with matching text.
        return teamService.getData(real_path, request);
    }
}
