/*
 * Runs two checks with native graphics. The first follows the list screen's menu into the settings
 * activity, changes the default play mode preference and reads it back through
 * PodcastPreferences.getDefaultPlayMode. The second builds each of the three scrim layouts with a
 * half-transparent red inset color and draws it into a 100 by 200 bitmap before and after insets
 * are applied, checking which pixels get painted.
 */
package com.ValraDex.albukhari_Mp3;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v7.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsAndViewsTest {

    // The list screen's menu opens the settings, picking download shows its entry and reaches getDefaultPlayMode.
    @Test
    public void settingsFromTheListMenuSetTheDefaultPlayMode() {
        AndroidHost host = new AndroidHost();
        Podcast28942 listScreen = Robolectric.buildActivity(Podcast28942.class).setup().get();
        host.idle();
        shadowOf(listScreen).clickMenuItem(R.id.preferences);
        // The intent the menu click asked to start; building the settings activity from it tests
        // the activity the list actually requested.
        Intent intent = shadowOf(listScreen).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), intent.getComponent().getClassName());

        PodcastPreferences settings = Robolectric.buildActivity(PodcastPreferences.class, intent).setup().get();
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment)
                settings.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", String.valueOf(playMode.getSummary()));
        assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(settings));

        // What the list dialog does when an entry is tapped.
        if (playMode.callChangeListener("DOWNLOAD")) {
            playMode.setValue("DOWNLOAD");
        }
        // The main looper is idled so that any work the change posted has run before the summary
        // and stored value are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Download and play", String.valueOf(playMode.getSummary()));
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(settings));
    }

    // Scrim layouts: the given insets are painted with the scrim on all four edges, the middle never, nothing before insets.
    @Test
    public void scrimLayoutsPaintOnlyTheInsets() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // #80FF0000 is red at alpha 0x80, about half opacity, given to the layouts as
        // insetForeground.
        AttributeSet attributes = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#80FF0000").build();
        for (Class<?> layoutClass : new Class<?>[] {
                ScrimInsetsFrameLayout.class, ScrimInsetsLinearLayout.class, ScrimInsetsRelativeLayout.class }) {
            // Each class needs a public (Context, AttributeSet) constructor, the one used when
            // views are inflated from XML.
            View layout = (View) layoutClass.getConstructor(Context.class, AttributeSet.class)
                    .newInstance(context, attributes);
            layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
            layout.layout(0, 0, 100, 200);
            String name = layoutClass.getSimpleName();

            Bitmap before = draw(layout);
            // Before insets, pixels near the top and bottom edges are fully transparent.
            assertEquals(name + " without insets", 0, Color.alpha(before.getPixel(50, 5)));
            assertEquals(name + " without insets", 0, Color.alpha(before.getPixel(50, 195)));

            // getDeclaredMethod finds fitSystemWindows only if each layout class declares its own
            // override. setAccessible lets the test call it even though it is protected.
            Method fitSystemWindows = layoutClass.getDeclaredMethod("fitSystemWindows", Rect.class);
            fitSystemWindows.setAccessible(true);
            // Insets of left 5, top 10, right 7 and bottom 20 on a 100 by 200 view give painted
            // bands at x 0 to 4, x 93 to 99, y 0 to 9 and y 180 to 199.
            fitSystemWindows.invoke(layout, new Rect(5, 10, 7, 20));
            Bitmap after = draw(layout);
            // The painted points are the first and last pixels of each band, and the clear array
            // below holds the first pixel past each band, for example y 9 painted and y 10 clear.
            int[][] painted = { { 50, 0 }, { 50, 9 }, { 50, 180 }, { 50, 199 }, { 0, 100 }, { 4, 100 }, { 93, 100 }, { 99, 100 } };
            for (int[] point : painted) {
                // OR-ing in 0xFF000000 forces full alpha so that only the RGB is compared with
                // Color.RED. The alpha is checked on its own with a margin of 2.
                assertEquals(name + " at " + point[0] + "," + point[1], Color.RED,
                        after.getPixel(point[0], point[1]) | 0xFF000000);
                assertEquals(name + " alpha", 0x80, Color.alpha(after.getPixel(point[0], point[1])), 2);
            }
            int[][] clear = { { 50, 10 }, { 50, 179 }, { 5, 100 }, { 92, 100 }, { 50, 100 } };
            for (int[] point : clear) {
                // A clear pixel must be exactly 0, fully transparent black, and this includes the
                // center point.
                assertEquals(name + " at " + point[0] + "," + point[1], 0, after.getPixel(point[0], point[1]));
            }
        }
    }

    /**
     * Draws onto a fresh bitmap of the size the layout was given, so every call starts from
     * all-transparent pixels.
     */
    private static Bitmap draw(View layout) {
        Bitmap bitmap = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        return bitmap;
    }
}
