package com.DalraTra.MillionWallpapers;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME (a private app file) into a map, registers the map with
 * AudioCacheService under that name and broadcasts LOADED, or FILE_NOT_FOUND or ERROR. Every
 * broadcast carries FILENAME and MERGE_AND_DELETE as they came.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.DalraTra.MillionWallpapers.extra.FILENAME");
        String result = "LOADED";
        try {
            // The map is registered only when the read succeeds. On any failure, nothing is
            // registered for filename.
            AudioCacheService.registerCache(filename, read(this, filename));
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so this catch must come before
            // the multi-catch below or it would not compile.
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }

        // The action is this prefix plus LOADED, FILE_NOT_FOUND or ERROR.
        Intent broadcast = new Intent("com.DalraTra.MillionWallpapers.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.DalraTra.MillionWallpapers.extra.FILENAME", filename);
        broadcast.putExtra("com.DalraTra.MillionWallpapers.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.DalraTra.MillionWallpapers.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * The map held in the cache file filename.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            // The whole file is collected before decoding, so a multi-byte character split across
            // two chunks still decodes whole.
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                text.write(buffer, 0, count);
            }
        }
        return AudioCacheMap.fromJson(text.toString("UTF-8"));
    }
}
