package net.ixlerel.dev28822.app708857;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads values of the app's theme. The players tint their controls from the toolbar theme:
 * resolveResourceId(R.attr.toolbar_theme), getThemedContext, then getTextColor / getInactiveColor.
 */
public final class ThemeUtils {
    private ThemeUtils() { }

    /** Whether the theme sets gridColumnWidth. */
    public static boolean hasCustomColumnWidth(Context context) {
        // Passing true follows references, so an attribute that points to another resource still
        // counts as set.
        return context.getTheme().resolveAttribute(R.attr.gridColumnWidth, new TypedValue(), true);
    }

    /** The theme's gridColumnWidth in pixels, or 0 when it sets none. */
    public static int getColumnWidth(Context context) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(R.attr.gridColumnWidth, value, true)) {
            return 0;
        }
        // Converts the dimension for this display, e.g. 120dp at density 2.0 gives 240 px; a
        // nonzero size gives at least 1 px.
        return TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
    }

    /** The colour the theme gives an attribute (e.g. R.attr.colorPrimary), or 0 when it sets none. */
    public static int resolveColor(Context context, int attr) {
        // A one-attribute array: index 0 is attr.
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        // A colour really set to 0 cannot be told from one that is not set.
        int color = a.getColor(0, 0);
        // Returns the array to its pool; it must not be read afterwards.
        a.recycle();
        return color;
    }

    /** The resource (e.g. a style) the theme gives an attribute, or 0 when it sets none. */
    public static int resolveResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        // 0 is never a valid resource id, so it marks "not set".
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    /** The context with the given theme style laid over its own theme. */
    public static Context getThemedContext(Context context, int themeResId) {
        // The style is applied on top of the context's theme; attributes it does not set fall
        // through.
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour (android:textColorPrimary), or 0 when it sets none. */
    public static int getTextColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour (android:textColorSecondary), for controls that are off; defaultColor when it sets none. */
    public static int getInactiveColor(Context themed, int defaultColor) {
        TypedArray a = themed.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        // A colour state list, as secondary text colours often are, yields its default colour.
        int color = a.getColor(0, defaultColor);
        a.recycle();
        return color;
    }
}
