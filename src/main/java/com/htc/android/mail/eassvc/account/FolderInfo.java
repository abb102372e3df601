package com.htc.android.mail.eassvc.account;

import com.htc.android.mail.eassvc.calendar.EventSyncState;
import com.htc.android.mail.eassvc.calendar.ExceptionEvent;
import com.htc.android.mail.eassvc.data.EventData;

import java.util.ArrayList;

/**
 * A calendar item of an Exchange account as the calendar sync and the meeting requests use it:
 * id is the local event, name the global object id, times are RFC 2445 text.
 */
public class FolderInfo {
    /**
     * This is not FolderSpecs.FolderInfo, which shares the simple name.
     */
    public String id;
    public String serverId;
    public String uid;
    public String name;
    public String subject;
    public String location;
    public String body;
    public int bodyType;
    public String organizerEmail;
    public String organizerName;
    /**
     * attendees, syncData and exceptions start non-null; the text fields start null.
     */
    public ArrayList<EventData.Attendee> attendees = new ArrayList<EventData.Attendee>();
    public boolean allDayEvent;
    public String startTime;
    public String endTime;
    public String dtStamp;
    public String timeZone;
    public String recurrenceRule;
    public long reminder;
    public int sensitivity;
    public boolean cancelled;
    public boolean sendRequest;
    public EventSyncState syncData = new EventSyncState();
    public ArrayList<ExceptionEvent> exceptions = new ArrayList<ExceptionEvent>();
}
