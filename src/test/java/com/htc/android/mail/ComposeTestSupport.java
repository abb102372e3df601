/*
 * Builds the shared fixture for compose tests. setUp clears three singletons, starts a GreenMail
 * SMTP server, binds ControllerService in-process and inserts one POP3 account whose outgoing
 * server is that GreenMail; start then launches ComposeActivity for that account. The static
 * helpers supply what Robolectric does not, such as the page script's answers and the file
 * picker's result. await drives the main looper until a condition holds, failing after 20 seconds.
 */
package com.htc.android.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;

import com.htc.android.mail.mailservice.ControllerService;
import com.htc.android.mail.provider.MailProvider;
import com.htc.android.mail.provider.MailProviderContract;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;

/**
 * The compose screen under test: an account whose SMTP server is GreenMail on loopback, the
 * request engine's service bound, and the screen started on an intent. Robolectric's WebView runs
 * no script, so the tests answer the body editor's request for its HTML the way the page's script
 * would.
 */
abstract class ComposeTestSupport {

    Context context;
    GreenMail greenMail;
    long accountId;
    Account account;
    /**
     * The MIME type receivedMail gives each new mail's body part; a test may change it before
     * inserting.
     */
    String originalType = "text/html";
    /**
     * Kept so tearDown can take a started screen through pause, stop and destroy; null until start
     * runs.
     */
    ActivityController<ComposeActivity> controller;

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(MailProvider.class, "mail");
        context = RuntimeEnvironment.getApplication();
        // Resets the static instance of the pool, its lookup and the request controller by
        // reflection, so each test builds fresh ones against the new provider.
        for (String[] f : new String[][] { { "AccountPool", "instance" }, { "AccountPool$AccountLookup", "instance" },
                { "RequestController", "instance" } }) {
            Field field = Class.forName("com.htc.android.mail." + f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // dynamicPort lets GreenMail pick a free port, which is then read back into the account's
        // _outport.
        greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        greenMail.start();
        // The login the account below uses for SMTP authentication.
        greenMail.setUser("ann@localhost", "ann", "secret");
        // The service is created here, and its binder is registered so any bindService call for
        // ControllerService gets it back directly.
        ControllerService service = Robolectric.buildService(ControllerService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, ControllerService.class), service.onBind(new Intent()));

        ContentValues values = new ContentValues();
        values.put("_name", "Ann");
        values.put("_desc", "Ann");
        values.put("_emailaddress", "ann@localhost");
        values.put("_protocol", Account.POP3);
        values.put("_inserver", "127.0.0.1");
        values.put("_outserver", "127.0.0.1");
        values.put("_outport", greenMail.getSmtp().getPort());
        values.put("_username", "ann");
        values.put("_outusername", "ann");
        // Scrambled, the form the account row stores passwords in.
        values.put("_outpassword", Account.scrambleString("secret"));
        MailUtils.applyDefaultValues(values, context);
        // Put after applyDefaultValues so these two win over any values the defaults wrote: plain
        // SMTP to GreenMail, with authentication.
        values.put("_useSSLout", 0);
        values.put("_smtpauth", 1);
        accountId = ContentUris.parseId(Account.insertAccount(context, values));
        account = AccountPool.AccountLookup.getAccount(context, accountId);
    }

    @After
    public void tearDown() {
        // Null when the test never called start.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Stops the server so its port and threads do not outlive the test.
        greenMail.stop();
    }

    ComposeActivity start(Intent intent) {
        intent.setClass(context, ComposeActivity.class);
        intent.putExtra("accountID", accountId);
        // setup takes the activity through create, start, post-create, resume and visible; idling
        // the main looper then runs what those steps posted.
        controller = Robolectric.buildActivity(ComposeActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** The page script's answer to the body editor's last request for its HTML. */
    static void answerBody(ComposeActivity activity, String html) throws Exception {
        // The editor WebView is the container's first child.
        ViewGroup container = (ViewGroup) activity.findViewById(R.id.web_body_text_container);
        answer((android.webkit.WebView) container.getChildAt(0), html);
    }

    /** The quoted view's page script answering with what the view was loaded with. */
    static void answerQuoted(ComposeActivity activity) throws Exception {
        answer(activity.bodyEditText, shadowOf(activity.bodyEditText).getLastLoadDataWithBaseURL().data);
    }

    @SuppressWarnings("unchecked")
    private static void answer(android.webkit.WebView view, String html) throws Exception {
        ShadowWebView webView = shadowOf(view);
        // Polls for up to ten seconds for the page to be asked for its HTML, idling the main
        // looper between checks so work posted there can make the request.
        long end = System.currentTimeMillis() + 10000;
        ValueCallback<String> callback;
        while ((callback = webView.getLastEvaluatedJavascriptCallback()) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull("the page is asked for its HTML", callback);
        // The reply is a JSON object whose bodyHTML field holds the markup as given, unescaped, so
        // callers pass markup without double quotes or backslashes.
        callback.onReceiveValue("{\"bodyHTML\":\"" + html + "\"}");
    }

    /** The host's part once the body editor's page is drawn: its onPageFinished, then its first picture. */
    static void showEditor(ComposeActivity activity) {
        ViewGroup container = (ViewGroup) activity.findViewById(R.id.web_body_text_container);
        android.webkit.WebView editor = (android.webkit.WebView) container.getChildAt(0);
        // onPageFinished goes first; the picture listener is then built on the screen's bodyEditor
        // and receives a null picture.
        shadowOf(editor).getWebViewClient().onPageFinished(editor, "file:///android_asset/");
        new NewPictureListener(activity.bodyEditor).onNewPicture(editor, null);
    }

    /** Attach, File, and the file picker's answer with the file. */
    static void attachFile(ComposeActivity activity, java.io.File file) throws Exception {
        int count = activity.attachmentCount;
        // The source list's last row is clicked, and the picker intent it started is answered with
        // RESULT_OK and the path in an "output" string array.
        shadowOf(activity).clickMenuItem(5);
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.ListView sources = ((android.app.AlertDialog) ((android.app.DialogFragment) activity
                .getFragmentManager().findFragmentByTag("dialog_tag")).getDialog()).getListView();
        sources.performItemClick(null, sources.getCount() - 1, 0);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(picker, android.app.Activity.RESULT_OK,
                new Intent().putExtra("output", new String[] { file.getPath() }));
        // Waits for one more attachment than before the click, so files already attached do not
        // satisfy the wait.
        await("the file is attached", () -> activity.attachmentCount == count + 1);
    }

    /** The content of the sent mail's attachment of the name, or null. */
    static String attached(MimeMessage mail, String fileName) throws Exception {
        // The sent mail must be multipart or the cast throws ClassCastException; parts are matched
        // by exact file name.
        jakarta.mail.Multipart multipart = (jakarta.mail.Multipart) mail.getContent();
        for (int i = 0; i < multipart.getCount(); i++) {
            if (fileName.equals(multipart.getBodyPart(i).getFileName())) {
                // Decodes the bytes with the platform's default charset.
                return new String(multipart.getBodyPart(i).getInputStream().readAllBytes());
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds. */
    static void await(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Checks after each idle and sleeps 50 ms between tries; on timeout the AssertionError
        // names what was awaited.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out: " + what);
    }

    /** Runs the due work of every looper (main, the filter's and the screen's search threads), as far as it leads. */
    static void idleLoopers() {
        // Three passes, because work run on one looper can post new work to another; loopers whose
        // threads have ended are skipped.
        for (int pass = 0; pass < 3; pass++) {
            for (Looper looper : org.robolectric.shadows.ShadowLooper.getAllLoopers()) {
                if (looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
        }
    }

    /**
     * Returns the cursor open; the caller closes it.
     */
    Cursor messagesIn(Mailbox mailbox) {
        return context.getContentResolver().query(MailProviderContract.messages,
                new String[] { "_id", "_subject", "_to" }, "_mailboxId = ?",
                new String[] { String.valueOf(mailbox.getMailboxId()) }, null);
    }

    /** A received mail in the inbox, with a text body and optionally a file. */
    long receivedMail(String subject, String from, String fromEmail, String to, String cc, String fileName) {
        ContentValues v = new ContentValues();
        v.put("_account", accountId);
        v.put("_mailboxId", account.getInboxMailbox().getMailboxId());
        v.put("_subject", subject);
        v.put("_from", from);
        v.put("_fromEmail", fromEmail);
        v.put("_to", to);
        v.put("_cc", cc);
        // A fixed date for both columns keeps the rows the same on every run.
        v.put("_date", 1583402400000L);
        v.put("_internaldate", 1583402400000L);
        v.put("_done", 1);
        long id = ContentUris.parseId(context.getContentResolver().insert(MailProviderContract.messages, v));
        // The body part points back to the message by its new id and takes its type from
        // originalType.
        ContentValues part = new ContentValues();
        part.put("_message", id);
        part.put("_account", accountId);
        part.put("_mimetype", originalType);
        part.put("_text", "<div>Original words</div>");
        context.getContentResolver().insert(MailProviderContract.parts, part);
        if (fileName != null) {
            // The file is written under the app's external files directory, and its row records
            // that path and the file's actual length.
            java.io.File file = new java.io.File(context.getExternalFilesDir(null), fileName);
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
                out.write("file contents".getBytes());
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
            ContentValues att = new ContentValues();
            att.put("_message", id);
            att.put("_account", accountId);
            att.put("_mimetype", "text/plain");
            att.put("_filename", fileName);
            att.put("_filepath", file.getPath());
            att.put("_filesize", file.length());
            att.put("_contenttype", StorageType.ATTACHMENT);
            context.getContentResolver().insert(MailProviderContract.parts, att);
        }
        return id;
    }

    ComposeActivity startOn(String command, long messageId) {
        Intent intent = new Intent(Intent.ACTION_MAIN,
                ContentUris.withAppendedId(MailProviderContract.messages, messageId));
        // The message URI names the original mail, and the cmd extra, such as reply or replyall in
        // the tests, selects how the screen opens it.
        intent.putExtra("cmd", command);
        return start(intent);
    }
}
