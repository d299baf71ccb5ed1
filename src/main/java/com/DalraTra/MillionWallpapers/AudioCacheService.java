/*
 * Runs as an Android service that keeps the audio download cache: one AudioCacheMap is current
 * under currentCacheKey, and a static registry maps cache file names to maps so they can be looked
 * up by name through getCache. Requests arrive as start commands or as direct calls through the
 * binder. Downloads, saves, loads and updates of non-current cache files are handed to the
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services, and their
 * results come back as local broadcasts to the four inner receivers. Those receivers change item
 * status in the current map, which through itemListener stamps lastChangeTime and re-broadcasts
 * the change. Each queued download raises activeDownloadCount and keeps the service in the
 * foreground with a progress notification; each finish, cancel or error lowers it, and at zero the
 * map is saved if it changed and the foreground state ends.
 */
package com.DalraTra.MillionWallpapers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The CacheController methods near the end only forward to the current map and return empty
 * defaults once onDestroy has cleared it.
 */
public class AudioCacheService extends Service implements CacheController {

    /**
     * Handles the five FileDownloader events. An event is acted on only when it names the current
     * cache file or when the current map already holds its URI; DOWNLOADED for another cache file
     * is also forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.DalraTra.MillionWallpapers.extra.AUDIO_CACHE_FILENAME");
            // download() stamps AUDIO_CACHE_FILENAME with currentCacheKey, so this is true only
            // when the cache that queued the download is still current. A missing name counts as
            // not current.
            boolean isCurrent = (cacheFileName != null && cacheFileName.equals(currentCacheKey));

            if ("com.DalraTra.MillionWallpapers.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.DalraTra.MillionWallpapers.extra.FROM_URI");

                // This URI guard is repeated in every branch, so events for URIs the current map
                // does not know, queued under another cache, change nothing here.
                if (fromUri != null && fromUri.length() > 0
                    && (isCurrent || cacheMap.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.DalraTra.MillionWallpapers.extra.TO_PATH");
                    cacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    // download() already added this URI, and the set keeps one copy, so only
                    // downloads that were not queued through download() become new entries here.
                    addPendingUri(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }

            if ("com.DalraTra.MillionWallpapers.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.DalraTra.MillionWallpapers.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0
                    && (isCurrent || cacheMap.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.DalraTra.MillionWallpapers.extra.TO_PATH");

                    // The file is now on disk, so the item is flagged persisted before its status
                    // becomes DOWNLOADED.
                    cacheMap.setPersisted(fromUri, true);
                    cacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                    // The PendingIntent handed to download() comes back in this broadcast; sending
                    // it runs the caller's follow-up, and one that was cancelled is ignored.
                    if (intent.getBooleanExtra("com.DalraTra.MillionWallpapers.extra.AUTOPLAY", false)) {
                        PendingIntent followupIntent =
                                intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (followupIntent != null) {
                            try {
                                followupIntent.send();
                            }
                            catch (PendingIntent.CanceledException ce) {
                                // ignore
                            }
                        }
                    }

                    // Read before the URI is removed below, since isPending would be false
                    // afterwards and the count for this download would not be lowered.
                    boolean shouldReduceCount = isCurrent || isPending(fromUri);

                    // pendingUris goes back to null when empty; addPendingUri recreates it and
                    // isPending treats null as empty.
                    if (pendingUris != null) {
                        pendingUris.remove(fromUri);
                        if (pendingUris.isEmpty()) {
                            pendingUris = null;
                        }
                    }

                    broadcastDownloaded(fromUri, toPath);

                    // When the last tracked download ends, the count is clamped at zero so surplus
                    // events cannot push it below, the map is saved if it changed, and
                    // stopForeground(true) removes the notification.
                    if (shouldReduceCount) {
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                if (!isCurrent) {
                    // The download belongs to another cache file, so let AudioCacheUpdater record it there
                    String toPath = intent.getStringExtra("com.DalraTra.MillionWallpapers.extra.TO_PATH");
                    // The updater needs the cache file name, the URI and the local path to record
                    // the download in the right file; if any of the three is missing or empty the
                    // event is dropped.
                    if (cacheFileName != null && !cacheFileName.isEmpty()
                            && fromUri != null && !fromUri.isEmpty()
                            && toPath != null && !toPath.isEmpty()) {
                        Intent updateCommand = new Intent(
                                "com.DalraTra.MillionWallpapers.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                getApplicationContext(),
                                AudioCacheUpdater.class);

                        // intent cannot be null here, since getAction was already called on it.
                        // Copying all extras passes the AUTOPLAY flag and autoplay intent on to
                        // the updater, whose SAVED broadcast fires the follow-up, unless the
                        // current map holds the URI and the follow-up went out above.
                        if (intent != null) {
                            updateCommand.putExtras(intent.getExtras());
                        }
                        if (cacheMap.hasItem(fromUri)) {
                            updateCommand.removeExtra("com.DalraTra.MillionWallpapers.extra.AUTOPLAY");
                        }

                        // The key and path are put under the updater's own extra names after the
                        // copy, so the updater reads them as KEY and PATH.
                        updateCommand.putExtra("com.DalraTra.MillionWallpapers.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                        updateCommand.putExtra("com.DalraTra.MillionWallpapers.extra.KEY", fromUri);
                        updateCommand.putExtra("com.DalraTra.MillionWallpapers.extra.PATH", toPath);

                        // Update the path of the downloaded file in that cache
                        ContextCompat.startForegroundService(AudioCacheService.this, updateCommand);
                    }
                }
            }

            if ("com.DalraTra.MillionWallpapers.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.DalraTra.MillionWallpapers.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0
                    && (isCurrent || cacheMap.hasItem(fromUri))) {
                    long progress = intent.getLongExtra("com.DalraTra.MillionWallpapers.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.DalraTra.MillionWallpapers.extra.TOTAL_BYTES", 0L);
                    String path = intent.getStringExtra("com.DalraTra.MillionWallpapers.extra.TO_PATH");
                    // Keeps only the part after the last separator, for example
                    // "/data/cache/track.mp3" gives "track.mp3"; a path without '/' falls back to
                    // '\', a path with neither is shown whole, and a null path leaves the text
                    // empty.
                    String fileName = "";
                    if (path != null) {
                        int idx = path.lastIndexOf('/');
                        if (idx < 0) {
                            idx = path.lastIndexOf('\\');
                        }
                        if (idx >= 0) {
                            fileName = path.substring(idx + 1);
                        }
                        else {
                            fileName = path;
                        }
                    }
                    // The shared builder is changed in place, so this text stays on it for later
                    // builds. Posting under the foreground notification id replaces that
                    // notification instead of adding a second one; both byte counts are narrowed
                    // to int for setProgress.
                    Notification notification =
                            getNotificationBuilder()
                                    .setContentText(fileName)
                                    .setProgress((int) total, (int) progress, false)
                                    .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // Unlike DOWNLOADED, nothing is persisted or forwarded; the count drops only for
            // downloads this service tracks, those of the current cache or still pending.
            if ("com.DalraTra.MillionWallpapers.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.DalraTra.MillionWallpapers.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0
                    && (isCurrent || cacheMap.hasItem(fromUri))) {
                    cacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    if (isCurrent || isPending(fromUri)) {
                        if (pendingUris != null) {
                            pendingUris.remove(fromUri);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }

                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // Same bookkeeping as CANCELLED, with an error broadcast added for listeners of this
            // service.
            if ("com.DalraTra.MillionWallpapers.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.DalraTra.MillionWallpapers.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0
                    && (isCurrent || cacheMap.hasItem(fromUri))) {
                    cacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.DalraTra.MillionWallpapers.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // The downloader's message goes out in the FILE extra; without a message,
                        // broadcastError sends an empty FILE.
                        Intent cacheIntent = new Intent();
                        cacheIntent.setAction("com.DalraTra.MillionWallpapers.AudioCache.broadcast.ERROR");
                        cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        cacheIntent.putExtra("com.DalraTra.MillionWallpapers.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(cacheIntent);
                    }
                    else {
                        broadcastError();
                    }

                    if (isCurrent || isPending(fromUri)) {
                        if (pendingUris != null) {
                            pendingUris.remove(fromUri);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }

                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on broadcasts that name the save in flight. Each of the three outcomes clears
     * savingFileName and then starts a load that was queued to run after the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Success sets lastSaveTime, which is what makes hasUnsavedChanges false again.
            if ("com.DalraTra.MillionWallpapers.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.DalraTra.MillionWallpapers.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // A change made while the save ran may be missing from the file, so the save
                    // counts from when it started.
                    lastSaveTime = saveStartTime;

                    broadcastSaved(filename);

                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }

            // lastSaveTime is left alone, so the changes still count as unsaved and the next
            // saveIfChanged tries again.
            if ("com.DalraTra.MillionWallpapers.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.DalraTra.MillionWallpapers.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);

                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }

            // As with cancellation, the changes stay unsaved; listeners get a generic error with
            // an empty FILE.
            if ("com.DalraTra.MillionWallpapers.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.DalraTra.MillionWallpapers.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();

                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED works in two modes. With MERGE_AND_DELETE the named file's map absorbs the current
     * map, becomes current under currentCacheKey, and the file is deleted; without it, only a load
     * of the current key is applied.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.DalraTra.MillionWallpapers.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.DalraTra.MillionWallpapers.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.DalraTra.MillionWallpapers.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        // A file equal to the current key is not merged into itself.
                        if (filename.length() > 0 && !filename.equals(currentCacheKey)) {
                            // The loaded map is taken from the registry by file name; if none is
                            // registered, nothing is merged and no LOADED goes out.
                            AudioCacheMap loadedMap = getCache(filename);
                            if (loadedMap != null) {
                                // Listeners are attached so delete results and status changes of
                                // the adopted map reach this service.
                                loadedMap.deleteListener = mapListener;
                                loadedMap.statusListener = itemListener;
                                if (loadedMap != cacheMap && cacheMap != null) {
                                    // The merge runs from the current map into the loaded one,
                                    // which then replaces it; when both are the same object
                                    // nothing is merged.
                                    loadedMap.mergeFrom(cacheMap);
                                }
                                cacheMap = loadedMap;

                                // The current file name now points to the merged map, while the
                                // merged file's own registry entry is removed below.
                                registerCache(currentCacheKey, cacheMap);

                                // Delete the merged cache file and mark it as not found
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The delete runs asynchronously and its result is not used
                                    // here.
                                    FileDeleteTask deleteTask =
                                            new FileDeleteTask(result -> {
                                            });
                                    deleteTask.execute(path);
                                }
                                // Flagged at once, so isMarkedNotFound reports the file as gone
                                // even while the delete task is still running.
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheRegistry != null) {
                                    cacheRegistry.remove(filename);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Adopting the merged map counts as a change, so the next
                            // saveIfChanged writes it under the current key.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }
                    }
                    else {
                        // A plain load of a file that is no longer current is dropped without a
                        // broadcast.
                        if (filename.equals(currentCacheKey)) {
                            // The cache was loaded from disk, so merge it with the state held in memory
                            switchCache(filename, true);

                            if (filename.equals(pendingLoadFileName)) {
                                pendingLoadFileName = "";
                            }
                            // The merge with the state in memory counts as a change, so the merged
                            // result is saved later.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);

                            // Cleared only after switchCache: when switchCache finds no registered
                            // map it calls startLoader for this name, which is skipped while
                            // loadingFileName still holds it.
                            loadingFileName = "";
                        }
                    }
                }
            }

            // Only a cancellation of the load in flight is reported.
            if ("com.DalraTra.MillionWallpapers.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.DalraTra.MillionWallpapers.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);

                    loadingFileName = "";
                }
            }

            // In merge mode a missing file is only recorded through markNotFound; a plain load in
            // flight reports a generic error and frees loadingFileName.
            if ("com.DalraTra.MillionWallpapers.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.DalraTra.MillionWallpapers.extra.FILENAME");
                if (intent.getBooleanExtra("com.DalraTra.MillionWallpapers.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();

                        loadingFileName = "";
                    }
                }
            }

            // Errors of merge loads are dropped; only the load in flight reports and frees
            // loadingFileName.
            if ("com.DalraTra.MillionWallpapers.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.DalraTra.MillionWallpapers.extra.FILENAME");
                if (!intent.getBooleanExtra("com.DalraTra.MillionWallpapers.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();

                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the results of SET_DOWNLOADED commands that FileDownloaderReceiver sends for
     * downloads that finished under another cache file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.DalraTra.MillionWallpapers.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.DalraTra.MillionWallpapers.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.DalraTra.MillionWallpapers.extra.PATH");

                    // Force autoplay if applicable
                    if (intent.getBooleanExtra("com.DalraTra.MillionWallpapers.extra.AUTOPLAY", false)) {
                        PendingIntent followupIntent =
                                intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (followupIntent != null) {
                            try {
                                followupIntent.send();
                            }
                            catch (PendingIntent.CanceledException ce) {
                                // ignore
                            }
                        }
                    }

                    // A URI still pending here, such as one queued before the current cache
                    // changed, is released only now, since FileDownloaderReceiver lowered the
                    // count only when the current map held the URI.
                    if (isPending(key)) {
                        if (pendingUris != null) {
                            pendingUris.remove(key);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        // Listeners still learn of the download even though this service no longer
                        // tracks the URI.
                        broadcastDownloaded(key, path);
                    }
                }
            }

            // Only pending URIs matter; they are released and their share of the foreground count
            // is given back.
            if ("com.DalraTra.MillionWallpapers.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.DalraTra.MillionWallpapers.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingUris != null) {
                        pendingUris.remove(key);
                        if (pendingUris.isEmpty()) {
                            pendingUris = null;
                        }
                    }

                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            // Same release as for cancellation; no error broadcast is sent here.
            if ("com.DalraTra.MillionWallpapers.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.DalraTra.MillionWallpapers.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingUris != null) {
                        pendingUris.remove(key);
                        if (pendingUris.isEmpty()) {
                            pendingUris = null;
                        }
                    }

                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

        }
    }

    /**
     * Extra key of the PendingIntent that travels from download() through the downloader's
     * broadcasts to the autoplay step.
     */
    public static final String EXTRA_AUTOPLAY_INTENT = "com.DalraTra.MillionWallpapers.extra.AUTOPLAY_INTENT";

    /**
     * Passed as the first argument to each AudioCacheMap created in this service.
     */
    static final int MAX_CACHE_SIZE = 1024;

    /**
     * Static, so it is shared by all instances and outlives a destroyed service. Created lazily by
     * registerCache as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Each receiver field is non-null while registered; onCreate registers only null ones and
     * onDestroy unregisters and nulls them.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in flight, or "" when none; saver broadcasts for other names are ignored.
     */
    private String savingFileName;

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the load in flight, or "" when none; startLoader skips a second load of the same
     * name.
     */
    private String loadingFileName;
    /**
     * A load queued to start once the save in flight succeeds, is cancelled or fails.
     */
    private String pendingLoadFileName = "";

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * URIs whose downloads this service is waiting on; null rather than empty.
     */
    private Set<String> pendingUris;

    /**
     * Raised once by every download that is queued. Lowered by completion, cancellation and
     * error events.
     */
    private int activeDownloadCount;

    /**
     * All events go through the local broadcast manager, so they stay inside this app's process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Optional callback that itemListener tells of every status change after broadcasting it.
     */
    private CacheStatusListener listener;

    /**
     * File name of the current map, "" until switchCache sets it. Every queued download carries it
     * so results can be matched to their cache.
     */
    String currentCacheKey = "";

    /**
     * Built once by getNotificationBuilder and reused for the foreground and progress
     * notifications.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Wall-clock milliseconds. With a change at 1600 during a save that began at 1500, SAVED sets
     * lastSaveTime to 1500, and 1600 > 1500 keeps the change unsaved.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    private long saveStartTime;

    /**
     * Given to each map; reports a finished delete as DELETED, or a failed one as an error
     * carrying the path.
     */
    private AudioCacheMap.DeleteResultListener mapListener = (key, path, success) -> {
        if (success) {
            broadcastDeleted(key, path);
        }
        else {
            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Created by the field initializer so a map exists before onCreate, which attaches
     * itemListener. Set to null by onDestroy, which is why every accessor checks for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(MAX_CACHE_SIZE, mapListener);

    /**
     * Every status change in the current map marks the cache as changed, broadcasts STATUS_CHANGE
     * with the status name and key, and then tells the listener.
     */
    private CacheStatusListener itemListener = (key, status) -> {
        lastChangeTime = System.currentTimeMillis();

        Intent broadcast = new Intent();
        broadcast.setAction("com.DalraTra.MillionWallpapers.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.DalraTra.MillionWallpapers.extra.STATUS", status.name());
        broadcast.putExtra("com.DalraTra.MillionWallpapers.extra.FILE", key);
        broadcastManager.sendBroadcast(broadcast);

        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    };

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, not onBind, when clients bind again after
        // all have unbound.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients bound to this service get this instance through the LocalBinder.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Cache files go under the app's external files folder when it is available, otherwise
        // under internal storage; the root is static on AudioCacheMap.
        AudioCacheMap.cacheRoot = (getExternalFilesDir(null) != null ? getExternalFilesDir(null) : getFilesDir()).getPath();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only on Android O and later; this one is quiet, hidden on the lock screen
        // and shows no badge, light or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY_MAP with a fresh one, so status changes are
        // never written into the shared empty map.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(MAX_CACHE_SIZE, mapListener);
        }
        cacheMap.statusListener = itemListener;

        // Each receiver is registered with CATEGORY_DEFAULT, which every broadcast this service
        // sends also carries.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.DalraTra.MillionWallpapers.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.DalraTra.MillionWallpapers.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.DalraTra.MillionWallpapers.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.DalraTra.MillionWallpapers.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.DalraTra.MillionWallpapers.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.DalraTra.MillionWallpapers.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.DalraTra.MillionWallpapers.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.DalraTra.MillionWallpapers.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // No save is in flight for a fresh receiver.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.DalraTra.MillionWallpapers.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.DalraTra.MillionWallpapers.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.DalraTra.MillionWallpapers.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.DalraTra.MillionWallpapers.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.DalraTra.MillionWallpapers.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.DalraTra.MillionWallpapers.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.DalraTra.MillionWallpapers.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Starts a save of the current map if it changed; this has to run before cacheMap is
        // cleared below, since startSaver registers the map for the saver by name.
        saveIfChanged();

        // Detaches the listeners so a map still held in the static registry no longer calls into
        // this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        // START only brings the service up; all setup is done in onCreate.
        if (action.equals("com.DalraTra.MillionWallpapers.AudioCache.action.START")) {
            // no-op
        }
        else if (action.equals("com.DalraTra.MillionWallpapers.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.DalraTra.MillionWallpapers.extra.FILENAME");
            // Without a file name the current cache file is used; if both are empty, startSaver
            // ignores the request.
            if ((filename == null || filename.length() == 0) && currentCacheKey != null
                && currentCacheKey.length() > 0) {
                filename = currentCacheKey;
            }
            // Without ONLY_IF_CHANGED the save always runs; with it, only when hasUnsavedChanges
            // is true.
            if (!intent.getBooleanExtra("com.DalraTra.MillionWallpapers.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                save(filename);
            }
        }
        else if (action.equals("com.DalraTra.MillionWallpapers.AudioCache.action.LOAD_CACHE")) {
            // Falls back to the current cache file when no file name is given
            String filename = intent.getStringExtra("com.DalraTra.MillionWallpapers.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentCacheKey != null
                && currentCacheKey.length() > 0) {
                filename = currentCacheKey;
            }

            // startLoader ignores an empty name and a name already loading.
            startLoader(filename);
        }
        else if (action.equals("com.DalraTra.MillionWallpapers.AudioCache.action.SET_ITEM")) {
            // no-op
        }
        else if (action.equals("com.DalraTra.MillionWallpapers.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.DalraTra.MillionWallpapers.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.DalraTra.MillionWallpapers.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.DalraTra.MillionWallpapers.extra.AUTOPLAY", false);
            PendingIntent followupIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

            download(fromUri, overwrite, autoplay, followupIntent);
        }
        else if (action.equals("com.DalraTra.MillionWallpapers.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.DalraTra.MillionWallpapers.extra.FROM_URI");
            delete(fromUri);
        }

        // START_NOT_STICKY: Android does not recreate the service after killing it unless new
        // start commands arrive.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Reads the per-file flag that markNotFound writes; an empty name, or a name never flagged,
     * gives false.
     */
    static boolean isMarkedNotFound(Context context, String filename) {
        boolean result = false;
        if (filename.length() > 0) {
            SharedPreferences prefs =
                    context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }

    final void startLoader(String filename) {
        // A load of the name already in flight is skipped, so duplicate requests start one loader.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.DalraTra.MillionWallpapers.extra.FILENAME", filename);
            // Set before the loader starts, so its broadcasts find the name they must match.
            loadingFileName = filename;
            startService(loaderIntent);

            // A queued load for this name is dropped because it is starting now.
            if (filename.equals(pendingLoadFileName)) {
                pendingLoadFileName = "";
            }
        }
    }

    /**
     * The flag is stored under "notfound_" plus the file name; apply() writes it in the
     * background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs =
                    context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    private void startSaver(String filename, AudioCacheMap cache) {
        // A save of the name already in flight is skipped; another name replaces savingFileName,
        // and then only that name's saver broadcasts are acted on.
        if (filename != null && filename.length() > 0 && cache != null
                && !filename.equals(savingFileName)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            // The saver finds the map by file name in the registry, so it is registered before the
            // saver starts.
            registerCache(filename, cache);

            saveIntent.putExtra("com.DalraTra.MillionWallpapers.extra.FILENAME", filename);
            savingFileName = filename;
            // Recorded so that SAVED can count the save from its start and not from its end.
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    private boolean hasUnsavedChanges() {
        // True when a status change came after the start of the last successful save.
        return (lastChangeTime > lastSaveTime);
    }

    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            // Always saves the current map under currentCacheKey; with an empty key startSaver
            // does nothing.
            startSaver(currentCacheKey, cacheMap);
        }
    }

    /**
     * Makes the map of cacheKey current. If the registry has none, a new empty map is registered
     * and a load started; otherwise the registered map gets this service's listeners, optionally
     * absorbs the old current map, and becomes current.
     */
    final void switchCache(String cacheKey, boolean merge) {
        AudioCacheMap switchTo = getCache(cacheKey);
        if (switchTo == null) {
            // This cache does not exist in memory yet, so we need to load a new empty cache and
            // read from disk
            cacheMap = new AudioCacheMap(MAX_CACHE_SIZE, mapListener);

            cacheMap.statusListener = itemListener;
            registerCache(cacheKey, cacheMap);

            startLoader(cacheKey);
        }
        else {
            switchTo.deleteListener = mapListener;
            switchTo.statusListener = itemListener;
            if (merge && cacheMap != null && switchTo != cacheMap) {
                switchTo.mergeFrom(cacheMap);
            }
            cacheMap = switchTo;
        }

        // Updated in both branches, so downloads queued from now on carry the new name.
        currentCacheKey = cacheKey;
    }

    void broadcastSaved(String filename) {
        Intent cacheIntent = new Intent();
        cacheIntent.setAction("com.DalraTra.MillionWallpapers.AudioCache.broadcast.SAVED");
        cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cacheIntent.putExtra("com.DalraTra.MillionWallpapers.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(cacheIntent);
    }

    /**
     * Generic error not tied to a file: FILE is sent empty.
     */
    final void broadcastError() {
        Intent cacheIntent = new Intent();
        cacheIntent.setAction("com.DalraTra.MillionWallpapers.AudioCache.broadcast.ERROR");
        cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cacheIntent.putExtra("com.DalraTra.MillionWallpapers.extra.FILE", "");
        broadcastManager.sendBroadcast(cacheIntent);
    }

    /**
     * Error for one item: FILE carries the key and ERROR_MESSAGE the text.
     */
    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent cacheIntent = new Intent();
        cacheIntent.setAction("com.DalraTra.MillionWallpapers.AudioCache.broadcast.ERROR");
        cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cacheIntent.putExtra("com.DalraTra.MillionWallpapers.extra.ERROR_MESSAGE", errorMessage);
        cacheIntent.putExtra("com.DalraTra.MillionWallpapers.extra.FILE", key);
        broadcastManager.sendBroadcast(cacheIntent);
    }

    /**
     * Sent for both saves and loads that were cancelled, naming the file.
     */
    final void broadcastCancelled(String filename) {
        Intent cacheIntent = new Intent();
        cacheIntent.setAction("com.DalraTra.MillionWallpapers.AudioCache.broadcast.CANCELLED");
        cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cacheIntent.putExtra("com.DalraTra.MillionWallpapers.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(cacheIntent);
    }

    final void broadcastLoaded(String filename) {
        Intent cacheIntent = new Intent();
        cacheIntent.setAction("com.DalraTra.MillionWallpapers.AudioCache.broadcast.LOADED");
        cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cacheIntent.putExtra("com.DalraTra.MillionWallpapers.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(cacheIntent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent downloadIntent = new Intent();
        downloadIntent.setAction("com.DalraTra.MillionWallpapers.AudioCache.broadcast.DOWNLOADED");
        downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadIntent.putExtra("com.DalraTra.MillionWallpapers.extra.FROM_URI", fromUri);
        downloadIntent.putExtra("com.DalraTra.MillionWallpapers.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(downloadIntent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent cacheIntent = new Intent();
        cacheIntent.setAction("com.DalraTra.MillionWallpapers.AudioCache.broadcast.DELETED");
        cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cacheIntent.putExtra("com.DalraTra.MillionWallpapers.extra.FROM_URI", fromUri);
        cacheIntent.putExtra("com.DalraTra.MillionWallpapers.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(cacheIntent);
    }

    /**
     * Tells listeners that download() found the file on disk and queued nothing.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent cacheIntent = new Intent();
        cacheIntent.setAction("com.DalraTra.MillionWallpapers.AudioCache.broadcast.ALREADY_IN_CACHE");
        cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cacheIntent.putExtra("com.DalraTra.MillionWallpapers.extra.FROM_URI", fromUri);
        cacheIntent.putExtra("com.DalraTra.MillionWallpapers.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(cacheIntent);
    }

    void broadcastDownloading(String fromUri, String toPath) {
        Intent downloadIntent = new Intent();
        downloadIntent.setAction("com.DalraTra.MillionWallpapers.AudioCache.broadcast.DOWNLOADING");
        downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadIntent.putExtra("com.DalraTra.MillionWallpapers.extra.FROM_URI", fromUri);
        downloadIntent.putExtra("com.DalraTra.MillionWallpapers.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(downloadIntent);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(),
                            "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }

        return notificationBuilder;
    }

    private void showForeground(Notification notification) {
        // Every call raises the count, even when the service is already in the foreground;
        // startForeground with the same id only updates the notification.
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void addPendingUri(String uri) {
        // Recreated on demand, since the receivers set the set back to null when it empties.
        if (pendingUris == null) {
            pendingUris = new ArraySet<>();
        }
        pendingUris.add(uri);
    }

    /**
     * Static access to the capacity handed to each map.
     */
    static int getMaxCacheSize() {
        return MAX_CACHE_SIZE;
    }

    final void save(String cacheKey) {
        // Saves the current map under the given name, which may differ from currentCacheKey;
        // startSaver then registers the current map under that name as well.
        startSaver(cacheKey, cacheMap);
    }

    /**
     * Detaches the map of a cache file from this service. A map being saved stays in the
     * registry, where the saver looks it up by name.
     */
    final void closeCache(String cacheKey) {
        // Only a registered map is detached; its listeners are removed so its events stop reaching
        // this service.
        AudioCacheMap closing = getCache(cacheKey);
        if (closing != null) {
            closing.statusListener = null;
            closing.deleteListener = null;
            // A map being saved keeps its registry entry until the saver is done with it.
            if (!cacheKey.equals(savingFileName)) {
                registerCache(cacheKey, null);
            }
        }
    }

    /**
     * A full path as it is; a bare file name in the cache folder.
     */
    final String getCacheFilePath(String name) {
        // For example "list.dat" becomes "list.dat" inside getCachePath(), while
        // "/sdcard/list.dat" is returned unchanged.
        return new File(name).isAbsolute() ? name : new File(getCachePath(), name).getPath();
    }

    public static void registerCache(String filename, AudioCacheMap cache) {
        // An empty name is ignored; a null map removes the entry for that name.
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(filename, cache);
                }
                else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap result = null;

        // Gives null for an empty name, before anything is registered, or when the name has no
        // map.
        if (filename != null && filename.length() > 0 && cacheRegistry != null) {
            result = cacheRegistry.get(filename);
        }

        return result;
    }

    final boolean isPending(String uri) {
        // False for a null URI and while no download is pending.
        return (pendingUris != null && uri != null && pendingUris.contains(uri));
    }

    /**
     * This and the next forwarders do nothing once onDestroy has cleared the map.
     */
    public final void setItemStatusAt(String uri, int index, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setItemStatusAt(uri, index, status);
        }
    }

    public final void setItemPosition(String uri, int index) {
        if (cacheMap != null) {
            cacheMap.setItemPosition(uri, index);
        }
    }

    public final void setPersisted(String uri, boolean persisted) {
        if (cacheMap != null) {
            cacheMap.setPersisted(uri, persisted);
        }
    }

    @Override
    public final void setItemStatus(String uri, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setItemStatus(uri, status);
        }
    }

    @Override
    public final String getKey(String filePath) {
        // Returns "" instead of calling the map when no map is held.
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getKey(filePath);
        }

        return result;
    }

    @Override
    public final String getFilePath(String key) {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getFilePath(key);
        }

        return result;
    }

    @Override
    public final boolean isSaved(String key) {
        boolean result = false;

        if (cacheMap != null) {
            result = cacheMap.isSaved(key);
        }

        return result;
    }

    @Override
    public final CacheItem getItem(String key) {
        // Callers get an empty item, not null, when no map is held.
        CacheItem result = CacheItem.empty();

        if (cacheMap != null) {
            result = cacheMap.getItem(key);
        }

        return result;
    }

    public final boolean delete(String uri) {
        boolean result = false;
        // Goes ahead only with a non-empty URI that the map reports as saved, while NetworkStatus
        // reports a connection.
        if (cacheMap != null && uri != null && uri.length() > 0 && NetworkStatus.isConnected()
                && cacheMap.isSaved(uri)) {
            final String path = cacheMap.getFilePath(uri);

            if (path != null && path.length() > 0) {
                // An existing file is deleted in the background; the item is reset and DELETED is
                // broadcast only after the delete succeeds.
                if (new File(path).exists()) {
                    FileDeleteTask task = new FileDeleteTask(deleted -> {
                        if (deleted) {
                            cacheMap.setPersisted(uri, false);
                            cacheMap.setItemStatus(uri, CacheItem.CacheStatus.READY);
                            broadcastDeleted(uri, path);
                        }
                        else {
                            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                        }
                    });
                    task.execute(path);
                }
                else {
                    // No file on disk, so the item is reset at once and no DELETED broadcast is
                    // sent.
                    cacheMap.setPersisted(uri, false);
                    cacheMap.setItemStatus(uri, CacheItem.CacheStatus.READY);
                }
            }

            // True means the request was accepted, not that the file is gone; it is also returned
            // when the stored path is empty.
            result = true;
        }

        return result;
    }

    public final boolean downloadIfMissing(String uri) {
        // No overwrite, no autoplay and no follow-up intent.
        return download(uri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, already cached and present on disk, or newly
     * queued. Returns false for an empty URI or no network. Only a queued download raises the
     * foreground count.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay,
                              PendingIntent followupIntent) {
        boolean result = false;

        // Checked first, so a repeated request neither queues a second download nor raises the
        // count twice.
        if (isPending(uri)) {
            result = true;
        }
        else {
            if (cacheMap != null && uri != null && uri.length() > 0) {
                // An item flagged saved whose file is missing from disk falls through and is
                // downloaded again.
                if (!overwrite && cacheMap.isSaved(uri)) {
                    String toPath = cacheMap.getFilePath(uri);
                    File audioFile = new File(toPath);
                    if (audioFile.exists()) {
                        cacheMap.setItemStatus(uri, CacheItem.CacheStatus.READY);

                        broadcastAlreadyInCache(uri, toPath);
                        result = true;
                    }
                }

                if (!result) {
                    // Only queue a download while connected
                    if (NetworkStatus.isConnected()) {
                        // Raises activeDownloadCount and enters the foreground before the
                        // downloader starts, so the service keeps running through the download.
                        showForeground(getNotificationBuilder().setContentText("").build());
                        cacheMap.setItemStatus(uri, CacheItem.CacheStatus.QUEUED);

                        File cacheFolder = new File(cacheMap.getCachePath());
                        // The cache folder may not exist yet; mkdirs leaves an existing folder as
                        // it is.
                        cacheFolder.mkdirs();

                        String localPath = cacheMap.getTempPath(uri);
                        // The temporary path is stored as the item's path first, so TO_PATH below
                        // reads it back from the map.
                        cacheMap.setFilePath(uri, localPath);
                        Intent downloadIntent = new Intent(this, FileDownloader.class);
                        downloadIntent.putExtra("com.DalraTra.MillionWallpapers.extra.FROM_URI", uri);
                        downloadIntent.putExtra("com.DalraTra.MillionWallpapers.extra.TO_PATH", cacheMap.getFilePath(uri));
                        downloadIntent.putExtra("com.DalraTra.MillionWallpapers.extra.ACCEPT_HEADER", "audio/*");
                        downloadIntent.putExtra("com.DalraTra.MillionWallpapers.extra.AUTOPLAY", autoplay);
                        // Lets the receivers tell whether the result belongs to the cache that is
                        // current when it arrives.
                        downloadIntent.putExtra("com.DalraTra.MillionWallpapers.extra.AUDIO_CACHE_FILENAME", currentCacheKey);

                        downloadIntent.putExtra("com.DalraTra.MillionWallpapers.extra.TIMESTAMP", System.currentTimeMillis());

                        if (followupIntent != null) {
                            downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, followupIntent);
                        }
                        // The downloader always gets false here; the overwrite argument only
                        // decides whether the cache check above is skipped.
                        downloadIntent.putExtra("com.DalraTra.MillionWallpapers.extra.OVERWRITE", false);

                        // HTML responses are rejected in place of audio
                        ArrayList<String> rejectedMimeTypes = new ArrayList<>();
                        rejectedMimeTypes.add("text/html");
                        downloadIntent.putStringArrayListExtra("com.DalraTra.MillionWallpapers.extra.UNACCEPTABLE_MIME_TYPES",
                                rejectedMimeTypes);

                        startService(downloadIntent);

                        // Added after the downloader is started; later requests for this URI then
                        // return true at once.
                        addPendingUri(uri);
                        result = true;
                    }
                }
            }
        }

        return result;
    }

    public final String getCachePath() {
        // Returns "" when no map is held, for example after onDestroy.
        String result = "";

        if (cacheMap != null) {
            result = cacheMap.getCachePath();
        }

        return result;
    }

    @Override
    public final boolean hasItem(String key) {
        // False when no map is held.
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.hasItem(key);
        }

        return result;
    }
}
