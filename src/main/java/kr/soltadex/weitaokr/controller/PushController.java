/*
 * Serves the /push endpoints, which forward push requests to PushService. notification sends a
 * general notice, message sends a custom message, and notificationToApp sends an app notice built
 * from a user_id and a status value. Each endpoint passes its DataRequest unchanged and returns
 * the service's DataResponse as is. The notes show the first two taking user_id, title, content, a
 * channel of Ali or Jpush, and an extra object.
 */
package kr.soltadex.weitaokr.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiOperation;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.weitaokr.service.PushService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@Api(value = "通知服务",description = "通知服务" , tags="sysMessageService")
@RestController
@RefreshScope
@RequestMapping("/push")
public class PushController {

	private static final Logger log = LogManager.getLogger(PushController.class);
	
	/**
	 * The only collaborator; all three endpoints delegate to it.
	 */
	@Autowired
	PushService pushService;
	
  
	/**
	 * 通知推送通用接口
	 * */
	@ApiOperation(value = "通知推送", notes = "测试参数<br>"+"{<br>\"access_key\": \"string\", " +
			"\n<br>\"data\": {\"user_id\":\"用户id\",\"content\":\"通知内容\",\"channel\":\"Ali/Jpush\",\"title\":\"通知标题\"\"extra\":{}},"
			+ "\n<br>\"id\": \"string\", \n"
			+ "<br>\"method\": \"string\", \n"
			+ "<br>\"sign\": \"string\", \n"
			+ "<br>\"source\": \"WHALE\", \n"
			+ "<br>\"timestamp\": \"string\" "
			+ "\n<br>}")
	@ApiImplicitParam(name="datarequest",value="请求体",required = true,dataType = "DataRequest")	
	@RequestMapping(value = "/notification", method = RequestMethod.POST)
	public DataResponse pushNotification(@RequestBody DataRequest datarequest) {
		// @ApiImplicitParam marks the body as a required DataRequest in the generated docs.
		return pushService.notification(datarequest);
	}

	/***
	 * 自定义 消息推送接口
	 * */
	@ApiOperation(value = "自定义消息", notes = "测试参数<br>"+"{<br>\"access_key\": \"string\", " +
			"\n<br>\"data\": {\"user_id\":\"用户id\",\"content\":\"内容\",\"channel\":\"Ali/Jpush\",\"title\":\"标题\"\"extra\":{\"type\":\"login_success\"}},"
			+ "\n<br>\"id\": \"string\", \n"
			+ "<br>\"method\": \"string\", \n"
			+ "<br>\"sign\": \"string\", \n"
			+ "<br>\"source\": \"WHALE\", \n"
			+ "<br>\"timestamp\": \"string\" "
			+ "\n<br>}")
	@ApiImplicitParam(name="datarequest",value="请求体",required = true,dataType = "DataRequest")
	@RequestMapping(value = "/message", method = RequestMethod.POST)
	public DataResponse pushMessage(@RequestBody DataRequest datarequest) {
		// Unlike notification, the notes show extra carrying a type such as "login_success".
		return pushService.message(datarequest);
	}
	
	/**
	 *推送 通知到App
	 */
	@ApiOperation(value = "发送通知", notes = "测试参数<br>" + "{ \n<br>\"access_key\": \"string\", \n"
            + "<br>\"data\": {\"user_id\":\"111\",\"status\":\"状态值\"},\n"
            + "<br>\"id\": \"string\", " + "\n<br>\"method\": \"string\", \n"
            + "<br>\"sign\": \"string\", \n" + "<br>\"source\": \"WHALE\", \n"
            + "<br>\"timestamp\": \"string\" " + "\n<br>}")
	@RequestMapping(value = "/notificationToApp", method = RequestMethod.POST)
	public DataResponse pushToApp(@RequestBody DataRequest dataRequest) {
		// Data needs only user_id and status, according to the notes.
		return pushService.notificationToApp(dataRequest);
	}
	
	
}
