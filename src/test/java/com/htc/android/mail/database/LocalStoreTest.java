/*
 * Checks how LocalStore changes stored message rows and which server requests it queues in the
 * pending-requests table. The helpers insert an account of a given protocol, insert one message
 * into a mailbox, read back one message's mailbox, uid, deletion and read columns, and list the
 * queued requests of one kind. The tests cover an IMAP move (request 2), IMAP read marks (4) and
 * deletes (1), and a POP3 delete while deleteFromServer is 0, which queues nothing.
 */
package com.htc.android.mail.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.htc.android.mail.Account;
import com.htc.android.mail.MailMessage;
import com.htc.android.mail.Mailbox;
import com.htc.android.mail.provider.MailProvider;
import com.htc.android.mail.provider.MailProviderContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {

    private Context context;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        // Each test gets a fresh provider under the authority "mail", so rows and requests from
        // other tests don't show in its queries.
        Robolectric.setupContentProvider(MailProvider.class, "mail");
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
    }

    /**
     * Sets only the address, protocol and deleteFromServer columns, then reloads the account by
     * its new id, so the tests call getInboxMailbox and getTrashMailbox on the reloaded account.
     */
    private Account account(int protocol, int deleteFromServer) {
        ContentValues values = new ContentValues();
        values.put("_emailaddress", "me" + protocol + "@example.com");
        values.put("_protocol", protocol);
        values.put("_deleteFromServer", deleteFromServer);
        long id = ContentUris.parseId(Account.insertAccount(context, values));
        return Account.getAccountById(context, id);
    }

    /**
     * Returns a one-element list because LocalStore's operations take lists. The MailMessage is
     * built from nothing but the new row's id.
     */
    private ArrayList<MailMessage> message(Account account, Mailbox mailbox, String uid) {
        ContentValues values = new ContentValues();
        values.put("_account", account.getAccountId());
        values.put("_mailboxId", mailbox.getMailboxId());
        values.put("_uid", uid);
        values.put("_messageid", "<" + uid + "@example.com>");
        ArrayList<MailMessage> list = new ArrayList<MailMessage>();
        list.add(new MailMessage(ContentUris.parseId(resolver.insert(MailProviderContract.messages, values))));
        return list;
    }

    /**
     * The column order is fixed for callers: 0 mailbox id, 1 uid, 2 _del, 3 _read. It asserts the
     * row exists and leaves the cursor on it; the caller closes it.
     */
    private Cursor row(long messageId) {
        Cursor c = resolver.query(ContentUris.withAppendedId(MailProviderContract.messages, messageId),
                new String[] {"_mailboxId", "_uid", "_del", "_read"}, null, null, null);
        assertTrue(c.moveToFirst());
        return c;
    }

    /**
     * Columns are 0 message id, 1 uid, 2 source mailbox, 3 target mailbox. The request kind is
     * joined into the selection text.
     */
    private Cursor requests(int request) {
        return resolver.query(MailProviderContract.pendingRequests,
                new String[] {"_messageId", "_uid", "_fromMailboxId", "_toMailboxId"}, "_request = " + request, null, null);
    }

    @Test
    public void imapMoveLeavesTheServerCopyHiddenAndQueuesTheMove() {
        Account imap = account(2, 0);
        Mailbox inbox = imap.getInboxMailbox();
        Mailbox trash = imap.getTrashMailbox();
        ArrayList<MailMessage> mails = message(imap, inbox, "41");

        LocalStore.getInstance(context, imap).moveMessages(inbox, mails, trash);

        // The moved row itself now sits in trash with no uid, since the server has not yet
        // assigned one there.
        Cursor c = row(mails.get(0).id);
        assertEquals(trash.getMailboxId(), c.getLong(0));
        assertNull(c.getString(1));
        c.close();
        // A separate inbox row with uid 41 and _del = 1 stands for the server copy, kept hidden
        // until the queued move runs.
        c = resolver.query(MailProviderContract.messages, new String[] {"_del"},
                "_mailboxId = ? AND _uid = '41'", new String[] {Long.toString(inbox.getMailboxId())}, null);
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getInt(0));
        c.close();
        // The queued move keeps everything the server step needs: message id, old uid 41, and the
        // inbox and trash ids.
        c = requests(2);
        assertTrue(c.moveToFirst());
        assertEquals(mails.get(0).id, c.getLong(0));
        assertEquals("41", c.getString(1));
        assertEquals(inbox.getMailboxId(), c.getLong(2));
        assertEquals(trash.getMailboxId(), c.getLong(3));
        c.close();
    }

    @Test
    public void imapDeleteAndReadAreQueuedForTheServer() {
        Account imap = account(2, 0);
        Mailbox inbox = imap.getInboxMailbox();
        ArrayList<MailMessage> read = message(imap, inbox, "7");
        ArrayList<MailMessage> deleted = message(imap, inbox, "8");
        LocalStore store = LocalStore.getInstance(context, imap);

        // Both calls change the row locally first (_read = 1, _del = 1) and then queue request 4
        // for uid 7 and request 1 for uid 8.
        store.markAsRead(context, inbox, read, true);
        store.deleteMessages(inbox, deleted);

        Cursor c = row(read.get(0).id);
        assertEquals(1, c.getInt(3));
        c.close();
        c = row(deleted.get(0).id);
        assertEquals(1, c.getInt(2));
        c.close();
        c = requests(4);
        assertTrue(c.moveToFirst());
        assertEquals("7", c.getString(1));
        c.close();
        c = requests(1);
        assertTrue(c.moveToFirst());
        assertEquals("8", c.getString(1));
        c.close();
    }

    @Test
    public void popMailKeptOnTheServerIsHiddenWithItsUidAndNotDeletedThere() {
        // A POP3 account (protocol 0) with deleteFromServer 0.
        Account pop = account(0, 0);
        Mailbox inbox = pop.getInboxMailbox();
        ArrayList<MailMessage> mails = message(pop, inbox, "uidl-1");

        LocalStore.getInstance(context, pop).deleteMessages(inbox, mails);

        Cursor c = row(mails.get(0).id);
        // The uid stays on the hidden row, while no delete request (kind 1) is queued for the
        // server.
        assertEquals("uidl-1", c.getString(1));
        assertEquals(1, c.getInt(2));
        c.close();
        c = requests(1);
        assertEquals(0, c.getCount());
        c.close();
    }
}
