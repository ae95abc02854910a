/*
 * Takes looked-up TrackInfo for one item, removes dialog 3, clears the pending-request fields,
 * copies artist, album and year into the radio (empty strings when trackInfo is null), then shows
 * dialog 2 with the item's title and description.
 */
package com.mivorio.dev128364.app130670;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Radio262662 radio;
	final AudioItem item;

	TrackInfoLoadedCallback(Radio262662 _radio, AudioItem _item) {
		radio = _radio;
		item = _item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.gettingTrackItem = null;

		radio.trackTitleInfo = item.title;
		if (trackInfo != null) {
			radio.trackArtistInfo = trackInfo.artist;
			radio.trackAlbumInfo = trackInfo.album;
			radio.trackYearInfo = trackInfo.year;
		} else {
			radio.trackArtistInfo = "";
			radio.trackAlbumInfo = "";
			radio.trackYearInfo = "";
		}
		// Shoutcast text is blank on this path whether or not trackInfo is null.
		radio.trackShoutcastInfo = "";
		radio.trackDescriptionInfo = item.description;

		radio.scrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
