/*
 * Removes dialog 3 on the owner activity and shows a toast with the unable_to_get_track_info
 * string.
 */
package net.ixlerel.dev28822.app708857;

import android.widget.Toast;

final class ToastFailureRunnable implements Runnable {

	final Audioplayer_1588157761_f45b1eb941 owner;

	ToastFailureRunnable(Audioplayer_1588157761_f45b1eb941 activity) {
		owner = activity;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
