package net.ixlerel.dev28822.app708857;

import android.widget.Toast;

/** Implements {@link Runnable} */
final class Audioplayer_1588189594_35d79b8d5d$19 implements Runnable {
	/** The owning player activity. */
	final Audioplayer_1588189594_35d79b8d5d player;

	/**
	 * Builds a new {@link Audioplayer_1588189594_35d79b8d5d$19} instance.
	 * @param player1 The owning player activity.
	 */
	Audioplayer_1588189594_35d79b8d5d$19(final Audioplayer_1588189594_35d79b8d5d player1) {
    	this.player = player1;
    }

	/** @see Runnable#run() */
	@Override
	public final void run() {
		// Dialog 3 is dismissed even on failure, so it never stays on screen.
		player.removeDialog(3);
        
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
