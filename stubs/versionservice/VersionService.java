/*
 * Stand-in for Dorrelin's version service, the maker's server, which can't be had here: an HTTPS
 * server on this machine that serves the files it is handed (the update manifest JSON and the
 * APK), answers a Range request with 206, and can redirect a path once.
 * Run: java stubs/versionservice/VersionService.java PORT KEYSTORE.p12 PASSWORD /path=FILE...
 */
package versionservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves the registered byte arrays over TLS on the loopback address and logs each request before
 * answering it. A pending redirect for a path takes precedence over its file and is used up by
 * that one request. An unknown path gets 404. Only a Range of the form bytes=N- is honoured, so
 * any other Range header returns the whole body with 200, and a nonzero N at or past the end gets
 * 416.
 */
public final class VersionService implements AutoCloseable {
    private final HttpsServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, String> redirects = new ConcurrentHashMap<>();
    /** Each request as "path" or "path Range", in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public VersionService(int port, KeyStore keys, char[] password) throws Exception {
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    public void serve(String path, byte[] body) {
        files.put(path, body);
    }

    /** The next request for path is answered with a redirect to location. */
    public void redirectOnce(String path, String location) {
        redirects.put(path, location);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String range = exchange.getRequestHeaders().getFirst("Range");
            requests.add(range == null ? path : path + " " + range);
            String location = redirects.remove(path);
            byte[] body = files.get(path);
            if (location != null) {
                exchange.getResponseHeaders().set("Location", location);
                exchange.sendResponseHeaders(302, -1);
                return;
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            int start = range != null && range.matches("bytes=\\d+-") ? Integer.parseInt(range.substring(6, range.length() - 1)) : 0;
            if (start >= body.length && start > 0) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            if (start > 0) {
                exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (body.length - 1) + "/" + body.length);
            }
            exchange.sendResponseHeaders(start > 0 ? 206 : 200, body.length - start);
            exchange.getResponseBody().write(body, start, body.length - start);
        }
    }

    public static void main(String[] args) throws Exception {
        char[] password = args[2].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(Path.of(args[1]))) {
            keys.load(input, password);
        }
        VersionService service = new VersionService(Integer.parseInt(args[0]), keys, password);
        for (int i = 3; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            service.serve(pair[0], Files.readAllBytes(Path.of(pair[1])));
            System.out.println("https://127.0.0.1:" + args[0] + pair[0] + " <- " + pair[1]);
        }
    }
}
