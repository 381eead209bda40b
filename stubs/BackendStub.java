// Stands in for the broadcast backend, which can't be reached here: start-stream and stop-stream with the live
// streams kept by key in memory, and the control page the app embeds. JDK only: java stubs/BackendStub.java PORT
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendStub {
    /** Stream key -> true while live, false once ended. */
    static final Map<String, Boolean> streams = new ConcurrentHashMap<>();
    static final Pattern KEY = Pattern.compile("\"key\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/public/mobile/start-stream", exchange -> {
            String key = key(exchange);
            if (key == null || key.isBlank()) {
                send(exchange, 400, "application/json", "{\"error\":\"key is required\"}");
                return;
            }
            streams.put(key, true);
            String path = URLEncoder.encode(key, StandardCharsets.UTF_8).replace("+", "%20");
            send(exchange, 200, "application/json", "{\"streamUrl\":\"http://127.0.0.1:" + port + "/live/" + path + "\"}");
        });
        server.createContext("/api/public/mobile/stop-stream", exchange -> {
            String key = key(exchange);
            if (key == null || !streams.replace(key, true, false)) {
                send(exchange, 404, "application/json", "{\"error\":\"no live stream for this key\"}");
                return;
            }
            send(exchange, 200, "application/json", "{\"status\":\"ended\"}");
        });
        server.createContext("/live/", exchange -> {
            String key = exchange.getRequestURI().getPath().substring("/live/".length());
            String state = Boolean.TRUE.equals(streams.get(key)) ? "live" : "ended";
            send(exchange, 200, "text/html; charset=utf-8", "<html><body><h1>Stream " + key + " is " + state + "</h1></body></html>");
        });
        server.start();
        System.out.println("backend stub on http://127.0.0.1:" + port);
    }

    /** The "key" of the JSON request body, or null. */
    static String key(HttpExchange exchange) throws IOException {
        Matcher m = KEY.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
