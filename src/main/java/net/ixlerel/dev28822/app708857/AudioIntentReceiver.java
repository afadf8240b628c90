/*
 * A broadcast receiver whose onReceive does nothing, so any broadcast delivered to it is dropped.
 */
package net.ixlerel.dev28822.app708857;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Received broadcasts are ignored
    }
}
