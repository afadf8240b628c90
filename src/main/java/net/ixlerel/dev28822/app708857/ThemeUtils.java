package net.ixlerel.dev28822.app708857;

import android.content.Context;
import android.util.TypedValue;

/**
 * Reads values of the app's theme.
 */
public final class ThemeUtils {
    private ThemeUtils() { }

    /** Whether the theme sets gridColumnWidth. */
    public static boolean hasCustomColumnWidth(Context context) {
        return context.getTheme().resolveAttribute(R.attr.gridColumnWidth, new TypedValue(), true);
    }

    /** The theme's gridColumnWidth in pixels, or 0 when it sets none. */
    public static int getColumnWidth(Context context) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(R.attr.gridColumnWidth, value, true)) {
            return 0;
        }
        return TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
    }
}
