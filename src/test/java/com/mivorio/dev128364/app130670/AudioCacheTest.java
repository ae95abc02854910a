/*
 * Runs AudioCacheService under Robolectric against a local StubServer, both bound, as the screens
 * use it, and through start intents. setUp clears the in-memory cache map, records every local
 * cache and downloader broadcast in events, and binds. Tests then poll with await until a cache
 * state or a broadcast appears, and tearDown unbinds and stops the service. Each wait goes through
 * host.settle with a millisecond count.
 */
package com.mivorio.dev128364.app130670;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import com.mivorio.dev128364.app130670.stub.SlowAudioHandler;
import com.mivorio.dev128364.app130670.stub.StubServer;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The audio cache as the radio and podcast screens use it: bound, and through its start intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String P = "com.mivorio.dev128364.app130670.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every received broadcast in arrival order; event() reads the latest match.
     */
    private final List<Intent> events = new ArrayList<>();
    private ServiceHost host;
    private AudioCacheService cache;
    private ServiceConnection connection;

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @Before
    public void setUp() throws Exception {
        AudioCacheService.putCacheMap("audio_cache.dat", null); // a new process has no maps yet
        host = new ServiceHost();
        IntentFilter filter = new IntentFilter();
        // Registered before bind, so broadcasts sent while binding are recorded too.
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // Downloader progress and cancellation come from a separate broadcast family, so they are
        // added separately.
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent);
            }
        }, filter);
        bind();
    }

    /** Ends the service as the screens leave it, so its receivers do not outlive the test. */
    @After
    public void tearDown() throws Exception {
        stop();
    }

    private void stop() throws Exception {
        // Unbinding alone leaves a started service running, so it is also stopped.
        app.unbindService(connection);
        app.stopService(new Intent(app, AudioCacheService.class));
        host.settle(200);
    }

    private void bind() throws Exception {
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder holds a reference to the service, so tests call it directly; the
                // active file ties those calls to the audio_cache.dat map.
                cache = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                cache.setActiveFile("audio_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                cache = null;
            }
        };
        app.bindService(new Intent(app, AudioCacheService.class), connection, Context.BIND_AUTO_CREATE);
        // Lets the connection be delivered; the assert fails setUp if it never is.
        host.settle(200);
        assertNotNull(cache);
    }

    private Intent start(String action, String uri) {
        // An explicit intent to the service, whose action and FROM_URI extra carry the package
        // prefix as the screens send them.
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", uri);
        app.startService(intent);
        return intent;
    }

    private void await(Callable<Boolean> done) throws Exception {
        // At most 100 rounds of 100 ms, about ten seconds of settling, before the final check
        // fails the test.
        for (int i = 0; i < 100 && !done.call(); i++) {
            host.settle(100);
        }
        assertTrue(done.call());
    }

    /** The last local broadcast of that action. */
    private Intent event(String action) {
        Intent found = null;
        // Keeps overwriting found, so the last matching broadcast wins.
        for (Intent intent : events) {
            if (intent.getAction().endsWith(action)) {
                found = intent;
            }
        }
        return found;
    }

    /**
     * Polls the bound service's status for uri until it equals state.
     */
    private void awaitState(final String uri, final CacheItem.CacheState state) throws Exception {
        await(() -> cache.getStatus(uri) == state);
    }

    @Test
    public void downloadReportsProgressAndKeepsTheFile() throws Exception {
        String uri = StubServer.BASE + "/audio/track1.mp3";
        Intent intent = start("DOWNLOAD", uri);
        intent.putExtra(P + "extra.AUTOPLAY", true);
        intent.putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 1, new Intent("autoplay"), 0));
        awaitState(uri, CacheItem.CacheState.DOWNLOADED);
        host.settle(100);

        byte[] served = Files.readAllBytes(new File(StubServer.DATA, "audio/track1.mp3").toPath());
        // The last PROGRESS broadcast must count the whole served file, both done and total.
        Intent progress = event("PROGRESS");
        assertEquals(served.length, progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(served.length, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        assertTrue(cache.hasCachedCopy(uri));
        assertArrayEquals(served, Files.readAllBytes(new File(cache.getFilePath(uri)).toPath()));
        assertEquals(cache.getFilePath(uri), event("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        // The autoplay PendingIntent was the first broadcast sent, and the service has left the
        // foreground once done.
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void askingAgainForACachedFileLeavesNoForegroundNotice() throws Exception {
        String uri = StubServer.BASE + "/audio/track1.mp3";
        start("DOWNLOAD", uri);
        awaitState(uri, CacheItem.CacheState.DOWNLOADED);
        host.settle(100);
        // A second request for a file already downloaded must not leave a foreground notice
        // behind.
        cache.download(uri, false);
        host.settle(300);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void htmlPageIsRejected() throws Exception {
        String uri = StubServer.BASE + "/audio/page.html";
        // The request is accepted; the content type is rejected later, leaving state ERROR, the
        // message in the FILE extra and no file on disk.
        assertTrue(cache.download(uri, false));
        awaitState(uri, CacheItem.CacheState.ERROR);
        assertEquals("Unacceptable content-type.", event("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE"));
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertFalse(cache.hasCachedCopy(uri));
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        // The slow endpoint keeps the download in DOWNLOADING long enough to cancel it.
        final String uri = StubServer.BASE + "/audio/slow/long.mp3";
        assertTrue(cache.download(uri, false));
        awaitState(uri, CacheItem.CacheState.DOWNLOADING);
        // Taken before cancelling, since the test then checks that this file is removed.
        final String path = cache.getFilePath(uri);
        cache.cancelDownload(uri);
        awaitState(uri, CacheItem.CacheState.CANCELLED);
        assertNotNull(event("FileDownloader.broadcast.CANCELLED"));
        await(() -> !new File(path).exists());
        // Waiting a further 1500 ms checks that nothing later moves the state off CANCELLED or
        // writes the file again.
        host.settle(1500);
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getStatus(uri));
        assertFalse(cache.hasCachedCopy(uri));
        assertFalse(new File(path).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        final String uri = StubServer.BASE + "/audio/track2.mp3";
        start("DOWNLOAD", uri);
        awaitState(uri, CacheItem.CacheState.DOWNLOADED);
        String path = cache.getFilePath(uri);
        assertTrue(new File(path).exists());

        // Deletion through the DELETE start intent; the DELETED broadcast names the removed path.
        start("DELETE", uri);
        await(() -> event("DELETED") != null);
        assertEquals(path, event("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.hasCachedCopy(uri));
    }

    @Test
    public void cacheMapSurvivesARestart() throws Exception {
        final String uri = StubServer.BASE + "/audio/track2.mp3";
        start("DOWNLOAD", uri);
        awaitState(uri, CacheItem.CacheState.DOWNLOADED);
        // A position in milliseconds, which must come back from the saved file.
        cache.setPlaybackPosition(uri, 42000);
        String file = cache.getLocalFilename(uri);
        AudioCacheService.saveCache(app, null); // the SAVE_CACHE intent
        await(() -> event("AudioCache.broadcast.SAVED") != null);

        // A new process: the service and the maps in memory are gone.
        stop();
        // Clearing the map after stop makes the next bind read the saved file instead of memory.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        bind();
        await(() -> event("LOADED") != null);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(uri));
        assertTrue(cache.hasCachedCopy(uri));
        assertEquals(file, cache.getLocalFilename(uri));
        assertEquals(42000, cache.getPlaybackPosition(uri));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        String uri = StubServer.BASE + "/audio/slow/other.mp3";
        assertTrue(cache.download(uri, false));
        // The active file switches mid-download, and the finished download must still land in the
        // map that was active when it began.
        cache.setActiveFile("Radio994_cache.dat"); // another screen's cache becomes active
        await(() -> event("AudioCache.broadcast.DOWNLOADED") != null);

        AudioCacheMap first = AudioCacheService.findCacheMap("audio_cache.dat");
        assertTrue(first.hasCachedCopy(uri));
        assertEquals(SlowAudioHandler.LENGTH, new File(first.getFilePath(uri)).length());
        // The now-active Radio994 map knows nothing of it.
        assertFalse(cache.isCached(uri));
    }
}
