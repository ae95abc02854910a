/*
 * Track-info callback that clears Radio993's pending lookup, copies the item's title and
 * description and the result's artist, album and year into Radio993's fields, and shows dialog 2.
 */
package com.mivorio.dev128364.app130670;

final class Radio993InfoCallback implements
		com.mivorio.dev128364.app130670.TrackInfoCallback {

	Radio993InfoCallback(Radio993 activity, AudioItem audioItem) {
		radio = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoItem = null;
		radio.trackInfoTitle = item.title;
		// A null result blanks artist, album and year instead of keeping values from an earlier
		// lookup.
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
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	final AudioItem item;
	final Radio993 radio;
}
