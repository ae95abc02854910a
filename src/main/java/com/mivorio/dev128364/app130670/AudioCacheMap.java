package com.mivorio.dev128364.app130670;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache records of one cache file, by track URI, least recently used first. Past its capacity
 * the eldest record is dropped and its local file deleted, which evictionListener hears of. Status
 * changes go to statusCallback. Methods are synchronized because the saver and loader services
 * read and fill maps on their worker threads.
 */
public class AudioCacheMap {

    public interface EvictionListener {
        void onFileDeleted(String fromUri, String toPath, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final int FILE_MAGIC = 0x41434d31; // "ACM1"

    public StatusListener statusCallback;
    public EvictionListener evictionListener;

    private final int capacity;
    private final String directory;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, EvictionListener evictionListener) {
        this.capacity = capacity;
        this.evictionListener = evictionListener;
        File dir = cacheDirectory(MivorioApplication.getAppContext());
        directory = dir != null ? dir.getAbsolutePath() : "";
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() > AudioCacheMap.this.capacity) {
                    evict(eldest.getKey(), eldest.getValue());
                    return true;
                }
                return false;
            }
        };
    }

    /** The directory downloads are kept in: external app storage where there is one. */
    static File cacheDirectory(Context context) {
        if (context == null) {
            return null;
        }
        File dir = context.getExternalFilesDir("audio_cache");
        return dir != null ? dir : new File(context.getFilesDir(), "audio_cache");
    }

    private void evict(String key, CacheItem item) {
        if (item.fileName != null && item.fileName.length() > 0) {
            File file = new File(directory, item.fileName);
            if (file.exists()) {
                boolean deleted = file.delete();
                if (evictionListener != null) {
                    evictionListener.onFileDeleted(key, file.getAbsolutePath(), deleted);
                }
            }
        }
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** Takes in the other map's records; a record of a kept copy is not replaced by one without. */
    public synchronized void merge(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        for (Map.Entry<String, CacheItem> entry : other.snapshot().entrySet()) {
            CacheItem mine = items.get(entry.getKey());
            if (mine == null || !mine.downloaded || entry.getValue().downloaded) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    private synchronized LinkedHashMap<String, CacheItem> snapshot() {
        LinkedHashMap<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }

    public synchronized boolean isCached(String key) {
        return key != null && items.containsKey(key);
    }

    public synchronized boolean hasCachedCopy(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.downloaded;
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public void setStatus(String key, CacheItem.CacheState status) {
        setProgressAndStatus(key, -1, status);
    }

    public synchronized int getProgress(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.progress : 0;
    }

    public synchronized void setProgress(String key, int percent) {
        if (key != null) {
            item(key).progress = percent;
        }
    }

    /** A negative percent leaves the progress as it is. */
    public void setProgressAndStatus(String key, int percent, CacheItem.CacheState status) {
        boolean changed;
        synchronized (this) {
            if (key == null || status == null) {
                return;
            }
            boolean added = !items.containsKey(key);
            CacheItem item = item(key);
            if (percent >= 0) {
                item.progress = percent;
            }
            changed = added || item.state != status;
            item.state = status;
        }
        StatusListener listener = statusCallback;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized int getPlaybackPosition(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.playbackPosition : 0;
    }

    public synchronized void setPlaybackPosition(String key, int position) {
        if (key != null) {
            item(key).playbackPosition = position;
        }
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        if (key != null) {
            item(key).downloaded = downloaded;
        }
    }

    /** The live record, or a fresh empty one (not added) when the key has none. */
    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    public String getDirectory() {
        return directory;
    }

    /** A new name in the cache directory for a download of uri, keeping the URI's extension. */
    public String createLocalFilename(String uri) {
        String guessed = URLUtil.guessFileName(uri, null, null);
        int dot = guessed != null ? guessed.lastIndexOf('.') : -1;
        String extension = dot >= 0 ? guessed.substring(dot) : "";
        return Integer.toHexString(uri.hashCode()) + "_" + Long.toString(System.currentTimeMillis(), 36) + extension;
    }

    public synchronized void setLocalFilename(String uri, String name) {
        if (uri != null) {
            item(uri).fileName = name;
        }
    }

    public synchronized String getLocalFilename(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.fileName != null ? item.fileName : "";
    }

    /**
     * The path in the cache directory of key's local file. A name that is no key (the screens pass
     * a record's fileName too) is taken as the local file name itself.
     */
    public synchronized String getFilePath(String key) {
        if (key == null || key.length() == 0) {
            return "";
        }
        CacheItem item = items.get(key);
        String name = item != null ? item.fileName : key;
        return name != null && name.length() > 0 ? new File(directory, name).getAbsolutePath() : "";
    }

    /** Writes the records, eldest first, in the format readFrom reads. */
    public void writeTo(OutputStream stream) throws IOException {
        LinkedHashMap<String, CacheItem> copy = snapshot();
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(FILE_MAGIC);
        out.writeInt(copy.size());
        for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName != null ? item.fileName : "");
            out.writeUTF(item.state.name());
            out.writeBoolean(item.downloaded);
            out.writeInt(item.progress);
            out.writeInt(item.playbackPosition);
        }
        out.flush();
    }

    /** Adds the records written by writeTo. */
    public void readFrom(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        if (in.readInt() != FILE_MAGIC) {
            throw new IOException("Not an audio cache file");
        }
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.fileName = in.readUTF();
            if (item.fileName.length() == 0) {
                item.fileName = null;
            }
            try {
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                item.state = CacheItem.CacheState.NONE;
            }
            item.downloaded = in.readBoolean();
            item.progress = in.readInt();
            item.playbackPosition = in.readInt();
            synchronized (this) {
                items.put(key, item);
            }
        }
    }
}
