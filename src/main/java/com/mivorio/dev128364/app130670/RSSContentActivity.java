package com.mivorio.dev128364.app130670;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

public abstract class RSSContentActivity extends MivorioActivity
        implements LoaderManager.LoaderCallbacks<Cursor>, ViewPager.OnPageChangeListener {

    protected ViewPager viewPager;
    protected ArticlePagerAdapter pagerAdapter;

    String activityTitle = "";
    boolean openLinkInApp = false;
    int currentPage = -1;

    private long channelId = 0;
    private int startPosition = -1;
    private Intent upIntent;
    private boolean onlyFeedItems = false;
    private boolean suppressAdMob;
    private boolean suppressAds;

    /**
     * Falls back from content to description to summary, and never returns null. Example: content
     * "" and description null give summary; a null summary gives "".
     */
    protected static String getBodyText(Cursor cursor) {
        String content = cursor.getString(cursor.getColumnIndexOrThrow("content"));
        if (content == null || content.equals("")) {
            content = cursor.getString(cursor.getColumnIndexOrThrow("description"));
        }
        if (content == null || content.equals("")) {
            content = cursor.getString(cursor.getColumnIndexOrThrow("summary"));
            if (content == null) {
                content = "";
            }
        }
        return content;
    }

    protected abstract ArticlePagerAdapter createPagerAdapter();

    protected abstract ViewPager getPager();

    protected abstract int getOptionsMenuResId();

    @Override
    protected String getActivityTitleForAnalytics() {
        return activityTitle;
    }

    /**
     * Called when the Activity has detected the user's press of the back
     * key.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onClick(View v) {
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // With extras present, POSITION defaults to 0 and CHANNELID to -1. Without extras,
            // startPosition stays -1 and channelId 0.
            startPosition = extras.getInt("POSITION", 0);
            channelId = extras.getLong("CHANNELID", -1);
            activityTitle = extras.getString("FEED_LIST_ACTIVITY_TITLE");
            openLinkInApp = extras.getBoolean("OPEN_LINK_IN_APP", false);
            suppressAdMob = extras.getBoolean("SUPPRESS_ADMOB", false);
            suppressAds = extras.getBoolean("SUPPRESS_ADS", false);
            upIntent = extras.getParcelable("UP_INTENT");
            onlyFeedItems = extras.getBoolean("ONLY_SHOW_ITEMS_IN_FEED", false);
        }

        // A missing title becomes "", so the toolbar and analytics never get null.
        if (activityTitle == null) {
            activityTitle = "";
        }
        setToolbarTitle(activityTitle);

        viewPager = getPager();
        // Keeps two pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(2);

        // The adapter is created before initLoader, so the loader callbacks always find
        // pagerAdapter set.
        pagerAdapter = createPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);

        // Prepare the loader.  Either re-connect with an existing one,
        // or start a new one.
        getSupportLoaderManager().initLoader(1, null, this);

        // SUPPRESS_ADS skips the ad entirely; suppressAdMob is passed through to the helper.
        if (!suppressAds) {
            AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdMode.NONE, suppressAdMob);
        }
    }

    @Override
    public final void onPageSelected(int position) {
    }

    @Override
    public final void onPageScrolled(int position, float offset, int offsetPixels) {
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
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

        String where = "channel_id = ?";
        String channelIdStr = Long.toString(channelId);
        String[] selectionArgs = new String[]{channelIdStr};

        // Keeps only items whose last_update is at least the refresh date stored under this
        // channel id. With no stored date, all of the channel's items are shown.
        if (onlyFeedItems) {
            SharedPreferences rrPrefs = getSharedPreferences(
                    "com.mivorio.dev128364.app130670.RssRefreshDates", Context.MODE_PRIVATE);
            String lastRefresh = null;
            if (rrPrefs != null) {
                lastRefresh = rrPrefs.getString(channelIdStr, null);
            }
            if (lastRefresh != null) {
                where += " AND last_update >= ?";
                selectionArgs = new String[]{channelIdStr, lastRefresh};
            }
        }
        return new CursorLoader(this, FeedContract.ItemsTable.CONTENT_URI, projection, where, selectionArgs, FeedContract.ItemsTable.DEFAULT_SORT_ORDER);
    }

    /**
     * Inflates the options menu and adds the share item.
     *
     * @param menu The options menu in which you place your items.
     * @return You must return true for the menu to be displayed;
     * if you return false it will not be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(getOptionsMenuResId(), menu);
        // The share item is added after inflating and is always shown as an action.
        final MenuItem item = menu.add(0, R.id.share, 0, R.string.options_menu_share);
        if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        if (!suppressAds) {
            AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdMode.NONE, suppressAdMob);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Called when a previously created loader has finished its load.
     *
     * @param loader The Loader that has finished.
     * @param data   The data generated by the Loader.
     */
    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == 1) {

            if (pagerAdapter != null) pagerAdapter.swapCursor(data);
            if (viewPager != null) {
                // Every finished load jumps back to startPosition without animation, so a reload
                // returns to the clicked item rather than the page swiped to.
                viewPager.setCurrentItem(startPosition, false);
            }
        }
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
        pagerAdapter.swapCursor(null);
    }

    /**
     * Handles the home and share items; other items go to the base class.
     *
     * @param item The menu item that was selected.
     * @return boolean Return false to allow normal menu processing to
     * proceed, true to consume it here.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();
        if (id != android.R.id.home) {
            if (id != R.id.share) {
                return super.onOptionsItemSelected(item);
            }
        } else if (upIntent != null) {
            IntentLauncher.launch(this, upIntent);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }

        // share the current article
        int currentItem = viewPager.getCurrentItem();
        Intent shareIntent = null;
        Cursor cursor = pagerAdapter.getCursor();
        // With no current item or an empty cursor nothing is started, but the item still counts as
        // handled.
        if (currentItem >= 0 && cursor != null && cursor.getCount() > 0) {
            cursor.moveToPosition(currentItem);

            String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));

            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            String titleText = String.valueOf(title);
            // Example: title "Storm" gives "Storm: " followed by the link, and an empty title
            // gives the link alone. A null title becomes "null" through String.valueOf.
            shareIntent.putExtra(Intent.EXTRA_TEXT, (titleText.equals("") ? titleText : titleText + ": ") + link);
        }
        if (shareIntent != null) {
            startActivity(shareIntent);
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
