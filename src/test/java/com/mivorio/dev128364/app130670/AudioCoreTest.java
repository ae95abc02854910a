/*
 * Checks the audio core's rules under Robolectric, some against a local StubServer.
 * PlaylistExpander turns .pls and .m3u station files into streams, PlaylistLoader round-trips the
 * JSON file, and Radio992_PlaylistManager marks a file older than 24 hours STALE. CacheMetadata
 * parses a status page, and AudioService moves through a playlist under each repeat mode. The
 * player tests run with MediaHost installed and drive time by idling the main looper.
 */
package com.mivorio.dev128364.app130670;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import com.mivorio.dev128364.app130670.stub.StubServer;
import java.io.FileOutputStream;
import java.time.Duration;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The audio core's rules: stream-playlist expansion, the JSON file and its age, the status page, the player's order. */
@RunWith(RobolectricTestRunner.class)
public class AudioCoreTest {
    private static final String RADIO = StubServer.BASE + "/radio/";

    /**
     * Expands station files under the Radio992 folder, each titled "Station" and typed "playlist";
     * the first test shows build giving null when the only file is broken.
     */
    private static Playlist expand(String... files) {
        String[] none = new String[files.length];
        String[] types = new String[files.length];
        java.util.Arrays.fill(none, "Station");
        java.util.Arrays.fill(types, "playlist");
        return new Playlist.PlaylistExpander("Radio992/radio_playlist_7", "").expand(files, none, none, types).build();
    }

    @Test
    public void streamPlaylistsExpandToTheirStreamsAndABadFileToNothing() throws Exception {
        StubServer.start();
        Playlist playlist = expand(RADIO + "station.pls", RADIO + "station.m3u", RADIO + "broken.pls");
        // The two good files give three streams in file order; the broken one adds nothing and
        // does not stop the others.
        assertEquals(3, playlist.size());
        assertEquals(RADIO + "live/jazz", playlist.getUri(0));
        assertEquals(RADIO + "live/jazz-backup", playlist.getUri(1));
        assertEquals(RADIO + "live/news", playlist.getUri(2));
        // A stream taken from a station file is marked live.
        assertTrue(playlist.get(2).isLiveStream());
        assertNull(expand(RADIO + "broken.pls"));
    }

    @Test
    public void anExpanderCancelledBeforeItStartsBuildsNothing() throws Exception {
        StubServer.start();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Radio992/radio_playlist_7", "");
        // A cancel before expand leaves build with nothing to return.
        expander.cancel();
        String[] one = {"Station"};
        assertNull(expander.expand(new String[] {RADIO + "station.pls"}, one, one, new String[] {"playlist"}).build());
    }

    @Test
    public void theFileKeepsThePlaylistAndOneOlderThan24HoursIsStale() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist playlist = new Playlist.PlaylistExpander("Radio992/radio_playlist_7", "Radio").build();
        AudioItem item = new AudioItem(AudioItem.MediaType.AUDIO, RADIO + "jingle.mp3", "Jingle", "Short");
        item.artist = "Stub FM";
        item.duration = 12;
        playlist.add(item);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Saves under the app's files dir; a fresh loader reads it back, and every saved field
        // must match.
        new Playlist.PlaylistLoader(playlist).save(context, "Radio992_playlist.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "Radio992_playlist.json");
        Playlist back = loader.getPlaylist(context);
        assertTrue(back.isSamePlaylist(playlist));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, back.repeatMode);
        assertTrue(back.get(0).isSameAs(item));
        assertEquals("Stub FM", back.get(0).artist);
        assertEquals(12, back.get(0).duration);

        JSONObject json = new JSONObject(new String(java.nio.file.Files.readAllBytes(context.getFileStreamPath("Radio992_playlist.json").toPath()), "UTF-8"));
        // Back-dating the timestamp by 25 hours, 90,000,000 ms, puts the file one hour past the
        // 24-hour age the test checks.
        json.put("timestamp", System.currentTimeMillis() - 25L * 3600 * 1000);
        try (FileOutputStream out = context.openFileOutput("Radio992_playlist.json", Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
        Intent load = new Intent("com.mivorio.dev128364.app130670.Radio992.PlaylistManager.action.LOAD")
                .putExtra("com.mivorio.dev128364.app130670.PlaylistManager.extra.FILENAME", "Radio992_playlist.json");
        // onHandleIntent is called directly, so the LOAD runs on the test thread and the status
        // can be read right after.
        Robolectric.buildIntentService(Radio992_PlaylistManager.class, load).create().get().onHandleIntent(load);
        assertEquals(PlaylistStatus.STALE, Radio992_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void theStatusPageIsReadAndAnythingElseIsNot() {
        // Six numbers in order (current, status, peak, max and unique listeners, then bitrate),
        // followed by the song title, which keeps its own comma.
        CacheMetadata meta = CacheMetadata.parse("<html><body>3,1,10,100,2,128,Artist - Song, live</body></html>");
        assertEquals(3, meta.currentListeners);
        assertEquals(1, meta.streamStatus);
        assertEquals(10, meta.peakListeners);
        assertEquals(100, meta.maxListeners);
        assertEquals(2, meta.uniqueListeners);
        assertEquals(128, meta.bitrate);
        assertEquals("Artist - Song, live", meta.getSongTitle());
        // A page without the number list is not a status page, so parse gives null.
        assertNull(CacheMetadata.parse("<html><body>Server busy</body></html>"));
    }

    @Test
    public void nextPreviousAndRepeatFollowThePlaylist() throws Exception {
        MediaHost.install();
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Playlist playlist = new Playlist.PlaylistExpander("Radio992/radio_playlist_7", "").build();
        for (int i = 0; i < 3; i++) {
            // The query suffix gives three distinct URIs for one file.
            playlist.add(new AudioItem(AudioItem.MediaType.AUDIO, RADIO + "jingle.mp3?" + i, "Track " + i, ""));
        }
        service.setPlaylist(playlist);
        play(service, new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_TRACK_INDEX, 0));
        // Previous from track 0 wraps to the last track, 2, and next from 2 wraps to 0.
        play(service, new Intent(AudioService.ACTION_PREVIOUS));
        assertEquals(2, service.currentIndex);
        play(service, new Intent(AudioService.ACTION_NEXT));
        assertEquals(0, service.currentIndex);
        play(service, new Intent(AudioService.ACTION_NEXT));
        assertEquals(1, service.currentIndex);
        assertTrue(service.isPlaying());

        // ONE_TRACK stays on track 1 and keeps playing; OFF then advances to 2 and stops at the
        // end of the last track; ALL_TRACKS wraps from 2 back to 0.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        endTrack();
        assertEquals(1, service.currentIndex);
        assertTrue(service.isPlaying());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        endTrack();
        assertEquals(2, service.currentIndex);
        endTrack();
        assertTrue(service.isStopped());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(service, new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_TRACK_INDEX, 2));
        endTrack();
        assertEquals(0, service.currentIndex);
        assertTrue(service.isPlaying());
    }

    private static void play(AudioService service, Intent intent) {
        // Calls onStartCommand directly, then runs what the service posted to the main looper.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void endTrack() {
        // Idling past MediaHost.FILE_MILLIS lets the playing track reach its end and the
        // completion step run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MediaHost.FILE_MILLIS + 100));
    }
}
