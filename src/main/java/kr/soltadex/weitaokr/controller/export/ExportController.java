/*
 * Publishes five fixed POST routes under /export/. Each route hands its DataRequest body to the
 * ExportService method of matching purpose and returns that DataResponse unchanged. Unlike the
 * gateway controllers, no path string is built; the choice of route alone picks the service
 * method. The controller adds no validation, error handling or state, so all paging, time-window
 * and type handling sits in ExportService.
 */
package kr.soltadex.weitaokr.controller.export;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.weitaokr.service.ExportService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@Api(value = "导出",description = "导出管理",tags = "export")
@RefreshScope
@RestController
public class ExportController {

    /**
     * The single collaborator, injected by Spring. Each handler delegates to exactly one of its
     * methods.
     */
    @Autowired
    ExportService exportService;

    /**
     * 导出分享日志
     */
    @RequestMapping(value = "/export/shareLog", method = RequestMethod.POST)
    @ApiOperation(value = "导出分享日志", notes = "{\n" +
            "\"id\": \"string\",\n" +
            "\"method\": \"string\",\n" +
            "\"sign\": \"string\",\n" +
            "\"source\": \"WHALE\",\n" +
            "\"timestamp\": \"string\",\n" +
            "\"access_key\": \"string\",\n" +
            "\"data\": {\n" +
            "\"page_num\":\"0\",\n" +
            "\"page_size\":\"10\",\n" +
            "\"type\":\"data\",\n" +
                "\"begin_time\": \"2019-01-14 00:00:00\",\n" +
                "\"end_time\": \"2019-01-19 00:00:00\"\n" +
            "}\n" +
            "}")
    public DataResponse exportShare(@RequestBody DataRequest dataRequest) {
        // The Swagger sample shows paging (page_num, page_size), a type and a begin_time/end_time
        // window inside data. The body is passed on as is, so ExportService decides how those
        // fields are read.
        return exportService.exportShare(dataRequest);
    }

    /**
     * Carries no Swagger notes. The shareLog sample is the only request shape documented in this
     * controller.
     */
    @RequestMapping(value = "/export/createMaterial", method = RequestMethod.POST)
    public DataResponse exportCreateMaterial(@RequestBody DataRequest dataRequest){
        return exportService.exportCreateMaterial(dataRequest);
    }

    @RequestMapping(value = "/export/queryShare", method = RequestMethod.POST)
    public DataResponse queryShare(@RequestBody DataRequest dataRequest){
        return exportService.queryShare(dataRequest);
    }

    /**
     * The route ends in queryShareBrowse while the handler and service method are named
     * queryShareLook. Clients must use the route string.
     */
    @RequestMapping(value = "/export/queryShareBrowse", method = RequestMethod.POST)
    public DataResponse queryShareLook(@RequestBody DataRequest dataRequest){
        return exportService.queryShareLook(dataRequest);
    }

    @RequestMapping(value = "/export/queryCreateMaterial", method = RequestMethod.POST)
    public DataResponse queryCreateMaterial(@RequestBody DataRequest dataRequest){
        return exportService.queryCreateMaterial(dataRequest);
    }
}
