/*
 * Makes a mail account that points at a GreenMail server (SMTP and IMAPS on dynamic ports) or at a
 * hand-written SMTP responder. Each test triggers a send or a timed sync and waits for the
 * notification of the expected type. setUp resets the singletons, installs the provider, starts
 * GreenMail and binds the engine service. send() writes an outbox message with a text part and
 * asks RequestController to send it. awaitNotification runs the looper and any MailIntentService
 * intents, finds the account's notification row of that type in the provider, and reads the posted
 * Notification under that row's id.
 */
package com.htc.android.mail.mailservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.AolSpamActivity;
import com.htc.android.mail.MailUtils;
import com.htc.android.mail.RequestController;
import com.htc.android.mail.provider.MailProvider;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.setup.EcEditAccountIncoming;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Failures the engine meets while sending or syncing in the background, and the notification each
 * one posts: a refused SMTP login, AOL's spam reply, an untrusted IMAP server certificate.
 * GreenMail's IMAPS server needs the JDK's TLS, which Conscrypt would replace.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FailureNotificationsTest {
    /**
     * Used both as the GreenMail user's address and as the account's own address.
     */
    private static final String ADDRESS = "tester@localhost";
    /**
     * Static so ids keep growing across tests in one JVM; the first account gets 701, and no two
     * inserted rows share an _id.
     */
    private static long nextAccountId = 700;

    private GreenMail greenMail;
    private Application context;
    private ContentResolver resolver;
    private long accountId;

    @Before
    public void setUp() throws Exception {
        EngineTestState.reset();
        Robolectric.setupContentProvider(MailProvider.class, "mail");
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        // Dynamic ports keep the two servers from clashing with fixed ports already in use.
        greenMail = new GreenMail(ServerSetup.dynamicPort(new ServerSetup[] { ServerSetupTest.SMTP, ServerSetupTest.IMAPS }));
        greenMail.start();
        // GreenMail accepts only login "tester" with password "secret"; any other password makes
        // it refuse.
        greenMail.setUser(ADDRESS, "tester", "secret");
        ControllerService service = Robolectric.buildService(ControllerService.class).create().get();
        // Binds every intent aimed at ControllerService to this instance, which is how
        // RequestController reaches the engine.
        shadowOf(context).setComponentNameAndServiceForBindService(
                new ComponentName(context, ControllerService.class), service.onBind(new Intent()));
    }

    @After
    public void tearDown() {
        greenMail.stop();
    }

    /**
     * Builds a row with the same credentials for incoming and outgoing; the ports, incoming SSL
     * flag, SMTP auth flag and password vary per test.
     */
    private long insertAccount(int inPort, int useSslIn, int outPort, int smtpAuth, String password) {
        ContentValues values = new ContentValues();
        values.put("_id", ++nextAccountId);
        values.put("_name", "Tester");
        values.put("_desc", "Tester");
        values.put("_emailaddress", ADDRESS);
        values.put("_protocol", 2);
        values.put("_inserver", "localhost");
        values.put("_inport", inPort);
        values.put("_username", "tester");
        // The row holds the password in scrambled form, as produced by Account.scrambleString.
        values.put("_password", Account.scrambleString(password));
        values.put("_outserver", "localhost");
        values.put("_outport", outPort);
        values.put("_outusername", "tester");
        values.put("_outpassword", Account.scrambleString(password));
        // The SSL and SMTP auth values are put after the defaults are applied, so they win over
        // whatever applyDefaultValues sets.
        MailUtils.applyDefaultValues(values, context);
        values.put("_useSSLin", useSslIn);
        values.put("_useSSLout", 0);
        values.put("_smtpauth", smtpAuth);
        // The new account's id is read from the end of the returned content URI.
        return ContentUris.parseId(Account.insertAccount(context, values));
    }

    /** Puts a mail in the outbox and asks the engine to send it, as the compose screen does. */
    private void send() {
        // The account is looked up only to find its outbox mailbox id.
        Account account = AccountPool.AccountLookup.getAccountById(context, accountId);
        ContentValues message = new ContentValues();
        message.put("_account", accountId);
        message.put("_mailboxId", account.getOutboxMailbox().getMailboxId());
        message.put("_from", "Tester");
        message.put("_fromEmail", ADDRESS);
        message.put("_to", "friend@localhost");
        message.put("_subject", "Report");
        message.put("_importance", 1);
        long messageId = ContentUris.parseId(resolver.insert(MailProviderContract.messages, message));
        ContentValues part = new ContentValues();
        part.put("_message", messageId);
        part.put("_account", accountId);
        part.put("_mimetype", "text/plain");
        part.put("_text", "Hello");
        // The message body is stored as a separate text/plain part row tied to both the message
        // and the account.
        resolver.insert(MailProviderContract.parts, part);
        RequestController.getInstance(context).sendMessage(accountId, messageId, 3);
    }

    /**
     * Runs the main looper and the MailIntentService requests the engine makes, until the
     * account's notification of that type is posted; returns it.
     */
    private Notification awaitNotification(int type) throws InterruptedException {
        // Gives the engine up to 20 seconds, checking every 50 ms.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            // Drains every started-service intent. Only those for MailIntentService are run, each
            // on a freshly built instance and synchronously through handleIntent; the rest are
            // dropped.
            while ((intent = shadowOf(context).getNextStartedService()) != null) {
                if (intent.getComponent() != null
                        && MailIntentService.class.getName().equals(intent.getComponent().getClassName())) {
                    Robolectric.buildIntentService(MailIntentService.class, intent).create().handleIntent();
                }
            }
            Cursor c = resolver.query(MailProviderContract.notification, new String[] { "_id" },
                    "_accountid = ? AND _type = ?", new String[] { String.valueOf(accountId), String.valueOf(type) }, null);
            // The provider row's id doubles as the id the notification is posted under; -1 means
            // no row yet.
            long row = c.moveToFirst() ? c.getLong(0) : -1;
            c.close();
            NotificationManager manager = (NotificationManager) context.getSystemService(Application.NOTIFICATION_SERVICE);
            // The row can exist before the NotificationManager has the notification, so both must
            // be present before returning.
            Notification n = row > 0 ? shadowOf(manager).getNotification((int) row) : null;
            if (n != null) {
                return n;
            }
            Thread.sleep(50);
        }
        // Reaching the deadline fails the test and names the missing type.
        throw new AssertionError("no notification of type " + type);
    }

    private static String target(Notification n) {
        // The class name of the activity the notification's content intent would open.
        return shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName();
    }

    @Test
    public void aSendThatTheSmtpServerRefusesTheLoginForShowsTheAccountError() throws Exception {
        // The same "wrong" password is stored for both directions, with SMTP auth on, so GreenMail
        // refuses the login.
        accountId = insertAccount(greenMail.getImaps().getPort(), 1, greenMail.getSmtp().getPort(), 1, "wrong");

        send();

        // The refused login is expected to post type 2, and tapping it is expected to open the
        // incoming account editor.
        Notification n = awaitNotification(2);
        assertEquals(EcEditAccountIncoming.class.getName(), target(n));
        // Nothing may have reached GreenMail after the refused login.
        assertEquals(0, greenMail.getReceivedMessages().length);
    }

    @Test
    public void aSendThatAolRejectsAsSpamShowsTheSpamNotification() throws Exception {
        // AOL's SMTP server turns a suspected spam away with a reply naming its challenge page.
        final ServerSocket aol = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread server = new Thread(new Runnable() {
            @Override
            public void run() {
                try (Socket s = aol.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
                    OutputStream out = s.getOutputStream();
                    // Sends the greeting, then answers "MAIL FROM" with the 554 block reply and
                    // every other line, EHLO included, with 250.
                    out.write("220 mail.example ESMTP\r\n".getBytes(StandardCharsets.US_ASCII));
                    for (String line; (line = in.readLine()) != null;) {
                        String reply = line.startsWith("MAIL FROM")
                                ? "554 5.7.1 Message blocked, see http://challenge.aol.com/spam.html\r\n" : "250 OK\r\n";
                        out.write(reply.getBytes(StandardCharsets.US_ASCII));
                    }
                } catch (Exception e) {
                    // the client has gone
                }
            }
        });
        // A daemon thread cannot keep the JVM alive if the socket is never closed.
        server.setDaemon(true);
        server.start();
        try {
            // SMTP auth is off because the responder has no AUTH step.
            accountId = insertAccount(greenMail.getImaps().getPort(), 1, aol.getLocalPort(), 0, "secret");

            send();

            Notification n = awaitNotification(3);
            assertEquals(AolSpamActivity.class.getName(), target(n));
            // The notification is expected to carry the account's content URI as its intent data.
            assertEquals(Uri.parse("content://mail/accounts/" + accountId),
                    shadowOf(n.contentIntent).getSavedIntent().getData());
        } finally {
            // Closing the listener makes a pending accept throw, which ends the thread if no
            // client ever connected.
            aol.close();
        }
    }

    @Test
    public void aBackgroundSyncWithAServerWhoseCertificateIsNotTrustedShowsTheCertificateError() throws Exception {
        // GreenMail's IMAPS server shows a self-signed certificate.
        accountId = insertAccount(greenMail.getImaps().getPort(), 1, greenMail.getSmtp().getPort(), 1, "secret");

        // The same intent a sync alarm would deliver for this account, with an interval of 5 ×
        // 60000 = 300000 ms.
        Intent alarm = new Intent(MailService.ACTION_SYNC_MAIL, Uri.parse("content://mail/accounts/" + accountId))
                .setClass(context, MailService.class).putExtra("interval", 5 * 60000);
        // Delivers the intent as the alarm firing would, with no send involved.
        Robolectric.buildService(MailService.class, alarm).create().startCommand(0, 1);

        // Type 9 is expected, and its content intent must exist and open the incoming account
        // editor.
        Notification n = awaitNotification(9);
        assertNotNull(n.contentIntent);
        assertEquals(EcEditAccountIncoming.class.getName(), target(n));
    }
}
