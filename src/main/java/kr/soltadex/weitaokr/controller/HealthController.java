/*
 * Answers GET /health/check with a fixed success response (status SUCCESS, code "0"). It calls no
 * other component, so it shows only that the web layer is accepting requests.
 */
package kr.soltadex.weitaokr.controller;

import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/health")
public class HealthController {
    @GetMapping("/check")
    public DataResponse healthCheck(){
        return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setMsg("health check ok!");
    }
}
