/*
 * Serves the /oss file storage endpoints, as their notes describe. create stores a file given by
 * name, source url and target dir; remove deletes a file by name and dir; query looks up files
 * under a dir; input takes a multipart upload. All four pass their input straight to OssService
 * and return its DataResponse unchanged, so the controller holds no state beyond that service.
 */
package kr.soltadex.weitaokr.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.servlet.http.HttpServletRequest;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.weitaokr.service.OssService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * 
 * Oss文件管理 ：
 * 
 */
@Api(value = "Oss管理",description = "Oss管理" , tags="oss")
@RestController
@RefreshScope
@RequestMapping("/oss")
public class OssController {

	/**
	 * The only collaborator; every endpoint forwards to it.
	 */
	@Autowired
	OssService ossService;

	/**
	 * 文件上传（网络文件）
	 */
	@ApiOperation(value = "上传oss", notes = "测试参数<br>" +
			"{<br>\"name\":\"XXX.JPEG\"," +
			"<br>\"url\":\"http://demo-bucket.oss.example/cloud/material/wechat/1500557934996W8CazTQS.JPEG\"," +
			"<br>\"dir\":\"cloud/test/\"" +
			"<br>}")
	@RequestMapping(value = "/create", method = RequestMethod.POST)
	public DataResponse create(@RequestBody DataRequest dataRequest) {
		// The notes show name, url and dir, where dir ends with "/".
		return ossService.create(dataRequest);
	}

	/**
	 * 文件删除
	 */
	@ApiOperation(value = "删除oss", notes = "测试参数<br>"+"{<br>\"name\":\"XXX.JPEG\"," +
			"<br>\"dir\":\"cloud/test/\"" +
			"<br>}")
	@RequestMapping(value = "/remove", method = RequestMethod.POST)
	public DataResponse remove(@RequestBody DataRequest dataRequest) {
		// Deletes by the same name and dir pair that create uses.
		return ossService.remove(dataRequest);
	}

	/**
	 * 查询文件（目录下）
	 */
	@ApiOperation(value = "查询", notes = "测试参数<br>" +
			"{<br>\"name\":\"XXX.JPEG\"," +
			"<br>\"dir\":\"cloud/test/\"" +
			"<br>}")
	@RequestMapping(value = "/query", method = RequestMethod.POST)
	public DataResponse queryList(@RequestBody DataRequest dataRequest) {
		// The notes show the same name and dir fields as remove.
		return ossService.query(dataRequest);
	}

	/**
	 * 文件上传
	 */
	@RequestMapping(value = "/input", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	@ResponseBody
	public DataResponse input(HttpServletRequest request,
			@RequestParam(value = "file", required = false) MultipartFile file) {
		// Because the file part is optional, a request without a "file" part still reaches
		// OssService, with file null. The raw request is passed along unchanged.
		return ossService.input(request, file);
	}
	
	
	
}
