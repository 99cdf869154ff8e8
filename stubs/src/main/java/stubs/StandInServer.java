package stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.springframework.util.StreamUtils;

/**
 * Base of the HTTP stand-ins of stubs/: a JDK HttpServer on 127.0.0.1 at one or more ports, which keeps every
 * request it gets (for tests to look at) and answers with the text that answer() computes from it.
 */
public abstract class StandInServer implements HttpHandler {

    /** The requests received, oldest first. */
    public final List<Request> received = new CopyOnWriteArrayList<>();

    public void start(int... ports) throws IOException {
        for (int port : ports) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", this);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        String target = exchange.getRequestURI().toString();
        request.path = target.split("\\?")[0].replaceAll("//+", "/");
        request.query = exchange.getRequestURI().getRawQuery();
        request.port = exchange.getLocalAddress().getPort();
        request.bytes = StreamUtils.copyToByteArray(exchange.getRequestBody());
        request.body = new String(request.bytes, StandardCharsets.UTF_8);
        received.add(request);
        byte[] reply;
        int status = 200;
        try {
            reply = answer(request);
        } catch (Exception e) {
            status = 500;
            reply = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        if (reply == null) {
            status = 404;
            reply = new byte[0];
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(request));
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    /** The answer's bytes; null answers 404. */
    protected abstract byte[] answer(Request request) throws Exception;

    protected String contentType(Request request) {
        return "application/json;charset=UTF-8";
    }

    protected static byte[] text(Object answer) {
        return (answer instanceof String ? (String) answer : JSON.toJSONString(answer)).getBytes(StandardCharsets.UTF_8);
    }

    /** The requests received on a path. */
    public List<Request> receivedOn(String path) {
        List<Request> list = new CopyOnWriteArrayList<>();
        for (Request request : received) {
            if (request.path.equals(path)) {
                list.add(request);
            }
        }
        return list;
    }

    /** One request as the stand-in got it. */
    public static class Request {
        public String method;
        public String path;
        public String query;
        public int port;
        public String body;
        public byte[] bytes;

        public JSONObject json() {
            return JSON.parseObject(body);
        }

        /** The fields of a form-encoded body. */
        public JSONObject form() throws IOException {
            JSONObject form = new JSONObject();
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) {
                    form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
                }
            }
            return form;
        }
    }
}
