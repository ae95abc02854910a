/*
 * Exercises Radio992 opened from MainActivity's launcher while StubServer serves stations,
 * ServiceHost runs the services and MediaHost is installed. Most tests start through open(), which
 * waits for five station rows. A test then drives rows, toolbar items or context menu items,
 * settles the host, and reads back AudioService state, broadcasts, dialogs, notifications or
 * started intents. RadioStationHandler.statusPageBroken is a static switch shared with the
 * server's handler. tearDown clears it so a test that sets it cannot leave it on for later tests.
 */
package com.mivorio.dev128364.app130670;

import static com.mivorio.dev128364.app130670.StartApp.rows;
import static com.mivorio.dev128364.app130670.StartApp.list;
import static com.mivorio.dev128364.app130670.StartApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import com.mivorio.dev128364.app130670.stub.RadioStationHandler;
import com.mivorio.dev128364.app130670.stub.StubServer;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Radio992 as the launcher opens it, with its services run by the host and the stand-in station serving. */
@RunWith(RobolectricTestRunner.class)
public class Radio992Test {
    /**
     * Url of the first station row; the service's current uri must equal it, ";stream" suffix
     * included.
     */
    private static final String LIVE = StubServer.BASE + "/radio/live/;stream";
    private ServiceHost host;

    @After
    public void tearDown() {
        // Runs after every test, whether or not it set the switch or passed.
        RadioStationHandler.statusPageBroken = false;
    }

    /**
     * Starts the server, host and media setup before the launcher is built, so the screen's first
     * playlist load can reach the server; then waits for the five expanded rows.
     */
    private Radio992 open() throws Exception {
        StubServer.start();
        host = new ServiceHost();
        MediaHost.install();
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        Radio992 radio = (Radio992) StartApp.tap(launcher, "Radio992");
        settleUntilRows(radio, 5);
        return radio;
    }

    /**
     * Polls up to 40 × 100 ms for the wanted row count, then settles 200 ms more; it does not
     * assert, so callers check the count themselves.
     */
    private void settleUntilRows(Radio992 radio, int rows) throws Exception {
        for (int i = 0; i < 40 && rows(radio) != rows; i++) {
            host.settle(100);
        }
        host.settle(200);
    }

    /**
     * The row must already be bound, because findViewHolderForAdapterPosition returns null for a
     * position without a laid-out holder and the click would then throw.
     */
    private void tapRow(Radio992 radio, int position) throws Exception {
        list(radio).findViewHolderForAdapterPosition(position).itemView.performClick();
        host.settle(300);
    }

    /**
     * In these tests the item id is the row position: group 6 asks the screen for that row's track
     * info, group 4 shares that row's track.
     */
    private static RoboMenuItem contextItem(int group, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        return item;
    }

    /**
     * Reads the newest started activity, which must be an ACTION_SEND share, and returns its text
     * extra.
     */
    private static String sharedText(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithStationsControlBarAndAdArea() throws Exception {
        Radio992 radio = open();
        RecyclerView list = list(radio);
        assertEquals(5, list.getAdapter().getItemCount());
        // Row 2's title carries "(2)", so the check also confirms the expanded playlist's order.
        assertEquals("Stub FM live", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.row_title)).getText());
        assertEquals("Stub Jazz (2)", ((TextView) list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.row_title)).getText());
        // Each control bar view and the ad layout must exist in the inflated screen.
        for (int id : new int[] {R.id.play, R.id.stop, R.id.track_title, R.id.time_current, R.id.contentAdLayout}) {
            assertNotNull(radio.findViewById(id));
        }
        assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(radio, R.id.time_current));
    }

    @Test
    public void firstStartLoadsThenExpandsAndSaves() throws Exception {
        // Keeps only the last dotted segment of each playlist manager action, in arrival order, so
        // the first-start sequence can be compared by name.
        final List<String> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        String prefix = Radio992_PlaylistManager.getPrefix() + "broadcast.";
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        open();
        // With no saved file, the first load reports PLAYLIST_NOT_LOADED and the expansion from
        // the server follows. Saving may come at any later point, so only its presence is checked,
        // together with the file on disk.
        assertEquals("PLAYLIST_NOT_LOADED", broadcasts.get(0));
        assertEquals("PLAYLIST_EXPANDED", broadcasts.get(1));
        assertTrue(broadcasts.contains("PLAYLIST_SAVED"));
        assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath("Radio992_playlist.json").isFile());
    }

    @Test
    public void tapPlaysInTheServiceThenPauseBlinksAndStopStops() throws Exception {
        Radio992 radio = open();
        tapRow(radio, 0);
        AudioService service = host.get(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals(LIVE, service.getCurrentItem().uri);
        assertEquals("Stub FM live", text(radio, R.id.track_title));
        assertEquals(View.VISIBLE, radio.findViewById(R.id.pause).getVisibility());
        // After 1.5 s of playback the position text must have moved off 0:00.
        host.settle(1500);
        assertNotEquals("0:00", text(radio, R.id.time_current));
        // Advances the main looper by 10 s; the live stream must still be playing and current
        // after that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(service.isPlaying());
        assertEquals(LIVE, service.getCurrentItem().uri);
        // The foreground notification's content intent must reopen Radio992.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Radio992.class.getName(), reopen.getComponent().getClassName());

        radio.findViewById(R.id.pause).performClick();
        host.settle(300);
        assertTrue(service.isPaused());
        // While paused, the time view's visibility toggles, so its value before and after a 600 ms
        // settle must differ.
        View time = radio.findViewById(R.id.time_current);
        int before = time.getVisibility();
        host.settle(600);
        assertNotEquals(before, time.getVisibility());

        radio.findViewById(R.id.stop).performClick();
        host.settle(300);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void pauseWhileConnectingStopsTrying() throws Exception {
        Radio992 radio = open();
        // Registers the live url with a duration of MediaHost.STREAM_MILLIS and a preparation
        // delay of -1, which in ShadowMediaPlayer means preparation never completes on its own.
        // The service therefore stays Preparing, and pause must stop it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE), new ShadowMediaPlayer.MediaInfo(MediaHost.STREAM_MILLIS, -1));
        tapRow(radio, 0);
        AudioService service = host.get(AudioService.class);
        assertEquals(AudioService.PlaybackState.Preparing, service.playbackState);
        assertEquals(View.VISIBLE, radio.findViewById(R.id.pause).getVisibility());
        radio.findViewById(R.id.pause).performClick();
        host.settle(300);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void menuSharesNowPlayingTextAndStreamUrl() throws Exception {
        Radio992 radio = open();
        tapRow(radio, 0);
        radio.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        // Share text is "Listening to", the title, a space, then the stream url.
        assertEquals("Listening to Stub FM live " + LIVE, sharedText(radio));
    }

    @Test
    public void menuRefreshExpandsWithSpinnerOnTheRefreshItem() throws Exception {
        Radio992 radio = open();
        // Fetched from the toolbar menu so the spinner in its action view can be observed
        // expanding and collapsing.
        android.view.MenuItem refresh = ((Toolbar) radio.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        radio.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        for (int i = 0; i < 40 && refresh.isActionViewExpanded(); i++) {
            host.settle(100);
        }
        assertFalse(refresh.isActionViewExpanded());
        // The refresh must end with the same five stations.
        assertEquals(5, list(radio).getAdapter().getItemCount());
    }

    @Test
    public void shuffleChosenInTheMenuOutlivesARefresh() throws Exception {
        Radio992 radio = open();
        radio.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        android.view.MenuItem refresh = ((Toolbar) radio.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        radio.onOptionsItemSelected(refresh);
        for (int i = 0; i < 40 && refresh.isActionViewExpanded(); i++) {
            host.settle(100);
        }
        // The SHUFFLE mode chosen before the refresh must still be set on the service's playlist
        // after the reload.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.get(AudioService.class).getPlaylist().shuffleMode);
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception {
        Radio992 radio = open();
        // A ProgressDialog shows while the status page is fetched; after settling, the info dialog
        // with the page's values replaces it.
        radio.onContextItemSelected(contextItem(6, 0));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.settle(1000);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        String status = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(status, status.startsWith("Stream is online"));
        // The status text must show the listener limit and bitrate from the page, and the title
        // must end with the handler's current song.
        assertTrue(status, status.contains("Max listeners: 100") && status.contains("Bitrate: 128 kbps"));
        assertTrue(((TextView) info.findViewById(R.id.title_text)).getText().toString().endsWith(RadioStationHandler.SONG));

        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the positive button closes it, asking info for row 2 must show the same dialog
        // object again with that row's title, and no ProgressDialog may remain showing.
        radio.onContextItemSelected(contextItem(6, 2));
        host.settle(1000);
        assertTrue(info.isShowing());
        String second = ((TextView) info.findViewById(R.id.title_text)).getText().toString();
        assertTrue(second, second.startsWith("Stub Jazz (2)"));
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown instanceof ProgressDialog && shown.isShowing());
        }
    }

    @Test
    public void anUnreadableStatusPageIsRememberedAndNotAskedAgain() throws Exception {
        Radio992 radio = open();
        // From here the server returns a page that cannot be read; the screen must store the url
        // in lastBadHtml.
        RadioStationHandler.statusPageBroken = true;
        radio.onContextItemSelected(contextItem(6, 0));
        host.settle(1000);
        assertEquals(LIVE, radio.lastBadHtml);
        ShadowDialog.getLatestDialog().dismiss();

        // With the page readable again, a repeat request for the same url skips the status fetch,
        // so the status view stays GONE.
        RadioStationHandler.statusPageBroken = false;
        radio.onContextItemSelected(contextItem(6, 0));
        host.settle(500);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void rowMenuSharesTheTrack() throws Exception {
        Radio992 radio = open();
        radio.onContextItemSelected(contextItem(4, 4));
        // Row 4 is the jingle file, so the share carries its own url.
        assertEquals("Listening to Station jingle " + StubServer.BASE + "/radio/jingle.mp3", sharedText(radio));
    }

    @Test
    public void restartWithin24HoursLoadsTheSavedPlaylist() throws Exception {
        // Writes a one-station playlist to the file name the screen loads from, just before the
        // launcher opens; the screen must list that single saved station.
        Playlist saved = new Playlist.PlaylistExpander("Radio992/radio_playlist_7", "").build();
        saved.add(new AudioItem(AudioItem.MediaType.STREAM, LIVE, "Saved station", ""));
        new Playlist.PlaylistLoader(saved).save(RuntimeEnvironment.getApplication(), "Radio992_playlist.json");
        StubServer.start();
        host = new ServiceHost();
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        Radio992 radio = (Radio992) StartApp.tap(launcher, "Radio992");
        settleUntilRows(radio, 1);
        assertEquals(1, list(radio).getAdapter().getItemCount());
        assertEquals("Saved station", ((TextView) list(radio).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.row_title)).getText());
    }

    @Test
    public void aStreamThatFailsShowsTheServiceErrorAsTitle() throws Exception {
        Radio992 radio = open();
        // Makes the media player throw IOException for jingle.mp3, so playing row 4 fails and the
        // title must show the service's error.
        ShadowMediaPlayer.addException(DataSource.toDataSource(StubServer.BASE + "/radio/jingle.mp3"), new IOException("unreachable"));
        tapRow(radio, 4);
        assertEquals("Unable to play Station jingle", text(radio, R.id.track_title));
    }
}
