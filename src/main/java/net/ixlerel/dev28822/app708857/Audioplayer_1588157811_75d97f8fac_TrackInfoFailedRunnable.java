/*
 * Runs when a track-info lookup on the player fails: it removes the progress dialog with id 3,
 * then shows a long toast with the unable_to_get_track_info message.
 */
package net.ixlerel.dev28822.app708857;

import android.widget.Toast;

final class Audioplayer_1588157811_75d97f8fac_TrackInfoFailedRunnable implements Runnable {
  final Audioplayer_1588157811_75d97f8fac player;

  Audioplayer_1588157811_75d97f8fac_TrackInfoFailedRunnable(Audioplayer_1588157811_75d97f8fac player) {
    this.player = player;
  }

  @Override
  public final void run() {
    this.player.removeDialog(3);

    Toast warning = Toast.makeText(this.player, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG);

    warning.show();
  }
}
