package kr.soltadex.starter.util.oss;

import org.springframework.beans.factory.annotation.Value;

/**
 * Object-store client: gives the public URL of a stored object.
 */
public class OssClient {

    @Value("${oss.oss_domain}")
    private String ossDomain;

    /**
     * URL of the object {@code dir/name} under the store's domain.
     */
    public String getImgUrl(String name, String dir) {
        return ossDomain + "/" + dir + "/" + name;
    }
}
