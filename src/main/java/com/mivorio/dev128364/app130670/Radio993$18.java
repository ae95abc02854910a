package com.mivorio.dev128364.app130670;

import android.widget.Toast;

final class Radio993$18 implements Runnable {

	Radio993$18(Radio993 radio993) {
		radio = radio993;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows a toast. No track-info dialog opens here.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}

	final Radio993 radio;
}
