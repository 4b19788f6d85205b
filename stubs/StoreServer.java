// Stand-in for the store server (the real one can't be had here), JDK only.
// Serves <folder>/api/ over HTTPS under /appstore/api/: public/... to anyone, everything else only
// with Basic credentials listed in <folder>/users.properties (user=token; 401 otherwise);
// catalog.json answers with <folder>/catalogs/<user>.json of the signed-in user.
// Certificate: store.p12 beside this file, self-signed for store.example (password "stand-in").
// Usage, from the project's root: java stubs/StoreServer.java <folder> [port, default 443]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Properties;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StoreServer {
    static final String PREFIX = "/appstore/api/";

    public static void main(String[] args) throws Exception {
        Path root = Path.of(args[0]).toAbsolutePath().normalize();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        char[] password = "stand-in".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of("stubs", "store.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext(PREFIX, exchange -> {
            try (exchange) {
                handle(root, exchange);
            }
        });
        server.start();
        System.out.println("Stand-in store listening on port " + port + ", serving " + root);
    }

    static void handle(Path root, HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
        Path api = root.resolve("api");
        Path file = api.resolve(path).normalize();
        if (!file.startsWith(api)) file = api;
        if (!file.startsWith(api.resolve("public"))) {
            String user = user(root, exchange.getRequestHeaders().getFirst("Authorization"));
            if (user == null) {
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            if (path.equals("catalog.json")) file = root.resolve("catalogs").resolve(user + ".json").normalize();
        }
        if (!Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.sendResponseHeaders(200, Files.size(file));
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file, out);
        }
    }

    /** The user whose Basic credentials match users.properties, else null. */
    static String user(Path root, String authorization) throws IOException {
        if (authorization == null || !authorization.startsWith("Basic ")) return null;
        String[] pair = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8)
            .split(":", 2);
        Properties users = new Properties();
        try (InputStream in = Files.newInputStream(root.resolve("users.properties"))) {
            users.load(in);
        }
        return pair.length == 2 && pair[1].equals(users.getProperty(pair[0])) ? pair[0] : null;
    }
}
