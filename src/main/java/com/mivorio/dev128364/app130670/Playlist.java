/*
 * Keeps an ordered list of audio items with a current index, moved by next and previous according
 * to the shuffle and repeat modes. PlaylistExpander gathers items either straight from resource
 * arrays or by fetching stream playlists and podcast feeds; build then copies its items and
 * metadata into a new Playlist. PlaylistLoader writes a playlist with a timestamp to a private
 * JSON file and rebuilds one from it. The index is -1 when nothing is selected, and out-of-range
 * indexes give -1 or null rather than throwing.
 */
package com.mivorio.dev128364.app130670;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of AudioItems with a current index, shuffle and repeat modes and some metadata.
 * Built on the screen side by {@link PlaylistExpander#withResources} (one item per array entry),
 * expanded by the playlist managers with {@link PlaylistExpander#expand} (stream playlists and
 * podcast feeds fetched over the network) and kept in a JSON file by {@link PlaylistLoader}.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the selection moves on: a user's next, or the end of the current track. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** How the playlist was made: from the app's arrays, or chosen by the user. */
    public enum PlaylistSource { AUTOMATIC, MANUAL }

    /**
     * One generator shared by all playlists for shuffle picks.
     */
    private static final Random RANDOM = new Random();

    public String id = "";
    public String title = "";
    /** Asset sub-folder of ASSET items; null or "" is the assets root. */
    public String folder;
    /** Metadata: author, subtitle, description, web link and image URL. */
    public String creator = "";
    public String annotation = "";
    public String info = "";
    public String location = "";
    public String image = "";
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The player's state for this playlist, as last seen by a screen; never null. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** Class name of the screen that shows this playlist (the notification reopens it). */
    public String ownerClassName = "";
    /** The id's prefix before "/", e.g. "Podcast38663". */
    public String ownerPrefix = "";

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no track is selected. Items are only ever appended, so an index that was valid
     * stays valid.
     */
    private int currentIndex = -1;

    public Playlist() {
    }

    /**
     * A null id or title becomes "", so comparisons and JSON writes never meet null.
     */
    public Playlist(String id, String title) {
        setId(id);
        this.title = title == null ? "" : title;
    }

    private void setId(String id) {
        this.id = id == null ? "" : id;
        // "Podcast38663/feed" gives the prefix "Podcast38663". An id with no slash, or one
        // starting with "/", keeps the whole id as its prefix.
        int slash = this.id.indexOf('/');
        ownerPrefix = slash > 0 ? this.id.substring(0, slash) : this.id;
    }

    /** Nothing to prepare: playlists are complete once built. Kept for the screens' call. */
    public static void checkState() {
    }

    /** True if some entry of the arrays must be fetched and expanded over the network. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        // Only entries present in both arrays are checked; the extra entries of the longer array
        // are ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.MediaType.fromToken(types[i]).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    /** The item at that index, or null. */
    public AudioItem get(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public void add(AudioItem item) {
        items.add(item);
    }

    public AudioItem getCurrentItem() {
        return get(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index, such as 5 in a 3-item list, clears the selection to -1 instead of
        // throwing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrent(int index) {
        // -1 is never current, so with no selection no index matches.
        return index >= 0 && index == currentIndex;
    }

    /** Same playlist by id (another instance may hold it, e.g. after a reload). */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id.equals(other.id);
    }

    /** The very same object. */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matching uses AudioItem.isSameAs rather than identity, and the first match wins.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Compares by exact uri. The first of duplicate uris is returned, and a null argument
            // matches nothing.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The uri of track i (the audio cache's key), or null. */
    public String getUri(int index) {
        AudioItem item = get(index);
        return item == null ? null : item.uri;
    }

    /** Moves the selection back one track, from the first to the last. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        // With no selection (-1), or at the first track, the selection wraps to the last: 3 items
        // at index 0 go to 2.
        currentIndex = currentIndex <= 0 ? items.size() - 1 : currentIndex - 1;
    }

    /**
     * Moves the selection on. At the end of a track, ONE_TRACK repeats it and the end of the list
     * stops (returns false) unless ALL_TRACKS; a manual next always wraps. SHUFFLE picks another
     * track at random.
     */
    public boolean next(AdvanceReason reason) {
        int size = items.size();
        if (size == 0) {
            return false;
        }
        // Repeating one track keeps the index and reports success, so the same track plays again.
        // A manual next skips this and moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // Shuffle applies only with two or more tracks. A single track falls through to the
        // sequential rules below.
        if (shuffleMode == ShuffleMode.SHUFFLE && size > 1) {
            if (!isValidIndex(currentIndex)) {
                currentIndex = RANDOM.nextInt(size);
            } else {
                // Draws from size - 1 slots and shifts draws at or past the current index up by
                // one, so the current track is never picked again. With size 5 and current 2, a
                // draw of 2 gives 3 and a draw of 1 stays 1.
                int next = RANDOM.nextInt(size - 1);
                currentIndex = next >= currentIndex ? next + 1 : next;
            }
            return true;
        }
        if (currentIndex + 1 < size) {
            currentIndex++;
            return true;
        }
        // At the last track a manual next wraps to 0. A completed track wraps only when repeating
        // all; otherwise false tells the caller the list has ended.
        if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /**
     * Builds playlists. With a Context (screen side) {@link #withResources} adds one item per
     * entry of the four arrays; with an id and title (playlist manager side) {@link #expand}
     * fetches stream playlists (.pls, .m3u) and podcast feeds (RSS 2.0 with iTunes tags) and adds
     * their streams or episodes. expand blocks; {@link #cancel} stops it between fetches.
     */
    public static class PlaylistExpander {
        /**
         * PENDING until expand starts, RUNNING while it works, then DONE, or CANCELLED once cancel
         * is called.
         */
        private enum State { PENDING, RUNNING, CANCELLED, DONE }

        public String key = "";
        public String title = "";
        public String folder;
        public String creator = "";
        public String annotation = "";
        public String info = "";
        public String location = "";
        public String image = "";
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName = "";

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * volatile because cancel may run on another thread while expand blocks in a fetch.
         */
        private volatile State state = State.PENDING;
        /**
         * The connection being read now, kept so that cancel can disconnect it from another
         * thread. It is null between fetches.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String key, String title) {
            this.key = key;
            this.title = title;
        }

        /** One item per array entry, no network. */
        public PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            // Items follow the files array. Shorter title, description or type arrays give "" for
            // the missing entries, and the state stays PENDING.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(AudioItem.MediaType.fromToken(at(types, i)), files[i], at(titles, i), at(descriptions, i)));
            }
            return this;
        }

        /**
         * Adds the entries, fetching and expanding stream playlists and podcast feeds. An entry
         * that cannot be fetched or holds nothing playable is left out.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Taken under the same lock as cancel, so a cancel that came first is not overwritten
            // by RUNNING.
            synchronized (this) {
                if (!isCancelled()) {
                    state = State.RUNNING;
                }
            }
            // Cancellation is checked before each entry, so only the entry being fetched can still
            // be in progress.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.MediaType type = AudioItem.MediaType.fromToken(at(types, i));
                String entryTitle = at(titles, i);
                String entryDescription = at(descriptions, i);
                // Entries that need no expansion are added as they are, without any fetch.
                if (!type.isExpandable()) {
                    items.add(new AudioItem(type, files[i], entryTitle, entryDescription));
                    continue;
                }
                try {
                    byte[] body = fetch(files[i]);
                    // A cancel during the fetch drops its result even if the body arrived.
                    if (isCancelled()) {
                        break;
                    }
                    // Podcast entries are read as feeds. Every other expandable type is read as a
                    // stream playlist, with its body decoded as UTF-8.
                    if (type == AudioItem.MediaType.PODCAST) {
                        items.addAll(parseFeed(body, entryTitle));
                    } else {
                        List<String> streams = parseStreamPlaylist(new String(body, StandardCharsets.UTF_8));
                        for (int n = 0; n < streams.size(); n++) {
                            // Several streams get numbered titles, such as "Radio (1)" and "Radio
                            // (2)"; a single stream keeps the entry title.
                            String streamTitle = streams.size() > 1 ? entryTitle + " (" + (n + 1) + ")" : entryTitle;
                            items.add(new AudioItem(AudioItem.MediaType.STREAM, streams.get(n), streamTitle, entryDescription));
                        }
                    }
                } catch (IOException | XmlPullParserException e) {
                    // A failed fetch, a non-200 answer or bad XML only skips this entry; the
                    // remaining entries are still expanded.
                    e.printStackTrace();
                }
            }
            // DONE is not set after a cancel, so build still sees CANCELLED.
            if (!isCancelled()) {
                state = State.DONE;
            }
            return this;
        }

        /** The playlist, or null when cancelled or when nothing playable was found. */
        public Playlist build() {
            // An empty result counts as failure only after expand has run. A withResources build
            // stays PENDING, so even an empty playlist is returned.
            if (isCancelled() || (items.isEmpty() && state != State.PENDING)) {
                return null;
            }
            Playlist playlist = new Playlist(key, title);
            playlist.folder = folder;
            playlist.creator = creator;
            playlist.annotation = annotation;
            playlist.info = info;
            playlist.location = location;
            playlist.image = image;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            // The items are copied into the new playlist, which starts with no current index.
            playlist.items.addAll(items);
            return playlist;
        }

        public void cancel() {
            synchronized (this) {
                // Shares expand's lock, so the two state changes cannot interleave.
                state = State.CANCELLED;
            }
            // Disconnecting makes a fetch blocked on another thread end with an IOException.
            // expand catches it, then sees the cancel at its next check.
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        private byte[] fetch(String url) throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Published before connecting, so that cancel can reach the request at any point.
            connection = c;
            try {
                // Connecting and reading each give up after 15 seconds with an IOException.
                c.setConnectTimeout(15000);
                c.setReadTimeout(15000);
                // Any status but 200 fails the entry; a 404, for example, gives "HTTP 404 for"
                // followed by the URL.
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + c.getResponseCode() + " for " + url);
                }
                try (InputStream in = c.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    // Reading stops at the end of the stream or once 4 MiB have been gathered. The
                    // last chunk may pass that limit by up to one 8 KiB buffer.
                    while ((n = in.read(buffer)) > 0 && out.size() < 4 * 1024 * 1024) {
                        out.write(buffer, 0, n);
                    }
                    return out.toByteArray();
                }
            } finally {
                // The connection is closed and cleared on every path, so cancel never disconnects
                // a finished request.
                c.disconnect();
                connection = null;
            }
        }

        /** Stream URLs of a .pls ("FileN=url") or .m3u (one URL per non-comment line) file. */
        static List<String> parseStreamPlaylist(String text) {
            List<String> streams = new ArrayList<>();
            // Splits on both "\n" and "\r\n" line endings; each line is trimmed before matching.
            for (String line : text.split("\\r?\\n")) {
                line = line.trim();
                int eq = line.indexOf('=');
                if (line.regionMatches(true, 0, "File", 0, 4) && eq > 4) {
                    line = line.substring(eq + 1).trim();
                }
                // Only http and https URLs are kept, so m3u comment lines such as "#EXTM3U" and
                // blank lines are skipped.
                if (line.startsWith("http://") || line.startsWith("https://")) {
                    streams.add(line);
                }
            }
            return streams;
        }

        /** Episodes of an RSS 2.0 feed with iTunes tags; the channel fills the metadata. */
        private List<AudioItem> parseFeed(byte[] body, String entryTitle) throws XmlPullParserException, IOException {
            List<AudioItem> episodes = new ArrayList<>();
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, prefixed tags keep their prefix in getName, which the
            // "itunes:" comparisons below rely on.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new ByteArrayInputStream(body), null);
            String channelTitle = entryTitle;
            AudioItem episode = null;
            boolean inImage = false;
            // Walks the events once. episode is non-null only between an item's start and end
            // tags, which separates item fields from channel fields.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.END_TAG) {
                    if ("item".equals(parser.getName()) && episode != null) {
                        // An item without an enclosure URL is dropped. Kept episodes get the
                        // current channel title as their album.
                        if (episode.uri.length() > 0) {
                            episode.album = channelTitle;
                            episodes.add(episode);
                        }
                        episode = null;
                    } else if ("image".equals(parser.getName())) {
                        inImage = false;
                    }
                    continue;
                }
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if ("item".equals(name)) {
                    episode = new AudioItem(AudioItem.MediaType.AUDIO, "", "", "");
                } else if ("enclosure".equals(name) && episode != null) {
                    String url = parser.getAttributeValue(null, "url");
                    // The url attribute is the playable address; a missing one leaves the uri
                    // empty, so the episode is dropped at its end tag.
                    episode.uri = url == null ? "" : url.trim();
                } else if ("itunes:image".equals(name) && episode == null) {
                    // Only an itunes:image outside any item sets the playlist image; one inside an
                    // item is ignored.
                    String href = parser.getAttributeValue(null, "href");
                    if (href != null) {
                        image = href;
                    }
                } else if ("image".equals(name)) {
                    // Inside the channel's image element only the url child is used, so its title
                    // does not replace the channel title.
                    inImage = true;
                } else if (episode != null) {
                    String text = parser.nextText().trim();
                    if ("title".equals(name)) {
                        episode.title = text;
                    } else if ("description".equals(name) || ("itunes:summary".equals(name) && episode.description.isEmpty())) {
                        // A description replaces any text read before it. itunes:summary is used
                        // only while the text is still empty.
                        episode.description = text;
                    } else if ("pubDate".equals(name)) {
                        episode.date = text;
                    } else if ("itunes:author".equals(name)) {
                        episode.author = text;
                        episode.artist = text;
                    } else if ("itunes:subtitle".equals(name)) {
                        episode.subtitle = text;
                    } else if ("itunes:duration".equals(name)) {
                        // "1:02:03" becomes 3723 seconds.
                        episode.duration = parseDuration(text);
                    }
                } else if (inImage) {
                    // The image element's url child gives the playlist image.
                    if ("url".equals(name)) {
                        image = parser.nextText().trim();
                    }
                } else if ("title".equals(name)) {
                    // Outside items and the image element, tags fill the expander's own title and
                    // metadata, which build copies into the playlist. The channel title also
                    // becomes the album of the episodes that end after it.
                    channelTitle = parser.nextText().trim();
                    title = channelTitle;
                } else if ("description".equals(name)) {
                    info = parser.nextText().trim();
                } else if ("itunes:author".equals(name)) {
                    creator = parser.nextText().trim();
                } else if ("itunes:subtitle".equals(name)) {
                    annotation = parser.nextText().trim();
                } else if ("link".equals(name)) {
                    location = parser.nextText().trim();
                }
            }
            return episodes;
        }

        /** "HH:MM:SS", "MM:SS" or seconds, in whole seconds; 0 when unreadable. */
        static int parseDuration(String text) {
            int seconds = 0;
            try {
                for (String part : text.split(":")) {
                    // Each part shifts the total by 60: "1:02:03" gives (1 * 60 + 2) * 60 + 3 =
                    // 3723, and "95" gives 95. An empty string or any non-numeric part gives 0.
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }

        private static String at(String[] array, int i) {
            // An out-of-range index, a null array or a null entry each give "".
            return array != null && i < array.length && array[i] != null ? array[i] : "";
        }
    }

    /**
     * Saves a playlist to a private JSON file with the time it was saved, and loads it back. A
     * missing file throws FileNotFoundException.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, CANCELLED, FAILED, DONE }

        /**
         * volatile so another thread can read the state of a load or save running elsewhere.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in ms since the epoch. */
        public long timestamp;

        /**
         * The playlist to save, or the one last rebuilt by getPlaylist.
         */
        private Playlist playlist;
        /**
         * The parsed file, set by load and read by getPlaylist.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            StringBuilder text = new StringBuilder();
            // A missing file ends here as a FileNotFoundException, which is an IOException, so the
            // state becomes FAILED and the caller gets the exception.
            try (FileInputStream in = context.openFileInput(filename);
                 BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    text.append(line).append('\n');
                }
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            try {
                json = new JSONObject(text.toString());
                // A file without a numeric timestamp is rejected the same way as one that is not
                // JSON.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Bad playlist file " + filename, e);
            }
            // Moves to DONE only from RUNNING, leaving any state set elsewhere in the meantime
            // untouched.
            if (state == LoaderState.RUNNING) {
                state = LoaderState.DONE;
            }
        }

        /** The loaded playlist, or null if none was loaded or the file is damaged. */
        public Playlist getPlaylist(Context context) {
            if (json == null) {
                // Before a successful load, this returns the playlist given to the constructor, or
                // null.
                return playlist;
            }
            try {
                JSONObject p = json.getJSONObject("playlist");
                Playlist result = new Playlist(p.getString("id"), p.optString("title"));
                // folder is written only when non-null, so a missing key restores null while ""
                // stays "".
                result.folder = p.has("folder") ? p.getString("folder") : null;
                result.creator = p.optString("creator");
                result.annotation = p.optString("annotation");
                result.info = p.optString("info");
                result.location = p.optString("location");
                result.image = p.optString("image");
                // optString turns a missing key into "" or the given default. An unknown enum name
                // throws IllegalArgumentException, which is caught below.
                result.source = PlaylistSource.valueOf(p.optString("source", PlaylistSource.AUTOMATIC.name()));
                result.shuffleMode = ShuffleMode.valueOf(p.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
                result.repeatMode = RepeatMode.valueOf(p.optString("repeatMode", RepeatMode.OFF.name()));
                result.ownerClassName = p.optString("ownerClassName");
                JSONArray array = p.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(AudioItem.MediaType.valueOf(o.getString("type")), o.getString("uri"),
                            o.optString("title"), o.optString("description"));
                    item.artist = o.optString("artist");
                    item.album = o.optString("album");
                    item.year = o.optString("year");
                    item.author = o.optString("author");
                    item.subtitle = o.optString("subtitle");
                    item.date = o.optString("date");
                    item.duration = o.optInt("duration");
                    result.items.add(item);
                }
                // A saved index beyond the restored items becomes -1.
                result.setCurrentIndex(p.optInt("currentIndex", -1));
                playlist = result;
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                // Marks the load as failed. json is kept, so a later call parses it again.
                state = LoaderState.FAILED;
                return null;
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONObject p = new JSONObject();
                // All metadata and the raw currentIndex go into one object. folder is added only
                // when set, as getPlaylist expects.
                p.put("id", playlist.id).put("title", playlist.title).put("creator", playlist.creator)
                        .put("annotation", playlist.annotation).put("info", playlist.info)
                        .put("location", playlist.location).put("image", playlist.image)
                        .put("source", playlist.source.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("ownerClassName", playlist.ownerClassName)
                        .put("currentIndex", playlist.currentIndex);
                if (playlist.folder != null) {
                    p.put("folder", playlist.folder);
                }
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("type", item.type.name()).put("uri", item.uri)
                            .put("title", item.title).put("description", item.description)
                            .put("artist", item.artist).put("album", item.album).put("year", item.year)
                            .put("author", item.author).put("subtitle", item.subtitle).put("date", item.date)
                            .put("duration", item.duration));
                }
                p.put("items", array);
                // The timestamp written to the file is also kept in this loader for the caller.
                timestamp = System.currentTimeMillis();
                byte[] bytes = new JSONObject().put("timestamp", timestamp).put("playlist", p).toString()
                        .getBytes(StandardCharsets.UTF_8);
                // MODE_PRIVATE replaces any earlier file of that name.
                try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(bytes);
                }
                state = LoaderState.DONE;
            } catch (JSONException | IOException e) {
                state = LoaderState.FAILED;
                // JSON errors are wrapped, so callers handle only IOException.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }
    }
}
