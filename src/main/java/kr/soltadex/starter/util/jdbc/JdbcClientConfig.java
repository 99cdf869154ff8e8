package kr.soltadex.starter.util.jdbc;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Defines the JdbcClient bean "primaryJdbcClient" (imported by {@link EnableJdbcClient}).
 */
@Configuration
public class JdbcClientConfig {

    @Bean
    public JdbcClient primaryJdbcClient() {
        return new JdbcClient();
    }
}
