/*
 * Starts the list activity under Robolectric with native graphics on a fixed 411 by 731 dp xxhdpi
 * screen and waits until its RecyclerView has rows. It then walks the decor view to print the
 * visible text and renders the same decor into a PNG. The closing assertion only checks that the
 * list loaded; the printout and the image are for a person to read.
 */
package com.ValraDex.albukhari_Mp3;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertTrue;

/**
 * The start: launches the app's launcher screen as Android would, with the host's duties done,
 * then prints what the screen shows and saves a screenshot (target/screenshot.png).
 * Run with: mvn -q test -Dtest=LauncherRun
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class LauncherRun {

    @Test
    public void launch() throws Exception {
        AndroidHost host = new AndroidHost();
        // setup() drives the activity through create, start and resume, so findViewById below sees
        // the inflated views.
        ActivityController<Podcast28942> controller = Robolectric.buildActivity(Podcast28942.class).setup();
        final Podcast28942 activity = controller.get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The adapter can be attached or filled after setup, so the run waits for at least one
        // row, bounded by the 10000 given to idleUntil. The result is not checked here; the
        // assertion at the end catches an empty list.
        host.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 10000);
        host.idle();

        View decor = activity.getWindow().getDecorView();
        // Measuring and laying out the decor at its current size gives every child its bounds
        // before text is collected and pixels are drawn. A zero width or height would make
        // createBitmap below throw.
        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, decor.getWidth(), decor.getHeight());

        StringBuilder screen = new StringBuilder();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // The toolbar title is printed on its own line because appendText skips the whole Toolbar
        // subtree.
        screen.append("[toolbar] ").append(toolbar.getTitle()).append('\n');
        appendText(decor, screen);
        System.out.println(screen);

        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // Real pixels reach the bitmap because the class runs in NATIVE graphics mode.
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screenshot.png");
        try (FileOutputStream output = new FileOutputStream(file)) {
            // PNG is lossless, so the quality 100 has no effect. The target directory must already
            // exist, as it does in a Maven build, or the stream constructor throws
            // FileNotFoundException.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
        assertTrue(list.getAdapter().getItemCount() > 0);
    }

    /**
     * Depth-first walk that appends one line per TextView with non-empty text, in child order. An
     * invisible or gone view drops its whole subtree. A TextView with empty text adds nothing. A
     * Toolbar is neither printed nor descended into.
     */
    private static void appendText(View view, StringBuilder screen) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            screen.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup && !(view instanceof Toolbar)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                appendText(group.getChildAt(i), screen);
            }
        }
    }
}
