/*
 * Acts as a pass-through gateway for material, material group, product, team product, team
 * material and news routes. Each handler turns the URL back into a path string and hands it to a
 * client together with the DataRequest. DataService receives everything except batch publishing of
 * team products, which goes to TeamService. One catch-all product handler reads and parses the raw
 * body itself, so it can answer 400 on bad input. Apart from the logger, the two injected clients
 * are the only shared state, and nothing is kept between calls.
 */
package kr.soltadex.weitaokr.controller.data;

import com.alibaba.fastjson.JSONObject;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kr.soltadex.business.common.feignclient.DataService;
import kr.soltadex.business.common.feignclient.TeamService;
import kr.soltadex.common.util.Requestutils;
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

@Api(value = "素材服务",description = "素材服务",tags = {"dataService"})
@RefreshScope
@RestController
public class DataController {

    // Used only by productAllRequest, to record request bodies that could not be read or parsed.
    private final static Logger log = LogManager.getLogger(DataController.class);

    // Receives every forwarded request except the batchPublishTeamProduct case in
    // teamProductRequest.
    @Autowired
    DataService dataService;

    // Used only when teamProductRequest receives the segment batchPublishTeamProduct.
    @Autowired
    TeamService teamService;

    /**
     * 素材
     */
    @ApiOperation(value = "素材管理",notes = "测试参数<br>{<br>"
            + "\"id\": \"string\",<br>"
            + "\"method\": \"string\",<br>"
            + "\"sign\": \"string\",<br>"
            + "\"source\": \"WHALE\",<br>"
            + "\"timestamp\": \"string\",<br>"
            + "\"access_key\": \"string\",<br>"
            + "\"data\": {<br>"
            + "\"user_id\": \"登陆用户主键\",<br>"
            + "\"name\": \"团队名称\"<br>"
            + "}<br>"
            + "}")
    @RequestMapping(value = "/material/{path}", method = RequestMethod.POST)
    public DataResponse materialRequest(@PathVariable("path") String path, @RequestBody DataRequest request){
        // The prefix is added back because Spring binds only the trailing segment: /material/save
        // gives path "save" and real_path "/material/save".
        String real_path = "/material/" + path;
        return dataService.getData(real_path,request);
    }

    /**
     * 素材组
     */
    @ApiOperation(value = "素材组管理",notes = "测试参数<br>{<br>"
            + "\"id\": \"string\",<br>"
            + "\"method\": \"string\",<br>"
            + "\"sign\": \"string\",<br>"
            + "\"source\": \"WHALE\",<br>"
            + "\"timestamp\": \"string\",<br>"
            + "\"access_key\": \"string\",<br>"
            + "\"data\": {<br>"
            + "\"user_id\": \"登陆用户主键\",<br>"
            + "\"name\": \"团队名称\"<br>"
            + "}<br>"
            + "}")
    @RequestMapping(value = "/materialGroup/{path}", method = RequestMethod.POST)
    public DataResponse materialGroupRequest(@PathVariable("path") String path, @RequestBody DataRequest request){
        // Same rebuild as the other handlers. The downstream route is expected to carry the
        // /materialGroup prefix exactly as the client sent it.
        String real_path = "/materialGroup/" + path;
        return dataService.getData(real_path,request);
    }

    /**
     * 商品管理
     */
    @ApiOperation(value = "商品管理",notes = "测试参数<br>{<br>"
            + "\"id\": \"string\",<br>"
            + "\"method\": \"string\",<br>"
            + "\"sign\": \"string\",<br>"
            + "\"source\": \"WHALE\",<br>"
            + "\"timestamp\": \"string\",<br>"
            + "\"access_key\": \"string\",<br>"
            + "\"data\": {<br>"
            + "\"user_id\": \"登陆用户主键\",<br>"
            + "\"name\": \"团队名称\"<br>"
            + "}<br>"
            + "}")
    @RequestMapping(value = "/product/{path}", method = RequestMethod.POST)
    public DataResponse productRequest(@PathVariable("path") String path, @RequestBody DataRequest request){
        String real_path = "/product/" + path;
        return dataService.getData(real_path,request);
    }

    /**
     * 商品管理
     */
    @ApiOperation(value = "商品管理",notes = "测试参数<br>{<br>"
            + "\"id\": \"string\",<br>"
            + "\"method\": \"string\",<br>"
            + "\"sign\": \"string\",<br>"
            + "\"source\": \"WHALE\",<br>"
            + "\"timestamp\": \"string\",<br>"
            + "\"access_key\": \"string\",<br>"
            + "\"data\": {<br>"
            + "\"user_id\": \"登陆用户主键\",<br>"
            + "\"name\": \"团队名称\"<br>"
            + "}<br>"
            + "}")
    @RequestMapping(value = "/product/v2/{path}", method = RequestMethod.POST)
    public DataResponse teamMaterialGroupRequest(@PathVariable("path") String path, @RequestBody DataRequest request){
        String real_path = "/product/v2/" + path;
        return dataService.getData(real_path,request);
    }


    // Catch-all for product routes that neither /product/{path} nor /product/v2/{path} matches,
    // such as /product/a/b or /product/v2/a/b. Without @RequestBody, the body is read and
    // converted by hand.
    @RequestMapping(value = "/product/**", method = RequestMethod.POST)
    public DataResponse productAllRequest(HttpServletRequest request, HttpServletResponse response){
        // getServletPath leaves out the context path and the query string. The path forwarded is
        // therefore the matched route itself rather than a prefix plus one segment.
        String real_path = request.getServletPath();
        // Stays null only on the failure branch, and that branch returns before the forwarding
        // call.
        DataRequest dataRequest = null;
        try {
            // The body is read as text through the project's Requestutils helper, since no Spring
            // message conversion runs for this handler.
            String postString = Requestutils.getPostString(request);
            dataRequest = JSONObject.parseObject(postString, DataRequest.class);
        } catch (Exception e) {
            log.error("string to object error:"+e.getLocalizedMessage(),e);
            // Any read or parse error is logged and answered with HTTP 400 and a null body.
            // Nothing is thrown to Spring's error handling, and nothing reaches DataService.
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            return null;
        }
        // The whole servlet path is passed on, so /product/a/b is forwarded as "/product/a/b" with
        // the parsed request.
        return dataService.getData(real_path,dataRequest);
    }

    /**
     * 团队商品接口
     */
    @ApiOperation(value = "团队商品管理",notes = "测试参数<br>{<br>"
            + "\"id\": \"string\",<br>"
            + "\"method\": \"string\",<br>"
            + "\"sign\": \"string\",<br>"
            + "\"source\": \"WHALE\",<br>"
            + "\"timestamp\": \"string\",<br>"
            + "\"access_key\": \"string\",<br>"
            + "\"data\": {<br>"
            + "\"user_id\": \"登陆用户主键\",<br>"
            + "\"name\": \"团队名称\"<br>"
            + "}<br>"
            + "}")
    @RequestMapping(value = "/teamProduct/{path}", method = RequestMethod.POST)
    public DataResponse teamProductRequest(@PathVariable("path") String path, @RequestBody DataRequest request){
        String real_path = "/teamProduct/" + path;
        // The string comparison is exact and case-sensitive. Only batchPublishTeamProduct switches
        // to TeamService, and it sends the same real_path and body. Every other segment, including
        // a different casing, falls through to DataService.
        if ("batchPublishTeamProduct".equals(path)) {
            return teamService.getData(real_path,request);
        }
        return dataService.getData(real_path,request);
    }

    /**
     * 团队素材管理
     */
    @ApiOperation(value="团队素材管理",notes="测试参数<br>{<br>"
            + "\"id\": \"string\",<br>"
            + "\"method\": \"string\",<br>"
            + "\"sign\": \"string\",<br>"
            + "\"source\": \"WHALE\",<br>"
            + "\"timestamp\": \"string\",<br>"
            + "\"access_key\": \"string\",<br>"
            + "\"data\": {<br>"
            + "\"user_id\": \"登陆用户主键\",<br>"
            + "\"name\": \"团队名称\"<br>"
            + "}<br>"
            + "}")
    @RequestMapping(value = "/teamMaterial/{path}", method = RequestMethod.POST)
    public DataResponse teamMaterialRequest(@PathVariable("path") String path, @RequestBody DataRequest request){
        // Forwarded as /teamMaterial/ plus the segment, with no team-specific handling, unlike
        // teamProductRequest.
        String real_path = "/teamMaterial/" + path;
        return dataService.getData(real_path,request);
    }

    /**
     * 团队动态管理
     */
    @ApiOperation(value = "团队动态管理",notes = "测试参数<br>{<br>"
            + "\"id\": \"string\",<br>"
            + "\"method\": \"string\",<br>"
            + "\"sign\": \"string\",<br>"
            + "\"source\": \"WHALE\",<br>"
            + "\"timestamp\": \"string\",<br>"
            + "\"access_key\": \"string\",<br>"
            + "\"data\": {<br>"
            + "\"user_id\": \"登陆用户主键\",<br>"
            + "\"name\": \"团队名称\"<br>"
            + "}<br>"
            + "}")
    @RequestMapping(value = "/data/teamNews/{path}", method = RequestMethod.POST)
    public DataResponse teamNewsRequest(@PathVariable("path") String path, @RequestBody DataRequest request){
        // The /data prefix stays in the forwarded path, so DataService receives "/data/teamNews/x"
        // for /data/teamNews/x.
        String real_path = "/data/teamNews/" + path;
        return dataService.getData(real_path,request);
    }

    /**
     * 首页动态管理
     */
    @ApiOperation(value = "首页动态管理",notes = "测试参数<br>{<br>"
            + "\"id\": \"string\",<br>"
            + "\"method\": \"string\",<br>"
            + "\"sign\": \"string\",<br>"
            + "\"source\": \"WHALE\",<br>"
            + "\"timestamp\": \"string\",<br>"
            + "\"access_key\": \"string\",<br>"
            + "\"data\": {<br>"
            + "\"user_id\": \"登陆用户主键\",<br>"
            + "\"name\": \"团队名称\"<br>"
            + "}<br>"
            + "}")
    @RequestMapping(value = "/data/indexNews/{path}", method = RequestMethod.POST)
    public DataResponse indexNewsRequest(@PathVariable("path") String path, @RequestBody DataRequest request) {
        // Same pattern as teamNews: /data/indexNews/list is forwarded as "/data/indexNews/list".
        String real_path = "/data/indexNews/" + path;
        return dataService.getData(real_path,request);
    }
}
