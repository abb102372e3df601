/*
 * Relays locale-change and package-replaced broadcasts to MailIntentService as new intents that
 * carry only the action. A null intent, or any other action, does nothing.
 */
package com.htc.android.mail.mailservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;

public class EventReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            if(DebugFlags.debugLog)
                Logger.log("EventReceiver", "Mail Event receiver :" + intent.getAction());
        } else {
            return;
        }

        if (Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction())) {
            // Only the action is copied, so extras from the system broadcast do not reach the
            // service.
            Intent newIntent = new Intent(intent.getAction());
            newIntent.setClassName("com.htc.android.mail", "com.htc.android.mail.mailservice.MailIntentService");
            context.startService(newIntent);
        } else if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            Intent newIntent = new Intent(intent.getAction());
            newIntent.setClassName("com.htc.android.mail", "com.htc.android.mail.mailservice.MailIntentService");
            context.startService(newIntent);         
        }
    }
}
