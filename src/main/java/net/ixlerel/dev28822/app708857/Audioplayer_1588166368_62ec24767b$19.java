/*
 * Closes dialog 3 and shows a long toast, since duration 1 equals Toast.LENGTH_LONG, using the
 * outer as its Context.
 */
package net.ixlerel.dev28822.app708857;

import android.widget.Toast;

// Reports that the track info could not be retrieved
final class Audioplayer_1588166368_62ec24767b$19 implements Runnable {
    final Audioplayer_1588166368_62ec24767b outer;

    Audioplayer_1588166368_62ec24767b$19(Audioplayer_1588166368_62ec24767b $me) {
        this.outer = $me;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
