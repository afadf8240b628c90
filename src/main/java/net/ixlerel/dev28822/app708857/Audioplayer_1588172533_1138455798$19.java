/*
 * Closes dialog 3 and shows a long toast from the unable_to_get_track_info string resource; it
 * fills no info fields and opens no dialog.
 */
package net.ixlerel.dev28822.app708857;

import android.widget.Toast;

final class Audioplayer_1588172533_1138455798$19 implements Runnable {
    final /* synthetic */ Audioplayer_1588172533_1138455798 outer;

    Audioplayer_1588172533_1138455798$19(final Audioplayer_1588172533_1138455798 outerRef) {
	outer = outerRef;
    }

    @Override
    public final void run() {
	outer.removeDialog(3);
	Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
