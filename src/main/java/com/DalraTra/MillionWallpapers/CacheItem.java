package com.DalraTra.MillionWallpapers;

/**
 * One entry of the audio cache: the local file of a track, whether that file is complete
 * (persisted), the entry's status and the stored playback position.
 */
public class CacheItem {
    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean persisted;
    /**
     * Empty rather than null when the entry has no file.
     */
    public String filePath = "";
    public CacheStatus status = CacheStatus.NONE;
    public int position;

    /**
     * The entry of a key the cache does not hold: no file, status NONE.
     */
    public static CacheItem empty() {
        // A new instance on each call, so a caller may change it without affecting others.
        return new CacheItem();
    }
}
