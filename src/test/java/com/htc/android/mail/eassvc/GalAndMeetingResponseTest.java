package com.htc.android.mail.eassvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.htc.android.mail.RequestController;
import com.htc.android.mail.eassvc.pim.EASGalSearchResult;
import com.htc.android.mail.meeting.MeetingUtil;
import com.htc.android.mail.provider.MailProvider;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.server.AttachmentDownloadServer;
import com.microsoft.exchange.ActiveSyncServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.FutureTask;

/**
 * The recipient field's GAL lookup goes through the bound Exchange service to the server's
 * Search; a meeting response recorded on a meeting mail is sent by the next sync as a
 * MeetingResponse.
 */
@RunWith(RobolectricTestRunner.class)
public class GalAndMeetingResponseTest {
    private ActiveSyncServer server;
    private Application app;
    private long accountId;
    private EASAppSvc service;

    @Before
    public void setUp() throws Exception {
        server = new ActiveSyncServer();
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MailProvider.class, "mail");
        accountId = server.insertAccount(app);
        EasServiceAccounts.forget();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.READ_SYNC_SETTINGS);
        service = Robolectric.buildService(EASAppSvc.class).create().get();
        assertTrue(service.waitForInitComplete());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void galLookupOfTheRecipientFieldAsksTheServer() throws Exception {
        server.gal.add(new String[] {"Dora Diaz", "dora@example.org"});
        server.gal.add(new String[] {"Bob Brown", "bob@example.org"});
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, EASAppSvc.class), service.onBind(new Intent()));

        FutureTask<EASGalSearchResult> search = new FutureTask<EASGalSearchResult>(
                () -> AttachmentDownloadServer.searchGal(app, server.user + "@example.org", "dora"));
        new Thread(search).start();
        while (!search.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        EASGalSearchResult result = search.get();
        assertEquals("dora", ActiveSyncServer.text(ActiveSyncServer.child(ActiveSyncServer.decode(server.requestsOf("Search").get(0).body)
                .get("Search"), "Store"), "Query"));
        assertEquals(1, result.elements.size());
        assertEquals("Dora Diaz", result.elements.get(0).getDisplayName());
        assertEquals("dora@example.org", result.elements.get(0).getEmailAddress());
    }

    @Test
    public void declinedMeetingIsSentByTheNextSync() {
        server.addMail("1", "Team meeting", "bob@example.org", "Agenda");
        assertTrue(service.syncMailWith(accountId, null));
        Cursor c = app.getContentResolver().query(MailProviderContract.messages, new String[] {"_id", "_mailboxId", "_uid"},
                "_account = ?", new String[] {String.valueOf(accountId)}, null);
        assertTrue(c.moveToFirst());
        long messageId = c.getLong(0);
        long mailboxId = c.getLong(1);
        String uid = c.getString(2);
        c.close();

        // the read screen's "don't send a response" on a decline (meeting type 6)
        MeetingUtil.recordResponseOnly(6, accountId, mailboxId, messageId, app, RequestController.getInstance(app));
        assertTrue(server.meetingResponses.isEmpty());
        assertTrue(service.syncMailWith(accountId, null));

        assertEquals("3", server.meetingResponses.get(uid));
        Cursor pending = app.getContentResolver().query(MailProviderContract.easTracking, new String[] {"_id"},
                "_meetingResp != 0", null, null);
        assertFalse(pending.moveToFirst());
        pending.close();
    }
}
