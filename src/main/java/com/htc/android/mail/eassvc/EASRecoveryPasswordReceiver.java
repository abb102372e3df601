/*
 * Passes every broadcast it receives on to EASAppSvc as an explicit intent, without checking the
 * action.
 */
package com.htc.android.mail.eassvc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.eassvc.account.EasCommon;
import com.htc.android.mail.eassvc.util.EasLog;

public class EASRecoveryPasswordReceiver extends BroadcastReceiver {
    private static final boolean debug = DebugFlags.debugBuild;
    private Context context = null;

    @Override
    public void onReceive(Context context, Intent intent) {

        if (DebugFlags.debugLog) EasLog.info("EASRecoveryPasswordReceiver","EASRecoveryPasswordReceiver: onReceive()");
        this.context = context;

       	// The original intent's action and extras go to the service, which decides what to do.
       	Intent explicit = EasCommon.explicitIntent(intent, context, EASAppSvc.class);
        context.startService(explicit);
    }

}
