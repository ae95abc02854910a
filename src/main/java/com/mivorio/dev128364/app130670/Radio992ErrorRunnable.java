/*
 * Removes dialog 3 from the radio, then shows the unable_to_get_track_info message as a long
 * toast.
 */
package com.mivorio.dev128364.app130670;

import android.widget.Toast;

final class Radio992ErrorRunnable implements Runnable {
	final Radio992 radio;

	Radio992ErrorRunnable(Radio992 self) {
		this.radio = self;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
