package kr.soltadex.weitaokr.service;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;

/**
 * Every cache annotation below works on the memorandum cache.
 */
@CacheConfig(cacheNames = "memorandum")
public interface MemorandumService {

	/**
	 * Evicts every entry in the memorandum cache, so no result cached by query under any request
	 * remains.
	 */
	@CacheEvict(allEntries = true)
    DataResponse add(DataRequest request);
	@CacheEvict(allEntries = true)
    DataResponse mod(DataRequest request);
	@CacheEvict(allEntries = true)
    DataResponse del(DataRequest request);
	/**
	 * The request argument is the cache key, so a repeat call with an equal request returns the
	 * stored response without reaching the implementation.
	 */
	@Cacheable
    DataResponse query(DataRequest request);
    /**
     * search is not cached.
     */
    DataResponse search(DataRequest request);

}
