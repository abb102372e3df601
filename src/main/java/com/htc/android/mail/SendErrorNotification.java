/*
 * Posts a status-bar notification for an account's unsent outbox messages or a mailbox-full error,
 * backed by one provider notification row per account with _type=3. showNotificationInLine reads
 * that row, the account and its outbox count, picks the text, and calls createTarget and then
 * buildNotification. It posts with the row's id as the notification id, so clearNotification can
 * delete the row and cancel the same id. The static dispatch methods replay stored rows through
 * SendErrorNotificationTask.
 */
package com.htc.android.mail;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;

import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.provider.MailProviderUtil;
import com.htc.android.mail.util.MailRingtoneUtil;
import com.htc.android.mail.util.NotificationFlashLightUtility;

public class SendErrorNotification extends BaseNotification
{
    static boolean DEBUG = DebugFlags.debugLog;
    public static String ACCOUNT_ID_EXTRA = "AccountId";

    private static final String TAG = "SendErrorNotification";
    /**
     * Static guard: the first non-forced dispatch sets it, and later non-forced dispatches return
     * at once.
     */
    private static boolean dispatched = false;
    /**
     * Filled by showNotificationInLine; createTarget reads outboxId, so it must run after the
     * count step.
     */
    private long unsentCount = 0;
    private long outboxId = 0;
    
    public SendErrorNotification(Context context) {
        this.context = context;
        // notification record type for send errors
        type = 3;
        smallIcon = R.drawable.stat_notify_sendmail_failed;
        messageId = 0;
        tickerText= context.getString(R.string.sendmail_failed);
        title = context.getString(R.string.sendmail_unsent_mails);
    }

    /**
     * Leaves the work to the mail intent service via an explicit intent; always returns 0.
     */
    public static int showSendErrorService(Context context, long accountId)
    {
        if (DEBUG)
        {
            Logger.info(TAG, "showNotificationInLine: context>" + context + ", accid>" + accountId);
        }
        Intent intent = new Intent("com.htc.android.mail.mailservice.MailIntentService.SHOW_SEND_ERROR_NOTIFICATION");
        intent.setClassName("com.htc.android.mail", "com.htc.android.mail.mailservice.MailIntentService");
        intent.putExtra(ACCOUNT_ID_EXTRA, accountId);
        context.startService(intent);
        return 0;
    }

    public int showNotification(long accountId, int color)
    {
        // Error code 0 selects the plain unsent-count text.
        return showNotificationInLine(accountId, 0, color);
    }
    
    /**
     * Returns -1 for a negative account id or when no row uri exists, and 0 otherwise, including
     * early exits that post nothing.
     */
    public int showNotificationInLine(long accountId, int errorCode, int color)
    {   
        if (accountId < 0)
            return -1;

        Cursor c = null;
        Cursor cursor2 = null;
        boolean isExisted = true;

        c = context.getContentResolver().query(
                MailProviderContract.notification, null,
                "_accountid=" + accountId + " AND _type=3", null,
                null);

        // A found row keeps the cursor open so its _date and _id can be read later; otherwise it
        // is closed, and later exits check c for null.
        if (c.getCount() > 0)
        {
            isExisted = true;
            if (DEBUG)
            {
                Logger.debug(TAG, "this accid=" + accountId
                        + "existed");
            }
        }
        else
        {
            isExisted = false;
            c.close();
            c = null;
        }

        Account account = AccountPool.AccountLookup.getAccount(context, accountId);
        
        // Only a delete flag of exactly -1 proceeds; a missing account posts nothing.
        if (account == null || account.getDeleteFlag() != -1)
        {
            Logger.debug(
                    TAG,
                    "account>" + account
                    + ", account == null or account.del == 1, return");

            if (c != null)
                c.close();

            return 0;
        }
        
        // count the messages in the account's outbox
        Mailbox outMailbox = account.getOutboxMailbox();
        if (outMailbox != null)
        {
            outboxId = outMailbox.getMailboxId();
            unsentCount = MailProviderUtil.countMessagesInMailbox(context, accountId, account.getProtocol(), outboxId);
        }
        else
        {
            Logger.debug(TAG, "outMailbox is null");
            if (c != null)
            {
                c.close();
            }
            return 0;
        }
        Logger.debug(TAG, "accid=" + accountId + " ,protocol="
                + account.getProtocol() + ", mOutBoxId=" + outboxId + ", mNum="
                + unsentCount);

        // mailbox full
        if (errorCode == 747)
        {
            // Checked before the count, so it posts even with unsentCount 0, and it replaces the
            // constructor's title with the account name and the full-mailbox title.
            description = ""
                    + context.getString(R.string.mailbox_full_description);
            title = account.getDisplayName(context) + " "
                    + context.getText(R.string.mailbox_full_title);
            Logger.debug(TAG, "Show Mailbox full notification");
        }
        else if (unsentCount <= 0)
        {
            // No unsent messages and no error: nothing is posted and any stored row is left in
            // place.
            if (c != null)
                c.close();

            return 0;
        }
        else if (unsentCount == 1)
        {
            // Example: 1 gives "1 ", the failed-send string and the account name in parentheses; 3
            // uses the unsent-mails string instead.
            description = unsentCount + " "
                    + context.getText(R.string.sendmail_failed) + " ("
                    + account.getDisplayName(context) + ")";
        }
        else
        {
            description = unsentCount + " "
                    + context.getText(R.string.sendmail_unsent_mails) + " ("
                    + account.getDisplayName(context) + ")";
        }

        // Must come before buildNotification, which wraps this intent in its PendingIntent.
        createTarget(account);

        // An existing row supplies the first failure's time and its id, so a repost keeps that
        // timestamp.
        if (isExisted && c.moveToNext())
        {
            when = c
                    .getLong(c
                            .getColumnIndexOrThrow("_date"));

            messageId = c
                    .getLong(c
                            .getColumnIndexOrThrow("_id"));
        }
        else
        {
            when = System.currentTimeMillis();
        }

        if (c != null && !c.isClosed())
            c.close();

        boolean flashLightEnabled = NotificationFlashLightUtility
                .isEmailLightEnabled(context);
        // Without a light setting the LED is always requested.
        if (!DebugFlags.lightSettingSupported) {
            flashLightEnabled = true;
        }

        Notification n = buildNotification(flashLightEnabled, account.getAccountId(), account.getSound(), account.getVibrate(), color);

        // store a notification record unless one already exists
        if (isExisted == false)
        {
            // Only a new row is stored; an existing row keeps its stored title, description and
            // date.
            ContentValues values = new ContentValues();
            values.put("_accountid", accountId);
            values.put("_title", title);
            values.put("_desc", description);
            values.put("_date", when);

            values.put("_type", 3);
            uri = insertNotificationRecord(context, accountId, values);

        }
        else
        {
            uri = Uri
                    .parse("content://mail/notification" + "/" + messageId);
            Logger.debug(TAG, "we are here2 -------"
                    + uri);
        }

        if (uri == null)
        {
            
            Logger.debug(TAG, "notify uri is null");
            return -1;
        }
        else
        {
            long row_id = 0;
            // The row's _id becomes the notification id; a null query or empty result leaves 0.
            cursor2 = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor2 != null)
            {
                row_id = cursor2.moveToNext()
                        ? cursor2.getLong(cursor2.getColumnIndexOrThrow("_id"))
                        : 0;
                cursor2.close();
            }
            
            NotificationManager notificationMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);  
            // clearNotification cancels with the same int cast, so the ids match.
            notificationMgr.notify((int) row_id, n);
        }

        return 0;
    }

    /**
     * Sets the intent the notification opens; subclasses point it elsewhere.
     */
    public void createTarget(Account account) {
        intent = createOutboxIntent(context, account, outboxId);
    }

    /**
     * CLEAR_TOP drops activities above an existing instance of the target, and the extras point it
     * at the outbox.
     */
    public static Intent createOutboxIntent(Context context, Account account,
            long outboxId) {
        Intent intent = DeviceUtils.getAccountIntent(context,
                account.getAccountId());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.putExtra("provider", account.getProvider());
        intent.putExtra("doCheck", true);
        intent.putExtra("mailboxId", outboxId);
        intent.putExtra("dont_set_last_acct_entry", true);
        return intent;
    }

    public int clearNotification(long accountId)
    {
        NotificationManager man = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Logger.debug(TAG, "clearNotification");
        Cursor c = context.getContentResolver().query(
                MailProviderContract.notification, null,
                "_accountid=" + accountId + " AND _type=3",
                null, null);

        // No stored row means nothing to cancel, so -1; otherwise the first row's _id is used,
        // staying 0 if unread.
        if (c.getCount() > 0)
        {
            Logger.debug(TAG, "clear this accid=" + accountId
                    + "existed");
        }
        else
        {
            if (c != null)
            {
                c.close();
            }
            return -1;
        }
        long rowId = 0;

        if (c.moveToNext())
        {
            rowId = c.getLong(c.getColumnIndexOrThrow("_id"));
            Logger.debug(TAG, "clearNotification rowId="
                    + rowId);
        }
        c.close();

        // A failed delete is only logged, so the cancel below still runs.
        try
        {
            context.getContentResolver().delete(Uri.parse("content://mail/notification" + "/" + rowId), null, null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        man.cancel((int) rowId);

        return 0;
    }

    public Notification buildNotification(boolean flashlight, long accountId,
            int flag, int vibrate, int color) {

        // The request code depends on the account id, so each account keeps its own PendingIntent;
        // FLAG_UPDATE_CURRENT refreshes its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                DeviceUtils.getRequestCode(Intent.FLAG_ACTIVITY_NEW_TASK, (int) accountId), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        
        Notification.Builder builder = newNotificationBuilder(context);
        Notification n = builder
            .setColor(color)
            .setSmallIcon(smallIcon)
            .setContentTitle(title)
            .setContentText(description)
            .setContentIntent(pendingIntent)
            .setTicker(tickerText)
            .setWhen(when)
            .setAutoCancel(true)
            .setVibrate(new long[] { 0 })
            .build();
        
        // The ringer narrows the account settings: silent drops sound and vibration, vibrate-only
        // drops sound. Example: ringer on vibrate with sound 1 and vibrate 1 gives vibration only.
        AudioManager audioMgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioMgr.getRingerMode();
        
        boolean enableSound = (flag > 0);
        boolean enableVibrate = (vibrate > 0);
        
        if (ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE)
            enableSound = false;
        
        if (enableSound)
            n.sound = Uri.parse(MailRingtoneUtil.getDefaultRingtoneUri(context));

        if (ringerMode == AudioManager.RINGER_MODE_SILENT)
            enableVibrate = false;

        // Light
        if (flashlight)
        {
            // -1 keeps the default LED color; the LED blinks 500 ms on, 2000 ms off.
            int statusbarLedColor = getNotificationColor(context);
            if (statusbarLedColor != -1)
            {
                n.ledARGB = statusbarLedColor;
            }
            n.flags |= Notification.FLAG_SHOW_LIGHTS;
            n.ledOnMS = 500;
            n.ledOffMS = 2000;
        }

        if (enableVibrate)
        {
            n.defaults |= Notification.DEFAULT_VIBRATE;
        }

        return n;
    }

    public static void showNotifications(Context context, int color) {
        dispatchNotifications(context, false, false, color);
    }
    
    public static void forceShowNotifications(Context context, int color) {
        dispatchNotifications(context, false, true, color);
    }
    
    /**
     * force skips the guard without setting it; async runs on a new thread, otherwise on the
     * caller's thread.
     */
    public static void dispatchNotifications(Context context, boolean async, boolean force, int color) {
        if (!force) {
            if (dispatched) return;
            dispatched = true;
        }
        
        Runnable r = new SendErrorNotificationTask(context, color);
        if (async) 
            new Thread(r).start();
        else
            r.run();
    }
}
