package localserver;

import com.calnefen.rydrawing.net.ServerSetting;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's outside servers: one HTTP server in this process on 127.0.0.1 (the JDK's
 * HttpServer), started by the start command and by tests. {@link ServerSetting} points the app's
 * URLs at it, with the original host as the first path segment; each replacement server registers
 * for its hosts and answers from what it keeps.
 */
public final class LocalServers {

    /** A replacement server: answers one request. */
    public interface Host {
        Response answer(Request request) throws Exception;
    }

    /** One request; {@code path} has the host segment removed and no query. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, java.util.List<String>> headers;
        public final byte[] body;

        Request(String method, String path, String query, Map<String, java.util.List<String>> headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        public String header(String name) {
            for (Map.Entry<String, java.util.List<String>> e : headers.entrySet()) {
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
                    return e.getValue().get(0);
                }
            }
            return null;
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    public static final class Response {
        public final int code;
        public final String contentType;
        public final byte[] body;
        /** Extra response headers (for example a session token). */
        public final Map<String, String> headers = new java.util.LinkedHashMap<>();

        public Response(int code, String contentType, byte[] body) {
            this.code = code;
            this.contentType = contentType;
            this.body = body;
        }

        public Response header(String name, String value) {
            headers.put(name, value);
            return this;
        }

        public static Response json(String json) {
            return new Response(200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }

        public static Response status(int code) {
            return new Response(code, "text/plain", new byte[0]);
        }
    }

    private static final Map<String, Host> HOSTS = new ConcurrentHashMap<>();
    private static HttpServer server;

    private LocalServers() {
    }

    /** Starts the server once and points the app at it; returns its base URL. */
    public static synchronized String start() {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException("cannot start the local servers", e);
            }
            server.createContext("/", LocalServers::route);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            register(new AccountServer(), AccountServer.HOSTS);
            register(new PageServer(), PageServer.HOSTS);
            register(new AdServer(), AdServer.HOSTS);
        }
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        ServerSetting.setLocalServer(base);
        // also for the copy of ServerSetting that Robolectric's class loader makes
        System.setProperty("rydrawing.local.server", base);
        return base;
    }

    /**
     * A name is a host ("api.service.example"), or a host and a path ("api.service.example/storage")
     * for a server that stands in for only part of a host: a request goes to the longest name that
     * its host and leading path segments match.
     */
    public static void register(Host host, String... names) {
        for (String name : names) {
            HOSTS.put(name, host);
        }
    }

    private static void route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        int slash = path.indexOf('/', 1);
        Host host = null;
        for (String name = path.substring(1); host == null && name != null;
                name = name.lastIndexOf('/') > 0 ? name.substring(0, name.lastIndexOf('/')) : null) {
            host = HOSTS.get(name);
        }
        Response response;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            response = host == null ? Response.status(404) : host.answer(new Request(exchange.getRequestMethod(),
                    slash < 0 ? "/" : path.substring(slash), exchange.getRequestURI().getRawQuery(),
                    exchange.getRequestHeaders(), body));
        } catch (Exception e) {
            response = new Response(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        response.headers.forEach((header, value) -> exchange.getResponseHeaders().set(header, value));
        exchange.sendResponseHeaders(response.code, response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response.body);
        }
    }
}
