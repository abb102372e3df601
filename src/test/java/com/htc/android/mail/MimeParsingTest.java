/*
 * Feeds the MIME and IMAP parsers hand-built input and checks what they yield. The cases are
 * header and internal dates turned into UTC milliseconds, address lists with encoded names, a body
 * structure turned into a table of parts, part bodies cut out of fetch responses, and a whole POP3
 * message stored through the mail provider. The tests share no state: lines wraps raw strings as
 * the ImapString lists the parsers read, and utc builds the expected instants. Only the last test
 * needs the provider registered under the "mail" authority, before it inserts a mailbox and saves
 * the message.
 */
package com.htc.android.mail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.htc.android.mail.provider.MailProvider;
import com.htc.android.mail.provider.MailProviderContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/** The MIME rules the fetch jobs rest on: dates, addresses, body structures, part and message decoding. */
@RunWith(RobolectricTestRunner.class)
public class MimeParsingTest {

    /**
     * Wraps each string, in order, as one ImapString, so a test can write a server response line
     * by line with its CRLF endings.
     */
    private static ArrayList<ImapString> lines(String... lines) {
        ArrayList<ImapString> list = new ArrayList<ImapString>();
        for (String line : lines) {
            list.add(new ImapString(line));
        }
        return list;
    }

    /**
     * Builds the expected instant in GMT. The month is 1-based here and shifted for Calendar, so
     * utc(2020, 3, 5, ...) sets March. clear() drops the current time's milliseconds, so the
     * result is exact to the second.
     */
    private static long utc(int y, int mo, int d, int h, int mi, int s) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        c.clear();
        c.set(y, mo - 1, d, h, mi, s);
        return c.getTimeInMillis();
    }

    @Test
    public void datesOfHeadersAndInternalDatesAreReadWithTheirZones() {
        // 10:00 at +0800 is 02:00 UTC, so the offset must be subtracted, not ignored. The zone
        // name in parentheses is skipped.
        assertEquals(utc(2020, 3, 5, 2, 0, 0), DateParser.parse("Thu, 5 Mar 2020 10:00:00 +0800 (CST)").getTimeInMillis());
        assertEquals(utc(2020, 3, 5, 10, 0, 0), DateParser.parse("05-Mar-2020 10:00:00 +0000").getTimeInMillis());
        // two-digit year, no seconds, a North American zone name
        assertEquals(utc(1999, 12, 31, 18, 30, 0), DateParser.parse("31 Dec 99 13:30 EST").getTimeInMillis());
        // Text with no date, and a null input, both give null rather than throwing.
        assertNull(DateParser.parse("yesterday"));
        assertNull(DateParser.parse(null));
    }

    @Test
    public void addressListsKeepQuotedCommasAndDecodeNames() {
        // The first name holds a comma inside quotes, which must not split the list. A semicolon
        // also separates entries, so three tokens come out. The second name is an encoded word,
        // expected decoded as the assertion below gives it.
        ArrayList<Rfc822Token> list = AddressParser.parse(
                "\"Lee, Carl\" <carl@example.com>, =?utf-8?B?5bCP5piO?= <ming@example.com>;dora@example.com", true);
        assertEquals(3, list.size());
        assertEquals("Lee, Carl", list.get(0).name);
        assertEquals("carl@example.com", list.get(0).address);
        assertEquals("\u5c0f\u660e", list.get(1).name);
        assertEquals("dora@example.com", list.get(2).address);
        // Formatting quotes again a name that contains a comma, and joins entries with a comma and
        // a space.
        assertEquals("\"Lee, Carl\" <carl@example.com>, dora@example.com",
                AddressParser.formatAddresses(java.util.Arrays.asList(list.get(0), list.get(2))));
        // getParameter reads a parameter from a header value with or without the field name in
        // front. It strips the quotes and stops at the next semicolon, and it returns its third
        // argument when the parameter is absent.
        assertEquals("b 1", AddressParser.getParameter("content-type: multipart/mixed; boundary=\"b 1\"", "boundary", "-"));
        assertEquals("x2", AddressParser.getParameter("multipart/mixed;boundary=x2;a=b", "boundary", "-"));
        assertEquals("-", AddressParser.getParameter("text/plain", "boundary", "-"));
        // adjacent encoded words join without the space between them
        assertEquals("caf\u00e9 au lait", AddressParser.MimeDecoder.decode("=?iso-8859-1?Q?caf=E9_?= =?utf-8?Q?au_lait?="));
    }

    @Test
    public void bodyStructureTableTellsTextFromFiles() {
        // A multipart/related structure. Its first part is a multipart/alternative of plain text
        // and HTML; its second is an inline PNG with a content ID. Nested parts are numbered by
        // their path, so the alternative's children are 1.1 and 1.2, and the table holds only the
        // three leaf parts.
        IMap4Body body = new IMap4Body("((\"TEXT\" \"PLAIN\" (\"CHARSET\" \"big5\") NIL NIL \"7BIT\" 10 1 NIL NIL NIL)"
                + "(\"TEXT\" \"HTML\" NIL NIL NIL \"BASE64\" 20 1 NIL NIL NIL) \"ALTERNATIVE\" NIL NIL NIL)"
                + "(\"IMAGE\" \"PNG\" (\"NAME\" \"logo.png\") \"<logo@x>\" NIL \"BASE64\" 30 NIL (\"INLINE\" NIL) NIL)"
                + " \"RELATED\" NIL NIL NIL");
        assertEquals(3, body.table.size());
        Imap4InfoObject plain = body.getTextHtmlIndex("text", "plain");
        assertEquals("1.1", plain.index);
        // For a text part, typename holds the charset; for a file part it holds the file name, as
        // the logo assertions show.
        assertEquals("big5", plain.typename);
        assertEquals("1.2", body.getTextHtmlIndex("text", "html").index);
        // The encoding is stored in lower case.
        assertEquals("base64", body.getTextHtmlIndex("text", "html").encode);
        Imap4InfoObject logo = body.table.get(2);
        assertEquals("1", logo.isfile);
        assertEquals("logo.png", logo.typename);
        // The content ID is kept without its angle brackets.
        assertEquals("logo@x", logo.cid);
        assertEquals("1", logo.inline);
        // The image sits in a related multipart, so its content type is the related attachment
        // type.
        assertEquals(String.valueOf(AttachmentType.TYPE_RELATED), logo.contenttype);
        // The image counts as an attachment, but no part sits in a mixed multipart, so
        // includeMixAttach gives 0.
        assertEquals(1, body.includeAttach());
        assertEquals(0, body.includeMixAttach());
        assertEquals(1, body.includeText());
    }

    @Test
    public void partParserSkipsTheHeaderLiteralDecodesAndDropsTheFetchTail() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // the header fields first, then the announced body literal
        Imap4PartParser text = new Imap4PartParser(context, lines(
                "Subject: x\r\n", "\r\n", " BODY[1]<0> {11}\r\n", "Caf=C3=A9\r\n", " UID 5 FLAGS (\\Seen))\r\n"),
                "utf-8", "quoted-printable", 0, false, "5");
        // The literal announced as {11} is "Caf=C3=A9" plus CRLF, 9 + 2 bytes. It is decoded from
        // quoted-printable UTF-8, and the UID and FLAGS tail after it is left out of the body.
        assertEquals("Caf\u00e9\r\n", text.getBody());
        // the body first, its end glued to the announcement of the header fields
        Imap4PartParser glued = new Imap4PartParser(context, lines(
                "Gr=C3=BC=C3=9Fe, soft=\r\n", " break BODY[HEADER.FIELDS (SUBJECT)] {14}\r\n", "Subject: x\r\n",
                "\r\n", ")\r\n"), "utf-8", "quoted-printable", 0, false, "5");
        // The trailing = is a quoted-printable soft break, so "soft" joins " break" from the next
        // line. The rest of that line announces a 14-byte header literal ("Subject: x" with its
        // CRLF is 12 bytes, the blank line adds 2), which is skipped along with the closing paren.
        assertEquals("Gr\u00fc\u00dfe, soft break", glued.getBody());

        // a partial fetch cut inside a line: the closing paren sits on its last line
        Imap4PartParser cut = new Imap4PartParser(context, lines("first line\r\n", "second li)\r\n"),
                "us-ascii", "7bit", 3, false, "6");
        // The paren that closes the response is cut off the last line, and no line ending is added
        // after it.
        assertEquals("first line\r\nsecond li", cut.getBody());

        Imap4PartParser file = new Imap4PartParser(context, lines("AAEC\r\n", "/w==\r\n", ")\r\n"),
                "data.bin", "base64", 3, true, "7");
        // A file part is decoded from base64 into the file getFilename names, so no body string is
        // kept.
        assertNull(file.getBody());
        assertArrayEquals(new byte[] {0, 1, 2, (byte) 0xff}, Files.readAllBytes(new File(file.getFilename()).toPath()));
    }

    @Test
    public void pop3MessageIsStoredWithDecodedTextAndItsAttachments() throws Exception {
        // Registers the provider so the content resolver reaches it under the "mail" authority.
        Robolectric.setupContentProvider(MailProvider.class, "mail");
        Context context = RuntimeEnvironment.getApplication();
        ContentValues box = new ContentValues();
        box.put("_account", 3);
        box.put("_undecodename", "INBOX");
        // The inserted mailbox row gives the message a real mailbox ID to be saved under.
        long boxId = ContentUris.parseId(context.getContentResolver().insert(MailProviderContract.mailboxes, box));
        Mailbox inbox = new Mailbox(context, 3, boxId, 0, "INBOX", "Inbox", "Inbox", 1, null, null, 0, 0, 1);
        // Pop3Server decodes large base64 attachments into a file and leaves its path as a line
        File token = new File(context.getCacheDir(), "token1");
        FileOutputStream out = new FileOutputStream(token);
        out.write(new byte[] {9, 8, 7});
        out.close();

        // The message comes as the lines of a POP3 fetch. It has a folded Subject and an outer
        // mixed multipart whose preamble must be dropped. Inside are an alternative of
        // quoted-printable Latin-1 text and base64 HTML, a plain text part with a file name, and a
        // base64 part whose body line is the path of the file written above. The line starting
        // ".." carries POP3 dot-stuffing that the stored text must undo.
        Rfc2822 message = new Rfc2822(context, 3, lines(
                "From: =?utf-8?Q?Bj=C3=B6rn?= <bjorn@example.com>\r\n",
                "To: ann@example.com\r\n",
                "Subject: Re: Fwd: the\r\n",
                " plan\r\n",
                "Date: Thu, 5 Mar 2020 10:00:00 +0000\r\n",
                "Message-ID: <m1@example.com>\r\n",
                "Content-Type: multipart/mixed; boundary=\"outer\"\r\n",
                "\r\n",
                "preamble\r\n",
                "--outer\r\n",
                "Content-Type: multipart/alternative; boundary=inner\r\n",
                "\r\n",
                "--inner\r\n",
                "Content-Type: text/plain; charset=iso-8859-1\r\n",
                "Content-Transfer-Encoding: quoted-printable\r\n",
                "\r\n",
                "Caf=E9 at noon\r\n",
                "..dot line\r\n",
                "--inner\r\n",
                "Content-Type: text/html; charset=utf-8\r\n",
                "Content-Transfer-Encoding: base64\r\n",
                "\r\n",
                "PGI+aGk8L2I+\r\n",
                "--inner--\r\n",
                "--outer\r\n",
                "Content-Type: text/plain; name=\"notes.txt\"\r\n",
                "\r\n",
                "plain file\r\n",
                "--outer\r\n",
                "Content-Type: application/octet-stream; name=\"big.bin\"\r\n",
                "Content-Transfer-Encoding: base64\r\n",
                "\r\n",
                token.getPath(),
                "--outer--\r\n"), "uidl-1", false, inbox, 900, 900, 0, 0);
        // The Date header is parsed while the message is built, before save writes anything.
        assertEquals(utc(2020, 3, 5, 10, 0, 0), message.getDate());
        // save returns the new message row's ID.
        long id = message.save();
        assertTrue(id > 0);

        Cursor m = context.getContentResolver().query(MailProviderContract.messages,
                new String[] {"_from", "_fromEmail", "_subject", "_subjtype", "_messageid", "_uid", "_incAttachment", "_done"},
                "_id = ?", new String[] {String.valueOf(id)}, null);
        m.moveToFirst();
        assertEquals("Bj\u00f6rn", m.getString(0));
        assertEquals("bjorn@example.com", m.getString(1));
        // The folded Subject unfolds to "Re: Fwd: the plan". The reply and forward prefixes are
        // stored apart in _subjtype, and the rest as the subject.
        assertEquals("the plan", m.getString(2));
        assertEquals("Re: Fwd: ", m.getString(3));
        // The Message-ID is stored without its angle brackets.
        assertEquals("m1@example.com", m.getString(4));
        assertEquals("uidl-1", m.getString(5));
        // The message has file parts, so _incAttachment is 1.
        assertEquals(1, m.getInt(6));
        assertEquals(1, m.getInt(7));
        m.close();

        Cursor p = context.getContentResolver().query(MailProviderContract.parts,
                new String[] {"_mimetype", "_text", "_filename", "_filepath"}, "_message = ?",
                new String[] {String.valueOf(id)}, "_id");
        // Four rows, read in _id order: the plain and HTML alternatives, then the two file parts.
        // The multipart containers and the preamble get no row.
        assertEquals(4, p.getCount());
        p.moveToNext();
        // The Latin-1 quoted-printable text is decoded and the stuffed leading dot removed.
        assertEquals("Caf\u00e9 at noon\r\n.dot line\r\n", p.getString(1));
        p.moveToNext();
        assertEquals("text/html", p.getString(0));
        assertEquals("<b>hi</b>", p.getString(1));
        p.moveToNext();
        assertEquals("notes.txt", p.getString(2));
        // A text part with a name is stored as a file, not as text.
        assertEquals("plain file\r\n", new String(Files.readAllBytes(new File(p.getString(3)).toPath()), "utf-8"));
        p.moveToNext();
        assertEquals("big.bin", p.getString(2));
        assertArrayEquals(new byte[] {9, 8, 7}, Files.readAllBytes(new File(p.getString(3)).toPath()));
        p.close();
    }
}
