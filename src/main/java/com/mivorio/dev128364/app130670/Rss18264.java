/*
 * Sets up one RSS feed list screen on RSSActivityBase: the feed address, title and theme come from
 * resources named Rss18264, while grid spans, decoration and layout are fixed values. onCreate
 * wires the swipe container's pull gesture to refreshFeed, and showRefreshing and hideRefreshing
 * toggle that same view's spinner. The other lifecycle overrides only delegate to super.
 */
package com.mivorio.dev128364.app130670;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;

public class Rss18264 extends RSSActivityBase {
    // Data Members
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    /**
     * Static and created on the first getItemBindingUtils call; after that, every instance of this
     * class receives the same object.
     */
    private static DefaultItemBindingUtils itemBindingUtils;

    /**
     * Feeds both isMediaSupported and the adapter's constructor, so the two always agree.
     */
    private boolean cardsEnabled = true;
    /**
     * Package-private and not final, so classes in this package can change it; getClickAction
     * returns its value at the time of the call.
     */
    RSSActivityBase.ClickAction contentMode = RSSActivityBase.ClickAction.SHOW_RSS_CONTENT;

    private SwipeRefreshLayout swipeRefreshLayout;

    // Methods -- Overrides
    @Override
    protected final RSSActivityBase.ClickAction getClickAction() {
        return contentMode;
    }

    @Override
    protected final String getFeedUrl() {
        return getString(R.string.Rss18264_rss_feed_url);
    }

    @Override
    protected final boolean isMediaSupported() {
        return cardsEnabled;
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // Builds a fresh adapter each time, passing this activity in the first three positions,
        // the cards flag and a fixed "16:9" ratio.
        return new AspectRatioListAdapter(this, this, this, cardsEnabled, "16:9");
    }

    @Override
    protected final String getAnalyticsType() {
        return "RSS";
    }

    @Override
    protected final String getAnalyticsTitle() {
        return getString(R.string.Rss18264_activity_title);
    }

    @Override
    protected final void hideRefreshing() {
        // The guard keeps calls safe when they come before onCreate or when the layout lacks
        // swipe_container, in which case the field stays null.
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
        return 4.0F;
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
    public ItemBindingUtils getItemBindingUtils() {
        if (itemBindingUtils == null) {
            itemBindingUtils = new DefaultItemBindingUtils();
        }
        return itemBindingUtils;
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
        return 0.0F;
    }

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
        return 180.0F;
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final Class<?> getDetailActivityClass() {
        return RSSClassicContentActivity.class;
    }

    @Override
    protected final Intent getUpIntent() {
        // The up intent points back at this same class.
        return ActivityIntentFactory.createIntent(this, Rss18264.class);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected final int getListThemeResId() {
        return R.style.ActivityTheme_Rss18264;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The lookup follows super.onCreate, because findViewById only returns views after the
        // content view has been set.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Rss18264_activity_title);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public final void onRefresh() {
                    refreshFeed(true);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The items are inflated before delegating, so super sees the full menu. Its return value
        // decides whether the menu is shown.
        inflater.inflate(R.menu.rss_list_options_menu, menu);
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
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        // The shared rss_main layout. Pull-to-refresh depends on it containing a swipe_container
        // view.
        setContentView(R.layout.rss_main);
    }
}
