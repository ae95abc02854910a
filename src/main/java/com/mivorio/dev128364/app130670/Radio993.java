/*
 * Shows a list of radio tracks and controls their playback through a bound AudioService, keeping
 * the list, the play and pause buttons, the track title and the elapsed-time view in step with
 * that service. The playlist is either built directly from resource arrays in onCreate or loaded,
 * expanded and saved by Radio993_PlaylistManager, whose results come back as local broadcasts.
 * onStart binds the service and registers the broadcast receivers, and onStop undoes both, so all
 * service and receiver work happens between those calls. Long-pressing a row offers track info,
 * sharing and setting the track as a ringtone, notification or alarm sound. The ringtone choice is
 * held in pendingRingtoneType and pendingTrackIndex while the write-settings and storage
 * permission steps run.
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

/**
 * Listens for clicks on the playback controls, for row taps and row context menus from
 * AudioListAdapter, and for ad events from AdHost. Most state lives in fields shared between
 * lifecycle callbacks, the service connection and the broadcast receivers, and all of it is
 * expected to be used from the main thread.
 */
public class Radio993 extends MivorioActivity
	implements View.OnClickListener,
	AudioListAdapter.ItemClickListener,
	AudioListAdapter.ContextMenuListener,
	AdHost.AdLoadListener, AdHost.AdViewListener {
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it
	 * with the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Main list for track selections.
	 */
	protected RecyclerView recyclerView;

	/**
	 * Layout manager for the main list.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * Theme color.
	 */
	int activityIndex = -1;

	/**
	 * Receiver for audio-related local broadcasts.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Receiver for set-ringtone local broadcasts.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Receiver for playlist-related broadcasts.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Set in onCreate; onStart registers all three receivers on it and onStop unregisters them, so
	 * it must exist before onStart runs.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Task for performing cache synchronization.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * The view for the track-info dialog.
	 */
	private View trackInfoView;

	/**
	 * Scroll position for the track info dialog.
	 */
	int trackInfoScrollY;

	/**
	 * These strings fill the sections of track-info dialog 2. They are written by showTrackInfo or
	 * by the info callback, saved and restored across recreation, and read only by
	 * onPrepareDialog, where an empty or null value hides that section.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * The item whose info is being fetched. If it survives in saved state, onCreate treats a fetch
	 * as pending and loads the playlist with a zero max age.
	 */
	AudioItem trackInfoItem;

	/**
	 * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
	 * across recreation and compared with the no_track string by the state receivers.
	 */
	private String statusText;

	/**
	 * Task for getting track info.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * The uri whose live-stream status fetch last failed with code -3 or -1; isNewBadHtml returns
	 * false for it, so the same uri is not fetched again. Being volatile, a write from the
	 * download callback's thread is seen by later reads.
	 */
	volatile String lastBadHtml;

	/**
	 * Decides how the playlist is obtained. When true, the manager service loads, expands and
	 * saves it; when false, onCreate builds it straight from the resource arrays and nothing is
	 * saved in onStop.
	 */
	private boolean playlistExpandable;

	/**
	 * When true, track 0 is played once both the playlist and the service are ready; whichever of
	 * onServiceConnected or setupAdapter does this clears the flag.
	 */
	private boolean pendingAutoPlay;

	/**
	 * Set when the activity hands over a non-configuration instance during a configuration change,
	 * and cleared again in onPause.
	 */
	private boolean configChanging;

	/**
	 * refreshMenuItem is null until the options menu exists. showRefreshAction records
	 * progressPending when it cannot expand the item yet, and onCreateOptionsMenu replays it.
	 * refreshActionNeeded decides whether the refresh item is kept in the menu at all.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressPending;
	private boolean refreshActionNeeded;
	/**
	 * True if showing track info.
	 */
	boolean showingTrackInfo;

	/**
	 * The activity's own playlist. It can be replaced by the service's instance of the same list
	 * in onServiceConnected, or by the manager's result in the playlist broadcasts.
	 */
	private Playlist playlist;
	/**
	 * The ringtone type is 1, 2 or 3, matching the context-menu group ids, and it also serves as
	 * the permission request code; -1 in either field means no request is pending.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlaybackMode playbackMode = PlaybackMode.STREAM;
	/**
	 * Created once and reused, so a new message replaces the one on screen instead of queueing
	 * behind it.
	 */
	private Toast toast = null;
	/**
	 * Both colors keep these initial values until applyThemeColors runs. textColor keeps its
	 * initial value if the toolbar_theme attribute resolves to nothing and no swatch color
	 * arrives.
	 */
	private int textColor = -536870913;
	private int accentColor = -536870913;
	private int toolbarColor;
	/**
	 * These flags gate both which context-menu entries are added and whether a selected entry
	 * acts; the ringtone entry also needs a phone radio.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	private boolean blinkVisible = false;
	/**
	 * Created when the activity is constructed, so it posts to that thread's looper. Track-info
	 * dialog work is pushed through it so callbacks from background tasks touch dialogs there.
	 */
	private final Handler handler = new Handler();

	/**
	 * Recorded from the default display in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Taken from the launching intent's "AutoPlayTrack" extra. It is played once, by whichever of
	 * onServiceConnected or setupAdapter first has both the playlist and the service, and is then
	 * reset to -1.
	 */
	private int autoPlayTrack = -1;

	private AudioService audioService;
	/**
	 * serviceBinding is set as soon as bindService is called, and serviceBound once the connection
	 * arrives. onStart binds only when neither is set, and onStop unbinds when either is, so a
	 * bind in flight is still released.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Filled by cacheConnection once the cache service connects; every use checks it for null and
	 * falls back to starting AudioCacheService with an intent.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private CacheController cacheListener;

	/**
	 * The controls are looked up lazily. onStop drops progressBar and trackTitleView so that they
	 * are found again in the next visible session.
	 */
	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Once connected, this updates the controls and then reconciles playlists. If the service has
	 * none, it is given this activity's list. If it holds the same list, the activity adopts the
	 * service's instance so the current index and state match. A list owned by another activity is
	 * left alone. Pending auto-play runs last, so playTrack hands over the settled list.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder svc) {
			// The service runs in our own process, so the binder gives direct access to it.
			audioService = (AudioService) ((ServiceBinder) svc).serviceRef.get();
			serviceBound = true;
			updateNowPlayingUi();

			// A paused track from this list resumes the blinking time display that onStop's
			// teardown left off.
			if (audioService != null && isCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}

			if (playlist != null && audioService != null) {
				Playlist playlist = audioService.getPlaylist();

				// An empty or missing service playlist is simply replaced, with caching turned off
				// for this player type.
				if (playlist == null || playlist.size() == 0) {
					Radio993.this.audioService.setPlaylist(Radio993.this.playlist);
					Radio993.this.audioService.playerType = 3;
					Radio993.this.audioService.setCachingEnabled(false);
				} else if (Radio993.this.playlist.isSamePlaylist(playlist)) {
					// Takes the service's object rather than copying its fields, so later index
					// changes made by the service show up in this activity and in its adapter.
					Radio993.this.playlist = playlist;
					Radio993.this.audioService.playerType = 3;
					Radio993.this.audioService.setCachingEnabled(false);

					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playlist);
					}
				}

				// An explicit track from the intent wins over the generic auto-play, which always
				// starts at track 0; both flags are cleared so the play happens once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder svc) {
			// Once connected, the cache service is pointed at its record file and merges this
			// activity's list file into it.
			cacheService = (AudioCacheService) ((ServiceBinder) svc).serviceRef.get();
			cacheBound = true;

			cacheService.setActiveFile("audio_cache.dat"); // Record file.
			cacheService.mergeFile("Radio993_cache.dat"); // List file for this activity.
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// cacheListener is dropped with the connection.
			cacheListener = null;
		}
	};

	/**
	 * Each tick flips the elapsed-time view between visible and invisible. stopBlink forces it
	 * back to visible, so a stopped timer never leaves the time hidden.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Shows the service position and reschedules itself one second later only while the service is
	 * playing. The chain therefore ends by itself after a pause or stop, and a position of -1
	 * shows as 0:00. It posts on whichever view is available, the seek bar first.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (progressBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						progressBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					} else {
						progressBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTime(TimeFormat.format(position));
					} else {
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * The text is built as title, then artist, album and year in parentheses, then the URI for web
	 * items. For example, "Song" with artist "A" and year "1999" gives "Song (A, 1999)". A missing
	 * title falls back to the URI alone; if both are empty, an empty string is returned unformatted.
	 */
	private String buildNowPlayingText(final AudioItem audioItem) {
		String nowPlayingText = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				final String artist = audioItem.artist;
				final String album = audioItem.album;
				final String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				if (hasArtist || hasAlbum || hasYear) {
					// Worked examples: artist "A", album "B" and year "1999" give "Song (A, B,
					// 1999)". Album and year only give "Song (B, 1999)", and a year alone gives
					// "Song (1999)".
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}

				// Remote items also get a space and their uri appended, so a shared text carries
				// the stream's address.
				if (audioItem.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}

				nowPlayingText = title;
			} else {
				final String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					nowPlayingText = audioItem.uri;
				}
			}
		}

		// An empty result is returned as is, so share callers can substitute the activity title
		// instead of a bare "listening to" phrase.
		if (nowPlayingText.length() == 0) {
			return nowPlayingText;
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Records the request first, so that permission callbacks arriving later can find it. Without
	 * storage write permission, it either shows a rationale dialog before asking or asks at once.
	 * The request code is the ringtone type, which onRequestPermissionsResult maps back. With
	 * permission already granted, it maps type 1, 2 or 3 to the matching RingtoneManager type and
	 * clears the pending fields.
	 */
	private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Both dialog buttons share this listener, so the button id
								// decides between asking for permission and dropping the request.
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Reads the field rather than the parameter, because the
										// dialog answer comes later; the field still holds the
										// same type.
										ActivityCompat.requestPermissions(Radio993.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRingtoneType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRingtoneType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}
		} else {
			// A type other than 1, 2 or 3 sets nothing, but the pending fields are still cleared.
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
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the manager service to load the saved playlist JSON if it is younger than maxAge
	 * milliseconds. The outcome arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
	 * starts a full expansion.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev128364.app130670.Radio993.PlaylistManager.action.LOAD", null, this, Radio993_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev128364.app130670.PlaylistManager.extra.FILENAME", "Radio993_playlist.json");
		intent.putExtra("com.mivorio.dev128364.app130670.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Clears trackInfoTask and trackInfoItem at once, so saved state no longer records a fetch in
	 * progress. The dialog work is then posted to the handler. There the progress dialog 3 is
	 * removed, the info fields are filled and dialog 2 is shown; onPrepareDialog reads those
	 * fields.
	 */
	private void showTrackInfo(final AudioItem audioItem, final CacheMetadata metadata) {
		trackInfoTask = null;
		trackInfoItem = null;

		final Handler handler = this.handler;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String metadataInfo = "";
					// Metadata is compared by reference with CacheMetadata.empty(). When a song
					// title is present, the dialog title becomes the track title, a blank line and
					// the song title.
					if (metadata != null && metadata != CacheMetadata.empty()) {
						String separator = System.getProperty("line.separator");
						trackInfoTitle = metadata.getSongTitle().length() > 0 ? audioItem.title + separator + separator + metadata.getSongTitle() : audioItem.title;

						StringBuilder builder = new StringBuilder(metadataInfo);
						builder.append(getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
						builder.append(separator).append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
						builder.append(separator).append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
						builder.append(separator).append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
						builder.append(separator).append(getString(R.string.metadata_bitrate, metadata.bitrate));
						metadataInfo = builder.toString();
					} else {
						trackInfoTitle = audioItem.title;
					}
					trackInfoShoutcast = metadataInfo;
					// Artist, album and year are blanked, so onPrepareDialog hides those sections
					// for stream info.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;

					// New info always opens at the top, and showingTrackInfo lets the dialog be
					// restored after recreation.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isNewBadHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * The same click listener is attached to OK and Cancel, so callers must switch on the button
	 * id. The cancel listener covers back presses and outside touches.
	 */
	private void showConfirmDialog(String confirmationMessage, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).
			setMessage(confirmationMessage).
			setPositiveButton(android.R.string.ok, okListener).
			setNegativeButton(android.R.string.cancel, okListener).
			setOnCancelListener(cancelListener).
			create().show();
	}

	/**
	 * Exactly one of play and pause is shown. Pause appears only when the service is playing and
	 * this activity's list is the one the service holds; otherwise play shows even if some other
	 * list is playing.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playing = false;
		if (isPlaying && isCurrentPlaylist()) {
			playing = true;
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Checks whether the cached file for the given name exists.
	 */
	private boolean cacheFileExists(String fileName) {
		// Returns false when the cache service is not connected or the name is null or empty.
		// Otherwise the path comes from the service and the file is checked on disk.
		return cacheService != null && fileName != null && fileName.length() > 0
			&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Hands the playlist to the audio service, keeping the current track index in step with the service.
	 */
	private void syncServicePlaylist(Playlist playlist) {
		// When the service already holds an equal list, only the playback state is copied before
		// the handover. When it holds a different list with the same identity, the current index
		// is re-derived for the new list. A list of another identity means the method returns
		// without handing over.
		if (audioService != null && playlist != null) {
			Playlist existingPlaylist = audioService.getPlaylist();
			if (existingPlaylist != null) {
				Playlist.checkState();
				if (!existingPlaylist.isEqualTo(this.playlist)) {
					if (!existingPlaylist.isSamePlaylist(playlist)) {
						// The service holds a playlist of another activity.
						return;
					}
					int newIndex = existingPlaylist.getCurrentIndex();
					// The service's index is trusted only if it points at the item the service is
					// actually playing. Otherwise the item is looked up by object, then by uri.
					// For example, if the playing item moved from index 4 to index 2 in the new
					// list, indexOf returns 2.
					if (newIndex == -1
						|| !AudioItem.isSame(existingPlaylist.get(newIndex), audioService.getCurrentItem())) {
						// Get the index from the currently playing track.
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							newIndex = playlist.indexOf(audioItem);
							if (newIndex == -1) {
								newIndex = playlist.indexOfUri(audioItem.uri);
							}
						} else {
							newIndex = -1; // No current track
						}
					}
					// An index that is -1 or out of range leaves the new list's own current index
					// untouched.
					if (playlist.isValidIndex(newIndex)) {
						playlist.setCurrentIndex(newIndex);
					}
				}

				playlist.playbackState = audioService.getPlaybackState();
			}

			// Reached after the checks, or directly when the service had no list, in which case
			// the new list is simply handed over.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
		}
	}

	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Only acts when the time view exists, and makes the time visible again, since the timer may
	 * have stopped on an invisible phase.
	 */
	private void stopBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks up the seek bar if onStop dropped it, then zeroes both the bar and the time text.
	 */
	private void resetProgress() {
		if (progressBar == null) {
			progressBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (progressBar != null) {
			progressBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Yields "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as the adapter's no-position value, are ignored.
		if (position < 0) return;

		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's item id is the row position and its group id is the action: 6 info, 1 ringtone,
	 * 2 notification, 3 alarm, 4 share. onContextItemSelected reads both back. The ringtone entry
	 * also requires a phone radio.
	 */
	@Override
	public void onItemContextMenu(ContextMenu menu, int position) {
		final Playlist playlist = this.playlist;
		if (playlist == null || !playlist.isValidIndex(position)) return;

		AudioItem audioItem = this.playlist.get(position);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled && hasCellularPhone()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationSoundEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmSoundEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio993_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";//NOI18N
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
		// Request 50 is the system write-settings screen opened by requestWriteSettingsPermission.
		// If permission was granted there, the flow re-enters with the stored choice and goes on
		// to the storage permission step; otherwise the choice is dropped.
		if (requestCode == 50) { // Write settings.
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the list to the service and plays its current index. Pause and stop just send the
	 * service action. Previous and next go through the service only when it holds this list;
	 * otherwise they move the local index and redraw the rows. The shuffle indicator toggles the
	 * mode, and the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) return;

		int viewId = view.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				Intent intent;
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Without a playlist the play request asks for index 0.
				intent.putExtra("com.mivorio.dev128364.app130670.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev128364.app130670.extra.PLAYER_TYPE", 3);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.prev) {
			// isCurrentPlaylist also guarantees audioService is not null before its actions are
			// read.
			if (isCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.next) {
			if (isCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.indicator_shuffle) {
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			// A missing list or repeat mode counts as OFF, so the first tap gives ONE_TRACK.
			Playlist.RepeatMode currentMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (currentMode) {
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
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the row position set in onItemContextMenu; -1 means the item did not
		// come from that menu, and super handles it.
		final int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
				default:
					return super.onContextItemSelected(item);

				case 1: // Ringtone
					if (ringtoneEnabled) {
						// On Android 6.0 and later, changing sounds needs the write-settings grant
						// first. Without it, the user is sent to the system screen, and the flow
						// resumes in onActivityResult.
						if (canWriteSettings()) {
							setRingtoneWithPermission(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
					}
					break;

				case 2: // Notification sound
					if (notificationSoundEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
					}
					break;

				case 3: // Alarm sound
					if (alarmSoundEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
					}
					break;

				case 4: // Share
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.get(position);
							if (audioItem != null) {
								String nowPlayingText = buildNowPlayingText(audioItem);
								// If the track yields no text, the shared text names the activity
								// instead.
								if (nowPlayingText.length() == 0) {
									nowPlayingText = getString(R.string.listening_to,
										ActivityIntentFactory.getActivityTitle(Radio993.this, activityIndex));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;

				case 6: // Track info
					if (playlist != null) {
						AudioItem audioItem = playlist.get(position);
						if (audioItem != null) {
							trackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;

				// Builds a pending play request that starts AudioService for this track and
				// playlist, carrying a second pending intent that reloads the playlist JSON. Both
				// are handed to the cache download so playback can begin when the download
				// finishes. Separate ids from IdGenerator keep the two PendingIntents from
				// matching and replacing each other.
				case 11: { // Download and play
					if (playlist != null) {
						AudioItem audioItem = playlist.get(position);
						// Only downloadable items that are not live streams can be cached.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							int completionIntentId = IdGenerator.nextId();

							Playlist playlist = this.playlist;
							String audioTitle = audioItem.title;
							Intent autoPlayIntent = new Intent("com.mivorio.dev128364.app130670.audio.action.PLAY", null, this, AudioService.class);
							autoPlayIntent.putExtra("com.mivorio.dev128364.app130670.extra.TRACK_INDEX", position);
							autoPlayIntent.putExtra("com.mivorio.dev128364.app130670.extra.PLAYER_TYPE", 3);

							if (playlist != null) {
								autoPlayIntent.putExtra("com.mivorio.dev128364.app130670.extra.PLAYLIST_ID", playlist.id);
							}
							autoPlayIntent.putExtra("com.mivorio.dev128364.app130670.extra.PLAYLIST_MANAGER_PREFIX", Radio993_PlaylistManager.getPrefix());
							if (audioTitle != null && !audioTitle.isEmpty()) {
								autoPlayIntent.putExtra("com.mivorio.dev128364.app130670.extra.TITLE", audioTitle);
							}
							Intent loadPlaylistIntent = Radio993_PlaylistManager.createLoadIntent(this, "Radio993_playlist.json");
							int loadIntentId = IdGenerator.nextId();
							PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, loadIntentId, loadPlaylistIntent, 0);
							autoPlayIntent.putExtra("com.mivorio.dev128364.app130670.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

							PendingIntent playPendingIntent = PendingIntent.getService(this, completionIntentId,
								autoPlayIntent, 0);
							if (playPendingIntent != null) {
								// Without a bound cache service the download goes through a
								// started-service intent with the same uri and auto-play data;
								// otherwise the bound service is called directly.
								if (cacheService == null) {
									Intent cacheIntent = new Intent("com.mivorio.dev128364.app130670.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
										AudioCacheService.class);
									cacheIntent.putExtra("com.mivorio.dev128364.app130670.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("com.mivorio.dev128364.app130670.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.mivorio.dev128364.app130670.extra.AUTOPLAY_INTENT", playPendingIntent);
									startService(cacheIntent);
								} else {
									cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;

				case 12: // Download
					if (playlist != null) {
						AudioItem audioItem = playlist.get(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Same routing as above, but with auto-play off, so the file is only
							// cached.
							if (cacheService == null) {
								Intent cacheIntent = new Intent("com.mivorio.dev128364.app130670.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
									AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev128364.app130670.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.mivorio.dev128364.app130670.extra.AUTOPLAY", false);
								startService(cacheIntent);
							} else {
								cacheService.download(audioItem.uri, false);
							}
						}
					}
					break;

				case 13:
					// Cancelling needs the bound cache service; without it nothing happens.
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.get(position);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;

				case 14:
				case 15:
					playTrack(position);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;

				case 16: { // Pause
					if (audioService != null && playlist != null) {
						// Pause and stop act only on the track the service is currently on, and
						// only when the service holds this list.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
							audioService.playerType = 3;
							audioService.setCachingEnabled(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;

				case 17: { // Stop
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
							audioService.playerType = 3;
							audioService.setCachingEnabled(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;

				case 18: // Restart
					boolean changed = false;
					if (audioService != null && playlist != null) {
						// For the current track the service seeks to 0. For any other track only
						// the stored cache position is reset, which needs the cache service. Rows
						// are redrawn only if one of these happened.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
							audioService.playerType = 3;
							audioService.setCachingEnabled(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setPlaybackPosition(playlist.getUri(position), 0);
							}
							changed = true;
						} else if (cacheService != null) {
							cacheService.setPlaybackPosition(playlist.getUri(position), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				break;

				case 19: // Delete
					if (playlist != null) {
						AudioItem audioItem = playlist.get(position);
						if (audioItem != null) {
							if (cacheService == null) {
								Intent cacheIntent = new Intent("com.mivorio.dev128364.app130670.AudioCache.action.DELETE", null, getApplicationContext(),
									AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev128364.app130670.extra.FROM_URI", audioItem.uri);
								startService(cacheIntent);
							} else {
								cacheService.deleteCachedFile(audioItem.uri);
							}
						}
					}
					break;
			}

			// Every known group reports the selection as handled, even when its guards skipped the
			// action.
			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters here. The controls are inflated and wired, the list is set up, saved state
		// is restored, auto-play is read from the intent, and only then is the playlist chosen,
		// since that choice reads showingTrackInfo and the restored flags.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Radio993_activity_title);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// -1 equals View.NO_ID, so the inflated view keeps the id from its own layout instead
			// of taking one from the stub.
			stub.setInflatedId(-1);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (activityIndex == -1) {
			activityIndex = ActivityIntentFactory.getActivityIndex(this);
		}

		boolean trackInfoPending = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Each key read here must match the key written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) trackInfoPending = true;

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

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;

		// When the manager is idle, the playlist is either loaded through it or built here. When
		// it is busy, the current work will broadcast its result, and only the refresh flags are
		// recomputed on a fresh start.
		if (!Radio993_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio993_track_types,
				R.array.Radio993_track_files);
			if (playlistExpandable) {
				refreshActionNeeded = true;

				// The max age is one day, 1000 * 60 * 60 * 24 = 86,400,000 ms, so a fresh saved
				// list is reused. It is 0 when track info is shown or pending.
				long maxAge = showingTrackInfo || trackInfoPending ? 0 : (1000L * 60 * 60 * 24);
				loadPlaylist(maxAge);
			} else {
				// The non-expandable path builds the list synchronously from the four resource
				// arrays. Repeat is OFF, shuffle comes from preferences, and this class is
				// recorded as owner, so the adapter can be set at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Radio993/radio_playlist_9";
				Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Radio993_track_files,
					R.array.Radio993_track_titles,
					R.array.Radio993_track_descriptions,
					R.array.Radio993_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getPlaylistMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.ownerClassName = getClass().getName();
				this.playlist = tracks.build();

				setupAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				// Only a first creation recomputes these, since after recreation the restored
				// values already describe the manager's work.
				refreshActionNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio993_track_types,
					R.array.Radio993_track_files);
			}

			if (Radio993_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to resolve the text color from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows track info, and dialog 3 is the indeterminate progress shown while info
		// is fetched. onPrepareDialog fills both each time they are shown.
		Dialog dialog;

		switch (id) {
			case 2: // Track info
				final LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				dialog = builder.
					setCancelable(true).
					setView(trackInfoView).
					setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// OK and cancel both clear showingTrackInfo, so a later recreation
							// does not reopen the dialog.
							showingTrackInfo = false;
						}
					}).
					setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).
					create();
				break;

			case 3: // Progress
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the fetch and removes the dialog,
						// so the next showDialog(3) builds a fresh one and starts a new fetch.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;

							removeDialog(3);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is pinned to the toolbar with its icon, or removed entirely when sharing
		// is hidden.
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
		// The refresh item is kept only when the list is expandable, and a spinner requested
		// before the menu existed is shown now.
		if (refreshActionNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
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
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		// The item and service reference are dropped along with any running info task.
		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = true;
		Playlist.RepeatMode repeatMode;

		switch (item.getItemId()) {
			case R.id.refresh:
				saveListPosition();
				refreshPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent;
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			// Shuffle changes report not handled, so the base class also sees them; no toast is
			// shown because the message is null.
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				} else {
					handled = false;
				}
				break;

			case R.id.share: {
				String nowPlayingText = "";
				// An active service supplies its own now-playing text, skipping its "no track"
				// placeholder, plus the uri of a remote item. Otherwise the local current item is
				// formatted; empty text falls back to the activity title.
				if (audioService != null && audioService.isActive()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, title);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					nowPlayingText = buildNowPlayingText(audioItem);
				}
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to,
						ActivityIntentFactory.getActivityTitle(this, activityIndex));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);
				break;
			}

			default:
				handled = false;
		}

		// The base class is consulted only for items not fully handled here.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list position, playback state and current index are saved each time the activity
		// leaves the foreground.
		saveListPosition();

		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Each info section is a heading, a rule and a text view; all three are hidden together
		// when the value is empty or null.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
						titleView.setText(getString(R.string.track_has_no_title));
					} else {
						titleView.setText(trackInfoTitle);
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the new text is laid out; before
							// layout there is no content height to scroll within.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// Live streams fetch server status metadata unless their uri last failed, in which
			// case empty metadata is shown at once. Assets are read through the asset manager, and
			// any other item gets a MetadataTask on its uri. With no item, the progress dialog is
			// removed.
			final AudioItem audioItem = trackInfoItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					if (isNewBadHtml(audioItem.uri)) {
						// Request new data.
						trackInfoItem = audioItem;
						CacheStatusTask.DownloadListener2 callback = new CacheStatusTask.DownloadListener2() {
							@Override
							public void onDownloadComplete(CacheMetadata metadata) {
								showTrackInfo(audioItem, metadata);
							}

							@Override
							public void onDownloadFailed(String url, int code) {
								// Only failures with code -3 or -1 record the url, so only those
								// stop the next attempt.
								if (code == -3 || code == -1) lastBadHtml = url;
							}
						};
						CacheStatusTask cacheTask = new CacheStatusTask(callback);
						trackInfoTask = cacheTask;
						String[] params = new String[] { audioItem.uri };
						cacheTask.execute(params);
					} else {
						// Same data as before didn't parse properly.
						showTrackInfo(audioItem, CacheMetadata.empty());
					}
					return;
				}

				trackInfoItem = audioItem;
				TrackInfoCallback listener = new Radio993InfoCallback(this, audioItem);

				if (audioItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					trackInfoTask = assetTask;
					try {
						String uri = audioItem.uri;
						String audioFolder = playlist != null ? playlist.folder : null;
						// With folder "radio" and uri "a.mp3" the asset path is "radio/a.mp3"; a
						// null or empty folder uses the uri alone.
						String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + uri : uri;
						AssetFileDescriptor[] taskParams = new AssetFileDescriptor[] { getAssets().openFd(path) };
						assetTask.execute(taskParams);
					} catch (IOException e) {
						// An unreadable asset still opens the info dialog, with null metadata, so
						// the user is not left on the progress dialog.
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						final Handler handler = this.handler;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(audioItem, null);
								}
							});
						}
					}
					return;
				}

				MetadataTask streamTask = new MetadataTask(listener);
				trackInfoTask = streamTask;

				String[] taskParams = new String[] { audioItem.uri };
				streamTask.execute(taskParams);
				return;
			}

			final Handler handler = this.handler;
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

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the ringtone type that setRingtoneWithPermission passed in. The
		// pending fields are cleared afterwards in every case, granted or not.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Back from the background, an expanded list triggers a fresh expansion and a saved list
		// is reloaded if it is under a day old; other statuses do nothing.
		if (playlistExpandable) {
			AdHelper.onActivityRestart();

			PlaylistStatus status = Radio993_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1000L * 60 * 60 * 24); // One day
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
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored value is not written.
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

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The play mode is re-read on every start, so a change made elsewhere applies on return.
		playbackMode = PodcastPreferences.readPlayMode(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent intent = new Intent("com.mivorio.dev128364.app130670.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev128364.app130670.extra.PLAYER_TYPE", 3);
			// BIND_AUTO_CREATE creates the service if it is not already running. The result
			// arrives in audioConnection, and serviceBinding blocks a second bind until then.
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when absent, matching onStop, which
		// unregisters and nulls it.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev128364.app130670.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev128364.app130670.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev128364.app130670.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev128364.app130670.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev128364.app130670.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev128364.app130670.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev128364.app130670.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev128364.app130670.Radio993.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev128364.app130670.Radio993.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev128364.app130670.Radio993.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev128364.app130670.Radio993.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev128364.app130670.Radio993.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// If the service is still bound from before, the controls refresh immediately instead of
		// waiting for a broadcast.
		updateNowPlayingUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// The list is saved unless the manager is already saving or expanding, since that work
		// writes the file itself.
		if (playlistExpandable && !Radio993_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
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

		if (currentTimeView != null) {
			// Stops the once-a-second position updates scheduled on the time view.
			currentTimeView.removeCallbacks(progressUpdater);
		}

		trackTitleView = null;
		progressBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
		// A toolbar color of -1 means none was found, so only the text colors are reapplied.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;

			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}

		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The adapter is created once and afterwards only given the new list; then the saved scroll
	 * position is restored. Auto-play runs only when the service is stopped, or paused on another
	 * list, so a track already active in this list is not restarted.
	 */
	private void setupAdapter() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist,
				R.layout.audio_list_row_radio993);
			recyclerView.setAdapter(adapter);
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				final boolean sameList = this.playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so this reads stopped, or paused while holding a
				// different list.
				if (audioService.isStopped()
					|| audioService.isPaused() && !sameList) {
					// Attempt to play the selected track.
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else if (pendingAutoPlay) {
				final boolean sameList = this.playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
					|| audioService.isPaused() && !sameList)
				{ // Autoplay track 0.
					playTrack(0);
				}
			} else {
				return;
			}

			pendingAutoPlay = false;
		}
	}

	private boolean canWriteSettings() {
		// Before Android 6.0 write-settings needs no runtime grant, so it reports true.
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
			? Settings.System.canWrite(this)
			: true;
	}

	private boolean hasCellularPhone() {
		TelephonyManager telMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing telephony manager counts as having a phone; only a reported phone type of NONE
		// means no radio.
		return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		String storageState = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(storageState);
	}

	/**
	 * Stores the request, then offers to open the system write-settings screen for this package.
	 * The answer returns to onActivityResult with code 50, and declining or cancelling drops the
	 * request.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev128364.app130670"));
							startActivityForResult(intent, 50); // Write settings.
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * Builds a playlist from an expander with no resource arrays, parks it in the manager's static
	 * slot, and sends the four array resource ids so the service expands the tracks and saves the
	 * JSON afterwards. The result arrives as PLAYLIST_EXPANDED, which hides the spinner started
	 * here.
	 */
	private void refreshPlaylist() {
		Intent intent = new Intent("com.mivorio.dev128364.app130670.Radio993.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio993_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Radio993/radio_playlist_9";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();

		Radio993_PlaylistManager.setLoadedPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev128364.app130670.PlaylistManager.extra.FILES_RES_ID", R.array.Radio993_track_files);
		intent.putExtra("com.mivorio.dev128364.app130670.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio993_track_titles);
		intent.putExtra("com.mivorio.dev128364.app130670.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio993_track_descriptions);
		intent.putExtra("com.mivorio.dev128364.app130670.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio993_track_types);
		intent.putExtra("com.mivorio.dev128364.app130670.PlaylistManager.extra.FILENAME", "Radio993_playlist.json");
		intent.putExtra("com.mivorio.dev128364.app130670.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshAction();
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev128364.app130670.Radio993.PlaylistManager.action.SAVE", null, this, Radio993_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev128364.app130670.PlaylistManager.extra.FILENAME", "Radio993_playlist.json");
		// The list is handed over through the manager's static slot before the SAVE intent, since
		// the intent carries only the file name.
		Radio993_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	private SharedPreferences getPrefs() {
		// Holds the shuffle and repeat modes. The list position uses getPreferences, a
		// per-activity file separate from this one.
		return getSharedPreferences("com.mivorio.dev128364.app130670.AudioActivity", android.content.Context.MODE_PRIVATE);
	}

	private void restoreScrollPosition() {
		final SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);

		if (prefs != null) {
			// With nothing saved the list starts at the top, index 0.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, which is stored as 0.
			if (listIndex == -1) listIndex = 0;

			SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the position is on disk before the activity
					// can be stopped.
					editor.commit();
				}
			}
		}
	}

	/**
	 * If the menu item is not created yet, the request is remembered and replayed by
	 * onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * Acts only when the service is bound and holds this list. The title is rewritten only when
	 * trackTitleView was dropped, by onStop or playTrack. Any pending progress update is removed
	 * before a new one is posted, so only one once-a-second chain runs.
	 */
	private void updateNowPlayingUi() {
		if (audioService == null) return;

		final boolean currentAudio = isCurrentPlaylist();
		if (currentAudio) {
			if (audioService.isActive()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTime(TimeFormat.format(position));
				} else {
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setCurrentTime("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * True only when the service is bound, this activity has a list, and the service's list is the
	 * same one.
	 */
	private boolean isCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void setTrackTitle(String title) {
		// statusText is stored even when the view is missing, so saved state still carries the
		// title.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * The mode is applied to both the local list and the service's list, then stored by enum name;
	 * a toast appears only when a message is given.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String message) {
		final Playlist playlist = this.playlist;
		if (playlist != null) {
			playlist.shuffleMode = playlistMode;
		}

		Playlist currentPlaylist = null;
		if (audioService != null) {
			currentPlaylist = audioService.getPlaylist();
		}
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = playlistMode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				String modeString = playlistMode.name();
				editor.putString("PLAYLIST_MODE", modeString);
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		String modeString = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (modeString != null) {
			// A stored name always wins. valueOf throws IllegalArgumentException for a name that
			// is not a ShuffleMode constant.
			mode = Playlist.ShuffleMode.valueOf(modeString);
		}
		// Without a stored value, the local list, then the service, then SEQUENTIAL supply the
		// mode.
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

	/**
	 * Both playlist broadcasts reset a newly loaded list to this repeat value.
	 */
	private static Playlist.RepeatMode repeatModeOff() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * The service, the local list and the preferences are all updated, in that order; the toast
	 * follows only for the indicator taps.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		final Playlist playlist = this.playlist;
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				String modeString = repeatMode.name();
				editor.putString("REPEAT_MODE", modeString);
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				// The toast is built once with empty text and reused with setText, so rapid
				// changes replace the message shown.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private boolean isNewBadHtml(String uri) {
		// A null uri counts as not new, so no fetch is made for it.
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * The current index is set before the item is read, so the adapter and the service see the
	 * same track. Playback starts through a PLAY intent carrying the index. If the service is not
	 * bound yet, the same intent binds it, and the connection callback refreshes the controls.
	 */
	private void playTrack(int trackIndex) {
		final int index = trackIndex;

		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// The item comes from the adapter; without an adapter or an item at that index nothing is
		// sent to the service.
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (audioItem == null) {
			return;
		}

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setCachingEnabled(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev128364.app130670.extra.TRACK_INDEX", index);
			startService(intent);

			// Dropping the title view forces updateNowPlayingUi to rewrite the title.
			trackTitleView = null; // Force update

			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				// Force update (title might already be the same).
				updateNowPlayingUi();
			}
		}
	}

	/**
	 * Checks in order: external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and, for the ringtone type only, a phone radio exists. Each
	 * failure shows its own toast. On success SetRingtoneService is started with the item, the
	 * playlist folder and the type.
	 */
	private void setRingtone(int trackIndex, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.get(trackIndex) : null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev128364.app130670.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.mivorio.dev128364.app130670.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev128364.app130670.SetRingtoneService.RINGTONE_TYPE", type);

					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int type) {
		int textId = 0;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				textId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				textId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				textId = R.string.alarm_sound;
				break;

			default:
				// Callers pass only the three RingtoneManager types used here; any other value
				// throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(textId);
	}

	/**
	 * A textColor of -1 means the color is resolved from the toolbar_theme attribute. Accent
	 * starts as the text color and takes the theme accent when that attribute resolves. The play,
	 * pause and stop icons and both text views are then tinted.
	 */
	private void applyThemeColors(int textColor) {
		if (textColor == -1) {
			int toolbarTheme = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapContext(this, toolbarTheme));
				this.textColor = textColor;
			}
		} else {
			this.textColor = textColor;
		}

		this.accentColor = this.textColor;
		int controlsTheme = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
		if (controlsTheme != 0) {
			this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.wrapContext(this, controlsTheme), this.textColor);
		}

		ImageView view = (ImageView)findViewById(R.id.play);
		if (view != null) view.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);

		view = (ImageView)findViewById(R.id.pause);
		if (view != null) view.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) textView.setTextColor(this.textColor);

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(this.textColor);

		view = (ImageView)findViewById(R.id.stop);
		if (view != null) view.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR actions sent by SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.mivorio.dev128364.app130670.SetRingtoneService.RINGTONE_SET".equals(action)) {
				if ("com.mivorio.dev128364.app130670.SetRingtoneService.ERROR".equals(action)) {
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service holds this activity's list, so another
			// list's playback never changes these controls.
			if (!isCurrentPlaylist()) return;

			if ("com.mivorio.dev128364.app130670.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev128364.app130670.extra.STATE");
				intent.getIntExtra("com.mivorio.dev128364.app130670.extra.PLAYER_TYPE", 0);

				// Preparing shows the pause button and zeroed time. Stopped resets progress and
				// clears a real title. Playing refreshes everything from the service, and Paused
				// starts the time blinking. The rows are redrawn afterwards in each case.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopBlink();

						if (progressBar != null) {
							progressBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Stopped:
						resetProgress();

						updatePlayPauseButtons(false);
						stopBlink();

						// The no_track placeholder is kept as is; any other title is cleared when
						// playback stops.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						updateNowPlayingUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startBlink();
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev128364.app130670.broadcast.POSITION_CHANGED".equals(action)) {
				if (progressBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev128364.app130670.extra.SEEK_POSITION", 0);
					progressBar.setProgress(seekPosition);
					setCurrentTime(TimeFormat.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.mivorio.dev128364.app130670.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormat.format(seekPosition));
				}
			} else if ("com.mivorio.dev128364.app130670.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev128364.app130670.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder. Once the service has stopped and a
				// real title is shown, new text blanks the title instead of replacing it.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
					&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev128364.app130670.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev128364.app130670.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev128364.app130670.Radio993.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// playNow is computed before the list is replaced, so it compares the service's
				// list with the old local list.
				boolean playNow = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatModeState = repeatModeOff();
				Playlist.ShuffleMode shuffleModeState = getPlaylistMode();

				Playlist newPlaylist = Radio993_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;

					// A loaded list always gets repeat OFF and the stored shuffle mode before it
					// reaches the service.
					playlist.repeatMode = repeatModeState;
					playlist.shuffleMode = shuffleModeState;

					syncServicePlaylist(playlist);

					// Restore the adapter/current scroll position with new playlist.
					setupAdapter();

					// The loaded list is written back at once, so the saved file reflects the
					// applied modes.
					savePlaylist();

					if (playNow) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlayingUi();

					if (audioService != null && isCurrentPlaylist()
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}
				}
			} else if ("com.mivorio.dev128364.app130670.Radio993.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved list means a full expansion from the resource arrays.
				refreshPlaylist();
			} else if ("com.mivorio.dev128364.app130670.Radio993.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as a loaded list, but without saving, since the expand request
				// asked the manager to save; the refresh spinner is then hidden.
				boolean playNow = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatModeState = repeatModeOff();
				Playlist.ShuffleMode shuffleModeState = getPlaylistMode();
				Playlist newPlaylist = Radio993_PlaylistManager.getLoadedPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatModeState;
					playlist.shuffleMode = shuffleModeState;

					syncServicePlaylist(playlist);

					// Restore the adapter/current scroll position with new playlist.
					setupAdapter();

					if (playNow) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshAction();
			} else if ("com.mivorio.dev128364.app130670.Radio993.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev128364.app130670.Radio993.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev128364.app130670.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					// Only an expansion error needs the spinner hidden; other error statuses are
					// ignored here.
					switch (playlistStatus) {
						case ERROR_EXPANDING: {
							hideRefreshAction();
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Brings each playlist item's cache record in line with storage and with the service's
	 * playback, on a background thread. The activity field must be set before execute, since it is
	 * read without a null check. onStop cancels the task, and the loop checks for cancellation on
	 * every item.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Radio993 activity;

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean changed = false;

			final Playlist playlist = activity.playlist;
			if (playlist != null && activity.cacheService != null) {
				final boolean storageAvailable = NetworkPolicy.isStorageAvailable();
				final boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentTrack = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					changed = false;
					for (int n = 0; n < size && !isCancelled(); ++n) {
						AudioItem audioItem = activity.playlist.get(n);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isThisTrack = audioItem.isSameAs(currentTrack);

							if (activity.cacheService.isCached(uri)) {
								CacheItem item = activity.cacheService.getCacheItem(uri);
								CacheItem.CacheState state;
								// A downloaded mark is kept only while storage is available and
								// the cached file exists; otherwise the mark is cleared.
								if (item.downloaded) {
									// A downloaded mark is kept only while storage is available and
									// the cached file exists; otherwise the mark is cleared.
									boolean allowed = storageAvailable && activity.cacheFileExists(item.fileName);
									if (!allowed) {
										activity.cacheService.setOffline(uri, false);
										changed = true;
									}
								} else {
									state = item.state;
									// A DOWNLOADED state without the mark is promoted to offline
									// when the file exists, or reset to NONE when it does not.
									if (state == CacheItem.CacheState.DOWNLOADED) {
										boolean allowed = storageAvailable && activity.cacheFileExists(item.fileName);
										if (allowed) {
											activity.cacheService.setOffline(uri, true);
										} else {
											activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}

								state = item.state;
								// Queued downloads are restarted only when downloads are
								// allowed, and never for local items or live streams.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.cacheService.download(audioItem.uri, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
									|| state == CacheItem.CacheState.STREAMING)
									&& (!sameList || !isThisTrack)) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The service's current track is marked STREAMING, PLAYING or PAUSED.
							// When it is none of these, continue skips the change flag.
							if (sameList && isThisTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								} else {
									continue;
								}
								changed = true;
							}
						}
					}
				} else {
					// Without a service only the file checks run, and no playback states are
					// touched.
					int size = activity.playlist.size();
					changed = false;
					for (int n = 0; n < size && !isCancelled(); ++n) {
						AudioItem audioItem = activity.playlist.get(n);
						if (audioItem != null) {
							String uri = audioItem.uri;

							if (activity.cacheService.isCached(uri)) {
								CacheItem item = activity.cacheService.getCacheItem(uri);
								if (item.downloaded) {
									boolean allowed = storageAvailable && activity.cacheFileExists(item.fileName);
									if (!allowed) {
										activity.cacheService.setOffline(uri, false);
										changed = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									boolean allowed = storageAvailable && activity.cacheFileExists(item.fileName);
									if (allowed) {
										activity.cacheService.setOffline(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// A cancelled task leaves the list alone; otherwise the rows are redrawn only if some
			// record changed.
			if (!isCancelled()) {
				if (changed && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}
}
