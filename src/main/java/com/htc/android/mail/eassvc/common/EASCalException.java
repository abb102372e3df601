package com.htc.android.mail.eassvc.common;

import com.htc.android.mail.eassvc.calendar.Event;

import java.util.ArrayList;

/**
 * One changed or deleted occurrence of a recurring calendar item; fields left null take the
 * parent's value.
 */
public class EASCalException {
    public boolean isDeleted;
    public String exceptionStartTime;
    public String startTime;
    public String endTime;
    public String summary;
    public String location;
    public String description;
    public String busyStatus;
    public boolean isAllDay;
    /**
     * Starts at -1 until set, as in EASCalEvent.
     */
    public long reminderMinsBefore = -1;
    public boolean hasReminder;
    /**
     * Starts null, and a null list takes the parent's attendees.
     */
    public ArrayList<Event.Attendee> attendees;
}
