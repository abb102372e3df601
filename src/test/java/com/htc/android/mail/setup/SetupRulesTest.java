/*
 * Checks the rules the setup screens follow, screen by screen, against GreenMail. They cover which
 * input and server answers raise which dialog while the screen stays open, the default ports for
 * each protocol and security choice, and replacing an account when its address changes, including
 * as the default account. They also cover the path through a known provider row, with the fallback
 * to the local part as login. Each test registers a fresh provider and empties the pools. Rows are
 * seeded either through SetupScreens.storedAccount or by writing provider rows directly.
 */
package com.htc.android.mail.setup;

import static com.htc.android.mail.setup.SetupScreens.dialogId;
import static com.htc.android.mail.setup.SetupScreens.footer;
import static com.htc.android.mail.setup.SetupScreens.next;
import static com.htc.android.mail.setup.SetupScreens.text;
import static com.htc.android.mail.setup.SetupScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import com.htc.android.mail.MailUtils;
import com.htc.android.mail.R;
import com.htc.android.mail.provider.MailProvider;
import com.htc.android.mail.provider.MailProviderContract;
import com.icegreen.greenmail.util.GreenMail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The rules the setup screens rest on: checks, error dialogs, defaults and the known-provider path. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeferredQueryHandler.class)
public class SetupRulesTest {
    private GreenMail greenMail;
    private Application app;

    @Before
    public void setUp() throws Exception {
        greenMail = SetupScreens.startServers();
        SetupScreens.resetPools();
        Robolectric.setupContentProvider(MailProvider.class, "mail");
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        greenMail.stop();
    }

    /** The incoming screen as the first screen opens it for manual setup. */
    private EcNewAccountIncoming incoming(String password) {
        // Gives the screen the extras the first screen passes for manual setup; the provider
        // "Other" means no provider row supplies servers.
        Intent intent = new Intent(app, EcNewAccountIncoming.class);
        intent.putExtra("emailAddress", SetupScreens.ADDRESS);
        intent.putExtra("password", password);
        intent.putExtra("provider", "Other");
        return SetupScreens.open(EcNewAccountIncoming.class, intent);
    }

    private void choose(EcNewAccountIncoming screen, int button, int item) {
        // The button opens a choice dialog; idle lets the dialog fragment be added before it is
        // looked up by its tag.
        screen.findViewById(button).performClick();
        SetupScreens.idle();
        DialogFragment dialog = (DialogFragment) screen.getFragmentManager().findFragmentByTag("dialog_tag");
        // Picks a list row by its position in the dialog; the second idle lets the screen apply
        // the choice.
        shadowOf((AlertDialog) dialog.getDialog()).clickOnItem(item);
        SetupScreens.idle();
    }

    @Test
    public void wrongPasswordShowsTheAuthenticationFailureAndStaysOnTheScreen() {
        EcNewAccountIncoming screen = incoming("not-the-password");
        type(screen, R.id.port, String.valueOf(greenMail.getPop3().getPort()));
        // Pressing on makes a real POP login with the wrong password.
        footer(screen, 1);
        assertEquals(2030, dialogId(screen));
        // No activity was started for a result, so the screen did not move on.
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
    }

    @Test
    public void serverThatDoesNotAnswerShowsTheConnectionDialog() {
        EcNewAccountIncoming screen = incoming(SetupScreens.PASSWORD);
        // Takes the SMTP port, then stops all servers, so nothing listens on it when it is tried
        // as the POP port.
        int closed = greenMail.getSmtp().getPort();
        greenMail.stop();
        type(screen, R.id.port, String.valueOf(closed));
        footer(screen, 1);
        assertEquals(2025, dialogId(screen));
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
    }

    @Test
    public void portFollowsTheProtocolAndSecurityChosen() {
        EcNewAccountIncoming screen = incoming(SetupScreens.PASSWORD);
        assertEquals("POP", text(screen, R.id.protocol));
        // Item 2 of the protocol list is IMAP, and the port follows to 143, the standard plain
        // IMAP port.
        choose(screen, R.id.protocol, 2);
        assertEquals("IMAP", text(screen, R.id.protocol));
        assertEquals("143", text(screen, R.id.port));
        choose(screen, R.id.security_in, 1);
        // Choosing security item 1 moves to 993, the standard IMAP over SSL port.
        assertEquals("993", text(screen, R.id.port));
        choose(screen, R.id.protocol, 0);
        // Going back to POP (item 0) while security stays on gives 995, the standard POP3 over SSL
        // port; turning security off then gives 110.
        assertEquals("995", text(screen, R.id.port));
        choose(screen, R.id.security_in, 0);
        assertEquals("110", text(screen, R.id.port));
    }

    @Test
    public void portThatIsNotANumberIsRefusedBeforeAnyCheck() {
        EcNewAccountIncoming screen = incoming(SetupScreens.PASSWORD);
        // The port is rejected before any connection is made; an address without a domain below
        // gets the same dialog id.
        type(screen, R.id.port, "pop");
        footer(screen, 1);
        assertEquals(2024, dialogId(screen));
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
    }

    @Test
    public void addressWithoutDomainIsRefused() {
        EcNewAccountSetup start = SetupScreens.open(EcNewAccountSetup.class, new Intent());
        // An address with no "@" and no domain.
        type(start, R.id.emailaddress, "ann");
        type(start, R.id.password, SetupScreens.PASSWORD);
        footer(start, 1);
        assertEquals(2024, dialogId(start));
        assertNull(shadowOf(start).getNextStartedActivityForResult());
    }

    /** A new address is confirmed first, and the account is then replaced by one under a new id. */
    @Test
    public void changingTheAddressReplacesTheAccount() {
        // Adds the new login so the replaced account can still pass the server check.
        greenMail.setUser("bob@localhost", "bob@localhost", SetupScreens.PASSWORD);
        long id = SetupScreens.storedAccount(app, greenMail);
        Intent edit = new Intent(Intent.ACTION_MAIN, ContentUris.withAppendedId(MailProviderContract.accounts, id));
        EcEditAccountIncoming incoming = SetupScreens.open(EcEditAccountIncoming.class, edit);
        type(incoming, R.id.in_emailaddr, "bob@localhost");
        type(incoming, R.id.in_username, "bob@localhost");
        // A changed address does not advance straight away; a confirmation dialog comes first, and
        // nothing is started until it is accepted.
        footer(incoming, 1);
        assertEquals(2025, dialogId(incoming));
        assertNull(shadowOf(incoming).getNextStartedActivityForResult());
        DialogFragment confirm = (DialogFragment) incoming.getFragmentManager().findFragmentByTag("dialog_tag");
        ((AlertDialog) confirm.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        EcEditAccountOutgoing outgoing = next(incoming, EcEditAccountOutgoing.class);
        footer(outgoing, 1);
        EcEditAccountSaveSettings save = next(outgoing, EcEditAccountSaveSettings.class);
        footer(save, 1);
        // Lets posted work finish so the result and the provider rows are settled before they are
        // read.
        SetupScreens.idle();

        // The save screen finishes with result code 2010 and the new account's id.
        assertEquals(2010, shadowOf(save).getResultCode());
        long newId = shadowOf(save).getResultIntent().getLongExtra("accountId", -1);
        assertTrue(newId != id);
        Cursor c = app.getContentResolver().query(MailProviderContract.accounts, new String[] {"_id", "_emailaddress"},
                null, null, null);
        // Exactly one account is left, under the new id with the new address, so the old row was
        // removed rather than kept beside it.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(newId, c.getLong(0));
        assertEquals("bob@localhost", c.getString(1));
        c.close();
    }

    /** The replaced account, chosen as default on the save screen, is the default the program then uses. */
    @Test
    public void replacedAccountChosenAsDefaultBecomesTheDefault() throws Exception {
        // The first stored account is made the default under another address, carol, so that a
        // correct result cannot come from the original default staying in place.
        long other = SetupScreens.storedAccount(app, greenMail);
        ContentValues carol = new ContentValues();
        carol.put("_emailaddress", "carol@localhost");
        carol.put("_defaultaccount", 1);
        app.getContentResolver().update(ContentUris.withAppendedId(MailProviderContract.accounts, other), carol, null, null);
        SetupScreens.resetPools();
        greenMail.setUser("bob@localhost", "bob@localhost", SetupScreens.PASSWORD);
        // The second stored account is the one that gets edited and replaced.
        long id = SetupScreens.storedAccount(app, greenMail);
        Intent edit = new Intent(Intent.ACTION_MAIN, ContentUris.withAppendedId(MailProviderContract.accounts, id));
        EcEditAccountIncoming incoming = SetupScreens.open(EcEditAccountIncoming.class, edit);
        // Before the edit, the default sender is carol's account.
        assertEquals("carol@localhost", MailUtils.getDefaultSender(app));
        type(incoming, R.id.in_emailaddr, "bob@localhost");
        type(incoming, R.id.in_username, "bob@localhost");
        footer(incoming, 1);
        DialogFragment confirm = (DialogFragment) incoming.getFragmentManager().findFragmentByTag("dialog_tag");
        ((AlertDialog) confirm.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        EcEditAccountOutgoing outgoing = next(incoming, EcEditAccountOutgoing.class);
        footer(outgoing, 1);
        EcEditAccountSaveSettings save = next(outgoing, EcEditAccountSaveSettings.class);
        // Marks the replacement as the default account before saving.
        save.findViewById(R.id.default_account_listitem).performClick();
        footer(save, 1);

        assertEquals(2010, shadowOf(save).getResultCode());
        // After the replacement, the program's default sender is the new account and no longer
        // carol's.
        assertEquals("bob@localhost", MailUtils.getDefaultSender(app));
    }

    /** A provider row for the domain: both servers are checked at once and the manual screens are skipped. */
    @Test
    public void knownProviderGoesStraightToSavingWithItsServers() {
        // Adds a provider row whose domain matches the address, pointing at GreenMail's IMAP and
        // SMTP ports.
        loopbackProvider();

        EcNewAccountSetup start = SetupScreens.open(EcNewAccountSetup.class, new Intent());
        type(start, R.id.emailaddress, SetupScreens.ADDRESS);
        type(start, R.id.password, SetupScreens.PASSWORD);
        footer(start, 1);
        // With a matching provider row, the screen after the first one is already the save screen;
        // the incoming and outgoing screens never open.
        EcNewAccountSaveSettings save = next(start, EcNewAccountSaveSettings.class);
        footer(save, 1);
        assertTrue(save.isFinishing());

        Cursor c = app.getContentResolver().query(MailProviderContract.accounts,
                new String[] {"_protocol", "_inport", "_provider", "_emailaddress"}, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        // The stored account takes IMAP (protocol 2), the port and the provider name from the row
        // rather than from any manual entry.
        assertEquals(2, c.getInt(0));
        assertEquals(greenMail.getImap().getPort(), c.getInt(1));
        assertEquals("Loopback", c.getString(2));
        assertEquals(SetupScreens.ADDRESS, c.getString(3));
        c.close();
    }

    /** Servers that refuse the whole address as login take its local part, the sending one as well. */
    @Test
    public void serversThatWantTheLocalPartAsLoginAreCheckedAndSavedWithIt() {
        // GreenMail knows this user only by the login "dan", so a login with the whole address is
        // refused.
        greenMail.setUser("dan@localhost", "dan", SetupScreens.PASSWORD);
        loopbackProvider();

        EcNewAccountSetup start = SetupScreens.open(EcNewAccountSetup.class, new Intent());
        type(start, R.id.emailaddress, "dan@localhost");
        type(start, R.id.password, SetupScreens.PASSWORD);
        footer(start, 1);
        EcNewAccountSaveSettings save = next(start, EcNewAccountSaveSettings.class);
        footer(save, 1);

        Cursor c = app.getContentResolver().query(MailProviderContract.accounts,
                new String[] {"_username", "_outusername"}, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        // The local part is saved as the login for both the incoming and the outgoing server.
        assertEquals("dan", c.getString(0));
        assertEquals("dan", c.getString(1));
        c.close();
    }

    private void loopbackProvider() {
        ContentValues row = new ContentValues();
        row.put("_provider", "Loopback");
        row.put("_providerGroup", "Loopback");
        row.put("_domain", "localhost");
        // Incoming protocol 2 with the IMAP port; the known-provider test above finds the account
        // stored with that protocol.
        row.put("_inprotocol", 2);
        row.put("_inserver", "localhost");
        row.put("_inport", greenMail.getImap().getPort());
        row.put("_outserver", "localhost");
        row.put("_outport", greenMail.getSmtp().getPort());
        row.put("_useSSLin", 0);
        row.put("_useSSLout", 0);
        // Asks for SMTP authentication, so the sending server's login is checked too, which the
        // local-part test relies on.
        row.put("_smtpauth", 1);
        app.getContentResolver().insert(MailProviderContract.providerSettings, row);
    }
}
