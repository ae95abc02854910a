/*
 * Shows dialog 2 with only the item's title and description, after removing dialog 3 and clearing
 * trackInfoTask and gettingTrackItem.
 */
package com.mivorio.dev128364.app130670;

final class TrackInfoFallbackTask implements Runnable {
	final Radio262662 radio;
	final AudioItem item;
	TrackInfoFallbackTask(Radio262662 _radio, AudioItem _item) {
		radio = _radio;
		item = _item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.gettingTrackItem = null;

		radio.trackTitleInfo = item.title;
		// Blanked rather than left holding whatever an earlier track set.
		radio.trackArtistInfo = "";
		radio.trackAlbumInfo = "";
		radio.trackYearInfo = "";
		radio.trackShoutcastInfo = "";
		radio.trackDescriptionInfo = item.description;

		radio.scrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
