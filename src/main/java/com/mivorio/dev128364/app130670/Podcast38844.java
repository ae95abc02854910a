/*
 * Shows a podcast episode list in a RecyclerView and lets the user play, stream, download, share
 * or set episodes as phone sounds. The playlist is built straight from resource arrays, or it
 * comes from a playlist manager service that loads a saved file or expands the arrays and replies
 * by local broadcast. The receivers then adopt the manager's shared current playlist and push it
 * to the bound audio service. onStart binds an audio service and an audio cache service, and
 * onStop unbinds them; CacheSyncTask reconciles cache records with files and player state after
 * each connect or cache load. Setting a sound goes through a write-settings step and then a
 * storage-permission step, with the pending action and track held in fields between the steps.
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

public class Podcast38844 extends MivorioActivity implements
		View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	// ///////////////////////////////////////////////////////////////////////////
	// DEFINES
	// ///////////////////////////////////////////////////////////////////////////
	static final String PLAYLIST_FILENAME = "Podcast38844_playlist.json";
	/**
	 * Cache record file that the cache service is told to use as active on each connect or
	 * restart. A LOADED broadcast for it, or for the per-activity cache file, starts a cache sync.
	 */
	static final String AUDIO_CACHE_FILE = "audio_cache.dat";

	/**
	 * Static, so it is shared by every instance of this activity. When false, the context menu
	 * never offers the two download entries (groups 11 and 12).
	 */
	private static boolean downloadMenuEnabled = true;

	/**
	 * Static checker that isParentReachable asks with the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	// ///////////////////////////////////////////////////////////////////////////
	// GLOBALS
	// ///////////////////////////////////////////////////////////////////////////

	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;

	// Local broadcast manager & receivers
	private LocalBroadcastManager localBroadcast;
	/**
	 * onStart creates and registers each receiver only while its field is null. onStop unregisters
	 * it and nulls the field, so each start registers it once.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	// Audio service
	private AudioService audioService;
	/**
	 * Set from the binder in the cache connection and nulled only in onStop. While it is null, the
	 * download, delete and download-and-play actions start the cache service with an intent
	 * instead.
	 */
	private AudioCacheService audioCacheService;
	private CacheController cacheSource;

	private MenuItem refreshItem;
	/**
	 * Set when progress is asked for before the refresh menu item exists; onCreateOptionsMenu then
	 * expands the item. It is kept across recreation in the saved state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True when the playlist arrives through the manager; only then does the options menu keep its
	 * refresh item.
	 */
	private boolean needRefreshAction;
	/**
	 * Whether the track resources can be expanded by the playlist manager. It decides between
	 * loading through the manager and building the list directly, and whether onStop saves and
	 * onRestart reloads.
	 */
	private boolean playlistExpandable;

	// Service binding
	private boolean audioCacheBinding;
	/**
	 * A "binding" flag is true from bindService until onStop, and a "bound" flag is true from
	 * onServiceConnected until a disconnect or onStop. onStart binds only when both flags are
	 * false, which keeps it from binding twice.
	 */
	private boolean audioCacheBound;
	private boolean serviceBinding;
	private boolean serviceBound;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;

	// UI state
	int activityId = -1;
	/**
	 * Display rotation read at the end of onCreate; it stays -1 when no display is returned.
	 */
	private int lastRotation = -1;
	/**
	 * setRepeatMode reuses this one toast, so repeated taps replace its text instead of queueing
	 * new toasts.
	 */
	private Toast toast = null;
	/**
	 * Background cache reconciliation. startCacheSync replaces it and onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;
	private boolean startAtFirstTrack;

	// Track info dialog
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
	/**
	 * Root view of the track info dialog. onCreateDialog inflates it and onPrepareDialog fills it.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's text. onSaveInstanceState reads it from the live view,
	 * and onPrepareDialog reapplies it after layout. It is reset to 0 each time new info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched. It is non-null only while a fetch is pending, and it is
	 * saved in the bundle so that a recreated activity counts as loading.
	 */
	AudioItem trackInfoItem;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	TrackInfoTask trackInfoTask;
	/**
	 * True while the info dialog is open; the dialog's OK button or cancel clears it.
	 */
	boolean showingTrackInfo;

	// Queued data until user grants requested permission
	private int pendingRequestCode = -1;
	/**
	 * Action code (1 ringtone, 2 notification, 3 alarm) and track position waiting on a permission
	 * step. A value of -1 in both means nothing is pending.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * URL of the last stream whose info fetch failed. isNewHtml returns false for it, so the info
	 * flow shows that item without fetching again. It is saved in the bundle under its own key.
	 */
	volatile String lastBadHtml;

	// Toolbar color
	private int toolbarSwatch;

	// Progress elements
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView trackTitleText;
	private String statusText;

	// Player type from preferences
	private PlaybackMode playerType = PlaybackMode.STREAM;

	/**
	 * Created together with the activity, so its posts run on the main thread. It moves dialog
	 * work out of task callbacks and out of the onPrepareDialog call.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each run of the blink task shows the time text if this flag is set and hides it otherwise,
	 * then flips the flag. Because the flag starts false, the first run hides the text.
	 */
	private boolean blinkVisible = false;

	// Blinks the current time text
	private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeText != null) {
				if (blinkVisible) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Copies the service position into the seek bar and time text. It posts itself again after
	 * 1000 ms only while the service reports playing, so it stops once playback pauses or stops,
	 * or when the service or seek bar is null.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// -1 means the service has no position. The bar is still set to -1 and the
					// time shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	// ///////////////////////////////////////////////////////////////////////////
	// MEMBERS
	// ///////////////////////////////////////////////////////////////////////////
	private int defaultFlagsA = -536870913;
	private int defaultFlagsB = -536870913;

	/**
	 * Track to start once both the playlist and the audio service are available. It comes from the
	 * AutoPlayTrack extra and goes back to -1 after use.
	 */
	private int autoPlayTrack = -1;

	/**
	 * List that is shown and handed to the audio service. On connect it may be swapped for the
	 * service's own instance, and after a load or expand for the manager's.
	 */
	private Playlist playlist;

	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	/**
	 * These flags gate the matching context menu actions; all of them start false except the two
	 * share flags.
	 */
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	// ///////////////////////////////////////////////////////////////////////////
	// CONSTRUCTOR AND FINALIZER
	// ///////////////////////////////////////////////////////////////////////////

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcast = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast38844_activity_title);

		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		// Restore state
		boolean progressIsLoading = false;
		// activityId starts at -1 and is filled once from the intent factory.
		if (activityId == -1) {
			activityId = ActivityIntentFactory.getActivityIndex(this);
		}

		// Restores the info dialog and progress state. A saved pending item or an open dialog
		// marks the activity as loading, which makes the cached playlist load below use a max age
		// of 0.
		if (savedInstanceState != null) {
			boolean isShowingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			showingTrackInfo = isShowingTrackInfo;
			progressIsLoading = isShowingTrackInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				progressIsLoading = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Puts a saved status message back into the title view.
			if (statusText != null) {
				setStatusText(statusText);
			}

			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		// Handle dashboard items
		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is absent. The value is used in refreshList or when the audio
			// service connects, whichever first sees both a playlist and a service.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean isFromNotification = intent.getBooleanExtra(
					"fromNotification", false);
		}

		startAtFirstTrack = false;
		// When the manager is idle, this activity chooses how to get the playlist. If the manager
		// is already loading or expanding, the result arrives by broadcast and only the progress
		// state is set here.
		if (!Podcast38844_PlaylistManager
				.isLoadingOrExpanding(Podcast38844.this)) {
			// Load from cache if possible
			playlistExpandable = Playlist
					.isExpandable(this,
							R.array.Podcast38844_track_types,
							R.array.Podcast38844_track_files);
			// Expandable lists are asked from the manager's saved file. The reply reaches
			// PlaylistManagerReceiver, which expands instead when nothing was loaded.
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge;
				if (!showingTrackInfo && !progressIsLoading) {
					// 24 hours = 1000 × 60 × 60 × 24 = 86,400,000 ms. The max age is 0 when the
					// activity comes back with track info showing or loading.
					maxAge = 1000 * 60 * 60 * 24;
				} else {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			} else {
				// Expand
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(
						this);
				// Not expandable: the playlist is built in place from the four resource arrays
				// with repeat off and shown at once, with no trip through the manager.
				pe.key = "Podcast38844/podcast_playlist_20";
				Playlist.PlaylistExpander expander = pe
						.withResources(this, R.array.Podcast38844_track_files,
								R.array.Podcast38844_track_titles,
								R.array.Podcast38844_track_descriptions,
								R.array.Podcast38844_track_types);
				expander.source = Playlist.PlaylistSource.MANUAL;
				expander.shuffleMode = getPlaybackOrder();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = "com.mivorio.dev128364.app130670.Podcast38844_Episode";
				playlist = expander.build();
				refreshList();
			}
		} else {
			// Starting from dashboard & playlist is already loading/expanding
			if (savedInstanceState == null) {
				// Only on a fresh start; a recreated activity already restored these flags from
				// the bundle.
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38844_track_types, R.array.Podcast38844_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Shows the refresh spinner while the manager expands. It is collapsed on
			// PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
			if (Podcast38844_PlaylistManager.isExpanding(this)) {
				startProgress();
			}
		}

		// Volume keys control music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// If showing ads, do it
		LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);

		// Save rotation so we can see when it changes
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);
	}

	@Override
	public void onDestroy() {
		// Cancels a pending info fetch, allowing interruption, and drops the item and service
		// references. onStop has already unbound the service by this point.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Stores the first fully visible row and the playback state in this activity's preferences
		// before it leaves the foreground.
		saveListPosition();

		retainingInstance = false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save state
		if (trackInfoItem != null) {
			// Saved only while a fetch is pending; onCreate treats its presence as loading.
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			// Get scroll position
			if (trackInfoView != null) {
				// The offset is read from the live dialog view. If the view or its scroll view is
				// missing, no offset is written and onCreate reads 0.
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);

		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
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
		// Marks the instance as retained across a configuration change; onPause clears the flag
		// again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStart() {
		super.onStart();

		// The player mode is read again on every start, so a preference change takes effect on
		// return.
		playerType = PodcastPreferences.readPlayMode(this);

		// Bind to audio service
		if (!serviceBound && !serviceBinding) {
			// The bind intent carries player type 2, the value this activity always uses with the
			// audio service.
			serviceBinding = true;
			Intent serviceIntent = new Intent(
					"com.mivorio.dev128364.app130670.audio.action.START", null, this,
					AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev128364.app130670.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
		// The cache service is both started and bound, so it keeps running after onStop unbinds.
		// On a restart with the binding still alive, the active and merged cache files are set
		// again directly.
		if (!audioCacheBound && !audioCacheBinding) {
			audioCacheBinding = true;
			Intent serviceIntent = new Intent("com.mivorio.dev128364.app130670.AudioCache.action.START",
					null, getApplicationContext(), AudioCacheService.class);
			startService(serviceIntent);
			bindService(serviceIntent, audioCacheServiceConnection,
					Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
		} else if (audioCacheBound && audioCacheService != null) {
			audioCacheService.setActiveFile(AUDIO_CACHE_FILE);
			audioCacheService.mergeFile("Podcast38844_cache.dat");
		}
		// Listen for broadcasts from the player
		if (audioCacheServiceReceiver == null) {
			// Registers for every cache service broadcast on the local bus;
			// AudioCacheServiceReceiver switches on the action.
			IntentFilter audioFilter = new IntentFilter(
					"com.mivorio.dev128364.app130670.AudioCache.broadcast.DOWNLOADED");
			audioFilter
					.addAction("com.mivorio.dev128364.app130670.AudioCache.broadcast.STATUS_CHANGE");
			audioFilter
					.addAction("com.mivorio.dev128364.app130670.AudioCache.broadcast.ALREADY_IN_CACHE");
			audioFilter.addAction("com.mivorio.dev128364.app130670.AudioCache.broadcast.DELETED");
			audioFilter.addAction("com.mivorio.dev128364.app130670.AudioCache.broadcast.LOADED");
			audioFilter.addAction("com.mivorio.dev128364.app130670.AudioCache.broadcast.CANCELLED");
			audioFilter
					.addAction("com.mivorio.dev128364.app130670.AudioCache.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				localBroadcast.registerReceiver(audioCacheServiceReceiver,
						audioFilter);
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter(
					"com.mivorio.dev128364.app130670.broadcast.STATE_CHANGED");
			audioFilter
					.addAction("com.mivorio.dev128364.app130670.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev128364.app130670.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev128364.app130670.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev128364.app130670.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcast.registerReceiver(audioServiceReceiver, audioFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter ringerFilter = new IntentFilter(
					"com.mivorio.dev128364.app130670.SetRingtoneService.RINGTONE_SET");
			ringerFilter.addAction("com.mivorio.dev128364.app130670.SetRingtoneService.ERROR");
			ringerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcast.registerReceiver(setRingtoneReceiver, ringerFilter);
			}
		}
		// Playlist manager replies: loaded, not loaded, saved, expanded and error.
		if (playlistManagerReceiver == null) {
			IntentFilter managerFilter = new IntentFilter(
					"com.mivorio.dev128364.app130670.Podcast38844.PlaylistManager.broadcast.PLAYLIST_LOADED");
			managerFilter
					.addAction("com.mivorio.dev128364.app130670.Podcast38844.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			managerFilter.addAction("com.mivorio.dev128364.app130670.Podcast38844.PlaylistManager.broadcast.PLAYLIST_SAVED");
			managerFilter.addAction("com.mivorio.dev128364.app130670.Podcast38844.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			managerFilter
					.addAction("com.mivorio.dev128364.app130670.Podcast38844.PlaylistManager.broadcast.ERROR");
			managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcast.registerReceiver(playlistManagerReceiver,
						managerFilter);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// Saves the playlist on stop unless the manager is already saving or expanding, so that no
		// second write of the same file starts.
		if (playlistExpandable) {
			if (!Podcast38844_PlaylistManager.isSavingOrExpanding(Podcast38844.this)) {
				savePlaylist();
			}
		}

		// Cancels reconciliation before the cache service reference is cleared below.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind service and receiver
		if (serviceBound || serviceBinding) {
			// Unbinding when either flag is set also covers a bind that is still in progress.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Disconnect from recycler
		AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
		// The adapter lets go of the cache before the cache service is unbound and nulled.
		if (adapter != null) {
			adapter.setCacheProvider(null);
		}

		// Save audio cache file & unbind service
		AudioCacheService.saveCache(this, audioCacheService);

		// Unbinding comes after the cache records are saved, while the service reference is still
		// set.
		if (audioCacheBound || audioCacheBinding) {
			unbindService(audioCacheServiceConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
			audioCacheService = null;
		}
		if (audioCacheServiceReceiver != null) {
			localBroadcast.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcast.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcast.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcast.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The cached views are dropped so that setStatusText and setCurrentTimeText look them up
		// again after a restart.
		trackTitleText = null;
		seekBar = null;

		// Collapses the refresh spinner and clears any pending request to show it.
		stopProgress();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onItemClick(int position) {

		// Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}

		Intent intent = new Intent(this, Podcast38844_Episode.class);
		// The episode screen reads the playlist from the manager's static slot, so the slot is set
		// before launch. The ad helper shows an interstitial and then starts the screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast38844_PlaylistManager.setCurrentPlaylist(playlist);
		AdHelper.showInterstitial(this, new ActivityStarter(this, intent));
	}

	@Override
	public void onItemContextMenu(ContextMenu menu, int position) {
		// Each entry's item id is the row position and its group id is the action, matching the
		// switch in onContextItemSelected. No entries are added without a playlist or for an
		// out-of-range position.
		if (playlist == null) {
			return;
		}

		if (!playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.get(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Without the cache service, only the share entry can be added.
		if (audioCacheService != null) {
			// The first branch covers a downloadable remote item with no cached copy and offers
			// download, cancel, stream and transport actions. The other branch covers a local or
			// cached item, one that isn't downloadable, or no item, and offers play, transport and
			// delete.
			if (item != null && item.isDownloadable()
					&& !item.isLocalFile()
					&& !audioCacheService.hasCachedCopy(item.uri)) {
				if (downloadMenuEnabled) {
					boolean canDownload = false;
					if (audioCacheService != null) {
						CacheItem.CacheState status = audioCacheService
								.getStatus(item.uri);
						// Download is offered only when the item isn't queued, downloading,
						// downloaded or playing; for example, a STOPPED or NONE item gets it.
						canDownload = status != CacheItem.CacheState.QUEUED
								&& status != CacheItem.CacheState.DOWNLOADING
								&& status != CacheItem.CacheState.DOWNLOADED
								&& status != CacheItem.CacheState.PLAYING;
					}
					if (canDownload) {
						// Don't offer download & play while the item is streaming
						if (audioCacheService
								.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
							menu.add(11, position, 0,
									R.string.audio_context_menu_download_and_play);
						}
						menu.add(12, position, 0,
								R.string.audio_context_menu_download);
					}
				}

				// Cancel appears only while the status is DOWNLOADING.
				boolean downloading = false;
				if (audioCacheService != null) {
					downloading = audioCacheService
							.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING;
				}
				if (downloading) {
					menu.add(13, position, 0,
							R.string.audio_context_menu_cancel_download);
				}

				boolean canStream = false;
				if (audioCacheService != null) {
					CacheItem.CacheState status = audioCacheService
							.getStatus(item.uri);
					// Streaming is offered unless the item is already streaming, downloading,
					// downloaded or playing.
					canStream = status != CacheItem.CacheState.STREAMING
							&& status != CacheItem.CacheState.DOWNLOADING
							&& status != CacheItem.CacheState.DOWNLOADED
							&& status != CacheItem.CacheState.PLAYING;
				}
				if (canStream) {
					menu.add(14, position, 0,
							R.string.audio_context_menu_stream);
				}

				// isCurrent needs the service to hold this same playlist and the row to be its
				// current index. It can be true only with a non-null service, which the service
				// calls below rely on.
				boolean isCurrent = false;
				if (audioService != null) {
					isCurrent = playlist.isSamePlaylist(audioService
							.getPlaylist());
					isCurrent = isCurrent && playlist.isCurrent(position);
				}
				if (isCurrent && audioService.isPlaying()) {
					menu.add(16, position, 0,
							R.string.audio_context_menu_pause);
				}
				if (isCurrent
						&& (audioService.isPlaying() || audioService
								.isPaused())) {
					menu.add(17, position, 0,
							R.string.audio_context_menu_stop);
					// Rewind shows for the current track when the service position is past 0, and
					// for any other track when the cache holds a saved position past 0.
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(18, position, 0,
								R.string.audio_context_menu_rewind);
					}
				} else {
					int lastPos = audioCacheService.getPlaybackPosition(item.uri);
					if (lastPos > 0) {
						menu.add(18, position, 0,
								R.string.audio_context_menu_rewind);
					}
				}

			} else {
				boolean isCurrent = false;
				if (audioService != null) {
					isCurrent = playlist.isSamePlaylist(audioService
							.getPlaylist());
					isCurrent = isCurrent && playlist.isCurrent(position);
				}
				// This branch reads the playlist's own playbackState, which syncPlaylist copies
				// from the service.
				AudioService.PlaybackState state = playlist.playbackState;
				// Play is offered unless this row is current and already playing. Pause is offered
				// while the row plays or prepares, and stop in any state except stopped.
				if (!isCurrent || state != AudioService.PlaybackState.Playing) {
					menu.add(15, position, 0,
							R.string.audio_context_menu_play);
				}
				if (isCurrent && (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)) {
					menu.add(16, position, 0,
							R.string.audio_context_menu_pause);
				}
				if (isCurrent && state != AudioService.PlaybackState.Stopped) {
					menu.add(17, position, 0,
							R.string.audio_context_menu_stop);
				}
				if (isCurrent) {
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(18, position, 0,
								R.string.audio_context_menu_rewind);
					}
				} else {
					int lastPos = audioCacheService.getPlaybackPosition(item.uri);
					if (lastPos > 0) {
						menu.add(18, position, 0,
								R.string.audio_context_menu_rewind);
					}
				}

				// Delete needs a cached copy of this item's URI.
				if (item != null
						&& audioCacheService
								.hasCachedCopy(item.uri)) {
					menu.add(19, position, 0,
							R.string.audio_context_menu_delete);
				}
			}
		}

		// Share is added for any valid row, with or without the cache service.
		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		// Play hands this playlist to the service and starts it at the playlist's current index,
		// or at 0 when there is no playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				intent.putExtra("com.mivorio.dev128364.app130670.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev128364.app130670.extra.PLAYER_TYPE", 2);
				startService(intent);
				analyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// When the service holds this playlist, the service changes track. Otherwise only the
			// local cursor moves and the rows are redrawn to show it.
			if (isPlaylistPlaying()) {
				startService(new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlaylistPlaying()) {
				startService(new Intent(audioService.getNextAction(), null,
						this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
				Playlist.ShuffleMode order = Playlist.ShuffleMode.SHUFFLE;
				getString(R.string.audio_shuffle_is_on);
			} else {
				Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
				getString(R.string.audio_shuffle_is_off);
			}
		} else if (id == R.id.indicator_repeat) {
			// Each tap moves the repeat mode on in a cycle, OFF → ONE_TRACK → ALL_TRACKS → OFF,
			// with a toast for the new mode. With no playlist it starts from OFF.
			Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The context menu item id holds the track position and the group id holds the action. Groups
	 * 1 to 3 set a sound and need the write-settings permission first; 11 to 19 match the groups
	 * added in onItemContextMenu; 4 shares.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {

		// The item id holds the track position
		final int position = item.getItemId();
		// An id of -1 carries no track position, so the item goes to the superclass.
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case 1: {
				// Setting a sound needs the write-settings permission first. Without it, a
				// rationale dialog can send the user to the system page, and onActivityResult
				// resumes the action.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						handleStorageAction(1, position);
					} else {
						showWriteSettingsRationale(1, position);
					}
				}
				break;
			}

			case 2: {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						handleStorageAction(2, position);
					} else {
						showWriteSettingsRationale(2, position);
					}
				}
				break;
			}

			case 3: {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						handleStorageAction(3, position);
					} else {
						showWriteSettingsRationale(3, position);
					}
				}
				break;
			}

			case 4: {
				if (shareEnabled) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.get(position);
						if (audioItem != null) {
							String content = describeItem(audioItem);
							// describeItem returns empty when the item has neither a title nor a
							// URI, and the activity title is shared instead.
							if (content.length() == 0) {
								// No way to get info about the item
								String appName = ActivityIntentFactory.getActivityTitle(this, activityId);
								content = getString(R.string.listening_to,
										appName);
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, content);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			}

			// Group 6 starts the track info flow: preparing the progress dialog starts the fetch
			// for trackInfoItem.
			case 6: {
				if (playlist != null) {
					AudioItem audioItem = playlist.get(position);
					if (audioItem != null) {
						trackInfoItem = audioItem;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				break;
			}

			case 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.get(position);
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.type.isLiveStream()) {

						// Each download-and-play gets a fresh request code so that its
						// PendingIntent isn't merged with an earlier one; PendingIntents that
						// differ only in extras count as the same.
						int requestCode = IdGenerator.nextId();
						PendingIntent playback = createPlayPendingIntent(this,
								playlist, position, audioItem.title, requestCode);

						// Without a bound cache service, the download is asked for by intent, with
						// the play PendingIntent as the autoplay action.
						if (playback != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri,
										false, true, playback);
							} else {
								Intent intent = new Intent(
										"com.mivorio.dev128364.app130670.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.mivorio.dev128364.app130670.extra.FROM_URI",
										audioItem.uri);
								intent.putExtra("com.mivorio.dev128364.app130670.extra.AUTOPLAY",
										true);
								intent.putExtra("com.mivorio.dev128364.app130670.extra.AUTOPLAY_INTENT",
										playback);
								startService(intent);
							}
							analyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}

			case 12: {
				if (playlist != null) {
					AudioItem audioItem = playlist.get(position);
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.type.isLiveStream()) {
						// Same as group 11, but without autoplay.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false);
						} else {
							Intent intent = new Intent(
									"com.mivorio.dev128364.app130670.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev128364.app130670.extra.FROM_URI",
									audioItem.uri);
							intent.putExtra("com.mivorio.dev128364.app130670.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}

			case 13: {
				// Cancel needs the bound service; there is no intent fallback.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.get(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}

			// Stream (14) and play (15) take the same path; playTrack resumes at the cache's saved
			// position.
			case 14:
			case 15: {
				playTrack(position);
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}

			// Pause and stop act only on the row that is the service's current track in this same
			// playlist.
			case 16: {
				boolean isCurrent = false;
				if (audioService != null && playlist != null) {
					isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					isCurrent = isCurrent && playlist.isCurrent(position);
				}
				if (isCurrent) {
					audioService.playerType = 2;
					audioService.setCachingEnabled(true);
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				break;
			}

			case 17: {
				boolean isCurrent = false;
				if (audioService != null && playlist != null) {
					isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					isCurrent = isCurrent && playlist.isCurrent(position);
				}
				if (isCurrent) {
					audioService.playerType = 2;
					audioService.setCachingEnabled(true);
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				break;
			}

			// Rewind seeks the service to 0 if this row is current and resets the saved cache
			// position, so the next play starts from the beginning. The rows are redrawn if either
			// changed.
			case 18: {
				if (audioService != null && playlist != null) {
					boolean dirty = false;
					boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					isCurrent = isCurrent && playlist.isCurrent(position);
					if (isCurrent) {
						audioService.playerType = 2;
						audioService.setCachingEnabled(true);
						audioService.seekTo(0);
						dirty = true;
					}
					if (audioCacheService != null) {
						audioCacheService.setPlaybackPosition(playlist.getUri(position), 0);
						dirty = true;
					}
					if (dirty) {
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			// Delete uses the bound service or, failing that, a DELETE intent. The DELETED
			// broadcast later shows a toast if the URI is in this playlist.
			case 19: {
				if (playlist != null) {
					AudioItem audioItem = playlist.get(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent handlerIntent = new Intent(
									"com.mivorio.dev128364.app130670.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							handlerIntent.putExtra(
									"com.mivorio.dev128364.app130670.extra.FROM_URI",
									audioItem.uri);
							startService(handlerIntent);
						}
					}
				}
				break;
			}

		default: {
			return super.onContextItemSelected(item);
			}
		}

		// Every case that breaks reports the item as handled, even when a flag or null check made
		// it do nothing.
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// With sharing on, the share item is pinned to the action bar with the share icon.
		if (!shareMenuEnabled) {
			menu.removeItem(R.id.share);
		} else {
			int iconId = R.drawable.ic_share_black_24dp;
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem
							.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(iconId);
				}
			}
		}

		// The refresh item exists only when the playlist comes through the manager. A spinner
		// asked for before the menu existed is started now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Go-to-current is visible only when the service holds this playlist and the playlist has
		// a current index.
		MenuItem goItem = menu.findItem(R.id.goto_current_track);
		if (goItem != null) {
			boolean playlistPlaying = false;
			if (playlist != null && audioService != null) {
				playlistPlaying = playlist
						.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				playlistPlaying = playlistPlaying && index != -1;
			}
			goItem.setVisible(playlistPlaying);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.goto_current_track:

			boolean playlistPlaying = false;
			boolean isCurrent = false;
			int index = 0;
			if (playlist != null && audioService != null) {
				playlistPlaying = playlist
						.isSamePlaylist(audioService.getPlaylist());
				index = playlist.getCurrentIndex();
				isCurrent = playlistPlaying && index != -1;
			}
			// Opens the episode screen at the current index and hands over the playlist through
			// the manager, as onItemClick does.
			if (isCurrent) {
				Intent intent = new Intent(this, Podcast38844_Episode.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("TRACK_INDEX", index);
				Podcast38844_PlaylistManager.setCurrentPlaylist(playlist);
				startActivity(intent);
			} else {
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
			}
			break;

			case R.id.refresh: {
				// The list position is saved before expanding, so refreshList scrolls back to it
				// when the new playlist arrives.
				saveListPosition();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case R.id.preferences: {
			final Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			break;
			}

		case R.id.share: {
			// Build content string
			String content = "";
			// While the service is active, the share text is its now-playing text plus the current
			// item's URI, unless that text equals the no-track string. Otherwise it describes this
			// playlist's current item, and failing both it names the activity title.
			if (audioService != null && audioService.isActive()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0) {
					if (!title.equals(getString(R.string.no_track))) {
						content = getString(R.string.listening_to, title);
					}
				}

				AudioItem audioItem = audioService
						.getCurrentItem();
				if (audioItem != null) {
					if (content.length() > 0) {
						// For example, now-playing "Ep 1" and URI "u" give the listening_to text
						// for "Ep 1", then " u".
						content += " ";
					}
					content += audioItem.uri;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					content = describeItem(playlist.getCurrentItem());
				}
			}
			if (content.length() == 0) {
				// No way to get info about the item
				String appName = ActivityIntentFactory.getActivityTitle(this, activityId);
				content = getString(R.string.listening_to, appName);
			}

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, content);
			startActivity(sendIntent);
			break;
		}

		// The repeat items apply only when there is a playlist and otherwise go to the superclass.
		// They pass no toast text.
		case R.id.repeat_mode_off: {
			Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
			if (playlist != null) {
				setRepeatMode(mode, null);
			} else {
				handled = false;
			}
			break;
		}
		case R.id.repeat_mode_all: {
			Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
			if (playlist != null) {
				setRepeatMode(mode, null);
			} else {
				handled = false;
			}
			break;
		}
		case R.id.repeat_mode_single: {
			Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
			if (playlist != null) {
				setRepeatMode(mode, null);
			} else {
				handled = false;
			}
			break;
		}
		// The shuffle items are not handled here and go to the superclass.
		case R.id.shuffle_mode_off: {
			Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
			handled = false;
			break;
		}
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode order = Playlist.ShuffleMode.SHUFFLE;
				handled = false;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			default:
				handled = false;
				break;
			}

		// Unhandled items fall through to the superclass.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Request codes are the action codes 1 to 3 from handleStorageAction, and action 3 (alarm)
		// maps to sound type 4. Pending state is cleared whatever the result.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingTrackIndex, 1);
			}
			break;
		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingTrackIndex, 2);
			}
			break;
		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingTrackIndex, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// The info dialog is built once per creation, and onPrepareDialog fills its fields each
		// time it is shown. Both OK and cancel clear showingTrackInfo.
		case DIALOG_TRACK_INFO: {
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(
					this);
			alertBuilder.setCancelable(true);
			alertBuilder.setView(trackInfoView);
			alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					showingTrackInfo = false;
				}
			});
			alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			});
			dialog = alertBuilder.create();
			break;
		}

		// Cancelling stops the fetch task and removes the dialog, so the next show creates and
		// prepares a new one.
		case DIALOG_TRACK_INFO_PROGRESS: {
			ProgressDialog p = new ProgressDialog(this);
			dialog = p;
			p.setMessage(getString(R.string.getting_track_info));
			p.setIndeterminate(true);
			p.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO: {
			// Each section (artist, album, year, stream info, description) shows its heading,
			// divider and text only when its value is non-empty; otherwise all three are GONE.
			// Null views are skipped.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty title shows the no-title string instead of hiding the section.
					if (trackInfoTitle != null
							&& trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView
						.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView
						.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView
						.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView
						.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView
						.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The post runs after the text is laid out, so the saved offset can be
							// reached.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;
		}

		// Preparing the progress dialog is what starts the fetch. Live streams fetch stream
		// metadata unless their URL failed last time, and other tracks read tag info from an asset
		// or a URI. Each path that starts a lookup ends in showTrackInfo, which swaps this dialog
		// for the info dialog.
		case DIALOG_TRACK_INFO_PROGRESS: {
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					final String url = item.uri;

					if (isNewHtml(url)) {
						trackInfoItem = item;
						CacheStatusTask.DownloadListener2 callback = new CacheStatusTask.DownloadListener2() {
							@Override
							public void onDownloadComplete(CacheMetadata result) {
								showTrackInfo(item, result);
							}

							@Override
							public void onDownloadFailed(String failedUrl, int code) {
								// A failed fetch marks this URL as bad for the next request.
								lastBadHtml = url;
								showTrackInfo(item, null);
							}
						};
						CacheStatusTask task = new CacheStatusTask(callback);
						trackInfoTask = task;
						task.execute(new String[] {url});
					} else {
						// A URL that failed before is shown with the empty marker, so no stream
						// section appears.
						showTrackInfo(item, CacheMetadata.empty());
					}
				} else { // Regular track
					trackInfoItem = item;
					// The callback ignores the fetched tag info, and the dialog is built from the
					// item with no metadata.
					final TrackInfoCallback callback = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo result) {
							showTrackInfo(item, null);
						}
					};

					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try {
							String assetFilename = item.uri;
							String assetFolder = playlist != null ? playlist.folder : null;
							// Assets sit under the playlist's folder when it has one; for example,
							// folder "audio" and URI "ep1.mp3" open "audio/ep1.mp3".
							if (assetFolder != null && !"".equals(assetFolder)) {
								assetFilename = assetFolder + "/" + assetFilename;
							}
							AssetFileDescriptor assetFd = getAssets()
									.openFd(assetFilename);
							task.execute(new AssetFileDescriptor[] {assetFd});
						} catch (IOException e) {
							// If the asset can't be opened, the dialog still appears with the
							// item's title and description, posted so that it runs after this
							// prepare call.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, null);
									}
								});
							}
						}
					} else {
						MetadataTask task = new MetadataTask(callback);
						trackInfoTask = task;
						task.execute(new String[] {item.uri});
					}
				}
			} else {
				// With no item to look up, the progress dialog is removed on a later pass of the
				// main loop rather than during its own prepare call.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					});
				}
			}
			break;
		}

		default:
			break;
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used when opening the system write-settings page. If permission
		// was granted, the pending action goes on to the storage-permission step; otherwise it is
		// dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1) {
					if (pendingTrackIndex != -1) {
						handleStorageAction(pendingRequestCode, pendingTrackIndex);
					}
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private static String analyticsEventName() {
		// Gives "podcast_event".
		return "Podcast".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast38844_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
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
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On restart of a manager-backed list, the status the manager last recorded decides the
		// next step. EXPANDED expands again and SAVED reloads the file with the 24-hour max age;
		// any other status does nothing.
		if (playlistExpandable) {
			AdHelper.onActivityRestart();
			PlaylistStatus status = Podcast38844_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1000 * 60 * 60 * 24);
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int titleTextColor) {
		// -1 means no toolbar colour was found, and the previous swatch is kept.
		if (toolbarColor != -1) {
			toolbarSwatch = toolbarColor;
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Asks the manager to expand the four track arrays and save the result to the playlist file,
	 * and shows the spinner. The builder here gets no resource arrays; the arrays go to the
	 * manager as resource ids in the intent, and PLAYLIST_EXPANDED delivers the result.
	 */
	private void expandPlaylist() {
		Intent loaderIntent = new Intent(
				"com.mivorio.dev128364.app130670.Podcast38844.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Podcast38844_PlaylistManager.class);
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(
				this);
		pe.key = "Podcast38844/podcast_playlist_20";
		pe.source = Playlist.PlaylistSource.MANUAL;
		pe.shuffleMode = getPlaybackOrder();
		pe.repeatMode = Playlist.RepeatMode.OFF;
		pe.ownerClassName = "com.mivorio.dev128364.app130670.Podcast38844_Episode";
		Podcast38844_PlaylistManager.setCurrentPlaylist(pe.build());
		loaderIntent.putExtra("com.mivorio.dev128364.app130670.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast38844_track_files);
		loaderIntent.putExtra("com.mivorio.dev128364.app130670.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast38844_track_titles);
		loaderIntent
				.putExtra("com.mivorio.dev128364.app130670.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Podcast38844_track_descriptions);
		loaderIntent.putExtra(
				"com.mivorio.dev128364.app130670.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast38844_track_types);
		loaderIntent.putExtra("com.mivorio.dev128364.app130670.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		loaderIntent.putExtra("com.mivorio.dev128364.app130670.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(loaderIntent);
		startProgress();
	}

	/**
	 * Creates the adapter on first use and later swaps in the current playlist, then scrolls to
	 * the saved row. When both playlist and service are ready, it starts the auto-play track, or
	 * track 0 if startAtFirstTrack is set. It does so only if the service is stopped, or paused on
	 * a different playlist.
	 */
	private void refreshList() {

		// Set the adapter
		if (recycler == null) {
			return;
		}

		if (recycler.getAdapter() == null) {
			AudioListAdapter adapter = new AudioListAdapter(
					this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast38844);
			recycler.setAdapter(adapter);
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recycler
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCacheProvider(audioCacheService);
				}
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isCurrent = playlist.isSamePlaylist(audioService
						.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isCurrent)) {
					playTrack(autoPlayTrack);
				}
				// autoPlayTrack is used once, whether or not playback started.
				autoPlayTrack = -1;
			} else if (startAtFirstTrack) {
				boolean isCurrent = playlist.isSamePlaylist(audioService
						.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isCurrent)) {
					playTrack(0);
				}
			}
			startAtFirstTrack = false;
		}
	}

	/**
	 * Applies the mode to the service and the playlist, and stores its enum name under REPEAT_MODE
	 * in a named preferences file. A null or empty toast text shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		// Put the repeat mode in prefs
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev128364.app130670.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE",
						repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			if (toastText != null && toastText.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(toastText);
					toast.show();
				}
			}
		}
	}

	/**
	 * May be called from task callbacks, so all dialog work is posted to the main thread. The task
	 * and item are cleared first, so a state save no longer records a pending fetch.
	 */
	private void showTrackInfo(final AudioItem item, final CacheMetadata metadata) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * CacheMetadata.empty() is compared by identity and means there is no stream info. A non-empty
	 * stream title is added after a blank line below the item title.
	 */
	private void setTrackInfo(AudioItem item, CacheMetadata metadata) {
		String shoutcastText;
		if (metadata != null && metadata != CacheMetadata.empty()) {
			String separator = System.getProperty("line.separator");

			trackInfoTitle = metadata.getSongTitle().length() > 0
					? item.title + separator + separator
							+ metadata.getSongTitle()
					: item.title;

			// A non-zero streamStatus reads as online. The stream section lists status, current
			// and unique listeners, peak, maximum and bitrate, one per line.
			String statusText = getString(metadata.streamStatus != 0
					? R.string.metadata_status_online : R.string.metadata_status_offline);
			String listenersText = getString(
					R.string.metadata_current_listeners,
					Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners));
			String peakText = getString(R.string.metadata_peak_listeners,
					Integer.valueOf(metadata.peakListeners));
			String maxText = getString(R.string.metadata_max_listeners,
					Integer.valueOf(metadata.maxListeners));
			String bitrateText = getString(R.string.metadata_bitrate,
					Integer.valueOf(metadata.bitrate));
			shoutcastText = statusText + separator + listenersText
					+ separator + peakText + separator
					+ maxText + separator + bitrateText;
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// This path always blanks artist, album and year, so those sections stay hidden.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * True when the service holds a playlist that isSamePlaylist matches, whatever its play state.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Needs the bound cache service to resolve the path. A null or empty name, or no service,
	 * gives false.
	 */
	private boolean cacheFileExists(String fileName) {
		AudioCacheService service = audioCacheService;
		return service != null && fileName != null
				&& fileName.length() > 0
				&& new File(service.getCacheFilePath(fileName)).exists();
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the button code; cancelling
	 * the dialog calls the cancel listener.
	 */
	private void showRationaleDialog(String rationaleMessage,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(rationaleMessage).setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Records the action and track, then checks the storage permission. Without it, a rationale
	 * dialog leads to the request, or the request is made directly, with the action code as
	 * request code so onRequestPermissionsResult can finish it. With it, the sound is set now and
	 * the pending state is cleared.
	 */
	private void handleStorageAction(int action, int trackIndex) {
		pendingRequestCode = action;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat
					.shouldShowRequestPermissionRationale(
							this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String rationaleMessage = getString(R.string.file_save_permission_request);
				showRationaleDialog(rationaleMessage,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat
									.requestPermissions(
											Podcast38844.this,
											new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestCode);
									break;

								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat
						.requestPermissions(
								this,
								new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
								action);
			}
		} else {
			// Action codes map to sound types: 1 ringtone, 2 notification, and 3 to 4 for the
			// alarm. Other codes do nothing.
			switch (action) {
			case 1:
				setTrackAsSound(trackIndex, 1);
				break;
			case 2:
				setTrackAsSound(trackIndex, 2);
				break;
			case 3:
				setTrackAsSound(trackIndex, 4);
				break;
			default:
				break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * On OK, opens the system write-settings page for this package with request code 50, which
	 * onActivityResult handles. Any other button, or a cancel, drops the pending action.
	 */
	private void showWriteSettingsRationale(final int action, int trackIndex) {
		pendingRequestCode = action;
		pendingTrackIndex = trackIndex;
		String rationaleMessage = getString(R.string.write_settings_permission_request);
		showRationaleDialog(rationaleMessage,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri
											.parse("package:com.mivorio.dev128364.app130670"));
							startActivityForResult(intent, 50);
							break;

						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Asks the manager to load the saved playlist file, passing the maximum age in milliseconds.
	 * PlaylistManagerReceiver handles the reply, and PLAYLIST_NOT_LOADED there triggers an expand.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loaderIntent = new Intent(
				"com.mivorio.dev128364.app130670.Podcast38844.PlaylistManager.action.LOAD", null, this,
				Podcast38844_PlaylistManager.class);
		loaderIntent.putExtra("com.mivorio.dev128364.app130670.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		loaderIntent.putExtra(
				"com.mivorio.dev128364.app130670.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(loaderIntent);
	}

	/**
	 * Only MEDIA_MOUNTED counts; read-only or missing storage returns false.
	 */
	private static boolean isExternalStorageMounted() {
		String storageState = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(storageState);
	}

	/**
	 * Maps a sound type to its display name: 1 ringtone, 2 notification, 4 alarm. Any other value
	 * throws IllegalArgumentException; for example, 3 gives "Invalid type: 3".
	 */
	private String soundTypeName(int type) {
		int resId;
		if (type != 4) {
			switch (type) {
			case 1:
				resId = R.string.ringtone;
				break;
			case 2:
				resId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
			}
		} else {
			resId = R.string.alarm_sound;
		}
		return getString(resId);
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item isn't a live stream, and, for ringtones (type 1), that the device has a phone radio.
	 * Each failure shows its own toast. On success, the item, folder and type go to
	 * SetRingtoneService, whose result is broadcast to SetRingtoneReceiver.
	 */
	private void setTrackAsSound(int index, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.get(index);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						// A live stream can't be set as a sound
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										soundTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!isPhoneCapable() && type == 1) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}

					Intent setRingtoneIntent = new Intent(this,
							SetRingtoneService.class);
					setRingtoneIntent.putExtra(
							"com.mivorio.dev128364.app130670.SetRingtoneService.AUDIO_ITEM", item);
					setRingtoneIntent.putExtra(
							"com.mivorio.dev128364.app130670.SetRingtoneService.AUDIO_FOLDER", playlist
									.folder);
					setRingtoneIntent.putExtra(
							"com.mivorio.dev128364.app130670.SetRingtoneService.RINGTONE_TYPE", type);
					startService(setRingtoneIntent);
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							soundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds "title (artist, album, date) url", leaving out missing parts. For example, title "Ep
	 * 1" with artist "A" and a date gives "Ep 1 (A, <date>) url". An item with no title gives just
	 * the URL. A non-empty result is wrapped in the listening_to string; otherwise it is empty.
	 */
	private String describeItem(AudioItem audioItem) {
		String described = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String date = audioItem.date;
				boolean hasArtist = false;
				boolean hasAlbum = false;
				boolean hasDate = false;
				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				}
				if (album != null && album.length() > 0) {
					hasAlbum = true;
				}
				if (date != null && date.length() > 0) {
					hasDate = true;
				}
				// Details are added only when at least one of artist, album and date is set.
				if (hasArtist || hasAlbum || hasDate) {
					String details = title + " (";
					if (hasArtist) {
						details += artist;
						if (hasAlbum) {
							details += ", " + album;
						}
						if (hasDate) {
							// The date string is parsed and formatted as an abbreviated date only.
							Date d = DateParser.parse(date);
							details += ", " + DateUtils.formatDateTime(this, d.getTime(),
									DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (!hasAlbum) {
						// No artist: a date alone gives "Ep 1 (<date>)", while an album gives "Ep
						// 1 (B)" or "Ep 1 (B, <date>)".
						if (hasDate) {
							Date d = DateParser.parse(date);
							details += DateUtils.formatDateTime(this, d.getTime(),
									DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					} else {
						details += album;
						if (hasDate) {
							Date d = DateParser.parse(date);
							details += ", " + DateUtils.formatDateTime(this, d.getTime(),
									DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					}
					title = details + ")";
				}
				described = (title.length() > 0 ? title + " " : title) + audioItem.uri;
			} else {
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					described = audioItem.uri;
				}
			}
		}

		return described.length() > 0 ? getString(R.string.listening_to, described) : "";
	}

	/**
	 * Wraps the play intent as a service PendingIntent. Callers pass a fresh request code so that
	 * pending intents for different tracks stay distinct.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
		Intent intent = createPlayIntent(context, playlist, index, title);
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	/**
	 * Builds an AudioService PLAY intent for the given track with player type 2. It adds the
	 * playlist id when a playlist is given, the manager's action prefix, and the title when it is
	 * non-empty.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int index, String title) {
		Intent playerIntent = new Intent("com.mivorio.dev128364.app130670.audio.action.PLAY", null, context, AudioService.class);
		playerIntent.putExtra("com.mivorio.dev128364.app130670.extra.TRACK_INDEX", index);
		playerIntent.putExtra("com.mivorio.dev128364.app130670.extra.PLAYER_TYPE", 2);

		if (playlist != null) {
			playerIntent.putExtra("com.mivorio.dev128364.app130670.extra.PLAYLIST_ID", playlist.id);
		}
		playerIntent.putExtra("com.mivorio.dev128364.app130670.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast38844_PlaylistManager.getActionPrefix());
		if (title != null && !title.isEmpty()) {
			playerIntent.putExtra("com.mivorio.dev128364.app130670.extra.TITLE", title);
		}

		// Lets the service reload the playlist
		Intent loadIntent = Podcast38844_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
		// The nested load PendingIntent gets its own fresh request code.
		playerIntent.putExtra("com.mivorio.dev128364.app130670.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0));

		return playerIntent;
	}

	private boolean canWriteSettings() {
		boolean canWrite = false;
		// Below API level M there is no runtime write-settings permission, so writing is treated
		// as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}
		return canWrite;
	}

	/**
	 * Stores the text so it survives recreation, and looks the title view up again if its cached
	 * reference was cleared.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (trackTitleText == null) {
			trackTitleText = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleText != null) {
			trackTitleText.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}

	/**
	 * If the refresh item isn't there yet, the request is remembered and onCreateOptionsMenu
	 * starts the spinner once the menu is built.
	 */
	private void startProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Called when either service connects and when a matching cache file finishes loading.
	 */
	private void startCacheSync() {
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null) {
			cacheSyncTask.execute(new Void[0]);
		}
	}

	/**
	 * Makes the track current. If the adapter has an item there and the service is bound, it gives
	 * the service this playlist, turns caching on, and starts playback from the cache's saved
	 * position when one (0 or more) is recorded. The service is bound again if the connection
	 * isn't up yet.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		AudioItem item = null;
		AudioListAdapter adapter = (AudioListAdapter) recycler
				.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(trackIndex);
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setCachingEnabled(true);

			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev128364.app130670.extra.TRACK_INDEX", trackIndex);
			if (audioCacheService != null) {
				int lastPos = audioCacheService.getPlaybackPosition(item.uri);
				if (lastPos >= 0) {
					intent.putExtra("com.mivorio.dev128364.app130670.extra.SEEK_TO", lastPos);
				}
			}
			startService(intent);
			// Forces a fresh lookup of the title view on the next status update.
			trackTitleText = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection,
						Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * A phone type of NONE can't take a ringtone; a missing TelephonyManager counts as capable.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (manager != null) {
			int phoneType = manager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				// Not a phone
				return false;
			}
		}

		return true;
	}

	/**
	 * Shuffle order used whenever this activity builds or adopts a playlist.
	 */
	private Playlist.ShuffleMode getPlaybackOrder() {
		Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
		if (order == null) {
			if (playlist != null) {
				order = playlist.shuffleMode;
			} else if (audioService != null) {
				order = audioService.getShuffleMode();
			} else {
				order = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return order;
	}

	/**
	 * False for null or for the URL whose info fetch last failed; true for any other URL.
	 */
	private boolean isNewHtml(String url) {
		boolean isNew;
		if (url == null || url.equals(lastBadHtml)) {
			isNew = false;
		} else {
			isNew = true;
		}
		return isNew;
	}

	/**
	 * Puts the playlist in the manager's static slot so the SAVE action writes it to the playlist
	 * file.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent(
				"com.mivorio.dev128364.app130670.Podcast38844.PlaylistManager.action.SAVE",
				null, this, Podcast38844_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev128364.app130670.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Podcast38844_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Hands the given playlist to the audio service, keeping the current track
	 * if the service is playing an equivalent playlist.
	 */
	private void syncPlaylist(Playlist list) {
		if (audioService != null && list != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				// Equal playlists (by isEqualTo against the activity's field) skip the index work.
				// A list that isn't the same playlist leaves the service untouched.
				if (!current.isEqualTo(playlist)) {
					if (!current.isSamePlaylist(list)) {
						return;
					}
					// If the service's index no longer points at its current item, the item is
					// looked up in the new list by identity and then by URI. For example, a
					// current episode that moved from row 3 to row 5 makes row 5 current in the
					// new list.
					int playTrack = current.getCurrentIndex();
					if (playTrack == -1
							|| !AudioItem.isSame(current.get(playTrack), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							playTrack = list.indexOf(currentItem);
							if (playTrack == -1) {
								playTrack = list.indexOfUri(currentItem.uri);
							}
						} else {
							playTrack = -1;
						}
					}
					if (list.isValidIndex(playTrack)) {
						list.setCurrentIndex(playTrack);
					}
				}
				// The service's playback state is copied, and the context menu uses it for its
				// play, pause and stop choices.
				list.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(list);
			audioService.playerType = 2;
		}
	}

	/**
	 * Receive broadcasts from AudioService
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// Broadcasts about another playlist are ignored.
			if (!isPlaylistPlaying()) {
				return;
			}

			if ("com.mivorio.dev128364.app130670.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev128364.app130670.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev128364.app130670.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.mivorio.dev128364.app130670.broadcast.POSITION_CHANGED".equals(action)) {
				// Moves the seek bar and time text to the broadcast position, or to 0 if the extra
				// is missing.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev128364.app130670.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);

					// Update the time text too
					setCurrentTimeText(TimeFormat.format(position));
				}
			} else if ("com.mivorio.dev128364.app130670.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev128364.app130670.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev128364.app130670.broadcast.ERROR".equals(action)) {
				String msg = intent
						.getStringExtra("com.mivorio.dev128364.app130670.extra.ERROR_MESSAGE");
				if (msg != null) {
					setStatusText(msg);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// Any cache status change redraws the rows so their download indicators follow.
			if ("com.mivorio.dev128364.app130670.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.mivorio.dev128364.app130670.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev128364.app130670.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.mivorio.dev128364.app130670.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null) {
						playlist.indexOfUri(fromUri);
					}
				}

			} else if ("com.mivorio.dev128364.app130670.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.mivorio.dev128364.app130670.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null) {
						// The toast shows only when the deleted URI belongs to this playlist.
						int index = playlist.indexOfUri(fromUri);
						if (index != -1) {
							Toast.makeText(
									Podcast38844.this,
									R.string.downloaded_file_deleted,
									Toast.LENGTH_LONG).show();
						}
					}
				}

			} else if ("com.mivorio.dev128364.app130670.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent
						.getStringExtra("com.mivorio.dev128364.app130670.extra.FILENAME");
				// A load of either of this activity's cache files triggers reconciliation and a
				// redraw.
				if (filename != null && (filename.equals(AUDIO_CACHE_FILE)
						|| filename.equals("Podcast38844_cache.dat"))) {
					startCacheSync();
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.mivorio.dev128364.app130670.AudioCache.broadcast.CANCELLED".equals(action)) {

			} else if ("com.mivorio.dev128364.app130670.AudioCache.broadcast.ERROR".equals(action)) {
				String msg = intent
						.getStringExtra("com.mivorio.dev128364.app130670.extra.ERROR_MESSAGE");
				// Cache errors are shown as toasts when the message is non-empty.
				if (msg != null && msg.length() > 0) {
					Toast.makeText(Podcast38844.this, msg, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Receiver for playlist manager events
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// Computed before the playlist field is replaced: true when the service has no
			// playlist or holds the same one, so the new list is pushed to it below.
			boolean playlistIsPlaying = audioService != null
					&& (audioService.getPlaylist() == null || audioService
							.getPlaylist().isSamePlaylist(playlist));
			if ("com.mivorio.dev128364.app130670.Podcast38844.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode order = getPlaybackOrder();
				// Adopts the manager's loaded list with repeat off, syncs it to the service,
				// redraws, and writes it back to the file.
				Playlist list = Podcast38844_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					playlist = list;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = order;
					syncPlaylist(playlist);
					refreshList();
					savePlaylist();
					if (playlistIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}

			} else if ("com.mivorio.dev128364.app130670.Podcast38844.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing was loaded, so the list is expanded from resources.
				expandPlaylist();

			} else if ("com.mivorio.dev128364.app130670.Podcast38844.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode order = getPlaybackOrder();
				Playlist list = Podcast38844_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					// Same steps as for a load, but not saved again; expand requests from this
					// activity set SAVE_AFTER_EXPANDING. The spinner is collapsed afterwards.
					playlist = list;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = order;
					syncPlaylist(playlist);
					refreshList();
					if (playlistIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopProgress();

			} else if ("com.mivorio.dev128364.app130670.Podcast38844.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.mivorio.dev128364.app130670.Podcast38844.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent
						.getStringExtra("com.mivorio.dev128364.app130670.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// PlaylistStatus.valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
					case ERROR_EXPANDING:
						// Only an expand error collapses the spinner; other statuses are ignored.
						stopProgress();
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
			boolean success = false;
			if ("com.mivorio.dev128364.app130670.SetRingtoneService.RINGTONE_SET".equals(action)) {
				success = true;
			} else if ("com.mivorio.dev128364.app130670.SetRingtoneService.ERROR"
					.equals(action)) {
				success = false;
			}
		}
	}

	/**
	 * Runs off the main thread and returns a Boolean telling onPostExecute whether any cache
	 * record changed.
	 */
	final class CacheSyncTask extends AsyncTask {

		public CacheSyncTask() {
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			// Brings the cache records of the playlist's items in line with
			// the cached files and the player state.
			boolean dirty = false;
			AudioCacheService audioCacheService = Podcast38844.this.audioCacheService;
			if (playlist != null && audioCacheService != null) {
				// With storage unavailable, every cached file counts as missing.
				boolean cacheAvailable = NetworkPolicy.isStorageAvailable();
				boolean resumeQueued = NetworkPolicy.isDownloadAllowed();

				if (audioService != null) {
					boolean playlistIsPlaying = playlist
							.isSamePlaylist(audioService.getPlaylist());
					AudioItem lastStreamItem;
					// When the service plays another playlist, the empty item takes the current
					// item's place, and no row's item matches it.
					if (playlistIsPlaying) {
						lastStreamItem = audioService.getCurrentItem();
					} else {
						lastStreamItem = AudioItem.empty();
					}
					int listCount = playlist.size();
					for (int i = 0; i < listCount; i++) {
						// Stop processing when cancelled
						if (isCancelled()) {
							break;
						}

						AudioItem item = playlist.get(i);
						if (item != null) {
							String url = item.uri;
							boolean isLastStreamItem = item.isSameAs(lastStreamItem);
							if (audioCacheService.isCached(url)) {
								CacheItem cacheItem = audioCacheService
										.getCacheItem(url);
								// If the downloaded flag is set but the file is gone, the record
								// is marked not offline. If the state is DOWNLOADED without the
								// flag, the record is marked offline when the file exists and
								// reset to NONE otherwise.
								if (cacheItem.downloaded) {
									boolean exists = cacheAvailable
											&& cacheFileExists(cacheItem.fileName);
									if (!exists) {
										audioCacheService.setOffline(url, false);
										dirty = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = cacheAvailable
											&& cacheFileExists(cacheItem.fileName);
									if (exists) {
										audioCacheService.setOffline(url, true);
									} else {
										// File is gone
										audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									dirty = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued downloads restart when the policy allows downloads.
								// PLAYING or STREAMING rows that aren't the service's current item
								// are set to STOPPED.
								if (resumeQueued
										&& cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()
											&& !item.type.isLiveStream()) {
										audioCacheService.download(item.uri, false);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
										&& (!playlistIsPlaying || !isLastStreamItem)) {
									audioCacheService.setStatus(url,
											CacheItem.CacheState.STOPPED);
									dirty = true;
								}
							}
							// The service's current item takes its live state: STREAMING or
							// PLAYING while playing, PAUSED while paused. In any other state the
							// record is left as it is.
							if (playlistIsPlaying && isLastStreamItem) {
								CacheItem.CacheState state;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									} else {
										state = CacheItem.CacheState.PLAYING;
									}
								} else if (audioService.isPaused()) {
									state = CacheItem.CacheState.PAUSED;
								} else {
									continue;
								}
								audioCacheService.setStatus(url, state);
								dirty = true;
							}
						}
					}
				} else {
					// Without the audio service, only the file checks run.
					int listCount = playlist.size();
					for (int i = 0; i < listCount; i++) {
						// Stop processing when cancelled
						if (isCancelled()) {
							break;
						}

						AudioItem item = playlist.get(i);
						if (item != null) {
							String url = item.uri;
							if (audioCacheService.isCached(url)) {
								CacheItem cacheItem = audioCacheService
										.getCacheItem(url);
								if (cacheItem.downloaded) {
									boolean exists = cacheAvailable
											&& cacheFileExists(cacheItem.fileName);
									if (!exists) {
										audioCacheService.setOffline(url, false);
										dirty = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = cacheAvailable
											&& cacheFileExists(cacheItem.fileName);
									if (exists) {
										audioCacheService.setOffline(url, true);
									} else {
										// File is gone
										audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									dirty = true;
								}
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = audioCacheService;
			}
			return dirty;
		}

		@Override
		protected final void onPostExecute(Object data) {
			Boolean dirty = (Boolean) data;
			// The rows are redrawn only if a record changed and the task wasn't cancelled.
			if (!isCancelled() && dirty && recycler != null) {
				RecyclerView.Adapter adapter =
						recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is a ServiceBinder that holds a reference to the service. The active
			// record file is set and the per-activity file is merged in on every connect.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			audioCacheBound = true;
			audioCacheService.setActiveFile(AUDIO_CACHE_FILE);
			audioCacheService.mergeFile("Podcast38844_cache.dat");

			// Caching is turned on in the audio service only when it plays this playlist.
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setCachingEnabled(true);
			}

			AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
			if (adapter != null) {
				adapter.setCacheProvider(audioCacheService);
			}

			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// The service reference is kept until onStop; only the bound flag and the adapter's
			// cache are cleared here.
			audioCacheBound = false;

			cacheSource = null;

			AudioListAdapter adapter = (AudioListAdapter) recycler
					.getAdapter();
			if (adapter != null) {
				adapter.setCacheProvider(null);
			}
		}
	};

	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Same binder type as the cache connection.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				// A service with no tracks takes this playlist, and a service already on the same
				// list makes this activity share its instance. A service on another list is left
				// alone.
				if (p == null || p.size() == 0) {
					// Nothing is playing. Give the service our playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setCachingEnabled(true);
				} else if (playlist.isSamePlaylist(p)) {
					// Use the playlist the service is playing
					playlist = p;
					audioService.playerType = 2;
					audioService.setCachingEnabled(true);

					// Let the recycler know about the new playlist
					AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(p);
					}
				}

				startCacheSync();

				// If caller wants to start playing at load time, start playing
				if (autoPlayTrack >= 0) {
					// Starts the requested track now that playback can be driven; refreshList does
					// the same when the playlist arrives after the service.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startAtFirstTrack = false;
				} else if (startAtFirstTrack) {
					playTrack(0);
					startAtFirstTrack = false;
				}
			}

			// Rebuilds the menu so the go-to-current item follows the service's playlist.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// audioService keeps its old reference after a disconnect.
			serviceBound = false;
		}
	};

	private void restoreListPosition() {
		// Reads from this activity's own preferences file; a missing value gives row 0.
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int firstVisible = 0;
			firstVisible = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisible);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// The first fully visible row, or 0 when there is none; restoreListPosition scrolls
			// back to this row.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				// Nothing on screen. Use first item.
				firstVisible = 0;
			}

			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						// Also records the playback state name and the current index, which may be
						// -1.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
}
