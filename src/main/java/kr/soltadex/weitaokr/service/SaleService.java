package kr.soltadex.weitaokr.service;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.Cacheable;

@CacheConfig(cacheNames = "sale")
public interface SaleService {

    /**
     * All three queries are cached by method name and request argument, and nothing in this
     * interface evicts the sale cache.
     */
    @Cacheable(key = "{#root.methodName, #p0}")
    DataResponse queryTeamSale(DataRequest request);
    @Cacheable(key = "{#root.methodName, #p0}")
    DataResponse querySelfSale(DataRequest request);
    @Cacheable(key = "{#root.methodName, #p0}")
    DataResponse queryCorpSale(DataRequest request);
}
