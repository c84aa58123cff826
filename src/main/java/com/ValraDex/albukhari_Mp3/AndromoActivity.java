package com.ValraDex.albukhari_Mp3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Locale;

/**
 * Base of the app's screens: lays out the subclass's content, puts its toolbar in place of the
 * action bar and takes Up back to the parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * One second after onCreate, onDelayedAdLoad runs.
     */
    private static final long AD_LOAD_DELAY_MILLISECS = 1000;

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    /**
     * Sets the subclass's layout; called before the toolbar is looked up.
     */
    protected abstract void setContentView();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    /**
     * Called with the toolbar's background and text colours; -1 when there is no swatch and the
     * theme's colours stay.
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int foregroundColor);

    /**
     * Runs a moment after the screen is created, so ads never hold up the first layout.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViewById, or the toolbar is not in the view tree yet and the lookup
        // gives null.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        // Read after setSupportActionBar, so it wraps the toolbar when one was found; it can be
        // null when the theme has no action bar and no toolbar is set.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && (isDetailActivity() || isParentReachable())) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // setStatusBarColor exists only from Lollipop; older versions keep the theme's status bar.
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeResolver.getPrimaryColor(this, TitleHelper.getThemeResId(this)));
        }
        // Posted on the decor view, so it runs on the main thread; a screen already finishing by
        // then never asks for ads.
        getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        }, AD_LOAD_DELAY_MILLISECS);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // No image gives the toolbar a swatch here, so the theme's colours apply.
        onToolbarSwatchReady(-1, -1);
    }

    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    /**
     * The screens inflate their own menu and return through here with whether it is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        // The menu shows only when the default handling and the screen both say so; a false from
        // either hides it.
        return super.onCreateOptionsMenu(menu) && showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is consumed here and goes through navigateToParent.
        if (item.getItemId() == android.R.id.home) {
            navigateToParent();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns to the first parent screen that is not this one, or just closes this screen.
     */
    private void navigateToParent() {
        // Names are relative to the package: a name "X" becomes the package name, then ".X".
        String[] parentClassNames = getParentClassNamesArray();
        if (parentClassNames != null) {
            for (String className : parentClassNames) {
                String fullName = getPackageName() + "." + className;
                // Skips this screen's own name, so Up never reopens the screen it is leaving.
                if (!fullName.equals(getClass().getName())) {
                    Intent intent = new Intent();
                    intent.setClassName(this, fullName);
                    // CLEAR_TOP with SINGLE_TOP returns to a running parent and drops the screens
                    // above it, instead of stacking a new copy.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    break;
                }
            }
        }
        // Runs whether or not a parent was started; with a null list, or one naming only this
        // screen, Up just closes it.
        finish();
    }

    /**
     * Tells whether a screen runs under a theme of a given family, by the theme's resource name.
     */
    public static class ThemeHelper {

        public boolean matchesTheme(Context context, String themeName) {
            // An activity's own theme is used before the application's; 0 means no theme is known
            // and nothing matches.
            int themeResId = context instanceof Activity ? TitleHelper.getThemeResId((Activity) context)
                    : context.getApplicationInfo().theme;
            if (themeResId == 0) {
                return false;
            }
            try {
                String name = context.getResources().getResourceEntryName(themeResId);
                // The test is a case-insensitive substring match; Locale.US keeps lower-casing the
                // same under every device locale.
                return name.toLowerCase(Locale.US).contains(themeName.toLowerCase(Locale.US));
            } catch (Resources.NotFoundException e) {
                return false;
            }
        }
    }
}
