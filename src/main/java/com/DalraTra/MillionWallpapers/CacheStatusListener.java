package com.DalraTra.MillionWallpapers;

/**
 * Told when an entry of the audio cache changes; status is the entry's status after the change.
 */
public interface CacheStatusListener {
    /**
     * key is a track's uri, as in CacheController.
     */
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
