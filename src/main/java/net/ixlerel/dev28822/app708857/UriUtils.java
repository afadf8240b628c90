package net.ixlerel.dev28822.app708857;

import android.net.Uri;

/**
 * Tells the links of a page apart and writes them for messages.
 */
public final class UriUtils {
    private static final String ASSET_PREFIX = "file:///android_asset/";

    private UriUtils() { }

    /** An intent: link names the app that must open it, whatever the page's other settings. */
    public static boolean isExplicitExternalUrl(Uri uri) {
        // A relative URI has a null scheme and gives false.
        return "intent".equalsIgnoreCase(uri.getScheme());
    }

    /** A page shipped with the app, loaded in the app's own WebView. */
    public static boolean isInternalUrl(Uri uri) {
        // Compared as text and case-sensitive, so only this exact prefix counts as the app's
        // pages.
        return uri.toString().startsWith(ASSET_PREFIX);
    }

    /** The tel: URI to dial: the number of the link, without any "//" written after the scheme. */
    public static Uri toDialUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        if (number.startsWith("//")) {
            number = number.substring(2);
        }
        return Uri.fromParts("tel", number, null);
    }

    /** The link as a reader would write it, with its escapes decoded. */
    public static String toDisplayString(Uri uri) {
        // e.g. "%20" becomes a space; the result is for showing only, not for loading.
        return Uri.decode(uri.toString());
    }

    /** A link to a page of the app, shown by its path within the app's pages. */
    public static String formatForDisplay(String url) {
        return url.startsWith(ASSET_PREFIX) ? url.substring(ASSET_PREFIX.length()) : url;
    }
}
