/*
 * These tests open an account's settings screens under Robolectric, backed by MailProvider. Each
 * test starts a settings activity with an ACTION_VIEW intent on the account Uri and takes the
 * fragment from R.id.fragmentContainer. It then drives preferences through their change or click
 * listeners and reads the account's columns back through the content resolver. Some screens write
 * only on pause, which the tests trigger with controller.pause(). The sound and vibrate values are
 * read back without any pause.
 */
package com.htc.android.mail.accountsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.MailUtils;
import com.htc.android.mail.R;
import com.htc.android.mail.provider.MailProvider;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.setting.FolderSyncSettings;
import com.htc.android.mail.setting.MailFormatSettings;
import com.htc.android.mail.setting.MailPreferenceActivity;
import com.htc.android.mail.setting.MiscSettings;
import com.htc.android.mail.setting.ReceiveSendSettings;
import com.htc.lib1.cc.widget.preference.HtcCheckBoxPreference;
import com.htc.lib1.cc.widget.preference.HtcListPreference;
import com.htc.lib1.cc.widget.preference.HtcPreferenceCategory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

/** The settings screens of an account: shown from the account, saved when the screen is left. */
@RunWith(RobolectricTestRunner.class)
public class DisplaySettingsTest {
    private Application app;
    /**
     * The Uri returned by insertAccount, used both as the activities' intent data and as the row
     * to query.
     */
    private Uri account;

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(MailProvider.class, "mail");
        // The account pool is a process singleton; an earlier test's pool would hand out its own account 1.
        for (Class<?> owner : new Class<?>[] { AccountPool.class, AccountPool.AccountLookup.class }) {
            Field f = owner.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        ContentValues values = new ContentValues();
        values.put("_emailaddress", "ann@localhost");
        values.put("_protocol", Account.POP3);
        values.put("_inserver", "localhost");
        values.put("_outserver", "localhost");
        MailUtils.applyDefaultValues(values, app);
        // Set after applyDefaultValues, so the signature is "Ann" whatever the defaults hold for
        // that column.
        values.put("_signature", "Ann");
        account = Account.insertAccount(app, values);
    }

    private void change(Preference preference, Object value) {
        // Calls the listener the way a user edit would and requires it to accept the value;
        // storing the value in the preference is a separate step.
        assertTrue(preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value));
    }

    @Test
    public void changesAreShownAndSavedWhenTheScreenIsLeft() {
        ActivityController<MailFormatSettings> controller = Robolectric.buildActivity(MailFormatSettings.class,
                new Intent(Intent.ACTION_VIEW, account)).setup();
        AccountDetailFragment fragment = (AccountDetailFragment) controller.get().getFragmentManager()
                .findFragmentById(R.id.fragmentContainer);
        PreferenceScreen screen = fragment.getPreferenceScreen();

        HtcListPreference preview = (HtcListPreference) screen.findPreference("account_detail_preview_lines");
        assertEquals("1 line", preview.getSummary());
        change(preview, "3");
        // Calling the listener does not change the preference's value, so the test sets it as an
        // accepted edit would.
        preview.setValue("3");
        assertEquals("3 lines", preview.getSummary());

        EditTextPreference signature = (EditTextPreference) screen.findPreference("account_detail_signature");
        assertEquals("Ann", signature.getText());
        signature.setText("Best, Ann");
        HtcCheckBoxPreference useSignature = (HtcCheckBoxPreference) screen.findPreference("account_detail_use_signature");
        change(useSignature, false);
        useSignature.setChecked(false);
        // Unchecking use-signature disables the signature field.
        assertFalse(signature.isEnabled());
        // Only Exchange accounts offer downloading new mail automatically.
        assertNull(screen.findPreference("account_detail_auto_download_message"));

        // Pausing the activity is what writes the changed values to the account row checked below.
        controller.pause();
        Cursor c = app.getContentResolver().query(account,
                new String[] {"_previewLinesNumber", "_signature", "_useSignature"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(3, c.getInt(0));
        assertEquals("Best, Ann", c.getString(1));
        assertEquals(0, c.getInt(2));
        c.close();
    }

    @Test
    public void theCheckFrequencyOfANewAccountIsSet() {
        // Master sync is on before the screen opens; the peak-time list is then expected to be
        // enabled.
        ContentResolver.setMasterSyncAutomatically(true);
        ActivityController<ReceiveSendSettings> controller = Robolectric.buildActivity(ReceiveSendSettings.class,
                new Intent(Intent.ACTION_VIEW, account)).setup();
        ReceiveSendSettingFragment fragment = (ReceiveSendSettingFragment) controller.get().getFragmentManager()
                .findFragmentById(R.id.fragmentContainer);
        HtcListPreference peak = (HtcListPreference) fragment.getPreferenceScreen().findPreference("frequency_peak_time");
        assertTrue(peak.isEnabled());
        peak.getOnPreferenceChangeListener().onPreferenceChange(peak, "4");
        // The summary becomes the entry paired with value "4", looked up through findIndexOfValue.
        assertEquals(peak.getEntries()[peak.findIndexOfValue("4")], peak.getSummary());

        controller.pause();
        Cursor c = app.getContentResolver().query(account, new String[] {"_peakonfrequency"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(4, c.getInt(0));
        c.close();
    }

    @Test
    public void deleteAccountRemovesTheAccountAndItsMails() throws Exception {
        ContentValues mail = new ContentValues();
        // The mail is tied to the account, so deleting the account has to remove it too.
        mail.put("_account", ContentUris.parseId(account));
        mail.put("_subject", "Hi");
        app.getContentResolver().insert(MailProviderContract.messages, mail);
        ActivityController<MailPreferenceActivity> controller = Robolectric.buildActivity(MailPreferenceActivity.class,
                new Intent(Intent.ACTION_VIEW, account)).setup();
        MailSettingsFragment fragment = (MailSettingsFragment) controller.get().getFragmentManager()
                .findFragmentById(R.id.fragmentContainer);
        Preference delete = fragment.getPreferenceScreen().findPreference("account_detail_delete_account");
        delete.getOnPreferenceClickListener().onPreferenceClick(delete);
        // Idles the main looper so the posted work that shows the confirmation dialog fragment
        // runs.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment confirm = (DialogFragment) controller.get().getFragmentManager().findFragmentByTag("dialog_tag");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Deletion finishes the activity only after posted work runs, so this loop idles the
        // looper and sleeps 10 ms up to 500 times, about five seconds, before the assertion below.
        for (int i = 0; i < 500 && !controller.get().isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(controller.get().isFinishing());
        for (Uri table : new Uri[] {MailProviderContract.accounts, MailProviderContract.messages, MailProviderContract.mailboxes}) {
            Cursor c = app.getContentResolver().query(table, null, null, null, null);
            // Uses the table Uri as the failure message, so a failure names the table that still
            // has rows.
            assertEquals(table.toString(), 0, c.getCount());
            c.close();
        }
    }

    @Test
    public void playSoundAndVibrateAreEachSavedAsThemselves() {
        ActivityController<MiscSettings> controller = Robolectric.buildActivity(MiscSettings.class,
                new Intent(Intent.ACTION_VIEW, account)).setup();
        PreferenceScreen screen = ((AccountDetailFragment2) controller.get().getFragmentManager()
                .findFragmentById(R.id.fragmentContainer)).getPreferenceScreen();
        // No pause follows, so both values must be written as soon as each listener accepts them.
        change(screen.findPreference("account_detail_play_notify_sound"), false);
        change(screen.findPreference("account_detail_notify_vibrate"), true);

        Cursor c = app.getContentResolver().query(account, new String[] {"_sound", "_vibrate"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(0, c.getInt(0));
        assertEquals(1, c.getInt(1));
        c.close();
    }

    @Test
    public void foldersToSyncShowWhetherEachFolderIsSynced() {
        // Two folders are added, Folder0 with sync off and Folder1 with sync on.
        for (int enabled = 0; enabled < 2; enabled++) {
            ContentValues folder = new ContentValues();
            folder.put("_account", ContentUris.parseId(account));
            folder.put("_undecodename", "Folder" + enabled);
            folder.put("_decodename", "Folder" + enabled);
            folder.put("_shortname", "Folder" + enabled);
            folder.put("_enablesync", enabled);
            app.getContentResolver().insert(MailProviderContract.mailboxes, folder);
        }
        ActivityController<FolderSyncSettings> controller = Robolectric.buildActivity(FolderSyncSettings.class,
                new Intent(Intent.ACTION_VIEW, account)).setup();
        HtcPreferenceCategory folders = (HtcPreferenceCategory) ((FolderSyncListFragment) controller.get()
                .getFragmentManager().findFragmentById(R.id.fragmentContainer)).getPreferenceScreen()
                .findPreference("Preference_Category_folder_to_sync");
        int seen = 0;
        for (int i = 0; i < folders.getPreferenceCount(); i++) {
            Preference folder = folders.getPreference(i);
            // The category can hold other preferences, so only titles starting with "Folder" are
            // checked.
            if (String.valueOf(folder.getTitle()).startsWith("Folder")) {
                FolderSyncListFragment.MailboxSyncItem item = (FolderSyncListFragment.MailboxSyncItem)
                        ((com.htc.android.mail.widget.CheckboxPreference) folder).getTag();
                // The title is the failure message; only Folder1 should be marked as included.
                assertEquals(folder.getTitle().toString(), folder.getTitle().equals("Folder1"), item.isIncluded());
                seen++;
            }
        }
        // Both inserted folders must be listed.
        assertEquals(2, seen);
    }
}
