/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast over the
 * activity.
 */
package net.ixlerel.dev28822.app708857;

import android.widget.Toast;

final class Audioplayer_1588166884_1196e3c692$19 implements Runnable {
    final Audioplayer_1588166884_1196e3c692 this$0;

    Audioplayer_1588166884_1196e3c692$19(Audioplayer_1588166884_1196e3c692 activity) {
        this$0 = activity;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
