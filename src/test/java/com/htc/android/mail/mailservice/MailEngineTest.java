/*
 * End-to-end tests of the mail engine against GreenMail SMTP and IMAP servers on ports picked when
 * the servers start. setUp registers the provider, starts the servers with one user, connects
 * binds of ControllerService to a created instance, and registers a RecordingHandler that puts
 * each report into a queue. Each test inserts an IMAP account that points at GreenMail, then
 * submits a refresh, sends an outbox mail or starts a timed sync. awaitEvent pumps the main looper
 * until the named report arrives. The tests then check the provider's rows, the mails GreenMail
 * received, the services started and the alarms set.
 */
package com.htc.android.mail.mailservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.MailMessage;
import com.htc.android.mail.MailRequestHandler;
import com.htc.android.mail.MailUtils;
import com.htc.android.mail.NewMailNotification;
import com.htc.android.mail.Request;
import com.htc.android.mail.RequestController;
import com.htc.android.mail.autotest.AutoTestMailSender;
import com.htc.android.mail.provider.MailProvider;
import com.htc.android.mail.provider.MailProviderContract;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The UI's requests through RequestController: they bind ControllerService, run in
 * ControllerService2 against ServerPool's server for the account, here GreenMail on loopback, and
 * the outcome comes back to the registered handler.
 */
@RunWith(RobolectricTestRunner.class)
public class MailEngineTest {
    /**
     * Used both as the account's address and as GreenMail's user address.
     */
    private static final String ADDRESS = "tester@localhost";

    /** Each test's account has an id of its own, so late reports of an earlier test find no account. */
    private static long nextAccountId = 100;

    private GreenMail greenMail;
    private GreenMailUser user;
    private Application context;
    private ContentResolver resolver;
    /**
     * Filled by the handler and drained by awaitEvent; each entry holds a report name and one
     * payload value.
     */
    private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();
    private Handler handler;

    @Before
    public void setUp() throws Exception {
        EngineTestState.reset();
        Robolectric.setupContentProvider(MailProvider.class, "mail");
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        // The ports are not fixed, so insertAccount reads them back from the running servers.
        greenMail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_IMAP));
        greenMail.start();
        // Login "tester" and password "secret" match what insertAccount stores for both servers.
        user = greenMail.setUser(ADDRESS, "tester", "secret");
        ControllerService service = Robolectric.buildService(ControllerService.class).create().get();
        shadowOf(context).setComponentNameAndServiceForBindService(
                new ComponentName(context, ControllerService.class), service.onBind(new Intent()));
        handler = new RecordingHandler(events);
        // The registration holds only a weak reference, so the handler field keeps the handler
        // reachable for the whole test.
        RequestController.getInstance(context).registerHandler(new WeakReference<Handler>(handler));
    }

    @After
    public void tearDown() {
        greenMail.stop();
    }

    /** An IMAP account made as account setup makes it, with its servers on GreenMail. */
    private long insertAccount(String password) {
        ContentValues values = new ContentValues();
        // Pre-incremented, so the first account made in this run gets id 101.
        values.put("_id", ++nextAccountId);
        values.put("_name", "Tester");
        values.put("_desc", "Tester");
        values.put("_emailaddress", ADDRESS);
        values.put("_protocol", 2);
        values.put("_inserver", "localhost");
        values.put("_inport", greenMail.getImap().getPort());
        values.put("_username", "tester");
        // The passwords are stored scrambled, as setup stores them; insertAccount("secret")
        // matches the GreenMail user.
        values.put("_password", Account.scrambleString(password));
        values.put("_outserver", "localhost");
        values.put("_outport", greenMail.getSmtp().getPort());
        values.put("_outusername", "tester");
        values.put("_outpassword", Account.scrambleString(password));
        MailUtils.applyDefaultValues(values, context);
        // These three settings are put after the defaults are filled in, so they replace any
        // default values.
        values.put("_useSSLin", 0);
        values.put("_useSSLout", 0);
        values.put("_smtpauth", 1);
        return ContentUris.parseId(Account.insertAccount(context, values));
    }

    /** Runs the main looper, where the service connections arrive, until the handler hears of it. */
    private Object[] awaitEvent(String name) throws InterruptedException {
        // Each round idles the main looper, then waits up to 50 ms for a report. Reports with
        // other names are discarded, not requeued. Gives up with an AssertionError after 20 s.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Object[] event = events.poll(50, TimeUnit.MILLISECONDS);
            if (event != null && name.equals(event[0])) {
                return event;
            }
        }
        throw new AssertionError("no " + name);
    }

    private Request refreshRequest(long accountId) {
        Account account = AccountPool.AccountLookup.getAccountById(context, accountId);
        Request request = new Request();
        request.copy = 0;
        request.setAccountId(accountId);
        request.extras = new Bundle();
        // The request names the inbox through a parcelable "Mailbox" extra, read from the account
        // as it is stored.
        request.extras.putParcelable("Mailbox", account.getInboxMailbox());
        return request;
    }

    @Test
    public void refreshFetchesTheNewMailFromTheAccountsImapServer() throws Exception {
        user.deliver(GreenMailUtil.createTextEmail(ADDRESS,
                "friend@localhost", "Hello from the server", "Body text", greenMail.getSmtp().getServerSetup()));
        long accountId = insertAccount("secret");

        RequestController.getInstance(context).submitRequest(refreshRequest(accountId), true);

        // Status code 0 is the result this test expects from a successful refresh.
        assertEquals(0, awaitEvent("refresh")[1]);
        Cursor c = resolver.query(MailProviderContract.messages, new String[] { "_subject" }, "_account = ?",
                new String[] { String.valueOf(accountId) }, null);
        assertNotNull(c);
        assertTrue(c.moveToFirst());
        assertEquals("Hello from the server", c.getString(0));
        c.close();
        // the new unread mail of the IMAP sync goes on to the new-mail notification
        Intent shown = null;
        // Drains every started-service intent and keeps the last one with the notification action.
        for (Intent i; (i = shadowOf(context).getNextStartedService()) != null;) {
            if ("com.htc.android.mail.mailservice.MailIntentService.SHOW_NEWMAIL_NOTIFICATION".equals(i.getAction())) {
                shown = i;
            }
        }
        assertNotNull(shown);
        assertEquals(accountId, shown.getLongExtra(NewMailNotification.accountIdKey, -1));
        // Exactly one new unread mail was delivered before the refresh.
        assertEquals(1, shown.getIntExtra(NewMailNotification.newUnreadKey, 0));
    }

    @Test
    public void sendDeliversTheOutboxMailOverSmtpAndFilesItUnderSent() throws Exception {
        long accountId = insertAccount("secret");
        Account account = AccountPool.AccountLookup.getAccountById(context, accountId);
        ContentValues message = new ContentValues();
        message.put("_account", accountId);
        // The mail goes into the account's outbox with a retry count of 0 and a plain-text part
        // holding its body.
        message.put("_mailboxId", account.getOutboxMailbox().getMailboxId());
        message.put("_from", "Tester");
        message.put("_fromEmail", ADDRESS);
        message.put("_to", "friend@localhost");
        message.put("_cc", "");
        message.put("_bcc", "");
        message.put("_subject", "Sent from the outbox");
        message.put("_importance", 1);
        message.put("_retryCount", 0);
        long messageId = ContentUris.parseId(resolver.insert(MailProviderContract.messages, message));
        ContentValues part = new ContentValues();
        part.put("_message", messageId);
        part.put("_account", accountId);
        part.put("_mimetype", "text/plain");
        part.put("_text", "Hello friend");
        resolver.insert(MailProviderContract.parts, part);

        RequestController.getInstance(context).sendMessage(accountId, messageId, 3);

        Object[] event = awaitEvent("sent");
        // The handler keeps only the first mail of the reported list, which must be this one.
        assertEquals(messageId, ((MailMessage) event[1]).id);
        // Waits up to 5000 ms for GreenMail to receive one mail over SMTP.
        assertTrue(greenMail.waitForIncomingEmail(5000, 1));
        MimeMessage received = greenMail.getReceivedMessages()[0];
        assertEquals("Sent from the outbox", received.getSubject());
        assertTrue(GreenMailUtil.getBody(received).contains("Hello friend"));
        Cursor c = resolver.query(MailProviderContract.messages, new String[] { "_mailboxId" }, "_id = ?",
                new String[] { String.valueOf(messageId) }, null);
        assertTrue(c.moveToFirst());
        // After the send, the mail's row has moved to the Sent mailbox.
        assertEquals(account.getSentMailbox().getMailboxId(), c.getLong(0));
        c.close();
    }

    @Test
    public void autotestSendMailGoesOutThroughTheOutbox() throws Exception {
        long accountId = insertAccount("secret");
        Account account = AccountPool.AccountLookup.getAccountById(context, accountId);

        AutoTestMailSender.sendMail(context, account, "friend@localhost", "Autotest mail", "Hello friend", null);

        awaitEvent("sent");
        assertTrue(greenMail.waitForIncomingEmail(5000, 1));
        assertEquals("Autotest mail", greenMail.getReceivedMessages()[0].getSubject());
    }

    private boolean hasMessage(long accountId, String subject) {
        Cursor c = resolver.query(MailProviderContract.messages, new String[] { "_id" }, "_account = ? AND _subject = ?",
                new String[] { String.valueOf(accountId), subject }, null);
        // A null cursor counts as no match, and a non-null cursor is always closed.
        boolean found = c != null && c.moveToFirst();
        if (c != null) {
            c.close();
        }
        return found;
    }

    @Test
    public void timedSyncWithoutNetworkWaitsForTheNetworkToComeBack() throws Exception {
        user.deliver(GreenMailUtil.createTextEmail(ADDRESS,
                "friend@localhost", "While offline", "Body text", greenMail.getSmtp().getServerSetup()));
        long accountId = insertAccount("secret");
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // No active network; the saved NetworkInfo is restored later to bring it back.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // The interval extra is 5 × 60000 = 300000 ms, that is five minutes.
        Intent alarm = new Intent(MailService.ACTION_SYNC_MAIL, Uri.parse("content://mail/accounts/" + accountId))
                .setClass(context, MailService.class).putExtra("interval", 5 * 60000);
        Robolectric.buildService(MailService.class, alarm).create().startCommand(0, 1);
        // The timed sync is done once it has set the account's next alarm.
        for (long end = System.currentTimeMillis() + 10000; shadowOf(alarms).getScheduledAlarms().isEmpty()
                && System.currentTimeMillis() < end;) {
            Thread.sleep(20);
        }
        assertFalse(shadowOf(alarms).getScheduledAlarms().isEmpty());
        // Offline, the sync has not fetched the mail, although it is waiting on the server.
        assertFalse(hasMessage(accountId, "While offline"));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The broadcast reports the restored network; its receivers run when the main looper is
        // idled in the loop below.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Polls for up to 20 s, idling the main looper and sleeping 20 ms each round, until the
        // fetched mail appears.
        for (long end = System.currentTimeMillis() + 20000; !hasMessage(accountId, "While offline")
                && System.currentTimeMillis() < end;) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(hasMessage(accountId, "While offline"));
    }

    /** Hears what the engine reports to the UI through RequestController. */
    private static class RecordingHandler extends MailRequestHandler {
        /**
         * A blocking queue, since the handler's callbacks and the test thread that polls may run
         * on different threads.
         */
        private final BlockingQueue<Object[]> events;

        RecordingHandler(BlockingQueue<Object[]> events) {
            this.events = events;
        }

        @Override
        public void onRefreshComplete(Account account, Request req, android.os.Message resultBundle, int statusCode,
                String originalMsg, boolean lackOfBackground) {
            // Only the status code is kept; the account, request and message are dropped.
            events.add(new Object[] { "refresh", statusCode });
        }

        @Override
        public void onSendMailComplete(Account account, ArrayList<MailMessage> msgList) {
            // Only the first sent mail is recorded; an empty list would throw here.
            events.add(new Object[] { "sent", msgList.get(0) });
        }
    }
}
