/*
 * Runnable on the outer activity that removes dialog 3 and shows a long toast saying track info
 * could not be fetched.
 */
package net.ixlerel.dev28822.app708857;

import android.widget.Toast;

final class Audioplayer_1588172277_f85b380843$19
        implements Runnable {
    final Audioplayer_1588172277_f85b380843 this$0;

    Audioplayer_1588172277_f85b380843$19(Audioplayer_1588172277_f85b380843 outer) {
        this.this$0 = outer;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
