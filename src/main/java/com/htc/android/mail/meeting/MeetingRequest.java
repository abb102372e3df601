/*
 * Models one meeting request or response, with its times, organizer, attendees, classification and
 * sync state. It builds these objects from three sources: synced calendar event records and their
 * exceptions (getMeetingRequests), a MeetingItem (fromItemWithFlag), or a stored mail message read
 * through the content resolver (getMeetingResponseRequest). Each factory starts from the private
 * constructor's defaults and fills fields through setters; these ignore null start and end times,
 * store a classification only when SensitivityHelper accepts it, and skip attendees whose email is
 * already present. Attendee access is serialized on a per-instance lock. createMeetingDescription
 * and setResponseSubjectPrefix then turn a filled request into localized body text and a subject
 * line.
 */
package com.htc.android.mail.meeting;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Base64;

import com.htc.android.mail.Account;
import com.htc.android.mail.R;
import com.htc.android.mail.AddressParser;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Rfc822Token;
import com.htc.android.mail.eassvc.calendar.ExceptionEvent;
import com.htc.android.mail.eassvc.account.ExchangeSyncSources;
import com.htc.android.mail.eassvc.account.FolderInfo;
import com.htc.android.mail.eassvc.data.EventData.Attendee;
import com.htc.android.mail.eassvc.calendar.EventSyncState;
import com.htc.android.mail.eassvc.util.EasCommonUtil;
import com.htc.android.mail.eassvc.util.EasLog;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.util.TimeUtil;
import com.htc.android.mail.util.MailUtils2;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

public class MeetingRequest {

	/**
	 * Read once when the class is initialized, so later changes to DebugFlags.debugLog are not
	 * seen by this class.
	 */
	private static boolean debug = DebugFlags.debugLog;

	/**
	 * Parsed from the FolderInfo or ExceptionEvent id in getMeetingRequests, or read from the
	 * message row's _id in getMeetingResponseRequest.
	 */
	public long eventId;
	/** Description:
	 *  The UID is a globally unique identifier for the appointment. */
	public String uid;
	public long accountId;
	public boolean isCancelled;
	public boolean isException;

	/**
	 * Filled only by getMeetingResponseRequest, from the _instanceType column; otherwise it stays
	 * 0.
	 */
	public int instanceType;
	/** Description:
	 *  Reminder in minutes, -1 when not set. */
	public int reminderMinutes = -1;
	/**
	 * Default 1. fromItemWithFlag overwrites it with the item's busy status, and
	 * getMeetingResponseRequest overwrites it with the _importance column.
	 */
	public int importance = 1;
	/** Description:
	 *  A Boolean value that specifies whether an event is an all-day event. */
	public boolean allDayEvent;
	/** Description:
	 *  Specifies whether the client has responded to the meeting request. */
	public boolean isResponded;
	/** Description:
	 *  A UTC timestamp value that identifies a day that has been changed due to a meeting exception. */
	public long originalInstanceTime;

	public String recurrenceRule;
	public String extraData;
	/**
	 * In getMeetingRequests this is FolderInfo.name, which is the same field isGuidOverlapWithList
	 * compares against; getMeetingResponseRequest rewrites the stored Base64 value as upper-case
	 * hex.
	 */
	public String globalObjId;
	public String subject;
	/** Description:
	 *  The location at which the appointment occurs. */
	public String location;

	/**
	 * The factories set this to the plain subject. In getMeetingResponseRequest it keeps the raw
	 * subject while subject gets the response prefix.
	 */
	public String summary;
	public String description;

	/** Description:
	 *  The latest revision number for appointment. */
	public int sequenceNumber;
	/**
	 * Default 2.5. The factories replace it with the account's server protocol, passing 2.5 to
	 * EasCommonUtil.getDouble as the fallback.
	 */
	private double protocolVersion;
	private String meetingDescription;
	/**
	 * Each instance creates its own state object, and sync data moves between requests only as the
	 * describe() string through setSyncData.
	 */
	private EventSyncState syncData;
	/** Description:
	 *  The email address of the user who sent the message. */
	private String sentByAddress;
	/**
	 * All four start in UTC. Start and end are handed out as copies, while getDtStamp and
	 * getRecurrenceId return the stored objects themselves.
	 */
	private Time startTime,
			endTime,
			dtStamp,
			recurrenceId;
	/** Description:
	 *  Classification value, stored in upper case. */
	private String rfcClassification;

	private String timeZone;
	private String sentByName;
	private String sentByEmail;

	public String responseType;

	/**
	 * Every attendee method synchronizes on this object. Each instance, including copies, gets its
	 * own lock.
	 */
	private Object lock;

	private Person organizer;
	private ArrayList<Person> attendees;

	/**
	 * Shared helper that maps sensitivity values to labels, validates them, and checks the
	 * protocol threshold.
	 */
	private SensitivityHelper validator;

	/**
	 * Defaults for the factories. validator must be assigned before setClassification runs,
	 * because setClassification calls it, and sentByAddress becomes "" so getters never return
	 * null for it. The organizer starts as a Person with empty name and email, which
	 * isOrganizerEmpty still reports as empty.
	 */
	private MeetingRequest() {
		syncData = new EventSyncState();
		startTime = new Time("UTC");
		endTime = new Time("UTC");
		dtStamp = new Time("UTC");
		recurrenceId = new Time("UTC");
		lock = new Object();
		attendees = new ArrayList<Person>();
		validator = SensitivityHelper.getInstance();
		setProtocolVersion(2.5);
		setSentByAddress("");
		setOrganizer("","");
		setMeetingDescription("");
		setClassification(EventSource.Exchange, 0);
	}

	/** Description:
	 * Copies the given request; organizer and attendees are copied into new objects.
	 * @param meetingRequest
	 */
	public MeetingRequest(MeetingRequest meetingRequest) {
		// The copy constructor does not chain to the private constructor. It creates lock,
		// validator and syncData itself before calling the setters below, because
		// setRfcClassification needs validator and setSyncData needs syncData.
		eventId = meetingRequest.eventId;
		accountId = meetingRequest.accountId;
		isCancelled = meetingRequest.isCancelled;
		isException = meetingRequest.isException;

		uid = meetingRequest.uid;
		sequenceNumber = meetingRequest.sequenceNumber;
		instanceType = meetingRequest.instanceType;
		reminderMinutes = meetingRequest.reminderMinutes;
		importance = meetingRequest.importance;
		allDayEvent = meetingRequest.allDayEvent;
		isResponded = meetingRequest.isResponded;
		originalInstanceTime = meetingRequest.originalInstanceTime;
		recurrenceRule = meetingRequest.recurrenceRule;
		extraData = meetingRequest.extraData;
		globalObjId = meetingRequest.globalObjId;
		subject = meetingRequest.subject;
		location = meetingRequest.location;
		summary = meetingRequest.summary;
		description = meetingRequest.description;
		timeZone = meetingRequest.timeZone;
		responseType = meetingRequest.responseType;

		lock = new Object();
		validator = SensitivityHelper.getInstance();
		syncData = new EventSyncState();

		// Sync state is copied as its describe() string. Start and end arrive as copies, dtStamp
		// through getDtStampCopy, and attendees as new Person objects from getAttendees.
		// recurrenceId gets the object returned by getRecurrenceId.
		setSentByAddress(meetingRequest.getSentByAddress());
		setProtocolVersion(meetingRequest.getProtocolVersion());
		setMeetingDescription(meetingRequest.getMeetingDescription());
		setSyncData(meetingRequest.getSyncDataString());
		setStartTime(meetingRequest.getStartTime());
		setEndTime(meetingRequest.getEndTime());
		setDtStamp(meetingRequest.getDtStampCopy());
		setSentByName(meetingRequest.getSentByName());
		setSentByEmail(meetingRequest.getSentByEmail());
		setRecurrenceId(meetingRequest.getRecurrenceId());
		setOrganizerPerson(meetingRequest.getOrganizer());
		setAttendees(meetingRequest.getAttendees());
		setRfcClassification(meetingRequest.getRfcClassification());
	}

	/** Description:
	 *  Protocol version */
	public void setProtocolVersion(double version) {
		protocolVersion = version;
	}

	public double getProtocolVersion() {
		return protocolVersion;
	}

	public void setSentByAddress(String address) {
		// A null address is logged and ignored, so the previous value (initially "" from the
		// private constructor) stays.
		if(address == null)
			EasLog.error("MeetingRequest", "setSentByAddress ERROR: parameter null");
		else
			sentByAddress = address;
	}

	public String getSentByAddress() {
		return sentByAddress;
	}

	public void setSentByName(String sentByName) {
		this.sentByName = sentByName;
	}

	public String getSentByName() {
		return sentByName;
	}

	public void setSentByEmail(String sentByEmail) {
		this.sentByEmail = sentByEmail;
	}

	public String getSentByEmail() {
		return sentByEmail;
	}
	/** Description:
	 *  Returns a copy of the start time */
	public Time getStartTime() {
		// A copy, so callers such as createMeetingDescription can call switchTimezone on it
		// without changing the stored start time.
		return new Time(startTime);
	}

	public void setStartTime(Time startTime) {
		// Null is ignored. A non-null Time is stored by reference, so later changes the caller
		// makes to that object show through here.
		if(null != startTime)
			this.startTime = startTime;
	}

	/** Description:
	 *  Returns a copy of the end time */
	public Time getEndTime() {
		return new Time(endTime);
	}

	public void setEndTime(Time endTime) {
		if(null != endTime)
			this.endTime = endTime;
	}

	public Time getDtStamp() {
		// Returns the stored instance itself; use getDtStampCopy when the caller needs to change
		// the value without affecting this request.
		return this.dtStamp;
	}

	public Time getDtStampCopy() {
		return new Time(dtStamp);
	}

	public void setDtStamp(Time dtStamp) {
		this.dtStamp = dtStamp;
	}

	public void setRecurrenceId(Time _recurrenceId) {
		this.recurrenceId = _recurrenceId;
	}

	public Time getRecurrenceId() {
		return this.recurrenceId;
	}

	public void setClassification(EventSource type, int sensitivity) {
		// Maps the source and numeric sensitivity to a label through SensitivityHelper. An empty
		// label is logged and leaves the previous classification; otherwise setRfcClassification
		// validates the label again before storing it.
		String label = validator.getSensitivityLabel(type, sensitivity);
		if(TextUtils.isEmpty(label)) EasLog.error("MeetingRequest", "setRfcClassification: invalid: "+sensitivity);
		else setRfcClassification(label);
	}

	public boolean isProtocolVersionValid() {
		// The threshold itself belongs to SensitivityHelper; this only passes the current protocol
		// version.
		return validator.isAboveThreshold(this.getProtocolVersion());
	}

	/** Description:
	 *  Stores the classification in upper case if it is valid.
	 * @param classification
	 */
	public void setRfcClassification(String classification) {
		// A rejected value is logged and the previous classification stays. An accepted value is
		// stored upper-cased, so a label accepted in lower case is returned in upper case by
		// getRfcClassification.
		if(!validator.isValidSensitivity(classification)) EasLog.error("MeetingRequest", accountId, "setRfcClassification invalid");
		else rfcClassification = classification.toUpperCase();
	}

	public String getRfcClassification() {
		return this.rfcClassification;
	}

	public String getTimeZone2() {
		return this.timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public String getSyncDataString() {
		// Returns null when there is no state object or it holds no event; otherwise returns the
		// event's describe() text or value array.
		if (syncData != null && syncData.event != null) return syncData.event.describe();
		else return null;
	}

	public String[] getSyncDataList() {
		if (syncData != null && syncData.event != null) return syncData.event.getValues();
		else return null;
	}

	public void setSyncData(String syncString) {
		// If there is no event object, this does nothing and the string is dropped without a log.
		if (syncData != null && syncData.event != null) {
			syncData.event.setValue(syncString);
		}
	}

	public boolean isOrganizerEmpty() {
		// An organizer counts as empty when it is missing or its email is null or empty; a name
		// alone does not count.
		return organizer == null || TextUtils.isEmpty(organizer.email);
	}

	public Person getOrganizer() {
		// Returns a new Person, so changing the result does not affect the stored organizer.
		return organizer == null ? null : new Person(organizer.name, organizer.email);
	}

	public void setOrganizer(String name,String email) {
		// Updates the existing Person in place. Copies handed out earlier by getOrganizer do not
		// see the change.
		if(organizer == null) {
			organizer = new Person(name, email);
		} else {
			this.organizer.name = name;
			this.organizer.email = email;
		}
	}

	public void setOrganizerPerson(Person p) {
		// Unlike setOrganizer, a null Person is ignored, and the fields are copied so the caller's
		// object is not stored.
		if(p != null) {
			if(organizer == null) {
				organizer = new Person(p.name, p.email);
			} else {
				this.organizer.name = p.name;
				this.organizer.email = p.email;
			}
		}
	}

	public String getOrganizerString() {
		// Returns "" when there is no organizer; formatPerson also returns "" when the organizer's
		// email is null.
		return organizer == null ? "" : Person.formatPerson(organizer);
	}

	public ArrayList<Person> getAttendees() {
		// Builds a list of new Person objects under the lock, so callers can read or change it
		// without holding the lock.
		synchronized (lock) {
			if(attendees == null) return null;
			ArrayList<Person> copy = new ArrayList<Person>(attendees.size());
			for(Person p : attendees) {
				copy.add(new Person(p.name, p.email));
			}
			return copy;
		}
	}

	public void setAttendees(ArrayList<Person> list) {
		synchronized (lock) {
			// A null list is ignored. Otherwise the contents are replaced with the given Person
			// objects themselves, and unlike addAttendeeEntry there is no duplicate-email check.
			if(null != list) {
				if(attendees == null) attendees = new ArrayList<Person>();
				attendees.clear();
				for(Person p : list) {
					attendees.add(p);
				}
			}
		}
	}

	public void addAttendee(String name, String email) {
		addAttendeeEntry(new Person(name, email));
	}

	public void addAttendeeEntry(Person p) {
		if(p != null) {synchronized (lock) {
			if(attendees == null) attendees = new ArrayList<Person>();
			if(!containsAttendee(p)) attendees.add(p);
		}}
	}

	public String getAttendeesString() {
		synchronized (lock) {
			// Returns "" for a missing or empty list; otherwise entries are joined by
			// Person.formatPersonList.
			return attendees == null || attendees.isEmpty() ? "" : Person.formatPersonList(attendees);
		}
	}

	public boolean hasAttendeeEmail(String address) {synchronized (lock) {
		// The match ignores case. An empty address, or attendees with null email, never match.
		if(TextUtils.isEmpty(address) || attendees == null) return false;
		for(Person p : attendees) {
			if(p.email != null && p.email.equalsIgnoreCase(address)) {
				return true;
			}
		}
		return false;
	}}

	public boolean containsAttendee(Person find) {
		if(find == null) return false;
		return hasAttendeeEmail(find.email);
	}

	public boolean isAttendeesEmpty() {synchronized (lock) {
		return attendees == null || attendees.isEmpty();
	}}

	/**
	 * True only when the list is non-empty and every attendee's email equals myAddress, ignoring
	 * case. For example, [me@x, ME@X] with "me@x" gives true, and [me@x, you@x] gives false. An
	 * attendee with a null email makes the result false.
	 */
	public boolean isOnlyAttendee(String myAddress) {
		if(TextUtils.isEmpty(myAddress))
			return false;
		synchronized (lock) {
			if(attendees == null || attendees.isEmpty())
				return false;

			for(Person p : attendees) {
				if(!myAddress.equalsIgnoreCase(p.email))
					return false;
			}
			return true;
		}
	}

	public int removeAttendees(String address) {synchronized (lock) {
		if(TextUtils.isEmpty(address)) return 0;
		// isAttendeesEmpty synchronizes on the same lock again; this is allowed because monitors
		// are reentrant.
		if(isAttendeesEmpty()) return 0;
		if(attendees == null) return 0;
		int result = 0;
		// Matches are collected first and removed afterwards, because removing inside the for-each
		// loop would throw ConcurrentModificationException. Person does not override equals, so
		// removeAll removes exactly the collected objects. For example, entries "a@x" and "A@X"
		// removed with "a@x" return 2.
		ArrayList<Person> toDelete = null;
		for(Person p : attendees) {
			if(!TextUtils.isEmpty(p.email) && p.email.equalsIgnoreCase(address)) {
				if(toDelete == null) toDelete = new ArrayList<Person>();
				toDelete.add(p);
			}
		}
		if(toDelete != null && !toDelete.isEmpty()) {
			result = toDelete.size();
			attendees.removeAll(toDelete);
		}
		return result;
	}}

	public void clearAttendees() {synchronized (lock) {
		if(attendees != null) attendees.clear();
	}}


	public String getMeetingDescription() {
		return meetingDescription;
	}

	public void setMeetingDescription(String meetingDescription) {
		this.meetingDescription = meetingDescription;
	}

	/**
	 * Clears the stored description first, so a messageClass other than 6 or 5 leaves it "". The
	 * built text is stored and also returned.
	 */
	public String createMeetingDescription(int messageClass, Context context){
		if(debug)EasLog.debug("MeetingRequest", accountId, "createMeetingInformation: "+messageClass);
		this.setMeetingDescription("");
		StringBuilder mdString = new StringBuilder();
		if( messageClass == 6){
			String tz = timeZone;
			// With no event time zone, the text uses the device's current zone after logging an
			// error.
			if (TextUtils.isEmpty(tz)) {
				EasLog.error("MeetingRequest", "getMeetingDescription ERROR: Timezone null");
				tz = android.text.format.Time.getCurrentTimezone();
			}

			// These are copies from the getters, so switchTimezone converts only the local values
			// to wall-clock time in tz; the stored UTC times stay unchanged.
			Time startTime = this.getStartTime();
			Time endTime = this.getEndTime();
			startTime.switchTimezone(tz);
			endTime.switchTimezone(tz);
			// java.util.TimeZone.getTimeZone returns GMT for an id it does not recognize, so the
			// display name can differ from tz.
			TimeZone timeZone = TimeZone.getTimeZone(tz);
			// A recurring meeting gets one "when" line with the start and a recurring label. A
			// single meeting gets separate start and end lines, each written only when its
			// formatted text is non-empty.
			boolean isRecurringMeeting = !TextUtils.isEmpty(this.recurrenceRule);

			String organizer = "";
			if (this.organizer != null) {
				organizer = this.organizer.toDisplayString();
				if(organizer == null) organizer = "";
			}

			String dateStartTimeString, dateEndTimeString,
			venue = this.location;

			dateStartTimeString = TimeUtil.formatDateTimeString(startTime);
			dateEndTimeString   = TimeUtil.formatDateTimeString(endTime);

			if (!TextUtils.isEmpty(organizer)) {
				mdString.append(context.getString(R.string.meeting_organizer))
					.append(" ").append(organizer).append("\n");
			}
			if (isRecurringMeeting) {
				String starttime = context.getString(R.string.meeting_when);
				String recurringLevel = context.getString(R.string.meeting_recurring);
				mdString.append(starttime).append(" ").append(dateStartTimeString)
					.append(" ").append(timeZone.getDisplayName())
					.append(" (").append(recurringLevel).append(")").append("\n");
			} else {
				String starttime = context.getString(R.string.meeting_start_time);
				String endtime = context.getString(R.string.meeting_end_time);
				if (!TextUtils.isEmpty(dateStartTimeString)) {
					mdString.append(starttime).append(" ").append(dateStartTimeString)
						.append(" ").append(timeZone.getDisplayName()).append("\n");
				}
				if (!TextUtils.isEmpty(dateEndTimeString)) {
					mdString.append(endtime).append(" ").append(dateEndTimeString)
						.append(" ").append(timeZone.getDisplayName()).append("\n");
				}
			}
			if (!TextUtils.isEmpty(venue))mdString.append(context.getString(R.string.meeting_location)).append(venue).append("\n");
			// A separator line and blank lines follow the header block in every messageClass 6
			// text, even when no header line was written.
			mdString.append("\n").append("*~*~*~*~*~*~*~*~*~*").append("\n\n");
		} else if (messageClass == 5) {
			// Uses the device's default zone and the user's date and time formats, not the event's
			// timeZone field.
			TimeZone tz = Calendar.getInstance().getTimeZone();
			DateFormat df = android.text.format.DateFormat.getDateFormat(context);
			Date dStartTime = (Calendar.getInstance().getTime());
			Date dEndTime = (Calendar.getInstance().getTime());
			// The Date objects only hold values: setTime overwrites them with the epoch
			// milliseconds of the stored times, and toMillis(false) takes the Time's isDst flag
			// into account.
			dStartTime.setTime(this.getStartTime().toMillis(false));
			dEndTime.setTime(this.getEndTime().toMillis(false));
			mdString.append(context.getString(R.string.compose_propose_newtime_prefix))
				.append(df.format(dStartTime)).append(" ").append(android.text.format.DateFormat.getTimeFormat(context).format(dStartTime))
				.append(" - ").append(df.format(dEndTime)).append(" ").append(android.text.format.DateFormat.getTimeFormat(context).format(dEndTime))
				.append(" ").append(tz.getDisplayName()).append("\n\n");
		}
		if(DebugFlags.verboseLog) EasLog.debug("MeetingRequest", accountId, "getMeetingDescription:\n"+mdString.toString());
		this.setMeetingDescription(mdString.toString());
		return this.getMeetingDescription();
	}

	public boolean isGuidOverlapWithList(ArrayList<FolderInfo> list) {
		// A null list gives false. The comparison is exact and case-sensitive against
		// FolderInfo.name, and an empty globalObjId is logged and also gives false.
		if(list == null) return false;
		if(!TextUtils.isEmpty(globalObjId)) {
			for(FolderInfo f : list) {
				if(f != null && globalObjId.equals(f.name)) {
					return true;
				}
			}
		} else {
			EasLog.warn("MeetingRequest", "isGUIDOverlapWithAddEventList: globalObjId is null");
		}
		return false;
	}

	public static MeetingRequest[] getMeetingRequests(ExchangeSyncSources sources, ArrayList<FolderInfo> createEvent, boolean encode) {
		// Returns null for null or empty input, but an empty array when events exist and none
		// produce a request.
		if (createEvent == null || createEvent.isEmpty()) return null;
		if(debug) EasLog.debug("MeetingRequest", sources, "> getMeetingRequest: "+createEvent.size());
		ArrayList<MeetingRequest> list = new ArrayList<MeetingRequest>();
		for (FolderInfo event : createEvent) {
			if(debug) EasLog.debug("MeetingRequest", sources, "getMeetingRequest: parentId "+event.id);
			// Only events flagged with sendRequest produce a main request; their exceptions are
			// checked separately below.
			if (event.sendRequest) {
				MeetingRequest r = new MeetingRequest();
				r.isException = false;
				// Long.parseLong throws NumberFormatException for a non-numeric id, and that
				// exception leaves this method.
				r.eventId = Long.parseLong(event.id);
				r.uid = event.uid;

				r.accountId = sources.account.accountId;
				r.globalObjId = event.name;
				r.isCancelled = event.cancelled;
				r.allDayEvent = event.allDayEvent;
				r.subject = event.subject;
				r.summary = event.subject;
				r.location = event.location;
				r.recurrenceRule = event.recurrenceRule;
				r.reminderMinutes = (int) event.reminder;

				// decodeIfEncoded turns the body into plain text when the body type is 2; other
				// types are kept as they are.
				r.description = decodeIfEncoded(event.body, String.valueOf(event.bodyType));

				// An invalid organizer email ends the whole call with null, which also discards
				// requests already built for earlier events.
				if(!EasCommonUtil.isEmailAddress(event.organizerEmail)) {
					EasLog.error("MeetingRequest", sources, "getMeetingRequest ERROR: organizer email invalid");
					return null;
				}
				r.setOrganizer(event.organizerName, event.organizerEmail);

				// addAttendeeEntry skips repeated emails, so duplicate attendees in the source
				// collapse to one entry.
				for (Attendee a: event.attendees) {
					r.addAttendeeEntry(new Person(a.name, a.email));
				}

				// The sync string is copied only when non-empty, so otherwise the request keeps
				// its own default state.
				if (event.syncData != null && event.syncData.event != null) {
					String sdata = event.syncData.event.describe();
					if (!TextUtils.isEmpty(sdata)) {
						r.setSyncData(sdata);
					}
				}
				r.setProtocolVersion(EasCommonUtil.getDouble(sources.account.statusText, 2.5));
				r.setClassification(EventSource.Exchange, event.sensitivity);

				r.setTimeZone(event.timeZone);

				// Times are parsed into UTC Time objects. Android's Time.parse throws
				// TimeFormatException on a malformed string, and that exception is not caught
				// here.
				Time startTime = new Time("UTC");
				startTime.parse(event.startTime);
				r.setStartTime(startTime);

				Time endTime = new Time("UTC");
				endTime.parse(event.endTime);
				r.setEndTime(endTime);

				Time dtStamp = new Time("UTC");
				dtStamp.parse(event.dtStamp);
				r.setDtStamp(dtStamp);
				// Replaces null subject, summary, location and description with "" and only logs
				// other empty fields.
				checkPropertiesEmpty(sources.account.accountId, r);
				list.add(r);
			}

			// Exceptions are processed only when encode is true. Each one produces a request when
			// either the parent or the exception is flagged, and it takes uid, globalObjId,
			// organizer and time zone from the parent.
			if (encode
					&& event.exceptions != null && !event.exceptions.isEmpty()) {
					for (ExceptionEvent e : event.exceptions) {
						if (event.sendRequest || e.sendRequest) {
							if(debug) EasLog.debug("MeetingRequest", sources, "getMeetingRequest: exceptionId "+e.id);
							MeetingRequest r = new MeetingRequest();
							r.isException = true;
							r.eventId = Long.parseLong(e.id);
							r.accountId = sources.account.accountId;

							r.isCancelled = e.cancelled;
							r.allDayEvent = e.allDayEvent;
							r.subject = e.subject;
							r.summary = e.subject;
							r.location = e.location;
							r.reminderMinutes = (int) e.reminder;
							r.uid = event.uid;
							r.globalObjId = event.name;
							r.setProtocolVersion(EasCommonUtil.getDouble(sources.account.statusText, 2.5));

							r.description = decodeIfEncoded(e.body, String.valueOf(e.bodyType));

							r.setOrganizer(event.organizerName, event.organizerEmail);

			                // The original instance time is parsed as UTC into epoch milliseconds.
			                // It stays 0 when the string is empty, which the check below logs.
			                final String extExceptionTime = e.originalInstanceTime;
			            	if (!TextUtils.isEmpty(extExceptionTime)) {
			            		final Time originalTime = new Time("UTC");
			                    originalTime.parse(extExceptionTime);
			                    r.originalInstanceTime = originalTime.toMillis(false);
			            	}

			                if (r.originalInstanceTime <= 0 && debug) {
			                	EasLog.debug("MeetingRequest", sources, "getMeetingRequest: originalInstanceTime null" );
			                }

			                for (Attendee a: e.attendees) {
			                	r.addAttendeeEntry(new Person(a.name, a.email));
							}

							// A new exception has no sync state of its own yet, so the parent's
							// state string is used instead.
							if (e.syncData != null && e.syncData.isNew()) {
								if(debug) EasLog.debug("MeetingRequest", sources, "getMeetingRequest: new exception event: "+r.eventId);
								//use parent's sync data
								if (event.syncData != null && event.syncData.event != null) {
									r.setSyncData(event.syncData.event.describe());
								} else {
									EasLog.error("MeetingRequest", sources, "getMeetingRequest: event.syncData == NULL");
								}
							} else {
								 if (e.syncData != null && e.syncData.event != null) {
									 String syncData = e.syncData.event.describe();
									 r.setSyncData(syncData);
								 } else {
									EasLog.error("MeetingRequest", sources, "getMeetingRequest: exception.syncData == NULL");
								}
							}
							r.setClassification(EventSource.Exchange, e.sensitivity);
							r.setTimeZone(event.timeZone);

							Time startTime = new Time("UTC");
							startTime.parse(e.startTime);
							r.setStartTime(startTime);

							Time endTime = new Time("UTC");
							endTime.parse(e.endTime);
							r.setEndTime(endTime);

							Time dtStamp = new Time("UTC");
							// A missing exception timestamp falls back to the current time, while
							// the main event above always parses its string.
							if (TextUtils.isEmpty(e.dtStamp)) {
								dtStamp.setToNow();
							} else {
								dtStamp.parse(e.dtStamp);
							}
							r.setDtStamp(dtStamp);
							checkPropertiesEmpty(sources.account.accountId, r);
							list.add(r);
						}
					} // end for loop exceptionEvents
			}
		} // end for loop createEvent
		if(debug) EasLog.debug("MeetingRequest", sources, "< getMeetingRequest: "+list.size());
		// Main requests and their exceptions keep the order in which they were built: each event,
		// followed by its qualifying exceptions.
		return list.toArray(new MeetingRequest[0]);
	}

	public static MeetingRequest fromItem(MeetingItem item) {
		// Same as fromItemWithFlag with encode true, which is passed on to getGlobalObjId.
		return fromItemWithFlag(item, true);
	}

	public static MeetingRequest fromItemWithFlag(MeetingItem item, boolean encode) {{
		// Returns null for a null item; otherwise the result always has at least the constructor
		// defaults.
		if(item == null) {
			EasLog.error("MeetingRequest", "getMeetingRequest ERROR: item null");
			return null;
		}
		MeetingRequest r = new MeetingRequest();
		r.uid = item.getSyncId();
		r.subject = item.getSubject();
		r.summary = item.getSubject();

		r.description = item.getPlainTextBody();

		r.location = item.getLocation();
		r.allDayEvent = item.isAllDay();
		r.importance = item.getBusyStatus();
		r.globalObjId = item.getGlobalObjId(encode);
		// The item's reminder is divided by 60 with integer division, so 900 gives 15 and 90 gives
		// 1.
		r.reminderMinutes = item.getReminder()/60;

		r.setProtocolVersion(item.getProtocolVersion());
		r.setClassification(EventSource.Exchange, item.getResponseStatus());

		String organizerEmail = item.getOrganizerEmail();
		String organizerName = item.getOrganizerName();
		// When the item has no organizer name, the email is used as the name too.
		r.setOrganizer(organizerName == null ? organizerEmail : organizerName, organizerEmail);

		r.setSentByAddress(item.getSentByAddress());

		String attendeesString = item.getAttendees();
		if(!TextUtils.isEmpty(attendeesString)) {
			// The attendee string is split into addresses by AddressParser. Each address becomes a
			// Person, and repeated emails are skipped.
			ArrayList<Rfc822Token> attendees = AddressParser.parse(attendeesString, true, "utf-8", "utf-8");
			if(attendees != null) {
				for(Rfc822Token rr : attendees) {
					r.addAttendeeEntry(new Person(rr.name, rr.address));
				}
			}
		} else {
			EasLog.error("MeetingRequest", "getMeetingRequest ERROR: item attendee null");
		}

		r.setSentByName(item.getOriginalStartTime());
		r.setSentByEmail(item.getOriginalEndTime());

		Time startTime = item.getStartTime();
		r.setStartTime(startTime);
		Time endTime = item.getEndTime();
		r.setEndTime(endTime);
		// The timestamp is always the current time, not a value read from the item.
		Time dtStamp = new Time("UTC");
		dtStamp.setToNow();
		r.setDtStamp(dtStamp);
		return r;
	}}

	/**
	 * Reads one stored message by id and turns it into a response request with a prefixed subject,
	 * the account as attendee, and a plain-text description. Returns null when the row is missing
	 * or any step throws.
	 */
	public static MeetingRequest getMeetingResponseRequest(
			int responseType, Account account, long messageId, Context context) {
		if(debug) EasLog.debug("MeetingRequest", account.getAccountId(), "> getMeetingRespRequest: "+responseType+","+messageId);
		MeetingRequest request = null;
		Cursor cursor = null;
		Cursor parts = null;
		try {
			String cols[] = {
					"_id",
					"_uid",
					"_account",
					"_location",
					"_subject",
					"_importance",
					"_instanceType",
					"_reminder",
					"_sensitivity",
					"_subject",
					"_globalObjId",
					"_allDayEvent",
					"_organizer",
					"_startTime",
					"_endTime",
					"_dtstamp",
					"_recurrenceId",
			};
			Uri.Builder builder = MailProviderContract.messages.buildUpon();
			builder.appendEncodedPath(Long.toString(messageId));
			// The message id is appended to the messages URI, so at most one row is expected and
			// only the first is read.
			cursor = context.getContentResolver().query(builder.build(),
					cols, null, null, null);

			if (cursor != null && cursor.moveToFirst()) {
				request = new MeetingRequest();
				request.eventId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
				request.uid = cursor.getString(cursor.getColumnIndexOrThrow("_uid"));
				request.accountId = cursor.getLong(cursor.getColumnIndexOrThrow("_account"));

				request.location = cursor.getString(cursor.getColumnIndexOrThrow("_location"));
				request.summary = cursor.getString(cursor.getColumnIndexOrThrow("_subject"));
				// The numeric response type is turned into a message-class string by MeetingUtil.
				request.responseType = MeetingUtil.getMessageClass(responseType);
				request.importance = cursor.getInt(cursor.getColumnIndexOrThrow("_importance"));
				request.instanceType = cursor.getInt(cursor.getColumnIndexOrThrow("_instanceType"));
				request.reminderMinutes = cursor.getInt(cursor.getColumnIndexOrThrow("_reminder"));

				request.setProtocolVersion(EasCommonUtil.getDouble(account.getEasServerProtocol(), 2.5));
				int sensitivity = cursor.getInt(cursor.getColumnIndexOrThrow("_sensitivity"));
				request.setClassification(EventSource.Exchange, sensitivity);

				String subject = cursor.getString(cursor.getColumnIndexOrThrow("_subject"));
				String prefix = null;
				// 1 accepted, 3 declined, 2 tentative
				if (responseType == 1) {
					prefix = context.getString(R.string.compose_reply_meeting_accepted_prefix);
				} else if (responseType == 3) {
					prefix = context.getString(R.string.compose_reply_meeting_declined_prefix);
				} else if (responseType == 2) {
					prefix = context.getString(R.string.compose_reply_meeting_tentatived_prefix);
				}
				// The prefix and subject are joined with a space, so an empty subject gives the
				// prefix followed by one space.
				request.subject = prefix + " " + (TextUtils.isEmpty(subject) ? "" : subject);

				String globalObjId = cursor.getString(cursor.getColumnIndexOrThrow("_globalObjId"));
				// An empty id is kept as it is. Otherwise the Base64 value is decoded and
				// rewritten as upper-case hex: bytes 0x04 and 0xAB give "04AB". Formatter adds 256
				// to a negative byte under %X, so -85 prints as "AB".
				if(TextUtils.isEmpty(globalObjId)) {
					request.globalObjId = globalObjId;
				} else {
					// stored as Base64, sent as upper-case hex
					byte bytes[] = null;
					if (!TextUtils.isEmpty(globalObjId)) {
						bytes = Base64.decode(globalObjId.getBytes(), Base64.DEFAULT);
					}
					if(bytes != null){
						StringBuffer sb = new StringBuffer();
						for (int i = 0; i < bytes.length; i++) {
							sb.append(String.format(Locale.US,"%02X", bytes[i]));
						}
						globalObjId = sb.toString();
					}
				}
				if(!TextUtils.isEmpty(globalObjId)) {
					request.globalObjId = globalObjId;
				}

				String allDayEvent = cursor.getString(cursor.getColumnIndexOrThrow("_allDayEvent"));
				// "1" gives true and any other non-empty text gives false; a null or empty column
				// leaves the default false.
				if(!TextUtils.isEmpty(allDayEvent)) request.allDayEvent = "1".equals(allDayEvent) ? true : false;

				String organizer = cursor.getString(cursor.getColumnIndexOrThrow("_organizer"));
				// Only the first parsed address becomes the organizer, and any further addresses
				// are ignored.
				ArrayList<Rfc822Token> organizerList = AddressParser.parse(organizer, true, "utf-8", "utf-8");
				if (organizerList != null && organizerList.size() > 0) {
					request.setOrganizer(organizerList.get(0).name, organizerList.get(0).address);
				} else if (TextUtils.isEmpty(organizer)) {
					if(debug) EasLog.debug("MeetingRequest", "getMeetingRespRequest: organizer null");
				} else {
					if(debug) EasLog.debug("MeetingRequest", "getMeetingRespRequest: organizerList null");
				}

				String email = account.getEmailAddress();
				// Every address parsed from the account's email setting is added as an attendee.
				if(!TextUtils.isEmpty(email)) {
					ArrayList<Rfc822Token> list = AddressParser.parse(email, true, "utf-8", "utf-8");
					if(null != list) {
						for(Rfc822Token rr : list) {
							request.addAttendeeEntry(new Person(rr.name, rr.address));
						}
					}
				}

				String startTime = cursor.getString(cursor.getColumnIndexOrThrow("_startTime"));
				// Each stored time string is turned into epoch milliseconds by TimeUtil and
				// wrapped in a UTC Time. An empty column leaves the constructor's default Time in
				// place.
				if (!TextUtils.isEmpty(startTime)) {
					long l = TimeUtil.parseDateTimeToMillis(startTime);
					Time t = new Time("UTC");
					t.set(l);
					request.setStartTime(t);
				}

				String endTime = cursor.getString(cursor.getColumnIndexOrThrow("_endTime"));
				if (!TextUtils.isEmpty(endTime)) {
					long l = TimeUtil.parseDateTimeToMillis(endTime);
					Time t = new Time("UTC");
					t.set(l);
					request.setEndTime(t);
				}

				String dtstamp = cursor.getString(cursor.getColumnIndexOrThrow("_dtstamp"));
				if(!TextUtils.isEmpty(dtstamp)) {
					long l = TimeUtil.parseDateTimeToMillis(dtstamp);
					Time t = new Time("UTC");
					t.set(l);
					request.setDtStamp(t);
				}

				String recurrenceId = cursor.getString(cursor.getColumnIndexOrThrow("_recurrenceId"));
				if(!TextUtils.isEmpty(recurrenceId)) {
					long l = TimeUtil.parseDateTimeToMillis(recurrenceId);
					Time t = new Time("UTC");
					t.set(l);
					request.setRecurrenceId(t);
				}

				String empty = "";
				String projection[] = {
						"_mimetype",
						"_text",
				};

				// Message parts are queried by the same message id to find the body text.
				builder = MailProviderContract.partsMsgId.buildUpon();
				builder.appendEncodedPath(Long.toString(messageId));
				parts = context.getContentResolver().query(builder.build(),
						projection, null, null, null);
				if(null != parts) {
					if (parts.moveToFirst()) {
						// The first part whose type is text/plain or text/html wins, and HTML is
						// converted to plain text. Empty text gives "". Parts with other or empty
						// types are skipped, and continue still moves on through moveToNext in the
						// loop condition.
						do {
							String mimetype = parts.getString(parts.getColumnIndexOrThrow("_mimetype"));
							if(TextUtils.isEmpty(mimetype)) continue;
							if("text/html".equals(mimetype) || "text/plain".equals(mimetype)) {
								String desc = parts.getString(parts.getColumnIndexOrThrow("_text"));
								if(TextUtils.isEmpty(desc)) desc = empty;
								else if("text/html".equals(mimetype)) {
									desc = MailUtils2.htmlToPlainText(desc, false);
								}
								request.description = desc;
								break;
							}
						} while(parts.moveToNext());
					}
				}
			} else {
				EasLog.error("MeetingRequest", "getMeetingRespRequest error: query message");
			}
		} catch (Exception e) {
			e.printStackTrace();
			request = null;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if(parts != null && !parts.isClosed()) {
				parts.close();
			}
		}
		if(debug && request != null) EasLog.debug("MeetingRequest", "< getMeetingRespRequest: "+request.eventId+","+request.uid);
		return request;
	}

	/**
	 * The type string is parsed as an integer. Type 2 converts HTML to plain text; a non-numeric
	 * type prints the stack trace and returns the text unchanged.
	 */
	private static String decodeIfEncoded(String original, String type) {
		try {
			int nType = Integer.parseInt(type);
			// type 2 is HTML
			if(nType == 2) original = MailUtils2.htmlToPlainText(original);
		} catch(Exception e) {e.printStackTrace();}
		return original;
	}

	/**
	 * Null text fields become "" so later code can use them without null checks. Empty
	 * globalObjId, time zone, organizer and attendees are only logged, with the exception flag.
	 */
	private static void checkPropertiesEmpty(long accountId, MeetingRequest event){
		if(event == null) {
			EasLog.error("MeetingRequest", accountId, "checkPropertiesEmpty: request empty");
			return;
		}
		boolean isException = event.isException;
		if(TextUtils.isEmpty(event.globalObjId))EasLog.info("MeetingRequest", accountId, "checkPropertiesEmpty: globalObjId empty " + isException);
		if(event.subject == null) {
			EasLog.info("MeetingRequest", accountId, "checkPropertiesEmpty: subject empty " + isException);
			event.subject = "";
		}
		if(event.summary == null){
			EasLog.info("MeetingRequest", accountId, "checkPropertiesEmpty: summary empty " + isException);
			event.summary = "";
		}
		if(event.location == null){
			EasLog.info("MeetingRequest", accountId, "checkPropertiesEmpty: location empty " + isException);
			event.location = "";
		}
		if(event.description == null){
			EasLog.info("MeetingRequest", accountId, "checkPropertiesEmpty: description empty " + isException);
			event.description = "";
		}
		if(TextUtils.isEmpty(event.getTimeZone2()))EasLog.info("MeetingRequest", accountId, "checkPropertiesEmpty: time zone empty " + isException);
		if(event.isOrganizerEmpty())EasLog.info("MeetingRequest", accountId, "checkPropertiesEmpty: organizer empty " + isException);
		if(event.isAttendeesEmpty())EasLog.info("MeetingRequest", accountId, "checkPropertiesEmpty: attendee empty " + isException);
	}

	/**
	 * Replaces any response prefix in the request's subject with the one for the given response.
	 * @param context: used to load the prefix strings
	 * @param request: the request whose subject is changed
	 * @param response : the type of response
	 */
	public static void setResponseSubjectPrefix(Context context, MeetingRequest request, int response) {
		// A null context or request is logged and the subject is left unchanged.
		if (context == null) {
			EasLog.info("MeetingRequest", ">setResponseSubjectPrefix : context is null");
			return;
		} else if (request == null) {
			EasLog.info("MeetingRequest", ">setResponseSubjectPrefix : request is null");
			return;
		}
		StringBuilder mailstring = new StringBuilder();
		String responsePrefix = "";
		String subject = request.subject;
		if(TextUtils.isEmpty(subject)) subject = "";
		String string_prefix_accepted = context.getString(R.string.compose_reply_meeting_accepted_prefix);
		String string_prefix_declined = context.getString(R.string.compose_reply_meeting_declined_prefix);
		String string_prefix_tentatived = context.getString(R.string.compose_reply_meeting_tentatived_prefix);
		// String.replaceAll treats each prefix as a regular expression and removes every match
		// anywhere in the subject, not only at its start.
		subject = subject.replaceAll(string_prefix_accepted, "");
		subject = subject.replaceAll(string_prefix_declined, "");
		subject = subject.replaceAll(string_prefix_tentatived, "");
		// 1 accepted, 3 declined, 2 tentative
		if(response == 1){
			responsePrefix = string_prefix_accepted;
		} else if(response == 3){
			responsePrefix = string_prefix_declined;
		}else if(response == 2){
			responsePrefix = string_prefix_tentatived;
		}
		// No space is added here. With accepted prefix A and declined prefix D, "A Team sync" with
		// response 3 becomes "D Team sync", because the space after A survives the removal.
		mailstring.append(responsePrefix).append(subject);
		request.subject = mailstring.toString();
	}

	/**
	 * Tells SensitivityHelper.getSensitivityLabel which scheme the numeric sensitivity comes from;
	 * the factories here pass Exchange.
	 */
	public static enum EventSource {
		CalendarContract,
		Exchange,
	}

	/**
	 * Mutable name and email pair. It does not override equals, so list operations compare objects
	 * by identity, while email matching is done explicitly in hasAttendeeEmail.
	 */
	public static class Person {

		public String name;
		public String email;

		public Person(String email){
			this(null, email);
		}

		public Person(String name, String email) {
			this.name = name;
			this.email = email;
		}

		public String toDisplayString() {
			return formatPerson(this);
		}

		/**
		 * With name null and email "a.b@host", the result is "\"a.b\" <a.b@host>", using the part
		 * before the first '@' as the name. A null Person or email is logged and gives "".
		 */
		public static String formatPerson(final Person p) {
			String toString = "";
			if(p != null && p.email != null) {
				String name = p.name;
				String email = p.email;
				if(TextUtils.isEmpty(name)) {
					String[] split = email.split("@");
					if(split != null) name = split[0];
				}
				StringBuilder builder = new StringBuilder();
				builder.append("\"").append(name).append("\" <")
					.append(email).append(">");
				toString = builder.toString();
			} else {
				EasLog.error("MeetingRequest", "createString: Person null");
			}
			return toString;
		}

		public static String formatPersonList(ArrayList<Person> persons) {
			// Entries are joined with ", ", and entries that format to "" are skipped. A null or
			// empty list gives "", but a non-empty list whose entries all format to "" gives null.
			String toString = null;
			if(persons != null && !persons.isEmpty()) {
				StringBuilder builder = null;
				final String coma = ", ";
				for(Person p : persons) {
					String s = Person.formatPerson(p);
					if(!TextUtils.isEmpty(s)) {
						if(builder == null) {
							builder = new StringBuilder();
							builder.append(s);
						} else {
							builder.append(coma).append(s);
						}
					}
				}
				if(builder != null) toString = builder.toString();
			} else {
				EasLog.error("MeetingRequest", "createString: list null");
				toString = "";
			}
			return toString;
		}

		public String getDisplayName() {
			String n = "";
			// Returns the name, or the part of the email before the first '@' when the name is
			// empty.
			if(!TextUtils.isEmpty(name)) {
				n = name;
			} else {
				String[] split = email.split("@");
				if(split != null) n = split[0];
			}

			return n;
		}
	}
}
