package com.htc.android.mail.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.htc.android.mail.Account;
import com.htc.android.mail.Mailbox;
import com.htc.android.mail.provider.MailProvider;
import com.htc.android.mail.provider.MailProviderContract;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Session;
import jakarta.mail.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Properties;

/** Syncing an IMAP inbox with ImapServer from the pool, against GreenMail on loopback. */
@RunWith(RobolectricTestRunner.class)
public class ImapSyncTest {
    private GreenMail greenMail;
    private Context context;
    private Account account;

    @Before
    public void setUp() throws Exception {
        // SMTP is started as well because account() needs an outgoing port.
        greenMail = MailServers.start(ServerSetupTest.SMTP, ServerSetupTest.IMAP);
        Robolectric.setupContentProvider(MailProvider.class, "mail");
        context = RuntimeEnvironment.getApplication();
        MailServers.resetPool();
        account = MailServers.account(context, Account.IMAP, greenMail.getImap().getPort(),
                greenMail.getSmtp().getPort(), MailServers.PASSWORD);
    }

    @After
    public void tearDown() {
        greenMail.stop();
    }

    private Cursor messages(String... columns) {
        return context.getContentResolver().query(MailProviderContract.messages, columns,
                "_account = ? AND _mailboxId = ?", new String[] {String.valueOf(account.getAccountId()),
                        String.valueOf(account.getInboxMailbox().getMailboxId())}, "_uid");
    }

    @Test
    public void refreshFetchesHeadersAndBodiesAndFollowsServerChanges() throws Exception {
        GreenMailUser user = greenMail.getUserManager().getUser(MailServers.LOGIN);
        user.deliver(MailServers.mailWithAttachment("First", "Hello there", "a.txt", "abc".getBytes("utf-8")));
        user.deliver(MailServers.mailWithAttachment("Second", "Second body", "b.bin", new byte[] {1, 2, 3}));

        Mailbox inbox = account.getInboxMailbox();
        Server server = ServerPool.getInstance(context).getReceiveServer(context, account);
        assertTrue(server instanceof ImapServer);
        server.refresh(inbox);

        Cursor c = messages("_id", "_subject", "_fromEmail", "_read", "_done", "_incAttachment");
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("First", c.getString(1));
        assertEquals("bob@example.com", c.getString(2));
        // A new mail arrives unread; _done and _incAttachment are 1 when the body and attachment
        // came in this refresh.
        assertEquals(0, c.getInt(3));
        assertEquals(1, c.getInt(4));
        assertEquals(1, c.getInt(5));
        long first = c.getLong(0);
        c.close();

        Cursor p = context.getContentResolver().query(MailProviderContract.parts,
                new String[] {"_mimetype", "_text", "_filename", "_index"}, "_message = ?",
                new String[] {String.valueOf(first)}, "_id");
        boolean body = false;
        boolean file = false;
        while (p.moveToNext()) {
            // The body part has an empty file name; the attachment has its own.
            if ("".equals(p.getString(2))) {
                body = true;
                assertEquals("text/plain", p.getString(0));
                // Trimmed, since the stored text may end with line breaks.
                assertEquals("Hello there", p.getString(1).trim());
            } else {
                file = true;
                assertEquals("a.txt", p.getString(2));
                // The attachment is the second part of multipart/mixed, so its IMAP section index
                // is "2".
                assertEquals("2", p.getString(3));
            }
        }
        p.close();
        assertTrue(body && file);

        // the first mail is read and the second deleted elsewhere; the next refresh follows
        Store store = Session.getInstance(new Properties()).getStore("imap");
        store.connect("127.0.0.1", greenMail.getImap().getPort(), MailServers.LOGIN, MailServers.PASSWORD);
        Folder folder = store.getFolder("INBOX");
        folder.open(Folder.READ_WRITE);
        folder.getMessage(1).setFlag(Flags.Flag.SEEN, true);
        folder.getMessage(2).setFlag(Flags.Flag.DELETED, true);
        // close(true) expunges, so the server keeps only the first mail.
        folder.close(true);
        store.close();

        server.refresh(inbox);
        c = messages("_subject", "_read", "_del");
        int live = 0;
        while (c.moveToNext()) {
            // A live row has _del -1; the deleted mail's row may stay with another value.
            if (c.getInt(2) == -1) {
                live++;
                assertEquals("First", c.getString(0));
                assertEquals(1, c.getInt(1));
            }
        }
        c.close();
        assertEquals(1, live);
    }

    @Test
    public void pushWaitsInIdleUntilMailArrives() throws Exception {
        Server server = ServerPool.getInstance(context).getReceiveServer(context, account);
        server.connectForPush();
        // 20000 ms is far beyond the 300 ms delay, so waitForNewMail returns because mail arrived,
        // not because the wait timed out.
        server.setPushTimeout(20000);
        final GreenMailUser user = greenMail.getUserManager().getUser(MailServers.LOGIN);
        Thread sender = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Delays the delivery so the wait is already in progress; the elapsed time of
                    // at least 300 ms shows it blocked.
                    Thread.sleep(300);
                    user.deliver(MailServers.mailWithAttachment("Pushed", "now", "p.txt", new byte[] {1}));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        long start = System.currentTimeMillis();
        sender.start();
        server.waitForNewMail();
        assertTrue(System.currentTimeMillis() - start >= 300);
        // The delivery thread must be finished before the connection is closed.
        sender.join();
        server.close();
    }
}
