package com.mivorio.dev128364.app130670;

import android.app.IntentService;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a feed off the main thread and reports it to the list screens: FEED_STARTING when a run
 * begins and FEED_PROCESSED (STARTING=false) when it ends, whether it worked or not, both with the
 * feed's URL.
 */
public abstract class FeedIntentService extends IntentService {
    public static final String ACTION_FEED_STARTING = "com.mivorio.dev128364.app130670.intent.action.FEED_STARTING";
    public static final String ACTION_FEED_PROCESSED = "com.mivorio.dev128364.app130670.intent.action.FEED_PROCESSED";

    public FeedIntentService(String name) {
        super(name);
    }

    /** Fetches, parses and stores the feed the intent names; throws when that fails. */
    protected abstract void process(Intent intent) throws Exception;

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String url = intent.getStringExtra("URL");
        sendBroadcast(new Intent(ACTION_FEED_STARTING).putExtra("URL", url));
        try {
            process(intent);
        } catch (Exception e) {
            android.util.Log.w(getClass().getSimpleName(), "Feed not refreshed: " + url, e);
        } finally {
            sendBroadcast(new Intent(ACTION_FEED_PROCESSED).putExtra("URL", url).putExtra("STARTING", false));
        }
    }

    /** The body of an HTTP GET of the URL, following redirects. */
    static byte[] download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        connection.setInstanceFollowRedirects(true);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }
}
