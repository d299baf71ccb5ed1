/*
 * Plays one track at a time from a Playlist, with a new MediaPlayer for each track. onStartCommand
 * maps the action intents to play, pause, stop, previous and next. playTrack releases the old
 * player, moves the playlist's index, broadcasts the new track and its text, and prepares the
 * source without blocking; onPrepared then starts or pauses it, and onCompletion advances. Each
 * state change goes through setState, which copies it into the playlist and broadcasts it. The
 * playlist manager's worker thread reaches the service through the static instance and posts its
 * callbacks to the main-looper handler.
 */
package com.DalraTra.MillionWallpapers;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the tracks of a playlist with a MediaPlayer: asset files of the playlist's folder and
 * remote or live addresses. Clients drive it with the action intents and hear about it through
 * local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from playTrack until onPrepared; Stopped is also the starting value.
     */
    public enum State {Preparing, Playing, Paused, Stopped}

    /**
     * Actions for onStartCommand; clients get them from the get...Action methods because the
     * constants are private.
     */
    private static final String ACTION_PLAY = "com.DalraTra.MillionWallpapers.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.DalraTra.MillionWallpapers.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.DalraTra.MillionWallpapers.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.DalraTra.MillionWallpapers.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.DalraTra.MillionWallpapers.audio.action.NEXT";

    /**
     * Extras of PLAY: a track index, where -1 or absent means the current track, plus a playlist
     * id with a PendingIntent that is sent when the service does not hold that playlist.
     */
    private static final String EXTRA_TRACK_INDEX = "com.DalraTra.MillionWallpapers.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.DalraTra.MillionWallpapers.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.DalraTra.MillionWallpapers.extra.PLAYLIST_LOAD_INTENT";

    /**
     * Local broadcasts; broadcast() adds CATEGORY_DEFAULT to each one.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.DalraTra.MillionWallpapers.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.DalraTra.MillionWallpapers.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.DalraTra.MillionWallpapers.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.DalraTra.MillionWallpapers.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.DalraTra.MillionWallpapers.broadcast.ERROR";

    // the running service, so the playlist manager's worker thread can reach it
    private static volatile AudioService instance;

    /** Errors since the last track that played to its end; skipping stops at the playlist size. */
    public int errorCount;

    /**
     * The notify methods post their work here so that it runs on the main thread, where
     * onStartCommand also runs.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    /**
     * One player per track: playTrack creates it, and releasePlayer releases it and sets it back
     * to null.
     */
    private MediaPlayer player;
    private Playlist playlist;
    /**
     * Changed only through setState, which also copies it into the playlist.
     */
    private State state = State.Stopped;
    private AudioItem currentItem;
    /**
     * True only between onPrepared and the next releasePlayer; the position, duration and seek
     * methods use the player only while it is true.
     */
    private boolean trackLoaded;
    private boolean startPaused;
    // a PLAY that waits for its playlist to be loaded
    private String pendingPlaylistId;
    /**
     * Track to play once the pending playlist arrives; -1 means that playlist's current track.
     */
    private int pendingTrackIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Published for the static notify methods, which post nothing while it is null.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared before the player is released, so notify calls made after this post nothing to
        // this service.
        instance = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and only returns the flag.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // A load is requested only when both extras are present and the id differs from the
            // held playlist's, e.g. id "a" while holding "b"; otherwise the held playlist, if
            // there is one, is played.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Not our playlist: have the manager load it, and play once it arrives.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled PendingIntent means no playlist will come, so the pending
                    // request is dropped and nothing plays.
                    pendingPlaylistId = null;
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Pause acts only while Playing; during Preparing, the prepared track still starts
            // unless startPaused is set.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.moveToPrevious()) {
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            // MANUAL marks a user skip, as against the AUTOMATIC advance used at a track's end;
            // when the move returns false, nothing changes here.
            if (playlist != null && playlist.moveToNext(Playlist.Advance.MANUAL)) {
                playTrack(playlist.getCurrentIndex());
            }
        }
        // The service is not restarted after being killed; a new PLAY intent is needed to start
        // it.
        return START_NOT_STICKY;
    }

    /** Resumes the paused track when it is the one asked for, else starts the track at index. */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // A negative index picks the current track, or the first one when getCurrentIndex is
        // negative: a current index of -1 gives 0, and a current index of 3 gives 3.
        if (index < 0) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // Resuming needs three things: Paused, the same index, and the held item still being the
        // track at that index. A replaced playlist with another track at that index restarts
        // playback instead.
        if (state == State.Paused && playlist.isCurrentIndex(index)
                && AudioItem.isSameTrack(currentItem, playlist.getCurrentItem())) {
            player.start();
            setState(State.Playing);
        } else {
            playTrack(index);
        }
    }

    private void playTrack(int index) {
        // A missing playlist, or an index the playlist rejects, stops the service instead of
        // playing.
        if (playlist == null || !playlist.isValidIndex(index)) {
            stop();
            return;
        }
        // The old player is released before the index moves, so none of its callbacks can act on
        // the new track.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Preparing, the track change and the new text go out before any source is set, so
        // listeners see the change even when opening fails.
        setState(State.Preparing);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra("com.DalraTra.MillionWallpapers.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // Asset uris are relative to the playlist's folder: folder "music" and uri "a.mp3"
                // open "music/a.mp3", and an empty folder opens "a.mp3".
                String path = folder != null && folder.length() > 0 ? folder + "/" + currentItem.uri : currentItem.uri;
                // The descriptor only has to stay open through setDataSource, so
                // try-with-resources closes it right after.
                try (AssetFileDescriptor afd = getAssets().openFd(path)) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else {
                player.setDataSource(currentItem.uri);
            }
            // onPrepared or onError follows.
            player.prepareAsync();
        } catch (Exception e) {
            // Any failure to open the source counts as a playback error, which may skip to the
            // next track.
            onPlaybackError(e.toString());
        }
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
        // stopSelf ends the service unless clients are still bound to it.
        stopSelf();
    }

    private void releasePlayer() {
        // Cleared before the release so the getters stop using the player at once.
        trackLoaded = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        trackLoaded = true;
        // With startPaused set, the prepared track waits in Paused, and a later PLAY for the same
        // track resumes it through play().
        if (startPaused) {
            setState(State.Paused);
        } else {
            mp.start();
            setState(State.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A track that played to its end ends the run of errors.
        errorCount = 0;
        // At a track's end, an AUTOMATIC advance lets the playlist apply its repeat mode; when it
        // returns false, the service stops.
        if (playlist != null && playlist.moveToNext(Playlist.Advance.AUTOMATIC)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        onPlaybackError("MediaPlayer error " + what + ", " + extra);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /** Reports the error and skips to the next track, unless too many tracks failed in a row. */
    private void onPlaybackError(String reason) {
        String title = currentItem != null ? currentItem.title : "";
        Log.w("AudioService", "Unable to play " + (currentItem != null ? currentItem.uri : null) + ": " + reason);
        Intent error = new Intent(BROADCAST_ERROR).putExtra("com.DalraTra.MillionWallpapers.extra.ERROR_MESSAGE",
                getString(R.string.error_playing_track, title));
        // Counts failures in a row. With 3 tracks, the first and second failures skip ahead, and
        // the third (errorCount 3, not below 3) stops playback.
        errorCount++;
        // Released before moving on, so isTrackLoaded and the getters report no track.
        releasePlayer();
        // Repeating one track would only try the failed track again, so it skips like a user.
        if (playlist != null && errorCount < playlist.size() && playlist.moveToNext(
                playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK ? Playlist.Advance.MANUAL : Playlist.Advance.AUTOMATIC)) {
            broadcast(error);
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
            // After the stop, which clears the title, so the error stays shown.
            broadcast(error);
        }
    }

    private void setState(State newState) {
        state = newState;
        // The playlist keeps its own copy of the state so that code holding only the playlist can
        // read it.
        if (playlist != null) {
            playlist.playerState = newState;
        }
        // The state is sent by its enum name.
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra("com.DalraTra.MillionWallpapers.extra.STATE", newState.name()));
    }

    private void broadcast(Intent intent) {
        // Receivers get these broadcasts only if their filters list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    /** Called by the playlist manager's worker thread with a playlist it has just loaded. */
    static void notifyPlaylistLoaded(final Playlist loaded) {
        // Read once, so the runnable keeps this service even if instance is cleared in the
        // meantime.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // A playlist with the pending id completes the waiting PLAY: it is installed
                    // as it is, and pendingTrackIndex is played.
                    if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.setPlaylist(loaded);
                        service.play(service.pendingTrackIndex);
                    } else if (loaded != service.playlist && loaded.isSameAs(service.playlist)) {
                        service.adopt(loaded);
                    }
                }
            });
        }
    }

    /**
     * Called by the playlist manager's worker thread with the playlist it is about to replace by
     * the expanded one; by the time this runs on the main thread, the manager holds the new one.
     */
    static void notifyPlaylistExpanded(final Playlist replaced) {
        final AudioService service = instance;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    Playlist expanded = Audio89257_PlaylistManager.getLoadedPlaylist();
                    // Skips the playlist that was replaced, the one already held, and any playlist
                    // that is not a copy of the held one.
                    if (expanded != null && expanded != replaced && expanded != service.playlist
                            && expanded.isSameAs(service.playlist)) {
                        service.adopt(expanded);
                    }
                }
            });
        }
    }

    /** Takes a new instance of the held playlist, keeping the current track and the modes. */
    private void adopt(Playlist next) {
        // Finds the current track in the new list by uri, ignoring case; if it is absent, next
        // keeps the current index it already had.
        for (int i = 0; i < next.size(); i++) {
            if (AudioItem.isSameTrack(currentItem, next.getItem(i))) {
                next.setCurrentIndex(i);
                break;
            }
        }
        next.repeatMode = playlist.repeatMode;
        // Shuffle is copied only when it differs, and shuffle() is then called on next; repeat is
        // copied every time.
        if (next.shuffleMode != playlist.shuffleMode) {
            next.shuffleMode = playlist.shuffleMode;
            next.shuffle();
        }
        // setPlaylist also copies the service's state into next.
        setPlaylist(next);
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Leaves the player alone, so the current track keeps playing even when it is not in the
        // new playlist.
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    /** When set, a prepared track waits paused instead of starting. */
    public void setStartPaused(boolean startPaused) {
        this.startPaused = startPaused;
    }

    public int getCurrentPosition() {
        // -1 means no prepared track, so the player is queried only after onPrepared.
        return trackLoaded ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return trackLoaded ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isTrackLoaded() {
        return trackLoaded;
    }

    /** True while the player holds a remote file or a live stream rather than an asset. */
    public boolean isStreaming() {
        // Live streams count as well, since isRemote only checks for an http or https address;
        // after stop, player is null and this is false.
        return player != null && currentItem != null && currentItem.isRemote();
    }

    /** The track's title, with its artist when known; no_track when there is no track. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        // A null or empty title falls back to the uri: title "", uri "a.mp3" and artist "X" give
        // "a.mp3 - X".
        String text = currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
        if (currentItem.artist != null && currentItem.artist.length() > 0) {
            text += " - " + currentItem.artist;
        }
        return text;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void seekTo(int position) {
        if (trackLoaded) {
            // Seeks only in a prepared track, and broadcasts the position asked for rather than
            // the position the player reaches.
            player.seekTo(position);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED)
                    .putExtra("com.DalraTra.MillionWallpapers.extra.SEEK_POSITION", position));
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Without a playlist the mode is dropped, and getRepeatMode then reports OFF.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL is the answer when there is no playlist.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        // Clients build their intents for onStartCommand from these getters.
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
