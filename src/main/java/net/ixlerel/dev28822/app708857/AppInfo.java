package net.ixlerel.dev28822.app708857;

import android.content.Context;

/**
 * Facts about the app that the screens look up once.
 */
public final class AppInfo {
    private AppInfo() { }

    /** The app's ad mode: 0, no ads (the ads are a stand-in that shows nothing, see AdManager). */
    public static int getAdMode(Context context) {
        return 0;
    }
}
