package com.htc.android.mail.mailservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;

/**
 * Forwards the boot broadcast to MailIntentService, which sets the sync alarms again and restores
 * the notifications. Mail and MailSettings enable it only while an account exists.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent, or any action other than boot completed, is dropped.
        if (intent == null || !Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            return;
        }
        if (DebugFlags.debugLog)
            Logger.log("BootReceiver", "Mail boot receiver :" + intent.getAction());
        // The new intent carries the action only, none of the broadcast's extras.
        Intent newIntent = new Intent(intent.getAction());
        // An explicit package and class, so only MailIntentService gets it.
        newIntent.setClassName("com.htc.android.mail", "com.htc.android.mail.mailservice.MailIntentService");
        // The work runs in the service, outside onReceive.
        context.startService(newIntent);
    }
}
