package com.ValraDex.albukhari_Mp3;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

/**
 * Titles and themes as the manifest declares them.
 */
public final class TitleHelper {

    private TitleHelper() {
    }

    /**
     * The application's label. The theme does not change the title in this app.
     */
    public static String getAppTitle(Context context, int themeResId) {
        // loadLabel returns a CharSequence, possibly styled; String.valueOf turns it into plain
        // text.
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    /**
     * The activity's own theme from the manifest, else the application's.
     */
    public static int getThemeResId(Activity activity) {
        try {
            ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
            // getThemeResource returns the application's theme when the activity declares none.
            return info.getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            // Reached only when the package manager does not know this activity's component.
            return activity.getApplicationInfo().theme;
        }
    }

    /**
     * The label of the activity at that index of the activity class list; "" when there is none.
     */
    public static String getActivityName(Context context, int activityIndex) {
        // Entries are class names relative to the package; the package name is prefixed below.
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        // Out-of-range indexes, including negative ones, give "" instead of throwing.
        if (activityIndex < 0 || activityIndex >= classNames.length) {
            return "";
        }
        PackageManager packageManager = context.getPackageManager();
        try {
            ComponentName component = new ComponentName(context, context.getPackageName() + "." + classNames[activityIndex]);
            return String.valueOf(packageManager.getActivityInfo(component, 0).loadLabel(packageManager));
        } catch (PackageManager.NameNotFoundException e) {
            // An unregistered class falls back to its bare name from the array.
            return classNames[activityIndex];
        }
    }
}
