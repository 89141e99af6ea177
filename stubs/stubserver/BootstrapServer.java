// Stand-in for the bootstrap and report server (the maker's own, not to be had here): HTTPS on this
// machine's loopback, at the port that the app's SD_BOOTSTRAP_SERVER meta-data names, with the key
// store of the javax.net.ssl.keyStore property. GET /bootstrap/<name>.json serves
// stubs/bootstrap/<name>.json with an "ssaci" header about the caller; a POST to /report is kept
// for reports() and answered 200.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BootstrapServer {
    private static final Path BOOTSTRAP_DIR = Paths.get("stubs", "bootstrap");
    private static HttpsServer s_server;
    private static final List<String> s_reports = new ArrayList<>();
    private static int s_bootstrapRequests = 0;

    /** Starts the server once for this JVM; hostAndPort as the meta-data gives it, "localhost:18443". */
    public static synchronized void start(String hostAndPort) throws Exception {
        if (s_server != null) {
            return;
        }
        char[] password = System.getProperty("javax.net.ssl.keyStorePassword", "").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        int port = Integer.parseInt(hostAndPort.substring(hostAndPort.lastIndexOf(':') + 1));
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/bootstrap/", BootstrapServer::serveBootstrap);
        server.createContext("/report", BootstrapServer::takeReport);
        server.start();
        s_server = server;
        System.out.println("stub server: https://" + hostAndPort);
    }

    /** The bodies posted to /report, oldest first. */
    public static synchronized List<String> reports() {
        return new ArrayList<>(s_reports);
    }

    public static synchronized int bootstrapRequests() {
        return s_bootstrapRequests;
    }

    private static void serveBootstrap(HttpExchange exchange) throws IOException {
        synchronized (BootstrapServer.class) {
            s_bootstrapRequests++;
        }
        Path file = BOOTSTRAP_DIR.resolve(Paths.get(exchange.getRequestURI().getPath()).getFileName().toString());
        if (!Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file);
        InetSocketAddress caller = exchange.getRemoteAddress();
        exchange.getResponseHeaders().add("ssaci", "ip=" + caller.getAddress().getHostAddress() + "&port=" + caller.getPort());
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        System.out.println("stub server: served " + file);
    }

    private static void takeReport(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        synchronized (BootstrapServer.class) {
            s_reports.add(body);
        }
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
        System.out.println("stub server: report " + body);
    }
}
