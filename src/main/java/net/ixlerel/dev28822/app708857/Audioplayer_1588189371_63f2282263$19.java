/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info message, using the
 * owner as the Context.
 */
package net.ixlerel.dev28822.app708857;

import android.widget.Toast;

final class Audioplayer_1588189371_63f2282263$19
	implements Runnable
{
	final Audioplayer_1588189371_63f2282263 owner;

	Audioplayer_1588189371_63f2282263$19 (Audioplayer_1588189371_63f2282263 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run ()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
