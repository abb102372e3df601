/*
 * Robolectric tests of MailBackupAgent's backup and restore on one device. A backup runs onBackup
 * with a fresh state file, then checks the shadow dispatcher's count, the long written as the new
 * state and the backup_accounts preferences. A restore runs onRestore with empty backup data,
 * checks the state it writes, and runs any SetupAccountIntentService it started so the account row
 * is built again. setUp registers MailProvider and clears the account singletons, the preferences
 * cache and the dispatcher counter, so no state carries over from one test to the next.
 */
package com.htc.android.mail.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.app.backup.BackupDataOutput;
import android.content.Intent;
import android.os.ParcelFileDescriptor;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.MailUtils;
import com.htc.android.mail.mailservice.SetupAccountIntentService;
import com.htc.android.mail.provider.MailProvider;
import com.htc.android.mail.provider.MailProviderContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;

/**
 * Backup and restore through MailBackupAgent. The agent writes each account into the
 * "backup_accounts" preferences, and its SharedPreferencesBackupHelper hands those files to
 * Android's backup transport; on restore they come back and the agent has
 * SetupAccountIntentService create the accounts again. Robolectric has none of the helpers' native
 * file code, so here the preferences stay in place between backup and restore, and the helpers'
 * dispatcher only records that it was asked to back up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MailBackupAgentTest.RecordingDispatcher.class)
public class MailBackupAgentTest {
    private Application context;

    /** The helpers' dispatcher, without its native state files. */
    @Implements(className = "android.app.backup.BackupHelperDispatcher")
    public static class RecordingDispatcher {
        /**
         * Static, so it counts calls across every dispatcher instance; setUp sets it back to 0.
         */
        static int backups;

        @Implementation
        protected void performBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) {
            // Only the call is counted; no data and no state file is written.
            backups++;
        }
    }

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(MailProvider.class, "mail");
        context = RuntimeEnvironment.getApplication();
        for (Class<?> c : new Class<?>[] { AccountPool.class, AccountPool.AccountLookup.class }) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // the cached preferences of an earlier test's files
        Field prefs = SharedPreferencesUtil.class.getDeclaredField("sharedPreferencesMap");
        prefs.setAccessible(true);
        ((java.util.Map<?, ?>) prefs.get(null)).clear();
        RecordingDispatcher.backups = 0;
    }

    private File file(String name) {
        // State files live in the application's cache directory.
        return new File(context.getCacheDir(), name);
    }

    private static ParcelFileDescriptor open(File f) throws Exception {
        // MODE_CREATE makes the file on first use, and read-write access lets the agent read old
        // state and write new state.
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
    }

    private static long readState(File f) throws Exception {
        DataInputStream in = new DataInputStream(new FileInputStream(f));
        try {
            // The state is read as one big-endian long from the first eight bytes; a shorter file
            // throws EOFException.
            return in.readLong();
        } finally {
            in.close();
        }
    }

    @Test
    public void anAccountIsBackedUpAndCreatedAgainOnRestore() throws Exception {
        ContentValues values = new ContentValues();
        values.put("_name", "Ann");
        values.put("_desc", "Work");
        values.put("_emailaddress", "ann@example.com");
        values.put("_protocol", 2);
        values.put("_inserver", "imap.example.com");
        values.put("_inport", 993);
        values.put("_outserver", "smtp.example.com");
        values.put("_outport", 465);
        values.put("_username", "ann");
        values.put("_password", Account.scrambleString("secret"));
        values.put("_outusername", "ann");
        values.put("_outpassword", Account.scrambleString("secret"));
        values.put("_signature", "Sent by Ann");
        MailUtils.applyDefaultValues(values, context);
        long id = ContentUris.parseId(Account.insertAccount(context, values));

        // create() runs the agent's onCreate before it is used.
        MailBackupAgent agent = Robolectric.buildBackupAgent(MailBackupAgent.class).create().get();
        File newState = file("new");
        // the first backup: no state yet
        agent.onBackup(open(file("old")), BackupDataOutputFactory.newInstance(), open(newState));
        // The dispatcher was asked to back up exactly once, and the agent wrote a state other than
        // -1.
        assertEquals(1, RecordingDispatcher.backups);
        long backupState = readState(newState);
        assertTrue(backupState != -1L);
        // One account gives a count of 1, and its fields take the numbered suffix _0.
        assertEquals(1, context.getSharedPreferences("backup_accounts", 0).getInt("backup_accounts_count", 0));
        // the address is kept scrambled
        assertEquals(Account.scrambleString("ann@example.com"),
                context.getSharedPreferences("backup_accounts", 0).getString("emailaddress_0", null));

        // a new device: the account is gone, the backed-up preferences have arrived
        context.getContentResolver().delete(ContentUris.withAppendedId(MailProviderContract.accounts, id), null, null);
        // Nulls the lookup singleton again, as setUp does, now that the account row is gone.
        Field f = AccountPool.AccountLookup.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);

        MailBackupAgent restoring = Robolectric.buildBackupAgent(MailBackupAgent.class).create().get();
        File restoredState = file("restored");
        // Empty backup data and app version 1; the restore works from the backup_accounts
        // preferences the backup left behind.
        restoring.onRestore(BackupDataInputBuilder.newBuilder().build(), 1, open(restoredState));
        // the restored state is that of the backup, so the next backup knows it
        assertEquals(backupState, readState(restoredState));

        // The agent only starts the service; Robolectric records the intent without running it, so
        // the test builds the service and calls handleIntent itself.
        Intent restore = shadowOf(context).getNextStartedService();
        assertNotNull(restore);
        assertEquals(SetupAccountIntentService.class.getName(), restore.getComponent().getClassName());
        Robolectric.buildIntentService(SetupAccountIntentService.class, restore).create().handleIntent();

        // Looked up by address and protocol 2, as the account was stored before the backup.
        Account account = AccountPool.AccountLookup.getAccountByEmail(context, "ann@example.com", 2);
        assertNotNull(account);
        assertEquals(2, account.getProtocol());
        assertEquals("ann", account.getUserName());
        // getPassword yields the unscrambled secret.
        assertEquals("secret", account.getPassword());
        assertEquals("smtp.example.com", account.getOutServer());
        assertEquals(465, account.getOutPort());
        assertEquals("Sent by Ann", account.getSignature());
    }

    @Test
    public void nothingIsRestoredWithoutABackup() throws Exception {
        MailBackupAgent agent = Robolectric.buildBackupAgent(MailBackupAgent.class).create().get();
        File state = file("state");
        agent.onRestore(BackupDataInputBuilder.newBuilder().build(), 1, open(state));
        Intent started;
        // Drains every started service; each may only be the frequent-contacts restore, never
        // SetupAccountIntentService, and none at all also passes.
        while ((started = shadowOf(context).getNextStartedService()) != null) {
            assertEquals("com.htc.android.mail.mailservice.RestoreIntentService.RESTORE_FREQUENT_CONTACTS",
                    started.getAction());
        }
        // With no accounts saved the written state is -1, unlike the state after a real backup.
        assertEquals(-1L, readState(state));
    }
}
