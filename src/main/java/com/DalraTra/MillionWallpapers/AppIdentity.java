package com.DalraTra.MillionWallpapers;

import android.content.Context;

/** The app's name and theme, as the manifest gives them. */
public final class AppIdentity {

    private AppIdentity() {
    }

    public static String getAppName(Context context, int themeId) {
        // The application label, loaded through the package manager.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static int getThemeId(Context context) {
        // The theme resource of the application element, or 0 when none is set.
        return context.getApplicationInfo().theme;
    }
}
