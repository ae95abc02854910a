/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. The intent's action picks the branch in
 * onHandleIntent. LOAD reads a file through a Playlist.PlaylistLoader and rejects it when it is
 * older than the allowed age. EXPAND builds a new playlist from four string-array resources plus
 * the current playlist's metadata, and SAVE writes the current playlist to a file. Every status
 * change goes through setStatus, which also stores it in private SharedPreferences so the static
 * getStatus helpers can read it elsewhere, while the static currentPlaylist is replaced by LOAD
 * and EXPAND and read by EXPAND and SAVE.
 */
package com.mivorio.dev128364.app130670;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio994_PlaylistManager extends IntentService {

    public Radio994_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Radio994_PlaylistManager");
    }

    private LocalBroadcastManager localBroadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();

        /* Get an instance of the LocalBroadcastManager for use for sending Broadcasts */
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
     * it is never reset, so it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Starts as UNKNOWN for each instance and is mirrored to preferences by setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    @Override
    public void onDestroy() {
        // While a save is running the loader is writing the file, so it is left alone; only a
        // pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // This runs on the main thread before the intent is queued, so a CANCEL reaches the loader
        // and expander while the worker thread is still busy with an earlier request.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }

        // Every intent, CANCEL included, is still queued; the queued CANCEL does nothing in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Also the base of the broadcast action names, so receivers can build their filters from
     * getActionPrefix.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev128364.app130670.Radio994.PlaylistManager.";

    private static final String PREFERENCES_NAME = "com.mivorio.dev128364.app130670.Radio994.PlaylistManager";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, so a saved copy is accepted
     * whatever its timestamp.
     */
    static Intent createLoadIntent(Context c, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, c, Radio994_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return i;
    }

    private static final String EXTRA_PREFIX = "com.mivorio.dev128364.app130670.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default to allow the cached playlist to be used for up to 1 day (count * hours * 60 * 60 * 1000)...
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1 * 24 * 60 * 60 * 1000L);

                // A null or empty name fails at once with ERROR_LOADING, without creating a
                // loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                } else {
                    Playlist result = loadPlaylist(filename, maxAgeMillisecs);

                    // Checked after the load returns, so a CANCEL that arrived during loading
                    // wins; an expander cancelled earlier in this instance also counts.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else {
                        // A null result carries whatever status loadPlaylist left set, such as
                        // STALE or NOT_FOUND.
                        if (result == null) {
                            sendNotLoadedBroadcast(result, filename);
                        } else {
                            sendLoadedBroadcast(result, filename);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist source = currentPlaylist;
                // Expanding needs a current playlist to copy metadata from.
                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }

                Playlist result = null;
                // Kept so the final broadcasts can name the playlist.
                String playlistId = source.id;

                // Each id defaults to 0, which names no resource, so callers must supply all four
                // array ids.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, but savePlaylist rejects it and reports
                // ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, source.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Kept in the field so onStartCommand and onDestroy can cancel it while
                        // expand runs.
                        playlistExpander = new Playlist.PlaylistExpander(source.id, source.title);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Only metadata is copied from the source; the tracks come from the
                            // four arrays.
                            playlistExpander.annotation = source.annotation;
                            playlistExpander.creator = source.creator;
                            playlistExpander.info = source.info;
                            playlistExpander.image = source.image;

                            result = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Cancellation outranks a built result.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                } else if (result != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the pre-expansion playlist; the broadcast that follows
                    // replaces currentPlaylist with the expanded one.
                    AudioService.onPlaylistExpanded(source);
                    sendExpandedBroadcast(result, filename);
                    // The save runs after the EXPANDED broadcast, so receivers see EXPANDED first,
                    // then SAVED or ERROR.
                    if (saveAfterExpanding) {
                        savePlaylist(result, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                Playlist source = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // savePlaylist itself handles a null current playlist or filename.
                savePlaylist(source, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel is handled in onStartCommand(); nothing to do here.
            }
        }

    }

    /**
     * The status name lets receivers tell which step failed; filename and id are added only when
     * known.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendNotLoadedBroadcast(Playlist result, String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendSavedBroadcast(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendExpandedBroadcast(Playlist result, String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending so a receiver that reads getCurrentPlaylist gets the new playlist.
        currentPlaylist = result;
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendLoadedBroadcast(Playlist result, String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending, as in sendExpandedBroadcast.
        currentPlaylist = result;
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;

        // Stored in the field so a CANCEL can reach it during load.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so the time spent loading does not add to the
                // age.
                long nowMillisecs = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                // A cancelled or failed load returns null without changing the status.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long ageMillisecs = nowMillisecs - playlistLoader.timestamp;

                    // With the 86,400,000 ms default, a file stamped 90,000,000 ms ago is STALE
                    // and returns null; a timestamp ahead of the clock gives a negative age and is
                    // STALE too.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears only about fresh playlists.
                        AudioService.onPlaylistLoaded(result);
                    }
                }

                return result;
            } catch (FileNotFoundException e) {
                // Must stay ahead of the IOException catch, since FileNotFoundException is its
                // subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * The field and the stored copy are updated together, so getStatus matches status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PLAYLIST_STATUS, status);
    }

    private void saveStatus(final String name, final PlaylistStatus value) {

        // Save playlist status
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {

            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString(name, value.name());
                // commit writes synchronously on the worker thread, so getStatus sees the value as
                // soon as setStatus returns.
                prefsEditor.commit();
            }
        }
    }

    private void savePlaylist(Playlist source, final String filename) {
        // A null source, a null or empty filename and a failed write all end in ERROR_SAVING
        // below.
        if (source != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces any earlier loader; onDestroy leaves this one running because status is
            // SAVING.
            playlistLoader = new Playlist.PlaylistLoader(source);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
                // Returns so the error reporting below runs only on failure.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * Volatile because onStartCommand and onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static, so it is shared across service instances and with other classes through the
     * accessors below.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio994_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Gives UNKNOWN when nothing is stored yet; valueOf throws IllegalArgumentException if the
     * stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(PLAYLIST_STATUS))
                result = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * These helpers read the stored status, so they answer from the last setStatus call even when
     * no service instance is running.
     */
    static boolean isExpanding(ContextWrapper c) {
        return (getStatus(c) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    private static final String PLAYLIST_STATUS = "STATUS";

}
