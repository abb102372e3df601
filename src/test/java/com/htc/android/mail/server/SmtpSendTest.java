/*
 * Sends mail through the SMTP server that ServerPool hands out and reads back what GreenMail
 * received. The tests check headers, text and an attachment, SMTP dot lines, which pool the
 * outgoing account check returns its server to, and that a rejected login fails the connection
 * check. Each test gets a fresh GreenMail SMTP server and a MailProvider registered under the
 * "mail" authority. The account comes from MailServers.account and is pointed at that server's
 * port.
 */
package com.htc.android.mail.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Bundle;

import com.htc.android.mail.Account;
import com.htc.android.mail.Attachment;
import com.htc.android.mail.RequestController;
import com.htc.android.mail.exception.AuthorizationException;
import com.htc.android.mail.provider.MailProvider;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/** Sending mail with SmtpServer from the pool, against GreenMail's SMTP server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class SmtpSendTest {
    private GreenMail greenMail;
    private Context context;

    @Before
    public void setUp() throws Exception {
        greenMail = MailServers.start(ServerSetupTest.SMTP);
        // Registers carl as a GreenMail user, matching the "to" address used in the tests below.
        greenMail.setUser("carl@localhost", "carl", "x");
        Robolectric.setupContentProvider(MailProvider.class, "mail");
        context = RuntimeEnvironment.getApplication();
        MailServers.resetPool();
    }

    @After
    public void tearDown() {
        // Stops the server so the next test's setUp can start one again.
        greenMail.stop();
    }

    private Account account(String password) {
        // The account is IMAP with incoming port 1; only its outgoing port points at GreenMail.
        return MailServers.account(context, Account.IMAP, 1, greenMail.getSmtp().getPort(), password);
    }

    @Test
    public void sendWritesHeadersTextAndAttachmentToEveryRecipient() throws Exception {
        File file = new File(context.getCacheDir(), "notes.bin");
        byte[] data = new byte[100000];
        // Fills the bytes with a repeating pattern; for example, i = 37 gives 259, which the cast
        // wraps to 3.
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        Attachment attachment = new Attachment();
        attachment.filePath = file.getPath();
        attachment.fileName = "notes.bin";
        attachment.mimeType = "application/octet-stream";
        ArrayList<Attachment> attachments = new ArrayList<Attachment>();
        attachments.add(attachment);

        Bundle mail = new Bundle();
        mail.putString("to", "\"Carl Lee\" <carl@localhost>");
        mail.putString("cc", "dora@localhost");
        mail.putString("bcc", "eve@localhost");
        mail.putString("subject", "Grüße aus Taipei");
        mail.putString("plainBody", "Line one\nLine two");
        mail.putInt("importance", 2);
        // An empty list still has to be put under "attachment", as the next test does.
        mail.putSerializable("attachment", attachments);

        Account account = account(MailServers.PASSWORD);
        Server server = ServerPool.getInstance(context).getSendServer(context, account);
        assertTrue(server instanceof SmtpServer);
        server.send(mail);
        server.close();

        // Waits up to 5000 ms for three messages, one each for the To, Cc and Bcc addresses.
        assertTrue(greenMail.waitForIncomingEmail(5000, 3));
        MimeMessage[] received = greenMail.getReceivedMessages();
        MimeMessage m = received[0];
        assertEquals("Grüße aus Taipei", m.getSubject());
        assertEquals("\"Ann\" <ann@localhost>", m.getHeader("From")[0]);
        // The importance value of 2 put in the bundle comes out as an "Importance: high" header.
        assertEquals("high", m.getHeader("Importance")[0]);
        // one copy a recipient; Bcc goes to the envelope only
        assertEquals(3, received.length);
        // All three copies share one header set, so Bcc must not appear in it.
        assertEquals(null, m.getHeader("Bcc"));

        MimeMultipart mixed = (MimeMultipart) m.getContent();
        // The mail is multipart/mixed; its first part is an alternative multipart holding the
        // text, and its second part is the file.
        MimeMultipart alternative = (MimeMultipart) mixed.getBodyPart(0).getContent();
        // The "\n" line breaks in plainBody arrive as CRLF.
        assertEquals("Line one\r\nLine two", ((String) alternative.getBodyPart(0).getContent()).trim());
        Part file2 = mixed.getBodyPart(1);
        assertEquals("notes.bin", file2.getFileName());
        // The 100000 bytes must come back unchanged after encoding and decoding.
        assertArrayEquals(data, readAll(file2.getInputStream()));
        assertTrue(Arrays.asList("\"Carl Lee\" <carl@localhost>", "dora@localhost").containsAll(
                Arrays.asList(m.getHeader("To")[0], m.getHeader("Cc")[0])));
    }

    @Test
    public void aLineOfASinglePeriodInTheTextLeavesTheMailWhole() throws Exception {
        Bundle mail = new Bundle();
        mail.putString("to", "carl@localhost");
        mail.putString("subject", "Dots");
        // SMTP ends the data at a line holding only a period, so the lone "." and ".hidden" must
        // reach the server dot-stuffed, or the mail is cut short.
        mail.putString("plainBody", "Before\n.\n.hidden\nAfter");
        mail.putSerializable("attachment", new ArrayList<Attachment>());

        Server server = ServerPool.getInstance(context).getSendServer(context, account(MailServers.PASSWORD));
        server.send(mail);
        server.close();

        assertTrue(greenMail.waitForIncomingEmail(5000, 1));
        MimeMultipart alternative = (MimeMultipart) greenMail.getReceivedMessages()[0].getContent();
        // All four lines are present, with the leading periods as typed.
        assertEquals("Before\r\n.\r\n.hidden\r\nAfter", ((String) alternative.getBodyPart(0).getContent()).trim());
    }

    private static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        // read returns -1 only at the end of the stream; 100000 bytes take twelve full 8192-byte
        // reads and a last one of 1696.
        while ((n = in.read(b)) != -1) {
            out.write(b, 0, n);
        }
        return out.toByteArray();
    }

    /** The outgoing account check gives its SMTP server back to the send pool, not the receive pool. */
    @Test
    public void theOutgoingCheckLeavesNoSendServerInTheReceivePool() throws Exception {
        Account account = account(MailServers.PASSWORD);
        ServerPool pool = ServerPool.getInstance(context);
        // Taking the receive server first means a send server wrongly put into the receive pool
        // would be what the next getReceiveServer returns.
        pool.getReceiveServer(context, account); // a fetch holds the account's receive server
        assertTrue(new RequestController.AccountChecker(context).checkOutgoingAccount(account));
        // Still an ImapServer, so the check's SmtpServer did not land in the receive pool.
        assertTrue(pool.getReceiveServer(context, account) instanceof ImapServer);
    }

    @Test
    public void rejectedLoginFailsTheAccountCheck() throws Exception {
        Account account = account("wrong");
        Server server = ServerPool.getInstance(context).getSendServer(context, account);
        try {
            // Connects with the wrong password; the test passes only if AuthorizationException
            // escapes, since the empty catch is the pass path.
            server.checkConnection(false);
            fail("a rejected login passed the check");
        } catch (AuthorizationException expected) {
        }
    }
}
