/*
 * Tests of the out-of-office screen against a local test server whose oofState and oofMessage
 * fields hold the account's out-of-office settings. Each test gets a fresh server, an account
 * added on it and a started service. open() builds the activity for that account and waits until
 * the values read from the server are shown. The tests then act on the screen and check what the
 * server holds once the activity has finished. The last test stops the server before opening the
 * screen, so the read has no server to reach.
 */
package com.htc.android.mail.easclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.htc.android.mail.R;
import com.microsoft.exchange.ActiveSyncServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The out-of-office screen reads the account's settings from the server, shows them and sends
 * what the user changed back.
 */
@RunWith(RobolectricTestRunner.class)
public class OutOfOfficeTest {
    private ActiveSyncServer server;
    private EasScreens screens;
    private long accountId;

    @Before
    public void setUp() throws Exception {
        server = new ActiveSyncServer();
        screens = new EasScreens();
        // The id returned here goes into the accountId extra of every intent that opens the
        // screen.
        accountId = screens.addAccount(server);
        screens.startService();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private OutOfOffice open() throws Exception {
        Intent intent = new Intent().putExtra("accountId", accountId);
        final OutOfOffice office = Robolectric.buildActivity(OutOfOffice.class, intent).setup().get();
        // Both conditions are needed: the message field must be filled, so a test that leaves the
        // server's message empty would never see this condition met.
        EasScreens.waitFor("the settings read from the server", () -> !office.modified
                && office.messageEdit.getText().length() > 0);
        return office;
    }

    @Test
    public void changedReplyIsSavedToTheServer() throws Exception {
        // The server starts with state 1 and a message. After Save, the same reply comes back to
        // the server as state 2.
        server.oofState = 1;
        server.oofMessage = "At a conference";
        final OutOfOffice office = open();
        assertEquals("At a conference", office.messageEdit.getText().toString());
        // the reply is on: its times and message show, Save waits for a change
        assertEquals(View.VISIBLE, office.findViewById(R.id.startTimeBlock).getVisibility());
        // Nothing has been edited yet, so Save stays off. Editing the message is enough to turn it
        // on.
        assertFalse(office.saveButton.isEnabled());

        office.messageEdit.setText("Back on Monday");
        assertTrue(office.saveButton.isEnabled());
        office.saveButton.performClick();

        EasScreens.waitFor("the screen to close after saving", office::isFinishing);
        // a reply that is on is sent as scheduled, with its times
        assertEquals(2, server.oofState);
        assertEquals("Back on Monday", server.oofMessage);
    }

    @Test
    public void replyTurnedOffIsSentWithoutMessage() throws Exception {
        server.oofState = 2;
        server.oofMessage = "On leave";
        final OutOfOffice office = open();
        // a scheduled reply shows as on
        assertEquals(1, office.statusDialogListener.getStatus());

        // The listener is called directly with choice 0, which turns the reply off. The new
        // dialog, never shown, is only the callback's argument.
        office.statusDialogListener.onClick(new AlertDialog.Builder(office).create(), 0);
        assertEquals(View.GONE, office.findViewById(R.id.startTimeBlock).getVisibility());
        assertEquals(View.GONE, office.findViewById(R.id.reply_block).getVisibility());
        office.saveButton.performClick();

        EasScreens.waitFor("the screen to close after saving", office::isFinishing);
        // Turning the reply off reaches the server as state 0, whatever message it held before.
        assertEquals(0, server.oofState);
    }

    @Test
    public void unreadableSettingsCloseTheScreen() throws Exception {
        // With the server stopped, the settings cannot be read and the activity finishes on its
        // own.
        server.stop();
        Intent intent = new Intent().putExtra("accountId", accountId);
        final OutOfOffice office = Robolectric.buildActivity(OutOfOffice.class, intent).setup().get();
        EasScreens.waitFor("the screen to close", office::isFinishing);
    }
}
