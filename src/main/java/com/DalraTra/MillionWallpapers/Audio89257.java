package com.DalraTra.MillionWallpapers;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Shows the tracks of a playlist in a RecyclerView, together with a music
 * player control panel (play, pause, previous, next, shuffle, repeat, elapsed
 * time and a seek bar) that drives the {@link AudioService}.
 *<p>
 * The context menu of a track can show track info, set the track as
 * ringtone, notification sound or alarm sound, and share it.
 */
public class Audio89257 extends AndromoActivity implements View.OnClickListener,
        AudioTrackAdapter.OnTrackClickListener, AudioTrackAdapter.OnTrackContextMenuListener {
    /**
     * Request codes 1 to 3 also name the pending sound action. pendingRequestCode holds one of
     * them between the permission dialog and onRequestPermissionsResult, which maps it to the
     * matching RingtoneManager type.
     */
    private static final int RINGTONE_PERMISSION_REQUEST_CODE = 1;
    private static final int NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE = 2;
    private static final int ALARM_SOUND_PERMISSION_REQUEST_CODE = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to continue
     * the pending sound action once access is granted.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog. They are
     * used only with the dialog methods, so sharing the value 2 with a permission code causes no
     * clash.
     */
    private static final int DIALOG_TRACKINFO_READY = 2;
    private static final int DIALOG_TRACKINFO_PROGRESS = 3;

    private static boolean sFirstRun = true;
    /**
     * Static, so every instance of this activity shares it; isParentReachable asks it whether a
     * parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Toolbar swatch color from onToolbarSwatchReady, also painted onto the control panel
     * background.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTitleText, kept even when the title view is missing. It is saved
     * across rotation and compared with the no_track string to decide whether the title may be
     * overwritten or blanked.
     */
    private String statusText;

    /**
     * The audio service, used to control playing, pausing, etc.
     */
    private AudioService audioService;
    /**
     * Receivers are created and registered in onStart and set back to null when onStop unregisters
     * them, so null means not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from bindService's return value in onStart, then by the connection callbacks; onStop
     * unbinds only while it is true.
     */
    private boolean cacheServiceBound;
    /**
     * Kept after a disconnect, so a non-null value alone does not show that the cache service is
     * still connected.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Receives the load, expand, save and error broadcasts of the playlist manager service.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * All three receivers register here, so they only see broadcasts sent inside this app's
     * process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Task that syncs the cached items list with the items that are
     * currently playing or queued to download.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The view used for the track info dialog.
     */
    private View trackInfoView;
    /**
     * The scroll position of the details scrollview.
     */
    int trackInfoScrollY;
    /**
     * The title to be displayed in the info dialog.
     */
    String trackInfoTitle;
    /**
     * The album to be displayed in the info dialog.
     */
    String trackInfoAlbum;
    /**
     * The artist to be displayed in the info dialog.
     */
    String trackInfoArtist;
    /**
     * The year to be displayed in the info dialog.
     */
    String trackInfoYear;
    /**
     * The Shoutcast status text to be displayed in the info dialog.
     */
    String trackInfoShoutcast;
    /**
     * The description to be displayed in the info dialog.
     */
    String trackInfoDescription;
    /**
     * The item whose information is to be fetched.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The background task that gets details about a track in the list.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The last stream address for which no Shoutcast info could be read.
     */
    volatile String lastBadHtml;

    /**
     * Whether the playlist should be expanded each time the activity is restarted.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or playlist refresh starts track 0 and then clears
     * it; onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean activityRetained;
    /**
     * The list and its layout manager are created in onCreate; the layout manager also serves
     * saveListPosition and restoreListPosition.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null before the menu exists or when refresh was removed from it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was requested before the menu item existed;
     * onCreateOptionsMenu starts it then. It is saved across rotation.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh item; it follows playlistExpandable and is saved
     * across rotation.
     */
    private boolean refreshNeeded;
    /**
     * Whether the custom alert dialog showing track info is active.
     */
    boolean trackInfoShowing;

    /**
     * The current audio playlist to be displayed in the list.
     */
    private Playlist playlist;
    private CacheStatusListener cacheStatusListener;

    /**
     * A SeekBar that tracks the current playback position of the current track.
     */
    private SeekBar seekBar;
    /**
     * These views are looked up lazily on first use, and the helpers that write to them skip the
     * update while a view cannot be found.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Reset to null by playTrack and onStop so the next setTitleText looks the view up again.
     */
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Theme id used to look up the app name for share text; -1 means not fetched yet, which
     * onCreate resolves.
     */
    int themeId = -1;
    /**
     * Both are -1 when no sound action is pending. Otherwise they carry the chosen action and list
     * position through the rationale dialog, the write-settings screen and the permission result,
     * whose handlers reset them to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingListIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Color to highlight main player control panel icons.
     */
    private int primaryColor = -536870913;
    /**
     * Color to highlight secondary player control panel icons.
     */
    private int accentColor = -536870913;
    /**
     * serviceBound is true from onServiceConnected until a disconnect or onStop. bindPending is
     * true from bindService until onStop, so onStart does not bind a second time while a
     * connection is still on its way.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Switches for the track context menu entries and the toolbar share action; each menu entry
     * and its handler check the same flag.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Whether the next blink tick shows the current-time text; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so its posts run on the main thread; background task callbacks
     * use it for dialog work.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack launch extra, or -1. It is played once, either by the
     * service connection or by refreshPlaylistView, and then reset.
     */
    private int autoPlayTrack = -1;

    /**
     * Connects to the AudioService to access the playback methods.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // The binder's serviceRef can yield null, which is why the steps below check audioService
        // first. Controls are refreshed before the playlists are reconciled and again through
        // playTrack when an autoplay request is pending.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;
            updateControls();
            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.State.Paused) {
                startBlink();
            }
            // Three cases follow: the service holds the same non-empty playlist, which this screen
            // adopts; it holds none or an empty one, which is replaced by the displayed playlist;
            // or it holds a different non-empty playlist, which is left untouched so playback
            // started elsewhere is not replaced.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Use the playlist instance the player is already playing.
                        playlist = servicePlaylist;
                        // The service's error count and start-paused flag are reset before any
                        // autoplay below runs on this playlist.
                        audioService.errorCount = 0;
                        audioService.setStartPaused(false);
                        AudioTrackAdapter adapter = (AudioTrackAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The displayed instance becomes the service's playlist, so later index
                    // changes made here are seen by the player.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setStartPaused(false);
                }
                // An explicit track from the launch intent takes precedence over the generic
                // first-track autoplay, and either request is consumed here.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Icons follow the saved modes whether or not a playlist was reconciled.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connects to the AudioCacheService.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // Switch the service over to the shared cache file.
            // Cache switch rules: with no cache loaded, the shared file is simply loaded. With
            // a cache under another name, that cache is saved and closed before the shared
            // file is loaded, so its entries are written out and not lost. With a cache under
            // no name, the shared file is loaded with true as the second argument.
            if (cacheService.cacheMap != null) {
                if (!"audio_cache.dat".equals(cacheService.currentCacheKey)) {
                    if (cacheService.currentCacheKey == null || cacheService.currentCacheKey.length() <= 0) {
                        cacheService.switchCache("audio_cache.dat", true);
                    } else {
                        cacheService.save(cacheService.currentCacheKey);
                        cacheService.closeCache(cacheService.currentCacheKey);
                        cacheService.switchCache("audio_cache.dat", false);
                    }
                }
            } else {
                cacheService.switchCache("audio_cache.dat", false);
            }
            // Merge this activity's own cache file into the shared one.
            // The per-activity cache file is merged into the shared one only once. The merge is
            // skipped when it already happened or when that file is the one currently loaded. The
            // MERGE_AND_DELETE extra asks the loader to remove the file after merging.
            if (!AudioCacheService.isMarkedNotFound(cacheService, "Audio89257_cache.dat")
                    && !"Audio89257_cache.dat".equals(cacheService.currentCacheKey)) {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.DalraTra.MillionWallpapers.extra.FILENAME", "Audio89257_cache.dat");
                intent.putExtra("com.DalraTra.MillionWallpapers.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }
            // Cache sync starts only after the switch to the shared cache file has been requested,
            // so the task works on that cache.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Only cacheStatusListener is cleared here; cacheService keeps its last reference after
            // the disconnect.
            cacheStatusListener = null;
        }
    };

    /**
     * Makes the current time text blink while the player is paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                // Each tick shows or hides the current-time text according to blinkVisible and
                // then flips it. startBlink posts the first tick, and resetBlink stops the timer
                // and forces the text visible again.
                @Override
                public final void run() {
                    if (currentTimeView != null) {
                        if (blinkVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Updates the seek bar's progress position once a second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        // A position of -1 means the service has none; the bar is then set to -1 and the text to
        // 0:00. The runnable reposts itself after 1000 ms only while the service reports playing,
        // so a pause ends the loop until updateControls posts it again.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a track. With a title, the parts that are present follow it in
     * parentheses in the order artist, album, year; without a title the address alone is used.
     * Example: title Song, no artist, album Best, year 1999 gives Song (Best, 1999). The result is
     * wrapped in the listening_to string, also when it is empty.
     */
    private String describeTrack(AudioItem aItem) {
        String result = "";
        if (aItem != null) {
            String title = aItem.title;
            if ((title != null) && (title.length() > 0)) {
                String author = aItem.artist;
                String album = aItem.album;
                String year = aItem.year;
                boolean useAuthor = (author != null) && (author.length() > 0);
                boolean useAlbum = (album != null) && (album.length() > 0);
                boolean useYear = (year != null) && (year.length() > 0);
                if (useAuthor || useAlbum || useYear) {
                    // Start a detailed description
                    result = title + " (";
                    // Commas go only between present parts, so each branch starts from the first
                    // non-empty one and adds the later ones after a comma.
                    if (useAuthor) {
                        result += author;
                        if (useAlbum) {
                            result += ", " + album;
                        }
                        if (useYear) {
                            result += ", " + year;
                        }
                    } else if (useAlbum) {
                        result += album;
                        if (useYear) {
                            result += ", " + year;
                        }
                    } else if (useYear) {
                        result += year;
                    }
                    result += ")";
                } else {
                    result = title;
                }
                // Remote tracks get their address appended after a space, so the shared text names
                // the stream as well.
                if (aItem.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += aItem.uri;
                }
            } else {
                // Without a title, fall back to the track's address.
                String uri = aItem.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    result = aItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Stores the action and position first, because the permission result arrives later in
     * onRequestPermissionsResult and the rationale dialog reads the stored code. When storage
     * writing is already allowed, the sound is set at once and the pending state is cleared.
     */
    private void requestSoundPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingListIndex = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When Android suggests a rationale, a confirmation dialog is shown instead of the
            // system request. Only its positive choice asks for the permission; any other choice
            // or a cancel drops the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first; the permission is requested when the user confirms.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingListIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored field, since this listener runs after
                                // requestSoundPermission has returned.
                                ActivityCompat.requestPermissions(Audio89257.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingListIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingListIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
                return;
            }
            // Without a rationale the system request starts directly; the pending fields stay set
            // for the result callback.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }
        // Permission already granted: the request code is mapped to its RingtoneManager type, and
        // unknown codes do nothing.
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST_CODE:
                setSystemSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE:
                setSystemSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_SOUND_PERMISSION_REQUEST_CODE:
                setSystemSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingListIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing a maximum age for
     * the saved copy. The outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver, and the latter starts expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.DalraTra.MillionWallpapers.Audio89257.PlaylistManager.action.LOAD",
                null, this, Audio89257_PlaylistManager.class);
        intent.putExtra("com.DalraTra.MillionWallpapers.PlaylistManager.extra.FILENAME",
                "Audio89257_playlist.json");
        intent.putExtra("com.DalraTra.MillionWallpapers.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Fills the track info dialog fields from the item and its Shoutcast info.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        // Empty info is detected by reference to ShoutcastInfo.empty() as well as by null. With
        // info, the song title follows the track title after a blank line, and the status block
        // lists server status, listeners, peak, maximum and bitrate on separate lines. Artist,
        // album and year are cleared, which hides those sections in onPrepareDialog.
        if ((info != null) && (info != ShoutcastInfo.empty())) {
            String sep = System.getProperty("line.separator");
            trackInfoTitle = (info.getSongTitle().length() > 0)
                    ? item.title + sep + sep + info.getSongTitle() : item.title;
            trackInfoShoutcast =
                    getString(info.serverStatus != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + sep
                            + getString(R.string.metadata_current_listeners, info.currentListeners,
                            info.uniqueListeners) + sep
                            + getString(R.string.metadata_peak_listeners, info.peakListeners) + sep
                            + getString(R.string.metadata_max_listeners, info.maxListeners) + sep
                            + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Can be called from a background task's callback: the task fields are cleared at once, and
     * the dialog work is posted to the main thread. There the progress dialog is removed before
     * the filled info dialog is shown, with its scroll reset to the top.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACKINFO_PROGRESS);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACKINFO_READY);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sequential mode and unknown values use the accent color and the plain shuffle icon; shuffle
     * mode keeps the current drawable and uses the primary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null) {
            int newColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    newColor = accentColor;
                    break;
                case SHUFFLE:
                    newColor = primaryColor;
                    break;
                default:
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorButton.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both the displayed playlist and the service's playlist, which can be the
     * same instance after onServiceConnected adopted it. In shuffle mode the displayed order is
     * copied to the service's playlist when it fits, so the list and the player agree; otherwise
     * the service's playlist shuffles on its own. The mode is then saved under PLAYLIST_MODE and
     * the message, if any, is shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Reuse the displayed playlist's order when it fits the service's playlist.
                boolean shuffleOrderCopied = false;
                // Example: a displayed order of 5 entries and a service list of 5 items copies the
                // order; a service list of 6 items is reshuffled instead. An empty or missing
                // service list also takes the copy.
                if ((playlist != null) && (playlist.shuffleOrder != null)) {
                    if ((servicePlaylist.items == null) || (servicePlaylist.items.size() == 0)
                            || (playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                        servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        shuffleOrderCopied = true;
                    }
                }
                if (!shuffleOrderCopied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit stores the value before returning, so a following getShuffleMode reads
                // the new mode.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Off uses the plain repeat icon in the accent color; one-track uses the repeat-one icon and
     * all-tracks the plain icon, both in the primary color. For all-tracks the colorPrimary filter
     * set inside the case is replaced by the primary-color filter applied after the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicatorButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorButton != null) {
            int newColor;
            switch (repeatMode) {
                case OFF:
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    newColor = accentColor;
                    break;
                case ONE_TRACK:
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    newColor = primaryColor;
                    break;
                case ALL_TRACKS:
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorButton.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    newColor = primaryColor;
                    break;
                default:
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorButton.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and on the displayed playlist, then updates the icon and saves
     * the mode under REPEAT_MODE, so getRepeatMode returns it afterwards.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The listeners passed in tell the dialog's choices apart by their which argument; a cancel
     * goes to cancelListener, which in both callers clears the pending request.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.c.a_2(this).b(message).a(listener).b(listener).a(cancelListener).a().show();
    }

    /**
     * The pause button shows only while the service is playing the displayed playlist; otherwise
     * the play button shows, so a different playlist playing elsewhere still offers Play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && (isPlaylistActive());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Resolves the name through the cache service; false without a service or with a null or empty
     * name.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * False for a null address and for the last address whose Shoutcast query gave no info, so
     * such a stream is shown without being queried again.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Used when write-settings access is missing. The positive choice opens the system screen for
     * this package's write-settings access; onActivityResult then continues with
     * requestSoundPermission while the pending fields still hold the action.
     */
    private void requestSettingsPermission(int requestCode, int listIndex) {
        pendingRequestCode = requestCode;
        pendingListIndex = listIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingListIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.DalraTra.MillionWallpapers"));
                        startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingListIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingListIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the
     * track that the service is currently on.
     */
    private void applyLoadedPlaylist(Playlist loaded) {
        // Does nothing without a service or a loaded playlist. When the service has no playlist,
        // the loaded one is simply handed over. When it has one that differs from the activity's
        // playlist field, which the receivers have already set to loaded, the loaded list must be
        // the same playlist as the service's or nothing is handed over; the service's current
        // track is then located in it so playback stays on the same entry.
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(loaded)) {
                        return;
                    }
                    // The service's own index is kept if it still points at the track being
                    // played; otherwise the loaded items are searched by equals and then by
                    // case-insensitive address.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (loaded.items != null) {
                                // Example: the service plays b.mp3, which sat at index 4 in its
                                // old list; in the loaded list of 3 items it is at index 2, so 2
                                // becomes the current index.
                                for (int k = 0, n = loaded.items.size(); k < n; k++) {
                                    if (currentItem.equals(loaded.items.get(k))) {
                                        index = k;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (loaded.items != null && uri != null) {
                                    for (int k = 0, n = loaded.items.size(); k < n; k++) {
                                        if (uri.equalsIgnoreCase(loaded.items.get(k).uri)) {
                                            index = k;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // isValidIndex rejects the -1 left by a failed search, in which case the
                    // loaded list keeps its own current index.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the new list reports the service's actual state.
                loaded.playerState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.errorCount = 0;
        }
    }

    /**
     * Null or empty messages are ignored; the Toast is created once and its text replaced on later
     * calls.
     */
    private void showToast(String toastMessage) {
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * A textColor of -1 means derive it from the toolbar theme; when no toolbar theme is set,
     * primaryColor keeps its previous value. The accent color is a secondary shade derived from
     * the primary one when a toolbar theme exists, and equals the primary color otherwise. Main
     * controls and times get the primary color, the shuffle and repeat indicators the accent.
     */
    private void applyToolbarTheme(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = textColor;
            }
        } else {
            primaryColor = textColor;
        }
        accentColor = primaryColor;
        int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }
        ImageView playPauseButton = (ImageView) findViewById(R.id.play);
        if (playPauseButton != null) {
            playPauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        playPauseButton = (ImageView) findViewById(R.id.pause);
        if (playPauseButton != null) {
            playPauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }
        ImageView skipButton = (ImageView) findViewById(R.id.prev);
        if (skipButton != null) {
            skipButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        skipButton = (ImageView) findViewById(R.id.next);
        if (skipButton != null) {
            skipButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null) {
            indicatorButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        indicatorButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorButton != null) {
            indicatorButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        timeView = (TextView) findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }
    }

    /**
     * Checks in order that external storage is mounted for writing, that a playlist and the chosen
     * item exist, that the item is not a live stream and, for ringtones, that the device has a
     * phone radio; each failure shows its own toast. The work itself goes to SetRingtoneService
     * with the item, the playlist folder and the sound type.
     */
    private void setSystemSound(int listIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem listItem = null;
                if (playlist.isValidIndex(listIndex)) {
                    listItem = playlist.getItem(listIndex);
                }
                if (listItem != null) {
                    if (listItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasCellularRadio() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.DalraTra.MillionWallpapers.SetRingtoneService.AUDIO_ITEM", listItem);
                        intent.putExtra("com.DalraTra.MillionWallpapers.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.DalraTra.MillionWallpapers.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Makes the chosen index current on the displayed playlist, hands the playlist to the service
     * and starts its play action with that index. The item is looked up through the adapter, so
     * without an adapter or a service nothing is started.
     */
    private void playTrack(int playlistIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(playlistIndex);
        }
        AudioTrackAdapter adapter = (AudioTrackAdapter) trackList.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(playlistIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setStartPaused(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.DalraTra.MillionWallpapers.extra.TRACK_INDEX", playlistIndex);
            startService(playIntent);
            // Forces setTitleText to look the title view up again.
            titleView = null;
            // Without a connection yet, the same play intent is used to bind; onServiceConnected
            // then refreshes the controls, so updateControls is skipped here.
            if (!serviceBound) {
                bindPending = true;
                bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Lower-cases the fixed screen type and appends _event, giving audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types used here are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * statusText is stored even when the view is missing, so it can be saved across rotation and
     * compared later.
     */
    private void setTitleText(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Publishes an expander playlist that carries the source name and the current modes as the
     * manager's loaded playlist, then asks the manager to rebuild the tracks from the four
     * resource arrays and to save the result to the playlist file. The refresh spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.DalraTra.MillionWallpapers.Audio89257.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio89257_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.sourceName = "Audio89257/playlist_1";
        expander.type = Playlist.Type.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // The class name serves as the playlist id, the same one onCreate uses for a playlist
        // built from resources.
        expander.playlistId = getClass().getName();
        Audio89257_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.DalraTra.MillionWallpapers.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio89257_track_files);
        intent.putExtra("com.DalraTra.MillionWallpapers.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio89257_track_titles);
        intent.putExtra("com.DalraTra.MillionWallpapers.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio89257_track_descriptions);
        intent.putExtra("com.DalraTra.MillionWallpapers.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio89257_track_types);
        intent.putExtra("com.DalraTra.MillionWallpapers.PlaylistManager.extra.FILENAME",
                "Audio89257_playlist.json");
        intent.putExtra("com.DalraTra.MillionWallpapers.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and later just swaps its playlist. After the scroll
     * position is restored and cache sync restarted, a pending autoplay starts only when the
     * service is stopped, or paused on another playlist, so playback already running is not
     * interrupted. autoPlayTrack is consumed even when nothing was started.
     */
    private void refreshPlaylistView() {
        if (trackList == null) {
            return;
        }
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new AudioTrackAdapter(this, this, this, playlist));
        } else {
            AudioTrackAdapter adapter = (AudioTrackAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        startCacheSync();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean servicePlaylistMatches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistMatches)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean servicePlaylistMatches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistMatches)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Starts a new CacheSyncTask for the playlist shown, cancelling one still running.
     */
    private void startCacheSync() {
        // A task still running is cancelled so only the newest one updates the list; onPostExecute
        // ignores a cancelled task.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The task reads the playlist and both services through this reference from its background
        // thread.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Named preference file for the shuffle and repeat modes, separate from the activity-level
     * preferences that hold the list position.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.DalraTra.MillionWallpapers.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved value defaults to OFF, so loadRepeatMode returns null only when getAppPrefs does;
     * only then do the fallbacks to the playlist, the service and finally OFF apply.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * As with getRepeatMode, the fallbacks apply only when getAppPrefs returns null, because the
     * saved value defaults to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode savedMode = null;
        SharedPreferences storedPrefs = getAppPrefs();
        if (storedPrefs != null) {
            String modeText = storedPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            savedMode = Playlist.RepeatMode.valueOf(modeText);
        }
        return savedMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode savedMode = null;
        SharedPreferences storedPrefs = getAppPrefs();
        if (storedPrefs != null) {
            String modeText = storedPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            savedMode = Playlist.ShuffleMode.valueOf(modeText);
        }
        return savedMode;
    }

    /**
     * Scrolls to the row saved under listIndex in the activity's own preferences, or to row 0 when
     * none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences storedPrefs = getPreferences(MODE_PRIVATE);
        if (storedPrefs != null) {
            int index = storedPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, plus the player state and current track index when a
     * playlist is shown, in the activity's own preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION means no row is fully visible, for example on an empty list; position 0
            // is stored instead.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Also looks the seek bar up again when onStop has cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * The test behind most control decisions: the service exists and holds the same playlist as
     * the list, judged by isSameAs rather than by identity.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Write-settings access needs an explicit grant only from API level 23 on; earlier levels
     * report it as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having a radio; otherwise any phone type other than
     * none does.
     */
    private boolean hasCellularRadio() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Posts the first tick after the timer's interval; the running flag keeps a second call from
     * posting a duplicate tick.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            if (!blinkTimer.running) {
                blinkTimer.handler.postDelayed(blinkTimer.task, blinkTimer.interval);
                blinkTimer.running = true;
            }
        }
    }

    /**
     * Only a writable mount counts; CacheSyncTask also accepts read-only storage because it only
     * checks that files exist.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Without the menu item yet, the request is remembered in progressPending and honoured by
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.b(refreshMenuItem);
            progressPending = false;
        } else {
            // Started once the refresh menu item exists.
            progressPending = true;
        }
    }

    /**
     * Also clears a request that was still waiting for the menu item.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.a(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Looks the seek bar up again on each call. When the service holds the displayed playlist, it
     * enables seeking, sets the range to the track duration, shows position and total time,
     * replaces the title only when none is shown or it reads no_track, and restarts the
     * once-a-second updater while playing. Otherwise the panel is reset to zero times, no_track,
     * visible time text and the play button, and the list is redrawn.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlaylistActive()) {
                seekBar.setEnabled(true);
                // Without a loaded track the bar stays enabled at 0 and the time texts are left as
                // they are.
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    if ((titleView == null) || (statusText == null)
                            || (statusText.equals(getString(R.string.no_track)))) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    String progressText;
                    int seekPosition = audioService.getCurrentPosition();
                    // A position of -1 from the service means none yet and is shown as 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        progressText = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        progressText = "0:00";
                    }
                    setCurrentTimeText(progressText);
                    // A duration of -1 likewise shows 0:00 as the total time.
                    int totalTime = audioService.getDuration();
                    setTotalTimeText(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service still holds this playlist;
                // progress set by the code itself is ignored by the fromUser check.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Reached when the service is missing or holds another playlist.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTitleText(getString(R.string.no_track));
            resetBlink();
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist travels through the manager's static setLoadedPlaylist; the intent carries only
     * the action and the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.DalraTra.MillionWallpapers.Audio89257.PlaylistManager.action.SAVE",
                null, this, Audio89257_PlaylistManager.class);
        intent.putExtra("com.DalraTra.MillionWallpapers.PlaylistManager.extra.FILENAME",
                "Audio89257_playlist.json");
        Audio89257_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Forces the time text visible so stopping in the middle of a blink does not leave it hidden.
     */
    private void resetBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions are ignored; any other position goes straight to playTrack.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the list position, which
     * onContextItemSelected reads back. Cache and player entries depend on the item's cache status
     * and on whether it is the service's current track; the sound and share entries depend only on
     * the enabled flags, and the ringtone entry also on a phone radio.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
                // Cache and player entries (groups 11-19), each only where its handler acts.
                CacheItem.CacheStatus cacheStatus = (cacheService != null)
                        ? cacheService.getItem(item.uri).status : CacheItem.CacheStatus.NONE;
                // Example: a cacheable, non-live track whose status is QUEUED gets Cancel download
                // and, when it is not playing, Play; once saved in the cache it offers Delete
                // download instead of Download and play and Cache.
                boolean downloading = cacheStatus == CacheItem.CacheStatus.QUEUED
                        || cacheStatus == CacheItem.CacheStatus.DOWNLOADING;
                boolean cached = (cacheService != null) && cacheService.isSaved(item.uri);
                // current requires the service to hold this playlist and the entry to be its
                // current index; playing and paused are both derived from it.
                boolean current = (audioService != null) && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position);
                boolean playing = current && audioService.isPlaying();
                boolean paused = current && audioService.isPaused();
                if (item.isCacheable() && !item.type.isLiveStream() && !cached && !downloading) {
                    menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, Menu.NONE, R.string.audio_context_menu_cache);
                }
                if (downloading) {
                    menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                }
                // Paused and stopped tracks both get Play, under different groups that
                // onContextItemSelected handles alike.
                if (paused) {
                    menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
                } else if (!playing) {
                    menu.add(15, position, Menu.NONE, R.string.audio_context_menu_play);
                }
                if (playing) {
                    menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                }
                if (playing || paused) {
                    menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
                }
                // Reset position needs the service, and either the track is current or a cache
                // service can store its saved position.
                if ((audioService != null) && (current || (cacheService != null))) {
                    menu.add(18, position, Menu.NONE, R.string.audio_context_menu_reset_position);
                }
                if (cached) {
                    menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
                }
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Sound and share entries are added for any valid position, also when the item itself
            // is null.
            if (ringtoneMenuEnabled && hasCellularRadio()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The screen's title string is reported as the analytics title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio89257_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returning from the write-settings screen: if access is now granted and an action is pending,
     * the storage permission step follows; otherwise the pending action is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingListIndex != -1)) {
                    requestSoundPermission(pendingRequestCode, pendingListIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingListIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the displayed playlist to the service and starts its current index, or 0 without
     * a playlist. Previous and next go through the service only when it holds this playlist;
     * otherwise they just move the displayed playlist's current index and redraw, so the next Play
     * starts there. Shuffle toggles, and repeat cycles through off, one track, all tracks and back
     * to off.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewID = view.getId();

            if (viewID == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int track = 0;
                    if (playlist != null) {
                        track = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.DalraTra.MillionWallpapers.extra.TRACK_INDEX", track);
                    intent.putExtra("com.DalraTra.MillionWallpapers.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewID == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewID == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewID == R.id.prev) {
                // With an inactive playlist the move happens locally, so no playback starts from
                // these buttons.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewID == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.Advance.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewID == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewID == R.id.indicator_repeat) {
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id carries the list position from onCreateTrackContextMenu, and -1 marks items that
     * did not come from there. Each group maps to one action below; groups handled here return
     * true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int contextIndex = item.getItemId();
        if (contextIndex == -1) { // No item index stored
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 6: // Track info
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(contextIndex);
                    if (playlistItem != null) {
                        pendingTrackInfoItem = playlistItem;
                        // onPrepareDialog for the progress dialog starts the metadata fetch for
                        // the stored item.
                        showDialog(DIALOG_TRACKINFO_PROGRESS);
                    }
                }
                break;

            case 1: // Set as ringtone
                if (ringtoneMenuEnabled) {
                    // Without write-settings access the settings step comes first; the storage
                    // permission step follows in either path.
                    if (canWriteSettings()) {
                        requestSoundPermission(RINGTONE_PERMISSION_REQUEST_CODE, contextIndex);
                    } else {
                        requestSettingsPermission(RINGTONE_PERMISSION_REQUEST_CODE, contextIndex);
                    }
                }
                break;

            case 2: // Set as notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE, contextIndex);
                    } else {
                        requestSettingsPermission(NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE, contextIndex);
                    }
                }
                break;

            case 3: // Set as alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(ALARM_SOUND_PERMISSION_REQUEST_CODE, contextIndex);
                    } else {
                        requestSettingsPermission(ALARM_SOUND_PERMISSION_REQUEST_CODE, contextIndex);
                    }
                }
                break;

            case 4: // Share
                if (shareMenuEnabled) {
                    Intent intent = null;
                    int errorMessage = 0;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(contextIndex);
                        if (audioItem != null) {
                            // Falls back to the app name when the track gives no text at all.
                            String description = describeTrack(audioItem);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to,
                                        AppIdentity.getAppName(this, themeId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            errorMessage = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorMessage = R.string.error_no_playlist;
                    }
                    if (intent != null) {
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case 11: // Download and play when ready
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(contextIndex);
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent from matching and
                        // replacing one made earlier for another track.
                        int playRequestCode = RequestCodes.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.DalraTra.MillionWallpapers.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.DalraTra.MillionWallpapers.extra.TRACK_INDEX", contextIndex);
                        playIntent.putExtra("com.DalraTra.MillionWallpapers.extra.PLAYER_TYPE", 0);
                        playIntent.putExtra("com.DalraTra.MillionWallpapers.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.DalraTra.MillionWallpapers.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio89257_PlaylistManager.getPrefix());
                        if ((title != null) && (!title.isEmpty())) {
                            playIntent.putExtra("com.DalraTra.MillionWallpapers.extra.TITLE", title);
                        }
                        // The play intent carries the playlist id, the manager prefix and a
                        // PendingIntent that loads the playlist file, so it names its playlist
                        // without relying on this activity.
                        Intent loadIntent = Audio89257_PlaylistManager.createLoadIntent(this, "Audio89257_playlist.json");
                        playIntent.putExtra("com.DalraTra.MillionWallpapers.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this,
                                playRequestCode, playIntent, 0);
                        // The download is started by the bound cache service when it is connected,
                        // otherwise by a DOWNLOAD intent to the same service; either way the play
                        // intent travels with it for when the download finishes.
                        if (autoplayIntent != null) {
                            // The cache service starts playback once the download is done.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.DalraTra.MillionWallpapers.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.DalraTra.MillionWallpapers.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.DalraTra.MillionWallpapers.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.DalraTra.MillionWallpapers.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12: // Cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(contextIndex);
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Uses the bound service when available, otherwise a DOWNLOAD intent with
                        // autoplay off.
                        if (cacheService != null) {
                            cacheService.downloadIfMissing(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.DalraTra.MillionWallpapers.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.DalraTra.MillionWallpapers.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.DalraTra.MillionWallpapers.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            case 13: // Cancel a queued or running download
                // The cancel goes to FileDownloader only while the item is queued or downloading,
                // together with a timestamp and the name of the current cache file.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem audioItem = playlist.getItem(contextIndex);
                    if (audioItem != null) {
                        AudioCacheService service = cacheService;
                        String uri = audioItem.uri;
                        if (service.cacheMap != null && uri != null && uri.length() > 0) {
                            CacheItem.CacheStatus status = service.cacheMap.getItem(uri).status;
                            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.DalraTra.MillionWallpapers.FileDownloader.action.CANCEL",
                                        null, service.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.DalraTra.MillionWallpapers.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.DalraTra.MillionWallpapers.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.DalraTra.MillionWallpapers.extra.AUDIO_CACHE_FILENAME",
                                        service.currentCacheKey);
                                service.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;

            // Both play entries restart the chosen track through playTrack.
            case 14: // Play when paused
            case 15: // Play when stopped
                playTrack(contextIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16: // Pause when playing
                // Pause and stop act only when the entry is the service's current track in this
                // playlist, the same condition under which the menu offered them.
                if ((audioService != null) && (playlist != null)
                        && ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(contextIndex)))) {
                    audioService.errorCount = 0;
                    audioService.setStartPaused(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case 17: // Stop when playing or paused
                if ((audioService != null) && (playlist != null)
                        && ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(contextIndex)))) {
                    audioService.errorCount = 0;
                    audioService.setStartPaused(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case 18: // Reset playback position
                // For the current track the player seeks to 0 and the saved position is cleared;
                // for any other track only the saved position in the cache is cleared. The list is
                // redrawn only when something was reset.
                if ((audioService != null) && (playlist != null)) {
                    boolean positionReset = false;
                    if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(contextIndex))) {
                        audioService.errorCount = 0;
                        audioService.setStartPaused(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemPosition(playlist.getItemKey(contextIndex), 0);
                        }
                        positionReset = true;
                    } else if (cacheService != null) {
                        cacheService.setItemPosition(playlist.getItemKey(contextIndex), 0);
                        positionReset = true;
                    }
                    if (positionReset) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletion goes through the bound service, or a DELETE intent when it is not
            // connected.
            case 19: // Delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(contextIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.delete(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.DalraTra.MillionWallpapers.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.DalraTra.MillionWallpapers.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Inflates the control panel into its stub, wires the buttons, restores dialog and menu state
     * from a saved bundle and reads an autoplay request. The playlist is then obtained by asking
     * the manager service for an expandable playlist, by building it at once from resources, or,
     * while the manager is already busy, by waiting for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio89257_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the ids of the inflated layout instead of giving its root a new id.
            stub.setInflatedId(View.NO_ID);
            // A null result hides the stub so it takes no room in the layout.
            View container = stub.inflate();
            if (container == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        trackList = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's own size is declared not to depend on its content.
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // Used for sharing
        if (themeId == -1) {
            // Resolved once, then reused for the app name in share text.
            themeId = AppIdentity.getThemeId(this);
        }

        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // A fetch still running when the activity was saved also counts as pending, because
            // onPrepareDialog restarts it from the restored item.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = trackInfoPending;
            // The last stream without Shoutcast info survives rotation, so it is not queried
            // again.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            // Menu and refresh state come back as saved; playlistExpandable can be recomputed
            // below when the manager is idle.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // -1 when the launch intent asks for no particular track.
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // A manager already loading or expanding is not asked again; its broadcast will deliver
        // the playlist.
        if (!Audio89257_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                // refreshNeeded keeps the refresh item in the options menu for expandable
                // playlists.
                refreshNeeded = true;
                // Use a saved playlist up to one day old unless the track info dialog is being restored.
                loadPlaylist(!trackInfoShowing && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Non-expandable playlists are built here from four parallel string arrays: entry
                // i of each gives one track's address, title, description and type.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.sourceName = "Audio89257/playlist_1";
                expander.state = Playlist.PlaylistExpander.ExpanderState.RUNNING;
                Resources res = getResources();
                String[] files = res.getStringArray(R.array.Audio89257_track_files);
                String[] titles = res.getStringArray(R.array.Audio89257_track_titles);
                String[] descriptions = res.getStringArray(R.array.Audio89257_track_descriptions);
                String[] trackTypes = res.getStringArray(R.array.Audio89257_track_types);
                expander.items = null;
                buildItems:
                {
                    // All four arrays must exist and have equal lengths, otherwise no items are
                    // built. Example: 3 files, 3 titles, 3 descriptions and 3 types give 3 tracks,
                    // while 3 files with 2 descriptions leave the items null.
                    if ((files != null) && (titles != null) && (descriptions != null) && (trackTypes != null)
                            && (files.length == titles.length) && (files.length == descriptions.length)
                            && (files.length == trackTypes.length)) {
                        expander.items = new ArrayList<>(files.length);
                        for (int i = 0; i < files.length; i++) {
                            // A cancelled state leaves the labelled block, skipping the timestamp
                            // and the DONE state.
                            if (expander.state == Playlist.PlaylistExpander.ExpanderState.CANCELLED) {
                                break buildItems;
                            }
                            // valueOf throws IllegalArgumentException for a type name that is not
                            // an AudioItem.Type constant.
                            AudioItem.Type trackType = AudioItem.Type.valueOf(trackTypes[i]);
                            AudioItem.Builder trackBuilder = new AudioItem.Builder();
                            trackBuilder.uri = files[i];
                            trackBuilder.title = titles[i];
                            trackBuilder.description = descriptions[i];
                            trackBuilder.type = trackType;
                            AudioItem track = trackBuilder.build();
                            expander.items.add(track);
                        }
                    }
                    expander.timestamp = System.currentTimeMillis();
                    expander.state = Playlist.PlaylistExpander.ExpanderState.DONE;
                }
                // Apply settings and display playlist
                expander.type = Playlist.Type.AUTOMATIC;
                // The saved modes and the class-name id are set on the expander before build.
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();

                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the expandable flag is derived here; after rotation it came from
            // the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                refreshNeeded = playlistExpandable;
            }
            if (Audio89257_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Content ads load into their container here and again in onDelayedAdLoad.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes the colors come from the toolbar theme until onToolbarSwatchReady supplies a
        // text color.
        applyToolbarTheme(-1);
    }

    /**
     * Managed dialogs: onCreateDialog builds each one, and onPrepareDialog fills it each time it
     * is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACKINFO_READY: {
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll view.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                android.support.v7.app.c.a_2 builder = new android.support.v7.app.c.a_2(this);
                builder.a.f = builder.a.a.getText(R.string.track_info_dialog_title);
                // Both the button listener and the cancel listener clear trackInfoShowing, so a
                // closed dialog is not shown again after rotation.
                dialog = builder.a(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                trackInfoShowing = false;
                            }
                        })
                        .a(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                trackInfoShowing = false;
                            }
                        })
                        .a();
                break;
            }
            case DIALOG_TRACKINFO_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog so the next request builds a
                // fresh one; trackInfoTask is already null once a result arrived, so a late cancel
                // does nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_TRACKINFO_PROGRESS);
                        }
                    }
                });
                break;
            }
            // Other ids are built by the base class.
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is shown as an action when enabled. The refresh item is kept only while
     * refreshNeeded is set, and a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the metadata fetch and drops the pending item and the service reference before the
     * base class runs.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, since refreshPlaylistView restores it when
                // the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat choices are handled only while a playlist is shown; otherwise the item
            // goes to the base class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String description = "";
                // Share text prefers what the service reports as playing, plus the address of a
                // remote track; otherwise the displayed current track is described, and the app
                // name is the last fallback.
                if ((audioService != null) && audioService.isTrackLoaded()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0)
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem playerItem = audioService.getCurrentItem();
                    if (playerItem != null && playerItem.isRemote()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += playerItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    description = describeTrack(playlist.getCurrentItem());
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppIdentity.getAppName(this, themeId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Stop counts as handled even without a service.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Remembers the list position.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        activityRetained = false;
    }

    /**
     * For the info dialog, each section (artist, album, year, Shoutcast status, description) shows
     * with its heading and divider only when its text is non-empty, and is hidden entirely
     * otherwise. For the progress dialog this is where the fetch for pendingTrackInfoItem starts,
     * chosen by the item's type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACKINFO_READY) {
            // trackInfoShowing is false once the dialog was closed, and the fields are then left
            // as they are.
            if (trackInfoShowing && (trackInfoView != null)) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    String titleText = trackInfoTitle;
                    // An empty or missing title falls back to the track_has_no_title text.
                    if ((titleText == null) || (titleText.length() == 0)) {
                        titleText = getString(R.string.track_has_no_title);
                    }
                    titleTextView.setText(titleText);
                }

                // Artist section: heading, divider and text are shown together or hidden together,
                // and album and year below follow the same pattern.
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                // The Shoutcast block is filled only for live streams; metadata results set it to
                // an empty string, which hides it.
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied through post, after the description
                        // has been laid out, so the scroll view has content to scroll to.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    // Restore the saved scroll position of the details.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACKINFO_PROGRESS) {
            // Live streams query Shoutcast info unless their address was the last one without
            // info, in which case the dialog shows at once with empty info. Other items read file
            // metadata, either from the app's assets or from the address.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener() {
                            @Override
                            public void onShoutcastInfo(ShoutcastInfo info) {
                                // A null or empty result marks the address so the next request for
                                // it skips the query.
                                if (info == null || info == ShoutcastInfo.empty()) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, info);
                            }
                        });
                        // Stored so the progress dialog's cancel and onDestroy can cancel the
                        // task.
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                pendingTrackInfoItem = item;
                // Shared by the asset and address tasks: it clears the task fields, then on the
                // main thread swaps the progress dialog for the filled info dialog, using the
                // item's title when the metadata has none.
                TrackInfoTask.MetadataListener listener = new TrackInfoTask.MetadataListener() {
                    @Override
                    public void onMetadata(final String title, final String artist, final String album,
                                           final String year) {
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_TRACKINFO_PROGRESS);
                                    trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                                    trackInfoArtist = artist;
                                    trackInfoAlbum = album;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    trackInfoShowing = true;
                                    showDialog(DIALOG_TRACKINFO_READY);
                                }
                            });
                        }
                    }
                };
                // Asset paths are prefixed with the playlist folder when it is non-empty. Example:
                // folder music and file a.mp3 open music/a.mp3; an empty folder opens a.mp3.
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        // After a rotation the playlist may still be on its way from the manager,
                        // which holds the same one.
                        Playlist source = playlist != null ? playlist : Audio89257_PlaylistManager.getLoadedPlaylist();
                        String folder = source != null ? source.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // An asset that cannot be opened drops the request and removes the
                        // progress dialog, so no info dialog follows.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_TRACKINFO_PROGRESS);
                                }
                            });
                        }
                        return;
                    }
                }
                UrlMetadataTask urlTask = new UrlMetadataTask(listener);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item the progress dialog is simply removed on the main thread.
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_TRACKINFO_PROGRESS);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes before the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Show which shuffle mode is active.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                int shuffleId;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleId = R.id.shuffle_mode_off;
                } else {
                    shuffleId = R.id.shuffle_mode_on;
                }
                MenuItem subMenuItem = shuffleMenu.findItem(shuffleId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        // Show the repeat mode that is active.
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatId;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default: // includes OFF
                        repeatId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subMenuItem = repeatMenu.findItem(repeatId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Acts only when the first permission was granted; an empty result, as for an interrupted
     * request, or a denial does nothing. The pending action is cleared in each case, and codes not
     * listed here go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST_CODE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSystemSound(pendingListIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSystemSound(pendingListIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_SOUND_PERMISSION_REQUEST_CODE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSystemSound(pendingListIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingListIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed on return: a manager status of EXPANDED expands
     * again, SAVED reloads the file with a one-day age limit, and other statuses leave the list as
     * it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onRestart();
            LoadStatus managerStatus = Audio89257_PlaylistManager.readStatus(this);
            if (managerStatus == LoadStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (managerStatus == LoadStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back under the same keys, so the two key sets must stay in step.
     * The scroll offset is taken from the live view only while the dialog shows; otherwise the key
     * is not written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The playback mode is read again on each start.
        playerType = PodcastPreferences.getPlaybackMode(this);
        // Binds the audio service unless a binding exists or is under way; the connection callback
        // finishes the setup.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent startIntent = new Intent("com.DalraTra.MillionWallpapers.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.DalraTra.MillionWallpapers.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so it stays running after onStop unbinds;
        // cacheServiceBound takes bindService's result.
        if (!cacheServiceBound) {
            Intent cacheStartIntent = new Intent("com.DalraTra.MillionWallpapers.AudioCache.action.START", null, this,
                    AudioCacheService.class);
            startService(cacheStartIntent);
            cacheServiceBound = bindService(cacheStartIntent, cacheServiceConnection, BIND_AUTO_CREATE);
        }
        // Register broadcast receivers
        if (audioServiceReceiver == null) {
            // Playback broadcasts: state, now-playing text, position, track change and errors.
            IntentFilter audioServiceFilter = new IntentFilter(
                    "com.DalraTra.MillionWallpapers.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.DalraTra.MillionWallpapers.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.DalraTra.MillionWallpapers.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.DalraTra.MillionWallpapers.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.DalraTra.MillionWallpapers.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (ringtoneReceiver == null) {
            // Results of the ringtone service: success and error.
            IntentFilter soundFilter = new IntentFilter(
                    "com.DalraTra.MillionWallpapers.SetRingtoneService.RINGTONE_SET");
            soundFilter.addAction("com.DalraTra.MillionWallpapers.SetRingtoneService.ERROR");
            soundFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, soundFilter);
            }
        }
        if (playlistReceiver == null) {
            // Playlist manager results: loaded, not loaded, saved, expanded and error.
            IntentFilter playlistFilter = new IntentFilter(
                    "com.DalraTra.MillionWallpapers.Audio89257.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.DalraTra.MillionWallpapers.Audio89257.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.DalraTra.MillionWallpapers.Audio89257.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.DalraTra.MillionWallpapers.Audio89257.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.DalraTra.MillionWallpapers.Audio89257.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // Receivers were unregistered while stopped, so the panel is brought up to the service's
        // present state here.
        updateControls();
    }

    /**
     * Saves the current playlist when the activity is no longer visible so
     * it can be re-displayed easily.
     */
    @Override
    public void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding. Then
        // everything onStart set up is undone: the sync task, both bindings, the three receivers
        // and the cached views; the spinner is stopped as well.
        super.onStop();
        if (playlistExpandable && !Audio89257_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding here pairs with the bind in onStart, also one that has not connected yet.
        // bindPending is reset so the next onStart binds again.
        if (serviceBound || bindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Force these fields to be looked up again after onStart()
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch color. The text color is passed on to applyToolbarTheme, where -1
        // again means derive it from the theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the layout holding the list, the control-panel stub and the ad container that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.DalraTra.MillionWallpapers.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.DalraTra.MillionWallpapers.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Loaded and expanded playlists replace the displayed one: the saved modes are applied, the
     * service is moved onto the new instance, the list is redrawn and, if the service held the old
     * playlist or none, it gets the new one. A missing saved playlist triggers an expansion
     * instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String receiverAction = intent.getAction();
            if ("com.DalraTra.MillionWallpapers.Audio89257.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(receiverAction)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the old displayed playlist.
                boolean playlistActive = (audioService != null)
                        && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio89257_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // A loaded playlist is saved straight back, now carrying the current modes.
                    savePlaylist();
                    if (playlistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updateControls();
                    // A paused player on this playlist makes the time text blink.
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.DalraTra.MillionWallpapers.Audio89257.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(receiverAction)) {
                expandPlaylist();
            } else if ("com.DalraTra.MillionWallpapers.Audio89257.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(receiverAction)) {
                // Same steps as for a loaded playlist, without the save, since the expand request
                // asked the manager to save; the spinner stops afterwards.
                boolean playlistActive = (audioService != null)
                        && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio89257_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (playlistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.DalraTra.MillionWallpapers.Audio89257.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(receiverAction)
                    && "com.DalraTra.MillionWallpapers.Audio89257.PlaylistManager.broadcast.ERROR"
                    .equals(receiverAction)) {
                // A missing status extra is ignored.
                String statusCode = intent.getStringExtra("com.DalraTra.MillionWallpapers.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // valueOf throws if the status text is not a LoadStatus name. Only
                    // an expansion error stops the refresh animation.
                    LoadStatus managerStatus = LoadStatus.valueOf(statusCode);
                    switch (managerStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Playback broadcasts are ignored while the service holds another playlist. State names are
     * parsed with valueOf, which throws for a missing or unknown name. After any state change the
     * list is redrawn so the rows follow the player.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String receiverAction = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.DalraTra.MillionWallpapers.broadcast.STATE_CHANGED".equals(receiverAction)) {
                String stateName = intent.getStringExtra("com.DalraTra.MillionWallpapers.extra.STATE");
                intent.getIntExtra("com.DalraTra.MillionWallpapers.extra.PLAYER_TYPE", 0);
                switch (AudioService.State.valueOf(stateName)) {
                    // Preparing shows the pause button at once and resets the position to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the progress and blanks the title unless it already reads
                    // no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        resetBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        // updateControls also restarts the progress updater.
                        updateControls();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    // Paused shows the play button and starts the time-text blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.DalraTra.MillionWallpapers.broadcast.POSITION_CHANGED".equals(receiverAction)) {
                if (seekBar != null) {
                    // The service's position goes to both the bar and the time text.
                    int seekPosition = intent.getIntExtra("com.DalraTra.MillionWallpapers.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.DalraTra.MillionWallpapers.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(receiverAction)) {
                // An empty text shows no_track; while the player is stopped, a non-empty text is
                // blanked unless the title already reads no_track.
                String readout = intent.getStringExtra("com.DalraTra.MillionWallpapers.extra.NOW_PLAYING_TEXT");
                if ((readout != null) && (readout.length() != 0)) {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        readout = "";
                    }
                } else {
                    readout = getString(R.string.no_track);
                }
                setTitleText(readout);
            } else if (!"com.DalraTra.MillionWallpapers.broadcast.TRACK_CHANGED".equals(receiverAction)
                    && "com.DalraTra.MillionWallpapers.broadcast.ERROR".equals(receiverAction)) {
                // Errors replace the title with the service's message.
                String errorMessage = intent.getStringExtra("com.DalraTra.MillionWallpapers.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache entries of the displayed tracks with the files on
     * storage and with the player. It reads activity fields from a worker thread through the
     * activity reference and returns whether it changed any entry.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio89257 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist taskPlaylist = activity.playlist;
            boolean updatedCache = false;
            if (taskPlaylist != null && activity.cacheService != null) {
                String state = Environment.getExternalStorageState();
                // Read-only storage counts, since only the existence of cached files is checked.
                boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(state)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean networkAvailable = NetworkStatus.isAvailable();
                if (activity.audioService != null) {
                    // equalTrackItems is only used together with playlistActive, so the current
                    // item chosen for an inactive playlist does not mark any track as playing.
                    boolean playlistActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playlistActive) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean equalTrackItems;
                            // Tracks match by case-insensitive comparison of their getBaseUri
                            // results; a missing address on either side means no match.
                            if ((currentItem != null) && (item.uri != null) && (currentItem.uri != null)) {
                                equalTrackItems = AudioItem.getBaseUri(item.uri)
                                        .equalsIgnoreCase(AudioItem.getBaseUri(currentItem.uri));
                            } else {
                                equalTrackItems = false;
                            }
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A persisted entry whose file is gone loses the flag; a
                                // downloaded entry becomes persisted when its file exists and
                                // falls back to status NONE when it does not.
                                if (cacheItem.persisted) {
                                    // Drop the persisted flag when the cached file is gone.
                                    if (!(externalStorageAvailable && activity.cachedFileExists(cacheItem.filePath))) {
                                        activity.cacheService.setPersisted(uri, false);
                                        updatedCache = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (externalStorageAvailable && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.cacheService.setPersisted(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    updatedCache = true;
                                }
                                CacheItem.CacheStatus statusCode = cacheItem.status;
                                // With a network, a queued entry is handed to downloadIfMissing
                                // again; an entry still marked playing or streaming that is not
                                // the service's current track becomes STOPPED.
                                if (networkAvailable && statusCode == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadIfMissing(item.uri);
                                    }
                                } else if ((statusCode == CacheItem.CacheStatus.PLAYING || statusCode == CacheItem.CacheStatus.STREAMING)
                                        && (!playlistActive || !equalTrackItems)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    updatedCache = true;
                                }
                            }
                            // The current track's entry mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other player state leaves it
                            // unchanged.
                            if (playlistActive && equalTrackItems) {
                                CacheItem.CacheStatus statusCode;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        statusCode = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        statusCode = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    statusCode = CacheItem.CacheStatus.PAUSED;
                                }
                                activity.cacheService.setItemStatus(uri, statusCode);
                                updatedCache = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run, and no playing or queued
                    // statuses are touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.persisted) {
                                    if (externalStorageAvailable && activity.cachedFileExists(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.cacheService.setPersisted(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (externalStorageAvailable && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.cacheService.setPersisted(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                updatedCache = true;
                            }
                        }
                    }
                }
            }
            return updatedCache;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only for an uncancelled task that changed something, and only
            // while the list exists.
            Boolean updatedCache = (Boolean) result;
            if (!isCancelled() && updatedCache && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
