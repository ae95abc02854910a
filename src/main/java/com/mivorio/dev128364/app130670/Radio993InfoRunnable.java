/*
 * Closes dialog 3 and fills the track-info fields from the item alone, with artist, album, year
 * and shoutcast emptied. showingTrackInfo is set before dialog 2 opens.
 */
package com.mivorio.dev128364.app130670;

final class Radio993InfoRunnable implements Runnable {

	Radio993InfoRunnable(Radio993 radio993, AudioItem audioitem) {
		radio = radio993;
		item = audioitem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio993.access$5200(radio);
		Radio993.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio993.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	final AudioItem item;
	final Radio993 radio;
}
