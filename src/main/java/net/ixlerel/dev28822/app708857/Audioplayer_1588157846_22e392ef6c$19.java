/*
 * Failure path for a track info lookup: it closes dialog 3 and shows a long toast with the
 * unable_to_get_track_info message instead of opening dialog 2.
 */
package net.ixlerel.dev28822.app708857;

import android.widget.Toast;

final class Audioplayer_1588157846_22e392ef6c$19 implements Runnable
{
  final Audioplayer_1588157846_22e392ef6c player;
  
  Audioplayer_1588157846_22e392ef6c$19(Audioplayer_1588157846_22e392ef6c player)
  {
    this.player = player;
  }
  
  @Override
  public final void run()
  {
    player.removeDialog(3);
    Toast.makeText(player, R.string.unable_to_get_track_info, 1).show();
  }
}
