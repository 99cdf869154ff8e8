package kr.soltadex.weitaokr.task.common.quzrtz;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;

/**
 * The Quartz Scheduler that ScheduleManger and JobController ask for by the name "Scheduler"; its
 * jobs are created by SpringBeanJobFactory so their fields get injected.
 */
@Configuration
public class QuartzConfiguration {

    @Bean(name = "Scheduler")
    public SchedulerFactoryBean scheduler(SpringBeanJobFactory springBeanJobFactory) {
        SchedulerFactoryBean factory = new SchedulerFactoryBean();
        factory.setJobFactory(springBeanJobFactory);
        return factory;
    }
}
