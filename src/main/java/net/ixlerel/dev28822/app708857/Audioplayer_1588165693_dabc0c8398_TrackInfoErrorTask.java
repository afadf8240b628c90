/*
 * When track info can't be fetched, removes dialog 3 and shows the unable_to_get_track_info string
 * as a long toast.
 */
package net.ixlerel.dev28822.app708857;

import android.widget.Toast;

final class Audioplayer_1588165693_dabc0c8398_TrackInfoErrorTask implements Runnable {

	final Audioplayer_1588165693_dabc0c8398 activity;

	Audioplayer_1588165693_dabc0c8398_TrackInfoErrorTask(
			Audioplayer_1588165693_dabc0c8398 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast toast = Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
