package kr.soltadex.business.common.feignclient;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.cloud.netflix.feign.FeignClient;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Feign client of the WeChat Pay service ("weixinpay-service"): posts a DataRequest to the given path (e.g. "/a/b").
 */
@FeignClient("weixinpay-service")
public interface WeixinPayService {

    @RequestMapping(value = "{path}", method = RequestMethod.POST)
    DataResponse getData(@PathVariable("path") String path, @RequestBody DataRequest request);

    /** Same call, answering with the raw text (e.g. the XML reply to a WeChat Pay callback). */
    @RequestMapping(value = "{path}", method = RequestMethod.POST, produces = "text/xml")
    String getStringData(@PathVariable("path") String path, @RequestBody DataRequest request);
}
