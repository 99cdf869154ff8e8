package kr.soltadex.business.common.feignclient;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.cloud.netflix.feign.FeignClient;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Feign client of the UI management (activities, orders) service ("ui-service"): posts a DataRequest to the given path (e.g. "/a/b").
 */
@FeignClient("ui-service")
public interface UiService {

    @RequestMapping(value = "{path}", method = RequestMethod.POST)
    DataResponse getData(@PathVariable("path") String path, @RequestBody DataRequest request);
}
