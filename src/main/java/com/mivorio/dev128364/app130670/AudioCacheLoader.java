/*
 * Each request runs on the IntentService worker thread. It resolves FILENAME among the app's
 * private files and reads it into a fresh map of default capacity with no eviction listener. The
 * map is registered only when no IOException occurred and the service was not destroyed meanwhile.
 * The result word becomes the suffix of the local broadcast action.
 */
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
 * Reads the app's private file FILENAME into a new cache map and registers it with
 * AudioCacheService.putCacheMap before broadcasting LOADED; otherwise FILE_NOT_FOUND, CANCELLED or
 * ERROR. Every broadcast carries FILENAME and MERGE_AND_DELETE as given.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Set in onDestroy and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev128364.app130670.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev128364.app130670.extra.MERGE_AND_DELETE", false);
        String result;
        // A null or empty name never reaches getFileStreamPath and counts as FILE_NOT_FOUND.
        File file = filename != null && filename.length() > 0 ? getFileStreamPath(filename) : null;
        if (file == null || !file.isFile()) {
            result = "FILE_NOT_FOUND";
        } else {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
            try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
                map.readFrom(in);
                // Checked only after the whole file is read, so a destroy during the read still
                // finishes reading but discards the map.
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.putCacheMap(filename, map);
                    result = "LOADED";
                }
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        // For example, a successful load sends the action ending in .broadcast.LOADED.
        Intent bcast = new Intent("com.mivorio.dev128364.app130670.AudioCacheLoader.broadcast." + result);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.mivorio.dev128364.app130670.extra.FILENAME", filename);
        bcast.putExtra("com.mivorio.dev128364.app130670.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(bcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
