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
 * A mail written on the compose screen: sent over SMTP through the request engine, or kept in
 * Drafts. Robolectric's WebView runs no script, so the test answers the body editor's request for
 * its HTML the way the page's script would.
 */
@RunWith(RobolectricTestRunner.class)
public class ComposeActivityTest {

    private Context context;
    private GreenMail greenMail;
    private long accountId;
    private Account account;
    private ActivityController<ComposeActivity> controller;

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(MailProvider.class, "mail");
        context = RuntimeEnvironment.getApplication();
        for (String[] f : new String[][] { { "AccountPool", "instance" }, { "AccountPool$AccountLookup", "instance" },
                { "RequestController", "instance" } }) {
            Field field = Class.forName("com.htc.android.mail." + f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        greenMail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP));
        greenMail.start();
        greenMail.setUser("ann@localhost", "ann", "secret");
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
        values.put("_outpassword", Account.scrambleString("secret"));
        MailUtils.applyDefaultValues(values, context);
        values.put("_useSSLout", 0);
        values.put("_smtpauth", 1);
        accountId = ContentUris.parseId(Account.insertAccount(context, values));
        account = AccountPool.AccountLookup.getAccount(context, accountId);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        greenMail.stop();
    }

    private ComposeActivity start(Intent intent) {
        intent.setClass(context, ComposeActivity.class);
        intent.putExtra("accountID", accountId);
        controller = Robolectric.buildActivity(ComposeActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** The page script's answer to the body editor's last request for its HTML. */
    @SuppressWarnings("unchecked")
    private void answerBody(ComposeActivity activity, String html) throws Exception {
        ViewGroup container = (ViewGroup) activity.findViewById(R.id.web_body_text_container);
        ShadowWebView webView = shadowOf((android.webkit.WebView) container.getChildAt(0));
        long end = System.currentTimeMillis() + 10000;
        ValueCallback<String> callback;
        while ((callback = webView.getLastEvaluatedJavascriptCallback()) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull("the editor asks for its HTML", callback);
        callback.onReceiveValue("{\"bodyHTML\":\"" + html + "\"}");
    }

    /** Runs the main looper until the condition holds. */
    private void await(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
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

    private Cursor messagesIn(Mailbox mailbox) {
        return context.getContentResolver().query(MailProviderContract.messages,
                new String[] { "_id", "_subject", "_to" }, "_mailboxId = ?",
                new String[] { String.valueOf(mailbox.getMailboxId()) }, null);
    }

    @Test
    public void composedMailIsSentOverSmtp() throws Exception {
        ComposeActivity activity = start(new Intent(Intent.ACTION_MAIN));
        activity.toField.setText("bob@localhost");
        activity.subjectText.setText("Lunch");

        shadowOf(activity).clickMenuItem(1);
        answerBody(activity, "<div>See you at noon</div>");

        await("the mail reaches the SMTP server", () -> greenMail.getReceivedMessages().length == 1);
        MimeMessage sent = greenMail.getReceivedMessages()[0];
        assertEquals("Lunch", sent.getSubject());
        assertEquals("bob@localhost", sent.getAllRecipients()[0].toString());
        assertTrue(GreenMailUtil.getBody(sent).contains("See you at noon"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void savedMailGoesToDrafts() throws Exception {
        ComposeActivity activity = start(new Intent(Intent.ACTION_MAIN));
        activity.toField.setText("carol@localhost");
        activity.subjectText.setText("Plan");

        shadowOf(activity).clickMenuItem(7);
        answerBody(activity, "<div>First draft</div>");

        Mailbox drafts = account.getDraftMailbox();
        await("the draft is stored", () -> {
            Cursor c = messagesIn(drafts);
            try {
                return c.getCount() == 1;
            } finally {
                c.close();
            }
        });
        Cursor c = messagesIn(drafts);
        c.moveToFirst();
        assertEquals("Plan", c.getString(1));
        assertTrue(c.getString(2).contains("carol@localhost"));
        long draftId = c.getLong(0);
        c.close();
        Cursor parts = context.getContentResolver().query(MailProviderContract.parts, new String[] { "_text" },
                "_message = ?", new String[] { String.valueOf(draftId) }, null);
        assertTrue(parts.moveToFirst());
        assertTrue(parts.getString(0).contains("First draft"));
        parts.close();
        assertEquals(0, greenMail.getReceivedMessages().length);
    }
}
