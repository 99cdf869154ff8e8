package kr.soltadex.common.util;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Thin OkHttp3 wrapper executing prepared requests.
 */
public class HttpClient {
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private static final OkHttpClient CLIENT = new OkHttpClient();

    /** Executes the request synchronously; the caller reads and closes the response. */
    public Response post(Request request) throws IOException {
        return CLIENT.newCall(request).execute();
    }
}
