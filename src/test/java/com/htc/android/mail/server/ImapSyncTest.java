/*
 * Exercises ImapServer, taken from ServerPool for an account made by MailServers, against
 * GreenMail on loopback. One test refreshes the inbox, storing headers, bodies and attachment
 * parts, then follows seen and deleted flags set by another client. Another waits in push mode
 * until a mail arrives. The third puts a socket relay between the app and GreenMail that counts
 * Message-ID lookups and can cut the connection at one, then checks that a move is retried on the
 * next sync. setUp starts the servers, registers MailProvider, resets the pool and creates the
 * account for each test.
 */
package com.htc.android.mail.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.htc.android.mail.Account;
import com.htc.android.mail.MailMessage;
import com.htc.android.mail.Mailbox;
import com.htc.android.mail.database.LocalStore;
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

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/** Syncing an IMAP inbox with ImapServer from the pool, against GreenMail on loopback. */
@RunWith(RobolectricTestRunner.class)
public class ImapSyncTest {
    private GreenMail greenMail;
    private Context context;
    private Account account;

    @Before
    public void setUp() throws Exception {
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

    /**
     * The account's inbox rows, ordered by _uid; IMAP gives each new mail a higher UID, so the
     * first row is the first delivered.
     */
    private Cursor messages(String... columns) {
        return context.getContentResolver().query(MailProviderContract.messages, columns,
                "_account = ? AND _mailboxId = ?", new String[] {String.valueOf(account.getAccountId()),
                        String.valueOf(account.getInboxMailbox().getMailboxId())}, "_uid");
    }

    @Test
    public void refreshFetchesHeadersAndBodiesAndFollowsServerChanges() throws Exception {
        GreenMailUser user = greenMail.getUserManager().getUser(MailServers.LOGIN);
        // Two mails, each with a text body and one attachment.
        user.deliver(MailServers.mailWithAttachment("First", "Hello there", "a.txt", "abc".getBytes("utf-8")));
        user.deliver(MailServers.mailWithAttachment("Second", "Second body", "b.bin", new byte[] {1, 2, 3}));

        Mailbox inbox = account.getInboxMailbox();
        Server server = ServerPool.getInstance(context).getReceiveServer(context, account);
        assertTrue(server instanceof ImapServer);
        server.refresh(inbox);

        // Expected for First after one refresh: _read 0 because it is unseen, and _done and
        // _incAttachment both 1.
        Cursor c = messages("_id", "_subject", "_fromEmail", "_read", "_done", "_incAttachment");
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("First", c.getString(1));
        assertEquals("bob@example.com", c.getString(2));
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
            // The part with an empty _filename is the body; the other is the attachment, whose
            // _index reads back as the string 2.
            if ("".equals(p.getString(2))) {
                body = true;
                assertEquals("text/plain", p.getString(0));
                assertEquals("Hello there", p.getString(1).trim());
            } else {
                file = true;
                assertEquals("a.txt", p.getString(2));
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
        folder.close(true);
        store.close();

        server.refresh(inbox);
        c = messages("_subject", "_read", "_del");
        int live = 0;
        // Only rows whose _del is -1 count as live; the row of the expunged mail may stay with
        // another _del value, so the table is not expected to shrink.
        while (c.moveToNext()) {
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
        server.setPushTimeout(20000);
        final GreenMailUser user = greenMail.getUserManager().getUser(MailServers.LOGIN);
        // Delivers 300 ms after start, on another thread because waitForNewMail blocks the test
        // thread.
        Thread sender = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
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
        // At least 300 ms elapsed means waitForNewMail blocked until the delivery instead of
        // returning at once.
        assertTrue(System.currentTimeMillis() - start >= 300);
        // The sender finishes before the push connection is closed.
        sender.join();
        server.close();
    }

    @Test
    public void aMoveWhoseUidLookupLosesTheConnectionLooksTheUidUpAgainOnTheNextSync() throws Exception {
        // The app reaches GreenMail through a relay that can drop the line like a lost network.
        final AtomicBoolean dropLookup = new AtomicBoolean();
        // Counts app commands that fetch HEADER MESSAGE-ID; while dropLookup is set, the next such
        // command cuts the connection.
        final AtomicInteger lookups = new AtomicInteger();
        // Port 0 takes a free port, bound to loopback only.
        final ServerSocket relay = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket app = relay.accept();
                        // Each app connection gets its own GreenMail connection and two pumps:
                        // server to app copies as is, app to server watches for the lookup.
                        final Socket imap = new Socket("127.0.0.1", greenMail.getImap().getPort());
                        pump(imap.getInputStream(), app.getOutputStream(), null, null, app, imap);
                        pump(app.getInputStream(), imap.getOutputStream(), dropLookup, lookups, app, imap);
                    }
                } catch (Exception closed) {
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        try {
            // This account's IMAP port is the relay's, so every connection the app opens goes
            // through the pumps.
            Account relayed = MailServers.account(context, Account.IMAP, relay.getLocalPort(),
                    greenMail.getSmtp().getPort(), MailServers.PASSWORD);
            GreenMailUser user = greenMail.getUserManager().getUser(MailServers.LOGIN);
            user.deliver(MailServers.mailWithAttachment("Keep", "Body", "k.txt", new byte[] {1}));
            Mailbox inbox = relayed.getInboxMailbox();
            Mailbox trash = relayed.getTrashMailbox();
            Server server = ServerPool.getInstance(context).getReceiveServer(context, relayed);
            // The first refresh brings Keep into the local inbox with no lookup, since dropLookup
            // is still clear.
            server.refresh(inbox);

            Cursor c = context.getContentResolver().query(MailProviderContract.messages, new String[] {"_id"},
                    "_mailboxId = ? AND _del = -1", new String[] {String.valueOf(inbox.getMailboxId())}, null);
            assertTrue(c.moveToFirst());
            long id = c.getLong(0);
            c.close();
            ArrayList<MailMessage> mails = new ArrayList<MailMessage>();
            mails.add(new MailMessage(id));
            // Moves the mail to trash locally; the refresh below carries the move to the server.
            LocalStore.getInstance(context, relayed).moveMessages(inbox, mails, trash);

            // The move goes through; the line drops while the mail's new uid is looked up.
            dropLookup.set(true);
            try {
                // The refresh may fail when the line drops; the exception is swallowed so the test
                // can check what was left behind.
                server.refresh(inbox);
            } catch (Exception lost) {
            }
            // Exactly one lookup was seen, the one that was cut.
            assertEquals(1, lookups.get());
            c = context.getContentResolver().query(MailProviderContract.pendingRequests, new String[] {"_request"},
                    "_messageId = ?", new String[] {String.valueOf(id)}, null);
            assertTrue(c.moveToFirst());
            // A pending request with code 5 remains for the message after the failed lookup.
            assertEquals(5, c.getInt(0));
            c.close();

            // The pump's getAndSet cleared dropLookup, and both sockets were closed, so this
            // refresh opens a new relayed connection whose lookup goes through, bringing the count
            // to 2.
            server.refresh(inbox);
            assertEquals(2, lookups.get());
        } finally {
            // Closing the relay also ends the acceptor thread.
            relay.close();
        }
    }

    /**
     * Copies one direction. On the app's side it counts the UID lookups by Message-ID, and while
     * drop is set, closes both sides at the next one.
     */
    private static void pump(final InputStream in, final OutputStream out, final AtomicBoolean drop,
            final AtomicInteger lookups, final Socket a, final Socket b) {
        // With drop null every byte is forwarded at once. Otherwise bytes are kept until a newline
        // so a whole command can be checked before it is sent: a line with HEADER MESSAGE-ID
        // raises lookups, and if drop was set it is cleared and the line is dropped.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                StringBuilder line = new StringBuilder();
                try {
                    int ch;
                    while ((ch = in.read()) != -1) {
                        line.append((char) ch);
                        if (drop == null || ch == '\n') {
                            if (drop != null && line.indexOf("HEADER MESSAGE-ID") >= 0) {
                                lookups.incrementAndGet();
                                if (drop.getAndSet(false)) {
                                    break;
                                }
                            }
                            // ISO-8859-1 turns each char back into the single byte it was read
                            // from.
                            out.write(line.toString().getBytes("ISO-8859-1"));
                            out.flush();
                            line.setLength(0);
                        }
                    }
                } catch (Exception closed) {
                } finally {
                    // Any end of this direction (end of stream, error or a drop) closes both
                    // sockets, which also ends the other pump.
                    try {
                        a.close();
                        b.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        });
        // Daemon threads do not keep the test JVM alive if a socket is left open.
        t.setDaemon(true);
        t.start();
    }
}
