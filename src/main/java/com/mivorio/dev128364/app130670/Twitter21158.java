package com.mivorio.dev128364.app130670;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import twitter4j.Paging;

/**
 * Shows a tweet list with the newest tweet at the top. Pull-to-refresh and the refresh menu item
 * load newer tweets, and scrolling to the end loads older ones. The loading flag lets only one
 * fetch start at a time.
 */
public class Twitter21158 extends MivorioActivity
        implements TweetFetchTask.TweetFetchListener
{
    private final int initialPage = 1;
    /**
     * Static, so these are shared by every instance of this activity. onCreate overwrites them
     * from string resources.
     */
    private static String screenName = "";
    private static String listName = "";
    private static String searchString = "";

    // Twitter keys
    private String consumerKey = "YOUR_TWITTER_CONSUMER_KEY";
    private String consumerSecret = "YOUR_TWITTER_CONSUMER_SECRET";
    private String accessToken = "";
    private String accessTokenSecret = "";

    // The list view of tweets
    protected RecyclerView recyclerView;

    // The layout manager of the list view
    protected LinearLayoutManager layoutManager;

    // The adapter that maps our Tweet objects to rows
    protected TweetAdapter adapter;

    // The pull-to-refresh container
    private SwipeRefreshLayout swipeContainer;

    // The style for this application
    int activityIndex = -1;

    private Toast toast = null;

    // Cache of images shared with the loader task
    private final ConcurrentHashMap<String, String> cache =
            new ConcurrentHashMap<String, String>(20);

    // The refresh menu item
    private MenuItem refreshItem;

    private boolean stopped = false;

    private boolean destroyed = false;

    // True if loading more tweets
    boolean loading = false;

    // Checks whether the parent activity can be reached
    private static MivorioActivity.ParentChecker parentLookup =
        new MivorioActivity.ParentChecker();
                
    // The current loading task, if any
    private TweetFetchTask pendingTask=  null;

    // Direction of the last started fetch, and whether a fetch cancelled on pause should restart
    private boolean pendingNewer = false;
    private boolean restartOnResume = false;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentLookup.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
            return getResources().
                    getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Twitter21158_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Twitter";
    }

    /**
     * Implement on back pressed
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Implement on context item selected
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The context menu carries the adapter position of the chosen tweet in the item's group
        // id.
        int pos = item.getGroupId();
        switch (item.getItemId()) {
            case R.id.follow_user:
                adapter.followUser(this, pos, 1);
                return true;
            case R.id.share:
                // A negative position has no tweet to share, so control falls through to the
                // superclass handler.
                if (pos >= 0)
                {
                    Intent intent = createShareIntent(pos);
                    if (intent != null)
                    {
                        // If no activity can take the share intent, the selection is still
                        // reported as handled.
                        try {
                            startActivity(intent);
                        }
                        catch(ActivityNotFoundException e) {
                            // do nothing
                        }
                    }
                    return true;
                }
            default:
                return super.onContextItemSelected(item);
        }
    }
    private Intent createShareIntent(int position)
    {
        if (position < 0) return null;
        if (adapter == null) return null;
        if (adapter.getItemCount() == 0) return null;
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        Tweet tweet = null;
        try {
            tweet = adapter.getTweet(position);
        }
        catch (IndexOutOfBoundsException ex) {
            tweet = null;
        }
        if (tweet != null)
        {
            // The body stays empty for an invalid tweet, and an empty body makes the method return
            // null.
            String body = "";
            if (tweet.isValid())
                body = tweet.getText() + " -- " +
                   tweet.getUserName() + " " +
                   "(@" + tweet.getScreenName() + ")";
            if (body != null)
            {
                if (!body.equals(""))
                {
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
                    return Intent.createChooser(sharingIntent, getString(R.string.share_using));
                }
            }
        }
        return null;
    }

    /**
     * Loads and displays tweets matching some constraints
     *
     * @param paging The paging parameters
     * @param newer True to prepend, false to append
     */
    private void fetchTweets(final Paging paging, final boolean newer) {
        // Each call starts a new task with this activity as its listener. The newer flag travels
        // with the task so the result can be prepended or appended.
        pendingNewer = newer;
        pendingTask = new TweetFetchTask(cache,
            this,
            consumerKey, consumerSecret,
            accessToken, accessTokenSecret,
            paging, newer);
        pendingTask.execute(screenName, listName);
    }

    /**
     * Indicates that refresh is in progress
     */
    private void showRefreshing() {
            // Either indicator may still be null, because the layout may lack a swipe container or
            // the menu may not be created yet. onCreateOptionsMenu shows the indicator again once
            // the menu exists.
            if (swipeContainer != null) {
                swipeContainer.setRefreshing(true);
            }
            if (refreshItem != null) {
                MenuItemCompat.expandActionView(refreshItem);
            }
    }

    /**
     * Stops any loading and stops refresh indication
     */
    private void stopLoading() {
            if (swipeContainer != null) {
                swipeContainer.setRefreshing(false);
            }
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }
            if (pendingTask != null) {
                    pendingTask.cancel(true);
                    pendingTask = null;
            }
    }

    /**
     * Constructs Paging object for loading older items
     */
    private Paging buildOlderPaging()
    {
        Paging p = null;
        if (adapter != null)
        {
            int count = (adapter.getItemCount() - 1);
            if (count >= 0)
            {
                try
                {
                    if (count < adapter.getItemCount())
                    {
                        Tweet tweet = adapter.getTweet(count);
                        if (tweet != null)
                        {
                            if (tweet.isValid())
                            {
                                // Build paging for items older than current list
                                p = new Paging();
                                // Subtracting 1 keeps the current oldest tweet out of the next
                                // page.
                                p.setMaxId(tweet.getId() - 1);
                            }
                        }
                    }
                }
                catch (ArrayIndexOutOfBoundsException ex)
                {
                    ex.printStackTrace();
                }
            }
        }
        return p;
    }

    /**
     * Constructs Paging object for loading newer items
     */
    private Paging buildNewerPaging()
    {
        // Never returns null. With an empty list or an invalid first tweet, the paging has no
        // sinceId.
        Paging p = new Paging();
        if (adapter != null)
        {
            try
            {
                if (adapter.getItemCount() > 0)
                {
                    Tweet tweet = adapter.getTweet(0);
                    if (tweet != null)
                    {
                        if (tweet.isValid())
                        {
                            // Build paging for items newer than current list
                            p.setSinceId(tweet.getId());
                        }
                    }
                }
            }
            catch (ArrayIndexOutOfBoundsException ex)
            {
                ex.printStackTrace();
            }
        }
        return p;
    }

    /**
     * Refresh (load newer tweets)
     */
    final void refresh() {
        // The flag blocks overlapping fetches. onTweetsLoaded, onRateLimitExceeded and onPause
        // clear it.
        if (!loading) {
                loading = true;
                showRefreshing();
                final Paging p = buildNewerPaging();
                fetchTweets(p, true);
        }
    }

    /**
     * Loads older tweets
     */
    final void loadMore() {
        if (!loading) {
            loading = true;
            showRefreshing();
            final Paging p = buildOlderPaging();
            fetchTweets(p, false);
        }
    }

    /**
     * Gets the rate limit retry time
     */
    @Override
    public final String getRetryTime() {
        String retryTime = "";
        // The retry time is kept in private preferences and is an empty string if it was never
        // set.
        SharedPreferences prefs = getSharedPreferences("TWITTER_PREFS", MODE_PRIVATE);
        if (prefs != null) {
            retryTime = prefs.getString("RETRY_TIME", "");
        }
        return retryTime;
    }

    /**
     * Sets the rate limit retry time
     */
    @Override
    public final void setRetryTime(String retryTime) {
        // A null value is ignored, so a stored retry time is never cleared through this method.
        if (retryTime != null) {
            SharedPreferences prefs = getSharedPreferences("TWITTER_PREFS", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putString("RETRY_TIME", retryTime);
                    // commit writes synchronously, so the value is stored before this method
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Indicates that rate limit has been exceeded
     */
    @Override
    public final void onRateLimitExceeded(Date retryTime) {
    	// Show a message with the minutes or the time to wait until
    	long timeDiff = retryTime.getTime() - System.currentTimeMillis();
    	String msg = "";
    	if (timeDiff != 0) {
            // Integer division rounds toward zero, and anything under a minute is raised to 1. For
            // example, 150000 ms gives 2 minutes, while 40000 ms or -5000 ms gives 1. Only a
            // difference of exactly zero shows a clock time instead.
            long diffMinutes = timeDiff / (60 * 1000);
            if (diffMinutes <= 0) {
            	diffMinutes = 1;
            }
            msg = getString(R.string.twitter_rate_limit_exceeded_minutes,
                    diffMinutes);
    	} else {
            SimpleDateFormat sdfTime = new SimpleDateFormat("hh:mm:ss aa");
            sdfTime.setTimeZone(TimeZone.getDefault());
            msg = getString(R.string.twitter_rate_limit_exceeded_time,
                    sdfTime.format(retryTime));
        }
        // Show toast
        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        if (toast != null) {
            toast.show();
        }
        // Stop any current loading and clear loading flags
        stopLoading();
        // Clearing the flag lets the next scroll or refresh try again.
        loading = false;
    }

    /**
     * Called by the tweet loader task when it has data to display
     *
     * @param tweets The list of tweets to display
     * @param paging The paging parameters used to load the tweets
     */
    @Override
    public final void onTweetsLoaded(List<Tweet> tweets,
            HashMap<String, String> images, boolean newer, Paging paging)
    {
        if (adapter != null) {
            if (tweets != null) {
                if (newer) {
                    // Walks the result from last to first and inserts each tweet at index 0, so
                    // the final order matches the result. For example, [30,20,10] is inserted as
                    // 10, then 20, then 30, giving [30,20,10, ...existing].
                    ListIterator<Tweet> iterator = tweets.listIterator(tweets.size());
                    while (iterator.hasPrevious()) {
                        Tweet tweet = iterator.previous();
                        if (tweet != null) {
                            if (tweet.isValid()) {
                                if (paging != null) {
                                    // Skips the tweet whose id equals sinceId, because it is
                                    // already at the top of the list.
                                    if (tweet.getId() !=
                                        paging.getSinceId()) {
                                        adapter.tweets.add(0, tweet);
                                        adapter.notifyItemInserted(0);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Older tweets are appended in result order, and each insertion is announced
                    // at the new last index.
                    for (Tweet tweet : tweets) {
                        adapter.tweets.add(tweet);
                        adapter.notifyItemInserted(adapter.getItemCount() - 1);
                    }
                }
            }
        }
        if (images != null) {
                for (Map.Entry<String, String> entry : images.entrySet()) {
                        // Keeps any image already cached for a key and only adds keys that are not
                        // present yet.
                        final String existingValue = cache.get(entry.getKey());
                        if (existingValue == null) {
                                cache.put(entry.getKey(), entry.getValue());
                        }
                }
        }
        // Cleared before stopLoading so the finished task is not cancelled.
        pendingTask = null;
        stopLoading();
        loading = false;
    }

    @Override
    public final void showMessage(String message) {
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        if (toast != null) {
            toast.show();
        }
    }

    /**
     * Whether to show toolbar
     */
    @Override
    protected boolean isToolbarEnabled() {
            return true;
    }

    /**
     * Called when the activity is starting
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Twitter21158_activity_title);
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipe_container);

        // The style is looked up only once per instance.
        if (activityIndex == -1) {
                activityIndex = ActivityIntentFactory.getActivityIndex(this);
        }

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Adding rows does not change the RecyclerView's own size, so a fixed size avoids extra
        // layout passes.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        Resources res = getApplicationContext().getResources();
        if (res != null) {
            // Overwrites the static values shared by all instances of this activity.
            screenName = res.getString(R.string.Twitter21158_screen_name);
            listName = res.getString(R.string.Twitter21158_list_name);
            searchString = res.getString(R.string.Twitter21158_search_string);
        }

        // Specify an adapter
        adapter = new TweetAdapter(this,
                new ArrayList<Tweet>());
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItem = layoutManager
                        .findFirstVisibleItemPosition();

                if (!loading) {
                    // Loads older tweets once the last row is visible. For example, 5 visible rows
                    // starting at 15 in a list of 20 gives 20 >= 20.
                    if ((visibleItemCount + firstVisibleItem) >= totalItemCount) {
                        loadMore();
                    }
                }
            }
        });

        if (swipeContainer != null) {
            swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refresh();
                }
            });
        }

        // Request tweets
        loadMore();

        // Load the ads
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout),
                AdConfig.AdMode.NONE, false);
    }

    /**
     * Sets the content view
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.twitter_main);
    }

    /**
     * Called when ads have been loaded after a delay at the user's request
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout),
                AdConfig.AdMode.NONE, false);
    }

    /**
     * Called when the options menu is being created
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.twitter_list_options_menu, menu);
        // Show refresh indicator if necessary
        refreshItem = menu.findItem(R.id.refresh);
        // A fetch may already be running when the menu is created, so its indicator is shown now.
        if (loading) {
            showRefreshing();
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called when the activity is being destroyed
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Called when an options item is selected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.refresh:
            refresh();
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
        // Cancels any running fetch and clears the indicators when the activity leaves the
        // foreground. A cancelled fetch is started again on resume.
        final boolean wasFetching = pendingTask != null;
        stopLoading();
        if (wasFetching) {
            loading = false;
            restartOnResume = true;
        }
    }

    /**
     * Called when the Activity's option menu is about to be made visible
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Restores the activity's state
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called when the activity is being resumed
     */
    @Override
    public void onResume() {
        super.onResume();
        if (restartOnResume) {
            restartOnResume = false;
            if (pendingNewer) {
                refresh();
            } else {
                loadMore();
            }
        }
    }

    /**
     * Saves the activity's state
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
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
