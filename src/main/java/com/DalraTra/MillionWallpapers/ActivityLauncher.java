/*
 * Hands the given intent to the given activity's startActivity, adding no flags, checks or result
 * handling.
 */
package com.DalraTra.MillionWallpapers;

import android.app.Activity;
import android.content.Intent;

/** Starts an activity from another. */
public class ActivityLauncher {
    public static void launch(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
