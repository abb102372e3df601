/*
 * Drives the account setup screens under Robolectric. The first test seeds endpoint preferences
 * and checks where a provider row leads: to HuxNewAccount with provider extras, or to
 * HuxAddAccount once a default account name exists. The second test runs a new user end to end.
 * The main screen leads to the provider list, which first starts HuxService. HuxService waits for
 * the provisioning server's PIN, which the test delivers by broadcast, and then opens the provider
 * list again. Signing in creates the account, and a MailService refresh syncs its mail from a
 * local GreenMail IMAP server; the server-setting switch screen is checked last. The helpers await
 * and open run the main looper and the activity lifecycle that all these steps share.
 */
package com.htc.android.mail.huxservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.ListAdapter;

import com.htc.android.mail.Account;
import com.htc.android.mail.MultipleActivitiesMain;
import com.htc.android.mail.ProviderListScreen;
import com.htc.android.mail.R;
import com.htc.android.mail.activity.HuxServerSettingSwitchActivity;
import com.htc.android.mail.mailservice.EngineTestState;
import com.htc.android.mail.mailservice.MailService;
import com.htc.android.mail.provider.MailProvider;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.util.MailAccountCustomization;
import com.htc.android.mail.util.SharedPreferencesUtil;
import com.htc.lib1.popup.widget.HtcCheckBox;
import com.htc.lib1.popup.widget.HtcListView;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import hux.provisioning.ProvisioningServer;

import jakarta.mail.internet.MimeMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Properties;
import java.util.function.BooleanSupplier;

/**
 * The hux account type: a new user's setup goes through the hux provisioning service (its stand-in)
 * to a hux account whose mail syncs from the hux IMAP server (GreenMail); and the provider list as
 * the hux service opens it again after checking the device.
 */
@RunWith(RobolectricTestRunner.class)
public class HuxEntryTest {

    /**
     * Clicks the first provider row and returns the intent the screen started for a result. This
     * throws NullPointerException if the click started nothing for a result.
     */
    private static Intent clickFirst(ProviderListScreen screen) {
        HtcListView list = (HtcListView) screen.findViewById(R.id.provider_list);
        ListAdapter adapter = list.getAdapter();
        // A fresh row view for position 0, with id 0, is built from the adapter so the click goes
        // through the list's item listener.
        list.performItemClick(adapter.getView(0, null, list), 0, 0);
        return shadowOf(screen).getNextStartedActivityForResult().intent;
    }

    @Test
    public void huxProvidersOpenTheHuxSignIn() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MailProvider.class, "mail");
        // Chained preferences: the first entry names row 1's provider as yahoo, and the key
        // yahoo_1 holds its description. The sign-in intent carries these two values as provider
        // and providerDesc.
        SharedPreferencesUtil.putStringValue(app, "availableEndpoints", "providerId:1", "yahoo");
        SharedPreferencesUtil.putStringValue(app, "availableEndpoints", "yahoo_1", "Yahoo Mail");
        Intent start = new Intent(Intent.ACTION_VIEW).putExtra("huxAuthReady", true)
                .putExtra("verifyDeviceInfo", new HUXUTIL.VerifyDeviceInfo(app));
        ProviderListScreen screen = Robolectric.buildActivity(ProviderListScreen.class, start).setup().get();

        Intent signIn = clickFirst(screen);
        assertEquals(HuxNewAccount.class.getName(), signIn.getComponent().getClassName());
        assertEquals("yahoo", signIn.getStringExtra("provider"));
        assertEquals("Yahoo Mail", signIn.getStringExtra("providerDesc"));

        // The same screen is clicked again: once a default account name is stored, the first row
        // opens HuxAddAccount instead of HuxNewAccount.
        Account.setDefaultAccountName(app, "token");
        assertEquals(HuxAddAccount.class.getName(), clickFirst(screen).getComponent().getClassName());
    }

    /** As on a device, a screen that finishes in onCreate is neither started nor resumed. */
    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).create();
        // A screen that called finish in onCreate is returned as it is, so its started intents can
        // still be read.
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        return controller.get();
    }

    /** Runs the main looper while the background tasks and servers work, until done. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // The deadline is 30 seconds; past it the assertion fails rather than the loop spinning
        // forever.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            // idle runs the main-thread tasks already posted, and the sleep lets background
            // threads and the servers progress between checks.
            Thread.sleep(50);
        }
    }

    private static int count(Context context, String where) {
        // The caller supplies the whole selection, literals included, so no selection arguments
        // are passed.
        Cursor c = context.getContentResolver().query(MailProviderContract.messages, null, where, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void newUserGetsAHuxAccountThroughThePinAndItsMailSyncs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MailProvider.class, "mail");
        EngineTestState.reset();
        // the hux IMAP server: one mailbox for the device, logged in with its phone number and token
        GreenMail imap = new GreenMail(ServerSetup.dynamicPort(new ServerSetup[] {ServerSetupTest.IMAP}));
        imap.start();
        MimeMessage mail = GreenMailUtil.createTextEmail("ann@example.com", "bob@example.com", "Hux hello", "Hi",
                imap.getImap().getServerSetup());
        mail.setHeader("X-VZW-MESSAGE-TYPE", "email");
        // The mailbox logs in with the device number as user name and the token as password,
        // matching the provisioning properties.
        imap.setUser("ann@example.com", "5550100", "tok123").deliver(mail);
        Properties settings = new Properties();
        settings.setProperty("device", "5550100");
        settings.setProperty("email", "ann@example.com");
        settings.setProperty("password", "pw");
        settings.setProperty("token", "tok123");
        // The endpoints entry becomes the provider row whose description Yahoo Mail is checked
        // after the PIN step.
        settings.setProperty("endpoints", "yahoo=Yahoo Mail");
        ProvisioningServer service = ProvisioningServer.start(settings);
        // The app's provisioning address points at the local server for this run.
        SharedPreferencesUtil.putStringValue(app, "hux_server_settings", "provserver", service.url());
        SharedPreferencesUtil.putStringValue(app, "hux_server_settings", "inport", String.valueOf(imap.getImap().getPort()));
        // The phone's line number equals the device property and the IMAP login, so all three
        // agree.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("5550100");
        // The finally block clears this property and also resets the static huxEnabled field
        // through reflection, so the enabled state does not carry into later tests.
        System.setProperty("customization.Mail.hux_enabled", "true");
        try {
            Activity main = open(MultipleActivitiesMain.class, new Intent(Intent.ACTION_MAIN));
            Activity setup = open(ProviderListScreen.class, shadowOf(main).getNextStartedActivity());
            Intent check = shadowOf(setup).getNextStartedActivity();
            assertEquals(HuxService.class.getName(), check.getComponent().getClassName());
            HuxService huxService = open(HuxService.class, check);
            // The provisioning server has issued a PIN only once HuxService has contacted it.
            await(() -> service.pin() != null);
            // The PIN arrives as a broadcast with the PIN_NOTIFICATION extra, after which
            // HuxService starts the provider list.
            app.sendBroadcast(new Intent("com.htc.mms.PIN_NOTIFICATION").putExtra("PIN_NOTIFICATION", service.pin()));
            Intent[] providers = new Intent[1];
            // A one-element array lets the lambda hand the captured intent back to the test.
            await(() -> (providers[0] = shadowOf(huxService).getNextStartedActivity()) != null);

            Intent signIn = clickFirst(open(ProviderListScreen.class, providers[0]));
            assertEquals("Yahoo Mail", signIn.getStringExtra("providerDesc"));
            HuxNewAccount form = open(HuxNewAccount.class, signIn);
            form.formViews.emailEdit.setText("ann@example.com");
            form.formViews.passwordItem.passwordField.setText("pw");
            form.formViews.secondaryButton.performClick();
            // The secondary button starts sign-in, and the test waits until the form's step is 30
            // before pressing the primary button.
            await(() -> form.formViews.step == 30);
            form.formViews.primaryButton.performClick();
            await(form::isFinishing);
            // The new account is the first one in the empty provider, so it has id 1, which the
            // message count below also uses.
            Account account = Account.getAccountById(app, 1);
            assertEquals(Account.HUX, account.getProtocol());
            assertEquals("ann@example.com", account.getEmailAddress());

            // the mail service's refresh, which the new account started, syncs it through HuxServer
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null;) {
                if ("com.htc.android.mail.intent.action.MAIL_SERVICE_REFRESH".equals(started.getAction())) {
                    Robolectric.buildService(MailService.class, started).create().startCommand(0, 1);
                }
            }
            // The wait ends once exactly one message with the delivered subject is stored for
            // account 1.
            await(() -> count(app, "_account = 1 AND _subject = 'Hux hello'") == 1);

            // the testing-server switch: the device's hux sign-in is dropped and the testing server's settings apply
            SharedPreferencesUtil.putStringValue(app, "hux_testing_server_settings", "provserver", "http://testing.invalid");
            HuxServerSettingSwitchActivity switchScreen = open(HuxServerSettingSwitchActivity.class, new Intent());
            // Clicking the testing-server item disables the checkbox, clears the default account
            // name, applies the testing provserver and sets the sync flag.
            switchScreen.findViewById(R.id.testing_server_setting_listitem).performClick();
            assertFalse(((HtcCheckBox) switchScreen.findViewById(R.id.testing_server_setting)).isEnabled());
            assertNull(Account.getDefaultAccountName(app));
            assertEquals("http://testing.invalid", Account.AccountSync.getSetting(app, "provserver"));
            assertTrue(Account.isAccountSyncFlag(app));
        } finally {
            System.clearProperty("customization.Mail.hux_enabled");
            Field enabled = MailAccountCustomization.class.getDeclaredField("huxEnabled");
            enabled.setAccessible(true);
            enabled.set(null, false);
            // The servers are stopped in finally so that a failed assertion still releases their
            // ports.
            service.stop();
            imap.stop();
        }
    }
}
