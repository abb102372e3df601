/*
 * Listens for broadcasts and, when one is a connectivity change that does not report a lost
 * network, calls kick on the attachment download service it was built with. Any other action is
 * only logged when debug logging is on.
 */
package com.htc.android.mail.mailservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.htc.android.mail.Logger;
import com.htc.android.mail.MailSettings;

class AttachmentDownloadReceiver extends BroadcastReceiver {
	
	/**
	 * Kept for the receiver's lifetime, so every connectivity event reaches the same service
	 * instance.
	 */
	final AttachmentDownloadService service;
	
	AttachmentDownloadReceiver(AttachmentDownloadService s)
	{
		service = s;
	}
	
	/**
	 * When the network becomes connected, kicks the AttachmentDownloadService.
	 */
	@Override
	public void onReceive( Context context, Intent intent )
	{
        String action = intent.getAction();
        if (MailSettings.debugLog) 
        		Logger.debug("AttachmentDownloadService", "broadcast received action = " + action);
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            if (MailSettings.debugLog) 
        			Logger.debug("AttachmentDownloadService", "get CONNECTIVITY_ACTION from ConnectivityManager");
            // A missing extra defaults to false, so a broadcast without it counts as connected and
            // still kicks the service.
            boolean noConnectivity = intent.getBooleanExtra(
            		ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            if (!noConnectivity) {
                if (MailSettings.debugLog) 
                	Logger.debug("AttachmentDownloadService", "Network connected!");
                service.kick();
            }
        }

    }
}
