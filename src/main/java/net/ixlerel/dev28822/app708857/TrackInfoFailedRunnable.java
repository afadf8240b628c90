/*
 * Closes dialog 3 and shows a long toast, since duration 1 is Toast.LENGTH_LONG.
 */
package net.ixlerel.dev28822.app708857;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
  final Audioplayer_1588176602_46055306a5 activity;

  TrackInfoFailedRunnable(Audioplayer_1588176602_46055306a5 audioplayerActivity) {
    this.activity = audioplayerActivity;
  }

  @Override
  public final void run() {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
