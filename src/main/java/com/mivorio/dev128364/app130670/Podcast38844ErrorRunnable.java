/*
 * Dismisses dialog 3 and shows a long toast with the unable_to_get_track_info string on the
 * podcast activity.
 */
package com.mivorio.dev128364.app130670;

import android.widget.Toast;

final class Podcast38844ErrorRunnable implements Runnable {
	final Podcast38844 podcast;

	Podcast38844ErrorRunnable(Podcast38844 podcast) {
		this.podcast=podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
