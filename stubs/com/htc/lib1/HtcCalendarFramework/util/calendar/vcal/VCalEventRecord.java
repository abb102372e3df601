// Stand-in for the device maker's vCalendar event record
// (com.htc.lib1.HtcCalendarFramework.util.calendar.vcal.VCalEventRecord): one event row of the calendar provider written
// as a vCalendar 1.0 VEVENT, texts in quoted-printable UTF-8.
package com.htc.lib1.HtcCalendarFramework.util.calendar.vcal;

import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract.Events;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import b.a.a.a.b.a_2;

public class VCalEventRecord {

    private static final String CRLF = "\r\n";

    public final String title;
    public final String summary;
    public final String location;
    public final boolean allDay;
    public final String timeZone;
    private final long dtStart;
    private final long dtEnd;
    private final String rrule;

    public VCalEventRecord(Cursor cursor, Context context) {
        title = string(cursor, Events.TITLE);
        summary = string(cursor, Events.DESCRIPTION);
        location = string(cursor, Events.EVENT_LOCATION);
        allDay = cursor.getInt(cursor.getColumnIndexOrThrow(Events.ALL_DAY)) != 0;
        String tz = string(cursor, Events.EVENT_TIMEZONE);
        timeZone = tz != null ? tz : TimeZone.getDefault().getID();
        dtStart = cursor.getLong(cursor.getColumnIndexOrThrow(Events.DTSTART));
        int endIndex = cursor.getColumnIndexOrThrow(Events.DTEND);
        dtEnd = cursor.isNull(endIndex) ? -1 : cursor.getLong(endIndex);
        rrule = string(cursor, Events.RRULE);
    }

    private static String string(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? null : cursor.getString(index);
    }

    public static String getVCalHeader() {
        return "BEGIN:VCALENDAR" + CRLF + "VERSION:1.0" + CRLF;
    }

    public static String getVCalFooter() {
        return "END:VCALENDAR" + CRLF;
    }

    public static String getCharset() {
        return "UTF-8";
    }

    private String time(long millis) {
        SimpleDateFormat format = new SimpleDateFormat(allDay ? "yyyyMMdd'T'000000" : "yyyyMMdd'T'HHmmss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static void text(StringBuilder out, String name, String value) {
        if (value == null || value.length() == 0) return;
        boolean ascii = true;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c > 126 || c == '\r' || c == '\n') ascii = false;
        }
        if (ascii) {
            out.append(name).append(':').append(value).append(CRLF);
            return;
        }
        try {
            out.append(name).append(";ENCODING=QUOTED-PRINTABLE;CHARSET=").append(getCharset()).append(':')
                    .append(new a_2(getCharset()).b(value)).append(CRLF);
        } catch (b.a.a.a.b_2 e) {
            out.append(name).append(':').append(value.replace("\r", "").replace("\n", " ")).append(CRLF);
        }
    }

    /** The VEVENT of the record. */
    public String buildVCalBody() {
        StringBuilder out = new StringBuilder();
        out.append("BEGIN:VEVENT").append(CRLF);
        text(out, "SUMMARY", title);
        text(out, "DESCRIPTION", summary);
        text(out, "LOCATION", location);
        out.append("DTSTART:").append(time(dtStart)).append(CRLF);
        if (dtEnd >= 0) out.append("DTEND:").append(time(dtEnd)).append(CRLF);
        if (rrule != null && rrule.length() > 0) out.append("RRULE:").append(rrule).append(CRLF);
        out.append("END:VEVENT").append(CRLF);
        return out.toString();
    }
}
