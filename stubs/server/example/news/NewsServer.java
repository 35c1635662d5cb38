// Stand-in for the news site's server (https://www.news.example): a small HTTPS server on
// 127.0.0.1:443 that answers the app's calls from the request and its categories file, and
// records each request it served. Tests (and the start command) run it inside their JVM.
package example.news;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class NewsServer {
    /** One request served: its method, path and query or form parameters. */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params;

        Request(String method, String path, Map<String, String> params) {
            this.method = method;
            this.path = path;
            this.params = params;
        }
    }

    public final List<Request> requests = new CopyOnWriteArrayList<>();
    /** The newest app version, and the lowest one still supported, that the update check compares with. */
    public volatile int newestVersion = 12;
    public volatile int lowestSupportedVersion = 1;
    /** Paths answered with 404, as a site in trouble would. */
    public final Set<String> failing = ConcurrentHashMap.newKeySet();
    private final HttpsServer server;

    public NewsServer() throws Exception {
        char[] password = System.getProperty("stub.server.password").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = new FileInputStream(System.getProperty("stub.server.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The last request served for a path, or null. */
    public Request last(String path) {
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).path.equals(path)) return requests.get(i);
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        requests.add(new Request(exchange.getRequestMethod(), path, params));
        String body = failing.contains(path) ? null : answer(path, params);
        byte[] bytes = (body == null ? "not found" : body).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String path, Map<String, String> params) throws IOException {
        Matcher shortUrl = Pattern.compile("/android/getShortUrl/(\\d+)").matcher(path);
        if (path.equals("/android/mainCategories")) {
            // The app reads the first line only, so the file is sent on one line.
            return new String(Files.readAllBytes(Paths.get("stubs/server/example/news/categories.json")),
                    StandardCharsets.UTF_8).replace("\n", "");
        } else if (shortUrl.matches()) {
            return "[{\"short_url\":\"https://www.news.example/s/" + Long.toString(Long.parseLong(shortUrl.group(1)), 36) + "\"}]";
        } else if (path.equals("/mobileCross/checkAndroidUpdates.php")) {
            int version = Integer.parseInt(params.getOrDefault("appVersion", "0"));
            return "{\"updateStatus\":{\"recommendUpdate\":\"" + (version < newestVersion)
                    + "\",\"forceUpdate\":\"" + (version < lowestSupportedVersion) + "\"}}";
        } else if (path.equals("/mobileCross/getAndroidLink.php")) {
            String url = params.getOrDefault("url", "");
            Map<String, String> query = parse(url.contains("?") ? url.substring(url.indexOf('?') + 1) : "");
            String id = query.get("ID");
            if ("articles".equals(query.get("mod")) && id != null) return "article/" + id;
            if ("cat".equals(query.get("mod")) && id != null) return "category/" + id;
            return "home";
        } else if (path.equals("/mobileCross/saveAndroidToken.php")) {
            return params.containsKey("token") ? "OK" : null;
        }
        return null;
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> params = new HashMap<>();
        if (form == null || form.isEmpty()) return params;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }
}
