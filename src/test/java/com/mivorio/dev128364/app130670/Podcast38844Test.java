/*
 * Drives Podcast38844 and its episode screen under Robolectric against StubServer, with a fresh
 * ServiceHost running the app's services and MediaHost installed before each test. Setup and
 * teardown reuse Podcast38663Test's process handling, and the server is started before that fresh
 * process begins. Each test opens the list through open() or the episode screen through episode().
 * It then calls host.settle repeatedly until rows, menu entries or status text reach the asserted
 * state. Every wait is a bounded loop, so a screen that never gets there fails on the assertion
 * after the loop instead of hanging.
 */
package com.mivorio.dev128364.app130670;

import static com.mivorio.dev128364.app130670.Podcast38663Test.contextItem;
import static com.mivorio.dev128364.app130670.StartApp.list;
import static com.mivorio.dev128364.app130670.Podcast38663Test.rowMenu;
import static com.mivorio.dev128364.app130670.StartApp.rows;
import static com.mivorio.dev128364.app130670.StartApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import com.mivorio.dev128364.app130670.stub.SlowAudioHandler;
import com.mivorio.dev128364.app130670.stub.StubServer;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** Podcast38844 and its episode screen as the launcher opens them; download errors and cancels on the episode screen. */
@RunWith(RobolectricTestRunner.class)
public class Podcast38844Test {
    /**
     * Prefix of the cache service's broadcast actions and extra keys; it is joined to short names
     * below, so it must match the app package exactly or the filter and getStringExtra lookups
     * find nothing.
     */
    private static final String P = "com.mivorio.dev128364.app130670.";
    /**
     * Uri of the episode behind list row 0; the play test expects the service's current item to
     * hold exactly this string.
     */
    private static final String TALE3 = StubServer.BASE + "/podcast/tale3.mp3";
    /**
     * Replaced in every setup; tests read running services through get() and advance background
     * loading and service work with settle(ms) before asserting.
     */
    private ServiceHost host;

    @Before
    public void freshProcess() throws Exception {
        // The server comes up first so that anything the fresh process starts can already reach
        // it.
        Podcast38663Test.startServer();
        new Podcast38663Test().freshProcess();
        host = new ServiceHost();
        MediaHost.install();
    }

    @After
    public void endProcess() throws Exception {
        new Podcast38663Test().endProcess();
        // Gives service work still running after teardown 300 ms to finish before the next test's
        // setup runs.
        host.settle(300);
    }

    /**
     * Taps the launcher entry and polls up to 40 times at 100 ms (about 4 s) until the list shows
     * 3 rows, then settles 300 ms more; if the rows never come, the loop just ends and the
     * caller's row assertion fails.
     */
    private Podcast38844 open() throws Exception {
        Podcast38844 podcast = (Podcast38844) Podcast38663Test.tap("Podcast38844");
        for (int i = 0; i < 40 && rows(podcast) != 3; i++) {
            host.settle(100);
        }
        host.settle(300);
        return podcast;
    }

    /**
     * Starts the episode screen with the given intent and settles 500 ms so its track details are
     * on screen before the caller asserts on them.
     */
    private Podcast38844_Episode episode(Intent intent) throws Exception {
        Podcast38844_Episode episode = Podcast38663Test.start(Podcast38844_Episode.class, intent);
        host.settle(500);
        return episode;
    }

    @Test
    public void opensTapsAnEpisodeAndPlaysIt() throws Exception {
        Podcast38844 podcast = open();
        assertEquals(3, rows(podcast));
        // Clicking row 0 only queues the episode activity; the next line takes that intent from
        // the shadow and starts the screen itself.
        list(podcast).findViewHolderForAdapterPosition(0).itemView.performClick();
        Podcast38844_Episode episode = episode(shadowOf(podcast).getNextStartedActivity());
        assertEquals("Tale 3: The Lamp", text(episode, R.id.title_text));
        assertEquals("1 of 3", text(episode, R.id.track_text));
        assertEquals("A tale of a lamp.", text(episode, R.id.description_text));
        assertEquals("1:02:03", text(episode, R.id.time_total));
        episode.findViewById(R.id.play).performClick();
        // Play passes the item to AudioService; the 1 s settle lets streaming begin before service
        // state and the pause button are checked.
        host.settle(1000);
        AudioService service = host.get(AudioService.class);
        assertTrue(service.isStreaming());
        assertEquals(TALE3, service.getCurrentItem().uri);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void rowMenuFollowsTheCacheState() throws Exception {
        Podcast38844 podcast = open();
        // Row 2's menu before any download; the context item with id 11 in group 2 leaves the
        // service playing a local file, after which the same row's menu must switch to playback
        // controls and Delete download.
        assertEquals("[Download and play, Download, Stream, Share]", rowMenu(podcast, 2).toString());
        podcast.onContextItemSelected(contextItem(11, 2));
        host.settle(1500);
        assertTrue(host.get(AudioService.class).isPlayingLocalFile());
        assertEquals("[Pause, Stop, Rewind, Delete download, Share]", rowMenu(podcast, 2).toString());
    }

    @Test
    public void listMenuRefreshesWithTheSpinnerAndOpensPreferences() throws Exception {
        Podcast38844 podcast = open();
        // The refresh item is taken from the toolbar's inflated menu because the test watches that
        // item's action view expand while loading and collapse when done.
        MenuItem refresh = ((Toolbar) podcast.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        podcast.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        // Waits up to 40 × 100 ms for the refresh to end; the list must still hold 3 rows
        // afterwards.
        for (int i = 0; i < 40 && refresh.isActionViewExpanded(); i++) {
            host.settle(100);
        }
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(3, rows(podcast));
        // Preferences only needs an item carrying its id; the started intent must name
        // PodcastPreferences.
        podcast.onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(), shadowOf(podcast).getNextStartedActivity().getComponent().getClassName());
    }

    /** A rejected download and a cancelled one reach the episode screen; the cache service's broadcasts carry the track's uri. */
    @Test
    public void downloadErrorsAndCancelsReachTheEpisode() throws Exception {
        // Records the cache service's ERROR and CANCELLED broadcasts; the receiver is registered
        // before any download starts so none are missed, and CATEGORY_DEFAULT lets broadcasts that
        // carry that category still match.
        final List<Intent> cacheEvents = new ArrayList<>();
        IntentFilter filter = new IntentFilter(P + "AudioCache.broadcast.ERROR");
        filter.addAction(P + "AudioCache.broadcast.CANCELLED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                cacheEvents.add(intent);
            }
        }, filter);
        // The first track's download is expected to fail with an error, and the second's to stay
        // in progress long enough to be cancelled.
        String page = StubServer.BASE + "/audio/page.html";
        String slow = StubServer.BASE + "/audio/slow/long.mp3";
        Playlist playlist = new Playlist("Podcast38844/podcast_playlist_20", "Evening Tales");
        playlist.add(new AudioItem(AudioItem.MediaType.AUDIO, page, "Not audio", ""));
        playlist.add(new AudioItem(AudioItem.MediaType.AUDIO, slow, "Long tale", ""));
        // TRACK_INDEX below indexes into this playlist: 0 is the page url, 1 the slow file.
        Podcast38844_PlaylistManager.setCurrentPlaylist(playlist);

        Podcast38844_Episode episode = episode(new Intent(RuntimeEnvironment.getApplication(), Podcast38844_Episode.class).putExtra("TRACK_INDEX", 0));
        episode.onOptionsItemSelected(new RoboMenuItem(R.id.download));
        host.settle(1000);
        // The actual status text is passed as the failure message, so a mismatch shows what the
        // screen displayed.
        assertTrue(text(episode, R.id.status_text), text(episode, R.id.status_text).startsWith("Error: "));
        Intent error = null;
        // Other cache events may be recorded, so the loop keeps the last one whose FROM_URI is the
        // page url; if none matches, error stays null and the next line throws.
        for (Intent event : cacheEvents) {
            if (page.equals(event.getStringExtra(P + "extra.FROM_URI"))) {
                error = event;
            }
        }
        assertEquals(P + "AudioCache.broadcast.ERROR", error.getAction());
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").length() > 0);

        episode = episode(new Intent(RuntimeEnvironment.getApplication(), Podcast38844_Episode.class).putExtra("TRACK_INDEX", 1));
        episode.onOptionsItemSelected(new RoboMenuItem(R.id.download));
        // Cancelling is only tried once the screen reports Downloading, so the cancel hits a
        // running download.
        awaitStatus(episode, "Downloading");
        episode.onOptionsItemSelected(new RoboMenuItem(R.id.cancel_download));
        awaitStatus(episode, "Download cancelled");
        // The cancel must be the newest recorded event, and it must carry the slow file's uri.
        Intent cancelled = cacheEvents.get(cacheEvents.size() - 1);
        assertEquals(P + "AudioCache.broadcast.CANCELLED", cancelled.getAction());
        assertEquals(slow, cancelled.getStringExtra(P + "extra.FROM_URI"));

        // A second download of the same track after the cancel must complete, and the progress
        // bar's max must equal the file length passed through TimeFormat.scaleBytes.
        episode.onOptionsItemSelected(new RoboMenuItem(R.id.download));
        awaitStatus(episode, "Downloaded");
        assertEquals(TimeFormat.scaleBytes(SlowAudioHandler.LENGTH), ((ProgressBar) episode.findViewById(R.id.download_progress)).getMax());
    }

    /**
     * Polls every 30 ms, up to 100 times (about 3 s), for an exact status text, then asserts so a
     * timeout reports expected against actual text.
     */
    private void awaitStatus(Activity activity, String status) throws Exception {
        for (int i = 0; i < 100 && !status.equals(text(activity, R.id.status_text)); i++) {
            host.settle(30);
        }
        assertEquals(status, text(activity, R.id.status_text));
    }
}
