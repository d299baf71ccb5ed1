package com.DalraTra.MillionWallpapers;

/**
 * The status figures of a Shoutcast server, as its 7.html page gives them. empty() is one shared
 * instance that stands for "no status could be read"; callers compare it by reference.
 */
public class ShoutcastInfo {
    /**
     * All zeros and an empty title. Since callers compare by reference, a parsed status with the
     * same values still counts as a real status.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int serverStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    /** The arguments come in the order of the 7.html fields. */
    public ShoutcastInfo(int currentListeners, int serverStatus, int peakListeners, int maxListeners,
                         int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.serverStatus = serverStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title becomes "", so getSongTitle never returns null.
        this.songTitle = (songTitle != null) ? songTitle : "";
    }

    /**
     * Returns the same instance on every call.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
