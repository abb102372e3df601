/*
 * Replays every stored sync-failure row: it queries the notification table for type 8 and reposts
 * each row through a fresh SendFailedSyncNotification with that row's account id and the given LED
 * color. Each repost queries again by account, so an account with several rows is reposted once
 * per row.
 */
package com.htc.android.mail;

import android.content.Context;
import android.database.Cursor;

import com.htc.android.mail.provider.MailProviderContract;

final class ShowAllSendFailedNotificationsTask implements Runnable {
	final Context context;
    final int color;

    ShowAllSendFailedNotificationsTask(Context context, int color) {
		this.context = context;
        this.color = color;
    }
    
    @Override
    public void run() {
    	String arr[] = new String[1];
    	arr[0] = Integer.toString(8);
    	Cursor cursor = context.getContentResolver().query(MailProviderContract.notification, null, "_type like ?", arr, null);
    	if(cursor != null) {
    		if (SendFailedSyncNotification.DEBUG) 
    		    Logger.debug("SendFailedSyncNotification", "showAllSendFailedSyncNotification> " + cursor.getCount() + " notification to show");
    		while(cursor != null && cursor.moveToNext()) {
    			long accountId = cursor.getLong(cursor.getColumnIndexOrThrow("_accountid"));
    			new SendFailedSyncNotification(context).showNotificationForAccount(accountId, color);
    		}
    		if(cursor != null) cursor.close();
    	}
    }
}
