/*
 * Tests MailProvider through a ContentResolver, each test registering a fresh provider under the
 * authority "mail" and inserting its own rows through small helpers that return the id parsed from
 * the returned uri. Rows are then read back through plain, summary and special-purpose URIs to
 * check default-account handling, cascading deletes, list filters, notifications and call()
 * methods. The last test writes the database file directly with a version above DATABASE_VERSION
 * and checks that the provider still serves its account. The ids and count helpers close their
 * cursors after reading.
 */
package com.htc.android.mail.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MailProviderTest {

    /**
     * The _defaultfolder value of an inbox, 2147483647; another folder below uses 2147483645.
     */
    private static final long INBOX_FOLDER = Integer.MAX_VALUE;

    private ContentResolver resolver;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(MailProvider.class, "mail");
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    private long insertAccount(String address, int protocol, int isDefault) {
        ContentValues values = new ContentValues();
        values.put("_emailaddress", address);
        values.put("_protocol", protocol);
        values.put("_defaultaccount", isDefault);
        return ContentUris.parseId(resolver.insert(MailProviderContract.accounts, values));
    }

    private long insertMailbox(long account, long defaultFolder) {
        ContentValues values = new ContentValues();
        values.put("_account", account);
        values.put("_defaultfolder", defaultFolder);
        values.put("_shortname", "Inbox");
        return ContentUris.parseId(resolver.insert(MailProviderContract.mailboxes, values));
    }

    private long insertMessage(long account, long mailbox, int read, int flags) {
        ContentValues values = new ContentValues();
        values.put("_account", account);
        values.put("_mailboxId", mailbox);
        values.put("_subject", "subject " + read + flags);
        values.put("_read", read);
        values.put("_flags", flags);
        // _internaldate is the current time in milliseconds.
        values.put("_internaldate", System.currentTimeMillis());
        return ContentUris.parseId(resolver.insert(MailProviderContract.messages, values));
    }

    /**
     * Returns the table-qualified message ids in _id order, so expected lists follow insertion
     * order; selection arguments are not supported.
     */
    private List<Long> ids(Uri uri, String selection) {
        List<Long> ids = new ArrayList<Long>();
        Cursor c = resolver.query(uri, new String[] {"messages._id"}, selection, null, "_id");
        while (c.moveToNext()) {
            ids.add(c.getLong(0));
        }
        c.close();
        return ids;
    }

    @Test
    public void accountRowRoundTripsAndOnlyOneStaysDefault() {
        // Both rows ask to be default; after the second insert the first reads back 0.
        long first = insertAccount("a@example.com", 2, 1);
        long second = insertAccount("b@example.com", 0, 1);

        Cursor c = resolver.query(Uri.parse("content://mail/accounts/" + first), null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("a@example.com", c.getString(c.getColumnIndexOrThrow("_emailaddress")));
        assertEquals(0, c.getInt(c.getColumnIndexOrThrow("_defaultaccount")));
        // A fresh account row gets _del = -1.
        assertEquals(-1, c.getInt(c.getColumnIndexOrThrow("_del")));
        c.close();
        assertEquals(second, MailProviderUtil.getDefaultAccountId(RuntimeEnvironment.getApplication()));

        ContentValues values = new ContentValues();
        values.put("_defaultaccount", 1);
        // Setting the flag on the first account through its own uri moves the default back to it,
        // with one row updated.
        assertEquals(1, resolver.update(ContentUris.withAppendedId(MailProviderContract.accounts, first), values, null, null));
        assertEquals(first, MailProviderUtil.getDefaultAccountId(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void deletingAnAccountTakesItsMailboxesMessagesAndParts() {
        long account = insertAccount("a@example.com", 2, 1);
        long other = insertAccount("b@example.com", 2, 0);
        long inbox = insertMailbox(account, INBOX_FOLDER);
        long message = insertMessage(account, inbox, 0, 0);
        long kept = insertMessage(other, insertMailbox(other, INBOX_FOLDER), 0, 0);
        ContentValues part = new ContentValues();
        part.put("_message", message);
        part.put("_account", account);
        part.put("_filename", "a.txt");
        resolver.insert(MailProviderContract.parts, part);

        // Deleting the account by its uri reports one row, yet its mailbox, message and part go
        // too, while the other account's mailbox and message remain.
        assertEquals(1, resolver.delete(ContentUris.withAppendedId(MailProviderContract.accounts, account), null, null));

        assertEquals(1, count(MailProviderContract.mailboxes, null));
        assertEquals(1, count(MailProviderContract.messages, null));
        assertEquals(0, count(MailProviderContract.parts, null));
        assertEquals(List.of(kept), ids(MailProviderContract.messages, null));
    }

    @Test
    public void partsOfOneMessageAnswerTheAttachmentColumns() {
        long account = insertAccount("a@example.com", 2, 1);
        long inbox = insertMailbox(account, INBOX_FOLDER);
        long message = insertMessage(account, inbox, 0, 0);
        long otherMessage = insertMessage(account, inbox, 0, 0);
        for (long m : new long[] {message, otherMessage}) {
            ContentValues part = new ContentValues();
            part.put("_message", m);
            part.put("_account", account);
            part.put("_mimetype", "text/plain");
            part.put("_filename", "file" + m);
            part.put("_filereference", "ref");
            resolver.insert(MailProviderContract.parts, part);
        }

        // partsMsgId/<id> returns only the parts of that message; in attachmentFileColumns,
        // indices 1, 2, 8 and 9 hold mime type, file name, file reference and account, as
        // asserted.
        Cursor c = resolver.query(Uri.parse("content://mail/partsMsgId/" + message),
                MailProviderContract.attachmentFileColumns, null, null, null);
        assertEquals(1, c.getCount());
        assertTrue(c.moveToFirst());
        assertEquals("text/plain", c.getString(1));
        assertEquals("file" + message, c.getString(2));
        assertEquals("ref", c.getString(8));
        assertEquals(account, c.getLong(9));
        c.close();
    }

    @Test
    public void summaryListsFilterByAccountMailboxAndState() {
        long account = insertAccount("a@example.com", 2, 1);
        long other = insertAccount("b@example.com", 2, 0);
        long inbox = insertMailbox(account, INBOX_FOLDER);
        long sent = insertMailbox(account, 2147483645);
        long otherInbox = insertMailbox(other, INBOX_FOLDER);
        long unread = insertMessage(account, inbox, 0, 0);
        long read = insertMessage(account, inbox, 1, 0);
        // _flags 2 is what the markStar list selects below.
        long starred = insertMessage(account, inbox, 1, 2);
        long inSent = insertMessage(account, sent, 0, 0);
        long otherUnread = insertMessage(other, otherInbox, 0, 0);

        // Summary URIs read account/<id>/mailbox/<id>, and an optional suffix filters the list.
        String base = "content://mail/summary/account/" + account + "/mailbox/" + inbox;
        assertEquals(List.of(unread, read, starred), ids(Uri.parse(base), null));
        assertEquals(List.of(unread), ids(Uri.parse(base + "/unread/"), null));
        // the message being read stays in the unread list
        assertEquals(List.of(unread, read), ids(Uri.parse(base + "/unread/?readSeq=" + read), null));
        assertEquals(List.of(starred), ids(Uri.parse(base + "/markStar"), null));
        // The markStar suffix also maps to its own code in the uri matcher.
        assertEquals(MailProvider.SUMMARY_MARK_STAR, MailProvider.uriMatcher.match(Uri.parse(base + "/markStar")));

        // the combined account's inbox lists every account's inbox
        assertEquals(List.of(unread, read, starred, otherUnread),
                ids(Uri.parse("content://mail/summary/account/" + Long.MAX_VALUE + "/mailbox/" + inbox), null));
        // all messages of one account
        assertEquals(List.of(unread, read, starred, inSent),
                ids(Uri.parse("content://mail/summary/account/" + account + "/mailbox/9223372036854775802"), null));
    }

    @Test
    public void unreadStatusAndDeletePathsWorkOnMessages() {
        long account = insertAccount("a@example.com", 2, 1);
        long gone = insertAccount("b@example.com", 2, 0);
        long inbox = insertMailbox(account, INBOX_FOLDER);
        long first = insertMessage(account, inbox, 0, 0);
        long second = insertMessage(account, inbox, 0, 0);
        insertMessage(gone, insertMailbox(gone, INBOX_FOLDER), 0, 0);
        ContentValues deleted = new ContentValues();
        deleted.put("_del", 1);
        // Marking the second account deleted with _del = 1 keeps its unread message out of
        // allUnreadMail, which counts 2, not 3.
        resolver.update(ContentUris.withAppendedId(MailProviderContract.accounts, gone), deleted, null, null);

        Cursor c = resolver.query(Uri.parse("content://mail/allUnreadMail"), null, null, null, "_id");
        assertEquals(2, c.getCount());
        assertTrue(c.getColumnIndex("_subject") >= 0);
        c.close();

        ContentValues read = new ContentValues();
        read.put("_read", 1);
        // setMessageStatus and deleteMessage take a plain selection and report one row each;
        // afterwards no unread message is left.
        assertEquals(1, resolver.update(Uri.parse("content://mail/setMessageStatus"), read, "_id = ?",
                new String[] {Long.toString(first)}));
        assertEquals(1, resolver.delete(Uri.parse("content://mail/deleteMessage"), "_id = ?",
                new String[] {Long.toString(second)}));
        assertEquals(0, count(Uri.parse("content://mail/allUnreadMail"), null));
        // cleanUpAccounts removes the single account marked deleted, leaving one.
        assertEquals(1, MailProviderUtil.cleanUpAccounts(RuntimeEnvironment.getApplication(), false));
        assertEquals(1, MailProviderUtil.countAccounts(RuntimeEnvironment.getApplication(), false));
    }

    @Test
    public void noNotifyMessagesChangeRowsWithoutTellingTheList() {
        long account = insertAccount("a@example.com", 2, 1);
        long message = insertMessage(account, insertMailbox(account, INBOX_FOLDER), 0, 0);
        // A one-element array lets the anonymous observer count changes.
        final int[] changes = {0};
        // Observes only MESSAGE_IDS_URI itself, not its descendants; each update is followed by
        // idling the main looper so any posted change reaches the observer before counting.
        resolver.registerContentObserver(MailProviderContract.MESSAGE_IDS_URI, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changes[0]++;
            }
        });
        ContentValues values = new ContentValues();
        values.put("_read", 1);

        // An update through noNotifyMessages changes the row but sends no notification, while the
        // same update through the message's own uri sends exactly one.
        resolver.update(MailProviderContract.noNotifyMessages, values, "_id = " + message, null);
        ShadowLooper.idleMainLooper();
        assertEquals(0, changes[0]);

        resolver.update(ContentUris.withAppendedId(MailProviderContract.messages, message), values, null, null);
        ShadowLooper.idleMainLooper();
        assertEquals(1, changes[0]);
    }

    @Test
    public void callsCountAccountsAndKeepPreferences() {
        insertAccount("a@example.com", 2, 1);
        // Protocol 4 is the type that GET_ACCOUNT_COUNT counts when given type 4, and one such
        // account also makes the next call report true.
        insertAccount("ex@example.com", 4, 0);
        Bundle args = new Bundle();
        args.putInt("type", 4);
        assertEquals(1, resolver.call(MailProviderContract.CONTENT_URI, "GET_ACCOUNT_COUNT", null, args)
                .getInt("accountCount"));
        assertTrue(resolver.call(MailProviderContract.CONTENT_URI, "CONTAINS_EXCHANGE", null, null).getBoolean("exists"));

        // Preference calls name the file, key and value type; type 1 stores an int under SP_VALUE,
        // and a get returns SP_DEFAULT_VALUE when the key is missing, as after the removal.
        Bundle put = new Bundle();
        put.putString("SP_NAME", "account");
        put.putString("SP_KEY", "totalCount");
        put.putInt("SP_TYPE", 1);
        put.putInt("SP_VALUE", 7);
        resolver.call(MailProviderContract.baseUri, "PUT_SHAREDPREFERENCES_VALUE", null, put);
        Bundle get = new Bundle();
        get.putString("SP_NAME", "account");
        get.putString("SP_KEY", "totalCount");
        get.putInt("SP_TYPE", 1);
        get.putInt("SP_DEFAULT_VALUE", -1);
        assertEquals(7, resolver.call(MailProviderContract.baseUri, "GET_SHAREDPREFERENCES_VALUE", null, get)
                .getInt("SP_VALUE"));
        resolver.call(MailProviderContract.baseUri, "REMOVE_SHAREDPREFERENCES_VALUE", null, get);
        assertEquals(-1, resolver.call(MailProviderContract.baseUri, "GET_SHAREDPREFERENCES_VALUE", null, get)
                .getInt("SP_VALUE"));
        // An unknown method name yields null.
        assertNull(resolver.call(MailProviderContract.baseUri, "NO_SUCH_METHOD", null, null));
    }

    @Test
    public void frequentContactUrisGoToTheirOwnStore() {
        // Frequent contacts are scoped by the account address and type query parameters; the
        // top-contacts query with the same parameters finds the inserted contact.
        Uri insert = MailProviderContract.frequentContactInsert.buildUpon()
                .appendQueryParameter("accountAddress", "me@example.com")
                .appendQueryParameter("accountType", "com.htc.android.mail").build();
        ContentValues values = new ContentValues();
        values.put("_email", "friend@example.com");
        values.put("_display_name", "Friend");
        values.put("_frequency", 3);
        assertNotNull(resolver.insert(insert, values));

        Uri top = MailProviderContract.frequentContactQueryTop.buildUpon()
                .appendQueryParameter("accountAddress", "me@example.com")
                .appendQueryParameter("accountType", "com.htc.android.mail").build();
        Cursor c = resolver.query(top, new String[] {"_email"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("friend@example.com", c.getString(0));
        c.close();
        // The contact does not land among messages, whose table stays empty.
        assertFalse(resolver.query(MailProviderContract.messages, null, null, null, null).moveToFirst());
    }

    @Test
    public void aNewerVersionsDatabaseKeepsItsAccountsWhenItHasAUniqueColumn() {
        // mail.db as a later version left it: one account, and a table of its own with a UNIQUE column
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase(MailProvider.DATABASE_NAME, 0, null);
        // createTables lays down the current schema, and the account goes straight into the
        // accounts table.
        MailProvider.createTables(db);
        ContentValues values = new ContentValues();
        values.put("_emailaddress", "ann@example.com");
        values.put("_protocol", 2);
        db.insert("accounts", null, values);
        db.execSQL("CREATE TABLE signatures (_id INTEGER PRIMARY KEY AUTOINCREMENT, _name TEXT UNIQUE)");
        // With a version one above DATABASE_VERSION, the provider opens a database newer than its
        // own, and the query through it must still return the account.
        db.setVersion(MailProvider.DATABASE_VERSION + 1);
        db.close();

        Cursor c = resolver.query(MailProviderContract.accounts, new String[] {"_emailaddress"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("ann@example.com", c.getString(0));
        c.close();
    }

    /**
     * Counts the rows for a selection without arguments and closes the cursor.
     */
    private int count(Uri uri, String selection) {
        Cursor c = resolver.query(uri, null, selection, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }
}
