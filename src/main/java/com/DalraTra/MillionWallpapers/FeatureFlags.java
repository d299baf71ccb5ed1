package com.DalraTra.MillionWallpapers;

// Build-time switches. The app has no purchase or licence code, so no feature is locked.
public class FeatureFlags {
    static final boolean LOCKED = false;

    public static boolean isLocked() {
        return LOCKED;
    }
}
