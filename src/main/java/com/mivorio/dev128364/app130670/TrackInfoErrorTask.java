/*
 * Removes dialog 3 from the radio, then shows a long toast saying track info could not be
 * obtained.
 */
package com.mivorio.dev128364.app130670;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Radio262662 radio;
	TrackInfoErrorTask(Radio262662 _radio) {
		radio = _radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
