package kr.soltadex.common.util;

import javax.servlet.http.HttpServletRequest;

/**
 * Null/blank checks and null-safe string conversions.
 */
public class StringUtils {

    /** True for null and for objects whose text is blank (the text "null" is not null). */
    public static boolean isNull(Object o) {
        return o == null || o.toString().trim().isEmpty();
    }

    public static boolean isNotNull(Object o) {
        return !isNull(o);
    }

    /** The text of o, or "" for null. */
    public static String checkString(Object o) {
        return o == null ? "" : o.toString();
    }

    /** The text of o, or "" for null. */
    public static String valueOf(Object o) {
        return valueOf(o, "");
    }

    public static String valueOf(Object o, String defaultValue) {
        return o == null ? defaultValue : o.toString();
    }

    /** Client IP (see {@link IpAdrressUtil}), or defaultIp when none is known. */
    public static String getIpAddress(HttpServletRequest request, String defaultIp) {
        String ip = IpAdrressUtil.getIpAddr(request);
        return isNull(ip) ? defaultIp : ip;
    }

    /** True when s is non-empty and all digits. */
    public static boolean isDigital(String s) {
        return s != null && s.matches("\\d+");
    }
}
