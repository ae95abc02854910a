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

/**
 * An {@link IntentService} subclass for handling playlist loading, expansion and saving requests on a separate
 * handler thread.
 * 
 * The status of the current operation is persisted in {@link #SHARED_PREFERENCES} so that it may be checked with
 * {@link #isLoading(ContextWrapper)}, {@link #isSaving(ContextWrapper)} and {@link #isExpanding(ContextWrapper)}.
 * 
 * Local broadcasts indicate whether loading, expanding or saving was successful, or whether an error has occurred or
 * the operation was cancelled.
 */
public class Podcast38663_PlaylistManager extends IntentService {

	private LocalBroadcastManager broadcastManager;

	private static Playlist sCurrentPlaylist;

	private static final String PACKAGE_PREFIX = "com.mivorio.dev128364.app130670.Podcast38663.PlaylistManager.";

	/**
	 * Prefix of the intent extra keys.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev128364.app130670.PlaylistManager.";

	/**
	 * Prefix shared by the action and broadcast strings; EXTRA_PREFIX differs, so senders must use
	 * the EXTRA_ constants rather than building keys from this prefix.
	 */
	public static String getPackagePrefix() {
		return PACKAGE_PREFIX;
	}

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	/**
	 * Preference file for persisting status of operations (between executions of the app and to notify the UI
	 * asynchronously).
	 */
	public static final String SHARED_PREFERENCES = "com.mivorio.dev128364.app130670.Podcast38663.PlaylistManager";

	/**
	 * Constants for intent attributes.
	 */
	static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

	/**
	 * Action string for successful load attempt
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";

	/**
	 * Action string for unsuccessful load attempt
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Action string for successful expansion attempt
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Action string for successful save attempt
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set on the main thread by a cancel request and read by the worker thread between steps.
	 */
	private volatile boolean cancelled;

	public Podcast38663_PlaylistManager() {
		super("Podcast38663_PlaylistManager");
	}

	/**
	 * Creates an intent for this service that loads the playlist from the given file, regardless of its age.
	 * 
	 * @param context
	 * @param filename
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast38663_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 disables the staleness check, so the file is read whatever its
		// timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads a playlist from the given file unless it is older than the given maximum age.
	 * 
	 * @param filename
	 * @param maxAge maximum age in milliseconds, or 0 for any age
	 * @return the loaded playlist, or null
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {

		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader == null)
			return playlist;

		try {
			// Taken before open(), so the age is measured from when loading started.
			long now = System.currentTimeMillis();

			loader.load(this, filename);

			if (!(loader.isCancelled() || loader.hasFailed())) {
				
				// For example, a 25 hour old file gives an age of 90,000,000 ms, which is over the
				// 86,400,000 ms default, so it counts as STALE.
				long ageOfPlaylist = now
						- loader.timestamp;
				
				// A negative age (timestamp in the future) also counts as stale. Neither case is
				// checked when maxAge is 0. A stale file is never read, and null is returned.
				if (maxAge > 0 && (ageOfPlaylist < 0 || ageOfPlaylist > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				} else {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					// notify audioservice that there is a playlist available
					AudioService.onPlaylistLoaded(playlist);
				}
			} else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			// This catch must come before IOException, because FileNotFoundException is a subclass
			// and would otherwise be reported as ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// name.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		sCurrentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist != null && filename != null && !"".equals(filename)) {

			// Setting SAVING early makes isSaving() true and stops onDestroy() from cancelling the
			// loader mid-write.
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist); // A PlaylistLoader does the writing to file as well as parsing.
			if (loader == null)
				return;

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Reached on null or empty input and on any IOException, so each failure path ends with
		// both the status and an error broadcast.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The field and the preference are kept in step: broadcasts read the field, while
		// isLoading() and the other checks read the preference.
		writeStatus("STATUS", status);
	}

	/**
	 * Broadcasts success and file name in intent so that recipient can read playlist from file.
	 * 
	 * @param filename
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void writeStatus(String key, PlaylistStatus status) {

		SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs == null)
			return;

		SharedPreferences.Editor prefsEditor = prefs.edit();
		if (prefsEditor == null)
			return;

		prefsEditor.putString(key, status.name());
		// commit() writes synchronously, so the status is stored before any broadcast that follows
		// it.
		prefsEditor.commit();
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Carries the current status, so callers must call setStatus() before broadcastError().
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);

		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return sCurrentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		// Report loading also while expansion in progress.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		// Report saving also while expansion in progress.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
    public void onCreate() {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// A save in progress is left to finish. Only loads that are running or pending are marked
    	// cancelled.
    	if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
    	
    	if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
    	
    	super.onDestroy();
    }

	/**
	 * Handles the load, expand and save actions. If an operation has been cancelled, success is not broadcast (even if
	 * the operation did finish) and an error is broadcast instead.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before the filename check so that the status moves from LOADING to a final
				// value even for bad input.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default, 86,400,000 ms, is 24 hours. createLoadIntent always passes 0
				// instead.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAge);

				// Cancellation wins over the result: even a playlist that was read is not
				// broadcast as loaded.
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// STALE, NOT_FOUND or ERROR_LOADING reaches receivers through EXTRA_STATUS.
				if (playlist == null) {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);

					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(i);
					return;
				}

				broadcastPlaylistLoaded(filename, playlist);
				
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// The source is kept so AudioService is told about the playlist that was current
				// before expansion.
				Playlist source = sCurrentPlaylist;
				Playlist playlist = source;

				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// The id is captured before playlist may be replaced or set to null, so error
				// broadcasts still name the original playlist.
				String id = playlist.id;

				// A missing extra gives id 0, which getStringArray rejects with
				// Resources.NotFoundException.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean save = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);

				String[] files = null;
				String[] titles = null;
				String[] descriptions = null;
				String[] trackTypes = null;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					playlist = null;
					return;
				} else {

					Resources resources = getResources();
					if (resources == null) {
						playlist = null;
					}

					else {

						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {

							files = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources
									.getStringArray(descriptionsResId);
							trackTypes = resources.getStringArray(trackTypesResId);

							// Metadata is copied from the source, so the expanded playlist keeps
							// it.
							expander.info = playlist.info;
							expander.creator = playlist.creator;
							expander.image = playlist.image;
							expander.location = playlist.location;

							playlist = expander.expand(files, titles,
									descriptions, trackTypes).build();
						}
						else {
							playlist = null;
						}
					}
				}

				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(source);
					if (playlist != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);

						// The current playlist is replaced only after a successful, uncancelled
						// expansion.
						sCurrentPlaylist = playlist;

						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcastManager.sendBroadcast(i);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
					return;
				}

				if (save) {
					// The expanded playlist is saved, not the source.
					savePlaylist(playlist, filename);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(sCurrentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued. A cancel therefore
		// takes effect while an earlier intent is still being handled.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
		        stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Stored before the broadcast so receivers calling getCurrentPlaylist() get the new
		// playlist. The playlist must not be null.
		sCurrentPlaylist = playlist;
		
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

		broadcastManager.sendBroadcast(intent);
	}
}
