package com.mivorio.dev128364.app130670;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.Date;

/**
 * Base for video lists. YouTubeService fetches the feed and reports by broadcast, and a
 * CursorLoader reads the stored items for the current channel.
 */
public abstract class YouTubeActivityBase extends MivorioRecyclerActivity
        implements LoaderManager.LoaderCallbacks
{
    // The current feed URL for this videos feed
    protected abstract String getFeedUrl();

    // Called when the feed starts refreshing
    protected abstract void onFeedStarted();

    // Called when the feed finishes refreshing
    protected abstract void onFeedFinished();

    // URI for the feed
    private String feedUrl = null;

    // The style for this application
    int activityIndex = -1;

    // The channel ID
    private long channelId = -1;

    // True if the refresh indicator should be displayed
    // once the menu has been created
    private boolean refreshPending;

    // The refresh menu item
    private MenuItem refreshItem;

    // The YouTube response receiver
    private YouTubeResponseReceiver m_responseReceiver;

    // The YouTube start feed receiver
    private YouTubeStartReceiver m_startReceiver;

    /**
     * Implement on back pressed
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Implements the YouTube start receiver
     */
    public class YouTubeStartReceiver extends BroadcastReceiver {
	/**
	 * Implements on receive
	 */
        @Override
        public void onReceive(Context context, Intent intent) {
    	    // Broadcasts for other feeds carry a different URL and are ignored.
    	    final String url = intent.getStringExtra("URL");
    	    if (url != null) {
    	        // Check if the broadcast is from this channel
                if (url.equals(feedUrl)) {
                    // Show refresh indicator
                    showRefreshIndicator();
    	        }
    	    }
    	}
    }

    /**
     * Registers the start receiver if necessary
     */
    private void registerStartReceiver() {
        // Registers only once. onPause unregisters and clears it, and onResume registers it again.
        if (m_startReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.mivorio.dev128364.app130670.intent.action.FEED_STARTING");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            m_startReceiver = new YouTubeStartReceiver();
            registerReceiver(m_startReceiver, intentFilter);
        }
    }

    /**
     * Implements the YouTube response receiver
     */
    public class YouTubeResponseReceiver extends BroadcastReceiver {
		/**
		 * Implements on receive
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean running = false;
			final String url = intent.getStringExtra("URL");
			final String action = intent.getAction();
			// STARTING marks a progress broadcast. Without it, the broadcast means the fetch for
			// this feed has finished.
			if (intent.getBooleanExtra("STARTING", false)) {
				running = true;
			}
			if (!action.equals("com.mivorio.dev128364.app130670.intent.action.FEED_STARTING")) {
				if (url != null) {
					// Check if the broadcast is for this feed
					if (url.equals(feedUrl)) {
						if (!running) {
							// Hide refresh indicator
							hideRefreshIndicator();
							// Unregister because we no longer need it
							unregisterResponseReceiver();
							// Storing now as last_update lets requestFeed wait five minutes before
							// fetching this channel again.
							String now = DateParser.now();
							// Update database so that we can tell
							// when the next refresh should be
							ContentResolver resolver = getContentResolver();
							ContentValues values = new ContentValues();
							values.put("last_update", now);
							resolver.update(FeedContract.ChannelsTable.CONTENT_URI, values,
									"_id=?",
									new String[] { "" + channelId });
						} else {
							showRefreshIndicator();
						}
					}
				}
			} else {
				showRefreshIndicator();
			}
		}
    }

    /**
     * Initiates the feed request
     */
    public final void requestFeed(boolean getNewVideos, boolean nextPage) {
        // A registered response receiver means a fetch is already running, so the call does
        // nothing.
        if (m_responseReceiver == null)
        {
            if ((feedUrl != null) && (!feedUrl.equals("")) )
            {
                // Insert the channel record
                ContentResolver resolver = getContentResolver();
                ContentValues values = new ContentValues();
                values.put("title", feedUrl);
                values.put("link", feedUrl);
                Uri newChannel = resolver.insert(
                    FeedContract.ChannelsTable.CONTENT_URI, values);
                String now = DateParser.now();
                // Flag indicating that we should get the feed from YouTube
                boolean getLatestFeed = false;
                // Get the channel record
                Cursor cursor = resolver.query(newChannel,
                        null, null, null, null);
                // If the channel row cannot be read, getLatestFeed stays false and no fetch
                // starts.
                if ((cursor != null) && (cursor.moveToFirst())) {
                    // Record channel ID
                    channelId = ContentUris.parseId(newChannel);
                    // Only a non-forced request is throttled. A forced request always fetches.
                    if (!getNewVideos) {
                        // Get latest update time
                        int updateCol = cursor.getColumnIndexOrThrow(
                            "last_update");
                        String lastUpdate = cursor.getString(updateCol);
                        if ((lastUpdate != null)
                            && (!lastUpdate.equals("")))
                        {
                            // Add five minutes to get the time when we
                            // should next try to get the feed
                            Date nextCheck = DateParser.parse(
                                lastUpdate);
                            if (nextCheck != null) {
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(nextCheck);
                                calendar.add(Calendar.MINUTE, 5);
                                nextCheck = calendar.getTime();
                                // Compare current date/time to next load (5 minutes later)
                                Date	currentTime = DateParser.parse(now);
                                int 	timeComparison = -1;
                                if ((nextCheck != null) && (currentTime != null)) {
                                    timeComparison = nextCheck.compareTo(currentTime);
                                }
                                // Fetches only when more than five minutes have passed. For
                                // example, with a last update at 10:00, a check at 10:04 waits and
                                // a check at 10:06 fetches. If either date cannot be parsed, the
                                // comparison stays -1 and a fetch starts.
                                if (timeComparison >= 0) {
                                    // It is not time to get the latest feed yet
                                    getLatestFeed = false;
                                } else {
                                    // It is time to get the latest feed
                                    getLatestFeed = true;
                                }
                            }
                            else
                            {
                                // Initial load
                                getLatestFeed = true;
                            }
                        }
                        else
                        {
                            // Initial load
                            getLatestFeed = true;
                        }
                    } else {
                        getLatestFeed = true;
                    }
                    // Close the cursor
                    cursor.close();
                }
                // If it is time to load the feed, kick off the response receiver
                if (getLatestFeed) {
                    if (!getNewVideos) {
                        // Only non-forced requests call onFeedStarted.
                        onFeedStarted();
                    }
                    IntentFilter intentFilter =
                        new IntentFilter("com.mivorio.dev128364.app130670.intent.action.FEED_PROCESSED");
                    intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                    m_responseReceiver = new YouTubeResponseReceiver();
                    registerReceiver(m_responseReceiver, intentFilter);
                    // Clear the last refresh time for this feed
                    values = new ContentValues();
                    // The empty value stays if the fetch is stopped before it reports. The next
                    // non-forced request then treats the channel as never loaded and fetches
                    // again.
                    values.put("last_update", "");
                    resolver.update(FeedContract.ChannelsTable.CONTENT_URI, values,
                        "_id=?",
                        new String[] { "" + channelId } );
                    // Start the service to get the feed
                    Intent intent = new Intent(this, YouTubeService.class);
                    intent.putExtra("URL", feedUrl);
                    intent.putExtra("CHANNEL_ID", channelId);
                    // Remove items not in the feed from the database
                    intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
                    intent.putExtra("NEXT_PAGE", nextPage);
                    startService(intent);
                }
                else
                {
                    unregisterResponseReceiver();
                }
            }
        }
    }

    /**
     * Unregisters the receiver for feed-loading responses
     */
    protected final void unregisterResponseReceiver() {
        if (m_responseReceiver != null) {
            unregisterReceiver(m_responseReceiver);
            m_responseReceiver = null;
        }
    }

    /**
     * Forces a refresh of the feed
     */
    public final void forceRefresh() {
        // Skips the five-minute check.
        requestFeed(true, false);
    }

    /**
     * Shows the refresh indicator if it has been defined
     */
    protected final void showRefreshIndicator() {
        // If menu has been created, show refresh indicator
        if (refreshItem != null) {
            // Before the menu exists, the request is remembered and replayed in
            // onCreateOptionsMenu.
            MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Hide the refresh indicator if it has been defined
     */
    protected final void hideRefreshIndicator() {
        // If refresh indicator has been created, hide it
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // Let the derived class know that refreshing is done
        onFeedFinished();
        // Flag that the indicator is no longer pending
        refreshPending = false;
    }

    /**
     * Called when the activity is starting
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Get the feed URL
        feedUrl = getFeedUrl();
        // Set the style
        if (activityIndex == -1) {
            activityIndex = ActivityIntentFactory.getActivityIndex(this);
        }
        registerStartReceiver();
        // Try loading videos currently in cache.
        requestFeed(false, false);
        // Without a feed URL no loader is started, so the list gets no cursor.
        if ((feedUrl != null) && (!feedUrl.equals("")) )
        {
            // Initialize the cursor loader
            getSupportLoaderManager().initLoader(1, null, this);
        }

        // Load banner for the content view
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Instantiates and returns a new Loader with the given ID
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection =
            new String[] {
                "_id",
                "title",
                "video_id",
                "description",
                "pubdate",
                "thumb" };
        String selectCondition = "";
        String lastUpdate = null;
        String channelIdStr = Long.toString(channelId);
        String[] selectionArgs = new String[] { channelIdStr };
        // Load the refresh date
        SharedPreferences refreshPrefs =
            getSharedPreferences("com.mivorio.dev128364.app130670.YouTubeRefreshDates",
                MODE_PRIVATE);
        if (refreshPrefs != null) {
            String lastRefresh = refreshPrefs.getString(channelIdStr, null);
            if (lastRefresh != null) {
                lastUpdate = lastRefresh;
            }
        }
        // Create the WHERE clause
        selectCondition = "channel_id = ?";
        if (lastUpdate != null) {
            selectCondition += " AND last_update >= ?";
            selectionArgs = new String[] { channelIdStr, lastUpdate } ;
        }
        return new CursorLoader(this,
            FeedContract2.YouTubeFeedItems.CONTENT_URI,
            projection,
            selectCondition,
            selectionArgs,
            FeedContract2.YouTubeFeedItems.DEFAULT_SORT_ORDER);
    }

    /**
     * Called when an option menu is about to be made visible
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater();
        // If menu has been created, show refresh indicator
        refreshItem = menu.findItem(R.id.refresh);
        // If necessary to show the refresh indicator, show it
        if (refreshPending) {
            showRefreshIndicator();
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called when ads have been loaded after a delay at the user's request
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Load banner for the content view
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Called when the activity is being destroyed
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Called when loading has finished
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor) data ;
        if (loader.getId() == 1) {
            swapCursor(cursor);
        }
    }

    /**
     * Called when the Loader<Cursor> is being reset
     */
    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the cursor the loader is about to close.
        swapCursor(null);
    }

    /**
     * Called when an options item is selected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                requestFeed(true, false);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Called when the activity is being paused
     */
    @Override
    public void onPause() {
        super.onPause();
        if (m_startReceiver != null) {
            unregisterReceiver(m_startReceiver);
            m_startReceiver = null;
        }
        // Both receivers and the service are stopped while paused. onResume registers the start
        // receiver again and calls requestFeed.
        unregisterResponseReceiver();
        hideRefreshIndicator();
        Intent intent = new Intent(this, YouTubeService.class);
        stopService(intent);
    }

    /**
     * Called when the activity is being resumed
     */
    @Override
    public void onResume() {
        super.onResume();
        registerStartReceiver();
        // Fetch the feed if necessary, as well as videos currently in cache
        requestFeed(false, false);
    }

    /**
     * Called when the activity is starting
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Called when the activity is stopped
     */
    @Override
    public void onStop() {
        super.onStop();
    }
}
