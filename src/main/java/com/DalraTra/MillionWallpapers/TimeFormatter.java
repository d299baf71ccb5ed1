package com.DalraTra.MillionWallpapers;

import java.util.Locale;

/** Formats a playback time for the player controls. */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Milliseconds as minutes and seconds, e.g. 65000 gives "1:05". */
    public static String format(int ms) {
        // Truncates to whole seconds. Minutes are not capped, so 3600000 gives "60:00".
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
