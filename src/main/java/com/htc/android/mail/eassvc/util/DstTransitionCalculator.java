package com.htc.android.mail.eassvc.util;

import com.htc.android.mail.DebugFlags;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Caches the last zone and year asked for in static fields with no locking, so concurrent callers
 * can see a mix of zone and transitions.
 */
class DstTransitionCalculator {
    static TimeZone cachedZone = null;
    static int cachedYear;
    static ActiveSyncTimeZone.SystemTime standardTransition;
    static ActiveSyncTimeZone.SystemTime daylightTransition;

    /**
     * Return the two transition SystemTimes of the java time zone for the given year.
     * Returns null if the TimeZone does not use DST.
     * Return matched cache if we hit cache.
     * @param zone The java TimeZone of interest
     * @param targetYear The year for which the active SystemTime is requested
     * @return SystemTime[] of two entries, like the Eas SYSTEMTIME.
     */
    public static ActiveSyncTimeZone.SystemTime[] getDstTransitions(final TimeZone zone, final int targetYear) {
        ActiveSyncTimeZone.SystemTime[] systemTimes = null;

        // The cache key is the zone ID plus the year. Rule changes made to a zone object with the
        // same ID are not seen.
        if (cachedZone != null && cachedZone.getID().equals(zone.getID())
                && cachedYear == targetYear) {
            if (DebugFlags.debugBuild) {
                EasLog.debug("EAS_TIMEZONE", "calculate(), find match");
            }
            systemTimes = new ActiveSyncTimeZone.SystemTime[] {standardTransition, daylightTransition};
            return systemTimes;
        } else {
            // The clone and year are stored before the transitions are worked out; on the DST path
            // the transitions are filled in below.
            cachedZone = (TimeZone) zone.clone();
            cachedYear = targetYear;
        }

        final Calendar work = Calendar.getInstance(zone);

        work.setLenient(false);

        // Start of the target year
        work.set(targetYear, Calendar.JANUARY, 1, 0, 0, 0);
        work.set(Calendar.MILLISECOND, 0);

        // Decided by getDSTSavings alone. A zone that reports savings but has no transition in the
        // year gets all-zero SystemTimes, not null.
        final boolean noDST = (zone.getDSTSavings() == 0);

        if (noDST) {
            systemTimes = null;
            // Keep zones without DST out of the cache, the cached transitions would not apply to them
            cachedZone = null;
        } else {
            systemTimes = new ActiveSyncTimeZone.SystemTime[2];

            // The "standard" entry is the first moment the zone leaves standard time, which is the
            // start of DST. The "daylight" entry is the return to standard time.
            standardTransition = findTransitionTime(false,
                    work.getTimeInMillis(), zone);

            daylightTransition = findTransitionTime(true,
                    work.getTimeInMillis(),zone);

            // set default SystemTime if failed to calculate
            if (null == standardTransition || null == daylightTransition) {
                standardTransition = new ActiveSyncTimeZone.SystemTime(0, 0, 0);
                daylightTransition = new ActiveSyncTimeZone.SystemTime(0, 0, 0);
            }

            systemTimes[0] = standardTransition;
            systemTimes[1] = daylightTransition;
        }
        return systemTimes;
    }

    /**
     * Binary search from nowInMills for the first moment at which the zone's daylight state
     * is no longer isStdTime, and return it as a SystemTime.
     * Day of week is 0 - 6 (SUN - SAT).
     * Return null if no such moment lies within 52 weeks and 6 hours.
     * @param isStdTime Daylight state before the transition
     * @param nowInMills Start of the search
     * @param dst The java TimeZone
     * @return Sample data of the transition
    */
    private static ActiveSyncTimeZone.SystemTime findTransitionTime(final boolean isStdTime,
            final long nowInMills, final TimeZone dst) {
        // 364 days (31,449,600,000 ms) plus 6 hours (21,600,000 ms), enough to cover a whole year
        // from Jan 1.
        final long MAXFORWARDTIME = 31449600000L + 21600000L; // 52 weeks plus 6 hours

        long backBound = nowInMills;
        long upperBound = backBound + MAXFORWARDTIME;
        // Rule kept by the loop: backBound is still in the starting state, and upperBound is in
        // the other state or is the untouched end of the window.
        while (upperBound - backBound > 60*1000) { // Binary search down to one minute.

            final long mid = (backBound + upperBound) /2 +1;
            final long checkTime = mid;

            final Date result = new Date(checkTime);

            if (dst.inDaylightTime(result) == isStdTime) {
                backBound = mid;
            } else {
                upperBound = mid;
            }
        }

        final Calendar retDate2 = Calendar.getInstance(dst);
        ActiveSyncTimeZone.SystemTime retSysTime = null;
        // If upperBound never moved, no change of state was found within the window.
        if (upperBound == nowInMills + MAXFORWARDTIME) {
            EasLog.error("EAS_TIMEZONE", "findSystemTime() fail, return null for set default SystemTime.");
        } else {
            // backBound lies within one minute before the change, so the hour read here is the
            // hour just before it.
            retDate2.setTimeInMillis(backBound);
            if (retDate2.get(Calendar.HOUR_OF_DAY) == 23) {
                retDate2.add(Calendar.DATE, 1); // change happens at midnight of the next day
            }

            final Calendar nextWeek = Calendar.getInstance(dst);
            nextWeek.setTimeInMillis(retDate2.getTimeInMillis());
            nextWeek.add(Calendar.DATE, 7); //Add a week

            /* 1. Next week is in another month: last such weekday of the month
             * 2. Otherwise: nth such weekday of the month
             */
            int weekOfMonth;
            // Example: 25 March is a Sunday, and a week later falls in April, so the result is
            // week 5 ("last Sunday"), not week 4.
            if (nextWeek.get(Calendar.MONTH) != retDate2.get(Calendar.MONTH)) {
                weekOfMonth = 5;
            } else {
                // Example: day 8 gives (8-1)/7+1 = 2, the second such weekday.
                weekOfMonth = ((retDate2.get(Calendar.DAY_OF_MONTH)-1) / 7) + 1;
            }

            int dayOfWeek = retDate2.get(Calendar.DAY_OF_WEEK) - 1;
            // Adds one because the moment sampled falls just before the change. An hour of 23
            // wraps to 0, and the day was advanced above.
            int hourOfDay = retDate2.get(Calendar.HOUR_OF_DAY) + 1;
            if (hourOfDay == 24)
                hourOfDay = 0;

            retSysTime = new ActiveSyncTimeZone.SystemTime(
                    retDate2.get(Calendar.MONTH) + 1, /* return value of getMonth is 0-based */
                    dayOfWeek,
                    weekOfMonth,
                    hourOfDay);
        }
        return retSysTime;
    }
}
