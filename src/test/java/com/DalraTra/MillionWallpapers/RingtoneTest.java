/*
 * Robolectric tests for setting a track as the ringtone, notification or alarm sound from its
 * context menu. Each test starts the music screen with external storage mounted. pick opens a
 * track's context menu and chooses the entry whose group id is 1, 2 or 3. assertSet then checks
 * the result through RingtoneManager and MediaStore, with DIRS and TYPES indexed by group minus
 * one. The permission test also drives the system's write-settings screen through allowSettings
 * and answer, and the storage permission reply through storageAnswer.
 */
package com.DalraTra.MillionWallpapers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Setting a track as ringtone, notification or alarm sound from its context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Same order as TYPES: group 2 maps to index 1, the notifications folder and
     * TYPE_NOTIFICATION.
     */
    private static final String[] DIRS = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
            Environment.DIRECTORY_ALARMS};
    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
            RingtoneManager.TYPE_ALARM};
    private final Host host = new Host();
    private Audio89257 activity;

    @Before
    public void setUp() {
        // Storage is marked mounted before the screen starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = host.start(Audio89257.class);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Long-press of track index, then the menu entry of that group. */
    private void pick(int index, int group) {
        // The test fails when no entry of the group exists, so a missing menu entry is not taken
        // for a passing test.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateTrackContextMenu(menu, index);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                activity.onContextItemSelected(item);
                host.settle();
                return;
            }
        }
        fail("no entry of group " + group);
    }

    private void clickOk() {
        // Confirms the most recent dialog through its positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    /** The user's switch on the system's write-settings screen. */
    private void allowSettings(int mode) {
        // MODE_ERRORED stands for the switch off and MODE_ALLOWED for on, set for this app's uid
        // and package.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), mode);
    }

    /** The default of that type is a MediaStore row of the copied file, which holds the asset's bytes. */
    private void assertSet(int group, String track) throws Exception {
        // For group 3, this checks TYPES[2], the alarm default, and expects the file in the folder
        // named DIRS[2].
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, TYPES[group - 1]);
        assertNotNull("default of group " + group, uri);
        try (Cursor c = activity.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
             AssetFileDescriptor asset = activity.getAssets().openFd("Audio89257/playlist_1/" + track)) {
            assertTrue(c.moveToFirst());
            File file = new File(c.getString(0));
            assertEquals(DIRS[group - 1], file.getParentFile().getName());
            // The copy is compared with the asset by byte length only.
            assertEquals(asset.getLength(), file.length());
        }
    }

    @Test
    public void setsEachSoundType() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Group 1 uses track 0 and track_1.wav, group 2 uses track 1 and track_2.wav, and so on.
        for (int group = 1; group <= 3; group++) {
            pick(group - 1, group);
            assertSet(group, "track_" + group + ".wav");
        }
    }

    /** The system answers the screen the activity started for a result. */
    private Intent answer(int resultCode, Intent data) {
        // Takes the latest screen started for a result and delivers the given answer to the
        // activity.
        Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(screen, resultCode, data);
        host.settle();
        return screen;
    }

    private static Intent storageAnswer(int result) {
        // The names and grant results arrays, in the extras under which a permission request's
        // answer comes back.
        return new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
                new String[]{WRITE_EXTERNAL_STORAGE}).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                new int[]{result});
    }

    @Test
    public void asksForPermissionsFirst() throws Exception {
        allowSettings(AppOpsManager.MODE_ERRORED);
        shadowOf(activity.getApplication()).denyPermissions(WRITE_EXTERNAL_STORAGE);
        // No write-settings permission: the confirm dialog sends the user to the system screen;
        // back without allowing it, nothing goes on.
        pick(1, 2);
        clickOk();
        // Cancelling the settings screen neither sets anything nor goes on to ask for storage.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, answer(Activity.RESULT_CANCELED, null).getAction());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // Allowed this time: the storage permission is requested; denied, nothing is set.
        pick(1, 2);
        clickOk();
        allowSettings(AppOpsManager.MODE_ALLOWED);
        answer(Activity.RESULT_OK, null);
        // The request code matches the chosen group: 2 for the notification here, 3 for the alarm
        // below.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        answer(Activity.RESULT_OK, storageAnswer(PackageManager.PERMISSION_DENIED));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
        // A denied storage answer means the setting service is never started.
        assertFalse(host.services.containsKey(SetRingtoneService.class.getName()));
        // With a rationale due, it is shown first; once granted the alarm sound is set.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        pick(2, 3);
        assertEquals(activity.getString(R.string.file_save_permission_request),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        clickOk();
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Granted before answering, so a later permission check by the activity also passes.
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        answer(Activity.RESULT_OK, storageAnswer(PackageManager.PERMISSION_GRANTED));
        assertSet(3, "track_3.wav");
    }

    @Test
    public void refusesLiveStream() {
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Track index 4 is the live stream; the toast names the sound type that was asked for, and
        // no service is started.
        pick(4, 2);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream,
                activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        assertFalse(host.services.containsKey(SetRingtoneService.class.getName()));
    }
}
