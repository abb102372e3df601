/*
 * Tests of the mail read screen, run under Robolectric. setUp clears static singletons and
 * pending-change state so each test starts empty. Each test builds an account and its mails in one
 * of two ways: it writes rows straight into the content provider, or it lets an IMAP refresh fetch
 * them from GreenMail servers after bindController. open() then starts ReadThreadActivity with the
 * extras the mail list passes and pumps the main looper until the expanded mail has loaded. Tests
 * then tap buttons or call actions, and check started intents, toasts, dialogs, account settings
 * and the DELETE flags in MailServiceBase.pendingChanges.
 */
package com.htc.android.mail.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.Attachment;
import com.htc.android.mail.Attachment.AttachmentStatus;
import com.htc.android.mail.MailServiceBase;
import com.htc.android.mail.MailUtils;
import com.htc.android.mail.Mailbox;
import com.htc.android.mail.Mailboxs;
import com.htc.android.mail.R;
import com.htc.android.mail.mailservice.ControllerService;
import com.htc.android.mail.provider.MailProvider;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.read.MailThreadAdapter;
import com.htc.android.mail.server.MailServers;
import com.htc.android.mail.server.ServerPool;
import com.htc.android.mail.setting.ReceiveSendSettings;
import com.htc.android.mail.util.ReadScreenUtil;
import com.htc.android.mail.widget.ReadActionListItem;
import com.htc.android.mail.widget.ReadScreenExpandItem;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * A mail opened from the list: the read screen shows it, and its buttons act on it.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadThreadActivityTest {

    private Context context;
    private long accountId;
    private Account account;
    private Mailbox inbox;
    /**
     * Kept so tearDown can close the last activity that open() started.
     */
    private ActivityController<ReadThreadActivity> controller;

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(MailProvider.class, "mail");
        context = RuntimeEnvironment.getApplication();
        // Static fields keep their values from one test to the next in the same class loader, so
        // each listed "instance" field is set to null. A later test then cannot see a cached
        // account, request controller or service from an earlier one.
        for (String[] f : new String[][] { { "AccountPool", "instance" }, { "AccountPool$AccountLookup", "instance" },
                { "RequestController", "instance" }, { "mailservice.ControllerService2", "instance" } }) {
            // Names are relative to com.htc.android.mail, and "$" marks a nested class; a missing
            // class or field throws and fails setUp.
            Field field = Class.forName("com.htc.android.mail." + f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            // The target is null because the fields are static.
            field.set(null, null);
        }
        // A fresh PendingChanges means the DELETE flags the tests assert were set only by the
        // current test.
        MailServiceBase.pendingChanges = new MailServiceBase.PendingChanges();
        // messageIds is static state of ReadScreenUtil, so it is destroyed here for the same
        // reason as the singletons above.
        ReadScreenUtil.messageIds.destroy();
    }

    @After
    public void tearDown() {
        // Null when a test fails before open(); pause, stop and destroy run in the order the
        // framework would use when the screen is left.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * Unthreaded account; askBeforeDelete 1 makes the delete tests expect a confirmation dialog, 0
     * makes delete act at once.
     */
    private void addAccount(int askBeforeDelete) {
        addAccount(askBeforeDelete, 0);
    }

    private void addAccount(int askBeforeDelete, int threaded) {
        ContentValues values = new ContentValues();
        values.put("_name", "Ann");
        values.put("_desc", "Work");
        values.put("_emailaddress", "ann@example.com");
        values.put("_protocol", Account.POP3);
        values.put("_inserver", "localhost");
        values.put("_outserver", "localhost");
        values.put("_username", "ann@example.com");
        // The two settings are put after the defaults are filled in, so put replaces any default
        // value for them.
        MailUtils.applyDefaultValues(values, context);
        values.put("_askBeforeDelete", askBeforeDelete);
        values.put("_threadedMail", threaded);
        // insertAccount returns the new account's URI, whose last segment is its id.
        accountId = ContentUris.parseId(Account.insertAccount(context, values));
        account = AccountPool.AccountLookup.getAccount(context, accountId);
        inbox = account.getInboxMailbox();
    }

    /**
     * Inserts an unread mail into the inbox with an HTML body part, plus a 1000-byte PDF part when
     * attachment is not null, and returns the message id.
     */
    private long addMail(String subject, long date, String body, String attachment) {
        ContentValues v = new ContentValues();
        v.put("_account", accountId);
        v.put("_mailboxId", inbox.getMailboxId());
        // The uid is built from the subject, so two mails with one subject share a uid.
        v.put("_uid", "uid-" + subject);
        v.put("_subject", subject);
        v.put("_from", "Bob");
        v.put("_fromEmail", "bob@example.com");
        v.put("_to", "Ann <ann@example.com>");
        v.put("_internaldate", date);
        v.put("_read", 0);
        v.put("_done", 1);
        // The subject doubles as the group key; the thread test relies on its two "Plans" mails
        // sharing it, while "Other" stays apart.
        v.put("_group", subject);
        long id = ContentUris.parseId(context.getContentResolver().insert(MailProviderContract.messages, v));
        ContentValues part = new ContentValues();
        part.put("_message", id);
        part.put("_account", accountId);
        part.put("_mimetype", "text/html");
        // The body part gets an empty file name; only the attachment part below has one.
        part.put("_filename", "");
        part.put("_text", body);
        context.getContentResolver().insert(MailProviderContract.parts, part);
        if (attachment != null) {
            ContentValues file = new ContentValues();
            file.put("_message", id);
            file.put("_account", accountId);
            file.put("_mimetype", "application/pdf");
            file.put("_filename", attachment);
            file.put("_contenttype", 1);
            file.put("_filesize", 1000);
            context.getContentResolver().insert(MailProviderContract.parts, file);
        }
        return id;
    }

    /** Opens the mail as the list does, and waits for its page. */
    private ReadThreadActivity open(long messageId) throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.withAppendedPath(MailProviderContract.messages, Long.toString(messageId)));
        intent.setClassName(context, "com.htc.android.mail.activity.ReadThreadActivity");
        intent.putExtra("accountID", accountId);
        intent.putExtra("mailboxId", inbox.getMailboxId());
        intent.putExtra("messageId", messageId);
        intent.putExtra("messageIdsUriStr", MailUtils.buildMailboxUri(accountId, inbox.getMailboxId(), null));
        intent.putExtra("sortRule", "_internaldate DESC");
        // setup() runs the activity through create, start, resume and visible before the loading
        // loop begins.
        controller = Robolectric.buildActivity(ReadThreadActivity.class, intent).setup();
        ReadThreadActivity activity = controller.get();
        // Polls up to 400 times: idle the main looper, then sleep 5 ms so loading work off the
        // main thread can post its results. Ready means an adapter with a loaded expanded item, no
        // pendingDetailLoad and an expand view in the window. On timeout the activity is still
        // returned, and the test's own assertions fail instead.
        for (int i = 0; i < 400; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            MailThreadAdapter adapter = activity.getCurrentAdapter();
            if (adapter != null && adapter.getExpandedItem() != null && adapter.getExpandedItem().isDetailLoaded()
                    && !activity.pendingDetailLoad && expandItem(activity) != null) {
                return activity;
            }
            Thread.sleep(5);
        }
        return activity;
    }

    private static ReadScreenExpandItem expandItem(ReadThreadActivity activity) {
        return find(activity.getWindow().getDecorView(), ReadScreenExpandItem.class);
    }

    /**
     * Depth-first, checking v before its children; returns the first match in child order, or null
     * when none exists.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = find(g.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void texts(View v, ArrayList<String> out) {
        // Only the view's own visibility is checked, so a visible TextView under a hidden parent
        // is still collected.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    @Test
    public void openedMailShowsHeaderBodyAndAttachments() throws Exception {
        addAccount(0);
        long id = addMail("Lunch", 1000L, "<p>See you at noon</p>", "menu.pdf");
        ReadThreadActivity activity = open(id);

        MailThreadAdapter adapter = activity.getCurrentAdapter();
        assertNotNull(adapter);
        ReadScreenUtil.MessageData data = adapter.getExpandedItem();
        assertEquals(id, data.messageId);
        ReadScreenExpandItem item = expandItem(activity);
        assertNotNull(item);
        ArrayList<String> shown = new ArrayList<String>();
        texts(item, shown);
        // "Ann" comes from the To line and the file name from the attachment row; the joined list
        // is the failure message.
        assertTrue(shown.toString(), shown.toString().contains("Ann"));
        assertTrue(shown.toString(), shown.toString().contains("menu.pdf"));
        // The sender is checked through the header's content description, not through a shown
        // text.
        assertTrue(String.valueOf(find(item, com.htc.android.mail.widget.ReadItemHeader.class).getContentDescription()).contains("Bob"));
        // The cached HTML is only the failure message; the check runs on the plain text taken from
        // the body.
        assertTrue(data.bodyHtmlCache + "", data.getBodyPlainText().contains("See you at noon"));
    }

    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void replyAndForwardOpenTheComposerOnTheExpandedMailAndWarnOnlyWhenItsTextIsNotAllHere() throws Exception {
        GreenMail greenMail = MailServers.start(ServerSetupTest.SMTP, ServerSetupTest.IMAP);
        try {
            // "Short" carries a 3-byte attachment, while "Long" has 13 × 400 = 5200 characters of
            // text, far over the 1 KB cut set below.
            greenMail.getUserManager().getUser(MailServers.LOGIN).deliver(
                    MailServers.mailWithAttachment("Short", "See file.", "menu.pdf", "PDF".getBytes("ISO-8859-1")));
            greenMail.getUserManager().getUser(MailServers.LOGIN).deliver(GreenMailUtil.createTextEmail(
                    MailServers.USER, "bob@example.com", "Long", "Lorem ipsum. ".repeat(400), greenMail.getImap().getServerSetup()));
            MailServers.resetPool();
            account = MailServers.account(context, Account.IMAP, greenMail.getImap().getPort(),
                    greenMail.getSmtp().getPort(), MailServers.PASSWORD);
            // The account fetches at most 1 KB of a mail's text.
            account.setMailSizeIndex(1);
            account.commit();
            accountId = account.getAccountId();
            inbox = account.getInboxMailbox();
            // mailId is queried right after this, so the fetched mails must already be stored when
            // refresh returns.
            ServerPool.getInstance(context).getReceiveServer(context, account).refresh(inbox);
            // Bound before open(), since the read screen's requests go to ControllerService.
            bindController();
            Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
            long id = mailId("Short");
            ReadThreadActivity activity = open(id);

            activity.findViewById(R.id.read_reply).performClick();
            // getNextStartedActivity removes the intent it returns, so the forward check below
            // sees only the forward intent.
            Intent reply = Shadows.shadowOf(activity).getNextStartedActivity();
            assertEquals("com.htc.android.mail.ComposeActivity", reply.getComponent().getClassName());
            assertEquals("reply", reply.getStringExtra("cmd"));
            assertEquals(accountId, reply.getLongExtra("accountID", -1));
            assertEquals(Uri.parse("content://mail/messages/" + id), reply.getData());

            activity.findViewById(R.id.read_forward).performClick();
            Intent forward = Shadows.shadowOf(activity).getNextStartedActivity();
            assertEquals("forward", forward.getStringExtra("cmd"));
            assertEquals(Uri.parse("content://mail/messages/" + id), forward.getData());

            // Only the reply to the mail whose text is not all here tells that the rest is downloading.
            open(mailId("Long")).findViewById(R.id.read_reply).performClick();
            // The toast may arrive after later looper work, so the test waits for it instead of
            // checking once.
            assertTrue(await(() -> ShadowToast.getLatestToast() != null));
            // A count of one shows that the reply and forward of "Short" raised no toast.
            assertEquals(1, ShadowToast.shownToastCount());
            assertEquals(context.getString(R.string.RemainMail_reply), ShadowToast.getTextOfLatestToast());
        } finally {
            greenMail.stop();
        }
    }

    @Test
    public void theRestOfAnImapMailCutAtTheChosenSizeComesIntoTheOpenScreen() throws Exception {
        GreenMail greenMail = MailServers.start(ServerSetupTest.SMTP, ServerSetupTest.IMAP);
        try {
            greenMail.getUserManager().getUser(MailServers.LOGIN).deliver(GreenMailUtil.createTextEmail(MailServers.USER,
                    "bob@example.com", "Long", "Lorem ipsum dolor. ".repeat(3200) + "THE END", greenMail.getImap().getServerSetup()));
            MailServers.resetPool();
            account = MailServers.account(context, Account.IMAP, greenMail.getImap().getPort(),
                    greenMail.getSmtp().getPort(), MailServers.PASSWORD);
            accountId = account.getAccountId();
            // Settings: "Mail size to download", the smallest size (1 KB), saved when the screen is left.
            ActivityController<ReceiveSendSettings> settings = Robolectric.buildActivity(ReceiveSendSettings.class,
                    new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(MailProviderContract.accounts, accountId))).setup();
            // The preference sits in the fragment placed in fragmentContainer.
            ListPreference size = (ListPreference) ((PreferenceFragment) settings.get().getFragmentManager()
                    .findFragmentById(R.id.fragmentContainer)).findPreference("account_detail_mailsize_value");
            // Entry index 1 is the "1 KB" choice, whose value is "1".
            assertEquals("1 KB", size.getEntries()[1].toString());
            // setValue does not call the change listener, so the listener is called by hand first,
            // then the value is stored as a user pick would store it.
            size.getOnPreferenceChangeListener().onPreferenceChange(size, "1");
            size.setValue("1");
            settings.pause();
            // Read again after pause so the account carries the new size.
            account = AccountPool.AccountLookup.getAccountById(context, accountId);
            inbox = account.getInboxMailbox();
            ServerPool.getInstance(context).getReceiveServer(context, account).refresh(inbox);
            bindController();
            Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
            final ReadThreadActivity activity = open(mailId("Long"));
            assertTrue(!activity.getCurrentAdapter().getExpandedItem().getBodyPlainText().contains("THE END"));

            ArrayList<TextView> button = new ArrayList<TextView>();
            // Before the tap, exactly one shown control starts with the GetRemain label.
            buttons(expandItem(activity), context.getString(R.string.GetRemain), button);
            assertEquals(1, button.size());
            button.get(0).performClick();
            // The request leaves a second after the tap.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            // The rest of the text arrives from the server, so the test waits until the marker is
            // in the body.
            assertTrue(await(() -> activity.getCurrentAdapter().getExpandedItem().getBodyPlainText().contains("THE END")));
            button.clear();
            buttons(expandItem(activity), context.getString(R.string.GetRemain), button);
            // Once the whole text is here, the GetRemain control is no longer shown.
            assertEquals(0, button.size());
            // The completed fetch must leave exactly one "Long" row, and that row has _del -1.
            android.database.Cursor c = context.getContentResolver().query(MailProviderContract.messages,
                    new String[] { "_id" }, "_subject = ? AND _del = -1", new String[] { "Long" }, null);
            assertEquals(1, c.getCount());
            c.close();
        } finally {
            greenMail.stop();
        }
    }

    /** Android binds the controller service; Robolectric connects nothing by itself. */
    private void bindController() {
        // The service's binder is registered for its ComponentName, so a bindService call for
        // ControllerService connects to this instance; the connection is delivered on the main
        // looper.
        ControllerService service = Robolectric.buildService(ControllerService.class).create().get();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, ControllerService.class), service.onBind(new Intent()));
    }

    private static void buttons(View v, String label, ArrayList<TextView> out) {
        // isShown requires the view and all its ancestors to be visible; startsWith lets a label
        // followed by more text still match.
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().startsWith(label)) {
            out.add((TextView) v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            buttons(((ViewGroup) v).getChildAt(i), label, out);
        }
    }

    private long mailId(String subject) {
        // Matches on subject only, across every account; with no match, moveToFirst returns false
        // and reading the column fails.
        android.database.Cursor c = context.getContentResolver().query(MailProviderContract.messages,
                new String[] { "_id" }, "_subject = ?", new String[] { subject }, null);
        c.moveToFirst();
        long id = c.getLong(0);
        c.close();
        return id;
    }

    @Test
    public void deleteAsksWhenTheAccountSaysSoThenDeletesTheExpandedMail() throws Exception {
        addAccount(1);
        long id = addMail("Bin it", 1000L, "<p>x</p>", null);
        ReadThreadActivity activity = open(id);

        activity.findViewById(R.id.read_delete).performClick();
        idle();
        // Before the dialog is answered, the mail's DELETE state is -1; after the positive button
        // it is 1.
        assertEquals(-1, MailServiceBase.pendingChanges.getState("DELETE").getFlags(id));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The tick box shows the account's default, keeping the mail on the server; unticked, the
        // account deletes it on the server.
        CheckBox keep = find(dialog.getWindow().getDecorView(), CheckBox.class);
        assertEquals(context.getString(R.string.deleteMailConfirmCheckBox), keep.getText().toString());
        assertTrue(keep.isChecked());
        keep.performClick();
        // Unticking the box changes the account's stored setting at once, before the dialog is
        // confirmed.
        assertEquals(1, AccountPool.AccountLookup.getAccount(context, accountId).getDeleteFromServer());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(1, MailServiceBase.pendingChanges.getState("DELETE").getFlags(id));
    }

    @Test
    public void deleteWithoutAskingDeletesAtOnce() throws Exception {
        addAccount(0);
        long id = addMail("Bin it", 1000L, "<p>x</p>", null);
        ReadThreadActivity activity = open(id);

        activity.findViewById(R.id.read_delete).performClick();
        idle();

        // No dialog is needed here: the DELETE state is already 1 after one looper pass.
        assertEquals(1, MailServiceBase.pendingChanges.getState("DELETE").getFlags(id));
        // The mail was the only one of the list, so the screen closes.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void moveToTheTrashTakesTheMailOutOfTheInbox() throws Exception {
        addAccount(0);
        long id = addMail("Move me", 1000L, "<p>x</p>", null);
        ReadThreadActivity activity = open(id);

        // Opens the folder picker for the current mail; the pick is then made through
        // detailCallbackAlt.
        activity.performCurrentAction(activity.getCurrentAdapter(), ReadScreenUtil.ReadScreenAction.moveTo);
        idle();
        Mailboxs boxes = account.getMailboxs();
        // The loop does not break, so the last trash mailbox wins; -1 remains if the account has
        // none.
        int trashPos = -1;
        for (int i = 0; i < boxes.size(); i++) {
            if (boxes.get(i).isTrash()) {
                trashPos = i;
            }
        }
        // Passes the trash position as both position and id, with no parent or view, as a list tap
        // would.
        activity.detailCallbackAlt.onItemClick(null, null, trashPos, trashPos);
        idle();

        // A move to the trash is recorded as a DELETE of the mail, with state 1.
        assertEquals(1, MailServiceBase.pendingChanges.getState("DELETE").getFlags(id));
    }

    @Test
    public void saveAsTaskPutsTheSenderOnTheFromLineAndTheSubjectOnTheSubjectLine() throws Exception {
        addAccount(0);
        long id = addMail("Lunch", 1000L, "<p>x</p>", null);
        ReadThreadActivity activity = open(id);

        activity.performCurrentAction(activity.getCurrentAdapter(), ReadScreenUtil.ReadScreenAction.saveAsTask);

        Intent task = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals("com.htc.task.ACTION_CREATE_TASK", task.getAction());
        assertEquals("Lunch", task.getStringExtra("com.htc.task.TASK_TITLE"));
        // The description is "<from label> Bob", a newline, then "<subject label> Lunch".
        assertEquals(context.getString(R.string.mail_from) + " Bob\n" + context.getString(R.string.compose_subject_label_text)
                + " Lunch", task.getStringExtra("com.htc.task.TASK_DESCRIPTION"));
    }

    @Test
    public void aThreadShowsItsMailsNewestFirstWithTheOpenedOneExpanded() throws Exception {
        // The threaded setting is 1 here, so mails that share a group form one thread.
        addAccount(0, 1);
        long first = addMail("Plans", 1000L, "<p>one</p>", null);
        long second = addMail("Plans", 2000L, "<p>two</p>", null);
        addMail("Other", 3000L, "<p>other</p>", null);
        ReadThreadActivity activity = open(first);

        MailThreadAdapter adapter = activity.getCurrentAdapter();
        // Only the two "Plans" mails are in the thread; the "Other" mail, dated 3000, is not.
        assertEquals(2, adapter.getCount());
        // Position 0 holds the mail dated 2000, although the mail dated 1000 was opened.
        assertEquals(second, adapter.getItemByPosition(0).messageId);
        assertEquals(first, adapter.getExpandedItem().messageId);
        assertTrue(adapter.getExpandedItem().getBodyPlainText().contains("one"));
    }

    /** Runs the main looper until the condition holds, as the user waits for the screen. */
    private static boolean await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Up to 1000 rounds of idle plus a 10 ms sleep, about 10 s; returns false instead of
        // throwing, so the caller's assertTrue reports the failure.
        for (int i = 0; i < 1000; i++) {
            idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    @Test
    public void anAttachmentIsDownloadedUnderItsNameAndOpensInAViewer() throws Exception {
        GreenMail greenMail = MailServers.start(ServerSetupTest.SMTP, ServerSetupTest.IMAP);
        try {
            // ISO-8859-1 maps each character to one byte, so the bytes can be compared exactly
            // after download.
            byte[] data = "PK zipped bytes".getBytes("ISO-8859-1");
            greenMail.getUserManager().getUser(MailServers.LOGIN).deliver(
                    MailServers.mailWithAttachment("Report", "See file.", "report.zip", data));
            MailServers.resetPool();
            account = MailServers.account(context, Account.IMAP, greenMail.getImap().getPort(),
                    greenMail.getSmtp().getPort(), MailServers.PASSWORD);
            accountId = account.getAccountId();
            inbox = account.getInboxMailbox();
            ServerPool.getInstance(context).getReceiveServer(context, account).refresh(inbox);
            bindController();
            Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Registers file-system stats for "/" with 1000 blocks, 1000 free and 1000 available,
            // so space queries there find room.
            ShadowStatFs.registerStats("/", 1000, 1000, 1000);
            // The account holds only the one delivered mail, so the first row is that mail.
            android.database.Cursor c = context.getContentResolver().query(MailProviderContract.messages,
                    new String[] { "_id" }, "_account = ?", new String[] { String.valueOf(accountId) }, null);
            c.moveToFirst();
            final long id = c.getLong(0);
            c.close();
            final ReadThreadActivity activity = open(id);

            // The mail's one attachment is not here yet: its tap opens the attachment list.
            find(expandItem(activity), ReadActionListItem.class).performClick();
            final Intent[] started = new Intent[1];
            // A one-element array lets the lambda store the started intent, since a lambda can
            // only capture an effectively final local.
            assertTrue(await(() -> (started[0] = Shadows.shadowOf(activity).getNextStartedActivity()) != null));
            // Robolectric does not start the next activity on its own, so the attachment screen is
            // built from the captured intent.
            final ReadScreenDetailActivity screen = Robolectric.buildActivity(ReadScreenDetailActivity.class, started[0])
                    .setup().get();
            final ListView list = screen.findViewById(android.R.id.list);
            assertTrue(await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0));
            assertEquals(1, list.getAdapter().getCount());
            // The first tap on the not-yet-downloaded row starts its download.
            list.performItemClick(null, 0, 0);
            assertTrue(await(() -> ((Attachment) list.getAdapter().getItem(0)).status == AttachmentStatus.downloaded));
            Attachment file = (Attachment) list.getAdapter().getItem(0);
            assertEquals("report.zip", file.fileName);
            // The saved file must hold exactly the bytes that were delivered.
            assertArrayEquals(data, java.nio.file.Files.readAllBytes(new java.io.File(file.filePath).toPath()));

            // A second tap hands the file to a viewer, through the app's file provider.
            list.performItemClick(null, 0, 0);
            assertTrue(await(() -> (started[0] = Shadows.shadowOf(screen).getNextStartedActivity()) != null));
            assertEquals(Intent.ACTION_VIEW, started[0].getAction());
            assertEquals("com.htc.android.mail.fileprovider", started[0].getData().getAuthority());
            // The shared URI ends with the saved file's name.
            assertEquals(new java.io.File(file.filePath).getName(), started[0].getData().getLastPathSegment());
            // Back on the mail, the downloaded attachment opens at once.
            find(expandItem(activity), ReadActionListItem.class).performClick();
            assertTrue(await(() -> (started[0] = Shadows.shadowOf(activity).getNextStartedActivity()) != null));
            assertEquals(Intent.ACTION_VIEW, started[0].getAction());
            assertEquals(new java.io.File(file.filePath).getName(), started[0].getData().getLastPathSegment());
        } finally {
            greenMail.stop();
        }
    }
}
