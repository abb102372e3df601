/*
 * Forwards the CUSTOMIZATION_CHANGE broadcast to MailIntentService as a fresh intent that carries
 * only the action, so extras are dropped. Other actions are ignored.
 */
package com.htc.android.mail.mailservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;

public class CustomizationChangedReceiver extends BroadcastReceiver{
    /**
     * Read once when the class loads, so toggling the debug flag later has no effect here.
     */
    private static boolean logEnabled = DebugFlags.debugLog;
    
    @Override
    public void onReceive(Context context, Intent intent) {
        
        if (logEnabled) {
            Logger.log("MailCustomizationChangedReceiver","Mail Receiver get CUSTOMIZATION_CHANGE: " +intent);
        }

        if ("com.htc.intent.action.CUSTOMIZATION_CHANGE".equals(intent.getAction())) {

            Intent newIntent = new Intent(intent.getAction());

            newIntent.setClassName("com.htc.android.mail", "com.htc.android.mail.mailservice.MailIntentService");

            context.startService(newIntent);

        }
    }
}
