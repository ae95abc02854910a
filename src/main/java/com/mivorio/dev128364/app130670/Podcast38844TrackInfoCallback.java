/*
 * Closes dialog 3 and copies artist, album and genre from the received info into the activity,
 * falling back to empty strings when the info is null, then shows dialog 2.
 */
package com.mivorio.dev128364.app130670;

/**
 * Receives the track info and shows it in the track info dialog.
 */
final class Podcast38844TrackInfoCallback implements TrackInfoCallback {
	final Podcast38844 podcast;
	final /* synthetic */AudioItem track;

	Podcast38844TrackInfoCallback(Podcast38844 podcast, AudioItem audioitem) {
		this.podcast=podcast;
		this.track = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		podcast.removeDialog(3);
		Podcast38844.access$4700(podcast);
		podcast.trackTitle = track.title;
		if (trackInfo != null) {
			podcast.trackArtist = trackInfo.artist;
			podcast.trackAlbum = trackInfo.album;
			podcast.trackGenre = trackInfo.genre;
		} else {
			podcast.trackArtist = "";
			podcast.trackAlbum = "";
			podcast.trackGenre = "";
		}
		podcast.trackDetails = "";
		podcast.trackUrl = track.uri;
		Podcast38844.access$4500(podcast);
		podcast.trackInfoReady = true;
		// Here access$4900 runs after the fields are filled, whereas the runnable calls it before
		// filling them.
		Podcast38844.access$4900(podcast);
		podcast.showDialog(2);
	}
}
