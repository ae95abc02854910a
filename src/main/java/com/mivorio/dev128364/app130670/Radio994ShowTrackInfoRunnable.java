/*
 * Shows the track info dialog for an item using only its title and description. Artist, album,
 * year and shoutcast are reset to empty strings so values from an earlier track do not carry over
 * into dialog 2.
 */
package com.mivorio.dev128364.app130670;

final class Radio994ShowTrackInfoRunnable implements Runnable {
    final Radio994 radio;
    final AudioItem item;

    Radio994ShowTrackInfoRunnable(Radio994 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // dialog 3 is the query progress dialog, dialog 2 shows the track info
        this.radio.removeDialog(3);
        Radio994.access$5200(this.radio);
        Radio994.access$5400(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio994.access$5000(this.radio);
        // Set before showDialog(2), so the flag is already true when the dialog is built.
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
