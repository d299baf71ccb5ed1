package com.DalraTra.MillionWallpapers;

/**
 * Access to the entries of an audio cache by key (a track's uri).
 */
public interface CacheController {
    /**
     * uri is the same key the other methods take: the track's address.
     */
    void setItemStatus(String uri, CacheItem.CacheStatus status);

    String getKey(String filePath);

    String getFilePath(String key);

    boolean isSaved(String key);

    CacheItem getItem(String key);

    boolean hasItem(String key);
}
