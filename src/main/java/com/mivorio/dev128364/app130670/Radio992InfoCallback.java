/*
 * Receives track info for one item, fills the radio's track-info fields from it and the item, then
 * swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev128364.app130670;

final class Radio992InfoCallback implements TrackInfoCallback {
	final Radio992 radio;
	final AudioItem item;

	Radio992InfoCallback(Radio992 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.radio.removeDialog(3);
		this.radio.currentTask = null;
		this.radio.pendingAudioItem = null;
		this.radio.trackInfoTitle = this.item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings.
		if(info != null) {
			this.radio.trackInfoArtist = info.artist;
			this.radio.trackInfoAlbum = info.album;
			this.radio.trackInfoYear = info.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}

		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		// Scroll offset restarts at zero for each item shown.
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
