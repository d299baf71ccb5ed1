package com.DalraTra.MillionWallpapers;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages/Brokers access to a Playlist Singleton.
 *
 * Also can launch a Playlist Loader on a background, asynchronous thread, in response to some Activity's Intent.
 */

public class Audio89257_PlaylistManager extends IntentService {

    // the singleton Playlist that is currently loaded (or null)
    private static Playlist loadedPlaylist = null;

    // background tasks
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;

    // status
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    private volatile boolean cancelled;  // a CANCEL action has been received

    // how to broadcast() Intents to all Listeners
    private LocalBroadcastManager broadcaster;

    // possible actions reacted to by this Intent Service
    private static final String ACTION_LOAD    = "com.DalraTra.MillionWallpapers.Audio89257.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND  = "com.DalraTra.MillionWallpapers.Audio89257.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE    = "com.DalraTra.MillionWallpapers.Audio89257.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL  = "com.DalraTra.MillionWallpapers.Audio89257.PlaylistManager.action.CANCEL";

    // action parameters
    private static final String EXTRA_FILENAME = "com.DalraTra.MillionWallpapers.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.DalraTra.MillionWallpapers.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.DalraTra.MillionWallpapers.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS   = "com.DalraTra.MillionWallpapers.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID   = "com.DalraTra.MillionWallpapers.PlaylistManager.extra.PLAYLIST_ID";

    // the next four are resource IDs -- for string arrays
    private static final String EXTRA_FILES_RES_ID = "com.DalraTra.MillionWallpapers.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.DalraTra.MillionWallpapers.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.DalraTra.MillionWallpapers.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.DalraTra.MillionWallpapers.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // broadcast signals this Intent Service sends in response to incoming actions
    private static final String BROADCAST_PLAYLIST_LOADED   = "com.DalraTra.MillionWallpapers.Audio89257.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED  = "com.DalraTra.MillionWallpapers.Audio89257.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.DalraTra.MillionWallpapers.Audio89257.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.DalraTra.MillionWallpapers.Audio89257.PlaylistManager.broadcast.PLAYLIST_SAVED";

    static final String BROADCAST_ERROR = "com.DalraTra.MillionWallpapers.Audio89257.PlaylistManager.broadcast.ERROR";

    public Audio89257_PlaylistManager() {
        super("Audio89257_PlaylistManager");
    }

    /**
     * The prefix matches the start of the action and broadcast names that contain Audio89257, but
     * not the extra keys.
     */
    public static String getPrefix() {return "com.DalraTra.MillionWallpapers.Audio89257.PlaylistManager.";  }

    @Override
    public void onCreate () {
        super.onCreate();
        broadcaster =  LocalBroadcastManager.getInstance(this);
    } // onCreate

        @Override
    public void onDestroy() {

            // stop any long running tasks
            if (this.status != LoadStatus.SAVING) {
                if (loader != null && (loader.state == Playlist.PlaylistLoader.LoaderState.PENDING || loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING)) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }

            if (expander != null &&  ((expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING) || (expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))){
                expander.cancel();
            }

            super.onDestroy();
    } // onDestroy

    /**
     * Creates an Intent that starts this service to perform action Load with the given parameters. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     * Used to load a Playlist from Persistent Storage.
     *
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component routes the Intent to this service whatever the action string is.
        Intent intent = new Intent(ACTION_LOAD, null,  context,   Audio89257_PlaylistManager.class); // NOTE explicitly set the Component name
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // always load the file
        return intent;
    } // createLoadIntent

    /**
     * Handle action  ACTION_LOAD in the provided background thread with the provided
     * parameters.
     * Also update inter-process shared status e.g, now FRESH
     */
    private Playlist loadPlaylist(String filename, long maxfileAge) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {

            try {

                // The time is taken before the load, so a slow load does not add to the file's
                // measured age.
                long currentTime = System.currentTimeMillis();

                loader.load(this, filename);   // load from Persistent Storage into Playlist Loader

                if (!loader.isCancelled() && loader.state != Playlist.PlaylistLoader.LoaderState.FAILED) {
                    long fileAge = currentTime - loader.timestamp;

                    // maxfileAge of zero or less disables the age check, so createLoadIntent's 0L
                    // always accepts the file. Otherwise the file must be between 0 and maxfileAge
                    // old. Example: maxfileAge 86400000 and a file saved 90000000 ms ago gives
                    // STALE and a null return.
                    if (maxfileAge <= 0  || (fileAge >= 0 && fileAge <= maxfileAge)) {   // a negative age counts as stale

                        playlist = new Playlist(loader, this);   // pass loaded playlist into the Singleton Playlist

                        updateStatus(LoadStatus.FRESH);
                    }else{
                        updateStatus(LoadStatus.STALE);
                    }
                } else if (loader.state == Playlist.PlaylistLoader.LoaderState.FAILED) {
                    updateStatus(LoadStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException FNFe) {
                updateStatus(LoadStatus.NOT_FOUND);
                }catch (IOException ioe){
                ioe.printStackTrace();
                updateStatus(LoadStatus.ERROR_LOADING);
                }

        }

        return playlist;

    } // loadPlaylist


/**
 * These helpers read the persisted status, not the instance field, so callers that do not hold the
 * running service can use them.
 */
static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == LoadStatus.EXPANDING;
}

static boolean isLoadingOrExpanding(ContextWrapper context) {
    LoadStatus currentStatus = readStatus(context);
    return (currentStatus == LoadStatus.LOADING) || (currentStatus == LoadStatus.EXPANDING);
} // isLoadingOrExpanding

static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus currentStatus = readStatus(context);
        return (currentStatus == LoadStatus.SAVING) || (currentStatus == LoadStatus.EXPANDING);
    } // isSavingOrExpanding


    private void savePlaylist(Playlist playlist, String filename){

        // A null playlist, a null filename or an empty filename skips the save and falls through
        // to ERROR_SAVING plus an error broadcast.
        if (!(playlist == null || filename == null || "".equals(filename))) {

            updateStatus(LoadStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null ) {
                try {
                    loader.save(this, filename);
                    updateStatus(LoadStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    // Returning here skips the ERROR_SAVING path below, which is reached only by
                    // invalid input or an IOException.
                    return;
                }catch(IOException IOe) {IOe.printStackTrace();}
            }else{
                return;
            }
        }
        updateStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);

    } // savePlaylist

    private void updateStatus(LoadStatus status) {

        this.status = status; // local copy
        // Status also goes to SharedPreferences so the static readStatus helpers can see it from
        // another thread or component. The volatile field only serves this instance.
        putStatus("STATUS", status);  // so can be read by main thread
    } // updateStatus

    private void broadcastPlaylistSaved(String filename) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);  // signal to sender's registered Receivers
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); // default packing
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    } // broadcastPlaylistSaved



    private void putStatus(String key, LoadStatus status) {

        SharedPreferences prefs = getSharedPreferences("com.DalraTra.MillionWallpapers.Audio89257.PlaylistManager", MODE_PRIVATE); // opens the Shared Prefs file

        if (prefs != null ){
            SharedPreferences.Editor prefEdit = prefs.edit();
            if (prefEdit != null) {
                prefEdit.putString(key, status.name());  // so can be read by main thread
                // commit() is synchronous, so the status is on disk before the broadcast that
                // follows. apply() could let a receiver call readStatus and still see the old
                // value.
                prefEdit.commit();  // save it
            } // if prefEdit
        } // if prefs
    } // putStatus


    private void broadcastError(String filename, String playlistId) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);  // signal to sender's registered Receivers
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); // default packing
        // Receivers get the current status name so they can tell which operation failed or was
        // cancelled.
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    } // broadcastError

/** Reads the current status of the Playlist Manager, stored in share prefs
 */

static LoadStatus readStatus(ContextWrapper context) {

    // UNKNOWN is returned when nothing has been stored yet, for example before the first action is
    // handled.
    LoadStatus status = LoadStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.DalraTra.MillionWallpapers.Audio89257.PlaylistManager", MODE_PRIVATE); // opens the Shared Prefs file

    if (prefs != null && prefs.contains("STATUS")) {
        // valueOf throws IllegalArgumentException if the stored text is not a LoadStatus constant
        // name. Renaming an enum constant would break status values written earlier.
        status = LoadStatus.valueOf(prefs.getString("STATUS", LoadStatus.UNKNOWN.name()));
    }
    return status;
} // readStatus


/**
 * Returns the last Playlist loaded or expanded, or null if there is none
 */
static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
}

/** Sets the current Playlist */
static void setLoadedPlaylist(Playlist loadedPlaylist) {
    Audio89257_PlaylistManager.loadedPlaylist = loadedPlaylist;
}

@Override
protected void onHandleIntent(Intent intent) {

    if (intent != null) {
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {

            updateStatus(LoadStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Without the extra, the default age limit is one day. createLoadIntent always sets it
            // to 0, which disables the limit.
            final long maxFileAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // default: one day

            if (filename != null && !("".equals(filename))) {

                Playlist playlist =  loadPlaylist(filename, maxFileAge); // load from Persistent Storage

                // Cancellation is checked after loading returns: the CANCEL flag, the loader's own
                // state, or a leftover expander from an earlier EXPAND. Any of them turns a
                // finished load into CANCELLED_LOADING, even when a playlist was built.
                if (cancelled  || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    updateStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename,null);
                }else if (playlist != null) {

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);  // signal to sender's registered Receivers
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The singleton is set before sendBroadcast, so receivers see the new
                    // playlist.
                    setLoadedPlaylist(playlist);
                    AudioService.notifyPlaylistLoaded(playlist); // tell the audio service about the new playlist

                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    // The id lets receivers tell apart LOADED broadcasts from several queued
                    // loads.
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id); // so can distinguish multiple pending broadcasts

                    broadcaster.sendBroadcast(broadcastIntent);

                } else{ // playlist null -- COULDN'T LOAD
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);  // signal to sender's registered Receivers
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing was loaded: STALE, NOT_FOUND, or
                    // ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME,filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                } // playlist == null

            } else {
                updateStatus(LoadStatus.ERROR_LOADING);
                broadcastError(filename,null);
            }

        } else  if (ACTION_EXPAND.equals(action)) {
            updateStatus(LoadStatus.EXPANDING);

            Playlist loadedPlaylist = getLoadedPlaylist();
            if (loadedPlaylist != null){

                String playlistId = loadedPlaylist.id;

                // Resource IDs default to 0 when an extra is missing. getStringArray(0) throws
                // Resources.NotFoundException, which is not caught here.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                // where to save the expanded Playlist, if asked to
                final String outputFilename = intent.getStringExtra(EXTRA_FILENAME); // already has extension
                // A save needs both a non-empty filename and the flag. A null filename still
                // passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                final boolean save = !("".equals(outputFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                Resources resources  = null;

                if (cancelled) {
                    updateStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null,loadedPlaylist.id);
                }else if (loadedPlaylist != null) {

                    resources = getResources();
                    if (resources != null) {
                        expander =  new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                        if (expander != null) {
                            String[] trackfilenames = resources.getStringArray(filesResId);
                            String[] trackTitles = resources.getStringArray(titlesResId);
                            String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypeStrs = resources.getStringArray(trackTypesResId);

                            // The expander copies the loaded playlist's id, title and metadata, so
                            // the expanded playlist keeps the same identity and gets the
                            // resource-defined tracks added.
                            expander.description =loadedPlaylist.description ;
                            expander.created = loadedPlaylist.created;
                            expander.version = loadedPlaylist.version;
                            expander.category = loadedPlaylist.category;
                            expander.sourceName = loadedPlaylist.folder;

                            expandedPlaylist = expander.addTracks(trackfilenames, trackTitles, trackDescriptions, trackTypeStrs).build();

                    }
                } // resources != null
            }

            if (expander != null && expander.isCancelled()) {
                updateStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null,playlistId);
                } else if (expandedPlaylist != null) {

                    updateStatus(LoadStatus.EXPANDED);

                    // tell the audio service about the playlist being replaced
                    AudioService.notifyPlaylistExpanded(loadedPlaylist);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);  // signal to sender's registered Receivers
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The singleton is replaced before the broadcast is sent, so receivers that
                    // call getLoadedPlaylist get the expanded one.
                    setLoadedPlaylist(expandedPlaylist);  // TODO should the Playlist manager become owner? When?
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                    broadcaster.sendBroadcast(broadcastIntent);

                    // Saving happens only after the EXPANDED broadcast, so listeners are not kept
                    // waiting on disk I/O. A failed save shows up as ERROR_SAVING through a
                    // separate error broadcast.
                    if (save) {
                        savePlaylist(expandedPlaylist, outputFilename);
                    } // save
                }else if (status != LoadStatus.CANCELLED_EXPANDING){ // a cancel before the work was already reported
                    updateStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null,playlistId);
                } // expanded playlist==null
            }else{  // loadedPlaylist == null
                updateStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null,null);
            } // no Playlist loaded
            }// ACTION_EXPAND
        else if (ACTION_SAVE.equals(action)) {
            updateStatus(LoadStatus.SAVING);
            savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));

        } else if (ACTION_CANCEL.equals(action)) {  // handled in onStartCommand() for immediate effect
            }
        } // intent != null
    } // onHandleIntent

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // CANCEL is caught here, not in onHandleIntent, because onStartCommand runs on the main
        // thread as soon as the Intent arrives, while onHandleIntent would only see it after every
        // queued action has finished. The flags set here are read by the worker thread, which is
        // why they are volatile.
        if (intent != null  && ACTION_CANCEL.equals(intent.getAction())) {

            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf() ends the service, so any Intents still queued after the running one are
            // not handled.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    } // onStartCommand

} // Audio89257_PlaylistManager
