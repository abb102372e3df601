/*
 * Receives a broadcast and only logs its action when debug logging is on. It starts no work and
 * changes no state.
 */
package com.htc.android.mail.mailservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;

public class MailFirstBootReceiver extends BroadcastReceiver{
    
    private static boolean logEnabled = DebugFlags.debugLog;
    
    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent != null && logEnabled)
            Logger.log("MailFirstBootReceiver", "MailFirstBootReceiver get :" + intent.getAction());
    }

}
