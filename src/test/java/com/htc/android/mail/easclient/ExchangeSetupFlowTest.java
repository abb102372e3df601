package com.htc.android.mail.easclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.widget.AutoCompleteTextView;

import com.htc.android.mail.ComposeActivity;
import com.htc.android.mail.MultipleActivitiesMain;
import com.htc.android.mail.R;
import com.htc.android.mail.eassvc.TestStoreProvider;
import com.htc.android.mail.eassvc.provision.EASDeviceAdmin;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.server.MailServers;
import com.htc.android.mail.util.EmailAddressAdapter;
import com.htc.android.mail.widget.MailFooterBar;
import com.htc.lib1.cc.widget.recipientblock.RecipientBlock;
import com.microsoft.exchange.ActiveSyncServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.security.KeyStore;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Exchange setup as the provider list starts it: the address screen, manual server settings
 * checked against the server (over SSL, its untrusted certificate accepted), the sync choices and
 * the account name, whose request the account manager hands to the Exchange service's
 * authenticator; the server's policy is agreed to and the account is created on the server.
 * Compose's recipient field then looks names up in the server's directory (GAL).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ExchangeAuthenticatorHost.class, SyncStatusHost.class})
public class ExchangeSetupFlowTest {
    private ActiveSyncServer server;
    private EasScreens screens;

    @Before
    public void setUp() throws Exception {
        server = new ActiveSyncServer();
        MailServers.resetPool(); // no account of an earlier test is taken for the one being set up
        screens = new EasScreens();
        screens.startService();
        // requests is static and shared across tests, so clear it here; the counts of 1 or 2 below
        // must cover this test's requests only.
        ExchangeAuthenticatorHost.requests.clear();
        // Grant the permissions the setup's contacts, calendar and account manager work needs,
        // before any screen is opened.
        Shadows.shadowOf(screens.app).grantPermissions(Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.WRITE_CALENDAR, "android.permission.ACCOUNT_MANAGER", Manifest.permission.READ_CONTACTS);
    }

    @After
    public void tearDown() {
        // This stops the current server, which may be a TLS server that a test put in place of the
        // one made in setUp.
        server.stop();
    }

    // The next screen starts only after work off the main thread, so this polls for it.
    // getNextStartedActivity takes the intent off the queue, and a different screen starting fails
    // the class name check.
    private static Intent nextStarted(final Activity activity, Class<?> screen) throws Exception {
        final Intent[] next = new Intent[1];
        EasScreens.waitFor(screen.getSimpleName(), () -> {
            next[0] = Shadows.shadowOf(activity).getNextStartedActivity();
            return next[0] != null;
        });
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /**
     * The address screen as the provider list opens the Exchange entry, then its manual setup,
     * chosen by the user or reached when autodiscover (Next) finds nothing.
     */
    private ExchangeFullSetting openManualSetup(String email, String password, boolean autodiscover) throws Exception {
        Intent start = new Intent(Intent.ACTION_VIEW).putExtra("CallingActivity", -1)
                .setClassName(screens.app, ExchangeSvrSetting.class.getName());
        ExchangeSvrSetting address = Robolectric.buildActivity(ExchangeSvrSetting.class, start).setup().get();
        // The screen works through the bound Exchange service, so wait until it is connected
        // before typing.
        EasScreens.waitFor("the service", () -> address.easService != null);
        address.emailAddrField.setText(email);
        address.passwordField.setText(password);
        (autodiscover ? address.footerButton : address.footerButtonLeft).performClick();

        ExchangeFullSetting manual = Robolectric.buildActivity(ExchangeFullSetting.class,
                nextStarted(address, ExchangeFullSetting.class)).setup().get();
        EasScreens.waitFor("the service", () -> manual.easService != null);
        // The default server speaks plain HTTP, so SSL is switched off here; tests with the TLS
        // server switch it back on.
        manual.useSslCheckBox.setChecked(false);
        return manual;
    }

    private void waitForMessage(int message) throws Exception {
        final String text = screens.app.getString(message);
        // The latest dialog may still be one shown earlier in the test, so wait until its message
        // matches, not just for any dialog.
        EasScreens.waitFor(text, () -> ShadowAlertDialog.getLatestAlertDialog() != null && text.equals(
                Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
    }

    @Test
    public void serverCheckFailuresStayOnTheManualSetup() throws Exception {
        ExchangeFullSetting manual = openManualSetup("alice@example.org", "wrong", false);
        manual.serverEdit.setText(server.address());
        manual.footerButton.performClick();
        waitForMessage(R.string.authentication_fail_message);

        // nothing answers at the address
        manual.serverEdit.setText("127.0.0.1:1");
        manual.footerButton.performClick();
        waitForMessage(R.string.test_no_server);
        // A failed check never moves on to the sync screen.
        assertNull(Shadows.shadowOf(manual).getNextStartedActivity());
    }

    /** The TLS of a server on this machine whose self-signed certificate no one trusts. */
    private SSLContext selfSigned() throws Exception {
        // The server presents the self-signed key from this keystore; no trust managers are given
        // because only its own certificate matters.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(getClass().getResourceAsStream("selfsigned.p12"), "secret".toCharArray());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keys, "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        return tls;
    }

    @Test
    public void autodiscoverFindingNothingLeadsToTheManualSetupWhoseSslMeetsTheCertificateCheck() throws Exception {
        // Stop the plain server before replacing it, since tearDown stops only the server the
        // field holds at the end.
        server.stop();
        server = new ActiveSyncServer(selfSigned());
        ExchangeFullSetting manual = openManualSetup("alice@localhost", "secret", true);
        // The address screen passes autodiscover's result on to manual setup.
        assertEquals(300, manual.getIntent().getIntExtra("autodiscover_retVal", 0));
        manual.userNameEdit.setText("alice");
        manual.useSslCheckBox.setChecked(true);
        manual.serverEdit.setText(server.address());
        manual.footerButton.performClick();
        waitForMessage(R.string.ssl_certificate_unknown);
    }

    /**
     * The screens a user goes through, to the policy applied once the account is made; returns
     * the request that applies it. A server with no policy needs no consent (returns null).
     */
    private Intent setUpThroughTheScreens(boolean withPolicy) throws Exception {
        server.stop();
        server = new ActiveSyncServer(selfSigned());
        if (withPolicy) {
            // Any policy entry makes the server demand provisioning, and so the consent screen.
            server.policy.put("AllowCamera", "0");
        }
        ExchangeFullSetting manual = openManualSetup("alice@example.org", server.password, false);
        // the user name and server come from the address
        assertEquals("alice", manual.userNameEdit.getText().toString());
        assertEquals("example.org", manual.serverEdit.getText().toString());
        // The suggested server is the address's domain; point it at the test server instead.
        manual.serverEdit.setText(server.address());
        manual.useSslCheckBox.setChecked(true);
        manual.footerButton.performClick();
        // the server's certificate is not trusted: the user continues
        waitForMessage(R.string.ssl_certificate_unknown);
        // Accepting the unknown certificate lets the server check go on to the sync screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        SynchronizationSetting sync = Robolectric.buildActivity(SynchronizationSetting.class,
                nextStarted(manual, SynchronizationSetting.class)).setup().get();
        ((MailFooterBar) sync.findViewById(R.id.mailFooterBar)).getButton(1).performClick();

        AccountNameSetting name = Robolectric.buildActivity(AccountNameSetting.class,
                nextStarted(sync, AccountNameSetting.class)).setup().get();
        // the name is taken from the address's domain
        EasScreens.waitFor("the suggested name", () -> name.footerButton.isEnabled());
        assertEquals("example.org", name.accountNameField.getText().toString());
        name.accountNameField.setText("Work");
        name.footerButton.performClick();
        if (!withPolicy) {
            // made at the first request, with no policy screen
            EasScreens.waitFor("the setup's end", name::isFinishing);
            assertNull(Shadows.shadowOf(name).getNextStartedActivity());
            assertEquals(1, ExchangeAuthenticatorHost.requests.size());
            return null;
        }

        // the server's policy needs the user's consent before the account is kept
        Intent confirm = nextStarted(name, EASPolicyConfirmDialog.class);
        assertTrue(confirm.getBooleanExtra("onlyShowConfirm", false));
        // The first request carries everything the screens collected.
        Bundle options = ExchangeAuthenticatorHost.requests.get(0);
        assertEquals("alice@example.org", options.getString("emailAddr"));
        assertEquals(server.address(), options.getString("serverAddr"));
        assertEquals("alice", options.getString("username"));
        assertEquals(server.password, options.getString("password"));
        assertTrue(options.getBoolean("useSSL"));
        assertEquals("Work", options.getString("displayName"));

        EASPolicyConfirmDialog policy = Robolectric.buildActivity(EASPolicyConfirmDialog.class, confirm).setup().get();
        EasScreens.waitFor("the policy question", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        EasScreens.waitFor("the consent", policy::isFinishing);
        // The dialog's result code is handed back to the name screen as if the system delivered
        // it; that sends the second request.
        assertEquals(6, Shadows.shadowOf(policy).getResultCode());
        Shadows.shadowOf(name).receiveResult(confirm, 6, null);
        // After consent, the name screen starts the same dialog again, this time to apply the
        // policy.
        return nextStarted(name, EASPolicyConfirmDialog.class);
    }

    @Test
    public void setupScreensCreateTheAccountOnTheServer() throws Exception {
        // with consent the account is made, and the policy is then applied to the device
        Intent apply = setUpThroughTheScreens(true);
        assertTrue(apply.getBooleanExtra("execPolicy", false));
        // There are two requests: the first stopped for consent, the second made the account.
        assertEquals(2, ExchangeAuthenticatorHost.requests.size());
        assertFalse(server.requestsOf("Provision").isEmpty());
        Cursor c = screens.app.getContentResolver().query(MailProviderContract.accounts,
                new String[] {"_inserver", "_username", "_desc", "_outfolderId", "_id"}, "_emailaddress = ? AND _protocol = 4",
                new String[] {"alice@example.org"}, null);
        assertTrue(c.moveToFirst());
        assertEquals(server.address(), c.getString(0));
        assertEquals("alice", c.getString(1));
        assertEquals("Work", c.getString(2));
        assertTrue(c.getLong(3) > 0); // made with its default folders, the Outbox among them
        final long accountId = c.getLong(4);
        c.close();

        // the device admin is agreed to; the applied policy asks the system to sync the account's mail
        EASPolicyConfirmDialog applied = Robolectric.buildActivity(EASPolicyConfirmDialog.class, apply).setup().get();
        final Intent[] admin = new Intent[1];
        // The applying dialog first starts the device admin screen. The admin is made active
        // before RESULT_OK comes back, as when a user agrees to it.
        EasScreens.waitFor("the device admin screen", () -> (admin[0] = Shadows.shadowOf(applied).getNextStartedActivity()) != null);
        Shadows.shadowOf((DevicePolicyManager) screens.app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(screens.app, EASDeviceAdmin.class));
        Shadows.shadowOf(applied).receiveResult(admin[0], Activity.RESULT_OK, null);
        EasScreens.waitFor("the policy applied", applied::isFinishing);
        // Applying the policy requested exactly one sync of the account's mail.
        assertEquals(1, ShadowContentResolver.getStatus(new Account("alice@example.org", "com.htc.android.mail.eas"), "mail").syncRequests);
        // the launcher now opens the account's mail, not account setup
        MultipleActivitiesMain main = Robolectric.buildActivity(MultipleActivitiesMain.class, new Intent(Intent.ACTION_MAIN)).create().get();
        // A null next activity means no setup screen was started.
        assertNull(Shadows.shadowOf(main).getNextStartedActivity());

        // the requested sync; then the server asks for a policy (449) on a later sync, and again
        // once it changes the policy: each time the sync provisions the account and completes
        assertTrue(screens.service.syncMailWith(accountId, null));
        for (String size : new String[] {"1000000", "2000000"}) {
            server.policy.put("MaxAttachmentSize", size);
            server.addMail("1", "Policy " + size, "bob@example.org", "Hello");
            int provisions = server.requestsOf("Provision").size();
            // Run on another thread with a 20 s limit, so a sync that hangs fails the test instead
            // of blocking it.
            assertTrue(Executors.newSingleThreadExecutor().submit(() -> screens.service.syncMailWith(accountId, null))
                    .get(20, TimeUnit.SECONDS));
            // Each round in which the server asks for a policy costs two Provision requests before
            // the sync goes on.
            assertEquals(provisions + 2, server.requestsOf("Provision").size());
            c = screens.app.getContentResolver().query(MailProviderContract.messages, null, "_subject = ?",
                    new String[] {"Policy " + size}, null);
            // The mail added after the policy change arrives once, so the sync completed after
            // provisioning.
            assertEquals(1, c.getCount());
            c.close();
        }
    }

    @Test
    public void composeOfTheAccountMadeInSetupWithNoPolicyLooksUpTheServersDirectory() throws Exception {
        setUpThroughTheScreens(false);
        composeLooksUpTheServersDirectory();
    }

    /**
     * The authenticator asked to add the account with a wrong password, then with the right one:
     * the refused sign-in adds nothing, and the second try makes the account whole.
     */
    @Test
    public void aSignInRefusedOnceLeavesNoAccountAndTheNextAddsItWhole() throws Exception {
        Bundle options = new Bundle();
        options.putString("emailAddr", "alice@example.org");
        options.putString("serverAddr", server.address());
        options.putString("username", "alice");
        options.putString("password", "wrong");
        options.putBoolean("syncMail", true);
        AccountManager accounts = AccountManager.get(screens.app);
        Bundle refused = accounts.addAccount("com.htc.android.mail.eas", null, null, options, null, null, null).getResult();
        // The refused sign-in comes back as a result code in the bundle, not as an exception.
        assertEquals(-22, refused.getInt("extra.htc.eas.result"));
        // The refused request left no account behind.
        assertTrue(screens.service.getAccounts().isEmpty());

        options.putString("password", server.password);
        Bundle made = accounts.addAccount("com.htc.android.mail.eas", null, null, options, null, null, null).getResult();
        assertEquals(1, made.getInt("extra.htc.eas.result"));
        Cursor c = screens.app.getContentResolver().query(MailProviderContract.accounts, new String[] {"_easSvrProtocol"},
                "_protocol = 4", null, null);
        assertTrue(c.moveToFirst());
        // The protocol version the server offers is stored with the account.
        assertEquals("14.1", c.getString(0));
        c.close();
        composeLooksUpTheServersDirectory();
    }

    /** Compose's recipient field looks a name up in the server's directory (GAL). */
    private void composeLooksUpTheServersDirectory() throws Exception {
        server.gal.add(new String[] {"Dora Diaz", "dora@example.org"});
        server.gal.add(new String[] {"Bob Brown", "bob@example.org"});
        Robolectric.setupContentProvider(TestStoreProvider.class, ContactsContract.AUTHORITY); // an empty address book
        ComposeActivity compose = Robolectric.buildActivity(ComposeActivity.class,
                new Intent(Intent.ACTION_MAIN).setClass(screens.app, ComposeActivity.class)).setup().get();
        AutoCompleteTextView to = ((RecipientBlock) compose.findViewById(R.id.recipient_block_to)).getInputTextView();
        EmailAddressAdapter suggestions = (EmailAddressAdapter) to.getAdapter();

        to.setText("dora");
        // a device filters on a worker thread once the field's watchers ran; Robolectric at once, before them
        suggestions.getFilter().filter("dora", to);

        // Suggestions come back as rows whose "data1" column holds the address; scan them until
        // the directory's entry appears.
        EasScreens.waitFor("the directory's answer", () -> {
            Cursor rows = suggestions.getCursor();
            for (int i = 0; rows != null && rows.moveToPosition(i); i++) {
                if ("dora@example.org".equals(rows.getString(rows.getColumnIndex("data1")))) {
                    return true;
                }
            }
            return false;
        });
        // The server saw the typed text as the Query of the Search's Store.
        assertEquals("dora", ActiveSyncServer.text(ActiveSyncServer.child(ActiveSyncServer.decode(server.requestsOf("Search").get(0).body)
                .get("Search"), "Store"), "Query"));
    }
}
