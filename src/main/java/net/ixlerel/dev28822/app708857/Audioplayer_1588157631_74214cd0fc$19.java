/*
 * A Runnable that closes the player's dialog 3 and shows the unable_to_get_track_info string as a
 * long toast, using the player as the toast's context.
 */
package net.ixlerel.dev28822.app708857;

import android.widget.Toast;

final class Audioplayer_1588157631_74214cd0fc$19 implements Runnable {
    final Audioplayer_1588157631_74214cd0fc player;

    Audioplayer_1588157631_74214cd0fc$19(Audioplayer_1588157631_74214cd0fc audioplayer_1588157631_74214cd0fc) {
        this.player = audioplayer_1588157631_74214cd0fc;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
