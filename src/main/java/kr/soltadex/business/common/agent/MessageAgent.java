package kr.soltadex.business.common.agent;

import org.springframework.stereotype.Component;

/**
 * Agent of the message service ("message-service").
 */
@Component
public class MessageAgent extends AbstractAgent {

    public MessageAgent() {
        super("message-service");
    }
}
