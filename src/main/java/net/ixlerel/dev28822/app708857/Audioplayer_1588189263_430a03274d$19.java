/*
 * Failure path for track info: it removes dialog 3 and shows the unable_to_get_track_info message
 * as a long toast over the player.
 */
package net.ixlerel.dev28822.app708857;

import android.widget.Toast;

final class Audioplayer_1588189263_430a03274d$19 implements Runnable {
    final Audioplayer_1588189263_430a03274d this$0;
    
    Audioplayer_1588189263_430a03274d$19(Audioplayer_1588189263_430a03274d player) {
		this.this$0 = player;
    }

	@Override
	public void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();	
	}
	
}
