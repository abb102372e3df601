/*
 * Binds the Exchange service by the action its manifest declares and calls the returned binder the
 * way another app's proxy would, with the answer read back from a Parcel. Before each test an
 * ActiveSyncServer is created, and after the test it is stopped. The test puts that server's
 * account into the mail provider and grants permissions before it builds the service. It then
 * checks that the first transaction returns exactly that account as a Bundle.
 */
package com.htc.android.mail.eassvc.binder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import com.htc.android.mail.eassvc.EASAppSvc;
import com.htc.android.mail.eassvc.EasServiceAccounts;
import com.htc.android.mail.provider.MailProvider;
import com.microsoft.exchange.ActiveSyncServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Another app binds the Exchange service by the action the manifest declares and calls it
 * through the binder (the call and the answer cross in Parcels).
 */
@RunWith(RobolectricTestRunner.class)
public class PublicBinderTest {
    private ActiveSyncServer server;

    @Before
    public void setUp() throws Exception {
        server = new ActiveSyncServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void bindingByTheManifestActionGivesTheAccountsOfTheEngine() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MailProvider.class, "mail");
        server.insertAccount(app);
        EasServiceAccounts.forget();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.READ_SYNC_SETTINGS);

        Intent bind = new Intent("com.htc.android.mail.eassvc.EASAppSvc.bind").setPackage(app.getPackageName());
        // setPackage limits resolution to this app, so a match proves this app's manifest maps the
        // action to EASAppSvc.
        ResolveInfo info = app.getPackageManager().resolveService(bind, 0);
        assertEquals(EASAppSvc.class.getName(), info.serviceInfo.name);
        EASAppSvc service = Robolectric.buildService(EASAppSvc.class, bind).create().get();
        // onBind is called directly, so the test gets the service's binder without a
        // ServiceConnection.
        IBinder binder = service.onBind(bind);

        // the calling app's proxy: interface token, then getAccounts (the first call)
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // The token must match the descriptor the service's stub expects, or the stub rejects the
        // call instead of dispatching it.
        data.writeInterfaceToken("com.htc.lib1.HtcEasPim.eas.IEASSvc");
        // FIRST_CALL_TRANSACTION is the code of the interface's first method, getAccounts, which
        // takes no arguments after the token.
        assertTrue(binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0));
        // readException consumes the status header the stub writes ahead of the result, and
        // rethrows if the remote call failed.
        reply.readException();
        // The typed array is read as a length followed by each Bundle, the counterpart of
        // writeTypedArray.
        Bundle[] accounts = reply.createTypedArray(Bundle.CREATOR);
        data.recycle();
        reply.recycle();

        assertEquals(1, accounts.length);
        assertEquals(server.user + "@example.org", accounts[0].getString("name"));
        assertEquals("com.htc.android.mail.eas", accounts[0].getString("type"));
        assertTrue(binder instanceof EasPublicBinder);
    }
}
