/*
 * Converts a zone's daylight saving transitions for one year into the two-entry form
 * TimeZoneParser expects. The order of the calculator's result is swapped, and a missing entry
 * becomes a SystemTime of zeros.
 */
package com.htc.android.mail.eassvc.util;

import java.util.TimeZone;

/**
 * The daylight saving transitions of a zone in a year, for TimeZoneParser: {daylight start,
 * standard start}.
 */
class EASTimeZone {
    static TimeZoneParser.SystemTime[] calculate(TimeZone zone, int year) {
        ActiveSyncTimeZone.SystemTime[] t = DstTransitionCalculator.getDstTransitions(zone, year);
        TimeZoneParser.SystemTime[] result = new TimeZoneParser.SystemTime[2];
        // Index 1 of the calculator's array becomes entry 0 and index 0 becomes entry 1; a null or
        // shorter array yields zero times.
        result[0] = convert(t != null && t.length > 1 ? t[1] : null);
        result[1] = convert(t != null && t.length > 0 ? t[0] : null);
        return result;
    }

    private static TimeZoneParser.SystemTime convert(ActiveSyncTimeZone.SystemTime t) {
        if (t == null) {
            return new TimeZoneParser.SystemTime(0, 0, 0);
        }
        return new TimeZoneParser.SystemTime(t.month, t.dayOfWeek, t.day, t.hour);
    }
}
