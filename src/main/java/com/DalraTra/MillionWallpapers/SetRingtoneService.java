/*
 * Runs on the IntentService worker thread: onHandleIntent reads the extras, setSound copies the
 * track into the public folder that getDirectory picks for the sound type, then inserts an audio
 * row for that file and makes its uri the default. An IOException or a failed insert leads to the
 * ERROR broadcast instead of RINGTONE_SET.
 */
package com.DalraTra.MillionWallpapers;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone, notification or alarm sound: copies it (an asset of the
 * playlist folder, or a remote file) into the shared folder of that sound type, registers it with
 * MediaStore and makes it the default through RingtoneManager. Broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra key and broadcast action shares this prefix, so senders and receivers must use
     * these exact strings.
     */
    private static final String PREFIX = "com.DalraTra.MillionWallpapers.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String ACTION_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A request without a type extra sets the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        boolean set = false;
        try {
            // A missing item skips setSound and ends in ERROR, and an IOException leaves set false
            // in the same way.
            set = item != null && setSound(item, folder, type);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The broadcast stays inside the process and carries CATEGORY_DEFAULT, so a receiver's
        // filter must add that category to match.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(set ? ACTION_RINGTONE_SET : ACTION_ERROR).addCategory(Intent.CATEGORY_DEFAULT));
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(getDirectory(type));
        dir.mkdirs();
        // The copy is named after the last path segment of the address that getBaseUri returns, so
        // two tracks whose segments match write to the same file.
        String name = Uri.parse(AudioItem.getBaseUri(item.uri)).getLastPathSegment();
        File file = new File(dir, name);
        InputStream in;
        // When the folder is non-empty, assets open relative to it: folder "tracks" and uri
        // "a.mp3" give "tracks/a.mp3". A null or empty folder opens the uri as it is, and other
        // items are read over the network.
        if (item.isAsset()) {
            in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        } else {
            in = new URL(item.uri).openStream();
        }
        copy(in, file);

        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // Guessed from the file name's extension; an unknown extension gives null.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        // Only the flag that matches the type is true, so the row is listed only under that kind
        // of sound.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // A track set before has a row for the same file already; it is replaced.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri uri = getContentResolver().insert(contentUri, values);
        if (uri == null) {
            // Without a row there is no uri to make the default, so the caller broadcasts ERROR.
            return false;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    private static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * Copies in 8192-byte chunks until read returns -1, then closes the output and the input even
     * after a failed read or write, so the caller hands the stream over to this method.
     */
    private static void copy(InputStream in, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
            in.close();
        }
    }
}
