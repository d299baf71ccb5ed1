/*
 * Exercises the audio player screen and, in the last test, Playlist on its own. Each test gets a
 * new Host, which resets static playlist and cache state, makes every track two seconds long and
 * binds AudioService before setUp starts Audio89257. Every helper (tap, menu, advance) ends with
 * host.settle, so started services and posted work run before any assertion. Player time moves
 * only through advance, which runs the main looper's clock forward by the given milliseconds. Rows
 * are found by index in the recycler's view tree, and row 0 plays Morning Tone, row 1 Evening
 * Tone.
 */
package com.DalraTra.MillionWallpapers;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private Host host;
    private Audio89257 activity;

    @Before
    public void setUp() {
        // A new Host per test, so services and reset statics do not leak between tests.
        host = new Host();
        activity = host.start(Audio89257.class);
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void tapTrackPlaysIt() {
        tap(row(1));
        assertEquals("Evening Tone", text(R.id.track_title));
        // Each track lasts 2000 ms, which the total label shows as 0:02.
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals("Playing", ((TextView) row(1).findViewById(R.id.track_status)).getText().toString());
        // Only the playing row shows its status; the others hide it.
        assertEquals(View.GONE, row(0).findViewById(R.id.track_status).getVisibility());
        advance(1000);
        assertEquals("0:01", text(R.id.time_current));
        // The seekbar's range is the duration in milliseconds, and only a lower bound is asserted
        // on its progress.
        assertEquals(2000, ((SeekBar) view(R.id.seekbar)).getMax());
        assertTrue(((SeekBar) view(R.id.seekbar)).getProgress() >= 1000);
    }

    @Test
    public void controlButtons() {
        // Another screen's playlist is active: previous and next only move the selection.
        Playlist other = new Playlist();
        other.id = "other";
        host.audioService().setPlaylist(other);
        tap(view(R.id.next));
        tap(view(R.id.next));
        tap(view(R.id.prev));
        tap(view(R.id.next));
        // None of these presses starts playback or replaces the other screen's playlist in the
        // service.
        assertTrue(host.audioService().isStopped());
        assertSame(other, host.audioService().getPlaylist());
        // Play switches the service to this screen's list at the moved selection, which here is
        // Evening Tone.
        tap(view(R.id.play));
        assertEquals("Evening Tone", text(R.id.track_title));
        advance(500);
        tap(view(R.id.pause));
        assertTrue(host.audioService().isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        tap(view(R.id.play));
        assertTrue(host.audioService().isPlaying());
        assertTrue(host.audioService().getCurrentPosition() >= 500); // resumed, not restarted
        tap(view(R.id.next));
        assertEquals("Night Tone", text(R.id.track_title));
        tap(view(R.id.prev));
        assertEquals("Evening Tone", text(R.id.track_title));
        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        // Called with fromUser true, as a drag would be. 1500 ms becomes the service position and
        // shows as 0:01, whole seconds rounded down.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.settle();
        assertEquals(1500, host.audioService().getCurrentPosition());
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatModes() {
        ImageView shuffle = (ImageView) view(R.id.indicator_shuffle);
        // Captured so that turning shuffle back off can be checked to restore the same tint.
        Object sequentialTint = shuffle.getColorFilter();
        tap(shuffle);
        assertMode("Shuffle is on", "PLAYLIST_MODE", "SHUFFLE", host.audioService().getShuffleMode());
        assertNotEquals(sequentialTint, shuffle.getColorFilter());
        tap(shuffle);
        assertMode("Shuffle is off", "PLAYLIST_MODE", "SEQUENTIAL", host.audioService().getShuffleMode());
        assertEquals(sequentialTint, shuffle.getColorFilter());
        View repeat = view(R.id.indicator_repeat);
        // Each tap moves the repeat mode one step through OFF, ONE_TRACK, ALL_TRACKS and back to
        // OFF.
        tap(repeat);
        assertMode("Repeating the current track", "REPEAT_MODE", "ONE_TRACK", host.audioService().getRepeatMode());
        tap(repeat);
        assertMode("Repeating all tracks", "REPEAT_MODE", "ALL_TRACKS", host.audioService().getRepeatMode());
        tap(repeat);
        assertMode("Repeat is off", "REPEAT_MODE", "OFF", host.audioService().getRepeatMode());
        // The options menu sets the same modes and shows them checked.
        menu(R.id.repeat_mode_single);
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService().getShuffleMode());
        Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void trackEndFollowsModes() {
        tap(view(R.id.indicator_repeat)); // one track
        tap(row(0));
        // 2500 ms passes the 2000 ms end, yet the same track is still playing, so ONE_TRACK
        // restarts it.
        advance(2500);
        assertEquals("Morning Tone", text(R.id.track_title));
        assertTrue(host.audioService().isPlaying());
        tap(view(R.id.indicator_repeat)); // all tracks
        tap(row(4));
        // With ALL_TRACKS, the end of row 4 wraps to Morning Tone, row 0's track.
        advance(2000);
        assertEquals("Morning Tone", text(R.id.track_title));
        tap(view(R.id.indicator_repeat)); // off
        tap(view(R.id.indicator_shuffle));
        // Playback follows shuffleOrder, not row order. Starting at order position 3, the end
        // moves to the row at position 4; the next end stops because repeat is off. E.g. order
        // [2,0,4,1,3] taps row 1, goes to row 3, then stops.
        List<Integer> order = host.audioService().getPlaylist().shuffleOrder;
        tap(row(order.get(3)));
        advance(2000);
        assertEquals(order.get(4).intValue(), host.audioService().getPlaylist().getCurrentIndex());
        assertTrue(host.audioService().isPlaying());
        advance(2000);
        assertTrue(host.audioService().isStopped());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    @Test
    public void pauseBlinksAndMenuActions() {
        tap(row(0));
        menu(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Morning Tone", share.getStringExtra(Intent.EXTRA_TEXT));
        tap(view(R.id.pause));
        // While paused, the current-time label toggles visibility every 500 ms.
        advance(500);
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
        advance(500);
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        advance(500);
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
        menu(R.id.stop);
        assertTrue(host.audioService().isStopped());
        // Stop ends the blinking and leaves the label visible.
        advance(500);
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        menu(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playbackErrorsReachTitleAndEnd() {
        tap(view(R.id.indicator_repeat));
        // Two taps from OFF reach ALL_TRACKS.
        tap(view(R.id.indicator_repeat)); // all tracks: without errorCount it would skip forever
        // With no media info, every track fails to play. The service stops after five errors and
        // shows the failing track in the title.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        tap(row(2));
        assertTrue(host.audioService().isStopped());
        assertEquals(5, host.audioService().errorCount);
        assertEquals("Unable to play Evening Tone", text(R.id.track_title));
    }

    @Test
    public void playlistManualStepsAndShuffleOrder() {
        Playlist p = new Playlist();
        p.items = Arrays.asList(AudioItem.empty(), AudioItem.empty(), AudioItem.empty());
        // With repeat ONE_TRACK at index 2 of 3, a MANUAL step still leaves the track and wraps to
        // 0; moveToPrevious from 0 wraps back to 2.
        p.setCurrentIndex(2);
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.moveToNext(Playlist.Advance.MANUAL)); // a user's step leaves the track and wraps
        assertEquals(0, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.OFF;
        assertTrue(p.moveToPrevious());
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.moveToNext(Playlist.Advance.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        assertTrue(p.shuffleOrder.size() == 3 && p.shuffleOrder.containsAll(Arrays.asList(0, 1, 2)));
        // With order [1,2,0], index 0 sits at position 2. Previous goes to 2, then 1, then wraps
        // to the order's last, 0. Next from there wraps to the order's first, 1.
        p.shuffleOrder = Arrays.asList(1, 2, 0);
        p.moveToPrevious();
        assertEquals(2, p.getCurrentIndex());
        p.moveToPrevious();
        assertEquals(1, p.getCurrentIndex());
        p.moveToPrevious(); // before the order's first: its last
        assertEquals(0, p.getCurrentIndex());
        p.moveToNext(Playlist.Advance.MANUAL);
        assertEquals(1, p.getCurrentIndex());
        // An empty playlist cannot move either way and reports false.
        assertFalse(new Playlist().moveToNext(Playlist.Advance.MANUAL));
        assertFalse(new Playlist().moveToPrevious());
    }

    /**
     * The toast, the stored preference string and the service's enum name must all agree.
     */
    private void assertMode(String toast, String key, String stored, Enum<?> serviceMode) {
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertEquals(stored, activity.getSharedPreferences("com.DalraTra.MillionWallpapers.AudioActivity", 0)
                .getString(key, null));
        assertEquals(stored, serviceMode.name());
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** The item view at position i of the track list. */
    private View row(int i) {
        // The recycler's first child holds a container whose children are the rows; each row's
        // first child is the clickable item view.
        ViewGroup rows = (ViewGroup) ((ViewGroup) ((ViewGroup) view(R.id.recycler)).getChildAt(0)).getChildAt(0);
        return ((ViewGroup) rows.getChildAt(i)).getChildAt(0);
    }

    private void tap(View v) {
        // performClick returns true only when a click listener ran, so a tap on a view with no
        // handler fails here.
        assertTrue(v.performClick());
        host.settle();
    }

    private void menu(int id) {
        // Uses the menu Robolectric recorded for the activity, so the item ids must exist in its
        // options menu.
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(id));
        host.settle();
    }

    private void advance(int ms) {
        // idleFor moves the main looper's clock and runs whatever becomes due; settle then handles
        // services and the other loopers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.settle();
    }
}
