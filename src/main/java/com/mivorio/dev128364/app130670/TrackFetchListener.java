/*
 * Hands fetched metadata for one audio item to the radio's showTrackInfo; a failed fetch with code
 * -3 or -1 stores the failing URL in lastBadHtml.
 */
package com.mivorio.dev128364.app130670;

// receives the result of fetching information for an audio item
final class TrackFetchListener implements CacheStatusTask.DownloadListener2 {
	final Radio262662 radio;
	final AudioItem item;
	TrackFetchListener(Radio262662 _radio, AudioItem _item) {
		radio = _radio;
		item = _item;
	}

	@Override
	public final void onDownloadComplete(CacheMetadata result) {
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onDownloadFailed(String url, int code) {
		// Other failure codes leave lastBadHtml as it was.
		if (code == -3 || code == -1) {
			radio.lastBadHtml = url;
		}
	}
}
