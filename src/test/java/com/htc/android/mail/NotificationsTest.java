/*
 * These tests drive the mail app's notification paths under Robolectric. Each test puts data into
 * MailProvider and calls a notification helper. Helpers that go through a service only queue a
 * start request, so the test must call runStartedServices before checking anything. The checks
 * read the provider's notification table through rowId or attachmentRow, then look in the shadow
 * NotificationManager under that row's id. setUp registers the provider, clears the AccountPool
 * singletons and creates one account whose id every query filters on.
 */
package com.htc.android.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.htc.android.mail.mailservice.AttachmentDownloadService;
import com.htc.android.mail.mailservice.AttachmentIntentService;
import com.htc.android.mail.mailservice.MailIntentService;
import com.htc.android.mail.provider.MailProvider;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.setup.EcEditAccountIncoming;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;

/**
 * Each notification as the program posts it: the request goes to MailIntentService or
 * AttachmentIntentService, which keeps one row per (account, type) in the provider's notification
 * table and posts the system notification under that row's id; clearing removes both.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private Application context;
    /**
     * Shadow of the system NotificationManager; getNotification(id) and size() report what is
     * currently posted.
     */
    private ShadowNotificationManager notifications;
    /**
     * Provider id of the account created in setUp; rowId filters on it together with the type.
     */
    private long accountId;
    /**
     * The account as the pool loads it, used for its inbox and outbox mailbox ids and to switch
     * its notifications off.
     */
    private Account account;

    @Before
    public void setUp() throws Exception {
        // Registers MailProvider under the "mail" authority so resolver calls reach it; this has
        // to happen before the account insert below.
        Robolectric.setupContentProvider(MailProvider.class, "mail");
        context = RuntimeEnvironment.getApplication();
        // The pool keeps its instance in static fields, so without this reset it could serve an
        // account cached from an earlier test's provider.
        resetStatic(AccountPool.class, "instance");
        resetStatic(AccountPool.AccountLookup.class, "instance");
        notifications = shadowOf((NotificationManager) context.getSystemService(Application.NOTIFICATION_SERVICE));
        ContentValues values = new ContentValues();
        values.put("_name", "Ann");
        values.put("_desc", "Work");
        values.put("_emailaddress", "ann@example.com");
        values.put("_protocol", 2);
        values.put("_inserver", "localhost");
        values.put("_inport", 3143);
        values.put("_outserver", "localhost");
        values.put("_outport", 3025);
        values.put("_username", "ann");
        // The password column is given the scrambled form from Account.scrambleString, not the
        // plain text.
        values.put("_password", Account.scrambleString("secret"));
        MailUtils.applyDefaultValues(values, context);
        // insertAccount returns the new row's Uri; parseId takes the trailing numeric id.
        accountId = ContentUris.parseId(Account.insertAccount(context, values));
        // Looked up after the insert so the freshly reset pool loads this account's row.
        account = AccountPool.AccountLookup.getAccountById(context, accountId);
    }

    /**
     * Sets a static field to null by reflection; the receiver is null because the field is static,
     * and setAccessible lets it be written whatever its access modifier.
     */
    private static void resetStatic(Class<?> owner, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Runs the service requests the code under test started, in order, as Android would. */
    private void runStartedServices() {
        Intent intent;
        // getNextStartedService removes and returns the oldest queued request and returns null
        // when the queue is empty, so starts queued while a service runs are picked up in the same
        // loop.
        while ((intent = shadowOf(context).getNextStartedService()) != null) {
            // A request with no component maps to "" and matches neither branch, so it is dropped.
            String cls = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
            if (cls.equals(MailIntentService.class.getName())) {
                // handleIntent runs the service's work synchronously on the test thread, so its
                // rows and notifications exist once this returns.
                Robolectric.buildIntentService(MailIntentService.class, intent).create().handleIntent();
            } else if (cls.equals(AttachmentIntentService.class.getName())) {
                Robolectric.buildIntentService(AttachmentIntentService.class, intent).create().handleIntent();
            }
        }
    }

    /** The id of the account's stored row of that type, or -1. */
    private long rowId(int type) {
        Cursor c = context.getContentResolver().query(MailProviderContract.notification, new String[] { "_id" },
                "_accountid = ? AND _type = ?", new String[] { String.valueOf(accountId), String.valueOf(type) }, null);
        try {
            // Only the first matching row is read; the test expects at most one row per account
            // and type.
            return c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            c.close();
        }
    }

    private long insertMessage(long mailboxId, String subject) {
        ContentValues m = new ContentValues();
        m.put("_account", accountId);
        m.put("_mailboxId", mailboxId);
        m.put("_from", "Bob");
        m.put("_fromEmail", "bob@example.com");
        m.put("_subject", subject);
        // Both flags are 0, so the message counts as unread and unseen for the notification code.
        m.put("_read", 0);
        m.put("_seen", 0);
        m.put("_internaldate", System.currentTimeMillis());
        // Returns the new message's id, taken from the Uri the insert gives back.
        return ContentUris.parseId(context.getContentResolver().insert(MailProviderContract.messages, m));
    }

    /** The notification shown under the row's id, after checking it is there. */
    private Notification shown(long rowId) {
        // rowId returns -1 for a missing row, so a non-positive id means nothing was stored.
        assertTrue("no row stored", rowId > 0);
        // The cast to int is needed because notification ids are ints, while provider row ids are
        // longs.
        Notification n = notifications.getNotification((int) rowId);
        assertNotNull("nothing shown for row " + rowId, n);
        return n;
    }

    private static String title(Notification n) {
        // String.valueOf turns a possibly styled CharSequence into a plain String, so assertEquals
        // compares the text.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private static Intent contentIntent(Notification n) {
        // Reads the Intent the notification's PendingIntent would launch when it is tapped.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void newMailIsShownWithItsCountAndClearedWhenTheListIsOpened() {
        // The new-mail helper is given a real inbox message id, so the row has a message to refer
        // to.
        long messageId = insertMessage(account.getInboxMailbox().getMailboxId(), "Lunch?");

        // as the engine does after a sync brought one new mail
        NewMailNotification.showNotificationInLine(context, accountId, 1, messageId);
        runStartedServices();

        Notification n = shown(rowId(1));
        // With count 1, the title is "1 " followed by the unread_mail string.
        assertEquals("1 " + context.getString(R.string.unread_mail), title(n));
        assertEquals(MultipleActivitiesMain.class.getName(), contentIntent(n).getComponent().getClassName());
        assertEquals(accountId, contentIntent(n).getLongExtra("accountId", -1));

        // The id is captured before clearing, because rowId returns -1 once the row is deleted.
        long row = rowId(1);
        // the mail list clears it when it shows the account
        NewMailNotification.clearNotificationInLine(context, accountId);
        runStartedServices();
        assertEquals(-1, rowId(1));
        assertNull(notifications.getNotification((int) row));
    }

    @Test
    public void unsentMailInTheOutboxShowsTheSendErrorThatOpensTheOutbox() {
        long outboxId = account.getOutboxMailbox().getMailboxId();
        // The outbox needs a message in it; anEmptyOutboxShowsNoSendError shows that nothing is
        // posted without one.
        insertMessage(outboxId, "Report");

        // as SendAllMailTask does when a send failed
        SendErrorNotification.showSendErrorService(context, accountId);
        runStartedServices();

        Notification n = shown(rowId(3));
        assertEquals(context.getString(R.string.sendmail_unsent_mails), title(n));
        // The content intent carries the outbox mailbox id, so tapping the notification opens that
        // folder.
        assertEquals(outboxId, contentIntent(n).getLongExtra("mailboxId", -1));

        // a second failure updates the same row and notification
        long row = rowId(3);
        SendErrorNotification.showSendErrorService(context, accountId);
        runStartedServices();
        assertEquals(row, rowId(3));

        // clearNotification returns 0 when it removed the row and the notification, and -1 when
        // there was nothing to remove, as the call at the end of this test shows.
        assertEquals(0, new SendErrorNotification(context).clearNotification(accountId));
        assertEquals(-1, rowId(3));
        assertNull(notifications.getNotification((int) row));
        assertEquals(-1, new SendErrorNotification(context).clearNotification(accountId));
    }

    @Test
    public void anEmptyOutboxShowsNoSendError() {
        // No message was inserted, so the outbox is empty.
        SendErrorNotification.showSendErrorService(context, accountId);
        runStartedServices();
        assertEquals(-1, rowId(3));
        assertEquals(0, notifications.size());
    }

    @Test
    public void theAolSpamNotificationOpensTheSpamPageAndIsClearedThere() {
        insertMessage(account.getOutboxMailbox().getMailboxId(), "Blocked");
        // Posted directly rather than through a service, so the row and notification exist without
        // runStartedServices.
        new AolSpamNotification(context).showNotification(accountId, 0);

        Notification n = shown(rowId(3));
        Intent target = contentIntent(n);
        assertEquals(AolSpamActivity.class.getName(), target.getComponent().getClassName());

        // Only creating the activity from the notification's intent is needed to delete the row,
        // cancel the notification, start the browser intent and finish.
        AolSpamActivity activity = Robolectric.buildActivity(AolSpamActivity.class, target).create().get();
        assertEquals(-1, rowId(3));
        assertEquals(0, notifications.size());
        assertEquals(Uri.parse("http://challenge.aol.com/spam.html"),
                shadowOf(activity).getNextStartedActivity().getData());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anSmtpSettingsErrorOpensTheIncomingSettingsAndIsClearedFromThem() {
        // The test expects an SMTP settings request to store a type 2 row and not a certificate
        // error row.
        SmtpAccountErrorNotifier.requestNotificationService(context, accountId);
        runStartedServices();

        Notification n = shown(rowId(2));
        assertEquals(context.getString(R.string.sendmail_failed), title(n));
        assertEquals(EcEditAccountIncoming.class.getName(), contentIntent(n).getComponent().getClassName());
        // no certificate error was posted in its place
        assertEquals(-1, rowId(CertificateErrorNotification.notificationType));

        long row = rowId(2);
        new SmtpAccountErrorNotifier(context).clearNotification(accountId);
        assertEquals(-1, rowId(2));
        assertNull(notifications.getNotification((int) row));
    }

    @Test
    public void aCertificateErrorIsShownOnlyWhileTheAccountWantsNotifications() {
        CertificateErrorNotification.notifyCertificateError(context, accountId);
        runStartedServices();
        long row = rowId(CertificateErrorNotification.notificationType);
        shown(row);
        // cancelNotification returns 0 after removing a stored certificate error.
        assertEquals(0, new CertificateErrorNotification(context).cancelNotification(accountId));
        assertNull(notifications.getNotification((int) row));

        // With notifications turned off for the account, the next request stores no row and posts
        // nothing.
        account.setNotificationEnabled(0);
        CertificateErrorNotification.notifyCertificateError(context, accountId);
        runStartedServices();
        assertEquals(-1, rowId(CertificateErrorNotification.notificationType));
        assertEquals(0, notifications.size());
    }

    @Test
    public void aLoginFailureShowsTheAddressAndTheMessage() {
        AccountLoginFailedNotification.showCertificateErrorNotification(context, accountId, "Wrong password", true);
        runStartedServices();

        long row = rowId(AccountLoginFailedNotification.notificationType);
        Notification n = shown(row);
        assertEquals(context.getString(R.string.dlg_login_fail), title(n));
        // The expanded text is the account address, a newline, then the message passed in.
        assertEquals("ann@example.com\nWrong password",
                String.valueOf(n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)));

        assertEquals(0, new AccountLoginFailedNotification(context).cancelAccountNotification(accountId));
        assertNull(notifications.getNotification((int) row));
        assertEquals(-1, new AccountLoginFailedNotification(context).cancelAccountNotification(accountId));
    }

    @Test
    public void aFailedSyncOfTheOutboxNamesTheFolderAndIsClearedByTheService() {
        long outboxId = account.getOutboxMailbox().getMailboxId();
        SendFailedSyncNotification.showInlineNotification(context, accountId, outboxId, "Outbox");
        runStartedServices();

        long row = rowId(8);
        Notification n = shown(row);
        // The title only has to contain the folder name passed in, not match it exactly.
        assertTrue(title(n).contains("Outbox"));
        assertEquals(outboxId, contentIntent(n).getLongExtra("mailboxId", -1));

        SendFailedSyncNotification.clearInlineNotification(context, accountId);
        runStartedServices();
        assertEquals(-1, rowId(8));
        assertNull(notifications.getNotification((int) row));
    }

    @Test
    public void storedNotificationsAreShownAgainWhenTheLocaleChanges() {
        insertMessage(account.getOutboxMailbox().getMailboxId(), "Report");
        SendErrorNotification.showSendErrorService(context, accountId);
        AccountLoginFailedNotification.showCertificateErrorNotification(context, accountId, "Wrong password", false);
        SmtpAccountErrorNotifier.requestNotificationService(context, accountId);
        runStartedServices();
        // The ids are captured now because the stored rows are what the locale change reposts
        // from.
        long[] rows = { rowId(3), rowId(AccountLoginFailedNotification.notificationType), rowId(2) };
        ((NotificationManager) context.getSystemService(Application.NOTIFICATION_SERVICE)).cancelAll();
        assertEquals(0, notifications.size());

        // The locale-change intent is handed straight to MailIntentService, with no queued start
        // involved.
        Robolectric.buildIntentService(MailIntentService.class, new Intent(Intent.ACTION_LOCALE_CHANGED))
                .create().handleIntent();

        for (long row : rows) {
            // Each stored row must be posted again under its own id.
            shown(row);
        }
    }

    @Test
    public void anAttachmentDownloadShowsItsProgressThenItsResult() {
        long messageId = insertMessage(account.getInboxMailbox().getMailboxId(), "Photos");
        long attachId = 77;
        // The same request value goes to every later call for this download.
        int userRequest = 0x2;
        // the download service, which keeps the progress notification while it runs
        ServiceController<AttachmentDownloadService> downloads =
                Robolectric.buildService(AttachmentDownloadService.class).create();
        // Runs any service starts that creating the download service queued, so they do not mix
        // with the notification requests below.
        runStartedServices();

        // as AttachmentDownloadService does when the download starts and advances
        AttachmentNotification.showStartDownloadNotificationInLine(context, accountId, messageId, attachId,
                "photo.jpg", false, userRequest);
        runStartedServices();
        // Attachment rows are found by attachment id and type; here the progress row is type 4.
        long row = attachmentRow(attachId, 4);
        Notification n = shown(row);
        assertEquals(100, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        AttachmentNotification.updateNotificationProgressInLine(context, accountId, attachId, userRequest, 42);
        runStartedServices();
        assertEquals(42, shown(row).extras.getInt(Notification.EXTRA_PROGRESS));

        AttachmentNotification.showDownloadCompleteNotificationInLine(context, accountId, messageId, attachId,
                "/sdcard/photo.jpg", "photo.jpg", false, userRequest, 0);
        runStartedServices();
        // the same row, now of the success type, replaces the progress under the same id
        assertEquals(-1, attachmentRow(attachId, 4));
        assertEquals(row, attachmentRow(attachId, 5));
        // After completion the same id shows a notification with no progress bar, and the ongoing
        // flag is cleared.
        assertEquals(0, shown(row).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(0, shown(row).flags & Notification.FLAG_ONGOING_EVENT);
        // Destroys the download service created at the start of this test.
        downloads.destroy();
    }

    @Test
    public void aFailedAttachmentOfAForwardedMailOpensTheOutbox() {
        long outboxId = account.getOutboxMailbox().getMailboxId();
        long messageId = insertMessage(outboxId, "Fwd: Photos");

        // as the service does when the download for a forward fails
        AttachmentNotification.showDownloadCompleteNotification(context, accountId, messageId, 79, null, "a.pdf",
                false, true, 1, 0);

        // The failure row for a forwarded mail is type 7; its intent points at the outbox because
        // the message lives there.
        Notification n = shown(attachmentRow(79, 7));
        assertEquals(outboxId, contentIntent(n).getLongExtra("mailboxId", -1));
    }

    @Test
    public void autoDownloadsShowNothing() {
        // With request value 0x20, nothing is queued, so no row or notification can follow.
        AttachmentNotification.showStartDownloadNotificationInLine(context, accountId, 1, 78, "a.pdf", false, 0x20);
        assertNull(shadowOf(context).getNextStartedService());
    }

    /**
     * Matches _number, which holds the attachment id, together with the type, and does not filter
     * by account.
     */
    private long attachmentRow(long attachId, int type) {
        Cursor c = context.getContentResolver().query(MailProviderContract.notification, new String[] { "_id" },
                "_number = ? AND _type = ?", new String[] { String.valueOf(attachId), String.valueOf(type) }, null);
        try {
            return c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            c.close();
        }
    }
}
