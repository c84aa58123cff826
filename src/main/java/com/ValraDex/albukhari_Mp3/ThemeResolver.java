package com.ValraDex.albukhari_Mp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

public final class ThemeResolver {

    // Black and white at 87% opacity, the usual strength for text on a coloured background.
    private static final int DARK_CONTRAST = 0xDE000000;
    private static final int LIGHT_CONTRAST = 0xDFFFFFFF;

    private ThemeResolver() {
    }

    /**
     * The resource an attribute of the context's theme points at; 0 when it is not set.
     */
    public static int resolveAttribute(Context context, int attribute) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attribute, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static int getPrimaryColor(Context context, int themeResId) {
        // Reads colorPrimary from the given theme, not the context's own; black when the theme
        // lacks it.
        TypedArray attributes = context.obtainStyledAttributes(themeResId, new int[] { R.attr.colorPrimary });
        try {
            return attributes.getColor(0, Color.BLACK);
        } finally {
            // Returns the array to a shared pool, so it must not be used after this.
            attributes.recycle();
        }
    }

    /**
     * Dark text on light colours, light text on dark ones, by the colour's perceived brightness.
     */
    public static int getContrastColor(int color) {
        // Example: yellow (255,255,0) gives about 226, so dark text; pure blue gives about 29, so
        // light text.
        double brightness = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        // 160 sits above the 127.5 midpoint, so mid-tones get light text.
        return brightness > 160 ? DARK_CONTRAST : LIGHT_CONTRAST;
    }
}
