package com.htc.android.mail.eassvc.provision;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.htc.android.mail.eassvc.util.EasLog;

/**
 * The device administrator through which the Exchange policy is enforced (password rules, lock
 * time, wipe). A password change re-checks the policy of every account.
 */
public class EASDeviceAdmin extends DeviceAdminReceiver {
    private static final String TAG = "EASDeviceAdmin";

    @Override
    public void onEnabled(Context context, Intent intent) {
        EasLog.info(TAG, "onEnabled");
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        EasLog.info(TAG, "onDisabled");
    }

    @Override
    public void onPasswordChanged(Context context, Intent intent) {
        EasLog.info(TAG, "onPasswordChanged");
        // Starts EASAppSvc; that run re-checks each account's policy against the new password.
        Intent sync = new Intent("com.htc.android.mail.intent.startSync");
        sync.setClassName(context, "com.htc.android.mail.eassvc.EASAppSvc");
        context.startService(sync);
    }

    /**
     * True when the password this admin set an expiration for has expired. With no expiration set
     * yet (a policy that asks for one just arrived), the admin sets it to expDays days.
     */
    public static boolean isPasswordExpired(Context context, int expDays) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(context, EASDeviceAdmin.class);
        // Without an active admin the expiration can be neither read nor set, so this reports not
        // expired.
        if (dpm == null || !dpm.isAdminActive(admin)) {
            return false;
        }
        long expiration = dpm.getPasswordExpiration(admin);
        // 0 means no expiration is set. This call sets one and reports not expired this time.
        if (expiration == 0L) {
            // 24L keeps the product in long: 90 days is 7,776,000,000 ms, beyond int range.
            dpm.setPasswordExpirationTimeout(admin, expDays * 24L * 60 * 60 * 1000);
            return false;
        }
        return expiration < System.currentTimeMillis();
    }
}
