/*
 * Failure path for a track-info request: it closes dialog 3 and shows a long toast with the
 * unable_to_get_track_info message, leaving the stored track fields unchanged.
 */
package net.ixlerel.dev28822.app708857;

import android.widget.Toast;

final class Audioplayer_1588165372_93f6d8cb75$19 implements Runnable {
    final Audioplayer_1588165372_93f6d8cb75 this$0;
    
    Audioplayer_1588165372_93f6d8cb75$19(Audioplayer_1588165372_93f6d8cb75 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
