/*
 * Each request runs on the worker thread. The map is looked up by name, written with writeTo into
 * name.tmp, then renamed onto the target, so the target is only ever replaced by a completely
 * written file. write is static and shared with AudioCacheUpdater, which passes its own
 * CancelFlag. The service enters the foreground in onCreate and leaves it in onDestroy.
 */
package com.mivorio.dev128364.app130670;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.findCacheMap) to the app's
 * private file of that name, and broadcasts SAVED, CANCELLED or ERROR with FILENAME. It is started
 * as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Volatile because onDestroy sets it while the CancelFlag reads it on the worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The ongoing notification of the saver and the updater while they write. */
    static Notification foregroundNotification(Context context) {
        // Uses the channel id audio_cache; the notification carries only an icon, with no title or
        // text.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    /** Writes map to the private file filename through a temporary file; false when cancel is set first. */
    static boolean write(Context context, String filename, AudioCacheMap map, CancelFlag cancel) throws IOException {
        File target = context.getFileStreamPath(filename);
        File temp = new File(target.getPath() + ".tmp");
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(temp))) {
            map.writeTo(out);
        }
        // Checked after the temp file is complete and before the rename, so a cancelled write
        // leaves the old target as it was.
        if (cancel != null && cancel.isCancelled()) {
            temp.delete();
            return false;
        }
        // If the rename fails, the temp file is removed and an IOException is thrown, which
        // onHandleIntent reports as ERROR.
        if (!temp.renameTo(target)) {
            temp.delete();
            throw new IOException("Unable to write " + target);
        }
        return true;
    }

    interface CancelFlag {
        boolean isCancelled();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Enters the foreground before any intent is handled; AudioCacheUpdater uses the same
        // notification id.
        startForeground(R.id.audio_cache_save_notification, foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev128364.app130670.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findCacheMap(filename);
        // ERROR remains when no map is registered under the name or the write throws.
        String result = "ERROR";
        if (map != null) {
            try {
                result = write(this, filename, map, new CancelFlag() {
                    @Override
                    public boolean isCancelled() {
                        return cancelled;
                    }
                }) ? "SAVED" : "CANCELLED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent bcast = new Intent("com.mivorio.dev128364.app130670.AudioCacheSaver.broadcast." + result);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.mivorio.dev128364.app130670.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(bcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        // Passing true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }
}
