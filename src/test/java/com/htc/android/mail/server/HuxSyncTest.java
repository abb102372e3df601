/*
 * Starts GreenMail IMAP and a fresh provider, makes two hux accounts on the same login, and
 * delivers three mails to that login, two of them with the hux header. A sync through the first
 * account's pooled server must store only the two hux mails. Then local changes in the first
 * account (a read, a delete and a new mail in its Sent folder) must reach the server through a
 * sync of the second account. The end state is read back over a separate IMAP session and from the
 * provider's pending request table.
 */
package com.htc.android.mail.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.MailMessage;
import com.htc.android.mail.MailUtils;
import com.htc.android.mail.database.LocalStore;
import com.htc.android.mail.provider.MailProvider;
import com.htc.android.mail.provider.MailProviderContract;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Properties;

/**
 * Hux accounts (protocol 6) share one IMAP login, here GreenMail's; the sync of any of them, a
 * HuxServer from the pool, takes only the hux mails and sends the local changes of all of them.
 */
@RunWith(RobolectricTestRunner.class)
public class HuxSyncTest {
    private GreenMail greenMail;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Runs on free loopback ports chosen at start; the helpers read the real port back through
        // getImap().getPort().
        greenMail = MailServers.start(ServerSetupTest.IMAP);
        Robolectric.setupContentProvider(MailProvider.class, "mail");
        context = RuntimeEnvironment.getApplication();
        // Clears the static pool and account caches, because each test's new database numbers
        // accounts from 1 again.
        MailServers.resetPool();
    }

    @After
    public void tearDown() {
        greenMail.stop();
    }

    /** A hux account on GreenMail's login, with the folders a new hux account gets. */
    private Account huxAccount(String address) {
        ContentValues values = new ContentValues();
        values.put("_name", address);
        values.put("_emailaddress", address);
        values.put("_protocol", Account.HUX);
        values.put("_inserver", "127.0.0.1");
        values.put("_inport", greenMail.getImap().getPort());
        values.put("_username", MailServers.LOGIN);
        // Both accounts point at the same GreenMail login, so both sync against one server INBOX.
        values.put("_password", Account.scrambleString(MailServers.PASSWORD));
        MailUtils.applyDefaultValues(values, context);
        // Set after applyDefaultValues, so the plain connection that GreenMail's test IMAP setup
        // expects holds whatever the defaults wrote.
        values.put("_useSSLin", 0);
        long id = ContentUris.parseId(Account.insertAccount(context, values));
        Account account = AccountPool.AccountLookup.getAccountById(context, id);
        account.refreshFolders();
        return account;
    }

    private static MimeMessage mail(String subject, boolean hux) throws Exception {
        MimeMessage message = MailServers.mailWithAttachment(subject, "text", "a.txt", new byte[] {1});
        if (hux) {
            // The test asserts that only mails carrying this header are stored; a mail without it
            // never reaches the provider.
            message.setHeader("X-VZW-MESSAGE-TYPE", "email");
        }
        // Writes the added header into the message before it is delivered.
        message.saveChanges();
        return message;
    }

    private long messageId(Account account, String subject) {
        Cursor c = context.getContentResolver().query(MailProviderContract.messages, new String[] {"_id"},
                "_account = ? AND _subject = ?", new String[] {String.valueOf(account.getAccountId()), subject}, null);
        // Returns -1 when no stored mail of that account has the subject; the assertions use this
        // to show a mail was skipped or removed.
        long id = c.moveToFirst() ? c.getLong(0) : -1;
        c.close();
        return id;
    }

    private static ArrayList<MailMessage> list(long id) {
        ArrayList<MailMessage> list = new ArrayList<MailMessage>();
        // Wraps one id in the list form that the local store's markAsRead and deleteMessages take.
        list.add(new MailMessage(id));
        return list;
    }

    @Test
    public void syncOfAnyHuxAccountTakesTheHuxMailsAndSendsEveryHuxAccountsLocalChanges() throws Exception {
        Account first = huxAccount("first@localhost");
        Account second = huxAccount("second@localhost");
        // Delivered in this order, so the server INBOX later lists them as read, deleted, not hux.
        greenMail.getUserManager().getUser(MailServers.LOGIN).deliver(mail("Read here", true));
        greenMail.getUserManager().getUser(MailServers.LOGIN).deliver(mail("Deleted here", true));
        greenMail.getUserManager().getUser(MailServers.LOGIN).deliver(mail("Not hux", false));

        ServerPool pool = ServerPool.getInstance(context);
        Server server = pool.getReceiveServer(context, first);
        assertTrue(server instanceof HuxServer);
        server.refresh(first.getInboxMailbox());
        // The server goes back to the pool once the refresh is done, before the second account
        // asks for one.
        pool.releaseReceiveServer(context, first, server);
        long read = messageId(first, "Read here");
        long deleted = messageId(first, "Deleted here");
        assertTrue(read > 0 && deleted > 0);
        assertEquals(-1, messageId(first, "Not hux"));

        // the first account's mails are read and deleted here; a local mail of its Sent folder
        // has no copy on the server yet
        LocalStore store = LocalStore.getInstance(context, first);
        // These local changes in the first account are what the assertions after the second
        // account's sync expect to find on the server.
        store.markAsRead(context, first.getInboxMailbox(), list(read), false);
        store.deleteMessages(first.getInboxMailbox(), list(deleted));
        ContentValues sent = new ContentValues();
        sent.put("_account", first.getAccountId());
        sent.put("_mailboxId", first.getSentMailbox().getMailboxId());
        sent.put("_from", "First");
        sent.put("_fromEmail", "first@localhost");
        sent.put("_to", "friend@localhost");
        sent.put("_subject", "Sent here");
        sent.put("_messageid", "sent-here@localhost");
        sent.put("_read", 1);
        // Marked local and read, this mail exists only on the device; the assertions below expect
        // the second sync to upload it to the server's Sent folder.
        sent.put("_local", 1);
        long sentId = ContentUris.parseId(context.getContentResolver().insert(MailProviderContract.messages, sent));
        ContentValues part = new ContentValues();
        part.put("_message", sentId);
        part.put("_account", first.getAccountId());
        part.put("_mimetype", "text/plain");
        part.put("_text", "Hello friend");
        // Gives the local mail a text body part, stored as its own row linked by _message.
        context.getContentResolver().insert(MailProviderContract.parts, part);

        // the second account's sync sends them
        server = pool.getReceiveServer(context, second);
        server.refresh(second.getInboxMailbox());
        pool.releaseReceiveServer(context, second, server);

        // A separate plain IMAP session reads what the server holds now, apart from the app's own
        // connection.
        Store imap = Session.getInstance(new Properties()).getStore("imap");
        imap.connect("127.0.0.1", greenMail.getImap().getPort(), MailServers.LOGIN, MailServers.PASSWORD);
        Folder inbox = imap.getFolder("INBOX");
        inbox.open(Folder.READ_ONLY);
        Message[] left = inbox.getMessages();
        // Two mails are left. The deleted mail is gone from INBOX, not just flagged, the read one
        // has SEEN set, and the non-hux mail stays.
        assertEquals(2, left.length);
        assertEquals("Read here", left[0].getSubject());
        assertTrue(left[0].isSet(Flags.Flag.SEEN));
        assertEquals("Not hux", left[1].getSubject());
        Folder sentFolder = imap.getFolder("Sent");
        sentFolder.open(Folder.READ_ONLY);
        assertEquals(1, sentFolder.getMessageCount());
        assertEquals("Sent here", sentFolder.getMessage(1).getSubject());
        // The uploaded copy lands in Sent and carries the vSent user flag.
        assertTrue(sentFolder.getMessage(1).getFlags().contains("vSent"));
        imap.close();
        // The deleted mail's row is gone locally too.
        assertEquals(-1, messageId(first, "Deleted here"));
        // No pending request of kinds 1 to 5 remains after the second sync.
        Cursor pending = context.getContentResolver().query(MailProviderContract.pendingRequests, null,
                "_request IN (1, 2, 3, 4, 5)", null, null);
        assertFalse(pending.moveToFirst());
        pending.close();
    }
}
