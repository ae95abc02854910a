/*
 * Fills the activity's track fields from the track alone, with empty artist, album, genre and
 * details, then marks the info ready and shows dialog 2.
 */
package com.mivorio.dev128364.app130670;

final class Podcast38844ShowTrackInfoRunnable implements Runnable {
	final Podcast38844 podcast;
	final /* synthetic */AudioItem track;

	Podcast38844ShowTrackInfoRunnable(Podcast38844 podcast, AudioItem audioitem) {
		this.podcast=podcast;
		track = audioitem;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Podcast38844.access$4700(podcast);
		Podcast38844.access$4900(podcast);

		podcast.trackTitle = track.title;
		podcast.trackArtist = "";
		podcast.trackAlbum = "";
		podcast.trackGenre = "";
		podcast.trackDetails = "";
		podcast.trackUrl = track.uri;
		Podcast38844.access$4500(podcast);
		// Set before showDialog(2), so the flag is already true when the dialog is requested.
		podcast.trackInfoReady = true;
		podcast.showDialog(2);
	}
}
