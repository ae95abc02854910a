/*
 * Tests the RSS screens under Robolectric by opening each one from the launcher through
 * StartApp.tap and then calling ServiceHost.settle. Settling is what turns each recorded
 * startService into a real RssService run, so the feed served by StubServer reaches the
 * FeedContract tables and the list. The checks then read the list adapter, the action bar, the
 * refresh indicator and the stored rows through the application's content resolver. Other tests
 * call RssService.parse, DateParser and AspectRatioImageView directly, or follow a row tap into
 * the article pager. setUp must run first in every test: it starts the server and replaces the
 * previous test's ServiceHost.
 */
package com.mivorio.dev128364.app130670;

import static com.mivorio.dev128364.app130670.StartApp.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import com.mivorio.dev128364.app130670.stub.StubServer;
import java.lang.reflect.Field;
import java.util.Date;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The fixed 360x640 dp screen keeps row layouts and the number of rows laid out the same on every
 * run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class RssScreensTest {
    /**
     * Under Robolectric, startService is only recorded; a service runs only when this host's
     * settle or runStarts hands it over.
     */
    private ServiceHost host;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The feeds the screens fetch come from this server, so it has to be listening before any
        // screen opens.
        StubServer.start();
        // The constructor destroys services that an earlier test's host left running, so each test
        // starts with none.
        host = new ServiceHost();
        app = RuntimeEnvironment.getApplication();
    }

    /** Taps the screen on the launcher and lets its first refresh finish. */
    private Activity open(String screen) throws Exception {
        // setup() runs create, start and resume, so the launcher's list exists before the tap.
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        Activity activity = StartApp.tap(launcher, screen);
        // The settle gives the refresh that a screen starts on opening 1.5 s of real time to run
        // its service, write rows and update the list.
        host.settle(1500);
        return activity;
    }

    private Cursor items() {
        // The query has no projection or selection, so the cursor covers every stored item;
        // callers only count its rows.
        return app.getContentResolver().query(FeedContract.ItemsTable.CONTENT_URI, null, null, null, null);
    }

    @Test
    public void opensFromLauncherWithTheFeedAsCards() throws Exception {
        Activity activity = open("Rss17390");
        RecyclerView list = list(activity);
        // The served feed has four items, and each becomes one card.
        assertEquals(4, list.getAdapter().getItemCount());
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Harbour bridge reopens after repairs", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.date)).getText().length() > 0);
        assertEquals("RSS: World News", ((AppCompatActivity) activity).getSupportActionBar().getTitle().toString());
        // Once the first fetch has finished, the indicator must be off.
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swipe_container)).isRefreshing());
        Cursor channel = app.getContentResolver().query(FeedContract.ChannelsTable.CONTENT_URI, null, null, null, null);
        assertTrue(channel.moveToFirst());
        // After a fetch, the channel's last_update must hold a stamp that DateParser can read
        // back; refreshFeed depends on that stamp.
        assertNotNull(DateParser.parse(channel.getString(channel.getColumnIndexOrThrow("last_update"))));
    }

    @Test
    public void menuAndPullRefreshFetchTheFeedAgain() throws Exception {
        Activity activity = open("Rss17395");
        // The table is emptied first, so a count of four afterwards can only come from a new
        // fetch.
        app.getContentResolver().delete(FeedContract.ItemsTable.CONTENT_URI, null, null);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        host.settle(1000);
        assertEquals(4, items().getCount());

        app.getContentResolver().delete(FeedContract.ItemsTable.CONTENT_URI, null, null);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_container);
        // SwipeRefreshLayout has no public call that triggers a pull, so the test reads its
        // private listener by reflection and calls onRefresh, as the gesture would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        host.settle(1000);
        // This time the count is read through the adapter, so the check also covers the list being
        // updated from the refilled table.
        assertEquals(4, list(activity).getAdapter().getItemCount());
    }

    @Test
    public void itemsWithoutGuidOrLinkKeepOneRowAcrossRefreshes() throws Exception {
        Activity activity = open("Rss99204");
        shadowOf(activity).clickMenuItem(R.id.refresh);
        host.settle(1000);
        // The feed is fetched a second time here, on top of the fetch made on opening. The test
        // expects its six items to stay six rows in the table and in the list, rather than being
        // inserted again.
        assertEquals(6, items().getCount());
        assertEquals(6, list(activity).getAdapter().getItemCount());
    }

    @Test
    public void aFailedFetchLeavesTheListAndStopsTheIndicator() throws Exception {
        // Stopping the server held in the system property makes the next fetch fail at the
        // connection.
        Activity activity = open("Rss17390");
        ((com.sun.net.httpserver.HttpServer) System.getProperties().get("mivorio.stubserver")).stop(0);
        ((RSSActivityBase) activity).refreshFeed(true);
        ((RSSActivityBase) activity).showRefreshing();
        // The refresh is forced and the indicator is switched on by hand, so the assertions below
        // check what the failure path does to both.
        host.settle(1000);
        assertEquals(4, list(activity).getAdapter().getItemCount());
        // Even though the fetch failed, the indicator must end up off and the four rows from the
        // earlier fetch must remain.
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swipe_container)).isRefreshing());
    }

    @Test
    public void refreshesOnlyWhenOlderThanFiveMinutesUnlessForced() throws Exception {
        RSSActivityBase activity = (RSSActivityBase) open("Rss18264");
        // The fetch made on opening has just stamped last_update, so an unforced refresh starts no
        // service.
        activity.refreshFeed(false);
        assertNull(shadowOf(app).peekNextStartedService());

        ContentValues values = new ContentValues();
        // A stamp 4 minutes old is still inside the 5-minute window, so the refresh below still
        // starts nothing.
        values.put("last_update", DateParser.format(new Date(System.currentTimeMillis() - 4 * 60000)));
        app.getContentResolver().update(FeedContract.ChannelsTable.CONTENT_URI, values, null, null);
        activity.refreshFeed(false);
        assertNull(shadowOf(app).peekNextStartedService());

        // A forced refresh ignores the stamp and starts RssService, passing the screen's feed-URL
        // string in the URL extra.
        activity.refreshFeed(true);
        Intent started = shadowOf(app).peekNextStartedService();
        assertEquals(RssService.class.getName(), started.getComponent().getClassName());
        assertEquals(activity.getString(R.string.Rss18264_rss_feed_url), started.getStringExtra("URL"));
        // Settling also takes the recorded start off Robolectric's queue, so the peek below can
        // only find a start made after this point.
        host.settle(1000);

        // A stamp 6 minutes old is past the window, so the unforced refresh must start the
        // service.
        values.put("last_update", DateParser.format(new Date(System.currentTimeMillis() - 6 * 60000)));
        app.getContentResolver().update(FeedContract.ChannelsTable.CONTENT_URI, values, null, null);
        activity.refreshFeed(false);
        assertNotNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void channelInsertReturnsTheExistingRow() {
        ContentValues values = new ContentValues();
        values.put("title", "http://x/feed");
        values.put("link", "http://x/feed");
        // The update below changes the row between the two inserts, so the second insert can be
        // seen to return the existing row rather than replace it.
        android.net.Uri first = app.getContentResolver().insert(FeedContract.ChannelsTable.CONTENT_URI, values);
        ContentValues stamp = new ContentValues();
        stamp.put("last_update", "2026-01-01T00:00:00.000Z");
        app.getContentResolver().update(first, stamp, null, null);
        assertEquals(first, app.getContentResolver().insert(FeedContract.ChannelsTable.CONTENT_URI, values));
        Cursor row = app.getContentResolver().query(first, null, null, null, null);
        assertTrue(row.moveToFirst());
        // The stamp survives the second insert, which shows that insert kept the existing row.
        assertEquals("2026-01-01T00:00:00.000Z", row.getString(row.getColumnIndexOrThrow("last_update")));
    }

    private static byte[] feed(String name) throws Exception {
        // Reads a feed file straight from the server's data folder, so parse sees raw bytes with
        // no HTTP in between.
        return java.nio.file.Files.readAllBytes(new java.io.File(StubServer.DATA, "rss/" + name).toPath());
    }

    @Test
    public void readsRss2Rss1AndAtomAndRejectsAMalformedFeed() throws Exception {
        // Each row gives a file name, then the first item's title, link, date exactly as the feed
        // writes it, and the file name that ends its thumbnail URL. The rows cover RSS 2, RSS 1
        // (RDF) and Atom.
        String[][] expected = {
                {"news.rss", "Harbour bridge reopens after repairs", "http://127.0.0.1:18080/rss/articles/news-1.html", "Wed, 16 Dec 2026 08:00:00 +0000", "news-1.png"},
                {"science.rdf", "Comet visible to the naked eye", "http://127.0.0.1:18080/rss/articles/science-1.html", "2026-12-16T07:00:00+00:00", "science-1.png"},
                {"tech.atom", "A look at tiny single-board computers", "http://127.0.0.1:18080/rss/articles/tech-1.html", "2026-12-16T09:00:00Z", "tech-1.png"}};
        for (String[] feed : expected) {
            java.util.List<RssService.Item> items = RssService.parse(feed(feed[0]));
            assertEquals(4, items.size());
            RssService.Item item = items.get(0);
            assertEquals(feed[1], item.title);
            assertEquals(feed[2], item.link);
            // The date is compared with the feed's own text, so parse is expected to keep pubdate
            // verbatim rather than convert it.
            assertEquals(feed[3], item.pubdate);
            // The thumbnail URL itself is the failure message, so a mismatch shows what was found.
            assertTrue(item.thumb, item.thumb.endsWith(feed[4]));
            assertTrue(item.content.contains("full text"));
        }
        // A malformed feed must throw XmlPullParserException; if parse returns normally, the
        // AssertionError fails the test.
        try {
            RssService.parse(feed("malformed.rss"));
            throw new AssertionError("parsed");
        } catch (org.xmlpull.v1.XmlPullParserException expectedFailure) {
            // the list keeps what it had
        }
    }

    @Test
    public void dateParserReadsFeedFormatsAndItsOwnSortableStamp() {
        // t is the reference instant, and every form below must resolve to it.
        long t = DateParser.parse("2026-12-16T09:00:00Z").getTime();
        assertEquals(t, DateParser.parse("Wed, 16 Dec 2026 09:00:00 GMT").getTime());
        // The stated time 10:00 at +0100 is 09:00 UTC, which is the same instant as t.
        assertEquals(t, DateParser.parse("16 Dec 2026 10:00:00 +0100").getTime());
        // These two lines cover a two-digit year, and a time with no seconds.
        assertEquals(t, DateParser.parse("Wed, 16 Dec 26 09:00:00 +0000").getTime());
        assertEquals(t, DateParser.parse("16 Dec 26 09:00 GMT").getTime());
        assertEquals(t, DateParser.parse("2026-12-16T10:00:00.000+01:00").getTime());
        // A stamp from DateParser.format must parse back to the same millisecond.
        assertEquals(t, DateParser.parse(DateParser.format(new Date(t))).getTime());
        // A bare date is read as midnight UTC.
        assertEquals(DateParser.parse("2026-12-16T00:00:00Z"), DateParser.parse("2026-12-16"));
        // Text that matches no known format gives null rather than throwing.
        assertNull(DateParser.parse("yesterday"));
        // The formatted stamps must sort as text in time order, both one second apart and 40 days
        // apart. Because 40 days is longer than any month, the month field must change, so these
        // checks cover field order as well as seconds.
        assertTrue(DateParser.format(new Date(t)).compareTo(DateParser.format(new Date(t + 1000))) < 0);
        assertTrue(DateParser.format(new Date(t)).compareTo(DateParser.format(new Date(t + 86400000L * 40))) < 0);
    }

    @Test
    public void aspectRatioImageViewKeepsItsImageWhereOneSideIsUnbounded() {
        // The 200x100 bitmap gives a 2:1 width-to-height ratio. The height spec is UNSPECIFIED, so
        // the height has no bound.
        Drawable image = new BitmapDrawable(app.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        int unbounded = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        AspectRatioImageView both = aspectView(3, image);
        // With aspectKeep 3 and an exact width of 480, the height follows the image's ratio: 480 ×
        // 100 / 200 = 240.
        both.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), unbounded);
        assertEquals(480, both.getMeasuredWidth());
        assertEquals(240, both.getMeasuredHeight());
        AspectRatioImageView heightOnly = aspectView(2, image);
        // With aspectKeep 2 and a width of at most 480, the view reports the image's own 200x100.
        heightOnly.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.AT_MOST), unbounded);
        assertEquals(200, heightOnly.getMeasuredWidth());
        assertEquals(100, heightOnly.getMeasuredHeight());
    }

    private AspectRatioImageView aspectView(int keep, Drawable image) {
        // The custom attribute is passed as if it had been inflated from XML, so the view's
        // constructor reads it.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectKeep, String.valueOf(keep)).build();
        AspectRatioImageView view = new AspectRatioImageView(app, attrs);
        view.setImageDrawable(image);
        return view;
    }

    /**
     * Taps the list row at that position. It checks that the article screen is asked to open at
     * that position, builds the article screen from the started intent, and returns its pager; the
     * pager's context is that article activity.
     */
    private ViewPager openArticle(Activity list, int position) throws Exception {
        list(list).findViewHolderForAdapterPosition(position).itemView.performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(RSSClassicContentActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(position, intent.getIntExtra("POSITION", -1));
        Activity article = Robolectric.buildActivity(RSSClassicContentActivity.class, intent).setup().get();
        // The settle lets the pages' fragments be created, so their views exist when callers read
        // them.
        host.settle(500);
        ViewPager pager = (ViewPager) article.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(position, pager.getCurrentItem());
        return pager;
    }

    private static View currentPage(ViewPager pager) {
        // Gets the fragment at the current position from the adapter in order to reach its view.
        // The page has to have been laid out already, as it is after openArticle's settle.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        return page.getView();
    }

    @Test
    public void tappingAnItemShowsItsArticleAndUpReturns() throws Exception {
        Activity list = open("Rss17392");
        ViewPager pager = openArticle(list, 1);
        View page = currentPage(pager);
        assertEquals("New species of frog described", ((TextView) page.findViewById(R.id.title)).getText().toString());
        // The article body is loaded into the WebView as HTML data, so the body text is read from
        // the last data load.
        String html = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("full text"));

        Activity article = (Activity) pager.getContext();
        // With the up intent that the list passed along, Home starts the list screen again.
        shadowOf(article).clickMenuItem(android.R.id.home);
        assertEquals(Rss17392.class.getName(), shadowOf(article).getNextStartedActivity().getComponent().getClassName());

        // Without an up intent, home goes back instead of sharing.
        Intent intent = new Intent(article.getIntent()).putExtra("UP_INTENT", (Intent) null);
        Activity orphan = Robolectric.buildActivity(RSSClassicContentActivity.class, intent).setup().get();
        shadowOf(orphan).clickMenuItem(android.R.id.home);
        assertNull(shadowOf(orphan).getNextStartedActivity());
        assertTrue(orphan.isFinishing());
    }

    @Test
    public void openLinkInAppLoadsTheItemsPage() throws Exception {
        ViewPager pager = openArticle(open("Rss99200"), 0);
        WebView web = (WebView) currentPage(pager).findViewById(R.id.webview);
        // For this screen, the article page loads the item's link as a URL instead of HTML data.
        assertEquals("http://127.0.0.1:18080/rss/articles/culture-1.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void sharesTitleAndLinkFromTheListAndTheArticle() throws Exception {
        Activity list = open("Rss17390");
        // The row's own share button, not a tap on the row, starts a chooser that wraps the send
        // intent.
        list(list).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The shared text is the title, then a colon and a space, then the link.
        String text = "Harbour bridge reopens after repairs: http://127.0.0.1:18080/rss/articles/news-1.html";
        assertEquals(text, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        Activity article = (Activity) openArticle(list, 0).getContext();
        shadowOf(article).clickMenuItem(R.id.share);
        // The article's share menu item is expected to start an intent that carries EXTRA_TEXT
        // directly, with no chooser wrapped around it.
        assertEquals(text, shadowOf(article).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
