/*
 * Defines a third RSS feed screen on RSSActivityBase, whose overrides hand back this class's feed
 * URL, titles and theme resources plus constant grid and decoration settings. A tap on an item is
 * set to show the RSS content. onCreate links the swipe view to refreshFeed(true), and
 * showRefreshing and hideRefreshing turn that view's spinner on and off. The item binding helper
 * and the parent reachability checker are static fields shared across all instances of this class.
 */
package com.mivorio.dev128364.app130670;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

public class Rss99204 extends RSSActivityBase {

    /**
     * Built on the first getItemBindingUtils call, and afterwards the same object is returned to
     * every Rss99204 instance.
     */
    private static DefaultItemBindingUtils itemBindingUtils;

    /**
     * Null before onCreate and whenever the layout has no swipe_container view; the refresh
     * methods guard against that.
     */
    private SwipeRefreshLayout swipeContainer;

    /**
     * Shared across instances; isParentReachable asks it about this activity with the "material"
     * key.
     */
    private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    /**
     * A single flag controls both media support and the card mode passed to the adapter.
     */
    private boolean cardsEnabled = true;


    @Override
    protected final boolean isMediaSupported() {
        return cardsEnabled;
    }

    @Override
    protected final String getFeedUrl() {
        return getString(R.string.Rss99204_rss_feed_url);
    }

    @Override
    protected final Class<?> getDetailActivityClass() {
        return RSSClassicContentActivity.class;
    }

    @Override
    protected final String getAnalyticsTitle() {
        return getString(R.string.Rss99204_activity_title);
    }

    @Override
    protected final String getAnalyticsType() {
        return "RSS";
    }

    @Override
    protected final ClickAction getClickAction() {
        return clickAction;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.rss_main);
    }

    @Override
    protected final Intent getUpIntent() {
        // The up intent targets Rss99204 itself.
        return ActivityIntentFactory.createIntent(this, Rss99204.class);
    }

    @Override
    protected final int getListThemeResId() {
        return R.style.ActivityTheme_Rss99204;
    }

    @Override
    protected final void hideRefreshing() {
        // Nothing happens if the swipe view is missing.
        if (swipeContainer != null) {
            swipeContainer.setRefreshing(false);
        }
    }

    @Override
    protected final void showRefreshing() {
        if (swipeContainer != null) {
            swipeContainer.setRefreshing(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Rss99204_activity_title);
        
        // Resolved after super.onCreate; a null result leaves pull-to-refresh unwired and the
        // spinner calls inert.
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        if (swipeContainer != null) {
            swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public final void onRefresh() {
                    // A pull triggers the base's refreshFeed with true.
                    refreshFeed(true);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The items are inflated before delegating, and the menu is shown according to the base's
        // return value.
        this.getMenuInflater().inflate(R.menu.rss_list_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Not final; getClickAction reads it on each call, so a reassignment changes what later taps
     * do.
     */
    ClickAction clickAction = ClickAction.SHOW_RSS_CONTENT;

    @Override
    public ItemBindingUtils getItemBindingUtils() {
        if (itemBindingUtils == null) {
            itemBindingUtils = new DefaultItemBindingUtils();
        }
        return itemBindingUtils;
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // The adapter receives this activity for three parameters, the card flag, and the ratio
        // "16:9".
        return new AspectRatioListAdapter(this, this, this, cardsEnabled, "16:9");
    }

    @Override
    protected float getDecorationSize() {
        return 4.0f;
    }

    @Override
    protected int getDecorationType() {
        return 1;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected int getLayoutColumns() {
        return 4;
    }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }

    @Override
    protected float getLayoutMaxSpanSize() {
        return 0.0f;
    }

    /**
     * With a minimum of 4 spans and a portrait maximum of 4, only landscape can widen the grid, to
     * 5 spans.
     */
    @Override
    protected int getLayoutMaxSpansLandscape() {
        return 5;
    }

    @Override
    protected int getLayoutMaxSpansPortrait() {
        return 4;
    }

    @Override
    protected float getLayoutMinSpanSize() {
        // The minimum span size is 180, alongside a maximum span size of 0.
        return 180.0f;
    }

    @Override
    protected int getLayoutMinSpans() {
        return 4;
    }

    @Override
    protected int getLayoutStyle() {
        return 0;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names are read from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
