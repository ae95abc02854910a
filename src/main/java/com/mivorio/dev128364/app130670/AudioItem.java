package com.mivorio.dev128364.app130670;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a Playlist: a live stream, a stream-playlist entry, a remote audio file, an asset
 * file or a podcast episode. Parcelable so screens can keep it in a Bundle or an Intent extra.
 */
public class AudioItem implements Parcelable {

    /**
     * What a track is; the token is the word used in the {@code *_track_types} string arrays.
     * PLAYLIST (.pls/.m3u file) and PODCAST (RSS feed) entries are expanded over the network into
     * STREAM and AUDIO items.
     */
    public enum MediaType {
        STREAM("stream"), PLAYLIST("playlist"), AUDIO("audio"), ASSET("asset"), PODCAST("podcast");

        public final String token;

        MediaType(String token) {
            this.token = token;
        }

        public boolean isLiveStream() {
            return this == STREAM || this == PLAYLIST;
        }

        /** Needs a network fetch (stream playlist or podcast feed) to become playable items. */
        public boolean isExpandable() {
            return this == PLAYLIST || this == PODCAST;
        }

        /** The type of a track_types token; an unknown token is a remote audio file. */
        public static MediaType fromToken(String token) {
            for (MediaType type : values()) {
                if (type.token.equalsIgnoreCase(token == null ? "" : token.trim())) {
                    return type;
                }
            }
            return AUDIO;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(MediaType.AUDIO, "", "", "");

    public MediaType type = MediaType.AUDIO;
    public String uri = "";
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public String description = "";
    public String author = "";
    public String subtitle = "";
    /** Publication date as given by the feed (RFC 822), or "". */
    public String date = "";
    /** Length in whole seconds, 0 when unknown. */
    public int duration;

    public AudioItem() {
    }

    public AudioItem(MediaType type, String uri, String title, String description) {
        this.type = type;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    /** A sentinel that matches no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isLiveStream() {
        return type.isLiveStream();
    }

    public boolean isAsset() {
        return type == MediaType.ASSET;
    }

    /** An http(s) URL. */
    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** A file on this device (asset or file path). */
    public boolean isLocalFile() {
        return !isRemote();
    }

    /** May be downloaded to the cache: a remote file that is not a live stream. */
    public boolean isDownloadable() {
        return isRemote() && !isLiveStream();
    }

    /** Never cached: played only as a stream. */
    public boolean isStreamOnly() {
        return isLiveStream();
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && this != EMPTY && other != EMPTY && type == other.type
                && uri != null && uri.equals(other.uri);
    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(type.name());
        out.writeString(uri);
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        out.writeString(author);
        out.writeString(subtitle);
        out.writeString(date);
        out.writeInt(duration);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.type = MediaType.valueOf(in.readString());
            item.uri = in.readString();
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            item.author = in.readString();
            item.subtitle = in.readString();
            item.date = in.readString();
            item.duration = in.readInt();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
