/*
 * Shared base for the app's notifications: subclasses fill the protected fields, and the static
 * helpers keep one row per account and type in the mail provider's notification table, using that
 * row's _id as the NotificationManager ID. insertAndNotify reuses an existing row's description
 * and date, updating only its big text, or inserts a new row. It then builds the notification with
 * ringer mode, LED and vibrate settings applied. cancelNotification finds the same row by account
 * and type, deletes it and cancels the notification with that ID, so posting and cancelling agree
 * on the ID.
 */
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
import android.text.TextUtils;

import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.util.MailAccountCustomization;
import com.htc.android.mail.util.MailRingtoneUtil;
import com.htc.android.mail.util.NotificationFlashLightUtility;

public abstract class BaseNotification {

	/**
	 * Copied once when the class loads, so later changes to DebugFlags.debugLog do not affect
	 * logging here.
	 */
	private static boolean debug = DebugFlags.debugLog;

    /**
     * Instance state filled by subclasses; the static helpers below never read these fields and
     * take every value as a parameter.
     */
    protected Context context;
    protected int smallIcon;
    protected String title;
    protected String tickerText;
    protected long when;
    protected String description;
    protected long messageId;
    protected int type;
    protected Uri uri;
    protected Intent intent;

    /**
     * Stores the notification record of the account and type, or reuses an existing one, then shows the notification.
     *
     * @return 0 when the notification was shown, -1 for an invalid account ID.
     */
    protected static int insertAndNotify(Context context, long accid, int smallIcon,
                                         String title, String text, String extra,
                                         String tickerText, long timeMs, int type, Intent intent, int sound, int vibrate, int color) {
    	// Negative account IDs are rejected before any database work; zero is accepted.
    	if(accid < 0) {
    		return -1;
    	}
        // Null or empty big text becomes the empty string, so neither the insert nor the later
        // update stores null.
        if(extra == null || TextUtils.isEmpty(extra)) {
        	extra = "";
        }
        int id = 0;
        ContentResolver cr = context.getContentResolver();
        // Account ID plus notification type identify the one row this notification owns;
        // cancelNotification uses the same selection.
        String selection = "_accountid=? AND _type=?";
        String[] selectionArgs = {String.valueOf(accid), String.valueOf(type)};

        Cursor notifyCursor = null;
        boolean mUpdate = false;
        long storedId = 0;
        try {
            notifyCursor = cr.query(MailProviderContract.NOTIFICATION_URI, null, selection, selectionArgs, null);
            // An existing row wins: its stored description and date replace the passed text and
            // time, so a repeat post keeps the first header and timestamp and only the big text
            // changes.
            if(notifyCursor != null && notifyCursor.getCount() > 0) {
	            if(notifyCursor.moveToNext()) {
	                int descIndex = notifyCursor.getColumnIndexOrThrow("_desc");
	                text = notifyCursor.getString(descIndex);
	                int receivedDateIndex = notifyCursor.getColumnIndexOrThrow("_date");
	                timeMs = notifyCursor.getLong(receivedDateIndex);
                    int notificationIndex = notifyCursor
		              .getColumnIndexOrThrow("_id");
                    storedId = notifyCursor.getLong(notificationIndex);
                    mUpdate = true;
	            }
            }else {
            	// No row yet, so all fields are inserted and the new row's ID, parsed from the
            	// returned URI, becomes the notification ID.
            	ContentValues notifyCV = new ContentValues();
                notifyCV.put("_accountid", accid);
                notifyCV.put("_title", title);
                notifyCV.put("_desc", text);
                notifyCV.put("_bigText", extra);
                notifyCV.put("_date", timeMs);
                notifyCV.put("_type", type);

                Uri uri = insertNotificationRecord(context, accid, notifyCV);
                storedId = ContentUris.parseId(uri);
            }
	    }catch(Exception e) {
            if(debug) {
            	Logger.warn("MailNotification", "showNotification> exception happens");
            }
            e.printStackTrace();
        } finally {
            // Closing is wrapped on its own so that a close failure cannot escape the finally
            // block.
            try{
                if(notifyCursor != null) {
                    notifyCursor.close();
                } else if (debug) {
                	Logger.warn("MailNotification", "showNotification >> notifyCursor is null");
                }
            } catch(Exception e) {
                if(debug) {
                	Logger.warn("MailNotification", "showNotification> close cursor exception");
                }
                e.printStackTrace();
            }
        }
        // The update runs after the cursor is closed and outside the try, so an exception here
        // reaches the caller.
        if(mUpdate) {
        	ContentValues notifyCV = new ContentValues();
            notifyCV.put("_bigText", extra);
            cr.update(MailProviderContract.NOTIFICATION_URI, notifyCV, selection, selectionArgs);
        }
        // Narrowed to int for NotificationManager; a row ID above Integer.MAX_VALUE would wrap.
        id = (int)storedId;

        boolean useLedLight = NotificationFlashLightUtility.isEmailLightEnabled(context);
        Notification notification = buildNotification(context, smallIcon, title,
                text, extra, intent, tickerText, timeMs, useLedLight, sound, vibrate, color);
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with an ID that is already shown replaces that notification instead of adding a
        // second one.
        manager.notify(id, notification);

        return 0;
    }

    private static Notification buildNotification(Context context, int icon, String header,
            String desc,String longDesc, Intent intent, String prefix, long timeMs, boolean useLedLight, int sound, int vibrate, int color) {

        // Request code 0 with FLAG_UPDATE_CURRENT: if a matching PendingIntent already exists, its
        // extras are replaced by this intent's.
        PendingIntent pintent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = newNotificationBuilder(context)
                .setColor(color)
                .setSmallIcon(icon)
                .setContentTitle(header)
                .setContentText(desc)
                .setContentIntent(pintent)
                .setTicker(prefix)
                .setVibrate(new long[] {0})
                .setWhen(timeMs);
        // The expanded big-text style is used only when there is long text to show.
        if(longDesc != null && !TextUtils.isEmpty(longDesc))
        	builder.setStyle(new android.app.Notification.BigTextStyle().bigText(longDesc));
        Notification notification = builder.build();
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = am.getRingerMode();
        // Silent and vibrate ringer modes both suppress sound; only silent mode suppresses
        // vibration below, so vibrate mode still vibrates.
        if (ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
            sound = 0;
        }
        // Any positive sound value plays the URI from MailRingtoneUtil.getDefaultRingtoneUri; the
        // value itself only switches sound on or off.
        if (sound > 0) {
            String notifyStr = MailRingtoneUtil.getDefaultRingtoneUri(context);
            notification.sound = Uri.parse(notifyStr);
        }

        if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
            vibrate = 0;
        }

        // A custom LED colour is set only when the lookup returns something other than -1; the
        // light blinks 500 ms on and 2000 ms off.
        if (useLedLight) {
            int flashLightColor = getNotificationColor(context);
            if (flashLightColor != -1) {
                notification.ledARGB = flashLightColor;
            }
            notification.flags = notification.flags |  Notification.FLAG_SHOW_LIGHTS;
            notification.ledOnMS = 500;
            notification.ledOffMS = 2000;
        }
        // A positive vibrate value adds the system default vibration pattern to the notification
        // defaults.
        if (vibrate > 0) {
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        }

        return notification;
    }

    /**
     * Save the notification data to notification table.
     * @param context to notify the account.
     * @param accountId the account to notify.
     * @param values put the notification data in.
     */
    public static Uri insertNotificationRecord(Context context, long accountId
    		, ContentValues values) {
    	Uri uri = null;
		ContentResolver resolver = context.getContentResolver();
		// The last path segment of the returned URI is the row ID that insertAndNotify parses into
		// the notification ID.
		uri = resolver.insert(MailProviderContract.NOTIFICATION_URI, values);
    	return uri;
    }

    /**
     * Returns 0 after deleting the row and cancelling its notification, or -1 when no row matched;
     * only the first matching row is handled.
     */
    protected static int cancelNotification(Context context, long accountId, int type) {
    	int ret = -1;
        ContentResolver cr = context.getContentResolver();
        String selection = "_accountid=? AND _type=?";
        String[] selectionArgs = {String.valueOf(accountId), String.valueOf(type)};
    	Cursor notifyCursor = cr.query(MailProviderContract.NOTIFICATION_URI, null, selection, selectionArgs, null);
    	long id = 0;
    	if(notifyCursor != null) {
	        if(notifyCursor.moveToNext()) {
	            int notificationIndex = notifyCursor
	              .getColumnIndexOrThrow("_id");
	            id = notifyCursor.getLong(notificationIndex);
	        }
	        notifyCursor.close();
    	}
        // An ID of 0 is the value left when no row matched, so there is nothing to delete or
        // cancel.
        if(id <= 0) {
        	ret = -1;
        } else {
            // The row is deleted through its own URI, then the notification is cancelled with the
            // same int cast used when it was posted.
            Uri uri = Uri.parse("content://mail/notification/" + id);
            cr.delete(uri, null, null);
            NotificationManager manager = (NotificationManager) context
            		.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel((int)id);
            ret = 0;
        }
        return ret;
    }

    /**
     * Uses the configured email light colour only when the device customisation reports that LED
     * colours are supported.
     */
    protected static int getNotificationColor(Context context) {
        // falls back to opaque green
        return MailAccountCustomization.isNotificationLedColorSupported() ?
                NotificationFlashLightUtility.getEmailLightColor(context) :
                    -16711936;
    }

    /**
     * The single place where notification builders are created; buildNotification gets its builder
     * from here.
     */
    public static Notification.Builder newNotificationBuilder(Context context) {
        return new Notification.Builder(context);
    }
}
