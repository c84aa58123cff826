package com.ValraDex.albukhari_Mp3;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every half second while started, e.g. to blink a paused
 * time display.
 */
public class BlinkRunnable implements Runnable {

    private static final long INTERVAL_MILLISECS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;
    private boolean running;

    public BlinkRunnable(Runnable blink) {
        this.blink = blink;
    }

    public void start() {
        // A second start must not post a second chain of runs.
        if (!running) {
            running = true;
            handler.post(this);
        }
    }

    public void stop() {
        running = false;
        // With running false, a run already taken from the queue also does nothing and posts no
        // more.
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        if (running) {
            blink.run();
            handler.postDelayed(this, INTERVAL_MILLISECS);
        }
    }
}
