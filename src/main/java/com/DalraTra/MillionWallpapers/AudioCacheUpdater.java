package com.DalraTra.MillionWallpapers;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download in a cache file that is not the current one (action SET_DOWNLOADED): the
 * entry KEY gets the file PATH, is marked saved and DOWNLOADED, and the cache file
 * AUDIO_CACHE_FILENAME is written again. Broadcasts SAVED, or ERROR, with every extra it got.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // AudioCacheService starts this service as a foreground service, so it runs in the
        // foreground while it works.
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
        String filename = intent.getStringExtra("com.DalraTra.MillionWallpapers.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.DalraTra.MillionWallpapers.extra.KEY");
        String result = "SAVED";
        try {
            // A map of that file still in memory is the one that would be saved next, so it is
            // the one updated.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    // When no file exists yet, a new empty map of the service's size is filled and
                    // written below.
                    map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                }
            }
            map.setFilePath(key, intent.getStringExtra("com.DalraTra.MillionWallpapers.extra.PATH"));
            // Each setter creates the entry when it is absent and can report a change to the map's
            // status listener.
            map.setPersisted(key, true);
            map.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            // The map is written at once, whether or not it is the registered one.
            AudioCacheSaver.write(this, filename, map);
        } catch (IOException | JSONException e) {
            // A read or write failure, including an unreadable file, gives ERROR. A failed read
            // means nothing is written.
            result = "ERROR";
        }

        Intent broadcast = new Intent("com.DalraTra.MillionWallpapers.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so receivers get KEY, PATH and the file name back.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
