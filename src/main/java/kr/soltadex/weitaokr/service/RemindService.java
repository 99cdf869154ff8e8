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
	 * Evicts every entry of the remind cache, so no cached query or queryList response
	 * remains.
	 */
	@CacheEvict(allEntries = true)
    DataResponse add(DataRequest request);
	@CacheEvict(allEntries = true)
    DataResponse mod(DataRequest request);
	@CacheEvict(allEntries = true)
    DataResponse del(DataRequest request);
	/**
	 * Cached with the method name and request argument as key; equal requests to the same
	 * method return the stored response.
	 */
	@Cacheable(key = "{#root.methodName, #p0}")
    DataResponse query(DataRequest request);
    @Cacheable(key = "{#root.methodName, #p0}")
    DataResponse queryList(DataRequest request);

}
