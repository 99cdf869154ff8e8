package kr.soltadex.common.util;

import javax.servlet.http.HttpServletRequest;

/**
 * Client IP of a request, honouring the usual proxy headers.
 */
public class IpAdrressUtil {
    private static final String[] HEADERS = {"X-Forwarded-For", "Proxy-Client-IP", "WL-Proxy-Client-IP", "X-Real-IP"};

    /** First proxy-header address (first entry of a list) or else the remote address. */
    public static String getIpAddr(HttpServletRequest request) {
        for (String header : HEADERS) {
            String ip = request.getHeader(header);
            if (ip != null && !ip.trim().isEmpty() && !"unknown".equalsIgnoreCase(ip.trim())) {
                return ip.split(",")[0].trim();
            }
        }
        return request.getRemoteAddr();
    }
}
