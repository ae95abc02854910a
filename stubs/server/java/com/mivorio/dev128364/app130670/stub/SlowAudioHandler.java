package com.mivorio.dev128364.app130670.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.io.OutputStream;

/**
 * /audio/slow/...: a 3 MiB audio/mpeg body sent in 32 KiB pieces over about a second, so a
 * download can be cancelled while it runs. A client that hangs up ends the response quietly.
 */
public class SlowAudioHandler implements HttpHandler {
    public static final int LENGTH = 3 * 1024 * 1024;
    private static final int PIECE = 32 * 1024;

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.sendResponseHeaders(200, LENGTH);
        byte[] piece = new byte[PIECE];
        try (OutputStream out = exchange.getResponseBody()) {
            for (int sent = 0; sent < LENGTH; sent += PIECE) {
                out.write(piece);
                out.flush();
                Thread.sleep(10);
            }
        } catch (IOException | InterruptedException e) {
            exchange.close();
        }
    }
}
