package com.mivorio.dev128364.app130670;

/** Receives an audio file's tags on the main thread; null when they could not be read. */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
