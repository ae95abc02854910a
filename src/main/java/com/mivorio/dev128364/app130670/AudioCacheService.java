/*
 * Keeps an on-device cache of downloaded audio files and exposes it to the app as a started and
 * bound Android service. One AudioCacheMap is active at a time, tied to a cache file name; maps
 * are also kept in a static registry by name, so the loader, saver and updater helpers can be
 * handed just a file name. Those helpers and the FileDownloader report back through local
 * broadcasts, which four inner receivers turn into changes to the active map and into AudioCache
 * broadcasts for the app. Three timestamps decide when the map needs saving, and a counter of
 * started downloads holds the service in the foreground until every download has ended.
 */
package com.mivorio.dev128364.app130670;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheController {
    /**
     * Registry of cache maps by file name, created on the first putCacheMap. Being static, it
     * outlives any single service instance. startSaver stores the map here before starting the
     * saver, whose intent carries only the file name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Built once by getNotificationBuilder and reused, so each progress update changes the text
     * and bar of the same builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Empty means no cache file is active yet; setActiveFile treats that case by merging the
     * in-memory map into the first file activated.
     */
    private String currentFile = "";
    /**
     * A file to load once the running save ends: each saver result that matches savingFile loads a
     * non-empty pendingFile and then clears it.
     */
    private String pendingFile = "";
    /**
     * Name of the file the saver is working on. startSaver will not start a second save under the
     * same name, and saver broadcasts for any other name are ignored. It is null until onCreate
     * sets it to "".
     */
    private String savingFile;
    /**
     * Name of the file the loader is reading. loadCacheFile skips a second request for the same
     * name, and loader cancel and error broadcasts only count when they match it.
     */
    private String loadingFile;

    /**
     * Capacity given to every new AudioCacheMap this service creates.
     */
    static int defaultCapacity() {
        return 1024;
    }

    /**
     * Number of downloader starts not yet closed by a terminal broadcast. Each start raises it;
     * completion, cancel or error for a counted download lowers it, and at zero the map is saved
     * and the foreground notification is dropped. It is clamped so it never goes below zero.
     */
    private int activeDownloads;

    /**
     * Counts one more active download and posts the notification as the foreground one; the fixed
     * id means each call replaces the notification already shown rather than adding another.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Time of the last change to the active map, set by status changes, playback positions, loads
     * and merges.
     */
    private long changedTime;
    /**
     * Start time of the last save that finished; the map has unsaved changes while changedTime is
     * later than this. Example: change at 1000, save starts at 2000, change at 2500, save ends:
     * savedTime becomes 2000, which is below 2500, so the map still reads as changed.
     */
    private long savedTime;
    /**
     * Start time of the save now running, copied into savedTime when the saver reports success.
     */
    private long savingTime;

    /**
     * Set in onCreate; every incoming and outgoing broadcast goes through it, so none can be sent
     * or received before onCreate runs.
     */
    LocalBroadcastManager localBroadcast;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding clients get a ServiceBinder built around this instance and call the public
        // methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind instead of onBind when clients bind again
        // later.
        return true;
    }

    /**
     * With a live instance the save happens at once; otherwise the service is started with
     * SAVE_CACHE and ONLY_IF_CHANGED. That intent has no FILENAME, so onStartCommand falls back to
     * currentFile, and it saves only if hasUnsavedChanges is true.
     */
    static void saveCache(Context context, AudioCacheService svc) {
        if (svc != null) {
            svc.saveIfChanged();
        } else {
            Intent intent = new Intent(
                    "com.mivorio.dev128364.app130670.AudioCache.action.SAVE_CACHE", null,
                    context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra(
                "com.mivorio.dev128364.app130670.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }

    /**
     * Null or empty names are ignored. A null map removes the entry for that name, which is how
     * callers drop a map from the registry.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Preference keys are this prefix followed by the cache file name; a true value stops
     * mergeFile from asking the loader for that file again.
     */
    private static final String KEY_AUDIOCACHE_FILE_NOT_FOUND = "notfound_";
    private static final String AUDIOCACHE_PREFS = "AudioCacheService";

    /**
     * Records in the service's preferences that a cache file should not be merged again. apply
     * writes in the background, so the flag may reach disk after this returns. Empty names are
     * ignored.
     */
    private static void markNotFound(Context ctx, String file) {
        if (file != null && file.length() > 0) {
            SharedPreferences prefs = ctx.getSharedPreferences(
                    AUDIOCACHE_PREFS, 0);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putBoolean(KEY_AUDIOCACHE_FILE_NOT_FOUND + file, true);
                    ed.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the name first, because the saver is given only the name. Then it
     * records savingFile and savingTime. A request for the file already being saved is dropped,
     * not queued, and empty names or a null map do nothing.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0
                && map != null && !filename.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, map);
            intent.putExtra("com.mivorio.dev128364.app130670.extra.FILENAME", filename);
            savingFile = filename;
            savingTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Makes the named file current. If the registry has no map for it, a new empty map becomes
     * current, optionally merges in the previous one, is registered and the file is queued for
     * loading. When LOADED arrives for it, this runs again and takes whatever map the registry
     * holds under that name then, merging the current map into it if they differ.
     */
    private void switchCurrent(String filename, boolean findDupes) {
        AudioCacheMap map = findCacheMap(filename);
        if (map == null) {
            AudioCacheMap previous = currentMap;
            currentMap = new AudioCacheMap(
                    AudioCacheService.defaultCapacity(), mapListener);
            currentMap.statusCallback = statusCallback;
            if (findDupes && previous != null) {
                currentMap.merge(previous);
            }
            AudioCacheService.putCacheMap(filename, currentMap);
            loadCacheFile(filename);
        } else {
            // A reused map may still carry the listeners of another service instance, so they are
            // pointed back at this one before it becomes current.
            map.evictionListener = mapListener;
            map.statusCallback = statusCallback;
            if (findDupes && currentMap != null && map != currentMap) {
                map.merge(currentMap);
            }
            currentMap = map;
        }
        // Set only after currentMap, so the name and the map change together.
        currentFile = filename;
    }

    /**
     * Null for a null or empty name, before any map is registered, or when nothing is stored under
     * the name.
     */
    public static AudioCacheMap findCacheMap(String filename) {
        if (filename != null && filename.length() > 0
            && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Saves the current map under currentFile only when there are unsaved changes; startSaver
     * ignores the call when no file is active.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            long currentTime = System.currentTimeMillis();
            startSaver(currentFile, currentMap);
        }
    }

    /**
     * Tells listeners that a requested download already exists on disk at toPath, so no download
     * was started.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev128364.app130670.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev128364.app130670.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev128364.app130670.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Strictly later, so a change stamped in the same millisecond as a save start counts as saved.
     * Both times start at 0, so a new instance has nothing to save until something changes.
     */
    private boolean hasUnsavedChanges() {
        return changedTime > savedTime;
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on Android O and later. It is ongoing
     * and alerts only once, so repeated progress updates do not sound again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Always saves currentMap, whatever name is passed in, so the name decides only where that map
     * is stored.
     */
    private void saveFile(String filename) {
        startSaver(filename, currentMap);
    }

    /**
     * Receives results from AudioCacheUpdater, which FileDownloaderReceiver starts to record a
     * finished download in a cache file other than the current one. Keys are track uris. On SAVED
     * it fires any autoplay intent and broadcasts DOWNLOADED. On SAVED, CANCELLED or ERROR it
     * closes out the download if it is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev128364.app130670.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key
                        = intent.getStringExtra("com.mivorio.dev128364.app130670.extra.KEY");
                if (key != null && key.length() > 0) {

                    String path = intent.getStringExtra(
                            "com.mivorio.dev128364.app130670.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra(
                            "com.mivorio.dev128364.app130670.extra.AUTOPLAY", false);
                    // The autoplay PendingIntent travels with the broadcast; if its target has
                    // already cancelled it, the exception is swallowed and nothing plays.
                    if (autoplay) {
                        PendingIntent autoplayIntent
                                = intent.getParcelableExtra(
                                        "com.mivorio.dev128364.app130670.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Only a download still listed as pending was counted in activeDownloads, so
                    // only then is the counter lowered. The set is nulled when empty, which
                    // isPendingDownload treats as containing nothing.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        // At zero no counted download is left, so the map is saved if needed and
                        // the foreground notification is removed.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Not counted here, but listeners are still told where the file now is.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev128364.app130670.AudioCacheUpdater.broadcast.CANCELLED"
                       .equals(action)) {
                String key
                        = intent.getStringExtra("com.mivorio.dev128364.app130670.extra.KEY");
                // Cancels and errors matter only for a download this instance counted; others are
                // ignored with no broadcast.
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev128364.app130670.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key
                        = intent.getStringExtra("com.mivorio.dev128364.app130670.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Receives FileDownloader events. Each branch updates currentMap without a null check, which
     * holds because onCreate ensures a map and onDestroy unregisters this receiver before clearing
     * it. DOWNLOADING and PROGRESS only touch the current map and notification; DOWNLOADED,
     * CANCELLED and ERROR also close the pending bookkeeping.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra(
                    "com.mivorio.dev128364.app130670.extra.AUDIO_CACHE_FILENAME");

            // True only when the download was started for the active cache file. Events for other
            // files are still handled when their URI is also in the current map, and a cancel or
            // error also while their URI is still in pendingDownloads.
            boolean isCurrent
                    = (filename != null && filename.equals(currentFile));

            if ("com.mivorio.dev128364.app130670.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.mivorio.dev128364.app130670.extra.FROM_URI");
                // Events for a uri unknown to the current map and started for another file are
                // dropped.
                if (fromUri != null && fromUri.length() > 0
                    && (isCurrent || currentMap.isCached(fromUri))) {

                    String toPath = intent.getStringExtra(
                            "com.mivorio.dev128364.app130670.extra.TO_PATH");
                    currentMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // Adding a uri already in the set changes nothing. This does not raise
                    // activeDownloads, which was already raised when the download started.
                    addPendingDownload(fromUri);

                    Intent bcast = new Intent();
                    bcast.setAction("com.mivorio.dev128364.app130670.AudioCache.broadcast.DOWNLOADING");
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    bcast.putExtra("com.mivorio.dev128364.app130670.extra.FROM_URI", fromUri);
                    bcast.putExtra("com.mivorio.dev128364.app130670.extra.TO_PATH", toPath);
                    localBroadcast.sendBroadcast(bcast);
                }
            }

            // A separate if rather than else-if, which is harmless because an intent carries only
            // one action.
            if ("com.mivorio.dev128364.app130670.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.mivorio.dev128364.app130670.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Both this block and the one for other files can run for one event: a
                    // download started for another file whose uri is also in the current map is
                    // recorded here and passed on to the updater.
                    if (isCurrent || currentMap.isCached(fromUri)) {
                        String toPath = intent.getStringExtra(
                                "com.mivorio.dev128364.app130670.extra.TO_PATH");
                        currentMap.setDownloaded(fromUri, true);
                        currentMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra(
                                "com.mivorio.dev128364.app130670.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent
                                    = intent.getParcelableExtra(
                                    "com.mivorio.dev128364.app130670.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Computed before the uri is removed from the set below, since
                        // isPendingDownload would then return false.
                        boolean updatePending = isCurrent;
                        updatePending = (updatePending || isPendingDownload(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);

                        // Lowers the counter only for a download counted by this instance or
                        // started for the current file.
                        if (updatePending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // The download belongs to another cache file: let the updater record it there.
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra(
                                "com.mivorio.dev128364.app130670.extra.TO_PATH");

                        // The updater is started only when the file name, uri and path are all
                        // non-empty.
                        if (filename != null && !filename.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                            Intent i = new Intent(
                                "com.mivorio.dev128364.app130670.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every downloader extra, such as the autoplay flag and
                                // intent, before the file name, KEY and PATH entries are set over
                                // them.
                                i.putExtras(intent.getExtras());
                            }
                            i.putExtra(
                                "com.mivorio.dev128364.app130670.extra.AUDIO_CACHE_FILENAME",
                                filename);
                            i.putExtra("com.mivorio.dev128364.app130670.extra.KEY", fromUri);
                            i.putExtra("com.mivorio.dev128364.app130670.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            } else if ("com.mivorio.dev128364.app130670.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.mivorio.dev128364.app130670.extra.FROM_URI");
                // The notification is updated only for downloads that belong to the current map or
                // file.
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrent || currentMap.isCached(fromUri))) {
                    long progress = intent.getLongExtra(
                            "com.mivorio.dev128364.app130670.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra(
                            "com.mivorio.dev128364.app130670.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra(
                            "com.mivorio.dev128364.app130670.extra.TO_PATH");
                    // Show only the file name part of the target path.
                    if (toPath == null) {
                        toPath = "";
                    } else {
                        // Example: "/data/cache/a.mp3" becomes "a.mp3". The backslash is tried
                        // only when no forward slash exists, and a path with neither is shown
                        // whole.
                        int slash = toPath.lastIndexOf('/');
                        if (slash < 0) {
                            slash = toPath.lastIndexOf('\\');
                        }
                        if (slash >= 0) {
                            toPath = toPath.substring(slash + 1);
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(toPath)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Same id as the foreground notification, so the progress bar replaces it in
                    // place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.mivorio.dev128364.app130670.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.mivorio.dev128364.app130670.extra.FROM_URI");
                // Unlike DOWNLOADING, a uri still listed as pending is also handled, so a download
                // the current map no longer holds is still closed out.
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrent || currentMap.isCached(fromUri)
                            || isPendingDownload(fromUri))) {
                    // The status is set only where the current map knows the uri; the CANCELLED
                    // broadcast goes out in every case that reaches here.
                    if (isCurrent || currentMap.isCached(fromUri)) {
                        currentMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    }
                    Intent bcast = new Intent("com.mivorio.dev128364.app130670.AudioCache.broadcast.CANCELLED");
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    bcast.putExtra("com.mivorio.dev128364.app130670.extra.FROM_URI", fromUri);
                    localBroadcast.sendBroadcast(bcast);

                    // Only downloads this instance counted, or that were started for the current
                    // file, lower the counter.
                    if (isCurrent || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev128364.app130670.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.mivorio.dev128364.app130670.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrent || currentMap.isCached(fromUri)
                            || isPendingDownload(fromUri))) {
                    // As with cancel, the ERROR status is written only into a map that knows the
                    // uri.
                    if (isCurrent || currentMap.isCached(fromUri)) {
                        currentMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    }

                    String errMsg = intent.getStringExtra(
                            "com.mivorio.dev128364.app130670.extra.ERROR_MESSAGE");
                    // A non-empty downloader message is forwarded; otherwise a generic error goes
                    // out with an empty FILE extra and no uri.
                    if (errMsg != null && errMsg.length() > 0) {
                        Intent bcast = new Intent();
                        bcast.setAction("com.mivorio.dev128364.app130670.AudioCache.broadcast.ERROR");
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // A non-empty downloader message is forwarded in the FILE extra, and with
                        // the track's uri in the extras the screens read. Without one,
                        // broadcastError sends FILE as an empty string.
                        bcast.putExtra("com.mivorio.dev128364.app130670.extra.FILE", errMsg);
                        bcast.putExtra("com.mivorio.dev128364.app130670.extra.FROM_URI", fromUri);
                        bcast.putExtra("com.mivorio.dev128364.app130670.extra.ERROR_MESSAGE", errMsg);
                        localBroadcast.sendBroadcast(bcast);
                    } else {
                        broadcastError();
                    }

                    // Same closing bookkeeping as for a cancel: forget the pending uri, lower the
                    // counter and, at zero, save and leave the foreground.
                    if (isCurrent || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives saver results. Only a broadcast for the file in savingFile counts. SAVED moves
     * savedTime forward and rebroadcasts; CANCELLED and ERROR rebroadcast and leave the changes
     * unsaved for a later saveIfChanged. Each of the three then frees savingFile and loads any
     * pendingFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String filename;
            String action = intent.getAction();
            if ("com.mivorio.dev128364.app130670.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev128364.app130670.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Stamped with the save's start time, so changes made during the save still
                    // read as unsaved.
                    savedTime = savingTime;
                    Intent bcast = new Intent();
                    bcast.setAction("com.mivorio.dev128364.app130670.AudioCache.broadcast.SAVED");
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    bcast.putExtra("com.mivorio.dev128364.app130670.extra.FILENAME", filename);
                    localBroadcast.sendBroadcast(bcast);

                    // Cleared so startSaver accepts this name again.
                    savingFile = "";
                    // A load put off for this save starts now; loadCacheFile also clears
                    // pendingFile when it matches.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCacheFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev128364.app130670.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev128364.app130670.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCacheFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev128364.app130670.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev128364.app130670.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCacheFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Receives loader results. A LOADED with MERGE_AND_DELETE comes from mergeFile and folds
     * another file's map into the current one; a plain LOADED is the current file arriving from
     * disk. FILE_NOT_FOUND and ERROR report failures, and only plain loads matching loadingFile
     * produce an error broadcast.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String filename;
            String action = intent.getAction();
            if ("com.mivorio.dev128364.app130670.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev128364.app130670.extra.FILENAME");
                if (filename != null && filename.length() > 0) {

                    if (intent.getBooleanExtra(
                            "com.mivorio.dev128364.app130670.extra.MERGE_AND_DELETE", false)) {

                        // Merge the loaded map into the current one, then drop the merged file.
                        boolean deleteFile = false;
                        // Runs only for a file other than the current one whose loaded map the
                        // registry holds; otherwise nothing is merged, deleted or broadcast.
                        if (filename != null && filename.length() > 0
                                && !filename.equals(currentFile)) {
                            AudioCacheMap map = findCacheMap(filename);
                            if (map != null) {
                                map.evictionListener = mapListener;
                                map.statusCallback = statusCallback;
                                // The loaded map becomes current after taking in the current
                                // entries, and is then registered under the current file name, so
                                // the merged data is saved there.
                                if (map != currentMap && currentMap != null) {
                                    map.merge(currentMap);
                                }
                                currentMap = map;
                                AudioCacheService.putCacheMap(
                                        currentFile, currentMap);

                                File src = getFileStreamPath(filename);
                                String srcPath = src.getAbsolutePath();
                                if (src.exists()) {
                                    // Deletes the merged source file in the background; the result
                                    // is ignored.
                                    new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                                        @Override
                                        public void onComplete(boolean success) {
                                        }
                                    }).execute(srcPath);
                                }
                                // Marked even if the delete fails, so mergeFile will not request
                                // this file again, and the registry entry under the old name is
                                // dropped.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0
                                        && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                deleteFile = true;
                            }
                        }
                        if (deleteFile) {
                            // The merged map reads as unsaved, so the next saveIfChanged writes it
                            // under currentFile.
                            changedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A LOADED for a file that is no longer current changes nothing here.
                        if (filename.equals(currentFile)) {
                            // findDupes is true, so entries added to the in-memory map while the
                            // load ran are merged into the loaded map.
                            switchCurrent(filename, true);

                            if (filename.equals(pendingFile)) {
                                pendingFile = "";
                            }
                            // Stamped as changed so the merged result is written back on the next
                            // save.
                            changedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);

                            // Frees the name so loadCacheFile can load this file again.
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev128364.app130670.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev128364.app130670.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev128364.app130670.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev128364.app130670.extra.FILENAME");
                boolean deleteFile = intent.getBooleanExtra(
                        "com.mivorio.dev128364.app130670.extra.MERGE_AND_DELETE", false);

                // For a merge the missing file is marked so mergeFile skips it next time, with no
                // broadcast. A plain load of the current loadingFile sends a generic error
                // instead.
                if (deleteFile) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev128364.app130670.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev128364.app130670.extra.FILENAME");
                boolean deleteFile = intent.getBooleanExtra(
                        "com.mivorio.dev128364.app130670.extra.MERGE_AND_DELETE", false);
                // Errors during a merge are dropped without a broadcast; only a plain load of
                // loadingFile reports one.
                if (!deleteFile && filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Gets the broadcast manager first, since every receiver registers with it. It then creates
     * the notification channel on Android O and later, makes sure a usable map exists and
     * registers each receiver once.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcast = LocalBroadcastManager.getInstance(this);

        notificationManager = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already made a map; this also replaces the shared EMPTY map, which
        // must not become the current one.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(
                AudioCacheService.defaultCapacity(), mapListener);
        }
        // The field initializer passes mapListener, declared above currentMap and so already set,
        // but not statusCallback, which is attached here.
        currentMap.statusCallback = statusCallback;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev128364.app130670.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev128364.app130670.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev128364.app130670.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev128364.app130670.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev128364.app130670.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcast.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev128364.app130670.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev128364.app130670.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev128364.app130670.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, filter);
                // Replaces the initial null, so comparisons with incoming file names start from an
                // empty name.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev128364.app130670.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev128364.app130670.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev128364.app130670.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev128364.app130670.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev128364.app130670.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev128364.app130670.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev128364.app130670.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing beyond keeping the service
     * started. The other actions map to saveFile, loadCacheFile, startDownload and
     * deleteCachedFile. An intent with no action is not handled here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();
        if (action.equals("com.mivorio.dev128364.app130670.AudioCache.action.START")) {

        } else if (action.equals("com.mivorio.dev128364.app130670.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra(
                    "com.mivorio.dev128364.app130670.extra.FILENAME");
            // A missing or empty FILENAME falls back to the active file; the current map is what
            // gets saved.
            if ((filename == null || filename.length() == 0)
                    && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            boolean onlyIfChanged
                    = intent.getBooleanExtra(
                    "com.mivorio.dev128364.app130670.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the save runs even when nothing changed.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveFile(filename);
            }
        } else if (action.equals("com.mivorio.dev128364.app130670.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra(
                    "com.mivorio.dev128364.app130670.extra.FILENAME");
            // Same fallback as for saving; loadCacheFile ignores a name still empty after it.
            if ((filename == null || filename.length() == 0)
                    && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            loadCacheFile(filename);
        } else if (action.equals("com.mivorio.dev128364.app130670.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev128364.app130670.AudioCache.action.DOWNLOAD")) {
            // The intent extras are passed through unchanged; a null uri makes startDownload
            // return false.
            String fromUri = intent.getStringExtra(
                    "com.mivorio.dev128364.app130670.extra.FROM_URI");

            boolean overwrite = intent.getBooleanExtra(
                    "com.mivorio.dev128364.app130670.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra(
                    "com.mivorio.dev128364.app130670.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(
                    "com.mivorio.dev128364.app130670.extra.AUTOPLAY_INTENT");

            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.mivorio.dev128364.app130670.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra(
                "com.mivorio.dev128364.app130670.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        // START_NOT_STICKY: if the system kills the process, the service is not restarted unless
        // more start requests are pending.
        return Service.START_NOT_STICKY;
    }

    /**
     * Unregisters every receiver first, so no broadcast reaches the map while it is torn down,
     * then saves any unsaved changes. savingFile was cleared above, so this save is not blocked by
     * an earlier one of the same file, though its result is no longer received.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // The map may stay in the static registry after this instance is gone, so its callbacks
        // are cut from this service.
        if (currentMap != null) {
            currentMap.statusCallback = null;
            currentMap.evictionListener = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    /**
     * Each receiver field is non-null only while that receiver is registered; onCreate and
     * onDestroy use this to register and unregister each receiver once.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Uris of downloads started, or reported downloading, and not yet ended. It is created on the
     * first add and set back to null whenever it empties.
     */
    private Set<String> pendingDownloads;

    /**
     * The argument is a track uri. Adding a uri already present changes nothing.
     */
    private void addPendingDownload(String filename) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(filename);
    }

    /**
     * False for a null uri or while no download is pending.
     */
    final boolean isPendingDownload(String filename) {
        return pendingDownloads != null && filename != null
            && pendingDownloads.contains(filename);
    }

    /**
     * Called by the map when it deletes a file; success becomes a DELETED broadcast and failure an
     * ERROR broadcast with a message naming the path.
     */
    private AudioCacheMap.EvictionListener mapListener = new AudioCacheMap.EvictionListener() {
        @Override
        public final void onFileDeleted(final String fromUri, final String toPath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Every status change in the map marks it as changed, so the next saveIfChanged writes it. It
     * broadcasts STATUS_CHANGE with the enum name and the key in the FILE extra, then passes the
     * change on to statusListener when one is set.
     */
    private StatusListener statusCallback = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState status) {
            changedTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev128364.app130670.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev128364.app130670.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev128364.app130670.extra.FILE", key);
            localBroadcast.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    @Override
    public final int getProgress(String key) {
        // -1 when no map is active, for example after onDestroy.
        return currentMap != null ? currentMap.getProgress(key) : -1;
    }

    /**
     * Unlike setPlaybackPosition, this does not stamp changedTime itself.
     */
    public final void setProgress(String key, int percent) {
        if (currentMap != null) {
            currentMap.setProgress(key, percent);
        }
    }

    /**
     * The saved play position of a track, a second value next to the download percent, kept in
     * the map and saved with it.
     */
    public final void setPlaybackPosition(String key, int position) {
        if (currentMap != null) {
            currentMap.setPlaybackPosition(key, position);
            changedTime = System.currentTimeMillis();
        }
    }

    public final int getPlaybackPosition(String key) {
        // 0 when no map is active.
        return currentMap != null ? currentMap.getPlaybackPosition(key) : 0;
    }

    /**
     * Sets percent and state in one call on the map; does nothing when no map is active.
     */
    public final void setProgressState(String key, int percent, CacheItem.CacheState state) {
        if (currentMap != null) {
            currentMap.setProgressAndStatus(key, percent, state);
        }
    }

    public final void setStatus(String key, CacheItem.CacheState state) {
        if (currentMap != null) {
            currentMap.setStatus(key, state);
        }
    }

    /**
     * Declared after mapListener and statusCallback, so both are already set when this initializer
     * runs; only mapListener is passed in.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(defaultCapacity(), mapListener);

    /**
     * Used for cancelled saves and loads, with the cache file name in FILENAME; cancelled
     * downloads use the same action with FROM_URI instead.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev128364.app130670.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev128364.app130670.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev128364.app130670.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev128364.app130670.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev128364.app130670.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * The same value goes into FILE and FROM_URI, so listeners reading either extra find the
     * track.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev128364.app130670.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev128364.app130670.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev128364.app130670.extra.FILE", filename);
        intent.putExtra("com.mivorio.dev128364.app130670.extra.FROM_URI", filename);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * A generic error with an empty FILE extra and no message, used when there is no detail to
     * pass on.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev128364.app130670.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev128364.app130670.extra.FILE", "");
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Tells listeners where a downloaded track is stored, keyed by its uri.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev128364.app130670.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev128364.app130670.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev128364.app130670.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Sent after a load or merge has made the named file's map current.
     */
    final void broadcastLoaded(String key) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev128364.app130670.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev128364.app130670.extra.FILENAME", key);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Starts the loader for a non-empty name unless that name is already loading. Its result comes
     * back through AudioCacheLoaderReceiver. A matching pendingFile is cleared because its load is
     * now under way.
     */
    final void loadCacheFile(String filename) {
        if (filename != null && filename.length() > 0
            && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev128364.app130670.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);
            if (filename.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * The name must not be null. Files flagged as not found in preferences, and the current file,
     * are skipped. Otherwise the loader reads the file with MERGE_AND_DELETE, and
     * AudioCacheLoaderReceiver folds it into the current map and deletes it.
     */
    public final void mergeFile(String filename) {
        if (filename.length() > 0) {
            boolean fileNotFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(
                        AUDIOCACHE_PREFS, 0);
                if (prefs != null) {
                    fileNotFound = prefs.getBoolean(
                            KEY_AUDIOCACHE_FILE_NOT_FOUND + filename, false);
                }
            }
            if (!fileNotFound && !filename.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev128364.app130670.extra.FILENAME", filename);
                intent.putExtra("com.mivorio.dev128364.app130670.extra.MERGE_AND_DELETE",
                        true);
                startService(intent);
            }
        }
    }

    /**
     * Switching to the active file does nothing. With no active file, the in-memory map is merged
     * into the new one. Otherwise the old map is registered and saved under its own name, and the
     * new file starts clean. Example: from "a" to "b", map "a" is saved to "a", then "b" is taken
     * from the registry or loaded.
     */
    public final void setActiveFile(String filename) {
        if (filename.length() > 0) {

            if (currentMap != null) {
                if (filename.equals(currentFile)) {
                    return;
                }
                // No file yet: the in-memory map is merged into the one being activated.
                if (currentFile == null || currentFile.length() <= 0) {
                    switchCurrent(filename, true);
                    return;
                }
                AudioCacheService.putCacheMap(currentFile, currentMap);
                saveFile(currentFile);
            }
            switchCurrent(filename, false);
        }
    }

    public final boolean download(String fromUri, boolean autoplay) {
        // A plain request: an existing copy is reused and no PendingIntent is sent on completion.
        return startDownload(fromUri, false, autoplay, null);
    }

    /**
     * Returns true when the download is already pending, when a copy already exists on disk, or
     * when the downloader was started. It returns false with no map, a null or empty uri, or no
     * storage. The overwrite argument only skips the existing-copy check; the downloader always
     * gets OVERWRITE false.
     */
    public final boolean startDownload(String fromUri, boolean overwrite,
                                 boolean autoplay, PendingIntent autoplayIntent) {

        if (isPendingDownload(fromUri)) {
            return true;
        }

        if (currentMap != null && fromUri != null && fromUri.length() > 0) {
            // A map entry alone is not enough: the file must still exist, or the track is
            // downloaded again.
            if (!overwrite && currentMap.hasCachedCopy(fromUri)) {

                String existing = currentMap.getFilePath(fromUri);
                if (new File(existing).exists()) {
                    currentMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, existing);
                    return true;
                }
            }

            // Without storage nothing is queued and the method falls through to false.
            if (NetworkPolicy.isStorageAvailable()) {
                currentMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                new File(currentMap.getDirectory()).mkdirs();

                // The local name is stored in the map before the intent is built, so getFilePath
                // gives the target path the downloader writes to.
                String existing = currentMap.createLocalFilename(fromUri);
                currentMap.setLocalFilename(fromUri, existing);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev128364.app130670.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev128364.app130670.extra.TO_PATH", currentMap.getFilePath(fromUri));
                intent.putExtra("com.mivorio.dev128364.app130670.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev128364.app130670.extra.AUTOPLAY", autoplay);
                // The active file name lets FileDownloaderReceiver decide isCurrent, and hand the
                // result to the updater if the active file has changed by the time the download
                // ends.
                intent.putExtra("com.mivorio.dev128364.app130670.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.mivorio.dev128364.app130670.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.mivorio.dev128364.app130670.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.mivorio.dev128364.app130670.extra.OVERWRITE", false);

                ArrayList<String> types = new ArrayList<>();
                types.add("text/html");
                // A reply of type text/html is listed as unacceptable, so the downloader can
                // reject a web page served in place of audio.
                intent.putStringArrayListExtra("com.mivorio.dev128364.app130670.extra.UNACCEPTABLE_MIME_TYPES", types);

                // Every call that starts the downloader raises activeDownloads by one here. Only
                // the terminal broadcasts handled by the receivers lower it again.
                showForegroundNotification(getNotificationBuilder()
                        .setContentText("").build());
                startService(intent);
                // Recorded as pending so a second request for the same uri returns early instead
                // of starting again.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    public final void setOffline(String key, boolean offline) {
        if (currentMap != null) {
            // The offline flag is stored as the map's downloaded flag for the key.
            currentMap.setDownloaded(key, offline);
        }
    }

    public final void cancelDownload(String fromUri) {
        if (currentMap != null && fromUri != null && fromUri.length() > 0) {

            // Only queued or running downloads are sent a cancel; pending bookkeeping and the
            // counter are settled later by the downloader broadcasts.
            CacheItem.CacheState state = currentMap.getStatus(fromUri);
            if (state == CacheItem.CacheState.QUEUED
                || state == CacheItem.CacheState.DOWNLOADING) {

                Intent i = new Intent("com.mivorio.dev128364.app130670.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
                i.putExtra("com.mivorio.dev128364.app130670.extra.FROM_URI", fromUri);
                i.putExtra("com.mivorio.dev128364.app130670.extra.TIMESTAMP", System.currentTimeMillis());
                i.putExtra("com.mivorio.dev128364.app130670.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(i);
            }
        }
    }

    @Override
    public final CacheItem.CacheState getStatus(String key) {
        // NONE when no map is active.
        return currentMap != null ? currentMap.getStatus(key) : CacheItem.CacheState.NONE;
    }

    public final CacheItem getCacheItem(String key) {
        // An empty item rather than null when no map is active.
        return currentMap != null ? currentMap.getCacheItem(key) : CacheItem.empty();
    }

    public final String getCacheDirectory() {
        // Empty when no map is active, which makes getCacheFilePath resolve against the working
        // directory.
        return currentMap != null ? currentMap.getDirectory() : "";
    }

    public final boolean isCached(String key) {
        return currentMap != null ? currentMap.isCached(key) : false;
    }

    public final boolean hasCachedCopy(String key) {
        return currentMap != null ? currentMap.hasCachedCopy(key) : false;
    }

    /** The path of a local file name inside the cache directory (getFilePath takes a uri). */
    public final String getCacheFilePath(String localFileName) {
        return new File(getCacheDirectory(), localFileName).getPath();
    }

    public final String getFilePath(String key) {
        return currentMap != null ? currentMap.getFilePath(key) : "";
    }

    public final String getLocalFilename(String key) {
        return currentMap != null ? currentMap.getLocalFilename(key) : "";
    }

    /**
     * Returns true once a cached copy with a non-empty path is found, before any delete finishes;
     * false without a map, uri, storage or cached copy. A file still on disk is deleted in the
     * background, and the entry is reset to READY and DELETED is broadcast only on success. A file
     * already gone is reset at once with no broadcast.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (currentMap != null && fromUri != null && fromUri.length() > 0
            && NetworkPolicy.isStorageAvailable()
            && currentMap.hasCachedCopy(fromUri)) {
            final String path = currentMap.getFilePath(fromUri);
            if (path != null && path.length() > 0) {

                File f = new File(path);
                // Captured so the delete result updates the map that held the file, even if
                // another map has become current by then.
                final AudioCacheMap map = currentMap;

                if (f.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                        @Override
                        public final void onComplete(boolean successful) {
                            if (successful) {
                                map.setDownloaded(fromUri, false);
                                map.setStatus(fromUri, CacheItem.CacheState.READY);
                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastErrorMessage(fromUri, getString(
                                    R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    currentMap.setDownloaded(fromUri, false);
                    currentMap.setStatus(fromUri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Optional second receiver of status changes, called after the STATUS_CHANGE broadcast.
     */
    private StatusListener statusListener;
}
