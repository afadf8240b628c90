/*
 * Closes dialog 3 and shows a long toast saying that the track info could not be fetched.
 */
package net.ixlerel.dev28822.app708857;

import android.widget.Toast;

final class Audioplayer_1588166402_7a70fb5e75$19 implements Runnable {
    final Audioplayer_1588166402_7a70fb5e75 outer;

    Audioplayer_1588166402_7a70fb5e75$19(Audioplayer_1588166402_7a70fb5e75 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
