package kr.soltadex.weitaokr.task.product;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * Runs ProductSyncTask's hourly @Scheduled sync, and gives ProductCategroySyncTask's
 * {@code @Async("taskExecutor")} the executor it names.
 */
@Configuration
@EnableScheduling
@EnableAsync
public class ProductTaskConfiguration {

    @Bean
    public ThreadPoolTaskExecutor taskExecutor() {
        return new ThreadPoolTaskExecutor();
    }
}
