/*
 * Exposes member management as POST endpoints under /vip. Each endpoint binds the JSON request
 * body to a DataRequest and passes it unchanged to one VipService method, then returns that
 * method's DataResponse as the response body. No handler reads, validates or changes the request
 * itself, so rules about required fields, paging, signing or ownership belong to VipService or
 * code below it. The only state is the injected service reference, which every handler shares. The
 * @ApiOperation notes are Swagger documentation showing a sample envelope (access_key, data, id,
 * method, sign, source, timestamp); they do not limit what Spring will bind.
 */
package kr.soltadex.weitaokr.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.weitaokr.service.VipService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * @ClassName：VipController
 * @Description: 会员管理
 */
@Api(value = "会员管理", description = "会员管理", tags = "vip")
@RestController
@RefreshScope
@RequestMapping("/vip")
public class VipController {

    @Autowired
    VipService vipService;

    /**
     * Handles POST /vip/vipAll. The sample sends user_id, page_size and page_num, all as strings
     * such as "10" and "0". Whether they are parsed, defaulted or required is decided by
     * VipService.queryList, not here.
     */
    @ApiOperation(value = "所有会员", notes = "测试参数<br>" +
            "{ \n<br>" +
            "\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"user_id\":\"13000000000\",\"page_size\":\"10\",\"page_num\":\"0\"},\n" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}"
    )
    @RequestMapping(value = "/vipAll", method = RequestMethod.POST)
    public DataResponse vipAll(@RequestBody DataRequest dataRequest) {
        // Delegates straight to queryList. Nothing here catches exceptions, so any exception from
        // the service reaches Spring's error handling instead of becoming a DataResponse.
        return vipService.queryList(dataRequest);
    }


    /**
     * Handles POST /vip/vipAllV2, documented with exactly the same label and sample body as
     * vipAll.
     */
    @ApiOperation(value = "所有会员", notes = "测试参数<br>" +
            "{ \n<br>" +
            "\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"user_id\":\"13000000000\",\"page_size\":\"10\",\"page_num\":\"0\"},\n" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}"
    )
    @RequestMapping(value = "/vipAllV2", method = RequestMethod.POST)
    public DataResponse vipAllV2(@RequestBody DataRequest dataRequest) {
        // Calls the same queryList with the same argument as vipAll, so both paths return whatever
        // queryList builds for a given body. Making the two routes behave differently means
        // changing this line, not the shared service method.
        return vipService.queryList(dataRequest);
    }

    /**
     * Handles POST /vip/searchBirthVip. Besides paging, the sample carries a time value in
     * month-day form, for example "07-10", instead of a named period.
     */
    @ApiOperation(value = "生日会员搜索", notes = "测试参数<br>" +
            "{ \n<br>" +
            "\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"user_id\":\"13000000000\",\"time\":\"07-10\",\"page_size\":\"10\",\"page_num\":\"0\"},\n" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}"
    )
    @RequestMapping(value = "/searchBirthVip", method = RequestMethod.POST)
    public DataResponse searchBirthVip(@RequestBody DataRequest dataRequest) {
        // Passes the whole request on, so VipService.searchBirthVip parses the time value and
        // enforces its format.
        return vipService.searchBirthVip(dataRequest);
    }

    /**
     * Handles POST /vip/vipDetail. The sample names one member by vip_id beside user_id and has no
     * paging fields, so the result concerns a single member.
     */
    @ApiOperation(value = "会员详情", notes = "测试参数<br>" +
            "{ \n<br>" +
            "\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"user_id\":\"张三\",\"vip_id\":\"10\"},\n" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}"
    )
    @RequestMapping(value = "/vipDetail", method = RequestMethod.POST)
    public DataResponse vipDetail(@RequestBody DataRequest dataRequest) {
        // Delegates to vipDetail. If the member is not found, the response is whatever that method
        // returns; this handler adds no not-found mapping.
        return vipService.vipDetail(dataRequest);
    }


    /**
     * Handles POST /vip/create. The sample nests the profile under data: vip_name, vip_phone,
     * remark_name, age, vip_sex, head_img, a birthday in yyyy-MM-dd form and an address_list array
     * of objects.
     */
    @ApiOperation(value = "会员创建", notes = "测试参数<br>" +
            "{ \n<br>" +
            "\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"user_id\":\"13000000000\",\"wx_id\":\"13000000000\",\"vip_name\":\"就睡觉觉啊\",\"vip_phone\":\"13000000000\",\"remark_name\":\"哈哈\",\"age\":\"10\",\"address_list\":[{}],\"vip_sex\":\"10\",\"head_img\":\"10\",\"birthday\":\"2018-10-11\"},\n" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}"
    )
    @RequestMapping(value = "/create", method = RequestMethod.POST)
    public DataResponse create(@RequestBody DataRequest dataRequest) {
        // Calls the service method add rather than one named create, so look for VipService.add
        // when tracing this route.
        return vipService.add(dataRequest);
    }

    /**
     * Handles POST /vip/del. Inside data, the sample names the member by an id field, which is
     * separate from the envelope's own top-level id.
     */
    @ApiOperation(value = "会员删除", notes = "测试参数<br>" +
            "{ \n<br>" +
            "\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"user_id\":\"13000000000\",\"id\":\"2321321321\"},\n" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}"
    )
    @RequestMapping(value = "/del", method = RequestMethod.POST)
    public DataResponse del(@RequestBody DataRequest dataRequest) {
        // Delegates to del with no existence check or confirmation here, so a repeated call
        // reaches the service each time.
        return vipService.del(dataRequest);
    }

    /**
     * Handles POST /vip/mod for editing a member's profile. The sample shows only user_id, so the
     * set of updatable fields is defined wholly by VipService.mod.
     */
    @ApiOperation(value = "会员资料修改", notes = "测试参数<br>" +
            "{ \n<br>" +
            "\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"user_id\":\"13000000000\"},\n" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}"
    )
    @RequestMapping(value = "/mod", method = RequestMethod.POST)
    public DataResponse mod(@RequestBody DataRequest dataRequest) {
        // Returns whatever status or error payload mod builds as the HTTP body, unchanged.
        return vipService.mod(dataRequest);
    }

    /**
     * Handles POST /vip/label/query, a lookup for one member keyed by user_id and vip_id, like the
     * detail endpoint.
     */
    @ApiOperation(value = "会员标签查询", notes = "测试参数<br>" +
            "{ \n<br>" +
            "\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"user_id\":\"张三\",\"vip_id\":\"10\"},\n" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}"
    )
    @RequestMapping(value = "/label/query", method = RequestMethod.POST)
    public DataResponse vipLabel(@RequestBody DataRequest dataRequest) {
        // The path /label/query maps to the service method vipLabel; route and service names
        // differ here.
        return vipService.vipLabel(dataRequest);
    }

    /**
     * Handles POST /vip/vipRemind, another single-member lookup that takes the same user_id and
     * vip_id pair as vipDetail.
     */
    @ApiOperation(value = "会员备忘录", notes = "测试参数<br>" +
            "{ \n<br>" +
            "\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"user_id\":\"张三\",\"vip_id\":\"10\"},\n" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}"
    )
    @RequestMapping(value = "/vipRemind", method = RequestMethod.POST)
    public DataResponse vipRemind(@RequestBody DataRequest dataRequest) {
        // Delegates to vipRemind with no paging fields in the documented sample, so any limit on
        // result size lives in the service.
        return vipService.vipRemind(dataRequest);
    }

    /**
     * Handles POST /vip/vipOrder, keyed again by user_id and vip_id for one member.
     */
    @ApiOperation(value = "会员订单", notes = "测试参数<br>" +
            "{ \n<br>" +
            "\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"user_id\":\"张三\",\"vip_id\":\"10\"},\n" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}"
    )
    @RequestMapping(value = "/vipOrder", method = RequestMethod.POST)
    public DataResponse vipOrder(@RequestBody DataRequest dataRequest) {
        // Hands the request to vipOrder. Any exception raised while the service reads order data
        // propagates out of this handler.
        return vipService.vipOrder(dataRequest);
    }

    /**
     * Handles POST /vip/label/create. The sample attaches a label by label_name to the member
     * given by vip_id.
     */
    @ApiOperation(value = "会员标签新增", notes = "测试参数<br>" +
            "{ \n<br>" +
            "\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"user_id\":\"张三\",\"label_name\":\"10\",\"vip_id\":\"10\"},\n" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}"
    )
    @RequestMapping(value = "/label/create", method = RequestMethod.POST)
    public DataResponse vipLabelCreate(@RequestBody DataRequest dataRequest) {
        // Delegates to vipLabelCreate. Whether a duplicate label_name for the same member is
        // rejected, ignored or stored twice is decided there.
        return vipService.vipLabelCreate(dataRequest);
    }

    /**
     * Handles POST /vip/label/remove with the same sample fields as label creation, so the
     * documented body addresses a label by name and member rather than by a label id.
     */
    @ApiOperation(value = "会员标签删除", notes = "测试参数<br>" +
            "{ \n<br>" +
            "\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"user_id\":\"张三\",\"label_name\":\"10\",\"vip_id\":\"10\"},\n" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}"
    )
    @RequestMapping(value = "/label/remove", method = RequestMethod.POST)
    public DataResponse vipLabelRemove(@RequestBody DataRequest dataRequest) {
        // Delegates to vipLabelRemove. Removing a label that is not attached is handled, or not,
        // by the service.
        return vipService.vipLabelRemove(dataRequest);
    }


    /**
     * Handles POST /vip/group/queryList, which pages through the members of one group given by
     * vip_group_id. The sample leaves vip_group_id empty.
     */
    @ApiOperation(value = "分组下的会员", notes = "测试参数<br>" +
            "{ \n<br>" +
            "\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"vip_group_id\":\"\",\"page_size\":\"10\",\"page_num\":\"0\"},\n" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}"
    )
    @RequestMapping(value = "/group/queryList", method = RequestMethod.POST)
    public DataResponse vipGroupList(@RequestBody DataRequest dataRequest) {
        // Delegates to vipGroupList. The result for an empty or absent vip_group_id depends on
        // that method.
        return vipService.vipGroupList(dataRequest);
    }

    /**
     * Handles POST /vip/coupon/queryList for one member's coupons. The notes list status codes 0
     * to 3 as unused, locked, used and expired, alongside paging fields.
     */
    @ApiOperation(value = "会员下的券", notes = "测试参数<br>" +
            "{ \n<br>" +
            "\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"vip_id\":\"\",\"status\":\"0（未使用)、1（已锁定)、2（已使用)、3（已过期)\",\"page_size\":\"10\",\"page_num\":\"0\"},\n" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}"
    )
    @RequestMapping(value = "/coupon/queryList", method = RequestMethod.POST)
    public DataResponse vipCouponList(@RequestBody DataRequest dataRequest) {
        // Passes the request to vipCouponList, which must map the status code to a filter; an
        // out-of-range code is not rejected here.
        return vipService.vipCouponList(dataRequest);
    }

    /**
     * Handles POST /vip/group/query. The notes describe flag as true or false, where true means
     * the groups are returned with their member information and false without it.
     */
    @ApiOperation(value = "会员分组", notes = "测试参数<br>" +
            "{ \n<br>" +
            "\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"user_id\":\"张三\",\"flag\":\"true/false(true代表含会员信息反之则无)\",\"page_size\":\"10\",\"page_num\":\"0\"},\n" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}"
    )
    @RequestMapping(value = "/group/query", method = RequestMethod.POST)
    public DataResponse vipGroup(@RequestBody DataRequest dataRequest) {
        // Delegates to vipGroup, so the string value of flag is interpreted in the service, not
        // converted to a boolean here.
        return vipService.vipGroup(dataRequest);
    }

    /**
     * Handles POST /vip/group/modLevel. In the sample, content is a string that holds a JSON
     * array, so the list arrives as text inside data and must be parsed further.
     */
    @ApiOperation(value = "会员分组管理", notes = "测试参数<br>" +
            "{ \n<br>" +
            "\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"content\":\"[{:},{}]\"},\n" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}"
    )
    @RequestMapping(value = "/group/modLevel", method = RequestMethod.POST)
    public DataResponse vipGroupMod(@RequestBody DataRequest dataRequest) {
        // The route /group/modLevel, the controller method vipGroupMod and the service method
        // vipGroupLevelMod are three names for the same operation.
        return vipService.vipGroupLevelMod(dataRequest);
    }

    /**
     * Handles POST /vip/group/create, which takes a new group's vip_group_name for the given
     * user_id.
     */
    @ApiOperation(value = "创建会员分组", notes = "测试参数<br>" +
            "{ \n<br>" +
            "\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"user_id\":\"张三\",\"vip_group_name\":\"10\"},\n" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}"
    )
    @RequestMapping(value = "/group/create", method = RequestMethod.POST)
    public DataResponse vipGroupCreate(@RequestBody DataRequest dataRequest) {
        // Delegates to vipGroupCreate. Uniqueness of group names, if enforced, is enforced there.
        return vipService.vipGroupCreate(dataRequest);
    }

    /**
     * Handles POST /vip/group/add, placing one existing member (vip_id) into one existing group
     * (vip_group_id).
     */
    @ApiOperation(value = "添加已有会员分组", notes = "测试参数<br>" +
            "{ \n<br>" +
            "\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"user_id\":\"张三\",\"vip_group_id\":\"10\",\"vip_id\":\"10\"},\n" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}"
    )
    @RequestMapping(value = "/group/add", method = RequestMethod.POST)
    public DataResponse vipAddGroup(@RequestBody DataRequest dataRequest) {
        // Delegates to vipAddGroup. Adding a member who is already in the group is resolved by the
        // service.
        return vipService.vipAddGroup(dataRequest);
    }

    /**
     * Handles POST /vip/group/labelAddOrDelMember. The sample carries separate del and add arrays
     * of {vip_id} objects plus one vip_group_id, so one call can both remove and add members.
     */
    @ApiOperation(value = "会员分组操作", notes = "测试参数<br>" +
            "{ \n<br>" +
            "\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"user_id\":\"13000000000\",\"del\":[{\"vip_id\":\"434234\"}],\"add\":[{\"vip_id\":\"112121\"}],\"vip_group_id\":\"10\"},\n" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}"
    )
    @RequestMapping(value = "/group/labelAddOrDelMember", method = RequestMethod.POST)
    public DataResponse vipGroupOperate(@RequestBody DataRequest dataRequest) {
        // The service method name starts with a capital V, VipGroupOperate, unlike this handler.
        // The order in which the del and add lists are applied is decided inside it.
        return vipService.VipGroupOperate(dataRequest);
    }

    /**
     * Handles POST /vip/newVip. The notes name monthly, daily and weekly as query_type values that
     * choose the join period, with paging.
     */
    @ApiOperation(value = "新入会员", notes = "测试参数<br>" +
            "{ \n<br>" +
            "\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"user_id\":\"张三\",\"query_type\":\"monthly/daily/weekly\",\"page_size\":\"10\",\"page_num\":\"0\"},\n" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}"
    )
    @RequestMapping(value = "/newVip", method = RequestMethod.POST)
    public DataResponse newVip(@RequestBody DataRequest dataRequest) {
        // Delegates to newVip. An unlisted query_type value is not rejected here and reaches the
        // service as sent.
        return vipService.newVip(dataRequest);
    }

    /**
     * Handles POST /vip/birthdayVip. Unlike searchBirthVip, which takes an explicit month-day,
     * this picks a named window through query_type: monthly, daily or next_monthly.
     */
    @ApiOperation(value = "生日会员", notes = "测试参数<br>" +
            "{ \n<br>" +
            "\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"user_id\":\"张三\",\"query_type\":\"monthly/daily/next_monthly\",\"page_size\":\"10\",\"page_num\":\"0\"},\n" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}"
    )
    @RequestMapping(value = "/birthdayVip", method = RequestMethod.POST)
    public DataResponse birthdayVip(@RequestBody DataRequest dataRequest) {
        // Delegates to birthdayVip, which turns the named window into dates.
        return vipService.birthdayVip(dataRequest);
    }

    /**
     * Handles POST /vip/consumeVip. Per the notes, query_type is monthly or total, choosing the
     * span of spending that is ranked or filtered.
     */
    @ApiOperation(value = "消费会员", notes = "测试参数<br>" +
            "{ \n<br>" +
            "\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"user_id\":\"张三\",\"query_type\":\"monthly/total\",\"page_size\":\"10\",\"page_num\":\"0\"},\n" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}"
    )
    @RequestMapping(value = "/consumeVip", method = RequestMethod.POST)
    public DataResponse consumeVip(@RequestBody DataRequest dataRequest) {
        // Delegates to consumeVip with paging fields left as the strings the client sent.
        return vipService.consumeVip(dataRequest);
    }

    /**
     * Handles POST /vip/searchVip. The Swagger label says search currently supports the nickname
     * only, sent as nick_name with paging.
     */
    @ApiOperation(value = "搜索会员(目前支持昵称)", notes = "测试参数<br>" +
            "{ \n<br>" +
            "\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"user_id\":\"张三\",\"nick_name\":\"test\",\"page_size\":\"10\",\"page_num\":\"0\"},\n" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}"
    )
    @RequestMapping(value = "/searchVip", method = RequestMethod.POST)
    public DataResponse searchVip(@RequestBody DataRequest dataRequest) {
        // Delegates to searchVip. Matching rules such as exact or partial match are set by the
        // service.
        return vipService.searchVip(dataRequest);
    }

    /**
     * Handles POST /vip/group/remove. The group to delete is named by the id field inside data,
     * with user_id beside it.
     */
    @ApiOperation(value = "会员分组删除", notes = "测试参数<br>" +
            "{ \n<br>" +
            "\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"id\":\"123123123213\",\"user_id\":\"123213\"},\n" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}"
    )
    @RequestMapping(value = "/group/remove", method = RequestMethod.POST)
    public DataResponse vipGroupDelete(@RequestBody DataRequest dataRequest) {
        // Delegates to vipGroupDelete. What happens to the group's member links when the group is
        // removed is decided there.
        return vipService.vipGroupDelete(dataRequest);
    }

    /**
     * Handles POST /vip/vipParam, a lookup of extended member parameters that takes only user_id.
     */
    @ApiOperation(value = "会员拓展信息参数查询", notes = "测试参数<br>" +
            "{ \n<br>" +
            "\"access_key\": \"string\", \n" +
            "<br>\"data\": {\"user_id\":\"张三\"},\n" +
            "<br>\"id\": \"string\", \n" +
            "<br>\"method\": \"string\", \n" +
            "<br>\"sign\": \"string\", \n" +
            "<br>\"source\": \"WHALE\", \n" +
            "<br>\"timestamp\": \"string\" \n" +
            "<br>}"
    )
    @RequestMapping(value = "/vipParam", method = RequestMethod.POST)
    public DataResponse vipParam(@RequestBody DataRequest dataRequest) {
        // The handler is named vipParam but calls the service method queryVipParam.
        return vipService.queryVipParam(dataRequest);
    }

    /**
     * Handles POST /vip/vipSearchPro, the advanced search. The sample gives amount_trade,
     * num_trade and join_time as begin/end pairs, an address with province and city, and a
     * join_time begin in yyyy-MM-dd HH:mm:ss form.
     */
    @ApiOperation(value = "会员高级搜索", notes = "测试参数<br>" +
            "{\n" +
            "\t\"access_key\": \"string\",\n" +
            "\t\"data\": {\n" +
            "\t\t\"user_id\": \"5a41e29fca2d3c1382891745\",\n" +
            "\t\t\"page_size\": \"10\",\n" +
            "\t\t\"page_num\": \"0\",\n" +
            "\t\t\"amount_trade\": {\n" +
            "\t\t\t\"begin\": \"1\",\n" +
            "\t\t\t\"end\": \"\"\n" +
            "\t\t},\n" +
            "\t\t\"num_trade\": {\n" +
            "\t\t\t\"begin\": \"1\",\n" +
            "\t\t\t\"end\": \"\"\n" +
            "\t\t},\n" +
            "              \"address\": {\n" +
            "\t\t\t\"province\": \"北京市\",\n" +
            "\t\t\t\"city\": \"\"\n" +
            "\t\t},\n" +
            "            \"join_time\": {\n" +
            "\t\t\t\"begin\": \"2018-12-11 00:00:00\",\n" +
            "\t\t\t\"end\": \"\"\n" +
            "\t\t}\n" +
            "\t},\n" +
            "\t\"id\": \"string\",\n" +
            "\t\"method\": \"string\",\n" +
            "\t\"sign\": \"string\",\n" +
            "\t\"source\": \"WHALE\",\n" +
            "\t\"timestamp\": \"string\"\n" +
            "}"
    )
    @RequestMapping(value = "/vipSearchPro", method = RequestMethod.POST)
    public DataResponse vipSearchPro(@RequestBody DataRequest dataRequest) {
        // Delegates to vipSearchPro. How an empty end or city in the sample is read, for example
        // as an open bound, is defined only in the service.
        return vipService.vipSearchPro(dataRequest);
    }

    /**
     * Handles POST /vip/bingVip, labelled in Swagger as binding a vip. Its notes repeat the
     * advanced-search sample word for word, so the fields this call actually reads are defined by
     * the service method.
     */
    @ApiOperation(value = "绑定vip", notes = "测试参数<br>" +
            "{\n" +
            "\t\"access_key\": \"string\",\n" +
            "\t\"data\": {\n" +
            "\t\t\"user_id\": \"5a41e29fca2d3c1382891745\",\n" +
            "\t\t\"page_size\": \"10\",\n" +
            "\t\t\"page_num\": \"0\",\n" +
            "\t\t\"amount_trade\": {\n" +
            "\t\t\t\"begin\": \"1\",\n" +
            "\t\t\t\"end\": \"\"\n" +
            "\t\t},\n" +
            "\t\t\"num_trade\": {\n" +
            "\t\t\t\"begin\": \"1\",\n" +
            "\t\t\t\"end\": \"\"\n" +
            "\t\t},\n" +
            "              \"address\": {\n" +
            "\t\t\t\"province\": \"北京市\",\n" +
            "\t\t\t\"city\": \"\"\n" +
            "\t\t},\n" +
            "            \"join_time\": {\n" +
            "\t\t\t\"begin\": \"2018-12-11 00:00:00\",\n" +
            "\t\t\t\"end\": \"\"\n" +
            "\t\t}\n" +
            "\t},\n" +
            "\t\"id\": \"string\",\n" +
            "\t\"method\": \"string\",\n" +
            "\t\"sign\": \"string\",\n" +
            "\t\"source\": \"WHALE\",\n" +
            "\t\"timestamp\": \"string\"\n" +
            "}"
    )
    @RequestMapping(value = "/bingVip", method = RequestMethod.POST)
    public DataResponse bingVip(@RequestBody DataRequest dataRequest) {
        // Delegates to bingVip. Whether binding the same member twice is allowed is decided there.
        return vipService.bingVip(dataRequest);
    }

    /**
     * Handles POST /vip/isVip, labelled as a yes/no membership check. Its notes reuse the
     * advanced-search sample.
     */
    @ApiOperation(value = "是否vip", notes = "测试参数<br>" +
            "{\n" +
            "\t\"access_key\": \"string\",\n" +
            "\t\"data\": {\n" +
            "\t\t\"user_id\": \"5a41e29fca2d3c1382891745\",\n" +
            "\t\t\"page_size\": \"10\",\n" +
            "\t\t\"page_num\": \"0\",\n" +
            "\t\t\"amount_trade\": {\n" +
            "\t\t\t\"begin\": \"1\",\n" +
            "\t\t\t\"end\": \"\"\n" +
            "\t\t},\n" +
            "\t\t\"num_trade\": {\n" +
            "\t\t\t\"begin\": \"1\",\n" +
            "\t\t\t\"end\": \"\"\n" +
            "\t\t},\n" +
            "              \"address\": {\n" +
            "\t\t\t\"province\": \"北京市\",\n" +
            "\t\t\t\"city\": \"\"\n" +
            "\t\t},\n" +
            "            \"join_time\": {\n" +
            "\t\t\t\"begin\": \"2018-12-11 00:00:00\",\n" +
            "\t\t\t\"end\": \"\"\n" +
            "\t\t}\n" +
            "\t},\n" +
            "\t\"id\": \"string\",\n" +
            "\t\"method\": \"string\",\n" +
            "\t\"sign\": \"string\",\n" +
            "\t\"source\": \"WHALE\",\n" +
            "\t\"timestamp\": \"string\"\n" +
            "}"
    )
    @RequestMapping(value = "/isVip", method = RequestMethod.POST)
    public DataResponse isVip(@RequestBody DataRequest dataRequest) {
        // Delegates to isVip. How the answer is encoded in the DataResponse is set by the service.
        return vipService.isVip(dataRequest);
    }

    /**
     * Handles POST /vip/checkVip, labelled as member verification, with the same reused sample
     * text.
     */
    @ApiOperation(value = "会员校验", notes = "测试参数<br>" +
            "{\n" +
            "\t\"access_key\": \"string\",\n" +
            "\t\"data\": {\n" +
            "\t\t\"user_id\": \"5a41e29fca2d3c1382891745\",\n" +
            "\t\t\"page_size\": \"10\",\n" +
            "\t\t\"page_num\": \"0\",\n" +
            "\t\t\"amount_trade\": {\n" +
            "\t\t\t\"begin\": \"1\",\n" +
            "\t\t\t\"end\": \"\"\n" +
            "\t\t},\n" +
            "\t\t\"num_trade\": {\n" +
            "\t\t\t\"begin\": \"1\",\n" +
            "\t\t\t\"end\": \"\"\n" +
            "\t\t},\n" +
            "              \"address\": {\n" +
            "\t\t\t\"province\": \"北京市\",\n" +
            "\t\t\t\"city\": \"\"\n" +
            "\t\t},\n" +
            "            \"join_time\": {\n" +
            "\t\t\t\"begin\": \"2018-12-11 00:00:00\",\n" +
            "\t\t\t\"end\": \"\"\n" +
            "\t\t}\n" +
            "\t},\n" +
            "\t\"id\": \"string\",\n" +
            "\t\"method\": \"string\",\n" +
            "\t\"sign\": \"string\",\n" +
            "\t\"source\": \"WHALE\",\n" +
            "\t\"timestamp\": \"string\"\n" +
            "}"
    )
    @RequestMapping(value = "/checkVip", method = RequestMethod.POST)
    public DataResponse checkVip(@RequestBody DataRequest dataRequest) {
        // Delegates to checkVip. This handler adds no extra check of its own before or after the
        // call.
        return vipService.checkVip(dataRequest);
    }

    /**
     * Handles POST /vip/bingUser, labelled as binding a member to a shopping guide. The notes
     * again reuse the advanced-search sample.
     */
    @ApiOperation(value = "绑定会员导购", notes = "测试参数<br>" +
            "{\n" +
            "\t\"access_key\": \"string\",\n" +
            "\t\"data\": {\n" +
        "\t\t\"user_id\": \"5a41e29fca2d3c1382891745\",\n" +
        "\t\t\"page_size\": \"10\",\n" +
        "\t\t\"page_num\": \"0\",\n" +
        "\t\t\"amount_trade\": {\n" +
        "\t\t\t\"begin\": \"1\",\n" +
        "\t\t\t\"end\": \"\"\n" +
        "\t\t},\n" +
        "\t\t\"num_trade\": {\n" +
        "\t\t\t\"begin\": \"1\",\n" +
        "\t\t\t\"end\": \"\"\n" +
        "\t\t},\n" +
        "              \"address\": {\n" +
        "\t\t\t\"province\": \"北京市\",\n" +
        "\t\t\t\"city\": \"\"\n" +
        "\t\t},\n" +
        "            \"join_time\": {\n" +
        "\t\t\t\"begin\": \"2018-12-11 00:00:00\",\n" +
        "\t\t\t\"end\": \"\"\n" +
        "\t\t}\n" +
            "\t},\n" +
            "\t\"id\": \"string\",\n" +
            "\t\"method\": \"string\",\n" +
            "\t\"sign\": \"string\",\n" +
            "\t\"source\": \"WHALE\",\n" +
            "\t\"timestamp\": \"string\"\n" +
            "}"
    )
    @RequestMapping(value = "/bingUser", method = RequestMethod.POST)
    public DataResponse bingUser(@RequestBody DataRequest dataRequest) {
        // Delegates to bingUser, which owns the rules for the member-to-guide link.
        return vipService.bingUser(dataRequest);
    }

    /**
     * Handles POST /vip/syncContacts, labelled as contact synchronisation, with the reused sample
     * body.
     */
    @ApiOperation(value = "同步联系人", notes = "测试参数<br>" +
            "{\n" +
            "\t\"access_key\": \"string\",\n" +
            "\t\"data\": {\n" +
        "\t\t\"user_id\": \"5a41e29fca2d3c1382891745\",\n" +
        "\t\t\"page_size\": \"10\",\n" +
        "\t\t\"page_num\": \"0\",\n" +
        "\t\t\"amount_trade\": {\n" +
        "\t\t\t\"begin\": \"1\",\n" +
        "\t\t\t\"end\": \"\"\n" +
        "\t\t},\n" +
        "\t\t\"num_trade\": {\n" +
        "\t\t\t\"begin\": \"1\",\n" +
        "\t\t\t\"end\": \"\"\n" +
        "\t\t},\n" +
        "              \"address\": {\n" +
        "\t\t\t\"province\": \"北京市\",\n" +
        "\t\t\t\"city\": \"\"\n" +
        "\t\t},\n" +
        "            \"join_time\": {\n" +
        "\t\t\t\"begin\": \"2018-12-11 00:00:00\",\n" +
        "\t\t\t\"end\": \"\"\n" +
        "\t\t}\n" +
            "\t},\n" +
            "\t\"id\": \"string\",\n" +
            "\t\"method\": \"string\",\n" +
            "\t\"sign\": \"string\",\n" +
            "\t\"source\": \"WHALE\",\n" +
            "\t\"timestamp\": \"string\"\n" +
            "}"
    )
    @RequestMapping(value = "/syncContacts", method = RequestMethod.POST)
    public DataResponse syncContacts(@RequestBody DataRequest dataRequest) {
        // Delegates to syncContacts. Any long-running work happens inside that call, because this
        // handler returns only after it completes.
        return vipService.syncContacts(dataRequest);
    }

    /**
     * Handles POST /vip/parentLabelGroup, labelled as a query for parent label groups.
     */
    @ApiOperation(value = "查询父类标签组", notes = "测试参数<br>" +
            "{\n" +
            "\t\"access_key\": \"string\",\n" +
            "\t\"data\": {\n" +
        "\t\t\"user_id\": \"5a41e29fca2d3c1382891745\",\n" +
        "\t\t\"page_size\": \"10\",\n" +
        "\t\t\"page_num\": \"0\",\n" +
        "\t\t\"amount_trade\": {\n" +
        "\t\t\t\"begin\": \"1\",\n" +
        "\t\t\t\"end\": \"\"\n" +
        "\t\t},\n" +
        "\t\t\"num_trade\": {\n" +
        "\t\t\t\"begin\": \"1\",\n" +
        "\t\t\t\"end\": \"\"\n" +
        "\t\t},\n" +
        "              \"address\": {\n" +
        "\t\t\t\"province\": \"北京市\",\n" +
        "\t\t\t\"city\": \"\"\n" +
        "\t\t},\n" +
        "            \"join_time\": {\n" +
        "\t\t\t\"begin\": \"2018-12-11 00:00:00\",\n" +
        "\t\t\t\"end\": \"\"\n" +
        "\t\t}\n" +
            "\t},\n" +
            "\t\"id\": \"string\",\n" +
            "\t\"method\": \"string\",\n" +
            "\t\"sign\": \"string\",\n" +
            "\t\"source\": \"WHALE\",\n" +
            "\t\"timestamp\": \"string\"\n" +
            "}"
    )
    @RequestMapping(value = "/parentLabelGroup", method = RequestMethod.POST)
    public DataResponse parentLabelGroup(@RequestBody DataRequest dataRequest) {
        // Delegates to parentLabelGroup, returning its DataResponse without modification.
        return vipService.parentLabelGroup(dataRequest);
    }

    /**
     * Handles POST /vip/labelList, labelled as the label list. Despite the sample's search fields,
     * it is routed separately from the member label lookup at /label/query.
     */
    @ApiOperation(value = "标签列表", notes = "测试参数<br>" +
            "{\n" +
            "\t\"access_key\": \"string\",\n" +
            "\t\"data\": {\n" +
        "\t\t\"user_id\": \"5a41e29fca2d3c1382891745\",\n" +
        "\t\t\"page_size\": \"10\",\n" +
        "\t\t\"page_num\": \"0\",\n" +
        "\t\t\"amount_trade\": {\n" +
        "\t\t\t\"begin\": \"1\",\n" +
        "\t\t\t\"end\": \"\"\n" +
        "\t\t},\n" +
        "\t\t\"num_trade\": {\n" +
        "\t\t\t\"begin\": \"1\",\n" +
        "\t\t\t\"end\": \"\"\n" +
        "\t\t},\n" +
        "              \"address\": {\n" +
        "\t\t\t\"province\": \"北京市\",\n" +
        "\t\t\t\"city\": \"\"\n" +
        "\t\t},\n" +
        "            \"join_time\": {\n" +
        "\t\t\t\"begin\": \"2018-12-11 00:00:00\",\n" +
        "\t\t\t\"end\": \"\"\n" +
        "\t\t}\n" +
            "\t},\n" +
            "\t\"id\": \"string\",\n" +
            "\t\"method\": \"string\",\n" +
            "\t\"sign\": \"string\",\n" +
            "\t\"source\": \"WHALE\",\n" +
            "\t\"timestamp\": \"string\"\n" +
            "}"
    )
    @RequestMapping(value = "/labelList", method = RequestMethod.POST)
    public DataResponse labelList(@RequestBody DataRequest dataRequest) {
        // Delegates to labelList, which decides whether the paging fields in data apply.
        return vipService.labelList(dataRequest);
    }

    /**
     * Handles POST /vip/vipBehavior, labelled as user behaviour. The Java method is named
     * vipOperations, so the route and handler names differ.
     */
    @ApiOperation(value = "用户行为", notes = "测试参数<br>" +
            "{\n" +
            "\t\"access_key\": \"string\",\n" +
            "\t\"data\": {\n" +
        "\t\t\"user_id\": \"5a41e29fca2d3c1382891745\",\n" +
        "\t\t\"page_size\": \"10\",\n" +
        "\t\t\"page_num\": \"0\",\n" +
        "\t\t\"amount_trade\": {\n" +
        "\t\t\t\"begin\": \"1\",\n" +
        "\t\t\t\"end\": \"\"\n" +
        "\t\t},\n" +
        "\t\t\"num_trade\": {\n" +
        "\t\t\t\"begin\": \"1\",\n" +
        "\t\t\t\"end\": \"\"\n" +
        "\t\t},\n" +
        "              \"address\": {\n" +
        "\t\t\t\"province\": \"北京市\",\n" +
        "\t\t\t\"city\": \"\"\n" +
        "\t\t},\n" +
        "            \"join_time\": {\n" +
        "\t\t\t\"begin\": \"2018-12-11 00:00:00\",\n" +
        "\t\t\t\"end\": \"\"\n" +
        "\t\t}\n" +
            "\t},\n" +
            "\t\"id\": \"string\",\n" +
            "\t\"method\": \"string\",\n" +
            "\t\"sign\": \"string\",\n" +
            "\t\"source\": \"WHALE\",\n" +
            "\t\"timestamp\": \"string\"\n" +
            "}"
    )
    @RequestMapping(value = "/vipBehavior", method = RequestMethod.POST)
    public DataResponse vipOperations(@RequestBody DataRequest dataRequest) {
        // Calls vipBehavior on the service, matching the route path rather than the handler's own
        // name.
        return vipService.vipBehavior(dataRequest);
    }

}
