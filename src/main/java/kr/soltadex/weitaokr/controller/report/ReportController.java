/*
 * Receives POST calls under /report, /web and /bankroll and hands each to orderService.getData as
 * a path string plus a DataRequest body, returning the DataResponse unchanged. The three handlers
 * differ only in how they build that path. reportRequest takes the raw request URI and turns
 * encoded slashes back into "/". webRequest rebuilds the path from one URL segment. bankroll uses
 * the servlet path and parses the body itself. The injected orderService is the only shared
 * member.
 */
package kr.soltadex.weitaokr.controller.report;

import com.alibaba.fastjson.JSONObject;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kr.soltadex.business.common.feignclient.OrderService;
import kr.soltadex.common.util.Requestutils;
import kr.soltadex.common.util.StringUtils;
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
 * 报表管理
 */
@Api(value = "报表", description = "报表管理", tags = {"report"})
@RestController
@RefreshScope
public class ReportController {
    /**
     * 日志
     */
    private static final Logger log = LogManager.getLogger(ReportController.class);
    /**
     * 订单Service层
     */
    @Autowired
    OrderService orderService;

    /**
     * 报表请求
     *
     * @param request      request请求
     * @param request_data data请求
     * @return DataResponse
     */
    @ApiOperation(value = "报表",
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
    @RequestMapping(value = {"/report/*/**"}, method = RequestMethod.POST)
    public DataResponse reportRequest(HttpServletRequest request, @RequestBody DataRequest request_data) {
        //获得path
        String path = request.getRequestURI();
        // getRequestURI is not URL-decoded and keeps any context path but not the query string, so
        // the path is logged and forwarded much as the client sent it.
        log.debug("path:" + path);
        //转码
        if (StringUtils.isNotNull(path)) {
            // Only "%2f" and "%2F" become a slash; other escapes such as "%20" stay encoded.
            Pattern p = Pattern.compile("%2f", Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(path);
            // Example: "/report/daily%2Fsum" becomes "/report/daily/sum", so the encoded slash
            // reaches getData as a real separator.
            path = m.replaceAll("/");
        }
        return orderService.getData(path, request_data);
    }


    /**
     * web请求
     *
     * @param path    路径
     * @param request data请求
     * @return DataResponse
     */
    @ApiOperation(value = "后台入口",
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
    @RequestMapping(value = {"/web/{path}"}, method = RequestMethod.POST)
    public DataResponse webRequest(@PathVariable(value = "path") String path, @RequestBody DataRequest request) {
        // {path} binds a single segment: "/web/list" forwards "/web/list", while "/web/a/b" does
        // not reach this handler.
        String real_path = "/web/" + path;
        return orderService.getData(real_path, request);
    }


    /**
     * 资金请求，请求体手动解析为DataRequest，解析失败时传null
     *
     * @param request  request请求
     * @param response response响应
     * @return DataResponse
     */
    @RequestMapping(value = {"/bankroll/**"}, method = RequestMethod.POST)
    public DataResponse bankroll(HttpServletRequest request, HttpServletResponse response) {
        String real_path = request.getServletPath();
        DataRequest dataRequest = null;
        try {
            String postString = Requestutils.getPostString(request);
            // The body is read as one string and bound with fastjson instead of @RequestBody, so a
            // malformed body does not stop the call before getData.
            dataRequest = JSONObject.parseObject(postString, DataRequest.class);
        } catch (Exception e) {
            // The error is logged with its stack trace and swallowed, so dataRequest stays null
            // and that null is still forwarded below.
            log.error("string to object error:" + e.getLocalizedMessage(), e);
        }
        return orderService.getData(real_path, dataRequest);
    }


}
