// Stand-in for the device maker's calendar manager (com.htc.lib1.HtcCalendarFramework.util.calendar.CalendarManager): the
// calendars that the events behind a URI belong to, read from the calendar provider.
package com.htc.lib1.HtcCalendarFramework.util.calendar;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class CalendarManager {

    private final Context context;

    private CalendarManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static CalendarManager getInstance(Context context) {
        return new CalendarManager(context);
    }

    /**
     * The calendars of the events at eventsUri (an event or a list of events); with accessLevel
     * not -1, only calendars with at least that access level.
     */
    public ArrayList<CalendarInfo> getCalendarInfos(Uri eventsUri, int accessLevel) {
        ArrayList<CalendarInfo> result = new ArrayList<CalendarInfo>();
        ContentResolver resolver = context.getContentResolver();
        Set<Long> ids = new LinkedHashSet<Long>();
        Cursor events = resolver.query(eventsUri, new String[] { CalendarContract.Events.CALENDAR_ID }, null, null, null);
        if (events == null) return result;
        try {
            while (events.moveToNext()) ids.add(events.getLong(0));
        } finally {
            events.close();
        }
        for (long id : ids) {
            Cursor c = resolver.query(CalendarContract.Calendars.CONTENT_URI,
                    new String[] { CalendarContract.Calendars.ACCOUNT_NAME, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                            CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL },
                    CalendarContract.Calendars._ID + "=?", new String[] { String.valueOf(id) }, null);
            if (c == null) continue;
            try {
                if (c.moveToFirst() && (accessLevel == -1 || c.getInt(2) >= accessLevel)) {
                    result.add(new CalendarInfo(c.getString(0), c.getString(1), c.getInt(2)));
                }
            } finally {
                c.close();
            }
        }
        return result;
    }
}
