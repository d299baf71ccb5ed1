package com.DalraTra.MillionWallpapers;

import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of audio tracks with a current index, and the shuffle and repeat modes that
 * decide which track comes next. Asset tracks are files in the playlist's asset folder.
 */
public class Playlist {

    /**
     * Names are written to the playlist file and read back with valueOf, so renaming one makes
     * saved playlists unreadable.
     */
    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum Type {AUTOMATIC}

    /** MANUAL is a user's step; AUTOMATIC is the advance at a track's end. */
    public enum Advance {MANUAL, AUTOMATIC}

    public String id;
    public String title;
    public String description;
    public long created;
    public int version;
    public String category;
    public String folder;
    public Type type = Type.AUTOMATIC;
    /**
     * May be null; size() treats that as empty.
     */
    public List<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of 0..size()-1, used only while its size equals the track count.
     */
    public List<Integer> shuffleOrder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * -1 means no current track.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    public Playlist(PlaylistLoader loader, Context context) {
        id = loader.id;
        title = loader.title;
        description = loader.description;
        created = loader.created;
        version = loader.version;
        category = loader.category;
        folder = loader.folder;
        // The loader's list itself, not a copy.
        items = loader.items;
        shuffleMode = loader.shuffleMode;
        repeatMode = loader.repeatMode;
        // Taken as stored, unchecked; an index outside the list makes getCurrentItem null.
        currentIndex = loader.currentIndex;
        // The shuffle order is not saved, so every load makes a new one.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            shuffle();
        }
    }

    /** Playlists are shared with the player, so they are changed on the main thread only. */
    static void checkState() {
        // A thread without a looper (myLooper null) fails too.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlist changed off the main thread");
        }
    }

    /** A playlist with tracks that are not assets (remote files or streams) is expandable. */
    static boolean isExpandable(Context context) {
        // Reads the app's fixed track array, not this playlist's items; "://" anywhere in a name
        // counts.
        for (String file : context.getResources().getStringArray(R.array.Audio89257_track_files)) {
            if (file.contains("://")) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The cache key of a track is its address. */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // No range check; an invalid index makes no track current.
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never matches, even while currentIndex is -1.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The same playlist, as identified by its id, even when it is another instance. */
    public boolean isSameAs(Playlist other) {
        // Two playlists without an id are never the same, not even one instance with itself.
        return other != null && id != null && id.equals(other.id);
    }

    /** Makes a new random play order of all the tracks. */
    public void shuffle() {
        shuffleOrder = new ArrayList<>(size());
        for (int i = 0; i < size(); i++) {
            shuffleOrder.add(i);
        }
        // E.g. 3 tracks may give [2, 0, 1]: track 2 plays first, then 0, then 1.
        Collections.shuffle(shuffleOrder);
    }

    private boolean isShuffled() {
        // An order built for another size (items replaced after shuffling) is ignored and the list
        // order is used until shuffle() runs again.
        return shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == size();
    }

    /** The current track's place in the play order, -1 for none. */
    private int orderPosition() {
        // indexOf gives -1 when currentIndex is not in the order, e.g. -1, so the next move starts
        // at position 0.
        return isShuffled() ? shuffleOrder.indexOf(currentIndex) : currentIndex;
    }

    private int indexAt(int position) {
        return isShuffled() ? shuffleOrder.get(position) : position;
    }

    /**
     * Moves to the next track of the play order. At a track's end, repeat one stays on it, and
     * past the last track repeat off stops (returns false) while repeat all starts again. A
     * manual step always wraps round.
     */
    public boolean moveToNext(Advance advance) {
        if (size() == 0) {
            return false;
        }
        // Repeat one holds only with a valid current track; otherwise it advances as usual.
        if (advance == Advance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With order [2, 0, 1] and current track 0: position 1, next position 2, new track 1.
        int next = orderPosition() + 1;
        if (next >= size()) {
            // Repeat off leaves currentIndex unchanged at the end.
            if (advance == Advance.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                return false;
            }
            next = 0;
        }
        currentIndex = indexAt(next);
        return true;
    }

    public boolean moveToPrevious() {
        if (size() == 0) {
            return false;
        }
        // Always wraps, whatever the repeat mode; from no current track (-1 - 1 = -2) it goes to
        // the last position.
        int previous = orderPosition() - 1;
        if (previous < 0) {
            previous = size() - 1;
        }
        currentIndex = indexAt(previous);
        return true;
    }

    /**
     * Builds a playlist from the track arrays. Its asset folder is the source name.
     */
    public static class PlaylistExpander {

        public enum ExpanderState {PENDING, RUNNING, CANCELLED, DONE}

        public volatile ExpanderState state = ExpanderState.PENDING;
        public String sourceName;
        public Type type = Type.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String playlistId;
        public String title;
        public String description;
        public long created;
        public int version;
        public String category;
        public List<AudioItem> items;
        public long timestamp;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            playlistId = id;
            this.title = title;
        }

        /** Adds one track for each file; a cancel stops it between tracks. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // titles, descriptions and types must be at least as long as files; an unknown type
            // name throws IllegalArgumentException.
            state = ExpanderState.RUNNING;
            items = new ArrayList<>(files.length);
            for (int i = 0; i < files.length; i++) {
                // A cancel keeps the tracks added so far and leaves timestamp unchanged.
                if (isCancelled()) {
                    return this;
                }
                AudioItem.Builder builder = new AudioItem.Builder();
                builder.uri = files[i];
                builder.title = titles[i];
                builder.description = descriptions[i];
                builder.type = AudioItem.Type.valueOf(types[i]);
                items.add(builder.build());
            }
            // Set only when every track was added.
            timestamp = System.currentTimeMillis();
            state = ExpanderState.DONE;
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            // currentIndex is not set, so the built playlist has no current track.
            playlist.id = playlistId;
            playlist.title = title;
            playlist.description = description;
            playlist.created = created;
            playlist.version = version;
            playlist.category = category;
            playlist.folder = sourceName;
            playlist.type = type;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Without addTracks the playlist keeps its own empty list; otherwise it shares this
            // one.
            if (items != null) {
                playlist.items = items;
            }
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // Every build makes a new random order.
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }

    /**
     * Reads and writes a playlist as JSON in an app-private file, with the time it was saved.
     */
    public static class PlaylistLoader {

        public enum LoaderState {PENDING, RUNNING, CANCELLED, FAILED}

        public volatile LoaderState state = LoaderState.PENDING;
        public long timestamp;
        String id;
        String title;
        String description;
        long created;
        int version;
        String category;
        String folder;
        List<AudioItem> items = new ArrayList<>();
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        int currentIndex = -1;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            id = playlist.id;
            title = playlist.title;
            description = playlist.description;
            created = playlist.created;
            version = playlist.version;
            category = playlist.category;
            folder = playlist.folder;
            items = playlist.items;
            shuffleMode = playlist.shuffleMode;
            repeatMode = playlist.repeatMode;
            currentIndex = playlist.currentIndex;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /** Throws FileNotFoundException when there is no such file, IOException when it is unreadable. */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // A missing or unreadable file throws from here with state left RUNNING; only parse
            // failures set FAILED.
            try (FileInputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            try {
                // The whole file is read first and decoded as UTF-8, as save writes it.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // timestamp and the two mode names are required; the other fields fall back to
                // defaults.
                timestamp = json.getLong("timestamp");
                id = json.optString("id", null);
                title = json.optString("title", null);
                description = json.optString("description", null);
                created = json.optLong("created");
                version = json.optInt("version");
                category = json.optString("category", null);
                folder = json.optString("folder", null);
                shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                currentIndex = json.optInt("currentIndex", -1);
                JSONArray tracks = json.getJSONArray("items");
                items = new ArrayList<>(tracks.length());
                // A cancel stops between tracks without an exception; items keeps the tracks read
                // so far.
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.uri = track.getString("uri");
                    // A missing title or description reads as "".
                    builder.title = track.optString("title");
                    builder.description = track.optString("description");
                    builder.type = AudioItem.Type.valueOf(track.getString("type"));
                    items.add(builder.build());
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException("Unreadable playlist file " + filename, e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            // Set before writing, so it is the save time even if the write fails.
            timestamp = System.currentTimeMillis();
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name()));
                }
                // put with a null value leaves the key out, and load reads a missing key back as
                // null.
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", id)
                        .put("title", title).put("description", description).put("created", created)
                        .put("version", version).put("category", category).put("folder", folder)
                        .put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name())
                        .put("currentIndex", currentIndex).put("items", tracks);
                // MODE_PRIVATE replaces the file as a whole.
                try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Could not write playlist file " + filename, e);
            }
        }
    }
}
