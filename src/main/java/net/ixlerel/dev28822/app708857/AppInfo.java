package net.ixlerel.dev28822.app708857;

import android.content.Context;

/**
 * Facts about the app that the screens look up once.
 */
public final class AppInfo {
    /**
     * Only static lookups, so it is never instantiated.
     */
    private AppInfo() { }

    /** The app's ad mode: 0, no ads (the ads are a stand-in that shows nothing, see AdManager). */
    public static int getAdMode(Context context) {
        // Always 0, whatever the context.
        return 0;
    }

    /** The string resource of the app's name, which a screen looks up once and hands to getAppName. */
    public static int getAppNameResId(Context context) {
        // The context is unused; the same resource id always comes back.
        return R.string.app_name;
    }

    /** The app's name, for the "listening to" text a screen shares when no track plays. */
    public static String getAppName(Context context, int appNameResId) {
        return context.getString(appNameResId);
    }
}
