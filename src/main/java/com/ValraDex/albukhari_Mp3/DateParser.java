package com.ValraDex.albukhari_Mp3;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the dates that feeds and tags carry: RSS (RFC 822) dates and plain years.
 */
public final class DateParser {

    // The first pattern that takes the whole text wins; RFC 822 dates may lack the weekday, the
    // seconds or both.
    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm:ss zzz",
            "d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm Z",
            "d MMM yyyy HH:mm Z",
            "yyyy",
    };

    /**
     * Only static methods; no instance is ever made.
     */
    private DateParser() {
    }

    /**
     * Returns null when no pattern takes the whole text.
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        for (String pattern : PATTERNS) {
            // A new format per pattern and call, since SimpleDateFormat keeps parse state in the
            // instance; Locale.US keeps day and month names English whatever the device language.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Non-lenient, so a field out of range such as day 32 fails the pattern instead of
            // rolling into the next month.
            format.setLenient(false);
            if (pattern.equals("yyyy")) {
                // A bare year carries no zone, so UTC makes "2015" the same instant on every
                // device; the other patterns read the zone from the text.
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
            }
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(trimmed, position);
            // parse stops at the first character it cannot use, so the index check rejects text
            // with anything left over.
            if (date != null && position.getIndex() == trimmed.length()) {
                return date;
            }
        }
        return null;
    }
}
