package kr.soltadex.business.common.agent;

import org.springframework.stereotype.Component;

/**
 * Agent of the WeChat service ("wechat-service").
 */
@Component
public class WechatAgent extends AbstractAgent {

    public WechatAgent() {
        super("wechat-service");
    }
}
