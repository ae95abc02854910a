package com.mivorio.dev128364.app130670;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/** HTTP GET of a file: opening the connection, checking its content type, streaming it to disk. */
public class FileTransfer {

    public interface TransferCallback {
        /** Bytes between two onProgress calls. */
        int getProgressStep();

        /** Returns true when the transfer is to stop. */
        boolean onProgress(long bytesSoFar);

        void setTotalBytes(long bytesTotal);
    }

    /** Opens a GET of url with that Accept header (when given), any further headers and timeouts. */
    public static HttpURLConnection openConnection(String url, String accept, Map<String, String> headers, int connectTimeoutMs, int readTimeoutMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("GET");
        connection.setInstanceFollowRedirects(true);
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        if (accept != null && accept.length() > 0) {
            connection.setRequestProperty("Accept", accept);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        connection.connect();
        return connection;
    }

    /** True when the response's media type (without parameters) is one of the listed types. */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptable) {
        String type = connection.getContentType();
        if (type == null) {
            return false;
        }
        int semicolon = type.indexOf(';');
        type = (semicolon >= 0 ? type.substring(0, semicolon) : type).trim().toLowerCase(Locale.US);
        for (String bad : unacceptable) {
            if (bad != null && type.equals(bad.trim().toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Streams the body into file. The callback gets the length first (0 when unknown), then
     * onProgress each getProgressStep() bytes and at the end. When onProgress asks to stop, the
     * partial file is deleted. A response code of 400 or more throws from getInputStream.
     */
    public static void downloadToFile(HttpURLConnection connection, File file, TransferCallback callback) throws IOException {
        try {
            long total = 0;
            String length = connection.getHeaderField("Content-Length");
            if (length != null) {
                try {
                    total = Math.max(0, Long.parseLong(length.trim()));
                } catch (NumberFormatException ignored) {
                }
            }
            if (callback != null) {
                callback.setTotalBytes(total);
            }
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            boolean stopped = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16 * 1024];
                int step = callback != null ? Math.max(1, callback.getProgressStep()) : Integer.MAX_VALUE;
                long done = 0;
                long reported = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (callback != null && done - reported >= step) {
                        reported = done;
                        if (callback.onProgress(done)) {
                            stopped = true;
                            break;
                        }
                    }
                }
                if (!stopped && callback != null && done > reported) {
                    stopped = callback.onProgress(done);
                }
            }
            if (stopped) {
                file.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
