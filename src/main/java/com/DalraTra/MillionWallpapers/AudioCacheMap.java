package com.DalraTra.MillionWallpapers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of one audio cache file by key (a track's uri), least recently used first. It holds
 * at most maxSize entries: an entry pushed out has its downloaded file deleted, and the result goes
 * to deleteListener. Every change of an entry is passed to statusListener.
 */
public class AudioCacheMap {
    public interface DeleteResultListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    /**
     * A map that holds nothing (every entry put in is pushed out at once).
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    /**
     * The folder that holds the cache folder; AudioCacheService sets it in onCreate.
     */
    static volatile String cacheRoot;

    volatile DeleteResultListener deleteListener;
    volatile CacheStatusListener statusListener;

    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, DeleteResultListener deleteListener) {
        this.deleteListener = deleteListener;
        // With access order (true), get and put move an entry to the end, so the eldest entry is
        // the least recently used.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put that adds a key. With maxSize 3, the fourth new key pushes
                // out the least recently used entry. With maxSize 0, every new entry is pushed out
                // at once.
                if (size() <= maxSize) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                // Only a fully downloaded entry with a path has its file deleted. The file of an
                // unsaved entry is left on disk.
                if (item.persisted && item.filePath.length() > 0) {
                    deleteFile(eldest.getKey(), item.filePath);
                }
                return true;
            }
        };
    }

    private void deleteFile(final String key, final String path) {
        // The listener is read when the result arrives, so a listener set after the push-out still
        // hears about it.
        new FileDeleteTask(success -> {
            DeleteResultListener listener = deleteListener;
            if (listener != null) {
                listener.onDeleteResult(key, path, success);
            }
        }).execute(path);
    }

    /**
     * Creates the entry when it is missing. That put can push out the least recently used entry.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Always called from synchronized methods, so the listener runs while this map's lock is held.
     */
    private void changed(String key, CacheItem item) {
        CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, item.status);
        }
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * The entry of key, or an empty entry when the map does not hold it.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The empty entry is not added to the map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized void setItemStatus(String key, CacheItem.CacheStatus status) {
        CacheItem item = obtain(key);
        if (item.status != status) {
            item.status = status;
            changed(key, item);
        }
    }

    /**
     * Gives one change report even when both status and position change.
     */
    public synchronized void setItemStatusAt(String key, int position, CacheItem.CacheStatus status) {
        CacheItem item = obtain(key);
        if (item.status != status || item.position != position) {
            item.status = status;
            item.position = position;
            changed(key, item);
        }
    }

    /**
     * Sets the stored playback position of an entry the map holds.
     */
    public synchronized void setItemPosition(String key, int position) {
        // Unlike the other setters, this does not create a missing entry.
        CacheItem item = items.get(key);
        if (item != null && item.position != position) {
            item.position = position;
            changed(key, item);
        }
    }

    public synchronized void setPersisted(String key, boolean persisted) {
        CacheItem item = obtain(key);
        if (item.persisted != persisted) {
            item.persisted = persisted;
            changed(key, item);
        }
    }

    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        // Returns "" when the map does not hold key.
        return item != null ? item.filePath : "";
    }

    public synchronized void setFilePath(String key, String path) {
        CacheItem item = obtain(key);
        if (!item.filePath.equals(path)) {
            item.filePath = path;
            changed(key, item);
        }
    }

    /**
     * True when the file of key is downloaded in full.
     */
    public synchronized boolean isSaved(String key) {
        CacheItem item = items.get(key);
        return item != null && item.persisted;
    }

    /**
     * The key whose entry has that file, or "".
     */
    public synchronized String getKey(String filePath) {
        // Iterating does not count as access, so this scan leaves the order unchanged.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (entry.getValue().filePath.equals(filePath)) {
                return entry.getKey();
            }
        }
        return "";
    }

    /**
     * The folder that the downloaded audio goes to.
     */
    public String getCachePath() {
        // With cacheRoot still null, this gives the relative path "audio_cache".
        return new File(cacheRoot, "audio_cache").getPath();
    }

    /**
     * The file in the cache folder that the download of uri goes to: the uri's last path segment,
     * after a hash of the whole uri so that two addresses never share a file.
     */
    public String getTempPath(String uri) {
        String name = uri.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^\\w.-]", "_");
        return new File(getCachePath(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
    }

    /**
     * Takes in the entries of other, which win over the entries here, except that an entry saved
     * here is not replaced by one that is not saved.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> merging;
        synchronized (other) {
            // The copy is taken under other's lock alone, so the two locks are never held together
            // and two maps merging into each other cannot deadlock.
            merging = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : merging.entrySet()) {
                CacheItem item = items.get(entry.getKey());
                // A saved entry here survives only against an unsaved one from other. In every
                // other case, other's entry wins. The CacheItem objects are shared with other, not
                // copied.
                if (item == null || entry.getValue().persisted || !item.persisted) {
                    // The put counts as a use, so merged entries become the most recent and can
                    // push out older ones beyond maxSize.
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * The entries as JSON text, least recently used first: the form of a cache file.
     */
    public synchronized String toJson() throws JSONException {
        // Writing least recently used first lets the puts in fromJson rebuild the same order.
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject()
                    .put("key", entry.getKey())
                    .put("filePath", item.filePath)
                    .put("persisted", item.persisted)
                    .put("status", item.status.name())
                    .put("position", item.position));
        }
        return array.toString();
    }

    /**
     * A map of AudioCacheService's size holding the entries of the JSON text of a cache file. A
     * download cut off when the app last ended is queued again.
     */
    public static AudioCacheMap fromJson(String json) throws JSONException {
        // A file with more entries than the service's size keeps only its last, most recently used
        // entries.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.filePath = object.getString("filePath");
            item.persisted = object.getBoolean("persisted");
            // An unknown status name makes valueOf throw IllegalArgumentException, which is not a
            // JSONException.
            item.status = CacheItem.CacheStatus.valueOf(object.getString("status"));
            item.position = object.getInt("position");
            if (item.status == CacheItem.CacheStatus.DOWNLOADING) {
                item.status = CacheItem.CacheStatus.QUEUED;
            }
            // Entries pushed out while loading still have their saved files deleted, but no
            // listener hears the result.
            map.items.put(object.getString("key"), item);
        }
        return map;
    }
}
