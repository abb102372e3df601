// Stand-in for the device maker's calendar helper under its shrunk name (com.htc.lib1.HtcCalendarFramework.util.calendar.d):
// over the calendar provider, it loads an event as vCalendar, deletes the events of a meeting and checks a time span for
// conflicting events.
package com.htc.lib1.HtcCalendarFramework.util.calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.htc.lib1.HtcCalendarFramework.util.calendar.c.b_2;
import com.htc.lib1.HtcCalendarFramework.util.calendar.vcal.VCalEventLoader;

public class d {

    private final Context context;

    private d(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** The helper for a context. */
    public static d a(Context context) {
        return new d(context);
    }

    /** The event at the URI as vCalendar, or null when it can't be read. */
    public b_2 a(Uri eventUri) {
        VCalEventLoader loader = new VCalEventLoader().load(context, eventUri);
        return loader == null ? null : new b_2(loader);
    }

    /**
     * Deletes the events whose iCalendar UID is uid: with recurMode 2 the whole series, otherwise
     * only the event that starts at start.
     */
    public void a(Context ctx, long start, long end, String uid, int recurMode) {
        ContentResolver resolver = ctx.getContentResolver();
        String where = CalendarContract.Events.UID_2445 + "=?";
        String[] args = new String[] { uid };
        if (recurMode != 2) {
            where += " AND " + CalendarContract.Events.DTSTART + "=?";
            args = new String[] { uid, String.valueOf(start) };
        }
        Cursor c = resolver.query(CalendarContract.Events.CONTENT_URI, new String[] { CalendarContract.Events._ID }, where, args, null);
        if (c == null) return;
        try {
            while (c.moveToNext()) {
                resolver.delete(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, c.getLong(0)), null, null);
            }
        } finally {
            c.close();
        }
    }

    /** Whether another event (not the one with this uid) has an instance overlapping [start, end). */
    public boolean a(String uid, long start, long end) {
        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(builder, start);
        ContentUris.appendId(builder, end);
        Cursor c = context.getContentResolver().query(builder.build(),
                new String[] { CalendarContract.Instances.BEGIN, CalendarContract.Instances.END, CalendarContract.Events.UID_2445,
                        CalendarContract.Instances.ALL_DAY },
                null, null, null);
        if (c == null) return false;
        try {
            while (c.moveToNext()) {
                if (c.getInt(3) != 0) continue;
                String other = c.getString(2);
                if (uid != null && uid.equals(other)) continue;
                if (c.getLong(0) < end && c.getLong(1) > start) return true;
            }
        } finally {
            c.close();
        }
        return false;
    }
}
