/*
 * Covers how a meeting response reaches a local ActiveSyncServer. setUp resets the engine's test
 * state, installs MailProvider, clears the static account list, grants permissions, starts
 * EASAppSvc and creates an account through addAccount2. The first two tests bind this service and
 * a ControllerService to the application. A click on the read screen or a calendar intent can then
 * reach them, and the test idles the main looper until the server has received a sent mail. The
 * third test only records a response, then checks that the next syncMailWith delivers it and that
 * easTracking keeps nothing pending.
 */
package com.htc.android.mail.eassvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.htc.android.mail.MailUtils;
import com.htc.android.mail.R;
import com.htc.android.mail.RequestController;
import com.htc.android.mail.activity.ReadThreadActivity;
import com.htc.android.mail.easclient.SyncStatusHost;
import com.htc.android.mail.mailservice.ControllerService;
import com.htc.android.mail.mailservice.EngineTestState;
import com.htc.android.mail.meeting.MeetingUtil;
import com.htc.android.mail.provider.MailProvider;
import com.htc.android.mail.provider.MailProviderContract;
import com.microsoft.exchange.ActiveSyncServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * A meeting response goes to the server as a MeetingResponse, before its answer mail when that is
 * sent now, else with the next sync.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncStatusHost.class)
public class MeetingResponseTest {
    private ActiveSyncServer server;
    private Application app;
    private long accountId;
    private EASAppSvc service;

    @Before
    public void setUp() throws Exception {
        // EngineTestState is reset before any service in this test is created.
        EngineTestState.reset();
        server = new ActiveSyncServer();
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MailProvider.class, "mail");
        // The static account list is cleared before the service is built, so this service loads
        // only the account added below.
        EasServiceAccounts.forget();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.READ_SYNC_SETTINGS);
        service = Robolectric.buildService(EASAppSvc.class).create().get();
        assertTrue(service.waitForInitComplete());
        // the account as setup has the service make it, with its default folders (the Outbox among them)
        Bundle account = new Bundle();
        account.putString("emailAddr", server.user + "@example.org");
        account.putString("serverAddr", server.address());
        account.putString("username", server.user);
        account.putString("password", server.password);
        // addAccount2 returns a bundle that carries the new account's row id under
        // "extra.htc.eas.account_id", and every test addresses the account by that id.
        accountId = service.addAccount2(account, true).getLong("extra.htc.eas.account_id");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void acceptedMeetingWhoseResponseIsSentNowIsAnsweredOnTheServer() throws Exception {
        // Mapping this intent to the service's own binder means code that binds with Intent(app,
        // EASAppSvc.class) gets this same instance rather than a new one.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, EASAppSvc.class),
                new ComponentName(app, EASAppSvc.class), service.onBind(new Intent()));
        // ControllerService is built and bound to its intent the same way.
        ControllerService engine = Robolectric.buildService(ControllerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, ControllerService.class),
                new ComponentName(app, ControllerService.class), engine.onBind(new Intent()));
        // READ_CALENDAR is granted only in this test, after setUp, and before the read screen is
        // opened.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        // The returned item's serverId is both the key under which server.meetingResponses records
        // the answer and the _uid the local message gets.
        String uid = server.addMeetingRequest("1", "Team meeting", "Bob <bob@example.org>", "Agenda",
                "2024-02-01T10:00:00.000Z", "2024-02-01T11:00:00.000Z", "Room 1").serverId;
        // syncMailWith brings the meeting mail down. The query by _uid then finds the message's
        // local id and its mailbox, which the activity intent needs.
        assertTrue(service.syncMailWith(accountId, null));
        Cursor c = app.getContentResolver().query(MailProviderContract.messages, new String[] {"_id", "_mailboxId"},
                "_uid = ?", new String[] {uid}, null);
        assertTrue(c.moveToFirst());
        long messageId = c.getLong(0);
        long inboxId = c.getLong(1);
        c.close();

        // opened from the inbox's list, Accept on its meeting bar, "Send the response now" and OK
        Intent open = new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(MailProviderContract.messages, messageId))
                .setClass(app, ReadThreadActivity.class).putExtra("accountID", accountId).putExtra("mailboxId", inboxId)
                .putExtra("messageId", messageId).putExtra("sortRule", "_internaldate DESC")
                .putExtra("messageIdsUriStr", MailUtils.buildMailboxUri(accountId, inboxId, null));
        // setup() takes the activity through create, start and resume with the intent built above.
        ReadThreadActivity read = Robolectric.buildActivity(ReadThreadActivity.class, open).setup().get();
        View accept = read.findViewById(R.id.read_accept);
        // The meeting bar appears only after background work. The loop idles the main looper every
        // 10 ms, for up to 20 s, until the Accept view is shown.
        for (long end = System.currentTimeMillis() + 20000; !accept.isShown() && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(accept.isShown());
        accept.performClick();
        // Clicking Accept opens a list dialog. Position 1 is checked to hold
        // send_resp_with_comments before it is clicked, so a reordered list fails here instead of
        // sending another choice.
        AlertDialog answer = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = answer.getListView();
        assertEquals(app.getString(R.string.send_resp_with_comments), choices.getAdapter().getItem(1));
        choices.performItemClick(null, 1, 1);
        answer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Sending happens off the test thread, so this loop idles the main looper until
        // server.sentMime has an entry or 20 s pass.
        for (long end = System.currentTimeMillis() + 20000; server.sentMime.isEmpty() && System.currentTimeMillis() < end;
                Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // This is the first MIME message the server received, decoded as UTF-8.
        String mime = new String(server.sentMime.get(0), "UTF-8");
        // the answer mail, to the organizer, for the meeting's time
        assertTrue(mime, mime.contains("To: \"Bob\" <bob@example.org>") && mime.contains("DTSTART:20240201T100000Z"));
        // The server records "1" under the meeting's uid for this Accept, and the local message's
        // _meetingResp must then be 1 as well.
        assertEquals("1", server.meetingResponses.get(uid));
        Cursor answered = app.getContentResolver().query(MailProviderContract.messages, new String[] {"_meetingResp"},
                "_id = ?", new String[] {String.valueOf(messageId)}, null);
        assertTrue(answered.moveToFirst());
        assertEquals(1, answered.getInt(0));
        answered.close();
    }

    @Test
    public void aResponseTheCalendarSendsGoesToTheOrganizer() throws Exception {
        // These are the same two bindings as in the first test, set up before the calendar's
        // intent is delivered.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, EASAppSvc.class),
                new ComponentName(app, EASAppSvc.class), service.onBind(new Intent()));
        ControllerService engine = Robolectric.buildService(ControllerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, ControllerService.class),
                new ComponentName(app, ControllerService.class), engine.onBind(new Intent()));

        // the calendar's Accept on a meeting of its own, which names no time zone
        Intent answer = new Intent("com.htc.intent.action.MEETING_RESPONSE_FROM_CAL").putExtra("accountID", accountId)
                .putExtra("response", 1).putExtra("subject", "Team meeting").putExtra("organizer", "Bob <bob@example.org>")
                .putExtra("guid", "040000008200E00074C5B7101A82E008").putExtra("meetingLocation", "Room 1")
                .putExtra("dtStart", 1706781600000L).putExtra("dtEnd", 1706785200000L);
        // The intent goes straight into onStartCommand with start id 1, so no activity is involved
        // in this path.
        service.onStartCommand(answer, 0, 1);

        for (long end = System.currentTimeMillis() + 20000; server.sentMime.isEmpty() && System.currentTimeMillis() < end;
                Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // An explicit message makes it clear when the wait above timed out without a sent mail,
        // rather than failing on get(0).
        assertFalse("nothing was sent", server.sentMime.isEmpty());
        String mime = new String(server.sentMime.get(0), "UTF-8");
        // The dtStart milliseconds must appear in the answer's DTSTART in UTC form with the Z
        // suffix.
        assertTrue(mime, mime.contains("To: \"Bob\" <bob@example.org>") && mime.contains("DTSTART:20240201T100000Z"));
    }

    @Test
    public void declinedMeetingIsSentByTheNextSync() {
        // An ordinary mail is enough here, because the test needs only a local message with its
        // ids and _uid.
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
        // recordResponseOnly does not contact the server, so no response is recorded there until
        // the sync below.
        assertTrue(server.meetingResponses.isEmpty());
        assertTrue(service.syncMailWith(accountId, null));

        // The sync sends the stored decline, which the server records as "3" under the message's
        // uid.
        assertEquals("3", server.meetingResponses.get(uid));
        // After that sync, no easTracking row keeps a nonzero _meetingResp, so nothing is left
        // pending.
        Cursor pending = app.getContentResolver().query(MailProviderContract.easTracking, new String[] {"_id"},
                "_meetingResp != 0", null, null);
        assertFalse(pending.moveToFirst());
        pending.close();
    }
}
