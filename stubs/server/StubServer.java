import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The replacement server for every outside host the app calls (stubs/hosts names them): HTTPS on
 * port 443, and plain HTTP on port 80 for caption URLs typed with http, both on the address in the
 * system property "stub.address" (the Maven property of that name, default 127.0.0.1). The test
 * JVM starts it: surefire loads this class as a JUnit listener (pom.xml), so it lives as long as
 * the test run. Its key pair is made by keytool at build time (target/stubs/keystore.p12).
 * Requests go by host name and path to TalkService, AccountService and the stand-ins
 * BusinessLogin, Translation, Diarization and CaptionReceivers. What it records (uploads,
 * captions, words, devices) is written under target/stubs/.
 */
public class StubServer extends RunListener {
    /** Answers one request: a JSONObject (sent as JSON), a String (plain text) or an Integer (a bare HTTP status). */
    interface Route {
        Object answer(Request request) throws Exception;
    }

    /** Routes keyed by host name + path; a key ending in "*" matches every path it begins. */
    static final Map<String, Route> ROUTES = new HashMap<>();
    static final File DIR = new File("target/stubs");
    static final SecureRandom RANDOM = new SecureRandom();
    static HttpServer https;
    static HttpServer http;

    public StubServer() throws Exception {
        start();
    }

    @Override
    public void testRunFinished(Result result) {
        https.stop(0);
        http.stop(0);
    }

    static synchronized void start() throws Exception {
        if (https != null) {
            return;
        }
        TalkService.register();
        AccountService.register();
        BusinessLogin.register();
        Translation.register();
        Diarization.register();
        CaptionReceivers.register();
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(DIR, "keystore.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(keys.getKeyManagers(), null, null);
        // Sets up the JDK's TLS tables now, before Robolectric puts Conscrypt first among the
        // security providers (the JDK's tables fail to set up with Conscrypt's EC parameters).
        ssl.createSSLEngine();
        InetAddress address = InetAddress.getByName(System.getProperty("stub.address", "127.0.0.1"));
        HttpsServer secure = HttpsServer.create();
        secure.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https = listen(secure, new InetSocketAddress(address, 443));
        http = listen(HttpServer.create(), new InetSocketAddress(address, 80));
    }

    /** Binds, waiting up to 30 s for a server of an earlier run on the same address to end. */
    static HttpServer listen(HttpServer server, InetSocketAddress address) throws Exception {
        for (int tries = 0; ; tries++) {
            try {
                server.bind(address, 50);
                break;
            } catch (BindException e) {
                if (tries == 30) {
                    throw new BindException(address + " is in use: " + e.getMessage());
                }
                Thread.sleep(1000);
            }
        }
        server.createContext("/", StubServer::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "stub-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        return server;
    }

    static void handle(HttpExchange exchange) throws IOException {
        int status = 404;
        byte[] body = new byte[0];
        try {
            Request request = new Request(exchange);
            Route route = ROUTES.get(request.host + request.path);
            for (Map.Entry<String, Route> entry : ROUTES.entrySet()) {
                String key = entry.getKey();
                // A key that starts with "/" serves that path on any host.
                String target = key.startsWith("/") ? request.path : request.host + request.path;
                if (route == null && key.endsWith("*") && target.startsWith(key.substring(0, key.length() - 1))) {
                    route = entry.getValue();
                }
            }
            Object answer = route == null ? null : route.answer(request);
            if (answer instanceof Integer) {
                status = (Integer) answer;
            } else if (answer != null) {
                status = 200;
                exchange.getResponseHeaders().set("Content-Type", answer instanceof JSONObject ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
                body = answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }

    /** One request: JSON body, form body and query parameters are all read through get. */
    static class Request {
        final String host;
        final String method;
        final String path;
        final byte[] body;
        final Map<String, String> query = new HashMap<>();
        final String contentType;
        JSONObject json;

        Request(HttpExchange exchange) throws Exception {
            String hostHeader = exchange.getRequestHeaders().getFirst("Host");
            host = hostHeader == null ? "" : hostHeader.replaceAll(":\\d+$", "").toLowerCase();
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            contentType = type == null ? "" : type;
            parseForm(exchange.getRequestURI().getRawQuery());
            String text = text().trim();
            if (text.startsWith("{")) {
                json = new JSONObject(text);
            } else if (contentType.contains("x-www-form-urlencoded")) {
                parseForm(text);
            }
        }

        void parseForm(String form) throws Exception {
            if (form == null || form.isEmpty()) {
                return;
            }
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                query.put(URLDecoder.decode(name, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }

        /** The parameter as a string (JSON numbers too), or null when absent or JSON null. */
        String get(String name) {
            if (json != null && json.has(name)) {
                return json.isNull(name) ? null : String.valueOf(json.opt(name));
            }
            return query.get(name);
        }

        JSONArray array(String name) {
            return json == null ? new JSONArray() : json.optJSONArray(name) == null ? new JSONArray() : json.optJSONArray(name);
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** A JSON object of the given names and values; a null value is written as JSON null. */
    static JSONObject object(Object... namesAndValues) throws Exception {
        JSONObject object = new JSONObject();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            object.put((String) namesAndValues[i], namesAndValues[i + 1] == null ? JSONObject.NULL : namesAndValues[i + 1]);
        }
        return object;
    }

    /** {"status": 1, "timestamp": now, ...} */
    static JSONObject ok(Object... namesAndValues) throws Exception {
        return object(namesAndValues).put("status", 1).put("timestamp", now());
    }

    /** {"status": 0, "error": message} */
    static JSONObject refused(String message) throws Exception {
        return object("status", 0, "error", message, "timestamp", now());
    }

    /** Seconds since the epoch, as the talk service sends its dates. */
    static double now() {
        return System.currentTimeMillis() / 1000.0;
    }

    static String randomHex(int bytes) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            hex.append(String.format("%02x", RANDOM.nextInt(256)));
        }
        return hex.toString();
    }

    /** Reads a data file of stubs/data. */
    static String data(String name) throws IOException {
        return new String(Files.readAllBytes(new File("stubs/data", name).toPath()), StandardCharsets.UTF_8);
    }

    /** Writes (or, with append, adds to) a file under target/stubs. */
    static synchronized void save(String name, byte[] content, boolean append) throws IOException {
        File file = new File(DIR, name);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file, append)) {
            out.write(content);
        }
    }
}
