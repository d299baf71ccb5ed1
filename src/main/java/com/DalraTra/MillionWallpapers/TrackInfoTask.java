package com.DalraTra.MillionWallpapers;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the background lookups behind the track info dialog. The result goes to the task's
 * listener in onPostExecute, so a task cancelled with cancel(true) never calls it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Tag values of a track; a value the file does not carry is null. */
    public interface MetadataListener {
        void onMetadata(String title, String artist, String album, String year);
    }

    /** Reads title, artist, album and year from a retriever whose data source is set. */
    static String[] readTags(MediaMetadataRetriever retriever) {
        // The order here (title, artist, album, year) is the index order that deliver uses.
        return new String[]{
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }

    /**
     * Any exception from release is printed and dropped, so a finally block that calls this can't
     * replace the task's result.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** An unreadable track still gets its dialog, with no tag values. */
    static void deliver(MetadataListener listener, String[] tags) {
        // A null result means the lookup failed; four null tags stand in for it.
        if (tags == null) {
            tags = new String[4];
        }
        // Runs on the caller's thread, which is the main thread when called from onPostExecute.
        listener.onMetadata(tags[0], tags[1], tags[2], tags[3]);
    }
}
