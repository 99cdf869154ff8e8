/*
 * Uploads and deletes blobs over HTTP on the store at blob.endpoint. Each public method builds a
 * container/blob path and passes a request to execute, which turns any status outside 200–299 into
 * an IOException. The bean is built by BlobClientConfig, so the endpoint is injected when Spring
 * processes that bean.
 */
package kr.soltadex.starter.util.oss;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.StreamUtils;

/**
 * Blob-store client: uploads a blob with an HTTP PUT of its bytes to {@code ${blob.endpoint}/<container>/<blobName>},
 * and deletes one with an HTTP DELETE there.
 */
public class BlobClient {
    private static final Logger log = LogManager.getLogger(BlobClient.class);
    private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");

    private final OkHttpClient httpClient = new OkHttpClient();

    @Value("${blob.endpoint}")
    private String endpoint;

    /**
     * Uploads the stream as {@code blobName} under a container or prefix given with or without a trailing "/"
     * (e.g. "exports/order/").
     */
    public void passFileStrem(String dirOrContainer, String blobName, InputStream in) throws IOException {
        // Adds the separator only when it is missing, so "exports/order/" and "exports/order" both
        // give "exports/order/a.csv" for blobName "a.csv".
        String dir = dirOrContainer.endsWith("/") ? dirOrContainer : dirOrContainer + "/";
        // Reads the whole stream into memory first; the stream is left open, and the caller still
        // owns it and must close it.
        put(dir + blobName, StreamUtils.copyToByteArray(in));
    }

    public void uploadBytesToBlob(String containerName, String blobName, byte[] data) throws IOException {
        put(containerName + "/" + blobName, data);
    }

    public void deleteBlob(String containerName, String blobName) throws IOException {
        String path = containerName + "/" + blobName;
        execute(new Request.Builder().url(endpoint + "/" + path).delete().build(), "delete of " + path);
    }

    private void put(String path, byte[] data) throws IOException {
        execute(new Request.Builder().url(endpoint + "/" + path).put(RequestBody.create(OCTET_STREAM, data)).build(), "upload of " + path);
        // Logged only after execute has returned, so a failed upload throws before this line.
        log.info("blob uploaded:" + path + " (" + data.length + " bytes)");
    }

    private void execute(Request request, String what) throws IOException {
        // try-with-resources closes the response, which releases the connection even when the
        // status check throws.
        try (Response response = httpClient.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("blob " + what + " failed: HTTP " + response.code());
            }
        }
    }
}
