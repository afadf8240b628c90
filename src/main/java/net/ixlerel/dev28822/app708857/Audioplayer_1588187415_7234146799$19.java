/*
 * Closes the activity's dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package net.ixlerel.dev28822.app708857;

import android.widget.Toast;

final class Audioplayer_1588187415_7234146799$19
  implements Runnable
{
  final Audioplayer_1588187415_7234146799 this$0;

  Audioplayer_1588187415_7234146799$19(Audioplayer_1588187415_7234146799 paramAudioplayer_1588187415_7234146799)
  {
    this.this$0 = paramAudioplayer_1588187415_7234146799;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
