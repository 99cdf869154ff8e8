package kr.soltadex.business.common.agent;

import com.alibaba.fastjson.JSONObject;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.client.loadbalancer.LoadBalanced;
import org.springframework.web.client.RestTemplate;

/**
 * Shared posting code of the agents: POSTs a DataRequest to {@code http://<service id><path>} through the
 * load-balanced RestTemplate (ribbon resolves the service id).
 */
public abstract class AbstractAgent {
    private final String serviceId;

    @Autowired
    @LoadBalanced
    private RestTemplate restTemplate;

    protected AbstractAgent(String serviceId) {
        this.serviceId = serviceId;
    }

    /** Posts the request and returns the answer envelope. */
    public DataResponse callRest(DataRequest req, String path) {
        String url = "http://" + serviceId + (path.startsWith("/") ? "" : "/") + path;
        return restTemplate.postForObject(url, req, DataResponse.class);
    }

    /** Posts {@code param} as the request data and returns the answer's data ({} when absent). */
    public JSONObject getData(JSONObject param, String path) {
        DataResponse response = callRest(new DataRequest().setData(param), path);
        return response == null || response.getData() == null ? new JSONObject() : response.getData();
    }
}
