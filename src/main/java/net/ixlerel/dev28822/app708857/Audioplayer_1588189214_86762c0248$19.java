/*
 * Closes the progress dialog and shows a long toast that track info is unavailable. Unlike the
 * other handlers, it does not clear the pending task or item.
 */
package net.ixlerel.dev28822.app708857;

import android.widget.Toast;

final class Audioplayer_1588189214_86762c0248$19 implements Runnable {

	final Audioplayer_1588189214_86762c0248 this$0;

	Audioplayer_1588189214_86762c0248$19(
			final Audioplayer_1588189214_86762c0248 this$0) {
		super();
		this.this$0 = this$0;
	}
	@Override
	public final void run() {
		// 3: track info progress dialog
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
