/*
 * Exposes eight POST endpoints under /open/api that let outside callers create users, stores,
 * materials, products and orders, sync products and materials, and apply to teams in batch. Each
 * method takes the request envelope as a DataRequest, hands it whole to one OpenService method and
 * returns that method's DataResponse unchanged. The Swagger notes show the envelope as id, method,
 * sign, source, timestamp, access_key and a data object. Nothing here reads, checks or converts
 * the envelope, and the methods share no state, so they can be called in any order.
 */
package kr.soltadex.weitaokr.controller.open;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.weitaokr.service.OpenService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * The class-level mapping puts /open/api in front of every route below, so the create-user
 * endpoint is reached at /open/api/CreateUser; each route must be posted exactly as spelled in its
 * mapping.
 */
@Api(value = "对外接口管理", description = "对外接口管理", tags = "openApi")
@RestController
@RefreshScope
@RequestMapping("/open/api")
public class OpenApiController {
    private static final Logger log = LogManager.getLogger(OpenApiController.class);

    /**
     * Service shared by all endpoints; every method makes exactly one call to it and returns its
     * result.
     */
    @Autowired
    OpenService openService;



    @ApiOperation(value = "对外新增用户", notes = "测试参数<br>" +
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
    @RequestMapping(value = "/CreateUser", method = RequestMethod.POST)
    public DataResponse createUser(@RequestBody DataRequest dataRequest) {
        // The DataRequest is not inspected here; only OpenService.createUser reads its data
        // object.
        return openService.createUser(dataRequest);
    }


    @ApiOperation(value = "对外新增店铺", notes = "测试参数<br>" +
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
    @RequestMapping(value = "/CreateStore", method = RequestMethod.POST)
    public DataResponse CreateStore(@RequestBody DataRequest dataRequest) {
        // The Java method is capitalised while the service method is createStore; the URL comes
        // only from the mapping, so renaming the method does not move the endpoint.
        return openService.createStore(dataRequest);
    }


    @ApiOperation(value = "对外新增素材", notes = "测试参数<br>" +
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
    @RequestMapping(value = "/CreateMaterial", method = RequestMethod.POST)
    public DataResponse createMaterial(@RequestBody DataRequest dataRequest) {
        // Straight pass-through to createMaterial, with the same envelope as the other endpoints.
        return openService.createMaterial(dataRequest);
    }


    @ApiOperation(value = "对外新增商品", notes = "测试参数<br>" +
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
    @RequestMapping(value = "/CreateProduct", method = RequestMethod.POST)
    public DataResponse createProduct(@RequestBody DataRequest dataRequest) {
        // Straight pass-through to createProduct; no field of the request is read in this class.
        return openService.createProduct(dataRequest);
    }


    @ApiOperation(value = "对外新增订单", notes = "测试参数<br>" +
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
    @RequestMapping(value = "/CreateOrder", method = RequestMethod.POST)
    public DataResponse info(@RequestBody DataRequest dataRequest) {
        // The method is named info but serves /CreateOrder and calls createOrder; the mapping
        // alone decides which URL reaches it.
        return openService.createOrder(dataRequest);
    }


    @ApiOperation(value = "对外同步商品", notes = "测试参数<br>" +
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
    @RequestMapping(value = "/SysnchronProduct", method = RequestMethod.POST)
    public DataResponse SysnchronProduct(@RequestBody DataRequest dataRequest) {
        // The route, the Java method and the service method all use the spelling SysnchronProduct,
        // so callers must post to /open/api/SysnchronProduct exactly.
        return openService.SysnchronProduct(dataRequest);
    }


    @ApiOperation(value = "对外同步素材", notes = "测试参数<br>" +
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
    @RequestMapping(value = "/SysnchronMaterial", method = RequestMethod.POST)
    public DataResponse SysnchronMaterial(@RequestBody DataRequest dataRequest) {
        // Same pattern as the product sync: the route /SysnchronMaterial maps to
        // OpenService.SysnchronMaterial with the request unchanged.
        return openService.SysnchronMaterial(dataRequest);
    }


    /**
     * Unlike the other endpoints, its Swagger sample puts a corp_code such as "C10055" in data
     * instead of user_id and name.
     */
    @ApiOperation(value = "对外批量申请入团", notes = "测试参数<br>" +
            "{<br>\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"corp_code\": \"C10055\"<br>" +
            "}<br>}")
    @RequestMapping(value = "/batchApplyTeam", method = RequestMethod.POST)
    public DataResponse batchApplyTeam(@RequestBody DataRequest dataRequest) {
        // The whole batch arrives in one request and goes to batchApplyTeam in one call.
        return openService.batchApplyTeam(dataRequest);
    }

}
