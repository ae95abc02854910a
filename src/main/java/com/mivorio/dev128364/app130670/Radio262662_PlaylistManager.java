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

// Keep track of the playlist in a service that isn't necessarily tied
// to any specific activity
public class Radio262662_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes this on the worker thread. setStatus also persists it so readStatus callers see it
	 * without binding.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent on the main thread and read between steps on the worker thread.
	 */
	private volatile boolean cancelled;

	// TODO - temporary single playlist storage for the whole app.
	// TODO - in future we should be able to support multiple playlists
	private static Playlist currentPlaylist;

	/**
	 * Action and broadcast names carry "Radio262662." but extra names in EXTRA_PREFIX do not, so
	 * receivers must use these constants rather than rebuild the strings.
	 */
	private static final String PREFIX = "com.mivorio.dev128364.app130670.Radio262662.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev128364.app130670.PlaylistManager.";

	// shared preferences file and key holding the status
	private static final String PREFERENCES_NAME = "com.mivorio.dev128364.app130670.Radio262662.PlaylistManager";
	private static final String STATUS = "STATUS";

	// actions
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	// broadcast intents
	public static final String PLAYLIST_LOADED_BROADCAST_ACTION = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_SAVED_BROADCAST_ACTION = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ERROR_BROADCAST_ACTION = PREFIX + "broadcast.ERROR";

	// intent extras
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	// information parameters
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";


	public Radio262662_PlaylistManager() {
		// name the service for debugging purposes
		super("Radio262662_PlaylistManager");
	}

	/*
	 * Creates an intent that loads the playlist from the given file without
	 * checking its age. Subscribe to broadcasts to find out how this completes.
	 * @param context used to address the service
	 * @param filename name of the file to load from
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null,
				context, Radio262662_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 switches off the staleness check in loadPlaylist, because that check
		// requires maxAgeMillisecs > 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. In the last
	 * two cases status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;

		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null) {
			try {
				long timeNowMillisecs = System.currentTimeMillis();

				// load the playlist from the file
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// A negative age, with creation time later than now, counts as stale too.
					// Example: max 86,400,000 and created 25 hours ago gives 90,000,000 > max, so
					// STALE.
					long generatedAgeMillisecs = timeNowMillisecs - playlistLoader.timestamp;
					// Is playlist up to date?
					if (maxAgeMillisecs > 0 && (generatedAgeMillisecs < 0 || generatedAgeMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before broadcastLoaded stores the playlist in
						// currentPlaylist.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loadedPlaylist;
	}

	/**
	 * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
	 * stored text is no longer a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus loadedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(STATUS)) {
				// note first arg of value of name is just a default
				// if key not found
				loadedStatus = PlaylistStatus.valueOf(
						sharedPreferences.getString(STATUS,
								PlaylistStatus.UNKNOWN.name()));
			}
		}
		return loadedStatus;
	}

	public static String getPrefix() { return PREFIX; }

	/**
	 * Single static slot for the whole process; load and expand also replace it from the worker
	 * thread.
	 */
	static void setPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/*
	 * Returns the current playlist of the app.
	 */
	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus s = readStatus(contextWrapper);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus s = readStatus(contextWrapper);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	// TODO - shut down threads more carefully
	@Override
	public void onDestroy() {
		// Don't interrupt a playlist save, only a load or an expand
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		// The expander is cancelled whatever the status, unlike the loader above.
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Every transition does a synchronous preferences write on the calling thread.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(STATUS, newStatus);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/*
	 * Handles the load, expand and save actions.
	 * Failures result in an ERROR_BROADCAST_ACTION.
	 * @param intent
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the IntentService worker thread, one queued intent at a time.
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default (86,400,000 ms) applies only when the extra is absent;
				// createLoadIntent always puts 0.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Cancellation is checked even after a successful load, so a cancelled load is
					// never stored or broadcast as loaded. An expander left from an earlier expand
					// also counts.
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// Check again if we got cancelled while we were working
					if (cancelled ||
							(playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						broadcastLoaded(loadedPlaylist, filename);
					} else {
						Intent errorIntent = new Intent();
						errorIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// TODO - get more specific error status
						errorIntent.putExtra(EXTRA_STATUS, status.name());
						errorIntent.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(errorIntent);
					}
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String expectedId = null;
				// If there is no current playlist, we can't expand it
				Playlist currentPlaylist = getPlaylist();
				if (currentPlaylist != null) {
					// Captured first so every error broadcast below names the playlist being
					// expanded.
					expectedId = currentPlaylist.id;

					// All four ids must be supplied: 0 is no resource, and getStringArray then
					// throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Do we want to save as we create the new playlist?
					boolean saveAfterExpanding = "".equals(filename)?false:
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expandedPlaylist = null;
					if (cancelled) {
						// Don't expand if cancelled while starting up
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					} else if (currentPlaylist != null) {
						// Get a reference to a Resources object that has functions
						// to access application resources such as strings
						Resources resources = getResources();
						if (resources != null) {
							// Build the expanded playlist from the current one
							// with data for the new entries in it included
							String currentPlaylistId = currentPlaylist.id;
							String currentPlaylistIconSource = currentPlaylist.image;
							// The expander starts with only the id and icon; the other fields are
							// copied below.
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylistId, currentPlaylistIconSource);
							if (playlistExpander != null) {
								// Copy contents of playlist to the child expander object
								final String[] filenames = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.title = currentPlaylist.title;
								playlistExpander.creator = currentPlaylist.creator;
								playlistExpander.info = currentPlaylist.info;
								playlistExpander.image = currentPlaylist.image;

								// futureWork - chunk this up so that we can check whether we
								// have been interrupted at intervals
								expandedPlaylist = playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// We may have been interrupted while still expanding
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported when cancelled while starting up
					} else if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expectedId);
					} else if (expandedPlaylist != null) {
						// successfully built expandedPlaylist
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(currentPlaylist);
						broadcastExpanded(expandedPlaylist);

						// Are we to save the playlist to a local file at this stage?
						if (saveAfterExpanding) {
							// Saving runs in the same intent, so status moves EXPANDED, then
							// SAVING, then SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expectedId);
					}
				} else {
					// currentPlaylist is null
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, expectedId);
				}
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static slot holds; null gives ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if(ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	private void broadcastLoaded(Playlist loadedPlaylist, String filename) {
		if (loadedPlaylist != null) {
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// store the new playlist in the manager cache
			currentPlaylist = loadedPlaylist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastExpanded(Playlist expandedPlaylist) {
		if (expandedPlaylist != null) {
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// store the new playlist in the manager cache
			currentPlaylist = expandedPlaylist;
			intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			broadcastManager.sendBroadcast(intent);
		}	
	}

	/**
	 * The status name is always sent; filename and id only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ERROR_BROADCAST_ACTION);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// TODO - get more specific status
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(errorIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here on the main thread so a cancel takes effect while the worker is busy. The
		// intent is still queued and does nothing in onHandleIntent, and stopSelf drops any
		// intents still pending.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander != null) playlistExpander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Replaces playlistLoader so cancels target the save, though onDestroy leaves it alone while
	 * status is SAVING.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if (playlistToSave == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void saveStatus(String key, PlaylistStatus status) {
		// Save the values that change on a playlist but aren't held in the playlist itself
		SharedPreferences sharedPreferences = this.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			if (sharedPreferencesEditor != null) {
				sharedPreferencesEditor.putString(key, status.name());
				// commit writes synchronously; its success result is not checked.
				sharedPreferencesEditor.commit();
			}
		}
	}
}
