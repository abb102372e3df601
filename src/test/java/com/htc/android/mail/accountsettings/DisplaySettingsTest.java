package com.htc.android.mail.accountsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.MailUtils;
import com.htc.android.mail.R;
import com.htc.android.mail.provider.MailProvider;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.setting.MailFormatSettings;
import com.htc.lib1.cc.widget.preference.HtcCheckBoxPreference;
import com.htc.lib1.cc.widget.preference.HtcListPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

/** The display settings of an account: shown from the account, saved when the screen is left. */
@RunWith(RobolectricTestRunner.class)
public class DisplaySettingsTest {
    private Application app;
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
        values.put("_signature", "Ann");
        account = Account.insertAccount(app, values);
    }

    private void change(Preference preference, Object value) {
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
        preview.setValue("3");
        assertEquals("3 lines", preview.getSummary());

        EditTextPreference signature = (EditTextPreference) screen.findPreference("account_detail_signature");
        assertEquals("Ann", signature.getText());
        signature.setText("Best, Ann");
        HtcCheckBoxPreference useSignature = (HtcCheckBoxPreference) screen.findPreference("account_detail_use_signature");
        change(useSignature, false);
        useSignature.setChecked(false);
        assertFalse(signature.isEnabled());
        // Only Exchange accounts offer downloading new mail automatically.
        assertNull(screen.findPreference("account_detail_auto_download_message"));

        controller.pause();
        Cursor c = app.getContentResolver().query(account,
                new String[] {"_previewLinesNumber", "_signature", "_useSignature"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(3, c.getInt(0));
        assertEquals("Best, Ann", c.getString(1));
        assertEquals(0, c.getInt(2));
        c.close();
    }
}
