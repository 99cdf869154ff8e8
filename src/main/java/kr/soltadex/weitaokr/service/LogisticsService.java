/*
 * Declares two operations, query and syncJob, each mapping a DataRequest to a DataResponse.
 */
package kr.soltadex.weitaokr.service;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

public interface LogisticsService {

    DataResponse query(DataRequest request);
    DataResponse syncJob(DataRequest request);

}
