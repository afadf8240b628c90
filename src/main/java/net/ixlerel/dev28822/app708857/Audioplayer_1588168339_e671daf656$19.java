/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched, without
 * touching any of the outer object's trackInfo fields.
 */
package net.ixlerel.dev28822.app708857;

import android.widget.Toast;

final class Audioplayer_1588168339_e671daf656$19
		implements Runnable
{
	final Audioplayer_1588168339_e671daf656 outer;

	Audioplayer_1588168339_e671daf656$19(Audioplayer_1588168339_e671daf656 audioplayer_1588168339_e671daf656)
	{
		outer = audioplayer_1588168339_e671daf656;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);

		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
