package com.mivorio.dev128364.app130670;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

public abstract class RSSActivityBase extends MivorioRecyclerActivity implements
        LoaderManager.LoaderCallbacks<Cursor>,
        AspectRatioListAdapter.ItemClickListener,
        AspectRatioListAdapter.ItemShareListener {

    private RSSStartReceiver startReceiver;
    private RSSResponseReceiver responseReceiver;
    private MenuItem refreshItem;
    /**
     * Set when an expand is requested before the menu exists. onCreateOptionsMenu applies it and
     * collapseRefreshItem clears it.
     */
    private boolean pendingRefresh;

    int activityIndex = -1;

    /**
     * Stays -1 until refreshFeed finds the channel row. The item loader and the detail intent both
     * use this value.
     */
    private long channelId = -1;
    /**
     * Set in this activity's onCreate; both receivers compare incoming URLs against this
     * activity's own value.
     */
    private String feedUrl;

    private void registerStartReceiver() {
        if (startReceiver == null) {
            final IntentFilter rssStartFilter = new IntentFilter("com.mivorio.dev128364.app130670.intent.action.FEED_STARTING");
            rssStartFilter.addCategory(Intent.CATEGORY_DEFAULT);
            startReceiver = new RSSStartReceiver();
            registerReceiver(startReceiver, rssStartFilter);
        }
    }

    protected abstract ClickAction getClickAction();

    public enum ClickAction {
        SHOW_RSS_CONTENT,
        OPEN_LINK_IN_APP,
        OPEN_LINK_IN_BROWSER
    }

    @Override
    public final void onItemClick(Cursor data, int position) {
        // Negative positions are ignored for both click and share.
        if (position >= 0) {
            final String link = data.getString(data.getColumnIndexOrThrow("link"));
            Intent popupIntent = null;
            // OPEN_LINK_IN_BROWSER leaves popupIntent null, so the extras below are skipped. A
            // missing browser shows a toast.
            switch (getClickAction()) {
                case SHOW_RSS_CONTENT:
                    popupIntent = new Intent(this, getDetailActivityClass());
                    popupIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    popupIntent.putExtra("OPEN_LINK_IN_APP", false);
                    break;
                case OPEN_LINK_IN_APP:
                    popupIntent = new Intent(this, getDetailActivityClass());
                    popupIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    popupIntent.putExtra("OPEN_LINK_IN_APP", true);
                    break;
                case OPEN_LINK_IN_BROWSER:
                    try {
                        BrowserLauncher.openInBrowser(this, link);
                    } catch (ActivityNotFoundException anfe) {
                        Toast.makeText(this, R.string.error_loading_url, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }

            if (popupIntent != null) {
                // RSSContentActivity.onCreate reads POSITION and CHANNELID to pick the channel and
                // the starting page.
                popupIntent.putExtra("POSITION", position);
                popupIntent.putExtra("CHANNELID", channelId);

                popupIntent.putExtra("FEED_LIST_ACTIVITY_TITLE",
                        ActivityIntentFactory.getActivityTitle(this, activityIndex));
                popupIntent.putExtra("SUPPRESS_ADMOB", false);
                popupIntent.putExtra("SUPPRESS_ADS", false);
                popupIntent.putExtra("UP_INTENT", getUpIntent());
                popupIntent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
                popupIntent.putExtra("ThemeResourceId", getListThemeResId());

                try {IntentLauncher.launch(this, popupIntent);}
                catch (ActivityNotFoundException e) {}
            }
        }
    }

    /**
     * Registers the response receiver and starts the feed service when the
     * feed is due for a refresh (or when forced); otherwise drops the receiver.
     */
    public final void refreshFeed(boolean force) {
        // A non-null responseReceiver marks a refresh in flight, so a second call cannot start the
        // service again. A null or empty URL does nothing and leaves channelId unchanged.
        if (responseReceiver == null && feedUrl != null && !feedUrl.equals("")) {
            ContentResolver resolver = getContentResolver();
            ContentValues values = new ContentValues();
            values.put("title", feedUrl);
            values.put("link", feedUrl);
            // The channel row carries the feed URL as both title and link. channelId is parsed
            // from the returned URI, not from the cursor.
            Uri channelUri = resolver.insert(FeedContract.ChannelsTable.CONTENT_URI, values);
            String now = DateParser.now();
            Cursor cursor = resolver.query(channelUri, null, null, null, null);
            boolean needsRefresh;
            if (cursor != null && cursor.moveToFirst()) {
                channelId = ContentUris.parseId(channelUri);
                if (!force) {
                    String lastUpdate = cursor.getString(cursor.getColumnIndexOrThrow("last_update"));
                    // An empty or unparsable last_update counts as stale and triggers a refresh.
                    if (lastUpdate != null && !lastUpdate.equals("")) {
                        Date lastUpdateDate = DateParser.parse(lastUpdate);
                        if (lastUpdateDate != null) {
                            // refresh only when the last update is more than five minutes old
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(lastUpdateDate);
                            calendar.add(Calendar.MINUTE, 5);
                            Date nextUpdate = calendar.getTime();
                            Date nowDate = DateParser.parse(now);
                            // Example: last_update 10:00 gives nextUpdate 10:05. At 10:04 the
                            // comparison is positive, so there is no refresh; at 10:06 it is
                            // negative, so a refresh runs. If now cannot be parsed, the -1 forces
                            // a refresh.
                            needsRefresh = (nextUpdate != null && nowDate != null ? nextUpdate.compareTo(nowDate) : -1) < 0;
                        } else {
                            needsRefresh = true;
                        }
                    } else {
                        needsRefresh = true;
                    }
                } else {
                    needsRefresh = true;
                }
                cursor.close();
            } else {
                // No channel row could be read, so nothing is registered and the service is not
                // started.
                needsRefresh = false;
            }

            if (needsRefresh) {
                // Only automatic refreshes call showRefreshing. A forced refresh from the menu
                // relies on the broadcasts to expand the item.
                if (!force) {
                    showRefreshing();
                }
                IntentFilter rssResponseFilter = new IntentFilter("com.mivorio.dev128364.app130670.intent.action.FEED_PROCESSED");
                rssResponseFilter.addCategory(Intent.CATEGORY_DEFAULT);
                responseReceiver = new RSSResponseReceiver();
                // The receiver is registered before the service starts, so the FEED_PROCESSED
                // broadcast for this run is not missed.
                registerReceiver(responseReceiver, rssResponseFilter);

                ContentValues clearedValues = new ContentValues();
                clearedValues.put("last_update", "");
                // last_update stays empty until the response receiver stores a new date, so a
                // refresh interrupted by onPause counts as stale on the next refreshFeed call.
                resolver.update(FeedContract.ChannelsTable.CONTENT_URI, clearedValues, "_id=?", new String[]{"" + channelId});

                Intent serviceIntent = new Intent(this, RssService.class);
                serviceIntent.putExtra("URL", feedUrl);
                serviceIntent.putExtra("CHANNEL_ID", channelId);
                serviceIntent.putExtra("MEDIA_SUPPORT", isMediaSupported());
                serviceIntent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", false);
                startService(serviceIntent);
                return;
            }
            unregisterResponseReceiver();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        refreshItem = menu.findItem(R.id.refresh);

        // Applies an expand that was requested before the menu was created.
        if (pendingRefresh) expandRefreshItem();
        return super.onCreateOptionsMenu(menu);
    }

    protected abstract Class<?> getDetailActivityClass();

    protected abstract Intent getUpIntent();

    @Override
    public final void onItemShare(Cursor data, int position) {
        if (position >= 0) {
            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            String title = data.getString(data.getColumnIndexOrThrow("title"));
            String link = data.getString(data.getColumnIndexOrThrow("link"));
            if (title != null && !title.equals("")) {
                link = title + ": " + link;
            }
            shareIntent.putExtra(Intent.EXTRA_TEXT, link);
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_using)));
        }
    }

    protected final void unregisterResponseReceiver() {
        if (responseReceiver != null) {
            unregisterReceiver(responseReceiver);
            responseReceiver = null;
        }
    }

    protected abstract void hideRefreshing();

    protected abstract void showRefreshing();

    protected final void expandRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pendingRefresh = false;
        } else {
            // the menu is not there yet; apply once it is created
            pendingRefresh = true;
        }
    }

    /**
     * Hides the indicator and clears the pending flag even when the menu is missing, so a later
     * menu creation does not expand.
     */
    protected final void collapseRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        hideRefreshing();
        pendingRefresh = false;
    }

    /**
     * Called when the Activity has detected the user's press of the back
     * key.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        feedUrl = getFeedUrl();
        // -1 means unset; a value assigned before onCreate is kept.
        if (activityIndex == -1) activityIndex = ActivityIntentFactory.getActivityIndex(this);

        // The start receiver is registered before the refresh check. refreshFeed sets channelId
        // before the loader is created, and onCreateLoader reads channelId to pick the channel's
        // items.
        registerStartReceiver();
        refreshFeed(false);

        // Prepare the loader.  Either re-connect with an existing one,
        // or start a new one.
        if (feedUrl != null && !feedUrl.equals("")) {
            // Without a feed URL no loader starts and the list stays empty.
            getSupportLoaderManager().initLoader(1, null, this);
        }
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    protected abstract String getFeedUrl();

    protected abstract boolean isMediaSupported();

    protected abstract String getAnalyticsTitle();

    protected abstract String getAnalyticsType();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getAnalyticsTitle();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return getAnalyticsType();
    }

    /**
     * Instantiate and return a new Loader for the given ID.
     *
     * @param id   The ID whose loader is to be created.
     * @param args Any arguments supplied by the caller.
     * @return Return a new Loader instance that is ready to start loading.
     */
    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = {
                "_id",
                "title",
                "summary",
                "description",
                "content",
                "link",
                "media_link",
                "pubdate",
                "_data",
                "thumb"
        };
        String[] selectionArgs = new String[]{Long.toString(channelId)};
        return new CursorLoader(this, FeedContract.ItemsTable.CONTENT_URI, projection, "channel_id = ?", selectionArgs, FeedContract.ItemsTable.DEFAULT_SORT_ORDER);
    }

    /**
     * Called when a previously created loader has finished its load.
     *
     * @param loader The Loader that has finished.
     * @param data   The data generated by the Loader.
     */
    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor data) {
        // Only loader 1 feeds the list.
        if (loader.getId() == 1) swapCursor(data);
    }

    /**
     * Called when a previously created loader is being reset, and thus
     * making its data unavailable.
     *
     * @param loader The Loader that is being reset.
     */
    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
        swapCursor(null);
    }

    /**
     * Handles the refresh item; other items go to the base class.
     *
     * @param item The menu item that was selected.
     * @return true when the item was handled here.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();

        if (id != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }

        // Skips the five-minute check, but does nothing while a refresh is already in flight.
        refreshFeed(true);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();

        // onPause drops both receivers, restores the refresh item and stops the service. onResume
        // registers again and re-checks whether a refresh is due.
        if (startReceiver != null) {
            unregisterReceiver(startReceiver);
            startReceiver = null;
        }

        unregisterResponseReceiver();

        collapseRefreshItem();
        stopService(new Intent(this, RssService.class));
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        registerStartReceiver();
        refreshFeed(false);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    protected abstract int getListThemeResId();

    /**
     * Ignores broadcasts for other feed URLs. A STARTING broadcast expands the refresh item;
     * completion collapses it, unregisters this receiver and stamps the channel.
     */
    public class RSSResponseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String link = intent.getStringExtra("URL");  // may be null
            boolean starting = intent.getBooleanExtra("STARTING", false);

            if (intent.getAction().equals("com.mivorio.dev128364.app130670.intent.action.FEED_STARTING")) {
                expandRefreshItem();

            } else if ((link != null) && link.equals(feedUrl)) {

                if (!starting) {
                    collapseRefreshItem();

                    unregisterResponseReceiver();

                    // This stamp is what the next refreshFeed measures the five-minute window
                    // from.
                    String refreshDate = DateParser.now();
                    ContentResolver resolver = getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put("last_update", refreshDate);
                    resolver.update(FeedContract.ChannelsTable.CONTENT_URI,
                            values,
                            "_id=?",
                            new String[]{channelId + ""});
                } else {
                    expandRefreshItem();
                }
            }
        }
    }

    /**
     * Expands the refresh item only when the starting feed's URL matches this activity's feed.
     */
    public class RSSStartReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String link = intent.getStringExtra("URL");  // may be null
            if ((link != null) && link.equals(feedUrl)) {
                expandRefreshItem();
            }
        }
    }
}
