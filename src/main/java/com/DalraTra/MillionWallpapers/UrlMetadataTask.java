/*
 * doInBackground reads four tags through readTags from the address passed first, and onPostExecute
 * hands them to deliver. A failure yields null, which deliver turns into four null tags.
 */
package com.DalraTra.MillionWallpapers;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track from its http(s) address.
 */
public class UrlMetadataTask extends TrackInfoTask<String, String[]> {
    private final MetadataListener listener;

    public UrlMetadataTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on both success and failure, so the retriever is released either way.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        deliver(listener, tags);
    }
}
