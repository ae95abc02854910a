package com.mivorio.dev128364.app130670;

import android.content.Context;

/**
 * One track's record in an AudioCacheMap: its state, whether a local copy is kept, the local file
 * name in the cache directory, the download percent and the saved play position.
 */
public class CacheItem {

    public enum CacheState {NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED;

        /** The status text the episode screens show for this state. */
        public String getLabel(Context context) {
            return context.getResources().getStringArray(R.array.cache_state_labels)[ordinal()];
        }
    }

    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    public String fileName;
    public int progress;
    public int playbackPosition;

    /** A fresh record that belongs to no map. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.downloaded = downloaded;
        item.fileName = fileName;
        item.progress = progress;
        item.playbackPosition = playbackPosition;
        return item;
    }
}
