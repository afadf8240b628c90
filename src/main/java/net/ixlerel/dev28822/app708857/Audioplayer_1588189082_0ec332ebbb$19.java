/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a Toast; a duration of 1 is
 * Toast.LENGTH_LONG.
 */
package net.ixlerel.dev28822.app708857;

import android.widget.Toast;

final class Audioplayer_1588189082_0ec332ebbb$19 implements Runnable {

   final Audioplayer_1588189082_0ec332ebbb this$0;
   
   Audioplayer_1588189082_0ec332ebbb$19(Audioplayer_1588189082_0ec332ebbb activity)
   {
      this.this$0 = activity;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
