/*
 * Exposes /job endpoints that manage scheduled jobs. create, remove and modify pass the request's
 * data object straight to JobService and report success unless the service throws. consume instead
 * builds a Quartz key from a job name and group and fires that job at once through the injected
 * Scheduler. Every endpoint reads only the data field of the DataRequest envelope.
 */
package kr.soltadex.weitaokr.controller;

import com.alibaba.fastjson.JSONObject;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import kr.soltadex.weitaokr.service.JobService;

import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@Api(value = "定时任务管理", description = "定时任务管理", tags = { "job" })
@RestController
@RefreshScope
@RequestMapping("/job")
public class JobController {

    // Holds the create, remove and modify logic; this controller does no validation of the data it
    // forwards.
    @Autowired
    JobService jobService;

    // Injected by the bean name "Scheduler", so a bean with exactly that name must exist or
    // startup fails.
    @Autowired
    @Qualifier("Scheduler")
    private Scheduler scheduler;

    // The sample data keys (class_name, recurrence, channel, title, extra) are read by JobService,
    // not here.
    @ApiOperation(value = "新增", notes = "测试参数<br>{<br>" +
            "\"access_key\": \"string\", \n<br>" +
            "\"data\": {\"class_name\":\"kr.soltadex.weitaokr.task.order.settlement.SettlementJob\",\"recurrence\":{\"type\":\"login_success\"},\"channel\":\"Ali/Jpush\",\"title\":\"标题\",\"extra\":\"标题\"},\n<br>" +
            "\"id\": \"string\", \n<br>" +
            "\"method\": \"string\", \n<br>" +
            "\"sign\": \"string\", \n<br>" +
            "\"source\": \"WHALE\", \n<br>" +
            "\"timestamp\": \"string\" \n<br>" +
            "}")
    @RequestMapping(value = "/create", method = RequestMethod.POST)
    public DataResponse create(@RequestBody DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        // Any exception from addJob propagates, so the success response below is never built.
        jobService.addJob(data);
        return new DataResponse().setStatus(Status.SUCCESS).setMsg("创建成功").setCode("0");
    }

    @ApiOperation(value = "删除", notes = "测试参数<br>{<br>" +
            "\"name\":\"XXX.JPEG\",<br>" +
            "\"url\":\"http://files.example/cloud/material/wechat/1500557934996W8CazTQS.JPEG\",<br>" +
            "\"dir\":\"cloud/test/\"<br>" +
            "}")
    @RequestMapping(value = "/remove", method = RequestMethod.POST)
    public DataResponse remove(@RequestBody DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        // As with create, an exception from removeJob propagates instead of producing a failure
        // response.
        jobService.removeJob(data);
        return new DataResponse().setStatus(Status.SUCCESS).setMsg("删除成功").setCode("0");
    }

    @ApiOperation(value = "修改", notes = "测试参数<br>{<br>" +
            "\"name\":\"XXX.JPEG\",<br>" +
            "\"url\":\"http://files.example/cloud/material/wechat/1500557934996W8CazTQS.JPEG\",<br>" +
            "\"dir\":\"cloud/test/\"<br>" +
            "}")
    @RequestMapping(value = "/modify", method = RequestMethod.POST)
    public DataResponse modify(@RequestBody DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        jobService.modify(data);
        return new DataResponse().setStatus(Status.SUCCESS).setMsg("修改成功").setCode("0");
    }

    @ApiOperation(value = "执行", notes = "测试参数<br>{<br>" +
            "\"name\":\"XXX.JPEG\",<br>" +
            "\"url\":\"http://files.example/cloud/material/wechat/1500557934996W8CazTQS.JPEG\",<br>" +
            "\"dir\":\"cloud/test/\"<br>" +
            "}")
    @RequestMapping(value = "/consume", method = RequestMethod.POST)
    public DataResponse consume(@RequestBody DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        // A null job_name makes the JobKey constructor throw IllegalArgumentException outside the
        // try block. A null job_group falls back to Quartz's "DEFAULT" group.
        String jobname = data.getString("job_name");
        String job_group = data.getString("job_group");
        JobKey key = new JobKey(jobname, job_group);
        try {
            // Only stores a one-off trigger for immediate firing and returns without waiting, so
            // success means the job was scheduled, not that it finished. An unknown key surfaces
            // as a SchedulerException and returns code "-1".
            scheduler.triggerJob(key);
        } catch (SchedulerException e) {
            // The stack trace goes to standard error rather than to a logger.
            e.printStackTrace();
            return new DataResponse().setStatus(Status.FAILED).setMsg("执行失败").setCode("-1");
        }
        return new DataResponse().setStatus(Status.SUCCESS).setMsg("执行").setCode("0");
    }


}
