/*
 * Exposes the order operations of the service as JSON-over-POST endpoints under /order/v3, each
 * taking the shared DataRequest envelope (access_key, data, id, method, sign, source, timestamp)
 * and answering with a DataResponse. Every handler except queryGoods passes the whole envelope
 * straight to the injected OrderService and returns its response unchanged, so validation,
 * persistence and status codes live in the service. queryGoods is handled here: it reads a style
 * number from data, calls NetWorkCommon for remote goods data and wraps the returned array itself.
 * The long Swagger notes strings are only sample payloads shown in the API docs; nothing in this
 * class checks a request against them.
 */
package kr.soltadex.weitaokr.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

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
@RequestMapping(value = "/order/v3")
public class OrderV3Controller {

    // The only logging in this class is here: queryGoods uses it to record a failed goods lookup
    // with its exception, and checkStock writes an info line on each call.
    private static final Logger log = LogManager.getLogger(OrderV3Controller.class);
    // Field-injected service that does the work for every endpoint except queryGoods. The
    // controller keeps no order state of its own, so any change to what an endpoint does belongs
    // in the matching OrderService method.
    @Autowired
    OrderService orderService;

    // Create endpoint at /create. Its sample body describes a full order: the owning user_id, a
    // productList, logisticsList entries that each carry their own product_list, counts and
    // freight, pay_info, express_info with a delivery address, amounts, an order_vip block and
    // recurrenceList rules whose type is Custom or Fixed.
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
            "\t\t\t\t\"address \": \"示例路1号101室 \",\n" +
            "\t\t\t\t\"country_name \": \"静安区 \",\n" +
            "\t\t\t\t\"province_name \": \"上海市 \"\n" +
            "\t\t\t}\n" +
            "\t\t},\n" +
            "\t\t\"order_time\": \"2017-01-11 11:11:11\",\n" +
            "\t\t\"order_amount\": 123,\n" +
            "\t\t\"order_amount_pay\": 123,\n" +
            "\t\t\"order_vip\": {\n" +
            "\t\t\t\"vip_name\": \"王五\",\n" +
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
        // The controller does not read or reshape data; the service's addv3 method receives the
        // raw envelope and decides the outcome.
        return orderService.addv3(dataRequest);
    }

    // Remove endpoint at /remove; the sample data names the order by id together with the user_id
    // it belongs to.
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
    public DataResponse remove(@RequestBody DataRequest dataRequest){
        // Deletion is handed to the service's del method with the envelope as received.
        return orderService.del(dataRequest);
    }

    // Modify endpoint at /mod. Its sample is the create payload plus the order id and the
    // pay_status and order_status fields, each shown with the values 0, 1 or 2.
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
            "\t\t\t\t\"address \": \"示例路1号101室 \",\n" +
            "\t\t\t\t\"country_name \": \"静安区 \",\n" +
            "\t\t\t\t\"province_name \": \"上海市 \"\n" +
            "\t\t\t}\n" +
            "\t\t},\n" +
            "\t\t\"order_time\": \"2017-01-11 11:11:11\",\n" +
            "\t\t\"order_amount\": 123,\n" +
            "\t\t\"order_amount_pay\": 123,\n" +
            "\t\t\"order_vip\": {\n" +
            "\t\t\t\"vip_name\": \"王五\",\n" +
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
    public DataResponse mod(@RequestBody DataRequest dataRequest){
        // Updates go through modv3, which pairs with the addv3 call used by create.
        return orderService.modv3(dataRequest);
    }

    // Endpoint at /modExpress for saving an order's shipping details; its sample body is the same
    // as the one documented for /mod.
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
            "\t\t\t\t\"address \": \"示例路1号101室 \",\n" +
            "\t\t\t\t\"country_name \": \"静安区 \",\n" +
            "\t\t\t\t\"province_name \": \"上海市 \"\n" +
            "\t\t\t}\n" +
            "\t\t},\n" +
            "\t\t\"order_time\": \"2017-01-11 11:11:11\",\n" +
            "\t\t\"order_amount\": 123,\n" +
            "\t\t\"order_amount_pay\": 123,\n" +
            "\t\t\"order_vip\": {\n" +
            "\t\t\t\"vip_name\": \"王五\",\n" +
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
    public DataResponse modExpress(@RequestBody DataRequest dataRequest){
        // Handled by the service's modExpress method; the controller adds no checks of its own.
        return orderService.modExpress(dataRequest);
    }

    // Second shipping-details endpoint at /modExpressV2. Its Swagger label and sample body match
    // /modExpress, so the two differ only in path and in the service method they call.
    @ApiOperation(value = "订单保存物流信息",
            notes = "{\n" +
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
                    "\t\t\t\t\"address \": \"示例路1号101室 \",\n" +
                    "\t\t\t\t\"country_name \": \"静安区 \",\n" +
                    "\t\t\t\t\"province_name \": \"上海市 \"\n" +
                    "\t\t\t}\n" +
                    "\t\t},\n" +
                    "\t\t\"order_time\": \"2017-01-11 11:11:11\",\n" +
                    "\t\t\"order_amount\": 123,\n" +
                    "\t\t\"order_amount_pay\": 123,\n" +
                    "\t\t\"order_vip\": {\n" +
                    "\t\t\t\"vip_name\": \"王五\",\n" +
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
    @RequestMapping(value = "/modExpressV2", method = RequestMethod.POST)
    public DataResponse modExpressV2(@RequestBody DataRequest dataRequest){
        // Callers of /modExpressV2 reach the service's modExpressV2 method, not modExpress.
        return orderService.modExpressV2(dataRequest);
    }

    // List query at /query. The sample gives query_type as empty for all orders, -1 awaiting
    // payment, 0 awaiting shipment, 1 shipped and 3 returns, with page_size and a page_num that
    // starts at 0, plus optional vip_id and id filters.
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
    public DataResponse queryList(@RequestBody DataRequest dataRequest){
        // Paging and filtering are done entirely in the service's queryList method.
        return orderService.queryList(dataRequest);
    }

    // Search at /search. The sample type is text or date: text takes a keyword in content, and
    // date takes a start and end time joined by "~" in the same field, together with page_size and
    // page_num.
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
        // How content is read for each type is up to the service's search method.
        return orderService.search(dataRequest);
    }

    // Order detail at /info, looked up by order_id together with user_id in the sample.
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
        // The service's info method builds the detail response.
        return orderService.info(dataRequest);
    }

    // Refund request at /applyRefund. In the sample, refund_kind 0 means refund only and 1 means
    // return and refund; type is all or single; refund_product lists the lines with number, price,
    // team and product ids; refund_amount and description carry the claim.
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
        // Eligibility checks and amount checks for the refund, if any, happen in the service's
        // applyRefund method.
        return orderService.applyRefund(dataRequest);
    }

    // Withdraws a pending refund request; the sample needs only order_id.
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
        // Handled by the service's cancelRefund method with the envelope unchanged.
        return orderService.cancelRefund(dataRequest);
    }

    // Lists the refund applications recorded for one order_id.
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
        // The records come back in whatever shape the service's queryApplyRefund method returns.
        return orderService.queryApplyRefund(dataRequest);
    }

    // Saves or replaces the return shipment of an order: the sample sends order_id and a
    // logistics_info object holding logistics_name and logistics_code.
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
        // Whether this inserts or overwrites is decided by the service's saveRefundLogistics
        // method.
        return orderService.saveRefundLogistics(dataRequest);
    }

    // Goods lookup by style number, answered in this controller from a remote query instead of
    // through OrderService. The sample data carries one key, skuno.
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
        // The envelope's data object is read and skuno taken from it before the try block, so only
        // the remote call and the parsing below are turned into the FAILED response; a missing
        // skuno key simply yields null here.
        JSONObject data = dataRequest.getData();
        DataResponse dataResponse = new DataResponse();
        String sku_no=data.getString("skuno");
        // Starting from an empty array means a null reply, or a reply without a "data" key, still
        // ends in a success response whose message is an empty list.
        JSONArray array =new JSONArray();
        try {
            // The remote query returns raw text; any exception it throws lands in the catch below.
            String result = NetWorkCommon.JnbyGoodQuery(sku_no);
            // A null reply skips parsing and keeps the empty array.
            if (null!=result){
                // The reply is parsed as a JSON object; text that fastjson cannot parse throws and
                // is reported as a failed lookup.
                JSONObject jsonObject = JSONObject.parseObject(result);
                // Only the top-level "data" entry of the reply is used; every other key in the
                // remote response is dropped.
                if (jsonObject.containsKey("data")){
                    array = jsonObject.getJSONArray("data");
                }
            }

        }catch (Exception e){
            // Logs the message with the exception so the stack trace of the failed remote call or
            // parse is kept.
            log.error("查询商品款号信息失败", e);
            // Failure returns at once with status FAILED, code "-1" and a fixed message, never
            // reaching the success wrapping below.
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("查询失败");
        }
        // The goods array is nested under a "message" key in the response data. For example, a
        // reply of {"data":[{"a":1},{"a":2}]} becomes data {"message":[{"a":1},{"a":2}]} with code
        // "0".
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("message",array);
        // Success uses code "0", against the "-1" of the failure path.
        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(jsonObject);
    }

    // Order creation at /orderCreate from open_id, app_id and hash. In the sample, orderItem is a
    // JSON array written as a string, each item giving a quantity SL, a SKUID and a GOODSID.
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
        // The result is built by the service's orderCreate method and returned unchanged.
        DataResponse dataResponse = orderService.orderCreate(dataRequest);
        return dataResponse;
    }

    // Second creation endpoint at /createByProductID, sharing the Swagger label of /orderCreate.
    // Its sample items use product_id, team_id, sku_id and num, and the request adds user_id, a
    // type such as group, and activity_id.
    @ApiOperation(value = "订单创建", notes = "测试参数<br>{\n" +
            "<br>\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"user_id\":\"00001\",\"type\":\"group\",\"open_id\":\"00001\",\"activity_id\":\"00001\",\"app_id\":\"00001\",\"orderItem\":\"[{\"product_id\":\"111111\",\"team_id\":\"111111\",\"sku_id\":\"1202890\",\"num\":\"1\"}]\"},\n" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}")
    @RequestMapping(value = "/createByProductID", method = RequestMethod.POST)
    public DataResponse OrderCreate(@RequestBody DataRequest dataRequest) {
        // Goes to the service's create method, not orderCreate, so the two creation paths can
        // behave differently.
        DataResponse dataResponse = orderService.create(dataRequest);
        return dataResponse;
    }

    // Stock adjustment after payment completes, using the same user_id, activity_id and orderItem
    // shape as /createByProductID.
    @ApiOperation(value = "支付完成库存操作", notes = "测试参数<br>{\n" +
            "<br>\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"user_id\":\"00001\",\"activity_id\":\"00001\",\"orderItem\":\"[{\"product_id\":\"111111\",\"team_id\":\"111111\",\"sku_id\":\"1202890\",\"num\":\"1\"}]\"},\n" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}")
    @RequestMapping(value = "/adjustStock", method = RequestMethod.POST)
    public DataResponse adjustStock(@RequestBody DataRequest dataRequest) {
        // Whether stock is decremented, and how failures are reported, is decided by the service's
        // adjustStock method.
        DataResponse dataResponse = orderService.adjustStock(dataRequest);
        return dataResponse;
    }
    // Stock check before ordering, taking the same orderItem shape as /adjustStock.
    @ApiOperation(value = "判断库存", notes = "测试参数<br>{\n" +
            "<br>\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"user_id\":\"00001\",\"activity_id\":\"00001\",\"orderItem\":\"[{\"product_id\":\"111111\",\"team_id\":\"111111\",\"sku_id\":\"1202890\",\"num\":\"1\"}]\"},\n" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}")
    @RequestMapping(value = "/checkStock", method = RequestMethod.POST)
    public DataResponse checkStock(@RequestBody DataRequest dataRequest) {
        // Writes an info line on every call, before the service runs, so the line appears whether
        // or not the check passes.
        log.info("库存判断");
        // The service's checkStock method decides the check and builds the response.
        DataResponse dataResponse = orderService.checkStock(dataRequest);
        return dataResponse;
    }


}
