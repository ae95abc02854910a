/*
 * Opens YouTube feed screens from the launcher and checks paging, refreshing, the rows kept in
 * FeedContract2's provider and what tapping a video starts. Before each test a local feed server
 * is started and a new ServiceHost replaces the last one, destroying its services. Screens fetch
 * through services, so open and pullUp call host.settle to run recorded service starts,
 * main-looper work and background threads for real time before asserting. The tests expect pages
 * of ten videos, and thirty in all for Youtube18972.
 */
package com.mivorio.dev128364.app130670;

import static com.mivorio.dev128364.app130670.StartApp.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.widget.BottomSwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import com.mivorio.dev128364.app130670.stub.StubServer;
import java.lang.reflect.Field;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class YouTubeScreensTest {
    private ServiceHost host;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Started before any screen opens, since each screen fetches its feed on opening.
        StubServer.start();
        host = new ServiceHost();
        app = RuntimeEnvironment.getApplication();
    }

    private YouTubeActivityBase open(String screen) throws Exception {
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        YouTubeActivityBase activity = (YouTubeActivityBase) StartApp.tap(launcher, screen);
        // 1500 ms of real time lets the first page's fetch finish and reach the list.
        host.settle(1500);
        return activity;
    }

    /**
     * Counts every row in the feed-items table, whatever channel it belongs to.
     */
    private int videos() {
        Cursor cursor = app.getContentResolver().query(FeedContract2.YouTubeFeedItems.CONTENT_URI, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * The bottom layout keeps its listener in the private field listener, so the test sets
     * refreshing and calls onBottomRefresh itself, as a pull-up gesture would; after settling, the
     * spinner must have been cleared.
     */
    private void pullUp(Activity activity) throws Exception {
        BottomSwipeRefreshLayout bottom = (BottomSwipeRefreshLayout) activity.findViewById(R.id.bottom_swipe_container);
        bottom.setRefreshing(true);
        Field listener = BottomSwipeRefreshLayout.class.getDeclaredField("listener");
        listener.setAccessible(true);
        ((BottomSwipeRefreshLayout.OnBottomRefreshListener) listener.get(bottom)).onBottomRefresh();
        host.settle(1000);
        assertFalse(bottom.isRefreshing());
    }

    @Test
    public void opensFromLauncherWithTheFirstPageOfVideos() throws Exception {
        Activity activity = open("Youtube112152");
        assertEquals("YouTube: Kitchen Corner", ((AppCompatActivity) activity).getSupportActionBar().getTitle().toString());
        RecyclerView list = list(activity);
        assertEquals(10, list.getAdapter().getItemCount());
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swipe_container)).isRefreshing());
    }

    @Test
    public void forcedRefreshReplacesRowsNoLongerInTheFirstPage() throws Exception {
        YouTubeActivityBase activity = open("Youtube185154");
        pullUp(activity);
        // One pull-up leaves two pages, 20 rows, in the provider; a row with an old date and an id
        // the feed never sends is then added.
        assertEquals(20, videos());
        ContentValues stale = new ContentValues();
        stale.put("channel_id", 1);
        stale.put("video_id", "gone");
        stale.put("last_update", "2000-01-01T00:00:00.000Z");
        app.getContentResolver().insert(FeedContract2.YouTubeFeedItems.CONTENT_URI, stale);

        // A forced refresh from the menu must leave only the ten rows of the first page, dropping
        // both the second page and the added row.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        host.settle(1000);
        assertEquals(10, videos());

        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_container);
        // SwipeRefreshLayout keeps its listener in the private field mListener; with the table
        // emptied, a pull-down must fetch and show the first ten again.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        app.getContentResolver().delete(FeedContract2.YouTubeFeedItems.CONTENT_URI, null, null);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        host.settle(1000);
        assertEquals(10, list(activity).getAdapter().getItemCount());
    }

    @Test
    public void aScreenLowerInTheStackFetchesItsOwnFeed() throws Exception {
        YouTubeActivityBase first = open("Youtube112152");
        open("Youtube185154");
        // The first screen is now under the second, yet its refresh must start a service for its
        // own feed URL; peek leaves that start queued.
        first.forceRefresh();
        Intent started = shadowOf(app).peekNextStartedService();
        assertEquals(first.getString(R.string.Youtube112152_youtube_feed_url), started.getStringExtra("URL"));
    }

    @Test
    public void pullingUpAppendsNextPagesUntilTheLast() throws Exception {
        // Each pull-up adds one page of ten; the third finds no further page, so both the list and
        // the provider stay at thirty.
        YouTubeActivityBase activity = open("Youtube18972");
        pullUp(activity);
        assertEquals(20, list(activity).getAdapter().getItemCount());
        pullUp(activity);
        assertEquals(30, list(activity).getAdapter().getItemCount());
        pullUp(activity);
        assertEquals(30, list(activity).getAdapter().getItemCount());
        assertEquals(30, videos());
    }

    @Test
    public void tappingAVideoOpensItsWatchPage() throws Exception {
        Activity activity = open("Youtube27064");
        // Row 0 has a view holder only because the list has been laid out.
        View row = list(activity).findViewHolderForAdapterPosition(0).itemView;
        row.performClick();
        Intent watch = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, watch.getAction());
        assertEquals("https://www.youtube.com/watch?v=v2706400xxx", watch.getDataString());

        // With no activity able to show the watch page, the tap shows the youtube_no_app_to_play
        // toast instead.
        shadowOf(app).checkActivities(true);
        row.performClick();
        assertEquals(activity.getString(R.string.youtube_no_app_to_play), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedFetchStillSendsFeedProcessed() throws Exception {
        YouTubeActivityBase activity = open("Youtube27226");
        ((com.sun.net.httpserver.HttpServer) System.getProperties().get("mivorio.stubserver")).stop(0);
        activity.forceRefresh();
        activity.onFeedStarted();
        host.settle(1000);
        Intent last = null;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            last = sent;
        }
        // The last broadcast must say processing finished; STARTING defaults to true, so a missing
        // extra also fails the check.
        assertEquals(FeedIntentService.ACTION_FEED_PROCESSED, last.getAction());
        assertFalse(last.getBooleanExtra("STARTING", true));
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swipe_container)).isRefreshing());
        // The ten rows from the earlier fetch survive the failed one.
        assertEquals(10, videos());
    }
}
