package net.ixlerel.dev28822.app708857;

import android.widget.Toast;

/**
 * Runnable that removes dialog 3 and shows a toast saying the track info could not be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1588168222_2a6622f454 owner;

    TrackInfoErrorRunnable(Audioplayer_1588168222_2a6622f454 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
