/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package net.ixlerel.dev28822.app708857;

import android.widget.Toast;

final class Audioplayer_1588166546_f309149b71$19 implements Runnable {
	final Audioplayer_1588166546_f309149b71 this$0;

	Audioplayer_1588166546_f309149b71$19(
			final Audioplayer_1588166546_f309149b71 activity) {
		this$0 = activity;
	}

	@Override
	public void run() {
		// removeDialog drops dialog 3's state, so it is rebuilt when next shown.
		this$0.removeDialog(3);

		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
