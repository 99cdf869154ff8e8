/*
 * Exposes /logistics endpoints for shipment tracking and carrier data. info hands the whole
 * request to LogisticsService, and the other four endpoints go to KdniaoServiceImpl.
 * queryOrderTrace and subOrderTrace first pull shipper_code and logistic_code (plus order_code for
 * subscribing) out of the request data. queryOrderTrace returns the trace records in descending
 * AcceptTime order under the key "traces". In both trace endpoints, errors raised inside the try
 * blocks become a FAILED response with code "-1" rather than propagating.
 */
package kr.soltadex.weitaokr.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import kr.soltadex.common.util.JSONArraySortUtil;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import kr.soltadex.weitaokr.service.LogisticsService;
import kr.soltadex.weitaokr.service.impl.KdniaoServiceImpl;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@Api(value = "物流管理", description = "物流管理", tags = { "logistics" })
@RestController
@RefreshScope
@RequestMapping("/logistics")
public class LogisticsController {
    // Requests are logged whole at info level through their string form.
    private static final Logger log = LogManager.getLogger(LogisticsController.class);


    @Autowired
    LogisticsService logisticsService;

    // Injected by its concrete class rather than an interface, so this controller depends on that
    // implementation directly.
    @Autowired
    KdniaoServiceImpl kdniaoService;

    @ApiOperation(value = "查询物流信息", notes = "测试参数<br>{ \n<br>" +
            "\"access_key\": \"string\", \n<br>" +
            "\"data\": {\"user_id\":\"00001\",\"order_id\":\"10\"},\n<br>" +
            "\"id\": \"string\", \n<br>" +
            "\"method\": \"string\", \n<br>" +
            "\"sign\": \"string\", \n<br>" +
            "\"source\": \"WHALE\", \n<br>" +
            "\"timestamp\": \"string\" \n<br>" +
            "}")
    @RequestMapping(value = "/info", method = RequestMethod.POST)
    public DataResponse info(@RequestBody DataRequest dataRequest) {
        // The service builds the whole response; nothing is added or checked here.
        log.info(dataRequest);
        return logisticsService.query(dataRequest);
    }


    @ApiOperation(value = "快递物流查询接口", notes = "测试参数<br>{ \n<br>" +
            "\"access_key\": \"string\", \n<br>" +
            "\"data\": {\"user_id\":\"00001\",\"shipper_code\":\"10\",\"logistic_code\":\"0\"},\n<br>" +
            "\"id\": \"string\", \n<br>" +
            "\"method\": \"string\", \n<br>" +
            "\"sign\": \"string\", \n<br>" +
            "\"source\": \"WHALE\", \n<br>" +
            "\"timestamp\": \"string\" \n<br>" +
            "}")
    @RequestMapping(value = "/queryOrderTrace", method = RequestMethod.POST)
    public DataResponse queryOrderTrace(@RequestBody DataRequest request) throws Exception {
        log.info(request);
        // These reads sit outside the try block, so an exception here propagates instead of
        // becoming the "-1" response.
        String shipperCode = request.getData().getString("shipper_code");
        String logisticCode = request.getData().getString("logistic_code");
        // traces_ starts as an empty array, so an empty carrier result still returns "traces": []
        // rather than null.
        JSONArray traces = new JSONArray();
        JSONArray traces_ = new JSONArray();
        try {
            // A null result would throw at size() and be caught below, returning the query-failed
            // response.
            traces = kdniaoService.queryOrderTraces(shipperCode,logisticCode);
            if(traces.size()>0){
                //从大到小排序
                traces_ = JSONArraySortUtil.sortDesc(traces, "AcceptTime");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("查询失败");
        }
        // The success response sets only status and data, with no code or message, unlike the
        // failure path.
        DataResponse dataResponse = new DataResponse();
        dataResponse.setStatus(Status.SUCCESS);
        JSONObject respJSON = new JSONObject();
        respJSON.put("traces",traces_);
        dataResponse.setData(respJSON);
        return dataResponse;


    }


    @ApiOperation("快递单物流订阅接口")
    @RequestMapping(value = "/subOrderTrace", method = RequestMethod.POST)
    public DataResponse subOrderTrace(@RequestBody DataRequest request) {
        log.info(request);
        DataResponse dataResponse = new DataResponse();
        // Success is the preset outcome; it is overwritten only when the service returns false or
        // throws.
        dataResponse.setStatus(Status.SUCCESS);
        String shipperCode = request.getData().getString("shipper_code");
        String logisticCode = request.getData().getString("logistic_code");
        String orderCode = request.getData().getString("order_code");
        try {
            // The service reports the subscription result as a boolean, so a false return is a
            // failure, not an exception.
            if(kdniaoService.subOrderTraces(shipperCode,logisticCode,orderCode)){
                dataResponse.setStatus(Status.SUCCESS);
            } else {
                dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("订阅失败");
            }
        } catch (Exception e) {
            // Only the exception message is logged, without a stack trace, so a failure with a
            // null message leaves little in the log.
            log.error(e.getMessage());
            dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("订阅失败");
        }
        return dataResponse;
    }

    @ApiOperation(value = "物流基础信息查询", notes = "测试参数<br>{ \n<br>" +
            "\"access_key\": \"string\", \n<br>" +
            "\"data\": {\"page_size\":\"0\",\"page_num\":\"10\"},\n<br>" +
            "\"id\": \"string\", \n<br>" +
            "\"method\": \"string\", \n<br>" +
            "\"sign\": \"string\", \n<br>" +
            "\"source\": \"WHALE\", \n<br>" +
            "\"timestamp\": \"string\" \n<br>" +
            "}")
    @RequestMapping(value = "/baseInfo", method = RequestMethod.POST)
    public DataResponse queryLogisticInfo(@RequestBody DataRequest request) {
        // Paging keys such as page_size and page_num in the sample are read by the service, which
        // builds the whole response.
        return kdniaoService.query(request);
    }


    @ApiOperation(value = "物流基础信息搜索", notes = "测试参数<br>{ \n<br>" +
            "\"access_key\": \"string\", \n<br>" +
            "\"data\": {\"logistics_name\":\"顺丰\"},\n<br>" +
            "\"id\": \"string\", \n<br>" +
            "\"method\": \"string\", \n<br>" +
            "\"sign\": \"string\", \n<br>" +
            "\"source\": \"WHALE\", \n<br>" +
            "\"timestamp\": \"string\" \n<br>" +
            "}")
    @RequestMapping(value = "/baseInfoSearch", method = RequestMethod.POST)
    public DataResponse queryLogisticInfoSearch(@RequestBody DataRequest request) {
        // The search term, for example logistics_name, is read by the service from the request
        // data.
        return kdniaoService.search(request);
    }

}
