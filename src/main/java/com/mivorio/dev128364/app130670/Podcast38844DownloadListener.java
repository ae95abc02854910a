package com.mivorio.dev128364.app130670;

/**
 * Receives the result of caching a track and forwards it to the activity.
 */
final class Podcast38844DownloadListener implements CacheStatusTask.DownloadListener2 {
	final Podcast38844 podcast;
	final /* synthetic */AudioItem track;

	Podcast38844DownloadListener(Podcast38844 podcast, AudioItem audioitem) {
		this.podcast=podcast;
		this.track = audioitem;
	}

	@Override
	public final void onDownloadComplete(CacheMetadata metadata) {
		Podcast38844.access$2700(podcast, track, metadata);
	}

	@Override
	public final void onDownloadFailed(String url, int status) {
		// Only statuses -3 and -1 record the URL. Other failure codes are ignored.
		if (status == -3
				|| status == -1) {
			podcast.failedDownloadUrl = url;
		}
	}
}
