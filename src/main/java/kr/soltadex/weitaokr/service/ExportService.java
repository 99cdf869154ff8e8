package kr.soltadex.weitaokr.service;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

/**
 * 导出服务
 * 
 *
 */
public interface ExportService {
	
	/**
	 * 分享统计导出
	 * @param request
	 * @return
	 */
	DataResponse exportShare(DataRequest request);
	
	/**
	 * 分享统计（查全部）
	 * @param request
	 * @return
	 */
	DataResponse queryShare(DataRequest request);
	
	/**
	 * 分享统计（分享点击上下级关系）
	 * @param request
	 * @return
	 */
	DataResponse queryShareLook(DataRequest request);
	
	/**
	 * 素材统计导出
	 * @param request
	 * @return
	 */
	DataResponse exportCreateMaterial(DataRequest request);
	
	/**
	 * 素材统计(海报分享进入)
	 * @param request
	 * @return
	 */
	DataResponse queryCreateMaterial(DataRequest request);
	
}
