/*
 * Runnable that closes dialog 3 and shows a toast saying the track info could not be fetched.
 */
package net.ixlerel.dev28822.app708857;

import android.widget.Toast;

final class Audioplayer_1588164023_904c45b747$19 implements Runnable {
    final Audioplayer_1588164023_904c45b747 activity;

    Audioplayer_1588164023_904c45b747$19(Audioplayer_1588164023_904c45b747 this$0) {
        this.activity = this$0;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // The duration argument 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
