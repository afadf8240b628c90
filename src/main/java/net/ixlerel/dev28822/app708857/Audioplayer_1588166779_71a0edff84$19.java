/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message. The duration
 * value 1 is Toast.LENGTH_LONG.
 */
package net.ixlerel.dev28822.app708857;

import android.widget.Toast;

final class Audioplayer_1588166779_71a0edff84$19
  implements Runnable
{
  final Audioplayer_1588166779_71a0edff84 outer;

  Audioplayer_1588166779_71a0edff84$19(Audioplayer_1588166779_71a0edff84 outer)
  {
    this.outer = outer;
  }
  
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
