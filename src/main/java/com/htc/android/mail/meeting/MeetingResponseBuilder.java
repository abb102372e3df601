/*
 * Builds and stores meeting replies. The reply type and the meeting request are held as fields:
 * setMessageType and setRequest fill them, and buildVCalendar and storeMail read them. For that
 * reason createResponseMessage and sendResponse set both fields before they store anything.
 * storeMail inserts an outbox message addressed to the organizer, with two part rows: the
 * plain-text description and the iCalendar text from buildVCalendar. updateCalendar and
 * updateResponseStatus only write _meetingResp on existing message rows; updateResponseStatus also
 * adds a tracking record through MailResendHelper. Calls on one builder must not interleave,
 * because each stored mail reads whatever type and request were set last.
 */
package com.htc.android.mail.meeting;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Time;

import com.htc.android.mail.Account;
import com.htc.android.mail.DeviceUtils;
import com.htc.android.mail.Mailbox;
import com.htc.android.mail.RequestController;
import com.htc.android.mail.eassvc.account.ContactSyncTags;
import com.htc.android.mail.eassvc.sender.MailResendHelper;
import com.htc.android.mail.eassvc.util.EasLog;
import com.htc.android.mail.provider.MailProviderContract;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Answers meetings: writes the iCalendar (RFC 5546) of a meeting message of a type (1 accepted, 2
 * tentative, 3 declined, 4 forward, 5 new time proposed, 6 request, 7 cancelled), stores the mail
 * that carries it in the account's outbox, and records a response on the meeting mail.
 */
public class MeetingResponseBuilder {
    private static final String TAG = "MeetingResponseBuilder";
    private static final String CRLF = "\r\n";

    private final Context context;
    /**
     * Reply type, 0 until setMessageType is called. buildVCalendar reads it for METHOD, PARTSTAT,
     * STATUS, RRULE and SENT-BY, and storeMail reads it for the message class and _meetingResp.
     */
    private int messageType;
    private MeetingRequest request;

    public MeetingResponseBuilder(Context context) {
        // Only the application context is kept, so a builder made from an activity or a service
        // does not hold that component; every resolver call goes through this context.
        this.context = context.getApplicationContext();
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setRequest(MeetingRequest request) {
        this.request = request;
    }

    /** The iCalendar of the request for the message type; "" when there is no request. */
    public String buildVCalendar() {
        if (request == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        line(sb, "BEGIN:VCALENDAR");
        line(sb, "METHOD:" + ICalUtil.toItipMethod(messageType));
        line(sb, "PRODID:-//Mail//Meeting//EN");
        line(sb, "VERSION:2.0");
        line(sb, "BEGIN:VEVENT");
        // The server's global object id takes precedence over the local uid. When both are empty,
        // the UID line is left out rather than written empty.
        String uid = !TextUtils.isEmpty(request.globalObjId) ? request.globalObjId : request.uid;
        if (!TextUtils.isEmpty(uid)) {
            line(sb, "UID:" + uid);
        }
        Time stamp = request.getDtStamp();
        // A missing stamp, or one at or before the epoch, is replaced by the current time in UTC,
        // so DTSTAMP is always written.
        if (stamp == null || stamp.toMillis(false) <= 0) {
            stamp = new Time("UTC");
            stamp.set(System.currentTimeMillis());
        }
        line(sb, "DTSTAMP:" + utc(stamp));
        if (request.getStartTime() != null) {
            line(sb, "DTSTART" + dateValue(request.getStartTime()));
        }
        if (request.getEndTime() != null) {
            line(sb, "DTEND" + dateValue(request.getEndTime()));
        }
        // An unset Time (millis of 0 or below) writes no RECURRENCE-ID, so only a reply to one
        // occurrence names that occurrence.
        if (request.getRecurrenceId() != null && request.getRecurrenceId().toMillis(false) > 0) {
            line(sb, "RECURRENCE-ID" + dateValue(request.getRecurrenceId()));
        }
        // Only a forward (4) or a request (6) repeats the recurrence rule; an answer refers to the
        // event without restating its pattern.
        boolean invitation = messageType == 4 || messageType == 6;
        if (invitation && !TextUtils.isEmpty(request.recurrenceRule)) {
            line(sb, "RRULE:" + request.recurrenceRule);
        }
        line(sb, "SUMMARY:" + escape(request.subject));
        if (!TextUtils.isEmpty(request.location)) {
            line(sb, "LOCATION:" + escape(request.location));
        }
        // The meeting-specific description takes precedence; the plain description field is the
        // fallback, and if both are empty there is no DESCRIPTION line.
        String description = request.getMeetingDescription();
        if (TextUtils.isEmpty(description)) {
            description = request.description;
        }
        if (!TextUtils.isEmpty(description)) {
            line(sb, "DESCRIPTION:" + escape(description));
        }
        MeetingRequest.Person organizer = request.getOrganizer();
        if (organizer != null && !TextUtils.isEmpty(organizer.email)) {
            String sentBy = request.getSentByAddress();
            // The line is ORGANIZER, then ;CN= with the quoted name when there is one, then, only
            // for a forward with a sender address, ;SENT-BY= with the quoted MAILTO of that
            // sender, and finally :MAILTO: with the organizer's email.
            line(sb, "ORGANIZER" + cn(organizer.name)
                    + (messageType == 4 && !TextUtils.isEmpty(sentBy) ? ";SENT-BY=" + ICalUtil.quote("MAILTO:" + sentBy) : "")
                    + ":MAILTO:" + organizer.email);
        }
        // When toAttendeeStatus gives a status, every attendee is written with it. When it gives
        // null, every attendee is written as a required participant who still has to reply. Null
        // attendees and attendees without an email are skipped either way.
        String partStat = ICalUtil.toAttendeeStatus(messageType);
        ArrayList<MeetingRequest.Person> attendees = request.getAttendees();
        if (attendees != null) {
            for (MeetingRequest.Person p : attendees) {
                if (p == null || TextUtils.isEmpty(p.email)) {
                    continue;
                }
                if (partStat != null) {
                    line(sb, "ATTENDEE;PARTSTAT=" + partStat + cn(p.name) + ":MAILTO:" + p.email);
                } else {
                    line(sb, "ATTENDEE;ROLE=REQ-PARTICIPANT;PARTSTAT=NEEDS-ACTION;RSVP=TRUE" + cn(p.name) + ":MAILTO:" + p.email);
                }
            }
        }
        if (!TextUtils.isEmpty(request.getRfcClassification())) {
            line(sb, "CLASS:" + request.getRfcClassification());
        }
        line(sb, "STATUS:" + ICalUtil.toEventStatus(messageType));
        line(sb, "SEQUENCE:" + request.sequenceNumber);
        line(sb, "X-MICROSOFT-CDO-IMPORTANCE:" + request.importance);
        line(sb, "END:VEVENT");
        line(sb, "END:VCALENDAR");
        return sb.toString();
    }

    /** The account becomes the organizer of the request (the user answers for themselves). */
    public void applyOrganizer(Account account) {
        // The organizer becomes the account's own name and address. With no request or no account,
        // nothing changes.
        if (request != null && account != null) {
            request.setOrganizer(account.getName(), account.getEmailAddress());
        }
    }

    /**
     * Records the response of the message type on the account's mails of the meeting (and on the
     * mail eventId, when it is one).
     */
    public void updateCalendar(Account account, long eventId) {
        // Only types that MeetingUtil accepts as responses are recorded; any other type, or a
        // missing request or account, returns without touching the provider.
        if (request == null || account == null || !MeetingUtil.isResponseType(messageType)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("_meetingResp", messageType);
        // Every mail of this account that has the meeting's global object id gets the response, so
        // all copies of the invitation agree. Without a global id, this bulk update is skipped.
        if (!TextUtils.isEmpty(request.globalObjId)) {
            context.getContentResolver().update(MailProviderContract.messages, values, "_account = ? AND _globalObjId = ?",
                    new String[] { Long.toString(account.getAccountId()), request.globalObjId });
        }
        // An eventId of 0 or below means no single mail is named, so only the bulk update above
        // applies.
        if (eventId > 0) {
            context.getContentResolver().update(ContentUris.withAppendedId(MailProviderContract.messages, eventId),
                    values, null, null);
        }
    }

    /**
     * Stores in the outbox the answer of type respType to the meeting mail messageId, and records
     * it on that mail for the server (updateResponseStatus); returns the new mail's id, or -1 when
     * the meeting mail or the outbox can't be found.
     */
    public long createResponseMessage(int respType, long messageId, Account account) {
        // Loads the meeting from the mail messageId; null means that mail could not be read, so no
        // reply is stored.
        MeetingRequest response = MeetingRequest.getMeetingResponseRequest(respType, account, messageId, context);
        if (response == null) {
            EasLog.error(TAG, "createResponseMessage: no meeting mail " + messageId);
            return -1;
        }
        // The type and request must be set before storeMail, because storeMail and buildVCalendar
        // read them from the fields.
        setMessageType(respType);
        setRequest(response);
        long id = storeMail(account, messageId);
        if (id > 0) {
            // The response is recorded only after the reply mail was stored. The mailbox is found
            // through the original mail's _mailboxId, so the tracking record names that folder's
            // remote id.
            updateResponseStatus(respType, messageId, account, account.getMailboxById(Long.parseLong(valueOf(messageId, "_mailboxId"))));
        }
        return id;
    }

    /**
     * Stores the answer to the meeting of mr, from the calendar (messageId below 0: no mail), and
     * sends it when send is set; returns the mail's id or -1.
     */
    public long sendResponse(int response, MeetingRequest mr, long messageId, Account account, boolean send) {
        setMessageType(response);
        setRequest(mr);
        // A negative messageId leaves _refMsgId unset, because storeMail only links to a positive
        // reference id.
        long id = storeMail(account, messageId);
        // When send is false or storing failed, nothing is sent; a stored reply stays in the
        // outbox.
        if (id > 0 && send) {
            RequestController.getInstance(context).sendMeetingResponse(account.getAccountId(), id,
                    DeviceUtils.getSendOption(context));
        }
        return id;
    }

    /**
     * Records the response on the meeting mail without sending a mail; the Exchange sync tells the
     * server through the tracking row.
     */
    public void updateResponseStatus(int respType, long messageId, Account account, Mailbox mailbox) {
        // Marks the original meeting mail with the chosen response type, so its list and detail
        // views show the answer.
        ContentValues values = new ContentValues();
        values.put("_meetingResp", respType);
        context.getContentResolver().update(ContentUris.withAppendedId(MailProviderContract.messages, messageId),
                values, null, null);
        // The tracking record is keyed by the mail's _uid, read back from the provider, and by the
        // remote id of the mailbox passed in.
        MailResendHelper.addMeetingRespRecord(account.getAccountId(), valueOf(messageId, "_uid"), mailbox.getRemoteId(), respType,
                0L, context.getContentResolver());
    }

    /** The outgoing mail of the current request and type: to the organizer, the iCalendar as a part. */
    private long storeMail(Account account, long refMessageId) {
        // A missing account, outbox or request yields -1 before any row is written.
        Mailbox outbox = account == null ? null : account.getOutboxMailbox();
        if (outbox == null || request == null) {
            EasLog.error(TAG, "storeMail: no outbox");
            return -1;
        }
        MeetingRequest.Person organizer = request.getOrganizer();
        String messageClass = MeetingUtil.getMessageClass(messageType);
        long now = System.currentTimeMillis();
        ContentValues mail = new ContentValues();
        mail.put("_account", account.getAccountId());
        mail.put("_mailboxId", outbox.getMailboxId());
        mail.put("_from", account.getName());
        mail.put("_fromEmail", account.getEmailAddress());
        // With no organizer, the recipient is stored as an empty string, not null.
        mail.put("_to", organizer == null ? "" : MeetingRequest.Person.formatPerson(organizer));
        mail.put("_subject", request.subject);
        mail.put("_internaldate", now);
        // The same instant is stored twice: as a number in _internaldate, which the message list
        // index sorts on, and as decimal text in _date.
        mail.put("_date", Long.toString(now));
        mail.put("_read", 1);
        mail.put("_messageClass", messageClass);
        // The numeric class is derived from the text class by ContactSyncTags, so the two columns
        // always describe the same class.
        mail.put("_messageClassInt", ContactSyncTags.getMessageClassInt(messageClass));
        mail.put("_meetingResp", messageType);
        mail.put("_globalObjId", request.globalObjId);
        mail.put("_location", request.location);
        mail.put("_allDayEvent", request.allDayEvent ? 1 : 0);
        if (refMessageId > 0) {
            mail.put("_refMsgId", Long.toString(refMessageId));
        }
        // A null URI means the insert failed; -1 is returned and no part rows are written.
        Uri uri = context.getContentResolver().insert(MailProviderContract.messages, mail);
        if (uri == null) {
            return -1;
        }
        // The new row's id is the last URI segment. Both part rows use it as _message, so deleting
        // the mail removes them through the message_delete trigger.
        long id = ContentUris.parseId(uri);
        String description = request.getMeetingDescription();
        if (TextUtils.isEmpty(description)) {
            // A null description becomes "" so the text part always has a non-null body.
            description = request.description == null ? "" : request.description;
        }
        ContentValues body = new ContentValues();
        body.put("_message", id);
        body.put("_account", account.getAccountId());
        body.put("_mimetype", "text/plain");
        body.put("_filename", "");
        body.put("_text", description);
        context.getContentResolver().insert(MailProviderContract.parts, body);
        ContentValues calendar = new ContentValues();
        calendar.put("_message", id);
        calendar.put("_account", account.getAccountId());
        calendar.put("_mimetype", "VCALENDAR");
        calendar.put("_filename", "");
        // The iCalendar is built now, from the request and type set by the caller, and stored as
        // the second part.
        calendar.put("_text", buildVCalendar());
        calendar.put("_meetingMailBody", description);
        context.getContentResolver().insert(MailProviderContract.parts, calendar);
        return id;
    }

    /**
     * Returns the column as a string from the first row of messages/messageId. The result is null
     * when the query gives no cursor or the row does not exist, and the cursor is always closed.
     */
    private String valueOf(long messageId, String column) {
        android.database.Cursor c = context.getContentResolver().query(
                ContentUris.withAppendedId(MailProviderContract.messages, messageId), new String[] { column }, null, null, null);
        if (c == null) {
            return null;
        }
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /** ";CN=\"name\"" for a name, "" without one. */
    private static String cn(String name) {
        return TextUtils.isEmpty(name) ? "" : ";CN=" + ICalUtil.quote(name);
    }

    /** ":20240102T030405Z", or ";VALUE=DATE:20240102" for an all-day meeting. */
    private String dateValue(Time time) {
        if (request.allDayEvent) {
            // Time months count from 0, hence the +1: a month field of 0 is written as 01. All-day
            // dates carry no time and no UTC suffix.
            return String.format(Locale.US, ";VALUE=DATE:%04d%02d%02d", time.year, time.month + 1, time.monthDay);
        }
        return ":" + utc(time);
    }

    private static String utc(Time time) {
        // The time is copied first, so switching to UTC leaves the caller's Time and its timezone
        // as they were.
        Time t = new Time(time);
        t.switchTimezone(Time.TIMEZONE_UTC);
        return String.format(Locale.US, "%04d%02d%02dT%02d%02d%02dZ", t.year, t.month + 1, t.monthDay, t.hour, t.minute, t.second);
    }

    private static String escape(String text) {
        // A null text yields "", so SUMMARY is still written, with an empty value.
        return text == null ? "" : ICalUtil.escapeText(text);
    }

    /** Appends a content line folded at 75 characters, as RFC 5545 asks. */
    private static void line(StringBuilder sb, String line) {
        int start = 0;
        // Each content line is cut every 75 characters, and each continuation starts with a space.
        // An 80-character line becomes 75 characters, CRLF, a space, then the last 5 characters
        // and CRLF.
        while (line.length() - start > 75) {
            sb.append(line, start, start + 75).append(CRLF).append(' ');
            start += 75;
        }
        sb.append(line, start, line.length()).append(CRLF);
    }
}
