/*
 * Tests MeetingResponseBuilder in two ways: building the iCalendar text for a message type from an
 * in-memory MeetingRequest, and creating a complete answer message from a meeting row in the
 * content provider. setUp registers the provider, clears static singletons and inserts one IMAP
 * account, which the answer-mail test needs for its outbox. The string tests unfold the
 * CRLF-plus-space line folding before matching, except where the folding itself is checked.
 */
package com.htc.android.mail.meeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.format.Time;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.MailUtils;
import com.htc.android.mail.provider.MailProvider;
import com.htc.android.mail.provider.MailProviderContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Answers to meetings: the iCalendar a message type gets and the answer mail put in the outbox.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetingResponseBuilderTest {

    private Context context;
    private Account account;

    @Before
    public void setUp() throws Exception {
        // Registers MailProvider under the authority "mail" so the account insert and the message
        // queries below reach it.
        Robolectric.setupContentProvider(MailProvider.class, "mail");
        context = RuntimeEnvironment.getApplication();
        // Nulls the static instance field of each named class by reflection, so objects made in
        // one test are not seen by the next.
        for (String[] f : new String[][] { { "AccountPool", "instance" }, { "AccountPool$AccountLookup", "instance" },
                { "RequestController", "instance" } }) {
            Field field = Class.forName("com.htc.android.mail." + f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        ContentValues values = new ContentValues();
        values.put("_name", "Ann");
        values.put("_desc", "Work");
        values.put("_emailaddress", "ann@example.com");
        values.put("_protocol", Account.IMAP);
        values.put("_inserver", "localhost");
        values.put("_outserver", "localhost");
        values.put("_username", "ann@example.com");
        // Fills in the account columns this test leaves unset, before the row is inserted.
        MailUtils.applyDefaultValues(values, context);
        long id = ContentUris.parseId(Account.insertAccount(context, values));
        // Reads the inserted account back by the id parsed from the returned uri.
        account = AccountPool.AccountLookup.getAccount(context, id);
    }

    /**
     * Builds a timed or all-day meeting from 10:00 to 11:00 UTC on 2 January 2024: Time.set takes
     * second, minute, hour, day, month and year with a zero-based month, so 0 means January, which
     * is why the expected DTSTART reads 20240102T100000Z.
     */
    private static MeetingRequest request(String subject, boolean allDay) {
        MeetingItem item = new MeetingItem();
        item.setSubject(subject);
        item.setLocation("Room 1");
        item.setAllDay(allDay);
        item.setGuid("ABC123");
        item.setOrganizerName("Org");
        item.setOrganizerEmail("org@example.com");
        item.setAttendees("Ann <ann@example.com>");
        Time start = new Time("UTC");
        start.set(0, 0, 10, 2, 0, 2024);
        Time end = new Time("UTC");
        end.set(0, 0, 11, 2, 0, 2024);
        item.setStartTime(start);
        item.setEndTime(end);
        return MeetingRequest.fromItemWithFlag(item, false);
    }

    /** The iCalendar of the request for the type, its folded lines joined again. */
    private static String build(int type, MeetingRequest request) {
        // iCalendar folds long lines by inserting CRLF followed by one space; deleting every such
        // pair restores each logical line.
        return folded(type, request).replace("\r\n ", "");
    }

    private static String folded(int type, MeetingRequest request) {
        MeetingResponseBuilder builder = new MeetingResponseBuilder(RuntimeEnvironment.getApplication());
        builder.setMessageType(type);
        builder.setRequest(request);
        return builder.buildVCalendar();
    }

    @Test
    public void anAcceptanceRepliesWithTheAttendeeAccepted() {
        // Type 1 yields a REPLY in which the single attendee has PARTSTAT=ACCEPTED, and the UTC
        // times keep their trailing Z.
        String ical = build(1, request("Team", false));

        assertTrue(ical.startsWith("BEGIN:VCALENDAR\r\nMETHOD:REPLY\r\n"));
        assertTrue(ical.contains("UID:ABC123\r\n"));
        assertTrue(ical.contains("DTSTART:20240102T100000Z\r\nDTEND:20240102T110000Z\r\n"));
        assertTrue(ical.contains("ORGANIZER;CN=\"Org\":MAILTO:org@example.com\r\n"));
        assertTrue(ical.contains("ATTENDEE;PARTSTAT=ACCEPTED;CN=\"Ann\":MAILTO:ann@example.com\r\n"));
        assertTrue(ical.contains("STATUS:CONFIRMED\r\n"));
        assertTrue(ical.endsWith("END:VEVENT\r\nEND:VCALENDAR\r\n"));
    }

    @Test
    public void anInvitationAsksTheAttendeesAndACancellationCancels() {
        // Type 6 sends a REQUEST whose attendees must answer (RSVP=TRUE), type 7 a CANCEL with the
        // event marked CANCELLED, and type 5 a COUNTER.
        String invitation = build(6, request("Team", false));
        assertTrue(invitation.contains("METHOD:REQUEST\r\n"));
        assertTrue(invitation.contains("ATTENDEE;ROLE=REQ-PARTICIPANT;PARTSTAT=NEEDS-ACTION;RSVP=TRUE;CN=\"Ann\":MAILTO:ann@example.com"));

        String cancel = build(7, request("Team", false));
        assertTrue(cancel.contains("METHOD:CANCEL\r\n"));
        assertTrue(cancel.contains("STATUS:CANCELLED\r\n"));

        assertTrue(build(5, request("Team", false)).contains("METHOD:COUNTER\r\n"));
    }

    @Test
    public void allDayMeetingsUseDatesAndLongTextIsEscapedAndFolded() {
        // The comma and the semicolon must come out backslash-escaped, and the subject is long
        // enough to force at least one fold of the SUMMARY line.
        String subject = "Plans, dates; and a long line that goes on and on past the seventy-five characters";
        String ical = folded(2, request(subject, true));

        // For an all-day meeting only the date is written, marked VALUE=DATE.
        assertTrue(ical.contains("DTSTART;VALUE=DATE:20240102\r\n"));
        assertTrue(ical.contains("SUMMARY:Plans\\, dates\\; and a long"));
        // Checks the raw folded text: each physical line, including the leading space of a
        // continuation, must fit within 76 characters.
        for (String line : ical.split("\r\n")) {
            assertTrue(line, line.length() <= 76);
        }
        // Once unfolded, the whole escaped subject stands on one line again.
        assertTrue(build(2, request(subject, true)).contains("\\; and a long line that goes on and on past the seventy-five characters\r\n"));
    }

    /**
     * Inserts a meeting message into the account's inbox and returns its row id; its organizer
     * address is where the answer must go.
     */
    private long meetingMail() {
        ContentValues v = new ContentValues();
        v.put("_account", account.getAccountId());
        v.put("_mailboxId", account.getInboxMailbox().getMailboxId());
        v.put("_uid", "7");
        v.put("_subject", "Team");
        v.put("_organizer", "Org <org@example.com>");
        v.put("_globalObjId", "q80=");
        v.put("_startTime", "2024-01-02T10:00:00.000Z");
        v.put("_endTime", "2024-01-02T11:00:00.000Z");
        v.put("_messageClassInt", 6);
        return ContentUris.parseId(context.getContentResolver().insert(MailProviderContract.messages, v));
    }

    @Test
    public void theAnswerMailGoesToTheOrganizerFromTheOutboxWithItsCalendar() {
        long meeting = meetingMail();

        // Type 1 again means accept; the return value is the id of the new answer message.
        long answer = new MeetingResponseBuilder(context).createResponseMessage(1, meeting, account);

        Cursor c = context.getContentResolver().query(ContentUris.withAppendedId(MailProviderContract.messages, answer),
                new String[] { "_mailboxId", "_subject", "_to", "_messageClass", "_refMsgId" }, null, null, null);
        assertTrue(c.moveToFirst());
        // The answer waits in the outbox, its subject prefixed with "Accepted: " and its _refMsgId
        // holding the meeting's id as text.
        assertEquals(account.getOutboxMailbox().getMailboxId(), c.getLong(0));
        assertEquals("Accepted: Team", c.getString(1));
        assertTrue(c.getString(2).contains("org@example.com"));
        assertEquals("IPM.Schedule.Meeting.Resp.Pos", c.getString(3));
        assertEquals(Long.toString(meeting), c.getString(4));
        c.close();
        // The calendar travels as a separate part row of the answer, one whose _mimetype is
        // VCALENDAR.
        Cursor parts = context.getContentResolver().query(MailProviderContract.parts, new String[] { "_text" },
                "_message = ? AND _mimetype = 'VCALENDAR'", new String[] { Long.toString(answer) }, null);
        assertTrue(parts.moveToFirst());
        assertTrue(parts.getString(0).contains("METHOD:REPLY"));
        assertTrue(parts.getString(0).contains("UID:ABCD"));
        parts.close();

        // A meeting id with no row yields -1 instead of an answer.
        assertEquals(-1, new MeetingResponseBuilder(context).createResponseMessage(1, 9999, account));
    }
}
