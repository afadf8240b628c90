/*
 * Runnable that removes dialog 3 and shows a toast with the unable_to_get_track_info text.
 */
package net.ixlerel.dev28822.app708857;

import android.widget.Toast;

final class ShowTrackInfoErrorTask implements Runnable {
	final Audioplayer_1588189168_a8145a3cd9 activity;

	ShowTrackInfoErrorTask(Audioplayer_1588189168_a8145a3cd9 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
