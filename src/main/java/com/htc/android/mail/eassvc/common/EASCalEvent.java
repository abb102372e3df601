package com.htc.android.mail.eassvc.common;

import com.htc.android.mail.eassvc.calendar.Event;

import java.util.ArrayList;

/**
 * A calendar item as ActiveSync carries it: times as RFC 2445 text, the EAS time zone blob, busy
 * status as the EAS value ("0" free, "1" tentative, "2" busy, "3" out of office), the recurrence
 * fields (recurType -1 for none) and its exceptions.
 */
public class EASCalEvent {
    public String clientID;
    public String serverID;
    public String uid;
    public String summary;
    public String location;
    public String description;
    public String freeBusyStatus;
    public boolean isAllDay;
    public String strDTStart;
    public String strDTEnd;
    public String strDTStamp;
    public String duration;
    public String timezone;
    public String organizerEmail;
    public String organizerName;
    /**
     * Starts empty and non-null. The exceptions' attendees field starts null instead.
     */
    public ArrayList<Event.Attendee> Attendees = new ArrayList<Event.Attendee>();
    public int selfAttendeeStatus;
    /**
     * Starts at -1 until set. hasReminder is a separate flag and is not derived from this value.
     */
    public long reminderMinsBefore = -1;
    public boolean hasReminder;
    public int recurType = -1;
    public int recurInterval;
    public int recurOccurrences;
    public int recurDayOfWeek;
    public int recurDayOfMonth;
    public int recurWeekOfMonth;
    public int recurMonthOfYear;
    public String strRecurUntil;
    public String rRule;
    public String rDate;
    public String exRule;
    public String exDate;
    /**
     * Starts empty and non-null.
     */
    public ArrayList<EASCalException> recurExceptions = new ArrayList<EASCalException>();
}
