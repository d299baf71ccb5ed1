package com.DalraTra.MillionWallpapers;

/**
 * The status of the playlist manager's last job. Its names are stored in preferences and sent in
 * broadcasts, so they must not be renamed.
 */
public enum LoadStatus {
    /**
     * Removing an entry would leave its stored name unreadable.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}
