// Stand-in for the device maker's calendar provider check (com.htc.lib1.HtcCalendarFramework.util.calendar.CalendarCompat):
// the stock calendar provider keeps an event's extra data in its sync_data columns (the maker's kept an iCalGUID column).
package com.htc.lib1.HtcCalendarFramework.util.calendar;

public final class CalendarCompat {

    private CalendarCompat() {
    }

    public static boolean usesSyncDataColumns() {
        return true;
    }
}
