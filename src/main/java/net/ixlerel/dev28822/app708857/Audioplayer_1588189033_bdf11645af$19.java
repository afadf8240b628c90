/*
 * Runnable that closes dialog id 3 and shows the unable_to_get_track_info message as a toast;
 * duration 1 is Toast.LENGTH_LONG.
 */
package net.ixlerel.dev28822.app708857;

import android.widget.Toast;

final class Audioplayer_1588189033_bdf11645af$19 implements
		Runnable {
	final Audioplayer_1588189033_bdf11645af this$0;

    Audioplayer_1588189033_bdf11645af$19(
			final Audioplayer_1588189033_bdf11645af     audioplayer) {
        super();
        this$0 = audioplayer;
    }

    @Override
	public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
