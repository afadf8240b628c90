/*
 * Closes dialog 3 on the activity and shows a long toast saying the track info could not be
 * fetched.
 */
package net.ixlerel.dev28822.app708857;

import android.widget.Toast;

final class Audioplayer_1588172435_3e1d13e9a7_TrackInfoErrorRunnable implements Runnable {

    final Audioplayer_1588172435_3e1d13e9a7 outer;

    Audioplayer_1588172435_3e1d13e9a7_TrackInfoErrorRunnable(final Audioplayer_1588172435_3e1d13e9a7 this$0) {
        this.outer = this$0;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
