package kr.soltadex.business.common.agent;

import org.springframework.stereotype.Component;

/**
 * Agent of the order service ("order-service").
 */
@Component
public class OrderAgent extends AbstractAgent {

    public OrderAgent() {
        super("order-service");
    }
}
