package kr.soltadex.starter.util.oss;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Defines the OssClient bean (imported by {@link EnableOssClient}).
 */
@Configuration
public class OssClientConfig {

    @Bean
    public OssClient ossClient() {
        return new OssClient();
    }
}
