/*
 * Robolectric tests that open Podcast38663 and its episode screen through the launcher, with a
 * ServiceHost running AudioService and AudioCacheService, MediaHost giving each media source a
 * duration, and StubServer serving the feed and the episode files. Every screen a test starts is
 * kept in SCREENS, so endProcess can destroy them in reverse order and then stop both services.
 * freshProcess clears the static cache maps and current playlists that would otherwise carry from
 * one test into the next in the same JVM. Tests act on the UI, then call host.settle with a
 * millisecond count before checking the result, and waits on a condition loop with a fixed bound.
 */
package com.mivorio.dev128364.app130670;

import static com.mivorio.dev128364.app130670.StartApp.rows;
import static com.mivorio.dev128364.app130670.StartApp.list;
import static com.mivorio.dev128364.app130670.StartApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.mivorio.dev128364.app130670.stub.StubServer;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/** Podcast38663 and its episode screen as the launcher opens them, with the services run by the host and the stand-in feed. */
@RunWith(RobolectricTestRunner.class)
public class Podcast38663Test {
    static final String FEED = StubServer.BASE + "/podcast/feed38663.xml";
    /**
     * The feed lists its rows newest first, so row 0 is episode 3, row 1 this episode 2, and row 2
     * episode 1.
     */
    static final String EP2 = StubServer.BASE + "/podcast/ep2.mp3";
    /**
     * Static and so shared by all tests; endProcess empties it after each one.
     */
    static final List<ActivityController<? extends Activity>> SCREENS = new ArrayList<>();
    /**
     * JUnit makes a new instance for each test, so this stays null in tests that never call open,
     * and endProcess then skips the settle.
     */
    private ServiceHost host;

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    /** A new process has no cache maps and no current playlists yet. */
    @Before
    public void freshProcess() {
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("Podcast38663_cache.dat", null);
        AudioCacheService.putCacheMap("Podcast38844_cache.dat", null);
        Podcast38663_PlaylistManager.setCurrentPlaylist(null);
        Podcast38844_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Leaves the screens and ends the services, so that no receiver of theirs outlives the test. */
    @After
    public void endProcess() throws Exception {
        // Walking backwards destroys the last-started screen first, such as the episode before the
        // list and the list before the launcher; setup left each one resumed, so pause, stop and
        // destroy follow the normal order.
        for (int i = SCREENS.size() - 1; i >= 0; i--) {
            SCREENS.get(i).pause().stop().destroy();
        }
        SCREENS.clear();
        // The services are stopped only after the screens that use them are gone.
        RuntimeEnvironment.getApplication().stopService(new Intent(RuntimeEnvironment.getApplication(), AudioService.class));
        RuntimeEnvironment.getApplication().stopService(new Intent(RuntimeEnvironment.getApplication(), AudioCacheService.class));
        if (host != null) {
            host.settle(300);
        }
    }

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup drives the screen through create, start and resume, so its views and menu are
        // ready when it is returned.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        SCREENS.add(controller);
        return controller.get();
    }

    /** The launcher's row of that screen tapped, and the screen it starts. */
    static Activity tap(String simpleName) throws Exception {
        Activity launcher = start(MainActivity.class, null);
        List<String> classes = java.util.Arrays.asList(launcher.getResources().getStringArray(R.array.activity_000_classes));
        // The array holds full class names, so the simple name gets the package in front, e.g.
        // "Podcast38663" becomes the package name plus ".Podcast38663".
        int position = classes.indexOf(launcher.getPackageName() + "." + simpleName);
        android.widget.ListView list = (android.widget.ListView) launcher.findViewById(R.id.list);
        // performItemClick needs a row view, so one is built from the adapter; the position is
        // also passed as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // The screen is built with the launcher's own intent, so its extras reach it, and start
        // adds it to SCREENS for teardown.
        return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    private Podcast38663 open() throws Exception {
        // The host is made before the launcher tap, so the services the screen starts are run by
        // this test's host.
        host = new ServiceHost();
        MediaHost.install();
        Podcast38663 podcast = (Podcast38663) tap("Podcast38663");
        // Waits in steps of 100 ms, at most 40 of them, until the feed's 3 rows are in the list,
        // then settles 300 ms more for work that follows the rows.
        for (int i = 0; i < 40 && rows(podcast) != 3; i++) {
            host.settle(100);
        }
        host.settle(300);
        return podcast;
    }

    private Podcast38663_Episode tapEpisode(Podcast38663 podcast, int position) throws Exception {
        // The click records the episode intent on the list screen; that intent then builds the
        // episode screen.
        list(podcast).findViewHolderForAdapterPosition(position).itemView.performClick();
        Intent intent = shadowOf(podcast).getNextStartedActivity();
        Podcast38663_Episode episode = start(Podcast38663_Episode.class, intent);
        host.settle(500);
        return episode;
    }

    /** The row's long-press menu as its titles. */
    static List<String> rowMenu(Activity activity, int position) {
        // ContextMenuBuilder serves as a real context menu; the cast fails with ClassCastException
        // unless the screen implements AudioListAdapter.ContextMenuListener.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((AudioListAdapter.ContextMenuListener) activity).onItemContextMenu(menu, position);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    static RoboMenuItem contextItem(int group, int index) {
        // RoboMenuItem's id becomes the row index and the group chooses the action: in these tests
        // group 12 downloads, 14 streams and 19 deletes a download.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        return item;
    }

    static String sharedText(Activity activity) {
        // Consumes the next started intent, so a second share needs a second call.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static boolean visible(Activity activity, int id) {
        // Invalidating and then idling the main looper makes the menu be prepared again, so
        // visibility follows the screen's present state; an item not found counts as hidden.
        activity.invalidateOptionsMenu();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
        return item != null && item.isVisible();
    }

    @Test
    public void opensWithTheFeedsEpisodesExpandedAndSaved() throws Exception {
        final List<String> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        // Each short name becomes an action under the PlaylistManager broadcast prefix; the
        // receiver later cuts the text after the last '.', turning the full action back into e.g.
        // "PLAYLIST_SAVED".
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
            filter.addAction("com.mivorio.dev128364.app130670.Podcast38663.PlaylistManager.broadcast." + name);
        }
        // An intent matches only if the filter holds every category it carries, so this admits
        // broadcasts sent with CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before open, so the first broadcasts of the load are caught.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        Podcast38663 podcast = open();
        assertEquals(3, rows(podcast));
        View row = list(podcast).findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Episode 3: Rivers", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.row_details)).getText().toString().contains("09 Dec 2026"));
        // Only the first two positions are fixed: with no playlist in a fresh process, loading
        // fails before the feed is expanded; the save may come at any point after.
        assertEquals("PLAYLIST_NOT_LOADED", broadcasts.get(0));
        assertEquals("PLAYLIST_EXPANDED", broadcasts.get(1));
        assertTrue(broadcasts.contains("PLAYLIST_SAVED"));
        assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath("Podcast38663_playlist.json").isFile());
    }

    @Test
    public void tapOpensTheEpisodeWithItsDetails() throws Exception {
        Podcast38663_Episode episode = tapEpisode(open(), 1);
        assertEquals("Episode 2: Hills", text(episode, R.id.title_text));
        assertEquals("2 of 3", text(episode, R.id.track_text));
        assertEquals("Dec 2", text(episode, R.id.date_text));
        assertEquals("The second talk, about hills.", text(episode, R.id.description_text));
        // The status reads "Not downloaded" because freshProcess left no cache entry for EP2.
        assertEquals("Not downloaded", text(episode, R.id.status_text));
        assertEquals("9:05", text(episode, R.id.time_total));
    }

    @Test
    public void episodePlaysPausesRewindsAndStops() throws Exception {
        Podcast38663_Episode episode = tapEpisode(open(), 1);
        episode.findViewById(R.id.play).performClick();
        host.settle(1500);
        AudioService service = host.get(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals(EP2, service.getCurrentItem().uri);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        // A clock still at "0:00" after the settle would mean playback never moved.
        assertFalse("0:00".equals(text(episode, R.id.time_current)));

        episode.findViewById(R.id.pause).performClick();
        host.settle(300);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());

        episode.onOptionsItemSelected(new RoboMenuItem(R.id.rewind));
        host.settle(200);
        // Rewind while paused brings the position back to 0.
        assertEquals(0, service.getPosition());
        episode.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.settle(300);
        assertTrue(service.isStopped());
    }

    @Test
    public void episodeDownloadsThenDeletesTheFile() throws Exception {
        Podcast38663_Episode episode = tapEpisode(open(), 1);
        // Before the download only Download is offered; after it the two items swap, and Delete
        // brings the status to "Deleted".
        assertTrue(visible(episode, R.id.download));
        assertFalse(visible(episode, R.id.delete));
        episode.onOptionsItemSelected(new RoboMenuItem(R.id.download));
        host.settle(1500);
        AudioCacheService cache = host.get(AudioCacheService.class);
        assertTrue(cache.hasCachedCopy(EP2));
        // The path is kept, so the check after Delete looks at the same file the download wrote.
        File file = new File(cache.getFilePath(EP2));
        assertTrue(file.isFile());
        assertEquals("Downloaded", text(episode, R.id.status_text));
        assertFalse(visible(episode, R.id.download));
        assertTrue(visible(episode, R.id.delete));

        episode.onOptionsItemSelected(new RoboMenuItem(R.id.delete));
        host.settle(500);
        assertFalse(file.exists());
        assertEquals("Deleted", text(episode, R.id.status_text));
    }

    @Test
    public void episodeSharesAndOpensPreferences() throws Exception {
        Podcast38663_Episode episode = tapEpisode(open(), 1);
        episode.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        String shared = sharedText(episode);
        // Only the start and the end are checked; the text is also the failure message, so a
        // mismatch shows what was shared.
        assertTrue(shared, shared.startsWith("Listening to Episode 2: Hills (Ada Host, Morning Notes, Dec 2") && shared.endsWith(") " + EP2));
        episode.onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rowMenuFollowsTheCacheStateAndStreams() throws Exception {
        Podcast38663 podcast = open();
        // Row 1's menu before and after group 12 downloads it: the download choices give way to
        // Play and Delete download.
        assertEquals("[Download and play, Download, Stream, Share]", rowMenu(podcast, 1).toString());
        podcast.onContextItemSelected(contextItem(12, 1));
        host.settle(1500);
        assertEquals("[Play, Delete download, Share]", rowMenu(podcast, 1).toString());

        // Streams row 0, episode 3; while it plays, row 0's menu adds Pause, Stop and Rewind.
        podcast.onContextItemSelected(contextItem(14, 0));
        host.settle(500);
        AudioService service = host.get(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals(StubServer.BASE + "/podcast/ep3.mp3", service.getCurrentItem().uri);
        assertEquals("[Download and play, Download, Stream, Pause, Stop, Rewind, Share]", rowMenu(podcast, 0).toString());

        // Group 19 on row 1 removes EP2's cached copy.
        podcast.onContextItemSelected(contextItem(19, 1));
        host.settle(500);
        assertFalse(host.get(AudioCacheService.class).hasCachedCopy(EP2));
    }

    @Test
    public void twoEpisodesQueuedForDownloadBothEndDownloaded() throws Exception {
        Podcast38663 podcast = open();
        // Two downloads, rows 1 and 2 (episodes 2 and 1), are queued with no settle between, so
        // the second is asked for while the first may still run.
        podcast.onContextItemSelected(contextItem(12, 1));
        podcast.onContextItemSelected(contextItem(12, 2));
        host.settle(2500);
        AudioCacheService cache = host.get(AudioCacheService.class);
        assertTrue(cache.hasCachedCopy(EP2));
        assertTrue(cache.hasCachedCopy(StubServer.BASE + "/podcast/ep1.mp3"));
    }

    @Test
    public void listMenuRefreshesWithTheSpinnerThenSharesAndStops() throws Exception {
        Podcast38663 podcast = open();
        // The refresh item is taken from the toolbar's own menu, so its action view state can be
        // read after the call.
        MenuItem refresh = ((Toolbar) podcast.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        podcast.onOptionsItemSelected(refresh);
        // The expanded action view is the spinner shown while the feed reloads; the loop waits up
        // to 40 steps of 100 ms for it to close.
        assertTrue(refresh.isActionViewExpanded());
        for (int i = 0; i < 40 && refresh.isActionViewExpanded(); i++) {
            host.settle(100);
        }
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(3, rows(podcast));

        // Streams row 2, episode 1, so the share below must end with that episode's URL.
        podcast.onContextItemSelected(contextItem(14, 2));
        host.settle(500);
        podcast.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        // The repeat mode lands on the playlist the service holds.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.get(AudioService.class).getPlaylist().repeatMode);
        podcast.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertTrue(sharedText(podcast).endsWith(StubServer.BASE + "/podcast/ep1.mp3"));
        podcast.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.settle(300);
        assertTrue(host.get(AudioService.class).isStopped());
    }

    @Test
    public void preferencesShowTheChosenPlayModeAsSummary() throws Exception {
        PodcastPreferences prefs = start(PodcastPreferences.class, null);
        assertEquals("Preferences", prefs.getSupportActionBar().getTitle().toString());
        assertTrue((prefs.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) prefs.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // No value is stored yet, so the summary shows the Stream entry; after setValue it shows
        // the label of the DOWNLOAD entry, and readPlayMode reads that value back as
        // PlaybackMode.DOWNLOAD.
        assertEquals("Stream", mode.getSummary().toString());
        mode.setValue("DOWNLOAD");
        assertEquals("Download and play", mode.getSummary().toString());
        assertEquals(PlaybackMode.DOWNLOAD, PodcastPreferences.readPlayMode(prefs));
    }

    /** Play on the episode screen: streams in STREAM mode, downloads then plays in DOWNLOAD mode, and plays a cached file from the cache. */
    @Test
    public void playFollowsThePlayModeAndTheCache() throws Exception {
        Podcast38663 podcast = open();
        Podcast38663_Episode episode = tapEpisode(podcast, 1);
        episode.findViewById(R.id.play).performClick();
        host.settle(500);
        AudioCacheService cache = host.get(AudioCacheService.class);
        AudioService service = host.get(AudioService.class);
        // In the default mode Play streams the episode and caches nothing.
        assertTrue(service.isStreaming());
        assertFalse(cache.hasCachedCopy(EP2));
        // Stopped with no settle, as the next step is the preference write.
        episode.onOptionsItemSelected(new RoboMenuItem(R.id.stop));

        // commit writes at once, so the episode screen opened next reads DOWNLOAD.
        PreferenceManager.getDefaultSharedPreferences(episode).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        episode = tapEpisode(podcast, 1);
        episode.findViewById(R.id.play).performClick();
        // The longer settle covers the download and then the start of local playback.
        host.settle(2000);
        assertTrue(cache.hasCachedCopy(EP2));
        assertTrue(service.isPlaying());
        assertTrue(service.isPlayingLocalFile());

        episode.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.settle(300);
        // The file's time is noted, so the third Play can be checked not to download again: an
        // equal time means the cached copy was played.
        long downloaded = new File(cache.getFilePath(EP2)).lastModified();
        episode.findViewById(R.id.play).performClick();
        host.settle(500);
        assertTrue(service.isPlayingLocalFile());
        assertEquals(downloaded, new File(cache.getFilePath(EP2)).lastModified());
    }

    @Test
    public void feedParseReadsDurationFormsSkipsAnItemWithoutEnclosureAndRejectsAMalformedFeed() throws Exception {
        // The feed has an item without an enclosure, so 3 entries remain; durations in different
        // forms all come out in seconds, e.g. 3723 is 1 hour, 2 minutes and 3 seconds and 545 is 9
        // minutes and 5 seconds.
        Playlist playlist = new Playlist.PlaylistExpander("t/feed", "").expand(
                new String[] {StubServer.BASE + "/podcast/test_feed.xml"}, new String[] {"x"}, new String[] {""}, new String[] {"podcast"}).build();
        assertEquals(3, playlist.size());
        assertEquals(3723, playlist.get(0).duration);
        assertEquals(545, playlist.get(1).duration);
        assertEquals(300, playlist.get(2).duration);
        assertEquals("Test Show", playlist.get(0).album);
        assertTrue(playlist.get(0).isDownloadable());
        // A malformed feed makes build return null rather than a partial playlist.
        assertNull(new Playlist.PlaylistExpander("t/bad", "").expand(
                new String[] {StubServer.BASE + "/podcast/test_malformed.xml"}, new String[] {"x"}, new String[] {""}, new String[] {"podcast"}).build());
    }
}
