/*
 * Holds one calendar event, with its attendees and reminders, and turns it into ContentValues rows
 * for an event, its alarms and its attendees. The start and end setters parse time strings into
 * Time objects. They optionally shift them by a zone offset, and for all-day events they rewrite
 * the stored string to midnight of the resulting date. isAllDay must therefore be set before
 * either setter is called, and mAccount must be non-null before getEventCV. Private static helpers
 * read iCalendar properties: plain values, multi-valued properties joined by newlines,
 * quoted-printable or Base64 text, and durations in minutes.
 */
package com.htc.android.mail.eassvc.calendar;

import android.accounts.Account;
import android.content.ContentValues;
import android.database.Cursor;
import android.pim.ICalendar;
import android.text.format.Time;
import android.util.Log;

import com.htc.android.mail.eassvc.pim.vcalendar.CalendarStruct;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.net.QuotedPrintableCodec;

public class Event {
    /**
     * Column order here fixes the index constants below, so minutes is position 1 and method
     * position 2.
     */
    private static final String[] REMINDERS_PROJECTION = new String[] {
        "_id", "minutes", "method"
    };

    /**
     * Format string whose %d takes the event id; it keeps only reminder rows whose method is 0 or
     * 1.
     */
    private static final String REMINDERS_WHERE = "event_id=%d AND (method=1 OR method=0)";
    private static final int REMINDERS_INDEX_MINUTES = 1;
    private static final int REMINDERS_INDEX_METHOD = 2;

    public Event(Account account) {
        mAccount = account;
    }
    public String type;
    public String uid;
    public String _id;
    public void setId(String _id) {
        this._id = _id;
    }
    public int getId() {
        // Returns -1 when no id is set; a non-numeric _id makes parseInt throw
        // NumberFormatException.
        return _id == null ? -1 : Integer.parseInt(_id);
    }
    public String _sync_id;
    public int parentID;
    public Account mAccount;
    /**
     * Written to the "transparency" column by getEventCV.
     */
    public int freeBusyStatus;
    public int selfAttendeeStatus;
    public String summary;
    /**
     * The string and Time forms of start and end are kept in step only by the setters; assigning
     * one field directly leaves the other stale.
     */
    public String strDTStart;
    public Time dtStart;
    public String strDTEnd;
    public Time dtEnd;
    public String duration;
    public String timezone;
    public String description;
    public String location;
    public String categories;
    public String rRule;
    public String rDate;
    public String exRule;
    public String exDate;
    public boolean isAllDay;
    public boolean hasAlarm;
    public ArrayList<Attendee> attendees;
    /**
     * Each entry becomes one row in getAlarmCV, and a non-empty list makes getEventCV report
     * hasAlarm true, whatever the hasAlarm field holds.
     */
    public ArrayList<CalendarStruct.EventStruct.reminderInfo> reminders;

    private Cursor reminderCursor;

    public static class Attendee {
        public String Name;
        public String EMail;
        public int Status;
        public int Type;
        public boolean isOrganizer;

        public Attendee() {
        }

        public Attendee(String name, String email) {
            Name = name;
            EMail = email;
        }

        public Attendee(String name, String email, int status, int type) {
            Name = name;
            EMail = email;
            Status = status;
            Type = type;
        }

        /**
         * Status codes read by getAttendeeCV; only ACCEPT and DECLINE map to a nonzero Android
         * status.
         */
        public static final int STATUS_UNKNOW = 0;
        public static final int STATUS_TENTATIVE = 2;
        public static final int STATUS_ACCEPT = 3;
        public static final int STATUS_DECLINE = 4;
        public static final int STATUS_NOT_RESPONDED = 5;

        public static final int TYPE_REQUIRED = 1;
        public static final int TYPE_OPTIONAL = 2;
        public static final int TYPE_RESOURCE = 3;
    }

    private static String extractValue(ICalendar.Component component, String propertyName) {
        ICalendar.Property property = component.getFirstProperty(propertyName);
        return property != null ? property.getValue() : null;
    }

    private static final String RULE_SEPARATOR = "\n";

    /**
     * Returns null when the property is absent, the single value unchanged when it occurs once,
     * and otherwise all values joined by newlines, so two RRULE values A and B give "A\nB".
     */
    private static String flattenProperties(ICalendar.Component component, String name) {
        List<ICalendar.Property> list = component.getProperties(name);
        if (list == null || list.isEmpty()) {
            return null;
        }

        if (list.size() == 1) {
            ICalendar.Property p = list.get(0);
            return p.getValue();
        }

        StringBuilder resultBuilder = new StringBuilder();
        boolean first = true;

        for (ICalendar.Property p : component.getProperties(name)) {
            if (first) {
                first = false;
            } else {
                resultBuilder.append(RULE_SEPARATOR);
            }
            resultBuilder.append(p.getValue());
        }

        return resultBuilder.toString();
    }

    /**
     * Prefixes the TZID parameter, if any, with a semicolon, so TZID X and value V give "X;V"; a
     * null property gives null.
     */
    private static String extractDates(ICalendar.Property recurrence) {
        String dates = null;
        if (recurrence != null) {
            ICalendar.Parameter parameter = recurrence.getFirstParameter("TZID");
            if (parameter != null) {
                dates = parameter.value + ";" + recurrence.getValue();
            } else {
                dates = recurrence.getValue();
            }
        }
        return dates;
    }

    private static String extractString(ICalendar.Component component, String propertyName) {
        String val = extractString_Impl(component, propertyName);
        // Replacements run in this order on the escaped text: backslash-r-backslash-n becomes a
        // newline, and backslash-t becomes four spaces.
        if (val != null) {
            // Unescape iCalendar text values
            val = val.replace("\\r\\n", "\n")
                    .replace("\\t", "    ")
                    .replace("\\\\", "\\")
                    .replace("\\;", ";")
                    .replace("\\,", ",")
                    .replace("\\\"", "\"");
        }
        return val;
    }

    private static String extractString_Impl(ICalendar.Component component, String propertyName) {
        ICalendar.Property property = component.getFirstProperty(propertyName);

        String result = null;

        if (property != null) {

            ICalendar.Parameter enc = property.getFirstParameter("ENCODING");
            ICalendar.Parameter charSet = property.getFirstParameter("CHARSET");

            // Decoding happens only when ENCODING and CHARSET are both present; with either one
            // missing, the raw value is returned.
            if ((enc == null) || (charSet == null)) {
                result = property.getValue();
            } else {

                if (enc.value.equalsIgnoreCase("QUOTED-PRINTABLE")) {
                    QuotedPrintableCodec qpdec = new QuotedPrintableCodec();
                    try {
                        result = qpdec.decode(property.getValue(), charSet.value);
                    } catch (Exception e) {
                        // A quoted-printable decode failure yields null rather than the undecoded
                        // text.
                        result = null;
                    }
                } else if (enc.value.equalsIgnoreCase("BASE64")) {
                    // The Base64 bytes are turned into a String with the platform default charset;
                    // the CHARSET parameter is not used on this branch.
                    byte[] utf8bytes = Base64.decodeBase64(property.getValue().getBytes());
                    result = new String(utf8bytes);
                }
            }
        }
        return result;
    }

    /**
     * Parses an ISO-style duration into whole minutes, with days and weeks converted. For example
     * "P1DT2H30M" gives 1 day, 2 hours and 30 minutes, so 1440 + 120 + 30 = 1590. Seconds are
     * parsed but do not enter the sum, so "PT90S" returns 0.
     */
    private static long extractDurationMinutes(String t) {
        int i = 0;
        int day = 0, hour = 0, minute = 0, second = 0;
        // Duration = sign integer date-sfx (number of days)
        // time-sfx (number of hours/minutes/seconds)
        // date-sfx = "D"
        // time-sfx = "H" / "M" / "S"
        if (t.indexOf('-') != -1) {
            // Negative durations are not handled
        }
        // P
        i = t.indexOf('P');
        if (i != -1) {
            //skip P
            i++;
            // Only the digits between P and D count as days; with no D, day stays 0 unless a W
            // follows.
            int d = t.indexOf('D', i);
            if (d != -1) {
                day = Integer.parseInt(t.substring(i, d));
            }
            // T
            int timePos = t.indexOf('T');
            if (timePos != -1) {
                //skip T
                i = timePos + 1;
                int h = t.indexOf('H', i);
                if (h != -1) {
                    hour = Integer.parseInt(t.substring(i, h));
                    i = h + 1;
                }
                int m = t.indexOf('M', i);
                if (m != -1) {
                    minute = Integer.parseInt(t.substring(i, m));
                    i = m + 1;
                }
                int s = t.indexOf('S', i);
                if (s != -1) {
                    second = Integer.parseInt(t.substring(i, s));
                    i = s + 1;
                }
            }

            // The week count is read from the current position, so "P2W" reads from index 1,
            // giving 2 × 7 = 14 days, which is 20160 minutes.
            int w = t.indexOf('W');
            if (w != -1) {
                day = Integer.parseInt(t.substring(i, w)) * 7;
            }
        }
        return ( hour * 60 ) + ( minute ) + day  * 24 * 60;
    }

    private static long extractDurationMinutes(Time t) {
        // Converts the Time's epoch milliseconds to whole minutes, truncating any remainder.
        return t.toMillis(false) / 1000 / 60;
    }

    public void setStartTime(String time) {

        // Unlike setEndTime, there is no null check here, so time must be a parseable non-null
        // string.
        strDTStart = time;
        dtStart = new Time();
        dtStart.parse(strDTStart);

        // Only the string is rewritten, as year, one-based two-digit month (Time.month is
        // zero-based), two-digit day and T000000Z; dtStart itself keeps the parsed time of day.
        if (isAllDay) {
            // Fix allday event value and let it always begin at 00:00.
            strDTStart = String.format("%d%02d%02dT000000Z", dtStart.year, dtStart.month + 1,
                    dtStart.monthDay);
        }
        return;
    }

    /**
     * Returns the extra milliseconds needed to keep hour + diffHour from going below 0, so a zone
     * change never moves the time onto the previous date. diffOffset is converted to fractional
     * hours, so -5400000 counts as -1.5 h. A result of zero means
     * no correction.
     */
    private float fixAllDayOffset(final Time time, final long diffOffset) {
        Log.i("EAS_CALMGR", "fixAllDayOffset time:" + time + " offset:" + (diffOffset / (3600 * 1000)));
        // Fix allday event beginning time when event time zone changed.
        float hour = time.hour;
        float diffHour = (float) diffOffset / (3600 * 1000);
        Log.i("EAS_CALMGR", "fixAllDayOffset hour:" + hour + " offsetHour:" + diffHour);
        float offsetHour = 0;
        // For example, hour 1 with a diffOffset of -3 h gives -2, so offsetHour is 2 and the
        // method returns 7200000 ms; hour 5 with the same offset gives 2 and returns 0.
        if (hour + diffHour < 0) {
            // Change previous date
            offsetHour = 0 - (hour + diffHour);
        }
        return 60 * 60 * 1000 * offsetHour;
    }

    public void setStartTime(String time, long diffOffset) {

        strDTStart = time;
        dtStart = new Time();
        dtStart.parse(strDTStart);

        // The shift plus the correction keeps the result on the same date. With 01:00 and -3 h,
        // mss = t − 3 h + 2 h, which gives 00:00 on the original day rather than 22:00 the day
        // before.
        long mss = dtStart.toMillis(false) + diffOffset + (long) fixAllDayOffset(dtStart, diffOffset);
        dtStart.set(mss);
        // normalize(false) recomputes the Time fields after set(), so the year, month and day read
        // below reflect the shifted instant.
        dtStart.normalize(false);

        if (isAllDay) {
            // Fix allday event value and let it always begin at 00:00.
            strDTStart = String.format("%d%02d%02dT000000Z", dtStart.year, dtStart.month + 1,
                    dtStart.monthDay);
        }
        return;
    }

    public void setEndTime(String time) {

        strDTEnd  = time;

        // A null end clears dtEnd, and getEventCV then omits the dtend column.
        if (strDTEnd == null) {
            dtEnd = null;
        } else {
            dtEnd = new Time();
            dtEnd.parse(strDTEnd);

            if (isAllDay) {
                // Fix allday event value and let end time to 00:00 at next date
                strDTEnd = String.format("%d%02d%02dT000000Z", dtEnd.year, dtEnd.month + 1,
                        dtEnd.monthDay);
            }
        }
    }

    public void setEndTime(String time, long diffOffset) {

        strDTEnd = time;

        if (strDTEnd == null) {
            dtEnd = null;
        } else {
            dtEnd = new Time();
            dtEnd.parse(strDTEnd);
            // Same shift and same-date correction as the offset version of setStartTime, applied
            // to the end time.
            long mss = dtEnd.toMillis(false) + diffOffset + (long) fixAllDayOffset(dtEnd, diffOffset);
            dtEnd.set(mss);
            dtEnd.normalize(false);

            if (isAllDay) {
                // Fix allday event value and let end time to 00:00 at next date
                strDTEnd = String.format("%d%02d%02dT000000Z", dtEnd.year, dtEnd.month + 1,
                        dtEnd.monthDay);
            }
        }
    }

    public void addReminder(long minutes, int method) {
        // The list is created lazily, so reminders stays null until the first reminder is added.
        if (reminders == null) {
            reminders = new ArrayList<CalendarStruct.EventStruct.reminderInfo>();
        }
        reminders.add(new CalendarStruct.EventStruct.reminderInfo(minutes, method));
    }

    public ContentValues getEventCV() {

        // copy to content values
        ContentValues cv = new ContentValues();

        // mAccount is dereferenced without a check, so a null account throws NullPointerException
        // here.
        cv.put("_sync_account_type", mAccount.type);
        cv.put("_sync_account", mAccount.name);

        cv.put("_sync_id", _sync_id);
        cv.put("calendar_id", Integer.valueOf(2));
        cv.put("iCalGUID", uid);

        // The parentID column is written only for positive ids; 0 or a negative value leaves it
        // absent.
        if (parentID > 0) {
            cv.put("parentID", Integer.valueOf(parentID));
        }

        cv.put("transparency", Integer.valueOf(freeBusyStatus));
        cv.put("selfAttendeeStatus", Integer.valueOf(selfAttendeeStatus));

        cv.put("title", summary);

        if (dtStart != null) {
            // Times are stored as epoch milliseconds, computed with toMillis(false) so the Time's
            // DST fields are honored.
            cv.put("dtstart", Long.valueOf(dtStart.toMillis(false)));
        }

        if (dtEnd != null) {
            cv.put("dtend", Long.valueOf(dtEnd.toMillis(false)));
        }

        if (duration != null) {
            cv.put("duration", duration);
        }

        if (location != null) {
            cv.put("eventLocation", location);
        }

        if (description != null) {
            cv.put("description", description);
        }

        cv.put("allDay", Integer.valueOf(isAllDay ? 1 : 0));

        if (timezone != null) {
            cv.put("eventTimezone", timezone);
        }

        // hasAlarm is derived from the reminder list, not from the hasAlarm field.
        if (reminders != null && reminders.size() > 0) {
            // has reminders
            cv.put("hasAlarm", true);
        } else {
            cv.put("hasAlarm", false);
        }

        // The four recurrence columns are always put, so a null field is stored as an explicit
        // null value.
        cv.put("rrule", rRule);
        cv.put("rdate", rDate);
        cv.put("exrule", exRule);
        cv.put("exdate", exDate);

        if (attendees != null) {
            for (Attendee a : attendees) {
                // Only the first attendee flagged as organizer supplies the organizer email; any
                // later ones are ignored.
                if (a.isOrganizer) {
                    cv.put("organizer", a.EMail);
                    break;
                }
            }
        }

        return cv;
    }

    /**
     * Returns null, not an empty array, when there are no reminders; element i is built from
     * reminders.get(i), so order is preserved.
     */
    public ContentValues[] getAlarmCV() {
        ContentValues[] cvs = null;
        ContentValues cv;
        if (reminders == null || reminders.size() == 0) {
            cvs = null;
        } else {
            cvs = new ContentValues[reminders.size()];
            for (int i = 0; i < reminders.size(); i ++) {
                cv = new ContentValues();

                cv.put("method", reminders.get(i).method);
                cv.put("minutes", reminders.get(i).minutes);
                cvs[i] = cv;
            }
        }
        return cvs;
    }

    /**
     * Returns null when there are no attendees; element i corresponds to attendees.get(i).
     */
    public ContentValues[] getAttendeeCV() {
        ContentValues[] cvs = null;
        ContentValues cv;
        if (attendees == null || attendees.size() == 0) {
            cvs = null;
        } else {
            cvs = new ContentValues[attendees.size()];
            for (int i = 0; i < attendees.size(); i++) {
                cv = new ContentValues();

                cv.put("attendeeName", attendees.get(i).Name);
                cv.put("attendeeEmail", attendees.get(i).EMail);

                // Map to android calendar attendee status:
                // 0: none, 1: accepted, 2: declined
                int status;
                // STATUS_TENTATIVE, STATUS_NOT_RESPONDED and any unlisted code fall through to
                // default and map to 0.
                switch (attendees.get(i).Status) {
                    case Attendee.STATUS_ACCEPT:
                        status = 1;
                        break;
                    case Attendee.STATUS_DECLINE:
                        status = 2;
                        break;
                    case Attendee.STATUS_UNKNOW:
                    default:
                        status = 0;
                        break;
                }
                cv.put("attendeeStatus", status);

                // Map to android calendar attendee type:
                // 0: none, 1: required, 2: optional
                int type;
                switch (attendees.get(i).Type) {
                    case Attendee.TYPE_REQUIRED:
                        type = 1;
                        break;
                    case Attendee.TYPE_OPTIONAL:
                        type = 2;
                        break;
                    // Resource attendees get type 0, the same value as an unknown type.
                    case Attendee.TYPE_RESOURCE:
                        type = 0;
                        break;
                    default:
                        type = 0;
                        break;
                }
                cv.put("attendeeType", type);
                // 2: organizer, 1: attendee
                if (attendees.get(i).isOrganizer)
                    cv.put("attendeeRelationship", 2);
                else
                    cv.put("attendeeRelationship", 1);

                cvs[i] = cv;
            }
        }
        return cvs;
    }
}
