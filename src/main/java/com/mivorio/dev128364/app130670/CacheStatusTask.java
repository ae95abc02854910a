package com.mivorio.dev128364.app130670;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches a live stream's status page (SHOUTcast 7.html on the stream's host and port) and
 * parses it. The listener always gets onDownloadComplete, with CacheMetadata.empty() on failure,
 * and on failure first onDownloadFailed(streamUrl, code).
 */
public class CacheStatusTask extends TrackInfoTask<String, CacheMetadata> {
    /** The page came but is not a status page. */
    public static final int ERROR_NOT_STATUS_PAGE = -1;
    /** The page could not be fetched. */
    public static final int ERROR_NETWORK = -2;
    /** The page is empty. */
    public static final int ERROR_EMPTY_PAGE = -3;

    public interface DownloadListener2 {
        void onDownloadComplete(CacheMetadata metadata);

        void onDownloadFailed(String url, int code);
    }

    private final DownloadListener2 listener;
    private String streamUrl;
    private int errorCode;

    public CacheStatusTask(DownloadListener2 listener) {
        this.listener = listener;
    }

    /** The status page of a stream URL, e.g. http://host:8000/;stream → http://host:8000/7.html. */
    static String statusPageUrl(String streamUrl) throws IOException {
        URL url = new URL(streamUrl);
        return new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html").toString();
    }

    @Override
    protected CacheMetadata doInBackground(String... urls) {
        streamUrl = urls[0];
        String page;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(statusPageUrl(streamUrl)).openConnection();
            try {
                c.setConnectTimeout(10000);
                c.setReadTimeout(10000);
                // SHOUTcast servers answer browsers only.
                c.setRequestProperty("User-Agent", "Mozilla/5.0");
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = ERROR_NETWORK;
                    return null;
                }
                try (InputStream in = c.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int n;
                    while (!isCancelled() && (n = in.read(buffer)) > 0 && out.size() < 65536) {
                        out.write(buffer, 0, n);
                    }
                    page = new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
                }
            } finally {
                c.disconnect();
            }
        } catch (IOException e) {
            errorCode = ERROR_NETWORK;
            return null;
        }
        if (page.trim().isEmpty()) {
            errorCode = ERROR_EMPTY_PAGE;
            return null;
        }
        CacheMetadata meta = CacheMetadata.parse(page);
        if (meta == null) {
            errorCode = ERROR_NOT_STATUS_PAGE;
        }
        return meta;
    }

    @Override
    protected void onPostExecute(CacheMetadata meta) {
        if (listener == null) {
            return;
        }
        if (meta == null) {
            listener.onDownloadFailed(streamUrl, errorCode);
            meta = CacheMetadata.empty();
        }
        listener.onDownloadComplete(meta);
    }
}
