package kr.soltadex.weitaokr.service;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;

/**
 * Every cache annotation below works on the remind cache.
 */
@CacheConfig(cacheNames = "remind")
public interface RemindService {
	/**
	 * Evicts only the entry keyed by this call's request argument; other cached query and
	 * queryList responses remain.
	 */
	@CacheEvict
    DataResponse add(DataRequest request);
	@CacheEvict
    DataResponse mod(DataRequest request);
	@CacheEvict
    DataResponse del(DataRequest request);
	/**
	 * Cached with the request argument as key; equal requests return the stored response.
	 */
	@Cacheable
    DataResponse query(DataRequest request);
    @Cacheable
    DataResponse queryList(DataRequest request);

}
