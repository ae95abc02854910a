package com.mivorio.dev128364.app130670.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the outside hosts that the app reads (web pages, feeds, audio, streams, the video-list
 * and Twitter APIs): one HTTP server on the loopback port that the app's URL strings name. It serves
 * the files under stubs/server/data with their content type and length, and hands the paths of
 * ROUTES to their handlers. Tests and the start runner start it in-process.
 */
public class StubServer {
    public static final int PORT = 18080;
    public static final String BASE = "http://127.0.0.1:" + PORT;
    public static final File DATA = new File("stubs/server/data");
    private static final String KEY = "mivorio.stubserver";

    /** Handlers by path prefix; a path that none takes is served from DATA. */
    static final Map<String, HttpHandler> ROUTES = new LinkedHashMap<>();

    static {
        // One line a route: ROUTES.put("/prefix/", handler);
        ROUTES.put("/radio/live/", new RadioStationHandler());
        ROUTES.put("/7.html", new RadioStationHandler());
        ROUTES.put("/audio/slow/", new SlowAudioHandler());
        ROUTES.put("/youtube/v3/", new YouTubePlaylistHandler());
    }

    /** Starts the server, replacing one that an earlier test started. */
    public static synchronized void start() throws IOException {
        Object old = System.getProperties().get(KEY);
        if (old instanceof HttpServer) {
            ((HttpServer) old).stop(0);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                for (Map.Entry<String, HttpHandler> route : ROUTES.entrySet()) {
                    if (path.startsWith(route.getKey())) {
                        route.getValue().handle(exchange);
                        return;
                    }
                }
                serveFile(exchange, new File(DATA, path));
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.getProperties().put(KEY, server);
    }

    static void serveFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile() || !file.getCanonicalPath().startsWith(DATA.getCanonicalPath())) {
            send(exchange, 404, "text/plain", "Not found".getBytes("UTF-8"));
            return;
        }
        send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
    }

    static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "html": return "text/html; charset=utf-8";
            case "xml": case "rss": case "atom": return "text/xml; charset=utf-8";
            case "json": return "application/json; charset=utf-8";
            case "mp3": return "audio/mpeg";
            case "pls": return "audio/x-scpls";
            case "m3u": return "audio/x-mpegurl";
            case "png": return "image/png";
            case "jpg": return "image/jpeg";
            default: return "application/octet-stream";
        }
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
