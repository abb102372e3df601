package com.htc.android.mail;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;

import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.util.NotificationFlashLightUtility;

/**
 * Builds and posts the per-account "send mail failed" notification and keeps one row of type 2 per
 * account in the mail notification table, so the same entry can be shown again or cleared later.
 */
public class SmtpAccountErrorNotifier extends BaseNotification {

	static boolean debug2 = DebugFlags.debugLog;
	private static final String TAG = "SMTPAccountErrorNotification";

	/**
	 * Shared across all instances and threads with no locking; once set it stays true until the
	 * process ends, so only a forced dispatch shows notifications again.
	 */
	private static boolean shown = false;

	public static String accountIdExtra = "AccountId";

	public SmtpAccountErrorNotifier(Context _context) {

		context = _context;

		// Type 2 is the value used in every "_type=2" query and insert below, so these values must
		// stay in step.
		type = 2;

		smallIcon = R.drawable.stat_notify_sendmail_failed;
		messageId = 0;

		tickerText = context.getString(R.string.sendmail_failed);
		description = context
				.getString(R.string.sendmail_incorrect_account_setting);
		title = context.getString(R.string.sendmail_failed);

	}

	/**
	 * Send a request to a background service to show the notification
	 * 
	 * @param context
	 *            the context that this notification should use
	 * @param accountId
	 *            the id of the account that is in trouble
	 * @return always 0
	 */
	public static int requestNotificationService(Context context, long accountId) {
		if (debug2) {
			Logger.debug(TAG, "showNotificationInLine: " + "context>" + context
					+ ", accid>" + accountId);
		}

		Intent intent = new Intent(
				"com.htc.android.mail.mailservice.MailIntentService.SHOW_SMTP_ACCOUNT_ERROR_NOTIFICATION");
		intent.setClassName("com.htc.android.mail",
				"com.htc.android.mail.mailservice.MailIntentService");

		// The service reads the account id back under this same extra name, so both sides must use
		// accountIdExtra.
		intent.putExtra(SmtpAccountErrorNotifier.accountIdExtra, accountId);

		context.startService(intent);
		return 0;
	}

	/**
	 * Create {@link Notification}s based on these parameters and put it in the
	 * system.
	 * 
	 * @param accountId
	 *            the accountId
	 * @param color
	 *            the color of the notification
	 * @return 0 on success, -1 if the account id is negative or the account is
	 *         missing or deleted
	 */
	public int showNotification(long accountId, int color) {
		final Account account;

		if (accountId < 0)
			return -1;

		ContentResolver resolver = context.getContentResolver();
		// The cursor is opened before the account check, and the early return below leaves it
		// unclosed.
		Cursor cursor = resolver.query(MailProviderContract.notification,
				null, "_accountid=" + accountId + " AND _type=2", null, null);
		account = AccountPool.Lookup.getAccount(context, accountId);
		if (account == null || account.getDeleteFlag() == 1) {
			return -1;
		}
		
		Uri defAccount = Uri.parse("content://mail/accounts/" + accountId);
		if (account.getProtocol() == 6)
			intent = new Intent(Intent.ACTION_MAIN, defAccount, context,
					com.htc.android.mail.huxservice.HuxEditAccount.class);
		else
			intent = new Intent(Intent.ACTION_MAIN, defAccount, context,
					com.htc.android.mail.setup.EcEditAccountIncoming.class);

		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

		intent.putExtra("provider", account.getProvider());
		intent.putExtra("doCheck", true);
		when = System.currentTimeMillis();

		// Appends the account name, for example "Incorrect settings (Work)". A stored row found
		// below replaces this text completely.
		if (description != null && !description.equals("")) {
			description = description + " ("
					+ account.getDisplayName(context) + ")";
		}

		// When a row already exists, its stored text, time and id are reused, so repeat calls
		// update the same system notification instead of posting a new one.
		boolean old = false;
		if (cursor != null) {
			if (cursor.moveToNext()) {
				old = true;
				description = cursor.getString(cursor
						.getColumnIndexOrThrow("_desc"));
				when = cursor.getLong(cursor.getColumnIndexOrThrow("_date"));
				messageId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
			}
			cursor.close();
		}

		boolean lightOn = false;
		lightOn = NotificationFlashLightUtility.isEmailLightEnabled(context);

		Notification notification = buildNotification(DebugFlags.lightSettingSupported ? lightOn : true,
				account.getSound(), account.getVibrate(), color);

		// Inserts a row only the first time, and its row id becomes the notification id that
		// clearNotification later cancels.
		if (!old) {
			ContentValues values = new ContentValues();
			values.put("_accountid", accountId);
			values.put("_title", title);
			values.put("_desc", description);
			values.put("_date", when);
			values.put("_type", 2);
			uri = insertNotificationRecord(context, accountId, values);
			messageId = ContentUris.parseId(uri);
		}

		NotificationManager notificationMgr = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The long row id is narrowed to int, so row ids above Integer.MAX_VALUE would wrap.
		notificationMgr.notify((int) messageId, notification);

		return 0;
	}

	/**
	 * Remove the notification from the system and the database of the system
	 * triggered by this class.
	 * 
	 * @param accountId
	 *            the id of the account that had trouble sending
	 * @return 0 on success, -1 in case of failure
	 */
	public int clearNotification(long accountId) {
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(MailProviderContract.notification,
				null, "_accountid=" + accountId + " AND _type=2", null, null);

		// Row ids start at 1, so 0 here means that no stored row was found.
		long rowId = 0;
		if (cursor != null) {
			if (cursor.moveToNext()) {
				rowId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
			}
			cursor.close();
		}

		if (rowId <= 0)
			return -1;

		Uri uri = Uri.parse("content://mail/notification/" + rowId);
		resolver.delete(uri, null, null);

		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// This works because showNotification used the same row id as the notification id.
		nm.cancel((int) rowId);

		return 0;
	}

	/**
	 * Builds the notification from the intent, title, description and time set earlier, then
	 * applies ringer mode, sound, light and vibration settings.
	 */
	public Notification buildNotification(boolean lightOn, int sound,
			int vibrate, int ledColor) {
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = newNotificationBuilder(context)
				.setColor(ledColor).setSmallIcon(smallIcon)
				.setContentTitle(title).setContentText(description)
				.setContentIntent(contentIntent).setTicker(tickerText)
				.setWhen(when).setAutoCancel(true)
				.setVibrate(new long[] { 0 }).build();

		AudioManager audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		// Silent mode turns off both sound and vibration, while vibrate mode turns off only the
		// sound.
		int mode = audioManager.getRingerMode();
		if (mode == AudioManager.RINGER_MODE_SILENT
				|| mode == AudioManager.RINGER_MODE_VIBRATE) {
			sound = 0;
		}

		if (sound > 0)
			notification.sound = Uri.parse(com.htc.android.mail.util.MailRingtoneUtil.getDefaultRingtoneUri(context));

		if (mode == AudioManager.RINGER_MODE_SILENT) {
			vibrate = 0;
		}

		if (lightOn) {
			int argb = getNotificationColor(context);
			// A value of -1 from getNotificationColor leaves the LED colour as the builder set it.
			if (argb != -1) {
				notification.ledARGB = argb;
			}
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			// The LED blinks 500 ms on and 2000 ms off.
			notification.ledOnMS = 500;
			notification.ledOffMS = 2000;
		}
		if(vibrate > 0) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}

		return notification;
	}

	/**
	 * Create and display the notifications based on the parameters that the
	 * account contains.
	 * 
	 * @param context
	 *            the context for the system to get access to the notification
	 *            system
	 * @param color
	 *            the color of the notifications
	 */
	public static void notifyAccountErrors(Context context, int color) {
		dispatchNotifications(context, false, false, color);
	}

	/**
	 * Create and display the notifications based on the parameters that the
	 * account contains. But been called again after the first time still
	 * continue with the display.
	 * 
	 * @param context
	 *            the context for the system to get access to the notification
	 *            system
	 * @param color
	 *            the color of the notifications
	 */
	public static void forceNotifyAccountErrors(Context context, int color) {
		dispatchNotifications(context, false, true, color);
	}

	/**
	 * Create and display the notifications based on the parameters that the
	 * account contains.
	 * 
	 * @param context
	 *            the context for the system to get access to the notification
	 *            system
	 * @param color
	 *            the color of the notifications
	 */
	public static void dispatchNotifications(Context context,
			boolean inBackground, boolean force, int color) {
		// Without force, only the first call in the process does any work. A forced call never
		// sets or checks the flag.
		if (!force) {
			if (shown)
				return;
			else
				shown = true;
		}

		Runnable tt = new ShowAccountErrorsTask(context, color);
		if (inBackground) {
			Thread t = new Thread(tt);
			t.start();
		} else {
			// When inBackground is false, the database queries run on the caller's thread.
			tt.run();
		}
	}
}
