/*
 * Forwards a finished download for its item to Radio994; on an error it keeps the returned page in
 * radio.lastBadHtml, but only for the two codes it checks.
 */
package com.mivorio.dev128364.app130670;

final class Radio994DownloadListener implements Downloader.Listener {
    final Radio994 radio;
    final AudioItem item;

    Radio994DownloadListener(Radio994 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        Radio994.access$3100(this.radio, this.item, result);
    }

    @Override
    public final void onDownloadError(String html, int httpCode) {
        // only codes -3 and -1 keep the returned page
        if(httpCode == -3 || httpCode == -1) {
            this.radio.lastBadHtml = html;
        }
    }
}
