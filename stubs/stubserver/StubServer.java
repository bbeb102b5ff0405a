package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the servers the SDK calls (account, pay, real-name, anti-addiction, Moment notices, FY config,
 * diagnostics). It runs in-process on 127.0.0.1:443 with TLS; stubs/hosts points the code's host names here
 * (-Djdk.net.hosts.file) and the build's certificate for those names is trusted through
 * -Djavax.net.ssl.trustStore (the build copies the hosts file with -Dstub.ip's loopback address). State lives in memory; each area's endpoints are registered by its own class.
 */
public final class StubServer {

    /** One endpoint: answers a parsed request. */
    public interface Handler {
        void handle(Request request) throws IOException;
    }

    private static final Map<String, Handler> routes = new ConcurrentHashMap<>();
    private static HttpsServer server;

    private StubServer() {
    }

    /** Starts the server once per process; a second call (or a second Robolectric sandbox) finds it running. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        register();
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            char[] pass = System.getProperty("stub.keystorePassword", "changeit").toCharArray();
            try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-server.p12"))) {
                ks.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer s = HttpsServer.create(new InetSocketAddress(System.getProperty("stub.ip", "127.0.0.1"), 443), 50);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.createContext("/", StubServer::dispatch);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            s.start();
            server = s;
        } catch (BindException e) {
            // Already serving in this process (another class loader started it).
            server = null;
        } catch (Exception e) {
            throw new IllegalStateException("stub server did not start", e);
        }
    }

    /** Each area adds its endpoints here. */
    private static void register() {
        XdApi.register();
        MomentApi.register();
        FcmApi.register();
        FyConfigApi.register();
    }

    /** Adds an endpoint for a path (without the host; query strings are parsed into the request). */
    public static void route(String path, Handler handler) {
        routes.put(path, handler);
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange);
        try {
            Handler handler = routes.get(request.path);
            if (handler == null) {
                request.send(404, new JSONObject().put("code", 404).put("msg", "no such path " + request.path));
            } else {
                handler.handle(request);
            }
        } catch (Exception e) {
            request.send(500, "{\"code\":500,\"msg\":\"" + e.getClass().getSimpleName() + "\"}");
        } finally {
            exchange.close();
        }
    }

    /** A request: method, host, path, headers, and the query and body parameters merged into one map. */
    public static final class Request {
        public final HttpExchange exchange;
        public final String method;
        public final String host;
        public final String path;
        public final String body;
        public final Map<String, String> params = new HashMap<>();
        private JSONObject json;

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            String h = exchange.getRequestHeaders().getFirst("Host");
            host = h == null ? "" : h.replaceAll(":\\d+$", "");
            path = exchange.getRequestURI().getPath();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            body = out.toString("UTF-8");
            parseForm(exchange.getRequestURI().getRawQuery());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (body.trim().startsWith("{")) {
                try {
                    json = new JSONObject(body);
                    for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                        String k = it.next();
                        params.put(k, json.optString(k));
                    }
                } catch (Exception ignored) {
                    json = null;
                }
            } else if (type == null || type.contains("form") || !body.isEmpty()) {
                parseForm(body);
            }
        }

        private void parseForm(String s) {
            if (s == null || s.isEmpty()) {
                return;
            }
            for (String pair : s.split("&")) {
                int i = pair.indexOf('=');
                String k = i < 0 ? pair : pair.substring(0, i);
                String v = i < 0 ? "" : pair.substring(i + 1);
                try {
                    params.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
                } catch (Exception ignored) {
                    params.put(k, v);
                }
            }
        }

        /** The JSON body, or null when the body is not JSON. */
        public JSONObject json() {
            return json;
        }

        public String param(String name) {
            String v = params.get(name);
            return v == null ? "" : v;
        }

        public String header(String name) {
            String v = exchange.getRequestHeaders().getFirst(name);
            return v == null ? "" : v;
        }

        /** The token of an "Authorization: Bearer x" header or an access_token parameter. */
        public String token() {
            String auth = header("Authorization");
            if (auth.startsWith("Bearer ")) {
                return auth.substring(7).trim();
            }
            return param("access_token");
        }

        public void send(int status, Object body) throws IOException {
            byte[] bytes = String.valueOf(body).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(bytes);
                }
            }
        }
    }
}
