package com.mivorio.dev128364.app130670.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for a SHOUTcast radio server: /radio/live/... is a live MP3 stream (silent frames at
 * 128 kbit/s, without end, while the client reads) and counts its listeners; /7.html is the
 * server's status page computed from that count:
 * "current,status,peak,max,unique,bitrate,song". statusPageBroken makes the page unreadable.
 */
public class RadioStationHandler implements HttpHandler {
    public static final int MAX_LISTENERS = 100;
    public static final int BITRATE = 128;
    public static final String SONG = "Stub FM - Live at the stand-in";
    /** For tests: when set, 7.html answers a page that is not a status page. */
    public static volatile boolean statusPageBroken;

    private static final byte[] FRAME = new byte[417];
    private static int listeners;
    private static int peak;
    private static final Set<String> unique = new HashSet<>();

    static {
        FRAME[0] = (byte) 0xFF;
        FRAME[1] = (byte) 0xFB;
        FRAME[2] = (byte) 0x90;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (exchange.getRequestURI().getPath().equals("/7.html")) {
            String body;
            synchronized (RadioStationHandler.class) {
                body = statusPageBroken ? "<html><body>Server busy</body></html>"
                        : "<html><body>" + listeners + ",1," + peak + "," + MAX_LISTENERS + "," + unique.size() + ","
                        + BITRATE + "," + SONG + "</body></html>";
            }
            StubServer.send(exchange, 200, "text/html", body.getBytes("ISO-8859-1"));
            return;
        }
        synchronized (RadioStationHandler.class) {
            listeners++;
            peak = Math.max(peak, listeners);
            unique.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", "Stub FM");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            while (true) {
                // 128 kbit/s is 16 000 bytes a second: about 38 frames.
                for (int i = 0; i < 38; i++) {
                    out.write(FRAME);
                }
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away.
        } finally {
            synchronized (RadioStationHandler.class) {
                listeners--;
            }
        }
    }

    /** The current listener count (for tests). */
    public static synchronized int listeners() {
        return listeners;
    }
}
