package kr.soltadex.business.common.agent;

import org.springframework.stereotype.Component;

/**
 * Agent of the data service ("data-service").
 */
@Component
public class DataAgent extends AbstractAgent {

    public DataAgent() {
        super("data-service");
    }
}
