package com.htc.android.mail.mailservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.RequestController;
import com.htc.android.mail.eassvc.EASAppSvc;
import com.htc.android.mail.eassvc.EasServiceAccounts;
import com.htc.android.mail.eassvc.account.CollectionManager;
import com.htc.android.mail.provider.MailProvider;
import com.htc.android.mail.provider.MailProviderContract;
import com.microsoft.exchange.ActiveSyncServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * An Exchange account's outbox mail goes from RequestController through the engine to the
 * Exchange service, which sends it with ActiveSync SendMail (the stand-in server on loopback).
 */
@RunWith(RobolectricTestRunner.class)
public class ExchangeSendTest {

    @Test
    public void outboxMailOfAnExchangeAccountGoesOutWithSendMail() throws Exception {
        EngineTestState.reset();
        Robolectric.setupContentProvider(MailProvider.class, "mail");
        Application context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        ActiveSyncServer server = new ActiveSyncServer();
        try {
            // the account row with its default folders, Outbox among them
            ContentValues v = new ContentValues();
            v.put("_protocol", 4);
            v.put("_desc", "Work");
            v.put("_emailaddress", "alice@example.org");
            v.put("_inserver", server.address());
            v.put("_useSSLin", 0);
            v.put("_username", "alice");
            v.put("_password", Account.scrambleString("secret"));
            v.put("_easSvrProtocol", "14.1");
            v.put("_easDeviceID", "dev42");
            v.put("_del", -1);
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            ops.add(ContentProviderOperation.newInsert(MailProviderContract.accounts).withValues(v).build());
            CollectionManager.createDefaultFolders(ops, 0, 0);
            long accountId = ContentUris.parseId(resolver.applyBatch("mail", ops)[0].uri);
            EasServiceAccounts.forget();
            shadowOf(context).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.READ_SYNC_SETTINGS);
            EASAppSvc exchange = Robolectric.buildService(EASAppSvc.class).create().get();
            assertTrue(exchange.waitForInitComplete());
            shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(new Intent(context, EASAppSvc.class),
                    new ComponentName(context, EASAppSvc.class), exchange.onBind(new Intent()));
            ControllerService engine = Robolectric.buildService(ControllerService.class).create().get();
            shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(new Intent(context, ControllerService.class),
                    new ComponentName(context, ControllerService.class), engine.onBind(new Intent()));

            ContentValues message = new ContentValues();
            message.put("_account", accountId);
            message.put("_mailboxId", AccountPool.AccountLookup.getAccountById(context, accountId)
                    .getOutboxMailbox().getMailboxId());
            message.put("_to", "dora@example.org");
            message.put("_cc", "bob@example.org");
            message.put("_subject", "Quarterly numbers");
            long messageId = ContentUris.parseId(resolver.insert(MailProviderContract.messages, message));
            ContentValues part = new ContentValues();
            part.put("_message", messageId);
            part.put("_account", accountId);
            part.put("_mimetype", "text/plain");
            part.put("_text", "See the sheet.");
            resolver.insert(MailProviderContract.parts, part);

            RequestController.getInstance(context).sendMessage(accountId, messageId, 3);

            // the service connections arrive on the main looper; the sent mail leaves the outbox
            boolean inOutbox = true;
            for (long end = System.currentTimeMillis() + 20000; inOutbox && System.currentTimeMillis() < end;) {
                shadowOf(Looper.getMainLooper()).idle();
                Cursor c = resolver.query(MailProviderContract.messages, new String[] { "_id" }, "_id = ?",
                        new String[] { String.valueOf(messageId) }, null);
                inOutbox = c.moveToFirst();
                c.close();
                Thread.sleep(20);
            }
            assertFalse(inOutbox);
            assertEquals(1, server.sentMime.size());
            String mime = new String(server.sentMime.get(0), "UTF-8");
            assertTrue(mime, mime.contains("To: dora@example.org"));
            assertTrue(mime, mime.contains("Cc: bob@example.org"));
            assertTrue(mime, mime.contains("Subject: Quarterly numbers"));
            assertTrue(mime, mime.contains("See the sheet."));
        } finally {
            server.stop();
        }
    }
}
