/*
 * When run, it closes dialog 3 and shows a long toast. It leaves the owner's info fields,
 * trackInfoTask and pendingItem as they were.
 */
package net.ixlerel.dev28822.app708857;

import android.widget.Toast;

final class AudioplayerTrackInfoErrorTask
            implements Runnable {

    final Audioplayer_1588188427_17044cbf8b owner;

    AudioplayerTrackInfoErrorTask(final Audioplayer_1588188427_17044cbf8b owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
