/*
 * Receives the result of a track info lookup for one item, fills the Radio994 track info fields
 * from it and opens dialog 2. Unlike Radio994ShowTrackInfoRunnable, it calls access$5400 after the
 * fields are filled instead of before.
 */
package com.mivorio.dev128364.app130670;

final class Radio994TrackInfoCallback implements TrackInfoListener {
    final Radio994 radio;
    final AudioItem item;

    Radio994TrackInfoCallback(Radio994 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo){
        // dialog 3 is the query progress dialog, dialog 2 shows the track info
        this.radio.removeDialog(3);
        Radio994.access$5200(this.radio);
        this.radio.trackInfoTitle = this.item.title;

        // A null result still opens the dialog, showing the item's title and description with
        // artist, album and year left empty.
        if(trackInfo != null) {
            this.radio.trackInfoArtist = ((TrackInfo)trackInfo).artist;
            this.radio.trackInfoAlbum = ((TrackInfo)trackInfo).album;
            this.radio.trackInfoYear = ((TrackInfo)trackInfo).year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }

        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio994.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        Radio994.access$5400(this.radio);
        this.radio.showDialog(2);
    }
}
