/*
 * Dismisses dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package net.ixlerel.dev28822.app708857;

import android.widget.Toast;

	 final class Audioplayer_1588189652_cbe1e2b6d7$19 implements Runnable
	{

		final Audioplayer_1588189652_cbe1e2b6d7 player;

		Audioplayer_1588189652_cbe1e2b6d7$19(Audioplayer_1588189652_cbe1e2b6d7 player)
		{
			this.player = player;
		}

		@Override
		public final void run()
		{
			player.removeDialog(3);
			Toast.makeText(player, R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG).show();

		}
	}
