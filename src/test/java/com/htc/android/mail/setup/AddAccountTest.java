/*
 * Drives the account setup activities under Robolectric against GreenMail on loopback: a manual
 * POP account and a Gmail account that signs in with OAuth. Each step types into fields and
 * presses footer button 1 to move on, and next hands over the activity that was started. Both
 * tests check the rows stored in the provider and the account AccountPool returns. The
 * DeferredQueryHandler shadow makes AsyncQueryHandler queries wait for the main looper, as they do
 * on a device.
 */
package com.htc.android.mail.setup;

import static com.htc.android.mail.setup.SetupScreens.footer;
import static com.htc.android.mail.setup.SetupScreens.next;
import static com.htc.android.mail.setup.SetupScreens.text;
import static com.htc.android.mail.setup.SetupScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.webkit.WebView;
import android.widget.ListAdapter;

import com.google.oauth2.SignInService;
import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.ProviderListScreen;
import com.htc.android.mail.R;
import com.htc.android.mail.activity.OAuthAuthenticationActivity;
import com.htc.android.mail.provider.MailProvider;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.lib1.popup.widget.HtcListView;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The job: a POP3 account is added through the setup screens, each step checked against GreenMail,
 * stored in the provider, and then edited from the account settings screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeferredQueryHandler.class)
public class AddAccountTest {
    private GreenMail greenMail;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Fresh servers and emptied pools for each test, with the provider registered before any
        // screen opens.
        greenMail = SetupScreens.startServers();
        SetupScreens.resetPools();
        Robolectric.setupContentProvider(MailProvider.class, "mail");
        app = RuntimeEnvironment.getApplication();
        // The permission is granted before any screen starts, so the screens run as if it were
        // held.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        greenMail.stop();
    }

    @Test
    public void popAccountIsAddedCheckedSavedAndEdited() {
        // The provider list: "Other" is the last choice.
        ProviderListScreen providers = SetupScreens.open(ProviderListScreen.class, new Intent(Intent.ACTION_VIEW));
        HtcListView list = (HtcListView) providers.findViewById(R.id.provider_list);
        ListAdapter adapter = list.getAdapter();
        // The last row of the adapter; with five rows, for example, this is position 4, passed as
        // both position and id.
        int other = adapter.getCount() - 1;
        list.performItemClick(adapter.getView(other, null, list), other, other);

        // Address and password; no provider row knows "localhost", so manual setup follows.
        EcNewAccountSetup start = next(providers, EcNewAccountSetup.class);
        type(start, R.id.emailaddress, SetupScreens.ADDRESS);
        type(start, R.id.password, SetupScreens.PASSWORD);
        // Footer button 1 advances; since no provider row matches "localhost", the incoming screen
        // follows.
        footer(start, 1);

        // Incoming: the server defaults to the address's domain, POP on its plain port.
        EcNewAccountIncoming incoming = next(start, EcNewAccountIncoming.class);
        // Both defaults come from the typed address: the server is its domain and the username is
        // the whole address.
        assertEquals("localhost", text(incoming, R.id.server));
        assertEquals(SetupScreens.ADDRESS, text(incoming, R.id.in_username));
        // Only the port changes, because GreenMail does not listen on the default POP port.
        type(incoming, R.id.port, String.valueOf(greenMail.getPop3().getPort()));
        footer(incoming, 1);

        // Outgoing, checked against the SMTP server.
        EcNewAccountOutgoing outgoing = next(incoming, EcNewAccountOutgoing.class);
        assertEquals("localhost", text(outgoing, R.id.outbound_server));
        type(outgoing, R.id.outbound_port, String.valueOf(greenMail.getSmtp().getPort()));
        // Pressing on checks the outgoing settings against the running SMTP server before the save
        // screen can open.
        footer(outgoing, 1);

        // Name and description, then the account is stored and the mail list opens on it.
        EcNewAccountSaveSettings save = next(outgoing, EcNewAccountSaveSettings.class);
        // The description defaults to the server name.
        assertEquals("localhost", text(save, R.id.desc));
        type(save, R.id.name, "Ann");
        footer(save, 1);
        Intent mailList = shadowOf(save).getNextStartedActivity();
        // The mail list intent carries the new account's id; -1 would mean the extra was missing.
        long id = mailList.getLongExtra("accountId", -1);
        assertTrue(save.isFinishing());

        Cursor c = app.getContentResolver().query(ContentUris.withAppendedId(MailProviderContract.accounts, id),
                new String[] {"_protocol", "_emailaddress", "_inserver", "_inport", "_outport", "_username", "_name",
                        "_desc", "_smtpauth"}, null, null, null);
        assertTrue(c.moveToFirst());
        // The POP account set up here is stored with protocol 0, and its login is the full
        // address.
        assertEquals(0, c.getInt(0));
        assertEquals(SetupScreens.ADDRESS, c.getString(1));
        assertEquals("localhost", c.getString(2));
        assertEquals(greenMail.getPop3().getPort(), c.getInt(3));
        assertEquals(greenMail.getSmtp().getPort(), c.getInt(4));
        assertEquals(SetupScreens.ADDRESS, c.getString(5));
        assertEquals("Ann", c.getString(6));
        assertEquals("localhost", c.getString(7));
        // SMTP authentication is switched on for the stored account.
        assertEquals(1, c.getInt(8));
        c.close();
        Account account = AccountPool.AccountLookup.getAccount(app, id);
        // The password is not among the projected columns, so it is read back through the account
        // lookup.
        assertEquals(SetupScreens.PASSWORD, account.getPassword());

        // Edited from the settings: a new description, with both servers checked again.
        Intent edit = new Intent(Intent.ACTION_MAIN, ContentUris.withAppendedId(MailProviderContract.accounts, id));
        EcEditAccountIncoming editIncoming = SetupScreens.open(EcEditAccountIncoming.class, edit);
        // The edit screen is filled from the stored row, so it shows the GreenMail port saved
        // above.
        assertEquals(String.valueOf(greenMail.getPop3().getPort()), text(editIncoming, R.id.port));
        footer(editIncoming, 1);
        EcEditAccountOutgoing editOutgoing = next(editIncoming, EcEditAccountOutgoing.class);
        // Both edit screens check their server again before moving on, so GreenMail must still be
        // running.
        footer(editOutgoing, 1);
        EcEditAccountSaveSettings editSave = next(editOutgoing, EcEditAccountSaveSettings.class);
        type(editSave, R.id.desc, "Work mail");
        footer(editSave, 1);
        assertTrue(editSave.isFinishing());
        // The new description is checked twice: in the account lookup here and in the provider row
        // below.
        assertEquals("Work mail", AccountPool.AccountLookup.getAccount(app, id).getDescription());
        c = app.getContentResolver().query(ContentUris.withAppendedId(MailProviderContract.accounts, id),
                new String[] {"_desc"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("Work mail", c.getString(0));
        c.close();
    }

    @Test
    public void gmailAccountSignsInWithOAuthAndIsCheckedOverXoauth2() throws Exception {
        SignInService signIn = SignInService.start();
        // Starts the sign-in service and makes the app use it for the OAuth sign-in below.
        signIn.use();
        // Gmail's servers here: IMAP and an SMTP server that takes AUTH XOAUTH2 (any token of a well-formed credential).
        GreenMail gmail = new GreenMail(ServerSetup.dynamicPort(new ServerSetup[] {
                new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP),
                new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP) }))
                .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
        // Authentication is disabled on this GreenMail, so it accepts the IMAP login and the
        // XOAUTH2 SMTP login without checking any password.
        gmail.start();
        try {
            ContentValues local = new ContentValues();
            local.put("_inserver", "127.0.0.1");
            local.put("_inport", gmail.getImap().getPort());
            local.put("_useSSLin", 0);
            local.put("_outserver", "127.0.0.1");
            local.put("_outport", gmail.getSmtp().getPort());
            local.put("_useSSLout", 0);
            // Redirects the stored Gmail provider row to the loopback servers without SSL, so the
            // setup steps reach the local GreenMail.
            app.getContentResolver().update(MailProviderContract.providerSettings, local, "_provider = ?", new String[] {"Gmail"});

            ProviderListScreen providers = SetupScreens.open(ProviderListScreen.class, new Intent(Intent.ACTION_VIEW));
            HtcListView list = (HtcListView) providers.findViewById(R.id.provider_list);
            // Gmail is the first choice.
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            EcNewAccountSetup start = next(providers, EcNewAccountSetup.class);
            type(start, R.id.emailaddress, "ann@gmail.com");
            // Only the address is typed; a Gmail address goes to the OAuth sign-in screen instead
            // of asking for a password.
            footer(start, 1);

            // The sign-in page signs Ann in and redirects back with a code.
            OAuthAuthenticationActivity signInScreen = next(start, OAuthAuthenticationActivity.class);
            WebView web = (WebView) signInScreen.findViewById(R.id.webview);
            // Loads the page the WebView was last pointed at, with redirects off, so the redirect
            // target can be read from the Location header.
            HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
            page.setInstanceFollowRedirects(false);
            // Handing the redirect to the screen's WebViewClient stands in for the WebView
            // following it; the client takes the code from that URL.
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.getHeaderField("Location"));
            SetupScreens.idle();
            // Delivers the sign-in screen's result to the setup screen the way the framework would
            // when the screen finishes.
            shadowOf(start).receiveResult(signInScreen.getIntent(), shadowOf(signInScreen).getResultCode(),
                    shadowOf(signInScreen).getResultIntent());
            SetupScreens.idle();

            // With a token in hand, the manual server screens are skipped and the save screen
            // follows.
            EcNewAccountSaveSettings save = next(start, EcNewAccountSaveSettings.class);
            type(save, R.id.name, "Ann");
            footer(save, 1);
            long id = shadowOf(save).getNextStartedActivity().getLongExtra("accountId", -1);
            Account account = AccountPool.AccountLookup.getAccount(app, id);
            assertEquals("ann@gmail.com", account.getEmailAddress());
            // The stored password is marked as an OAuth2 one rather than a typed password.
            assertTrue(account.isOAuth2Password());
        } finally {
            // Stopped in finally so a failed step does not leave the servers or the sign-in
            // service running.
            gmail.stop();
            signIn.stop();
        }
    }
}
