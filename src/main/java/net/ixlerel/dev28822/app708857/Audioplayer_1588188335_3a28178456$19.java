/*
 * Removes dialog 3 on the player and shows the unable_to_get_track_info string as a toast with
 * duration 1, which is Toast's long length.
 */
package net.ixlerel.dev28822.app708857;

import android.widget.Toast;

final class Audioplayer_1588188335_3a28178456$19 implements Runnable {
    final Audioplayer_1588188335_3a28178456 outer;

    Audioplayer_1588188335_3a28178456$19(final Audioplayer_1588188335_3a28178456 audioplayer) {
        this.outer = audioplayer;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
