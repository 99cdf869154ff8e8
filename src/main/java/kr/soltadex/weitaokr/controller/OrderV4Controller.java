/*
 * Exposes order operations as JSON POST endpoints under /order/v4, each reading the same
 * DataRequest envelope (access_key, data, id, method, sign, source, timestamp, as the Swagger
 * samples show). Every handler except queryGoods passes the envelope unchanged to one OrderService
 * method and returns that service's DataResponse as is, so validation, persistence and error codes
 * for those routes come from the service. queryGoods builds its own response by calling
 * NetWorkCommon.JnbyGoodQuery and repackaging the reply. The handlers share only the injected
 * service and a static logger, so requests do not depend on each other or on call order.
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

/**
 * Swagger lists every operation here under the "order" tag, and every route below is prefixed with
 * /order/v4 and accepts only POST with a JSON body. RefreshScope comes from Spring Cloud and lets
 * the bean be recreated when configuration is refreshed, which is harmless here because the
 * controller holds no per-request state.
 */
@Api(value = "订单管理", description = "订单管理" ,tags = "order")
@RestController
@RefreshScope
@RequestMapping(value = "/order/v4")
public class OrderV4Controller {
	
	/**
	 * Only checkStock writes to this logger; the other handlers log nothing here and leave any
	 * logging to the service.
	 */
	private static final Logger log = LogManager.getLogger(OrderV4Controller.class);
	
	/**
	 * Every endpoint except queryGoods delegates to this service, so changing a route's behaviour
	 * usually means changing the matching OrderService method rather than this class.
	 */
	@Autowired
    OrderService orderService;

    /**
     * The notes text is only documentation shown in the Swagger UI; Spring does not check the
     * request body against it. The sample shows the full shape a new order is expected to carry:
     * products, logistics entries with their own product_list, payment info, delivery address,
     * amounts, member info and recurrence rules.
     */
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
            "\t\t\t\"vip_name\": \"测试会员\",\n" +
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
    public DataResponse create(@RequestBody DataRequest dataRequest){
        // The whole envelope, including sign and timestamp, is forwarded untouched; nothing is
        // checked here, so a missing or null data object reaches addv4 as it is.
        return orderService.addv4(dataRequest);
    }
    

    /**
     * The removal sample carries only the order id and the user_id inside data, much smaller than
     * the create or update bodies.
     */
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
        // Deletion, including what happens for an unknown id, is decided entirely by del; this
        // handler adds no checks of its own.
        return orderService.del(dataRequest);
    }

    /**
     * The update sample repeats the create shape and adds id, pay_status and order_status, so an
     * update names the order it changes and may move its payment or order state.
     */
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
            "\t\t\t\"vip_name\": \"测试会员\",\n" +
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
        // Forwards to modv4, the update counterpart of the addv4 call used by /create.
        return orderService.modv4(dataRequest);
    }
    
    
    /**
     * This operation reuses the /mod sample body word for word even though its title concerns
     * saving logistics, so the sample does not show which fields this route actually reads.
     */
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
            "\t\t\t\"vip_name\": \"测试会员\",\n" +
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
        // modExpress receives the full envelope; which parts of data it uses is decided in the
        // service.
        return orderService.modExpress(dataRequest);
    }
    
    
    
    
    /**
     * This operation has the same title and sample as /modExpress, so in the Swagger UI the two
     * are told apart only by their paths and by the service method each one calls.
     */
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
            "\t\t\t\"vip_name\": \"测试会员\",\n" +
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
        // Same envelope as /modExpress but handled by modExpressV2, so the two routes can behave
        // differently even though they accept identical bodies.
        return orderService.modExpressV2(dataRequest);
    }
    
   
    /**
     * Per the sample, query_type selects the list: an empty string for all orders, -1 for awaiting
     * payment, 0 for awaiting shipment, 1 for shipped and 3 for returns. page_size and page_num
     * control paging, and vip_id and id are further optional filters.
     */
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
    	//获取查询列表
        return orderService.queryList(dataRequest);
    }
    
  //查询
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
    public DataResponse search(@RequestBody DataRequest dataRequest){
        // The sample pairs content with type: "text" takes a search fragment, while "date" takes a
        // range written as "start ~ end" in yyyy-MM-dd HH:mm:ss form, for example 2017-10-04
        // 00:00:00 ~ 2017-11-09 00:00:00. Parsing that range is left to the service.
        return orderService.search(dataRequest);
    }
    
    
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
    public DataResponse info(@RequestBody DataRequest dataRequest){
        // The detail lookup is keyed by order_id together with user_id in the sample, unlike
        // /remove, which uses the key id.
        return orderService.info(dataRequest);
    }
    
    //订单退款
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
    public DataResponse applyRefund(@RequestBody DataRequest dataRequest){
    	// In the sample, refund_kind is 0 for a refund only and 1 for a return plus refund, and
    	// type is all or single. refund_product lists, for each line, the product, its team,
    	// quantity, price and amount. refund_amount is sent as a number, and the sample also
    	// carries refuse_reason and description text.
    	return orderService.applyRefund(dataRequest);
    }
    
    //撤销申请退款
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
    public DataResponse cancelRefund(@RequestBody DataRequest dataRequest){
    	// Cancelling needs only order_id in the sample, so the service has to find the pending
    	// refund application from the order alone.
    	return orderService.cancelRefund(dataRequest);
    }
    
    //查询申请记录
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
    public DataResponse queryApplyRefund(@RequestBody DataRequest dataRequest){
    	// Lists the refund applications recorded for the given order_id; the handler returns the
    	// service response unchanged.
    	return orderService.queryApplyRefund(dataRequest);
    }
    
    
    //修改退货物流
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
    public DataResponse saveRefundLogistics(@RequestBody DataRequest dataRequest){
    	// The sample nests the return shipment under logistics_info with logistics_name and
    	// logistics_code; according to its title the same route both creates and updates this
    	// record.
    	return orderService.saveRefundLogistics(dataRequest);
    }
    
     
  //查询商品信息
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
    public DataResponse queryGoods(@RequestBody DataRequest dataRequest){
    	// If the request has no data object, the getString call below throws outside the try
    	// block, so that error is not turned into the FAILED response built in the catch.
    	JSONObject data = dataRequest.getData();
    	DataResponse dataResponse = new DataResponse();
		// A request without "skuno" leaves sku_no null, and it is still passed to the lookup
		// unchanged.
		String sku_no = data.getString("skuno");
		// Starts as an empty array so the response always carries a list, even when the lookup
		// returns nothing.
		JSONArray array = new JSONArray();
		// Only the remote call and the parsing of its reply are guarded. Any exception in them,
		// including malformed JSON in the reply, ends in the FAILED response.
		try {					
			// The reply is raw JSON text; a null reply skips parsing and leaves the empty default
			// array in place.
			String result = NetWorkCommon.JnbyGoodQuery(sku_no);
			if (null != result) {
				// Only the reply's "data" member is carried forward; every other field of the
				// reply is dropped.
				JSONObject jsonObject = JSONObject.parseObject(result);
				// A reply without a "data" key keeps the empty default, so the caller sees SUCCESS
				// with an empty list rather than an error.
				if(jsonObject.containsKey("data")) {
					array = jsonObject.getJSONArray("data");
				}
			}
		} catch (Exception e) {
			// Failures are printed to standard error, not to the class logger, and the caller gets
			// a failure instead of an empty list.
			e.printStackTrace();
			// Failure uses code "-1" and the message "查询失败" (query failed) with no data attached,
			// which is how a caller tells a failed lookup apart from an empty result.
			return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("查询失败");
		}
		// The goods list is returned under the key "message", not "data", so callers must read
		// response.data.message to get it; renaming the key would break existing clients.
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("message", array);
		// The status is SUCCESS with code "0" whether the lookup found items or found nothing.
		// An empty "message" array is the only sign that nothing was found.
		return dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(jsonObject);
    }
    
    //订单创建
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

        // The sample sends orderItem as a string that holds a JSON array of items with SL, SKUID
        // and GOODSID keys, along with open_id, app_id and hash. Decoding and using that string is
        // left to orderCreate.
        DataResponse dataResponse = orderService.orderCreate(dataRequest);
    	return dataResponse;
    }
    
  //订单创建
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

        // This route has the same Swagger title as /orderCreate but calls createV2, and its
        // orderItem entries use product_id, team_id, sku_id and num instead. The sample also adds
        // user_id, activity_id and a type of "group".
        DataResponse dataResponse = orderService.createV2(dataRequest);
    	return dataResponse;
    }
    
    
    //订单支付完成库存调整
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

        // Takes the same orderItem shape as /createByProductID, scoped by user_id and activity_id.
        // Whether stock goes up or down, and whether a repeated call is applied twice, is decided
        // in adjustStock, not here.
        DataResponse dataResponse = orderService.adjustStock(dataRequest);
    	return dataResponse;
    }
    
    
    //判断库存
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
    public DataResponse  checkStock(@RequestBody DataRequest dataRequest) {
    	// Logs a fixed message meaning "stock check" without any request content, so these log
    	// lines cannot be matched to a particular order.
    	log.info("库存判断");
        // Accepts the same body shape as /adjustStock; which of the two routes changes stock is
        // determined by the service methods, not by this controller.
        DataResponse dataResponse = orderService.checkStock(dataRequest);
    	return dataResponse;
    }
}
