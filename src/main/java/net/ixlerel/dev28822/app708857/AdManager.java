package net.ixlerel.dev28822.app708857;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ads: no ad service is part of this app, so this shows nothing and leaves the
 * ad layout empty.
 */
public final class AdManager {
    /**
     * Only static methods, so it is never instantiated; every method ignores its arguments.
     */
    private AdManager() { }

    /** Would put an ad for the placement into the layout; shows nothing. */
    public static void setupAd(Activity activity, LinearLayout adLayout, AdSettings.Placement placement) {
    }

    /** Would load a screen's content ad into its contentAdLayout; shows nothing. */
    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    /** Would refresh the ads when a screen comes back; does nothing. */
    public static void resume() {
    }
}
