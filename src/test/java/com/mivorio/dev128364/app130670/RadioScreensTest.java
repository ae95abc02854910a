/*
 * Runs one playback walk-through over four further radio screens, each with its own row count and
 * live title. It then checks how single screens handle position text, status-page track info,
 * unreadable status pages and file tags. open() restarts the server, a new ServiceHost and
 * MediaHost for each screen, and it fails unless the expected row count appears. A test may call
 * open() twice, which replaces host. tearDown clears the shared statusPageBroken switch.
 */
package com.mivorio.dev128364.app130670;

import static com.mivorio.dev128364.app130670.StartApp.rows;
import static com.mivorio.dev128364.app130670.StartApp.list;
import static com.mivorio.dev128364.app130670.StartApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.mivorio.dev128364.app130670.stub.RadioStationHandler;
import com.mivorio.dev128364.app130670.stub.StubServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * Radio993, Radio994, Radio262661 and Radio262662 as the launcher opens them (services run by the
 * host, the stand-in station serving); then what differs from Radio992 in each.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioScreensTest {
    /**
     * Url of each screen's first station; the service's current uri must match it exactly.
     */
    private static final String LIVE = StubServer.BASE + "/radio/live/;stream";
    private ServiceHost host;

    @After
    public void tearDown() {
        RadioStationHandler.statusPageBroken = false;
    }

    /** Opens the screen from the launcher and waits until its expanded stations are listed. */
    private Activity open(String screen, int rows) throws Exception {
        StubServer.start();
        host = new ServiceHost();
        MediaHost.install();
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        Activity radio = StartApp.tap(launcher, screen);
        // Polls up to 40 × 100 ms for the row count, settles 200 ms, then asserts the count.
        for (int i = 0; i < 40 && rows(radio) != rows; i++) {
            host.settle(100);
        }
        host.settle(200);
        assertEquals(rows, rows(radio));
        return radio;
    }

    /**
     * The item id is the row position; group 6 requests that row's track info.
     */
    private static RoboMenuItem contextItem(int group, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        return item;
    }

    /**
     * Taps the live station's row: the service plays it and the control bar shows its state; pause
     * and stop reach the service; the menu shares the stream.
     */
    private void playsTheLiveStation(String screen, int rows, String title) throws Exception {
        Activity radio = open(screen, rows);
        // Each screen saves its playlist under its launcher label plus "_playlist.json".
        assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath(screen + "_playlist.json").isFile());
        list(radio).findViewHolderForAdapterPosition(0).itemView.performClick();
        host.settle(300);
        AudioService service = host.get(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals(LIVE, service.getCurrentItem().uri);
        assertEquals(title, text(radio, R.id.track_title));
        assertEquals(View.VISIBLE, radio.findViewById(R.id.pause).getVisibility());

        // The share text must join the title and live url as "Listening to <title> <url>".
        radio.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to " + title + " " + LIVE,
                shadowOf(radio).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        radio.findViewById(R.id.pause).performClick();
        host.settle(300);
        assertTrue(service.isPaused());
        radio.findViewById(R.id.stop).performClick();
        host.settle(300);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void radio993PlaysAStation() throws Exception {
        playsTheLiveStation("Radio993", 4, "Stub FM 993 live");
    }

    @Test
    public void radio994PlaysAStation() throws Exception {
        playsTheLiveStation("Radio994", 3, "Stub FM 994 live");
    }

    @Test
    public void radio262661PlaysAStation() throws Exception {
        playsTheLiveStation("Radio262661", 4, "Stub FM 262661 live");
    }

    @Test
    public void radio262662PlaysAStation() throws Exception {
        playsTheLiveStation("Radio262662", 3, "Stub FM 262662 live");
    }

    /** Radio262661 counted positions in seconds; the service sends milliseconds. */
    @Test
    public void radio262661ShowsThePositionInTheServicesUnit() throws Exception {
        Activity radio = open("Radio262661", 4);
        list(radio).findViewHolderForAdapterPosition(0).itemView.performClick();
        host.settle(300);
        // Sends position 65000 synchronously, so the screen must already show 1:05 (65 s is 1 min
        // 5 s) when the next line reads it.
        Intent position = new Intent("com.mivorio.dev128364.app130670.broadcast.POSITION_CHANGED");
        position.putExtra("com.mivorio.dev128364.app130670.extra.SEEK_POSITION", 65000);
        LocalBroadcastManager.getInstance(radio).sendBroadcastSync(position);
        assertEquals("1:05", text(radio, R.id.time_current));
    }

    /** Radio262662's track info goes through TrackFetchListener (was CacheStatusListener). */
    @Test
    public void radio262662TrackInfoOfALiveStreamShowsItsStatusPage() throws Exception {
        Activity radio = open("Radio262662", 3);
        radio.onContextItemSelected(contextItem(6, 0));
        host.settle(1000);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        String status = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
        // The status dialog must show the page's online line and listener limit.
        assertTrue(status, status.startsWith("Stream is online") && status.contains("Max listeners: 100"));
    }

    /** The stream-status listeners of Radio994 and Radio262661 remember a page that can't be read. */
    @Test
    public void radio994AndRadio262661RememberAnUnreadableStatusPage() throws Exception {
        // Set before either screen opens, so both status fetches get the unreadable page and both
        // screens must store the live url.
        RadioStationHandler.statusPageBroken = true;
        Radio994 radio994 = (Radio994) open("Radio994", 3);
        radio994.onContextItemSelected(contextItem(6, 0));
        host.settle(1000);
        assertEquals(LIVE, radio994.lastBadHtml);
        Radio262661 radio661 = (Radio262661) open("Radio262661", 4);
        radio661.onContextItemSelected(contextItem(6, 0));
        host.settle(1000);
        assertEquals(LIVE, radio661.lastBadHtml);
    }

    /**
     * A file's tags, read by the host from the stand-in's jingle.mp3: Radio993 through Radio993InfoCallback,
     * Radio262662 through TrackInfoLoadedCallback.
     */
    @Test
    public void trackInfoOfAFileShowsItsTags() throws Exception {
        // Each entry pairs a launcher label with its row count; row rows - 1 is the jingle file in
        // both, and its info dialog must show artist and album tags.
        Object[][] screens = {{"Radio993", 4}, {"Radio262662", 3}};
        for (Object[] screen : screens) {
            int rows = (Integer) screen[1];
            Activity radio = open((String) screen[0], rows);
            radio.onContextItemSelected(contextItem(6, rows - 1));
            host.settle(1000);
            Dialog info = ShadowDialog.getLatestDialog();
            assertTrue(info.isShowing());
            assertEquals("Stub FM", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
            assertEquals("Stub FM Idents", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
        }
    }
}
