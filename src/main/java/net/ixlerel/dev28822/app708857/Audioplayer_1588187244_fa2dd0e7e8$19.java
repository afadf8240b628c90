/*
 * Closes dialog 3 on the owner and shows a toast built from the unable_to_get_track_info string
 * resource.
 */
package net.ixlerel.dev28822.app708857;

import android.widget.Toast;

final class Audioplayer_1588187244_fa2dd0e7e8$19 implements Runnable {
   final Audioplayer_1588187244_fa2dd0e7e8 owner;

   Audioplayer_1588187244_fa2dd0e7e8$19(Audioplayer_1588187244_fa2dd0e7e8 owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
   }
}
