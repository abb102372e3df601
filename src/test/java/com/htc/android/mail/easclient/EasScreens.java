package com.htc.android.mail.easclient;

import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.eassvc.EASAppSvc;
import com.htc.android.mail.provider.MailProvider;
import com.htc.android.mail.provider.MailProviderContract;
import com.microsoft.exchange.ActiveSyncServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.concurrent.Callable;

/**
 * What the Exchange screens need under Robolectric: the mail provider, the Exchange service
 * started and handed to every bindService, and a wait that runs the main looper while the
 * screens' worker threads talk to the ActiveSync stand-in on loopback.
 */
final class EasScreens {
    /** The service of the running test, for the account manager's part. */
    static EASAppSvc current;
    final Application app = RuntimeEnvironment.getApplication();
    EASAppSvc service;

    EasScreens() {
        Robolectric.setupContentProvider(MailProvider.class, "mail");
        // the service skips its requests without the network permission, and its binder
        // refuses callers that can't read the sync settings
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.READ_SYNC_SETTINGS);
    }

    /** An Exchange account of the server's user, as setup leaves it. */
    long addAccount(ActiveSyncServer server) {
        ContentValues v = new ContentValues();
        // Protocol 4 is the Exchange account type the service loads.
        v.put("_protocol", 4);
        v.put("_desc", "Work");
        v.put("_emailaddress", "alice@example.org");
        v.put("_inserver", server.address());
        // The test server listens on plain loopback, so SSL is off.
        v.put("_useSSLin", 0);
        v.put("_username", server.user);
        // The password column holds the scrambled form, as setup writes it.
        v.put("_password", Account.scrambleString(server.password));
        v.put("_easDomain", "");
        v.put("_easSvrProtocol", "14.1");
        v.put("_easDeviceID", "dev42");
        v.put("_easDeviceType", "Android");
        v.put("_del", -1);
        Uri uri = app.getContentResolver().insert(MailProviderContract.accounts, v);
        long id = Long.parseLong(uri.getLastPathSegment());
        // the account cache outlives a test
        AccountPool.getInstance(app).removeAccount(id);
        return id;
    }

    /** Starts the Exchange service on the accounts there are now and binds every screen to it. */
    EASAppSvc startService() throws Exception {
        // the account list is static: this service loads its own accounts
        java.lang.reflect.Field list = EASAppSvc.class.getDeclaredField("accountList");
        list.setAccessible(true);
        // Because the list is static, a list from an earlier test would keep the service from
        // seeing this test's accounts.
        list.set(null, null);
        service = Robolectric.buildService(EASAppSvc.class).create().get();
        // The accounts must be loaded before any screen binds to the service.
        assertTrue(service.waitForInitComplete());
        // ExchangeAuthenticatorHost reaches the authenticator through this field.
        current = service;
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, EASAppSvc.class), service.onBind(new Intent()));
        return service;
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The deadline uses the wall clock because the worker threads and loopback server run in
        // real time, not on the looper.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Idling each round runs the main-thread callbacks the workers posted before the
            // condition is checked.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // With a 20 ms pause, the wait takes at most about 1000 rounds in 20 seconds.
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }
}
