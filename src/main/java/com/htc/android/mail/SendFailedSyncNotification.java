/*
 * Posts and clears per-account sync-failure notifications, backed by rows of type 8 in the mail
 * provider's notification table. The static inline methods only package the account and mailbox
 * into an intent for MailIntentService. showNotification reuses the account's existing row or
 * inserts one, then uses that row id as both the notification id and the PendingIntent request
 * code. It builds the notification according to the ringer mode and the LED setting.
 * clearNotification deletes the row and cancels the notification with the same id, and
 * dispatchShowAllNotifications replays every stored row through
 * ShowAllSendFailedNotificationsTask.
 */
package com.htc.android.mail;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;

import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.util.MailRingtoneUtil;
import com.htc.android.mail.util.NotificationFlashLightUtility;

import java.util.Locale;

public class SendFailedSyncNotification extends BaseNotification {
	static boolean DEBUG = DebugFlags.debugLog;

	/**
	 * Set on the first non-silent dispatch and never reset in this class, so later non-silent
	 * dispatches in the same process return early.
	 */
	private static boolean sShowingAll = false;

	public static String EXTRA_ACCOUNT_ID = "AccountId";
	public static String EXTRA_MAILBOX_ID = "MailboxId";
	public static String EXTRA_MAILBOX_NAME = "MailboxName";

	/**
	 * Type 8 tags this class's rows in the notification table; clearNotification and
	 * ShowAllSendFailedNotificationsTask hard-code the same 8, so all three must change together.
	 * messageId starts at 0 and is later replaced by the stored row id.
	 */
	public SendFailedSyncNotification(Context context) {
		this.context = context;
		type = 8;
		smallIcon = R.drawable.stat_notify_sync_error;
		description = this.context.getResources().getString(R.string.syncFailedNotificationContent);
		messageId = 0;
	}


    /**
     * Posts nothing itself: it passes the account id, mailbox id and name to MailIntentService via
     * startService and returns 0 in every case.
     */
    public static int showInlineNotification(Context context, long accid, long mailboxId, String MailBoxName){
    	if(DEBUG){
    		Logger.info("SendFailedSyncNotification", "showNotificationInLine: context>"+context+", accid>"+accid+", mailboxId>"+mailboxId+", mailBoxName>"+MailBoxName);
    	}
    	Intent intent = new Intent("com.htc.android.mail.mailservice.MailIntentService.SHOW_SEND_FAILED_SYNC_NOTIFICATION");
    	intent.setClassName("com.htc.android.mail", "com.htc.android.mail.mailservice.MailIntentService");
    	intent.putExtra(EXTRA_ACCOUNT_ID, accid);
    	intent.putExtra(EXTRA_MAILBOX_ID, mailboxId);
    	intent.putExtra(EXTRA_MAILBOX_NAME, MailBoxName);
    	context.startService(intent);
    	return 0;
    }

    /**
     * Variant used when replaying stored rows: mailbox id 0 and a null name, so only an existing
     * row supplies a meaningful title and mailbox id.
     */
    public int showNotificationForAccount(long accid, int ledColor) {
    	return showNotification(accid, 0, null, ledColor);
    }

	/**
	 * Returns -1 when the context is null, the id is negative, the account cannot be loaded, or no
	 * record uri is obtained; otherwise it posts the notification and returns 0.
	 */
	public int showNotification(long accid, long mailboxId, String mailboxName, int ledColor) {
		if (DEBUG) Logger.debug("SendFailedSyncNotification", "showNotification>"+accid+", "+mailboxId+", "+mailboxName);
        if (context == null  || accid < 0) {
        	if (DEBUG) Logger.debug("SendFailedSyncNotification", "showNotification> context is null or account is not exist.");
            return -1;
        }
        Account account = AccountPool.Loader.getAccount(context, accid);
        if (account == null) {
        	if (DEBUG) Logger.debug("SendFailedSyncNotification", "showNotification> account is null.");
            return -1;
        }
        // LIKE with plain arguments matches the stringified values exactly, e.g. account 12 with
        // type 8 selects rows whose _accountid is 12 and _type is 8.
        String selection = "_accountid like ? AND _type like ?";
        String[] arr = new String[2];
        arr[0] = Long.toString(accid);
        arr[1] = Integer.toString(type);

        Cursor cursor = null;
        boolean existed = false;
        try {
        	cursor = context.getContentResolver().query(MailProviderContract.notification, null, selection, arr, null);
        	if (cursor != null && cursor.getCount() > 0) {
        		if (DEBUG) Logger.debug("SendFailedSyncNotification", "this accid = "+accid + " existed");
        		existed = true;
        	}
        	// Only the first matching row is read, and its stored date, id, title and mailbox id
        	// replace the arguments, so a repeated failure keeps the original record.
        	if(cursor != null && cursor.moveToNext() && existed){
        		when = cursor.getLong(cursor.getColumnIndexOrThrow("_date"));
        		messageId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        		title = cursor.getString(cursor.getColumnIndexOrThrow("_title"));
        		mailboxId = cursor.getLong(cursor.getColumnIndexOrThrow("_messageid"));
        	}else{
        		title = String.format(Locale.US, context.getResources().getString(R.string.syncFailedNotificationTitle), mailboxName);
        		when = System.currentTimeMillis();
        	}
        } catch (Exception e) {
        	if (DEBUG) Logger.error("SendFailedSyncNotification", "showNotification> exception happens");
            e.printStackTrace();
        } finally {
            if(cursor != null){
            	try {cursor.close();} catch(Exception e) {
            		if (DEBUG) Logger.error("SendFailedSyncNotification", "showNotification> close cursor exception");
            		e.printStackTrace();
            	}
            }
        }
        if (!existed) {
        	ContentValues message = new ContentValues();
        	message.put("_accountid", accid);
        	message.put("_title", title);
        	message.put("_desc", description);
        	message.put("_date", when);
        	message.put("_type", type);
        	message.put("_messageid", mailboxId);
	        uri = insertNotificationRecord(context, accid, message);
	        if ( DebugFlags.featureFlagB) Logger.debug("SendFailedSyncNotification", "showNotification> insert new notifcaiton uri, " + uri);
        } else {
        	// Rebuilds the record uri from the stored row id, so both branches end with a uri
        	// whose last segment is the id.
        	uri = Uri.parse("content://mail/notification/"+messageId);
        	if ( DebugFlags.featureFlagB) Logger.debug("SendFailedSyncNotification", "showNotification> get restored notifcaiton uri, " + uri);
        }
        if (uri == null) {
    	   if (DEBUG) Logger.debug("SendFailedSyncNotification", "showNotification> notify uri is null");
           return -1;
        }
        // The row id becomes the notification id, which lets clearNotification cancel the
        // notification by the same id it deletes from the table.
        messageId = ContentUris.parseId(uri);
        Intent notificationIntent = createNotificationIntent(context, account, mailboxId);
        Notification notif = buildNotification(notificationIntent, NotificationFlashLightUtility.isEmailLightEnabled(context), account.getSound(), account.getVibrate(), ledColor);
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify((int) messageId, notif);
        return 0;
	}
	/**
	 * Sound and vibrate count as on when positive and are then reduced by the ringer mode.
	 * ledColor goes to setColor, while the lights use getNotificationColor's value unless that is
	 * -1.
	 */
	public Notification buildNotification(Intent clickIntent, boolean ledEnabled, int sound, int vibrate, int ledColor) {
        // The request code follows the notification id, so each record keeps its own PendingIntent
        // and FLAG_UPDATE_CURRENT only refreshes that record's extras.
        PendingIntent pending = PendingIntent.getActivity(context, (int) messageId, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notif = newNotificationBuilder(context)
                .setColor(ledColor)
        		.setSmallIcon(smallIcon)
        		.setContentTitle(title)
		        .setContentText(description)
		        .setContentIntent(pending)
		        .setVibrate(new long[] {0})
		        .build();
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int ringerMode = am.getRingerMode();
		boolean isQuiet = ringerMode == AudioManager.RINGER_MODE_SILENT
				|| ringerMode == AudioManager.RINGER_MODE_VIBRATE;
		// Silent and vibrate modes both mute sound, e.g. sound 1 in vibrate mode becomes 0 and no
		// ringtone uri is set.
		if (isQuiet) sound = 0;
		if (sound > 0) {
			notif.sound = Uri.parse(MailRingtoneUtil.getDefaultRingtoneUri(context));
		}
		// Vibration is only suppressed in silent mode, not in vibrate mode
		if (ringerMode == AudioManager.RINGER_MODE_SILENT) vibrate = 0;
		// Lights blink 500 ms on and 2000 ms off; when getNotificationColor returns -1, ledARGB
		// keeps the value the builder produced.
		if (ledEnabled) {
			int pdkColor = getNotificationColor(context);
			if (pdkColor != -1) {
				notif.ledARGB = pdkColor;
			}
			notif.flags |= Notification.FLAG_SHOW_LIGHTS;
			notif.ledOnMS = 500;
			notif.ledOffMS = 2000;
		}
		// DEFAULT_VIBRATE adds the system pattern; with vibrate 0 only the zero-length pattern set
		// on the builder remains.
		if (vibrate > 0) {
			notif.defaults |= Notification.DEFAULT_VIBRATE;
		}
        return notif;
	}

	/**
	 * Opens the account's mail list on the failed mailbox. CLEAR_TOP drops activities above an
	 * existing instance of the target, and EXCLUDE_FROM_RECENTS keeps the opened task out of
	 * recents.
	 */
	private static Intent createNotificationIntent(Context context, Account account, long mailboxId) {
		Intent intent = DeviceUtils.getMailListIntent(context,
				account.getAccountId());
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		intent.putExtra("provider", account.getProvider());
		intent.putExtra("mailboxId", mailboxId);
		intent.putExtra("dont_set_last_acct_entry", true);
		return intent;
	}

	/**
	 * Rejects only -1 as an account id, unlike showNotification's negative check, and leaves the
	 * clearing to MailIntentService under NewMailNotification's account id key.
	 */
	public static int clearInlineNotification(Context context, long accid) {
		if (DEBUG) Logger.info("SendFailedSyncNotification", "clearNotificationInLine> accountId: "+accid);
        if(context == null || accid == -1){
        	if (DEBUG) Logger.warn("SendFailedSyncNotification","clearNotificationInLine return null>"+context+", "+accid);
            return -1;
        }
        Intent intent = new Intent("com.htc.android.mail.mailservice.MailIntentService.ACTION_CLEAR_SYNC_FAIL_NOTIFICATION");
        intent.setClassName("com.htc.android.mail", "com.htc.android.mail.mailservice.MailIntentService");
        intent.putExtra(NewMailNotification.accountIdKey, accid);
        context.startService(intent);
        return 0;
    }

	/**
	 * Runs on the calling thread: it finds the first type-8 row for the account, deletes it by row
	 * id and cancels the notification posted with that id. It returns -1 when no row exists.
	 */
	public static int clearNotification(Context context, long accid) {
		if (DEBUG) Logger.debug("SendFailedSyncNotification", "clearNotification>"+accid);
        if(context == null){
        	if (DEBUG) Logger.debug("SendFailedSyncNotification", "clearNotification> context is null");
            return -1;
        }
        String selection = "_accountid like ? AND _type like ?";
		String[] arr = new String[2];
        arr[0] = Long.toString(accid);
        arr[1] = Integer.toString(8);

        Cursor cursor = context.getContentResolver().query(MailProviderContract.notification, null, selection, arr, null);
        if (cursor != null && cursor.getCount() > 0) {
           if (DEBUG) Logger.debug("SendFailedSyncNotification", "clearNotification> clear this accid = "+accid + "existed");
        } else {
        	if(cursor != null) cursor.close();
           return -1;
        }
        // rowId stays 0 only if moveToNext fails despite a positive count.
        long rowId = 0;
        if(cursor != null && cursor.moveToNext()) {
        	rowId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        	if (DEBUG) Logger.debug("SendFailedSyncNotification", "clearNotification> rowId = "+rowId);
        }
        if(cursor != null && !cursor.isClosed()) {
       	 cursor.close();
        }
       // A failed delete is only logged, so the visible notification is still cancelled.
       try {
       	  context.getContentResolver().delete(Uri.parse("content://mail/notification/"+rowId), null, null);
       } catch(Exception e) {e.printStackTrace();}
       NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
       nm.cancel((int) rowId);
		return 0;
	}


	/**
	 * Runs synchronously and, through the guard in dispatchShowAllNotifications, at most once per
	 * process.
	 */
	public static void showAllNotifications(Context context, int ledColor) {
		dispatchShowAllNotifications(context, false, false, ledColor);
	}

	/**
	 * Skips the once-per-process guard, so every call replays all stored rows on the caller's
	 * thread.
	 */
	public static void showAllNotificationsSilently(Context context, int ledColor) {
		dispatchShowAllNotifications(context, false, true, ledColor);
	}

	public static void dispatchShowAllNotifications(Context context, boolean async, boolean silent, int ledColor) {
		// Without the silent flag this runs only once per process
		if (!silent) {
			if (sShowingAll) return;
			sShowingAll = true;
		}
		// The guard is set before the task runs, so even a replay that fails blocks later
		// non-silent calls. With async false the provider queries and inserts block the caller.
		Runnable r = new ShowAllSendFailedNotificationsTask(context, ledColor);
		if (async) {
		    new Thread(r).start();
		} else {
			r.run();
		}
	}

}
