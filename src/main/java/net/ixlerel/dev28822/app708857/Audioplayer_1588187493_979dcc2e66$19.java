package net.ixlerel.dev28822.app708857;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast, using the parent
 * as the context.
 */
final class Audioplayer_1588187493_979dcc2e66$19 implements Runnable
{
    final Audioplayer_1588187493_979dcc2e66 this$0;

    Audioplayer_1588187493_979dcc2e66$19(Audioplayer_1588187493_979dcc2e66 parent)
    {
        this.this$0 = parent;
    }

    @Override
    public final void run() 
    {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();						
    }
}
