/*
 * A Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package net.ixlerel.dev28822.app708857;

import android.widget.Toast;

final class Audioplayer_1588188587_6790fedbde$19 implements Runnable {

    final net.ixlerel.dev28822.app708857.Audioplayer_1588188587_6790fedbde Audioplayer_1588188587_6790fedbde;

    Audioplayer_1588188587_6790fedbde$19(net.ixlerel.dev28822.app708857.Audioplayer_1588188587_6790fedbde Audioplayer_1588188587_6790fedbde) {
        super();
        this.Audioplayer_1588188587_6790fedbde = Audioplayer_1588188587_6790fedbde;
    }

    @Override
    public final void run() {
        Audioplayer_1588188587_6790fedbde.removeDialog(3);
        // The literal 1 equals Toast.LENGTH_LONG.
        Toast.makeText(Audioplayer_1588188587_6790fedbde, R.string.unable_to_get_track_info, 1).show();
    }
}
