/*
 * Raises security-warning notifications for mail accounts that hit a certificate error, keeping
 * one record per account in the mail provider's notification table, tagged by _accountid and
 * _type. notifyCertificateError hands the account id to MailIntentService. An instance's
 * showNotification fills the shared fields intent, when, description and messageId, and
 * buildNotification then reads them, so the two must run in that order. The provider row's id
 * doubles as the NotificationManager id, which lets cancelNotification find the row and cancel the
 * matching notification. showCertificateErrors replays every stored record through
 * CertificateErrorNotificationTask.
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

import com.htc.android.mail.easclient.ExchangeAccountSetting;
import com.htc.android.mail.huxservice.HuxEditAccount;
import com.htc.android.mail.provider.Provider;
import com.htc.android.mail.setup.EcEditAccountIncoming;
import com.htc.android.mail.util.MailRingtoneUtil;
import com.htc.android.mail.util.NotificationFlashLightUtility;

import java.util.Locale;

public class CertificateErrorNotification extends BaseNotification {
    /**
     * Value written to and filtered on in the _type column, so every query here sees only this
     * class's records.
     */
    static int notificationType = 9;
    /**
     * Extra key under which notifyCertificateError passes the account id to the service.
     */
    public static String accountIdKey = "AccountId";
    static boolean debug3 = DebugFlags.debugLog;

    /**
     * Only queues the work: the service is started through an explicit component, and the method
     * returns 0 whatever the service later does.
     */
    public static int notifyCertificateError(Context context, long accountId) {
        if (debug3)
            Logger.info("CertificateErrorNotification", "showNotificationInLine: context>" + context + ", accid>" + accountId);
        Intent intentNotify =
            new Intent("com.htc.android.mail.mailservice.MailIntentService.SHOW_CERTIFICATE_ERROR_NOTIFICATION");

        intentNotify.setClassName("com.htc.android.mail", "com.htc.android.mail.mailservice.MailIntentService");
        intentNotify.putExtra(accountIdKey, accountId);
        context.startService(intentNotify);

        return 0;
    }

    /**
     * tickerText and title both use the security warning string; description starts as the
     * unformatted template and is replaced per account in showNotification.
     */
    public CertificateErrorNotification(Context context) {
        this.context = context;
        smallIcon = R.drawable.stat_notify_sendmail_failed;
        messageId = 0;
        tickerText = context.getString(R.string.security_warning);
        description = context.getString(R.string.certificate_error);
        title = context.getString(R.string.security_warning);
    }

    /**
     * Returns -1 for a negative id, a missing or delete-flagged account, or an account with email
     * notifications off, and 0 after notifying. Example: if a matching row with _id 42 already
     * exists, its stored text and date are reused and the notification is posted as id 42 with no
     * new insert.
     */
    public int showNotification(long accountId, int color) {
        int rtn = 0;
        if (accountId < 0) { return -1; }

        Cursor c = context.getContentResolver().query(Provider.notification, null, "_accountid=" + accountId
                + " AND _type=" + notificationType, null, null);
        Account account = AccountPool.AccountPoolInstance.getAccount(context, accountId);
        if (account == null) { return -1; }
        if (account.getDeleteFlag() == 1) { return -1; }
        // The account URI becomes the data of the intent opened on tap, and protocol picks which
        // settings screen receives it.
        Uri uri = Uri.parse("content://mail/accounts/" + accountId);
        int protocol = account.getProtocol();
        // protocol 6: Hux server account, protocol 4: Exchange account
        intent =
            (protocol == 6) ? new Intent(Intent.ACTION_MAIN, uri, context, HuxEditAccount.class) :
                (protocol == 4) ? new Intent(Intent.ACTION_MAIN, uri, context, ExchangeAccountSetting.class) : new Intent(Intent.ACTION_MAIN, uri, context, EcEditAccountIncoming.class);
        // Only the Exchange screen gets these extras, marking the launch as coming from mail and
        // not in wizard mode.
        if(protocol == 4) {
            intent.putExtra("intent.eas.from_where" , "extra.eas.from.mail");
            intent.putExtra("intent.eas.mode.wizard" , false);
        }
        boolean update = false;
        when = System.currentTimeMillis();

        // Fills the account's display name into the template, skipped when the resource string is
        // empty; a stored record read below can still override it.
        if (description != null && !description.equals("")) {
            description = String.format(Locale.US, context.getString(R.string.certificate_error), account.getDisplayName(context));
        }
        // A stored record wins over the fresh text and time, so a reshown notification keeps its
        // first description and timestamp.
        if (c != null) {
            if (c.moveToNext()) {
                description =   c.getString(c.getColumnIndexOrThrow("_desc"));
                when =          c.getLong(c.getColumnIndexOrThrow("_date"));
                messageId =      c.getLong(c.getColumnIndexOrThrow("_id"));
                update = true;
            }
            c.close();
        }

        if (account.getEmailNotifications() == 1) {
            Notification n =
                    buildNotification(
                            NotificationFlashLightUtility
                                    .isEmailLightEnabled(context),
                            account.getSound(), account.getVibrate(), color);
            // A new record is inserted only once notifying is decided; its row id becomes
            // messageId, so notification id and row id stay equal.
            if (!update) {
                ContentValues values = new ContentValues();
                values.put("_accountid", accountId);
                values.put("_title",     title);
                values.put("_desc",     description);
                values.put("_date",     when);
                values.put("_type",       notificationType);
                uri = insertNotificationRecord(context, accountId, values);
                messageId = ContentUris.parseId(uri);
            }

            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Narrowed to int for NotificationManager; cancelNotification uses the same cast, so
            // both address the same notification.
            nm.notify((int) messageId, n);
        } else {
            if (debug3) {
                Logger.debug("CertificateErrorNotification", "no need to notify");
            }
            return -1;
        }
        return rtn;
    }

    /**
     * Reads the first record for this account and type. Returns -1 when no positive id is found;
     * otherwise deletes that row, cancels the notification posted under the same id and returns 0.
     */
    public int cancelNotification(long accountId) {
        ContentResolver resolver = context.getContentResolver();
        long id = 0;
        Cursor c = resolver.query(Provider.notification, null,
                "_accountid=" + accountId + " AND _type=" + notificationType, null,
                null);
        if (c != null) {
            if (c.moveToNext()) {
                id = c.getLong(c.getColumnIndexOrThrow("_id"));
            }
            c.close();
        }
        if (id <= 0) {
            return -1;

        } else {
            Uri uri = Uri.parse("content://mail/notification/" + id);
            resolver.delete(uri, null, null);
            NotificationManager nm = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel((int) id);
        }
        return 0;
    }

    /**
     * Reads the intent, title, description and when fields set by showNotification. Ringer state
     * overrides the account settings: silent drops both sound and vibration, while vibrate mode
     * drops only sound.
     */
    public Notification buildNotification(boolean lighting, int sound, int vibrate, int color) {

        // Request code 0 is shared, but the intent's per-account URI keeps the PendingIntents
        // apart, and FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
        PendingIntent pendingContent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The single-zero vibration pattern adds no buzz; vibration comes only from
        // DEFAULT_VIBRATE further down.
        Notification n = this.newNotificationBuilder(context)
                .setColor(color)
                .setSmallIcon(smallIcon)
                .setContentTitle(title)
                .setContentText(description)
                .setContentIntent(pendingContent)
                .setTicker(tickerText)
                .setWhen(when)
                .setVibrate(new long[] { 0 })
                .build();

        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = am.getRingerMode();
        if (ringerMode == AudioManager.RINGER_MODE_SILENT ||
                ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
            sound = 0;
        }
        // Any positive account sound value plays the default ringtone from MailRingtoneUtil, not a
        // per-account tone.
        if (sound > 0) {
            n.sound = Uri.parse(MailRingtoneUtil.getDefaultRingtoneUri(context));
        }

        if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
            vibrate = 0;
        }

        // The LED blinks 500 ms on and 2000 ms off; a -1 from getNotificationColor leaves ledARGB
        // as built.
        if (lighting) {
            int ledcolor = getNotificationColor(context);
            if (ledcolor != -1) {
                n.ledARGB = ledcolor;
            }
            n.flags = n.flags | Notification.FLAG_SHOW_LIGHTS;
            n.ledOnMS = 500;
            n.ledOffMS = 2000;
        }

        if (vibrate > 0) {
            n.defaults |= Notification.DEFAULT_VIBRATE;
        }
        return n;
    }

    /**
     * Set by the first non-forced call; later non-forced calls see it and return without work,
     * while forced calls ignore it.
     */
    private static boolean notifying = false;

    public static void showCertificateErrors(Context context, int color) {
        showCertificateErrorsInternal(context, false/*inBackground*/, false/*force*/, color);
    }

    public static void showCertificateErrorsForced(Context context, int color) {
        showCertificateErrorsInternal(context, false/*inBackground*/, true/*force*/, color);
    }

    /**
     * inBackground true runs the task on a new thread; both public wrappers pass false, so the
     * task runs on the caller's thread.
     */
    public static void showCertificateErrorsInternal(Context context, boolean inBackground, boolean force, int color) {
        if (!force) {
            if (notifying) {
                return;
            }
            notifying = true;
        }

        Runnable task = new CertificateErrorNotificationTask(context, color);
        if (inBackground) {
            new Thread(task).start();
        } else {
            task.run();
        }
    }
}
