/*
 * Runnable that removes Radio993's dialog 3 and shows a long toast with the
 * unable_to_get_track_info text.
 */
package com.mivorio.dev128364.app130670;

import android.widget.Toast;

final class Radio993ErrorRunnable implements Runnable {

	Radio993ErrorRunnable(Radio993 radio993) {
		radio = radio993;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Radio993 radio;
}
