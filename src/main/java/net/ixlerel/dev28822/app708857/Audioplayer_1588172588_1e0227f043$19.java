/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, leaving
 * trackInfoTask and pendingItem as they are.
 */
package net.ixlerel.dev28822.app708857;

import android.widget.Toast;

final class Audioplayer_1588172588_1e0227f043$19 implements java.lang.Runnable {

	Audioplayer_1588172588_1e0227f043$19(final Audioplayer_1588172588_1e0227f043 this$0) {
		super();
		this.owner = this$0;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audioplayer_1588172588_1e0227f043 owner;
}
