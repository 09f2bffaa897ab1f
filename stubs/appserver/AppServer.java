/*
 * Stand-in for the app's server (the vendor's host, which can't be reached here), run on loopback
 * by the start command and the tests. It answers from the folders beside this file:
 *   POST /getScreenImage        the splash ad: the first image in ad/ (isShow 0 when there is none)
 *   GET  /app/version/getNewest the version of the page bundle in page/ (page/version.txt)
 *   GET  /<path>                any file under the root (page/dist.zip, files/...: APK, downloads)
 * start() points the app at it through RetrofitManager's setting (the system property xty.server).
 */
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class AppServer {
    public static final String SERVER_URL_KEY = "xty.server";
    private final File root;
    private final HttpServer server;

    private AppServer(File root) throws IOException {
        this.root = root.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server once per JVM on a free loopback port and returns its address. */
    public static synchronized String start(File root) throws IOException {
        String url = System.getProperty(SERVER_URL_KEY);
        if (url == null) {
            AppServer appServer = new AppServer(root);
            url = "http://127.0.0.1:" + appServer.server.getAddress().getPort() + "/";
            System.setProperty(SERVER_URL_KEY, url);
        }
        return url;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        if (path.equals("/getScreenImage")) {
            File[] ads = new File(root, "ad").listFiles(File::isFile);
            if (ads == null || ads.length == 0) {
                send(exchange, 200, "application/json", "{\"data\":{\"isShow\":0}}".getBytes(StandardCharsets.UTF_8));
            } else {
                Arrays.sort(ads);
                String json = "{\"data\":{\"isShow\":1,\"screenUrl\":\"" + base + "ad/" + ads[0].getName() + "\"}}";
                send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
            }
        } else if (path.equals("/app/version/getNewest")) {
            String version = new String(Files.readAllBytes(new File(root, "page/version.txt").toPath()), StandardCharsets.UTF_8).trim();
            String json = "{\"code\":200,\"msg\":\"success\",\"data\":{\"version\":\"" + version + "\"}}";
            send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
        } else {
            File file = new File(root, path).getCanonicalFile();
            if (!file.toPath().startsWith(root.toPath()) || !file.isFile()) {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String type = URLConnection.guessContentTypeFromName(file.getName());
            if (file.getName().endsWith(".apk")) type = "application/vnd.android.package-archive";
            send(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file.toPath()));
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
