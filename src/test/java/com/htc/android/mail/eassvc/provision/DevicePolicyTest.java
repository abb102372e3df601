package com.htc.android.mail.eassvc.provision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.htc.android.mail.easclient.EASPolicyConfirmDialog;
import com.htc.android.mail.eassvc.EASAppSvc;
import com.htc.android.mail.eassvc.EasServiceAccounts;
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
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/**
 * A server policy that asks for a device password after setup stops the sync until the Exchange
 * device administrator is active: its notification opens the policy screen, where the user agrees
 * and the system activates the administrator and takes a password; the screen's apply call then
 * provisions the account, puts the password rules on the device and asks for the sync again.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicePolicyTest {
    private ActiveSyncServer server;

    @Before
    public void setUp() throws Exception {
        server = new ActiveSyncServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The assert names the awaited state when the 20 seconds run out.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Runs main-looper tasks posted by background work. The sleep gives those threads time
            // to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void passwordPolicyAfterSetupIsAgreedToFromItsNotificationAndTheSyncGoesOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MailProvider.class, "mail");
        long accountId = server.insertAccount(app);
        EasServiceAccounts.forget();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.READ_SYNC_SETTINGS);
        EASAppSvc service = Robolectric.buildService(EASAppSvc.class).create().get();
        // Syncing before init has completed would race the service's setup.
        assertTrue(service.waitForInitComplete());
        // Later bindService calls for EASAppSvc get this instance's binder, not a new service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, EASAppSvc.class), service.onBind(new Intent()));
        // With no password policy yet, the first sync succeeds.
        assertTrue(service.syncMailWith(accountId, null));

        // after setup the server asks for a device password, and the Exchange admin is not active
        server.policy.put("DevicePasswordEnabled", "1");
        server.policy.put("AlphanumericDevicePasswordRequired", "1");
        server.policy.put("MinDevicePasswordComplexCharacters", "2");
        server.policy.put("MinDevicePasswordLength", "6");
        server.policy.put("MaxDevicePasswordFailedAttempts", "8");
        server.policy.put("MaxInactivityTimeDeviceLock", "300");
        server.addMail("1", "After the policy", "bob@example.org", "Hello");
        // Counted before the sync, so exactly one Sync request must go out even though the sync
        // fails.
        int syncs = server.requestsOf("Sync").size();
        assertFalse(service.syncMailWith(accountId, null));
        assertEquals(syncs + 1, server.requestsOf("Sync").size());

        // the policy notification opens the policy screen, which asks the user and then the system
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(-1024);
        Intent confirm = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(EASPolicyConfirmDialog.class.getName(), confirm.getComponent().getClassName());
        EASPolicyConfirmDialog policy = Robolectric.buildActivity(EASPolicyConfirmDialog.class, confirm).setup().get();
        // The question dialog is shown asynchronously.
        waitFor("the policy question", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(app, EASDeviceAdmin.class);
        // A one-element array lets the lambda hand back the intent it found.
        Intent[] asked = new Intent[1];
        waitFor("the device admin screen", () -> (asked[0] = shadowOf(policy).getNextStartedActivity()) != null);
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, asked[0].getAction());
        // The shadow plays the system's part: the admin is active before the screen gets the
        // result.
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(policy).receiveResult(asked[0], Activity.RESULT_OK, null);
        waitFor("the password screen", () -> (asked[0] = shadowOf(policy).getNextStartedActivity()) != null);
        // The password must count as sufficient before the password screen's result comes back.
        shadowOf(dpm).setActivePasswordSufficient(true);
        shadowOf(policy).receiveResult(asked[0], Activity.RESULT_OK, null);
        waitFor("the policy applied", policy::isFinishing);

        // These values come from the server policy. MaxInactivityTimeDeviceLock of 300 seconds
        // becomes 300000 ms.
        assertEquals(6, dpm.getPasswordMinimumLength(admin));
        // AlphanumericDevicePasswordRequired "1" maps to alphanumeric quality.
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC, dpm.getPasswordQuality(admin));
        assertEquals(8, dpm.getMaximumFailedPasswordsForWipe(admin));
        assertEquals(300000L, dpm.getMaximumTimeToLock(admin));
        // the applied policy asks the system to sync the mail again, which brings the new mail
        assertEquals(1, ShadowContentResolver.getStatus(new android.accounts.Account("alice@example.org",
                "com.htc.android.mail.eas"), "mail").syncRequests);
        // This sync now succeeds and brings the mail added after setup.
        assertTrue(service.syncMailWith(accountId, null));
        Cursor c = app.getContentResolver().query(MailProviderContract.messages, null, "_subject = ?",
                new String[] {"After the policy"}, null);
        assertEquals(1, c.getCount());
        c.close();
    }
}
