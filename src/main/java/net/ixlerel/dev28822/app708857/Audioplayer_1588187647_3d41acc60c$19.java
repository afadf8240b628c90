/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package net.ixlerel.dev28822.app708857;

import android.widget.Toast;

// lookup failed
final class Audioplayer_1588187647_3d41acc60c$19 implements Runnable
{
    final /* synthetic */ Audioplayer_1588187647_3d41acc60c this$0;
    
    Audioplayer_1588187647_3d41acc60c$19(final Audioplayer_1588187647_3d41acc60c this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
