/*
 * Holds one Exchange calendar event as parsed during sync and turns it into Android calendar
 * provider rows: one events row, reminder rows and attendee rows. setStrDtStart and setStrDtEnd
 * parse the start and end strings into Time values, which toContentValues later converts to
 * milliseconds. The EventSyncState created with each instance carries the attendee e-mail list and
 * token that are written to the SYNC_DATA columns. An attendee list of more than 100 entries sets
 * a flag on the events row and shrinks what toAttendeeValues returns.
 */
package com.htc.android.mail.eassvc.calendar;

import android.content.ContentValues;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.text.TextUtils;
import android.text.format.Time;

import com.htc.android.mail.MailSettings;
import com.htc.android.mail.eassvc.pim.ExchangeAccount;
import com.htc.android.mail.eassvc.pim.calendar.event.alarm.Reminder;
import com.htc.android.mail.eassvc.util.EasLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class CalendarEvent {
	private static final String[] REMINDER_PROJECTION = {"_id", "minutes", "method"};
	/**
	 * Read once when the class loads; it only gates the verbose log line in toAttendeeValues.
	 */
	private static boolean debug = MailSettings.debugLog;

	/**
	 * Plain holder whose status and attendeeType carry Exchange codes; toAttendeeValues maps them
	 * to provider constants.
	 */
	public static class Attendee{
		public String name;
		public String email;
		public int status;
		public int attendeeType;
		public boolean isOrganizer;

		public String toString(){
			StringBuffer buf = new StringBuffer(90);
			buf.append("Attendee@").append(hashCode()).append(" ");
			buf.append("Name=").append(name);
			buf.append(",EMail=").append(email);
			buf.append(",Status=").append(status);
			buf.append(",Type=").append(attendeeType);
			buf.append(",isOrganizer=").append(isOrganizer);
			return buf.toString();
		}
	}
	public ExchangeAccount account;
	public String syncId;
	public long calendarId;
	public String uid;;
	
	public String eventId;	//_id of table "events"
	public int parentId; //original_id of table "events"
	
	public String categories;
	public String type;
	public String strDtEnd;
	public String strDtStart;
	public Time dtEnd;
	public Time dtStart;
	
	public String timezone;
	public String description;
	public String bodyFormat;
	public String summary;
	public String location;
	public String duration;
	public String rRule;
	public String rDate;
	public String exRule;
	public String exDate;
	public boolean allDay;
	public boolean hasAlarm;
	public int freeBusyStatus;
	public int selfAttendeeStatus;
	public int accessLevel;
	public int meetingStatus;
	/**
	 * Zero means the event is not an exception instance, so toContentValues leaves
	 * ORIGINAL_INSTANCE_TIME unset.
	 */
	public long originalInstanceTime; 
	public ArrayList<Reminder> reminders;
	public ArrayList<Attendee> attendees;
	public EventSyncState syncState;
	
	public CalendarEvent(ExchangeAccount pimrec, long calId){
		account = pimrec;
		calendarId = calId;
		syncState = new EventSyncState();
	}
	public String describe(){
		StringBuffer ret = new StringBuffer(512);
		
		ret.append(" ::_id=").append(eventId);
		ret.append(", ::uid=").append(this.uid);
		ret.append(", ::categories=").append(this.categories);
		ret.append(", ::type=").append(this.type);
		ret.append(", ::strDTEnd=").append(this.strDtEnd);
		ret.append(", ::strDTStart=").append(this.strDtStart);
		ret.append(", ::dtEnd=").append(this.dtEnd);
		ret.append(", ::dtStart=").append(this.dtStart);
		ret.append(", ::timezone=").append(this.timezone);
		ret.append(", ::description=").append(this.description);
		ret.append(", ::bodyFormat=").append(this.bodyFormat);
		ret.append(", ::summary=").append(this.summary);
		ret.append(", ::location=").append(this.location);
		ret.append(", ::duration=").append(this.duration);
		ret.append(", ::rRule=").append(this.rRule);
		ret.append(", ::rDate=").append(this.rDate);
		ret.append(", ::exRule=").append(this.exRule);
		ret.append(", ::exDate=").append(this.exDate);
		ret.append(", ::isAllDay=").append(this.allDay);
		ret.append(", ::hasAlarm=").append(this.hasAlarm);
		ret.append(", ::freeBusyStatus=").append(this.freeBusyStatus);
		ret.append(", ::selfAttendeeStatus=").append(this.selfAttendeeStatus);
		ret.append(", ::parentID=").append(this.parentId);
		ret.append(", ::meetingStatus=").append(this.meetingStatus);
		ret.append(", ::accessLevel=").append(this.accessLevel);
		// A null list prints "null" and an empty list prints "0", so the log shows which case it
		// was.
		if (this.reminders != null &&  this.reminders.size() > 0) {
			ret.append(", ::reminders=[[[");
			for (Reminder reminderItem : reminders) {
				ret.append("{").append(reminderItem.toString()).append("}");
			}
			ret.append("]]]");
 
		}
		else
			ret.append(", ::reminders=").append(reminders==null?"null":"0");
		
		if (this.attendees != null &&  this.attendees.size() > 0) {
			ret.append(", ::attendees=[[[");
			for (Attendee attendeeItem : attendees) {
				ret.append("{").append(attendeeItem.toString()).append("}");
			}
			ret.append("]]]");
		}
		else
			ret.append(", ::attendees=").append(attendees==null?"null":"0");
		
		return ret.toString();
	}

	public void setEventId(String strEventId){
		eventId = strEventId;
	}

	/**
	 * Returns -1 when no id is set; otherwise eventId must be decimal text, or parseInt throws
	 * NumberFormatException.
	 */
	public int getEventId(){
		return eventId==null?-1:Integer.parseInt(eventId);
	}

	/**
	 * allDay must already be set before this is called, because it is read here to decide whether
	 * to normalise the stored string.
	 */
	public void setStrDtStart(String strdtStart){
		strDtStart = strdtStart;
		dtStart = new Time();
		dtStart.parse(strDtStart);
		if(allDay){
			// Time.month is zero-based, so a parsed month of 2 is written as 03; the time part is
			// forced to midnight UTC.
			strDtStart = String.format(Locale.US, "%d%02d%02dT000000Z", dtStart.year, (dtStart.month + 1), dtStart.monthDay);
		}
	}
	
	public void setStrDtEnd(String strdtEnd){
		strDtEnd = strdtEnd;
		// A null end clears dtEnd, so toContentValues writes no DTEND from a stale value.
		if(strDtEnd != null){
			dtEnd = new Time();
			dtEnd.parse(strDtEnd);
			if(allDay){
				strDtEnd = String.format(Locale.US, "%d%02d%02dT000000Z", dtEnd.year, (dtEnd.month + 1), dtEnd.monthDay);
			}
		}else{
			dtEnd = null;
		}
	}

	public void addReminder(long time, int method){
		// The list is created on first use; until then reminders stays null, which the other
		// methods treat as having no reminders.
		if(reminders == null){
			reminders = new ArrayList<Reminder>();
		}
		reminders.add(new Reminder(time, method));
	}

	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put(Events._SYNC_ID, syncId);
		values.put(Events.CALENDAR_ID, calendarId);
		values.put(Events.SYNC_DATA7, uid);
		// A parentId of zero or less leaves ORIGINAL_ID out, so the row is not linked to a parent
		// event.
		if (parentId > 0)
			values.put(Events.ORIGINAL_ID, parentId);

		values.put(Events.AVAILABILITY, freeBusyStatus);
		
		values.put(Events.TITLE, summary);
		
		if(dtStart != null) {
			values.put(Events.DTSTART, dtStart.toMillis(false));
		}
		// Non-recurring events store an absolute end. Recurring events that have a duration get an
		// explicit null DTEND. A recurring event without a duration leaves DTEND untouched.
		if(dtEnd != null && TextUtils.isEmpty(rRule)){
			values.put(Events.DTEND, dtEnd.toMillis(false));
		}else if(!TextUtils.isEmpty(rRule) && !TextUtils.isEmpty(duration)){
			values.putNull(Events.DTEND);
		}
		if(duration != null)
			values.put(Events.DURATION, duration);
		
		if(location != null)
			values.put(Events.EVENT_LOCATION, location);
		
		values.put(Events.ALL_DAY, allDay?1:0);
		
		if(timezone != null)
			values.put(Events.EVENT_TIMEZONE, timezone);

		// HAS_ALARM is derived from whether any reminders exist.
		if(reminders != null && reminders.size() > 0)
		{
			values.put(Events.HAS_ALARM, true);
		}
		else
			values.put(Events.HAS_ALARM, false);
		
		values.put(Events.RRULE, rRule);
		values.put(Events.RDATE, rDate);
		values.put(Events.EXRULE, exRule);
		values.put(Events.EXDATE, exDate);
		
		if (originalInstanceTime != 0)
			values.put(Events.ORIGINAL_INSTANCE_TIME, originalInstanceTime);
		
		if (attendees!= null)
		{
			boolean isOrganizerSet = false;
			boolean hasAttendeeSet = false;
			
			// The organizer's e-mail goes to ORGANIZER. Any non-organizer entry sets
			// HAS_ATTENDEE_DATA once, and the loop stops as soon as both have been found.
			for(Attendee attendee : attendees)
			{
				if (attendee.isOrganizer == true)
				{
					values.put(Events.ORGANIZER, attendee.email);
					isOrganizerSet = true;
				} else
				{
					if (hasAttendeeSet == false)
					{
						values.put(Events.HAS_ATTENDEE_DATA, 1);
						hasAttendeeSet = true;
					}
				}
				
				if (isOrganizerSet && hasAttendeeSet)
					break;
			}
		}
		
		// Stores the comma-joined, non-organizer attendee e-mails held in the sync state.
		values.put(Events.SYNC_DATA1, syncState.event.getValue());
		values.put(Events.SYNC_DATA8, meetingStatus);
		values.put(Events.ACCESS_LEVEL, accessLevel);
		// Sync_DATA9 - body type: 1 when bodyFormat is 2 (body kept in SYNC_DATA10), otherwise 0
		if(bodyFormat!=null && 2 == Integer.parseInt(bodyFormat)){
			values.put(Events.SYNC_DATA9, 1);
			if(description!=null)
				values.put(Events.SYNC_DATA10, description);
		}
		else {
			values.put(Events.SYNC_DATA9, 0);
			if(description!=null)
				values.put(Events.DESCRIPTION, description);
		}
		
		// The token and flag are written only while the flag is true; otherwise both columns get
		// empty strings.
		if (syncState.flag.getValue()) {
			values.put(Events.SYNC_DATA2, syncState.token.getValue());
			values.put(Events.SYNC_DATA3, syncState.flag.getValue());
		}
		else {
			values.put(Events.SYNC_DATA2, "");
			values.put(Events.SYNC_DATA3, "");
		}

		if (isLargeAttendeeList()) {
			values.put(Events.SYNC_DATA5, 1);
		} else {
			values.put(Events.SYNC_DATA5, 0);
		}

		return values;
	}
	
	/**
	 * Returns null rather than an empty array when there are no reminders, so callers must check
	 * for null.
	 */
	public ContentValues[] toReminderValues()
	{
		ContentValues[] values = null;
		
		if(reminders != null && reminders.size() != 0)
		{
			values = new ContentValues[reminders.size()];
			for (int i = 0 ; i < reminders.size() ; i++)
			{
				values[i] = new ContentValues();
				values[i].put(Reminders.METHOD, reminders.get(i).method);
				values[i].put(Reminders.MINUTES, reminders.get(i).minutes);
			}
		}	
		
		return values;
	}
	
	public ContentValues[] toAttendeeValues()
	{
		ContentValues[] values = null;
		
		if (attendees != null && attendees.size() != 0) {
		
			ArrayList<ContentValues> cvsListForTata = new ArrayList<ContentValues>();
			
			boolean needLimit = isLargeAttendeeList();
			// One entry per attendee, in list order; this array is replaced below when the list is
			// large.
			values = new ContentValues[attendees.size()];
			
			for (int i = 0 ; i < attendees.size() ; i++) {
				values[i] = new ContentValues();
				values[i].put(Attendees.ATTENDEE_NAME, attendees.get(i).name);
				values[i].put(Attendees.ATTENDEE_EMAIL, attendees.get(i).email);
				
				int status = Attendees.ATTENDEE_STATUS_NONE;
				
				// Exchange status 3 maps to accepted, 4 to declined and 2 to tentative. Any other
				// value maps to none.
				switch (attendees.get(i).status) {
				case 3:
					status = Attendees.ATTENDEE_STATUS_ACCEPTED;
					break;
				case 4:
					status = Attendees.ATTENDEE_STATUS_DECLINED;
					break;
				case 2:
					status = Attendees.ATTENDEE_STATUS_TENTATIVE;
					break;
				}
				
				values[i].put(Attendees.ATTENDEE_STATUS, status);
				
				int attendeeType = Attendees.TYPE_NONE;
				
				// Exchange type 1 maps to required and 2 to optional. Anything else maps to
				// TYPE_NONE.
				switch (attendees.get(i).attendeeType) {
				case 1:
					attendeeType = Attendees.TYPE_REQUIRED;
					break;
				case 2:
					attendeeType = Attendees.TYPE_OPTIONAL;
					break;
				}
				
				values[i].put(Attendees.ATTENDEE_TYPE, attendeeType);
				
				if (attendees.get(i).isOrganizer) {
					values[i].put(Attendees.ATTENDEE_RELATIONSHIP, Attendees.RELATIONSHIP_ORGANIZER);
					cvsListForTata.add(values[i]);
				} else {
					// A non-organizer is kept for the reduced list when its e-mail equals
					// account.serverHost, ignoring case.
					if (attendees.get(i).email != null && attendees.get(i).email.equalsIgnoreCase(account.serverHost)) {
						cvsListForTata.add(values[i]);
					}
					
					values[i].put(Attendees.ATTENDEE_RELATIONSHIP, Attendees.RELATIONSHIP_ATTENDEE);
				}
			}
			
			// For example, with 150 attendees, one of them the organizer and none matching
			// serverHost, the result is a single organizer row instead of 150 rows.
			if (needLimit && cvsListForTata != null) {
				if (debug)EasLog.logDebug("EAS_CALMGR","Too many attendees, reduce to organizer and mAccount and attendee size : " + attendees.size());
				if (cvsListForTata.size() == 0) {
					EasLog.d("EAS_CALMGR", "Too many attendees, but cvsListForTata size is 0, attendee size : " + attendees.size());
					// If nothing qualified, one accepted, required attendee row is built from
					// account.certificate and account.serverHost, so the result is never empty.
					ContentValues userData = new ContentValues();
					userData.put(Attendees.ATTENDEE_NAME, account.certificate);
					userData.put(Attendees.ATTENDEE_EMAIL, account.serverHost);
					userData.put(Attendees.ATTENDEE_STATUS, Attendees.ATTENDEE_STATUS_ACCEPTED);
					userData.put(Attendees.ATTENDEE_TYPE, Attendees.TYPE_REQUIRED);
					userData.put(Attendees.ATTENDEE_RELATIONSHIP, Attendees.RELATIONSHIP_ATTENDEE);
					cvsListForTata.add(userData);
				}
				
				values = cvsListForTata.toArray(new ContentValues[cvsListForTata.size()]);
			} else if (cvsListForTata != null) {
				// Clearing does not affect values, which already holds its own references.
				cvsListForTata.clear();
			}
		}
		
		return values;
	}
	
	public boolean isLargeAttendeeList() {
		// The comparison is strictly greater than, so exactly 100 attendees does not count as
		// large.
		return (attendees != null && attendees.size() > 100);
	}
}
