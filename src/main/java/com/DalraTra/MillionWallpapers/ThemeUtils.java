package com.DalraTra.MillionWallpapers;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/** Reads values of theme attributes. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The color a theme attribute resolves to, or 0 when the theme does not set it. */
    public static int getColor(Context context, int attr) {
        // 0 is also transparent black, so callers can't tell an unset attribute from a transparent
        // one.
        return getColor(context, attr, 0);
    }

    /** The resource id a theme attribute refers to, or 0. */
    public static int getResourceId(Context context, int attr) {
        // The attribute is resolved against the context's theme.
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getResourceId(0, 0);
        } finally {
            // Runs on every path; the array must not be used after recycle.
            values.recycle();
        }
    }

    public static int getTextColor(Context context) {
        // textColorPrimary is usually a color state list, so this gives its default color.
        return getColor(context, android.R.attr.textColorPrimary, 0);
    }

    public static Context getThemedContext(Context context, int themeResId) {
        // Makes a new wrapper on every call.
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * fallback is returned when the theme does not set the attribute.
     */
    public static int getSecondaryColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    // A color state list gives its default color.
    private static int getColor(Context context, int attr, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }
}
