package com.DalraTra.MillionWallpapers;

import android.Manifest;
import android.app.Activity;
import android.os.Build;

/** What the platform's permission model means for writing shared files. */
public class PermissionHelper {
    // Request code of requestAccess; Gallery60346 handles only its own code 2, so the answer to this
    // request applies nothing by itself.
    static final int ACCESS_REQUEST_CODE = 1;

    // True from API 23 (M) on, where dangerous permissions are granted at run time.
    public static boolean isRestricted() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    // True where access to shared files goes through the runtime storage permission: API 23 to 28.
    // Below 23 it is granted at install; from API 29 (scoped storage) that permission no longer gives it.
    public static boolean hasFileAccess() {
        return isRestricted() && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
    }

    // Asks the user for the storage permission (call only where hasFileAccess() is true).
    public static void requestAccess(Activity activity) {
        // requestPermissions exists from API 23; the answer arrives in onRequestPermissionsResult
        // with ACCESS_REQUEST_CODE.
        activity.requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, ACCESS_REQUEST_CODE);
    }
}
