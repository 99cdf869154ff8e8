package kr.soltadex.business.common.agent;

import org.springframework.stereotype.Component;

/**
 * Agent of the activity service ("activity-service").
 */
@Component
public class ActivityAgent extends AbstractAgent {

    public ActivityAgent() {
        super("activity-service");
    }
}
