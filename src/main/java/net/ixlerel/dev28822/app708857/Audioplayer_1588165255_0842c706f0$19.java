/*
 * Runnable that removes dialog 3 and shows a toast with the unable_to_get_track_info string,
 * passing 1 as the toast duration.
 */
package net.ixlerel.dev28822.app708857;

import android.widget.Toast;

final class Audioplayer_1588165255_0842c706f0$19 implements Runnable {
    final Audioplayer_1588165255_0842c706f0 this$0;

    Audioplayer_1588165255_0842c706f0$19(Audioplayer_1588165255_0842c706f0 activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
