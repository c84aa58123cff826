package com.ValraDex.albukhari_Mp3;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Network checks for callers without a Context at hand (worker threads, the cache service's
 * helpers); the process's application stands in for one.
 */
public class ConnectivityHelper {
    private ConnectivityHelper() {
    }

    public static boolean isConnected() {
        ConnectivityManager manager = getManager();
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /** Connected, and the user has not restricted this app's background data. */
    public static boolean isAllowed() {
        if (!isConnected()) return false;
        // getRestrictBackgroundStatus exists from API 24; older versions count a connection as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ConnectivityManager manager = getManager();
            // Both the whitelisted and the disabled status allow background data.
            return manager != null && manager.getRestrictBackgroundStatus() != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
        }
        return true;
    }

    private static ConnectivityManager getManager() {
        Application application = ActivityThread.currentApplication();
        // Without an application, both checks report no network.
        return application != null ? (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
    }
}
