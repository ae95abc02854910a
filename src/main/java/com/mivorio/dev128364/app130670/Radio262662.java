/*
 * Shows a list of audio tracks and streams with a small play, pause and stop bar, and drives
 * playback by sending intents to a bound AudioService. onStart binds to the service and registers
 * local broadcast receivers for player state, ringtone results and playlist manager results;
 * onStop saves the playlist, unbinds and unregisters them again. The playlist is either built at
 * once from resource arrays or loaded or expanded by the playlist manager service, whose
 * broadcasts replace the playlist field and resync the service's copy. Context menu entries lead
 * to ringtone permission flows, sharing, a track info dialog and download cache actions. Fields
 * such as pendingRingtoneType, pendingItemIndex and gettingTrackItem carry state across dialogs,
 * permission callbacks and configuration changes.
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
import android.media.RingtoneManager;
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

/*
 * This is a list of audio files with a simple player attached to it. When the user selects an audio file to play,
 * the AudioService is used to play it.
 */

public class Radio262662 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener,
        AdHost.AdLoadListener, AdHost.AdViewListener {

    private static boolean enabled = true;
    /**
     * Shared by every instance of the activity; isParentReachable asks it whether the parent named
     * "material" can be reached from here.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /*
     * Background color of the control bar
     */
    private int toolbarColor;
    /**
     * The list shown in the RecyclerView. It stays null until onCreate builds it or the playlist
     * manager receiver delivers one, and when the service connects holding the same list this
     * field is switched to the service's own object.
     */
    private Playlist playlist;
    /**
     * When true, track 0 is started once the service connects or the list is refreshed. onCreate
     * clears it, and each of those paths resets it after one attempt.
     */
    private boolean autoPlayPending;
    /*
     * Clients must keep track of bindings as they happen or they may miss reporting the
     * connection status.
     */
    private boolean serviceBinding;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Clicks and broadcasts
     * can arrive before the bind completes, so uses check it for null.
     */
    private AudioService audioService;
    /**
     * Set and cleared by cacheServiceConnection.
     */
    private boolean cacheServiceBound;
    /**
     * While null, the download and delete menu actions fall back to sending intents to
     * AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;

    /*
     * Receivers for broadcasts from the services
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and set back to null in onStop, so a restart registers fresh ones.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /*
     * Task to synchronize the playlist with the download cache
     */
    private CacheSyncTask cacheSyncTask;
    /*
     * Views for controlling music
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Looked up only in the Stopped state handler and reset to null in onStop; the progress code
     * takes a time-only path while it is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Each control view is fetched with findViewById where first needed, so a missing view leaves
     * the field null and its code is skipped.
     */
    private ImageButton stopButton;
    /*
     * The list view associated with this activity
     */
    protected RecyclerView recyclerView;
    /*
     * View for track title
     */
    private TextView trackTitleView;
    /**
     * Created with the thread that builds the activity, the UI thread; showTrackInfo and the asset
     * error path post through it so dialog work runs there.
     */
    private final Handler handler = new Handler();
    /*
     * Screen rotation as of the last onCreate (or -1 if rotation isn't known yet)
     */
    private int rotation = -1;
    /**
     * Read from the AutoPlayTrack intent extra in onCreate. When set it takes priority over
     * autoPlayPending in both onServiceConnected and refreshList.
     */
    private int autoPlayTrack = -1; // track index to autoplay once the service is ready, or -1 for don't
    /**
     * Connection to the playback service, bound in onStart and playTrack and unbound in onStop.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        /*
         * Once the service connects, we must check its status. If the activity was restarted,
         * the service may already be playing so the UI needs to be set with the current time/etc.
         */
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service comes from the binder's serviceRef; the null checks below cover a null
            // result.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Refresh title, time and buttons at once, so a restarted activity shows where an
            // already running service is.
            updateFromService();

            // A service already paused on this list restarts the blinking time display that marks
            // the paused state.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            /*
             * If we can keep playing an existing playlist from the service, do so. Otherwise,
             * start the new one.
             */
            if (playlist != null && audioService != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                // Three cases: the service has no list or an empty one, so ours is handed over; it
                // holds the same list, so the activity adopts the service's object, keeping its
                // current index and state, and points the adapter at it; or it holds a different
                // list, which is left playing untouched.
                boolean newPlaylistLoaded = (oldPlaylist == null || oldPlaylist.size() == 0);
                boolean playNewPlaylist = newPlaylistLoaded;
                if (!playNewPlaylist) {
                    playNewPlaylist = playlist.isSamePlaylist(oldPlaylist);
                    if (playNewPlaylist) {
                        playlist = oldPlaylist;
                        // Player type 3 with caching disabled is what playTrack also sets before
                        // starting playback.
                        audioService.playerType = 3;
                        audioService.setCachingEnabled(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(oldPlaylist);
                        }
                    }
                }
                if (newPlaylistLoaded) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setCachingEnabled(false);
                }
                // A requested track index wins over the generic pending flag; both are cleared
                // after one attempt so a later reconnection does not replay them.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // After each connect the active cache data file is chosen and this screen's own cache
            // file is merged into it.
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.mergeFile("Radio262662_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The cache controller is dropped together with the connection.
            cacheController = null;
        }
    };
    /**
     * True when the resource arrays describe a list the playlist manager must load or expand. It
     * decides whether onStop saves the list and onRestart reloads it, and it is kept in the
     * instance state.
     */
    private boolean playlistExpandable;
    /**
     * Last text given to setTrackTitle. It is saved across configuration changes, and the Stopped
     * handlers compare it with the no_track text.
     */
    private String statusText;
    /*
     * Pending ringtone/notification/alarm request and the track it is for
     */
    private int pendingRingtoneType = -1; // permission request code or -1 for none
    private int pendingItemIndex = -1; // index of track being considered for ringtone/notification/alarm or -1 for none
    /*
     * Cached view for track info dialog
     */
    private View trackInfoView;
    /*
     * Metadata shown in the track info dialog
     */
    String trackTitleInfo; // title line in track info
    String trackAlbumInfo; // album line in track info
    String trackArtistInfo; // artist line in track info
    String trackYearInfo; // year line in track info
    /*
     * Reused so repeated messages don't stack up.
     */
    private Toast toast = null;
    /*
     * Colors used for the music controls
     */
    private int primaryColor = 0xdfffffff;
    /**
     * Both start as mostly opaque white; applyToolbarColors replaces them from the toolbar theme
     * or the toolbar swatch.
     */
    private int accentColor = 0xdfffffff;
    private boolean serviceBound = false; // true if the music service is connected right now
    /*
     * Which of the ringtone, notification sound, alarm sound and share options are offered
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Puts the share item in the toolbar with its icon; when false the item is removed from the
     * options menu.
     */
    private boolean showShareAction = true;
    /*
     * For the blinking at pause time
     */
    private boolean blinkVisible = false;
    /**
     * Each tick flips the time view between visible and invisible so the paused position blinks;
     * the Preparing, Playing and Stopped handlers stop it and force the view visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /*
     * Updates the progress display while playing and queues itself again for as long as play continues.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Without a service there is nothing to show; returning here also ends the repost
            // chain.
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int pos = audioService.getPosition();
                // A position of -1 means none is known and is shown as 0:00; otherwise TimeFormat
                // turns the position into text.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormat.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setTimeText("0:00");
                }
                // The runnable reposts itself every 1000 ms while playing. Once playback stops the
                // chain ends, and updateFromService starts it again, for example from a Playing
                // broadcast.
                if (audioService.isPlaying()) {
                    // update us again in a little bit
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                // Same loop without a seek bar, posting on the time view instead.
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormat.format(pos));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // update us again in a little bit
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };
    /**
     * Resolved once in onCreate through ActivityIntentFactory; it names the activity title used as
     * fallback share text.
     */
    int activityIndex = -1;
    /**
     * Online status and listener text for the track info dialog, built in setTrackInfo and saved
     * in the instance state.
     */
    String trackShoutcastInfo;
    /**
     * Description text for the track info dialog, taken from the item and saved in the instance
     * state.
     */
    String trackDescriptionInfo;
    private CacheController cacheController;
    AudioItem gettingTrackItem; // a saved audio item for which an operation is pending
    int scrollY;
    /**
     * The fetch that feeds dialog 3. It is cancelled when the progress dialog is cancelled or in
     * onDestroy, and cleared by showTrackInfo when it finishes.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A url for which isTrackChanged reports no change, so live stream metadata is not fetched for
     * it. Being volatile, a write from any thread is seen by the reads on the UI thread. Saved
     * under LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 should be up; its OK and cancel handlers clear it, and it is saved so
     * the dialog contents can be filled again after a restart.
     */
    boolean showingTrackInfo;
    protected LinearLayoutManager layoutManager;
    /**
     * Set when the activity hands over a non-configuration instance and cleared in onPause.
     */
    private boolean retainingConfig;
    /**
     * Null until the options menu is built with the refresh item; showRefreshAction falls back to
     * startProgressWhenReady while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request for the refresh spinner made before the menu existed;
     * onCreateOptionsMenu replays it. Saved in the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; onCreate sets it for expandable lists.
     */
    private boolean needRefreshAction;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    /*
     * Safely determine if the file system is mounted.
     */
    private static boolean isExternalStorageMounted() {
        // Only the MEDIA_MOUNTED state counts; a read-only mount reports a different state and
        // gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /*
     * Name of the analytics event
     */
    private static String getEventName() {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /*
     * Play the clicked track.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /*
     * Handle context menu popups
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int index) {
        // A missing list or an index out of range adds no entries to the menu.
        if (playlist == null) return;
        if (!playlist.isValidIndex(index)) return;
        AudioItem item = playlist.get(index);
        // The item id carries the track index and the group id the action; onContextItemSelected
        // decodes both. Track info is offered only when the item exists.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone also needs a phone radio; hasPhoneService counts a missing TelephonyManager as
        // a phone.
        if (ringtoneAllowed && hasPhoneService()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundAllowed) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundAllowed) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio262662_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /*
     * Returning from the write settings screen: continue the pending request if we may now write settings.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write settings screen started by requestWriteSettingsPermission. The
        // check uses canWriteSettings rather than resultCode; if writing is now allowed the stored
        // request moves on to the storage permission step, otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                    requestRingtonePermission(pendingRingtoneType, pendingItemIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Example: title "Song", artist "Band", year "1999" gives "Song (Band, 1999)"; a web link then
     * gets a space and its uri. With no title the uri is used; with no item the inner text is
     * empty. A non-empty result is wrapped in the listening_to string.
     */
    private String listeningToText(AudioItem item) {
        String listeningToString = "";
        if (item != null) {
            String track = item.title;
            if (track != null && track.length() > 0) {
                String artistString = item.artist;
                String albumString = item.album;
                String yearString = item.year;
                boolean haveArtist = artistString != null && artistString.length() > 0;
                boolean haveAlbum = albumString != null && albumString.length() > 0;
                boolean haveYear = yearString != null && yearString.length() > 0;
                boolean haveArtistInfo = haveArtist || haveAlbum || haveYear;
                if (haveArtistInfo) {
                    track += " (";
                    if (haveArtist) {
                        track += artistString;
                        if (haveAlbum) {
                            track += ", " + albumString;
                        }
                        if (haveYear) {
                            track += ", " + yearString;
                        }
                    } else if (haveAlbum) {
                        track += albumString;
                        if (haveYear) {
                            track += ", " + yearString;
                        }
                    } else if (haveYear) {
                        track += yearString;
                    }
                    track += ")";
                }
                if (item.isRemote()) {
                    if (track.length() > 0) {
                        track = track + " ";
                    }
                    track = track + item.uri;
                }
                listeningToString = track;
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    listeningToString = item.uri;
                }
            }
        }
        // An empty text is returned unwrapped so callers can put the activity title in its place.
        if (listeningToString.length() == 0) {
            return listeningToString;
        }
        listeningToString = getString(R.string.listening_to, listeningToString);
        return listeningToString;
    }

    /**
     * Records the request so the permission callback knows which track and type to act on. Without
     * storage permission it shows a rationale dialog or asks directly, using the type 1 to 3 as
     * request code so onRequestPermissionsResult can map it back; with permission it sets the
     * sound at once and clears the pending fields.
     */
    private void requestRingtonePermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(Radio262662.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            /*
             * Permission is not granted. We check first to see if we need to explain to the user why we
             * need permission to write external data.
             */
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio262662.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; after the user sees it, request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored pending type is the request code here, the
                                        // same value as ringtoneType.
                                        ActivityCompat.requestPermissions(Radio262662.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;

                                    default:
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Radio262662.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Types 1, 2 and 3 map to the RingtoneManager ringtone, notification and alarm types;
            // any other value sets nothing but still clears the pending request.
            switch (ringtoneType) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /*
     * Start loading the playlist through the playlist manager.
     */
    private void startLoadPlaylist(long maxAgeMillis) {
        // The manager reads Radio262662_playlist.json and answers with a PlaylistManagerReceiver
        // broadcast. onCreate passes 0 while track info state is being restored and 86,400,000 ms
        // (24 × 60 × 60 × 1000, one day) otherwise; onRestart passes one day.
        Intent loadIntent = new Intent("com.mivorio.dev128364.app130670.Radio262662.PlaylistManager.action.LOAD", null, this, Radio262662_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev128364.app130670.PlaylistManager.extra.FILENAME", "Radio262662_playlist.json");
        loadIntent.putExtra("com.mivorio.dev128364.app130670.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /*
     * Display track info. May be called off the UI thread; the dialog work is posted to the handler.
     */
    void showTrackInfo(final AudioItem item, final CacheMetadata result) {
        // Clearing the task and pending item marks the fetch as finished, so onSaveInstanceState
        // stops saving the item for a refetch.
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Progress dialog 3 is removed so it is built fresh next time; then dialog 2
                    // opens with its scroll reset to the top.
                    removeDialog(3);
                    setTrackInfo(item, result);
                    scrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isTrackChanged(item.uri);
                }
            });
        }
    }

    /*
     * Fill in the track info texts from the item and the stream metadata.
     */
    private void setTrackInfo(AudioItem item, CacheMetadata result) {
        String audioItemInfo;
        // Metadata is used only when present and not the object returned by CacheMetadata.empty().
        // Then the title gains the current song after a blank line, and the status block lists
        // online state, current and unique listeners, peak, maximum and bitrate, one per line.
        if (result != null && result != CacheMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            trackTitleInfo = result.getSongTitle().length() > 0 ? item.title + newline + newline + result.getSongTitle() : item.title;
            audioItemInfo = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline +
                    getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
                    getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
                    getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackTitleInfo = item.title;
            audioItemInfo = "";
        }
        trackShoutcastInfo = audioItemInfo;
        // Artist, album and year are cleared on both paths, so dialog 2 hides those sections after
        // this method.
        trackArtistInfo = "";
        trackAlbumInfo = "";
        trackYearInfo = "";
        trackDescriptionInfo = item.description;
    }

    /**
     * OK and Cancel share one click listener that tells them apart by the button constant; back
     * presses and outside taps reach the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog alert = builder.create();
        alert.show();
    }

    /*
     * Update the play controls
     */
    private void updateControls(boolean playing) {
        // The controls show "playing" only when the service plays this very list, so playback of
        // another list leaves the play button visible here.
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /*
     * Whether the given url differs from the last one whose metadata could not be read.
     */
    private boolean isCachedFilePresent(String key) {
        // True only with a cache service, a non-empty key and an existing file at the path the
        // service maps the key to; CacheSyncTask passes a cache item's file name.
        return audioCacheService != null && key != null && key.length() > 0 && new File(audioCacheService.getFilePath(key)).exists();
    }

    /**
     * onPrepareDialog uses a false result to open the track info with empty metadata instead of
     * fetching it.
     */
    private boolean isTrackChanged(String urlString) {
        /*
         * A missing url is never considered changed. Otherwise it is changed
         * unless it matches lastBadHtml.
         */
        if (urlString == null) {
            return false;
        } else {
            if (urlString.equals(lastBadHtml)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks the user first, then opens the system screen for writing settings for this package with
     * request code 50; onActivityResult resumes the stored request from there. Declining or
     * cancelling clears the pending fields.
     */
    private void requestWriteSettingsPermission(int ringtoneType, final int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent request = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                request.setData(Uri.parse("package:com.mivorio.dev128364.app130670"));
                                startActivityForResult(request, 50);
                                break;

                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /*
     * Bring the service's playlist in line with the newly loaded one.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Hands the loaded list to the service while keeping the service's position. A service
        // with no list just receives it; an equal list only passes on its playback state; a
        // different list that is not the same playlist is left alone and nothing is set.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only when it points at the item the
                    // service reports as current; otherwise that item is looked up in the new list
                    // by item, then by uri.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.get(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found (-1) leaves the new list's current index unchanged.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the new list shows the same playing or paused
                // status as the service.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /*
     * Display a toast.
     */
    private void showToast(String toastString) {
        // Null or empty text shows nothing; the single Toast has its text replaced, so rapid
        // repeats update one message.
        if (toastString != null && toastString.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio262662.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastString);
                toast.show();
            }
        }
    }

    /*
     * Apply the control colors. A value of -1 means the color is taken from the toolbar theme.
     */
    private void applyToolbarColors(int accentColorValue) {
        // With -1 the primary color is the toolbar theme's primary text color, when the theme
        // attribute resolves; otherwise the given color is used. The accent is derived from the
        // theme with the primary as input, and only the primary color tints the controls below.
        if (accentColorValue == -1) {
            int themeId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapContext(this, themeId));
            }
        } else {
            primaryColor = accentColorValue;
        }
        accentColor = primaryColor;
        int themeId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.wrapContext(this, themeId), primaryColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(primaryColor);
        }
        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /*
     * Set the ringtone
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        // Checks in order: storage mounted, a playlist, a valid item, not a live stream, and for
        // ringtones a phone radio; each failure shows a long toast and stops. Otherwise
        // SetRingtoneService gets the item, the playlist folder and the type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) item = playlist.get(trackIndex);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // ringtoneTypeName accepts only the three RingtoneManager types that
                        // requestRingtonePermission and onRequestPermissionsResult pass in.
                        Toast.makeText(Radio262662.this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    /*
                     * We can only set the ringtone on phones.
                     */
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Radio262662.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent ringtoneIntent = new Intent(Radio262662.this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.mivorio.dev128364.app130670.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.mivorio.dev128364.app130670.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.mivorio.dev128364.app130670.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(ringtoneIntent);
                } else {
                    Toast.makeText(Radio262662.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio262662.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio262662.this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /*
     * Set the time text display
     */
    private void setTimeText(String timeVal) {
        // The view is looked up lazily, and the text is dropped if the layout has no time view.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeVal);
        }
    }

    /*
     * Set the track name text display
     */
    private void setTrackTitle(String trackVal) {
        // statusText is updated even when the view cannot be found, so the text can still be saved
        // and restored later.
        statusText = trackVal;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackVal);
        }
    }

    /*
     * Start playing the track at the given index
     */
    private void playTrack(int trackIndex) {
        // Moves the list to the index, then asks the service to play it by intent. The item comes
        // from the adapter, so an index the adapter cannot resolve, or no service yet, does
        // nothing beyond the index change.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem trackItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setCachingEnabled(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev128364.app130670.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            trackTitleView = null; // this forces updateFromService to set the display to the currently playing song
            // Without a live connection the same intent is used to bind, and onServiceConnected
            // refreshes the display; otherwise the display is refreshed now.
            if (serviceBound == false) {
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateFromService();
            }
        }
    }

    /*
     * Get the name of a ringtone type.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /*
     * Create references to views and get an intent to any already-running playback service
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the control bar and list, restores the track info state, reads the autoplay
        // request and decides how the playlist is obtained.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio262662_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The radio controls layout replaces the stub; with NO_ID the inflated root keeps the
            // id from its own layout file.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        /*
         * Setup wiring for playback/stop buttons
         */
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
        // A fixed size lets the RecyclerView skip measuring itself again when only adapter
        // contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (activityIndex == -1) {
            activityIndex = ActivityIntentFactory.getActivityIndex(this);
        }
        /*
         * Restore the saved track info state.
         */
        boolean showingTrackInfo = false;
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // Keys must match those written in onSaveInstanceState, including the LastBad7Html
            // spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (gettingTrackItem != null);
            trackTitleInfo = savedInstanceState.getString("TrackInfoTitle");
            trackAlbumInfo = savedInstanceState.getString("TrackInfoAlbum");
            trackArtistInfo = savedInstanceState.getString("TrackInfoArtist");
            trackYearInfo = savedInstanceState.getString("TrackInfoYear");
            trackShoutcastInfo = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescriptionInfo = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A restored status text is put back into the title view at once.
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
            // -1 means no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // A new load starts only when the manager is not already loading; otherwise the pending
        // result arrives later through PlaylistManagerReceiver.
        if (!Radio262662_PlaylistManager.isLoading(this)) {
            // Expandable lists come asynchronously from the manager; other lists are built here
            // from the resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio262662_track_types, R.array.Radio262662_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Restoring an open or pending track info dialog forces a fresh load with age 0;
                // otherwise one day, 86,400,000 ms.
                long maxAgeMillis = (showingTrackInfo || gettingTrackInfo) ? 0L : (24 * 60 * 60 * 1000);
                startLoadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same key as expandPlaylist uses, so both paths produce the same list identity.
                expander.key = "Radio262662/radio_playlist_8";
                expander = expander.withResources(this, R.array.Radio262662_track_files, R.array.Radio262662_track_titles, R.array.Radio262662_track_descriptions, R.array.Radio262662_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // After a configuration change the restored flags are kept; only a fresh start
            // recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio262662_track_types, R.array.Radio262662_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress gets its refresh spinner back.
            if (Radio262662_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        /*
         * Volume keys control the music stream.
         */
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(Radio262662.this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display dp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (dp != null) {
            // Rotation from the default display at creation time.
            rotation = dp.getRotation();
        }
        // -1 takes the control colors from the toolbar theme until onToolbarSwatchReady supplies
        // real ones.
        applyToolbarColors(-1);
    }

    /*
     * Create the track info dialog (2) and the "getting track info" progress dialog (3).
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Cancelling the progress dialog cancels the fetch, forgets the item and removes the
            // dialog so it is rebuilt next time.
            case 3:
                ProgressDialog progressDialog;
                progressDialog = new ProgressDialog(Radio262662.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            case 2:
                LayoutInflater li = LayoutInflater.from(this);
                // The view is kept in trackInfoView for onPrepareDialog; OK and cancel both clear
                // showingTrackInfo so the dialog is not restored after a restart.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is pinned to the toolbar with the share icon.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needed, and a spinner requested before the menu
        // existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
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
        // Loads the content ad again into the same layout once the delayed load fires.
        AdHelper.loadContentAd(Radio262662.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running fetch is cancelled so it cannot post into a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /*
     * Respond to an options menu selection
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle items leave isHandled false, so the superclass handler also runs after the mode
        // is stored.
        boolean isHandled = false;

        switch (item.getItemId()) {
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                isHandled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                isHandled = false;
                break;

            case R.id.goto_current_track:
                Toast.makeText(Radio262662.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the list is replaced by the expanded one.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                isHandled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                isHandled = true;
                break;

            case R.id.share:
                // While the service is active its now-playing text is used, unless it is the
                // no_track placeholder, plus the uri for a remote item; otherwise the list's
                // current item goes through listeningToText; with nothing at all the activity
                // title is shared.
                String listeningTo = "";
                if (audioService != null && audioService.isActive()) {
                    String audioTitle = audioService.getNowPlayingText();
                    if (audioTitle != null && audioTitle.length() > 0) {
                        if (!audioTitle.equals(getString(R.string.no_track))) {
                            listeningTo = getString(R.string.listening_to, audioTitle);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (listeningTo.length() > 0) {
                                listeningTo = listeningTo + " ";
                            }
                            listeningTo = listeningTo + audioItem.uri;
                        }
                    }
                } else {
                    if (playlist != null) {
                        int i = playlist.getCurrentIndex();
                        if (i != -1) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            listeningTo = listeningToText(audioItem);
                        }
                    }
                }
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, ActivityIntentFactory.getActivityTitle(this, activityIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);
                isHandled = true;
                break;
        }
        /*
         * Revert to superclass for any unhandled menu items from above
         */
        if (!isHandled) {
            isHandled = super.onOptionsItemSelected(item);
        }
        return isHandled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // List position and playback state go to preferences on every pause.
        saveListState();
        retainingConfig = false;
    }

    /*
     * Fill in the track info dialog (2) or start fetching the track info (3).
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each optional section (artist, album, year, online info, description) shows its
                // heading, divider and text only when its text is non-empty, and hides all three
                // otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackTitle != null) {
                        if (trackTitleInfo != null && trackTitleInfo.length() > 0) {
                            trackTitle.setText(trackTitleInfo);
                        } else {
                            trackTitle.setText(R.string.track_has_no_title);
                        }
                    }

                    /* Artist */
                    View field = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtistInfo != null && trackArtistInfo.length() > 0) {
                        if (field != null) field.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackArtistInfo);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (field != null) field.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    /* Album */
                    field = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbumInfo != null && trackAlbumInfo.length() > 0) {
                        if (field != null) field.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackAlbumInfo);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (field != null) field.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    /* Year */
                    field = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYearInfo != null && trackYearInfo.length() > 0) {
                        if (field != null) field.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackYearInfo);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (field != null) field.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    /* Track's online info */
                    field = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcastInfo != null && trackShoutcastInfo.length() > 0) {
                        if (field != null) field.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackShoutcastInfo);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (field != null) field.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    /* Track description */
                    field = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescriptionInfo != null && trackDescriptionInfo.length() > 0) {
                        if (field != null) field.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackDescriptionInfo);
                            text.setVisibility(View.VISIBLE);
                            /*
                             * Restore the saved scroll position once the view is laid out.
                             */
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after layout; scrollY holds the saved
                                // offset, or 0 after showTrackInfo.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, scrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (field != null) field.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                // Each time dialog 3 is prepared a new fetch starts for the pending item; its
                // result reaches showTrackInfo.
                if (gettingTrackItem != null) {
                    AudioItem item = gettingTrackItem;
                    if (item.type.isLiveStream()) {
                        /*
                         * Live streams: fetch the stream metadata unless this url already failed.
                         */
                        boolean availableMetadata = isTrackChanged(item.uri);
                        if (availableMetadata) {
                            gettingTrackItem = item;
                            TrackFetchListener listener = new TrackFetchListener(Radio262662.this, item);
                            CacheStatusTask newTask = new CacheStatusTask(listener);
                            trackInfoTask = newTask;
                            newTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, CacheMetadata.empty());
                        }
                    } else {
                        /*
                         * Assets are read from the asset file; other items from their url.
                         */
                        gettingTrackItem = item;
                        TrackInfoLoadedCallback listener = new TrackInfoLoadedCallback(Radio262662.this, item);
                        if (item.isAsset()) {
                            AssetInfoTask newTask = new AssetInfoTask(listener);
                            trackInfoTask = newTask;
                            try {
                                String trackUri = item.uri;
                                String playlistFolderName = (playlist != null) ? playlist.folder : null;
                                // Folder "radio" and uri "a.mp3" give "radio/a.mp3"; a null or
                                // empty folder uses the uri alone.
                                String metadataKey = ((playlistFolderName == null) || "".equals(playlistFolderName)) ? trackUri : (playlistFolderName + "/" + trackUri);
                                AssetFileDescriptor afd = getAssets().openFd(metadataKey);
                                newTask.execute(afd);
                            } catch (IOException e) {
                                // When the asset cannot be opened the fetch state is cleared and a
                                // fallback task is posted for the item.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoFallbackTask(Radio262662.this, item));
                                }
                            }
                        } else {
                            MetadataTask newTask = new MetadataTask(listener);
                            trackInfoTask = newTask;
                            newTask.execute(item.uri);
                        }
                    }
                } else {
                    // Without a pending item an error task is posted instead of a fetch.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorTask(Radio262662.this));
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 are the types passed by requestRingtonePermission, and the pending
        // index names the track. A denial only clears the pending state, which is cleared after
        // every code, including those passed to the superclass.
        int request;
        switch (requestCode) {
            case 1:
                request = RingtoneManager.TYPE_RINGTONE;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, request);
                }
                break;

            case 2:
                request = RingtoneManager.TYPE_NOTIFICATION;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, request);
                }
                break;

            case 3:
                request = RingtoneManager.TYPE_ALARM;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, request);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Depending on the manager's last status, an expanded list is expanded again and a saved
        // one reloaded with a one-day age; other statuses leave the list as it is.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus playlistStatus = Radio262662_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAgeMillis = (24 * 60 * 60 * 1000);
                startLoadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change hands over state; onPause clears the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /*
     * Save the track info and playlist state.
     */
    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);
        // Only a fetch still running is saved; showTrackInfo nulls it once done.
        if (gettingTrackItem != null) {
            outBundle.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outBundle.putString("LastBad7Html", lastBadHtml);
        outBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog only while it is shown; otherwise none is
        // written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollContainer = trackInfoView.findViewById(R.id.scrollview);
            if (scrollContainer != null) {
                scrollY = scrollContainer.getScrollY();
                outBundle.putInt("TrackInfoScrollY", scrollY);
            }
        }
        outBundle.putString("TrackInfoTitle", trackTitleInfo);
        outBundle.putString("TrackInfoAlbum", trackAlbumInfo);
        outBundle.putString("TrackInfoArtist", trackArtistInfo);
        outBundle.putString("TrackInfoYear", trackYearInfo);
        outBundle.putString("TrackInfoShoutcast", trackShoutcastInfo);
        outBundle.putString("TrackInfoDescription", trackDescriptionInfo);
        outBundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outBundle.putBoolean("NeedRefreshAction", needRefreshAction);
        outBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outBundle.putString("StatusText", statusText);
    }

    /*
     * Bind to the service and register the broadcast receivers.
     */
    @Override
    public void onStart() {
        super.onStart();

        /* Set playback mode */
        playbackMode = PodcastPreferences.readPlayMode(this);

        /* Start or re-join the service */
        if (serviceBound == false && serviceBinding == false) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev128364.app130670.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev128364.app130670.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers use LocalBroadcastManager, so only broadcasts sent inside this app reach them.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.mivorio.dev128364.app130670.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev128364.app130670.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev128364.app130670.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev128364.app130670.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev128364.app130670.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.mivorio.dev128364.app130670.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev128364.app130670.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.mivorio.dev128364.app130670.Radio262662.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev128364.app130670.Radio262662.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev128364.app130670.Radio262662.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev128364.app130670.Radio262662.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev128364.app130670.Radio262662.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        /* Update as appropriate */
        updateFromService();
    }

    /*
     * Save the playlist if needed, unbind from the service and unregister the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Expandable lists are written back through the manager unless a save is already running.
        if (playlistExpandable) {
            if (!Radio262662_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding happens when the connection was made or a bind is still pending; both flags
        // are reset so onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // The progress loop stops; title and seek bar views are dropped so the next
        // updateFromService sets the title again.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int toolbarTextColor) {
        // -1 means no swatch color; the bar keeps its background, but the text colors are still
        // applied.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        // A toolbarTextColor of -1 falls back to the theme color inside applyToolbarColors.
        applyToolbarColors(toolbarTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /*
     * Respond to a click on the player controls
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.prev:
                // Previous and next go to the service only when it plays this list; otherwise they
                // just move this list's current index and redraw the rows.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio262662.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist index 0 is sent.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev128364.app130670.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev128364.app130670.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            break;

            case R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio262662.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.indicator_shuffle:
                // The shuffle indicator toggles between the two modes and reports the new one in a
                // toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.indicator_repeat:
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF; a missing list or mode
                // counts as OFF.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    /*
     * Handle context menu items. The group id tells the action, the item id the track index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        // An item id of -1 is not a track index from this activity's menu, so the superclass
        // handles it.
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }
        // Group ids from onItemContextMenu: 1 ringtone, 2 notification sound, 3 alarm sound,
        // 4 share, 6 track info. Groups 11 to 19 act on downloads and playback of the item.
        switch (menuItem.getGroupId()) {
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        // With write settings already allowed the storage permission step follows;
                        // otherwise the user is first sent to the write settings screen, which
                        // returns through onActivityResult.
                        requestRingtonePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;

            case 2:
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;

            case 3:
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;

            case 4:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.get(index);
                        if (audioItem != null) {
                            String listeningTo = listeningToText(audioItem);
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to, ActivityIntentFactory.getActivityTitle(this, activityIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast.makeText(Radio262662.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Radio262662.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 6:
                if (playlist != null) {
                    AudioItem trackItem = playlist.get(index);
                    if (trackItem != null) {
                        gettingTrackItem = trackItem;
                        showDialog(3);
                    }
                }
                break;

            case 11:
                // download the item and play it when done
                if (playlist != null) {
                    AudioItem selectedItem = playlist.get(index);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // A PendingIntent that plays the track with this list's id and a load
                        // intent for the playlist file is passed to the cache service to fire
                        // after the download. Fresh IdGenerator request codes keep each
                        // PendingIntent distinct, so an earlier one is not reused.
                        int requestId = IdGenerator.nextId();
                        Playlist usePlaylist = playlist;
                        String audioTitle = selectedItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev128364.app130670.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev128364.app130670.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev128364.app130670.extra.PLAYER_TYPE", 3);
                        if (usePlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev128364.app130670.extra.PLAYLIST_ID", usePlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev128364.app130670.extra.PLAYLIST_MANAGER_PREFIX", Radio262662_PlaylistManager.getPrefix());
                        if (audioTitle != null && !audioTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev128364.app130670.extra.TITLE", audioTitle);
                        }
                        Intent loadIntent = Radio262662_PlaylistManager.createLoadIntent(this, "Radio262662_playlist.json");
                        playIntent.putExtra("com.mivorio.dev128364.app130670.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Radio262662.this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (pendingPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        } else {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent with AUTOPLAY set.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selectedItem.uri, false, true, pendingPlayIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev128364.app130670.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev128364.app130670.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev128364.app130670.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev128364.app130670.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;

            case 12:
                // download the item
                if (playlist != null) {
                    AudioItem selectedItem = playlist.get(index);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Plain download without autoplay, by direct call or by intent depending
                        // on whether the cache service is bound.
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev128364.app130670.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev128364.app130670.extra.FROM_URI", selectedItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev128364.app130670.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.download(selectedItem.uri, false);
                        }
                    }
                }
                break;

            case 13:
                // cancel the download
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.get(index);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // pause
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the service plays this list and the chosen row
                    // is its current track.
                    boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playingThisList && playlist.isCurrent(index)) {
                        audioService.playerType = 3;
                        audioService.setCachingEnabled(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            case 17:
                // stop
                if (audioService != null && playlist != null) {
                    boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playingThisList && playlist.isCurrent(index)) {
                        audioService.playerType = 3;
                        audioService.setCachingEnabled(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            case 18:
                // play again from the beginning
                if (audioService != null && playlist != null) {
                    boolean dataChanged = false;
                    boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // For the current track the player seeks to 0 and the stored position is
                    // reset; for another track only the stored cache position is reset, which
                    // needs the cache service.
                    if (playingThisList && playlist.isCurrent(index)) {
                        audioService.playerType = 3;
                        audioService.setCachingEnabled(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getUri(index), 0);
                        }
                        dataChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getUri(index), 0);
                        dataChanged = true;
                    }
                    if (dataChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // delete the downloaded file
                if (playlist != null) {
                    AudioItem selectedItem = playlist.get(index);
                    if (selectedItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev128364.app130670.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev128364.app130670.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            // The mode goes on this list and on the service's list, and its enum name is stored
            // under PLAYLIST_MODE so getPlaylistMode returns it later, for example in the next
            // onCreate.
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            // The service, this list and the REPEAT_MODE preference all receive the same mode.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void expandPlaylist() {
        // Gives the manager a list built from an expander with this screen's key and modes but
        // without the resource arrays, plus the array ids to expand from; the manager saves the
        // result to the JSON file. The refresh spinner runs until the receiver sees
        // PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
        Intent serviceIntent = new Intent("com.mivorio.dev128364.app130670.Radio262662.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio262662_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Radio262662/radio_playlist_8";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio262662_PlaylistManager.setPlaylist(expander.build());
        serviceIntent.putExtra("com.mivorio.dev128364.app130670.PlaylistManager.extra.FILES_RES_ID", R.array.Radio262662_track_files);
        serviceIntent.putExtra("com.mivorio.dev128364.app130670.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio262662_track_titles);
        serviceIntent.putExtra("com.mivorio.dev128364.app130670.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio262662_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev128364.app130670.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio262662_track_types);
        serviceIntent.putExtra("com.mivorio.dev128364.app130670.PlaylistManager.extra.FILENAME", "Radio262662_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev128364.app130670.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        showRefreshAction();
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // Creates the adapter on first use, otherwise points it at the current list, then restores
        // the saved scroll position.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio262662));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            /*
             * Start the pending autoplay if the service is stopped, or paused on another playlist.
             */
            if (autoPlayTrack >= 0) {
                boolean playlistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay runs only if the service is stopped, or paused on a different list, so
                // it never interrupts playback or a pause on this list. Example: paused on this
                // list, no autoplay; paused on another list, the track starts.
                boolean autoplayPossible = audioService.isStopped() || (audioService.isPaused() && !playlistLoaded);
                if (autoplayPossible) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playlistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean autoplayPossible = audioService.isStopped() || (audioService.isPaused() && !playlistLoaded);
                if (autoplayPossible) {
                    playTrack(0);
                }
            }
            // Within this branch the pending flag is cleared whether or not playback started.
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Shuffle and repeat settings live in this named file, apart from the activity's own
        // getPreferences file that holds scroll and player state.
        return getSharedPreferences("com.mivorio.dev128364.app130670.AudioActivity", Context.MODE_PRIVATE);
    }

    /*
     * Get the current playlist mode
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // Order of sources: stored preference, then this list's mode, then the service's, then
        // SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String modeName = preferences.getString("PLAYLIST_MODE", null);
            if (modeName != null) {
                shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
            }
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /*
     * Scroll the list back to the saved position.
     */
    private void restoreScrollPosition() {
        SharedPreferences p = getPreferences(MODE_PRIVATE);
        if (p != null) {
            // The row saved by saveListState, or 0 when none was saved.
            int index = p.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /*
     * Save the list position and the player's state.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // Saves the first fully visible row, 0 when none is fully visible, plus the list's
            // playback state and current index, in the activity's own preferences file.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences p = getPreferences(MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor editor = p.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /*
     * Whether the service is playing this activity's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /*
     * Whether the app may write system settings, which is needed to set ringtones.
     */
    private boolean canWriteSettings() {
        boolean settingsAllowed = true;
        // Below API level M the permission is granted at install time, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            settingsAllowed = Settings.System.canWrite(this);
        }
        return settingsAllowed;
    }

    /*
     * Determine if this device has a phone radio rather than being Wi-Fi only.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE means no phone radio.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /*
     * Show the refresh progress, or remember to do so once the menu item exists.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            // Expanding the refresh item's action view shows the progress; while the item does not
            // exist the request is remembered for onCreateOptionsMenu.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /*
     * Stop the refresh progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /*
     * Synchronize the UI with the service.
     */
    private void updateFromService() {
        // Acts only when the service plays this list. The title is reloaded only when
        // trackTitleView was reset (by playTrack or onStop), and removeCallbacks before posting
        // keeps a single progress chain running.
        if (audioService != null && isPlayingThisPlaylist()) {
            int currentPosition;
            if (audioService.isActive()) {
                // set the current track name if we have one
                if (trackTitleView == null) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }
                currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    setTimeText(TimeFormat.format(currentPosition));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressRunnable);
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    /*
     * Save the playlist through the playlist manager
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev128364.app130670.Radio262662.PlaylistManager.action.SAVE", null, this, Radio262662_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev128364.app130670.PlaylistManager.extra.FILENAME", "Radio262662_playlist.json");
        // The playlist travels through a static slot in the manager, set before the SAVE action is
        // started.
        Radio262662_PlaylistManager.setPlaylist(playlist);
        startService(intent);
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

    /*
     * BroadcastReceiver for the playlist manager's results.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Whether the service keeps using this list is decided before the list is replaced:
            // true only with a service whose list is null or the same playlist.
            boolean loaded = "com.mivorio.dev128364.app130670.Radio262662.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean serviceUsesList = true;
            if (loaded) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    serviceUsesList = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio262662_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    // A loaded list gets repeat OFF and the stored shuffle mode, is synced to the
                    // service, shown and saved again; a service paused on it restarts the
                    // blinking.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (serviceUsesList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateFromService();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev128364.app130670.Radio262662.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be read, so it is built by expansion instead.
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev128364.app130670.Radio262662.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    serviceUsesList = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio262662_PlaylistManager.getPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (serviceUsesList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when no expanded list was delivered.
                hideRefreshAction();
                return;
            }
            // PLAYLIST_SAVED needs nothing; ERROR carries a PlaylistStatus name, and only
            // ERROR_EXPANDING ends the spinner.
            if (!"com.mivorio.dev128364.app130670.Radio262662.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev128364.app130670.Radio262662.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev128364.app130670.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /*
     * BroadcastReceiver to capture audio service status intents.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service plays this list, so playback of another
            // list leaves these controls alone.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev128364.app130670.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev128364.app130670.extra.STATE");
                intent.getIntExtra("com.mivorio.dev128364.app130670.extra.PLAYER_TYPE", 0);
                // STATE carries the enum constant's name, which valueOf maps back.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title and the pause button, stops the blinking and
                    // resets the time to 0:00 before sound starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Playing:
                        updateFromService();
                        updateControls(true);
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    // Paused starts the blinking time; Playing, Preparing and Stopped stop it and
                    // leave the time visible.
                    case Paused:
                        updateControls(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControls(false);
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // After a stop the title is cleared unless it already shows the no_track
                        // text.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    default:
                        break;
                }
                // For all cases, the adapter has to show progress without actually reloading the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev128364.app130670.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // SEEK_POSITION is 0 when the extra is missing.
                    int currentPosition = intent.getIntExtra("com.mivorio.dev128364.app130670.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setTimeText(TimeFormat.format(currentPosition));
                } else {
                    int currentPosition = intent.getIntExtra("com.mivorio.dev128364.app130670.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormat.format(currentPosition));
                }
            } else if ("com.mivorio.dev128364.app130670.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackValue = intent.getStringExtra("com.mivorio.dev128364.app130670.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; a non-empty text arriving while stopped blanks
                // the title unless no_track is shown, matching the Stopped handler.
                if (trackValue == null || trackValue.length() == 0) {
                    trackValue = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                trackValue = "";
                            }
                        }
                    }
                }
                setTrackTitle(trackValue);
            } else if ("com.mivorio.dev128364.app130670.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev128364.app130670.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.mivorio.dev128364.app130670.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    // The error message replaces the title; a missing message leaves it unchanged.
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /*
     * BroadcastReceiver for audio cache service intents; nothing is done with them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /*
     * Brings the download cache states of the playlist's items in line with the files and the player.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio262662 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Walks the list item by item, stopping early when cancelled, and returns whether any
            // cache state changed so onPostExecute can redraw. Downloaded items whose file is
            // missing, or whose storage is not ready, are marked not offline; items in state
            // DOWNLOADED that lack the downloaded flag become offline or fall back to NONE.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageReady = NetworkPolicy.isStorageAvailable();
                boolean networkAvailable = NetworkPolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingThisList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // With another list playing, no row counts as current, because the isCurrent
                    // checks below also need playingThisList.
                    AudioItem currentItem = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.get(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(storageReady && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setOffline(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setOffline(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloadable items start downloading when the network
                                // allows; rows still marked PLAYING or STREAMING that are not this
                                // list's current track go to STOPPED.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisList || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row mirrors the player: STREAMING or PLAYING while
                            // playing, PAUSED when paused, and unchanged when stopped.
                            if (playingThisList && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run; playback states stay as
                    // they are.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.get(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageReady && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setOffline(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setOffline(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The rows are redrawn only after a finished, uncancelled run that changed something.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
