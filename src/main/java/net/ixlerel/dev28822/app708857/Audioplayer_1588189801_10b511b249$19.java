/*
 * Closes dialog 3 and reports that track info could not be fetched in a toast; duration 1 is
 * Toast.LENGTH_LONG.
 */
package net.ixlerel.dev28822.app708857;

import android.widget.Toast;

final class Audioplayer_1588189801_10b511b249$19 implements Runnable {

    Audioplayer_1588189801_10b511b249$19(Audioplayer_1588189801_10b511b249 activity) {
        this.owner = activity;
    }

    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_1588189801_10b511b249 owner;
}
