package com.mivorio.dev128364.app130670;

final class Radio993$16 implements
		com.mivorio.dev128364.app130670.TrackInfoCallback {

	Radio993$16(Radio993 radio993, AudioItem audioitem) {
		radio = radio993;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		radio.removeDialog(3);
		Radio993.access$5200(radio);
		radio.trackInfoTitle = item.title;
		// A null result still opens dialog 2. Artist, album and year become empty so values from
		// an earlier track don't remain.
		if (trackinfo != null) {
			radio.trackInfoArtist = trackinfo.artist;
			radio.trackInfoAlbum = trackinfo.album;
			radio.trackInfoYear = trackinfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio993.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio993.access$5400(radio);
		radio.showDialog(2);
	}

	final AudioItem item;
	final Radio993 radio;
}
