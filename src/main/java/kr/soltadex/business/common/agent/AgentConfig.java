/*
 * Registers one RestTemplate bean marked @LoadBalanced, so AbstractAgent's field, autowired with
 * the same qualifier, receives the client that resolves service ids to hosts.
 */
package kr.soltadex.business.common.agent;

import org.springframework.cloud.client.loadbalancer.LoadBalanced;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

/**
 * Defines the load-balanced RestTemplate the agents post with.
 */
@Configuration
public class AgentConfig {

    @Bean
    @LoadBalanced
    public RestTemplate agentRestTemplate() {
        return new RestTemplate();
    }
}
