/*
 * Reads the metadata tags of one asset track and hands them to a MetadataListener. doInBackground
 * opens a MediaMetadataRetriever on the asset's span and reads its tags through readTags. It then
 * releases the retriever and closes the descriptor whether or not the read worked. onPostExecute
 * passes the tags, or null after a failed read, to deliver together with the listener.
 */
package com.DalraTra.MillionWallpapers;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track through its AssetFileDescriptor, which it closes afterwards.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, String[]> {
    private final MetadataListener listener;

    public AssetMetadataTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor passed to execute is read and closed.
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length confine the read to this asset's bytes inside the shared file
            // descriptor.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on success and on failure, so every call releases the retriever and closes the
            // descriptor once.
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        deliver(listener, tags);
    }
}
