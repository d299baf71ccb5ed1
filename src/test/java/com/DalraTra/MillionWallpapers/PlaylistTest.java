/*
 * Robolectric tests of the music screen and of its playlist manager service, which loads, expands,
 * saves and cancels playlists and reports each outcome as a local broadcast. setUp registers one
 * receiver for the manager's five broadcast actions and records each one as "NAME STATUS" in
 * heard, so each step can be checked as a single string. The helpers manager, load and run build
 * service intents that all name the same playlist file, clear heard, start the service and settle
 * before returning what was recorded. Other helpers rewrite the file's timestamp, read string
 * arrays, and walk the recycler's views to collect the track titles on screen.
 */
package com.DalraTra.MillionWallpapers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Prefix shared by the manager's actions and broadcasts; without its trailing dot it is also
     * the shared preferences name written in the restart test.
     */
    private static final String M = "com.DalraTra.MillionWallpapers.Audio89257.PlaylistManager.";
    /**
     * Extras use their own prefix, which lacks the Audio89257 segment that M has.
     */
    private static final String X = "com.DalraTra.MillionWallpapers.PlaylistManager.extra.";
    private static final String FILE = "Audio89257_playlist.json";
    /**
     * Milliseconds in a day (24 * 60 * 60 * 1000); the load tests set timestamps one minute on
     * either side of it.
     */
    private static final long DAY = 86400000L;
    private Host host;
    private File file;
    /**
     * Written only by the receiver in setUp and cleared before each step, so each assertion sees
     * just that step's broadcasts.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() {
        host = new Host();
        // The same private file the manager writes under FILE; tests check its existence, delete
        // it, or corrupt it.
        file = host.app.getFileStreamPath(FILE);
        // Records the manager's broadcasts as "NAME STATUS".
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(M + "broadcast." + name);
        }
        // A filter matches only if it holds every category the intent carries, so this lets
        // broadcasts tagged CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Cuts M plus "broadcast." (10 characters), so a PLAYLIST_SAVED broadcast with no
                // STATUS extra is recorded as "PLAYLIST_SAVED null".
                heard.add(intent.getAction().substring(M.length() + 10) + " " + intent.getStringExtra(X + "STATUS"));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void screenListsTheTracksExpandedFromTheArraysAndGoesUpToTheGallery() {
        Audio89257 activity = host.start(Audio89257.class);
        assertEquals("Music", activity.getTitle().toString());
        assertEquals(Arrays.asList(array(R.array.Audio89257_track_titles)), rows(activity));
        assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        // No saved file yet: expanded from the arrays, then saved for the next start.
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED null, PLAYLIST_SAVED null]", heard.toString());
        assertTrue(file.exists());

        // The home item sends the user up to the gallery screen.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(Gallery60346.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void expandSavesAndLoadTakesTheFileOnlyWhileAtMostADayOld() throws Exception {
        // A playlist with no items, id "list", and folder taken from sourceName; EXPAND fills it
        // from the four arrays whose resource ids are passed below.
        Playlist.PlaylistExpander empty = new Playlist.PlaylistExpander("list", "Tones");
        empty.sourceName = "Audio89257/playlist_1";
        Audio89257_PlaylistManager.setLoadedPlaylist(empty.build());
        Intent expand = manager("EXPAND").putExtra(X + "SAVE_AFTER_EXPANDING", true)
                .putExtra(X + "FILES_RES_ID", R.array.Audio89257_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio89257_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio89257_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio89257_track_types);
        assertEquals("[PLAYLIST_EXPANDED null, PLAYLIST_SAVED null]", run(expand));
        // Expected text in the form describe produces: the id and folder, then one line per index
        // i, such as files[0]|titles[0]|descriptions[0]|types[0].
        String tracks = "list Audio89257/playlist_1";
        for (int i = 0; i < array(R.array.Audio89257_track_files).length; i++) {
            tracks += "\n" + array(R.array.Audio89257_track_files)[i] + "|" + array(R.array.Audio89257_track_titles)[i]
                    + "|" + array(R.array.Audio89257_track_descriptions)[i] + "|" + array(R.array.Audio89257_track_types)[i];
        }
        assertEquals(tracks, describe(Audio89257_PlaylistManager.getLoadedPlaylist()));

        // 86,340,000 ms old, one minute under the limit, so the file is taken.
        stamp(System.currentTimeMillis() - DAY + 60000);
        assertEquals("[PLAYLIST_LOADED null]", run(load(DAY)));
        assertEquals(tracks, describe(Audio89257_PlaylistManager.getLoadedPlaylist()));

        // One minute past the limit: the file is refused as STALE and no playlist is loaded from
        // it.
        stamp(System.currentTimeMillis() - DAY - 60000);
        assertEquals("[PLAYLIST_NOT_LOADED STALE]", run(load(DAY)));
        // No age limit (createLoadIntent): any readable file is taken.
        assertEquals("[PLAYLIST_LOADED null]", run(Audio89257_PlaylistManager.createLoadIntent(host.app, FILE)));

        // A cut-off JSON object cannot be parsed, which is reported as ERROR_LOADING, unlike the
        // NOT_FOUND that follows once the file is gone.
        Files.write(file.toPath(), "{\"timestamp\":".getBytes("UTF-8"));
        assertEquals("[PLAYLIST_NOT_LOADED ERROR_LOADING]", run(load(DAY)));
        assertTrue(file.delete());
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", run(load(DAY)));
    }

    @Test
    public void saveWithoutAPlaylistAndCancelDuringALoadAreReportedAsErrors() throws Exception {
        // With no playlist loaded, SAVE broadcasts ERROR rather than PLAYLIST_SAVED and writes no
        // file.
        assertEquals("[ERROR ERROR_SAVING]", run(manager("SAVE")));
        assertFalse(file.exists());

        // An empty playlist on disk gives the load below a file to open.
        new Playlist.PlaylistLoader(new Playlist()).save(host.app, FILE);
        heard.clear();
        // onHandleIntent is called directly so that the CANCEL sent from openFileInput arrives
        // while this load is in progress; idling the main looper then delivers the broadcasts.
        Robolectric.buildService(CancelWhileReading.class).create().get().onHandleIntent(load(DAY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[ERROR CANCELLED_LOADING]", heard.toString());
        assertNull(Audio89257_PlaylistManager.getLoadedPlaylist());
    }

    @Test
    public void refreshExpandsAgainWithTheProgressViewUntilExpanded() {
        Audio89257 activity = host.start(Audio89257.class);
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(file.delete());
        heard.clear();
        assertTrue(activity.onOptionsItemSelected(refresh));
        // While expanding, the refresh item shows a ProgressBar as its action view; after settling
        // it is removed again.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        host.settle();
        assertEquals("[PLAYLIST_EXPANDED null, PLAYLIST_SAVED null]", heard.toString());
        assertNull(refresh.getActionView());
        assertTrue(file.exists());
        assertEquals(Arrays.asList(array(R.array.Audio89257_track_titles)), rows(activity));
    }

    @Test
    public void stopSavesAndRestartLoadsOrExpandsByTheStoredStatus() {
        // setup runs the activity through create, start and resume; settling lets the first load
        // or expansion finish before the file is deleted.
        ActivityController<Audio89257> screen = Robolectric.buildActivity(Audio89257.class).setup();
        host.settle();
        assertTrue(file.delete());
        heard.clear();
        screen.stop();
        host.settle();
        assertEquals("[PLAYLIST_SAVED null]", heard.toString());
        assertTrue(file.exists());

        heard.clear();
        // Restart reads back the file that stop saved, then saves once more.
        screen.restart();
        host.settle();
        assertEquals("[PLAYLIST_LOADED null, PLAYLIST_SAVED null]", heard.toString());

        screen.stop();
        host.settle();
        // Mode 0 is MODE_PRIVATE; storing "EXPANDED" under STATUS makes the next restart expand
        // from the arrays instead of loading the file.
        host.app.getSharedPreferences(M.substring(0, M.length() - 1), 0).edit().putString("STATUS", "EXPANDED").commit();
        heard.clear();
        screen.restart();
        host.settle();
        assertEquals("[PLAYLIST_EXPANDED null, PLAYLIST_SAVED null]", heard.toString());
        assertEquals(Arrays.asList(array(R.array.Audio89257_track_titles)), rows(screen.get()));
    }

    /** A manager that gets a CANCEL while it reads the playlist file. */
    public static class CancelWhileReading extends Audio89257_PlaylistManager {
        /**
         * onStartCommand runs on the thread that is loading, before the file is opened, so the
         * manager sees the cancel while that load is under way.
         */
        @Override
        public FileInputStream openFileInput(String name) throws FileNotFoundException {
            onStartCommand(new Intent(M + "action.CANCEL"), 0, 2);
            return super.openFileInput(name);
        }
    }

    /**
     * Explicit intent to the manager class; every action carries the same FILENAME extra, so all
     * steps share one file.
     */
    private Intent manager(String action) {
        return new Intent(M + "action." + action, null, host.app, Audio89257_PlaylistManager.class)
                .putExtra(X + "FILENAME", FILE);
    }

    private Intent load(long maxAge) {
        return manager("LOAD").putExtra(X + "MAX_AGE_MILLISECS", maxAge);
    }

    private String run(Intent intent) {
        heard.clear();
        host.app.startService(intent);
        host.settle();
        return heard.toString();
    }

    /**
     * Replaces only the timestamp field and keeps the rest of the saved playlist as it was.
     */
    private void stamp(long timestamp) throws Exception {
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        Files.write(file.toPath(), json.put("timestamp", timestamp).toString().getBytes("UTF-8"));
    }

    private String[] array(int id) {
        return host.app.getResources().getStringArray(id);
    }

    private static String describe(Playlist playlist) {
        String text = playlist.id + " " + playlist.folder;
        for (AudioItem item : playlist.items) {
            text += "\n" + item.uri + "|" + item.title + "|" + item.description + "|" + item.type;
        }
        return text;
    }

    private static List<String> rows(Audio89257 activity) {
        List<String> titles = new ArrayList<>();
        collect(activity.findViewById(R.id.recycler), titles);
        return titles;
    }

    /**
     * Depth-first in child order; a view with id track_name is counted and its children are not
     * searched, so the list follows the screen's row order.
     */
    private static void collect(View view, List<String> titles) {
        if (view.getId() == R.id.track_name) {
            titles.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), titles);
            }
        }
    }
}
