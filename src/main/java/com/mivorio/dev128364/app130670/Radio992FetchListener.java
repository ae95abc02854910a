/*
 * Passes a download's outcome to the radio: on success it shows this item's track info with the
 * fetched metadata.
 */
package com.mivorio.dev128364.app130670;

final class Radio992FetchListener implements CacheStatusTask.DownloadListener2 {
	final Radio992 radio;
	final AudioItem item;

	Radio992FetchListener(Radio992 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onDownloadFailed(String url, int code) {
		// Only codes -3 and -1 record the URL in lastBadHtml; any other failure code is ignored.
		if(code == -3 || code == -1) {
			this.radio.lastBadHtml = url;
		}
	}

	@Override
	public final void onDownloadComplete(CacheMetadata meta) {
		this.radio.showTrackInfo(this.item, meta);
	}
}
