/*
 * Runs in the background. It points a MediaMetadataRetriever at the asset's byte range, reads the
 * tags through MetadataTask.read and passes the result, null on failure, to the callback once
 * done. The retriever and descriptor are released in finally whatever happens.
 */
package com.mivorio.dev128364.app130670;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset audio file with MediaMetadataRetriever; closes the descriptor. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor afd = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length matter because an asset descriptor can cover only a slice of a
            // larger file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return MetadataTask.read(retriever);
        } catch (RuntimeException e) {
            // A bad source shows up as a RuntimeException; null tells the callback nothing was
            // read.
            return null;
        } finally {
            try {
                retriever.release();
                afd.close();
            } catch (IOException | RuntimeException ignored) {
                // already closed
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (callback != null) {
            callback.onTrackInfo(info);
        }
    }
}
