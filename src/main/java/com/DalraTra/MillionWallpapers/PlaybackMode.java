package com.DalraTra.MillionWallpapers;

/** How remote tracks are played: streamed from their address. */
public enum PlaybackMode {
    /**
     * The only mode, so code that switches on it has a single case.
     */
    STREAM
}
