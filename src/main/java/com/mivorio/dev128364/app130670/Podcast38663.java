/*
 * Shows a podcast playlist in a RecyclerView and controls its playback through a bound
 * AudioService, with downloads and cached copies handled by a bound AudioCacheService. onStart
 * binds both services and registers four local broadcast receivers, and onStop saves state,
 * cancels the sync task, unbinds and unregisters, so bindings and receivers exist only between
 * those two calls. The playlist is built straight from resource arrays or, when those need
 * expanding, is loaded, expanded and saved by Podcast38663_PlaylistManager, which reports back by
 * broadcast. The row context menu routes play, pause, stop, rewind, download, delete, share, track
 * info and ringtone actions, and permission steps park their request in pendingRequestType and
 * pendingRequestTrack until a result arrives. CacheSyncTask runs in the background to bring each
 * track's cache state in line with the player and the files on disk.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast38663 extends MivorioActivity implements View.OnClickListener,
		AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	/**
	 * Key given to every PlaylistExpander this screen builds, both the one filled from resources
	 * in onCreate and the empty one handed to the manager in expandPlaylist.
	 */
	static private final String PLAYLIST_KEY = "Podcast38663/podcast_playlist_19";
	/**
	 * File the playlist manager loads from, saves to and expands into; buildPlayIntent also wraps
	 * a load intent for it, so the service is given a way to reload the same file.
	 */
	static private final String PLAYLIST_FILENAME = "Podcast38663_playlist.json";
	/**
	 * This screen's own cache file, merged into the cache service after "audio_cache.dat" is made
	 * active; a LOADED broadcast for either name starts a new cache sync.
	 */
	static private final String AUDIO_CACHE_FILENAME = "Podcast38663_cache.dat";

	/**
	 * Shared-preferences file holding REPEAT_MODE; it is distinct from getPreferences(0), which
	 * holds the list position and player state.
	 */
	static private final String PREFS_NAME = "com.mivorio.dev128364.app130670.SoundBoardActivity";

	/**
	 * Dialog ids for showDialog: DIALOG_TRACK_INFO shows the filled info view,
	 * DIALOG_GET_TRACKINFO is the progress dialog whose onPrepareDialog starts the fetch.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACKINFO = 3;

	/**
	 * Static, so it is shared by every instance; when false the context menu offers no download
	 * entries.
	 */
	static private boolean downloadEnabled = true;

	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Set in onServiceConnected and cleared only in onDestroy; onStop unbinds without clearing it,
	 * which is why each use checks it against null and, where it matters, against
	 * isPlayingPlaylist.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * cacheServiceConnected is true between connect and disconnect; cacheServiceBinding is set
	 * when bindService is issued and reset only in onStop. Together they keep onStart from binding
	 * twice and tell onStop whether an unbind is due.
	 */
	private boolean cacheServiceConnected;
	private boolean cacheServiceBinding;
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Holds the latest task; startCacheSync replaces it with a new one on each call, and onStop
	 * cancels whichever task it holds.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated once per dialog creation in onCreateDialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the info text: read from the dialog in onSaveInstanceState, restored in
	 * onCreate, applied by a posted scrollTo in onPrepareDialog, and reset to 0 when new info is
	 * posted.
	 */
	int trackInfoScrollY;
	/**
	 * Texts for the info dialog, written by fillTrackInfo and kept across recreation through the
	 * saved-state bundle; a null or empty value hides its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. Group 6 of the context menu sets it; it is saved as
	 * "GettingTrackInfo" so a recreated activity shows the progress dialog again and restarts the
	 * fetch, and it is cleared when the result is posted or the fetch is cancelled.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running info fetch; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * When a live stream's uri equals this value, isNewHtml returns false and onPrepareDialog
	 * shows empty metadata without starting a status fetch.
	 */
	volatile String lastBadHtml;
	/**
	 * True when Playlist.isExpandable reports that the resource arrays need expansion; then the
	 * playlist goes through the manager, is saved in onStop and reloaded or re-expanded in
	 * onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start track 0 once both the list and the service are ready; onCreate sets it
	 * false and each consumer clears it after use.
	 */
	private boolean playFromStart;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean configRetained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager recyclerLayout;
	/**
	 * Refresh action item, or null when the menu has none; refreshProgressNeeded remembers that
	 * its progress view should expand once the item exists, and needRefreshAction decides whether
	 * the item stays in the menu.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshProgressNeeded;
	private boolean needRefreshAction;
	/**
	 * True while the info dialog is meant to be on screen; cleared by its OK button or by
	 * cancelling it.
	 */
	boolean trackInfoShowing;
	private Playlist playlist;
	private CacheController cacheProvider;
	private SeekBar progressBar;
	private TextView elapsedTimeView;
	private TextView trackText;
	private int toolbarColor;
	/**
	 * Last text given to setStatusText, saved as "StatusText" and shown again in onCreate.
	 */
	private String statusString;
	/**
	 * Resolved once in onCreate; used to name the screen in the fallback share text.
	 */
	int activityIndex = -1;
	/**
	 * Pending ringtone request: -1 means none, 1 ringtone, 2 notification sound, 3 alarm sound.
	 * The same value serves as the permission request code, and setRingtone receives 1, 2 or 4 for
	 * these.
	 */
	private int pendingRequestType = -1;
	private int pendingRequestTrack = -1;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlaybackMode playbackSource = PlaybackMode.STREAM;
	/**
	 * Created on first use and then reused, so each repeat-mode message reuses one Toast with new
	 * text.
	 */
	private Toast toast = null;
	private int highlightColor = -536870913;
	private int defaultColor = -536870913;
	/**
	 * audioServiceBound follows the connection callbacks; audioServiceBinding is set when
	 * bindService is issued. onStop unbinds if either is set and resets both.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareTrackEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * State for the next blink tick: true means the next tick makes the time visible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted here run there and may
	 * touch views.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured at the end of onCreate, -1 when no display was returned.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; consumed
	 * either by onServiceConnected or by updateAdapter.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The service is read through the binder's reference; the null check below covers a
			// reference that yields nothing.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			audioServiceBound = true;
			isDebugLogging();
			// If the service holds a non-empty playlist that is the same one, the activity adopts
			// the service's instance so both share its current index and state. If the service
			// holds none or an empty one, this screen's playlist is handed over. A different
			// non-empty playlist in the service is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setCachingEnabled(isCacheEnabled());
						isCacheEnabled();
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setCachingEnabled(isCacheEnabled());
				}
				isCacheEnabled();
				// A sync is started now because player states can only be applied once the service
				// is known.
				startCacheSync(Podcast38663.this);
				// autoPlayTrack wins over playFromStart; both are cleared afterwards so a later
				// reconnect does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					clearAutoPlayTrack(Podcast38663.this);
					clearPlayFromStart(Podcast38663.this);
				}
				else if (playFromStart) {
					playTrack(0);
					clearPlayFromStart(Podcast38663.this);
				}
			}
			// Rebuilds the options menu so goto_current_track visibility reflects the service that
			// just connected.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last value.
			audioServiceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceConnected = true;
			// The shared file is made active before this screen's cache file is merged into it.
			cacheService.setActiveFile("audio_cache.dat");
			cacheService.mergeFile(AUDIO_CACHE_FILENAME);
			isCacheEnabled();
			// Caching in the player is switched on only when the player is playing this screen's
			// playlist.
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setCachingEnabled(true);
			}
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				// Rows read cache states through the provider, so the adapter is pointed at the
				// new service before resyncing.
				adapter.setCacheProvider(cacheService);
			}
			startCacheSync(Podcast38663.this);
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceConnected = false;
			// On disconnect the adapter is detached from the cache service so rows stop reading
			// its states.
			clearCacheProvider(Podcast38663.this);
			isCacheEnabled();
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheProvider(null);
			}
		}
	};

	// Toggles the elapsed time text on and off
	private BlinkTimer blinkTicker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each run flips the time view; starting with blinkVisible false, the first run hides
			// it and the second shows it again.
			if (elapsedTimeView != null) {
				TextView view;
				int visibility;
				if (blinkVisible) {
					view = elapsedTimeView;
					visibility = View.VISIBLE;
				}
				else {
					view = elapsedTimeView;
					visibility = View.INVISIBLE;
				}
				view.setVisibility(visibility);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Reads the player position each tick; -1 means no position, so the bar gets -1 and
			// the text shows "0:00" instead of a formatted time.
			if (audioService != null) {
				if (progressBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						progressBar.setProgress(position);
						setElapsedTimeText(Podcast38663.this, formatTime(position));
					}
					else {
						progressBar.setProgress(position);
						setElapsedTimeText(Podcast38663.this, "0:00");
					}
					// Reschedules itself every 1000 ms only while playing, so the loop ends when
					// playback stops and must be posted again to restart.
					if (audioService.isPlaying()) {
						progressBar.postDelayed(Podcast38663.this.progressUpdater, 1000L);
					}
					return;
				}
				// With no progress bar nothing is updated and the loop is not rescheduled.
				isDebugLogging();
			}
		}
	};

	/**
	 * With flags 0, an existing matching PendingIntent is returned with its old extras, and extras
	 * do not count in that match. Callers therefore pass a fresh request code
	 * (IdGenerator.nextId()) to keep each track's intent separate.
	 */
	static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
		// Matching uses the request code and the Intent's action, data, component and categories,
		// so two tracks with the same code would share one PendingIntent.
		return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, title), 0);
	}

	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
		// The PLAY intent carries track index, player type 2, the playlist id when there is a
		// playlist, the manager's prefix and, if non-empty, the title.
		Intent intent = new Intent("com.mivorio.dev128364.app130670.audio.action.PLAY", null, context,
				AudioService.class);
		intent.putExtra("com.mivorio.dev128364.app130670.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.mivorio.dev128364.app130670.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("com.mivorio.dev128364.app130670.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.mivorio.dev128364.app130670.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast38663_PlaylistManager.getPackagePrefix());
		if (title != null && !title.isEmpty()) {
			intent.putExtra("com.mivorio.dev128364.app130670.extra.TITLE", title);
		}
		// A PendingIntent for the manager's load of PLAYLIST_FILENAME travels with the play
		// request; its own fresh request code keeps it apart from earlier ones.
		Intent loadIntent = Podcast38663_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev128364.app130670.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0));
		return intent;
	}

	/**
	 * Builds the "listening to" share text. Example: title "Ep 1", artist "Ann", album "Talks" and
	 * a date give "Ep 1 (Ann, Talks, date) uri"; with only the album, "Ep 1 (Talks) uri". With no
	 * title the uri alone is used; a null item, or one with no title and no uri, gives "".
	 */
	private String buildShareText(AudioItem item) {
		// Stays "" for a null item, which makes the method return "" rather than a listening_to
		// string.
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String date = item.date;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasDate = date != null && date.length() > 0;
				// Parentheses are added only when at least one of artist, album or date is
				// non-empty; otherwise the title is used bare, e.g. "Ep 1 uri".
				if (hasArtist || hasAlbum || hasDate) {
					String details = title + " (";
					Date parsed;
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasDate) {
							parsed = DateParser.parse(date);
							// The date text is parsed by DateParser and formatted by DateUtils for
							// this context's locale.
							details = details + ", " + DateUtils.formatDateTime(this, parsed.getTime(), 524304);
						}
					}
					else if (!hasAlbum) {
						if (hasDate) {
							parsed = DateParser.parse(date);
							details = details + DateUtils.formatDateTime(this, parsed.getTime(), 524304);
						}
					}
					else {
						details = details + album;
						if (hasDate) {
							parsed = DateParser.parse(date);
							details = details + ", " + DateUtils.formatDateTime(this, parsed.getTime(), 524304);
						}
					}
					title = details + ")";
				}
				// The uri is always appended after a space; the title is non-empty on this path.
				text = (title.length() > 0 ? title + " " : title) + item.uri;
			}
			else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		// Non-empty text is wrapped in the listening_to resource string.
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	private void setRingtoneWithPermission(int requestType, int track) {
		// The request is parked before any permission step, so the dialog,
		// onRequestPermissionsResult and onActivityResult can continue with it.
		pendingRequestType = requestType;
		pendingRequestTrack = track;
		// checkSelfPermission returns 0 when granted; any other value starts a permission step.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			// When a rationale is due, the explanation dialog comes first; its OK asks for the
			// permission with pendingRequestType as request code, and every other outcome drops
			// the request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								clearPendingRequestType(Podcast38663.this);
								clearPendingRequestTrack(Podcast38663.this);
								return;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Podcast38663.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
								return;
							default:
								clearPendingRequestType(Podcast38663.this);
								clearPendingRequestTrack(Podcast38663.this);
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						clearPendingRequestType(Podcast38663.this);
						clearPendingRequestTrack(Podcast38663.this);
					}
				});
				return;
			}
			// Asked directly with requestType as the request code; onRequestPermissionsResult maps
			// 1, 2 and 3 back to a ringtone type.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
			return;
		}
		// Permission already held: request type 3 maps to ringtone type 4, types 1 and 2 pass
		// through, and any other type does nothing.
		switch (requestType) {
			case 1:
				setRingtone(track, 1);
				break;
			case 2:
				setRingtone(track, 2);
				break;
			case 3:
				setRingtone(track, 4);
				break;
			default:
				break;
		}
		// The request is finished here, so the parked values go back to -1.
		pendingRequestType = -1;
		pendingRequestTrack = -1;
	}

	private void loadPlaylist(long maxAgeMillis) {
		// The manager service loads PLAYLIST_FILENAME and answers with PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED, handled in PlaylistManagerReceiver; NOT_LOADED leads to
		// expandPlaylist.
		Intent intent = new Intent("com.mivorio.dev128364.app130670.Podcast38663.PlaylistManager.action.LOAD", null,
				this, Podcast38663_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev128364.app130670.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// maxAgeMillis goes to the manager unchanged; onCreate passes 86400000 (one day) or 0
		// while restoring track info, onRestart passes one day.
		intent.putExtra("com.mivorio.dev128364.app130670.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void postTrackInfo(final AudioItem item, final CacheMetadata info) {
		// Task and pending item are cleared before posting, so a cancel arriving after the result
		// finds no task to cancel.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			// Dialog work is posted to the main-thread handler so it runs on the UI thread
			// whichever thread the callback used.
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog is removed first, then the fields are filled and the
					// scroll reset, so the info dialog opens at the top with the new text.
					removeDialog(DIALOG_GET_TRACKINFO);
					fillTrackInfo(Podcast38663.this, item, info);
					resetTrackInfoScroll(Podcast38663.this);
					trackInfoShowing = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The mode is set on the service, on the local playlist and in REPEAT_MODE; commit writes
		// the preference synchronously.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, 0);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		// A null or empty message shows no toast; the options-menu paths pass null, the repeat
		// button passes text.
		if (message != null && message.length() > 0) {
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
	 * Fills the fields the info dialog reads. info is compared with CacheMetadata.empty() by
	 * reference. With stream data, the title gains a blank line and the current song title, and
	 * five status lines are built. Artist, album and year are always set to "", so onPrepareDialog
	 * hides those rows.
	 */
	static void fillTrackInfo(Podcast38663 podcast, AudioItem item, CacheMetadata info) {
		String shoutcastText;
		if (info != null && info != CacheMetadata.empty()) {
			// With stream data the title becomes e.g. "Ep 1", two separators, then the song title;
			// with an empty song title it stays "Ep 1".
			String separator = System.getProperty("line.separator");
			podcast.trackInfoTitle = info.getSongTitle().length() > 0
					? item.title + separator + separator + info.getSongTitle() : item.title;
			// Five status lines: online if streamStatus is nonzero, else offline; then current and
			// unique listeners, peak, maximum and bitrate, joined by the line separator.
			shoutcastText = new StringBuilder()
					.append(podcast.getString(info.streamStatus != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(podcast.getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
					.append(podcast.getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners))).append(separator)
					.append(podcast.getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners))).append(separator)
					.append(podcast.getString(R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate))).toString();
		}
		else {
			podcast.trackInfoTitle = item.title;
			shoutcastText = "";
		}
		podcast.trackInfoShoutcast = shoutcastText;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoDescription = item.description;
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and switches on which; cancelling by back goes to the
		// separate cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	// Always-off switch
	static boolean isDebugLogging() {
		return false;
	}

	static boolean isCachedFilePresent(AudioCacheService cache, String path) {
		// True only for a non-null cache, a non-empty path and an existing file at the cache's
		// path for it; CacheSyncTask uses this to notice deleted downloads.
		return cache != null && path != null && path.length() > 0
				&& new File(cache.getCacheFilePath(path)).exists();
	}

	private boolean isNewHtml(String url) {
		// False for a null url or one equal to lastBadHtml.
		return url != null && !url.equals(lastBadHtml);
	}

	static String formatTime(int millis) {
		return TimeFormat.format(millis);
	}

	private void requestWriteSettings(int requestType, int track) {
		// The request is parked first; OK opens the system write-settings screen with request code
		// 50, and onActivityResult picks the request up from there.
		pendingRequestType = requestType;
		pendingRequestTrack = track;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						clearPendingRequestType(Podcast38663.this);
						clearPendingRequestTrack(Podcast38663.this);
						return;
					case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							// The package uri points the settings screen at this app.
							intent.setData(Uri.parse("package:com.mivorio.dev128364.app130670"));
							startActivityForResult(intent, 50);
							return;
						}
					default:
						clearPendingRequestType(Podcast38663.this);
						clearPendingRequestTrack(Podcast38663.this);
						return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				clearPendingRequestType(Podcast38663.this);
				clearPendingRequestTrack(Podcast38663.this);
			}
		});
	}

	static void deliverTrackInfo(Podcast38663 podcast, AudioItem item, CacheMetadata info) {
		// Static bridge so the fetch callbacks can reach the private postTrackInfo.
		podcast.postTrackInfo(item, info);
	}

	static void applyPlaylistToService(Podcast38663 podcast, Playlist newPlaylist) {
		// Does nothing without a service or a new playlist; a service holding no playlist simply
		// receives the new one.
		if (podcast.audioService != null && newPlaylist != null) {
			Playlist current = podcast.audioService.getPlaylist();
			if (current != null) {
				Playlist.checkState();
				// When the service's playlist equals this screen's, no index is carried over. When
				// it differs and is not the same playlist as the new one, the method returns and
				// the service keeps its playlist.
				if (!current.isEqualTo(podcast.playlist)) {
					if (!current.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept if it still points at the item the service is
					// playing; otherwise that item is looked up in the new playlist by identity,
					// then by uri. Example: service on index 3, same item now at 5 gives 5; a
					// missing item gives -1 and the new playlist keeps its index.
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.isSame(current.get(index), podcast.audioService.getCurrentItem())) {
						AudioItem item = podcast.audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes over the service's playback state before it replaces the
				// service's playlist.
				newPlaylist.playbackState = podcast.audioService.getPlaybackState();
			}
			podcast.audioService.setPlaylist(newPlaylist);
			podcast.audioService.playerType = 2;
		}
	}

	private void setStatusText(String text) {
		this.statusString = text;
		// The view is looked up on first use and cached; playTrack and onStop clear it so the next
		// call looks it up again.
		if (trackText == null) {
			trackText = (TextView) findViewById(R.id.track_title);
		}
		if (trackText != null) {
			trackText.setText(text);
		}
	}

	// Always-off switch
	static boolean showsNowPlayingText() {
		return false;
	}

	private void playTrack(int index) {
		if (playlist != null) {
			// The index is set on the local playlist even when playback cannot start below.
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item;
		// The item comes from the adapter; with no adapter or no item at that index nothing is
		// started.
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}
		else {
			item = null;
		}
		if (item != null && audioService != null) {
			// The service gets this playlist with caching on before the play request is sent.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setCachingEnabled(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev128364.app130670.extra.TRACK_INDEX", index);
			// A stored position of 0 or more is sent as SEEK_TO so the track resumes where it was
			// left.
			if (cacheService != null) {
				int position = cacheService.getPlaybackPosition(item.uri);
				if (position >= 0) {
					intent.putExtra("com.mivorio.dev128364.app130670.extra.SEEK_TO", position);
				}
			}
			startService(intent);
			trackText = null;
			// If the service is not bound yet, it is bound with the same intent so the connection
			// callback follows.
			if (!audioServiceBound) {
				audioServiceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	private void setRingtone(int index, int ringtoneType) {
		// Checks run in order: storage mounted, playlist present, valid index with an item, not a
		// live stream, and telephony for ringtone type 1. Each failure shows a toast and stops.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(index)) {
					item = playlist.get(index);
				}
				else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
								.show();
						return;
					}
					if (!hasTelephony() && ringtoneType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// SetRingtoneService receives the item, the playlist folder and the type; its
					// outcome comes back as a local broadcast.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev128364.app130670.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev128364.app130670.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev128364.app130670.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	// Always-on switch
	static boolean isCacheEnabled() {
		return true;
	}

	static Playlist.RepeatMode getRepeatModeDefault() {
		return Playlist.RepeatMode.OFF;
	}

	private String ringtoneTypeName(int ringtoneType) {
		int nameId;
		// 1 ringtone, 2 notification sound, 4 alarm sound; any other type throws
		// IllegalArgumentException, so callers pass only these three.
		if (ringtoneType != 4) {
			switch (ringtoneType) {
				case 1:
					nameId = R.string.ringtone;
					break;
				case 2:
					nameId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
			}
		}
		else {
			nameId = R.string.alarm_sound;
		}
		return getString(nameId);
	}

	static int clearPendingRequestType(Podcast38663 podcast) {
		// Static setters like this one reset a field and return the reset value, so anonymous
		// inner classes can clear private state.
		podcast.pendingRequestType = -1;
		return -1;
	}

	// Always-off switch
	static boolean isAutoPlayEnabled() {
		return false;
	}

	static int clearPendingRequestTrack(Podcast38663 podcast) {
		podcast.pendingRequestTrack = -1;
		return -1;
	}

	private static String getEventName() {
		// Returns "podcast_event".
		return "Podcast".toLowerCase() + "_event";
	}

	static int resetTrackInfoScroll(Podcast38663 podcast) {
		podcast.trackInfoScrollY = 0;
		return 0;
	}

	private void expandPlaylist() {
		// An empty playlist configuration is put in the manager's shared slot, then EXPAND builds
		// it from the four resource arrays. SAVE_AFTER_EXPANDING asks the manager to save the
		// result, which arrives as PLAYLIST_EXPANDED.
		Intent intent = new Intent("com.mivorio.dev128364.app130670.Podcast38663.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast38663_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.key = PLAYLIST_KEY;
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = currentShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = "com.mivorio.dev128364.app130670.Podcast38663_Episode";
		Podcast38663_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev128364.app130670.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast38663_track_files);
		intent.putExtra("com.mivorio.dev128364.app130670.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast38663_track_titles);
		intent.putExtra("com.mivorio.dev128364.app130670.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast38663_track_descriptions);
		intent.putExtra("com.mivorio.dev128364.app130670.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast38663_track_types);
		intent.putExtra("com.mivorio.dev128364.app130670.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev128364.app130670.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Shows the refresh progress now; PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it
		// again.
		updateRefreshMenu();
	}

	static AudioItem clearPendingTrackItem(Podcast38663 podcast) {
		podcast.pendingTrackItem = null;
		return null;
	}

	private void updateAdapter() {
		// Without a list view nothing is done, including autoplay.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			// The first call creates the adapter; later calls give the existing one the new
			// playlist and, when bound, the cache service.
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, cacheService,
					R.layout.podcast_list_row_podcast38663));
		}
		else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (cacheService != null) {
					adapter.setCacheProvider(cacheService);
				}
			}
		}
		// The saved scroll position is applied after the data is set.
		restoreListPosition();
		if (playlist != null && audioService != null) {
			// Autoplay starts only when the player is stopped, or paused on another playlist;
			// paused on this playlist it is left alone. autoPlayTrack is cleared either way.
			if (autoPlayTrack >= 0) {
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				if (!playFromStart) {
					// With neither request pending, this returns before the playFromStart reset.
					return;
				}
				// Same rule as above, starting at track 0.
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
					playTrack(0);
				}
			}
			playFromStart = false;
		}
	}

	private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	static TrackInfoTask clearTrackInfoTask(Podcast38663 podcast) {
		podcast.trackInfoTask = null;
		return null;
	}

	private void restoreListPosition() {
		// getPreferences(0) is private to this activity; "listIndex" defaults to 0.
		SharedPreferences preferences = getPreferences(0);
		if (preferences != null) {
			int position = preferences.getInt("listIndex", 0);
			if (recyclerLayout != null) {
				recyclerLayout.scrollToPosition(position);
			}
		}
	}

	static void setElapsedTimeText(Podcast38663 podcast, String text) {
		if (podcast.elapsedTimeView == null) {
			podcast.elapsedTimeView = (TextView) podcast.findViewById(R.id.time_current);
		}
		if (podcast.elapsedTimeView != null) {
			podcast.elapsedTimeView.setText(text);
		}
	}

	private void saveListPosition() {
		if (recyclerLayout != null) {
			// -1 means no row is fully visible, and is stored as 0.
			int firstVisible = recyclerLayout.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences(0);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					// The playback state name and current index are stored next to the list
					// position.
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingPlaylist() {
		// True only when the service is known and holds the same playlist as this screen.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Below API 23 the check is skipped and true is returned.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	static void startCacheSync(Podcast38663 podcast) {
		// A new task on every call; the field keeps only the latest one.
		podcast.cacheSyncTask = podcast.new CacheSyncTask();
		if (podcast.cacheSyncTask != null) {
			podcast.cacheSyncTask.execute(new Void[0]);
		}
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
		// A missing manager counts as telephony; a phone type of 0 counts as none.
		return telephonyManager == null || telephonyManager.getPhoneType() != 0;
	}

	private static boolean isExternalStorageMounted() {
		// Compared with the "mounted" state string.
		return "mounted".equals(Environment.getExternalStorageState());
	}

	private void updateRefreshMenu() {
		boolean pending;
		// If the menu item exists its action view expands now; otherwise refreshProgressNeeded is
		// left true so onCreateOptionsMenu expands it later.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		else {
			pending = true;
		}
		refreshProgressNeeded = pending;
	}

	private void hideRefreshMenu() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshProgressNeeded = false;
	}

	private void savePlaylist() {
		// The playlist goes into the manager's shared slot, and the SAVE request writes it to
		// PLAYLIST_FILENAME.
		Intent intent = new Intent("com.mivorio.dev128364.app130670.Podcast38663.PlaylistManager.action.SAVE", null,
				this, Podcast38663_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev128364.app130670.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Podcast38663_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	static int clearAutoPlayTrack(Podcast38663 podcast) {
		podcast.autoPlayTrack = -1;
		return -1;
	}

	static boolean clearPlayFromStart(Podcast38663 podcast) {
		podcast.playFromStart = false;
		return false;
	}

	static CacheController clearCacheProvider(Podcast38663 podcast) {
		podcast.cacheProvider = null;
		return null;
	}

	@Override
	public final void onItemClick(int index) {
		// Negative indices are ignored.
		if (index < 0) {
			return;
		}
		// Only the index travels in the intent; the playlist is passed through the manager's
		// shared slot, and the start is handed to AdHelper.showInterstitial as an ActivityStarter.
		Intent intent = new Intent(this, Podcast38663_Episode.class);
		intent.addFlags(67108864);
		intent.putExtra("TRACK_INDEX", index);
		Podcast38663_PlaylistManager.setCurrentPlaylist(playlist);
		AdHelper.showInterstitial(this, new ActivityStarter(this, intent));
	}

	@Override
	public final void onItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.get(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Without a bound cache service only the share entry is offered.
			if (cacheService != null) {
				boolean isCurrent = true;
				// This branch covers downloadable remote items with no cached copy; local, cached
				// or non-downloadable items go to the else branch.
				if (item != null && item.isDownloadable() && !item.isLocalFile() && !cacheService.hasCachedCopy(item.uri)) {
					if (downloadEnabled) {
						String uri = item.uri;
						CacheItem.CacheState status;
						boolean canDownload;
						// Download is offered unless the state is QUEUED, DOWNLOADING, DOWNLOADED
						// or PLAYING; download-and-play is also hidden while STREAMING.
						if (cacheService != null && (status = cacheService.getStatus(uri)) != CacheItem.CacheState.QUEUED
								&& status != CacheItem.CacheState.DOWNLOADING
								&& status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING) {
							canDownload = true;
						}
						else {
							canDownload = false;
						}
						if (canDownload) {
							if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, index, 0, R.string.audio_context_menu_download);
						}
					}
					String uri = item.uri;
					if (cacheService != null && cacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING) {
						menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
					}
					CacheItem.CacheState status;
					boolean canStream;
					// Streaming is offered unless the state is STREAMING, DOWNLOADING, DOWNLOADED
					// or PLAYING.
					if (cacheService != null && (status = cacheService.getStatus(uri)) != CacheItem.CacheState.STREAMING
							&& status != CacheItem.CacheState.DOWNLOADING
							&& status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING) {
						canStream = true;
					}
					else {
						canStream = false;
					}
					if (canStream) {
						menu.add(14, index, 0, R.string.audio_context_menu_stream);
					}
					// The row counts as current only when the service plays this playlist and the
					// index is its current one.
					if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrent(index)) {
						isCurrent = false;
					}
					// Current row: pause while playing, stop while playing or paused, and rewind
					// once the player position is past 0. Other rows get rewind when the cache has
					// a stored position past 0.
					if (isCurrent && audioService.isPlaying()) {
						menu.add(16, index, 0, R.string.audio_context_menu_pause);
					}
					if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, index, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, index, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (cacheService.getPlaybackPosition(item.uri) > 0) {
						menu.add(18, index, 0, R.string.audio_context_menu_rewind);
					}
				}
				else {
					if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrent(index)) {
						isCurrent = false;
					}
					// This branch reads the local playlist's playbackState instead of asking the
					// service.
					AudioService.PlaybackState state = playlist.playbackState;
					// Play is offered unless this row is current and already Playing; pause for
					// Playing or Preparing, stop for anything but Stopped.
					if (!isCurrent || state != AudioService.PlaybackState.Playing) {
						menu.add(15, index, 0, R.string.audio_context_menu_play);
					}
					if (isCurrent) {
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
							menu.add(16, index, 0, R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(17, index, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, index, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (cacheService.getPlaybackPosition(item.uri) > 0) {
						menu.add(18, index, 0, R.string.audio_context_menu_rewind);
					}
					// Delete appears only when a cached copy exists.
					if (item != null && cacheService.hasCachedCopy(item.uri)) {
						menu.add(19, index, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareTrackEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast38663_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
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

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the write-settings screen opened by requestWriteSettings. If the permission is now
		// held and a request is parked, it continues with the storage permission step; otherwise
		// the parked request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingRequestTrack != -1) {
					setRingtoneWithPermission(pendingRequestType, pendingRequestTrack);
				}
			}
			else {
				pendingRequestType = -1;
				pendingRequestTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands this playlist to the service and plays its current index, or 0 when there
			// is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev128364.app130670.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev128364.app130670.extra.PLAYER_TYPE", 2);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					return;
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return;
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return;
				}
			}
			else {
				if (id == R.id.prev) {
					// Previous and next go to the service only when it plays this playlist;
					// otherwise they just move the local current index and redraw the list.
					if (isPlayingPlaylist()) {
						startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
						return;
					}
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						return;
					}
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
				if (id == R.id.next) {
					if (isPlayingPlaylist()) {
						startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
						return;
					}
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						return;
					}
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
				if (id == R.id.indicator_shuffle) {
					if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
						getString(R.string.audio_shuffle_is_on);
						return;
					}
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
					return;
				}
				if (id == R.id.indicator_repeat) {
					// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF, each with a toast; a
					// missing playlist or mode counts as OFF.
					Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
							? playlist.repeatMode : Playlist.RepeatMode.OFF;
					switch (repeatMode) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							return;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Handles the menu built in onItemContextMenu. itemId is the track index, and -1 goes to
	 * the superclass. Groups 1 to 3 need WRITE_SETTINGS first and storage permission after that.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		if (groupId == 6) {
			// The track is parked and the progress dialog shown; its onPrepareDialog starts the
			// actual fetch.
			if (playlist != null) {
				AudioItem selected = playlist.get(itemId);
				if (selected != null) {
					pendingTrackItem = selected;
					showDialog(DIALOG_GET_TRACKINFO);
				}
			}
			return true;
		}
		switch (groupId) {
			// Ringtone, notification and alarm entries each need their enabled flag; without
			// WRITE_SETTINGS the settings screen comes first, with it the storage permission step
			// runs.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, itemId);
						break;
					}
					requestWriteSettings(1, itemId);
				}
				break;
			case 2:
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, itemId);
						break;
					}
					requestWriteSettings(2, itemId);
				}
				break;
			case 3:
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, itemId);
						break;
					}
					requestWriteSettings(3, itemId);
				}
				break;
			case 4:
				if (shareTrackEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem selected = playlist.get(itemId);
						if (selected != null) {
							String text = buildShareText(selected);
							// An item that gives no share text falls back to listening_to with the
							// screen's title.
							String shareText = text.length() == 0
									? getString(R.string.listening_to, ActivityIntentFactory.getActivityTitle(this, activityIndex)) : text;
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", shareText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem selected = playlist.get(itemId);
					if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
						// A fresh request code keeps this track's play PendingIntent apart. With
						// the cache service bound the download starts directly; otherwise DOWNLOAD
						// is sent to AudioCacheService with the autoplay extras.
						int requestCode = IdGenerator.nextId();
						PendingIntent playIntent = buildPlayPendingIntent(this, playlist, itemId, selected.title, requestCode);
						if (playIntent != null) {
							if (cacheService != null) {
								cacheService.startDownload(selected.uri, false, true, playIntent);
							}
							else {
								Intent downloadIntent = new Intent("com.mivorio.dev128364.app130670.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev128364.app130670.extra.FROM_URI", selected.uri);
								downloadIntent.putExtra("com.mivorio.dev128364.app130670.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev128364.app130670.extra.AUTOPLAY_INTENT", playIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem selected = playlist.get(itemId);
					if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
						// Same as above without autoplay: the bound service downloads directly, or
						// a DOWNLOAD intent starts the service.
						if (cacheService == null) {
							Intent downloadIntent = new Intent("com.mivorio.dev128364.app130670.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev128364.app130670.extra.FROM_URI", selected.uri);
							downloadIntent.putExtra("com.mivorio.dev128364.app130670.extra.AUTOPLAY", false);
							startService(downloadIntent);
							break;
						}
						cacheService.download(selected.uri, false);
					}
				}
				break;
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem selected = playlist.get(itemId);
					if (selected != null) {
						cacheService.cancelDownload(selected.uri);
					}
				}
				break;
			case 14:
			case 15:
				// Stream and play share one path; playTrack resumes from the stored position.
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause and stop act only when the index is the current track of the playlist the
				// service is playing.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
					audioService.playerType = 2;
					audioService.setCachingEnabled(true);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
					audioService.playerType = 2;
					audioService.setCachingEnabled(true);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				if (audioService != null && playlist != null) {
					boolean rewound = false;
					// On the playing track the player seeks to 0 and the stored position is reset;
					// on any other track only the stored position is reset, which needs the cache
					// service. The list redraws if either happened.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
						audioService.playerType = 2;
						audioService.setCachingEnabled(true);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setPlaybackPosition(playlist.getUri(itemId), 0);
						}
						rewound = true;
					}
					else if (cacheService != null) {
						cacheService.setPlaybackPosition(playlist.getUri(itemId), 0);
						rewound = true;
					}
					if (rewound) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem selected = playlist.get(itemId);
					if (selected != null) {
						// Without a bound cache service a DELETE intent starts it; otherwise the
						// file is deleted directly.
						if (cacheService == null) {
							Intent deleteIntent = new Intent("com.mivorio.dev128364.app130670.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev128364.app130670.extra.FROM_URI", selected.uri);
							startService(deleteIntent);
							break;
						}
						cacheService.deleteCachedFile(selected.uri);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast38663_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		recyclerLayout = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(recyclerLayout);
		// The index is resolved once and kept for the share fallback.
		if (activityIndex == -1) {
			activityIndex = ActivityIntentFactory.getActivityIndex(this);
		}
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			// A showing info dialog or a parked fetch both count as restoring track info, which
			// changes the playlist load below.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoShowing = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusString = savedInstanceState.getString("StatusText");
			if (statusString != null) {
				setStatusText(statusString);
			}
			refreshProgressNeeded = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoringTrackInfo = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is absent.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playFromStart = false;
		// When the manager is not already loading: an expandable playlist is loaded from file,
		// with max age one day, or 0 when track info is being restored; otherwise the playlist is
		// built straight from the four resource arrays and shown.
		if (!Podcast38663_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38663_track_types,
					R.array.Podcast38663_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!trackInfoShowing && !restoringTrackInfo ? 86400000L : 0L);
			}
			else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.key = PLAYLIST_KEY;
				Playlist.PlaylistExpander filled = builder.withResources(this, R.array.Podcast38663_track_files,
						R.array.Podcast38663_track_titles,
						R.array.Podcast38663_track_descriptions,
						R.array.Podcast38663_track_types);
				filled.source = Playlist.PlaylistSource.MANUAL;
				filled.shuffleMode = currentShuffleMode();
				filled.repeatMode = Playlist.RepeatMode.OFF;
				filled.ownerClassName = "com.mivorio.dev128364.app130670.Podcast38663_Episode";
				playlist = filled.build();
				updateAdapter();
			}
		}
		else {
			// The manager is already busy: on a fresh start the flags are recomputed, and an
			// ongoing expansion shows the refresh progress.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38663_track_types,
						R.array.Podcast38663_track_files);
			}
			if (Podcast38663_PlaylistManager.isExpanding(this)) {
				updateRefreshMenu();
			}
		}
		setVolumeControlStream(3);
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				// The view is kept in trackInfoView so onPrepareDialog can fill it each time the
				// dialog is shown.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface di, int which) {
						trackInfoShowing = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface di) {
						trackInfoShowing = false;
					}
				}).create();
				break;
			case DIALOG_GET_TRACKINFO:
				{
					// Cancelling the progress dialog cancels a running fetch, clears it and
					// removes the dialog, so the next showDialog creates a new one and runs
					// onPrepareDialog again.
					ProgressDialog progressDialog = new ProgressDialog(this);
					dialog = progressDialog;
					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface di) {
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								clearTrackInfoTask(Podcast38663.this);
								clearPendingTrackItem(Podcast38663.this);
								removeDialog(DIALOG_GET_TRACKINFO);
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
		// Share is shown as an action with its icon when enabled, removed otherwise.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(2);
				if (shareItem != null) {
					shareItem.setShowAsAction(2);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item stays only when the playlist is expandable; progress asked for before
		// the menu existed is applied now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressNeeded) {
				updateRefreshMenu();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// Opens the episode screen only when the service plays this playlist and a current
				// index is set; otherwise a toast says there is no current track.
				if (playlist != null && audioService != null) {
					boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentIndex = playlist.getCurrentIndex();
					if (isCurrent && currentIndex != -1) {
						Intent intent = new Intent(this, Podcast38663_Episode.class);
						intent.addFlags(67108864);
						intent.putExtra("TRACK_INDEX", currentIndex);
						Podcast38663_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
						return true;
					}
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return true;
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				return true;
			case R.id.refresh:
				// The list position is saved before the playlist is rebuilt by expansion.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					return true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					return true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					return true;
				}
				break;
			case R.id.share:
				{
					String text = "";
					// With an active player the share text is its now-playing text, unless that
					// equals the no_track string, followed by its item uri; e.g. "Ep 2" and "u"
					// give listening_to("Ep 2") + " u". Otherwise the playlist's current item is
					// described by buildShareText.
					if (audioService != null && audioService.isActive()) {
						String nowPlaying = audioService.getNowPlayingText();
						if (nowPlaying != null && nowPlaying.length() > 0
								&& !nowPlaying.equals(getString(R.string.no_track))) {
							text = getString(R.string.listening_to, nowPlaying);
						}
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							if (text.length() > 0) {
								text = text + " ";
							}
							text = text + currentItem.uri;
						}
					}
					else if (playlist != null && playlist.getCurrentIndex() != -1) {
						text = buildShareText(playlist.getCurrentItem());
					}
					String shareText = text.length() == 0
							? getString(R.string.listening_to, ActivityIntentFactory.getActivityTitle(this, activityIndex)) : text;
					Intent intent = new Intent("android.intent.action.SEND");
					intent.setType("text/plain");
					intent.putExtra("android.intent.extra.TEXT", shareText);
					startActivity(intent);
					return true;
				}
			case R.id.shuffle_mode_off:
				{
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					break;
				}
			case R.id.shuffle_mode_on:
				{
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					break;
				}
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				return true;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list position is saved on every pause, so onCreate and updateAdapter can restore it.
		saveListPosition();
		configRetained = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Each section's heading, line and text are shown only for a non-empty value and set
			// GONE otherwise; an empty title falls back to track_has_no_title.
			if (trackInfoShowing && trackInfoView != null) {
				TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (title != null) {
					title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeader != null) {
						artistHeader.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artist != null) {
						artist.setText(trackInfoArtist);
						artist.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeader != null) {
						artistHeader.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artist != null) {
						artist.setVisibility(View.GONE);
					}
				}
				View albumHeader = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeader != null) {
						albumHeader.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (album != null) {
						album.setText(trackInfoAlbum);
						album.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeader != null) {
						albumHeader.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (album != null) {
						album.setVisibility(View.GONE);
					}
				}
				View yearHeader = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeader != null) {
						yearHeader.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (year != null) {
						year.setText(trackInfoYear);
						year.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeader != null) {
						yearHeader.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (year != null) {
						year.setVisibility(View.GONE);
					}
				}
				View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeader != null) {
						shoutcastHeader.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcast != null) {
						shoutcast.setText(trackInfoShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeader != null) {
						shoutcastHeader.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcast != null) {
						shoutcast.setVisibility(View.GONE);
					}
				}
				View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeader != null) {
						descriptionHeader.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (description != null) {
						description.setText(trackInfoDescription);
						description.setVisibility(View.VISIBLE);
						final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							// The scroll is posted so it runs after the dialog has laid out its
							// text.
							scroll.post(new Runnable() {
								@Override
								public final void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				}
				else {
					if (descriptionHeader != null) {
						descriptionHeader.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (description != null) {
						description.setVisibility(View.GONE);
					}
				}
				return;
			}
		}
		else if (id == DIALOG_GET_TRACKINFO) {
			// Runs each time the progress dialog is prepared, which is what starts the fetch.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				// Live streams fetch server status through CacheStatusTask unless the uri matches
				// lastBadHtml; a failed fetch still delivers empty metadata so the dialog appears.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingTrackItem = item;
						CacheStatusTask.DownloadListener2 listener = new CacheStatusTask.DownloadListener2() {
							@Override
							public void onDownloadComplete(CacheMetadata info) {
								deliverTrackInfo(Podcast38663.this, item, info);
							}

							@Override
							public void onDownloadFailed(String url, int code) {
								deliverTrackInfo(Podcast38663.this, item, CacheMetadata.empty());
							}
						};
						CacheStatusTask task = new CacheStatusTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					postTrackInfo(item, CacheMetadata.empty());
					return;
				}
				pendingTrackItem = item;
				// For files the callback's TrackInfo is not passed on; empty metadata is
				// delivered, so the dialog shows only title and description.
				TrackInfoCallback listener = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(TrackInfo info) {
						deliverTrackInfo(Podcast38663.this, item, CacheMetadata.empty());
					}
				};
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					trackInfoTask = task;
					try {
						String uri = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Assets are opened under the playlist folder when there is one, e.g.
						// folder "audio" and uri "ep1.mp3" give "audio/ep1.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_GET_TRACKINFO);
								}
							});
						}
						return;
					}
				}
				MetadataTask task = new MetadataTask(listener);
				trackInfoTask = task;
				task.execute(new String[]{item.uri});
				return;
			}
			// No parked item, e.g. after it was cleared: the dialog is removed through a post
			// rather than from inside its own prepare call.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GET_TRACKINFO);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Same rule as goto_current_track: visible only when the service plays this playlist and a
		// current index is set.
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			Playlist current = this.playlist;
			boolean visible = false;
			if (current != null && audioService != null) {
				boolean isCurrent = this.playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = this.playlist.getCurrentIndex();
				if (isCurrent && currentIndex != -1) {
					visible = true;
				}
			}
			item.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// Request codes 1 to 3 are the ringtone request types; a first result of 0 means
				// granted, and type 3 maps to ringtone type 4.
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setRingtone(this.pendingRequestTrack, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setRingtone(this.pendingRequestTrack, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setRingtone(this.pendingRequestTrack, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The parked request is cleared whatever the outcome, for other request codes too.
		pendingRequestType = -1;
		this.pendingRequestTrack = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed: an EXPANDED status triggers a new expansion, a
		// SAVED status a reload with one-day max age.
		if (playlistExpandable) {
			AdHelper.onActivityRestart();
			PlaylistStatus status = Podcast38663_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only a parked item is stored; onCreate treats its presence as a fetch to resume.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		// The scroll offset is read only while the info dialog shows.
		if (trackInfoShowing && trackInfoView != null) {
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null) {
				trackInfoScrollY = scroll.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressNeeded);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusString);
	}

	@Override
	public void onStart() {
		super.onStart();
		playbackSource = PodcastPreferences.readPlayMode(this);
		// The audio service is bound without being started; the flag stops a second bind while one
		// is pending.
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent intent = new Intent("com.mivorio.dev128364.app130670.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev128364.app130670.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceConnected && !cacheServiceBinding) {
			// The cache service is started as well as bound, so unbinding in onStop does not by
			// itself end it. When already connected, only the active and merged files are set
			// again.
			cacheServiceBinding = true;
			Intent intent = new Intent("com.mivorio.dev128364.app130670.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, 65);
		}
		else if (cacheServiceConnected && cacheService != null) {
			cacheService.setActiveFile("audio_cache.dat");
			cacheService.mergeFile(AUDIO_CACHE_FILENAME);
		}
		// Each receiver is registered once per start with LocalBroadcastManager; onStop
		// unregisters it and nulls the field so the next onStart registers it again.
		if (cacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev128364.app130670.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev128364.app130670.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev128364.app130670.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev128364.app130670.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev128364.app130670.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev128364.app130670.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev128364.app130670.AudioCache.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			if (cacheServiceReceiver != null) {
				broadcastManager.registerReceiver(cacheServiceReceiver, filter);
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev128364.app130670.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev128364.app130670.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev128364.app130670.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev128364.app130670.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev128364.app130670.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev128364.app130670.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev128364.app130670.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev128364.app130670.Podcast38663.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev128364.app130670.Podcast38663.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev128364.app130670.Podcast38663.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev128364.app130670.Podcast38663.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev128364.app130670.Podcast38663.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable playlist is saved on stop unless the manager is already saving.
		if (playlistExpandable && !Podcast38663_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (audioServiceBound || audioServiceBinding) {
			unbindService(audioConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}
		// The adapter is detached from the cache service before the connection goes away.
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheProvider(null);
		}
		// The cache is saved while cacheService is still set; it is cleared just below.
		AudioCacheService.saveCache(this, cacheService);
		if (cacheServiceConnected || cacheServiceBinding) {
			unbindService(cacheConnection);
			cacheServiceConnected = false;
			cacheServiceBinding = false;
			cacheService = null;
		}
		if (cacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are dropped so the next use looks them up again.
		trackText = null;
		progressBar = null;
		hideRefreshMenu();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
		// -1 means no swatch color, and the previous color is kept.
		if (swatchColor != -1) {
			this.toolbarColor = swatchColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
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

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean loaded = "com.mivorio.dev128364.app130670.Podcast38663.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action);
			boolean applyToService = true;
			// A loaded playlist goes to the service only when a service exists and holds no
			// playlist or the same one.
			if (loaded) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					applyToService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatModeDefault();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				// The manager's playlist replaces this screen's, gets the default repeat mode and
				// the current shuffle mode, has the player's index carried over, is shown, and is
				// saved.
				Playlist loadedPlaylist = Podcast38663_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylistToService(Podcast38663.this, playlist);
					updateAdapter();
					savePlaylist();
					if (applyToService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					isAutoPlayEnabled();
					isDebugLogging();
					isCacheEnabled();
					supportInvalidateOptionsMenu();
				}
				return;
			}
			// Nothing to load, so the playlist is built by expansion instead.
			if ("com.mivorio.dev128364.app130670.Podcast38663.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
				return;
			}
			if ("com.mivorio.dev128364.app130670.Podcast38663.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same steps as for a loaded playlist, without saving here since the expand
				// request asked the manager to save; the refresh progress is hidden afterwards.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					applyToService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatModeDefault();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist expandedPlaylist = Podcast38663_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylistToService(Podcast38663.this, playlist);
					updateAdapter();
					if (applyToService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					isCacheEnabled();
					supportInvalidateOptionsMenu();
				}
				hideRefreshMenu();
				return;
			}
			if (!"com.mivorio.dev128364.app130670.Podcast38663.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev128364.app130670.Podcast38663.PlaylistManager.broadcast.ERROR".equals(action)) {
				// PlaylistStatus.valueOf throws for a name that is not a constant; only
				// ERROR_EXPANDING has an effect, hiding the refresh progress.
				String statusString = intent.getStringExtra("com.mivorio.dev128364.app130670.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshMenu();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isCacheEnabled();
			String action = intent.getAction();
			// Any status change redraws the whole list so rows show the new cache state.
			if ("com.mivorio.dev128364.app130670.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if (!"com.mivorio.dev128364.app130670.AudioCache.broadcast.DOWNLOADED".equals(action)
					&& !"com.mivorio.dev128364.app130670.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				if ("com.mivorio.dev128364.app130670.AudioCache.broadcast.DELETED".equals(action)) {
					// A deletion is reported only when its uri belongs to this playlist.
					String trackUri = intent.getStringExtra("com.mivorio.dev128364.app130670.extra.FROM_URI");
					if (trackUri != null && trackUri.length() > 0 && playlist != null
							&& playlist.indexOfUri(trackUri) != -1) {
						Toast.makeText(Podcast38663.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
					return;
				}
				if ("com.mivorio.dev128364.app130670.AudioCache.broadcast.LOADED".equals(action)) {
					String filename = intent.getStringExtra("com.mivorio.dev128364.app130670.extra.FILENAME");
					// A new sync starts when either cache file finishes loading, since stored
					// states may have changed.
					if (filename != null
							&& (filename.equals("audio_cache.dat") || filename.equals(AUDIO_CACHE_FILENAME))) {
						startCacheSync(Podcast38663.this);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					return;
				}
				if (!"com.mivorio.dev128364.app130670.AudioCache.broadcast.CANCELLED".equals(action)
						&& "com.mivorio.dev128364.app130670.AudioCache.broadcast.ERROR".equals(action)) {
					// Errors with a non-empty message are shown as a toast.
					String errorMessage = intent.getStringExtra("com.mivorio.dev128364.app130670.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						Toast.makeText(Podcast38663.this, errorMessage, Toast.LENGTH_LONG).show();
					}
				}
				return;
			}
			String trackUri = intent.getStringExtra("com.mivorio.dev128364.app130670.extra.FROM_URI");
			if (trackUri != null && trackUri.length() > 0 && playlist != null) {
				playlist.indexOfUri(trackUri);
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Player broadcasts are ignored unless the service is playing this screen's playlist.
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.mivorio.dev128364.app130670.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev128364.app130670.extra.STATE");
				intent.getIntExtra("com.mivorio.dev128364.app130670.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.mivorio.dev128364.app130670.broadcast.POSITION_CHANGED".equals(action)) {
				if (progressBar != null) {
					// A missing position extra reads as 0.
					int position = intent.getIntExtra("com.mivorio.dev128364.app130670.extra.SEEK_POSITION", 0);
					progressBar.setProgress(position);
					setElapsedTimeText(Podcast38663.this, formatTime(position));
					return;
				}
				isDebugLogging();
				return;
			}
			if ("com.mivorio.dev128364.app130670.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				showsNowPlayingText();
				return;
			}
			if (!"com.mivorio.dev128364.app130670.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev128364.app130670.broadcast.ERROR".equals(action)) {
				// Errors go to the status line when the broadcast carries a message.
				String errorMessage = intent.getStringExtra("com.mivorio.dev128364.app130670.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	/** Brings the cache states of the playlist tracks in line with the player and the stored files. */
	final class CacheSyncTask extends AsyncTask {
		public CacheSyncTask() {}

		@Override
		protected final Object doInBackground(Object[] params) {
			// The fields are read once into locals, so the run works on one playlist and one cache
			// service even if the activity swaps them meanwhile.
			Playlist current = playlist;
			AudioCacheService cache = cacheService;
			boolean changed = false;
			if (current != null && cache != null) {
				// Storage and network policy are read once per run.
				boolean storageReady = NetworkPolicy.isStorageAvailable();
				boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();
				if (audioService != null) {
					boolean isPlayer = current.isSamePlaylist(audioService.getPlaylist());
					// When the player is on another playlist, AudioItem.empty() is the comparison
					// item, so no track counts as the player's track.
					AudioItem playerItem = isPlayer ? audioService.getCurrentItem() : AudioItem.empty();
					int count = current.size();
					changed = false;
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem track = current.get(index);
						if (track != null) {
							String trackUri = track.uri;
							boolean isPlayerTrack = track.isSameAs(playerItem);
							// For a cached track: flagged downloaded but its file missing or
							// storage unavailable means it is marked not offline; in DOWNLOADED
							// state without the flag it becomes offline if the file exists, else
							// its state goes back to NONE.
							if (cache.isCached(trackUri)) {
								CacheItem cacheItem = cache.getCacheItem(trackUri);
								if (cacheItem.downloaded) {
									if (!(storageReady && isCachedFilePresent(cache, cacheItem.fileName))) {
										cache.setOffline(trackUri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageReady && isCachedFilePresent(cache, cacheItem.fileName)) {
										cache.setOffline(trackUri, true);
									}
									else {
										cache.setStatus(trackUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// A QUEUED downloadable, non-live track starts downloading when
								// downloads are allowed; a PLAYING or STREAMING state on a track
								// the player is not playing becomes STOPPED.
								if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable() && !track.type.isLiveStream()) {
										cache.download(track.uri, false);
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!isPlayer || !isPlayerTrack)) {
									cache.setStatus(trackUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The player's track gets STREAMING or PLAYING while playing and
							// PAUSED while paused; a stopped player leaves its state untouched.
							if (isPlayer && isPlayerTrack) {
								CacheItem.CacheState playerStatus;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										playerStatus = CacheItem.CacheState.STREAMING;
									}
									else {
										playerStatus = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									if (!audioService.isPaused()) {
										continue;
									}
									playerStatus = CacheItem.CacheState.PAUSED;
								}
								cache.setStatus(trackUri, playerStatus);
								changed = true;
							}
						}
					}
				}
				else {
					// With no player only the file checks run; the continue statements skip tracks
					// that need no change.
					int count = current.size();
					changed = false;
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem track = current.get(index);
						if (track != null) {
							String trackUri = track.uri;
							if (cache.isCached(trackUri)) {
								CacheItem cacheItem = cache.getCacheItem(trackUri);
								if (cacheItem.downloaded) {
									if (storageReady && isCachedFilePresent(cache, cacheItem.fileName)) {
										continue;
									}
									cache.setOffline(trackUri, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageReady && isCachedFilePresent(cache, cacheItem.fileName)) {
										cache.setOffline(trackUri, true);
									}
									else {
										cache.setStatus(trackUri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (playlist != null) {
				AudioCacheService service = cacheService;
			}
			// changed goes to onPostExecute as a Boolean, true when any state was changed.
			return changed;
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// The list redraws only when the task was not cancelled and some state changed.
			if (!isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
