/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action in onHandleIntent. Each step records a PlaylistStatus both in
 * the status field and in shared preferences under "STATUS", so the static helpers such as
 * readStatus and isExpanding can poll progress from other components. Results go out as local
 * broadcasts (loaded, not loaded, expanded, saved or error) carrying the filename, playlist id or
 * status as extras. The current playlist lives in the static loadedPlaylist: a successful load or
 * expand replaces it, and expand and save read it, so they need an earlier load or a
 * setLoadedPlaylist call. Cancel requests are handled on the main thread in onStartCommand, which
 * flags cancelled and cancels the active loader or expander so that work already running on the
 * worker thread sees it.
 */
package com.mivorio.dev128364.app130670;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Radio993_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance; set by a successful load or expand and by
     * setLoadedPlaylist, and read as the source for expand and save.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while the worker
     * thread replaces it on each load or save.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by a cancel intent in onStartCommand; the load and expand handlers check it after
     * their blocking work.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
	/**
	 * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast read
	 * it for EXTRA_STATUS, so it must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Created in onCreate; every broadcast goes through it, so only receivers registered with
	 * LocalBroadcastManager in this process get them.
	 */
	private LocalBroadcastManager broadcastManager;

    /** @return the string that should be used as a prefix for intent extras, etc, based on
     * the app's package name. */
    public static String getPrefix() {
        // The trailing dot lets the action constants append to it; readStatus and saveStatus strip
        // the dot to get the preferences file name.
        return "com.mivorio.dev128364.app130670.Radio993.PlaylistManager.";
    }

	/**
	 * Actions are built from getPrefix, but the EXTRA_ keys are fixed literals without the
	 * "Radio993." segment, so receivers must use these constants instead of rebuilding the
	 * strings.
	 */
	public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	public static final String EXTRA_FILENAME = "com.mivorio.dev128364.app130670.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev128364.app130670.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.mivorio.dev128364.app130670.PlaylistManager.extra.STATUS";
    public static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev128364.app130670.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev128364.app130670.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev128364.app130670.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev128364.app130670.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev128364.app130670.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String ACTION_PLAYLIST_LOADED =
            getPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_SAVED =
            getPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_EXPANDED =
            getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev128364.app130670.PlaylistManager.extra.PLAYLIST_ID";
	public static final String ACTION_ERROR = getPrefix() + "broadcast.ERROR";

    /**
     * Creates an intent that asks this service to load the given playlist file,
     * regardless of its age.
     *
     * @see IntentService
     */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio993_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero turns the age check in loadPlaylist off, because only maxAgeMillis > 0 can mark a
		// file stale; if the extra were missing, onHandleIntent would default to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/** Don't call this from the UI thread! */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		// This local shadows the static field; onHandleIntent stores the result into the static
		// one only after its cancel check.
		Playlist loadedPlaylist = null;

        if (loader != null) {
			try {
				// Taken before the load, so the age is measured from when loading started.
				final long nowMillis = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load sets CANCELLED_LOADING or ERROR_LOADING and returns null.
				if (loader.isCancelled()||loader.hasFailed()) {
					// nothing was loaded
					setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				} else {
					// Example: with maxAgeMillis at one day (86,400,000) and a timestamp
					// 90,000,000 ms before now, age exceeds the limit and the file is STALE; a
					// timestamp in the future gives a negative age and is also STALE.
					final long ageMillis = nowMillis - loader.timestamp;

					if ((maxAgeMillis > 0L) && ((ageMillis < 0L) || (ageMillis > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
                        // AudioService is told about the playlist only on the FRESH path, before
                        // onHandleIntent checks for a cancel.
                        loadedPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Reads the persisted status so any component can poll without a service instance; gives
	 * UNKNOWN if nothing was written, and Enum.valueOf throws IllegalArgumentException if the
	 * stored text matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
		return status;
	}

    /**
     * Lets other code install the playlist that ACTION_EXPAND expands and ACTION_SAVE writes.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

	/**
	 * A null playlist or a null or empty filename reports ERROR_SAVING without touching storage;
	 * otherwise it writes through a loader wrapping the playlist and broadcasts either the saved
	 * or the error result.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            savePlaylistError(filename);
        } else {
            setStatus(PlaylistStatus.SAVING); // we need this here in case the user presses one of the
                // other playlist management functions like expanding while saving the playlist
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    savePlaylistError(filename);
                }
            }
        }
	}

	/**
	 * Updates memory and preferences together, so the instance readers and the static readStatus
	 * agree.
	 */
	private void setStatus(PlaylistStatus status) {	
		this.status = status;
		saveStatus("STATUS", status);
	}

    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcast);
    }

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
                getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();

			if (prefsEditor!= null) {
				prefsEditor.putString(key, status.name());
				// commit() writes synchronously on the worker thread, so the new status is
				// persisted before the following broadcast goes out.
				prefsEditor.commit();
			}
		}
	}

	private void savePlaylistError(String filename) {
		setStatus(PlaylistStatus.ERROR_SAVING);

		// A save has no playlist id to report, so only the filename is sent.
		broadcastError(filename, null);
	}

	/**
	 * EXTRA_STATUS comes from the status field, so callers set the specific error status first;
	 * null filename or id extras are left out.
	 */
	private void broadcastError(String filename, String playlistID) {
		final Intent broadcast = new Intent();
		
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {			
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

	/**
	 * These static checks read the persisted status rather than the field, so they work from any
	 * context even when the service is not running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/*
	 * Get whether we are currently loading a playlist or expanding a playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/*
	 * Get whether we are currently saving a playlist or expanding a playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	public Radio993_PlaylistManager() {
		// The name given to super names the worker thread that runs onHandleIntent.
		super("Radio993_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must come before any request is handled, because every broadcast method uses
		// broadcastManager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish; only loading work is marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

		super.onDestroy();
	}

	/**
	 * Handles one queued request on the worker thread. Only one Intent is
	 * processed at a time.
	 *
	 * @param intent The value passed to {@link
	 *               android.content.Context#startService(android.content.Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				// Written before the filename check so isLoadingOrExpanding reports true for the
				// whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// A missing extra defaults to one day; createLoadIntent passes 0 to skip the age
				// check.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Checked after the blocking load because a cancel can arrive while it runs; a
					// cancel replaces whatever status loadPlaylist set and drops even a loaded
					// playlist.
					if (cancelled || (loader!=null && loader.isCancelled())||(expander!=null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcast = new Intent();

                            broadcast.setAction(ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced only by a successful, uncancelled
                            // load.
                            loadedPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
						// A null result without a cancel means stale, not found, or a load error.
						// EXTRA_STATUS tells receivers which one.
						final Intent broadcast = new Intent();
							
						broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist playlist;

                setStatus(PlaylistStatus.EXPANDING);
                // Taken once, so a setLoadedPlaylist call during the expansion cannot change the
                // source partway through.
                final Playlist sourcePlaylist = loadedPlaylist;
                if (sourcePlaylist != null) {
                    final String playlistID = sourcePlaylist.id;
                    // Each id defaults to 0, which is not a valid resource id, so getStringArray
                    // would throw Resources.NotFoundException; callers must supply all four.
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, and savePlaylist then reports ERROR_SAVING
                    // for it.
                    final boolean saveAfterExpanding = (!"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else {
                        final Resources resources = getResources();

                        if (resources == null) {
                            playlist = null;
                        } else {
                            // The new expander takes the source's id and title, and the next lines
                            // copy its other metadata so the expanded playlist keeps it.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);

                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResID);
                                final String[] titles = resources.getStringArray(titlesResID);
                                final String[] descriptions = resources.getStringArray(descriptionsResID);
                                final String[] trackTypes = resources.getStringArray(trackTypesResID);

                                expander.creator = sourcePlaylist.creator;
                                expander.info = sourcePlaylist.info;
                                expander.annotation = sourcePlaylist.annotation;
                                expander.image = sourcePlaylist.image;
                                // The four resource arrays go to expand in this order, and build
                                // yields the playlist that replaces loadedPlaylist below.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        }
                    }
                    // A cancel takes priority over any playlist the expansion produced.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the source playlist, while the expanded playlist
                        // becomes loadedPlaylist and is the one broadcast.
                        AudioService.onPlaylistExpanded(sourcePlaylist);
                        if (playlist != null) {
                            final Intent broadcast = new Intent();

                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving runs after the EXPANDED broadcast and overwrites the status with
                        // SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            this.savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    // With no loaded playlist there is no id to put in the error.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
			} else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING at once when the playlist or
                // filename is missing.
                setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Saves whatever loadedPlaylist holds; if nothing was loaded it is null and the
				// save reports ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
                // Has to be done in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so the cancel
        // reaches a load or expand already running on the worker thread; the intent still goes to
        // super and becomes a no-op in onHandleIntent.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }
            stopSelf(); // handled here so it takes effect before queued intents are processed
        }
		return super.onStartCommand(intent, flags, startId);
	}
}
