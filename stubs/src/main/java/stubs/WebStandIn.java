package stubs;

import com.alibaba.fastjson.JSONObject;

import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the blob store, CDN and web gateway at blob.endpoint, oss.oss_domain, blob.domain, cdn.auth.domain
 * and weixin.server.pay.domain: PUT /{path} stores the bytes in memory (BlobClient uploads), GET /{path} serves them
 * (any query string, such as CDN's ?auth_key=..., ignored; 404 if none), DELETE /{path} removes them (404 if none),
 * the path percent-decoded as a blob store decodes it, and POST /api/management/activity/mob/* (UiController mobV1)
 * answers the DataResponse envelope echoing the request's data.
 */
public class WebStandIn extends StandInServer {

    private final Map<String, byte[]> blobs = new ConcurrentHashMap<>();

    /** The bytes stored at a path such as "exports/order/a.xlsx" (with or without a leading "/"), null if none. */
    public byte[] blob(String path) {
        return blobs.get(key(path));
    }

    /** Stores bytes at a path, as a PUT does. */
    public void put(String path, byte[] bytes) {
        blobs.put(key(path), bytes);
    }

    /** A blob's key: its path without the leading "/". */
    private static String key(String path) {
        return path.replaceFirst("^/+", "");
    }

    @Override
    protected byte[] answer(Request request) throws Exception {
        String path = URLDecoder.decode(request.path, "UTF-8");
        switch (request.method) {
            case "PUT":
                put(path, request.bytes);
                return new byte[0];
            case "GET":
                return blob(path);
            case "DELETE":
                return blobs.remove(key(path)) == null ? null : new byte[0];
            case "POST":
                if (request.path.startsWith("/api/management/activity/mob/")) {
                    JSONObject in = request.json();
                    JSONObject data = in.getJSONObject("data");
                    return text(PlatformStandIn.ok(in.getString("id"), data == null ? new JSONObject() : data));
                }
                return null;
            default:
                return null;
        }
    }

    @Override
    protected String contentType(Request request) {
        String type = URLConnection.guessContentTypeFromName(request.path);
        return !"GET".equals(request.method) ? super.contentType(request) : type == null ? "application/octet-stream" : type;
    }
}
