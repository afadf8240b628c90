/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package net.ixlerel.dev28822.app708857;

import android.widget.Toast;

final class Audioplayer_1588157668_fc1388fc0d$19 implements Runnable {
    final Audioplayer_1588157668_fc1388fc0d this$0;

    Audioplayer_1588157668_fc1388fc0d$19(Audioplayer_1588157668_fc1388fc0d activity) {
        this$0 = activity;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
