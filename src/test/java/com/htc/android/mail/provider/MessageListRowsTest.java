/*
 * Registers the mail provider on a Robolectric resolver and fills it through small insert helpers:
 * an account, then its mailboxes, then their messages, each helper returning the new row id parsed
 * from the inserted URI. It then checks two provider answers. The first is the subject text the
 * list builds from the stored subject and prefix columns. The second is which messages a
 * combined-account summary URI lists for each mailbox id.
 */
package com.htc.android.mail.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.htc.android.mail.util.ListItemUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Rows of the mail list as the provider answers them. */
@RunWith(RobolectricTestRunner.class)
public class MessageListRowsTest {

    private ContentResolver resolver;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(MailProvider.class, "mail");
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    private long insert(Uri uri, ContentValues values) {
        return ContentUris.parseId(resolver.insert(uri, values));
    }

    private long account() {
        ContentValues values = new ContentValues();
        values.put("_emailaddress", "a@example.com");
        return insert(MailProviderContract.accounts, values);
    }

    private long mailbox(long account, int type) {
        ContentValues values = new ContentValues();
        values.put("_account", account);
        // The mailbox type; the combined query below selects mailboxes by this value, not by their
        // ids.
        values.put("_defaultfolder", type);
        return insert(MailProviderContract.mailboxes, values);
    }

    private long message(long account, long mailbox, String subject, String prefix) {
        ContentValues values = new ContentValues();
        values.put("_account", account);
        values.put("_mailboxId", mailbox);
        values.put("_subject", subject);
        // Without a prefix the column is left out of the insert, so the row keeps what the
        // provider stores by default.
        if (prefix != null) {
            values.put("_subjtype", prefix);
        }
        return insert(MailProviderContract.messages, values);
    }

    @Test
    public void subjectShowsOnlyTheStoredPrefix() {
        long account = account();
        long inbox = mailbox(account, Integer.MAX_VALUE);
        message(account, inbox, "Lunch", null);
        message(account, inbox, "Lunch", "Re: ");

        // Sorted by _id, so rows come back in insertion order: the plain mail first, then the one
        // with a prefix.
        Cursor c = resolver.query(MailProviderContract.messageIds, MailProviderContract.messageListColumns,
                null, null, "_id");
        List<String> subjects = new ArrayList<String>();
        while (c.moveToNext()) {
            subjects.add(ListItemUtil.buildSubjectSpan(RuntimeEnvironment.getApplication(), c,
                    MailProviderContract.subjectIndex, MailProviderContract.subjTypeIndex, false, null, true).toString());
        }
        c.close();
        // The stored prefix goes before the subject as it is, space included; a row with no prefix
        // shows the bare subject.
        assertEquals(List.of("Lunch", "Re: Lunch"), subjects);
    }

    @Test
    public void combinedAccountListsEachAccountsFolderOfTheCombinedFolder() {
        long first = account();
        long second = account();
        long firstInbox = message(first, mailbox(first, Integer.MAX_VALUE), "in 1", null);
        long secondInbox = message(second, mailbox(second, Integer.MAX_VALUE), "in 2", null);
        long firstDrafts = message(first, mailbox(first, 2147483644), "draft 1", null);
        long secondDrafts = message(second, mailbox(second, 2147483644), "draft 2", null);
        long trash = message(second, mailbox(second, 2147483646), "gone", null);

        // Account id Long.MAX_VALUE lists across accounts. The mailbox id after it picks a mailbox
        // type: Long.MAX_VALUE gives type Integer.MAX_VALUE, Long.MAX_VALUE - 1 gives type
        // 2147483644, and Long.MAX_VALUE - 4 gives type 2147483646.
        String combined = "content://mail/summary/account/" + Long.MAX_VALUE + "/mailbox/";
        assertEquals(List.of(firstInbox, secondInbox), ids(combined + Long.MAX_VALUE));
        assertEquals(List.of(firstDrafts, secondDrafts), ids(combined + (Long.MAX_VALUE - 1)));
        assertEquals(List.of(trash), ids(combined + (Long.MAX_VALUE - 4)));
        // No mailbox was made for the type this id picks, so nothing is listed.
        assertTrue(ids(combined + (Long.MAX_VALUE - 2)).isEmpty());
    }

    private List<Long> ids(String uri) {
        List<Long> ids = new ArrayList<Long>();
        // Ordered by _id, so the expected lists can be written in insertion order, first account
        // before second.
        Cursor c = resolver.query(Uri.parse(uri), new String[] {"messages._id"}, null, null, "_id");
        while (c.moveToNext()) {
            ids.add(c.getLong(0));
        }
        c.close();
        return ids;
    }
}
