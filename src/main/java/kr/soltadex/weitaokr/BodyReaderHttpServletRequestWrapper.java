/*
 * Reads a request body once in the constructor, then hands out a fresh in-memory stream on every
 * getInputStream or getReader call, so the body can be read more than once. Multipart requests
 * keep body null and fall through to the container's own stream.
 */
package kr.soltadex.weitaokr;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.springframework.util.StreamUtils;

/**
 * Keeps the request body that MyFilter reads and serves it again to the controllers. Multipart
 * uploads are not read; form posts have their parameters parsed before the body is kept.
 */
public class BodyReaderHttpServletRequestWrapper extends HttpServletRequestWrapper {

    private final byte[] body;

    public BodyReaderHttpServletRequestWrapper(HttpServletRequest request) throws IOException {
        super(request);
        // String.valueOf turns a missing content type into "null". Neither prefix test matches
        // that, so the body is kept.
        String contentType = String.valueOf(request.getContentType()).toLowerCase();
        if (contentType.startsWith("multipart/")) {
            body = null;
            return;
        }
        if (contentType.startsWith("application/x-www-form-urlencoded")) {
            // Makes the container parse the form parameters from the stream before it is copied,
            // so getParameter still sees them afterwards.
            request.getParameterMap();
        }
        body = StreamUtils.copyToByteArray(request.getInputStream());
    }

    public String getBody() {
        return body == null ? "" : new String(body, StandardCharsets.UTF_8);
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {
        if (body == null) {
            return super.getInputStream();
        }
        final ByteArrayInputStream in = new ByteArrayInputStream(body);
        return new ServletInputStream() {
            @Override
            public int read() {
                return in.read();
            }

            @Override
            public boolean isFinished() {
                // Reports finished once every byte has been read; an empty body is finished at
                // once.
                return in.available() == 0;
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setReadListener(ReadListener readListener) {
                throw new UnsupportedOperationException();
            }
        };
    }

    @Override
    public BufferedReader getReader() throws IOException {
        // Wraps a new stream on each call and decodes it as UTF-8, whatever encoding the request
        // declares.
        return new BufferedReader(new InputStreamReader(getInputStream(), StandardCharsets.UTF_8));
    }
}
