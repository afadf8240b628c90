/*
 * Runnable that removes dialog 3 and tells the user, with a long toast, that track info could not
 * be fetched.
 */
package net.ixlerel.dev28822.app708857;

import android.widget.Toast;

final class Audioplayer_1588165131_1fe4547d5c$19 implements Runnable {
    final /* synthetic */ net.ixlerel.dev28822.app708857.Audioplayer_1588165131_1fe4547d5c this$0;

    Audioplayer_1588165131_1fe4547d5c$19(final net.ixlerel.dev28822.app708857.Audioplayer_1588165131_1fe4547d5c outer$0) {
        this.this$0 = outer$0;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // The outer object serves as the Context for the toast.
        Toast.makeText(this$0, net.ixlerel.dev28822.app708857.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
