/*
 * Runnable that removes dialog 3 from the owner activity and shows a long toast saying track info
 * could not be obtained.
 */
package net.ixlerel.dev28822.app708857;

import android.widget.Toast;

final class Audioplayer_1588187600_e6bd08558e_TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1588187600_e6bd08558e owner;

    Audioplayer_1588187600_e6bd08558e_TrackInfoErrorRunnable(Audioplayer_1588187600_e6bd08558e activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        // Unlike the fallback runnable, this leaves trackInfoTask and pendingItem untouched.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
