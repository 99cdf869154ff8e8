/*
 * Exposes sale-figure queries over HTTP under /sale by handing each request to SaleService and
 * returning its DataResponse. The two POST endpoints forward the request body untouched. The GET
 * endpoint builds its own DataRequest from a path segment. When the service reports success with a
 * data.message.oss_url value, it also redirects the HTTP response to that URL.
 */
package kr.soltadex.weitaokr.controller;

import com.alibaba.fastjson.JSONObject;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.servlet.http.HttpServletResponse;

import kr.soltadex.common.util.StringUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import kr.soltadex.weitaokr.service.SaleService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@Api(value = "业绩管理", description = "业绩管理", tags = {"sale"})
@RestController
@RefreshScope
@RequestMapping("/sale")
public class SaleController {
    // Used only to log a failed redirect in querySale.
    private static final Logger log = LogManager.getLogger(SaleController.class);
    // Every endpoint delegates to this service, and this class does no other business logic.
    @Autowired
    SaleService saleService;

    @ApiOperation(value = "查询团队业绩",
            notes = "测试参数<br>" +
                    "{"   +
                        "<br>\"id\": \"string\"," +
                        "<br>\"method\": \"string\"," +
                        "<br>\"sign\": \"string\"," +
                        "<br>\"source\": \"WHALE\"," +
                        "<br>\"timestamp\": \"string\"," +
                        "<br>\"access_key\": \"string\"," +
                        "<br>\"data\": {" +
                            "<br>\"user_id\": \"登陆用户主键\"," +
                            "<br>\"query_type\": \"all、yearly、monthly、daily\"," +
                            "<br>\"team_id\": \"团队id\"" +
                        "<br>}" +
                    "<br>}")
    @RequestMapping(value = "/queryTeamSale", method = RequestMethod.POST)
    public DataResponse queryTeamSale(@RequestBody DataRequest dataRequest) {
        // No validation happens here, so the service's response, or null, is returned as is.
        return saleService.queryTeamSale(dataRequest);
    }


    @ApiOperation(value = "查询个人团队业绩",
            notes = "测试参数<br>" +
                    "{"   +
                    "<br>\"id\": \"string\"," +
                    "<br>\"method\": \"string\"," +
                    "<br>\"sign\": \"string\"," +
                    "<br>\"source\": \"WHALE\"," +
                    "<br>\"timestamp\": \"string\"," +
                    "<br>\"access_key\": \"string\"," +
                    "<br>\"data\": {" +
                    "<br>\"user_id\": \"登陆用户主键\"," +
                    "<br>\"query_type\": \"all、yearly、monthly、daily\"," +
                    "<br>\"team_id\": \"团队id\"" +
                    "<br>}" +
                    "<br>}")
    @RequestMapping(value = "/querySelfSale", method = RequestMethod.POST)
    public DataResponse querySelfSale(@RequestBody DataRequest dataRequest) {
        // Same pass-through as queryTeamSale, routed to the service's self-sale query.
        return saleService.querySelfSale(dataRequest);
    }

    @ApiOperation(value = "查询企业业绩",
            notes = "测试参数<br>" +
                "{"   +
                "<br>\"id\": \"string\"," +
                "<br>\"method\": \"string\"," +
                "<br>\"sign\": \"string\"," +
                "<br>\"source\": \"WHALE\"," +
                "<br>\"timestamp\": \"string\"," +
                "<br>\"access_key\": \"string\"," +
                "<br>\"data\": {" +
                "<br>\"user_id\": \"登陆用户主键\"," +
                "<br>\"query_type\": \"all、yearly、monthly、daily\"," +
                "<br>\"team_id\": \"团队id\"" +
                "<br>}" +
                "<br>}")
    @RequestMapping(value = "/queryCorpSale/{corp_code}", method = RequestMethod.GET)
    public DataResponse querySale(@PathVariable("corp_code") String corp_code, HttpServletResponse httpServletRequest) {
        // Only data is set on this request, and the other envelope fields keep whatever
        // DataRequest defaults to.
        DataRequest dataRequest = new DataRequest();
        JSONObject param = new JSONObject();
        // For example, GET /sale/queryCorpSale/ABC yields data {"corp_code":"ABC"}.
        param.put("corp_code", corp_code);
        dataRequest.setData(param);
        DataResponse response = saleService.queryCorpSale(dataRequest);
        //结果解析
        if (response != null && Status.SUCCESS.equals(response.getStatus())) {
            JSONObject result_data = response.getData();
            if (result_data != null && !result_data.isEmpty()) {
                // result_data is reassigned to the nested message object, so later lookups read
                // from data.message.
                result_data = result_data.getJSONObject("message");
                if (result_data != null && !result_data.isEmpty()) {
                    String oss_url = result_data.getString("oss_url");
                    // Redirects only when oss_url passes the StringUtils.isNotNull check, and
                    // otherwise just returns the response.
                    if (StringUtils.isNotNull(oss_url)) {
                        try {
                            // httpServletRequest is the HttpServletResponse parameter.
                            // sendRedirect sets the redirect status and Location header on it.
                            httpServletRequest.sendRedirect(oss_url);
                        } catch (Exception e) {
                            // The exception is logged and swallowed, so the caller still receives
                            // the service response.
                            log.error("sendRedirect to url:" + oss_url + " error:" + e.getLocalizedMessage(), e);
                        }
                    }
                    // Reached whether or not a redirect was issued or failed.
                    return response;
                }

            }
        }
        // Covers a null response, a non-success status, or missing or empty data or message.
        return response;
    }

}
