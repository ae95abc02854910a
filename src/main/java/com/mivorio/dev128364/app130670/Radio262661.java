/*
 * Shows a list of radio tracks, either built from resource arrays or loaded and expanded through
 * Radio262661_PlaylistManager, and lets the user play, pause, stop, share or cache a track, or set
 * it as a ringtone. The playlist field is kept in step with the bound AudioService: the screen
 * hands its list to the service, or adopts the service's list when both are the same playlist.
 * Service broadcasts about state, position and now-playing text update the controls only while the
 * service plays this playlist. Playlist manager results arrive as local broadcasts and swap in the
 * new list while keeping the current shuffle and repeat settings. onStart binds the service and
 * registers the receivers, and onStop saves the playlist, unbinds and unregisters them, so
 * broadcast-driven UI updates happen only between those calls.
 */
package com.mivorio.dev128364.app130670;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the player buttons, as the row click and context menu callback
 * for AudioListAdapter, and as the ad callback host, so a single activity instance receives all of
 * these events.
 */
public class Radio262661
        extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener, AdHost.AdLoadListener, AdHost.AdViewListener {
    /**
     * Reacts to the playlist manager's broadcasts. LOADED and EXPANDED swap in the manager's
     * current playlist, NOT_LOADED falls back to expanding from resources, and ERROR stops the
     * refresh spinner only for an expansion failure.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev128364.app130670.Radio262661.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, because afterwards the
                // comparison would be made against the new list. It is true when the service has
                // no playlist at all or is on the same playlist as the old one, and in either case
                // the service is moved onto the new list.
                boolean playing = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Read before the swap so the incoming list inherits the screen's settings.
                // getPlaylistMode falls back to the current playlist's shuffle mode when no
                // preference is stored, so reading it after the swap could pick up the loaded
                // list's own value.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The manager hands over its result through a static holder. When it is null,
                // nothing is adopted and the existing list and UI stay as they are.
                Playlist newList = Radio262661_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Called after the playlist field already points at newList. It carries the
                    // service's current index and playback state over to newList before the
                    // adapter redraws it, so the highlighted row matches what is playing.
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Only the LOADED path saves here; the expand request in expandPlaylist
                    // already asks the manager to save after expanding.
                    savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isProgressBarEnabled();
                    isTimeDisplayEnabled();
                    updatePlayerUi();
                    // If the service is paused on this playlist, blinking of the time view starts
                    // again, because the blinker is started only on a Paused broadcast or on
                    // connection.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                    isCachingEnabled();
                }
            } else if ("com.mivorio.dev128364.app130670.Radio262661.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be used, so the list is rebuilt from the resource
                // arrays instead; the spinner started by expandPlaylist is stopped when EXPANDED
                // or ERROR_EXPANDING arrives.
                expandPlaylist();
            } else if ("com.mivorio.dev128364.app130670.Radio262661.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same test as in the LOADED branch, taken before the swap for the same reason.
                boolean isAudioCurrent = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newList = Radio262661_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (isAudioCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCachingEnabled();
                }
                // Runs whether or not a new list was delivered, so the refresh indicator never
                // keeps spinning after an expansion has finished.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev128364.app130670.Radio262661.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do once the playlist is saved
            } else if ("com.mivorio.dev128364.app130670.Radio262661.PlaylistManager.broadcast.ERROR".equals(action)) {
                String err = intent.getStringExtra("com.mivorio.dev128364.app130670.PlaylistManager.extra.STATUS");

                if (err != null) {
                    // The status extra must be the exact name of a PlaylistStatus constant; any
                    // other text makes Enum.valueOf throw IllegalArgumentException.
                    PlaylistStatus status = PlaylistStatus.valueOf(err);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev128364.app130670.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev128364.app130670.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Mirrors the audio service's broadcasts into the controls. The early return means that while
     * the service plays a different playlist, or is not yet bound, no broadcast touches this
     * screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev128364.app130670.broadcast.STATE_CHANGED".equals(action)) {
                // The PLAYER_TYPE extra is read but not used. The STATE extra must name a
                // PlaybackState constant: a missing extra makes Enum.valueOf throw
                // NullPointerException and an unknown name throws IllegalArgumentException.
                String str = intent.getStringExtra("com.mivorio.dev128364.app130670.extra.STATE");
                intent.getIntExtra("com.mivorio.dev128364.app130670.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(str);

                switch (state) {
                    // Preparing shows the title the service is about to play and shows the pause
                    // button in place of play. It also stops the blinking and forces the time view
                    // visible, because the blinker may have left it hidden, then resets the
                    // position to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null
                                && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // The seek bar reference is dropped in onStop, so it is looked up again here.
                    // The title is cleared unless it already shows the no_track text, so that
                    // message survives a stop while any other track name is removed.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null
                                && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing refreshes the position and title through updatePlayerUi, which also
                    // schedules progressUpdater, and leaves the time view steadily visible.
                    case Playing:
                        isProgressBarEnabled();
                        isTimeDisplayEnabled();
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null
                                && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows the play button and starts the blinker, which toggles the time
                    // view's visibility on each tick until a later state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every handled state change redraws the rows so the adapter can mark the current
                // item. recyclerView is assigned in onCreate, which runs before any receiver is
                // registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev128364.app130670.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar and the time text are driven by the same millisecond value; without
                // a seek bar only the text is updated.
                if (seekBar != null) {
                    // The position extra is in milliseconds, the same unit as the seek bar
                    // progress.
                    int positionMillis = intent.getIntExtra("com.mivorio.dev128364.app130670.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(positionMillis);
                    setCurrentTime(TimeFormat.format(positionMillis));
                } else {
                    isTimeDisplayEnabled();
                    int positionMillis = intent.getIntExtra("com.mivorio.dev128364.app130670.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormat.format(positionMillis));
                }
            } else if ("com.mivorio.dev128364.app130670.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingEnabled();
                String text = intent.getStringExtra("com.mivorio.dev128364.app130670.extra.NOW_PLAYING_TEXT");

                // An empty or missing text shows the no_track string. A real text is replaced by
                // an empty title while the service is stopped and the title is not already
                // no_track, so a late metadata update does not bring back a stopped track's name.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev128364.app130670.broadcast.TRACK_CHANGED".equals(action)) {
                // track changes are reported through the state broadcasts
            } else if ("com.mivorio.dev128364.app130670.broadcast.ERROR".equals(action)) {
                // The service's error message is shown in the title line; a missing message leaves
                // the title unchanged.
                String err = intent.getStringExtra("com.mivorio.dev128364.app130670.extra.ERROR_MESSAGE");
                if (err != null) {
                    setTrackTitle(err);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
        }
    }

    /**
     * Reconciles the cache service's record for each playlist entry with the files on storage and
     * with what the audio service is playing. It returns true when any record was written, and
     * onPostExecute then redraws the list. The activity field must be set before execute, since
     * doInBackground dereferences it first.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio262661 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean modified = false;

            if (activity.playlist != null && activity.audioCacheService != null) {

                // Both policies are sampled once per run, so every item in one pass is judged
                // under the same conditions.
                boolean allowCache = NetworkPolicy.isStorageAvailable();
                boolean allowDownload = NetworkPolicy.isDownloadAllowed();

                if (activity.audioService != null) {
                    // When the service plays another playlist, the current item is replaced by
                    // AudioItem.empty(), and isAudioItem is then compared against that
                    // placeholder.
                    boolean isAudioCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem = isAudioCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount; i++) {
                        // Cancellation is checked once per item, so onStop's cancel(true) ends the
                        // loop at the next item boundary.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem listItem = activity.playlist.get(i);
                        if (listItem != null) {
                            String uri = listItem.uri;
                            boolean isAudioItem = listItem.isSameAs(playingItem);

                            if (activity.audioCacheService.isCached(uri)) {

                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                // A record marked downloaded loses its offline flag once its file
                                // is gone or storage is unusable. A record in state DOWNLOADED
                                // without the flag is either promoted to offline, when the file
                                // exists, or reset to NONE. Both cases count as a change.
                                if (cacheItem.downloaded) {
                                    if (!(allowCache && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setOffline(uri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setOffline(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued entries are started only when downloads are allowed and
                                // the item is downloadable and not a live stream; starting a
                                // download does not set modified.
                                if (allowDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (listItem.isDownloadable() && !listItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(listItem.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isAudioCurrent || !isAudioItem)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }

                            // The current item's record takes its state from the service:
                            // STREAMING or PLAYING while playing, depending on isStreaming, or
                            // PAUSED. Any other service state skips to the next item with the
                            // record unchanged.
                            if (isAudioCurrent && isAudioItem) {

                                CacheItem.CacheState audioState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        audioState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        audioState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    audioState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }

                                activity.audioCacheService.setStatus(uri, audioState);
                                modified = true;
                            }
                        }
                    }
                } else {

                    // Without an audio service only file reconciliation is done. The continue
                    // statements skip items whose record is already consistent, so modified is set
                    // only when a record was actually written.
                    for (int i = 0, itemCount = activity.playlist.size(); i < itemCount; i++) {

                        if (isCancelled()) {
                            break;
                        }

                        AudioItem listItem = activity.playlist.get(i);
                        if (listItem != null) {
                            String uri = listItem.uri;
                            if (activity.audioCacheService.isCached(uri)) {

                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                if (cacheItem.downloaded) {
                                    if (allowCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setOffline(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (allowCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setOffline(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }

            // Autoboxed to Boolean, which onPostExecute casts back.
            return modified;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;

            // A cancelled task never touches the UI, and an unchanged pass skips the redraw.
            if (!isCancelled() && modified
                    && activity.recyclerView != null) {

                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private static boolean staticFlag = true;

    /**
     * Builds share text in the form title (artist, album, year), leaving out empty parts and their
     * commas, and appends the uri for remote items. For example, title "Song", artist "A" and year
     * "1999" with no album give "Song (A, 1999)". An item without a title falls back to its uri,
     * and a null item gives an empty string. A non-empty result is wrapped in the listening_to
     * string.
     */
    private String describeItem(AudioItem item) {
        String s = "";

        boolean artistValid;
        boolean yearValid;
        boolean albumValid;

        if (item != null
                && item.title != null
                && item.title.length() > 0) {

            artistValid = !(item.artist == null || item.artist.length() == 0);
            albumValid = !(item.album == null || item.album.length() == 0);
            yearValid = !(item.year == null || item.year.length() == 0);

            s = item.title;
            if (artistValid || albumValid || yearValid) {
                s += " (";
                if (artistValid) {
                    s += item.artist;
                    if (albumValid) {
                        s += ", " + item.album;
                    }
                    if (yearValid) {
                        s += ", " + item.year;
                    }
                } else {
                    // Without an artist, album and year are still joined by a comma, for example
                    // "Song (Best Of, 1999)"; with only a year the result is "Song (1999)".
                    if (albumValid) {
                        s += item.album;
                        if (yearValid) {
                            s += ", " + item.year;
                        }
                    } else {
                        if (yearValid) {
                            s += item.year;
                        }
                    }
                }
                s += ")";
            }
            if (item.isRemote()) {
                if (s.length() > 0)
                    s += " ";
                s += item.uri;
            }
        } else {
            if (item != null
                    && item.uri != null
                    && item.uri.length() > 0) {

                s = item.uri;
            }
        }
        if (s.length() == 0) {
            return s;
        }
        return getString(R.string.listening_to, s);
    }

    /**
     * Starts the manager service to load the saved JSON playlist, passing the age limit as a
     * millisecond extra. onCreate passes 0 when a track info dialog was open at startup and a day
     * otherwise, and onRestart always passes a day. The outcome is picked up by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeTimeMillis) {
        Intent intent = new Intent("com.mivorio.dev128364.app130670.Radio262661.PlaylistManager.action.LOAD", null, this
                , Radio262661_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev128364.app130670.PlaylistManager.extra.FILENAME", "Radio262661_playlist.json");
        intent.putExtra("com.mivorio.dev128364.app130670.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeTimeMillis);
        startService(intent);
    }

    /**
     * Can be called from a task callback, so it clears the pending task state at once and then
     * posts the dialog swap to the UI handler. With no metadata, or the empty metadata instance,
     * only the item title is shown. Otherwise the song title is added after a blank line and a
     * block of stream statistics fills the shoutcast section.
     */
    private void showTrackInfo(AudioItem item, CacheMetadata shoutcastMetadata) {
        gettingTrackTask = null;
        gettingTrackItem = null;

        if (uiHandler == null) {
            return;
        }

        final AudioItem fitem = item;
        final CacheMetadata fmetadata = shoutcastMetadata;

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);

                String longTitle;
                String shoutcastMessage = "";

                if (fmetadata == null || fmetadata == CacheMetadata.empty()) {
                    longTitle = fitem.title;
                } else {
                    String newline = System.getProperty("line.separator");

                    if (fmetadata.getSongTitle().length() > 0) {
                        longTitle = fitem.title + newline + newline + fmetadata.getSongTitle();
                    } else {
                        longTitle = fitem.title;
                    }

                    // A non-zero streamStatus selects the online text; the listener counts and
                    // bitrate are formatted into their own string resources, one per line.
                    shoutcastMessage = getString(fmetadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + newline
                            + getString(R.string.metadata_current_listeners, fmetadata.currentListeners, fmetadata.uniqueListeners)
                            + newline
                            + getString(R.string.metadata_peak_listeners, fmetadata.peakListeners)
                            + newline
                            + getString(R.string.metadata_max_listeners, fmetadata.maxListeners)
                            + newline
                            + getString(R.string.metadata_bitrate, fmetadata.bitrate);
                }
                // Artist, album and year are blanked so that onPrepareDialog hides those sections
                // for a stream.
                trackInfoTitle = longTitle;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoShoutcast = shoutcastMessage;
                trackInfoDescription = fitem.description;

                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(DIALOG_SHOW_TRACK_INFO);

                isNewHtml(fitem.uri);
            }
        });
    }

    /**
     * Returns true for any non-null value that differs from the last failure value recorded by the
     * CacheStatusTask callback, so a stream whose lookup last failed is not queried again.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    private static String getEventName() {
        // Lowercases the literal, giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Maps ringtone types 1, 2 and 4 to their display labels. Any other type throws
     * IllegalArgumentException, so callers must pass one of these three values.
     */
    private String getRingtoneTypeName(int type) {
        int resourceId;

        switch (type) {
            case 1:
                resourceId = R.string.ringtone;
                break;
            case 2:
                resourceId = R.string.notification_sound;
                break;
            case 4:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resourceId);
    }

    /**
     * Marks the index as current, then reads the item back through the adapter. When the adapter
     * has no item at that position nothing is sent to the service, although the index has already
     * been stored.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item == null) {
            return;
        }

        if (audioService != null) {

            // The service is moved onto this playlist before the play intent starts, so the
            // TRACK_INDEX extra is read against this list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setCachingEnabled(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev128364.app130670.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached title view makes the next updatePlayerUi call look it up again
            // and rewrite it with the service's now-playing text.
            trackTitleView = null;

            // When not yet bound, the same play intent is used to bind, and onServiceConnected
            // then refreshes the UI. When bound, the UI is refreshed immediately.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Does nothing unless the service is playing this playlist. The title is rewritten only when
     * the view reference was dropped, as playTrack does, and a position of -1 is shown as 0:00.
     */
    private void updatePlayerUi() {
        if (audioService == null || !isPlayingPlaylist()) {
            return;
        }

        if (audioService.isActive()) {

            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int positionMillis = audioService.getPosition();
            setCurrentTime(positionMillis != -1 ? TimeFormat.format(positionMillis) : "0:00");

            if (audioService.isPlaying()
                    && currentTimeView != null) {
                // Existing callbacks are removed before posting, so repeated calls keep a single
                // one-second progress loop instead of stacking several.
                currentTimeView.removeCallbacks(progressUpdater);
                currentTimeView.postDelayed(progressUpdater, 1000);
            }
        } else {
            setCurrentTime("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void setCurrentTime(String position) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(position);
        }
    }

    /**
     * Play and pause always show opposite visibility. enable is forced false when the service
     * plays another playlist, so this screen then offers play.
     */
    private void updatePlayPauseButtons(boolean enable) {
        enable = enable && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (enable) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (enable) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Seeds the manager with an empty list built by the expander under the fixed key, carrying the
     * current shuffle mode and repeat OFF. It then asks the manager to expand it from the resource
     * arrays and save it afterwards. The spinner is started at the end, and the EXPANDED or ERROR
     * broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev128364.app130670.Radio262661.PlaylistManager.action.EXPAND", null
                , getApplicationContext()
                , Radio262661_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

        playlistExpander.key = "Radio262661/radio_playlist_11";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();
        Radio262661_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev128364.app130670.PlaylistManager.extra.FILES_RES_ID", R.array.Radio262661_track_files);
        intent.putExtra("com.mivorio.dev128364.app130670.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio262661_track_titles);
        intent.putExtra("com.mivorio.dev128364.app130670.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio262661_track_descriptions);
        intent.putExtra("com.mivorio.dev128364.app130670.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio262661_track_types);

        intent.putExtra("com.mivorio.dev128364.app130670.PlaylistManager.extra.FILENAME", "Radio262661_playlist.json");
        intent.putExtra("com.mivorio.dev128364.app130670.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    /**
     * The static handoff is set before startService, so the manager finds this screen's current
     * list when it handles SAVE.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev128364.app130670.Radio262661.PlaylistManager.action.SAVE", null, this
                , Radio262661_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev128364.app130670.PlaylistManager.extra.FILENAME", "Radio262661_playlist.json");
        Radio262661_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call and otherwise only swaps its playlist, then scrolls
     * back to the saved row. With a bound service, a pending autoPlayIndex is consumed once and
     * then reset to -1, while autoPlayFirst plays row 0. Either request plays only when the
     * service is stopped, or when it is paused on a different playlist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this
                    , this, this, playlist
                    , R.layout.audio_list_row_radio262661));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean isAudioCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused()
                        && !isAudioCurrent) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (autoPlayFirst) {
                boolean isAudioCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused()
                        && !isAudioCurrent) {
                    playTrack(0);
                }
            } else {
                // Without any autoplay request the method returns here; autoPlayFirst is cleared
                // only after a pass that handled a request.
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Expands the refresh action view when the menu item already exists. Otherwise the request is
     * remembered in startProgressWhenReady, and onCreateOptionsMenu starts the spinner once the
     * item is created.
     */
    private void startRefreshSpinner() {
        boolean startProgressWithAction = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWithAction = false;
        }
        startProgressWhenReady = startProgressWithAction;
    }

    /**
     * Also clears the remembered request, so a menu created later does not start a spinner that is
     * no longer needed.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private int lastRotation = -1;

    /**
     * Scrolls to the row stored under listIndex, or to row 0 when nothing has been saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible, together with the
     * playlist's playback state name and current index. commit writes synchronously, so the values
     * are on disk before onPause returns.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == RecyclerView.NO_POSITION) {
            position = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {

                editor.putInt("listIndex", position);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());

                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Preference file that holds the PLAYLIST_MODE and REPEAT_MODE names written by
     * setPlaylistMode and setRepeatMode.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev128364.app130670.AudioActivity"
                , Context.MODE_PRIVATE);
    }

    /**
     * Resolves the shuffle mode in order of precedence: the stored preference, then the current
     * playlist, then the service, and finally SEQUENTIAL. A stored name that matches no constant
     * makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        String modeString = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (modeString != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * True only when both sides exist and the service's playlist is the same playlist as this
     * screen's; most UI updates are gated on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Fixed feature switches of this radio screen.
    private static boolean isProgressBarEnabled() {
        return false;
    }

    private static boolean isTimeDisplayEnabled() {
        return true;
    }

    private static boolean isNowPlayingEnabled() {
        return true;
    }

    private static boolean isCachingEnabled() {
        return false;
    }

    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * A null or empty file name gives false without touching storage; otherwise the cache service
     * resolves the name to a path that is checked on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Carries the service's current track position over to a freshly loaded playlist.
    private void syncServicePlaylist(Playlist newList) {
        // Does nothing when the service is not bound. The service's playlist is compared with the
        // playlist field, which the receivers have already set to newList. If the service is on an
        // unrelated playlist, the method returns and newList is not handed over. Otherwise the
        // service's index is reused when it still points at the playing item, and the item is
        // looked up again by object and then by uri when it does not. For example, if the playing
        // track moved from row 3 to row 5, indexOf finds 5.
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.checkState();
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.isSamePlaylist(newList)) {
                        return;
                    }
                    int newIndex = serviceList.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.isSame(serviceList.get(newIndex), audioService.getCurrentItem())) {
                        AudioItem newItem = audioService.getCurrentItem();
                        if (newItem != null) {
                            newIndex = newList.indexOf(newItem);
                            if (newIndex == -1) {
                                newIndex = newList.indexOfUri(newItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // An index that is still -1 or out of range leaves newList's own current index
                    // unchanged.
                    if (newList.isValidIndex(newIndex)) {
                        newList.setCurrentIndex(newIndex);
                    }
                }
                newList.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service has no playlist or one that matches; the service takes
            // newList together with the copied playback state.
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * Contents of the track info dialog. They are set just before it is shown and saved in
     * onSaveInstanceState, so an open dialog is rebuilt with the same text after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog's description, captured on save and restored through a posted
     * scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Item whose info is being fetched and the task fetching it. A non-null item is saved with the
     * instance state, and onCreate then treats the info dialog as open at startup.
     */
    AudioItem gettingTrackItem;
    TrackInfoTask gettingTrackTask;
    /**
     * Failure value recorded by the stream status callback and compared in isNewHtml. It is
     * volatile so that a write from the task's callback is seen by the UI thread.
     */
    volatile String lastBadHtml;

    private boolean canWriteSettings() {
        // Before API 23 there is no separate system-settings permission, so writing is treated as
        // allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device without a TelephonyManager is treated as having telephony; only an explicit
        // PHONE_TYPE_NONE counts as none.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Last text put in the title line. It is saved across recreation and compared with the
     * no_track string by the state and now-playing handlers.
     */
    private String statusText;

    /**
     * Index of this screen in ActivityIntentFactory, looked up in onCreate while still -1 and used
     * for the share fallback title.
     */
    int activityIndex = -1;
    private int textColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    private int toolbarColor;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private View trackInfoView;

    /**
     * bindRequested is set when bindService is called, and serviceBound once the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is true and
     * then resets both.
     */
    private boolean bindRequested = false;
    private boolean serviceBound = false;

    /**
     * Switches for the context menu: onItemContextMenu adds an entry only when its flag is set,
     * and onContextItemSelected checks the same flag again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * Decides in onCreateOptionsMenu whether the share action is shown in the toolbar or removed.
     */
    private boolean shareActionEnabled = true;

    private boolean titleBlinkVisible = false;

    boolean showingTrackInfo;
    /**
     * startProgressWhenReady remembers a spinner request made before the menu existed.
     * needRefreshAction keeps the refresh item in the menu only for playlists that the manager can
     * load or expand.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * Each tick alternates the current-time view between visible and invisible; the state handlers
     * stop it and force the view visible again.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * True when the playlist comes through the manager. It gates saving in onStop and reloading in
     * onRestart, and is kept in the instance state.
     */
    private boolean playlistExpandable;

    /**
     * Created when the activity is constructed on the main thread, so posted runnables run on the
     * UI thread even when task callbacks call in from elsewhere.
     */
    private final Handler uiHandler = new Handler();
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Writes the service position into the seek bar, when there is one, and into the time text,
     * with -1 shown as 0:00. It reposts itself after one second only while the service is playing,
     * so the loop ends by itself after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int positionMillis = audioService.getPosition();
                    if (positionMillis != -1) {
                        seekBar.setProgress(positionMillis);
                        setCurrentTime(TimeFormat.format(positionMillis));
                    } else {
                        seekBar.setProgress(positionMillis);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    isTimeDisplayEnabled();
                    int positionMillis = audioService.getPosition();
                    if (positionMillis != -1) {
                        setCurrentTime(TimeFormat.format(positionMillis));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * The layout manager is used both to restore and to save the first visible row.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;

    private MenuItem refreshMenuItem;

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * the dialog in any other way reaches the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Stores the text even when the view cannot be found, so it can still be saved and compared
     * later.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private TextView trackTitleView;
    private Toast toast = null;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * autoPlayFirst asks for row 0 to be played once the list and service are ready. autoPlayIndex
     * holds the AutoPlayTrack intent extra, with -1 meaning none.
     */
    private boolean autoPlayFirst;

    private int autoPlayIndex = -1;
    private boolean retainingInstance;

    /**
     * Passing -1 derives the text color from the toolbar theme attribute, keeping the previous
     * color when the theme has none. The tint defaults to the text color and becomes the theme's
     * accent color when a theme exists. The icons are recolored with SRC_IN, so only their shape
     * is kept.
     */
    private void applyToolbarTheme(int textColor) {
        if (textColor == -1) {
            int paletteTheme = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (paletteTheme != 0) {
                textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapContext(this, paletteTheme));
                this.textColor = textColor;
            }
        } else {
            this.textColor = textColor;
        }

        tintColor = this.textColor;
        int paletteTheme = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (paletteTheme != 0) {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.wrapContext(this, paletteTheme), this.textColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.textColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.textColor);
        }
        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio262661_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Entries are added only for valid positions. Each entry's item id is the row position and its
     * group id selects the action, which is how onContextItemSelected reads them back. Setting a
     * ringtone also requires telephony.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.get(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_SHOW_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, which RecyclerView reports for rows no longer bound, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates the check to the shared static ParentChecker using the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Applies the mode to the service and to the playlist and stores its name under REPEAT_MODE. A
     * toast appears only for a non-empty message, so menu selections, which pass null, change the
     * mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null
                && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * A single Toast is created lazily and reused, so rapid messages replace one another instead
     * of queueing.
     */
    private void showToast(String message) {
        if (message != null
                && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Updates both the screen's list and the service's list, which may be different objects, and
     * stores the name under PLAYLIST_MODE, the value getPlaylistMode reads first.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist pl = audioService != null ? audioService.getPlaylist() : null;
        if (pl != null) {
            pl.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null
                && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Checks, in order: external storage mounted, a playlist present, a valid item at the index,
     * not a live stream, and telephony when the type is ringtone (1). The first failing check
     * shows a toast and stops. Otherwise SetRingtoneService receives the item, the playlist folder
     * and the type.
     */
    private void setRingtone(int index, int type) {
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(index) ? playlist.get(index) : null;

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && type == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev128364.app130670.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev128364.app130670.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev128364.app130670.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * -1 means no request is pending. permissionRequestCode holds 1, 2 or 3, and
     * pendingRingtonePosition holds a playlist position.
     */
    private int permissionRequestCode = -1;
    private int pendingRingtonePosition = -1;
    /**
     * Request code for the system write-settings screen, kept apart from the 1 to 3 permission
     * codes so onActivityResult can recognise it.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int primaryTextColor) {
        // -1 means no swatch color; the control bar keeps its background, but the text color is
        // still applied.
        if (statusBarColor != -1) {
            toolbarColor = statusBarColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(primaryTextColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings screen the pending ringtone request resumes if writing is
        // now allowed, and is dropped otherwise.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingRingtonePosition != -1) {
                    checkRingtonePermission(permissionRequestCode, pendingRingtonePosition);
                }
            } else {
                permissionRequestCode = -1;
                pendingRingtonePosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request is stored before any asynchronous step, so the rationale dialog, the permission
     * result and the settings screen can all resume it. pendingRingtonePosition holds the
     * playlist position, because callers pass (1|2|3, position).
     */
    private void checkRingtonePermission(int requestCode, int position) {
        permissionRequestCode = requestCode;
        pendingRingtonePosition = position;

        // A result other than 0 (PERMISSION_GRANTED) means storage access is missing; the flow
        // continues in the rationale dialog or in onRequestPermissionsResult, and the pending
        // state stays set until one of them clears it.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request)
                        , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored request code, so
                                        // onRequestPermissionsResult can map the grant back to the
                                        // same ringtone type.
                                        ActivityCompat.requestPermissions(Radio262661.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingRingtonePosition = -1;
                                }
                            }
                        }
                        , new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                permissionRequestCode = -1;
                                pendingRingtonePosition = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Permission is already held: request codes 1, 2 and 3 become ringtone types 1, 2 and 4,
        // and the pending state is cleared afterwards.
        switch (requestCode) {
            case 1:
                setRingtone(pendingRingtonePosition, 1);
                break;
            case 2:
                setRingtone(pendingRingtonePosition, 2);
                break;
            case 3:
                setRingtone(pendingRingtonePosition, 4);
                break;
            default:
                break;
        }
        permissionRequestCode = -1;
        pendingRingtonePosition = -1;
    }

    /**
     * Stores the request first, then offers the system screen for this package. A positive answer
     * continues in onActivityResult, and any other answer drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        permissionRequestCode = requestCode;
        pendingRingtonePosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request)
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev128364.app130670"));
                                startActivityForResult(intent, Radio262661.REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingRingtonePosition = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingRingtonePosition = -1;
                    }
                });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();

        // Play moves the service onto this playlist and plays its current index, or index 0 when
        // there is no playlist.
        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev128364.app130670.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.mivorio.dev128364.app130670.extra.PLAYER_TYPE", 3);
            startService(intent);

            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.pause) {
            if (audioService == null) {
                return;
            }
            final Intent input = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(input);
        } else if (id == R.id.stop) {
            if (audioService == null) {
                return;
            }
            final Intent input = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(input);
        } else if (id == R.id.prev) {
            // While the service plays this list, previous and next go through the service;
            // otherwise only the playlist's current index moves and the rows are redrawn, without
            // starting playback.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE based on the resolved mode and shows a toast
            // naming the new state.
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                String modeString = getString(R.string.audio_shuffle_is_on);
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, modeString);
            } else {
                String modeString = getString(R.string.audio_shuffle_is_off);
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, modeString);
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF when there
            // is no playlist or mode.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    String repeatingSingleSong = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, repeatingSingleSong);
                    break;
                case ONE_TRACK:
                    String repeatingAllSongs = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, repeatingAllSongs);
                    return;
                case ALL_TRACKS:
                    String repeatingOff = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, repeatingOff);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onItemContextMenu; -1 marks an item this screen
        // did not create, which goes to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem itemObject;
        Playlist pl;

        int group = item.getGroupId();
        switch (group) {
            case MENU_GROUP_SHOW_INFO:
                if (playlist != null) {
                    itemObject = playlist.get(position);
                    if (itemObject != null) {
                        // Only records the item and shows the progress dialog; onPrepareDialog
                        // starts the actual fetch.
                        gettingTrackItem = itemObject;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case MENU_GROUP_SET_RINGTONE:
                if (ringtoneEnabled) {
                    // Without the system-settings permission the user is sent to grant it first;
                    // the request code 1, 2 or 3 then carries through to setRingtone.
                    if (canWriteSettings()) {
                        checkRingtonePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case MENU_GROUP_SET_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkRingtonePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case MENU_GROUP_SET_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkRingtonePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case MENU_GROUP_SHARE:
                if (shareEnabled) {
                    Intent shareIntent = null;

                    pl = playlist;
                    if (pl != null) {
                        itemObject = pl.get(position);
                        if (itemObject != null) {
                            String subject = describeItem(itemObject);
                            // When describeItem has nothing to say, the share text falls back to
                            // the screen's title wrapped in the listening_to string.
                            if (subject.length() == 0) {
                                subject = getString(R.string.listening_to, ActivityIntentFactory.getActivityTitle(this, activityIndex));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case MENU_GROUP_CACHE_LOCAL_PLAY:
            case MENU_GROUP_CACHE_LOCAL_ONLY:
                // Both groups download a downloadable, non-live item. The PLAY variant also
                // attaches a PendingIntent that plays the item on this playlist once the download
                // finishes.
                boolean autoplay = group == MENU_GROUP_CACHE_LOCAL_PLAY;

                pl = playlist;

                if (pl != null) {
                    itemObject = pl.get(position);
                    if (itemObject != null
                            && itemObject.isDownloadable()
                            && !itemObject.type.isLiveStream()) {

                        if (autoplay) {
                            // Separate ids from IdGenerator keep the two PendingIntents from
                            // matching each other or earlier ones, since PendingIntent identity
                            // includes the request code.
                            int requestCode = IdGenerator.nextId();
                            Playlist playList = pl;
                            String title = itemObject.title;

                            Intent mainIntent = new Intent("com.mivorio.dev128364.app130670.audio.action.PLAY", null
                                    , this
                                    , AudioService.class);
                            mainIntent.putExtra("com.mivorio.dev128364.app130670.extra.TRACK_INDEX", position);
                            mainIntent.putExtra("com.mivorio.dev128364.app130670.extra.PLAYER_TYPE", 3);

                            if (playList != null) {
                                mainIntent.putExtra("com.mivorio.dev128364.app130670.extra.PLAYLIST_ID", playList.id);
                            }
                            mainIntent.putExtra("com.mivorio.dev128364.app130670.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio262661_PlaylistManager.getPreferencesPrefix());
                            if (title != null && !title.isEmpty()) {
                                mainIntent.putExtra("com.mivorio.dev128364.app130670.extra.TITLE", title);
                            }
                            // A PendingIntent that reloads this screen's playlist file travels
                            // with the play intent, so the receiver can load the list before
                            // playing the given index.
                            Intent loadPlaylistIntent = Radio262661_PlaylistManager.createLoadIntent(this, "Radio262661_playlist.json");
                            mainIntent.putExtra("com.mivorio.dev128364.app130670.extra.PLAYLIST_LOAD_INTENT"
                                    , PendingIntent.getService(this, IdGenerator.nextId(), loadPlaylistIntent, 0));
                            PendingIntent mainPendingIntent = PendingIntent.getService(this, requestCode, mainIntent, 0);

                            if (mainPendingIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request is sent to AudioCacheService as an intent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(itemObject.uri, false, true, mainPendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev128364.app130670.AudioCache.action.DOWNLOAD", null
                                            , this.getApplicationContext()
                                            , AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev128364.app130670.extra.FROM_URI", itemObject.uri);
                                    cacheIntent.putExtra("com.mivorio.dev128364.app130670.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev128364.app130670.extra.AUTOPLAY_INTENT", mainPendingIntent);
                                    this.startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev128364.app130670.AudioCache.action.DOWNLOAD", null
                                        , getApplicationContext()
                                        , AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev128364.app130670.extra.FROM_URI", itemObject.uri);
                                intent.putExtra("com.mivorio.dev128364.app130670.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.download(itemObject.uri, false);
                            }
                        }
                    }
                }
                break;

            case MENU_GROUP_CACHE_LOCAL_CANCEL:
                if (playlist != null && audioCacheService != null) {
                    itemObject = playlist.get(position);
                    if (itemObject != null) {
                        audioCacheService.cancelDownload(itemObject.uri);
                    }
                }
                break;

            case MENU_GROUP_PLAY_NEW_TRACK:
            case MENU_GROUP_PLAY_SHOUTCAST_TRACK:
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case MENU_GROUP_PAUSE_TRACK:
                // Pause and stop act only when the row is the current item of the playlist the
                // service is playing.
                if (audioService != null
                        && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrent(position)) {

                    audioService.playerType = 3;
                    audioService.setCachingEnabled(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case MENU_GROUP_STOP_CAST_TRACK:
                if (audioService != null
                        && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrent(position)) {

                    audioService.playerType = 3;
                    audioService.setCachingEnabled(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case MENU_GROUP_STOP_TRACK:
                if (audioService != null
                        && playlist != null) {

                    boolean changed = false;
                    // For the playing row the service seeks to 0 and the stored position is reset;
                    // for other rows only the stored position is reset. The rows are redrawn only
                    // when something changed.
                    boolean isAudioItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position);
                    if (isAudioItem) {
                        audioService.playerType = 3;
                        audioService.setCachingEnabled(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getUri(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case MENU_GROUP_CACHE_LOCAL_DELETE:
                pl = playlist;

                if (pl != null) {
                    itemObject = pl.get(position);
                    if (itemObject != null) {
                        // Without a bound cache service the delete request is sent as an intent
                        // instead of a direct call.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev128364.app130670.AudioCache.action.DELETE", null
                                    , this.getApplicationContext()
                                    , AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev128364.app130670.extra.FROM_URI", itemObject.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCachedFile(itemObject.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set, and a spinner requested
        // before the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Sets up in a fixed order: inflates the control bar, wires the buttons and the list, restores
     * saved state, reads the autoplay extra, and only then picks the playlist source, because
     * refreshList needs the recycler and layout manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio262661_activity_title);

        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated layout keep its own root id instead of taking the stub's id.
            controlStub.setInflatedId(View.NO_ID);
            View stubView = controlStub.inflate();
            if (stubView == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (activityIndex == -1) {
            activityIndex = ActivityIntentFactory.getActivityIndex(this);
        }

        boolean showingInfoAtStartup = false;

        if (savedInstanceState != null) {
            // A saved fetch item also counts as a dialog open at startup, which makes the later
            // load use an age limit of 0.
            showingInfoAtStartup = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                showingInfoAtStartup = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // While the manager is idle, a list that cannot be expanded is built straight from the
        // resource arrays and shown. An expandable one is loaded from the saved file, with the
        // result arriving through PlaylistManagerReceiver.
        if (!Radio262661_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio262661_track_types, R.array.Radio262661_track_files);
            if (!playlistExpandable) {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Radio262661/radio_playlist_11";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio262661_track_files
                        , R.array.Radio262661_track_titles
                        , R.array.Radio262661_track_descriptions
                        , R.array.Radio262661_track_types);

                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;

                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                refreshList();
            } else {
                needRefreshAction = true;
                loadPlaylist(showingInfoAtStartup ? 0 : MILLISECONDS_IN_DAY);
            }
        } else {
            // While the manager is busy, the expandable flag is recomputed on a fresh start, and
            // the spinner resumes if an expansion is running.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio262661_track_types, R.array.Radio262661_track_files);
            }
            if (Radio262661_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Records the display rotation at creation time.
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take the text color from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it each
                // time the dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                dialog = new ProgressDialog(this);
                ProgressDialog progressDialog = (ProgressDialog) dialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the progress dialog cancels the running fetch and clears its state,
                // so a late result does not open the info dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (gettingTrackTask != null) {
                            gettingTrackTask.cancel(true);
                            gettingTrackTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Context menu group ids; onItemContextMenu and onContextItemSelected must agree on them.
     */
    final static int MENU_GROUP_SHOW_INFO = 6;

    final static int MENU_GROUP_SET_RINGTONE = 1;
    final static int MENU_GROUP_SET_NOTIFICATION = 2;
    final static int MENU_GROUP_SET_ALARM = 3;
    final static int MENU_GROUP_SHARE = 4;

    final static int MENU_GROUP_CACHE_LOCAL_PLAY = 11;
    final static int MENU_GROUP_CACHE_LOCAL_ONLY = 12;
    final static int MENU_GROUP_CACHE_LOCAL_CANCEL = 13;
    final static int MENU_GROUP_CACHE_LOCAL_DELETE = 19;
    final static int MENU_GROUP_PLAY_SHOUTCAST_TRACK = 15;
    final static int MENU_GROUP_PLAY_NEW_TRACK = 14;
    final static int MENU_GROUP_PAUSE_TRACK = 16;
    final static int MENU_GROUP_STOP_CAST_TRACK = 17;
    final static int MENU_GROUP_STOP_TRACK = 18;

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    final static int DIALOG_SHOW_TRACK_INFO = 2;
    final static int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, the age limit passed to loadPlaylist.
     */
    final static long MILLISECONDS_IN_DAY = 24L * 60L * 60L * 1000L;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Takes the service from the binder's reference.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;

            isTimeDisplayEnabled();
            updatePlayerUi();

            if (audioService != null && isPlayingPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            // A non-empty service list for the same playlist replaces the screen's list, so both
            // share one object and the adapter shows it. An empty or missing service list is
            // replaced by the screen's list instead.
            if (playlist != null
                    && audioService != null) {

                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null
                        && serviceList.size() != 0) {

                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setCachingEnabled(isCachingEnabled());
                        isCachingEnabled();
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setCachingEnabled(isCachingEnabled());
                }
                isCachingEnabled();

                // A pending autoplay index is played and cleared first, and autoPlayFirst is
                // cleared with it, so at most one track starts on connection.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayFirst = false;
                    return;
                }
                if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    private PlaybackMode playerMode = PlaybackMode.STREAM;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Points the cache service at the shared cache file and merges this screen's own cache
            // file into it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheBound = true;

            audioCacheService.setActiveFile("audio_cache.dat");

            audioCacheService.mergeFile("Radio262661_cache.dat");

            isCachingEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;

            // The pending cache connection is forgotten when the service goes away.
            pendingConnection = null;

            isCachingEnabled();
        }
    };

    private CacheController pendingConnection;

    @Override
    public void onDestroy() {
        // The fetch task is cancelled and the service reference dropped, so no callback or UI
        // update uses them after destruction.
        if (gettingTrackTask != null) {
            gettingTrackTask.cancel(true);
            gettingTrackTask = null;
        }
        gettingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode repeatMode;
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before expanding, so restoreListPosition can return
                // to it once the new list arrives.
                saveListPosition();
                expandPlaylist();
                handled = true;

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.share:
                String finalMessage;
                String state = "";

                // While the service is active, the share text is the now-playing text (ignored
                // when it is no_track) followed by the uri of a remote current item. Otherwise the
                // playlist's current item is described, and an empty result falls back to the
                // screen title.
                if (audioService != null
                        && audioService.isActive()) {

                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null
                            && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        state = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null
                            && audioItem.isRemote()) {

                        if (state.length() > 0) {
                            state += " ";
                        }
                        state += audioItem.uri;
                    }
                } else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {
                    state = describeItem(playlist.getCurrentItem());
                }
                if (state.length() == 0) {
                    finalMessage = getString(R.string.listening_to, ActivityIntentFactory.getActivityTitle(Radio262661.this, activityIndex));
                } else {
                    finalMessage = state;
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, finalMessage);

                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    final Intent input = new Intent(audioService.getStopAction(), null, Radio262661.this, audioService.getClass());
                    startService(input);
                }
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving here keeps the list position even if the activity is later killed without onStop.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                // Each section's heading, divider and text are hidden together when its value is
                // null or empty and shown otherwise, so no empty heading appears.
                if (showingTrackInfo == false || trackInfoView == null) {
                    return;
                }

                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    title.setText(trackInfoTitle == null || trackInfoTitle.length() == 0 ? getString(R.string.track_has_no_title) : trackInfoTitle);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);

                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null
                        || trackInfoArtist.length() == 0) {

                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);

                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null
                        || trackInfoAlbum.length() == 0) {

                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);

                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null
                        || trackInfoYear.length() == 0) {

                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);

                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {

                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);

                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {

                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog has laid out its text;
                            // scrolling earlier could be clamped to a shorter content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = gettingTrackItem;
                // With no item the dialog cannot show anything, so its removal is posted instead
                // of being done during preparation.
                if (item == null) {
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    break;
                }

                // Live streams query the stream status, unless the last lookup for this value
                // failed, in which case the dialog shows with empty metadata. Failure codes -3 and
                // -1 record the failure value that isNewHtml checks.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        gettingTrackItem = item;
                        CacheStatusTask.DownloadListener2 statusCallback = new CacheStatusTask.DownloadListener2() {
                            @Override
                            public void onDownloadComplete(CacheMetadata info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onDownloadFailed(String html, int code) {
                                if (code == -3 || code == -1) lastBadHtml = html;
                            }
                        };
                        CacheStatusTask statusTask = new CacheStatusTask(statusCallback);
                        gettingTrackTask = statusTask;
                        statusTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, CacheMetadata.empty());
                    }
                    break;
                }

                gettingTrackItem = item;

                // Clears the pending state at once and posts the dialog swap to the UI thread.
                // Missing metadata fields become empty strings, which hide their sections.
                TrackInfoCallback callback = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo metadata) {
                        gettingTrackTask = null;
                        gettingTrackItem = null;

                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                                    trackInfoTitle = item.title;
                                    trackInfoArtist = metadata != null && metadata.artist != null ? metadata.artist : "";
                                    trackInfoAlbum = metadata != null && metadata.album != null ? metadata.album : "";
                                    trackInfoYear = metadata != null && metadata.year != null ? metadata.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;

                                    trackInfoScrollY = 0;

                                    showingTrackInfo = true;
                                    showDialog(DIALOG_SHOW_TRACK_INFO);
                                }
                            });
                        }
                    }
                };

                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    gettingTrackTask = assetTask;
                    try {
                        String assetPath = item.uri;
                        String audioFolder = playlist != null ? playlist.folder : null;
                        // An asset path is prefixed with the playlist folder when one is set:
                        // folder "radio" and uri "a.mp3" open "radio/a.mp3". An IOException falls
                        // back to the dialog with empty metadata.
                        if (audioFolder != null && !"".equals(audioFolder)) {
                            assetPath = audioFolder + "/" + assetPath;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                    } catch (IOException e) {
                        e.printStackTrace();

                        gettingTrackTask = null;
                        gettingTrackItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, CacheMetadata.empty());
                                }
                            });
                        }
                    }
                } else {
                    MetadataTask metadataTask = new MetadataTask(callback);
                    gettingTrackTask = metadataTask;
                    metadataTask.execute(new String[]{item.uri});
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A first grant result of 0 means granted; codes 1, 2 and 3 become ringtone types 1, 2 and
        // 4. The pending state is cleared in every case, granted or not.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingRingtonePosition, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingRingtonePosition, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingRingtonePosition, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingRingtonePosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // An expandable playlist is refreshed by the manager's last status: EXPANDED expands
        // again, and SAVED reloads with a one-day age limit.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Radio262661_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MILLISECONDS_IN_DAY);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys here are read back in onCreate; the scroll position is taken from the live dialog
        // view, since trackInfoScrollY is otherwise updated only when the dialog is filled.
        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo
                && trackInfoView != null) {

            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.readPlayMode(this);

        // Binds only once per start; the bound or requested flags are reset in onStop, so the next
        // onStart binds again.
        if (!serviceBound
                && !bindRequested) {

            bindRequested = true;
            Intent i = new Intent("com.mivorio.dev128364.app130670.audio.action.START", null
                    , this
                    , AudioService.class);
            i.putExtra("com.mivorio.dev128364.app130670.extra.PLAYER_TYPE", 3);
            bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // sets it back to null, so every start registers exactly one instance.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev128364.app130670.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev128364.app130670.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev128364.app130670.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev128364.app130670.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev128364.app130670.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev128364.app130670.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev128364.app130670.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev128364.app130670.Radio262661.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev128364.app130670.Radio262661.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev128364.app130670.Radio262661.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev128364.app130670.Radio262661.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev128364.app130670.Radio262661.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Shows the current playback state at once instead of waiting for the next broadcast.
        updatePlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable) {
            if (!Radio262661_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // The sync task is cancelled so it no longer touches the list after the screen stops.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Removing the callbacks ends the progress loop while the screen is hidden; updatePlayerUi
        // starts it again.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // The cached views are dropped so that they are looked up again on the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private Radio262661.CacheSyncTask cacheSyncTask;
    private boolean cacheBound;
}
