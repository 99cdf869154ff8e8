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
	 * Evicts only the entry keyed by this call's own request argument under Spring's default key
	 * generation; entries cached by query under other requests remain.
	 */
	@CacheEvict
    DataResponse add(DataRequest request);
	@CacheEvict
    DataResponse mod(DataRequest request);
	@CacheEvict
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
