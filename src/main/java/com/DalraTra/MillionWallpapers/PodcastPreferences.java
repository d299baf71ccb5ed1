package com.DalraTra.MillionWallpapers;

import android.content.Context;

/** The user's playback settings. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** Streaming is the only playback mode there is. */
    public static PlaybackMode getPlaybackMode(Context context) {
        // Every caller gets STREAM, whatever the context.
        return PlaybackMode.STREAM;
    }
}
