package com.mivorio.dev128364.app130670;

/** How a remote episode is played: streamed, or downloaded to the cache first. Stored by name. */
public enum PlaybackMode {
    STREAM, DOWNLOAD
}
