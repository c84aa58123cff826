package com.ValraDex.albukhari_Mp3;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * "m:ss" below an hour, "h:mm:ss" from an hour on; negative times show as 0:00.
     */
    public static String formatMillis(int millisecs) {
        // Integer division drops the fraction: 59999 ms shows as 0:59.
        return formatSeconds(millisecs / 1000);
    }

    public static String formatSeconds(int seconds) {
        int total = Math.max(0, seconds);
        int hours = total / 3600;
        // Example: 3725 s gives 1 hour, 2 minutes and 5 seconds, shown as "1:02:05".
        int minutes = (total / 60) % 60;
        int secs = total % 60;
        // Locale.US keeps ASCII digits whatever the device language.
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs)
                : String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /**
     * Fills a format with one argument, such as "Downloading %1$s", by the size in readable units.
     */
    public static String formatByteSize(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /**
     * The format takes two arguments, progress first and total second.
     */
    public static String formatByteProgress(Context context, long progressBytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, progressBytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    /**
     * Progress bars take an int, so byte counts go in kilobytes to stay in range for large files.
     */
    public static int bytesToProgress(long bytes) {
        // Truncates, so 1023 bytes give 0; an int holds about 2 TiB counted in kilobytes.
        return (int) (bytes / 1024);
    }
}
