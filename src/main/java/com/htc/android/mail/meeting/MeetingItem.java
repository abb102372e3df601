/*
 * Collects the data for one meeting so it can be sent over Exchange ActiveSync, and builds that
 * data from an Intent plus an Account. getMeetingItemFromIntent checks its inputs, starts from the
 * defaults the constructor sets, and fills fields from named extras. It parses the organizer
 * address, formats the original start and end strings through formatOriginalTime, and stores start
 * and end as UTC Time objects. Many setters ignore null, empty or negative input and log an error,
 * keeping the earlier value. The body is turned into plain text only when it is read.
 */
package com.htc.android.mail.meeting;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.text.format.Time;

import com.htc.android.mail.Account;
import com.htc.android.mail.AddressParser;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Rfc822Token;
import com.htc.android.mail.eassvc.util.EasCommonUtil;
import com.htc.android.mail.eassvc.util.EasLog;
import com.htc.android.mail.util.MailUtils2;

import java.util.ArrayList;

/**
 * This class acts as a container for all the information needed to
 * create an EAS valid meeting object.
 */
public class MeetingItem {
	/**
	 * Gates the verbose log line in getPlainTextBody.
	 */
	private static final boolean debug = DebugFlags.debugLog;

	private int reminder;
	private int busyStatus;
	private int responseStatus;
	/**
	 * Set from the account's server protocol in getMeetingItemFromIntent and only returned by its
	 * getter here; getGlobalObjId takes its version flag as a parameter instead.
	 */
	private double protocolVersion;
	private boolean allDay;
	private String body;
	private boolean bodyIsPlainText;
	private String subject;
	private String location;
	private String timeZone;
	private String guid;
	private String description;
	private String sentByAddress;
	private String organizerEmail;
	private String organizerName;
	private String attendees;
	private String originalStartTime;
	private String originalEndTime;
	private Time startTime;
	private Time endTime;
	private Time dtStampTime;

	private String syncId;

	/**
	 * The setters for time zone, attendees, sent-by address and original times reject empty
	 * strings, so those fields stay null after construction. The other string fields start as
	 * empty strings.
	 */
	public MeetingItem() {
		setSubject("");
		setLocation("");
		setAttendees("");
		setBody("", true);
		setAllDay(false);
		setTimeZone("");
		setGuid("");
		setDescription("");
		setSentByAddress("");
		setOrganizerEmail("");
		setOrganizerName("");
		setOriginalStartTime("");
		setOriginalEndTime("");
		startTime = new Time(Time.TIMEZONE_UTC);
		endTime = new Time(Time.TIMEZONE_UTC);
		dtStampTime = new Time(Time.TIMEZONE_UTC);
	}

	/**
	 * Returns null when the account, context or intent is null, logging which one. Otherwise it
	 * always returns an item, even if every extra is missing.
	 */
	public static MeetingItem getMeetingItemFromIntent(Context cxt, Intent intent, Account account) {

		MeetingItem mItem = null;

		if (account == null) {
			EasLog.debug("MeetingItem", ">getMeetingItemFromIntent: account is null");
			return null;
		}
		if (cxt == null) {
			EasLog.debug("MeetingItem", account.getAccountId() , ">getMeetingItemFromIntent: context is null");
			return null;
		}
		if (intent == null) {
			EasLog.debug("MeetingItem", account.getAccountId() , ">getMeetingItemFromIntent: intent is null");
			return null;
		}

		mItem = new MeetingItem();
		// 2.5 is passed to getDouble as the fallback for the account's protocol string.
		mItem.setProtocolVersion(EasCommonUtil.getDouble(account.getEasServerProtocol(), 2.5));

		// A missing or empty "timezone" extra leaves timeZone null, so both original times below
		// are formatted in the device's default zone.
		mItem.setTimeZone(intent.getStringExtra("timezone"));
		mItem.setAllDay(intent.getBooleanExtra("allDay", false));
		mItem.setGuid(intent.getStringExtra("guid"));
		String s = intent.getStringExtra("meetingLocation");
		mItem.setLocation(TextUtils.isEmpty(s) ? "" : s);
		s = intent.getStringExtra("subject");
		mItem.setSubject(TextUtils.isEmpty(s) ? "" : s);
		String strRfc822Addr = intent.getStringExtra("organizer");
		if (!TextUtils.isEmpty(strRfc822Addr)) {
			// Each parsed token overwrites the organizer fields, so the last address wins. For "A
			// <a@x>, B <b@y>" the organizer becomes b@y with name B.
			ArrayList<Rfc822Token> rfc822Token = AddressParser.parseAddresses(strRfc822Addr, true, "utf-8", "utf-8");
			if (rfc822Token != null) {
				for (Rfc822Token t : rfc822Token) {
					mItem.setOrganizerEmail(t.address);
					mItem.setOrganizerName(t.name);
				}
			}
		}
		String strAttendees = intent.getStringExtra("attendeesList");
		if (!TextUtils.isEmpty(strAttendees)) {
			mItem.setAttendees(strAttendees);
		}
		// A negative reminder is rejected by setReminder, which keeps 0.
		mItem.setReminder(intent.getIntExtra("reminder", 0));
		long lDateTime = intent.getLongExtra("dtStart", 0);
		// The stored string is the dtStart value formatted in the item's zone, or the default
		// zone when none is set; the same holds for the end time below.
		mItem.setOriginalStartTime(formatOriginalTime(lDateTime, mItem.getTimeZone(), mItem.isAllDay()));
		// A missing or zero dtStart keeps the constructor's UTC Time as the start. The original
		// start string is still built from 0, giving the epoch in the chosen zone.
		if (lDateTime > 0) {
			Time time = new Time(Time.TIMEZONE_UTC);
			time.set(lDateTime);
			mItem.setStartTime(time);
		}
		lDateTime = intent.getLongExtra("dtEnd", 0);
		mItem.setOriginalEndTime(formatOriginalTime(lDateTime, mItem.getTimeZone(), mItem.isAllDay()));
		if (lDateTime > 0) {
			Time et = new Time(Time.TIMEZONE_UTC);
			et.set(lDateTime);
			mItem.setEndTime(et);
		}

		s = intent.getStringExtra("sync_id");
		mItem.setSyncId(s);

		// Busy status is always set to 1 here, whatever the intent holds.
		mItem.setBusyStatus(1);

		return mItem;
	}

	/**
	 * A null zone uses the default zone. With allDay true, format3339 gives only the date, such as
	 * 2020-03-05, instead of a full timestamp with offset.
	 */
	private static String formatOriginalTime(long millis, String tz, boolean allDay) {
		Time t = (tz == null) ? new Time() : new Time(tz);
		t.set(millis);
		return t.format3339(allDay);
	}

	public void setSyncId(String syncId) {
		this.syncId = syncId;
	}

	public String getSyncId() {
		return this.syncId;
	}

	/**
	 * A negative time is logged and dropped, leaving the previous reminder in place.
	 */
	public void setReminder(int time) {
		if (time < 0)
			EasLog.error("MeetingItem", "setReminder ERROR: " + time);
		else
			this.reminder = time;
	}

	public int getReminder() {
		return this.reminder;
	}

	public void setBusyStatus(int status) {
		this.busyStatus = status;
	}

	public int getBusyStatus() {
		return this.busyStatus;
	}

	public void setResponseStatus(int status) {
		this.responseStatus = status;
	}

	public int getResponseStatus() {
		return this.responseStatus;
	}

	public void setProtocolVersion(double version) {
		this.protocolVersion = version;
	}

	public double getProtocolVersion() {
		return this.protocolVersion;
	}

	public void setAllDay(boolean isAllDay) {
		this.allDay = isAllDay;
	}

	public boolean isAllDay() {
		return this.allDay;
	}

	public void setBody(String body, boolean bodyIsPlainText) {
		this.body = body;
		this.bodyIsPlainText = bodyIsPlainText;
	}

	/**
	 * Reads the body lazily: empty gives "", plain text is returned unchanged, and HTML is
	 * converted on each call.
	 */
	public String getPlainTextBody() {
		String textBody = "";
		if (TextUtils.isEmpty(body)) {
			EasLog.info("MeetingItem", "getPlainTextBody: body empty");
		} else if (bodyIsPlainText) {
			textBody = body;
		} else {
			if (debug)
				EasLog.verbose("MeetingItem", "getPlainTextBody: convert html to plain text");
			// Replacing the exact lowercase "<br>" with "\n" keeps those breaks through
			// conversion. Forms like "<BR>" or "<br/>" are left to htmlToPlainText.
			String strHtml = body.replace("<br>", "\n");
			textBody = MailUtils2.htmlToPlainText(strHtml, false);
			// An empty conversion result is normalized to "" so callers never see null from this
			// path.
			if (TextUtils.isEmpty(textBody)) {
				EasLog.error("MeetingItem", "getPlainTextBody: convert HTML null");
				textBody = "";
			}
		}
		return textBody;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getSubject() {
		return this.subject;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getLocation() {
		return this.location;
	}

	/**
	 * Empty or null zones are ignored, so the field keeps the last non-empty zone or null.
	 */
	public void setTimeZone(String timeZone) {
		if (!TextUtils.isEmpty(timeZone))
			this.timeZone = timeZone;
	}

	public String getTimeZone() {
		return this.timeZone;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	/**
	 * With is2dot5 false the stored guid is returned as is. With it true, the guid goes through
	 * MeetingUtil.convertGlobalObjIdToUid, falling back to the raw guid if that yields nothing.
	 */
	public String getGlobalObjId(boolean is2dot5) {
		String strGlobalObjId = "";
		if (!is2dot5) {
			strGlobalObjId = this.guid;
		} else {
			strGlobalObjId = MeetingUtil.convertGlobalObjIdToUid(this.guid);
			if (TextUtils.isEmpty(strGlobalObjId)) {
				EasLog.error("MeetingItem", "getGlobalObjId ERROR: calendar UID null");
				strGlobalObjId = this.guid;
			}
		}

		return strGlobalObjId;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return this.description;
	}

	public void setSentByAddress(String address) {
		if (TextUtils.isEmpty(address))
			EasLog.error("MeetingItem", "setSentByAddress ERROR: parameter null");
		else
			this.sentByAddress = address;
	}

	public String getSentByAddress() {
		return this.sentByAddress;
	}

	public void setOrganizerEmail(String email) {
		this.organizerEmail = email;
	}

	public String getOrganizerEmail() {
		return this.organizerEmail;
	}

	public void setAttendees(String str) {
		if (TextUtils.isEmpty(str))
			EasLog.error("MeetingItem", "setAttendee ERROR: parameter null");
		else
			this.attendees = str;
	}

	public String getAttendees() {
		return this.attendees;
	}

	public void setOrganizerName(String name) {
		this.organizerName = name;
	}

	public String getOrganizerName() {
		return this.organizerName;
	}

	/**
	 * Rejects empty strings, so a failed format keeps the earlier value or null.
	 */
	public void setOriginalStartTime(String time) {
		if (TextUtils.isEmpty(time))
			EasLog.error("MeetingItem", "setOriginalStartTime ERROR: parameter null");
		else
			this.originalStartTime = time;
	}

	public String getOriginalStartTime() {
		return this.originalStartTime;
	}

	public void setOriginalEndTime(String time) {
		if (TextUtils.isEmpty(time))
			EasLog.error("MeetingItem", "setOriginalEndTime ERROR: parameter null");
		else
			this.originalEndTime = time;
	}

	public String getOriginalEndTime() {
		return this.originalEndTime;
	}

	/**
	 * Stores the caller's Time object itself, so later changes the caller makes to it show up in
	 * this item.
	 */
	public void setStartTime(Time t) {
		if (t == null)
			EasLog.error("MeetingItem", "setStartTime ERROR: parameter null");
		else
			this.startTime = t;
	}

	public Time getStartTime() {
		// Builds a new Time from the stored one, so a caller editing the result leaves the item's
		// start unchanged.
		return new Time(startTime);
	}

	public void setEndTime(Time t) {
		if (t == null)
			EasLog.error("MeetingItem", "setEndTime ERROR: parameter null");
		else
			this.endTime = t;
	}

	public Time getEndTime() {
		return new Time(endTime);
	}

	public void setDTStampTime(Time t) {
		if (t == null)
			EasLog.error("MeetingItem", "setDTStampTime ERROR: parameter null");
		else
			this.dtStampTime = t;
	}

	public Time getDTStampTime() {
		return new Time(dtStampTime);
	}

	/**
	 * Stamps the current moment in the stored Time's zone, which is UTC unless setDTStampTime put
	 * in a Time with another zone.
	 */
	public void setDTStampToNow() {
		if (dtStampTime == null) {
			dtStampTime = new Time(Time.TIMEZONE_UTC);
		}
		dtStampTime.setToNow();
	}
}
