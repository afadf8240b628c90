/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * player as the Context.
 */
package net.ixlerel.dev28822.app708857;

import android.widget.Toast;

final class Audioplayer_1588187731_665fda708f$19 implements Runnable {
    final Audioplayer_1588187731_665fda708f player;

    Audioplayer_1588187731_665fda708f$19(Audioplayer_1588187731_665fda708f player) {
        this.player = player;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
