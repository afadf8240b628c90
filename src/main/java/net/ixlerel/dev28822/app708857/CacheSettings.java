package net.ixlerel.dev28822.app708857;

import android.os.Environment;

/**
 * Audio cache settings. The app has no settings screen, so caching and the automatic download of
 * queued items are always on.
 */
public final class CacheSettings {

    private CacheSettings() { }

    /**
     * Cached files are kept on external storage, which must be mounted.
     */
    public static boolean isStorageAvailable() {
        // Any other state, mounted read-only included, counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isCacheEnabled() {
        return true;
    }

    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
