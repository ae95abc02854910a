/*
 * Opens Twitter21158 from the launcher, after resetting TwitterHandler, and waits for its first
 * fetch. The screen's fetch runs off the main thread, so await repeatedly drains the main looper
 * until the screen's loading flag clears. The tests drive the screen through the refresh menu,
 * scrolling, a row's context menu and a directly executed TweetFetchTask. They steer the server
 * through TwitterHandler's post, budget and failure calls, then check the adapter, toasts and
 * stored preferences.
 */
package com.mivorio.dev128364.app130670;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.mivorio.dev128364.app130670.stub.StubServer;
import com.mivorio.dev128364.app130670.stub.TwitterHandler;
import java.util.concurrent.ConcurrentHashMap;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Twitter21158 as the launcher opens it, against the Twitter stand-in (TwitterHandler). */
@RunWith(RobolectricTestRunner.class)
public class Twitter21158Test {
    private Twitter21158 screen;

    @Before
    public void open() throws Exception {
        StubServer.start();
        // Reset clears tweets posted, budgets set and failures chosen by earlier tests, so every
        // test begins from the same timeline.
        TwitterHandler.reset();
        screen = (Twitter21158) StartApp.tap(Robolectric.buildActivity(MainActivity.class).setup().get(), "Twitter21158");
        await();
    }

    /** Runs the main looper until the screen's fetch has finished. */
    private void await() throws Exception {
        // The first idle lets the fetch be posted and started before the flag is polled.
        shadowOf(Looper.getMainLooper()).idle();
        // The wait is at most 500 × 10 ms, about 5 s, after which the assertion reports a fetch
        // that never finished.
        for (int i = 0; i < 500 && screen.loading; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(screen.loading);
    }

    private void refresh() throws Exception {
        shadowOf(screen).clickMenuItem(R.id.refresh);
        await();
    }

    @Test
    public void opensTimelineNewestFirst() {
        // The first page holds 20 tweets, and their ids fall strictly, so they are ordered newest
        // first.
        assertEquals(20, screen.adapter.getItemCount());
        assertEquals("New episode of the morning show is up (#30)", screen.adapter.getTweet(0).getText());
        for (int i = 1; i < 20; i++) {
            assertTrue(screen.adapter.getTweet(i - 1).getId() > screen.adapter.getTweet(i).getId());
        }
    }

    /** With Twitter21158_list_name set, the screen's fetch (loadMore's task) reads that list of the user. */
    @Test
    public void listNameFetchesTheUsersList() throws Exception {
        // The flag is set by hand so that await waits for this task; the task is expected to clear
        // it when it finishes.
        screen.loading = true;
        new TweetFetchTask(new ConcurrentHashMap<String, String>(), screen, "key", "secret", "", "", null, false)
                .execute("mivorio", "news");
        await();
        // The list's 6 tweets are appended after the 20 already shown, so the first of them sits
        // at index 20.
        assertEquals(26, screen.adapter.getItemCount());
        assertEquals("List tweet 6 from City News", screen.adapter.getTweet(20).getText());
        assertEquals("jazzfans", screen.adapter.getTweet(21).getScreenName());
    }

    @Test
    public void refreshPutsNewerTweetsOnTop() throws Exception {
        TwitterHandler.post("mivorio", "First new tweet");
        TwitterHandler.post("mivorio", "Second new tweet");
        refresh();
        // Two new posts make 22; they go on top, newest first, and the previous top tweet moves to
        // index 2.
        assertEquals(22, screen.adapter.getItemCount());
        assertEquals("Second new tweet", screen.adapter.getTweet(0).getText());
        assertEquals("First new tweet", screen.adapter.getTweet(1).getText());
        assertEquals("New episode of the morning show is up (#30)", screen.adapter.getTweet(2).getText());
    }

    @Test
    public void scrollingToTheEndAppendsOlderTweets() throws Exception {
        // Reaching the last row triggers the fetch of older tweets, which are appended below.
        screen.recyclerView.scrollToPosition(19);
        await();
        // Ten older tweets are appended, giving 30; indexes 20 to 29 carry numbers 10 down to 1.
        assertEquals(30, screen.adapter.getItemCount());
        assertTrue(screen.adapter.getTweet(19).getText().endsWith("(#11)"));
        assertTrue(screen.adapter.getTweet(20).getText().endsWith("(#10)"));
        assertTrue(screen.adapter.getTweet(29).getText().endsWith("(#1)"));
    }

    @Test
    public void rowContextMenuSharesAndFollows() {
        View row = screen.recyclerView.findViewHolderForAdapterPosition(1).itemView;
        // Filling a framework menu builder from the row stands in for a long press, so its items
        // can be passed to the activity's onContextItemSelected.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row.createContextMenu(menu);

        assertTrue(screen.onContextItemSelected(menu.findItem(R.id.share)));
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the tweet, then two dashes, then the author's name and screen name.
        assertEquals("Tonight's playlist: jazz standards (#29) -- Mivorio (@mivorio)", share.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(screen.onContextItemSelected(menu.findItem(R.id.follow_user)));
        Intent follow = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, follow.getAction());
        // Follow opens the follow page for the tweet author's screen name.
        assertEquals("https://twitter.com/intent/follow?screen_name=mivorio", follow.getDataString());
    }

    @Test
    public void rateLimitStoresRetryTimeAndAsksNoNetworkUntilThen() throws Exception {
        // The budget is set so that the refresh is rate limited.
        TwitterHandler.setBudget(0, 2);
        refresh();
        String retry = screen.getSharedPreferences("TWITTER_PREFS", Context.MODE_PRIVATE).getString("RETRY_TIME", "");
        // RETRY_TIME is stored as epoch milliseconds in text form, and it must lie in the future.
        long retryTime = Long.parseLong(retry);
        assertTrue(retryTime > System.currentTimeMillis());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Twitter rate limit exceeded"));

        TwitterHandler.setBudget(900, 900);
        // Even with the budget restored, the refresh before the retry time must make no request,
        // so the stored time alone blocks it.
        int requests = TwitterHandler.requests();
        ShadowToast.reset();
        refresh();
        assertEquals(requests, TwitterHandler.requests());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Twitter rate limit exceeded"));

        // Sleeping until 100 ms past the stored time lets the next refresh go out, and it must
        // make exactly one request.
        Thread.sleep(retryTime - System.currentTimeMillis() + 100);
        TwitterHandler.post("mivorio", "After the limit");
        refresh();
        assertEquals(requests + 1, TwitterHandler.requests());
        assertEquals("After the limit", screen.adapter.getTweet(0).getText());
    }

    @Test
    public void serverErrorShowsMessageAndClearsLoading() throws Exception {
        // A 500 reply shows the server's message as a toast and leaves the 20 tweets in place.
        TwitterHandler.failWith(500);
        refresh();
        assertEquals("Internal error", ShadowToast.getTextOfLatestToast());
        assertEquals(20, screen.adapter.getItemCount());

        // With failWith(0), the next refresh succeeds and puts the new post on top.
        TwitterHandler.failWith(0);
        TwitterHandler.post("mivorio", "Back again");
        refresh();
        assertEquals("Back again", screen.adapter.getTweet(0).getText());
    }
}
