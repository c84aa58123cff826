package com.ValraDex.albukhari_Mp3;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity when run, so the start can wait for something else (an interstitial ad).
 */
public class ActivityLauncher implements Runnable {

    private final Activity activity;
    private final Intent intent;

    /**
     * Nothing starts here; the intent is sent only when run is called, on whichever thread calls
     * it.
     */
    public ActivityLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
