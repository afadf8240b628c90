/*
 * Removes dialog 3 from the owner and shows a long toast with the unable_to_get_track_info text,
 * using the owner as the toast's Context.
 */
package net.ixlerel.dev28822.app708857;

import android.widget.Toast;

final class Audioplayer_1588187558_a0c839844a_TrackInfoFailedRunnable implements Runnable {

	private final Audioplayer_1588187558_a0c839844a owner;

	Audioplayer_1588187558_a0c839844a_TrackInfoFailedRunnable(Audioplayer_1588187558_a0c839844a owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// dialog 3: getting track info
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
