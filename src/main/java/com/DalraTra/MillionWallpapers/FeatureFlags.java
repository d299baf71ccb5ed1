package com.DalraTra.MillionWallpapers;

/** A build-time switch of the app's features: LOCKED, set when the app is built, locks them. */
public class FeatureFlags {
    /**
     * A compile-time constant, so the code it guards is fixed per build.
     */
    static final boolean LOCKED = false;

    public static boolean isLocked() {
        return LOCKED;
    }
}
