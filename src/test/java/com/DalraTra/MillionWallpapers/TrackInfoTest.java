/*
 * Robolectric tests of the track info dialog opened from a track's context menu. setUp starts a
 * local HTTP server answering /7.html and points the loaded playlist's item 4 at it, so the
 * live-stream lookup reaches this server. requests counts calls, page sets the answer, and holding
 * together with hold keeps a reply waiting until a test releases it. The asset test registers tags
 * with ShadowMediaMetadataRetriever under the asset's offset. Tests recreate the activity to check
 * that the dialog's content and a failed address survive rotation.
 */
package com.DalraTra.MillionWallpapers;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.MenuItem;
import android.view.View;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The track info dialog: tags of an asset track, Shoutcast status of a live stream. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final Host host = new Host();
    /**
     * Checked to prove no second lookup was made.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private volatile String page; // the body of 7.html; null answers 404
    /**
     * Released by cancelEndsLookup; the ten-second bound on the wait keeps the server thread from
     * blocking indefinitely.
     */
    private final CountDownLatch hold = new CountDownLatch(1);
    /**
     * Read on the server's thread, so it is volatile like page.
     */
    private volatile boolean holding;
    private HttpServer server;
    private ActivityController<Audio89257> controller;

    @Before
    public void setUp() throws Exception {
        // The live stream's Shoutcast server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
            try {
                if (holding) {
                    hold.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException ignored) {
            }
            byte[] body = (page != null) ? page.getBytes("UTF-8") : new byte[0];
            // A length of -1 sends no body, so a null page gives an empty 404 and a page gives 200
            // with its byte count.
            exchange.sendResponseHeaders(page != null ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        controller = Robolectric.buildActivity(Audio89257.class).setup();
        host.settle();
        // Replaced only after settling, once the manager has loaded the playlist, so the change is
        // not overwritten.
        Audio89257_PlaylistManager.getLoadedPlaylist().getItem(4).uri =
                "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    @After
    public void tearDown() {
        server.stop(0);
        host.close();
    }

    /** Long-press of the track, then Track info. */
    private void askInfo(int index) {
        ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
        controller.get().onCreateTrackContextMenu(menu, index);
        MenuItem item = menu.getItem(0);
        // The first entry of the track menu is expected to be track info, in group 6.
        assertEquals(6, item.getGroupId());
        controller.get().onContextItemSelected(item);
    }

    private Dialog trackInfo(int index) {
        askInfo(index);
        host.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void assertText(Dialog dialog, int id, String text) {
        TextView view = dialog.findViewById(id);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(text, view.getText().toString());
    }

    private static void assertHidden(Dialog dialog, int... ids) {
        for (int id : ids) {
            assertEquals(View.GONE, dialog.findViewById(id).getVisibility());
        }
    }

    @Test
    public void assetTagsSurviveRotation() throws Exception {
        // The device's tag reader: the values of track_1.wav, keyed by its place in the APK.
        DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
        DataSource source;
        try (AssetFileDescriptor afd = controller.get().getAssets().openFd("Audio89257/playlist_1/track_1.wav")) {
            source = DataSource.toDataSource("apk@" + afd.getStartOffset());
        }
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Sunrise");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // Rotated while the tags are read, before the playlist is back from the manager.
        askInfo(0);
        // The progress dialog shown while tags are read is shown again after recreate, and then
        // shows the tags.
        int progress = shadowOf(controller.get()).getLastShownDialogId();
        controller.recreate();
        controller.get().showDialog(progress);
        host.settle();
        assertText(ShadowDialog.getLatestDialog(), R.id.title_text, "Sunrise");
        Dialog dialog = trackInfo(0);
        int id = shadowOf(controller.get()).getLastShownDialogId();
        controller.recreate();
        host.settle();
        // A device's framework shows the managed dialog again; Robolectric's showDialog saves none.
        controller.get().showDialog(id);
        Dialog restored = ShadowDialog.getLatestDialog();
        // A new dialog object with the same values, so the text must come from the restored state,
        // not from a view kept alive.
        assertNotSame(dialog, restored);
        for (Dialog d : new Dialog[]{dialog, restored}) {
            assertText(d, R.id.title_text, "Sunrise");
            assertText(d, R.id.artist_text, "The Band");
            assertText(d, R.id.year_text, "1999");
            assertText(d, R.id.description_text, "A low tone of two seconds.");
            assertHidden(d, R.id.album_heading, R.id.album_text, R.id.shoutcast_heading, R.id.shoutcast_text);
        }
        assertTrue(restored.isShowing());
    }

    @Test
    public void liveStreamStatus() {
        // The assertions below take listeners 12, peak 40, max 100, unique 9 and bitrate 128 from
        // the fields; everything after the sixth comma, comma included, is the song.
        page = "<html><body>12,1,40,100,9,128,Artist - Song, Part 2</body></html>";
        Dialog dialog = trackInfo(4);
        assertText(dialog, R.id.title_text, "Live Radio\n\nArtist - Song, Part 2");
        assertText(dialog, R.id.shoutcast_text, "Server is online\nListeners: 12 (9 unique)\nPeak listeners: 40\n"
                + "Max listeners: 100\nBitrate: 128 kbps");
        assertHidden(dialog, R.id.artist_text, R.id.album_text, R.id.year_text);
    }

    @Test
    public void failingAddressIsNotAskedAgain() {
        // With page null the server answers 404, so only the title shows and the Shoutcast text
        // stays hidden.
        Dialog dialog = trackInfo(4);
        assertText(dialog, R.id.title_text, "Live Radio");
        assertHidden(dialog, R.id.shoutcast_text);
        dialog.dismiss();
        // Nor after a rotation: the address is kept in the saved state.
        controller.recreate();
        host.settle();
        // A page is now available, yet the count stays 1, because the failed address is not asked
        // again.
        page = "1,1,1,1,1,1,Song";
        dialog = trackInfo(4);
        assertText(dialog, R.id.title_text, "Live Radio");
        assertEquals(1, requests.get());
    }

    @Test
    public void cancelEndsLookup() {
        // The server holds the reply while the progress dialog is cancelled; once released, there
        // is still only one request and no new dialog replaces the cancelled one.
        page = "1,1,1,1,1,1,Song";
        holding = true;
        askInfo(4);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        host.settle();
        hold.countDown();
        host.settle();
        assertEquals(1, requests.get());
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }
}
