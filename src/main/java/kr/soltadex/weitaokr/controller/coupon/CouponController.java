/*
 * Exposes one POST endpoint for any single segment under /coupon/ and forwards the request body
 * unchanged to the CouponService client. The downstream path is rebuilt from that segment. No
 * checks, parsing or state live here, so whatever CouponService returns goes straight back to the
 * caller.
 */
package kr.soltadex.weitaokr.controller.coupon;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import kr.soltadex.business.common.feignclient.CouponService;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@Api(value = "券服务",description = "券服务",tags = {"couponService"})
@RefreshScope
@RestController
public class CouponController {

    // The only collaborator, injected by Spring, so every coupon call depends on this client being
    // available.
    @Autowired
    CouponService couponService;

    @ApiOperation(value = "券服务", notes = "测试参数<br>{<br>"
            + "\"id\": \"string\",<br>"
            + "\"method\": \"string\",<br>"
            + "\"sign\": \"string\",<br>"
            + "\"source\": \"WHALE\",<br>"
            + "\"timestamp\": \"string\",<br>"
            + "\"access_key\": \"string\",<br>"
            + "\"data\": {<br>"
            + "\"user_id\": \"登陆用户主键\",<br>"
            + "\"name\": \"团队名称\"<br>"
            + "}<br>"
            + "}")
    @RequestMapping(value = "/coupon/{path}", method = RequestMethod.POST)
    public DataResponse generate(@PathVariable("path") String path, @RequestBody DataRequest dataRequest) {
        // {path} matches exactly one URL segment, so /coupon/a/b never reaches this method. The
        // prefix is added back so the downstream service sees the route the client used:
        // /coupon/list gives path "list" and real_url "/coupon/list".
        String real_url = "/coupon/" + path;
        return couponService.getData(real_url, dataRequest);
    }
}
