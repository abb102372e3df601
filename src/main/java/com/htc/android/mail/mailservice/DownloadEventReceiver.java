/*
 * Relays DownloadManager's download-complete and notification-clicked broadcasts to
 * MailIntentService. Both branches copy the whole intent, extras included, and only retarget it to
 * that service class. Other actions are dropped.
 */
package com.htc.android.mail.mailservice;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;

public class DownloadEventReceiver extends BroadcastReceiver{
    
    @Override
    public void onReceive(Context context, Intent intent) {
        //if download complete
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {   
            if (DebugFlags.debugLog)
                Logger.log("DownloadEventReceiver", "DownloadManager ACTION_DOWNLOAD_COMPLETE receiver");   
            // The copy keeps the broadcast's extras, such as the download id, so MailIntentService
            // receives the same data the system sent.
            Intent newIntent = new Intent(intent);
            newIntent.setClassName("com.htc.android.mail", "com.htc.android.mail.mailservice.MailIntentService");
            context.startService(newIntent);
        }
        //if download notification is clicked
        else if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(intent.getAction())) {
            if (DebugFlags.debugLog)
                Logger.log("DownloadEventReceiver","DownloadManager ACTION_NOTIFICATION_CLICKED receiver");
            Intent newIntent = new Intent(intent);
            newIntent.setClassName("com.htc.android.mail", "com.htc.android.mail.mailservice.MailIntentService");
            context.startService(newIntent);
        }
    }

}
