/*
 * Runnable for a failed track-info request: it closes dialog 3 on the owner and shows the
 * unable_to_get_track_info string in a long toast (duration 1 is Toast.LENGTH_LONG).
 */
package net.ixlerel.dev28822.app708857;

import android.widget.Toast;

final class Audioplayer_1588172483_db58ac4b28_TrackInfoErrorTask implements Runnable {

    final Audioplayer_1588172483_db58ac4b28 this$0;

    Audioplayer_1588172483_db58ac4b28_TrackInfoErrorTask(Audioplayer_1588172483_db58ac4b28 activity)
    {
        this$0 = activity;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, net.ixlerel.dev28822.app708857.R.string.unable_to_get_track_info, 1).show();
    }
}
