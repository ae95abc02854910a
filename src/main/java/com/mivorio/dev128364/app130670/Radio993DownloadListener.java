/*
 * Fetcher download callback tied to one Radio993 and AudioItem: saves the HTML from status -3 or
 * -1 as lastBadHtml, and passes fetched metadata with the item to Radio993.
 */
package com.mivorio.dev128364.app130670;

final class Radio993DownloadListener implements
		com.mivorio.dev128364.app130670.Fetcher.DownloadListener2 {

	Radio993DownloadListener(Radio993 radio993, AudioItem audioitem) {
		radio = radio993;
		item = audioitem;
	}

	@Override
	public final void onStatus(String html, int i) {
		if (i == -3 || i == -1)
			radio.lastBadHtml = html;
	}

	@Override
	public final void onFetched(CacheMetadata cachemetadata) {
		Radio993.access$3100(radio, item, cachemetadata);
	}

	final AudioItem item;
	final Radio993 radio;
}
