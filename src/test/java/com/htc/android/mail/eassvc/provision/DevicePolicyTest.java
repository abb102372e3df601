package com.htc.android.mail.eassvc.provision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.htc.android.mail.eassvc.EASAppSvc;
import com.htc.android.mail.eassvc.EasServiceAccounts;
import com.htc.android.mail.eassvc.pim.EasPimService;
import com.htc.android.mail.provider.MailProvider;
import com.microsoft.exchange.ActiveSyncServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * A server policy that asks for a device password stops the sync until the Exchange device
 * administrator is active; the policy screen's apply call then provisions the account and puts
 * the password rules on the device through the administrator.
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

    @Test
    public void policyIsAppliedThroughTheDeviceAdminOnceItIsActive() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MailProvider.class, "mail");
        long accountId = server.insertAccount(app);
        EasServiceAccounts.forget();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.READ_SYNC_SETTINGS);
        server.policy.put("DevicePasswordEnabled", "1");
        server.policy.put("AlphanumericDevicePasswordRequired", "1");
        server.policy.put("MinDevicePasswordComplexCharacters", "2");
        server.policy.put("MinDevicePasswordLength", "6");
        server.policy.put("MaxDevicePasswordFailedAttempts", "8");
        server.policy.put("MaxInactivityTimeDeviceLock", "300");
        EASAppSvc service = Robolectric.buildService(EASAppSvc.class).create().get();
        assertTrue(service.waitForInitComplete());
        EasPimService binder = EasPimService.EasPimServiceStub.asInterface(service.onBind(new Intent()));

        assertFalse(service.syncMailWith(accountId, null));
        assertTrue(server.requestsOf("Sync").isEmpty());

        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(app, EASDeviceAdmin.class);
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).setActivePasswordSufficient(true);
        binder.registerAccount(binder.getAccount(accountId));

        assertEquals(6, dpm.getPasswordMinimumLength(admin));
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC, dpm.getPasswordQuality(admin));
        assertEquals(8, dpm.getMaximumFailedPasswordsForWipe(admin));
        assertEquals(300000L, dpm.getMaximumTimeToLock(admin));
        assertTrue(service.syncMailWith(accountId, null));
        List<ActiveSyncServer.Request> syncs = server.requestsOf("Sync");
        assertTrue(syncs.get(syncs.size() - 1).headers.get("x-ms-policykey").startsWith("final"));
    }
}
