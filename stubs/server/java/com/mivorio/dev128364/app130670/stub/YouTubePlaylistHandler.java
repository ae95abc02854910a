/*
 * Serves playlist items from one JSONL file per playlist, paging by an offset carried in a Base64
 * page token and clamping maxResults to 0 to 50.
 */
package com.mivorio.dev128364.app130670.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the YouTube Data API v3 playlistItems list
 * (/youtube/v3/playlistItems?part=snippet&playlistId=..&maxResults=..&pageToken=..): answers from
 * data/youtube/playlists/<playlistId>.jsonl, one playlistItem resource a line, in pages of
 * maxResults (default 5, at most 50) with opaque nextPageToken/prevPageToken values.
 */
public class YouTubePlaylistHandler implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        // Only playlistId, maxResults and pageToken are read; this stub ignores part and any API
        // key, unlike the real API, which requires part and a key or OAuth token.
        String playlistId = query.getOrDefault("playlistId", "");
        File file = new File(StubServer.DATA, "youtube/playlists/" + playlistId + ".jsonl");
        if (!exchange.getRequestURI().getPath().equals("/youtube/v3/playlistItems") || playlistId.contains("/") || !file.isFile()) {
            error(exchange, 404, "playlistNotFound");
            return;
        }
        List<String> items = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty()) {
                items.add(line.trim());
            }
        }
        int max;
        int offset;
        try {
            max = Math.max(0, Math.min(50, Integer.parseInt(query.getOrDefault("maxResults", "5"))));
            offset = query.containsKey("pageToken") ? decode(query.get("pageToken")) : 0;
        } catch (IllegalArgumentException e) {
            error(exchange, 400, "invalidPageToken");
            return;
        }
        int end = Math.min(items.size(), offset + max);
        StringBuilder json = new StringBuilder("{\n \"kind\": \"youtube#playlistItemListResponse\",\n");
        if (end < items.size()) {
            json.append(" \"nextPageToken\": \"").append(encode(end)).append("\",\n");
        }
        if (offset > 0) {
            json.append(" \"prevPageToken\": \"").append(encode(Math.max(0, offset - max))).append("\",\n");
        }
        json.append(" \"pageInfo\": {\"totalResults\": ").append(items.size()).append(", \"resultsPerPage\": ").append(max).append("},\n");
        json.append(" \"items\": [\n  ").append(String.join(",\n  ", items.subList(Math.min(offset, end), end))).append("\n ]\n}\n");
        StubServer.send(exchange, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String encode(int offset) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(("page:" + offset).getBytes(StandardCharsets.UTF_8));
    }

    private static int decode(String token) {
        String text = new String(Base64.getUrlDecoder().decode(token), StandardCharsets.UTF_8);
        if (!text.startsWith("page:")) {
            throw new IllegalArgumentException(token);
        }
        return Integer.parseInt(text.substring(5));
    }

    private static void error(HttpExchange exchange, int status, String reason) throws IOException {
        String body = "{\"error\": {\"code\": " + status + ", \"message\": \"" + reason + "\", \"errors\": [{\"reason\": \"" + reason + "\"}]}}";
        StubServer.send(exchange, status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }
}
