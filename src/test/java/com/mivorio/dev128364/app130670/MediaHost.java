package com.mivorio.dev128364.app130670;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of media playback under Robolectric, whose MediaPlayer is a shadow that plays
 * nothing: it tells ShadowMediaPlayer how long each data source it is handed lasts (a live stream
 * on the stand-in server has no end; a file lasts a few seconds) and that it prepares at once. A
 * source is known by its key, the URI or path the app handed to setDataSource.
 */
public final class MediaHost {
    public static final int FILE_MILLIS = 5000;
    public static final int STREAM_MILLIS = 24 * 3600 * 1000;

    private MediaHost() {
    }

    public static void install() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                boolean live = ReflectionHelpers.<String>getField(source, "dataSource").contains("/radio/live/");
                return new ShadowMediaPlayer.MediaInfo(live ? STREAM_MILLIS : FILE_MILLIS, 0);
            }
        });
    }
}
