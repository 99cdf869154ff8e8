/*
 * Exposes order, refund, stock and points operations as POST endpoints, and most handlers pass the
 * parsed DataRequest envelope to the injected OrderService and return its DataResponse unchanged.
 * The controller keeps no per-request state. The only fields shared across calls are the logger
 * and the service reference, so each request runs independently and in any order. queryGoods is
 * the one handler with logic of its own: it calls a static network helper with the "skuno" value
 * and rewraps the reply's "data" array under a "message" key. orderPackageInfo hands the raw
 * servlet request to the service instead of a parsed body. The Swagger notes only describe sample
 * payloads; nothing in this class validates them.
 */
package kr.soltadex.weitaokr.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.servlet.http.HttpServletRequest;

import kr.soltadex.starter.config.annotation.WebLog;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import kr.soltadex.weitaokr.network.NetWorkCommon;
import kr.soltadex.weitaokr.service.OrderService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@Api(value = "订单管理", description = "订单管理", tags = {"order"})
@RestController
@RefreshScope
@RequestMapping("/order/v2")
public class OrderV2Controller {

    // Only checkStock writes to this logger; every other handler logs nothing at this layer.
    private static final Logger log = LogManager.getLogger(OrderV2Controller.class);
    // The service is field-injected and not final. Every handler except queryGoods calls through
    // it, so a test that builds the controller with new must set this field, or those handlers
    // throw NullPointerException.
    @Autowired
    OrderService orderService;

    // The notes hold a sample request body for Swagger. The outer envelope (access_key, data, id,
    // method, sign, source, timestamp) is the DataRequest shape every endpoint here accepts, and
    // only the "data" object varies between endpoints.
    @ApiOperation(value = "新增", notes = "{\n" +
            "\t\"access_key\": \"string\",\n" +
            "\t\"data\": {\n" +
            "\t\t\"user_id\": \"13800000000\",\n" +
            "\t\t\"productList\": [{\n" +
            "\t\t\t\"product_id\": \"\",\n" +
            "\t\t\t\"product_image_url\": \"\",\n" +
            "\t\t\t\"product_name\": \"测试商品\",\n" +
            "\t\t\t\"product_desc\": \"5000ml装\",\n" +
            "\t\t\t\"product_num\": \"3\",\n" +
            "\t\t\t\"product_price\": \"12312\"\n" +
            "\t\t}],\n" +
            "\t\t\"logisticsList\": [{\n" +
            "\t\t\t\"order_id\": \"12313fdsfasfasdf\",\n" +
            "\t\t\t\"logistics_code\": \"121321312\",\n" +
            "\t\t\t\"logistics_name\": \"顺丰\",\n" +
            "\t\t\t\"shipper_code\": \"SF\",\n" +
            "\t\t\t\"product_list\": [{\n" +
            "\t\t\t\t\"product_id\": \"\",\n" +
            "\t\t\t\t\"product_image_url\": \"\",\n" +
            "\t\t\t\t\"product_name\": \"测试商品\",\n" +
            "\t\t\t\t\"product_desc\": \"5000ml装\",\n" +
            "\t\t\t\t\"product_num\": \"3\",\n" +
            "\t\t\t\t\"product_price\": \"12312\"\n" +
            "\t\t\t}]\n" +
            "\t\t}],\n" +
            "\t\t\"order_num\": \"3\",\n" +
            "\t\t\"order_freight\": \"112\",\n" +
            "\t\t\"pay_info\": {\n" +
            "\t\t\t\"pay_status\": \"1,0\",\n" +
            "\t\t\t\"pay_way\": \"online/offline\"\n" +
            "\t\t},\n" +
            "\t\t\"express_info\": {\n" +
            "\t\t\t\"is_postage\": \"Y\",\n" +
            "\t\t\t\"freight\": \"11\",\n" +
            "\t\t\t\"address\": {\n" +
            "\t\t\t\t\"name \": \"\",\n" +
            "\t\t\t\t\"phone \": \"13800000000 \",\n" +
            "\t\t\t\t\"city_name \": \"市辖区 \",\n" +
            "\t\t\t\t\"address \": \"示例路1号2号楼101室 \",\n" +
            "\t\t\t\t\"country_name \": \"静安区 \",\n" +
            "\t\t\t\t\"province_name \": \"上海市 \"\n" +
            "\t\t\t}\n" +
            "\t\t},\n" +
            "\t\t\"order_time\": \"2017-01-11 11:11:11\",\n" +
            "\t\t\"order_amount\": 123,\n" +
            "\t\t\"order_amount_pay\": 123,\n" +
            "\t\t\"order_vip\": {\n" +
            "\t\t\t\"vip_name\": \"李四\",\n" +
            "\t\t\t\"vip_id\": \"5a3c7b0143f091d145b93ec2\"\n" +
            "\t\t},\n" +
            "\t\t\"recurrenceList\": [{\n" +
            "\t\t\t\"type\": \"Custom/Fixed\",\n" +
            "\t\t\t\"value\": \"week/day/not/year/month/week,1\"\n" +
            "\t\t}]\n" +
            "\t},\n" +
            "\t\"id\": \"string\",\n" +
            "\t\"method\": \"string\",\n" +
            "\t\"sign\": \"string\",\n" +
            "\t\"source\": \"WHALE\",\n" +
            "\t\"timestamp\": \"string\"\n" +
            "}")
    @RequestMapping(value = "/create", method = RequestMethod.POST)
    public DataResponse create(@RequestBody DataRequest dataRequest) {
        // The /create route calls addv2, not orderService.create. That method is reached through
        // /createByProductID instead, so renaming either service method means checking both
        // routes.
        return  orderService.addv2(dataRequest);
    }

    // The documented body for deletion carries only an id and a user_id inside data.
    @ApiOperation(value = "删除", notes = "测试参数<br>{ \n" +
            "<br>\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"id\":\"123123123213\",\"user_id\":\"123213\"},\n" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}")
    @RequestMapping(value = "/remove", method = RequestMethod.POST)
    public DataResponse remove(@RequestBody DataRequest dataRequest) {
        // No argument checks happen here. Whether an unknown id or a missing user_id is rejected
        // depends entirely on del.
        return orderService.del(dataRequest);
    }

    // This sample is the create sample with three more fields, id, pay_status and order_status.
    // The update call therefore appears to need the order id along with the full order body.
    @ApiOperation(value = "修改", notes = "{\n" +
            "\t\"access_key\": \"string\",\n" +
            "\t\"data\": {\n" +
            "\t\t\"user_id\": \"13800000000\",\n" +
            "\t\t\"pay_status\": \"0/1/2\",\n" +
            "\t\t\"order_status\": \"0/1/2\",\n" +
            "\t\t\"id\": \"13800000000\",\n" +
            "\t\t\"productList\": [{\n" +
            "\t\t\t\"product_id\": \"\",\n" +
            "\t\t\t\"product_image_url\": \"\",\n" +
            "\t\t\t\"product_name\": \"测试商品\",\n" +
            "\t\t\t\"product_desc\": \"5000ml装\",\n" +
            "\t\t\t\"product_num\": \"3\",\n" +
            "\t\t\t\"product_price\": \"12312\"\n" +
            "\t\t}],\n" +
            "\t\t\"logisticsList\": [{\n" +
            "\t\t\t\"order_id\": \"12313fdsfasfasdf\",\n" +
            "\t\t\t\"logistics_code\": \"121321312\",\n" +
            "\t\t\t\"logistics_name\": \"顺丰\",\n" +
            "\t\t\t\"shipper_code\": \"SF\",\n" +
            "\t\t\t\"product_list\": [{\n" +
            "\t\t\t\t\"product_id\": \"\",\n" +
            "\t\t\t\t\"product_image_url\": \"\",\n" +
            "\t\t\t\t\"product_name\": \"测试商品\",\n" +
            "\t\t\t\t\"product_desc\": \"5000ml装\",\n" +
            "\t\t\t\t\"product_num\": \"3\",\n" +
            "\t\t\t\t\"product_price\": \"12312\"\n" +
            "\t\t\t}]\n" +
            "\t\t}],\n" +
            "\t\t\"order_num\": \"3\",\n" +
            "\t\t\"order_freight\": \"112\",\n" +
            "\t\t\"pay_info\": {\n" +
            "\t\t\t\"pay_stauts\": \"1\",\n" +
            "\t\t\t\"pay_way\": \"online/offline\"\n" +
            "\t\t},\n" +
            "\t\t\"express_info\": {\n" +
            "\t\t\t\"is_postage\": \"Y\",\n" +
            "\t\t\t\"freight\": \"11\",\n" +
            "\t\t\t\"address\": {\n" +
            "\t\t\t\t\"name \": \"\",\n" +
            "\t\t\t\t\"phone \": \"13800000000 \",\n" +
            "\t\t\t\t\"city_name \": \"市辖区 \",\n" +
            "\t\t\t\t\"address \": \"示例路1号2号楼101室 \",\n" +
            "\t\t\t\t\"country_name \": \"静安区 \",\n" +
            "\t\t\t\t\"province_name \": \"上海市 \"\n" +
            "\t\t\t}\n" +
            "\t\t},\n" +
            "\t\t\"order_time\": \"2017-01-11 11:11:11\",\n" +
            "\t\t\"order_amount\": 123,\n" +
            "\t\t\"order_amount_pay\": 123,\n" +
            "\t\t\"order_vip\": {\n" +
            "\t\t\t\"vip_name\": \"李四\",\n" +
            "\t\t\t\"vip_id\": \"5a3c7b0143f091d145b93ec2\"\n" +
            "\t\t},\n" +
            "\t\t\"recurrenceList\": [{\n" +
            "\t\t\t\"type\": \"Custom/Fixed\",\n" +
            "\t\t\t\"value\": \"week/day/not/year/month/week,1\"\n" +
            "\t\t}]\n" +
            "\t},\n" +
            "\t\"id\": \"string\",\n" +
            "\t\"method\": \"string\",\n" +
            "\t\"sign\": \"string\",\n" +
            "\t\"source\": \"WHALE\",\n" +
            "\t\"timestamp\": \"string\"\n" +
            "}")
    @RequestMapping(value = "/mod", method = RequestMethod.POST)
    public DataResponse mod(@RequestBody DataRequest dataRequest) {
        // /mod goes to modv2. modExpress and receiveOrder document the same sample body, so only
        // the route decides which service method runs.
        return orderService.modv2(dataRequest);
    }

    // The summary describes saving logistics information for an order. The notes repeat the /mod
    // sample word for word, so they do not show which fields this operation actually reads.
    @ApiOperation(value = "订单保存物流信息", notes = "{\n" +
            "\t\"access_key\": \"string\",\n" +
            "\t\"data\": {\n" +
            "\t\t\"user_id\": \"13800000000\",\n" +
            "\t\t\"pay_status\": \"0/1/2\",\n" +
            "\t\t\"order_status\": \"0/1/2\",\n" +
            "\t\t\"id\": \"13800000000\",\n" +
            "\t\t\"productList\": [{\n" +
            "\t\t\t\"product_id\": \"\",\n" +
            "\t\t\t\"product_image_url\": \"\",\n" +
            "\t\t\t\"product_name\": \"测试商品\",\n" +
            "\t\t\t\"product_desc\": \"5000ml装\",\n" +
            "\t\t\t\"product_num\": \"3\",\n" +
            "\t\t\t\"product_price\": \"12312\"\n" +
            "\t\t}],\n" +
            "\t\t\"logisticsList\": [{\n" +
            "\t\t\t\"order_id\": \"12313fdsfasfasdf\",\n" +
            "\t\t\t\"logistics_code\": \"121321312\",\n" +
            "\t\t\t\"logistics_name\": \"顺丰\",\n" +
            "\t\t\t\"shipper_code\": \"SF\",\n" +
            "\t\t\t\"product_list\": [{\n" +
            "\t\t\t\t\"product_id\": \"\",\n" +
            "\t\t\t\t\"product_image_url\": \"\",\n" +
            "\t\t\t\t\"product_name\": \"测试商品\",\n" +
            "\t\t\t\t\"product_desc\": \"5000ml装\",\n" +
            "\t\t\t\t\"product_num\": \"3\",\n" +
            "\t\t\t\t\"product_price\": \"12312\"\n" +
            "\t\t\t}]\n" +
            "\t\t}],\n" +
            "\t\t\"order_num\": \"3\",\n" +
            "\t\t\"order_freight\": \"112\",\n" +
            "\t\t\"pay_info\": {\n" +
            "\t\t\t\"pay_stauts\": \"1\",\n" +
            "\t\t\t\"pay_way\": \"online/offline\"\n" +
            "\t\t},\n" +
            "\t\t\"express_info\": {\n" +
            "\t\t\t\"is_postage\": \"Y\",\n" +
            "\t\t\t\"freight\": \"11\",\n" +
            "\t\t\t\"address\": {\n" +
            "\t\t\t\t\"name \": \"\",\n" +
            "\t\t\t\t\"phone \": \"13800000000 \",\n" +
            "\t\t\t\t\"city_name \": \"市辖区 \",\n" +
            "\t\t\t\t\"address \": \"示例路1号2号楼101室 \",\n" +
            "\t\t\t\t\"country_name \": \"静安区 \",\n" +
            "\t\t\t\t\"province_name \": \"上海市 \"\n" +
            "\t\t\t}\n" +
            "\t\t},\n" +
            "\t\t\"order_time\": \"2017-01-11 11:11:11\",\n" +
            "\t\t\"order_amount\": 123,\n" +
            "\t\t\"order_amount_pay\": 123,\n" +
            "\t\t\"order_vip\": {\n" +
            "\t\t\t\"vip_name\": \"李四\",\n" +
            "\t\t\t\"vip_id\": \"5a3c7b0143f091d145b93ec2\"\n" +
            "\t\t},\n" +
            "\t\t\"recurrenceList\": [{\n" +
            "\t\t\t\"type\": \"Custom/Fixed\",\n" +
            "\t\t\t\"value\": \"week/day/not/year/month/week,1\"\n" +
            "\t\t}]\n" +
            "\t},\n" +
            "\t\"id\": \"string\",\n" +
            "\t\"method\": \"string\",\n" +
            "\t\"sign\": \"string\",\n" +
            "\t\"source\": \"WHALE\",\n" +
            "\t\"timestamp\": \"string\"\n" +
            "}")
    @RequestMapping(value = "/modExpress", method = RequestMethod.POST)
    public DataResponse modExpress(@RequestBody DataRequest dataRequest) {
        // This is a separate service entry from modv2 even though the documented payload is
        // identical. A change to one does not carry over to the other.
        return orderService.modExpress(dataRequest);
    }

    // @WebLog appears on only four handlers in this class: this one, OrderCreate,
    // orderCalculateByPoints and cancelOrderCalculateByPoints. Its description text is the only
    // per-endpoint value it receives. The query_type sample lists an empty string for all orders,
    // -1 for awaiting payment, 0 for awaiting shipment, 1 for shipped and 3 for returns. Paging
    // starts from page_num "0".
    @WebLog(description = "查询订单列表")
    @ApiOperation(value = "查询", notes = "测试参数<br>{ \n" +
            "<br>\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"user_id\":\"00001\",\"query_type\":\"全部：“”,待付款：-1 ,代发货：0 ,已发货：1 ,退货：3\n" +
            "\",\"page_size\":\"10\",\"page_num\":\"0\",\"vip_id\":\"\",\"id\":\"00001\"},\n" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}")
    @RequestMapping(value = "/query", method = RequestMethod.POST)
    public DataResponse queryList(@RequestBody DataRequest dataRequest) {
        // Filtering by query_type and paging are left to queryList. The controller does not
        // convert page_size or page_num from the strings shown in the sample.
        return orderService.queryList(dataRequest);
    }

    // The sample says type picks between "text" and "date". For "date", the content holds two
    // date-times joined by "~".
    @ApiOperation(value = "搜索", notes = "测试参数<br>{ \n" +
            "<br>\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"user_id\":\"00001\",\"content\":\"搜索内容(文本类型 如：张/date类型 如：2017-10-04 00:00:00 ~ 2017-11-09 00:00:00)\",\"type\":\"text/date\",\"page_size\":\"10\",\"page_num\":\"0\"},\n" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}")
    @RequestMapping(value = "/search", method = RequestMethod.POST)
    public DataResponse search(@RequestBody DataRequest dataRequest) {
        // How content is split or matched for each type is decided inside search, not here.
        return orderService.search(dataRequest);
    }

    // The detail lookup sample keys the order by order_id, unlike /remove and /mod, whose samples
    // use id inside data.
    @ApiOperation(value = "查询订单详情", notes = "测试参数<br>{ \n" +
            "<br>\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"order_id\":\"5ae30cb97582b80b0a16a06e\",\"user_id\":\"13800000000\"},\n" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}")
    @RequestMapping(value = "/info", method = RequestMethod.POST)
    public DataResponse info(@RequestBody DataRequest dataRequest) {
        // The result is returned exactly as info produces it, including any failure status.
        return orderService.info(dataRequest);
    }


    // The refund sample uses refund_kind 0 for a refund only and 1 for a return plus refund, and
    // type "all" or "single". For a single refund, refund_product lists each product with its num,
    // price, amount and team identifiers.
    @ApiOperation(value = "申请退款", notes = "测试参数<br>{ \n" +
            "<br>\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"order_id\":\"5ae30cb97582b80b0a16a06e\",\"user_id\":\"13800000000\",\"refund_kind\":\" 0：仅退款  1：退货退款\",\"refuse_reason\":\"驳回理由\",\"team_id\":\"112321321321\",\"refund_amount\":100,\"type\":\"all/single\",\"refund_product\":[{ \"product_num\":1,\"team_id\":\"5b163c75d1d51e73740c7904\", \"product_price\":20.0,\"product_id\":\"5ba4523d4a723c66ece9c644\",\"team_product_id\":\"5bad9e084a723c0d19c2c441\",\"product_amount\":10}],\"description\":\"拍错了\"},\n" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}")
    @RequestMapping(value = "/applyRefund", method = RequestMethod.POST)
    public DataResponse applyRefund(@RequestBody DataRequest dataRequest) {
        // Amount checks against the order, such as refund_amount against what was paid, are not
        // done in the controller.
        return orderService.applyRefund(dataRequest);
    }

    // Cancelling a refund application is documented with only order_id, so the service must find
    // the pending application from the order alone.
    @ApiOperation(value = "撤销申请退款", notes = "测试参数<br>{ \n" +
            "<br>\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"order_id\":\"5ae30cb97582b80b0a16a06e\"},\n" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}")
    @RequestMapping(value = "/cancelRefund", method = RequestMethod.POST)
    public DataResponse cancelRefund(@RequestBody DataRequest dataRequest) {
        // The handler forwards the envelope unchanged; all state checks happen inside
        // cancelRefund.
        return orderService.cancelRefund(dataRequest);
    }

    // In this notes string, the data sample is missing the trailing comma and newline the other
    // samples have, so the rendered example runs into the next field.
    @ApiOperation(value = "查询申请记录", notes = "测试参数<br>{ \n" +
            "<br>\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"order_id\":\"5ae30cb97582b80b0a16a06e\"}" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}")
    @RequestMapping(value = "/queryApplyRefund", method = RequestMethod.POST)
    public DataResponse queryApplyRefund(@RequestBody DataRequest dataRequest) {
        // The application record for the order in data is looked up by queryApplyRefund.
        return orderService.queryApplyRefund(dataRequest);
    }


    // Return logistics arrive as a nested logistics_info object holding a carrier name and a
    // tracking code, next to order_id.
    @ApiOperation(value = "修改或保存退货物流信息", notes = "测试参数<br>{ \n" +
            "<br>\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"order_id\":\"5ae30cb97582b80b0a16a06e\",\"logistics_info\":{\"logistics_name\" : \"顺丰\", \"logistics_code\" : \"249390033004\"}}" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}")
    @RequestMapping(value = "/saveRefundLogistics", method = RequestMethod.POST)
    public DataResponse saveRefundLogistics(@RequestBody DataRequest dataRequest) {
        // One route covers both saving and modifying, so the service decides whether the record is
        // new.
        return orderService.saveRefundLogistics(dataRequest);
    }

    // queryGoodsInfo is the only handler that does not go through OrderService. It reaches the
    // goods lookup directly through NetWorkCommon.
    @ApiOperation(value = "获取商品款号信息", notes = "测试参数<br>{ \n" +
            "<br>\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"skuno\":\"00001\"},\n" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}")
    @RequestMapping(value = "/queryGoodsInfo", method = RequestMethod.POST)
    public DataResponse queryGoods(@RequestBody DataRequest dataRequest) {
        // These reads sit outside the try block below, so an exception raised here is not turned
        // into the FAILED reply that the catch builds.
        JSONObject data = dataRequest.getData();
        DataResponse dataResponse = new DataResponse();
        // fastjson's getString returns null for a missing key, so an absent "skuno" reaches the
        // network helper as null rather than being rejected here.
        String sku_no = data.getString("skuno");

        // The empty array is the fallback result. It is returned when the lookup gives null or
        // when the reply has no "data" key.
        JSONArray array = new JSONArray();
        // The try block covers both the remote call and the JSON parsing. Any exception from
        // either is printed and answered as a failure, so no goods list is built below.
        try {
            // The helper returns the remote reply as a raw string. A null result is treated as no
            // goods found and leaves the empty array in place.
            String result = NetWorkCommon.JnbyGoodQuery(sku_no);
            if (null != result) {
                // parseObject throws on a reply that is not a JSON object, and the catch turns
                // that into the FAILED reply.
                JSONObject jsonObject = JSONObject.parseObject(result);
                // If "data" is present but holds JSON null, getJSONArray returns null. The
                // response then carries a null "message" instead of an empty list.
                if (jsonObject.containsKey("data")) {
                    array = jsonObject.getJSONArray("data");
                }
            }
        } catch (Exception e) {
            // The failure goes to standard error, not to the class logger, and the caller gets a
            // failure instead of an empty list.
            e.printStackTrace();
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("查询失败");
        }
        // The goods list is rewrapped, so clients read it from data.message. For example, a remote
        // reply of {"data":[{"x":1}]} becomes response data {"message":[{"x":1}]}.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("message", array);
        // The status is SUCCESS with code "0" whenever the lookup completes. A failed lookup
        // answers FAILED instead of an empty array.
        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(jsonObject);
    }

    // In this sample, orderItem is a quoted string that contains an array, not a nested JSON
    // array. The items use the SL, SKUID and GOODSID keys, which differ from the product_id,
    // sku_id and num keys used by /createByProductID.
    @ApiOperation(value = "订单创建", notes = "测试参数<br>{ \n" +
            "<br>\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"open_id\":\"00001\",\"app_id\":\"00001\",\"hash\":\"10\",\"orderItem\":\"[{\"SL\":\"1\",\"SKUID\":\"1202890\",\"GOODSID\":\"586566\"}]\"},\n" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}")
    @RequestMapping(value = "/orderCreate", method = RequestMethod.POST)
    public DataResponse JnbyOrderCreate(@RequestBody DataRequest dataRequest) {

        // The local variable adds nothing: the service response is returned unchanged, status and
        // code included.
        DataResponse dataResponse = orderService.orderCreate(dataRequest);
        return dataResponse;
    }

    // This route builds the order from product identifiers. The sample adds user_id, a type such
    // as "group", and activity_id, and each orderItem entry names a product_id, team_id, sku_id
    // and num.
    @WebLog(description = "创建订单")
    @ApiOperation(value = "订单创建", notes = "测试参数<br>{\n<br>" +
            "\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"user_id\":\"00001\",\"type\":\"group\",\"open_id\":\"00001\",\"activity_id\":\"00001\",\"app_id\":\"00001\",\"orderItem\":\"[{\"product_id\":\"111111\",\"team_id\":\"111111\",\"sku_id\":\"1202890\",\"num\":\"1\"}]\"},\n" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}")
    @RequestMapping(value = "/createByProductID", method = RequestMethod.POST)
    public DataResponse OrderCreate(@RequestBody DataRequest dataRequest) {
        // OrderService.create is reached only through this route. The /create path calls addv2
        // instead.
        DataResponse dataResponse = orderService.create(dataRequest);
        return dataResponse;
    }

    // The summary places this stock change after payment completes. Each item in orderItem carries
    // product_id, team_id, sku_id and num, together with activity_id.
    @ApiOperation(value = "支付完成库存操作", notes = "测试参数<br>{\n<br>" +
            "\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"user_id\":\"00001\",\"activity_id\":\"00001\",\"orderItem\":\"[{\"product_id\":\"111111\",\"team_id\":\"111111\",\"sku_id\":\"1202890\",\"num\":\"1\"}]\"},\n" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}")
    @RequestMapping(value = "/adjustStock", method = RequestMethod.POST)
    public DataResponse adjustStock(@RequestBody DataRequest dataRequest) {
        // Stock is changed inside adjustStock. This layer does no locking, retries or idempotency
        // checks, so repeated calls reach the service each time.
        DataResponse dataResponse = orderService.adjustStock(dataRequest);
        return dataResponse;
    }

    // A second stock route documents the same sample as /adjustStock but is backed by a different
    // service method.
    @ApiOperation(value = "新库存逻辑操作", notes = "测试参数<br>{\n<br>" +
            "\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"user_id\":\"00001\",\"activity_id\":\"00001\",\"orderItem\":\"[{\"product_id\":\"111111\",\"team_id\":\"111111\",\"sku_id\":\"1202890\",\"num\":\"1\"}]\"},\n" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}")
    @RequestMapping(value = "/adjustStockV2", method = RequestMethod.POST)
    public DataResponse adjustStockV2(@RequestBody DataRequest request) {
        // The parameter name differs from the other handlers, but the envelope type and the
        // pass-through are the same.
        DataResponse dataResponse = orderService.adjustStockV2(request);
        return dataResponse;
    }

    // The stock check takes the same item sample as the two stock-change routes, so the same
    // payload can be checked first and then applied.
    @ApiOperation(value = "判断库存", notes = "测试参数<br>{\n<br>" +
            "\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"user_id\":\"00001\",\"activity_id\":\"00001\",\"orderItem\":\"[{\"product_id\":\"111111\",\"team_id\":\"111111\",\"sku_id\":\"1202890\",\"num\":\"1\"}]\"},\n" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}")
    @RequestMapping(value = "/checkStock", method = RequestMethod.POST)
    public DataResponse checkStock(@RequestBody DataRequest dataRequest) {
        // The log line is written before the service call, so it records every attempt, even one
        // where checkStock throws.
        log.info("库存判断");
        // Whatever checkStock decides about availability is returned as is. The controller does
        // not turn an out-of-stock result into an error status.
        DataResponse dataResponse = orderService.checkStock(dataRequest);
        return dataResponse;
    }

    // Despite its name, the order detail route is documented with the stock-item sample, not an
    // order_id as /info is.
    @ApiOperation(value = "订单明细", notes = "测试参数<br>{\n<br>" +
            "\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"user_id\":\"00001\",\"activity_id\":\"00001\",\"orderItem\":\"[{\"product_id\":\"111111\",\"team_id\":\"111111\",\"sku_id\":\"1202890\",\"num\":\"1\"}]\"},\n" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}")
    @RequestMapping(value = "/orderDetail", method = RequestMethod.POST)
    public DataResponse orderDetail(@RequestBody DataRequest dataRequest) {
        // orderDetail is a service method separate from info, and the two are not interchangeable.
        DataResponse dataResponse = orderService.orderDetail(dataRequest);
        return dataResponse;
    }

    // The receipt confirmation documents the full /mod order sample. Its summary text is also
    // reused by /refundGoodReceipt, so the two are told apart in the Swagger UI only by their
    // paths.
    @ApiOperation(value = "确认收货", notes = "{\n" +
            "\t\"access_key\": \"string\",\n" +
            "\t\"data\": {\n" +
            "\t\t\"user_id\": \"13800000000\",\n" +
            "\t\t\"pay_status\": \"0/1/2\",\n" +
            "\t\t\"order_status\": \"0/1/2\",\n" +
            "\t\t\"id\": \"13800000000\",\n" +
            "\t\t\"productList\": [{\n" +
            "\t\t\t\"product_id\": \"\",\n" +
            "\t\t\t\"product_image_url\": \"\",\n" +
            "\t\t\t\"product_name\": \"测试商品\",\n" +
            "\t\t\t\"product_desc\": \"5000ml装\",\n" +
            "\t\t\t\"product_num\": \"3\",\n" +
            "\t\t\t\"product_price\": \"12312\"\n" +
            "\t\t}],\n" +
            "\t\t\"logisticsList\": [{\n" +
            "\t\t\t\"order_id\": \"12313fdsfasfasdf\",\n" +
            "\t\t\t\"logistics_code\": \"121321312\",\n" +
            "\t\t\t\"logistics_name\": \"顺丰\",\n" +
            "\t\t\t\"shipper_code\": \"SF\",\n" +
            "\t\t\t\"product_list\": [{\n" +
            "\t\t\t\t\"product_id\": \"\",\n" +
            "\t\t\t\t\"product_image_url\": \"\",\n" +
            "\t\t\t\t\"product_name\": \"测试商品\",\n" +
            "\t\t\t\t\"product_desc\": \"5000ml装\",\n" +
            "\t\t\t\t\"product_num\": \"3\",\n" +
            "\t\t\t\t\"product_price\": \"12312\"\n" +
            "\t\t\t}]\n" +
            "\t\t}],\n" +
            "\t\t\"order_num\": \"3\",\n" +
            "\t\t\"order_freight\": \"112\",\n" +
            "\t\t\"pay_info\": {\n" +
            "\t\t\t\"pay_stauts\": \"1\",\n" +
            "\t\t\t\"pay_way\": \"online/offline\"\n" +
            "\t\t},\n" +
            "\t\t\"express_info\": {\n" +
            "\t\t\t\"is_postage\": \"Y\",\n" +
            "\t\t\t\"freight\": \"11\",\n" +
            "\t\t\t\"address\": {\n" +
            "\t\t\t\t\"name \": \"\",\n" +
            "\t\t\t\t\"phone \": \"13800000000 \",\n" +
            "\t\t\t\t\"city_name \": \"市辖区 \",\n" +
            "\t\t\t\t\"address \": \"示例路1号2号楼101室 \",\n" +
            "\t\t\t\t\"country_name \": \"静安区 \",\n" +
            "\t\t\t\t\"province_name \": \"上海市 \"\n" +
            "\t\t\t}\n" +
            "\t\t},\n" +
            "\t\t\"order_time\": \"2017-01-11 11:11:11\",\n" +
            "\t\t\"order_amount\": 123,\n" +
            "\t\t\"order_amount_pay\": 123,\n" +
            "\t\t\"order_vip\": {\n" +
            "\t\t\t\"vip_name\": \"李四\",\n" +
            "\t\t\t\"vip_id\": \"5a3c7b0143f091d145b93ec2\"\n" +
            "\t\t},\n" +
            "\t\t\"recurrenceList\": [{\n" +
            "\t\t\t\"type\": \"Custom/Fixed\",\n" +
            "\t\t\t\"value\": \"week/day/not/year/month/week,1\"\n" +
            "\t\t}]\n" +
            "\t},\n" +
            "\t\"id\": \"string\",\n" +
            "\t\"method\": \"string\",\n" +
            "\t\"sign\": \"string\",\n" +
            "\t\"source\": \"WHALE\",\n" +
            "\t\"timestamp\": \"string\"\n" +
            "}")
    @RequestMapping(value = "/receiveOrder", method = RequestMethod.POST)
    public DataResponse receiveOrder(@RequestBody DataRequest dataRequest) {
        // receiveOrder receives the envelope unchanged. Any change to order or pay status happens
        // there, not here.
        return orderService.receiveOrder(dataRequest);
    }

    // This summary text is shared with /refundApplyCount.
    @ApiOperation(value = "查询申请记录列表", notes = "测试参数<br>{ \n" +
            "<br>\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"order_id\":\"5ae30cb97582b80b0a16a06e\"}" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}")
    @RequestMapping(value = "/refundApplyList", method = RequestMethod.POST)
    public DataResponse queryApplyRefundList(@RequestBody DataRequest dataRequest) {
        // The Java method name queryApplyRefundList differs from the service method
        // refundApplyList it calls.
        return orderService.refundApplyList(dataRequest);
    }

    // The summary repeats the list endpoint's text, but the route returns a count through a
    // separate service method.
    @ApiOperation(value = "查询申请记录列表", notes = "测试参数<br>{ \n" +
            "<br>\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"order_id\":\"5ae30cb97582b80b0a16a06e\"}" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}")
    @RequestMapping(value = "/refundApplyCount", method = RequestMethod.POST)
    public DataResponse refundApplyCount(@RequestBody DataRequest dataRequest) {
        // The envelope is passed as is. What the count covers is decided by refundApplyCount.
        return orderService.refundApplyCount(dataRequest);
    }


    // Approving and rejecting an application both document only order_id. The application to act
    // on is resolved from the order by the service.
    @ApiOperation(value = "同意申请记录", notes = "测试参数<br>{ \n" +
            "<br>\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"order_id\":\"5ae30cb97582b80b0a16a06e\"}" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}")
    @RequestMapping(value = "/agreeRefundApply", method = RequestMethod.POST)
    public DataResponse agreeRefundApply(@RequestBody DataRequest dataRequest) {
        // The controller applies no state guard, so whether an application can be approved twice
        // depends on agreeRefundApply.
        return orderService.agreeRefundApply(dataRequest);
    }


    // The rejection sample does not include the refuse_reason field that appears in the
    // /applyRefund sample.
    @ApiOperation(value = "驳回申请记录", notes = "测试参数<br>{ \n" +
            "<br>\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"order_id\":\"5ae30cb97582b80b0a16a06e\"}" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}")
    @RequestMapping(value = "/refuseRefundApply", method = RequestMethod.POST)
    public DataResponse refuseRefundApply(@RequestBody DataRequest dataRequest) {
        // The result of refuseRefundApply is returned unchanged.
        return orderService.refuseRefundApply(dataRequest);
    }

    // The points deduction calculation is keyed by order_id in the sample and carries a @WebLog
    // description.
    @WebLog(description = "积分扣减计算")
    @ApiOperation(value = "积分扣减计算", notes = "测试参数<br>{ \n" +
            "<br>\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"order_id\":\"5ae30cb97582b80b0a16a06e\"}" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}")
    @RequestMapping(value = "/orderCalculateByPoints", method = RequestMethod.POST)
    public DataResponse orderCalculateByPoints(@RequestBody DataRequest dataRequest) {

        // How many points are applied, and how the order amount changes, is computed entirely
        // inside orderCalculateByPoints.
        return orderService.orderCalculateByPoints(dataRequest);

    }

    // This route undoes the points calculation made through /orderCalculateByPoints for the same
    // order_id.
    @WebLog(description = "取消积分扣减计算")
    @ApiOperation(value = "取消积分扣减计算", notes = "测试参数<br>{ \n" +
            "<br>\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"order_id\":\"5ae30cb97582b80b0a16a06e\"}" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}")
    @RequestMapping(value = "/cancelOrderCalculateByPoints", method = RequestMethod.POST)
    public DataResponse cancelOrderCalculateByPoints(@RequestBody DataRequest dataRequest) {
        // The cancel route calls unUsePoint, whose name does not match the route or handler. Look
        // for that name when tracing the reversal.
        return orderService.unUsePoint(dataRequest);
    }

    // The summary repeats the receipt-confirmation text from /receiveOrder, but this route handles
    // receipt of goods returned under a refund, keyed by order_id.
    @ApiOperation(value = "确认收货", notes = "测试参数<br>{ \n" +
            "<br>\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"order_id\":\"5ae30cb97582b80b0a16a06e\"}" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}")
    @RequestMapping(value = "/refundGoodReceipt", method = RequestMethod.POST)
    public DataResponse refundGoodReceipt(@RequestBody DataRequest dataRequest) {

        // The envelope is forwarded unchanged to refundGoodReceipt.
        return orderService.refundGoodReceipt(dataRequest);
    }

    // This is the only route with no @ApiOperation notes and no @RequestBody. Spring binds the raw
    // HttpServletRequest, so the body is not parsed into a DataRequest before the service reads
    // it.
    @RequestMapping(value = "/orderPackageInfo", method = RequestMethod.POST)
    public DataResponse orderPackageInfo(HttpServletRequest request) {
        // orderPackageInfo receives the servlet request itself, and any parameter or body reading
        // happens there, tied to the lifetime of the current request.
        return orderService.orderPackageInfo(request);
    }
}
