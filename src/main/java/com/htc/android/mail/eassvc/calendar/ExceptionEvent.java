/*
 * Holds one changed occurrence, identified by originalInstanceTime as text. The attendee list and
 * syncData start non-null so callers can fill them directly, while strings start null and reminder
 * starts at 0.
 */
package com.htc.android.mail.eassvc.calendar;

import com.htc.android.mail.eassvc.data.EventData;

import java.util.ArrayList;

/**
 * A changed occurrence of a recurring calendar item (account.FolderInfo.exceptions).
 */
public class ExceptionEvent {
    public String id;
    public String originalInstanceTime;
    public String subject;
    public String location;
    public String body;
    public int bodyType;
    public ArrayList<EventData.Attendee> attendees = new ArrayList<EventData.Attendee>();
    public boolean allDayEvent;
    public String startTime;
    public String endTime;
    public String dtStamp;
    public long reminder;
    public int sensitivity;
    public boolean cancelled;
    public boolean sendRequest;
    public EventSyncState syncData = new EventSyncState();
}
