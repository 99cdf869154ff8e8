package kr.soltadex.starter.util.sms;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Defines the SmsSender bean (imported by {@link EnableSmsClient}).
 */
@Configuration
public class SmsClientConfig {

    @Bean
    public SmsSender smsSender() {
        return new SmsSender();
    }
}
