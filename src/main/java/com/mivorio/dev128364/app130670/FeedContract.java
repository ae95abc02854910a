package com.mivorio.dev128364.app130670;

import android.net.Uri;

/** The feed provider's tables: feed channels and their RSS items. */
public class FeedContract {
    public static final String AUTHORITY = "com.mivorio.dev128364.app130670.feeds";
    public static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * Columns _id, title, link (unique), last_update. Inserting a link that is there already gives
     * back the existing row's URI and leaves the row as it is.
     */
    public static class ChannelsTable {
        public static final String TABLE = "channels";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, TABLE);
    }

    /**
     * Columns _id, channel_id, guid, title, link, description, summary, content, pubdate (in
     * DateParser's format), thumb, media_link, _data, last_update.
     */
    public static class ItemsTable {
        public static final String TABLE = "items";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, TABLE);
        /** Newest first; the list and the article pager both use it, so positions agree. */
        public static final String DEFAULT_SORT_ORDER = "pubdate DESC, _id";
    }
}
