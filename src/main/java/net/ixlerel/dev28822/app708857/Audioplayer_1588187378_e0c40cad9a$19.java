/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string in a long toast.
 */
package net.ixlerel.dev28822.app708857;

import android.widget.Toast;

final class Audioplayer_1588187378_e0c40cad9a$19 implements Runnable {
  final net.ixlerel.dev28822.app708857.Audioplayer_1588187378_e0c40cad9a this$0;
  
  Audioplayer_1588187378_e0c40cad9a$19(net.ixlerel.dev28822.app708857.Audioplayer_1588187378_e0c40cad9a paramAudioplayer_1588187378_e0c40cad9a) {
    this.this$0 = paramAudioplayer_1588187378_e0c40cad9a;
  }
  
  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
