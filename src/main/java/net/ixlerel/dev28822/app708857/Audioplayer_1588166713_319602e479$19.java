/*
 * Runnable that closes dialog 3 and shows a long toast; unlike $18 it leaves trackInfoTask and
 * pendingItem unchanged.
 */
package net.ixlerel.dev28822.app708857;

import android.widget.Toast;

final class Audioplayer_1588166713_319602e479$19 implements Runnable {
    final Audioplayer_1588166713_319602e479 this$0;

    Audioplayer_1588166713_319602e479$19(Audioplayer_1588166713_319602e479 audioplayer) {
        this$0 = audioplayer;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
