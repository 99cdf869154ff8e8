package kr.soltadex.business.common.agent;

import org.springframework.stereotype.Component;

/**
 * Agent of the WingMix (order detail, PVH product sync) service ("wingmix-service").
 */
@Component
public class WingMixAgent extends AbstractAgent {

    public WingMixAgent() {
        super("wingmix-service");
    }
}
