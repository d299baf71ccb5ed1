/*
 * Each test starts a local HTTP server on a free port that serves 40000 bytes, and uses Host to
 * start screens and services and to settle them. remote() points the playlist's fourth row at that
 * server, and longPress builds the context menu of a row found by its text so that pick can select
 * an entry from it. The tests then check the cache item's status, its file on disk and what
 * AudioCacheLoader reads back from the saved cache files.
 */
package com.DalraTra.MillionWallpapers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import static com.DalraTra.MillionWallpapers.CacheItem.CacheStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The download cache for remote tracks, driven through Audio89257's track context menu against a
 * local HTTP server, and through AudioCacheService for the cache file rules.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Used only as a cache key in syncReconcilesEntriesWithFilesAndPlayer, where its file path
     * names a file that does not exist.
     */
    private static final String REMOTE = "http://localhost:8765/files/track_4.wav";
    /**
     * Served in four 10000-byte writes, so the length must stay a multiple of 10000 or the last
     * write would run past the array.
     */
    private final byte[] tone = new byte[40000];
    private HttpServer server;
    private Host host;
    private Audio89257 activity;
    private ContextMenuBuilder menu;

    @Before
    public void setUp() throws Exception {
        // A known fill lets assertArrayEquals compare the downloaded file with what the server
        // sent, byte for byte.
        Arrays.fill(tone, (byte) 7);
        // /page.html answers HTML, /missing 404, /slow sends its four parts half a second apart
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Port 0 asks the system for a free port, and remote() reads it back from
        // server.getAddress().
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths ending in .html get an HTML content type, which refusedAnswersEndInError
            // expects to turn into ERROR just as the 404 does.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/wav");
            // The length is fixed up front, and even a 404 sends the full body.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, tone.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < tone.length; i += 10000) {
                    out.write(tone, i, 10000);
                    out.flush();
                    // Half a second after each of the four parts keeps a /slow download running
                    // about two seconds, long enough for a cancel to arrive first.
                    if (path.startsWith("/slow")) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            // Returning closes the body through try-with-resources, so an
                            // interrupted answer is cut short.
                            return;
                        }
                    }
                }
            }
        });
        server.start();
        host = new Host();
    }

    @After
    public void tearDown() {
        host.close();
        // Zero means the server stops without waiting for open exchanges.
        server.stop(0);
    }

    /** Points the Remote Tone row at the test server. */
    private String remote(String path) throws Exception {
        // The playlist field is private, so it is read by reflection, and getItem(3) is the row
        // the tests long-press as "Remote Tone".
        Field field = Audio89257.class.getDeclaredField("playlist");
        field.setAccessible(true);
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        ((Playlist) field.get(activity)).getItem(3).uri = uri;
        return uri;
    }

    private List<String> longPress(String row) {
        // A fresh menu for each press; pick works on the last menu built, so every pick must
        // follow a longPress.
        menu = new ContextMenuBuilder(activity);
        // If no view shows the text, find returns null and this line throws, which fails the test.
        find(activity.getWindow().getDecorView(), row).createContextMenu(menu);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    private void pick(String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                activity.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        // An entry missing from the menu fails the test rather than being skipped.
        fail(title + " is not in the menu");
    }

    /**
     * Depth-first search in child order that returns the first TextView whose text equals the
     * given one.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // The instanceof check is part of the loop condition, so a plain view ends the search at
        // once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void downloadAndPlayThenPlayerEntries() throws Exception {
        activity = host.start(Audio89257.class);
        String uri = remote("/tone.wav");
        List<String> titles = longPress("Remote Tone");
        assertTrue(titles.containsAll(Arrays.asList("Download and play", "Download", "Play", "Reset playback position")));
        // Nothing has been downloaded or played yet, so the menu offers no cancel, delete or
        // pause.
        assertFalse(titles.contains("Cancel download") || titles.contains("Delete download") || titles.contains("Pause"));
        pick("Download and play");
        host.settle();

        AudioCacheService cache = host.cacheService();
        CacheItem item = cache.getItem(uri);
        assertEquals(DOWNLOADED, item.status);
        assertTrue(item.persisted);
        // The downloaded file sits directly in the cache directory.
        assertEquals(cache.getCachePath(), new File(item.filePath).getParent());
        assertArrayEquals(tone, Files.readAllBytes(new File(item.filePath).toPath()));
        // the last download's end saved the cache
        assertTrue(AudioCacheLoader.read(activity, "audio_cache.dat").isSaved(uri));
        // the autoplay intent played the track
        AudioService player = host.audioService();
        assertTrue(player.isPlaying());
        assertEquals("Remote Tone", player.getCurrentItem().title);

        // While the track plays from its download, the menu swaps Play and the download entries
        // for Pause, Stop and Delete download.
        titles = longPress("Remote Tone");
        assertTrue(titles.containsAll(Arrays.asList("Pause", "Stop", "Delete download")));
        assertFalse(titles.contains("Play") || titles.contains("Download") || titles.contains("Download and play"));
        // Moves the main looper clock 800 ms ahead before pausing.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        pick("Pause");
        host.settle();
        assertTrue(player.isPaused());
        // Storing a non-zero position gives the reset below something to clear, in the player and
        // in the cache item alike.
        cache.setItemPosition(uri, 800);
        titles = longPress("Remote Tone");
        assertTrue(titles.containsAll(Arrays.asList("Play", "Stop")));
        assertFalse(titles.contains("Pause"));
        pick("Reset playback position");
        host.settle();
        assertEquals(0, player.getCurrentPosition());
        assertEquals(0, cache.getItem(uri).position);
        // This still uses the menu from the last longPress, which listed Stop.
        pick("Stop");
        host.settle();
        assertTrue(player.isStopped());
    }

    @Test
    public void downloadOutlivesTheScreen() throws Exception {
        // Built through a controller rather than host.start, so the test can pause and stop the
        // screen itself.
        ActivityController<Audio89257> controller = Robolectric.buildActivity(Audio89257.class).setup();
        activity = controller.get();
        // Robolectric lists a start and a bind alike: the cache service is started, then bound.
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(host.app).getAllStartedServices()) {
            actions.add(intent.getAction());
        }
        assertEquals(2, Collections.frequency(actions, "com.DalraTra.MillionWallpapers.AudioCache.action.START"));
        host.settle();
        String uri = remote("/tone.wav");
        longPress("Remote Tone");
        pick("Download");
        // the screen stops before the download has run and broadcast its end
        controller.pause().stop();
        // Stopping the screen leaves no service bound, yet the settle below still finishes the
        // download.
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
        host.settle();
        assertEquals(DOWNLOADED, host.cacheService().getItem(uri).status);
        assertTrue(AudioCacheLoader.read(activity, "audio_cache.dat").isSaved(uri));
        // the saver wrote the cache file as a foreground service
        assertNotNull(shadowOf(host.services.get(AudioCacheSaver.class.getName())).getLastForegroundNotification());
    }

    @Test
    public void refusedAnswersEndInError() throws Exception {
        activity = host.start(Audio89257.class);
        // The path is the assertion message, so a failure names the answer that was not turned
        // into ERROR, or that left a file or a persisted flag behind.
        for (String path : new String[] {"/page.html", "/missing.wav"}) {
            String uri = remote(path);
            longPress("Remote Tone");
            pick("Download");
            host.settle();
            CacheItem item = host.cacheService().getItem(uri);
            assertEquals(path, ERROR, item.status);
            assertFalse(item.persisted);
            assertFalse(new File(item.filePath).exists());
        }
    }

    @Test
    public void cancelStopsTheDownloadRequestedBefore() throws Exception {
        activity = host.start(Audio89257.class);
        // The slow path keeps the first download running while the menu is opened again.
        String uri = remote("/slow.wav");
        longPress("Remote Tone");
        pick("Download");
        List<String> titles = longPress("Remote Tone");
        assertTrue(titles.contains("Cancel download"));
        assertFalse(titles.contains("Download"));
        pick("Cancel download");
        host.settle();
        AudioCacheService cache = host.cacheService();
        // A cancelled download leaves no partial file behind.
        assertEquals(CANCELLED, cache.getItem(uri).status);
        assertFalse(new File(cache.getItem(uri).filePath).exists());
        // a download asked for after the cancel goes through
        longPress("Remote Tone");
        pick("Download");
        host.settle();
        assertEquals(DOWNLOADED, cache.getItem(uri).status);
        assertTrue(new File(cache.getItem(uri).filePath).exists());
    }

    @Test
    public void deleteRemovesTheDownload() throws Exception {
        activity = host.start(Audio89257.class);
        String uri = remote("/tone.wav");
        longPress("Remote Tone");
        pick("Download");
        host.settle();
        AudioCacheService cache = host.cacheService();
        File file = new File(cache.getItem(uri).filePath);
        assertTrue(file.exists());
        // Unlike "Download and play", a plain download does not start playback.
        assertFalse(host.audioService().isPlaying());
        // asking again for a track already on disk leaves the service out of the foreground
        assertTrue(cache.downloadIfMissing(uri));
        assertTrue(shadowOf(cache).isForegroundStopped());
        longPress("Remote Tone");
        pick("Delete download");
        host.settle();
        assertFalse(file.exists());
        assertFalse(cache.getItem(uri).persisted);
        // Deleting returns the item to READY, so the menu offers Download again instead of Delete
        // download.
        assertEquals(READY, cache.getItem(uri).status);
        assertTrue(longPress("Remote Tone").contains("Download"));
        assertFalse(longPress("Remote Tone").contains("Delete download"));
    }

    @Test
    public void downloadForAnOldCacheIsRecordedInItsFile() throws Exception {
        activity = host.start(Audio89257.class);
        String uri = remote("/tone.wav");
        longPress("Remote Tone");
        pick("Download");
        AudioCacheService cache = host.cacheService();
        // The switch comes before the download is allowed to finish, so its result must reach the
        // old cache file through AudioCacheUpdater rather than the current map.
        cache.switchCache("other.dat", false);
        host.settle();
        assertFalse(cache.hasItem(uri));
        AudioCacheMap old = AudioCacheLoader.read(activity, "audio_cache.dat");
        assertTrue(old.isSaved(uri));
        assertEquals(DOWNLOADED, old.getItem(uri).status);
        assertNotNull(shadowOf(host.services.get(AudioCacheUpdater.class.getName())).getLastForegroundNotification());
        assertArrayEquals(tone, Files.readAllBytes(new File(old.getFilePath(uri)).toPath()));
    }

    @Test
    public void savedCacheIsLoadedAtNextStart() throws Exception {
        // A change that comes after the saver wrote the file, before the service hears its SAVED.
        AtomicBoolean changeDuringSave = new AtomicBoolean();
        // The first host is closed so that the receiver is in place before the next Host starts
        // the activity.
        host.close();
        IntentFilter saved = new IntentFilter("com.DalraTra.MillionWallpapers.AudioCacheSaver.broadcast.SAVED");
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // getAndSet makes the change run on the first SAVED broadcast only.
                if (changeDuringSave.getAndSet(false)) {
                    // Sleeping 1 ms puts the change at a later clock time than the save it
                    // follows.
                    SystemClock.sleep(1);
                    host.cacheService().setItemStatusAt("k3", 700, PAUSED);
                }
            }
        }, saved);
        host = new Host();
        activity = host.start(Audio89257.class);
        AudioCacheService cache = host.cacheService();
        cache.cacheMap.setFilePath("k1", "/x/1.wav");
        cache.setPersisted("k1", true);
        cache.setItemStatusAt("k2", 1500, PAUSED);
        changeDuringSave.set(true);
        // Asks the cache service to save through its SAVE_CACHE action, addressed to the class
        // directly.
        host.app.startService(new Intent("com.DalraTra.MillionWallpapers.AudioCache.action.SAVE_CACHE", null,
                host.app, AudioCacheService.class));
        host.settle();
        String entries = cache.cacheMap.toJson();
        // The k3 change made after the save is in memory, and the reload below proves it also
        // reached the file.
        assertTrue(entries.contains("k3"));
        host.close();
        host.settle();
        host = new Host();
        activity = host.start(Audio89257.class);
        // A new Host reloads the file, and its entries must match the in-memory map exactly.
        assertEquals(entries, host.cacheService().cacheMap.toJson());
    }

    @Test
    public void cacheUnderAnotherNameIsSavedBeforeTheSwitch() throws Exception {
        // The service is taken before the activity exists, and k1 is recorded while other.dat is
        // current.
        AudioCacheService cache = host.cacheService();
        cache.switchCache("other.dat", false);
        cache.setItemStatusAt("k1", 300, PAUSED);
        activity = host.start(Audio89257.class);
        // Starting the screen switches back to the default cache and drops k1 from memory, yet
        // other.dat was written with k1 before the switch.
        assertEquals("audio_cache.dat", cache.currentCacheKey);
        assertFalse(cache.hasItem("k1"));
        assertEquals(300, AudioCacheLoader.read(activity, "other.dat").getItem("k1").position);
    }

    @Test
    public void leftoverCacheIsMergedOnceAndDeleted() throws Exception {
        AudioCacheMap shared = new AudioCacheMap(10, null);
        shared.setItemStatus("a", PAUSED);
        shared.setItemStatus("c", ERROR);
        // The shared file holds a and c (with ERROR), and the leftover file holds b and a
        // persisted c with its path.
        AudioCacheSaver.write(host.app, "audio_cache.dat", shared);
        AudioCacheMap own = new AudioCacheMap(10, null);
        own.setItemStatus("b", PAUSED);
        own.setFilePath("c", "/x/c.wav");
        own.setPersisted("c", true);
        AudioCacheSaver.write(host.app, "Audio89257_cache.dat", own);
        File leftover = host.app.getFileStreamPath("Audio89257_cache.dat");

        activity = host.start(Audio89257.class);
        AudioCacheService cache = host.cacheService();
        assertTrue(cache.hasItem("a") && cache.hasItem("b"));
        // c counts as saved because the leftover's entry for it was merged in.
        assertTrue(cache.isSaved("c"));
        assertFalse(leftover.exists());
        host.close();
        host.settle();
        AudioCacheMap saved = AudioCacheLoader.read(host.app, "audio_cache.dat");
        assertTrue(saved.hasItem("a") && saved.hasItem("b") && saved.isSaved("c"));

        // Writing the leftover again and starting a new Host leaves it in place, so the merge
        // happens only once.
        AudioCacheSaver.write(host.app, "Audio89257_cache.dat", own);
        host = new Host();
        activity = host.start(Audio89257.class);
        assertTrue(leftover.exists());
    }

    @Test
    public void syncReconcilesEntriesWithFilesAndPlayer() throws Exception {
        // A real file with the tone, so the track_1 entry points at data that exists, while REMOTE
        // points at a missing path.
        File file = new File(host.app.getFilesDir(), "t.wav");
        Files.write(file.toPath(), tone);
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setFilePath(REMOTE, "/x/gone.wav");
        map.setPersisted(REMOTE, true);
        map.setFilePath("track_1.wav", file.getPath());
        map.setItemStatus("track_1.wav", DOWNLOADED);
        map.setItemStatus("track_2.wav", PLAYING);
        // Registered under the default cache name before the activity starts.
        AudioCacheService.registerCache("audio_cache.dat", map);

        ActivityController<Audio89257> controller = Robolectric.buildActivity(Audio89257.class).setup();
        activity = controller.get();
        host.settle();
        AudioCacheService cache = host.cacheService();
        assertFalse(cache.isSaved(REMOTE));
        assertTrue(cache.isSaved("track_1.wav"));
        // No player is running at start, so the stored PLAYING status of track_2 is reset to
        // STOPPED.
        assertEquals(STOPPED, cache.getItem("track_2.wav").status);

        // The Night Tone row, checked at the end as track_3.wav, is playing when the screen stops
        // and restarts.
        longPress("Night Tone");
        pick("Play");
        host.settle();
        // a queued download resumes
        String uri = remote("/tone.wav");
        // Queued while the screen is bound; the stop unbinds every service, and the restart must
        // pick up the queue and save the file.
        cache.setItemStatus(uri, QUEUED);
        controller.pause().stop();
        host.settle();
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
        controller.restart().resume();
        host.settle();
        assertEquals(PLAYING, cache.getItem("track_3.wav").status);
        assertTrue(cache.isSaved(uri));
    }
}
