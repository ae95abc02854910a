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
 * IntentService runs each queued intent one at a time on one worker thread, so a cancel is acted
 * on in onStartCommand rather than waiting behind the running work.
 */
public class Radio262661_PlaylistManager extends IntentService {

	private static final String TAG = "Radio262661_PlaylistManager";
	
	// actions this services handles
	private static final String ACTION_LOAD = "com.mivorio.dev128364.app130670.Radio262661.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev128364.app130670.Radio262661.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev128364.app130670.Radio262661.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev128364.app130670.Radio262661.PlaylistManager.action.CANCEL";
	
	// extras for the ACTION_[LOAD | EXPAND | SAVE] intents 
	private static final String EXTRA_FILENAME = "com.mivorio.dev128364.app130670.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev128364.app130670.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev128364.app130670.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev128364.app130670.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev128364.app130670.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev128364.app130670.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev128364.app130670.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which still fits in int arithmetic before widening to
	 * long.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = (24 * 60 * 60 * 1000); // 1 day

	// set when a cancel request has been received
	private volatile boolean cancelled;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// broadcasts sent by this service
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev128364.app130670.Radio262661.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev128364.app130670.Radio262661.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev128364.app130670.Radio262661.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev128364.app130670.Radio262661.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev128364.app130670.Radio262661.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_STATUS = "com.mivorio.dev128364.app130670.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev128364.app130670.PlaylistManager.extra.PLAYLIST_ID";
	
	// shared preferences used by this service
	private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev128364.app130670.Radio262661.PlaylistManager";
	
	// keys for data stored in shared preferences
	private static final String STATUS = "STATUS"; 

	/**
	 * Creates an IntentService with the given name. 
	 *
	 */
	public Radio262661_PlaylistManager() {
		// The name passed to IntentService is used to name its worker thread.
		super(TAG);
	}

	
	@Override 
	public void onCreate() {
		super.onCreate();
		// Created here so it exists before any intent reaches onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	
	/**
	 * Creates the intent 
	 * 
	 * @param ctxt application context 
	 * @param filename file that the playlist should be loaded from
	 * @return intent that loads the playlist from the file
	 */
	static Intent createLoadIntent(Context ctxt, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, ctxt, Radio262661_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);

		// a max age of 0 accepts a stored playlist of any age
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	
	/**
	 * Loads a playlist from the file
	 * 
	 * @param filename file that we want to load the playlist from 
	 * @param maxAgeMillisecs maximum age (in milliseconds) of the playlist. if the playlist
	 * 			stored in the file is older than this value, null is returned 
	 * @return loaded playlist
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {
			return playlist; 
		}
		
		try {
			// Taken before the read so the time spent reading is not added to the playlist's age.
			long now = System.currentTimeMillis();

			playlistLoader.load(this, filename);
			
			// On a cancelled read the status is left as it was (LOADING when called from
			// onHandleIntent). A failed read sets ERROR_LOADING.
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
				if (!playlistLoader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			
			// A save time in the future gives a negative age, which counts as too old unless the
			// max age is 0 or less. Example: max 86,400,000 and saved two hours ago gives age
			// 7,200,000, so the playlist is fresh.
			long playlistAge = now - playlistLoader.timestamp;
			if (maxAgeMillisecs <= 0 || 
				(playlistAge >= 0 && playlistAge <= maxAgeMillisecs)) {
				
				// maxAgeMillisecs <= 0: caller does not care about the max age
				// playlistAge between 0 and maxAge: the stored playlist is recent enough
				playlist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			}

			// the stored playlist is too old 
			setStatus(PlaylistStatus.STALE);
			
		} catch (FileNotFoundException e) {
			// the playlist hasn't been saved yet
			setStatus(PlaylistStatus.NOT_FOUND);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}


	/**
	 * 
	 * @param ctxt context used to open the shared prefs
	 * @return the stored status of the playlist manager service, or UNKNOWN if none is stored
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxt) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = ctxt.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs == null) {
			return status;
		}
		
		// if no status has been stored, keep UNKNOWN
		if (prefs.contains(STATUS)) {
			// valueOf throws IllegalArgumentException if the stored text is not an enum constant
			// name, so renaming a PlaylistStatus constant affects statuses already stored.
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		} 
		
		return status;
	}
	
	
	public static String getPreferencesPrefix() {
		// Keys in this preferences file start with this prefix, for example
		// "com.mivorio.dev128364.app130670.Radio262661.PlaylistManager.".
		return PLAYLIST_MANAGER_PREFS + ".";
	} 
	
	
	private static Playlist currentPlaylist;
	// playlist that was most recently loaded or expanded
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;		
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		
		// A null or empty filename, or no current playlist, fails without touching the file.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

	}

	
	/**
	 * The field is what broadcastError and the not-loaded broadcast report. The preference is what
	 * the static isXxx checks read from other components. Both must be set before any broadcast.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(STATUS, newStatus);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);		
	}
	

	private void saveStatus(String strKey, PlaylistStatus statusValue) {
		
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) {
			return;
		}

		editor.putString(strKey, statusValue.name());
		// commit writes synchronously, so the status is stored before the next step on this worker
		// thread.
		editor.commit();
	}
	
	
	private void broadcastError(String fileName, String playlistId) {
		
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status field, so callers must call setStatus before broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());

		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
	

	/**
	 * Static, so it is shared by every instance and thread in the process. It is only replaced
	 * after a successful load or expand.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper ctxt) {
		PlaylistStatus status = readStatus(ctxt); 
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * These read the stored status rather than the field, so they report the last status written,
	 * and it persists after the service or process ends.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctxt) {
		PlaylistStatus status = readStatus(ctxt);
		boolean val = (status == PlaylistStatus.LOADING) || 
			   		  (status == PlaylistStatus.EXPANDING);
		return val;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctxt) {
		PlaylistStatus status = readStatus(ctxt);
		boolean val = (status == PlaylistStatus.SAVING) ||
			       	  (status == PlaylistStatus.EXPANDING);
		return val;
	}


	@Override
	public void onDestroy() {

		// if in the middle of loading or expanding the playlist,
		//   stop if we are being shut down
		// if saving, let the save go on
		if (status != PlaylistStatus.SAVING) { 
			 if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				 playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
			 }
		 }
			 
		// The expander is cancelled even during a save, because after ACTION_EXPAND the save runs
		// only once expansion has finished.
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService can deliver null when the service is restarted after its process has gone
		// away. Such an intent is ignored.
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Falls back to one day when the extra is absent. createLoadIntent always sets 0,
			// which accepts any age.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// The cancel check comes after the load, so a cancel wins even when the playlist was
			// read successfully.
			Playlist p = loadPlaylist(filename, maxAgeMillisecs);
			// cancelled - give preference to a request to cancel
			if (cancelled || 
				(playlistLoader != null && playlistLoader.isCancelled()) ||
				(playlistExpander != null && playlistExpander.isCancelled())
		    ) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// playlist not read from file
			if (p == null) {
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here tells receivers why the load failed: NOT_FOUND, STALE or
				// ERROR_LOADING.
				i.putExtra(EXTRA_STATUS, status.name());
				i.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(i);
				return;
			} 
			
			// the playlist has been loaded
			if (p != null) {
				
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);

				// Set before broadcasting, so receivers that call getCurrentPlaylist see the new
				// playlist.
				currentPlaylist = p;
				i.putExtra(EXTRA_FILENAME, filename);
				i.putExtra(EXTRA_PLAYLIST_ID, p.id);

				broadcastManager.sendBroadcast(i);
			}

			return;
		}
		
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Read once into a local, so a later change to the static field does not affect this
			// expansion.
			Playlist source = currentPlaylist;
			
			if (source == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			final String playlistId = source.id;
			
			// The default of 0 is passed straight to getStringArray, which throws
			// Resources.NotFoundException for an id it cannot find. Callers must supply all four
			// ids.
			final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); 
			final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			// save the playlist into a file after expanding, if true
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off. A null filename leaves the flag as given, and
			// savePlaylist then reports ERROR_SAVING.
			boolean bSave = ("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist expandedPlaylist = null;
			// Handles a cancel that arrived before expansion started.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, source.id);
				return;

			} else if (source != null) {
				Resources resources = getResources();
				if (resources != null) {
					playlistExpander = new Playlist.PlaylistExpander(source.id, source.title);
					if (playlistExpander != null) {
						String[] files = resources.getStringArray(filesId);
						String[] titles = resources.getStringArray(titlesId);
						String[] descriptions = resources.getStringArray(descriptionsId);
						String[] trackTypes = resources.getStringArray(trackTypesId);
						
						// copy data from the previously saved playlist to one that 
						// is under construction 
						playlistExpander.creator = source.creator;
						playlistExpander.info = source.info;
						playlistExpander.annotation = source.annotation;
						playlistExpander.image = source.image;
						
						expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Checked before the result, so a cancelled expansion is never published even if build
			// returned a playlist.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(source);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if (expandedPlaylist != null) {
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_EXPANDED);
				i.addCategory(Intent.CATEGORY_DEFAULT);

				// Replaced before the broadcast so receivers see the expanded playlist.
				currentPlaylist = expandedPlaylist;
				i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

				broadcastManager.sendBroadcast(i);
			}

			// The save runs after the expanded broadcast. The status moves from EXPANDED to
			// SAVING, then to SAVED or ERROR_SAVING.
			if (bSave) {
				savePlaylist(expandedPlaylist, filename);
			}
			
			return;
		}
	
		if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
			return;
		}
	
		// All cancel work is done in onStartCommand. The queued cancel intent itself does nothing
		// here.
		if (ACTION_CANCEL.equals(action)) {
			return;
		}
	}
	

	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		 // signal cancellation to loading or expanding threads on 
		 // receiving request to cancel/stop
		 if (intent != null) {
				 final String action = intent.getAction();

			 if (ACTION_CANCEL.equals(action)) {
				 
				 // Nothing shown clears this flag, so later loads and expands on this instance
				 // report as cancelled.
				 cancelled = true;
				 
				 // request to cancel loading if in progress
				 if (playlistLoader != null) {
					 playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
				 }
				 // request to cancel expanding if in progress
				 if (playlistExpander != null) {
					 playlistExpander.cancel();
				 }
				 
				 // Stopping the service leads to onDestroy, which cancels the loader and expander
				 // again if they are still running.
				 stopSelf();
			 } 
		 }
		 
		 // The superclass call queues the intent for onHandleIntent. Cancel intents are queued
		 // too, after the flag is set.
		 return super.onStartCommand(intent, flags, startId);
	}
 
}
