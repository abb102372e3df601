/*
 * Tests of direct push against a local test server. Each test makes an account on the server with
 * push as its schedule, runs one mail sync through the service, then starts the push service from
 * the intent that the sync's end sent. The tests poll the server's recorded Ping requests and the
 * shadow resolver's sync status. They check that new mail leads to a sync request naming its
 * folder, and that each Ping's heartbeat follows the account setting or the bound the server
 * returns. tearDown destroys the push service, if one was started, before stopping the server so
 * no Ping is left pending.
 */
package com.htc.android.mail.easdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;

import com.htc.android.mail.eassvc.EASAppSvc;
import com.htc.android.mail.eassvc.EasServiceAccounts;
import com.htc.android.mail.eassvc.pim.EASOptions;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * With push as the account's schedule, the end of a sync restarts direct push: the Ping holds
 * at the server until new mail comes, and the change it reports makes a sync request for the
 * changed folder.
 */
@RunWith(RobolectricTestRunner.class)
public class DirectPushTest {
    private ActiveSyncServer server;
    private ServiceController<EASDirectpush> push;

    @Before
    public void setUp() throws Exception {
        server = new ActiveSyncServer();
    }

    @After
    public void tearDown() {
        if (push != null) {
            push.destroy();
        }
        server.stop();
    }

    /**
     * Polls up to 500 times, 20 ms apart, for about 10 seconds in all. It returns the final check,
     * so callers can assert it with a message.
     */
    private static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    /**
     * An account with push as its schedule and the given heartbeat (seconds, 0 the default) ends a
     * sync; push starts from the intent that restarts it.
     */
    private void startPushAfterSync(int heartbeat) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The mail provider is registered before the account is inserted, so the account row and
        // the heartbeat update go into it.
        Robolectric.setupContentProvider(MailProvider.class, "mail");
        long accountId = server.insertAccount(app);
        ContentValues v = new ContentValues();
        // The heartbeat is written onto the row that was just inserted. With 0 the first test's
        // Ping carries 480.
        v.put("_easHeartBeatInternal", heartbeat);
        app.getContentResolver().update(ContentUris.withAppendedId(MailProviderContract.accounts, accountId), v, null, null);
        EasServiceAccounts.forget();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        ContentResolver.setMasterSyncAutomatically(true);
        // The active network is reported as Wi-Fi with internet access, together with master sync
        // turned on above.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        EASAppSvc service = Robolectric.buildService(EASAppSvc.class).create().get();
        assertTrue(service.waitForInitComplete());
        EASOptions options = new EASOptions(14.1);
        // Value 1 is written into all three schedules, so push applies at peak and off-peak times
        // alike.
        options.syncSchedule = options.peakSchedule = options.offPeakSchedule = 1;
        service.setSyncOptions2(accountId, options);

        assertTrue(service.syncMailWith(accountId, null));
        Intent start = null;
        // All started services are drained and the last one aimed at the push service is kept.
        // Starts of other services are skipped.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent() != null && EASDirectpush.class.getName().equals(i.getComponent().getClassName())) {
                start = i;
            }
        }
        assertNotNull("the sync's end restarts direct push", start);
        // The service is created and given one start command, with flags 0 and start id 1.
        push = Robolectric.buildService(EASDirectpush.class, start).create().startCommand(0, 1);
    }

    private String heartbeatOfPing(int index) throws Exception {
        // Decodes the body of the Ping at that index, in the order the server received them, and
        // reads its HeartbeatInterval text.
        return ActiveSyncServer.text(ActiveSyncServer.decode(server.requestsOf("Ping").get(index).body).get("Ping"), "HeartbeatInterval");
    }

    @Test
    public void newMailReportedByPingRequestsASyncOfItsFolder() throws Exception {
        startPushAfterSync(0);

        assertTrue("ping sent", waitFor(() -> !server.requestsOf("Ping").isEmpty()));
        Account account = new Account(server.user + "@example.org", "com.htc.android.mail.eas");
        // The wait lets the held Ping settle. A sync request before any mail arrives would fail
        // the next assert.
        Thread.sleep(200);
        assertEquals(0, ShadowContentResolver.getStatus(account, "mail", true).syncRequests);
        // The mail goes into folder "1", the id that the sync extras below must name.
        server.addMail("1", "Urgent", "bob@example.org", "Call me");

        assertTrue("sync requested", waitFor(() -> ShadowContentResolver.getStatus(account, "mail", true).syncRequests > 0));
        Bundle extras = ShadowContentResolver.getStatus(account, "mail", true).syncExtras;
        // The changed folder's id arrives as the first entry of the collection id list, with the
        // extra that marks the sync as pushed.
        assertEquals("1", extras.getString("eas_dp.parameter.collection_id_list0"));
        assertTrue(extras.getBoolean("extra.isDirectpush"));
        assertEquals("480", heartbeatOfPing(0));
    }

    /** A heartbeat the server won't take (status 5) is replaced by the bound it gives, and the ping goes again. */
    @Test
    public void heartbeatOutOfRangeIsRetriedWithTheServersBound() throws Exception {
        // A 30-second heartbeat is below what the server takes: the first Ping carries 30, and the
        // retry carries 60.
        startPushAfterSync(30);

        assertTrue("second ping", waitFor(() -> server.requestsOf("Ping").size() >= 2));
        assertEquals("30", heartbeatOfPing(0));
        assertEquals("60", heartbeatOfPing(1));
    }
}
