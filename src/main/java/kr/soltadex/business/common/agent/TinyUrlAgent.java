package kr.soltadex.business.common.agent;

import org.springframework.stereotype.Component;

/**
 * Agent of the short URL service ("tinyurl-service").
 */
@Component
public class TinyUrlAgent extends AbstractAgent {

    public TinyUrlAgent() {
        super("tinyurl-service");
    }
}
