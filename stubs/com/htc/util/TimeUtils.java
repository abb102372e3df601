// Stand-in for the device maker's time helper (com.htc.util.TimeUtils): reads an Exchange date-time
// (2009-11-12T08:30:00.000Z, with or without the milliseconds, or 20091112T083000Z) as milliseconds in the given time zone.
package com.htc.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class TimeUtils {

    private static final String[] PATTERNS = {
        "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyyMMdd'T'HHmmss"
    };

    private TimeUtils() {
    }

    /** The time in milliseconds; throws IllegalArgumentException for text in none of the forms. */
    public static long parseDateTime(String text, TimeZone zone) {
        String value = text.trim();
        if (value.endsWith("Z") || value.endsWith("z")) value = value.substring(0, value.length() - 1);
        for (String pattern : PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(zone);
            format.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date date = format.parse(value, pos);
            if (date != null && pos.getIndex() == value.length()) return date.getTime();
        }
        throw new IllegalArgumentException("not a date-time: " + text);
    }
}
