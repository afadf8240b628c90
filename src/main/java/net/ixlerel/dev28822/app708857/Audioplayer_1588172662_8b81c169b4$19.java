/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package net.ixlerel.dev28822.app708857;

import android.widget.Toast;

final class Audioplayer_1588172662_8b81c169b4$19 implements Runnable {

  private final Audioplayer_1588172662_8b81c169b4 activity;

  Audioplayer_1588172662_8b81c169b4$19(Audioplayer_1588172662_8b81c169b4 audioplayer) {
    activity = audioplayer;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
