/*
 * Receiver that reads the action of each broadcast it gets and logs it under the provider list
 * screen's tag when debug logging is enabled.
 */
package com.htc.android.mail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class HuxSyncReceiver2 extends BroadcastReceiver {

final ProviderListScreen screen;

    HuxSyncReceiver2(ProviderListScreen providerlistscreen) {
        super();
        screen = providerlistscreen;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String s = intent.getAction();
        if (DebugFlags.debugLog) {
            Logger.log("ProviderListScreen", (new StringBuilder()).append("HUX broadcast received action=").append(s).toString());
        }
        if (!"com.htc.mail.SYNC_HUX_ACCOUNT".equals(s)) {
        }
    }

}
