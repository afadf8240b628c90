/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string; it leaves the
 * outer object's track fields unchanged.
 */
package net.ixlerel.dev28822.app708857;

import android.widget.Toast;

final class Audioplayer_1588188631_caa44c250d$19 implements Runnable
{
	final Audioplayer_1588188631_caa44c250d this$0;

	Audioplayer_1588188631_caa44c250d$19( Audioplayer_1588188631_caa44c250d audioplayer_1588188631_caa44c250d )
	{
		this.this$0 = audioplayer_1588188631_caa44c250d;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog( 3 );
		Toast.makeText( this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
