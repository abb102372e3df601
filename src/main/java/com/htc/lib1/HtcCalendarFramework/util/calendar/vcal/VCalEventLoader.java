/*
 * Reads one calendar event through the content resolver and turns it into vCalendar text plus a
 * few separately kept fields. load resolves the given event URI, queries it with whichever column
 * set the provider supports, and hands the row to VCalEventRecord to build the body. It then
 * copies the title, summary, start and end times, recurrence rule and organizer into this
 * instance. getVCal later wraps the stored body in the record's header and footer.
 */
package com.htc.lib1.HtcCalendarFramework.util.calendar.vcal;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Events;
import android.util.Log;

import b.a.a.a.b_2;
import b.a.a.a.b.a_2;
import com.htc.base.debug.DebugFlags;
import com.htc.lib1.HtcCalendarFramework.util.calendar.CalendarCompat;
import com.htc.lib1.HtcCalendarFramework.util.calendar.resolver.CalendarUriResolver;

public final class VCalEventLoader
{
    private final static boolean debugLogging = DebugFlags.DEBUG;

    /**
     * Both projections contain dtstart, dtend, rrule and organizer, which load reads by name, so
     * those lookups work with either array.
     */
    final private static String[] columnsWithSyncData = new String[] {
        "description",
        "dtend",
        "dtstart",
        "duration",
        "hasAlarm",
        "lastDate",
        "rrule",
        "rdate",
        "exrule",
        "exdate",
        "eventStatus",
        "title",
        "eventLocation",
        "sync_data7",
        "calendar_timezone",
        "_id",
        "calendar_id",
        "allDay",
        "eventTimezone",
        "sync_data9",
        "eventEndTimezone",
        "organizer",
        "account_type",
    };

    final private static String[] columnsWithIcalGuid = new String[] {
        "description",
        "dtend",
        "dtstart",
        "duration",
        "hasAlarm",
        "lastDate",
        "rrule",
        "rdate",
        "exrule",
        "exdate",
        "eventStatus",
        "title",
        "eventLocation",
        "iCalGUID",
        "calendar_timezone",
        "_id",
        "calendar_id",
        "allDay",
        "last_update_time",
        "eventTimezone",
        "desc_mime_type",
        "eventEndTimezone",
        "organizer",
    };

    /**
     * Writes nothing unless the debug flag is on, and skips null strings.
     */
    private static void log(String str)
    {
        if(debugLogging) {
            if(str != null) {
                Log.i("HtcVCalendar", str);
            }
        }
    }

    // The projection depends on which column set the calendar provider offers.
    private static final String[] selectColumns()
    {
        return CalendarCompat.usesSyncDataColumns() ? columnsWithSyncData : columnsWithIcalGuid;
    }

    /**
     * The -1 and empty-string defaults stay until a load call succeeds, so getVCal called earlier
     * yields only the header followed by the footer.
     */
    private long dtStart = -1;
    private long dtEnd = -1;
    private boolean allDay = false;
    private String timeZone = "";
    private String title = "";
    private String summary = "";
    private String rrule = "";
    private String organizer = "";
    private String vcal = "";

    public String getTitle() {
        return title;
    }

    public String getVCal() {
        return VCalEventRecord.getVCalHeader() + vcal + VCalEventRecord.getVCalFooter();
    }

    /**
     * Fills in and returns this same instance, or returns null when the URI does not resolve or
     * the query gives no row, so callers must check the result before chaining.
     */
    public VCalEventLoader load( Context context, Uri eventUri)
    {
        Uri eIntentURI = CalendarUriResolver.resolveEventUri(context, eventUri);

        if(eIntentURI != null) {
            Cursor cursor = context.getContentResolver().query(eIntentURI, selectColumns(), null, null, null);
            // Only the first row is used; any further rows are ignored.
            if(cursor != null && cursor.moveToFirst()) {
                VCalEventRecord record = new VCalEventRecord(cursor, context);
                vcal = record.buildVCalBody();
                a_2 encoder = new a_2(VCalEventRecord.getCharset());
                // If b_2 is thrown, every assignment after the failing call is skipped; for
                // example, a failure on the title leaves dtStart at -1, yet the method still
                // returns this.
                try {
                    title = encoder.b(record.title);
                    summary = encoder.b(record.summary);

                    allDay = record.allDay;
                    timeZone = record.timeZone;

                    dtStart = cursor.getLong(cursor.getColumnIndexOrThrow( Events.DTSTART));
                    dtEnd = cursor.getLong(cursor.getColumnIndexOrThrow( Events.DTEND));
                    rrule = cursor.getString(cursor.getColumnIndexOrThrow(Events.RRULE));
                    organizer = cursor.getString(cursor.getColumnIndexOrThrow( Events.ORGANIZER));
                } catch (b_2 e) {
                    e.printStackTrace();
                }

                log("Title is: " + this.title);
                log("Summary: " + record.title);
                log("VCAL:-->" + vcal);

                if (!cursor.isClosed()) {
                    cursor.close();
                }
                return this;
            }
        }

        return null;
    }

}
