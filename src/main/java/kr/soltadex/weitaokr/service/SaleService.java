package kr.soltadex.weitaokr.service;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.Cacheable;

@CacheConfig(cacheNames = "sale")
public interface SaleService {

    /**
     * All three queries are cached by request argument, and nothing in this interface evicts the
     * sale cache.
     */
    @Cacheable
    DataResponse queryTeamSale(DataRequest request);
    @Cacheable
    DataResponse querySelfSale(DataRequest request);
    @Cacheable
    DataResponse queryCorpSale(DataRequest request);
}
