package com.htc.android.mail;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the dates of mail headers (RFC 2822, "Tue, 5 Mar 2020 10:00:00 +0800 (CST)") and of IMAP
 * INTERNALDATE ("05-Mar-2020 10:00:00 +0800"), with the usual deviations: no weekday, no seconds,
 * two-digit years, zone names instead of offsets.
 */
public class DateParser {
    /**
     * Groups are 1 day, 2 month letters, 3 year, 4 hour, 5 minute, 6 optional seconds and 7
     * optional zone. find skips any weekday before the day.
     */
    private static final Pattern DATE = Pattern.compile(
            "(\\d{1,2})[\\s-]+([A-Za-z]{3})[A-Za-z]*[\\s-]+(\\d{2,4})\\s+(\\d{1,2}):(\\d{1,2})(?::(\\d{1,2}))?"
                    + "(?:\\s*([+-]\\d{4}|[+-]\\d{2}:?\\d{2}|[A-Za-z]{1,5}))?");
    private static final String NAMED_ZONES = "EDT=4 EST=5 CDT=5 CST=6 MDT=6 MST=7 PDT=7 PST=8";
    private static final String MONTHS = "janfebmaraprmayjunjulaugsepoctnovdec";

    /**
     * @return the date, or null when text is null or holds no date in these forms
     */
    public static Calendar parse(String text) {
        if (text == null) {
            return null;
        }
        Matcher m = DATE.matcher(text);
        if (!m.find()) {
            return null;
        }
        // Real months give 0, 3, ... 33. An index not divisible by 3 means three letters spanning
        // two names, e.g. "anf".
        int month = MONTHS.indexOf(m.group(2).toLowerCase(Locale.US));
        if (month < 0 || month % 3 != 0) {
            return null;
        }
        int year = Integer.parseInt(m.group(3));
        if (m.group(3).length() <= 2) {
            // Two digits: below 50 is 20xx, else 19xx ("05" is 2005, "99" is 1999). Three digits
            // count from 1900 ("120" is 2020).
            year += year < 50 ? 2000 : 1900;
        } else if (m.group(3).length() == 3) {
            year += 1900;
        }
        Calendar c = Calendar.getInstance(zone(m.group(7)), Locale.US);
        // Cleared so unset fields such as milliseconds are 0 rather than taken from now.
        c.clear();
        c.set(year, month / 3, Integer.parseInt(m.group(1)), Integer.parseInt(m.group(4)),
                Integer.parseInt(m.group(5)), m.group(6) == null ? 0 : Integer.parseInt(m.group(6)));
        // Forces the fields to be computed now in the parsed zone. The calendar is lenient, so
        // out-of-range values roll over, e.g. day 32.
        c.getTimeInMillis();
        return c;
    }

    private static TimeZone zone(String z) {
        if (z == null) {
            return TimeZone.getTimeZone("GMT");
        }
        if (z.charAt(0) == '+' || z.charAt(0) == '-') {
            String digits = z.replace(":", "");
            // Both "+0800" and "+08:00" become "GMT+08:00".
            return TimeZone.getTimeZone("GMT" + digits.substring(0, 3) + ":" + digits.substring(3, 5));
        }
        // North American zone names of RFC 2822; any other name counts as GMT.
        int hours = 0;
        int at = NAMED_ZONES.indexOf(z.toUpperCase(Locale.US) + "=");
        // The length test keeps a shorter name such as "ST" from matching inside "EST=".
        if (at >= 0 && z.length() == 3) {
            // The digit after "XXX=" is the number of hours west of GMT, so "PST" gives -8.
            hours = -Integer.parseInt(NAMED_ZONES.substring(at + 4, at + 5));
        }
        // %+03d keeps the sign and pads: -8 gives "GMT-08:00", 0 gives "GMT+00:00".
        return TimeZone.getTimeZone(String.format(Locale.US, "GMT%+03d:00", hours));
    }
}
