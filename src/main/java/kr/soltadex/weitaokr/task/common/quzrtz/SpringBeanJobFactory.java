/*
 * Creates Quartz job instances through Spring's AdaptableJobFactory and then autowires each
 * instance's fields from the Spring context, so jobs built by Quartz instead of by Spring still
 * receive their injected services. When the bean factory field was not injected, it falls back to
 * the application context's own AutowireCapableBeanFactory.
 */
package kr.soltadex.weitaokr.task.common.quzrtz;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.spi.TriggerFiredBundle;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.scheduling.quartz.AdaptableJobFactory;
import org.springframework.stereotype.Component;

/**
 * QuartzJobBean不能使用被注入的对象，由此工厂为创建的job实例注入依赖
 */
@Component
public class SpringBeanJobFactory extends AdaptableJobFactory {
    private static final Logger log = LogManager.getLogger(SpringBeanJobFactory.class);
    
    @Autowired
    private AutowireCapableBeanFactory capableBeanFactory;// 这个对象Spring会为我们自动注册进来
    
    @Autowired
    private ApplicationContext applicationContext;// 这个对象Spring会为我们自动注册进来
    
    /**
     * @param bundle job包裹
     * @return 已注入依赖的job实例
     * @throws Exception 异常
     */
    @Override
    protected Object createJobInstance(TriggerFiredBundle bundle) throws Exception {
        // 调用父类的方法AdaptableJobFactory
        Object jobInstance = super.createJobInstance(bundle);
        log.info("autowired job:" + jobInstance.getClass().getName());
        // The fallback is stored in the field, so the context lookup happens at most once. If both
        // fields are null, the job instance is returned without any injection.
        if (capableBeanFactory == null && applicationContext != null) {
            capableBeanFactory = applicationContext.getAutowireCapableBeanFactory();
        }
        if (capableBeanFactory != null) {
            capableBeanFactory.autowireBean(jobInstance);
        }
        return jobInstance;
    }
}
