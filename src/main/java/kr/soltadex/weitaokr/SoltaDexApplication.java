/*
 * Boots the Spring application with database, blob and object storage, SMS, caching, service
 * discovery, circuit breaking and remote-client features turned on, scanning everything under
 * kr.soltadex. Once the context is ready, Spring calls run, which sets up two schedules and then
 * calls start_from_mongodb on the QueueInit bean. The nested WebAppConfig adds one more resource
 * mapping alongside the one in CustomApplicationConfiguration.
 */
package kr.soltadex.weitaokr;

import kr.soltadex.starter.util.jdbc.EnableJdbcClient;
import kr.soltadex.starter.util.oss.EnableBlobClient;
import kr.soltadex.starter.util.oss.EnableOssClient;
import kr.soltadex.starter.util.sms.EnableSmsClient;
import kr.soltadex.starter.util.swagger.EnableSwaggerAutoConfig;
import kr.soltadex.weitaokr.filter.EnableFilter;
import kr.soltadex.weitaokr.service.Schedule;
import kr.soltadex.weitaokr.task.common.QueueInit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cloud.client.circuitbreaker.EnableCircuitBreaker;
import org.springframework.cloud.netflix.eureka.EnableEurekaClient;
import org.springframework.cloud.netflix.feign.EnableFeignClients;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

@SpringBootApplication
@EnableSwaggerAutoConfig
@EnableJdbcClient
@EnableCaching
@EnableFilter
@EnableOssClient
@EnableBlobClient
@EnableEurekaClient
@EnableCircuitBreaker
@EnableFeignClients(basePackages = "kr.soltadex")
@ComponentScan(basePackages = "kr.soltadex")
@EnableSmsClient
public class SoltaDexApplication implements CommandLineRunner {
    private static final Logger log = LogManager.getLogger(SoltaDexApplication.class);
    /**
     * Bound from the "flag" property; the placeholder has no default, so startup fails if the
     * property is not defined.
     */
    @Value("${flag}")
    boolean flag;
    /**
     * Lets run fetch the managed QueueInit bean after the context has been fully built.
     */
    @Autowired
    private ConfigurableApplicationContext applicationContext;
    public static void main(String[] args) {
        SpringApplication.run(SoltaDexApplication.class, args);
    }

    /**
     * Runs once, after the context has started. Schedule is created with new, so it is not a
     * Spring bean and gets no injected dependencies.
     */
    @Override
    public void run(String... args){
        Schedule schedule = new Schedule();
            /* 方法1: 上次任务执行完之后多长时间后再执行*/
        schedule.fixDelay();
            /* 方法2: 每天10点执行，只对时分秒有效哦*/
            schedule.fixedRate("10:00:00");
        // Runs only after both schedules are set up. Fetching the bean from the context returns
        // the managed instance with its dependencies wired, not a bare object.
        applicationContext.getBean(QueueInit.class).start_from_mongodb();

    }

    @Configuration
    public class WebAppConfig extends WebMvcConfigurerAdapter {


        @Override
        public void addResourceHandlers(ResourceHandlerRegistry registry) {
            registry.addResourceHandler("/").addResourceLocations("/**");
            super.addResourceHandlers(registry);
        }
    }

    public void onApplicationEvent(ApplicationReadyEvent event) {

    }
}
