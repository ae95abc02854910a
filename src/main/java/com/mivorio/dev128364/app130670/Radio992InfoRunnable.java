/*
 * Closes dialog 3 and opens dialog 2 showing only the item's title and description, with artist,
 * album, year and shoutcast left empty.
 */
package com.mivorio.dev128364.app130670;

final class Radio992InfoRunnable implements Runnable {
	final Radio992 radio;
	final AudioItem item;

	Radio992InfoRunnable(Radio992 self, AudioItem item2) {
		this.radio = self;
		this.item = item2;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Radio992.access$5200(this.radio);
		Radio992.access$5400(this.radio);
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		Radio992.access$5000(this.radio);
		// The flag is set only once every field is filled, just before the dialog opens.
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
