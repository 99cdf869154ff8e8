package kr.soltadex.common.util;

/**
 * Normalises product URLs before query parameters are appended.
 */
public class UrlUtil {

    /** url trimmed, with "http://" added when it has no scheme; "" for null or blank. */
    public String urlCheck(String url) {
        if (StringUtils.isNull(url)) {
            return "";
        }
        url = url.trim();
        return url.startsWith("http://") || url.startsWith("https://") ? url : "http://" + url;
    }
}
