/*
 * Shows one episode of a podcast playlist, with play and pause buttons, a seek bar, a status line
 * and actions to download, cancel or delete a cached copy. onStart takes the playlist from
 * Podcast38844_PlaylistManager, loads the track at trackIndex, binds AudioService and
 * AudioCacheService and registers three local broadcast receivers. onStop saves the cache, unbinds
 * both services and unregisters the receivers. User actions reach the services through direct
 * calls when bound, or through start intents when not. The services report back through
 * broadcasts, which each receiver acts on only when they name the file or track shown here. The
 * player type 2 tags the playlists, intents and broadcasts that belong to this screen.
 */
package com.mivorio.dev128364.app130670;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev128364.app130670.AudioService.PlaybackState;
import com.mivorio.dev128364.app130670.CacheItem.CacheState;

import java.util.Date;

public class Podcast38844_Episode extends MivorioActivity {
    /**
     * File name of this screen's own cache store. Whenever the cache service becomes available it
     * is merged into the shared audio_cache.dat. A LOADED broadcast for either name makes the menu
     * recompute its download entries.
     */
    private static final String CACHE_FILE = "Podcast38844_cache.dat";
    /**
     * Compile-time switch checked before offering the download entries. While it is true, only the
     * cache state of the file decides whether those entries appear.
     */
    private static final boolean downloadEnabled = true;
    /**
     * Index of this activity as looked up by ActivityIntentFactory in onCreate; -1 means the
     * lookup has not run yet.
     */
    int activityId = -1;
    private AudioService audioService;
    /**
     * serviceBound is set by the connection callback, while serviceBinding is set as soon as
     * bindService is requested and is only cleared in onStop. onStart binds only when both are
     * false, and onStop unbinds when either is true, so a bind that is still pending is released
     * too.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private AudioCacheService audioCacheService;
    /**
     * Same pairing as serviceBound and serviceBinding, but for the cache service connection and
     * its onStart and onStop handling.
     */
    private boolean audioCacheBound;
    private boolean audioCacheBinding;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private static ParentChecker activityHelper = new ParentChecker();
    /**
     * Playlist this screen shows. When the bound service holds a playlist for which isSamePlaylist
     * is true, this field is replaced by the service's own object, so the current index and state
     * read here are the ones the service updates.
     */
    private Playlist playlist;
    /**
     * Index of the shown episode within playlist, or -1 until loadTrack accepts an index. It is
     * saved under "Track" across recreation, and every receiver compares broadcasts against it to
     * decide whether they concern this screen.
     */
    private int trackIndex = -1;
    private boolean shareEnabled = true;
    /**
     * Options-menu items captured in onCreateOptionsMenu. They stay null until the menu is first
     * built, which is why every use checks them first.
     */
    private MenuItem goToTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Views looked up lazily with findViewById on first use. statusText and seekBar are cleared in
     * onStop, so the next use finds them again.
     */
    private ProgressBar downloadProgressBar;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Mode used by the play button and by the Play context entry. onStart replaces it with the
     * stored preference. STREAM plays an uncached downloadable file over the network, while any
     * other value takes playEpisode's download-then-play path.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    /**
     * Created on the thread that builds the activity, so delayed runnables posted here run there.
     * It is used to restore the status line a few seconds after a deletion.
     */
    private final Handler handler = new Handler();
    private int toolbarColor;
    /**
     * Colour applied to the play and pause icons and to the time, status, track and date texts.
     * applyToolbarColor overwrites it, except when the theme has no toolbar theme, in which case
     * this initial value remains.
     */
    private int tintColor = 0xDFFFFFFF;
    /**
     * One listener instance per action. They are shared by the buttons themselves and by
     * buttonsView, whose listener updatePlayButtons swaps.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    // Define the callback for when binding to service succeeds or fails
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service. If that reference yields nothing, the
            // callback returns before serviceBound is set, and the screen behaves as if still
            // unbound.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            if (audioService == null) {
                return;
            }
            serviceBound = true;
            // Refreshes the seek bar from the now-available service before the playlists are
            // reconciled. updateSeekBar compares playlists itself, so it also shows the saved
            // position when the service is on something else.
            updateSeekBar();

            // With a playlist already loaded, there are three outcomes. If the service holds the
            // same playlist, the service's object is adopted. If it holds a different one, it is
            // replaced only when idle. If it holds none, it is seeded with this one.
            if (playlist != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                if (activePlaylist != null && activePlaylist.size() != 0) {
                    // There's a playlist currently active in the service. Determine whether the
                    // playlist is the one we're interested in or if it's a different playlist.

                    if (playlist.isSamePlaylist(activePlaylist)) {
                        playlist = activePlaylist;
                    } else {
                        // If the service is playing then leave it alone. If not then seed it with
                        // our playlist.

                        PlaybackState state = activePlaylist.playbackState;
                        // Only states outside Preparing, Playing and Paused let this screen
                        // replace the service's playlist, so playback of a different playlist is
                        // not cut off by opening this screen.
                        if (state != PlaybackState.Preparing && state != PlaybackState.Playing && state != PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            // Player type 2 marks the service as driven by this screen.
                            // STATE_CHANGED broadcasts carry it back, and AudioServiceReceiver
                            // ignores any other value.
                            audioService.playerType = 2;
                        }
                    }
                } else {
                    // No playlist is active in the service so seed it with ours.

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Asks for the options menu to be prepared again, so Go to current track can be
                // reassessed now that a service is known.
                supportInvalidateOptionsMenu();

                // If we're on the current track and the current state is paused then change the
                // UI to indicate that playback may be resumed.

                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.playbackState == PlaybackState.Paused) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem())) {
                        startBlinking();
                    }
                }
            } else {
                // With no playlist yet, the service's playlist is taken over only when it was
                // started by player type 2 and names this activity as its owner, either by exact
                // class name or by the owner prefix. Its current track is then shown.
                Playlist activePlaylist = audioService.getPlaylist();
                if (activePlaylist != null && activePlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String activityClassName = getClass().getName();
                        // Take over the service's playlist only if it belongs to this activity.

                        if (activityClassName.equals(activePlaylist.ownerClassName) || activityClassName.contains(activePlaylist.ownerPrefix)) {
                            playlist = activePlaylist;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            audioService = null;
        }
    };
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // audioCacheBound is set even if the reference is empty. In that case the later steps
            // are skipped, and onStart will not bind again until onStop clears the flag.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            audioCacheBound = true;
            if (audioCacheService != null) {
                // Makes the shared file active and then merges this screen's file into it. onStart
                // repeats the same pair when the service is already bound, so both paths leave the
                // cache in the same state.
                audioCacheService.setActiveFile("audio_cache.dat");
                audioCacheService.mergeFile(CACHE_FILE);

                if (playlist != null) {
                    AudioItem current = playlist.get(trackIndex);
                    if (current != null) {
                        updateCacheStatus(current.uri);

                        // Restore the saved position unless the service is on our track.
                        if (audioService == null || !(playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex)) {
                            // When the service is playing this track, updateSeekBar already shows
                            // the live position, and the stored position would overwrite it.
                            restoreSeekProgress(current.uri);
                        }
                    }

                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Returns the cache service's status for the file. It falls back when the service is unbound
     * or reports NONE. Example: while playing an uncached file the cache may say NONE, so PLAYING
     * is shown; once the file is downloaded, DOWNLOADED is shown instead.
     */
    private CacheState resolveCacheStatus(final String audioFile, final CacheState fallback) {
        final CacheState cacheState = audioCacheService != null ? audioCacheService.getStatus(audioFile) : CacheState.NONE;
        return cacheState != CacheState.NONE ? cacheState : fallback;
    }

    /**
     * Visibility that the next blink tick applies before the flag flips. It starts false, so the
     * first tick after startBlinking hides the time text and the second shows it again.
     */
    private boolean blinkVisible;

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops the timer only when the time text exists. Afterwards it forces the text visible, so
     * stopping never leaves it hidden halfway through a blink.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Receives AudioService broadcasts. It keeps the buttons, seek bar, blinking and status line
     * in line with the service's state for the shown track, and follows the service when it moves
     * to another track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev128364.app130670.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev128364.app130670.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev128364.app130670.extra.PLAYER_TYPE", 0);
                AudioItem activeItem = intent.getParcelableExtra("com.mivorio.dev128364.app130670.extra.CURRENT_ITEM");

                // Check the player type, the playlist and the track index so that broadcasts
                // meant for another player or another instance of this activity are ignored.

                if (playerType == 2 &&
                        playlist != null && activeItem != null &&
                        playlist.getCurrentIndex() == trackIndex && activeItem.isSameAs(playlist.getCurrentItem())) {
                    // valueOf accepts only an exact constant name. A STATE extra that is missing
                    // or unknown throws instead of being skipped, so the service must send one of
                    // the PlaybackState names.
                    PlaybackState state = PlaybackState.valueOf(stateName);
                    updatePlayButtons(state == PlaybackState.Playing);

                    if (state == PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlinking();
                        // While playing, the status line prefers the cache's view of the file,
                        // such as STREAMING or DOWNLOADED, and shows PLAYING only when the cache
                        // reports NONE or is unbound.
                        setStatusText(resolveCacheStatus(getCurrentFile(), CacheState.PLAYING));
                    } else if (state == PlaybackState.Paused) {
                        startBlinking();
                        setStatusText(CacheState.PAUSED);
                    } else if (state == PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlinking();
                        setStatusText(resolveCacheStatus(getCurrentFile(), CacheState.STOPPED));
                    } else if (state == PlaybackState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.get(trackIndex);
                            // Buffering is shown only for downloadable items without a cached
                            // copy, because a cached copy plays from storage. An unbound cache
                            // service counts as having no copy.
                            if (item != null && item.isDownloadable() && (audioCacheService == null || !audioCacheService.hasCachedCopy(item.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }

                    // Go to current track is re-evaluated only when playback starts, since that is
                    // when the service's current index can differ from the shown track.
                    if (state == PlaybackState.Playing) {
                        updateGoToTrackItem();
                    }
                } else {
                    // A broadcast for another track, playlist or player resets this screen to a
                    // stopped look: progress 0, play button visible and no blinking.
                    resetSeekBar();
                    updatePlayButtons(false);
                    stopBlinking();
                }
            } else if ("com.mivorio.dev128364.app130670.broadcast.POSITION_CHANGED".equals(action)) {
                // Ignore position changed events for other files

                String file = intent.getStringExtra("com.mivorio.dev128364.app130670.extra.FILE");
                if (isCurrentFile(file)) {
                    int position = intent.getIntExtra("com.mivorio.dev128364.app130670.extra.SEEK_POSITION", 0);

                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }

                    if (audioCacheService != null) {
                        // Each position update is also stored in the cache. restoreSeekProgress
                        // and updateSeekBar read it back when this episode is shown again without
                        // live playback.
                        audioCacheService.setPlaybackPosition(file, position);
                    }
                }
            } else if ("com.mivorio.dev128364.app130670.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev128364.app130670.broadcast.TRACK_CHANGED".equals(action)) {
                int index = intent.getIntExtra("com.mivorio.dev128364.app130670.extra.TRACK_INDEX", -1);
                // Follows the service to its new track only while this screen shows the service's
                // playlist. An index equal to the shown one is ignored, so the current view is not
                // reloaded.
                if (index != trackIndex && isPlaylistActive()) {
                    loadTrack(index);
                }
            } else if ("com.mivorio.dev128364.app130670.broadcast.ERROR".equals(action)) {
                // The error label is shown only while the service is bound; broadcasts that arrive
                // unbound are dropped.
                if (audioService != null) {
                    setStatusText(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Receives FileDownloader broadcasts. Each branch acts only when FROM_URI is non-empty and
     * equals the shown file, so downloads of other episodes leave this screen alone.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev128364.app130670.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev128364.app130670.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev128364.app130670.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev128364.app130670.extra.TOTAL_BYTES", 0);

                    // A positive total gives an "x of y" message plus the progress bar. A total of
                    // 0, meaning unknown, gives only the bytes received so far, and the bar keeps
                    // its last state.
                    if (totalBytes > 0) {
                        setStatusMessage(TimeFormat.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

                        // Show how much of the file has been downloaded
                        int progress = TimeFormat.scaleBytes(progressBytes);
                        // Both counts pass through the same TimeFormat.scaleBytes, so the
                        // int-based ProgressBar's max and progress share one scale.
                        int total = TimeFormat.scaleBytes(totalBytes);
                        if (downloadProgressBar == null) {
                            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgressBar != null) {
                            downloadProgressBar.setMax(total);
                            downloadProgressBar.setProgress(progress);
                            // The bar stays visible while progress is below total and is hidden
                            // once it reaches it. For example, 50 of 100 stays shown and 100 of
                            // 100 hides it.
                            downloadProgressBar.setVisibility(progress < total ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusMessage(TimeFormat.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }

                    // Runs on every progress tick, but updateMenuItems invalidates the menu only
                    // when a visibility actually changes.
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev128364.app130670.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev128364.app130670.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    setStatusText(CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev128364.app130670.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev128364.app130670.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    String message = intent.getStringExtra("com.mivorio.dev128364.app130670.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        // A non-empty error text from the broadcast is preferred; otherwise the
                        // generic ERROR label is shown.
                        setStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        setStatusText(CacheState.ERROR);
                    }

                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Receives AudioCacheService broadcasts about loading, downloading, completion, deletion,
     * cancellation, errors and status changes. Apart from LOADED, each branch acts only for the
     * shown file.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev128364.app130670.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev128364.app130670.extra.FILENAME");
                if (filename != null) {
                    // A reload of either cache file can change what is cached, so the download,
                    // cancel and delete entries are recomputed.
                    if (filename.equals("audio_cache.dat") || filename.equals(CACHE_FILE)) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev128364.app130670.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // A download has started. Update the UI.
                String fromUri = intent.getStringExtra("com.mivorio.dev128364.app130670.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev128364.app130670.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev128364.app130670.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A download has completed. Update the UI.
                String fromUri = intent.getStringExtra("com.mivorio.dev128364.app130670.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        hideDownloadProgress();
                        updateMenuItems();

                        setStatusText(CacheState.DOWNLOADED);

                        // Records DOWNLOADED together with the current service position when the
                        // service is bound and reports a position. Otherwise only the status is
                        // stored, and the saved position is left unchanged.
                        if (fromUri != null && audioCacheService != null && playlist != null) {
                            int progress = audioService != null ? audioService.getPosition() : -1;
                            if (progress != -1) {
                                audioCacheService.setProgressState(fromUri, progress, CacheState.DOWNLOADED);
                            } else {
                                audioCacheService.setStatus(fromUri, CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev128364.app130670.AudioCache.broadcast.DELETED".equals(action)) {
                // The file was deleted. Update the UI.
                String fromUri = intent.getStringExtra("com.mivorio.dev128364.app130670.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        setStatusMessage(context.getString(R.string.status_deleted));
                        // Shows the deleted message for 4500 ms and then restores the normal
                        // status. It uses PLAYING or PAUSED from the service first, then the
                        // cache's status, and finally refreshes the menu.
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusText(CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusText(CacheState.PAUSED);
                                        } else if (audioCacheService != null) {
                                            setStatusText(audioCacheService.getStatus(getCurrentFile()));
                                        }
                                    } else if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getStatus(getCurrentFile()));
                                    }

                                    updateMenuItems();
                                }
                            }, 4500);
                        }

                        // The toast appears at once, independent of the delayed status restore
                        // above.
                        Toast.makeText(Podcast38844_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev128364.app130670.AudioCache.broadcast.CANCELLED".equals(action)) {
                // The download was cancelled. Update the UI.
                String fromUri = intent.getStringExtra("com.mivorio.dev128364.app130670.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        setStatusText(CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev128364.app130670.AudioCache.broadcast.ERROR".equals(action)) {
                // There was an error. Update the UI.
                String fromUri = intent.getStringExtra("com.mivorio.dev128364.app130670.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        String message = intent.getStringExtra("com.mivorio.dev128364.app130670.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, message));
                        } else {
                            setStatusText(CacheState.ERROR);
                        }

                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev128364.app130670.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String audioFile = intent.getStringExtra("com.mivorio.dev128364.app130670.extra.FILE");
                if (audioFile != null && audioFile.length() > 0) {
                    if (audioFile.equals(getCurrentFile())) {
                        String stateName = intent.getStringExtra("com.mivorio.dev128364.app130670.extra.STATUS");
                        if (stateName != null) {
                            // As with PlaybackState, valueOf throws on a status name that is not a
                            // CacheState constant.
                            CacheState state = CacheState.valueOf(stateName);
                            setStatusText(state);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * STOPPED and READY clear the line. Every other state shows its label from
     * CacheState.getLabel.
     */
    private void setStatusText(CacheState state) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            if (state != CacheState.STOPPED && state != CacheState.READY) {
                statusText.setText(state.getLabel(this));
            } else {
                statusText.setText("");
            }
        }
    }

    /**
     * Used for free text that no CacheState label covers, such as buffering, download progress,
     * error details and the deleted notice.
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Shows Go to current track when the service is bound, a track is loaded, the service holds
     * this playlist and the playlist's current index differs from the shown track. The menu is
     * invalidated only when visibility flips.
     */
    private void updateGoToTrackItem() {
        if (goToTrackItem != null) {
            boolean visibility = goToTrackItem.isVisible();
            boolean newVisibility = false;

            if (audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack()) {
                newVisibility = true;
            }

            if (visibility != newVisibility) {
                goToTrackItem.setVisible(newVisibility);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Returns the URI of the shown item, or an empty string when there is no playlist or
     * trackIndex has no item. Callers check that the broadcast value is non-empty first, so an
     * empty extra cannot match a screen with no track.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem item = playlist.get(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }

        return "";
    }

    /**
     * True only for a non-empty name equal to the shown item's URI.
     */
    private boolean isCurrentFile(String audioFile) {
        return audioFile != null && audioFile.length() > 0 && audioFile.equals(getCurrentFile());
    }

    /**
     * Does nothing while the cache service is unbound; the connection callback calls it again once
     * bound.
     */
    private void updateCacheStatus(final String audioFile) {
        if (audioCacheService != null) {
            CacheState cacheState = audioCacheService.getStatus(audioFile);
            setStatusText(cacheState);
        }
    }

    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    private void setCurrentTimeText(final String positionText) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeText != null) {
            currentTimeText.setText(positionText);
        }
    }

    private void setTotalTimeText(final String durationText) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeText != null) {
            totalTimeText.setText(durationText);
        }
    }

    /**
     * An index with no item is ignored, and the previous track stays shown. Otherwise the method
     * fills the header texts, then the status, download bar, saved position, seek range, menus and
     * buttons, in that order. It is reached from onStart, onNewIntent, TRACK_CHANGED, Go to
     * current track and the service connection.
     */
    private void loadTrack(final int index) {
        if (playlist != null) {
            AudioItem audioItem = playlist.get(index);
            if (audioItem != null) {
                trackIndex = index;

                String title = audioItem.title;
                String description = audioItem.description;
                String pubDate = "";
                // A parseable date becomes an abbreviated relative span measured against now with
                // minute granularity. An unparseable date is shown as the raw string.
                if (audioItem.date != null && audioItem.date.length() > 0) {
                    Date pubDateValue = DateParser.parse(audioItem.date);
                    Date now = new Date();
                    if (pubDateValue != null) {
                        pubDate = DateUtils.getRelativeTimeSpanString(pubDateValue.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        pubDate = audioItem.date;
                    }
                }

                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }

                TextView trackTextView = (TextView) findViewById(R.id.track_text);
                String trackText = "";
                if (trackIndex != -1 && playlist != null) {
                    // The display is 1-based: trackIndex 0 in a 12-item playlist fills x_of_y with
                    // 1 and 12.
                    trackText = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
                    if (trackTextView != null) {
                        trackTextView.setText(trackText);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackTextView != null) {
                        trackTextView.setVisibility(View.GONE);
                    }
                }

                TextView dateView = (TextView) findViewById(R.id.date_text);
                if (pubDate != null && pubDate.length() > 0) {
                    if (dateView != null) {
                        dateView.setText(pubDate);
                        dateView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateView != null) {
                        dateView.setVisibility(View.GONE);
                    }
                }

                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    if (description != null) {
                        descriptionText.setText(description);
                    } else {
                        descriptionText.setText(getString(R.string.no_description));
                    }
                }

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artist = (TextView) findViewById(R.id.artist_text);
                // With artistFound fixed at false, the else branch runs and hides the artist
                // heading, line and text.
                boolean artistFound = false;
                if (artist != null && artistFound) {
                    artist.setVisibility(View.VISIBLE);
                    artist.setText("");

                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                updateCacheStatus(audioItem.uri);
                // Keeps the download bar only while the cache reports DOWNLOADING for the new
                // track, so a bar left from the previous episode is cleared.
                if (getCacheState(audioItem.uri) != CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // Shows the stored position for this file. Only positive values are applied.
                restoreSeekProgress(audioItem.uri);

                // The seek range is the duration times 1000: a duration of 1800 gives a max of
                // 1,800,000, and the total text is formatted from the duration in seconds. A zero
                // duration leaves the previous range and text.
                if (audioItem.duration > 0) {
                    setTotalTimeText(TimeFormat.formatSeconds(audioItem.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(audioItem.duration * 1000);
                    }
                }

                updateGoToTrackItem();
                updateMenuItems();
                // Brings buttons, blinking and status in line with the service's current state
                // after the texts above have been set.
                refreshPlaybackUi();

                getActivityTitleForAnalytics();
                String activityPath = "Podcast (" + ActivityIntentFactory.getActivityTitle(this, activityId) + ")";
            }
        }
    }

    /**
     * Applies the same state-to-view mapping as the STATE_CHANGED branch, but reads the state
     * straight from the bound service. It does nothing while unbound.
     */
    private void refreshPlaybackUi() {
        if (audioService != null) {
            updatePlayButtons(audioService.isPlaying());

            PlaybackState state = audioService.getPlaybackState();
            if (state == PlaybackState.Playing) {
                updateSeekBar();
                stopBlinking();
                setStatusText(resolveCacheStatus(getCurrentFile(), CacheState.PLAYING));
            } else if (state == PlaybackState.Paused) {
                startBlinking();
                setStatusText(CacheState.PAUSED);
            } else if (state == PlaybackState.Stopped) {
                resetSeekBar();
                stopBlinking();
                setStatusText(resolveCacheStatus(getCurrentFile(), CacheState.STOPPED));
            } else if (state == PlaybackState.Preparing) {
                stopBlinking();
                if (playlist != null) {
                    AudioItem item = playlist.get(trackIndex);
                    if (item != null && item.isDownloadable() && (audioCacheService == null || !audioCacheService.hasCachedCopy(item.uri))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Exactly one of play or pause is visible. The container's click listener matches the visible
     * button, so a tap anywhere in the button area pauses while playing and plays otherwise.
     */
    private void updatePlayButtons(final boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True when the service holds this playlist, whatever track it is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Compares the playlist's own current index with the shown track. Once the service's playlist
     * object is adopted, this is the service's index.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isDownloading(final String audioFile) {
        if (audioCacheService == null) {
            return false;
        }

        CacheState state = audioCacheService.getStatus(audioFile);
        return state == CacheState.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(final String audioFile) {
        if (audioCacheService == null) {
            return false;
        }

        CacheState state = audioCacheService.getStatus(audioFile);
        return state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
    }

    /**
     * True when the service holds this playlist and its current index is the shown track, whether
     * playing, paused or stopped. Callers add isPlaying or isPaused where the state matters.
     */
    private boolean isCurrentlyPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
    }

    /**
     * Keeps the download, cancel and delete items in line with the cache state and invalidates the
     * menu only on an actual change. onPrepareOptionsMenu then recomputes all three, and there a
     * queued file also shows cancel.
     */
    private void updateMenuItems() {
        boolean needRedraw = false;

        // Without the cache service or a playlist, no cache action can be offered, so all three
        // items are hidden.
        if (audioCacheService == null || playlist == null) {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    needRedraw = true;
                }
            }

            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    needRedraw = true;
                }
            }

            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    needRedraw = true;
                }
            }
        } else {
            String audioFile = getCurrentFile();
            AudioItem audioItem = playlist.get(trackIndex);
            // Downloadable here means the item allows download and has no cached copy yet. A
            // cached item is therefore false, which hides download and cancel.
            boolean isDownloadable = audioItem != null && audioItem.isDownloadable() && !audioCacheService.hasCachedCopy(audioFile);


            if (downloadItem != null) {
                boolean visibility = downloadItem.isVisible();
                boolean newVisibility = isDownloadable && canDownloadFile(audioFile);
                if (visibility != newVisibility) {
                    downloadItem.setVisible(newVisibility);
                    needRedraw = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean visibility = cancelDownloadItem.isVisible();
                boolean newVisibility = isDownloadable && isDownloading(audioFile);
                if (visibility != newVisibility) {
                    cancelDownloadItem.setVisible(newVisibility);
                    needRedraw = true;
                }
            }

            if (deleteItem != null) {
                boolean visibility = deleteItem.isVisible();
                // Delete depends only on the item being downloadable and a cached copy existing,
                // independent of the download states above.
                boolean newVisibility = audioItem != null && audioItem.isDownloadable() && audioCacheService.hasCachedCopy(getCurrentFile());
                if (visibility != newVisibility) {
                    deleteItem.setVisible(newVisibility);
                    needRedraw = true;
                }
            }
        }

        if (needRedraw) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * False while unbound. Otherwise it refuses QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so
     * for example NONE, CANCELLED or ERROR allow a download.
     */
    private boolean canDownloadFile(final String audioFile) {
        boolean canDownload = false;

        if (audioCacheService != null) {
            CacheState state = audioCacheService.getStatus(audioFile);
            canDownload = state != CacheState.QUEUED && state != CacheState.DOWNLOADING &&
                    state != CacheState.DOWNLOADED && state != CacheState.PLAYING;
        }

        return canDownload;
    }

    /**
     * NONE while the cache service is unbound, matching what the service reports for an unknown
     * file.
     */
    private CacheState getCacheState(final String audioFile) {
        CacheState cacheState = CacheState.NONE;
        if (audioCacheService != null) {
            cacheState = audioCacheService.getStatus(audioFile);
        }

        return cacheState;
    }

    private void restoreSeekProgress(final String audioFile) {
        // Restore the seek progress

        if (audioCacheService != null) {
            // A stored 0 or negative position leaves the bar untouched.
            int progress = audioCacheService.getPlaybackPosition(audioFile);
            if (progress > 0) {
                SeekBar seekBar = getSeekBar();
                if (seekBar != null) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormat.format(progress));
                }
            }
        }
    }

    /**
     * Sets range, progress, time texts and the seek listener. It uses live service values when the
     * service is prepared on this exact track, and otherwise the position stored in the cache. It
     * does nothing while unbound.
     */
    private void updateSeekBar() {
        // Unlike getSeekBar, this looks the view up again on every call.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean useService = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
            if (audioService.isPrepared() && useService) {
                seekBar.setMax(audioService.getDuration());

                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int duration = audioService.getDuration();
                setTotalTimeText(duration > 0 ? TimeFormat.format(duration) : "0:00");

                if (audioService.isPlaying()) {
                    // Starts the once-per-second progressUpdater chain while the service is
                    // playing this track.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Not on this track, or not prepared: the stored position is shown, or 0 when none
                // is stored or the cache service is unbound.
                AudioItem item = playlist != null ? playlist.get(trackIndex) : null;
                if (audioCacheService != null && item != null) {
                    int position = audioCacheService.getPlaybackPosition(item.uri);
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            // Replaces any earlier listener on each call. Only changes made by the user are acted
            // on.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean useService = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
                        // Drags move live playback only when the service is on this track. The
                        // position is stored either way, so it becomes the start point of the next
                        // play.
                        if (useService) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormat.format(progress));

                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(getCurrentFile(), progress);
                        }
                    }
                }
            });

            // The pause button shows only while the service is playing this track.
            updatePlayButtons(audioService.isPlaying() && useService);
        }
    }

    /**
     * Runs while the service is playing or paused and moves the bar only for this track. It
     * reposts itself every 1000 ms only while playing, so the chain ends after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean useService = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;

                if (useService) {
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Returns 0 when the seek bar cannot be found. The value is the start point sent with PLAY as
     * SEEK_TO.
     */
    private int getSeekPosition() {
        int seekPosition = 0;

        if (getSeekBar() != null) {
            seekPosition = seekBar.getProgress();
        }

        return seekPosition;
    }

    private void hideDownloadProgress() {
        if (downloadProgressBar == null) {
            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgressBar != null) {
            downloadProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the bar and the current-time text to zero, as when playback stops or a broadcast
     * targets another track.
     */
    private void resetSeekBar() {
        SeekBar seekBar = getSeekBar();
        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    private void startAudioService(Intent intent) {
        // Starting the service as well as binding keeps it running after this screen unbinds in
        // onStop.
        startService(intent);

        // When already bound, no connection callback will follow, so the seek bar is refreshed
        // directly.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Needs a playlist and a valid trackIndex. Stream-only and live items are streamed.
     * Downloadable remote items are played from cache when a copy exists, streamed in STREAM mode,
     * and otherwise downloaded with autoplay. Each PLAY intent carries the track index, player
     * type 2 and the seek bar position.
     */
    private void playEpisode(final PlaybackMode mode) {
        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(trackIndex)) {
            return;
        }

        // The playlist is pushed into the bound service first, marked as changed and tagged with
        // type 2, so TRACK_INDEX in the PLAY intent refers to this playlist.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setPlaylistChanged(true);
        }

        AudioItem item = playlist.get(trackIndex);
        if (item == null) {
            return;
        }

        // Streaming or playing?

        if (item.isLiveStream() || item.isStreamOnly()) {
            // This audio file can only be streamed. Start streaming.

            Intent intent = new Intent("com.mivorio.dev128364.app130670.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev128364.app130670.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev128364.app130670.extra.PLAYER_TYPE", 2);

            int seekPosition = getSeekPosition();
            intent.putExtra("com.mivorio.dev128364.app130670.extra.SEEK_TO", seekPosition);

            // Storing the start position keeps the cache's position equal to the one sent in
            // SEEK_TO.
            if (audioCacheService != null) {
                audioCacheService.setPlaybackPosition(item.uri, seekPosition);
            }

            // The status is set before the service reports back; the next STATE_CHANGED broadcast
            // replaces it.
            setStatusText(CacheState.PLAYING);

            startAudioService(intent);
        } else if (!item.isLocalFile() && item.isDownloadable()) {
            // This audio file can be cached and streamed. Determine whether it has already been
            // cached. If so, play it. If not stream it.

            AudioCacheService cacheService = audioCacheService;
            if (cacheService != null) {
                if (cacheService.hasCachedCopy(item.uri)) {
                    // The file is already in the cache or was just downloaded. Play it.

                    Intent intent = new Intent("com.mivorio.dev128364.app130670.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev128364.app130670.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev128364.app130670.extra.PLAYER_TYPE", 2);

                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.mivorio.dev128364.app130670.extra.SEEK_TO", seekPosition);
                    cacheService.setPlaybackPosition(item.uri, seekPosition);

                    CacheState state;
                    // Shows STREAMING when the service is already streaming this same file, and
                    // PLAYING otherwise.
                    if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                        state = CacheState.STREAMING;
                    } else {
                        state = CacheState.PLAYING;
                    }

                    setStatusText(state);
                    startAudioService(intent);
                } else if (mode == PlaybackMode.STREAM) {
                    // Stream the file

                    Intent intent = new Intent("com.mivorio.dev128364.app130670.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev128364.app130670.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev128364.app130670.extra.PLAYER_TYPE", 2);

                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.mivorio.dev128364.app130670.extra.SEEK_TO", seekPosition);
                    cacheService.setPlaybackPosition(item.uri, seekPosition);

                    CacheState state;
                    // The reverse of the cached case: PLAYING when the service already plays a
                    // local copy of this file, and STREAMING otherwise.
                    if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) {
                        state = CacheState.PLAYING;
                    } else {
                        state = CacheState.STREAMING;
                    }

                    setStatusText(state);
                    startAudioService(intent);
                } else if (canDownloadFile(item.uri)) {
                    String audioFile = item.uri;
                    if (audioFile != null && audioFile.length() > 0) {
                        // The stored position is set first, so playback triggered after the
                        // download can start where the bar stands.
                        if (NetworkPolicy.isStorageAvailable()) {
                            // Download and play
                            cacheService.setPlaybackPosition(item.uri, getSeekPosition());
                            // The flag and the play intent passed with the file set this download
                            // to play once finished. A false return means the download never
                            // started, which is why the toast is shown.
                            if (!cacheService.startDownload(audioFile, false, true, Podcast38844.createPlayPendingIntent(this,
                                    playlist, trackIndex, item.title, IdGenerator.nextId()))) {
                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else {
                // There is no intent fallback for playback when the cache service is unbound; only
                // the toast is shown.
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            // Pauses only when the service is on this playlist and track; otherwise the tap does
            // nothing.
            boolean pausePlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
            if (pausePlaylist) {
                if (audioCacheService != null) {
                    // The cache is marked PAUSED before the PAUSE intent, so status reads made
                    // before the service's broadcast already see it.
                    audioCacheService.setStatus(getCurrentFile(), CacheState.PAUSED);
                }

                Intent intent = new Intent("com.mivorio.dev128364.app130670.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * The context menu is registered on three views. Skipping ids that are already present keeps
     * an entry from appearing twice.
     */
    private static void addMenuItem(final ContextMenu menu, final int itemId, final int textId) {
        if (menu.findItem(itemId) == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, textId);
        }
    }

    /**
     * Wires the controls and their context menus, works out the track to show from saved state or
     * the launching intent, loads the ad and routes the volume keys to media volume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast38844_activity_title);

        // Inflate the music controls

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            // Inflates the episode controls into the stub. NO_ID lets the inflated root keep its
            // own id instead of taking the stub's.
            musicControls.setLayoutResource(R.layout.episode_controls);

            musicControls.setInflatedId(View.NO_ID);

            // If inflate doesn't return a view then hide the ViewStub.

            View inflatedView = musicControls.inflate();
            if (inflatedView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // A long press on play, pause or the button area opens the menu built by
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (activityId == -1) {
            activityId = ActivityIntentFactory.getActivityIndex(this, "com.mivorio.dev128364.app130670.Podcast38844");
        }

        // Restore the currently active track

        if (savedInstanceState != null) {
            // Restores the shown index. The track is loaded here only when a playlist is already
            // set; otherwise onStart loads it.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        // Takes the manager's current playlist and the launching intent's TRACK_INDEX. loadTrack
        // ignores -1 or an index with no item.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);

                Playlist currentPlaylist = Podcast38844_PlaylistManager.getCurrentPlaylist();
                playlist = currentPlaylist;
                loadTrack(index);
            }
        }

        // Ad support

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Allow the volume controls to adjust media volume.

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyToolbarColor to derive the tint from the toolbar theme.
        applyToolbarColor(-1);
    }

    private void applyToolbarColor(int color) {
        // -1 resolves the toolbar theme's primary text colour. If the theme attribute is absent,
        // the tint keeps its current value.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapContext(this, toolbarTheme));
                tintColor = color;
            }
        } else {
            tintColor = color;
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            // SRC_IN keeps the icon's shape and replaces its colour with the tint.
            playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(tintColor);
        }

        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(tintColor);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(tintColor);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(tintColor);
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(tintColor);
        }
    }

    /**
     * Builds the long-press menu with ids 11 to 19 handled in onContextItemSelected. Uncached
     * downloadable files get download, cancel and stream entries; cached or non-downloadable ones
     * get play. Pause, stop, rewind and delete depend on playback and cache state.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.get(trackIndex);
            // This branch covers downloadable files without a cached copy.
            if (item != null && item.isDownloadable() && !audioCacheService.hasCachedCopy(getCurrentFile())) {
                if (downloadEnabled && canDownloadFile(getCurrentFile())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                // Cancel is offered while the file is queued as well as while it is downloading.
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                String audioFile = getCurrentFile();
                boolean canStream = false;
                if (audioCacheService != null) {
                    CacheState state = audioCacheService.getStatus(audioFile);
                    // Streaming is offered unless the file is STREAMING, DOWNLOADING, DOWNLOADED,
                    // PLAYING or PAUSED. For example, QUEUED or NONE still allow it.
                    canStream = state != CacheState.STREAMING && state != CacheState.DOWNLOADING
                            && state != CacheState.DOWNLOADED && state != CacheState.PLAYING && state != CacheState.PAUSED;
                }

                if (canStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                if (isCurrentlyPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isCurrentlyPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                // Play is offered unless the service is playing this exact track. While unbound,
                // isCurrentlyPlaying is false, so Play always appears.
                if (audioService == null) {
                    if (!isCurrentlyPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isCurrentlyPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }

                    if (isCurrentlyPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentlyPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind appears only when the bar shows progress above 0.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete appears whenever a cached copy exists, in either branch above.
            if (audioCacheService.hasCachedCopy(getCurrentFile())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Handles ids 11 to 19. Most cases return true directly. Case 11 with a found item, and cases
     * 14 and 15, break to the shared tail below.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.get(trackIndex);
                    if (audioItem != null) {
                        // A fresh request code from IdGenerator is passed to
                        // createPlayPendingIntent for the autoplay intent of this download.
                        int requestCode = IdGenerator.nextId();
                        String title = audioItem.title;

                        PendingIntent intent = Podcast38844.createPlayPendingIntent(this, playlist, trackIndex, title, requestCode);

                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentFile(), false, true, intent);
                        } else {
                            Context context = getApplicationContext();
                            Intent downloadIntent = new Intent("com.mivorio.dev128364.app130670.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev128364.app130670.extra.FROM_URI", getCurrentFile());
                            downloadIntent.putExtra("com.mivorio.dev128364.app130670.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev128364.app130670.extra.AUTOPLAY_INTENT", intent);
                            startService(downloadIntent);
                        }

                        break;
                    }
                }

                return true;
            }
            case 12: {
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                } else {
                    Context context = getApplicationContext();
                    Intent downloadIntent = new Intent("com.mivorio.dev128364.app130670.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev128364.app130670.extra.FROM_URI", getCurrentFile());
                    downloadIntent.putExtra("com.mivorio.dev128364.app130670.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }

                return true;
            }
            case 13: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }

                return true;
            }
            case 14: {
                playEpisode(PlaybackMode.STREAM);
                break;
            }
            case 15: {
                playEpisode(playbackMode);
                break;
            }
            case 16: {
                // Pause acts only when the service is on this track.
                if (isCurrentlyPlaying()) {
                    pausePlayback();
                }

                return true;
            }
            case 17: {
                // Stop is sent for any track of this playlist, not only the shown one.
                if (isPlaylistActive()) {
                    Context context = getApplicationContext();
                    Intent intent = new Intent("com.mivorio.dev128364.app130670.audio.action.STOP", null, context, AudioService.class);
                    startService(intent);
                }

                return true;
            }
            case 18: {
                if (isPlaylistActive()) {
                    // Seeks the service's current track to 0 and stores 0 for it. The bar is
                    // zeroed only when that track is the shown one.
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setPlaybackPosition(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentlyPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                return true;
            }
            case 19: {
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    Context context = getApplicationContext();
                    Intent downloadIntent = new Intent("com.mivorio.dev128364.app130670.AudioCache.action.DELETE", null, context, AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev128364.app130670.extra.FROM_URI", getCurrentFile());
                    startService(downloadIntent);
                }

                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }

        // Reached only through the break in cases 11, 14 and 15.
        getActivityTitleForAnalytics();

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Kept so updateMenuItems and onPrepareOptionsMenu can change the items' visibility later.
        goToTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // With sharing on, the share item is pinned to the action bar with its icon; otherwise it
        // is removed.
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Takes the manager's current playlist when it has one. It loads TRACK_INDEX only when the
     * intent gives one, so an intent without it keeps the shown track.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            // Update the current playlist

            Playlist currentPlaylist = Podcast38844_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }

            // If the intent specifies a track index then load that track.

            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                loadTrack(index);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        // Handle item selection
        switch (item.getItemId()) {
            // Jumps to the playlist's current index. With index -1 the no-current-track toast is
            // shown, and with no playlist the no-playlist toast.
            case R.id.goto_current_track: {
                String message = getString(R.string.no_current_track);

                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    // Returning here skips the toast below.
                    if (index != -1) {
                        loadTrack(index);
                        return true;
                    }
                } else {
                    message = getString(R.string.error_no_playlist);
                }

                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.download: {
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                } else {
                    Context context = getApplicationContext();
                    Intent downloadIntent = new Intent("com.mivorio.dev128364.app130670.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev128364.app130670.extra.FROM_URI", getCurrentFile());
                    downloadIntent.putExtra("com.mivorio.dev128364.app130670.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }

                return true;
            }
            case R.id.cancel_download: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }

                return true;
            }
            case R.id.delete: {
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    Context context = getApplicationContext();
                    Intent downloadIntent = new Intent("com.mivorio.dev128364.app130670.AudioCache.action.DELETE", null, context, AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev128364.app130670.extra.FROM_URI", getCurrentFile());
                    startService(downloadIntent);
                }

                return true;
            }
            // Same steps as context entry 18.
            case R.id.rewind: {
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setPlaybackPosition(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentlyPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                return true;
            }
            case R.id.stop: {
                if (isPlaylistActive()) {
                    Context context = getApplicationContext();
                    Intent stopIntent = new Intent("com.mivorio.dev128364.app130670.audio.action.STOP", null, context, AudioService.class);
                    startService(stopIntent);
                }

                return true;
            }
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            }
            // Shares "title (subtitle, artist, date) uri" as plain text inside the listening_to
            // string. For example, with no subtitle, artist "X" and a parseable date, the result
            // is "Title (X, date) uri". An unparseable date is left out. Without a playlist the
            // activity title is shared.
            case R.id.share: {
                String title = getTitle().toString();
                if (playlist != null) {
                    String shareText = "";
                    AudioItem audioItem = playlist.get(trackIndex);
                    if (audioItem != null) {
                        String trackTitle = audioItem.title;
                        String subtitle = audioItem.subtitle;
                        String artist = audioItem.artist;
                        String pubDate = audioItem.date;
                        boolean displaySubtitle = subtitle != null && subtitle.length() > 0;
                        boolean displayArtist = artist != null && artist.length() > 0;
                        boolean displayPubDate = pubDate != null && pubDate.length() > 0;
                        if (displaySubtitle || displayArtist || displayPubDate) {
                            trackTitle = trackTitle + " (";

                            if (displaySubtitle) {
                                trackTitle += subtitle;
                                if (displayArtist) {
                                    trackTitle += ", " + artist;
                                }

                                if (displayPubDate) {
                                    Date pubDateValue = DateParser.parse(pubDate);
                                    if (pubDateValue != null) {
                                        trackTitle += ", " + DateUtils.formatDateTime(this, pubDateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (displayArtist) {
                                trackTitle += artist;
                                if (displayPubDate) {
                                    Date pubDateValue = DateParser.parse(pubDate);
                                    if (pubDateValue != null) {
                                        trackTitle += ", " + DateUtils.formatDateTime(this, pubDateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (displayPubDate) {
                                Date pubDateValue = DateParser.parse(pubDate);
                                if (pubDateValue != null) {
                                    trackTitle += DateUtils.formatDateTime(this, pubDateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            trackTitle += ")";
                        }

                        // When the index has no item, shareText stays empty and an empty title is
                        // shared.
                        shareText = trackTitle + " " + audioItem.uri;
                    }

                    title = shareText;
                }

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(intent);
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Runs after each invalidation. Go to current track shows when the service holds this playlist
     * with a current index other than -1 and different from the shown one. The three cache items
     * are recomputed from scratch, and here a queued file also shows cancel.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Prepare the Goto Current Track menu item
        if (goToTrackItem != null) {
            if (playlist == null || audioService == null) {
                goToTrackItem.setVisible(false);
            } else {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                if (sameList && index != -1 && index != trackIndex) {
                    goToTrackItem.setVisible(true);
                } else {
                    goToTrackItem.setVisible(false);
                }
            }
        }

        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String audioFile = getCurrentFile();
            AudioItem item = playlist.get(trackIndex);

            boolean isDownloadable = item != null && item.isDownloadable() && !audioCacheService.hasCachedCopy(audioFile);

            if (downloadItem != null) {
                boolean canDownload = isDownloadable && canDownloadFile(audioFile);
                downloadItem.setVisible(canDownload);
            }

            if (cancelDownloadItem != null) {
                boolean canCancelDownload = isDownloadable && isQueuedOrDownloading(audioFile);
                cancelDownloadItem.setVisible(canCancelDownload);
            }

            if (deleteItem != null) {
                boolean canDelete = item != null && item.isDownloadable() && audioCacheService.hasCachedCopy(getCurrentFile());
                deleteItem.setVisible(canDelete);
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }

            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Stores the shown index under the key that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("Track", trackIndex);
    }

    /**
     * Reloads the playlist and track, reads the play mode, binds both services, registers the
     * receivers and refreshes the seek bar. onStop undoes the bindings and registrations, so each
     * start begins from an unbound state.
     */
    @Override
    public void onStart() {
        super.onStart();

        // If a playlist has been set then see if a track has been specified.

        if (playlist == null) {
            // The manager's current playlist is used only when none is held, so a playlist adopted
            // from the service survives a stop and restart.
            playlist = Podcast38844_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // A known index, for example one restored from saved state, wins over the intent's
            // TRACK_INDEX.
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent defaultIntent = getIntent();
                if (defaultIntent != null) {
                    int index = defaultIntent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        loadTrack(index);
                    }
                }
            }
        }

        // Get the default play mode (stream or download/play)

        playbackMode = PodcastPreferences.readPlayMode(this);

        // The audio service is bound with a START intent tagged type 2 but not started here. It is
        // started only when playback is requested.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev128364.app130670.audio.action.START", null, getApplicationContext(), AudioService.class);
            startIntent.putExtra("com.mivorio.dev128364.app130670.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started and bound with BIND_IMPORTANT. When it is already bound,
        // the shared file is switched and merged again, as the connection callback does.
        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev128364.app130670.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound) {
            if (audioCacheService != null) {
                audioCacheService.setActiveFile("audio_cache.dat");
                audioCacheService.mergeFile(CACHE_FILE);
            }
        }

        // Each receiver is created and registered once per start. onStop nulls it, so the next
        // onStart registers a new one.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev128364.app130670.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev128364.app130670.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev128364.app130670.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev128364.app130670.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev128364.app130670.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev128364.app130670.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev128364.app130670.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev128364.app130670.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev128364.app130670.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev128364.app130670.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev128364.app130670.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev128364.app130670.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev128364.app130670.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev128364.app130670.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev128364.app130670.AudioCache.broadcast.ERROR");
            intentFilter.addAction("com.mivorio.dev128364.app130670.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev128364.app130670.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                broadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
            }
        }

        // Has no effect until the service connects, because updateSeekBar needs audioService. The
        // connection callback calls it again.
        updateSeekBar();
    }

    /**
     * Saves the cache through AudioCacheService.saveCache before the reference is dropped, then
     * releases both services, including binds still pending, and unregisters the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the cache

        AudioCacheService.saveCache(this, audioCacheService);

        // If we're bound or binding to the service then unbind now

        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }

        if (audioCacheBound || audioCacheBinding) {
            unbindService(audioCacheServiceConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            audioCacheService = null;
        }

        // Unregister the receivers while the activity isn't visible.

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Only these two cached views are cleared. The next use of each finds the view again.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Applies the toolbar swatch to the controls and header backgrounds and passes the body text
     * colour on as the tint.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, final int bodyTextColor) {
        // -1 means no swatch, so the backgrounds are left as they are.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }

            LinearLayout head = (LinearLayout) findViewById(R.id.episode_header);
            if (head != null) {
                head.setBackgroundColor(toolbarColor);
            }
        }

        // A bodyTextColor of -1 makes applyToolbarColor fall back to the theme colour.
        applyToolbarColor(bodyTextColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Plays in the mode read from preferences in onStart.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playEpisode(playbackMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses through pausePlayback, which acts only while the service is on the shown track.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast38844_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
