/*
 * Each call to start reloads both JSON files into the served answers, replacing any earlier serve
 * for those two paths, and empties the request and report logs; the HTTP server itself is created
 * only on the first call. The handler logs every request, keeps POST /sdk/report bodies and
 * answers 200, answers a served path by any method, and gives 404 otherwise.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the ad server and the placement config server, on 127.0.0.1:8089, started once per
 * JVM. GET /sdk/config and /wl/config answer stubs/data/sdk-config.json and wl-config.json, unless
 * a test serves another answer for the path; POST /sdk/report keeps each body.
 */
public final class StubServer {

    private static HttpServer server;
    private static final Map<String, Integer> statuses = new ConcurrentHashMap<>();
    private static final Map<String, String> bodies = new ConcurrentHashMap<>();
    private static final List<String> requests = new CopyOnWriteArrayList<>();
    private static final List<String> reports = new CopyOnWriteArrayList<>();

    private StubServer() {
    }

    public static synchronized void start() throws IOException {
        serveFiles();
        requests.clear();
        reports.clear();
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
                if ("POST".equals(exchange.getRequestMethod()) && path.equals("/sdk/report")) {
                    reports.add(read(exchange.getRequestBody()));
                    answer(exchange, 200, "{}");
                } else if (bodies.containsKey(path)) {
                    answer(exchange, statuses.get(path), bodies.get(path));
                } else {
                    answer(exchange, 404, "{}");
                }
            }
        });
        server.start();
    }

    private static void serveFiles() throws IOException {
        serve("/sdk/config", 200, new String(Files.readAllBytes(Paths.get("stubs/data/sdk-config.json")), StandardCharsets.UTF_8));
        serve("/wl/config", 200, new String(Files.readAllBytes(Paths.get("stubs/data/wl-config.json")), StandardCharsets.UTF_8));
    }

    /**
     * Answers GET path with this status and body from now on.
     */
    public static void serve(String path, int status, String body) {
        statuses.put(path, status);
        bodies.put(path, body);
    }

    /**
     * Each request as "METHOD uri", in arrival order.
     */
    public static List<String> requests() {
        return requests;
    }

    /**
     * The body of each POST /sdk/report, in arrival order.
     */
    public static List<String> reports() {
        return reports;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
