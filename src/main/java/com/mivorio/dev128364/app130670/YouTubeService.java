package com.mivorio.dev128364.app130670;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Date;

/**
 * Refreshes a video channel from a YouTube Data API v3 playlistItems URL. The first page replaces
 * the channel's videos (with REMOVE_ITEMS_NOT_IN_FEED) and sets the channel's refresh date in the
 * YouTubeRefreshDates preferences; NEXT_PAGE fetches the page after the last one fetched and adds
 * its videos. The next page's token is kept there under "<channelId>_next"; without one, nothing
 * more is fetched. Extras: URL, CHANNEL_ID, REMOVE_ITEMS_NOT_IN_FEED, NEXT_PAGE.
 */
public class YouTubeService extends FeedIntentService {
    static final String PREFS = "com.mivorio.dev128364.app130670.YouTubeRefreshDates";

    public YouTubeService() {
        super("YouTubeService");
    }

    @Override
    protected void process(Intent intent) throws Exception {
        String url = intent.getStringExtra("URL");
        long channelId = intent.getLongExtra("CHANNEL_ID", -1);
        boolean nextPage = intent.getBooleanExtra("NEXT_PAGE", false);
        String channel = String.valueOf(channelId);
        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (nextPage) {
            String token = prefs.getString(channel + "_next", null);
            if (token == null) {
                return;
            }
            url += (url.contains("?") ? "&" : "?") + "pageToken=" + token;
        }
        JSONObject page = new JSONObject(new String(download(url), "UTF-8"));
        String runStamp = DateParser.now();
        ContentResolver resolver = getContentResolver();
        JSONArray items = page.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject snippet = items.getJSONObject(i).getJSONObject("snippet");
            String videoId = snippet.getJSONObject("resourceId").getString("videoId");
            ContentValues values = new ContentValues();
            values.put("channel_id", channelId);
            values.put("video_id", videoId);
            values.put("title", snippet.optString("title"));
            values.put("description", snippet.optString("description"));
            Date date = DateParser.parse(snippet.optString("publishedAt"));
            values.put("pubdate", date != null ? DateParser.format(date) : snippet.optString("publishedAt"));
            values.put("thumb", thumbnail(snippet.optJSONObject("thumbnails")));
            values.put("last_update", runStamp);
            if (resolver.update(FeedContract2.YouTubeFeedItems.CONTENT_URI, values, "channel_id = ? AND video_id = ?",
                    new String[] {channel, videoId}) == 0) {
                resolver.insert(FeedContract2.YouTubeFeedItems.CONTENT_URI, values);
            }
        }
        SharedPreferences.Editor editor = prefs.edit();
        String next = page.optString("nextPageToken", "");
        if (next.equals("")) {
            editor.remove(channel + "_next");
        } else {
            editor.putString(channel + "_next", next);
        }
        if (!nextPage) {
            editor.putString(channel, runStamp);
        }
        editor.commit();
        if (!nextPage && intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false)) {
            resolver.delete(FeedContract2.YouTubeFeedItems.CONTENT_URI, "channel_id = ? AND last_update < ?", new String[] {channel, runStamp});
        }
    }

    /** The URL of the largest of the usual thumbnails, or null. */
    private static String thumbnail(JSONObject thumbnails) {
        if (thumbnails != null) {
            for (String size : new String[] {"high", "medium", "default"}) {
                JSONObject thumb = thumbnails.optJSONObject(size);
                if (thumb != null && thumb.has("url")) {
                    return thumb.optString("url");
                }
            }
        }
        return null;
    }
}
