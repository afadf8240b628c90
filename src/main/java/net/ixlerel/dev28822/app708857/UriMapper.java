package net.ixlerel.dev28822.app708857;

import android.net.Uri;

/**
 * Maps the links of a page to the URIs that are handed to other apps.
 */
public final class UriMapper {
    private UriMapper() { }

    /** The URI for the link handler numbered code; what the numbers select is not in the app, so the URI stays as it is. */
    public static Uri applyCode(Uri uri, int code) {
        return uri;
    }

    /** The URI to open in a browser: the same link with its scheme in lower case, as intent filters match it. */
    public static Uri resolve(Uri uri) {
        return uri.normalizeScheme();
    }
}
