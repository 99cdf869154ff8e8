package kr.soltadex.common.util;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Signs file URLs with Aliyun CDN URL authentication type A
 * ({@code ?auth_key=<timestamp>-<rand>-<uid>-<md5hash>}).
 */
@Component
public class AliCDNUrlAuth {
    @Value("${cdn.auth.key}")
    private String authKey;
    @Value("${cdn.auth.domain}")
    private String domain;
    @Value("${cdn.auth.ttl}")
    private long ttl;

    /**
     * Signed form of url; a relative key (not starting with "http") is put under the CDN domain first.
     * The timestamp is now plus the TTL in seconds, rand and uid are "0".
     */
    public String getAuthURLA(String url) {
        if (!url.startsWith("http")) {
            url = domain + (url.startsWith("/") ? "" : "/") + url;
        }
        int pathStart = url.indexOf('/', url.indexOf("://") + 3);
        String path = pathStart < 0 ? "/" : url.substring(pathStart).split("\\?")[0];
        String auth = (System.currentTimeMillis() / 1000 + ttl) + "-0-0";
        String hash = MD5Util.getMD5Str32(path + "-" + auth + "-" + authKey);
        return url + (url.contains("?") ? "&" : "?") + "auth_key=" + auth + "-" + hash;
    }

    /** Signed form of an image URL or key, as {@link #getAuthURLA}; a null or blank input is returned as it is. */
    public String getAuthUrl(String url) {
        return StringUtils.isNull(url) ? url : getAuthURLA(url);
    }
}
