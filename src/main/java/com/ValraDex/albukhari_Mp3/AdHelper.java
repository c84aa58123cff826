package com.ValraDex.albukhari_Mp3;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not rebuilt here: no ad is ever loaded or shown. The
 * screens keep their calls; an interstitial request only runs what was to follow the ad.
 */
public final class AdHelper {

    private AdHelper() {
    }

    public static void loadBanner(Activity activity, LinearLayout adLayout) {
    }

    /**
     * A null launcher does nothing; otherwise the next screen starts at once, before this method
     * returns.
     */
    public static void showInterstitial(Activity activity, ActivityLauncher launcher) {
        if (launcher != null) {
            launcher.run();
        }
    }

    public static void onActivityStop(Activity activity) {
    }

    public static void onActivityRestart() {
    }
}
