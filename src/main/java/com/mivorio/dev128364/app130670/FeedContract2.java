package com.mivorio.dev128364.app130670;

import android.net.Uri;

/** The feed provider's video table; its channels are FeedContract.ChannelsTable. */
public class FeedContract2 {

    /**
     * Columns _id, channel_id, video_id (unique per channel), title, description, pubdate (in
     * DateParser's format), thumb, last_update.
     */
    public static class YouTubeFeedItems {
        public static final String TABLE = "youtube_items";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(FeedContract.BASE_URI, TABLE);
        /** Newest first. */
        public static final String DEFAULT_SORT_ORDER = "pubdate DESC, _id";
    }
}
