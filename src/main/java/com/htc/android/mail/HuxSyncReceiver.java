/*
 * Reacts to the SYNC_HUX_ACCOUNT broadcast by showing a syncing progress dialog and starting the
 * asynchronous HuxProvController account-sync task. This happens only when the device flag check
 * passes, the account sync flag is set, and the network is ready. Other actions are ignored.
 */
package com.htc.android.mail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.htc.android.mail.huxservice.HuxProvController;
import com.htc.android.mail.util.DialogUtil;

class HuxSyncReceiver extends BroadcastReceiver {
	    final MultipleActivitiesMain outer;

    HuxSyncReceiver(MultipleActivitiesMain multipleActivitiesMain) {
        this.outer = multipleActivitiesMain;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (MultipleActivitiesMain.DEBUG) {
            Logger.info(MultipleActivitiesMain.TAG, "Hux Action>" + action + ", broadcastReceiver in foreground>"
                    + outer.resumed2);
        }
        // The action is compared as a literal string; other broadcasts to this receiver pass
        // through.
        if ("com.htc.mail.SYNC_HUX_ACCOUNT".equals(action)) {
            if (DebugFlags.isDeviceFlagOne()) {
            if (DebugFlags.isDeviceFlagOne()) {
            if (Account.isAccountSyncFlag(outer.appContext)){
                // If the network is not ready, no dialog is shown and no sync starts, and nothing
                // here retries. Dialog id 1007 is the non-cancelable progress dialog built by
                // MainDialogFactory. The task receives the app context and the activity's main
                // handler reference.
                if (DeviceUtils.isNetworkReady(outer.appContext)) {
                    // Show syncing dialog
                    DialogUtil.showDialogFragment(outer.getFragmentManager(),
                            1007,
                            null, outer.permissionCallback);
                    // Starts task
                    new HuxProvController.SyncHuxAccountsTask()
                            .execute(outer.appContext, outer.mainHandlerRef);
                }
            }
            }
            }
        }
    }
}
