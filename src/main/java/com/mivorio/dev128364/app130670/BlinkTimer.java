/*
 * Repeats an action on the main thread every 500 ms: start() posts the timer itself, run() calls
 * the action and reposts itself while running is set, and stop() clears the flag and drops pending
 * posts.
 */
package com.mivorio.dev128364.app130670;

import android.os.Handler;
import android.os.Looper;

/** Runs a Runnable on the main thread every half second between start() and stop(). */
public class BlinkTimer implements Runnable {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable action;
    private boolean running;

    public BlinkTimer(Runnable action) {
        this.action = action;
    }

    public void start() {
        // The guard keeps a second start() from posting a second chain of runs, which would double
        // the rate.
        if (!running) {
            running = true;
            handler.post(this);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        if (running) {
            action.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    }
}
