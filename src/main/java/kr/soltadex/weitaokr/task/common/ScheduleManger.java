/*
 * Turns a stored queue item and its parameters into a Quartz job and trigger on the injected
 * scheduler, and later pauses, resumes, fires, replaces or removes that job. Every method rebuilds
 * the same keys from the entity: job "queue_item_<queue_item_id>" in group "queue_<queue_id>", and
 * trigger "trigger_queue_item_<trigger_id>" in group "trigger_queue_<queue_id>", so the ids must
 * match those addJob used. addJob reads the recurrence object to choose a repeating interval or a
 * cron schedule, bounds it by optional start and end times, then registers both and starts the
 * scheduler.
 */
package kr.soltadex.weitaokr.task.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.DateSwitchUtil;
import kr.soltadex.common.util.StringUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class ScheduleManger {

    private static final Logger log = LogManager.getLogger(ScheduleManger.class);
    /**
     * Scheduler bean picked by the "Scheduler" qualifier; every operation goes to it.
     */
    @Autowired
    @Qualifier("Scheduler")
    private Scheduler scheduler;

    /**
     * ClassNotFoundException for an unknown class_name and CommonException for a missing or
     * malformed recurrence are both thrown before anything is registered.
     */
    public void addJob(QueueItemEntity qie, List<QueueParam> param) throws Exception {

        log.debug("qie:" + JSON.toJSONString(qie));
        if (param != null) {

            log.debug("param:" + JSON.toJSONString(param));
        }
        Class clzz = Class.forName(qie.getClass_name());
        try {

            clzz.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // JobDetailImpl rejects a class that does not implement Job with IllegalArgumentException
        // when build() runs.
        JobDetail job = JobBuilder.newJob(clzz).withIdentity("queue_item_" + qie.getQueue_item_id(), "queue_" + qie.getQueue_id()).build();

        log.info("job name:queue_item_" + qie.getQueue_item_id() + " job group:queue_" + qie.getQueue_id());
        JobDataMap jdm = job.getJobDataMap();
        // total_count goes in first, so a parameter named total_count replaces it.
        jdm.put("total_count", qie.getTotal_count());
        if (param != null && !param.isEmpty()) {
            for (QueueParam qp : param) {

                jdm.put(qp.getName(), qp.getValue());
                if (StringUtils.isNull(qp.getName())) {

                    log.error("key is null");
                } else {

                    log.info("key:" + qp.getName() + " value:" + qp.getValue());
                }
            }
        }
        Trigger trigger = null;
        TriggerBuilder tb = TriggerBuilder.newTrigger().withIdentity("trigger_queue_item_" + qie.getTrigger_id(), "trigger_queue_" + qie.getQueue_id());
        log.info("trigger name:trigger_queue_item_" + qie.getTrigger_id() + " trigger group:trigger_queue_" + qie.getQueue_id());
        JSONObject recurrence = qie.getRecurrence();
        if (recurrence == null || recurrence.isEmpty()) {

            log.error("cycle info can not be null");
            throw new CommonException("-1", "周期不能为空");
        }
        log.info("cycle info:" + recurrence);
        // Type "1" means a fixed interval; any other type, including a missing one, is read as
        // cron.
        if ("1".equals(recurrence.getString("type"))) {

            // cycle counts all firings, while Quartz counts repeats after the first: cycle 3
            // becomes repeat count 2, giving three firings. 0, which is also what a missing cycle
            // reads as, becomes Integer.MAX_VALUE - 1 repeats; negative values pass through
            // unchanged.
            int count = recurrence.getIntValue("cycle");
            if (count == 0) {
                count = Integer.MAX_VALUE;
            }
            if (count > 0) {

                count--;
            }
            String value = recurrence.getString("value");
            if (StringUtils.isNull(value)) {

                log.error("cycle vaue can not be null");
                throw new CommonException("-1", "提醒周期值不能为空");
            }
            // value must be "<unit>,<amount>": "minutes,5" gives a five-minute interval, and
            // anything that splits into other than two parts is rejected.
            String[] value_array = value.split(",");
            if (value_array == null || value_array.length != 2) {

                log.error("cycle value error");
                throw new CommonException("-1", "提醒周期值错误");
            }
            String cycle_type = value_array[0];
            if (StringUtils.isNull(cycle_type)) {

                log.error("cycle value key error");
                throw new CommonException("-1", "提醒周期值错误");
            }
            if (!StringUtils.isDigital(value_array[1])) {

                log.error("cycle value value error");
                throw new CommonException("-1", "提醒周期值错误");
            }
            int cycle_value = Integer.parseInt(value_array[1]);
            // A unit other than seconds, minutes or hours sets no interval here, so the builder
            // keeps its default schedule.
            if ("seconds".equalsIgnoreCase(cycle_type)) {

                tb = tb.withSchedule(SimpleScheduleBuilder.simpleSchedule().withIntervalInSeconds(cycle_value).withRepeatCount(count));
            } else if ("minutes".equalsIgnoreCase(cycle_type)) {

                tb = tb.withSchedule(SimpleScheduleBuilder.simpleSchedule().withIntervalInMinutes(cycle_value).withRepeatCount(count));
            } else if ("hours".equalsIgnoreCase(cycle_type)) {

                tb = tb.withSchedule(SimpleScheduleBuilder.simpleSchedule().withIntervalInHours(cycle_value).withRepeatCount(count));
            }
        } else {

            // cronSchedule throws a RuntimeException for an invalid expression, still before
            // anything is registered.
            String cron = recurrence.getString("cron");
            if (StringUtils.isNull(cron)) {

                log.error("cron error");
                throw new CommonException("-1", "提醒周期值错误");
            }
            tb = tb.withSchedule(CronScheduleBuilder.cronSchedule(cron));
        }
        // An unparsable start or end time is only logged; the trigger then starts now or has no
        // end time.
        String start_time_str = recurrence.getString("start_time");
        if (StringUtils.isNotNull(start_time_str)) {

            try {

                tb.startAt(DateSwitchUtil.parseDate(start_time_str));
            } catch (Exception e) {
                log.error("parse start date error:" + e.getLocalizedMessage(), e);
            }
        }

        String end_time_str = recurrence.getString("end_time");
        if (StringUtils.isNotNull(end_time_str)) {

            try {

                tb.endAt(DateSwitchUtil.parseDate(end_time_str));
            } catch (Exception e) {
                log.error("parse end date error:" + e.getLocalizedMessage(), e);
            }
        }

        trigger = tb.build();
        log.info(scheduler.getSchedulerInstanceId() + "----trigger----" + trigger.getKey());


        // Throws if the job or trigger key is already registered, so an existing item has to go
        // through modifyJob.
        scheduler.scheduleJob(job, trigger);


        // 启动
        if (!scheduler.isShutdown()) {
            log.info("scheduler start......");
            scheduler.start();
        }
    }

    /**
     * Any addJob failure after the delete other than ClassNotFoundException propagates and leaves
     * no job under this key.
     */
    public void modifyJob(QueueItemEntity qie, List<QueueParam> paramList) throws Exception {

        JobKey key = new JobKey("queue_item_" + qie.getQueue_item_id(), "queue_" + qie.getQueue_id());
        // Deleting the job also drops its triggers. The class is resolved first, so an unknown
        // class name throws to the caller and leaves the existing job in place.
        Class.forName(qie.getClass_name());
        scheduler.deleteJob(key);
        try {
            addJob(qie, paramList);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * The trigger is paused and unscheduled, then the job is deleted along with any triggers it
     * still has; a false result from deleteJob, meaning no such job, is only logged.
     */
    public void removeJob(QueueItemEntity qie) throws Exception {

        log.info(qie);
        TriggerKey triggerKey = TriggerKey.triggerKey("trigger_queue_item_" + qie.getTrigger_id(), "trigger_queue_" + qie.getQueue_id());
        scheduler.pauseTrigger(triggerKey);// 停止触发器
        scheduler.unscheduleJob(triggerKey);// 移除触发器
        boolean flag = scheduler.deleteJob(JobKey.jobKey("queue_item_" + qie.getQueue_item_id(), "queue_" + qie.getQueue_id()));
        log.info("--flag-删除任务-" + flag);

    }

    public void removeAll() {

    }

    /**
     * Pauses every trigger of this job; rePauseJob with the same ids resumes them.
     */
    public void pauseJob(QueueItemEntity qie) throws Exception {

        JobKey jobKey = JobKey.jobKey("queue_item_" + qie.getQueue_item_id(), "queue_" + qie.getQueue_id());
        scheduler.pauseJob(jobKey);
    }

    /**
     * Affects every job on this scheduler, not only queue items.
     */
    public void pauseAll() throws Exception {

        scheduler.pauseAll();
    }

    public void rePauseJob(QueueItemEntity qie) throws Exception {

        JobKey jobKey = JobKey.jobKey("queue_item_" + qie.getQueue_item_id(), "queue_" + qie.getQueue_id());
        scheduler.resumeJob(jobKey);
    }

    public void rePauseAll() throws SchedulerException {

        scheduler.resumeAll();
    }

    /**
     * Fires the registered job once now, apart from its own trigger schedule.
     */
    public void runOneJob(QueueItemEntity qie) throws SchedulerException {
        JobKey jobKey = JobKey.jobKey("queue_item_" + qie.getQueue_item_id(), "queue_" + qie.getQueue_id());
        scheduler.triggerJob(jobKey);
    }
}
