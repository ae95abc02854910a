/*
 * Shows one podcast episode from the current playlist and lets the user play, pause, stop, rewind,
 * seek, download, cancel a download and delete the cached copy. In onStart it binds to an audio
 * playback service and an audio cache service, and in onStop it unbinds them. When a service is
 * not bound yet, several actions fall back to startService intents. Three local broadcast
 * receivers, registered between onStart and onStop, feed playback state, positions, download
 * progress and cache changes back into the status text, seek bar, play/pause buttons and menus.
 * The playlist and trackIndex fields are the shared state almost every method reads, and showTrack
 * refreshes the whole view from them.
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

import com.mivorio.dev128364.app130670.CacheItem.CacheState;

import java.util.Date;

/**
 * Plugs into the MivorioActivity frame by overriding its hooks further down: content layout,
 * toolbar swatch, parent reachability, detail mode and analytics names.
 */
public class Podcast38663_Episode extends MivorioActivity {
    /**
     * Static, so one value serves every instance. It gates the download entries in both the
     * context menu and the options menu.
     */
    private static boolean allowDownloads = true;
    /**
     * Static helper consulted only by isParentReachable.
     */
    private static ParentChecker navigationHelper  = new ParentChecker();

    /**
     * -1 means the index has not been looked up yet. onCreate fills it from ActivityIntentFactory,
     * and showTrack uses it to fetch the podcast title.
     */
    int podcastId  = -1;
    /**
     * Index of the shown item in playlist, or -1 when nothing is shown. showTrack changes it only
     * for an index whose item exists. It is saved under the "Track" key and read back in onCreate.
     */
    private int trackIndex  = -1;
    /**
     * When false, onCreateOptionsMenu removes the share entry instead of pinning it to the action
     * bar.
     */
    private boolean shareEnabled = true;
    /**
     * Starts as STREAM and is replaced from PodcastPreferences on each onStart. For a remote item
     * with no cached copy, it decides between streaming and downloading with autoplay.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    /**
     * Obtained from the binder in onServiceConnected. It is null before that and again after
     * onStop or a disconnect, so callers test it first or go through isPlaylistActive and
     * isCurrentlyPlaying, which include that test.
     */
    private AudioService audioService;
    /**
     * The requested flag is set before bindService so that onStart and startPlayerService do not
     * bind twice while a connection is pending. onStop unbinds when either flag is set, which
     * covers a bind whose callback never arrived.
     */
    private boolean audioServiceBound, audioBindRequested;
    /**
     * Cache service reference with the same lifecycle as audioService. When it is null, status
     * lookups report CacheState.NONE and download checks report false.
     */
    private AudioCacheService audioCacheService;
    /**
     * Same pairing as the audio flags. Here the requested flag also controls whether onStart
     * starts and binds the cache service or only re-selects its cache files.
     */
    private boolean cacheServiceBound, cacheBindRequested;

    /**
     * Runs the delayed status restore that the cache receiver schedules after a deletion.
     */
    private final Handler handler = new Handler();

    /**
     * Shared with the audio service. When both hold the same playlist, onServiceConnected swaps
     * this field for the service's own instance so current-index changes are seen directly.
     */
    private Playlist playlist;
    /**
     * Flipped on each blinkTimer tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean blinkOn;

    // Menu items that change depending on the state, cached from the menu.
    private MenuItem goToCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Last toolbar swatch color other than the white sentinel. It is applied as the background of
     * the controls and the episode header.
     */
    private int toolbarColor;
    /**
     * Tint for the play/pause icons and the time, status, track and date texts. applyThemeColor
     * replaces it with the toolbar theme's text color or the swatch title color.
     */
    private int iconColor = 0xDFFFFFFF;

    /**
     * The view references below are looked up lazily and kept. onStop drops statusText and seekBar
     * so they are found again after a restart.
     */
    private ImageButton playButton, pauseButton;
    private View buttonsView;
    private SeekBar seekBar;
    private TextView timeCurrent, timeTotal, statusText;
    private ProgressBar downloadProgress;
    
    /**
     * One listener of each kind is shared between its button and the buttons container.
     * updatePlayButtons switches which one the container uses.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    
    /**
     * Each receiver is non-null only from onStart until onStop. The null test in onStart is what
     * prevents registering twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Handles ids 11 to 19, which only onCreateContextMenu adds through addMenuItem. Any other id
     * goes to the base class. Each handled case returns true even when its guard lets nothing
     * happen.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        AudioItem audioItem;
        PendingIntent autoPlayIntent;

        switch(item.getItemId()) {
            // Stream ignores the preferred mode, so an uncached remote item is streamed rather
            // than downloaded.
            case 14: // Stream
                startPlayback(PlaybackMode.STREAM);
                getActivityTitleForAnalytics();
                return true;
            // Play uses the mode read from preferences in onStart, so it may start a download with
            // autoplay instead of playback.
            case 15: // Play
                startPlayback(playbackMode);
                getActivityTitleForAnalytics();
                return true;
            case 16: // Pause
                // Pause is sent only when the service holds this playlist and its current index is
                // the shown track.
                if (isCurrentlyPlaying()) {
                    pausePlayback();
                }
                return true;
            case 17: // Stop
                // Stop applies to whatever track of this playlist the service is on, not only the
                // shown one.
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev128364.app130670.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 12: // Download
                // With the cache service bound the call is direct. Otherwise a DOWNLOAD intent
                // carries the uri with AUTOPLAY false, so the request still reaches the cache
                // service through startService.
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false);
                } else {
                    intent = new Intent("com.mivorio.dev128364.app130670.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev128364.app130670.extra.FROM_URI",
                            getCurrentUri());
                    intent.putExtra("com.mivorio.dev128364.app130670.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            // Builds a PendingIntent that reopens and plays this track once the file is in. A
            // fresh IdGenerator request code gives each download its own PendingIntent instead of
            // reusing an earlier matching one.
            case 11: // Download and play
                if (playlist != null) {
                    audioItem = playlist.get(trackIndex);
                    if (audioItem != null) {
                        int requestCode = IdGenerator.nextId();
                        String title = audioItem.title;
                        autoPlayIntent = Podcast38663.buildPlayPendingIntent(this,
                                playlist, trackIndex, title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentUri(), false, true, autoPlayIntent);
                        } else {
                            intent = new Intent("com.mivorio.dev128364.app130670.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev128364.app130670.extra.FROM_URI",
                                    getCurrentUri());
                            intent.putExtra("com.mivorio.dev128364.app130670.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev128364.app130670.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case 13: // Cancel download
                // Cancel has no intent fallback, so it does nothing while the cache service is
                // unbound.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case 19: // Delete
                // Delete follows the download pattern: a direct call when bound, otherwise a
                // DELETE intent carrying the uri.
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUri());
                } else {
                    intent = new Intent("com.mivorio.dev128364.app130670.AudioCache.action.DELETE",
                            null, getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev128364.app130670.extra.FROM_URI",
                            getCurrentUri());
                    startService(intent);
                }
                return true;
            case 18: // Rewind
                // Seeks the service to 0 and stores position 0 for the playlist's current item,
                // which can differ from the shown track. The seek bar is reset only when the shown
                // track is the one the service is on.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setPlaybackPosition(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentlyPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The broadcast manager is fetched first because onStart registers all three receivers
        // with it.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast38663_activity_title);

        // Inflates the episode controls layout into the music_controls stub. NO_ID leaves the
        // inflated root with the id its own layout gives it, and the stub is hidden if inflation
        // yields nothing.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons found here get their click listeners, and registerForContextMenu makes a long
        // press on play, pause or their container open the menu built in onCreateContextMenu.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
        
        // Looked up only while still -1, so a value already set on this instance is kept.
        if (podcastId == -1) {
            podcastId = ActivityIntentFactory.getActivityIndex(this,
                "com.mivorio.dev128364.app130670.Podcast38663");
        }

        // Reads back the index saved by onSaveInstanceState. onStart then shows it, because it
        // loads the playlist and calls showTrack whenever trackIndex is not -1.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast38663_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }
        
        // Loads a content ad into the layout slot. onDelayedAdLoad repeats the same call later.
        AdHelper.loadContentAd(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));

        // Routes the hardware volume keys to the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The white sentinel asks applyThemeColor to take the icon color from the toolbar theme
        // instead of using white.
        applyThemeColor(0xFFFFFFFF);
    }

    /**
     * Chooses how to start the shown item. Local files and assets always go straight to the
     * service. For remote items that are not stream-only, a cached copy is played, and otherwise
     * STREAM mode streams while download mode starts a download that autoplays. Every PLAY intent
     * resumes from the current seek bar value.
     */
    private void startPlayback(PlaybackMode playbackMode) {
        AudioItem item;

        // Nothing happens without a playlist or when trackIndex is outside it, for example when it
        // is -1.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // Make sure the playlist is set up correctly in the
            // service
            if (audioService != null) {
                // The shown playlist is pushed into the service before the PLAY intent so that
                // TRACK_INDEX refers to this list. playerType 2 matches the PLAYER_TYPE extra and
                // the only type AudioServiceReceiver reacts to.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setPlaylistChanged(true);
            }
            
            item = playlist.get(trackIndex);
            if (item != null && (item.isLocalFile() || item.isAsset())) {
                Intent intent = new Intent("com.mivorio.dev128364.app130670.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);

                // The seek bar maximum is the duration in milliseconds, so SEEK_TO is in
                // milliseconds too. For example, a 300-second episode has a maximum of 300000, and
                // a seek bar at 90000 resumes at 90 seconds.
                intent.putExtra("com.mivorio.dev128364.app130670.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev128364.app130670.extra.PLAYER_TYPE", 2);
                
                int progress = getSeekProgress();
                intent.putExtra("com.mivorio.dev128364.app130670.extra.SEEK_TO", progress);
                // Stores the same position in the cache service so it survives leaving the screen.
                if (audioCacheService != null) {
                    audioCacheService.setPlaybackPosition(item.uri, progress);
                }
                
                // The status is shown as PLAYING at once; receiver broadcasts correct it when the
                // service reports its real state.
                showStatus(CacheState.PLAYING);

                startPlayerService(intent);

            } else if (item != null && !item.isStreamOnly() && item.isRemote()) {
                if (audioCacheService != null) {
                    // Plays the cached copy. The status reads STREAMING only if the service is
                    // already streaming this very item; otherwise it reads PLAYING.
                    if (audioCacheService.hasCachedCopy(item.uri)) {
                        Intent intent = new Intent("com.mivorio.dev128364.app130670.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);

                        intent.putExtra("com.mivorio.dev128364.app130670.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev128364.app130670.extra.PLAYER_TYPE", 2);
                        
                        int progress = getSeekProgress();
                        intent.putExtra("com.mivorio.dev128364.app130670.extra.SEEK_TO", progress);
                        audioCacheService.setPlaybackPosition(item.uri, progress);
                        
                        CacheState state;
                        if (audioService != null &&
                                isCurrentItem(audioService.getCurrentItem().uri) &&
                                audioService.isStreaming()) {
                            state = CacheState.STREAMING;
                        } else {
                            state = CacheState.PLAYING;
                        }
                        showStatus(state);

                        startPlayerService(intent);
                    } else {
                        // Item is not in the cache

                        if (playbackMode == PlaybackMode.STREAM) {

                            // The cache service is known to be bound in this branch. The label
                            // reads PLAYING only if the service is already playing a local file
                            // for this item; otherwise it reads STREAMING.
                            Intent intent = new Intent("com.mivorio.dev128364.app130670.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);

                            intent.putExtra("com.mivorio.dev128364.app130670.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev128364.app130670.extra.PLAYER_TYPE", 2);

                            int progress = getSeekProgress();
                            intent.putExtra("com.mivorio.dev128364.app130670.extra.SEEK_TO", progress);
                            audioCacheService.setPlaybackPosition(item.uri, progress);
                            
                            CacheState state;
                            if (audioService != null &&
                                    isCurrentItem(audioService.getCurrentItem().uri) &&
                                    audioService.isPlayingLocalFile()) {
                                state = CacheState.PLAYING;
                            } else {
                                state = CacheState.STREAMING;
                            }
                            showStatus(state);

                            startPlayerService(intent);

                        } else { // MODE_DOWNLOAD

                            // If it can't be downloaded then nothing more to do
                            if (!canDownload(item.uri)) {
                                return;
                            }

                            // An item with a null or empty uri cannot be downloaded, so the method
                            // stops here.
                            String pathName = item.uri;
                            if (pathName == null || pathName.length() <= 0) {
                                // Can't download an empty file name
                                return;
                            }

                            // Checks storage before starting the download; if storage is
                            // unavailable the user gets a toast instead.
                            if (NetworkPolicy.isStorageAvailable()) {
                                int progress = getSeekProgress();
                                audioCacheService.setPlaybackPosition(item.uri, progress);
                                String uri = item.uri;
                                // startDownload returns false when it cannot start, which is
                                // reported with a toast. Autoplay is on here, with the play intent
                                // the service fires once the file is in; the menu Download entries
                                // pass false.
                                if (!audioCacheService.startDownload(uri, false, true, Podcast38663.buildPlayPendingIntent(this,
                                        playlist, trackIndex, item.title, IdGenerator.nextId()))) {
                                    Toast.makeText(this, R.string.error_unable_to_start_download,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_external_storage_not_available,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } else {
                    // Without the cache service there is no way to tell whether a remote item is
                    // cached, so nothing is started and a toast is shown.
                    Toast.makeText(this, R.string.error_unable_to_access_cache,
                            Toast.LENGTH_LONG).show();
                }
            }

        }
    }

    /**
     * Returns 0 when the seek bar view does not exist, so playback then starts from the beginning.
     */
    private int getSeekProgress() {
        int progress = 0;
        if (getSeekBar() != null) {
            progress = seekBar.getProgress();
        }
        return progress;
    }

    /**
     * Starts the service before binding so it keeps running after this activity unbinds in onStop.
     * When already bound the seek bar is refreshed now; otherwise onServiceConnected refreshes it
     * once the bind completes.
     */
    private void startPlayerService(Intent intent) {
        startService(intent);
        if (!audioServiceBound) {
            audioBindRequested = true;
            bindService(intent,
                    audioServiceConnection,
                    BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * The white sentinel means resolve the color from the toolbar theme's primary text color. If
     * the theme attribute is 0, iconColor keeps its previous value. Any other color is used as
     * given. The icons are tinted with SRC_IN so only their opaque pixels take the color.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == 0xFFFFFFFF) {
            int toolbarThemeAttr = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                themeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapContext(this, toolbarThemeAttr));
                iconColor = themeColor;
            }
        } else {
            iconColor = themeColor;
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        textView = (TextView)findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        textView = (TextView)findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        textView = (TextView)findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
    }

    /**
     * Shows exactly one of play and pause. The container's click then does the opposite of the
     * current state: pause while playing, play otherwise.
     */
    private void updatePlayButtons(boolean isPlayingNow) {
        
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        
        if (buttonsView != null) {
            if (isPlayingNow) {
                buttonsView.setOnClickListener(pauseClickListener);
            } else {
                buttonsView.setOnClickListener(playClickListener);
            }
        }
        if (playButton != null) {
            playButton.setVisibility(isPlayingNow ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlayingNow ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Plays in the preferred mode, the same path as the context menu's Play entry.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            startPlayback(playbackMode);
            getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Acts only when the service's playlist and index match the shown track. The cache entry is
     * marked PAUSED before the PAUSE intent, so status lookups already see it when the service
     * broadcasts.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    audioService.currentIndex == trackIndex) {
                // This is the song that is currently playing
                if (audioCacheService != null) {
                    String uri = getCurrentUri();
                    audioCacheService.setStatus(uri, CacheState.PAUSED);
                }
                Intent intent = new Intent("com.mivorio.dev128364.app130670.audio.action.PAUSE", null,
                        getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Builds the entries fresh each time the menu opens. Without a bound cache service or a
     * playlist only the header is set. Remote items with no cached copy get download, cancel and
     * stream choices; local or cached items get play. Both kinds get pause, stop, rewind and
     * delete when their conditions hold.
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
            if (item != null && item.isRemote() &&
                    !audioCacheService.hasCachedCopy(getCurrentUri())) {

                // Download Option
                if (allowDownloads) {
                    // Download entries appear only when canDownload allows the current cache
                    // state, for example NONE or ERROR but not QUEUED or DOWNLOADING.
                    if (canDownload(getCurrentUri())) {
                        addMenuItem(menu,
                                11,
                                R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu,
                                12,
                                R.string.audio_context_menu_download);
                    }
                }

                // Cancel Download Option
                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItem(menu,
                            13,
                            R.string.audio_context_menu_cancel_download);
                }

                // Stream Option
                boolean canStream = true;
                // Stream is offered only if the cache state is none of these five. For example, an
                // item already DOWNLOADING or PAUSED gets no Stream entry.
                if (audioCacheService != null) {
                    String fileName = getCurrentUri();
                    CacheState cacheState = audioCacheService.getStatus(fileName);
                    if (cacheState == CacheState.STREAMING ||
                            cacheState == CacheState.DOWNLOADING ||
                            cacheState == CacheState.DOWNLOADED ||
                            cacheState == CacheState.PLAYING ||
                            cacheState == CacheState.PAUSED) {
                        canStream = false;
                    }
                }
                if (canStream) {
                    addMenuItem(menu,
                            14,
                            R.string.audio_context_menu_stream);
                }

                // Pause Option
                if (isCurrentlyPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu,
                            16,
                            R.string.audio_context_menu_pause);
                }

                // Stop Option
                if (isCurrentlyPlaying() &&
                        (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu,
                            17,
                            R.string.audio_context_menu_stop);
                }

            } else {
                // With no service, isCurrentlyPlaying is false, so the condition short-circuits
                // before audioService is touched and Play is always added.
                if (audioService == null) {
                    // Play Option
                    if (!isCurrentlyPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu,
                                15,
                                R.string.audio_context_menu_play);
                    }

                } else {
                    // Play Option
                    if (!isCurrentlyPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu,
                                15,
                                R.string.audio_context_menu_play);
                    }

                    // Pause Option
                    if (isCurrentlyPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu,
                                16,
                                R.string.audio_context_menu_pause);
                    }

                    // Stop Option
                    if (isCurrentlyPlaying() &&
                            (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu,
                                17,
                                R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind Option
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu,
                        18,
                        R.string.audio_context_menu_rewind);
            }

            // Delete option
            if (audioCacheService.hasCachedCopy(getCurrentUri())) {
                addMenuItem(menu,
                        19,
                        R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Skips an id that is already present, so repeated calls never add duplicate entries. Items
     * are added with no group and no explicit order, so they appear in call order.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int title) {
        MenuItem menuItem = menu.findItem(itemId);
        if (menuItem == null) {
            menu.add(ContextMenu.NONE, itemId, ContextMenu.NONE, title);
        }
    }

    /**
     * Reports false when the cache service is unbound. Otherwise it allows any state except
     * QUEUED, DOWNLOADING, DOWNLOADED and PLAYING; for example, PAUSED, CANCELLED and NONE all
     * permit a download.
     */
    private boolean canDownload(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheState cacheState = audioCacheService.getStatus(uri);
        return cacheState != CacheState.QUEUED &&
               cacheState != CacheState.DOWNLOADING &&
               cacheState != CacheState.DOWNLOADED &&
               cacheState != CacheState.PLAYING;
    }

    private boolean isQueuedOrDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheState cacheState = audioCacheService.getStatus(uri);
        return cacheState == CacheState.QUEUED ||
               cacheState == CacheState.DOWNLOADING;
    }

    /**
     * True when the service holds the same playlist, whatever track it is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Narrower than isPlaylistActive: the service must also be on the shown track. It does not
     * check whether audio is actually playing.
     */
    private boolean isCurrentlyPlaying() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentIndex == trackIndex;
    }

    /**
     * Returns the empty string when there is no playlist or no item at trackIndex. Uri comparisons
     * elsewhere reject empty strings, so nothing matches then.
     */
    private String getCurrentUri() {
        if (playlist == null) {
            return "";
        }
        AudioItem item = playlist.get(trackIndex);
        if (item == null) {
            return "";
        }
        return item.uri;
    }

    /**
     * Updates only items whose visibility actually changes, and requests a menu rebuild only in
     * that case. Without a cache service or playlist, all three download items are hidden. Here
     * cancel shows only for DOWNLOADING, while onPrepareOptionsMenu, which runs on the rebuild,
     * also shows it for QUEUED.
     */
    private void updateOptionsMenu() {
        boolean requestUpdate = false;
        boolean isVisible;
        if (audioCacheService == null || playlist == null) {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                requestUpdate = true;
            }
            if (cancelDownloadItem != null &&
                    cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                requestUpdate = true;
            }
            if (deleteItem != null &&
                    deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                requestUpdate = true;
            }
            if (requestUpdate) {
                supportInvalidateOptionsMenu();
            }
            return;
        }

        String uri = getCurrentUri();
        AudioItem item = playlist.get(trackIndex);
        boolean canBeDownloaded =
                item != null && item.isRemote() &&
                !audioCacheService.hasCachedCopy(uri);

        // Download option
        if (downloadItem != null) {
            isVisible = downloadItem.isVisible();
            boolean shouldBeVisible = canBeDownloaded && canDownload(uri);
            if (isVisible != shouldBeVisible) {
                requestUpdate = true;
                downloadItem.setVisible(shouldBeVisible);
            }
        }

        // Cancel download option
        if (cancelDownloadItem != null) {
            isVisible = cancelDownloadItem.isVisible();
            boolean shouldBeVisible = canBeDownloaded && isDownloading(uri);
            if (isVisible != shouldBeVisible) {
                requestUpdate = true;
                cancelDownloadItem.setVisible(shouldBeVisible);
            }
        }

        if (deleteItem != null) {
            // Delete option
            isVisible = deleteItem.isVisible();
            boolean shouldBeVisible = item != null && item.isRemote() &&
                    audioCacheService.hasCachedCopy(getCurrentUri());
            if (isVisible != shouldBeVisible) {
                requestUpdate = true;
                deleteItem.setVisible(shouldBeVisible);
            }
        }

        if (requestUpdate) {
            supportInvalidateOptionsMenu();
        }
    }

    private boolean isDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheState cacheState = audioCacheService.getStatus(uri);
        return cacheState == CacheState.DOWNLOADING;
    }

    /**
     * Keeps references to the items whose visibility depends on state so later updates skip
     * findItem. The result comes from the base class's three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // Inflate the menu; this adds items to the action bar
        // if it is present.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Cache the items that change depending on the state so they can
        // be updated quickly later.
        goToCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        MenuItem shareItem = null;
        if (shareEnabled) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    } 

    /**
     * Recomputes visibility on every menu preparation. Go to current shows when the service holds
     * this playlist and the playlist's current index is set and differs from the shown track.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToCurrentItem != null) {
            if (playlist == null || audioService == null) {
                goToCurrentItem.setVisible(false);
            } else {
                boolean isPlaylistCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                boolean isVisible  = isPlaylistCurrent &&
                                     currentIndex != -1 &&
                                     currentIndex != trackIndex;
                goToCurrentItem.setVisible(isVisible);
            }
        }

        // The download items follow the same rules as in updateOptionsMenu, except that here
        // allowDownloads is also required and cancel also covers QUEUED.
        if (allowDownloads && audioCacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem audioItem = playlist.get(trackIndex);
            boolean canBeDownloaded =
                    audioItem != null && audioItem.isRemote() &&
                    !audioCacheService.hasCachedCopy(uri);

            if (downloadItem != null) {
                boolean shouldBeVisible = canBeDownloaded && canDownload(uri);
                downloadItem.setVisible(shouldBeVisible);
            }
            if (cancelDownloadItem != null) {
                boolean shouldBeVisible = canBeDownloaded && isQueuedOrDownloading(uri);
                cancelDownloadItem.setVisible(shouldBeVisible);
            }
            if (deleteItem != null) {
                boolean shouldBeVisible = audioItem != null && audioItem.isRemote() &&
                        audioCacheService.hasCachedCopy(getCurrentUri());
                deleteItem.setVisible(shouldBeVisible);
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

    /**
     * Cases that set intent break out to startActivity at the end. Cases that act on their own
     * return directly.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this,
                        PodcastPreferences.class);
                break;
            case R.id.share:
                // With no playlist the shared text is the activity title. With a playlist but no
                // item at trackIndex, it stays the empty title string.
                String title = "";
                String link = getTitle().toString();
                if (playlist != null) {
                    AudioItem currentItem = playlist.get(trackIndex);
                    if (currentItem != null) {
                        title = currentItem.title;
                        String author = currentItem.author;
                        String album = currentItem.album;
                        String date = currentItem.date;
                        boolean hasAuthor = author != null && author.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        // Builds a text like "Title (Author, Album, Date) uri", leaving out empty
                        // parts. A date that fails to parse is dropped, so an item whose only
                        // extra field is such a date gets "Title () uri".
                        if (hasAuthor || hasAlbum || hasDate) {
                            title += " (";
                            if (hasAuthor) {
                                title += author;
                                if (hasAlbum) {
                                    title += (", " + album);
                                }
                                if (hasDate) {
                                    Date dateObj = DateParser.parse(date);
                                    if (dateObj != null) {
                                        title += (", " + DateUtils.formatDateTime(this, dateObj.getTime(),
                                                        DateUtils.FORMAT_SHOW_DATE |
                                                        DateUtils.FORMAT_ABBREV_ALL));
                                    }
                                }
                            } else if (hasAlbum) {
                                title += album;
                                if (hasDate) {
                                    Date dateObj = DateParser.parse(date);
                                    if (dateObj != null) {
                                        title += (", " + DateUtils.formatDateTime(this, dateObj.getTime(),
                                                        DateUtils.FORMAT_SHOW_DATE |
                                                        DateUtils.FORMAT_ABBREV_ALL));
                                    }
                                }
                            } else if (hasDate) {
                                Date dateObj = DateParser.parse(date);
                                if (dateObj != null) {
                                    title += DateUtils.formatDateTime(this, dateObj.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title += ")";
                        }
                        title += " ";
                        title += currentItem.uri;
                    }
                    link = title;
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The built text is wrapped in the listening_to format string and offered to any
                // app that accepts plain text.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, link));
                break;
            case R.id.rewind:
                // Same rewind steps as the context menu entry.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setPlaybackPosition(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentlyPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false);
                } else {
                    intent = new Intent("com.mivorio.dev128364.app130670.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev128364.app130670.extra.FROM_URI",
                            getCurrentUri());
                    intent.putExtra("com.mivorio.dev128364.app130670.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUri());
                } else {
                    intent = new Intent("com.mivorio.dev128364.app130670.AudioCache.action.DELETE",
                            null, getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev128364.app130670.extra.FROM_URI",
                            getCurrentUri());
                    startService(intent);
                }
                return true;
            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev128364.app130670.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            // Jumps to the playlist's current index. When there is none, or no playlist, a toast
            // explains why.
            case R.id.goto_current_track:
                int idToast = -1;
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        showTrack(index);
                        return true;
                    }
                    idToast = R.string.no_current_track;
                } else {
                    idToast = R.string.error_no_playlist;
                }
                Toast.makeText(Podcast38663_Episode.this,
                        idToast,
                        Toast.LENGTH_LONG).show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

        startActivity(intent);
        return true;
        
    }
    
    
    @Override
    public String[] getParentClassNamesArray() {
        // Reads the parent class names from a resource array for the base class's up-navigation.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Passes this activity and "material" to the shared helper, which makes the decision.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The white sentinel color is not used as a background. The title color always goes to
     * applyThemeColor, where white again means resolve from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int titleTextColor) {
        if (toolbarColor != 0xFFFFFFFF) {
            this.toolbarColor = toolbarColor;

            LinearLayout llayout = (LinearLayout)findViewById(R.id.music_controls);
            if (llayout != null) {
                llayout.setBackgroundColor(this.toolbarColor);
            }

            llayout = (LinearLayout)findViewById(R.id.episode_header);
            if (llayout != null) {
                llayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColor(titleTextColor);
    }

    @Override
    public void onBackPressed() {
        // Finishes explicitly before the default back handling runs.
        finish();
        super.onBackPressed();
    }

    /**
     * Compares the playlist's own current index, not the service's, with the shown track.
     */
    private boolean isCurrentPlaylistIndex() {
        if (playlist != null &&
                playlist.getCurrentIndex() == trackIndex) {
            return true;
        }
        return false;
    }

    /**
     * The only path that switches the shown episode. An index with no item, or a null playlist,
     * leaves everything unchanged, including trackIndex. Otherwise it fills the texts, status,
     * progress and duration, then refreshes the menus and syncs with the service.
     */
    private void showTrack(int index) {

        TextView textView;

        if (playlist != null) {
            AudioItem wrapper = playlist.get(index);
            if (wrapper != null) {
                
                trackIndex = index;

                String title = wrapper.title;
                String description = wrapper.description;
                String date = "";
                String rawDate = wrapper.date;
                // A parsable date becomes an abbreviated relative span measured in minutes or
                // coarser, such as a few hours ago. An unparsable date is shown exactly as stored.
                if (rawDate != null && rawDate.length() > 0) {
                    Date d = DateParser.parse(rawDate);
                    Date now = new Date();
                    if (d != null) {
                        date = DateUtils.getRelativeTimeSpanString(d.getTime(),
                                now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE |
                                DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        date = rawDate;
                    }
                }
                
                textView = (TextView)findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }

                textView = (TextView)findViewById(R.id.track_text);
                // Shows a 1-based position. For example, index 0 in a 12-item playlist gives
                // x_of_y filled with 1 and 12.
                if (trackIndex != -1 && playlist != null) {
                    String trackText = getString(R.string.x_of_y,
                            trackIndex + 1, playlist.size());
                    if (textView != null) {
                        textView.setText(trackText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textView = (TextView)findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (textView != null) {
                        textView.setText(date);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textView = (TextView)findViewById(R.id.description_text);
                if (textView != null) {
                    textView.setText(description == null ?
                        getString(R.string.no_description) : description);
                }

                TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView)findViewById(R.id.artist_text);
                String artist = "";
                if (artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                updateStatus(wrapper.uri);

                // The download bar stays visible only while this item is DOWNLOADING, so switching
                // to another track hides a bar left from a different download.
                CacheState cacheState = getCacheStatus(wrapper.uri);
                if (cacheState != CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                restoreProgress(wrapper.uri);

                // The duration is in seconds and the seek bar works in milliseconds. For example,
                // 1800 gives a maximum of 1800000 and a total time of
                // TimeFormat.formatSeconds(1800). A duration of 0 or less leaves the old values in
                // place.
                if (wrapper.duration > 0) {
                    setTotalTime(TimeFormat.formatSeconds(wrapper.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(wrapper.duration * 1000);
                    }
                }

                updateGoToCurrentItem();
                updateOptionsMenu();
                syncWithService();

                getActivityTitleForAnalytics();
                String entryTypeName = "Podcast (" +
                        ActivityIntentFactory.getActivityTitle(this, podcastId) +
                        ")";
            }
        }
    }

    /**
     * Brings the view in line with the service's current state when a track is shown. It does the
     * same as updateForState, but reads the state from the service instead of a broadcast, and
     * does nothing while unbound.
     */
    private void syncWithService() {
        AudioService.PlaybackState playbackState;
        CacheState cacheState;

        if (audioService == null) {
            return;
        }
        updatePlayButtons(audioService.isPlaying());
        playbackState = audioService.getPlaybackState();
        // While playing, the cache state takes precedence through resolveCacheStatus; for example,
        // a DOWNLOADED item shows DOWNLOADED rather than PLAYING.
        if (playbackState == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            stopBlinking();
            cacheState = resolveCacheStatus(getCurrentUri(), CacheState.PLAYING);
            showStatus(cacheState);
        } else if (playbackState == AudioService.PlaybackState.Paused) {
            startBlinking();
            cacheState = CacheState.PAUSED;
            showStatus(cacheState);
        } else if (playbackState == AudioService.PlaybackState.Stopped) {
            resetProgress();
            stopBlinking();
            cacheState = resolveCacheStatus(getCurrentUri(), CacheState.STOPPED);
            showStatus(cacheState);
        } else if (playbackState == AudioService.PlaybackState.Preparing) {
            stopBlinking();
            if (playlist != null) {
                AudioItem item = playlist.get(trackIndex);
                if (item != null && item.isRemote()) {
                    if (audioCacheService != null) {
                        if (!audioCacheService.hasCachedCopy(item.uri)) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    } else {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        // Tells the base class to treat this screen as a detail screen.
        return true;
    }

    /**
     * Unlike getSeekBar, this looks the seek bar up when missing and tolerates its absence. The
     * time label is reset either way.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Called by AudioServiceReceiver for the shown track's state broadcasts. Paused starts the
     * blinking time, and the other states stop it.
     */
    private void updateForState(AudioService.PlaybackState newState) {
        updatePlayButtons(newState == AudioService.PlaybackState.Playing);
        CacheState cacheState = CacheState.PLAYING;
        if (newState == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            stopBlinking();
            String uri = getCurrentUri();
            cacheState = CacheState.PLAYING;
            cacheState = resolveCacheStatus(uri, cacheState);
            showStatus(cacheState);
        } else if (newState == AudioService.PlaybackState.Paused) {
            startBlinking();
            cacheState = CacheState.PAUSED;
            showStatus(cacheState);
        } else if (newState == AudioService.PlaybackState.Stopped) {
            resetProgress();
            stopBlinking();
            String uri = getCurrentUri();
            cacheState = CacheState.STOPPED;
            cacheState = resolveCacheStatus(uri, cacheState);
            showStatus(cacheState);
        } else if (newState == AudioService.PlaybackState.Preparing) {
            stopBlinking();
            if (playlist != null) {
                AudioItem item = playlist.get(trackIndex);
                if (item != null && item.isRemote()) {
                    if (audioCacheService != null) {
                        if (!audioCacheService.hasCachedCopy(item.uri)) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    } else {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    // Stops blinking the current time and leaves it shown.
    private void stopBlinking() {
        // Forces the label visible, since the last tick may have left it INVISIBLE.
        if (blinkTimer != null && timeCurrent != null) {
            blinkTimer.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Rejects null and empty uris so that the empty string from getCurrentUri never counts as a
     * match.
     */
    private boolean isCurrentItem(String uri) {
        String currentUri = getCurrentUri();
        return uri != null && uri.length() > 0 &&
                uri.equals(currentUri);
    }

    /**
     * Each action is applied only when its uri matches the shown item, except LOADED, which is
     * matched by the cache file names this activity selects in onStart and in the cache
     * connection.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction;

            intentAction = intent.getAction();
            if ("com.mivorio.dev128364.app130670.AudioCache.broadcast.LOADED".equals(intentAction)) {
                String fileName = intent.getStringExtra(
                        "com.mivorio.dev128364.app130670.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals("audio_cache.dat") ||
                            fileName.equals("Podcast38663_cache.dat")) {
                        updateOptionsMenu();
                    }
                }
            } else if ("com.mivorio.dev128364.app130670.AudioCache.broadcast.DOWNLOADING".equals(intentAction)) {
                String uri = intent.getStringExtra("com.mivorio.dev128364.app130670.extra.FROM_URI");
                if (uri != null && uri.length() > 0 &&
                        uri.equals(getCurrentUri())) {
                    updateOptionsMenu();
                }
            } else if ("com.mivorio.dev128364.app130670.AudioCache.broadcast.DOWNLOADED".equals(intentAction) ||
                    "com.mivorio.dev128364.app130670.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intentAction)) {

                String uri = intent.getStringExtra("com.mivorio.dev128364.app130670.extra.FROM_URI");
                // A finished or already-cached download hides the progress bar, refreshes the
                // menus and records DOWNLOADED together with the service's position.
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentUri())) {
                        hideDownloadProgress();
                        updateOptionsMenu();
                        showStatus(CacheState.DOWNLOADED);
                        updateCacheStatus(uri, CacheState.DOWNLOADED);
                    }
                }
            } else if ("com.mivorio.dev128364.app130670.AudioCache.broadcast.DELETED".equals(intentAction)) {
                String uri = intent.getStringExtra("com.mivorio.dev128364.app130670.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentUri())) {
                        // Shows the deleted message, then after 4500 ms puts back a status. That
                        // status comes from playback when the service is playing or paused, and
                        // otherwise from the cache state. The menus are refreshed then too,
                        // because the delete entry must go.
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    CacheState state;
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            state = CacheState.PLAYING;
                                            showStatus(state);
                                        } else if (audioService.isPaused()) {
                                            state = CacheState.PAUSED;
                                            showStatus(state);
                                        } else if (audioCacheService != null) {
                                            String uri = getCurrentUri();
                                            state = audioCacheService.getStatus(uri);
                                            showStatus(state);
                                        }
                                    } else if (audioCacheService != null) {
                                        String uri = getCurrentUri();
                                        state = audioCacheService.getStatus(uri);
                                        showStatus(state);
                                    }
                                    updateOptionsMenu();
                                }
                            }, 4500);
                        }
                        Toast.makeText(Podcast38663_Episode.this,
                                context.getString(
                                    R.string.downloaded_file_deleted),
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev128364.app130670.AudioCache.broadcast.CANCELLED".equals(intentAction)) {
                String uri = intent.getStringExtra("com.mivorio.dev128364.app130670.extra.FROM_URI");
                if (uri != null && uri.length() > 0 &&
                        uri.equals(getCurrentUri())) {
                    showStatus(CacheState.CANCELLED);
                    updateOptionsMenu();
                }
            } else if ("com.mivorio.dev128364.app130670.AudioCache.broadcast.ERROR".equals(intentAction)) {
                String uri = intent.getStringExtra("com.mivorio.dev128364.app130670.extra.FROM_URI");
                if (uri != null && uri.length() > 0 &&
                        uri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev128364.app130670.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // A non-empty error message from the service is shown inside
                        // error_message; otherwise the generic ERROR label appears.
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showStatus(CacheState.ERROR);
                    }
                    updateOptionsMenu();
                }
            } else if ("com.mivorio.dev128364.app130670.AudioCache.broadcast.STATUS_CHANGE".equals(intentAction)) {
                String fileName = intent.getStringExtra("com.mivorio.dev128364.app130670.extra.FILE");
                if (fileName != null && fileName.length() > 0 &&
                        fileName.equals(getCurrentUri())) {
                    String status = intent.getStringExtra("com.mivorio.dev128364.app130670.extra.STATUS");
                    if (status != null) {
                        // Enum valueOf throws IllegalArgumentException for a name that is not a
                        // CacheState constant, so the service must send constant names exactly.
                        CacheState cacheState = CacheState.valueOf(status);
                        showStatus(cacheState);
                        updateOptionsMenu();
                    }
                }
            }
        }
    }

    /**
     * Translates playback service broadcasts into view updates. Only positions and state for the
     * shown track change the seek bar, and track changes are followed only within this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.mivorio.dev128364.app130670.broadcast.STATE_CHANGED".equals(intentAction)) {
                String strState = intent.getStringExtra("com.mivorio.dev128364.app130670.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev128364.app130670.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra(
                        "com.mivorio.dev128364.app130670.extra.CURRENT_ITEM");
                // State changes apply only to player type 2 when the shown track is the playlist's
                // current item and the broadcast item is that same item. Any other state change
                // resets the view to a stopped look.
                if (playerType == 2 &&
                        playlist != null &&
                        currentItem != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        currentItem.isSameAs(playlist.getCurrentItem())) {
                    updateForState(AudioService.PlaybackState.valueOf(strState));
                    if (AudioService.PlaybackState.valueOf(strState) == AudioService.PlaybackState.Playing) {
                        updateGoToCurrentItem();
                    }
                } else {
                    resetProgress();
                    updatePlayButtons(false);
                    stopBlinking();
                }
            } else if ("com.mivorio.dev128364.app130670.broadcast.POSITION_CHANGED".equals(intentAction)) {
                String uri = intent.getStringExtra("com.mivorio.dev128364.app130670.extra.FILE");
                if (isCurrentItem(uri)) {
                    // Moves the seek bar and time label, and stores the position so it can be
                    // restored when the screen returns.
                    int pos = intent.getIntExtra("com.mivorio.dev128364.app130670.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(uri, pos);
                    }
                }
            } else if ("com.mivorio.dev128364.app130670.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                // Nothing to do here
            } else if ("com.mivorio.dev128364.app130670.broadcast.TRACK_CHANGED".equals(intentAction)) {
                int index = intent.getIntExtra("com.mivorio.dev128364.app130670.extra.TRACK_INDEX", -1);
                // Follows the service to its new track, but only when it plays this playlist and
                // the index actually differs.
                if (index != trackIndex && isPlaylistActive()) {
                    showTrack(index);
                }
            } else if ("com.mivorio.dev128364.app130670.broadcast.ERROR".equals(intentAction)) {
                // The error label is shown only while the service is bound.
                if (audioService != null) {
                    showStatus(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * STOPPED and READY clear the status text; every other state shows its own label.
     */
    private void showStatus(CacheState status) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheState.STOPPED ||
                    status == CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Applies download progress, cancellation and errors to the shown item only. A DOWNLOADED
     * action is in its filter but has no branch here.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.mivorio.dev128364.app130670.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
                String uri = intent.getStringExtra("com.mivorio.dev128364.app130670.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    long progress = intent.getLongExtra("com.mivorio.dev128364.app130670.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev128364.app130670.extra.TOTAL_BYTES", 0);
                    // With a known total, the status shows both sizes and the bar follows. Values
                    // are converted by TimeFormat.scaleBytes because ProgressBar takes ints. With
                    // an unknown total of 0, only the received size is shown and the bar is left
                    // alone.
                    if (total > 0) {
                        String progressText = TimeFormat.formatProgress(context, progress, total,
                                context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(progressText);
                        updateDownloadProgress(
                                TimeFormat.scaleBytes(progress),
                                TimeFormat.scaleBytes(total));
                    } else {
                        String progressText = TimeFormat.formatBytes(context, progress,
                                context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(progressText);
                    }

                    updateOptionsMenu();
                }
            } else if ("com.mivorio.dev128364.app130670.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
                String uri = intent.getStringExtra("com.mivorio.dev128364.app130670.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    showStatus(CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateOptionsMenu();
                }
            } else if ("com.mivorio.dev128364.app130670.FileDownloader.broadcast.ERROR".equals(intentAction)) {
                String uri = intent.getStringExtra("com.mivorio.dev128364.app130670.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev128364.app130670.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showStatus(CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateOptionsMenu();
                }
            }
        }
    }

    /**
     * NONE stands in for "unknown" while the cache service is unbound.
     */
    private CacheState getCacheStatus(String uri) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(uri);
        }
        return CacheState.NONE;
    }

    /**
     * Prefers the cache state and falls back to the default only when it is NONE or the service is
     * unbound. For example, cache DOWNLOADED with default PLAYING returns DOWNLOADED, while cache
     * NONE with default STOPPED returns STOPPED.
     */
    private CacheState resolveCacheStatus(String uri, CacheState defaultState) {
        CacheState cacheState = CacheState.NONE;
        if (audioCacheService != null) {
            cacheState = audioCacheService.getStatus(uri);
        }
        if (cacheState != CacheState.NONE) {
            return cacheState;
        }
        return defaultState;
    }

    private void updateDownloadProgress(int progress, int total) {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setMax(total);
            downloadProgress.setProgress(progress);
            // Hides the bar once progress reaches the total. For example, 50 of 100 stays visible,
            // while 100 of 100 is hidden.
            downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Only a saved position above 0 is applied. A position of 0 leaves the seek bar as it is.
     */
    private void restoreProgress(String uri) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getPlaybackPosition(uri);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormat.format(progress));
                }
            }
        }
    }

    private void updateStatus(String uri) {
        if (audioCacheService != null) {
            CacheState cacheState = audioCacheService.getStatus(uri);
            showStatus(cacheState);
        }
    }

    /**
     * With the service bound, the status is stored together with its current position. When the
     * service reports -1 as its position, only the status is stored.
     */
    private void updateCacheStatus(String uri, CacheState status) {
        if (uri == null || audioCacheService == null || playlist == null) {
            return;
        }
        if (audioService == null) {
            audioCacheService.setStatus(uri, status);
            return;
        }
        int progress = audioService.getPosition();
        if (progress != -1) {
            audioCacheService.setProgressState(uri, progress, status);
        } else {
            audioCacheService.setStatus(uri, status);
        }
    }

    /**
     * Visible when the service holds this playlist, a track is shown and the playlist's current
     * index differs from it. The menu is invalidated only when visibility actually changes.
     */
    private void updateGoToCurrentItem() {
        boolean requestUpdate = false;
        if (goToCurrentItem != null) {
            boolean isVisible = goToCurrentItem.isVisible();
            boolean shouldBeVisible  = audioService != null &&
                                     trackIndex != -1 &&
                                     isPlaylistActive() &&
                                     !isCurrentPlaylistIndex();
            if (isVisible != shouldBeVisible) {
                requestUpdate = true;
                goToCurrentItem.setVisible(shouldBeVisible);
            }
        }
        if (requestUpdate) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setTotalTime(String time) {
        if (timeTotal == null) {
            timeTotal = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(time);
        }
    }

    /**
     * Always looks the seek bar up again, because onStop clears the field. It returns early while
     * the service is unbound. It uses the live player position when the player is prepared on the
     * shown track, and otherwise the position saved in the cache. While playing, it starts the
     * one-second progressRunnable loop.
     */
    private void updateSeekBar() {
        AudioItem item = null;
        boolean isPlayingNow;
        boolean usePlayerPosition;
        int max;

        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) {
            return;
        }

        isPlayingNow = false;
        if (playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist())) {
            isPlayingNow = audioService.currentIndex == trackIndex;
        }

        usePlayerPosition = false;
        if (audioService.isPrepared()) {
            if (isPlayingNow) {
                usePlayerPosition = true;
            }
        }
        if (!usePlayerPosition) {
            if (playlist != null) {
                item = playlist.get(trackIndex);
            }
            if (audioCacheService != null && item != null) {
                int progress = audioCacheService.getPlaybackPosition(item.uri);
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormat.format(progress));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            } else {
                seekBar.setProgress(0);
            }
        } else {
            // The maximum becomes the player's duration, which replaces the one set from item
            // metadata in showTrack.
            max = audioService.getDuration();
            seekBar.setMax(max);

            String timeText = "0:00";
            int position = audioService.getPosition();
            if (position > 0) {
                seekBar.setProgress(position);
                timeText =  TimeFormat.format(position);
            } else {
                seekBar.setProgress(0);
            }
            setCurrentTime(timeText);

            int duration = audioService.getDuration();
            timeText = "0:00";
            if (duration > 0) {
                timeText = TimeFormat.format(duration);
            }
            setTotalTime(timeText);

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }

        // A new listener replaces the previous one on every call, so only one is attached at a
        // time.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar bar, int positionMs, boolean fromUser) {
                // Ignores changes made by code, such as the progress loop or restores, so those do
                // not echo back as seeks.
                if (!fromUser) {
                    return;
                }
                if (audioService != null) {
                    boolean isPlayingNow = false;
                    if (playlist != null) {
                        isPlayingNow = playlist.isSamePlaylist(audioService.getPlaylist());
                        isPlayingNow = isPlayingNow && audioService.currentIndex == trackIndex;
                    }
                    // Seeks the player only when it is on the shown track. Otherwise the position
                    // is only stored, and startPlayback later reads it from the seek bar as
                    // SEEK_TO.
                    if (isPlayingNow) {
                        audioService.seekTo(positionMs);
                    }
                    setCurrentTime(TimeFormat.format(positionMs));
                    if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(getCurrentUri(), positionMs);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });

        // Play and pause reflect the service only when it is on the shown track.
        boolean isPlaying = audioService.isPlaying() && isPlayingNow;
        updatePlayButtons(isPlaying);
    }

    /**
     * Looks the view up once and keeps it until onStop clears the field. It can return null when
     * the layout has no seek bar.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    private void setCurrentTime(String time) {
        if (timeCurrent == null) {
            timeCurrent = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(time);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The result is the same fixed activity title whatever episode is shown.
        return getString(R.string.Podcast38663_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // onCreate reads this key back into trackIndex.
        savedInstanceState.putInt("Track", trackIndex);
    }

    /**
     * Loads the playlist and shows the saved or requested track, reads the play mode, binds both
     * services, registers the three receivers and finally refreshes the seek bar. That refresh
     * returns early until the audio service connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast38663_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        playbackMode = PodcastPreferences.readPlayMode(this);

        // The audio service is only bound here, with PLAYER_TYPE 2; it is started when playback
        // begins in startPlayerService.
        if (!audioServiceBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev128364.app130670.audio.action.START", null,
                    getApplicationContext(),
                    AudioService.class);
            intent.putExtra("com.mivorio.dev128364.app130670.extra.PLAYER_TYPE", 2);
            bindService(intent,
                    audioServiceConnection,
                    BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, with BIND_IMPORTANT. When it is already
        // bound, only the active cache file and the podcast merge file are selected again.
        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev128364.app130670.AudioCache.action.START", null,
                    getApplicationContext(),
                    AudioCacheService.class);
            startService(intent);

            bindService(intent,
                    cacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            if (cacheServiceBound) {
                if (audioCacheService != null) {
                    audioCacheService.setActiveFile("audio_cache.dat");
                    audioCacheService.mergeFile("Podcast38663_cache.dat");
                }
            }
        }

        if (audioServiceReceiver == null) {
            // The filters list the actions each receiver handles, plus the default category.
            IntentFilter intentFilter = new IntentFilter(
                "com.mivorio.dev128364.app130670.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev128364.app130670.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev128364.app130670.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev128364.app130670.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev128364.app130670.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                    intentFilter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.mivorio.dev128364.app130670.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev128364.app130670.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev128364.app130670.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev128364.app130670.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver,
                    intentFilter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.mivorio.dev128364.app130670.AudioCache.broadcast.DOWNLOADED");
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
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver,
                    intentFilter);
            }
        }

        // Set the initial seek position and status
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves the cache before unbinding, because audioCacheService is set to null a few steps
        // later.
        AudioCacheService.saveCache(this, audioCacheService);
        // Unbinds when a bind was only requested too, and clears both flags so onStart binds again
        // next time.
        if (audioServiceBound || audioBindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Drop the cached view references
        if (statusText != null) {
            statusText = null;
        }
        if (seekBar != null) {
            seekBar = null;
        }
    }

    /**
     * Reconciles the shown playlist with the service's. An empty service list takes ours. An equal
     * list replaces ours with the service's instance. A different list is replaced only when the
     * service is not preparing, playing or paused. If we have no playlist, we adopt the service's
     * when it is player type 2 and owned by this class or a class matching its prefix.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
            // A binder whose service reference is gone leaves audioServiceBound false, so a later
            // start may bind again.
            if (audioService == null) {
                return;
            }
            audioServiceBound = true;

            updateSeekBar();

            // Determine if playlist being shown actually matches
            // the one playing.
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                    } else {
                        if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                            servicePlaylist.playbackState != AudioService.PlaybackState.Playing &&
                            servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }

                supportInvalidateOptionsMenu();

                // Determine if the track being shown matches the one playing
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    // Restores the blinking time when the service is paused on the shown track.
                    if (audioService.playbackState == AudioService.PlaybackState.Paused) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null) {
                            if (item.isSameAs(audioService.getCurrentItem())) {
                                startBlinking();
                            }
                        }
                    }
                }
                
            } else {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0) {
                    int playerType = audioService.getPlayerType();
                    if (playerType == 2) {
                        String myClassName = getClass().getName();
                        String parentClassName = servicePlaylist.ownerClassName;
                        if (myClassName.equals(parentClassName) ||
                                myClassName.contains(servicePlaylist.ownerPrefix)) {
                            playlist = servicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
            audioService = null;
        }

    };

    /**
     * Sets cacheServiceBound even when the service reference is null. Otherwise it selects the
     * cache files, shows the shown item's status, and restores its saved position unless the
     * service is on that same track.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            Playlist servicePlaylist = null;
            int index = -1;
            cacheServiceBound = true;
            if (audioCacheService != null) {

                audioCacheService.setActiveFile("audio_cache.dat");
                audioCacheService.mergeFile("Podcast38663_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.get(trackIndex);
                    if (item != null) {
                        updateStatus(item.uri);

                        // Resume playback at previous position if service isn't
                        // handling playback of the same file.
                        boolean isServicePlaying = false;

                        if (audioService != null) {
                            servicePlaylist = audioService.getPlaylist();
                            index = audioService.currentIndex;
                            if (playlist.isSamePlaylist(servicePlaylist)) {
                                if (index == trackIndex) {
                                    isServicePlaying = true;
                                }
                            }
                        }

                        if (!isServicePlaying) {
                            restoreProgress(item.uri);
                        }
                    }
                    
                    updateOptionsMenu();
                }
            }
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            audioCacheService = null;
        }

    };

    /**
     * Refreshes the seek bar from the service about once a second. It reschedules itself only
     * while the service is playing, so a pause or stop ends the loop after one last update.
     * Positions are applied only when the service is on the shown track.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null) {
                if (audioService != null) {
                    if (audioService.isPlaying() || audioService.isPaused()) {

                        boolean isServiceTrackMatched = false;
                        if (playlist != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (audioService.currentIndex == trackIndex) {
                                isServiceTrackMatched = true;
                            }
                        }
                        if (isServiceTrackMatched) {
                            int position = audioService.getPosition();
                            if (position > 0) {
                                seekBar.setProgress(position);
                                setCurrentTime(TimeFormat.format(position));
                            } else {
                                seekBar.setProgress(0);
                                setCurrentTime("0:00");
                            }
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick shows or hides the current-time label in turn. Its timing comes from BlinkTimer.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrent != null) {
                timeCurrent.setVisibility(blinkOn ?
                    View.VISIBLE :
                    View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    @Override
    protected void setContentView() {
        // Supplies the layout for the base class's content setup.
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Replaces the stored intent so later getIntent calls see the new extras. It keeps the old
     * playlist if the manager has none, and shows the requested track when TRACK_INDEX is present.
     */
    @Override
    public void onNewIntent(Intent intent) {
        Playlist tempPlaylist;

        if (intent != null) {
            setIntent(intent);

            tempPlaylist = Podcast38663_PlaylistManager.getCurrentPlaylist();
            if (tempPlaylist != null) {
                playlist = tempPlaylist;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Places the content ad again once the base class signals a delayed load.
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

}
