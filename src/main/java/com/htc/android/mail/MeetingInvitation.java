/*
 * Holds one meeting invitation or response and turns it into iCalendar text, calendar provider
 * rows and outgoing mail rows. Callers fill the public fields (times, organizer, attendees, GUID,
 * command type), then call createNewMeetingData or createReplyMeetingData; both refresh
 * mMailInfoBody through buildMeetingInfo and leave the result in mMeetingData. createMeetingEvent
 * writes the event, its attendees and a reminder to the calendar provider, taking a recurrence
 * rule from fetchMeetingRule, which finds the mail row by converting the hex GUID to Base64.
 * saveMeetingMail and saveMeetingStatus record the outgoing mail and the response. mCommandType
 * carries the REPLY_* or COMPOSE_NEW_MEETING number as a decimal string and selects the branches
 * throughout.
 */
package com.htc.android.mail;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import com.htc.android.mail.eassvc.common.EASCalEvent;

import org.apache.harmony.luni.util.Base64;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Fields are public and are read and written directly by callers. mContext is set only by the
 * Context constructor, and buildMeetingInfo, buildMeetingProposeInfo and fetchMeetingRule read it.
 */
public class MeetingInvitation implements Serializable {
    public static final String TAG = "MeetingInvitation";
    /**
     * Gates verbose logging only; error paths log whether or not it is set.
     */
    private static final boolean DEBUG = Mail.MAIL_DEBUG;

    // meeting message class
    public String mMessageClass = null;

    // meeting message class int
    public int mMessageClassInt = 0;

    // meeting start time
    public Time mStartTime = new Time();

    // meeting end time
    public Time mEndTime = new Time();

    // meeting start time
    public String mDTStartTime = null;
    // meeting end time
    public String mDTEndTime = null;
    // original meeting time, used for x-ms-olk-originalstart/x-ms-olk-originalend
    public String mOrigDTStartTime = null;
    public String mOrigDTEndTime = null;
    // UTC date time of the invitation
    public String mDTStamp = null;
    // globally unique identifier for the calendar component
    public String mCalGUID = null;
    // meeting organzier
    public String mOrganizer = null;
    // meeting location
    public String mLocation = null;
    // meeting subject
    public String mSubject = null;
    // mail prefix subject
    public String mPrefixSubject = null;
    // mail body
    public String mBody = null;
    // meeting info
    public String mMeetingData = null;
    // reply/compose command type, see REPLY_* and COMPOSE_NEW_MEETING
    public String mCommandType = "";
    // mail from address.
    public String mAddrFrom = null;
    // mail to address
    public String mFromMailAddress = null;
    // meeting organizer
    public String mOrganizerName = null;
    public String mOrganizerAddr = null;

    // meeting info for mail body
    public String mMailInfoBody = null;

    // meeting to attendee
    public ArrayList<Attendee> mAttendeeList = new ArrayList<Attendee>();
    public Time mRecurrenceTime = new Time();
    // RecurrenceId
    public String mRecurrenceId = null;
    /**
     * createMeetingEvent treats "3" as an exception to a recurring event and links it to a parent
     * event.
     */
    public String mInstanceType = Integer.toString(0);
    // meeting reminder in seconds
    public String mReminder = null;

    /**
     * Written after the importance property in both calendars. The default 1 equals
     * PRIORITY_NORMAL.
     */
    public int mImportance = 1;

    // indicate if this meeting is all day event
    public boolean mbAllDay = false;
    public String mUid = null;

    /**
     * Stays null with the no-argument constructor. buildMeetingInfo then produces an empty info
     * block, and fetchMeetingRule returns null.
     */
    private Context mContext = null;

    // mail priority low(0), normal(1), high(2)
    public static final int PRIORITY_LOW = 0;
    public static final int PRIORITY_NORMAL = 1;
    public static final int PRIORITY_HIGH = 2;

    /**
     * mCommandType holds these values as decimal strings, for example REPLY_MEETING_DECLINED as
     * "3".
     */
    public static final int REPLY_NORMAL_MAIL = 0;
    public static final int REPLY_MEETING_ACCEPTED = 1;
    public static final int REPLY_MEETING_TENTATIVE_ACCEPTED = 2;
    public static final int REPLY_MEETING_DECLINED = 3;
    public static final int REPLY_MEETING_FORWARD = 4;
    public static final int REPLY_MEETING_PROPOSE_NEW_TIME = 5;
    public static final int COMPOSE_NEW_MEETING = 6;

    /**
     * Leaves mContext null, so the localized mail-info text is not produced.
     * buildMeetingProposeInfo must not be called on such an instance.
     */
    public MeetingInvitation() {

    }

    public MeetingInvitation(Context ctx) {
        mContext = ctx;
    }

    // Clear meeting information
    public void clear() {

        mStartTime = null;
        mEndTime = null;
        mDTStartTime = "";
        mDTEndTime = "";
        mDTStamp = "";
        mCalGUID = "";
        mOrganizer = "";
        mLocation = "";
        mSubject = "";
        mBody = "";
        mMeetingData = "";
        mCommandType = "";
        mbAllDay = false;
        mMailInfoBody = "";
        mAttendeeList.clear();
        mRecurrenceTime = null;
        mRecurrenceId = "";
        mMessageClassInt = 0;
        mInstanceType = Integer.toString(0);
        mReminder = "";
        mImportance = 1;
    }

    public void clearAttendee() {
        if (DEBUG) {
            Logger.d(TAG, "clearAttendee");
        }
        if (mAttendeeList != null) {
            mAttendeeList.clear();
        }
    }

    /**
     * adds an attendee to the attendee list
     * 
     * @param name the attendee name
     * @param addr the attendee address
     */
    public void addAttendee(String name, String addr) {

        if (addr == null) {
            Logger.d(TAG, "addAttendee, addr is null");
            return;
        }
        Attendee attendeeGroup = new Attendee(name, addr);
        mAttendeeList.add(attendeeGroup);
    }

    /**
     * Fills the three extended-format time strings without building any calendar text. The month
     * is stored 0-based, so a month field of 2 prints as "03". Seconds are kept, followed by
     * ".000Z".
     */
    public void populateSaveNewMeetingData() {
        mStartTime.switchTimezone("UTC");
        mDTStartTime = String.format("%d-%02d-%02dT%02d:%02d:%02d.000Z", mStartTime.year,
                (mStartTime.month + 1), mStartTime.monthDay, mStartTime.hour, mStartTime.minute,
                mStartTime.second);

        mEndTime.switchTimezone("UTC");
        mDTEndTime = String.format("%d-%02d-%02dT%02d:%02d:%02d.000Z", mEndTime.year,
                (mEndTime.month + 1), mEndTime.monthDay, mEndTime.hour, mEndTime.minute,
                mEndTime.second);

        // The Time is switched to UTC before set() so the current instant is broken into UTC
        // fields, not local ones.
        Time tDTStamp = new Time();
        tDTStamp.switchTimezone("UTC");
        tDTStamp.set(System.currentTimeMillis());
        mDTStamp = String.format("%d-%02d-%02dT%02d:%02d:%02d.000Z", tDTStamp.year,
                (tDTStamp.month + 1), tDTStamp.monthDay, tDTStamp.hour, tDTStamp.minute,
                tDTStamp.second);

    }

    /**
     * Builds a REQUEST calendar for a new meeting. Display names are filled first, so most
     * attendees get a CN taken from their address. Any exception is caught and printed, leaving
     * mMeetingData as it was, though some time strings may already have been rewritten.
     */
    public void createNewMeetingData(ArrayList<ReceiverList> addrTo) {
        if (DEBUG) {
            Logger.d(TAG, "createNewMeetingData");
        }
        checkAddrHasName(addrTo);
        try {
            mStartTime.switchTimezone("UTC");
            mDTStartTime = String.format("%d-%02d-%02dT%02d:%02d:%02d.000Z", mStartTime.year,
                    (mStartTime.month + 1), mStartTime.monthDay, mStartTime.hour, mStartTime.minute,
                    mStartTime.second);

            mEndTime.switchTimezone("UTC");
            mDTEndTime = String.format("%d-%02d-%02dT%02d:%02d:%02d.000Z", mEndTime.year,
                    (mEndTime.month + 1), mEndTime.monthDay, mEndTime.hour, mEndTime.minute,
                    mEndTime.second);

            // Compact UTC form with seconds forced to 00. For example, hour 9, minute 5 becomes
            // "T090500Z" after the date digits.
            String DTStart = "DTSTART:";
            DTStart += String.format("%d%02d%02dT%02d%02d00Z", mStartTime.year,
                    (mStartTime.month + 1), mStartTime.monthDay, mStartTime.hour, mStartTime.minute);
            String DTEnd = "DTEND:";
            DTEnd += String.format("%d%02d%02dT%02d%02d00Z", mEndTime.year, (mEndTime.month + 1),
                    mEndTime.monthDay, mEndTime.hour, mEndTime.minute);

            Time tDTStamp = new Time();
            tDTStamp.switchTimezone("UTC");
            tDTStamp.set(System.currentTimeMillis());
            mDTStamp = String.format("%d-%02d-%02dT%02d:%02d:%02d.000Z", tDTStamp.year,
                    (tDTStamp.month + 1), tDTStamp.monthDay, tDTStamp.hour, tDTStamp.minute,
                    tDTStamp.second);

            // prepare mail data
            Time time2 = new Time();
            time2.switchTimezone("UTC");
            time2.set(System.currentTimeMillis());
            StringBuilder attendeeBuilder = new StringBuilder();
            String attendeeList = new String();
            if (addrTo != null) {
                // attendees
                for (int i = 0; i < addrTo.size(); i++) {
                    if (addrTo.get(i).displayName != null) {
                        attendeeBuilder.append("ATTENDEE");
                        attendeeBuilder.append(";CN=");
                        attendeeBuilder.append(addrTo.get(i).displayName);
                        attendeeBuilder
                                .append(";ROLE=REQ-PARTICIPANT;RSVP=TRUE:MAILTO:");
                        attendeeBuilder.append(addrTo.get(i).emailAddress);
                    } else {
                        attendeeBuilder.append("ATTENDEE");
                        attendeeBuilder.append(";CN=");
                        attendeeBuilder.append(addrTo.get(i).emailAddress);
                        attendeeBuilder
                                .append(";ROLE=REQ-PARTICIPANT;RSVP=TRUE:MAILTO:");
                        attendeeBuilder.append(addrTo.get(i).emailAddress);

                    }
                    attendeeBuilder.append("\r\n");
                }
            }
            attendeeList = attendeeBuilder.toString();

            // Runs before the calendar is assembled so that DESCRIPTION carries the current
            // organizer, time and location lines.
            buildMeetingInfo();
            StringBuilder meetingBuilder = new StringBuilder();
            meetingBuilder.append("BEGIN:VCALENDAR");
            meetingBuilder.append("\r\n");
            meetingBuilder.append("PRODID:-//HTC Corporation//Email 1.0 MIMEDIR//EN");
            meetingBuilder.append("\r\n");
            meetingBuilder.append("VERSION:2.0");
            meetingBuilder.append("\r\n");
            meetingBuilder.append("METHOD:REQUEST");
            meetingBuilder.append("\r\n");
            meetingBuilder.append("BEGIN:VEVENT");
            meetingBuilder.append("\r\n");
            // Each attendee line already ends in CRLF, so no separator is added here. With no
            // recipients this appends nothing.
            meetingBuilder.append(attendeeList);
            meetingBuilder.append(DTStart);
            meetingBuilder.append("\r\n");
            meetingBuilder.append(DTEnd);
            meetingBuilder.append("\r\n");
            meetingBuilder.append("DTSTAMP:");
            meetingBuilder.append(String.format("%d%02d%02dT%02d%02d00Z", time2.year,
                    (time2.month + 1), time2.monthDay, time2.hour, time2.minute));
            meetingBuilder.append("\r\n");
            meetingBuilder.append("LOCATION:");
            meetingBuilder.append(mLocation);
            meetingBuilder.append("\r\n");
            meetingBuilder.append("SUMMARY:");
            meetingBuilder.append(mSubject);
            meetingBuilder.append("\r\n");
            meetingBuilder.append("DESCRIPTION:");
            meetingBuilder.append(mMailInfoBody);
            meetingBuilder.append(mBody);
            meetingBuilder.append("\n");
            meetingBuilder.append("CLASS:PUBLIC");
            meetingBuilder.append("\r\n");
            meetingBuilder.append("TRANSP:OPAQUE");
            meetingBuilder.append("\r\n");
            meetingBuilder.append("SEQUENCE:0");
            meetingBuilder.append("\r\n");
            meetingBuilder.append("PRIORITY:5");
            meetingBuilder.append("\r\n");
            meetingBuilder.append("UID:");
            meetingBuilder.append(mCalGUID);
            meetingBuilder.append("\r\n");
            meetingBuilder.append("X-MICROSOFT-CDO-ALLDAYEVENT:");
            // Appends the boolean as the text "true" or "false".
            meetingBuilder.append(mbAllDay);
            meetingBuilder.append("\r\n");
            meetingBuilder.append("X-MICROSOFT-CDO-IMPORTANCE:");
            meetingBuilder.append(mImportance);
            meetingBuilder.append("\r\n");
            meetingBuilder.append("END:VEVENT");
            meetingBuilder.append("\r\n");
            meetingBuilder.append("END:VCALENDAR");
            meetingBuilder.append("\r\n");

            mMeetingData = meetingBuilder.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the calendar for a response. Command "4" (forward) produces REQUEST, "5" (propose new
     * time) produces COUNTER, and everything else produces REPLY. The organizer comes from
     * mOrganizer, and the responding attendee comes from mAttendeeList or addrTo. Failures are
     * caught and printed, leaving mMeetingData unchanged.
     */
    public void createReplyMeetingData(ArrayList<ReceiverList> addrTo) {
        if (DEBUG) {
            Logger.d(TAG, "createReplyMeetingData");
        }
        checkAddrHasName(addrTo);
        try {
            if (mLocation == null) {
                mLocation = "";
            }

            String startDTStr = "";
            String endDTStr = "";
            String xMSOLKOrgTimeStr = "";
            // A proposal carries the new times from mStartTime and mEndTime, converted to UTC. The
            // original times from mOrig* go into the two original-start and original-end lines.
            if (mCommandType.equalsIgnoreCase("5")) {

                mStartTime.switchTimezone("UTC");
                mDTStartTime = String.format("%d-%02d-%02dT%02d:%02d:%02d.000Z", mStartTime.year,
                        (mStartTime.month + 1), mStartTime.monthDay, mStartTime.hour,
                        mStartTime.minute, mStartTime.second);
                startDTStr = "DTSTART:";
                startDTStr += String.format("%d%02d%02dT%02d%02d00Z", mStartTime.year,
                        (mStartTime.month + 1), mStartTime.monthDay, mStartTime.hour,
                        mStartTime.minute);

                mEndTime.switchTimezone("UTC");
                mDTEndTime = String.format("%d-%02d-%02dT%02d:%02d:%02d.000Z", mEndTime.year,
                        (mEndTime.month + 1), mEndTime.monthDay, mEndTime.hour, mEndTime.minute,
                        mEndTime.second);
                endDTStr = "DTEND:";
                endDTStr += String.format("%d%02d%02dT%02d%02d00Z", mEndTime.year,
                        (mEndTime.month + 1), mEndTime.monthDay, mEndTime.hour, mEndTime.minute);

                // add "X-MS-OLK-ORIGINALSTART" & "X-MS-OLK-ORIGINALEND" for the propose new time reply
                String origStartDTStr = mOrigDTStartTime.replaceAll("\\-", "").replaceAll("\\:",
                        "");
                origStartDTStr = origStartDTStr.substring(0, origStartDTStr.length() - 5);
                origStartDTStr = origStartDTStr + "Z";
                String origEndDTStr = mOrigDTEndTime.replaceAll("\\-", "").replaceAll("\\:", "");
                origEndDTStr = origEndDTStr.substring(0, origEndDTStr.length() - 5);
                origEndDTStr = origEndDTStr + "Z";
                xMSOLKOrgTimeStr = "X-MS-OLK-ORIGINALSTART:" + origStartDTStr + "\r\n"
                        + "X-MS-OLK-ORIGINALEND:" + origEndDTStr + "\r\n";
            } else {
                // A start with Z is reformatted by buildTimeInfo2 into a UTC date-time with
                // seconds 00. Otherwise only the date before 'T' is kept, so "YYYY-MM-DDThh:mm"
                // becomes the date value "YYYYMMDD".
                if (mbAllDay) {
                    boolean UTCStartTime = mDTStartTime.contains("Z");
                    if (UTCStartTime) {
                        startDTStr = buildTimeInfo2(mDTStartTime);
                    } else {
                        String[] splitStart = mDTStartTime.split("T");
                        if (splitStart != null && splitStart.length >= 1) {
                            startDTStr = splitStart[0].replaceAll("\\-", "");
                            startDTStr = startDTStr.replaceAll("\\:", "");
                        } else {
                            startDTStr = mDTStartTime.replaceAll("\\-", "");
                            startDTStr = startDTStr.replaceAll("\\:", "");
                            startDTStr = startDTStr.substring(0, startDTStr.length() - 5);
                        }
                    }
                    startDTStr = "DTSTART:" + startDTStr;
                    boolean UTCEndTime = mDTEndTime.contains("Z");
                    if (UTCEndTime) {
                        endDTStr = buildTimeInfo2(mDTEndTime);
                    } else {
                        String[] splitEnd = mDTEndTime.split("T");
                        if (splitEnd != null && splitEnd.length >= 1) {
                            endDTStr = splitEnd[0].replaceAll("\\-", "");
                            endDTStr = endDTStr.replaceAll("\\:", "");
                        } else {
                            endDTStr = mDTEndTime.replaceAll("\\-", "");
                            endDTStr = endDTStr.replaceAll("\\:", "");
                            endDTStr = endDTStr.substring(0, endDTStr.length() - 5);
                        }
                    }
                    endDTStr = "DTEND:" + endDTStr;
                } else {
                    // A timed meeting uses the same trimming as the original times. The stored
                    // string must end in a five-character suffix like ".000Z".
                    String dateTime = mDTStartTime.replaceAll("\\-", "");
                    dateTime = dateTime.replaceAll("\\:", "");
                    dateTime = dateTime.substring(0, dateTime.length() - 5);
                    dateTime = dateTime + "Z";
                    startDTStr = "DTSTART:" + dateTime;

                    dateTime = mDTEndTime.replaceAll("\\-", "");
                    dateTime = dateTime.replaceAll("\\:", "");
                    dateTime = dateTime.substring(0, dateTime.length() - 5);
                    dateTime = dateTime + "Z";
                    endDTStr = "DTEND:" + dateTime;
                }
            }

            // prepare mail data
            Time DTStampTime = new Time();
            /**
             * use utc time only
             */
            DTStampTime.switchTimezone("UTC");
            DTStampTime.set(System.currentTimeMillis());
            // The pattern has five slots, so the sixth argument (seconds) is ignored and seconds
            // always print as 00. This overwrites mDTStamp with the compact form.
            mDTStamp = String.format("%d%02d%02dT%02d%02d00Z", DTStampTime.year,
                    (DTStampTime.month + 1), DTStampTime.monthDay, DTStampTime.hour,
                    DTStampTime.minute, DTStampTime.second);

            String dtstamp = "DTSTAMP:";
            if (mDTStamp != null) {
                // the trimmed value is not used
                String trimmedStamp = mDTStamp.replaceAll("\\-", "");
                trimmedStamp = trimmedStamp.replaceAll("\\:", "");

                trimmedStamp = trimmedStamp.substring(0, trimmedStamp.length() - 5);
                trimmedStamp = trimmedStamp + "Z";
            }
            dtstamp += mDTStamp;
            if (DEBUG) {
                Log.v(TAG, "startDTStr: " + startDTStr);
            }
            if (DEBUG) {
                Log.v(TAG, "endDTStr: " + endDTStr);
            }
            if (DEBUG) {
                Log.v(TAG, "mDTStamp: " + dtstamp);
            }

            // Both values stay null unless the markers are present. An unmatched quote or bracket
            // makes substring throw, and the outer catch then drops the whole reply.
            String organizerCN = null;
            String organizerEmail = null;

            // get organizer e-mail without <>
            if (mOrganizer.contains("\"")) {
                int idx1 = mOrganizer.indexOf("\"");
                int idx2 = mOrganizer.indexOf("\"", idx1 + 1);
                organizerCN = mOrganizer.substring(idx1 + 1, idx2);
            }
            if (mOrganizer.contains("<")) {
                int idx1 = mOrganizer.indexOf("<");
                int idx2 = mOrganizer.indexOf(">", idx1 + 1);
                organizerEmail = mOrganizer.substring(idx1 + 1, idx2);
            }

            // Covers an organizer written as a bare address, or as "<>", by using the full
            // mOrganizer text as the address.
            if (TextUtils.isEmpty(organizerEmail)) {
                organizerEmail = mOrganizer;
            }

            String organizerStr = "";
            // A forward adds SENT-BY pointing at the same mailto address. Without a quoted name,
            // the address is also used as the CN.
            if (!mCommandType.equalsIgnoreCase("4")) {
                if (organizerCN != null) {
                    organizerStr = "ORGANIZER;CN=" + organizerCN + ":MAILTO:" + organizerEmail;
                } else {
                    organizerStr = "ORGANIZER:MAILTO:" + organizerEmail;
                }
            } else {
                if (organizerCN != null) {
                    String senderStr = "MAILTO:" + organizerEmail;
                    organizerStr = "ORGANIZER;CN=" + organizerCN + ";SENT-BY=\"" + senderStr + "\":"
                            + senderStr;
                } else {
                    organizerStr = "ORGANIZER;CN=" + organizerEmail + ";SENT-BY=\"MAILTO:"
                            + organizerEmail + "\":MAILTO:" + organizerEmail;
                }
            }

            String attendeeStr = "";
            String attendName = "";
            String attendAddr = "";
            // The responder is the first attendee. A missing name or address falls back to the
            // organizer's parsed value, and an empty list uses the organizer for both.
            if (mAttendeeList.size() <= 0) {
                attendName = organizerCN;
                attendAddr = organizerEmail;
            } else {
                if (mAttendeeList.get(0).mName == null) {
                    attendName = organizerCN;
                } else {
                    attendName = mAttendeeList.get(0).mName;
                }
                if (mAttendeeList.get(0).mAddr == null) {
                    attendAddr = organizerEmail;
                } else {
                    attendAddr = mAttendeeList.get(0).mAddr;
                }
            }

            // set partstat
            if (mCommandType.equalsIgnoreCase("1")) {
                attendeeStr = "ATTENDEE;PARTSTAT=ACCEPTED;CN=" + attendName + ":MAILTO:"
                        + attendAddr;
            } else if (mCommandType.equalsIgnoreCase("2")
                    || mCommandType.equalsIgnoreCase("5")) {
                attendeeStr = "ATTENDEE;PARTSTAT=TENTATIVE;CN=" + attendName + ":MAILTO:"
                        + attendAddr;
            } else if (mCommandType.equalsIgnoreCase("3")) {
                attendeeStr = "ATTENDEE;PARTSTAT=DECLINED;CN=" + attendName + ":MAILTO:"
                        + attendAddr;
            } else if (mCommandType.equalsIgnoreCase("4")) {
                if (addrTo != null) {
                    for (int i = 0; i < addrTo.size(); i++) {
                        if (addrTo.get(i).displayName != null) {
                            attendeeStr += "ATTENDEE;ROLE=REQ-PARTICIPANT;PARTSTAT=NEEDS-ACTION;RSVP=TRUE;CN="
                                    + addrTo.get(i).displayName
                                    + ":MAILTO:" + addrTo.get(i).emailAddress + "\r\n";
                        } else {
                            attendeeStr += "ATTENDEE;CN="
                                    + addrTo.get(i).emailAddress
                                    + ";ROLE=REQ-PARTICIPANT;PARTSTAT=NEEDS-ACTION;RSVP=TRUE:MAILTO:"
                                    + addrTo.get(i).emailAddress + "\r\n";
                        }
                    }

                }
            }

            String uid = mCalGUID;

            // fold long UID lines
            if (uid.length() > 70) {
                String subStr1 = uid.substring(0, 69);
                String subStr2 = uid.substring(69);

                uid = subStr1 + "\r\n" + " " + subStr2;
            }

            // "REPLY";
            String methodStr = "REPLY";
            // "REQUEST";
            if (mCommandType.equalsIgnoreCase("4")) {
                methodStr = "REQUEST";
            } else if (mCommandType.equalsIgnoreCase("5")) {
                methodStr = "COUNTER";
            }

            // Refreshes mMailInfoBody so the DESCRIPTION or COMMENT text reflects the current
            // fields. This also discards any text set earlier by buildMeetingProposeInfo.
            buildMeetingInfo();

            // Non-proposals get the full event, with DESCRIPTION, status and importance.
            // xMSOLKOrgTimeStr is empty here because only the "5" branch fills it. A proposal gets
            // a shorter COUNTER event whose COMMENT carries the info block and body.
            if (!mCommandType.equalsIgnoreCase("5")) {
                mMeetingData =
                        "BEGIN:VCALENDAR\r\n" +
                                "METHOD:" + methodStr + "\r\n" +
                                "PRODID:-//HTC Corporation//Email 1.0 MIMEDIR//EN\r\n" +
                                "VERSION:2.0\r\n" +
                                "BEGIN:VEVENT\r\n" +
                                organizerStr + "\r\n" +
                                attendeeStr + "\r\n" +
                                startDTStr + "\r\n" +
                                endDTStr + "\r\n" +
                                dtstamp + "\r\n" +
                                "LOCATION:" + mLocation + "\r\n" +
                                "SUMMARY:" + mSubject + "\r\n" +
                                "DESCRIPTION:" + mMailInfoBody + "\r\n" + mBody + "\r\n" +

                                "COMMENT:" + "" + "\r\n"
                                + "CLASS:PUBLIC" + "\r\n"
                                + "PRIORITY:5" + "\r\n"
                                + "TRANSP:OPAQUE" + "\r\n"
                                + "STATUS:CONFIRMED" + "\r\n"
                                + "SEQUENCE:0" + "\r\n" + "UID:" + uid
                                + "\r\n"
                                + "X-MICROSOFT-CDO-IMPORTANCE:" + mImportance + "\r\n"
                                + xMSOLKOrgTimeStr
                                + "END:VEVENT" + "\r\n"
                                + "END:VCALENDAR" + "\r\n";
            } else {
                mMeetingData = "BEGIN:VCALENDAR\r\n" + "METHOD:" + methodStr + "\r\n" + "PRODID:-//HTC Corporation//Email 1.0 MIMEDIR//EN\r\n"
                        + "VERSION:2.0\r\n" + "BEGIN:VEVENT\r\n" + organizerStr + "\r\n" + attendeeStr + "\r\n" + startDTStr + "\r\n" + endDTStr
                        + "\r\n" + xMSOLKOrgTimeStr + "SUMMARY:" + mSubject + "\r\n" + "LOCATION:" + mLocation + "\r\n" + "UID:" + uid + "\r\n"
                        + "SEQUENCE:0" + "\r\n" + "DTSTAMP:" + mDTStamp + "\r\n" + "COMMENT:" + mMailInfoBody + "\r\n" + mBody + "\r\n"
                        + "END:VEVENT" + "\r\n" + "END:VCALENDAR" + "\r\n";
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Rebuilds mMailInfoBody as labelled lines for organizer, start, end and location, each only
     * when its value is non-empty, then a separator line. The times are shown in the device time
     * zone via buildTimeInfo. Without a Context the text stays empty.
     */
    private void buildMeetingInfo() {
        /**
         * build meeting info for the mail body
         */
        if (mMailInfoBody == null) {
            mMailInfoBody = new String();
        }
        mMailInfoBody = "";
        if (mContext != null) {
            // Computed even when the strings are empty. buildTimeInfo returns "" in that case, and
            // the guards below skip those lines.
            String startTime = buildTimeInfo(mDTStartTime);
            String endTime = buildTimeInfo(mDTEndTime);
            if (mOrganizer != null && mOrganizer.length() > 0) {
                mMailInfoBody += mContext.getString(R.string.meeting_organizer)
                        + " " + mOrganizer + "\n";
            }

            if (mDTStartTime != null && mDTStartTime.length() > 0) {
                mMailInfoBody += mContext.getString(R.string.meeting_start_time)
                        + " " + startTime + "\n";
            }

            if (mDTEndTime != null && mDTEndTime.length() > 0) {
                mMailInfoBody += mContext.getString(R.string.meeting_end_time)
                        + " " + endTime + "\n";
            }

            if (mLocation != null && mLocation.length() > 0) {
                mMailInfoBody += mContext.getString(R.string.meeting_location)
                        + " " + mLocation + "\n";
            }
            mMailInfoBody += "\n*~*~*~*~*~*~*~*~*~*\n\n";
        }
    }

    /**
     * Writes a one-line proposal summary into mMailInfoBody, using the device's date and time
     * formats and the current zone's display name. Both create methods call buildMeetingInfo,
     * which replaces this text, so the summary must be read before either is called.
     */
    public void buildMeetingProposeInfo() {
        if (DEBUG) {
            Logger.d(TAG, "buildMeetingProposeInfo()");
        }
        DateFormat df = android.text.format.DateFormat.getDateFormat(mContext);
        // These Date objects are only containers; setTime below overwrites the current instant
        // they start with.
        Date mStartDate = Calendar.getInstance().getTime();
        Date mEndDate = Calendar.getInstance().getTime();

        // toMillis(true) ignores the Time's DST flag when computing the instant.
        mStartDate.setTime(mStartTime.toMillis(true));
        mEndDate.setTime(mEndTime.toMillis(true));
        Calendar cal = Calendar.getInstance();
        TimeZone tz = cal.getTimeZone();

        mMailInfoBody = mContext.getString(R.string.compose_propose_newtime_prefix)
                + df.format(mStartDate)
                + " "
                + android.text.format.DateFormat.getTimeFormat(mContext).format(mStartDate)
                + " - "
                + df.format(mEndDate)
                + " "
                + android.text.format.DateFormat.getTimeFormat(mContext).format(mEndDate)
                + " "
                + tz.getDisplayName()
                + "\n" + "\n";
        if (DEBUG) {
            Logger.d(TAG, "proposeNewTime:\n" + mMailInfoBody);
        }
    }

    /**
     * Reformats an extended time string as a compact UTC value with seconds 00. No zone conversion
     * is made; the digits are assumed to already be UTC. An empty or unparsable input returns "".
     */
    private String buildTimeInfo2(String strTime) {
        String retString = "";
        if (TextUtils.isEmpty(strTime)) {
            Logger.d(TAG, "build time info 2, parameter is null");
        } else {

            try {
                int[] timeValue = spliteTime(strTime);
                if (timeValue != null) {
                    // spliteTime stores the month 0-based, so adding 1 restores the calendar
                    // month; for example, stored 11 prints as 12.
                    retString = String.format("%04d%02d%02dT%02d%02d00Z", timeValue[0], timeValue[1] + 1,
                            timeValue[2], timeValue[3], timeValue[4]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return retString;
    }

    /**
     * Reads the string as a UTC instant and returns it in the device zone as "YYYY-MM-DD hh:mm,"
     * followed by two spaces and the zone's display name. For example, 08:30 UTC shows as 10:30 in
     * a UTC+2 zone. Parse failures return the input unchanged; empty input returns "".
     */
    private String buildTimeInfo(String strTime) {
        String newString = "";
        if (TextUtils.isEmpty(strTime)) {
            Logger.d(TAG, "build time info, parameter is null");
        } else {
            Time local = new Time(Time.TIMEZONE_UTC);
            TimeZone tz = TimeZone.getDefault();
            try {
                int[] timeValue = spliteTime(strTime);
                if (timeValue != null) {
                    // Time.set takes second, minute, hour, day, month, year, the reverse of the
                    // array order. The array's month is already 0-based, as Time expects.
                    local.set(timeValue[5], timeValue[4], timeValue[3], timeValue[2], timeValue[1], timeValue[0]);
                    local.switchTimezone(tz.getID());
                    String strMounth = String.format("%02d", local.month + 1);
                    String strDay = String.format("%02d", local.monthDay);
                    String strHour = String.format("%02d", local.hour);
                    String strMinute = String.format("%02d", local.minute);
                    newString = local.year + "-" + strMounth + "-" + strDay + " " + strHour + ":" + strMinute;
                    newString = newString + ",  " + tz.getDisplayName();
                } else {
                    if (DEBUG) {
                        Logger.d(TAG, "build time info: split time error");
                    }
                    newString = strTime;
                }
            } catch (Exception e) {
                e.printStackTrace();
                newString = strTime;
            }
        }
        return newString;
    }

    /*
     * parses yyyy-MM-ddTHH:mm:ss.SSS[Z] into year, month (0-based), day, hour, minute and 0 seconds
     */
    private final int[] spliteTime(String strTime) {
        if (TextUtils.isEmpty(strTime)) {
            return null;
        } else {
            int[] returnTime = new int[6];
            try {
                // The text must contain 'T' and a time with three colon-separated fields.
                // Otherwise an index lookup throws and the method returns null. The seconds split
                // is computed but not stored, and a trailing Z only affects that seconds piece, so
                // seconds are always 0.
                String[] Date_Time = strTime.split("T");
                String[] Date_split = Date_Time[0].split("-");
                String[] Time_split = Date_Time[1].split(":");
                // requires a seconds field
                String[] Second_Split = Time_split[2].split("\\.");

                returnTime[0] = Integer.valueOf(Date_split[0]); // year
                returnTime[1] = Integer.valueOf(Date_split[1]) - 1; // month
                returnTime[2] = Integer.valueOf(Date_split[2]); // day
                returnTime[3] = Integer.valueOf(Time_split[0]); // hour
                returnTime[4] = Integer.valueOf(Time_split[1]); // minute
                returnTime[5] = 0;
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return returnTime;
        }
    }

    /**
     * Fills each blank display name in place with the part of the address before '@'. An address
     * starting with '@' or lacking one keeps its blank name. The caller's list objects are
     * modified, so the names persist after the call.
     */
    private void checkAddrHasName(ArrayList<ReceiverList> addrTo) {
        if (addrTo != null) {
            try {
                int size = addrTo.size();
                for (int i = 0; i < size; i++) {
                    ReceiverList addr = addrTo.get(i);
                    if ((addr.displayName == null || addr.displayName.equals("")) && addr.emailAddress != null) {
                        int index = addr.emailAddress.indexOf("@");
                        if (index > 0) {
                            String name = addr.emailAddress.substring(0, index);
                            addrTo.get(i).displayName = name;
                        }

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Writes the meeting to the calendar provider. It updates the event matched by iCalGUID or
     * inserts a new one, upserts the organizer and every attendee, and for some commands replaces
     * the reminder. It returns the event id. When the plain insert fails it returns 0; in other
     * failures the id stays 0 while later steps still run.
     */
    public long createMeetingEvent(int attendeeStatus, Account account, ContentResolver cr) {
        long eventId = 0;
        ContentValues values = new ContentValues();
        String rRule = fetchMeetingRule(mContext);
        long dtDelta = 0;
        // For all-day events the current offset of the default zone is added. When mStartTime
        // holds local midnight in a UTC+8 zone, adding 28,800,000 ms lands on UTC midnight of the
        // same date, matching the UTC event zone set below.
        if (mbAllDay) {
            java.util.TimeZone tz = TimeZone.getDefault();
            dtDelta = tz.getOffset(System.currentTimeMillis());
        }

        long start = mStartTime.toMillis(false) + dtDelta;
        long end = mEndTime.toMillis(false) + dtDelta;
        String body = "";
        String mMailInfo = "";
        if (mMailInfoBody != null) {
            mMailInfo = mMailInfoBody;
        }
        if (mBody != null) {
            body = mBody;
        }

        java.util.TimeZone eventTimeZone = TimeZone.getDefault();
        values.put("calendar_id", 2);
        values.put("iCalGUID", mCalGUID);
        values.put("eventTimezone", mbAllDay ? "UTC" : eventTimeZone.getID());
        values.put("title", mSubject);
        values.put("allDay", mbAllDay ? 1 : 0);
        values.put("dtstart", start);
        values.put("dtend", end);
        values.put("description", mMailInfo + "\n" + body + "\n");
        values.put("eventLocation", mLocation);

        // set calendar meeting status and own attendee status
        values.put("eventStatus", attendeeStatus);
        values.put("hasAlarm", true);
        switch (attendeeStatus) {
            case 1: // accept
                values.put("selfAttendeeStatus", 1);
                break;
            case 0: // tentative
                values.put("selfAttendeeStatus", 4);
                break;
            case 2: // decline
                values.put("selfAttendeeStatus", 2);
                break;
        }
        if (rRule != null) {
            values.put("rrule", rRule);
        }

        Cursor curMyOrg = null;
        Cursor curOrganizer = null;
        Cursor curAttendee = null;
        Cursor curException = null;
        try {
            String[] projEvent = {
                "_id"
            };
            String whereEvent = "iCalGUID=?";
            // Only the first row with this GUID is used. It is updated in place and keeps its id.
            curMyOrg = cr.query(android.provider.Calendar.Events.CONTENT_URI, projEvent, whereEvent,
                    new String[] {
                        String.valueOf(mCalGUID)
                    }, null);
            if (curMyOrg != null && curMyOrg.moveToFirst()) {
                String mId = curMyOrg.getString(curMyOrg.getColumnIndexOrThrow("_id"));
                eventId = Integer.valueOf(mId);
                Uri uri = ContentUris.withAppendedId(android.provider.Calendar.Events.CONTENT_URI, eventId);
                cr.update(uri, values, null, null);
            } else if (mInstanceType != null && mInstanceType.equals(Integer.toString(3))) { // exception
                // update exception event parentID to the original event
                if (DEBUG) {
                    Logger.d(TAG, "createMeetingEvent(): exception to a recurring appointment");
                }
                String parentGUID = getParentGUID(mCalGUID);
                if (DEBUG) {
                    Logger.d(TAG, "parentGUID: " + parentGUID);
                }
                if (parentGUID != null) {
                    String where = "iCalGUID=?";
                    curException = cr.query(android.provider.Calendar.Events.CONTENT_URI, projEvent, where,
                            new String[] {
                                parentGUID
                            }, null);
                    if (curException != null && curException.moveToFirst()) {
                        if (DEBUG) {
                            Logger.d(TAG, "createMeetingEvent(): update exception");
                        }
                        String mStrId = curException.getString(curException.getColumnIndexOrThrow("_id"));
                        values.put("parentID", mStrId);

                    }
                    Uri itemUri = cr.insert(android.provider.Calendar.Events.CONTENT_URI, values);
                    if (itemUri != null) {
                        eventId = ContentUris.parseId(itemUri);
                    }
                }
            } else {
                if (DEBUG) {
                    Logger.d(TAG, "createMeetingEvent(): can't query, using insert");
                }
                try {
                    Uri uri = cr.insert(android.provider.Calendar.Events.CONTENT_URI, values);
                    if (uri == null) {
                        return 0;
                    }
                    eventId = ContentUris.parseId(uri);
                } catch (Exception e) {
                    e.printStackTrace();
                    return 0;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Only the event cursors are closed here; the organizer and attendee cursors have
            // their own finally blocks below.
            if (curMyOrg != null && !curMyOrg.isClosed()) {
                curMyOrg.close();
            }
            if (curException != null && !curException.isClosed()) {
                curException.close();
            }
        }

        String attendeeName = null;
        String attendeeEmail = null;
        // Splits mOrganizer into name and address only when neither has been set. Without angle
        // brackets the address stays null.
        if (mOrganizer != null && mOrganizerName == null && mOrganizerAddr == null) {
            // get organizer e-mail without <>
            if (mOrganizer.contains("\"")) {
                int idx1 = mOrganizer.indexOf("\"");
                int idx2 = mOrganizer.indexOf("\"", idx1 + 1);
                attendeeName = mOrganizer.substring(idx1 + 1, idx2);
            }
            if (mOrganizer.contains("<")) {
                int idx1 = mOrganizer.indexOf("<");
                int idx2 = mOrganizer.indexOf(">", idx1 + 1);
                attendeeEmail = mOrganizer.substring(idx1 + 1, idx2);
            }
            mOrganizerName = attendeeName;
            mOrganizerAddr = attendeeEmail;

        }
        try {

            // values is reused for the attendee row, so it is cleared to stop event columns from
            // being written to the attendee table.
            values.clear();
            values.put("event_id", Long.valueOf(eventId));
            // The name falls back to the address. Status and type are fixed at 1 for the organizer
            // row.
            if (mOrganizerName != null) {
                values.put("attendeeName", mOrganizerName);
            } else {
                values.put("attendeeName", mOrganizerAddr);
            }
            if (mOrganizerAddr != null) {
                values.put("attendeeEmail", mOrganizerAddr);
            }
            values.put("attendeeStatus", 1);
            values.put("attendeeType", 1);
            // organizer relationship
            values.put("attendeeRelationship", 2);
            String[] projEvent = {
                "_id"
            };
            // Upsert key is event id, address and relationship. String.valueOf turns a null
            // address into the text "null", so such rows are matched by that literal.
            String whereEvent = "event_id=? AND attendeeEmail=? AND attendeeRelationship=2";
            curOrganizer = cr.query(android.provider.Calendar.Attendees.CONTENT_URI, projEvent, whereEvent,
                    new String[] {
                        String.valueOf(eventId), String.valueOf(mOrganizerAddr)
                    }, null);
            if (curOrganizer != null && curOrganizer.moveToFirst()) {
                String mStrId = curOrganizer.getString(curOrganizer.getColumnIndexOrThrow("_id"));
                Uri uriUpdate = ContentUris.withAppendedId(android.provider.Calendar.Attendees.CONTENT_URI,
                        Long.valueOf(mStrId));
                cr.update(uriUpdate, values, null, null);
            } else {
                cr.insert(android.provider.Calendar.Attendees.CONTENT_URI, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (curOrganizer != null && !curOrganizer.isClosed()) {
                curOrganizer.close();
            }
        }
        try {
            // save attendees
            ArrayList<ContentValues> insertAttendeeList = new ArrayList<ContentValues>();
            ArrayList<ContentProviderOperation> updateAttendeeList = new ArrayList<ContentProviderOperation>();
            // Each attendee is matched the same way. Existing rows become batched update
            // operations, and new rows are collected for a single bulk insert.
            for (int i = 0; i < mAttendeeList.size(); i++) {
                ContentValues cval = new ContentValues();
                cval.put("event_id", Long.valueOf(eventId));
                if (mAttendeeList.get(i).mName != null) {
                    cval.put("attendeeName", mAttendeeList.get(i).mName);
                } else {
                    cval.put("attendeeName", mAttendeeList.get(i).mAddr);
                }
                if (mAttendeeList.get(i).mAddr != null) {
                    cval.put("attendeeEmail", mAttendeeList.get(i).mAddr);
                }

                // set own attendee status
                if (!TextUtils.isEmpty(mAttendeeList.get(i).mAddr)
                        && account != null
                        && mAttendeeList.get(i).mAddr.equals(account.emailAddress)) {
                    switch (attendeeStatus) {
                        case 1: // accept
                            cval.put("attendeeStatus", 1);
                            break;
                        case 0: // tentative
                            cval.put("attendeeStatus", 4);
                            break;
                        case 2: // decline
                            cval.put("attendeeStatus", 2);
                            break;
                    }
                } else {
                    cval.put("attendeeStatus", 0);
                }
                cval.put("attendeeType", 1);
                // attendee relationship
                cval.put("attendeeRelationship", 1);

                String[] projAttendee = {
                    "_id"
                };
                String whereAttendee = "event_id=? AND attendeeEmail=? AND attendeeRelationship=1";
                curAttendee = cr.query(android.provider.Calendar.Attendees.CONTENT_URI, projAttendee,
                        whereAttendee, new String[] {
                            String.valueOf(eventId), String.valueOf(mAttendeeList.get(i).mAddr)
                        }, null);
                if (curAttendee != null && curAttendee.moveToFirst()) {
                    String mStrId = curAttendee.getString(curAttendee.getColumnIndexOrThrow("_id"));
                    Uri attendeeUri = ContentUris.withAppendedId(android.provider.Calendar.Attendees.CONTENT_URI,
                            Long.valueOf(mStrId));
                    ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(attendeeUri);
                    ContentProviderOperation o = builder.withValues(cval).build();
                    updateAttendeeList.add(o);
                } else {
                    insertAttendeeList.add(cval);
                }
                // Closed on each pass so that at most the last cursor remains for the finally
                // block.
                if (curAttendee != null && !curAttendee.isClosed()) {
                    curAttendee.close();
                }
            }
            // A bulk insert returning 0 is logged as an error but does not stop the update batch
            // below.
            if (insertAttendeeList != null && insertAttendeeList.size() > 0) {
                ContentValues[] insertArray = new ContentValues[0];
                insertArray = insertAttendeeList.toArray(insertArray);
                int ret = cr.bulkInsert(android.provider.Calendar.Attendees.CONTENT_URI, insertArray);
                if (ret == 0) {
                    Logger.e(null, "Error when adding Event Attendees");
                }
            }
            if (updateAttendeeList != null && updateAttendeeList.size() > 0) {
                // Updates run as one batch against the provider authority given here.
                cr.applyBatch("com.android.calendar", updateAttendeeList);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (curAttendee != null && !curAttendee.isClosed()) {
                curAttendee.close();
            }
        }
        // Only new meetings, accepts, tentative accepts and proposals get a reminder; declines and
        // forwards leave reminders untouched.
        if (mCommandType.equalsIgnoreCase("6")
                || mCommandType.equalsIgnoreCase("1")
                || mCommandType.equalsIgnoreCase("2")
                || mCommandType.equalsIgnoreCase("5")) {
            Cursor c = null;
            try {
                // Default reminder method and duration are read from the first calendar row whose
                // sync_source is 1.
                c = cr.query(android.provider.Calendar.Calendars.CONTENT_URI, null, "sync_source=1", null, null);
                if (c != null && c.moveToFirst()) {
                    int reminderType = c.getInt(c.getColumnIndexOrThrow("reminder_type"));
                    int reminderDur = c.getInt(c.getColumnIndexOrThrow("reminder_duration"));
                    if (DEBUG) {
                        Logger.d(TAG, "Default AlertType = " + reminderType);
                    }
                    if (DEBUG) {
                        Logger.d(TAG, "Default Duration = " + reminderDur);
                    }
                    // Responses replace the default duration with mReminder seconds divided by 60,
                    // using integer division, so "90" gives 1 minute. Empty or non-digit values
                    // give 0, which skips the reminder change. New meetings keep the calendar
                    // default.
                    if (!mCommandType.equalsIgnoreCase("6")) {
                        if (!TextUtils.isEmpty(mReminder) && TextUtils.isDigitsOnly(mReminder)) {
                            reminderDur = Integer.parseInt(mReminder) / 60;
                        } else {
                            reminderDur = 0;
                        }
                    }
                    // Existing reminders for the event are deleted first, so exactly one reminder
                    // row remains after the insert.
                    if (reminderDur != 0) {
                        String where = "event_id=" + eventId;
                        int count = cr.delete(android.provider.Calendar.Reminders.CONTENT_URI, where, null);
                        if (DEBUG) {
                            Logger.d(TAG, "delete reminder count: " + count);
                        }
                        ContentValues values1 = new ContentValues();
                        values1.put("event_id", eventId);
                        values1.put("method", reminderType);
                        values1.put("minutes", reminderDur);
                        cr.insert(android.provider.Calendar.Reminders.CONTENT_URI, values1);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
        }
        return eventId;
    }

    /**
     * Inserts an outbox message row built from the meetingInfo argument rather than this instance,
     * plus a text/plain part holding its body. It returns the new message id, or -1 when the
     * account has no outbox mailbox. _refMsgId links the row to emailId.
     */
    public long saveMeetingMail(long emailId, Account acct, MeetingInvitation meetingInfo,
            ContentResolver cr) {
        long mailId = -1;
        if (acct == null || acct.getMailboxs() == null || acct.getMailboxs().getOutMailbox() == null) {
            Logger.e(TAG, "save meeting mail, account parameter is null");
            return mailId;
        }
        ContentValues cv = new ContentValues();
        cv.put("_from", acct.emailAddress);
        cv.put("_fromEmail", acct.emailAddress);
        cv.put("_subject", meetingInfo.mPrefixSubject);
        cv.put("_to", meetingInfo.mFromMailAddress);
        cv.put("_account", Long.valueOf(acct.id));
        cv.put("_read", "0");
        // using request time
        cv.put("_date", Long.valueOf(System.currentTimeMillis()));
        cv.put("_internaldate", Long.valueOf(System.currentTimeMillis()));
        // outbox
        cv.put("_mailboxId", Long.valueOf(acct.getMailboxs().getOutMailbox().getId()));
        cv.put("_notaddTrack", "100");

        cv.put("_messageClass", "IPM.Schedule.Meeting.Request");

        cv.put("_allDayEvent", "0");
        cv.put("_responseRequested", "0");
        cv.put("_sensitivity", "0");
        cv.put("_synckey", "0");

        // meeting specific info
        cv.put("_startTime", meetingInfo.mDTStartTime);
        cv.put("_endTime", meetingInfo.mDTEndTime);
        cv.put("_dtstamp", meetingInfo.mDTStamp);
        cv.put("_location", meetingInfo.mLocation);
        cv.put("_organizer", meetingInfo.mOrganizer);
        cv.put("_globalObjId", meetingInfo.mCalGUID);
        cv.put("_refMsgId", Long.valueOf(emailId));
        Uri newMail = cr.insert(MailProvider.sEASMessagesURI, cv);
        mailId = ContentUris.parseId(newMail);

        // add body
        ContentValues cvParts = new ContentValues();
        cvParts.put("_mimetype", "text/plain");
        cvParts.put("_text", meetingInfo.mBody);
        cvParts.put("_message", Long.toString(mailId));
        cvParts.put("_account", Long.toString(acct.id));
        cr.insert(MailProvider.sEASPartsURI, cvParts);

        return mailId;

    }

    /**
     * Records the response in the tracking table: stringId goes to _uid, snycKey2 to
     * _collectionId, and id to _calendarEventId. A null argument or command type is logged and
     * nothing is written.
     */
    public void saveMeetingStatus(String stringId, long id, String snycKey2,
            ContentResolver cr) {
        if (DEBUG) {
            Logger.d(TAG, "> saveMeetingStatus()");
        }
        if (stringId == null || snycKey2 == null || cr == null || mCommandType == null) {
            Logger.e(TAG, "saveMeetingStatus, parameter is null");
            return;
        }
        String commandTypeTemp = mCommandType;
        // A proposal is recorded as "2", the tentative-accept value.
        if (mCommandType.equals("5")) {
            if (DEBUG) {
                Logger.d(TAG, "saveMeetingStatus(): using tentative accept instead"
                        + "of propose new time");
            }
            commandTypeTemp = "2";
        }
        ContentValues cup = new ContentValues();
        cup.put("_message", "0");
        cup.put("_collectionId", snycKey2);
        cup.put("_uid", stringId);
        cup.put("_calendarEventId", Long.toString(id));
        cup.put("_meetingResp", commandTypeTemp);
        cr.insert(MailProvider.sEASTracking, cup);
        if (DEBUG) {
            Logger.d(TAG, "< savemeetingStatus()");
        }
    }

    /**
     * Looks up the mail row whose _globalObjId equals the converted GUID and turns its recurrence
     * columns into an RRULE value. It returns null when no row is found, when the type is -1, or
     * when any exception occurs, including a null context.
     */
    public String fetchMeetingRule(Context context) {
        String rRule = null;
        Cursor meetingCursor = null;
        String globalObjId = convert2MailGUID(mCalGUID);
        EASCalEvent calEvent = new EASCalEvent();
        try {
            String[] cols = {
                    "_recurrence_type",
                    "_recurrence_occurrences", "_recurrence_interval", "_recurrence_dayofweek",
                    "_recurrence_dayofmonth", "_recurrence_weekofmonth", "_recurrence_monthofyear",
                    "_recurrence_until"
            };

            // The converted GUID is concatenated into the selection instead of being passed as a
            // selection argument.
            String where = "_globalObjId='" + globalObjId + "'";
            meetingCursor = context.getContentResolver().query(MailProvider.sMessagesURI, cols, where, null,
                    null);
            if (meetingCursor != null && meetingCursor.moveToFirst()) {

                calEvent.recurType = meetingCursor.getInt(
                        meetingCursor.getColumnIndexOrThrow("_recurrence_type"));
                calEvent.recurOccurrences = meetingCursor.getInt(
                        meetingCursor.getColumnIndexOrThrow("_recurrence_occurrences"));
                calEvent.recurInterval = meetingCursor.getInt(
                        meetingCursor.getColumnIndexOrThrow("_recurrence_interval"));
                calEvent.recurDayOfWeek = meetingCursor.getInt(
                        meetingCursor.getColumnIndexOrThrow("_recurrence_dayofweek"));
                calEvent.recurDayOfMonth = meetingCursor.getInt(
                        meetingCursor.getColumnIndexOrThrow("_recurrence_dayofmonth"));
                calEvent.recurWeekOfMonth = meetingCursor.getInt(
                        meetingCursor.getColumnIndexOrThrow("_recurrence_weekofmonth"));
                calEvent.recurMonthOfYear = meetingCursor.getInt(
                        meetingCursor.getColumnIndexOrThrow("_recurrence_monthofyear"));
                calEvent.strRecurUntil = meetingCursor.getString(
                        meetingCursor.getColumnIndexOrThrow("_recurrence_until"));

                // Weekly day bits map 1 to SU, 2 to MO, 4 to TU, 8 to WE, 0x10 to TH, 0x20 to FR
                // and 0x40 to SA, joined with commas. For example, 0x2A (2+8+0x20) gives
                // "BYDAY=MO,WE,FR". A mask of 0 leaves just "WEEKLY".
                if (calEvent.recurType != -1) {
                    rRule = "FREQ=";
                    switch (calEvent.recurType) {
                        case 0: // daily
                            rRule += "DAILY;WKST=SU";
                            break;
                        case 1: // weekly
                            rRule += "WEEKLY";
                            if (calEvent.recurDayOfWeek != 0) {
                                rRule += ";WKST=SU;BYDAY=";
                                String value = "";
                                if ((calEvent.recurDayOfWeek & 1) != 0) {
                                    value = "SU";
                                }
                                if ((calEvent.recurDayOfWeek & 2) != 0) {
                                    if (value.length() != 0) {
                                        value += ",";
                                    }
                                    value += "MO";
                                }
                                if ((calEvent.recurDayOfWeek & 4) != 0) {
                                    if (value.length() != 0) {
                                        value += ",";
                                    }
                                    value += "TU";
                                }
                                if ((calEvent.recurDayOfWeek & 8) != 0) {
                                    if (value.length() != 0) {
                                        value += ",";
                                    }
                                    value += "WE";
                                }
                                if ((calEvent.recurDayOfWeek & 0x10) != 0) {
                                    if (value.length() != 0) {
                                        value += ",";
                                    }
                                    value += "TH";
                                }
                                if ((calEvent.recurDayOfWeek & 0x20) != 0) {
                                    if (value.length() != 0) {
                                        value += ",";
                                    }
                                    value += "FR";
                                }
                                if ((calEvent.recurDayOfWeek & 0x40) != 0) {
                                    if (value.length() != 0) {
                                        value += ",";
                                    }
                                    value += "SA";
                                }
                                rRule += value;
                            }
                            break;
                        case 2: // monthly
                            rRule += "MONTHLY;WKST=SU";
                            rRule += ";BYMONTHDAY=" + calEvent.recurDayOfMonth;
                            break;
                        case 3: // monthly on the nth day
                        case 6: // yearly on the nth day
                            if (calEvent.recurType == 3) {
                                rRule += "MONTHLY;WKST=SU";
                            } else {
                                rRule += "YEARLY";
                                rRule += ";BYMONTH=" + calEvent.recurMonthOfYear;
                            }
                            // For nth-day patterns, week 5 is written as -1. In the general case
                            // the week number prefixes the day codes, which are concatenated
                            // without commas; for example, week 2 with mask 4 gives "BYDAY=2TU".
                            if (calEvent.recurDayOfWeek == 127) { // any day
                                rRule += ";BYMONTHDAY=";
                                if (calEvent.recurWeekOfMonth != 5) { // 5 means last
                                    rRule += calEvent.recurWeekOfMonth;
                                } else {
                                    rRule += "-1";
                                }
                            } else if (calEvent.recurDayOfWeek == 62) { // weekdays
                                rRule += ";BYDAY=MO,TU,WE,TH,FR;BYSETPOS=";
                                if (calEvent.recurWeekOfMonth != 5) {
                                    rRule += calEvent.recurWeekOfMonth;
                                } else {
                                    rRule += "-1";
                                }
                            } else if (calEvent.recurDayOfWeek == 65) { // weekend days
                                rRule += ";BYDAY=-1SU";
                            } else {
                                rRule += ";BYDAY="
                                        + ((calEvent.recurWeekOfMonth == 5) ? -1
                                        : calEvent.recurWeekOfMonth);
                                if ((calEvent.recurDayOfWeek & 1) != 0) {
                                    rRule += "SU";
                                }
                                if ((calEvent.recurDayOfWeek & 2) != 0) {
                                    rRule += "MO";
                                }
                                if ((calEvent.recurDayOfWeek & 4) != 0) {
                                    rRule += "TU";
                                }
                                if ((calEvent.recurDayOfWeek & 8) != 0) {
                                    rRule += "WE";
                                }
                                if ((calEvent.recurDayOfWeek & 0x10) != 0) {
                                    rRule += "TH";
                                }
                                if ((calEvent.recurDayOfWeek & 0x20) != 0) {
                                    rRule += "FR";
                                }
                                if ((calEvent.recurDayOfWeek & 0x40) != 0) {
                                    rRule += "SA";
                                }
                            }
                            break;
                        case 5: // yearly
                            rRule += "YEARLY";
                            rRule += ";BYMONTH=" + calEvent.recurMonthOfYear + ";BYMONTHDAY="
                                    + calEvent.recurDayOfMonth;
                            break;
                    }
                    // Interval, end date and count are each appended only when set. A type not
                    // handled above leaves "FREQ=" followed only by these parts.
                    if (calEvent.recurInterval != 0) {
                        rRule += ";INTERVAL=" + calEvent.recurInterval;
                    }
                    if (calEvent.strRecurUntil != null && !calEvent.strRecurUntil.equals("")) {
                        rRule += ";UNTIL=" + calEvent.strRecurUntil;
                    }
                    if (calEvent.recurOccurrences != 0) {
                        rRule += ";COUNT=" + calEvent.recurOccurrences;
                    }
                }
            } else {
                Logger.e(TAG, "getMeetingInfo, can't query messageId");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (meetingCursor != null && !meetingCursor.isClosed()) {
                meetingCursor.close();
            }
        }
        return rRule;
    }

    /**
     * convert a hex calendar GUID to a Base64 mail GUID
     */

    private String convert2MailGUID(String calGUID) {
        String mailGUID = "";

        if (!needConvert2MailGUID(calGUID)) {
            return mailGUID;
        } else {
            try {
                byte[] hex = decode(calGUID);
                mailGUID = Base64.encode(hex, "UTF-8").replaceAll("\\n", "");
            } catch (Exception e) {
                Log.e(TAG, "Base64 encode error", e);
            }
        }
        return mailGUID;
    }

    private boolean needConvert2MailGUID(String calGUID) {
        if (DEBUG) {
            Logger.d(TAG, "needConvert2MailGUID:" + calGUID);
        }
        if (TextUtils.isEmpty(calGUID) || calGUID.contains("-")) {
            return false;
        }
        return true;
    }

    /**
     * Decodes the given Hex String to a new byte array
     */
    private byte[] decode(String hexString) {
        byte[] bytes = new byte[hexString.length() / 2];
        String hexDigits = hexString.toLowerCase();

        for (int i = 0; i < hexDigits.length(); i += 2) {
            char c1 = hexDigits.charAt(i);
            char c2 = hexDigits.charAt(i + 1);
            byte b = 0;

            if (c1 < 'a') {
                b += (c1 - '0') << 4;
            } else {
                b += (c1 - 'a' + 10) << 4;
            }
            if (c2 < 'a') {
                b += c2 - '0';
            } else {
                b += c2 - 'a' + 10;
            }

            bytes[i / 2] = b;
        }

        return bytes;
    }

    /**
     * Derives the parent GUID by replacing the eight characters at indices 32 to 39 with zeros. It
     * returns null for a null GUID, one shorter than 40 characters, or one whose eight characters
     * are already all zeros.
     */
    private String getParentGUID(String calGUID) {
        String parentGUID = null;

        if (calGUID == null) {
            return null;
        }

        try {
            if (calGUID.length() < 40) {
                return null;
            }

            String splitGUID = calGUID.substring(32, 40); // the character of position is 33

            if (splitGUID != null && !splitGUID.equals("00000000")) {
                parentGUID = new StringBuffer(calGUID).replace(32, 40, "00000000").toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return parentGUID;
    }
}
