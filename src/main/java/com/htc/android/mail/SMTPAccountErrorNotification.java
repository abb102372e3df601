/*
 * Posts a status-bar alert saying mail could not be sent because an account's settings are wrong;
 * tapping it opens the account editor with a check requested. showNotification looks for a stored
 * notification row of _type 2 for the account. If one exists it reuses that row's description,
 * date and id; otherwise it stamps the current time and inserts a new row. It then builds the
 * alert through createNotification and posts it under the row's _id. clearNotification deletes
 * that row and cancels the alert with the same id. createNotification reads mTarget, mDesc and
 * mCurrTime, so showNotification must set them first.
 */
package com.htc.android.mail;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.RemoteException;

import com.htc.util.settings.NotificationFlashLightUtility;

public class SMTPAccountErrorNotification extends MailNotification {
	static final String TAG = "SMTPAccountErrorNotification";
	private static final boolean DEBUG = Mail.MAIL_DEBUG;
	/**
	 * Texts come from fixed string resources, and mRowId stays 0 until a stored row is found.
	 */
	public SMTPAccountErrorNotification(Context context)
	{
		mNotifyContext = context;
		mType = NotificationType.ACCOUNT_ERROR_TYPE;
		mIconResource = R.drawable.stat_notify_sendmail_failed;
		mRowId = 0;
		
		mTicker =  mNotifyContext.getString(R.string.sendmail_failed);
		mDesc = mNotifyContext.getString(R.string.sendmail_incorrect_account_setting);
		mTitle = mNotifyContext.getString(R.string.sendmail_failed);
	}
	@Override
	public int showNotification(long accid)
	{
		// A negative account id returns -1 before any query runs.
		if(accid < 0)
			return -1;
		
		boolean isNotifyExisted = false;
		Cursor cr2 = null;
		try {
			// Matches this account's rows with _type 2, the same value written on insert below.
			// Only the first match is used later.
			cr2 = MailProvider.instance().query(MailProvider.sNotificationURI, null,
					"_accountid=" + accid
					+ " AND _type=2", null, null);
			if (cr2.getCount() > 0) {
				if(DEBUG)
					Logger.d(TAG, "this accid=" + accid + "existed");
				isNotifyExisted = true;
			}else  	{
				cr2.close();
			}
		} catch (RemoteException ex) {
		}  
		
		Account acc = MailProvider.getAccount(accid);
        Uri uri = Uri.parse("content://mail/accounts/" + accid);
		mTarget = new Intent(Intent.ACTION_MAIN, uri, mNotifyContext, ecEditAccount.class);
	    mTarget.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        mTarget.putExtra("provider", acc.provider);
        mTarget.putExtra("doCheck", true);
        mTarget.putExtra("_isExchange", acc.protocol == 4);
        mTarget.putExtra("_isIMAP4", Mail.isIMAP4(acc.protocol));

		// A stored row keeps its original description and time, so a re-shown alert matches the
		// first one. A new alert appends the account description, giving text like "message
		// (Work)".
		if(isNotifyExisted && cr2.moveToNext())
		{
			mDesc = cr2.getString(cr2.getColumnIndexOrThrow("_desc"));
			mCurrTime = cr2.getLong(cr2.getColumnIndexOrThrow("_date"));
			mRowId = cr2.getLong(cr2.getColumnIndexOrThrow("_id"));
		}
		else
		{
			mCurrTime = System.currentTimeMillis(); 
			if(mDesc != null && !mDesc.equals(""))
				mDesc +=  " ("+ acc.desc + ")";
		}
		
		if(cr2 != null)
			cr2.close();
		
		// get email notification setting, show it only when it's ON
		boolean enableNotify = false;
		// Only a value of exactly 1 posts anything. Any other value returns -1 without storing a
		// row.
		if(acc.mEmailNotifications == 1)
			enableNotify = true;
		
		if(enableNotify)
		{
	        boolean enableLight = NotificationFlashLightUtility.getEmail(mNotifyContext);
			// Outside Hero_Project the light setting is ignored and the light is turned on.
			if(!Mail.Hero_Project)
				enableLight = true;
			Notification n = createNotification(enableLight, acc.sound, acc.vibrate);

			// A row is inserted only when none existed, so later calls reuse the existing row's
			// URI.
			if(!isNotifyExisted)
			{
				ContentValues cv = new ContentValues();
	    		cv.put("_accountid", accid);
	    		cv.put("_title", mTitle);
	    		cv.put("_desc", mDesc);
	    		cv.put("_date", mCurrTime);
	    		cv.put("_type", 2);
	    		mNotifyUri = insertDatabase(accid, cv);
			}
			else
			{
				mNotifyUri = Uri.parse("content://mail/notification/" + mRowId);
			}

			long rowId = 0;
			Cursor cr = null;
			try {
				// The row's _id read here becomes the NotificationManager id. clearNotification
				// cancels with that same id, so both must read it from the same row.
				cr = MailProvider.instance().query(mNotifyUri, null, null, null, null);
			} catch (RemoteException ex) {
			}  
			
			if (cr.moveToNext())
				rowId = cr.getLong(cr.getColumnIndexOrThrow("_id"));
            if(cr != null)
                cr.close();

			NotificationManager nm = (NotificationManager) mNotifyContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.notify((int) rowId, n);
			return 0;
		}
		else{
			if(DEBUG)
				Logger.d(TAG, "no need to notify");
			return -1;
		}
	}
	
	@Override
	public int clearNotification(long accid)
	{
		NotificationManager nm = (NotificationManager) mNotifyContext
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Cursor cr2 = null;
		long rowId = 0;
		try
		{
			cr2 = MailProvider.instance().query(MailProvider.sNotificationURI, null,
					 "_accountid=" + accid
					 + " AND _type=2", null, null);
			// With no stored row for the account, -1 is returned and nothing is canceled.
			if (cr2.getCount() <= 0) {
				cr2.close();
				return -1;      
			}else
			{
				Logger.d(TAG, "clear this accid=" + accid + "existed");
			}
		} catch (RemoteException ex) {
		}  
		
		if(cr2.moveToNext())
			rowId = cr2.getLong(cr2.getColumnIndexOrThrow("_id"));
        if(cr2 != null)
            cr2.close();

		// update database
		try {
			// The stored row is removed first and the posted alert is canceled afterwards, both
			// keyed by the same row id cast to int.
			MailProvider.instance().delete(Uri.parse("content://mail/notification/" + rowId), null, null);
		} catch (RemoteException ex) {
		}
		nm.cancel((int)rowId);
		return 0;
	}
	
	@Override
	public Notification createNotification(boolean enableLight, int newSound, int newVibrate)
	{
		
		Notification n = new Notification(mIconResource, mTicker,  mCurrTime);
		PendingIntent pintent = PendingIntent.getActivity(mNotifyContext, 0, mTarget, 0);
		n.setLatestEventInfo(mNotifyContext, mTitle, mDesc, pintent);
		
		AudioManager am = (AudioManager)mNotifyContext.getSystemService(Context.AUDIO_SERVICE);
		int ringerMode = am.getRingerMode();

		// A normal ringer allows sound and vibration, vibrate mode allows only vibration, and
		// silent mode allows neither.
		boolean playSound = (ringerMode == AudioManager.RINGER_MODE_NORMAL);
		boolean vibrate = (ringerMode != AudioManager.RINGER_MODE_SILENT);
		
		/* --- Sound --- */
		if (playSound && newSound > 0 ) {
			// The account's sound value only switches sound on when it is above 0. The tone itself
			// is always the system default notification ringtone.
			n.sound = RingtoneManager.getActualDefaultRingtoneUri(mNotifyContext,
					RingtoneManager.TYPE_NOTIFICATION);
		}
		
		/* --- vibrator------ */
		if (!vibrate)
			newVibrate = 0;
		if (newVibrate > 0)
			n.defaults |= Notification.DEFAULT_VIBRATE;

		/* --- Light --- */
		if( enableLight && flashOnLed() )
		{
			n.flags |= Notification.FLAG_SHOW_LIGHTS;
	
			// set the notification properties.
			n.ledARGB = Color.GREEN;
			// The LED blinks green, 500 ms on and 2000 ms off, only when both the light flag and
			// flashOnLed are true.
			n.ledOnMS = 500;		// as a raw field set onMs to the specified value
			n.ledOffMS = 2000;	// as a raw field set offMs to the specified value
		}
		
		if(enableLight && flashOnJogball() )
		{
			Logger.d(TAG, "enableJogBallLight>");
			n.flags |= 0x10000;
			n.jogMode = 7;
		}
		
		if (newVibrate > 0)
			n.defaults |= Notification.DEFAULT_VIBRATE;
		

		return n ;
	}
	
	/**
	 * Shows all stored SMTP account error notifications.
	 */
	public static void showAllSMTPAccountErrorNotificaition(Context ctx) {
		Cursor cursor = null;
		try 
		{
			cursor = 
				MailProvider.instance().query(MailProvider.sNotificationURI, null,
						"_type=2", null, null);
		}catch (RemoteException ex) 
		{
		}
          
		if(DEBUG) Logger.d(TAG, cursor.getCount() + " notification to show");

		SMTPAccountErrorNotification aeNoti = null;
		while (cursor.moveToNext()) 
		{
			long curAcc = cursor.getLong(cursor.getColumnIndexOrThrow("_accountid"));
			// Each row gets a fresh instance, so mDesc and mRowId start from the constructor
			// defaults before showNotification reloads them from the stored row.
			aeNoti = new SMTPAccountErrorNotification(ctx);
			aeNoti.showNotification(curAcc);

		}
        cursor.close();
	}

}
