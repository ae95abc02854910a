package com.mivorio.dev128364.app130670;

/** Read side of the audio cache: a track's download percent and state. */
public interface CacheController {
    int getProgress(String key);

    CacheItem.CacheState getStatus(String key);
}
