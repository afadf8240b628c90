/*
 * Runnable that closes dialog 3 and shows a toast saying track info could not be retrieved.
 */
package net.ixlerel.dev28822.app708857;

import android.widget.Toast;

final class Audioplayer_1588188900_04cf151da9$19
        implements Runnable {
    final Audioplayer_1588188900_04cf151da9 this$0;

    Audioplayer_1588188900_04cf151da9$19(Audioplayer_1588188900_04cf151da9 activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
