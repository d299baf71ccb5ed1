/*
 * Drives the wallpaper gallery screen under Robolectric through a Host that starts activities and
 * then idles every looper until the app is quiet. The tests check the thumbnail grid, the tap that
 * opens a single photo, and the long-press "Set as wallpaper" path. Thumbnails are gathered by
 * walking the recycler's view tree after open(), so cell indexes follow tree order, and expected
 * pixels come from the bundled assets under Gallery60346/gallery_0. The saving tests grant or deny
 * write permission before open(), then check the copies under Pictures/Saved Images and the intent
 * or wallpaper bitmap that follows.
 */
package com.DalraTra.MillionWallpapers;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.*;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {
    /**
     * The one permission handed to grant, deny and the permission-result callback, so all three
     * name the same string.
     */
    private static final String[] WRITE = {WRITE_EXTERNAL_STORAGE};
    private final Host host = new Host();
    private final List<ImageView> thumbs = new ArrayList<>();
    /**
     * The directory the tests expect copies in; the denial test only requires it to be absent or
     * empty.
     */
    private final File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Saved Images");
    /**
     * Set by open(), so helpers that use it fail if a test forgets to open the screen first.
     */
    private Gallery60346 gallery;

    // The device's wallpaper service (Robolectric's shadow needs a class SDK 35 lacks).
    @Implements(WallpaperManager.class)
    public static class DeviceWallpaper {
        /**
         * Holds the last bitmap decoded from a setStream call. It is static so the test can read
         * it without a handle on the shadow instance.
         */
        static Bitmap set;
        @Implementation protected void setStream(InputStream in) { set = BitmapFactory.decodeStream(in); }
    }

    @Before
    public void setUp() {
        Host.setStatic(ImageLoader.class, "instance", null); // a fresh process: nothing cached yet
    }

    @After
    public void tearDown() {
        // Host.close calls onDestroy on each service Host created and forgets them.
        host.close();
    }

    private void open() {
        // start returns only after Host.settle has idled every looper, so the recycler's children
        // exist when collect walks it.
        gallery = host.start(Gallery60346.class);
        collect(gallery.findViewById(R.id.recycler));
    }

    /**
     * Pre-order walk: a view with the thumbnail id is added before its children. The loop test
     * includes instanceof, so a plain view ends the recursion at once.
     */
    private void collect(View v) {
        if (v.getId() == R.id.thumbnail) thumbs.add((ImageView) v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collect(((ViewGroup) v).getChildAt(i));
        }
    }

    private View cell(int i) {
        // The thumbnail's parent is the cell that takes clicks and builds the context menu.
        return (View) thumbs.get(i).getParent();
    }

    private byte[] asset(String name) throws Exception {
        try (InputStream in = host.app.getAssets().open("Gallery60346/gallery_0/" + name)) {
            return in.readAllBytes();
        }
    }

    private void assertShows(String name, ImageView v) throws Exception {
        byte[] b = asset(name);
        // sameAs compares size, config and every pixel. It throws ClassCastException if the view's
        // drawable is not a BitmapDrawable.
        assertTrue(((BitmapDrawable) v.getDrawable()).getBitmap().sameAs(BitmapFactory.decodeByteArray(b, 0, b.length)));
    }

    // Long-press on cell i, then "Set as wallpaper" (share stays off).
    private void setAsWallpaper(int i) {
        // Builds the menu the cell would show, requires exactly the one item, then selects it
        // through the activity. Settling afterwards delivers whatever the handler posted.
        ContextMenuBuilder menu = new ContextMenuBuilder(gallery);
        cell(i).createContextMenu(menu);
        assertEquals(1, menu.size());
        assertEquals("Set as wallpaper", menu.getItem(0).getTitle().toString());
        assertTrue(gallery.onContextItemSelected(menu.getItem(0)));
        host.settle();
    }

    private byte[] copy(String name) throws Exception {
        // Files.readAllBytes throws if the expected copy was never written, which fails the test.
        return Files.readAllBytes(new File(saved, name).toPath());
    }

    @Test
    public void gridShowsEveryThumbnailInOneRowOfColumns() throws Exception {
        open();
        assertEquals("Wallpapers", gallery.getTitle().toString());
        assertEquals(4, thumbs.size());
        int[] first = new int[2], at = new int[2];
        cell(0).getLocationOnScreen(first);
        for (int i = 0; i < 4; i++) {
            assertShows("photo_" + (i + 1) + "_thumb.png", thumbs.get(i));
            // 320 px display: four 80 px columns, 4 px spacing around each cell
            assertEquals(80, thumbs.get(i).getWidth());
            cell(i).getLocationOnScreen(at);
            // Left edge of cell i is 4 + 80·i, e.g. cell 2 starts at 164. The shared y with cell 0
            // proves all four sit in one row.
            assertEquals(4 + 80 * i, at[0]);
            assertEquals(first[1], at[1]);
        }
    }

    @Test
    public void tapOpensContentOnThatPhoto() throws Exception {
        open();
        cell(2).performClick();
        Intent intent = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Gallery60346_Content.class.getName(), intent.getComponent().getClassName());
        // The extra is zero-based, so position 2 is the third photo and the content screen must
        // show photo_3.png.
        assertEquals(2, intent.getIntExtra("index_position", -1));
        Gallery60346_Content content = host.start(Gallery60346_Content.class, intent);
        assertShows("photo_3.png", (ImageView) content.findViewById(R.id.photo));
    }

    @Test
    public void setAsWallpaperCopiesUnderUniqueNamesAndOffersChooser() throws Exception {
        shadowOf(host.app).grantPermissions(WRITE);
        open();
        // The same photo is saved twice; the second save finds wallpaper.png taken and writes
        // wallpaper1.png, leaving two files.
        for (String name : new String[] {"wallpaper.png", "wallpaper1.png"}) {
            setAsWallpaper(1);
            assertArrayEquals(asset("photo_2.png"), copy(name));
            Intent chooser = shadowOf(gallery).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
            // removeId strips the trailing id, so the data must be a row uri under the external
            // images collection. Host's Media provider hands back such a uri on insert.
            assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentUris.removeId(attach.getData()));
        }
        assertEquals(2, saved.list().length);
    }

    @Test
    @Config(shadows = DeviceWallpaper.class)
    public void withoutChooserSetsWallpaperDirectlyAndToastsOnlyOurChange() throws Exception {
        shadowOf(host.app).grantPermissions(WRITE);
        shadowOf(host.app).checkActivities(true); // no activity takes the chooser
        open();
        // A change broadcast before any "Set as wallpaper" must not produce a toast.
        host.app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        host.settle();
        assertNull(ShadowToast.getLatestToast()); // not our change
        setAsWallpaper(0);
        byte[] b = asset("photo_1.png");
        assertTrue(DeviceWallpaper.set.sameAs(BitmapFactory.decodeByteArray(b, 0, b.length)));
        // Two change broadcasts after one set still yield one toast, so only the first change
        // after a set is reported.
        for (int i = 0; i < 2; i++) {
            host.app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
            host.settle();
        }
        assertEquals("Wallpaper set", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void deniedPermissionCopiesNothing() {
        shadowOf(host.app).denyPermissions(WRITE);
        open();
        setAsWallpaper(3);
        // Kept so later assertSame and assertNotSame can tell whether a fresh permission request
        // was made.
        Object asked = shadowOf(gallery).getLastRequestedPermission();
        // Both calls return the same record; request code 2 is the one the callbacks below reuse.
        assertEquals(2, shadowOf(gallery).getLastRequestedPermission().requestCode);
        gallery.onRequestPermissionsResult(2, WRITE, new int[] {-1}); // denied
        gallery.onRequestPermissionsResult(2, WRITE, new int[0]); // cancelled
        host.settle();
        assertFalse(saved.exists() && saved.list().length > 0);

        // After a refusal the rationale comes first; Cancel asks nothing, OK asks again.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        setAsWallpaper(0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(gallery.getString(R.string.file_save_permission_request), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.settle();
        // Still the same record after Cancel, so no new request was made.
        assertSame(asked, shadowOf(gallery).getLastRequestedPermission());
        setAsWallpaper(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        // A new record after OK shows the permission was requested again.
        assertNotSame(asked, shadowOf(gallery).getLastRequestedPermission());
        assertEquals(2, shadowOf(gallery).getLastRequestedPermission().requestCode);
        assertFalse(saved.exists() && saved.list().length > 0);
    }
}
