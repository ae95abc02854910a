package com.mivorio.dev128364.app130670;

/**
 * A stream server's status as its SHOUTcast page 7.html gives it:
 * "currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle".
 */
public class CacheMetadata {
    private static final CacheMetadata EMPTY = new CacheMetadata();

    public int currentListeners;
    /** Non-zero when the stream is online. */
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    /** The "no metadata" sentinel, compared by identity. */
    public static CacheMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads the body of a 7.html page (HTML tags around the comma-separated fields); null when it
     * is not in that form. The song title may itself hold commas.
     */
    static CacheMetadata parse(String page) {
        if (page == null) {
            return null;
        }
        String text = page.replaceAll("<[^>]*>", "").trim();
        String[] fields = text.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            CacheMetadata meta = new CacheMetadata();
            meta.currentListeners = Integer.parseInt(fields[0].trim());
            meta.streamStatus = Integer.parseInt(fields[1].trim());
            meta.peakListeners = Integer.parseInt(fields[2].trim());
            meta.maxListeners = Integer.parseInt(fields[3].trim());
            meta.uniqueListeners = Integer.parseInt(fields[4].trim());
            meta.bitrate = Integer.parseInt(fields[5].trim());
            meta.songTitle = fields[6].trim();
            return meta;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
