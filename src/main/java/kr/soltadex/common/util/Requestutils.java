package kr.soltadex.common.util;

import java.io.IOException;
import java.nio.charset.Charset;

import javax.servlet.http.HttpServletRequest;

import org.springframework.util.StreamUtils;

/**
 * Request body access.
 */
public class Requestutils {

    /** The whole request body, decoded with the request charset (UTF-8 when none is given). */
    public static String getPostString(HttpServletRequest request) throws IOException {
        String charset = request.getCharacterEncoding();
        return StreamUtils.copyToString(request.getInputStream(), Charset.forName(charset == null ? "UTF-8" : charset));
    }
}
