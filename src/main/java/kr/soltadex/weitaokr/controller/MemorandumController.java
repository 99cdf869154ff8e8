/*
 * Exposes memo operations over HTTP through five POST endpoints under /memorandum. Each endpoint
 * takes the whole DataRequest envelope as the JSON body, passes it unchanged to a service, and
 * returns that service's DataResponse as is. Create, modify, remove and search go to
 * MemorandumService, while listing goes to RemindService. The two injected services are the only
 * shared state, and no call order is imposed between endpoints. The code here does no validation,
 * signing check or persistence; the Swagger notes on each method only document the expected
 * payload.
 */
package kr.soltadex.weitaokr.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.weitaokr.service.MemorandumService;
import kr.soltadex.weitaokr.service.RemindService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * 备忘录
 */
@Api(value = "备忘录管理", description = "备忘录管理", tags = "memorandum")
@RestController
@RefreshScope
@RequestMapping("/memorandum")
public class MemorandumController {
    /**
     * Static logger shared by all instances; only the create path writes to it, so the other
     * endpoints log nothing of their own at this level.
     */
    private static final Logger log = LogManager.getLogger(MemorandumController.class);
    /**
     * Filled by Spring field injection after construction; if a test builds the controller by hand
     * it must set this field before calling query, or the call fails on a null reference.
     */
    @Autowired
    RemindService remindService;
    /**
     * Receives the create, modify, remove and search calls; like remindService it is injected by
     * Spring rather than passed through a constructor.
     */
    @Autowired
    MemorandumService memorandumService;

    /**
     * 备忘录新增
     * @param dataRequest 备忘录信息
     */
    @ApiOperation(value = "新增", notes = "测试参数<br>{" +
            "<br>\"access_key\": \"string\"," +
            "<br>\"data\": {" +
            "<br>\"user_id\": \"登陆用户主键\"," +
            "<br>\"content\": \"提醒内容\"," +
            "<br>\"remind_time\": \"yyyy-MM-dd HH:mm:ss\"," +
            "<br>\"vipList\": [{\"vip_id\":\"会员ID\",\"vip_name\":\"会员名称\"},{\"vip_id\":\"会员ID\",\"vip_name\":\"会员名称\"}]," +
            "<br>\"recurrence\": {\n" +
            "                    \"remind_content\" : \"\",\n" +
            "                    \"type\" : \"Custom/Fixed\",\n" +
            "                    \"cycle\":\"2\",\t//提醒次数，不能为负，0：一直提醒\n" +
            "                    \"value\" : \"seconds/minutes/hours/day/month/week/year,1\",\n" +
            "\t\t\t\t\t\"start_time\":\"\",\t//格式：yyyy-MM-dd HH:mm:ss，空时，为当前时间\n" +
            "\t\t\t\t\t\"end_time\":\"\"//格式：yyyy-MM-dd HH:mm:ss，空时，根据cycle计算，如果cycle与此字段同时有值时，此字段值优先\n" +
            "<br>}}," +
            "<br>\"id\": \"string\"," +
            "<br>\"method\": \"string\"," +
            "<br>\"sign\": \"string\"," +
            "<br>\"source\": \"WHALE\"," +
            "<br>\"timestamp\": \"string\"" +
            "<br>}")
    @RequestMapping(value = "/create", method = RequestMethod.POST)
    public DataResponse add(@RequestBody DataRequest dataRequest) {
        // Marks only the entry into the create endpoint and records nothing from the body, so
        // payload details must be logged inside the service if they are needed.
        log.info("begin");
        // The data map is not unpacked here, so user_id, content, remind_time, vipList and the
        // recurrence block are all read and checked by MemorandumService.add.
        return memorandumService.add(dataRequest);
    }

    /**
     * 备忘录修改
     * @param dataRequest 备忘录信息
     */
    @ApiOperation(value = "修改", notes = "测试参数<br>{" +
            "<br>\"access_key\": \"string\"," +
            "<br>\"data\": {" +
            "<br>\"id\": \"备忘录数据ID，不能为空，要修改的备忘ID\","+
            "<br>\"user_id\": \"当前用户id 不能为空\"," +
            "<br>\"content\": \"提醒内容 不能为空\"," +
            "<br>\"remind_time\": \"yyyy-MM-dd HH:mm:ss\"," +
            "<br>\"vipList\": [{\"vip_id\":\"会员ID\",\"vip_name\":\"会员名称\"},{\"vip_id\":\"会员ID\",\"vip_name\":\"会员名称\"}] 可空," +
            "<br>\"recurrence\": {\n" +
            "                    \"remind_content\" : \"\",\n" +
            "                    \"type\" : \"Custom/Fixed\",\n" +
            "                    \"cycle\":\"2\",\t//提醒次数，不能为负，0：一直提醒\n" +
            "                    \"value\" : \"seconds/minutes/hours/day/month/week/year,1\",\n" +
            "\t\t\t\t\t\"start_time\":\"\",\t//格式：yyyy-MM-dd HH:mm:ss，空时，为当前时间\n" +
            "\t\t\t\t\t\"end_time\":\"\"//格式：yyyy-MM-dd HH:mm:ss，空时，根据cycle计算，如果cycle与此字段同时有值时，此字段值优先\n" +
            "}<br>}," +
            "<br>\"id\": \"string\"," +
            "<br>\"method\": \"string\"," +
            "<br>\"sign\": \"string\"," +
            "<br>\"source\": \"WHALE\"," +
            "<br>\"timestamp\": \"string\"" +
            "<br>}")
    @RequestMapping(value = "/mod", method = RequestMethod.POST)
    public DataResponse mod(@RequestBody DataRequest dataRequest){
        // Works the same way as create: the notes list id, user_id and content as required, but
        // nothing here enforces that, so any missing-field response comes from
        // MemorandumService.mod.
        return memorandumService.mod(dataRequest);
    }

    /**
     * 备忘录删除
     * @param dataRequest 备忘录信息
     */
    @ApiOperation(value = "删除", notes = "测试参数<br>{" +
            "<br>\"access_key\": \"string\"," +
            "<br>\"data\": {" +
            "<br>\"id\": \"备忘录数据ID，可为空，为空时删除当前用户的所有备忘录\","+
            "<br>\"user_id\": \"当前用户id 不能为空\"" +
            "<br>}," +
            "<br>\"id\": \"string\"," +
            "<br>\"method\": \"string\"," +
            "<br>\"sign\": \"string\"," +
            "<br>\"source\": \"WHALE\"," +
            "<br>\"timestamp\": \"string\"" +
            "<br>}")
    @RequestMapping(value = "/remove", method = RequestMethod.POST)
    public DataResponse del(@RequestBody DataRequest dataRequest){
        // The notes say that an empty data id means removing every memo of the user; that branch,
        // if present, is decided entirely by MemorandumService.del.
        return memorandumService.del(dataRequest);
    }

    /**
     * 备忘录查询
     * @param dataRequest 备忘录信息
     */
    @ApiOperation(value = "查询", notes = "测试参数<br>{" +
            "<br>\"access_key\": \"string\"," +
            "<br>\"data\": {" +
            "<br>\"id\": \"备忘录数据ID，可为空，为空时查询当前用户的所有备忘录\"," +
            "<br>\"user_id\": \"当前用户id 不能为空\"" +
            "<br>\"query_type\": \"0已完成、-1未完成、1已过期\"" +
            "<br>}," +
            "<br>\"id\": \"string\"," +
            "<br>\"method\": \"string\"," +
            "<br>\"sign\": \"string\"," +
            "<br>\"source\": \"WHALE\"," +
            "<br>\"timestamp\": \"string\"" +
            "<br>}")
    @RequestMapping(value = "/query", method = RequestMethod.POST)
    public DataResponse query(@RequestBody DataRequest dataRequest){
        // Listing goes to RemindService rather than MemorandumService, so the query_type codes
        // from the notes (0, -1, 1) are interpreted there.
        return remindService.queryList(dataRequest);
    }

    /**
     * 备忘录搜索
     * @param dataRequest 搜索条件
     */
    @ApiOperation(value = "搜索", notes = "测试参数<br>" + "{ \n"
            + "<br>\"access_key\": \"string\", \n"
            + "<br>\"data\": {\"user_id\":\"00001\",\"content\":\"搜索内容(文本类型 如：张/date类型 如：2017-10-04 00:00:00 ~ 2017-11-09 00:00:00)\",\"type\":\"text/date\",\"page_size\":\"10\",\"page_num\":\"0\"},\n"
            + "<br>\"id\": \"string\", \n"
            + "<br>\"method\": \"string\", \n"
            + "<br>\"sign\": \"string\", \n"
            + "<br>\"source\": \"WHALE\", \n"
            + "<br>\"timestamp\": \"string\" \n"
            + "<br>}")
    @RequestMapping(value = "/search", method = RequestMethod.POST)
    public DataResponse search(@RequestBody DataRequest dataRequest){
        // The search data carries a type of text or date, a content string that may hold a date
        // range joined by a tilde, and page_size and page_num as strings; all of this parsing is
        // left to MemorandumService.search.
        return memorandumService.search(dataRequest);
    }
}
