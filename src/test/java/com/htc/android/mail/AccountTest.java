/*
 * Runs against a real MailProvider under Robolectric: each test inserts account rows with
 * Account.insertAccount, then reads them back through Account's static lookups and the AccountPool
 * singleton. The tests check folders, when changes are stored, the default account, deletion,
 * lookup by an encrypted address and credential scrambling. Singletons are cleared before each
 * test, so no pooled Account from an earlier test carries over.
 */
package com.htc.android.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.htc.android.mail.provider.MailProvider;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.util.SharedPreferencesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** Accounts stored in and read from the mail provider, through Account and AccountPool. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        // Registers the provider under the "mail" authority so the content resolver's queries and
        // inserts reach it inside this JVM.
        Robolectric.setupContentProvider(MailProvider.class, "mail");
        context = RuntimeEnvironment.getApplication();
        // The pool is a process singleton; each test starts with an empty one.
        resetStatic(AccountPool.class, "instance");
        // The pool and its lookup each keep their own static instance, so both are cleared.
        resetStatic(AccountPool.AccountLookup.class, "instance");
    }

    /**
     * Sets a static field to null by reflection; setAccessible reaches private fields, and
     * getDeclaredField throws NoSuchFieldException if the field is renamed.
     */
    private static void resetStatic(Class<?> owner, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** The values the setup screens store for a new POP3 or IMAP account. */
    private ContentValues setupValues(String address, int protocol) {
        ContentValues values = new ContentValues();
        values.put("_name", "Ann");
        values.put("_desc", "Work");
        values.put("_emailaddress", address);
        values.put("_protocol", protocol);
        values.put("_inserver", "localhost");
        values.put("_inport", 3110);
        values.put("_outserver", "localhost");
        values.put("_outport", 3025);
        values.put("_username", address);
        // Passwords are put in scrambled, the form the row keeps; the tests then expect clear text
        // back from the getters.
        values.put("_password", Account.scrambleString("s3cret"));
        values.put("_outusername", address);
        values.put("_outpassword", Account.scrambleString("s3cret"));
        MailUtils.applyDefaultValues(values, context);
        return values;
    }

    private int count(Uri uri, String selection, String... args) {
        Cursor c = context.getContentResolver().query(uri, null, selection, args, null);
        try {
            // The cursor is closed in the finally even when getCount throws, so repeated counts
            // leave no cursor open.
            return c.getCount();
        } finally {
            c.close();
        }
    }

    @Test
    public void insertedAccountIsReadBackWithItsSettingsAndFolders() {
        // insertAccount returns the new row's URI; parseId takes its last path segment as the
        // account id.
        Uri uri = Account.insertAccount(context, setupValues("ann@example.com", Account.POP3));
        assertNotNull(uri);
        long id = ContentUris.parseId(uri);

        // Goes through the pool lookup rather than a direct query, so the Account checked is the
        // pooled instance.
        Account account = AccountPool.AccountLookup.getAccount(context, id);
        assertNotNull(account);
        assertEquals("ann@example.com", account.getEmailAddress());
        assertEquals("localhost", account.getOwnerName());
        assertEquals(3110, account.getInport());
        // stored scrambled, handed out in clear
        assertEquals("s3cret", account.getPassword());
        assertEquals("s3cret", account.getOutPassword());
        assertEquals(-1, account.getDeleteFlag());
        // the legacy fields mirror the row
        assertEquals(id, account.id);
        assertEquals("localhost", account.inServer);

        // a POP3 account gets its five local folders, the inbox being the only server folder
        Mailboxs folders = account.getMailboxs();
        // Five folders: inbox, trash, sent, drafts and outbox, each reachable through its own
        // getter.
        assertEquals(5, folders.size());
        assertNotNull(account.getInboxMailbox());
        assertNotNull(account.getTrashMailbox());
        assertNotNull(account.getSentMailbox());
        assertNotNull(account.getDraftsMailbox());
        assertNotNull(account.getOutboxMailbox());
        assertTrue(account.getInboxMailbox().isServerFolder());
        assertFalse(account.getSentMailbox().isServerFolder());

        // the start screen sees that an account exists
        assertEquals(1, SharedPreferencesUtil.getAccountCount(context));
    }

    @Test
    public void imapFoldersAreServerFoldersExceptTheOutbox() {
        long id = ContentUris.parseId(Account.insertAccount(context, setupValues("imap@example.com", Account.IMAP)));
        // getAccountById reads the row back from the provider; the IMAP inbox keeps the server's
        // name INBOX as its undecoded name.
        Account account = Account.getAccountById(context, id);
        assertEquals("INBOX", account.getInboxMailbox().getUndecodeName());
        assertTrue(account.getSentMailbox().isServerFolder());
        assertFalse(account.getOutboxMailbox().isServerFolder());
    }

    @Test
    public void changesAreStoredOnCommitOnly() {
        long id = ContentUris.parseId(Account.insertAccount(context, setupValues("ann@example.com", Account.IMAP)));
        Account account = AccountPool.AccountLookup.getAccount(context, id);

        // setSortBy and setPassword change only the in-memory Account: the object reports sort 2
        // at once while a fresh read from the provider still shows 0.
        account.setSortBy(2);
        account.setPassword("n3w");
        assertEquals(2, account.getSortBy());
        assertEquals(0, Account.getAccountById(context, id).getSortBy());

        // disconnect writes the pending changes, after which a fresh read shows both the new sort
        // order and the new password.
        account.disconnect();
        Account stored = Account.getAccountById(context, id);
        assertEquals(2, stored.getSortBy());
        assertEquals("n3w", stored.getPassword());

        // the row keeps the scrambled form, which the provider's decrypting view undoes
        Cursor c = context.getContentResolver().query(ContentUris.withAppendedId(MailProviderContract.accounts, id),
                new String[] { "_password" }, null, null, null);
        c.moveToFirst();
        String raw = c.getString(0);
        c.close();
        // The raw column differs from the clear password, yet unscrambleString turns it back, so
        // scrambling happens on write.
        assertNotEquals("n3w", raw);
        assertEquals("n3w", Account.unscrambleString(raw));
    }

    @Test
    public void poolListsLiveAccountsAndKeepsOneInstancePerId() {
        // Three accounts: two live ones of different protocols and one inserted with its _del
        // column set to 1, which getAccounts leaves out of its two-entry result.
        long a = ContentUris.parseId(Account.insertAccount(context, setupValues("a@example.com", Account.POP3)));
        long b = ContentUris.parseId(Account.insertAccount(context, setupValues("b@example.com", Account.IMAP)));
        ContentValues deleting = setupValues("gone@example.com", Account.POP3);
        deleting.put("_del", 1);
        long gone = ContentUris.parseId(Account.insertAccount(context, deleting));

        AccountPool pool = AccountPool.AccountLookup.getPool(context);
        Account[] all = pool.getAccounts(context);
        assertEquals(2, all.length);
        assertEquals(1, pool.getAccounts(context, Account.IMAP).length);
        // The pool hands out one Account object per id, whichever entry point asks.
        assertSame(pool.getAccount(context, a), AccountPool.AccountLookup.getAccount(context, a));
        assertFalse(Account.isPendingDelete(context, gone));
        assertTrue(Account.isPendingDelete(context, b));

        // the combined account spans both inboxes
        Account combined = pool.getAccount(context, Long.MAX_VALUE);
        assertTrue(combined.isCombinedAccount());
        // Long.MAX_VALUE is the id of the combined account and of its combined inbox, whose member
        // ids number one per live account, two here.
        long[] members = combined.getMailboxById(Long.MAX_VALUE).getMemberIds();
        assertNotNull(members);
        assertEquals(2, members.length);
        // a refresh drops every pooled account, the combined one (it has no address) too
        Account.refreshAccounts(context);
        // After refreshAccounts empties the pool, the next lookup builds a new combined Account
        // instead of returning the old object.
        assertNotSame(combined, pool.getAccount(context, Long.MAX_VALUE));
    }

    @Test
    public void defaultAccountMovesWithSetAsDefault() {
        long a = ContentUris.parseId(Account.insertAccount(context, setupValues("a@example.com", Account.POP3)));
        long b = ContentUris.parseId(Account.insertAccount(context, setupValues("b@example.com", Account.POP3)));
        // With no default set yet, the test expects checkDefaultAccount to choose the first
        // inserted account.
        Account.checkDefaultAccount(context);
        assertEquals(a, AccountPool.AccountLookup.getPool(context).getDefaultAccountId(context));

        Account second = AccountPool.AccountLookup.getAccount(context, b);
        // setAsDefault changes the object and commit stores it; afterwards the stored reply mode
        // reads 0 for the old default and 1 for the new one, and the pool reports the new id.
        second.setAsDefault();
        second.commit();
        assertEquals(0, Account.getAccountById(context, a).getReplyMode());
        assertEquals(1, Account.getAccountById(context, b).getReplyMode());
        assertEquals(b, AccountPool.AccountLookup.getPool(context).getDefaultAccountId(context));
    }

    @Test
    public void deletedAccountLeavesNoRowsAndNoPoolEntry() {
        long id = ContentUris.parseId(Account.insertAccount(context, setupValues("a@example.com", Account.POP3)));
        assertNotNull(AccountPool.AccountLookup.getAccount(context, id));

        // deleteAccount is expected to remove the account row and its mailbox rows, drop the
        // pooled object and bring the stored account count to zero.
        Account.deleteAccount(context, id);
        assertFalse(Account.exists(context, id));
        assertEquals(0, count(MailProviderContract.mailboxes, "_account = ?", String.valueOf(id)));
        assertNull(AccountPool.AccountLookup.getAccount(context, id));
        assertEquals(0, SharedPreferencesUtil.getAccountCount(context));
    }

    @Test
    public void accountFoundByAddressAlsoWhenItsAddressIsEncrypted() {
        ContentValues values = setupValues("yo@yahoo.com", Account.IMAP);
        values.put("_provider", "Yahoo");
        // encryptAccountValues rewrites the address column, as the next line checks, so
        // getAccountByEmail has to match the clear address against the stored form; the protocol
        // is part of the match, so a POP3 lookup finds nothing.
        MailUtils.encryptAccountValues(values, context);
        assertNotEquals("yo@yahoo.com", values.getAsString("_emailaddress"));
        Account.insertAccount(context, values);

        Account found = Account.getAccountByEmail(context, "yo@yahoo.com", Account.IMAP);
        assertNotNull(found);
        assertEquals("yo@yahoo.com", found.getEmailAddress());
        assertNull(Account.getAccountByEmail(context, "yo@yahoo.com", Account.POP3));
    }

    @Test
    public void scrambledCredentialsComeBackUnchanged() {
        // Round-trips plain, empty, non-ASCII and base64-like text; for each non-empty input the
        // scrambled form must not contain the clear text.
        for (String s : new String[] { "s3cret", "", "pässwörd 密码 ☃", "a:b/c+d==" }) {
            String scrambled = Account.scrambleString(s);
            assertEquals(s, Account.unscrambleString(scrambled));
            if (!s.isEmpty()) assertFalse(scrambled.contains(s));
        }
        // Null passes through both directions as null.
        assertNull(Account.scrambleString(null));
        assertNull(Account.unscrambleString(null));
        // values stored before scrambling was applied stay readable
        assertEquals("plain", Account.unscrambleString("plain"));
        // encodePwd gives the same output as scrambleString for the same input.
        assertEquals(Account.scrambleString("x"), Account.encodePwd("x"));
    }
}
