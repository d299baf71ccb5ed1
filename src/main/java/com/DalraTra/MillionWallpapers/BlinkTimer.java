package com.DalraTra.MillionWallpapers;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action on the main thread every interval while running. The owner starts it by posting
 * task and setting running; stop() ends it.
 */
public class BlinkTimer {
    public boolean running;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public long interval = 500;
    public final Runnable task;

    public BlinkTimer(final Runnable action) {
        task = new Runnable() {
            @Override
            public void run() {
                // Checked on every run, so clearing running ends the cycle even with a post
                // already queued.
                if (running) {
                    action.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    public void stop() {
        // Removing the queued post stops it now, not after one more interval.
        handler.removeCallbacks(task);
        running = false;
    }
}
