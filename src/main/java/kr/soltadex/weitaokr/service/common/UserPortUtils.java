/*
 * Resolves the port a caller should use. An explicit port is passed through unchanged; otherwise
 * the value is read from the idle_service field of a /sys/info reply, with 8080 as the fallback.
 */
package kr.soltadex.weitaokr.service.common;

import com.alibaba.fastjson.JSONObject;

import kr.soltadex.common.util.StringUtils;
import kr.soltadex.weitaokr.network.NetWorkCommon;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserPortUtils {
	private static final Logger log = LogManager.getLogger(UserPortUtils.class);
	
	public static String getSysPort() {
		String port="8080";
		try {
			JSONObject jo=new JSONObject();
			// 8080 is the port sent with the lookup. It also stays the result when the call
			// throws, the reply has no status, or status is anything other than SUCCESS.
			String result = NetWorkCommon.commonwx(jo, "/sys/info",port);
			JSONObject object=JSONObject.parseObject(result);
			if(object.containsKey("status")) {
				log.info("---------"+object);
				if("SUCCESS".equals(object.getString("status"))) {
					JSONObject jsonObject=object.getJSONObject("data");
					port=jsonObject.getString("idle_service");
				}
			}
		} catch (Exception e) {
			 e.printStackTrace();
		}
		log.info("---getSysPort------"+port);
		return port;
	}
	
	public static String getUserPort(String port) {
		String Port="8080";
		try {
			// Only an empty port triggers the remote lookup.
			if(StringUtils.isNull(port)) {
				Port=getSysPort();
				
			}else {
				Port=port;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		log.info("---getUserPort------"+port);
		return Port;
	}
}
