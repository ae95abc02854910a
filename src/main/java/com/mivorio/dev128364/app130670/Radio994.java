/*
 * Shows a radio playlist in a list and drives playback through a bound AudioService, keeping the
 * controls bar (play and pause buttons, title, elapsed time, seek bar) in step with the local
 * broadcasts that service sends. The playlist comes from Radio994_PlaylistManager in one of two
 * ways: it loads a saved JSON file and falls back to expanding from resource arrays, or, when the
 * list is not expandable, it is built directly from those arrays. Receivers swap each result into
 * the adapter and, when it matches, into the service. Each row's context menu offers track info
 * (fetched by async tasks behind progress dialog 3 and shown in dialog 2), setting the track as a
 * ringtone, notification or alarm sound after permission checks, sharing, and cache download
 * actions. Binding and receivers are set up in onStart and released in onStop, while onCreate and
 * onSaveInstanceState carry the track-info and refresh state across recreation.
 */
package com.mivorio.dev128364.app130670;

import android.Manifest;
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
import android.content.pm.PackageManager;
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
 * Receives row clicks and context-menu requests from AudioListAdapter through the listener
 * interfaces, and ad load callbacks through the AdHost interfaces.
 */
public class Radio994 extends MivorioActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener,
        AdHost.AdLoadListener,
        AdHost.AdViewListener {

    /**
     * Shared by all instances and used only by isParentReachable, which passes it this activity
     * and the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean enabled = true;
    /**
     * Holds -1 until onCreate resolves it through ActivityIntentFactory. The share actions pass it
     * to getActivityTitle to build their fallback text.
     */
    int activityIndex = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Row index to start playing once both the playlist and the service exist, read from the
     * "AutoPlayTrack" intent extra. A value of -1 means none. onServiceConnected or
     * refreshPlaylistAdapter consumes it at most once and then resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Stays true while the track info dialog (id 2) is up. Its OK and cancel handlers reset it,
     * and it is saved across recreation. While it is set, onCreate asks loadPlaylist for a saved
     * playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Set in onRetainCustomNonConfigurationInstance when the activity is being kept across a
     * configuration change, and reset in onPause.
     */
    private boolean retainingInstance;
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show the refresh spinner that came before the options menu existed.
     * onCreateOptionsMenu replays it once refreshMenuItem is found, and the value is saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu. It is true only when the
     * playlist is expandable from resources.
     */
    private boolean refreshNeeded;
    private boolean playlistExpandable;

    /* View holding Track Info */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's ScrollView. It is read from the view in
     * onSaveInstanceState, reapplied in onPrepareDialog, and reset to 0 whenever new info is
     * shown.
     */
    int trackInfoScrollY;

    /**
     * The trackInfo strings hold the content of dialog 2. applyStreamMetadata fills them for live
     * streams and the TrackInfoCallback fills them for files. They are saved with the instance
     * state so the dialog can be rebuilt after rotation. An empty or null value hides that section
     * of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /* Used while retrieving Track Info, in case of rotation */
    AudioItem pendingTrack;

    /* Used to get Track Info */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose metadata fetch failed with code -3 or -1. isNewHtml
     * returns false for it, so a second info request for that stream skips the fetch and shows
     * empty metadata. It is written from the task's failure listener, and volatile makes that
     * write visible to the main thread.
     */
    volatile String lastBadHtml;

    /**
     * The last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved and restored. It is compared with the no_track string to decide whether a stop should
     * blank the title.
     */
    private String statusText;

    /**
     * pendingSetType and pendingTrackIndex carry a set-as-sound request through the permission
     * round trips. The type is 1 for ringtone, 2 for notification and 3 for alarm, and -1 means
     * nothing is pending. Every deny, cancel or completed result resets both to -1.
     */
    private int pendingSetType = -1;
    private int pendingTrackIndex = -1;

    private int toolbarColor;

    /**
     * Rotation of the default display when onCreate ran, or -1 if no display was returned.
     */
    private int displayRotation = -1;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from task
     * callbacks run on the UI thread, where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();

    private CacheController trackInfoLoader;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * serviceBindRequested turns true as soon as bindService is called, and serviceBound turns
     * true only once the connection arrives. onStop unbinds if either flag is set, so a bind still
     * in progress is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioService audioService;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name,
                                             final IBinder binder) {
            // Get service object for invoking methods directly
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            serviceBound = true;
            // Refreshes the controls first. refreshNowPlaying acts only when the service is
            // already holding this activity's playlist.
            refreshNowPlaying();

            // Restarts the blinking elapsed time when the service was left paused on this list,
            // matching what the Paused broadcast would have done.
            if (audioService != null &&
                    isPlayingCurrentPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            if (playlist != null && audioService != null) {
                Playlist activePlaylist = audioService.getPlaylist();

                // When the service has no list or an empty one, this activity's playlist becomes
                // the active one. The value 3 for playerType matches the PLAYER_TYPE extra sent
                // with this screen's play intents.
                if (activePlaylist == null || activePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setCachingEnabled(false);

                } else {

                    // See if the active playlist matches the adapter playlist
                    if (playlist.isSamePlaylist(activePlaylist)) {
                        // Make adapter list the active list
                        playlist = activePlaylist;
                        audioService.playerType = 3;
                        audioService.setCachingEnabled(false);

                        // Update adapter to reflect active playlist
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(activePlaylist);
                        }
                    }
                }

                // A pending auto-play index wins over a pending sync, which starts from row 0.
                // Both are cleared once one of them has run.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlaylistSync = false;
                } else if (pendingPlaylistSync) {
                    playTrackAt(0);
                    pendingPlaylistSync = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // audioService is left set here. Later calls still go through it until onDestroy
            // clears it.
            serviceBound = false;
        }
    };

    private CacheSyncTask cacheTask;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name,
                                             final IBinder binder) {
            // Get service object for invoking methods directly
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // Makes the shared cache file active in the cache service, then merges this screen's
            // own cache file into it.
            cacheService.setActiveFile("audio_cache.dat");
            cacheService.mergeFile("Radio994_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            // Also drops trackInfoLoader when the cache service goes away.
            trackInfoLoader = null;
        }
    };


    private boolean shareAllowed = true;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareMenuVisible = true;

    private boolean pendingPlaylistSync;


    /**
     * Default playback mode, replaced in every onStart by the value stored in PodcastPreferences.
     */
    private PlaybackMode playerMode = PlaybackMode.STREAM;
    /**
     * Resolves the shuffle mode in order of preference: this activity's playlist, then the
     * service's current shuffle mode, then SEQUENTIAL when neither exists. The refresh paths call
     * it before swapping in a new playlist, so the new list inherits the old list's mode.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }


    /* Playlist and track colors */
    private int textColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;


    /**
     * Ignores every broadcast unless the service is holding this activity's playlist, so
     * broadcasts about another screen's playlist leave these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.mivorio.dev128364.app130670.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev128364.app130670.extra.STATE");
                intent.getIntExtra("com.mivorio.dev128364.app130670.extra.PLAYER_TYPE", 0);

                // The STATE extra must be the name of a PlaybackState constant. Enum valueOf
                // throws for any other string, and throws NullPointerException for a missing
                // extra.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Playing:
                    {
                        refreshNowPlaying();

                        // Passing true shows the pause button, provided this list is the one in
                        // the service (see updatePlayControls).
                        updatePlayControls(true);

                        // Make sure it's not off, from having been paused
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    case Paused:
                        updatePlayControls(false);

                        // While paused, the elapsed time blinks. The Playing, Preparing and
                        // Stopped branches stop the timer and force the view visible, so it cannot
                        // stay hidden mid-blink.
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;

                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayControls(true);

                        // Make sure it's not off, from having been paused
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // A new track is being prepared, so the progress and time restart from
                        // zero before any POSITION_CHANGED arrives.
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // Cancel progress bar
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");

                        updatePlayControls(false);

                        // Turn it off in case it was on from having skipped
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Blanks the title after a stop unless it currently shows the no_track
                        // text. A null statusText leaves the title unchanged.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    default:
                        break;
                }

                // Rebinds every row after any state change, so per-row playing and paused markers
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev128364.app130670.broadcast.POSITION_CHANGED".equals(action)) {

                // Updates the seek bar, if one is present, and the elapsed time from the
                // SEEK_POSITION extra, which defaults to 0 when it is absent.
                if (seekBar != null) {
                    final int pos = intent.getIntExtra("com.mivorio.dev128364.app130670.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                } else {
                    final int elapsedPosition = intent.getIntExtra("com.mivorio.dev128364.app130670.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormat.format(elapsedPosition));
                }

            } else if ("com.mivorio.dev128364.app130670.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev128364.app130670.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string. A real text is blanked
                // when the service is stopped and the title does not already show no_track, which
                // is the same rule as the Stopped branch.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(text);

            } else if ("com.mivorio.dev128364.app130670.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev128364.app130670.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev128364.app130670.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }

        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * Each tick flips the elapsed-time view between visible and invisible. blinkOn starts false,
     * so the first tick hides the view and the second shows it again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        private boolean blinkOn = false;

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service once, shows the position, and re-posts itself after 1000 ms only while the
     * service reports isPlaying, so the loop ends by itself on pause or stop. A position of -1
     * means the service has none, and the text then shows "0:00". The loop runs on the seek bar
     * when one exists and on the time view otherwise.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null)
                return;
            if (seekBar != null) {
                final int elapsedPosition = audioService.getPosition();
                if (elapsedPosition != -1) {
                    seekBar.setProgress(elapsedPosition);
                    setCurrentTimeText(TimeFormat.format(elapsedPosition));
                } else {
                    seekBar.setProgress(elapsedPosition);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }

            } else {
                final int elapsedPosition = audioService.getPosition();
                if (elapsedPosition != -1) {
                    setCurrentTimeText(TimeFormat.format(elapsedPosition));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }

            }
        }
    };

    /**
     * Finds the time view lazily because onStop and layout changes can leave the field null. A
     * layout without that view makes the call do nothing.
     */
    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Records the text in statusText before touching the view, so the text survives in the saved
     * state even when no title view exists yet.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private AudioServiceReceiver audioReceiver;

    /**
     * Builds the "listening to" text. Title "Song" with artist "A", album "B" and year "1999"
     * gives "Song (A, B, 1999)". Album and year only give "Song (B, 1999)"; year only gives "Song
     * (1999)"; title alone stays "Song". Web links get " " plus the URI appended. Without a title
     * the URI alone is used, and a null item yields an empty string, which is not wrapped.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    } else if (!hasAlbum) {
                        if (hasYear)
                            details = details + year;
                    } else {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    title = details + ")";
                }
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        if (text.length() == 0) {
            return text;
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * A textColor of -1 means the primary text color is derived from the toolbar theme; any other
     * value is a chosen color and is used as it is. The accent starts equal to the text color and
     * is replaced by the theme accent when the toolbar theme attribute resolves. The play, pause
     * and stop icons and the title and time texts are then tinted with the text color.
     */
    private void applyToolbarColors(int textColor) {
        // If the toolbar theme attribute does not resolve (id 0), textColor keeps its previous
        // value, which on first use is the field's default.
        if (textColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                this.textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapContext(this, toolbarThemeResId));
            }
        } else {
            // It was set by user selection of a color.
            this.textColor = textColor;
        }

        this.accentColor = this.textColor;

        int toolbarAccentResId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (toolbarAccentResId != 0) {
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.wrapContext(this, toolbarAccentResId), this.textColor);
        }

        // Update the image buttons and texts to the same color as the text of the toolbar
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter (this.textColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter (this.textColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor (this.textColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor (this.textColor);

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter (this.textColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * A single Toast is created lazily and reused, so a quick series of mode changes updates the
     * one toast text instead of stacking new toasts. Null or empty text shows nothing.
     */
    private Toast toast = null;
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The new shuffle mode is written to this activity's playlist and to the service's playlist,
     * since the two can be different objects. It is then stored under PLAYLIST_MODE in the shared
     * audio preferences with a synchronous commit. A null or empty toastText suppresses the toast,
     * which the options-menu path relies on.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist activePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = mode;
        }

        // Remember for next time we run the app
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null) {
            if (toastText.length() > 0)
                showToast(toastText);
        }
    }

    /**
     * Goes through audioService.setRepeatMode for the active list and also sets the field on this
     * activity's playlist. The mode is persisted under REPEAT_MODE in the same preferences file as
     * the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Remember for next time we run the app
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null) {
            if (toastText.length() > 0)
                showToast(toastText);
        }
    }

    /**
     * Runs a set-as-sound request once storage write permission is available. The request type is
     * stored in the pending fields and used as the permission request code, so
     * onRequestPermissionsResult can map the answer back. With a rationale needed, a dialog asks
     * first; otherwise the system prompt is shown directly. When permission is already held the
     * request runs at once and the pending fields are cleared.
     */
    private void setSoundAfterPermission(int type, int index) {
        pendingSetType = type;
        pendingTrackIndex = index;

        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses pendingSetType (1, 2 or 3) as the request code.
                                        // onRequestPermissionsResult dispatches on exactly these
                                        // values.
                                        ActivityCompat.requestPermissions(Radio994.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingSetType);

                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingSetType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingSetType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingSetType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        } else {
            // Permission has already been granted, so just set the item
            switch (type) {
                case 1:
                    setItemAsSound(index, 1);
                    break;
                case 2:
                    setItemAsSound(index, 2);
                    break;
                case 3:
                    setItemAsSound(index, 4);
                    break;
                default:
                    break;
            }

            pendingSetType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Gives OK and Cancel the same click listener, so each listener must switch on the button id
     * it receives. Dismissing the dialog without a button goes to the separate cancel listener.
     */
    private void showPermissionDialog(String msg,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancel) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancel).create().show();
    }

    /* Pause/Stop Controls */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The pause button is shown only when the caller asks for it and the service is holding this
     * activity's playlist; otherwise the play button is shown. For example, if the service is
     * playing another screen's list, this screen shows play even though audio is audible.
     */
    private void updatePlayControls(final boolean asPauseButton) {
        final boolean show = asPauseButton && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(show ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns false for a null URL and for the URL whose last metadata fetch failed. The
     * live-stream info path uses it to skip a fetch that already failed.
     */
    private boolean isNewHtml(String url) {
        return (url != null && !url.equals(lastBadHtml)) ? true : false;
    }

    /**
     * A cached file counts as present only when the cache service is bound, the name is non-empty,
     * and the path the service builds for it exists. CacheSyncTask calls this from its background
     * thread.
     */
    private boolean isCachedFileOnDisk(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Saves the pending request, then asks the user to allow system-settings writes. OK opens the
     * system screen for this app with request code 50, and onActivityResult resumes the request if
     * the permission was granted. Cancel or dismiss clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, int track) {
        pendingSetType = type;
        pendingTrackIndex = track;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI scopes the settings screen to this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev128364.app130670"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingSetType = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                pendingSetType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSetType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is no older than
     * maxAgeMillis. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the latter triggers expandPlaylist. For example, 86400000 ms is 24 × 60 × 60 × 1000, one
     * day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev128364.app130670.Radio994.PlaylistManager.action.LOAD", null, this,
                Radio994_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev128364.app130670.PlaylistManager.extra.FILENAME", "Radio994_playlist.json");
        intent.putExtra("com.mivorio.dev128364.app130670.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Registers a new playlist shell with the manager through its static setCurrentPlaylist before
     * starting the EXPAND action. The manager fills the shell from the four resource arrays named
     * by the extras, saves it afterwards, and broadcasts PLAYLIST_EXPANDED or ERROR. The shell
     * keeps the current shuffle mode and uses repeat OFF. The refresh spinner starts here and the
     * receiver stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev128364.app130670.Radio994.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio994_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Radio994/radio_playlist_10";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio994_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev128364.app130670.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio994_track_files);
        intent.putExtra("com.mivorio.dev128364.app130670.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio994_track_titles);
        intent.putExtra("com.mivorio.dev128364.app130670.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio994_track_descriptions);
        intent.putExtra("com.mivorio.dev128364.app130670.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio994_track_types);
        intent.putExtra("com.mivorio.dev128364.app130670.PlaylistManager.extra.FILENAME", "Radio994_playlist.json");
        intent.putExtra("com.mivorio.dev128364.app130670.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * The playlist is handed over through the manager's static current-playlist slot before the
     * SAVE action starts, because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev128364.app130670.Radio994.PlaylistManager.action.SAVE", null, this,
                Radio994_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev128364.app130670.PlaylistManager.extra.FILENAME", "Radio994_playlist.json");
        Radio994_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and otherwise points it at the current playlist, then
     * scrolls to the saved row. Playback then starts only when the service is stopped, or paused
     * on a different list. Because && binds tighter than ||, a service paused on this same list is
     * left alone. For example, with autoPlayTrack 2 and the service stopped, row 2 plays and
     * autoPlayTrack returns to -1.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio994));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending auto-play index, row 0 is started only when a sync was
                // requested. Otherwise the method returns here without touching the flag.
                if (!pendingPlaylistSync)
                    return;
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            pendingPlaylistSync = false;
        }
    }

    /**
     * A preferences file shared by name across screens, unlike getPreferences, which is private to
     * this activity. Shuffle and repeat modes live here.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev128364.app130670.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Scrolls to the row stored by saveListPosition, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row. If no row is fully visible the layout manager returns
     * -1, which is saved as 0. The playlist's playback state name and current index are also
     * stored when a playlist exists, all in one commit.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1)
                firstVisible = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds the same playlist as this activity, whether it is playing,
     * paused or stopped. Most UI updates here depend on this check.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android M, system-settings writes need no runtime grant, so true is returned. From M
     * onward the user's current grant decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE counts as a
     * device without phone service, which disables the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view to show progress. If the menu has not been created
     * yet, the request is remembered for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // Start once the menu item is available
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if it exists and always drops any deferred start.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Acts only when the service holds this playlist. The title is pulled from the service only
     * when trackTitleView is null, which playTrackAt and onStop cause, because the broadcasts keep
     * it current otherwise. Removing callbacks before re-posting leaves at most one updater
     * pending.
     */
    private void refreshNowPlaying() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormat.format(position) : "0:00");

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayControls(audioService.isPlaying());
        }
    }

    /**
     * Moves the playlist's current index, then plays only if the adapter has an item at that row
     * and the service is connected. The service gets this playlist and a PLAY intent with
     * TRACK_INDEX. trackTitleView is cleared so refreshNowPlaying reloads the title. When the
     * service is not bound yet, the same intent is used to bind and onServiceConnected finishes
     * the refresh.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setCachingEnabled(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev128364.app130670.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            trackTitleView = null;

            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshNowPlaying();
        }
    }

    /**
     * Accepts only 1 (ringtone), 2 (notification) and 4 (alarm) and throws
     * IllegalArgumentException for anything else. For example, the context-menu type 3 must be
     * translated to 4 before reaching this method.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Produces "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Clears the task and pending-track references right away, then posts the UI work to the main
     * handler: remove the progress dialog, fill the fields from the metadata, reset the scroll,
     * and show dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final CacheMetadata metadata) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    applyStreamMetadata(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * A null metadata or the shared empty instance (compared by identity) gives just the item
     * title and no stream text. Otherwise the song title follows the station title after a blank
     * line, and the status, listener, peak, maximum and bitrate lines are built from string
     * resources. Artist, album and year are blanked so the dialog hides those sections.
     */
    private void applyStreamMetadata(AudioItem item, CacheMetadata metadata) {
        String shoutcastText;
        if (metadata != null && metadata != CacheMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + separator + separator + metadata.getSongTitle() : item.title;
            // A streamStatus of 0 reads as offline; any other value reads as online.
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.streamStatus != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Hands newPlaylist to the service while keeping the track that is playing. When the service's
     * list is not equal to this activity's playlist and is not the same playlist as the new one,
     * nothing changes. Otherwise the old index is kept if it still points at the service's current
     * item; if not, the new list is searched by item and then by URI. Only a valid index is
     * applied. The service's playback state is copied in before the list is set.
     */
    private void updatePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.checkState();
                if (!activePlaylist.isEqualTo(playlist)) {
                    if (!activePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // Find the currently playing track in the new playlist
                    int index = activePlaylist.getCurrentIndex();
                    // An index of -1, or an index whose item no longer matches what the service
                    // reports, means the position has to be found again in the new list.
                    if (index == -1 || !AudioItem.isSame(activePlaylist.get(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }


    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev128364.app130670.Radio994.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old playlist. It is true when the service has no list at all.
                boolean isPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Loaded and expanded lists are forced to repeat OFF and take the shuffle mode
                // from before the swap.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio994_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updatePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // Writes the loaded list straight back through the manager.
                    savePlaylist();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Resumes the blinking time if the adopted list is paused, as
                    // onServiceConnected does.
                    refreshNowPlaying();

                    if (audioService != null &&
                            isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }

            } else if ("com.mivorio.dev128364.app130670.Radio994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so the list is rebuilt from the resource arrays. The
                // PLAYLIST_EXPANDED broadcast follows.
                expandPlaylist();
            } else if ("com.mivorio.dev128364.app130670.Radio994.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist expandedPlaylist = Radio994_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updatePlaylist(playlist);
                    refreshPlaylistAdapter();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops on every expand result, whether or not a playlist came back.
                stopRefreshProgress();

            } else if ("com.mivorio.dev128364.app130670.Radio994.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev128364.app130670.Radio994.PlaylistManager.broadcast.ERROR".equals(action)) {
                String strStatus = intent.getStringExtra("com.mivorio.dev128364.app130670.PlaylistManager.extra.STATUS");
                if (strStatus != null) {
                    // The STATUS extra must be a PlaylistStatus name, because valueOf throws
                    // otherwise. Only ERROR_EXPANDING leads to any action.
                    PlaylistStatus status = PlaylistStatus.valueOf(strStatus);

                    switch (status) {
                        case ERROR_EXPANDING:
                        {
                            // Stop playlist refresh progress indicator
                            stopRefreshProgress();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;


    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev128364.app130670.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev128364.app130670.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Negative positions, such as a row without a position, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;

        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission. If writing is now allowed and a
     * request is pending, it re-enters setSoundAfterPermission, which then checks storage
     * permission. A denial clears the pending request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingSetType != -1 && pendingTrackIndex != -1) {
                    setSoundAfterPermission(pendingSetType, pendingTrackIndex);
                }
            } else {
                pendingSetType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        final int id = v.getId();
        if (id == R.id.play) {
            // Play hands this playlist to the service and starts it at the playlist's current
            // index, or index 0 without a playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev128364.app130670.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev128364.app130670.extra.PLAYER_TYPE", 3);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
           // When the service holds this list it moves to the previous track itself. Otherwise
           // only the local current index moves and the rows are redrawn, without any playback.
           if (isPlayingCurrentPlaylist()) {
               Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
               startService(intent);
           } else {
               if (playlist != null) {
                   playlist.previous();

                   final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                   if (adapter != null) {
                       adapter.notifyDataSetChanged();
                   }

               } else {
                   Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
           }

        } else if (id == R.id.next) {
           if (isPlayingCurrentPlaylist()) {
               Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(intent);
           } else {
               if (playlist != null) {
                   playlist.next(Playlist.AdvanceReason.MANUAL);

                   final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                   if (adapter != null) {
                       adapter.notifyDataSetChanged();
                   }

               } else {
                   Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
           }
       } else if (id == R.id.indicator_shuffle) {
            // Toggles shuffle. Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
            Playlist.ShuffleMode mode = getPlaylistMode();

            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(mode, getString(R.string.audio_shuffle_is_on));

            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(mode, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            // Cycles the repeat mode OFF → ONE_TRACK → ALL_TRACKS → OFF, treating a missing
            // playlist or mode as OFF.
            Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * ringtoneType is the sound type 1, 2 or 4. The checks run in order: storage mounted, playlist
     * present, valid item, not a live stream, and for ringtones only, telephony present. The first
     * failure shows a toast. On success the item, playlist folder and type go to
     * SetRingtoneService.
     */
    private void setItemAsSound(int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            final AudioItem item = (playlist.isValidIndex(trackIndex)) ? playlist.get(trackIndex) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();

                } else if (hasTelephony() == false && ringtoneType == 1) {

                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();

                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.mivorio.dev128364.app130670.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev128364.app130670.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev128364.app130670.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Menu items carry the track index as item id and the action as group id (see
        // onItemContextMenu), so both come back here.
        final int trackIndex = item.getItemId();
        // Items whose id is -1 did not come from onItemContextMenu and go to the superclass.
        if (trackIndex != -1) {
            final int groupId = item.getGroupId();

            // Track info keeps the item in pendingTrack and opens progress dialog 3.
            // onPrepareDialog then starts the fetch that ends by showing dialog 2.
            if (groupId == 6) { // Track Info
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.get(trackIndex);
                    if (selectedItem != null) {
                        pendingTrack = selectedItem;
                        showDialog(3);
                    }
                }
                return true;
            }

            // Each sound option needs its allow flag. When system-settings writes are missing,
            // that grant is requested first, and the storage permission is checked afterwards in
            // setSoundAfterPermission.
            switch (groupId) {
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setSoundAfterPermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundAfterPermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundAfterPermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;

                case 4: // Share
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            final AudioItem selectedItem = playlist.get(trackIndex);
                            if (selectedItem != null) {
                                String text = buildNowPlayingText(selectedItem);
                                // An item that produces no text falls back to "listening to" plus
                                // this screen's title.
                                String shareText = text.length() == 0
                                        ? getString(R.string.listening_to, ActivityIntentFactory.getActivityTitle(this, activityIndex))
                                        : text;
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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

                case 11: // Download and play
                {
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.get(trackIndex);
                        if (selectedItem != null &&
                                selectedItem.isDownloadable() &&
                                !selectedItem.type.isLiveStream()) {

                            /* Autoplay after download is complete */
                            int reqCode = IdGenerator.nextId();
                            final Playlist activePlaylist = playlist;
                            final String title = selectedItem.title;

                            final Intent playerIntent = new Intent(
                                    "com.mivorio.dev128364.app130670.audio.action.PLAY", null, this, AudioService.class);

                            playerIntent.putExtra("com.mivorio.dev128364.app130670.extra.TRACK_INDEX", trackIndex);
                            playerIntent.putExtra("com.mivorio.dev128364.app130670.extra.PLAYER_TYPE", 3);

                            if (activePlaylist != null) {
                                playerIntent.putExtra("com.mivorio.dev128364.app130670.extra.PLAYLIST_ID",
                                        activePlaylist.id);
                            }

                            /* Set up PlaylistManager to reload the playlist */
                            playerIntent.putExtra("com.mivorio.dev128364.app130670.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio994_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                playerIntent.putExtra("com.mivorio.dev128364.app130670.extra.TITLE", title);
                            }

                            // A second PendingIntent lets the player reload this screen's saved
                            // playlist file when the download completes.
                            Intent loadIntent = Radio994_PlaylistManager.createLoadIntent(this,
                                    "Radio994_playlist.json");
                            playerIntent.putExtra("com.mivorio.dev128364.app130670.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, reqCode, playerIntent, 0);
                            if (pendingIntent != null) {
                                // With the cache service bound the download starts directly.
                                // Otherwise an AUTOPLAY DOWNLOAD intent carries the same
                                // PendingIntent to the cache service.
                                if (cacheService != null) {
                                    cacheService.startDownload(selectedItem.uri, false, true,
                                            pendingIntent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev128364.app130670.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev128364.app130670.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.mivorio.dev128364.app130670.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev128364.app130670.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                case 12: // Download
                {
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.get(trackIndex);
                        if (selectedItem != null &&
                                selectedItem.isDownloadable() &&
                                !selectedItem.type.isLiveStream()) {
                            // Plain download without autoplay. It goes through an intent when the
                            // cache service is not bound.
                            if (cacheService == null) {
                                Intent downloadIntent = new Intent("com.mivorio.dev128364.app130670.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev128364.app130670.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev128364.app130670.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                cacheService.download(selectedItem.uri, false);
                            }
                        }
                    }
                    break;
                }

                case 13: // Cancel Download
                {
                    // Cancelling needs the bound cache service. Without it the selection is
                    // ignored.
                    if (playlist != null && cacheService != null) {
                        final AudioItem selectedItem = playlist.get(trackIndex);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                }

                case 14:
                case 15: // Start Playing
                {
                    playTrackAt(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pause and stop act only on the current row of the list the service is holding.
                // Other rows are ignored.
                case 16: // Pause Playing
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrent(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setCachingEnabled(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 17: // Stop Playing
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrent(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setCachingEnabled(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // For the current row of the playing list the service seeks to 0 and the cached
                // resume position is reset. For any other row only the stored position is reset,
                // and only when the cache service is bound.
                case 18: // Start Over
                {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrent(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setCachingEnabled(false);
                            audioService.seekTo(0);

                            if (cacheService != null)
                                cacheService.setPlaybackPosition(playlist.getUri(trackIndex), 0);

                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }

                        } else {
                            if (cacheService != null) {
                                cacheService.setPlaybackPosition(playlist.getUri(trackIndex), 0);

                                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                }

                // Deletes the cached copy of the item through the bound cache service, or through
                // a DELETE intent when it is not bound.
                case 19: // Delete Download
                {
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.get(trackIndex);
                        if (selectedItem != null) {
                            if (cacheService == null) {
                                Intent deleteIntent = new Intent("com.mivorio.dev128364.app130670.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev128364.app130670.extra.FROM_URI", selectedItem.uri);
                                startService(deleteIntent);
                            } else {
                                cacheService.deleteCachedFile(selectedItem.uri);
                            }
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }

    }

    /**
     * Each entry carries the row position as its item id and the action as its group id, which
     * onContextItemSelected decodes. Track info is offered only for a real item, and the ringtone
     * entry also requires telephony.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        AudioItem item;

        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.get(position);
        } else {
            return;
        }

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, position, Menu.NONE,
                    R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            menu.add(2, position, Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(3, position, Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(4, position, Menu.NONE,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio994_activity_title);


        // Replaces the stub with the radio controls layout. An inflated id of -1 lets the inflated
        // root keep the id set in its own layout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);

            if (viewStub.inflate() == null) {
                // No layout was inflated, so hide empty controls bar
                viewStub.setVisibility(View.GONE);
            }
        }

        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (activityIndex == -1)
            activityIndex = ActivityIntentFactory.getActivityIndex(this);

        boolean showingInfo;
        // During recreation, a non-null pendingTrack means a fetch was running, so the screen
        // counts as showing info.
        if (savedInstanceState != null) {
            /* Activity is being re-started rather than just brought to foreground */

            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                showingInfo = true;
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
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingInfo = false;
        }


        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }


        pendingPlaylistSync = false;

        // When the manager is idle, an expandable list is loaded from its saved file. The age
        // limit is one day, or 0 when track info is involved. A list that is not expandable is
        // built synchronously from the resource arrays and shown at once.
        if (!Radio994_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio994_track_types, R.array.Radio994_track_files);


            if (playlistExpandable) {
                refreshNeeded = true;

                // Reload the saved playlist, allowing it to be up to one day old unless track info is involved
                loadPlaylist((!showingTrackInfo && !showingInfo) ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.key = "Radio994/radio_playlist_10";

                expander = expander.withResources(this,
                        R.array.Radio994_track_files, R.array.Radio994_track_titles,
                        R.array.Radio994_track_descriptions, R.array.Radio994_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();

                playlist = expander.build();

                refreshPlaylistAdapter();

            }

        } else {
            /* Getting playlist by loading or expanding in Service. */

            if (savedInstanceState == null) {
                // The manager is busy and its result will arrive by broadcast. On a fresh start
                // the flags are computed here, since there is no saved state to restore them from.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio994_track_types, R.array.Radio994_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Radio994_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Set up to change Media Volume instead of Notification Volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));


        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks for colors taken from the toolbar theme until the palette callback supplies real
        // ones.
        applyToolbarColors(-1);
    }

    /**
     * Builds the managed dialogs. Id 2 inflates a new info view each time it is created, and id 3
     * is the progress dialog whose cancel stops the running task. Because managed dialogs are
     * cached by id, removeDialog(3) is used everywhere so the next request builds and prepares it
     * again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {

            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }).create();
                break;

            case 3:
                ProgressDialog progDlg = new ProgressDialog(this);
                progDlg.setMessage(getString(R.string.getting_track_info));
                progDlg.setIndeterminate(true);
                progDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {

                            trackInfoTask.cancel(true);

                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progDlg;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The share item is pinned to the action bar when allowed and removed otherwise. The refresh
     * item is kept only when refreshNeeded is set, and a deferred spinner request is replayed once
     * it is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }

        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info task and drops the service reference before the superclass tears
     * down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;

        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result;

        switch (item.getItemId()) {

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                result = true;
                break;

            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                } else {
                    result = false;
                }
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;


            case R.id.share:
                String shareText = "";
                // While the service is active, the share text is "listening to" plus its
                // now-playing text, unless that text is no_track. A remote item's URI is appended
                // after a space. Without an active service, the playlist's current item is
                // formatted instead. Empty text falls back to the screen title.
                if (audioService != null && audioService.isActive()) {
                    String nowText = audioService.getNowPlayingText();
                    if (nowText != null && nowText.length() > 0 &&
                            !nowText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowText);
                    }

                    AudioItem nowItem = audioService.getCurrentItem();
                    if (nowItem != null && nowItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += nowItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, ActivityIntentFactory.getActivityTitle(this, activityIndex));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                result = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;

            default:
                result = false;
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The visible row and playlist state are saved every time the activity pauses.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Shows each section of the info dialog only when its text is non-empty. For example, a
        // live stream shows the title, stream status and description, but no artist, album or
        // year.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the previous scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting the scroll lets it run after the dialog has been laid out,
                            // when the content height is known.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // For a live stream, stream metadata is fetched unless that URL failed last time, in
            // which case empty metadata is shown at once. A bundled asset is read through a file
            // descriptor, and any other item is fetched by URL. Without a pending track the
            // progress dialog is simply removed.
            final AudioItem item = pendingTrack;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrack = item;
                        CacheStatusTask metadataTask = new CacheStatusTask(new CacheStatusTask.DownloadListener2() {
                            @Override
                            public void onDownloadComplete(CacheMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onDownloadFailed(String url, int code) {
                                // Only failure codes -3 and -1 mark the URL as failed. Other codes
                                // leave lastBadHtml unchanged.
                                if (code == -3 || code == -1) lastBadHtml = url;
                            }
                        });
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, CacheMetadata.empty());
                    return;
                }

                pendingTrack = item;
                TrackInfoCallback callback = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // A null info gives null fields, and the title then falls back to the
                        // item's own title.
                        final String title = info != null ? info.title : null, album = info != null ? info.album : null,
                                artist = info != null ? info.artist : null, year = info != null ? info.year : null;
                        trackInfoTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };

                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The path is built relative to the playlist folder. For example, folder
                        // "tracks" and uri "a.mp3" give "tracks/a.mp3", while a null or empty
                        // folder gives "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }

                MetadataTask remoteTask = new MetadataTask(callback);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }

            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For expandable lists, the manager's last status decides the refresh: EXPANDED rebuilds from
     * resources, SAVED reloads the file with a one-day limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.onActivityRestart();

            PlaylistStatus status = Radio994_PlaylistManager.getStatus(this);
            switch (status) {
                case EXPANDED:
                    expandPlaylist();
                    break;

                case SAVED:
                    loadPlaylist(86400000L); // allow a saved playlist up to one day old
                    break;

                default:
                    break;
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
        // Marks that the activity is being kept across a configuration change before the
        // superclass returns its object.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog view and saved only while the dialog is
     * showing. The other fields are saved even when null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null)
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds once with the START action and player type 3, guarded by both bind flags. Each
     * receiver is registered only when its field is null, which pairs with onStop unregistering it
     * and setting it back to null. A final refresh updates the controls if the service is already
     * connected.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.readPlayMode(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent audioIntent = new Intent("com.mivorio.dev128364.app130670.audio.action.START", null, this,
                    AudioService.class);
            audioIntent.putExtra("com.mivorio.dev128364.app130670.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev128364.app130670.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev128364.app130670.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev128364.app130670.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev128364.app130670.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev128364.app130670.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev128364.app130670.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev128364.app130670.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev128364.app130670.Radio994.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev128364.app130670.Radio994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev128364.app130670.Radio994.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev128364.app130670.Radio994.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev128364.app130670.Radio994.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        refreshNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves the playlist unless the manager is still saving or expanding it.
        if (playlistExpandable && !Radio994_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds if a bind was even requested, then resets both flags so the next onStart binds
        // again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // Dropping the view references makes the next refresh look them up again and reload the
        // title from the service.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * A background of -1 leaves the controls bar color unchanged. The text color is passed on, so
     * -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            LinearLayout musicControls;

            this.toolbarColor = backgroundColor;
            musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(this.toolbarColor);
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // The request code is the pending type: 1 and 2 keep their value and 3 becomes alarm type
        // 4. The index used is the one saved before the prompt. The pending fields are cleared in
        // every case.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, 1);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, 2);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, 4);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingSetType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Brings each playlist row's cache status into line with the files on disk and the service's
     * playback. It returns a Boolean that is true when any status changed, and onPostExecute then
     * redraws the rows. The activity field must be set before execute, because doInBackground
     * reads through it.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio994 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean changed = false;

            // Without a playlist or a bound cache service there is nothing to reconcile, and false
            // is returned.
            if (activity.playlist == null || activity.cacheService == null) {
                return changed;
            }

            boolean storageAvailable = NetworkPolicy.isStorageAvailable();
            boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();

            if (activity.audioService != null) {
                boolean isThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                // When this list is not the one playing, an empty item is compared instead.
                // isSameAs then never matches, and no row is treated as current.
                AudioItem playingItem =
                        (isThisPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();


                for (int trackIndex = 0, n = activity.playlist.size();
                     trackIndex < n && !isCancelled();
                     trackIndex++) {
                    final AudioItem trackItem = activity.playlist.get(trackIndex);
                    if (trackItem == null)
                        continue;

                    final String hashKey = trackItem.uri;
                    final boolean isCurrent = trackItem.isSameAs(playingItem);

                    if (activity.cacheService.isCached(hashKey)) {
                        final CacheItem cachedItem = activity.cacheService.getCacheItem(hashKey);
                        // An entry marked downloaded whose file is gone, or whose storage is
                        // unavailable, is marked offline-false. A DOWNLOADED state that is not
                        // flagged becomes offline when the file exists and NONE when it does not.
                        if (cachedItem.downloaded) {
                            boolean isOnDisk = storageAvailable && activity.isCachedFileOnDisk(cachedItem.fileName);
                            if (!isOnDisk) {
                                activity.cacheService.setOffline(hashKey, false);
                                changed = true;
                            }

                        } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean isOnDisk = storageAvailable && activity.isCachedFileOnDisk(cachedItem.fileName);
                            if (isOnDisk) {
                                activity.cacheService.setOffline(hashKey, true);
                            } else {
                                activity.cacheService.setStatus(hashKey, CacheItem.CacheState.NONE);
                            }

                            changed = true;

                        }

                        CacheItem.CacheState state = cachedItem.state;
                        // Queued entries start downloading when the network policy allows it,
                        // skipping items that are not downloadable and live streams.
                        if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                            if (trackItem.isDownloadable()) {
                                if (!trackItem.type.isLiveStream()) {
                                    activity.cacheService.download(trackItem.uri, false);
                                }
                            }

                        } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                (!isThisPlaylist || !isCurrent)) {
                            activity.cacheService.setStatus(hashKey, CacheItem.CacheState.STOPPED);
                            changed = true;
                        }
                    }

                    // The current row takes STREAMING or PLAYING while audio runs and PAUSED while
                    // paused. A stopped service leaves it as the steps above set it.
                    if (isThisPlaylist && isCurrent) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.cacheService.setStatus(hashKey, CacheItem.CacheState.STREAMING);
                            } else {
                                activity.cacheService.setStatus(hashKey, CacheItem.CacheState.PLAYING);
                            }
                            changed = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.cacheService.setStatus(hashKey, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                for (int trackIndex = 0, n = activity.playlist.size();
                     trackIndex < n && !isCancelled();
                     trackIndex++) {
                    final AudioItem trackItem = activity.playlist.get(trackIndex);
                    if (trackItem == null)
                        continue;

                    final String hashKey = trackItem.uri;
                    if (activity.cacheService.isCached(hashKey)) {
                        final CacheItem cachedItem = activity.cacheService.getCacheItem(hashKey);
                        if (cachedItem.downloaded) {
                            boolean isOnDisk = storageAvailable && activity.isCachedFileOnDisk(cachedItem.fileName);
                            if (!isOnDisk) {
                                activity.cacheService.setOffline(hashKey, false);
                                changed = true;
                            }

                        } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean isOnDisk = storageAvailable && activity.isCachedFileOnDisk(cachedItem.fileName);
                            if (isOnDisk) {
                                activity.cacheService.setOffline(hashKey, true);
                            } else {
                                activity.cacheService.setStatus(hashKey, CacheItem.CacheState.NONE);
                            }

                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // A cancelled task does not touch the list.
            if (isCancelled())
                return;

            boolean changed = (Boolean) result;
            if (changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio994_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of the possible parent screens, read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
