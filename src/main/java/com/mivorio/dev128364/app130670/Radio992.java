/*
 * Drives a screen that lists a radio playlist and controls its playback through an AudioService
 * reached over playerConnection, with an AudioCacheService reference stored when cacheConnection
 * connects. The playlist is built directly from resource arrays when it is not expandable.
 * Otherwise Radio992_PlaylistManager produces it: the activity starts LOAD, EXPAND or SAVE
 * intents, passes playlists through the manager's shared-playlist slot, and picks up the results
 * in PlaylistManagerReceiver. Playback state, position and now-playing text arrive as local
 * broadcasts in AudioServiceReceiver, which redraws the buttons, the time and the list only while
 * the service plays this same playlist. Per-track context menus lead to setting a ringtone behind
 * two permission steps, sharing, cache downloads, and a track info dialog filled by background
 * tasks.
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

public class Radio992 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener, AdHost.AdLoadListener, AdHost.AdViewListener
{
    private static boolean enabledByDefault = true;
    /**
     * One checker instance is shared by every Radio992 instance, and isParentReachable asks it
     * about the "material" parent.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    @Override protected String getActivityTypeForAnalytics() { return "Radio"; }
    @Override protected String getActivityTitleForAnalytics() { return getString(R.string.Radio992_activity_title); }
    @Override protected boolean getHandleCustomWindowColor() { return false; }

    @Override protected boolean isToolbarEnabled() { return true; }
    @Override protected boolean isDetailActivity() { return false; }
    @Override protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
    @Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    /**
     * Background pass that reconciles each track's cache entry with the files on disk and, when
     * the audio service is known, with its playback state. It returns Boolean true when any entry
     * was changed, so that onPostExecute redraws the list once. The radio field must point at the
     * activity before execute is called, because every step reads the playlist and services
     * through it from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio992 radio;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            // Becomes true after any setOffline or setStatus call, so an unchanged cache costs no
            // list redraw.
            boolean needUpdate = false;

            // Both early exits return Boolean false rather than null, because onPostExecute
            // unboxes the result with a cast.
            if (radio.playlist == null)
                return false;

            if (radio.audioCacheService == null)
                return false; // Audio cache service has not been bound

            // The two policy flags are read once per pass, so a policy change during the loop
            // takes effect on the next run. When storage is unavailable every existence check
            // below is skipped, and downloaded entries are then treated as missing.
            boolean autoCacheAllowed = NetworkPolicy.isStorageAvailable();
            boolean queuedDownloadsAllowed = NetworkPolicy.isDownloadAllowed();

            CacheItem item;

            // With a service, the loop also mirrors playback states onto cache entries. Without
            // one, only the on-disk checks in the else branch run.
            if (radio.audioService != null)
            {
                // When the service is playing a different playlist, currentTrack is the empty
                // item, and the isThisPlaylist guards below keep every row of this list from being
                // treated as current.
                boolean isThisPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                AudioItem currentTrack = (isThisPlaylist)? radio.audioService.getCurrentItem() : AudioItem.empty();
                int trackCount = radio.playlist.size();
                // The loop tests isCancelled on each track, so cancel(true) from onStop ends the
                // pass partway through instead of touching every remaining entry.
                for (int i = 0; (i < trackCount) && !isCancelled(); i++)
                {
                    AudioItem track = radio.playlist.get(i);

                    if (track != null)
                    {
                        String url = track.uri;
                        boolean isCurrent = track.isSameAs(currentTrack);

                        if (radio.audioCacheService.isCached(url))
                        {
                            item = radio.audioCacheService.getCacheItem(url);
                            // Trace for a downloaded entry: fileName "a.mp3" with no file at the
                            // path from getFilePath gives exists false, so the entry is marked not
                            // offline and needUpdate becomes true. An entry whose file is present
                            // is left unchanged.
                            if (item.downloaded)
                            {
                                boolean exists = false;
                                if (autoCacheAllowed)
                                {
                                    String fileName = item.fileName;
                                    if ((radio.audioCacheService != null) && (fileName != null) && (fileName.length() > 0))
                                    {
                                        String filePath = radio.audioCacheService.getFilePath(fileName);
                                        if (new File(filePath).exists())
                                            exists = true;
                                    }
                                }

                                if (!exists)
                                {
                                    radio.audioCacheService.setOffline(url, false);
                                    needUpdate = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean exists = false;
                                if (autoCacheAllowed)
                                {
                                    String fileName = item.fileName;
                                    if ((radio.audioCacheService != null) && (fileName != null) && (fileName.length() > 0))
                                    {
                                        String filePath = radio.audioCacheService.getFilePath(fileName);
                                        if (new File(filePath).exists())
                                            exists = true;
                                    }
                                }

                                if (exists)
                                {
                                    radio.audioCacheService.setOffline(url, true);
                                } else
                                {
                                    radio.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }

                                needUpdate = true;
                            }

                            // A QUEUED entry resumes downloading only when queued downloads are
                            // allowed and the track is downloadable and not a live stream. A row
                            // still marked PLAYING or STREAMING that is no longer the service's
                            // current track is set to STOPPED.
                            CacheItem.CacheState state = item.state;
                            if (queuedDownloadsAllowed && (state == CacheItem.CacheState.QUEUED))
                            {
                                if (track.isDownloadable() && !track.type.isLiveStream())
                                    radio.audioCacheService.download(track.uri, false);
                            } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                            {
                                if (!isThisPlaylist || !isCurrent)
                                {
                                    radio.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    needUpdate = true;
                                }
                            }
                        }

                        // The service's current track takes STREAMING or PLAYING according to
                        // isStreaming, or PAUSED when the service is paused. A stopped service
                        // leaves the entry as the checks above left it.
                        if (isThisPlaylist && isCurrent)
                        {
                            if (radio.audioService.isPlaying())
                            {
                                if (radio.audioService.isStreaming())
                                    radio.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                else
                                    radio.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);

                                needUpdate = true;
                            } else if (radio.audioService.isPaused())
                            {
                                radio.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                needUpdate = true;
                            }
                        }
                    }
                }
            } else
            {
                // Service-less branch: it repeats only the downloaded and DOWNLOADED file checks
                // and sets no playback state.
                int trackCount = radio.playlist.size();
                for (int i = 0; (i < trackCount) && !isCancelled(); i++)
                {
                    AudioItem track = radio.playlist.get(i);

                    if (track != null)
                    {
                        String url = track.uri;
                        if (radio.audioCacheService.isCached(url))
                        {
                            item = radio.audioCacheService.getCacheItem(url);
                            if (item.downloaded)
                            {
                                boolean exists = false;
                                if (autoCacheAllowed)
                                {
                                    String fileName = item.fileName;
                                    if ((radio.audioCacheService != null) && (fileName != null) && (fileName.length() > 0))
                                    {
                                        String filePath = radio.audioCacheService.getFilePath(fileName);
                                        if (new File(filePath).exists())
                                            exists = true;
                                    }
                                }

                                if (!exists)
                                {
                                    radio.audioCacheService.setOffline(url, false);
                                    needUpdate = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean exists = false;
                                if (autoCacheAllowed)
                                {
                                    String fileName = item.fileName;
                                    if ((radio.audioCacheService != null) && (fileName != null) && (fileName.length() > 0))
                                    {
                                        String filePath = radio.audioCacheService.getFilePath(fileName);
                                        if (new File(filePath).exists())
                                            exists = true;
                                    }
                                }

                                if (exists)
                                {
                                    radio.audioCacheService.setOffline(url, true);
                                } else
                                {
                                    radio.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }

                                needUpdate = true;
                            }
                        }
                    }
                }
            }

            return needUpdate;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the UI thread. It returns without a redraw when the task was cancelled or
         * nothing changed, and when the list view is gone.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            boolean needUpdate = (Boolean) result;
            if (isCancelled() || !needUpdate)
                return;

            // Update the list item status
            if (radio.recyclerView == null)
                return;

            RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Context-menu group ids. The item id of every such entry carries the track index. The
     * ringtone, notification and alarm values are also passed as runtime permission request codes,
     * which onRequestPermissionsResult switches on.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;

    private static final int MENU_GROUP_DOWNLOAD = 11;
    private static final int MENU_GROUP_QUEUE = 12;
    private static final int MENU_GROUP_CANCEL = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_RESUME = 15;

    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_UNCACHE = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * Ids of the managed dialogs handled by onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Keys in the shared audio preference file. Each stores an enum constant's name.
     */
    private static final String PREF_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Picks the shuffle mode from the first source present: this playlist, then the service's
     * playlist, then SEQUENTIAL. For example, before any playlist is built but with the service
     * bound, the service's mode is returned.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            } else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Builds the share text for one track. For example, title "Song", artist "A" and year "1999"
     * give "Song (A, 1999)"; a stream then gets " " plus its URL appended. An empty title falls
     * back to the bare URL with no details. A null item gives an empty string. A non-empty result
     * is wrapped in R.string.listening_to.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if ((title == null) || (title.length() <= 0))
            {
                String url = item.uri;
                if ((url != null) && (url.length() > 0))
                    text = item.uri;
            } else
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                // Only the present parts go inside the parentheses, separated by ", ". For
                // example, no artist, album "B" and year "2001" give "Song (B, 2001)". With all
                // three missing, no parentheses are added.
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                if (item.isRemote())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }

                text = title;
            }
        }

        // An empty result is returned unwrapped, so callers can test its length and substitute the
        // activity-title fallback.
        if (text.length() == 0)
            return text;
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Remembers the menu group and track in fields so the permission callbacks can resume the
     * request later. Without storage permission, it shows a rationale dialog or requests the
     * permission directly, using the menu group as request code, and returns;
     * onRequestPermissionsResult then finishes the job. With the permission already granted, it
     * sets the sound now and clears the pending fields.
     */
    private void applyRingtoneAfterPermission(int menuGroup, int trackIndex)
    {
        permissionRequestCode = menuGroup;
        permissionRequestTrack = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface di, int which)
                            {
                                // OK issues the real request with the stored group as request
                                // code. Cancel, or any other button, drops the pending request so
                                // a later result cannot reuse it.
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio992.this,
                                                                          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                          permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionRequestTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                permissionRequestCode = -1;
                                permissionRequestTrack = -1;
                            }
                        });
            } else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, menuGroup);
            }

            return;
        }

        // Any other group sets nothing but still clears the pending fields below.
        switch (menuGroup)
        {
            case MENU_GROUP_RINGTONE:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case MENU_GROUP_NOTIFICATION_SOUND:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case MENU_GROUP_ALARM_SOUND:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        permissionRequestCode = -1;
        permissionRequestTrack = -1;
    }

    /**
     * The time view is looked up once and cached. When the layout has no time_current view, the
     * call does nothing.
     */
    private void setCurrentTimeText(String timeText)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(timeText);
    }

    /**
     * Builds the per-track menu with the track index as every item's id, which
     * onContextItemSelected reads back. An invalid index or missing playlist leaves the menu
     * empty. The ringtone entry also requires telephony, and each optional entry appears only when
     * its enabled flag is set.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int index)
    {
        if ((playlist == null) || !playlist.isValidIndex(index))
            return;

        AudioItem track = playlist.get(index);
        if (track != null)
        {
            menu.setHeaderTitle(track.title);
            menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        } else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled && isPhoneDevice())
            menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        if (notificationMenuEnabled)
            menu.add(MENU_GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
        if (alarmMenuEnabled)
            menu.add(MENU_GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);

        if (shareMenuEnabled)
            menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
    }

    /**
     * Checks its preconditions in a fixed order, and each failure shows a long toast and stops:
     * external storage mounted, a playlist, a valid track, not a live stream, and a phone when the
     * type is ringtone. SetRingtoneService then receives the track, the playlist folder and the
     * type, and reports back through the broadcasts SetRingtoneReceiver listens for.
     */
    private void setRingtone(int trackIndex, int ringtoneType)
    {
        final int toastDuration = Toast.LENGTH_LONG;

        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), toastDuration).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, toastDuration).show();
            return;
        }

        AudioItem track = playlist.isValidIndex(trackIndex)? playlist.get(trackIndex) : null;
        if (track == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, toastDuration).show();
            return;
        }

        if (track.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), toastDuration).show();
            return;
        }

        // Only the ringtone type needs telephony. Notification and alarm sounds may still be set
        // on devices whose phone type is NONE.
        if (!isPhoneDevice() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, toastDuration).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev128364.app130670.SetRingtoneService.AUDIO_ITEM", track);
        intent.putExtra("com.mivorio.dev128364.app130670.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev128364.app130670.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * A negative index such as -1 is ignored, so no playback starts for a row without a position.
     */
    @Override
    public final void onItemClick(int index)
    {
        if (index < 0)
            return;

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Maps a RingtoneManager type to its user-visible label for toasts. Any value other than the
     * three types throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * The playlist shown in the list. When the service holds the same playlist, onServiceConnected
     * replaces this with the service's instance, so both work on one cursor.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * serviceBound is set once playerConnection connects. Together with serviceBinding, it decides
     * whether onStart binds again and whether onStop unbinds.
     */
    private boolean serviceBound;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;

    // Track info dialog
    private View trackInfoView;
    /**
     * True from showTrackInfo until the track info dialog is confirmed or cancelled. It is saved
     * across recreation so onPrepareDialog refills the dialog after a rotation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the description, captured in onSaveInstanceState and re-applied in
     * onPrepareDialog.
     */
    int trackInfoScrollY;

    // Retrieving track info
    AudioItem pendingAudioItem;
    /**
     * The running fetch task. It is cancelled when the progress dialog is cancelled or in
     * onDestroy, and cleared by showTrackInfo.
     */
    TrackInfoTask currentTask;
    /**
     * Declared volatile, so a write from a worker thread becomes visible to the UI thread.
     * isNewHtml skips the stream status fetch for a URL equal to this value.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist comes from the playlist manager. It gates saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;

    /**
     * Set just before a configuration-change retain and reset in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made before the refresh menu item existed.
     * onCreateOptionsMenu replays it.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh action in the options menu. It is set when the playlist is expandable.
     */
    private boolean needRefreshAction;

    /**
     * -1 in either field means no ringtone request is waiting for a permission result.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestTrack = -1;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each case reports whether it consumed the item. The shuffle cases and the repeat cases
     * without a playlist leave handled false, so the superclass also sees those items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.share:
            {
                String titleText = "";

                // Use current item if playing, otherwise use the playlist's current track
                String title = null;
                // While the service is active, its own now-playing text is used, skipping the
                // no_track placeholder, and a remote item's URL is appended. Otherwise the
                // playlist's current track is formatted with buildNowPlayingText.
                if ((audioService != null) && audioService.isActive())
                {
                    title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
                        titleText = getString(R.string.listening_to, title);

                    AudioItem current = audioService.getCurrentItem();
                    if ((current != null) && current.isRemote())
                    {
                        if (titleText.length() > 0)
                            titleText += " ";
                        titleText += current.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    titleText = buildNowPlayingText(playlist.getCurrentItem());
                }

                // When there is nothing to describe, the share text falls back to the activity
                // title wrapped in the same listening_to string.
                if (titleText.length() == 0)
                    titleText = getString(R.string.listening_to, ActivityIntentFactory.getActivityTitle(this, activityIndex));

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, titleText);
                startActivity(sharingIntent);

                handled = true;
                break;
            }

            case R.id.refresh:
            {
                // Save current top visible item so we can return to this place after rebuilding the list.
                saveListState();

                // The position saved above is restored by refreshList when the expanded playlist
                // arrives through PLAYLIST_EXPANDED.
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The item id is the track index set in onItemContextMenu. An id of -1 goes to the superclass.
     * Handled groups return true even when their preconditions fail and nothing is done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId())
        {
            case MENU_GROUP_RINGTONE:
                if (ringtoneMenuEnabled)
                {
                    // On Android M and later, changing system sounds first needs the
                    // write-settings grant from the system screen. Only after that does
                    // applyRingtoneAfterPermission check storage permission, so a ringtone can
                    // take two permission round trips.
                    if (canWriteSettings())
                    {
                        applyRingtoneAfterPermission(MENU_GROUP_RINGTONE, index);
                    } else
                    {
                        requestWriteSettingsPermission(MENU_GROUP_RINGTONE, index);
                    }
                }
                break;

            case MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        applyRingtoneAfterPermission(MENU_GROUP_NOTIFICATION_SOUND, index);
                    } else
                    {
                        requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION_SOUND, index);
                    }
                }
                break;

            case MENU_GROUP_ALARM_SOUND:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        applyRingtoneAfterPermission(MENU_GROUP_ALARM_SOUND, index);
                    } else
                    {
                        requestWriteSettingsPermission(MENU_GROUP_ALARM_SOUND, index);
                    }
                }
                break;

            case MENU_GROUP_SHARE:
                if (shareMenuEnabled)
                {
                    Intent intent = null;
                    String text;
                    AudioItem track = null;

                    // playlist.get may return null for this index. The two toasts tell a missing
                    // item apart from a missing playlist.
                    if (playlist != null)
                        track = playlist.get(index);

                    if (track != null)
                    {
                        text = buildNowPlayingText(track);
                        if (text.length() == 0)
                            text = getString(R.string.listening_to, ActivityIntentFactory.getActivityTitle(this, activityIndex));

                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    } else if (playlist != null)
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null)
                        startActivity(intent);
                }
                break;

            case MENU_GROUP_TRACK_INFO:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.get(index);
                    if (audioItem != null)
                    {
                        // The item is parked in pendingAudioItem, and showing the progress dialog
                        // starts the fetch in onPrepareDialog. The result comes back through
                        // showTrackInfo.
                        pendingAudioItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;

            case MENU_GROUP_DOWNLOAD:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.get(index);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // After download finishes, create a pending intent to start playback
                        int requestCode = IdGenerator.nextId();

                        // Builds a PLAY intent for the service, wrapped in a PendingIntent that
                        // goes with the download request, so playback can start from that intent
                        // once the download finishes. A PendingIntent for the playlist LOAD intent
                        // rides along inside it. Each PendingIntent gets its own IdGenerator id as
                        // request code, so the system does not match it to an earlier one with an
                        // equal intent.
                        Playlist tempPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev128364.app130670.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev128364.app130670.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev128364.app130670.extra.PLAYER_TYPE", 3);
                        if (tempPlaylist != null)
                            playIntent.putExtra("com.mivorio.dev128364.app130670.extra.PLAYLIST_ID", tempPlaylist.id);
                        playIntent.putExtra("com.mivorio.dev128364.app130670.extra.PLAYLIST_MANAGER_PREFIX", Radio992_PlaylistManager.getPrefix());
                        if ((title != null) && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev128364.app130670.extra.TITLE", title);

                        Intent loadIntent = Radio992_PlaylistManager.createLoadIntent(this, "Radio992_playlist.json");
                        playIntent.putExtra("com.mivorio.dev128364.app130670.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null)
                        {
                            // With the cache service connected it is called directly. Otherwise
                            // the same URI, autoplay flag and play intent go to AudioCacheService
                            // as a DOWNLOAD intent.
                            if (audioCacheService != null)
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            else
                            {
                                Intent serviceIntent = new Intent("com.mivorio.dev128364.app130670.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev128364.app130670.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev128364.app130670.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.mivorio.dev128364.app130670.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(serviceIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }

            case MENU_GROUP_QUEUE:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.get(index);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Queues a download without autoplay, either through the connected cache
                        // service or through a DOWNLOAD intent with AUTOPLAY false.
                        if (audioCacheService != null)
                            audioCacheService.download(audioItem.uri, false);
                        else
                        {
                            Intent serviceIntent = new Intent("com.mivorio.dev128364.app130670.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev128364.app130670.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.mivorio.dev128364.app130670.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            }

            case MENU_GROUP_CANCEL:
                // Cancelling needs the connected cache service. No intent is sent when it is
                // absent.
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem audioItem = playlist.get(index);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;

            case MENU_GROUP_RESUME:
            case MENU_GROUP_PLAY:
                // Resume and play share one path: playTrack moves the cursor and sends PLAY with
                // the index.
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case MENU_GROUP_PAUSE:
                boolean isPlayingThis = false;
                // Pausing applies only when the service plays this playlist and the row is its
                // current track. Any other row does nothing.
                if ((audioService != null) && (playlist != null))
                {
                    boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isThisPlaylist && playlist.isCurrent(index))
                        isPlayingThis = true;

                    if (isPlayingThis)
                    {
                        audioService.playerType = 3;
                        audioService.setCachingEnabled(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case MENU_GROUP_STOP:
                // isPlayingThis was declared in the PAUSE case. A switch body is one scope, so
                // STOP and UNCACHE reassign the same variable.
                isPlayingThis = false;
                if ((audioService != null) && (playlist != null))
                {
                    boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isThisPlaylist && playlist.isCurrent(index))
                        isPlayingThis = true;

                    if (isPlayingThis)
                    {
                        audioService.playerType = 3;
                        audioService.setCachingEnabled(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Resets the stored playback position of the row to 0. For the service's current
            // track, the player also seeks to 0. The whole case requires the audio service, even
            // when only the cache position is written.
            case MENU_GROUP_UNCACHE:
                if ((audioService != null) && (playlist != null))
                {
                    boolean needUpdate = false;
                    isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index);
                    if (isPlayingThis)
                    {
                        audioService.playerType = 3;
                        audioService.setCachingEnabled(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setPlaybackPosition(playlist.getUri(index), 0);
                        needUpdate = true;
                    } else if (audioCacheService != null)
                    {
                        audioCacheService.setPlaybackPosition(playlist.getUri(index), 0);
                        needUpdate = true;
                    }

                    if (needUpdate)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Removes the row's cached file, either directly or through a DELETE intent to
            // AudioCacheService.
            case MENU_GROUP_DELETE:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.get(index);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else
                        {
                            Intent serviceIntent = new Intent("com.mivorio.dev128364.app130670.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev128364.app130670.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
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
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play hands the service this playlist and its current index, or 0 without a playlist.
     * Previous and next go to the service only while it plays this playlist. Otherwise they just
     * move the local cursor and redraw the list, without starting playback.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;

        final int viewId = v.getId();
        if (viewId == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev128364.app130670.extra.TRACK_INDEX", (playlist != null)? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev128364.app130670.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev)
        {
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle)
        {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE. The mode read through
            // getShuffleMode decides the direction, and a short toast confirms the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (viewId == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. Without a playlist the
            // current mode counts as OFF, so the first tap selects ONE_TRACK.
            switch ((playlist != null)? playlist.repeatMode : Playlist.RepeatMode.OFF)
            {
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * Created with the activity, so runnables posted to it from fetch callbacks run on the thread
     * that created the activity.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1. Whichever of onServiceConnected and
     * refreshList first has both a playlist and the service consumes it once.
     */
    private int autoPlayTrack = -1;

    /**
     * Always returns "radio_event": the lowercased type plus a suffix.
     */
    private static String getEventName()
    {
        String eventName = "Radio".toLowerCase();
        return eventName + "_event";
    }

    // region Service Connections
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Stores the service, redraws the now-playing area and starts the blink when this playlist
        // is paused. A service without a playlist, or with an empty one, receives ours. When the
        // service already holds this same playlist, its instance replaces ours and is handed to
        // the adapter, so the list follows the service's cursor.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Update UI
            updateNowPlayingUi();
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
            {
                // Start blinking playback time
                if (blinkRunnable != null)
                    blinkRunnable.start();
            }

            if ((playlist != null) && (audioService != null))
            {

                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setCachingEnabled(false);
                } else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    playlist = servicePlaylist;

                    audioService.playerType = 3;
                    audioService.setCachingEnabled(false);

                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // A specific AutoPlayTrack wins over a plain pending start at 0. For example, an
                // extra of 2 plays track 2 and clears both flags, so refreshList does not start
                // playback a second time.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // setActiveFile runs before mergeFile, so the entries of this screen's cache file are
        // merged into the active shared file.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.mergeFile("Radio992_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // Clearing the bound flag also drops cacheHelper.
            cacheHelper = null;
        }
    };
    // endregion

    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable()
    {
        // Each tick flips the time view between visible and invisible. It is started when playback
        // is paused, and every stop path sets the view back to VISIBLE.
        @Override
        public final void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    private CacheController cacheHelper;
    /**
     * Polls the service position once per run and reposts itself after 1000 ms only while the
     * service is playing, so the loop ends once playback stops. A position of -1 is shown as
     * "0:00". The runnable is posted on the seek bar when one is known, otherwise on the time
     * view, whose callbacks onStop removes.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService == null)
                return;

            int position;

            if (seekBar != null)
            {
                position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000);
            } else
            {
                position = audioService.getPosition();
                if (position != -1)
                    setCurrentTimeText(TimeFormat.format(position));
                else
                    setCurrentTimeText("0:00");

                if (audioService.isPlaying())
                    timeCurrentView.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Does nothing unless the service is playing this playlist. The title is rewritten only when
     * trackTitleView was cleared, which playTrack and onStop do.
     */
    private void updateNowPlayingUi()
    {
        if ((audioService == null) || !isPlayingThisPlaylist())
            return;

        // Update the track title and position
        if (audioService.isActive())
        {
            // Removing pending callbacks before posting keeps repeated calls to a single
            // one-second progress loop instead of several stacked loops.
            if (trackTitleView == null)
                setTrackTitle(audioService.getNowPlayingText());

            int position = audioService.getPosition();
            setCurrentTimeText((position != -1)? TimeFormat.format(position) : "0:00");
            if (audioService.isPlaying())
            {
                if (timeCurrentView != null)
                {
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
        } else
        {
            setCurrentTimeText("0:00");
        }

        boolean isPlaying = audioService.isPlaying();
        updatePlayPauseButtons(isPlaying);
    }

    /**
     * The service must hold a playlist that isSamePlaylist accepts as this one. Identity of the
     * playlist, not the current track, decides.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Receives the fetch result for a track. It clears currentTask and pendingAudioItem at once,
     * so a later onPrepareDialog or instance save does not restart the fetch. The dialog work is
     * posted to handler, so it runs on the handler's thread whichever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final CacheMetadata info)
    {
        currentTask = null;
        pendingAudioItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_PROGRESS);

                    // Without metadata, the title is the item title and the stream section is
                    // emptied so it hides. With metadata, a non-empty song title is placed after
                    // two line separators. The stream section lists online status, current and
                    // unique listeners, peak, maximum and bitrate on separate lines.
                    if ((info == null) || (info == CacheMetadata.empty()))
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else
                    {
                        String lineSep = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        trackInfoShoutcast = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSep + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + lineSep + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + lineSep + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + lineSep + getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // Artist, album and year are blanked, so their sections are hidden in
                    // onPrepareDialog, and the description scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for any non-null URL other than lastBadHtml. A null URL gives false.
     */
    private boolean isNewHtml(String url)
    {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog. The inflated info
     * view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
     * children.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface di, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;

            case DIALOG_PROGRESS:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancel the track info task and clear the pending item
                        if (currentTask != null)
                        {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingAudioItem = null;
                            // Removing the dialog instead of dismissing it makes the next
                            // showDialog build a fresh one with a fresh cancel listener.
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });

                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs on every showDialog, including the re-show after recreation. The fields restored in
     * onCreate therefore repopulate the dialog, and a pending fetch starts again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Each section's heading, divider and text are shown only when its field is
                // non-empty, and hidden with GONE so no blank space remains. The title alone falls
                // back to the track_has_no_title text.
                if (showingTrackInfo && (trackInfoView != null))
                {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null)
                    {
                        String titleText = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleTextView.setText(titleText);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0))
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistTextView != null)
                            artistTextView.setVisibility(View.GONE);
                    } else
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistTextView != null)
                        {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0))
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumTextView != null)
                            albumTextView.setVisibility(View.GONE);
                    } else
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumTextView != null)
                        {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear == null) || (trackInfoYear.length() <= 0))
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearTextView != null)
                            yearTextView.setVisibility(View.GONE);
                    } else
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearTextView != null)
                        {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null)
                        {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastTextView != null)
                            shoutcastTextView.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0))
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionTextView != null)
                            descriptionTextView.setVisibility(View.GONE);
                    } else
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null)
                        {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // Scroll back to last position on rotation
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after the dialog has laid out
                                // its content. scrollTo before layout would have no height to
                                // scroll within.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }

                break;
            }

            case DIALOG_PROGRESS:
            {
                // With no pending item the dialog has nothing to wait for, and a posted dismissal
                // closes it. This is the path when the item was already consumed.
                final AudioItem item = pendingAudioItem;
                if (item == null)
                {
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                dismissDialog(DIALOG_PROGRESS);
                            }
                        });
                    }

                    break;
                }

                // A live stream gets a status fetch through CacheStatusTask, unless its URL equals
                // lastBadHtml, in which case the dialog opens at once without stream metadata.
                if (item.type.isLiveStream())
                {
                    if (isNewHtml(item.uri))
                    {
                        pendingAudioItem = item;
                        Radio992FetchListener listener = new Radio992FetchListener(this, item);
                        CacheStatusTask statusTask = new CacheStatusTask(listener);
                        currentTask = statusTask;
                        statusTask.execute(new String[]{item.uri});
                    } else
                    {
                        showTrackInfo(item, CacheMetadata.empty());
                    }
                } else
                {
                    pendingAudioItem = item;
                    Radio992InfoCallback listener = new Radio992InfoCallback(this, item);

                    // Assets are opened relative to the playlist folder. For example, folder
                    // "radio" and uri "a.mp3" open "radio/a.mp3", while an empty or null folder
                    // opens "a.mp3". Other items have their metadata read by MetadataTask from the
                    // URI.
                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        currentTask = assetTask;

                        try
                        {
                            String filename = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;

                            if ((folder != null) && !"".equals(folder))
                                filename = folder + "/" + filename;

                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException e)
                        {
                            // On an open failure the pending state is cleared, and a posted
                            // runnable closes the progress dialog and shows the error with an
                            // empty detail string.
                            e.printStackTrace();
                            currentTask = null;
                            pendingAudioItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @SuppressWarnings("deprecation")
                                    @Override
                                    public final void run()
                                    {
                                        dismissDialog(DIALOG_PROGRESS);
                                        Toast.makeText(Radio992.this, getString(R.string.error_could_not_get_track_info, item.title, ""), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else
                    {
                        MetadataTask metadataTask = new MetadataTask(listener);
                        currentTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    }
                }

                break;
            }
        }
    }

    /**
     * statusText keeps the last title for the instance state and for comparisons with the no_track
     * placeholder, even when no title view exists.
     */
    private void setTrackTitle(String titleText)
    {
        statusText = titleText;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(titleText);
    }

    /**
     * Moves the playlist cursor first, then reads the item from the adapter, so the adapter must
     * already be set by refreshList. Nothing is sent without a service. The PLAY intent carries
     * the index. When the connection is not yet bound, the same intent is used to bind, and
     * onServiceConnected refreshes the UI instead of this method.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        AudioItem audioItem = null;
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null)
            audioItem = (AudioItem) adapter.getItem(index);

        if (audioItem != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setCachingEnabled(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev128364.app130670.extra.TRACK_INDEX", index);

                startService(intent);
                // Dropping the cached view makes the next updateNowPlayingUi rewrite the title for
                // the new track.
                trackTitleView = null;
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else
                {
                    updateNowPlayingUi();
                }
            }
        }
    }

    /**
     * Shows exactly one of play and pause. Playback of another playlist counts as not playing, so
     * this screen then offers play.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * Views looked up lazily and cached. onStop clears seekBar and trackTitleView so they are
     * found again after a restart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    private String statusText;
    private int activityIndex = -1;

    /**
     * Builds an empty playlist description for key "Radio992/radio_playlist_7" with repeat OFF and
     * the current shuffle mode. It is placed in the manager's shared slot before the EXPAND intent
     * starts, together with the resource array ids. SAVE_AFTER_EXPANDING asks the manager to write
     * the result to Radio992_playlist.json, and the expanded list comes back through
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev128364.app130670.Radio992.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio992_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Radio992/radio_playlist_7";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist tempPlaylist = expander.build();

        Radio992_PlaylistManager.setSharedPlaylist(tempPlaylist);
        intent.putExtra("com.mivorio.dev128364.app130670.PlaylistManager.extra.FILES_RES_ID", R.array.Radio992_track_files);
        intent.putExtra("com.mivorio.dev128364.app130670.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio992_track_titles);
        intent.putExtra("com.mivorio.dev128364.app130670.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio992_track_descriptions);
        intent.putExtra("com.mivorio.dev128364.app130670.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio992_track_types);
        intent.putExtra("com.mivorio.dev128364.app130670.PlaylistManager.extra.FILENAME", "Radio992_playlist.json");
        intent.putExtra("com.mivorio.dev128364.app130670.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshProgress();
    }

    private int toolbarColor;
    /**
     * A titleColor of -1 takes the primary text color of the toolbar theme. When that theme
     * resolves to 0, the previous text color stays. The icon color starts as the text color and
     * becomes the theme accent when the theme resolves. The play, pause and stop icons and the
     * title and time texts are tinted with the text color.
     */
    private void applyToolbarColor(int titleColor)
    {
        if (titleColor == -1)
        {
            int themeId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0)
                this.toolbarTextColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapContext(this, themeId));
        } else
        {
            this.toolbarTextColor = titleColor;
        }

        this.toolbarIconColor = this.toolbarTextColor;
        int themeId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            this.toolbarIconColor = ThemeUtils.getAccentColor(ThemeUtils.wrapContext(this, themeId), this.toolbarTextColor);
        }

        ImageView view;

        view = (ImageView) findViewById(R.id.play);
        if (view != null)
            view.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById(R.id.pause);
        if (view != null)
            view.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(toolbarTextColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(toolbarTextColor);

        view = (ImageView) findViewById(R.id.stop);
        if (view != null)
            view.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }

    private int toolbarTextColor = -536870913; // 0xDE000000
    private int toolbarIconColor = -536870913;

    /**
     * One toast is reused, so quick repeated taps replace its text instead of queuing several
     * toasts.
     */
    private Toast toast = null;

    private void showToast(String text)
    {
        if ((text == null) || (text.length() <= 0))
            return;

        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null)
        {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Applies the mode to the service and to this playlist, and stores the enum name under
     * REPEAT_MODE. commit writes synchronously, so the value is on disk when the toast appears.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0))
            showToast(toastText);
    }

    /**
     * The playlist here and the service's playlist may be separate objects, so each is updated.
     * The name is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }

        if (audioService != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
                servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_KEY_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0))
            showToast(toastText);
    }

    private SharedPreferences getAudioPreferences()
    {
        // Both mode setters write to this named, app-private file.
        return getSharedPreferences("com.mivorio.dev128364.app130670.AudioActivity", MODE_PRIVATE);
    }

    private boolean showShareAction = true;
    /**
     * With these three flags false, the ringtone, notification and alarm entries are never added
     * in onItemContextMenu, while share is offered.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;

    /**
     * Scrolls to the row saved under "listIndex" in this activity's preferences, defaulting to row
     * 0.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * The first completely visible row is saved, and -1, meaning no row is fully visible, becomes
     * 0. The playlist's playback state name and current index are stored alongside it.
     */
    private void saveListState()
    {
        if (layoutManager == null)
            return;

        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == -1)
            position = 0;

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null)
            return;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;

        editor.putInt("listIndex", position);
        if (playlist != null)
        {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
    }

    /**
     * The first call creates the adapter, with this activity as its item-click and context-menu
     * listener. Later calls only swap the playlist into it.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio992));
        } else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if ((playlist != null) && (audioService != null))
        {
            // Handle pending start action
            if (autoPlayTrack >= 0)
            {
                // A pending autostart plays only when the service is stopped, or is paused on a
                // different playlist. For example, a service paused on this same playlist is left
                // alone. The request is consumed either way.
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                    playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    /**
     * Without a refresh menu item the request is remembered in progressWhenReady, and
     * onCreateOptionsMenu shows the progress once the item exists.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else
        {
            progressWhenReady = true;
        }
    }

    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }

    /**
     * True only when the external storage state equals MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() { return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()); }
    /**
     * A missing TelephonyManager counts as a phone. Only a phone type of NONE gives false.
     */
    private boolean isPhoneDevice()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Below API level M the write-settings grant is not needed, so this is true.
     */
    private boolean canWriteSettings()
    {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
    }

    /**
     * Stores the pending request, then asks the user. OK opens the system write-settings screen
     * for this package, and the answer arrives in onActivityResult under
     * WRITE_SETTINGS_REQUEST_CODE. Cancel drops the pending request.
     */
    private void requestWriteSettingsPermission(final int menuGroup, final int index)
    {
        permissionRequestCode = menuGroup;
        permissionRequestTrack = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface di, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev128364.app130670"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionRequestTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        permissionRequestTrack = -1;
                    }
                });
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by the button value. Dismissing
     * the dialog calls the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okAction,
                                      DialogInterface.OnCancelListener cancelAction)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okAction)
                .setNegativeButton(android.R.string.cancel, okAction) // show ok, cancel
                .setOnCancelListener(cancelAction)
                .create()
                .show();
    }

    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * The settings screen's resultCode is not used. canWriteSettings is checked again instead, and
     * on success the stored group and track resume through applyRingtoneAfterPermission, which may
     * still ask for storage permission.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case WRITE_SETTINGS_REQUEST_CODE:
                boolean canWrite = canWriteSettings();
                if (canWrite)
                {
                    int savedRequestCode = permissionRequestCode;
                    int savedRequestTrack = permissionRequestTrack;

                    if ((savedRequestCode != -1) && (savedRequestTrack != -1))
                        applyRingtoneAfterPermission(savedRequestCode, savedRequestTrack);
                } else
                {
                    permissionRequestCode = -1;
                    permissionRequestTrack = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request codes are the menu groups passed to requestPermissions, and the track comes from
     * the field stored earlier. A grant sets the sound. The pending fields are cleared afterwards
     * for every code, denied or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case Radio992.MENU_GROUP_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                break;

            case Radio992.MENU_GROUP_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case Radio992.MENU_GROUP_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionRequestTrack = -1;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Inflates the radio controls into their stub, wires the buttons and the list, restores the
     * dialog and menu state, and reads any autoplay track from the intent. Then it either loads
     * the expandable playlist through the manager or builds it at once from resource arrays and
     * shows it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio992_activity_title);

        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null)
        {
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(View.NO_ID);
            // When the stub inflates nothing, it is hidden so the layout keeps no empty space for
            // it.
            if (controls.inflate() == null)
                controls.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (activityIndex == -1)
            activityIndex = ActivityIntentFactory.getActivityIndex(this);

        // Becomes true when a track info dialog was open or a fetch was pending. loadPlaylist
        // below then gets a maximum age of 0.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Expand the playlist if it isn't already doing so
        if (!Radio992_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio992_track_types,
                    R.array.Radio992_track_files);

            // Start loading the playlist if it is "expandable", otherwise show it now.
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 86400000 ms is 24 hours. A maximum age of 0 is passed instead while track info
                // is shown or being restored.
                long maxAge = (!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L;

                loadPlaylist(maxAge);
            } else
            {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // and shown immediately, with repeat OFF and the current shuffle mode.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Radio992/radio_playlist_7";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Radio992_track_files,
                        R.array.Radio992_track_titles,
                        R.array.Radio992_track_descriptions,
                        R.array.Radio992_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                refreshList();
            }
        } else
        {
            // While the manager is already loading or expanding, the flags are recomputed only on
            // a fresh start, since a recreation restored them above. The playlist then arrives
            // through PlaylistManagerReceiver.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio992_track_types,
                        R.array.Radio992_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio992_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Volume buttons adjust the music volume by default
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize the content ads
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, layout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 applies the theme's default colors. onToolbarSwatchReady may recolor the controls
        // later.
        applyToolbarColor(-1);
    }

    /**
     * Asks the manager to read Radio992_playlist.json unless it is older than maxAgeMillis. The
     * answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expansion.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        final Intent intent = new Intent("com.mivorio.dev128364.app130670.Radio992.PlaylistManager.action.LOAD",
                null,
                this,
                Radio992_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev128364.app130670.PlaylistManager.extra.FILENAME", "Radio992_playlist.json");
        intent.putExtra("com.mivorio.dev128364.app130670.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * pendingAudioItem is saved so that showing the progress dialog again after recreation
     * restarts the fetch. The description scroll is read from the live view only while the info
     * dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingAudioItem != null)
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration-change retain is under way. onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saves the list position, which restoreListPosition reads back in refreshList.
        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Applies only to expandable playlists. A status of EXPANDED starts a new expansion, SAVED
        // reloads the file with a maximum age of 24 hours, and any other status does nothing.
        if (playlistExpandable)
        {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Radio992_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Reads the play mode preference into playerType.
        playerType = PodcastPreferences.readPlayMode(this);

        Intent intent;

        // Both flags are checked, so an onStart while a bind is still pending does not bind twice.
        // The START intent carries player type 3.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            intent = new Intent("com.mivorio.dev128364.app130670.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev128364.app130670.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered once, guarded by its null check. onStop
        // unregisters it and sets it back to null, so the next onStart registers it again.
        if (audioReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev128364.app130670.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev128364.app130670.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev128364.app130670.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev128364.app130670.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev128364.app130670.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev128364.app130670.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev128364.app130670.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            final IntentFilter managerFilter = new IntentFilter("com.mivorio.dev128364.app130670.Radio992.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.mivorio.dev128364.app130670.Radio992.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.mivorio.dev128364.app130670.Radio992.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.mivorio.dev128364.app130670.Radio992.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.mivorio.dev128364.app130670.Radio992.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory("android.intent.category.DEFAULT");

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, managerFilter);
        }

        // update UI
        updateNowPlayingUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the cache pass, unbinds the player connection, unregisters the three receivers and stops the
     * progress loop.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Radio992_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // An established or still pending binding is unbound. serviceBinding is reset too, so the
        // next onStart binds again.
        if (serviceBound || serviceBinding)
        {
            // An established or pending bind is undone here. Leaving serviceBinding set would make
            // onStart skip binding.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (timeCurrentView != null)
            timeCurrentView.removeCallbacks(progressRunnable);

        // Cached views are dropped so that they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int titleColor)
    {
        // A primary color of -1 leaves the controls' background unchanged. Any other value paints
        // the music_controls area, and the title color goes to applyToolbarColor either way.
        if (primaryColor != -1)
        {
            // Use the primary color for the area behind the music controls
            toolbarColor = primaryColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(titleColor);
    }

    @Override
    public void onDestroy()
    {
        // A fetch still running is cancelled so it does not report to a destroyed activity.
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingAudioItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Share is pinned to the toolbar with an icon, or removed when showShareAction is false.
     * Refresh is kept only while needRefreshAction is set, and a progress request made before this
     * menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction)
        {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                showRefreshProgress();
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // After the superclass handles the delayed load, the content ad layout is filled again.
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
    }

    /**
     * True from a bindService call until onStop. onServiceConnected does not reset it.
     */
    private boolean serviceBinding;
    private PlaybackMode playerType = PlaybackMode.STREAM;

    /**
     * Ignores every broadcast unless the service is playing this playlist, so another screen's
     * playback does not move these controls. The action decides what is refreshed: state,
     * position, title or error text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev128364.app130670.broadcast.STATE_CHANGED".equals(action))
            {
                // The service notifies all clients about a playback state change
                String stateName = intent.getStringExtra("com.mivorio.dev128364.app130670.extra.STATE");
                // valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException for a missing STATE extra.
                intent.getIntExtra("com.mivorio.dev128364.app130670.extra.PLAYER_TYPE", 0);

                boolean isPlaying = false;

                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    case Stopped:
                        // On stop, the seek bar and time reset to zero, play is offered and the
                        // blink stops. The title is cleared unless it already shows the no_track
                        // placeholder.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        isPlaying = false;
                        updatePlayPauseButtons(isPlaying);

                        // Stop blinking playing time
                        if ((blinkRunnable != null) && (timeCurrentView != null))
                        {
                            blinkRunnable.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        // Always show Pause as the user might want to hit it to stop trying to connect
                        isPlaying = true;
                        // Pause is shown while preparing, and the time is reset to "0:00" until
                        // the first position arrives.
                        updatePlayPauseButtons(isPlaying);

                        if ((blinkRunnable != null) && (timeCurrentView != null))
                        {
                            blinkRunnable.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // Update the play/pause buttons, time, and track title
                        updateNowPlayingUi();

                        // updateNowPlayingUi also restarts the one-second progress loop for the
                        // new playback.
                        isPlaying = true;
                        updatePlayPauseButtons(isPlaying);

                        // Stop blinking playing time
                        if ((blinkRunnable != null) && (timeCurrentView != null))
                        {
                            blinkRunnable.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        isPlaying = false;
                        updatePlayPauseButtons(isPlaying);

                        // Start blinking playback time
                        if (blinkRunnable != null)
                            blinkRunnable.start();
                        // Paused playback offers play and starts the blinking time.
                        break;
                }

                // Every state change redraws the whole list, so row status icons follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev128364.app130670.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing SEEK_POSITION extra counts as 0, which shows "0:00".
                    int position = intent.getIntExtra("com.mivorio.dev128364.app130670.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else
                {
                    int position = intent.getIntExtra("com.mivorio.dev128364.app130670.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev128364.app130670.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text shows the no_track placeholder. A non-empty text that arrives
                // while the service is stopped blanks the title, unless the title already shows
                // the placeholder.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev128364.app130670.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev128364.app130670.broadcast.TRACK_CHANGED".equals(action))
            {

            } else if ("com.mivorio.dev128364.app130670.broadcast.ERROR".equals(action))
            {
                // Error messages replace the track title. A missing message leaves the title as it
                // is.
                String message = intent.getStringExtra("com.mivorio.dev128364.app130670.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions. It compares
     * the action and changes no state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev128364.app130670.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev128364.app130670.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Cache Support
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // Hands the given playlist to the audio service, keeping its current track in sync with the service
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService == null) || (newPlaylist == null))
            return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.checkState();
            // When the service's playlist is equal to ours, only the playback state below is
            // copied. Otherwise syncing goes ahead only when the new playlist is the same playlist
            // by identity.
            if (!servicePlaylist.isEqualTo(playlist))
            {
                if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    return;

                int currentIndex = servicePlaylist.getCurrentIndex();
                // The service's cursor is kept when it still points at the service's current item.
                // Otherwise the item is searched in the new playlist, first as an item and then by
                // URI. For example, when the playing item sits at index 5 of the new list, its
                // cursor becomes 5. An index of -1 is not valid, so the cursor is then left
                // unchanged.
                if ((currentIndex == -1) || !AudioItem.isSame(servicePlaylist.get(currentIndex), audioService.getCurrentItem()))
                {
                    AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null)
                    {
                        currentIndex = newPlaylist.indexOf(serviceItem);
                        if (currentIndex == -1)
                            currentIndex = newPlaylist.indexOfUri(serviceItem.uri);
                    } else
                    {
                        currentIndex = -1;
                    }
                }
                if (newPlaylist.isValidIndex(currentIndex))
                    newPlaylist.setCurrentIndex(currentIndex);
            }
            // Copy the playback state of the service
            newPlaylist.playbackState = audioService.getPlaybackState();
        }
        // A service that held no playlist also receives the new one here.
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }

    // Playlist Management
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * For LOADED and EXPANDED, isPlaying is computed before the playlist field is replaced, so
         * it compares the service against the old playlist; a service without a playlist also
         * counts. The shared playlist then becomes ours, with repeat OFF and the shuffle mode read
         * from the previous playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev128364.app130670.Radio992.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean isPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist sharedPlaylist = Radio992_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null)
                {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The playlist is synced with the service before the list redraws, so the
                    // highlighted row matches the service's current track. The loaded playlist is
                    // then saved back through the manager.
                    syncServicePlaylist(playlist);

                    refreshList();

                    savePlaylist();

                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // update UI after the playlist is updated
                    updateNowPlayingUi();

                    // Start blinking playback time
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinkRunnable != null)
                            blinkRunnable.start();
                    }
                }
            } else if ("com.mivorio.dev128364.app130670.Radio992.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no usable saved file, the playlist is rebuilt by expansion, which ends in
                // PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.mivorio.dev128364.app130670.Radio992.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same hand-over as LOADED but without a save, since the EXPAND intent already
                // asked the manager to save. The refresh progress is hidden even when no shared
                // playlist is available.
                boolean isPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist sharedPlaylist = Radio992_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null)
                {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Turn off the refresh icon
                hideRefreshProgress();
            }

            else if ("com.mivorio.dev128364.app130670.Radio992.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }

            else if ("com.mivorio.dev128364.app130670.Radio992.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String errorStatus = intent.getStringExtra("com.mivorio.dev128364.app130670.PlaylistManager.extra.STATUS");
                if (errorStatus != null)
                {
                    // valueOf throws for an unknown status name. Only ERROR_EXPANDING changes the
                    // UI, by hiding the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The current playlist is placed in the manager's shared slot before the SAVE intent starts,
     * and Radio992_playlist.json is passed as the target file.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev128364.app130670.Radio992.PlaylistManager.action.SAVE", null, this, Radio992_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev128364.app130670.PlaylistManager.extra.FILENAME", "Radio992_playlist.json");
        Radio992_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }
}
