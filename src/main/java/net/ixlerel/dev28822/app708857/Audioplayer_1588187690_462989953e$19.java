/*
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
package net.ixlerel.dev28822.app708857;

import android.widget.Toast;

final class Audioplayer_1588187690_462989953e$19
  implements Runnable
{
  final Audioplayer_1588187690_462989953e owner;
  
  Audioplayer_1588187690_462989953e$19(Audioplayer_1588187690_462989953e owner)
  {
    this.owner = owner;
  }
  
  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
