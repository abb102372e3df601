/*
 * Robolectric tests of the cursors AccountListCursorUtil builds for the account drop-down and the
 * account picker. setUp registers MailProvider under the authority mail and nulls both account
 * singletons, so each test starts from an empty provider with no cached accounts. insertAccount
 * stores an account and sets the unread count of its inbox row. The tests then read the cursors
 * row by row through longAt, checking row types, ids, unread totals and the count getRowCount
 * reports.
 */
package com.htc.android.mail.util;

import static org.junit.Assert.assertEquals;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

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

/** The rows of the main screen's account drop-down and of the account picker. */
@RunWith(RobolectricTestRunner.class)
public class AccountListCursorUtilTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(MailProvider.class, "mail");
        context = RuntimeEnvironment.getApplication();
        for (Class<?> owner : new Class<?>[] { AccountPool.class, AccountPool.AccountLookup.class }) {
            Field f = owner.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    private long insertAccount(String address, int protocol, int unreadInInbox, int deleted) {
        ContentValues values = new ContentValues();
        values.put("_name", address);
        values.put("_desc", "Desc " + address);
        values.put("_emailaddress", address);
        values.put("_protocol", protocol);
        values.put("_inserver", "localhost");
        values.put("_username", address);
        MailUtils.applyDefaultValues(values, context);
        // Put after applyDefaultValues so nothing it fills in can override _del; the tests pass -1
        // for accounts that must be listed and 1 for one that must not appear.
        values.put("_del", deleted);
        long id = ContentUris.parseId(Account.insertAccount(context, values));
        ContentValues unread = new ContentValues();
        unread.put("_unread_count", unreadInInbox);
        // Targets the account's mailbox row whose _defaultfolder is Integer.MAX_VALUE; update
        // returns the number of rows changed, so 0 means no such row was made with the account.
        if (context.getContentResolver().update(MailProviderContract.mailboxes, unread, "_account = ? AND _defaultfolder = ?",
                new String[] { String.valueOf(id), String.valueOf(Integer.MAX_VALUE) }) == 0) {
            // an Exchange account gets its inbox from the server's folder list
            unread.put("_account", id);
            unread.put("_defaultfolder", Integer.MAX_VALUE);
            context.getContentResolver().insert(MailProviderContract.mailboxes, unread);
        }
        return id;
    }

    private static long longAt(Cursor c, int row, String column) {
        c.moveToPosition(row);
        // getColumnIndexOrThrow throws IllegalArgumentException for a column the cursor lacks,
        // failing the test at once.
        return c.getLong(c.getColumnIndexOrThrow(column));
    }

    @Test
    public void severalAccountsAreLedByAllAccountsWithTheirUnreadInboxMail() {
        long work = insertAccount("work@example.com", Account.IMAP, 3, -1);
        long home = insertAccount("home@example.com", Account.EXCHANGE, 2, -1);
        // Marked deleted and given 9 unread, so neither its row nor its count may show up below.
        insertAccount("gone@example.com", Account.IMAP, 9, 1);

        Cursor drawer = AccountListCursorUtil.getAccountListCursorWithFolder(context, home, -1);
        // the accounts, a separator and the current account's one folder
        assertEquals(5, drawer.getCount());
        // Row 3 has item type 2 and row 4 type 1; getRowCount reports 2 here and 1 in the
        // single-account test, matching the number of live accounts.
        assertEquals(2, longAt(drawer, 3, "_item_type"));
        assertEquals(1, longAt(drawer, 4, "_item_type"));
        assertEquals(2, AccountListCursorUtil.getRowCount());
        // Row 0 is the all-accounts row: id Long.MAX_VALUE and the live unread total 3 + 2 = 5,
        // without the deleted account's 9.
        assertEquals(Long.MAX_VALUE, longAt(drawer, 0, "_id"));
        assertEquals(5, longAt(drawer, 0, "_count"));
        assertEquals(work, longAt(drawer, 1, "_id"));
        assertEquals(0, longAt(drawer, 1, "_item_type"));
        assertEquals(3, longAt(drawer, 1, "_count"));
        // The IMAP account at row 1 has 0 in _concurrent_account, and the Exchange account at row
        // 2 has 1.
        assertEquals(0, longAt(drawer, 1, "_concurrent_account"));
        assertEquals(1, longAt(drawer, 2, "_concurrent_account"));
        drawer.moveToPosition(1);
        assertEquals("work@example.com", drawer.getString(drawer.getColumnIndexOrThrow("_emailaddress")));

        // the picker: separate accounts only, or Exchange only
        Cursor separate = AccountListCursorUtil.getAccountListCursorWithoutFolder(context, false, true, false, false);
        // This flag set returns both live accounts, and the first row has item type -1.
        assertEquals(2, separate.getCount());
        assertEquals(-1, longAt(separate, 0, "_item_type"));
        Cursor exchange = AccountListCursorUtil.getAccountListCursorWithoutFolder(context, true, false, true, false);
        // The second flag set keeps only the Exchange account.
        assertEquals(1, exchange.getCount());
        assertEquals(home, longAt(exchange, 0, "_id"));
    }

    @Test
    public void aSingleAccountStandsAloneInTheDropDownButNotInThePicker() {
        long only = insertAccount("only@example.com", Account.IMAP, 0, -1);

        Cursor drawer = AccountListCursorUtil.getAccountListCursorWithFolder(context, only, -1);
        // With one account no all-accounts row leads, so the account is row 0 and the type-2 row
        // follows at row 1.
        assertEquals(2, longAt(drawer, 1, "_item_type"));
        assertEquals(1, AccountListCursorUtil.getRowCount());
        assertEquals(only, longAt(drawer, 0, "_id"));

        // the picker's positions count on a leading row unless only separate accounts are shown
        Cursor picker = AccountListCursorUtil.getAccountListCursorWithoutFolder(context, false, false, false, false);
        // Two rows for one account: the Long.MAX_VALUE row, then the account.
        assertEquals(2, picker.getCount());
        assertEquals(Long.MAX_VALUE, longAt(picker, 0, "_id"));
    }
}
