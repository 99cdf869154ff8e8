/*
 * Declares the order operations, nearly all mapping a DataRequest to a DataResponse, and ties some
 * of them to a Spring cache named order. Five write methods clear that whole cache, query and
 * queryList store their results in it, and every other method bypasses it.
 */
package kr.soltadex.weitaokr.service;

import javax.servlet.http.HttpServletRequest;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;

/**
 * The cache name given here applies to each cache annotation below that names no cache itself.
 */
@CacheConfig(cacheNames = "order")
public interface OrderService {

	/**
	 * allEntries clears every order entry whatever the request. The eviction runs after the method
	 * returns normally, so a call that throws leaves cached results in place.
	 */
	@CacheEvict(allEntries = true)
	DataResponse add(DataRequest request);
	@CacheEvict(allEntries = true)
	DataResponse create(DataRequest request);
    @CacheEvict(allEntries = true)
    DataResponse createV2(DataRequest request);
	@CacheEvict(allEntries = true)
	DataResponse mod(DataRequest request);
	@CacheEvict(allEntries = true)
    DataResponse del(DataRequest request);
    /**
     * Cached with the method name and request argument as key; the unannotated methods further
     * down, such as the v2 to v4 variants, never evict it.
     */
    @Cacheable(key = "{#root.methodName, #p0}")
    DataResponse query(DataRequest request);
    /**
     * The key list holds the method name, so query and queryList never share an entry for an equal
     * request; cache hits rely on DataRequest equality.
     */
    @Cacheable(key = "{#root.methodName, #p0}")
    DataResponse queryList(DataRequest request);
    DataResponse search(DataRequest request);

    DataResponse addv2(DataRequest request);
    DataResponse addv3(DataRequest request);
    DataResponse addv4(DataRequest request);
    DataResponse modv2(DataRequest request);
    DataResponse modv3(DataRequest request);
    DataResponse modv4(DataRequest request);
    DataResponse modExpress(DataRequest request);
    DataResponse info(DataRequest request);
    DataResponse applyRefund(DataRequest request);
    DataResponse cancelRefund(DataRequest request);
    DataResponse queryApplyRefund(DataRequest request);
    DataResponse saveRefundLogistics(DataRequest request);
    DataResponse orderCreate(DataRequest request);

    DataResponse adjustStock(DataRequest request);

    DataResponse checkStock(DataRequest request);

    DataResponse orderDetail(DataRequest request);

    DataResponse receiveOrder(DataRequest request);

    DataResponse modExpressV2(DataRequest request);

    DataResponse agreeApplyRefund(DataRequest request);

    DataResponse refundApplyList(DataRequest request);
    DataResponse agreeRefundApply(DataRequest request);
    DataResponse refuseRefundApply(DataRequest request);
    DataResponse refundApplyCount(DataRequest request);
    DataResponse orderCalculateByPoints(DataRequest request);
    DataResponse unUsePoint(DataRequest request);
    DataResponse refundGoodReceipt(DataRequest request);
    DataResponse getOrderCount(DataRequest request);

    /**
     * orderPackageInfo alone takes the servlet request, so it reads its input from the
     * HttpServletRequest rather than from a DataRequest.
     */
    DataResponse orderPackageInfo(HttpServletRequest request);

    DataResponse adjustStockV2(DataRequest request);
}
