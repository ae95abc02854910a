package com.mivorio.dev128364.app130670;

/**
 * Passes fetched metadata for one item back to the radio screen.
 */
final class Radio992FetchListener implements CacheStatusTask.DownloadListener2 {
	final Radio992 radio;
	final AudioItem item;

	Radio992FetchListener(Radio992 self, AudioItem item2) {
		this.radio = self;
		this.item = item2;
	}

	@Override
	public final void onDownloadFailed(String html, int result) {
		// Only these two result codes keep the page in lastBadHtml; other results are ignored.
		if(result == -3 || result == -1) {
			this.radio.lastBadHtml = html;
		}
	}

	@Override
	public final void onDownloadComplete(CacheMetadata meta) {
		this.radio.showTrackInfo(this.item, meta);
	}
}
