package kr.soltadex.business.common.agent;

import org.springframework.stereotype.Component;

/**
 * Agent of the UI management service ("ui-service").
 */
@Component
public class UiAgent extends AbstractAgent {

    public UiAgent() {
        super("ui-service");
    }
}
