/*
 * Runnable that removes the owner activity's dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package net.ixlerel.dev28822.app708857;

import android.widget.Toast;

final class Audioplayer_1588169990_8174f5d472_TrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1588169990_8174f5d472 owner;

	Audioplayer_1588169990_8174f5d472_TrackInfoErrorRunnable(Audioplayer_1588169990_8174f5d472 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
