/*
 * Closes dialog 3 and shows a toast with the unable_to_get_track_info string, using the enclosing
 * object as context.
 */
package net.ixlerel.dev28822.app708857;

import android.widget.Toast;

final class Audioplayer_1588189120_eea3125335$19
    implements Runnable
{
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_1588189120_eea3125335 this$0;

    Audioplayer_1588189120_eea3125335$19(Audioplayer_1588189120_eea3125335 audioplayer1588189120_eea3125335)
    {
        super();
        this$0 = audioplayer1588189120_eea3125335;
    }
}
