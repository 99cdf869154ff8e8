/*
 * Declares creation operations for users, stores, materials, products and orders, plus three other
 * calls, each mapping a DataRequest to a DataResponse.
 */
package kr.soltadex.weitaokr.service;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

public interface OpenService {

    DataResponse createUser(DataRequest request);
    DataResponse createStore(DataRequest request);
    DataResponse createMaterial(DataRequest request);
    DataResponse createProduct(DataRequest request);
    DataResponse createOrder(DataRequest request);
    /**
     * These two names start with an upper-case letter, so callers and implementations must use
     * that exact spelling.
     */
    DataResponse SysnchronProduct(DataRequest request);
    DataResponse SysnchronMaterial(DataRequest request);
    DataResponse batchApplyTeam(DataRequest request);

}
