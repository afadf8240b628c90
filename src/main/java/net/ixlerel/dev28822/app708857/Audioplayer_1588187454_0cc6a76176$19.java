/*
 * Removes dialog 3 from the activity and shows a long toast with the unable_to_get_track_info
 * string; it holds no item, so no track info fields change.
 */
package net.ixlerel.dev28822.app708857;

import android.widget.Toast;

final class Audioplayer_1588187454_0cc6a76176$19 implements Runnable {
    final /* synthetic */ Audioplayer_1588187454_0cc6a76176 this$0;

    Audioplayer_1588187454_0cc6a76176$19(Audioplayer_1588187454_0cc6a76176 activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
