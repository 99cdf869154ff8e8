package kr.soltadex.common.util;

import java.nio.charset.StandardCharsets;

import org.springframework.util.DigestUtils;

/**
 * MD5 digests as hex text.
 */
public class MD5Util {

    /** 32-character lower-case hex MD5 of the UTF-8 bytes of s. */
    public static String getMD5Str32(String s) {
        return DigestUtils.md5DigestAsHex(s.getBytes(StandardCharsets.UTF_8));
    }
}
