/*
 * Sends a mail from an ActiveSync account end to end. The test creates the Exchange service and
 * the engine service under Robolectric and registers their binders, so bindService on either
 * intent reaches these instances. It then adds an account pointing at a local ActiveSync server,
 * fills in the compose screen and sends. The WebView's request for the body HTML is answered by
 * hand. Finally the test polls until the server holds one MIME message and the outbox is empty,
 * and checks that message's recipient, subject and body.
 */
package com.htc.android.mail.mailservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;

import com.htc.android.mail.AccountPool;
import com.htc.android.mail.ComposeActivity;
import com.htc.android.mail.R;
import com.htc.android.mail.easclient.SyncStatusHost;
import com.htc.android.mail.eassvc.EASAppSvc;
import com.htc.android.mail.eassvc.EasServiceAccounts;
import com.microsoft.exchange.ActiveSyncServer;
import com.htc.android.mail.provider.MailProvider;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.lib1.cc.widget.recipientblock.RecipientBlock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A mail written on the compose screen of an Exchange account goes from the outbox through the
 * engine to the Exchange service, which sends it with ActiveSync SendMail (the stand-in server on
 * loopback).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncStatusHost.class)
public class ExchangeSendTest {

    @Test
    public void composedMailOfAnExchangeAccountGoesOutWithSendMail() throws Exception {
        // Must come before the provider is installed, so the singletons are built on this test's
        // provider.
        EngineTestState.reset();
        Robolectric.setupContentProvider(MailProvider.class, "mail");
        Application context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        ActiveSyncServer server = new ActiveSyncServer();
        try {
            EasServiceAccounts.forget();
            shadowOf(context).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.READ_SYNC_SETTINGS,
                    Manifest.permission.READ_CONTACTS);
            EASAppSvc exchange = Robolectric.buildService(EASAppSvc.class).create().get();
            // Initialisation has to finish before the service's binder is handed out and accounts
            // are added.
            assertTrue(exchange.waitForInitComplete());
            // From here on, binding to EASAppSvc from anywhere in the app returns this instance's
            // binder.
            shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(new Intent(context, EASAppSvc.class),
                    new ComponentName(context, EASAppSvc.class), exchange.onBind(new Intent()));
            ControllerService engine = Robolectric.buildService(ControllerService.class).create().get();
            shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(new Intent(context, ControllerService.class),
                    new ComponentName(context, ControllerService.class), engine.onBind(new Intent()));
            // the account as setup has the service make it, with its default folders (the Outbox among them)
            Bundle account = new Bundle();
            account.putString("emailAddr", server.user + "@example.org");
            account.putString("serverAddr", server.address());
            account.putString("username", server.user);
            account.putString("password", server.password);
            // The new account's id comes back in the result bundle under
            // "extra.htc.eas.account_id".
            long accountId = exchange.addAccount2(account, true).getLong("extra.htc.eas.account_id");

            // The compose screen is opened for the new account through its "accountID" extra.
            ComposeActivity compose = Robolectric.buildActivity(ComposeActivity.class, new Intent(Intent.ACTION_MAIN)
                    .setClass(context, ComposeActivity.class).putExtra("accountID", accountId)).setup().get();
            ((RecipientBlock) compose.findViewById(R.id.recipient_block_to)).getInputTextView().setText("dora@example.org");
            ((EditText) compose.findViewById(R.id.subject_text)).setText("Quarterly numbers");
            // The menu item with id 1 starts the send, which first asks the body editor for its
            // HTML.
            shadowOf(compose).clickMenuItem(1);
            // the body editor's page script answers the request for its HTML (Robolectric's WebView runs none)
            WebView body = (WebView) ((ViewGroup) compose.findViewById(R.id.web_body_text_container)).getChildAt(0);
            ValueCallback<String> answer = null;
            // Polls for up to 10 seconds, running the main looper every 20 ms, until the WebView
            // shadow has captured a script callback.
            for (long end = System.currentTimeMillis() + 10000; answer == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
                shadowOf(Looper.getMainLooper()).idle();
                answer = shadowOf(body).getLastEvaluatedJavascriptCallback();
            }
            assertNotNull(answer);
            // Hands back the JSON the editor's page would return, with the body under "bodyHTML";
            // the send carries on from this answer.
            answer.onReceiveValue("{\"bodyHTML\":\"<div>See the sheet.</div>\"}");

            // the sent mail leaves the outbox
            long outbox = AccountPool.AccountLookup.getAccountById(context, accountId).getOutboxMailbox().getMailboxId();
            boolean sent = false;
            // Polls for up to 20 seconds, since the engine and the Exchange service work off the
            // main thread.
            for (long end = System.currentTimeMillis() + 20000; !sent && System.currentTimeMillis() < end; Thread.sleep(20)) {
                shadowOf(Looper.getMainLooper()).idle();
                Cursor c = resolver.query(MailProviderContract.messages, new String[] { "_id" }, "_mailboxId = ?",
                        new String[] { String.valueOf(outbox) }, null);
                // Both conditions are required: the server must have received MIME, and the outbox
                // must have no row left. A message still in the outbox after delivery, or one gone
                // from it before delivery, is not yet a finished send.
                sent = !server.sentMime.isEmpty() && !c.moveToFirst();
                c.close();
            }
            assertTrue(sent);
            // Exactly one message, so the mail was not sent twice.
            assertEquals(1, server.sentMime.size());
            String mime = new String(server.sentMime.get(0), "UTF-8");
            assertTrue(mime, mime.contains("dora@example.org"));
            assertTrue(mime, mime.contains("Subject: Quarterly numbers"));
            assertTrue(mime, mime.contains("See the sheet."));
        } finally {
            // Stopped in finally so the server does not outlive a failed test.
            server.stop();
        }
    }
}
