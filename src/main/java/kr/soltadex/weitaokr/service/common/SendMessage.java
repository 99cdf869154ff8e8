/*
 * Sends a non-empty JSON payload to the message service's /sysMessage/sendMessage endpoint on a
 * newly started thread, so the caller returns without waiting for the remote call. A null or empty
 * payload is rejected before any thread starts.
 */
package kr.soltadex.weitaokr.service.common;

import com.alibaba.fastjson.JSONObject;

import kr.soltadex.business.common.feignclient.MessageService;
import kr.soltadex.common.exception.CommonException;
import kr.soltadex.starter.model.DataRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SendMessage {
	private static final Logger log =LogManager.getLogger(SendMessage.class);
	@Autowired
	MessageService messageService;

	public void sendBackground(final JSONObject param) {
		if(param == null || param.isEmpty()) {
			log.error("param can not be null");
			throw new CommonException("发送内容不能为空");
		}
		log.debug("message content:"+param);
		Runnable sendMessage=new Runnable() {
			public void run() {
				DataRequest data_request = new DataRequest();
				data_request.setData(param);
				messageService.getData("/sysMessage/sendMessage", data_request);
			}
		};
		// This catch covers only creating and starting the thread. An exception thrown by getData
		// inside run() never reaches the caller or this log line.
		try {
			Thread t = new Thread(sendMessage);
			t.start();
		} catch (Exception e) {
			 log.error("set message error:"+e.getLocalizedMessage(),e);
		}
	}
}
