package com.mivorio.dev128364.app130670;

/** An audio file's tags; "" where a tag is missing. */
public class TrackInfo {
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public String genre = "";
}
