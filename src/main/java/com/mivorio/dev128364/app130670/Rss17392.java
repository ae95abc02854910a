/*
 * Sets up one RSS feed list screen on top of RSSActivityBase. The feed URL, title and theme come
 * from resources, and items are shown through an AspectRatioListAdapter with cards enabled.
 * Tapping an item opens RSSClassicContentActivity in SHOW_RSS_CONTENT mode. Most overrides hand
 * RSSActivityBase fixed settings parsed from literal strings. onCreate ties the pull-to-refresh
 * gesture to refreshFeed(true), and showRefreshing and hideRefreshing drive the same
 * SwipeRefreshLayout.
 */
package com.mivorio.dev128364.app130670;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

public class Rss17392 extends RSSActivityBase {

    @Override
    protected final RSSActivityBase.ClickAction getClickAction() {
        return contentMode;
    }

    @Override
    protected final String getFeedUrl() {
        return getString(R.string.Rss17392_rss_feed_url);
    }

    @Override
    protected final boolean isMediaSupported() {
        // Follows cardsEnabled, which is parsed as true.
        return cardsEnabled;
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // This activity fills three constructor parameters, and the item shape is fixed at 16:9.
        return new AspectRatioListAdapter(
                this, this, this, cardsEnabled, "16:9"
        );
    }

    @Override
    protected final String getAnalyticsType() {
        return "RSS";
    }

    @Override
    protected final String getAnalyticsTitle() {
        return getString(R.string.Rss17392_activity_title);
    }

    @Override
    protected final void hideRefreshing() {
        // The null check covers a layout without swipe_container, where findViewById returns null.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    protected final void showRefreshing() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(true);
        }
    }

    @Override
    protected float getDecorationSize() {
        return new Float("4.0");
    }

    @Override
    protected int getDecorationType() {
        return new Integer("1");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return Boolean.valueOf("false");
    }

    private static DefaultItemBindingUtils itemBindingUtils;

    @Override
    public ItemBindingUtils getItemBindingUtils() {
        // Created lazily on the first call and kept in a static field, so all instances of this
        // screen share it.
        if (itemBindingUtils == null) {
            itemBindingUtils = new DefaultItemBindingUtils();
        }
        return itemBindingUtils;
    }

    @Override
    protected int getLayoutColumns() {
        // Grid settings: 4 columns and at least 4 spans, with at most 4 spans in portrait and 5 in
        // landscape; the span sizes 0.0 and 180.0 are passed on as given.
        return new Integer("4");
    }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize() {
        return Boolean.valueOf("true");
    }

    @Override
    protected float getLayoutMaxSpanSize() {
        return new Float("0.0");
    }

    @Override
    protected int getLayoutMaxSpansLandscape() {
        return new Integer("5");
    }

    @Override
    protected int getLayoutMaxSpansPortrait() {
        return new Integer("4");
    }

    @Override
    protected float getLayoutMinSpanSize() {
        return new Float("180.0");
    }

    @Override
    protected int getLayoutMinSpans() {
        return new Integer("4");
    }

    @Override
    protected int getLayoutStyle() {
        return new Integer("0");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the shared activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final int getListThemeResId() {
        return R.style.ActivityTheme_Rss17392;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title and the refresh wiring run after super.onCreate has finished.
        setToolbarTitle(R.string.Rss17392_activity_title);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        if (swipeRefreshLayout != null) {
            // A pull gesture calls refreshFeed(true) on this activity.
            swipeRefreshLayout.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public final void onRefresh() {
                            Rss17392.this.refreshFeed(true);
                        }
                    }
            );
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.rss_list_options_menu, menu);
        // The inflated items are added first, then the base class's result is returned.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        // Make sure to call the superclass's method first
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        // rss_main must contain swipe_container for pull-to-refresh to work.
        setContentView(R.layout.rss_main);
    }

    /**
     * One static checker serves all instances; "material" is passed to it as given.
     */
    private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Read by both isMediaSupported and createAdapter, so media support and card display always
     * agree.
     */
    private boolean cardsEnabled = Boolean.valueOf("true");
    RSSActivityBase.ClickAction contentMode = RSSActivityBase.ClickAction.SHOW_RSS_CONTENT;

    @Override
    protected final Class<?> getDetailActivityClass() {
        return RSSClassicContentActivity.class;
    }

    @Override
    protected final Intent getUpIntent() {
        // The Up intent targets this same class.
        return ActivityIntentFactory.createIntent(this, Rss17392.class);
    }

}
