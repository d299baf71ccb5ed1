package com.DalraTra.MillionWallpapers;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that cache file (a private
 * app file) and broadcasts SAVED, or ERROR, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // AudioCacheService starts this service as a foreground service, so it runs in the
        // foreground while it works.
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
        String filename = intent.getStringExtra("com.DalraTra.MillionWallpapers.extra.FILENAME");
        // Only a map registered with AudioCacheService is saved. When none is registered, the
        // result is ERROR.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                write(this, filename, map);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                // reported as ERROR
            }
        }

        // The action is this prefix plus SAVED or ERROR.
        Intent broadcast = new Intent("com.DalraTra.MillionWallpapers.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.DalraTra.MillionWallpapers.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Writes map to the cache file filename.
     */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        // The text is built before the file is opened, so a JSON error leaves the old file
        // untouched.
        String text = map.toJson();
        // MODE_PRIVATE replaces the whole file rather than appending to it.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }
}
