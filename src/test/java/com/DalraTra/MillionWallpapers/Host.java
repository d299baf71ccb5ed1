package com.DalraTra.MillionWallpapers;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the device's part for the tests and the start runner: creates each service the app starts
 * or binds (one instance per class, as on a device), hands it the intents and binders, and runs
 * the loopers until the app is quiet.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name: one instance per service class, reused by every start and bind.
     */
    final Map<String, Service> services = new HashMap<>();
    private final List<Intent> bindIntents = new ArrayList<>();
    /**
     * Counts up with each delivered start, as a device numbers them.
     */
    private int startId;

    Host() {
        // Static state of the app outlives a test in Robolectric's sandbox; a device starts clean.
        Audio89257_PlaylistManager.setLoadedPlaylist(null);
        setStatic(AudioCacheService.class, "cacheRegistry", null);
        // The device's decoder: every track is two seconds long and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // The app's MediaStore inserts and queries reach Media through this authority.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        // Marks external storage as mounted so the app can write there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Bindable services are created up front, so their binder is ready before the app binds.
        bindable(AudioService.class, new Intent("com.DalraTra.MillionWallpapers.audio.action.START", null, app, AudioService.class));
        bindable(AudioCacheService.class, new Intent("com.DalraTra.MillionWallpapers.AudioCache.action.START", null, app,
                AudioCacheService.class));
    }

    // The device's MediaStore as a targetSdk 28 (legacy storage) app sees it: it takes _data, which
    // Robolectric's provider refuses as for a scoped-storage app.
    public static class Media extends ContentProvider {
        private final List<String> paths = new ArrayList<>();
        public boolean onCreate() { return true; }
        public String getType(Uri u) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }

        public Uri insert(Uri uri, ContentValues values) {
            paths.add(values.getAsString(MediaStore.MediaColumns.DATA));
            // Ids are one-based positions in paths: the first insert gets id 1. Delete does
            // nothing, so ids are never reused.
            return ContentUris.withAppendedId(uri, paths.size());
        }

        /** A row by its path (the selection's argument) or by the id in the uri. */
        public Cursor query(Uri uri, String[] projection, String s, String[] args, String o) {
            // With no projection, rows hold only _ID.
            String[] columns = projection != null ? projection : new String[] {MediaStore.MediaColumns._ID};
            MatrixCursor cursor = new MatrixCursor(columns);
            for (int id = 1; id <= paths.size(); id++) {
                // With selection arguments, the first one is matched against the stored path.
                // Otherwise the uri's id picks the row.
                if (args != null ? args[0].equals(paths.get(id - 1)) : ContentUris.parseId(uri) == id) {
                    Object[] row = new Object[columns.length];
                    for (int i = 0; i < columns.length; i++) {
                        // Every column other than _data gets the row id.
                        row[i] = columns[i].equals(MediaStore.MediaColumns.DATA) ? paths.get(id - 1) : id;
                    }
                    cursor.addRow(row);
                }
            }
            return cursor;
        }
    }

    AudioService audioService() {
        return (AudioService) services.get(AudioService.class.getName());
    }

    AudioCacheService cacheService() {
        return (AudioCacheService) services.get(AudioCacheService.class.getName());
    }

    private void bindable(Class<? extends Service> cls, Intent intent) {
        Service service = service(cls.getName(), intent);
        bindIntents.add(intent);
        // Robolectric hands this binder to any bindService with a matching intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls),
                service.onBind(intent));
    }

    /** Robolectric lists a bind's intent among the started ones; a bind does not start the service. */
    private boolean isBind(Intent intent) {
        // filterEquals ignores extras, so a bind intent with extras still matches.
        for (Intent bind : bindIntents) {
            if (bind.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private Service service(String className, Intent intent) {
        Service service = services.get(className);
        // Created and given onCreate only on first use. Later starts reach the same instance.
        if (service == null) {
            try {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(className), intent).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, service);
        }
        return service;
    }

    <T extends Activity> T start(Class<T> cls) {
        return start(cls, new Intent(app, cls));
    }

    <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup() runs create, start and resume, and makes the activity visible.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        settle();
        return activity;
    }

    /** Delivers started services and runs every looper until nothing has happened for a while. */
    void settle() {
        // Returns after 300 ms of wall time with nothing to do, or after 20 s in all.
        long quietSince = System.currentTimeMillis();
        long deadline = quietSince + 20000;
        while (System.currentTimeMillis() < deadline && System.currentTimeMillis() - quietSince < 300) {
            boolean busy = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // Implicit intents and binds are not started, but draining them still counts as
                // work.
                if (intent.getComponent() != null && !isBind(intent)) {
                    service(intent.getComponent().getClassName(), intent).onStartCommand(intent, 0, ++startId);
                }
                busy = true;
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (!shadowOf(looper).isIdle()) {
                    // Runs only tasks due by the looper's current clock. Later ones wait for
                    // advance().
                    shadowOf(looper).idle();
                    busy = true;
                }
            }
            if (busy) {
                quietSince = System.currentTimeMillis();
            } else {
                try {
                    // Gives background threads time to post work before the next pass.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** Ends the services, as the device does when the app goes. */
    void close() {
        // Cleared so the next Host creates fresh services.
        for (Service service : services.values()) {
            service.onDestroy();
        }
        services.clear();
    }

    static void setStatic(Class<?> cls, String name, Object value) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            // The null receiver means only static fields can be set.
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
