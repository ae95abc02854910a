package com.mivorio.dev128364.app130670;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * SET_DOWNLOADED: records a download made for another cache file (AUDIO_CACHE_FILENAME) there:
 * KEY is marked downloaded with its file at PATH, and that cache file is saved. It broadcasts
 * SAVED, CANCELLED or ERROR carrying the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 * It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.mivorio.dev128364.app130670.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.mivorio.dev128364.app130670.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev128364.app130670.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev128364.app130670.extra.PATH");
        String result = "ERROR";
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0
                && path != null && path.length() > 0) {
            try {
                // A map in memory is updated in place; otherwise the file is read, updated and
                // written back.
                AudioCacheMap map = AudioCacheService.findCacheMap(filename);
                if (map == null) {
                    map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                    File file = getFileStreamPath(filename);
                    if (file.isFile()) {
                        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
                            map.readFrom(in);
                        }
                    }
                }
                map.setLocalFilename(key, new File(path).getName());
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                result = AudioCacheSaver.write(this, filename, map, new AudioCacheSaver.CancelFlag() {
                    @Override
                    public boolean isCancelled() {
                        return cancelled;
                    }
                }) ? "SAVED" : "CANCELLED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent bcast = new Intent("com.mivorio.dev128364.app130670.AudioCacheUpdater.broadcast." + result);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(bcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        stopForeground(true);
        super.onDestroy();
    }
}
