/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package net.ixlerel.dev28822.app708857;

import android.widget.Toast;

final class Audioplayer_1588189729_481adb30f7$19 implements Runnable {
    final Audioplayer_1588189729_481adb30f7 player;

    Audioplayer_1588189729_481adb30f7$19(Audioplayer_1588189729_481adb30f7 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        // The player is the Toast's context; like any Toast, this must run on the main thread.
        Toast.makeText(player,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
