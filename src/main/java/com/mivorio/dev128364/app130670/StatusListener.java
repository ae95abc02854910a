package com.mivorio.dev128364.app130670;

/** Told by an AudioCacheMap when a track's state is set to a new value. */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
}
