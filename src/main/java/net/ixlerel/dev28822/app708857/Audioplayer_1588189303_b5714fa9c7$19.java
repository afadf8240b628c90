/*
 * Handles a failed track info lookup by dismissing dialog 3 and showing the
 * unable_to_get_track_info message as a toast; the duration 1 is Toast.LENGTH_LONG.
 */
package net.ixlerel.dev28822.app708857;

import android.widget.Toast;

final class Audioplayer_1588189303_b5714fa9c7$19
    implements Runnable {

    final Audioplayer_1588189303_b5714fa9c7 audioplayer;

    Audioplayer_1588189303_b5714fa9c7$19(Audioplayer_1588189303_b5714fa9c7 paramAudioplayer_1588189303_b5714fa9c7) {
        audioplayer = paramAudioplayer_1588189303_b5714fa9c7;
    }
    
    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, 1).show();
    }
}
