/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package net.ixlerel.dev28822.app708857;

import android.widget.Toast;

final class Audioplayer_1588176542_e3ce980581$19 implements Runnable
{
	final Audioplayer_1588176542_e3ce980581 activity;

    Audioplayer_1588176542_e3ce980581$19(Audioplayer_1588176542_e3ce980581 activity)
    {
    	this.activity = activity;
    }

    @Override
    public final void run()
    {
    	this.activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
