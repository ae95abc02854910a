/*
 * Closes dialog 3 on Radio994 and shows a long toast saying the track info could not be fetched;
 * it touches dialogs and UI, so it is run as a Runnable.
 */
package com.mivorio.dev128364.app130670;

import android.widget.Toast;

final class Radio994ErrorRunnable implements Runnable {
    final Radio994 radio;

    Radio994ErrorRunnable(Radio994 radio) {
        super();
        this.radio = radio;
    }

    @Override
    public final void run() {
        // dialog 3 is the query progress dialog
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
