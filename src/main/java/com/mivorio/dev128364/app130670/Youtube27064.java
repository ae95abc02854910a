/*
 * Sets up one YouTube feed list screen on top of YouTubeActivityBase. It supplies the feed URL
 * from a string resource, a 16:9 YouTubeItemAdapter and fixed grid layout values, and it drives
 * two refresh spinners from the feed callbacks. Pulling down at the top calls forceRefresh, and
 * pulling up at the bottom calls requestFeed(true, true). onFeedStarted turns the top spinner on.
 * onFeedFinished turns it off and, if a bottom load was showing its spinner, clears that spinner
 * 350 ms later and scrolls the list down by 64 dp. Both swipe containers are looked up in onCreate
 * after super.onCreate and may be missing, so the callbacks check them for null first.
 */
package com.mivorio.dev128364.app130670;

import android.os.Bundle;
import android.support.v4.widget.BottomSwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;

public class Youtube27064 extends YouTubeActivityBase {

	/**
	 * Static, so one checker instance serves every instance of this activity for the life of the
	 * process.
	 */
	private static MivorioActivity.ParentChecker	reachabilityHelper	= new MivorioActivity.ParentChecker();

	/**
	 * Stays null if the layout has no swipe_container; the feed callbacks then skip the top
	 * spinner.
	 */
	private SwipeRefreshLayout	swipeContainer;
	/**
	 * Its spinner is turned off only by the delayed task posted from onFeedFinished.
	 */
	private BottomSwipeRefreshLayout	bottomSwipeContainer;

	@Override
	protected final String getFeedUrl() {
		// The feed address comes from a string resource for this activity, so pointing it at
		// another feed needs no code change.
		return getString(R.string.Youtube27064_youtube_feed_url);
	}

	@Override
	protected final void onFeedStarted() {
		if(swipeContainer != null)
			swipeContainer.setRefreshing(true);
	}

	@Override
	protected final void onFeedFinished() {
		if(swipeContainer != null)
			swipeContainer.setRefreshing(false);

		// Acts only while a bottom load still shows its spinner, so a finished top refresh leaves
		// the scroll position alone.
		if(bottomSwipeContainer != null && bottomSwipeContainer.isRefreshing() && recyclerView != null) {
			// The 350 ms delay makes the spinner reset and the scroll run after this callback has
			// returned, not inside it.
			recyclerView.postDelayed(new Runnable() {
					@Override
					public final void run() {
						bottomSwipeContainer.setRefreshing(false);
						// Scrolls the list down by 64 dp, converted to pixels for this activity
						// through DisplayUtils.
						recyclerView.smoothScrollBy(0, DisplayUtils.dpToPx(Youtube27064.this, 64.0F));
					}
				}, 350L);

		}
	}

	@Override
	protected RecyclerView.Adapter createAdapter() {
		return new YouTubeItemAdapter(this, "16:9");
	}

	/**
	 * Static and created on the first call below, so all instances of this activity share one
	 * binding helper.
	 */
	private static YouTubeItemBindingUtils itemBindingUtils;

	@Override
	public ItemBindingUtils getItemBindingUtils() {
		if(itemBindingUtils == null)
			itemBindingUtils = new YouTubeItemBindingUtils();

		return itemBindingUtils;
	}


	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Youtube27064_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "YouTube";
	}

	@Override
	protected int getDecorationType() {
		return 1;
	}

	@Override
	protected float getDecorationSize() {
		return 4.0F;
	}

	@Override
	protected int getLayoutColumns() {
		return 4;
	}

        @Override
        protected int getLayoutStyle() {
                return 0;
        }

	@Override
	protected boolean getLayoutMatchNaturalSpanSize() {
		return true;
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
	protected int getLayoutMaxSpansPortrait() {
		return 4;
	}

	@Override
	protected int getLayoutMaxSpansLandscape() {
		return 5;
	}

	@Override
	protected float getLayoutMaxSpanSize() {
		return 0.0F;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}


	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return reachabilityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}


	@Override
	public void onCreate(Bundle inState) {
		// The base class finishes its own setup before the views below are looked up.
		super.onCreate(inState);
		setToolbarTitle(R.string.Youtube27064_activity_title);

		swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		if(swipeContainer != null) {
			// A top pull reloads through forceRefresh; onFeedStarted and onFeedFinished then
			// switch this spinner on and off.
			swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public final void onRefresh() {
						forceRefresh();
					}
				});

		}

		bottomSwipeContainer = (BottomSwipeRefreshLayout) findViewById(R.id.bottom_swipe_container);
		if(bottomSwipeContainer != null) {
			// A bottom pull calls requestFeed(true, true), and onFeedFinished later clears this
			// spinner.
			bottomSwipeContainer.setOnBottomRefreshListener(new BottomSwipeRefreshLayout.OnBottomRefreshListener() {
					@Override
					public final void onBottomRefresh() {
						requestFeed(true, true);
					}
				});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.youtube_list_options_menu, menu);
		// This menu's items are inflated first, and then the base class adds its own and decides
		// the return value.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void setContentView() {
		// This sets the layout in which onCreate looks up swipe_container and
		// bottom_swipe_container.
		setContentView(R.layout.youtube_main);
	}


	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}
