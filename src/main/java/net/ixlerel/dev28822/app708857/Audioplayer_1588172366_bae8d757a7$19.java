/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched; the 1 passed is
 * Toast.LENGTH_LONG.
 */
package net.ixlerel.dev28822.app708857;

import android.widget.Toast;

final class Audioplayer_1588172366_bae8d757a7$19 implements Runnable {
    final Audioplayer_1588172366_bae8d757a7 this$0;

    Audioplayer_1588172366_bae8d757a7$19(Audioplayer_1588172366_bae8d757a7 activity) {
        this$0 = activity;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
