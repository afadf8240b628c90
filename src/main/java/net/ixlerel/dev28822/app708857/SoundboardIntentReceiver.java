/*
 * A broadcast receiver whose onReceive ignores every intent it receives.
 */
package net.ixlerel.dev28822.app708857;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) { }
}
