package kr.soltadex.business.common.agent;

import org.springframework.stereotype.Component;

/**
 * Agent of the team service ("team-service").
 */
@Component
public class TeamAgent extends AbstractAgent {

    public TeamAgent() {
        super("team-service");
    }
}
