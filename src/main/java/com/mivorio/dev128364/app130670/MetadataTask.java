/*
 * Opens a remote audio URL with MediaMetadataRetriever, copies five tags into a TrackInfo and
 * hands it to the callback. doInBackground does the reading and releases the retriever on every
 * path. onPostExecute passes the result to the callback if one was given, or null when the source
 * could not be opened or read.
 */
package com.mivorio.dev128364.app130670;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote audio file (by URL) with MediaMetadataRetriever. */
public class MetadataTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public MetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first URL is read. The empty header map sends no extra HTTP headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return read(retriever);
        } catch (RuntimeException e) {
            // A source that cannot be opened or read, such as a bad URL, ends here, and the
            // callback receives null instead of a TrackInfo.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // nothing to free
            }
        }
    }

    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
        return info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // A missing tag becomes "", so every TrackInfo field set by read is non-null.
        return value == null ? "" : value;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (callback != null) {
            callback.onTrackInfo(info);
        }
    }
}
