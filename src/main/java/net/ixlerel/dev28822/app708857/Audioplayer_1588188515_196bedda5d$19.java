/*
 * Handles a track-info lookup that gave nothing by removing dialog 3 and showing an error toast.
 */
package net.ixlerel.dev28822.app708857;

import android.widget.Toast;

final class Audioplayer_1588188515_196bedda5d$19 implements Runnable {
    final Audioplayer_1588188515_196bedda5d this$0;

    Audioplayer_1588188515_196bedda5d$19(Audioplayer_1588188515_196bedda5d audioplayer_1588188515_196bedda5d) {
        this.this$0 = audioplayer_1588188515_196bedda5d;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // The literal 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
