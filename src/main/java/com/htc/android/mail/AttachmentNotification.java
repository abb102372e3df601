/*
 * Tracks attachment download notifications and posts them through the Android NotificationManager.
 * The methods ending in InLine only pack their arguments into explicit intents for
 * AttachmentIntentService, one action per kind of request, while the other public methods do the
 * work. For each attachment notification they keep a row in the provider's notification table,
 * keyed by attachment id in _number, and the row _id is also the notification id; because
 * insertNotificationDB reuses a matching row, a progress notification turns into its success or
 * failure notification in place. AttachmentDownloadService holds the attachment-to-row mapping and
 * the current progress builder, and the row helpers and showStartDownloadNotification keep both up
 * to date.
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
import android.net.Uri;
import android.widget.Toast;

import com.htc.android.mail.activity.CheckForwardAttachActivity;
import com.htc.android.mail.activity.ReadScreenDetailActivity;
import com.htc.android.mail.mailservice.AttachmentDownloadService;
import com.htc.android.mail.mailservice.AttachmentIntentService;
import com.htc.android.mail.provider.MailProviderContract;

import java.util.ArrayList;
import java.util.Locale;

/**
 * insertNotificationRecord and newNotificationBuilder are called unqualified and are not defined
 * here, so they come from BaseNotification; every other helper used is a static member of this
 * class or of a named class.
 */
public class AttachmentNotification extends BaseNotification {
    /**
     * Process-wide flag. Only an unforced showAllCompleteAttachNotificationInBlockingMode call
     * sets it, and nothing in this class clears it, so it stays true until the process ends.
     */
    private static boolean allCompleteShown = false;

    /**
     * Returns true when no notification should be shown: for flags of zero or less, and for
     * attachments with the auto-download flag (Attachment.hasExtendedXDaysFlag).
     */
    private static boolean shouldSkipNotification(int flags) {
        if (flags <= 0) {
            if(DebugFlags.debugLog)
                Logger.debug("AttachmentNotification", "Invalid flag(" + flags + "), not downloaded via AttachmentDownloadService, skip doing AttachmentNotification.");
            return true;
        }
        if (Attachment.hasExtendedXDaysFlag(flags)) {
            if(DebugFlags.debugLog)
                Logger.debug("AttachmentNotification", "Is Auto Download Attachment, skip doing AttachmentNotification.");
            return true;
        }
        return false;
    }

    /**
     * Asks AttachmentIntentService to show the start-of-download notification, unless
     * shouldSkipNotification rejects the flags. For example, flags of 0 send nothing at all.
     */
    public static void showStartDownloadNotificationInLine(Context context, long accountId, long mailId, long attachId, String attachTitle, boolean globalMail, int attach_flag) {
        if(DebugFlags.debugLog) Logger.debug("AttachmentNotification", "showStartDownloadNotificationInLine>");

        if(shouldSkipNotification(attach_flag)){
            return;
        }
        // setClassName makes the intent explicit, so it reaches only that one service and the
        // action string just tells the service which request this is.
        Intent intent = new Intent("com.htc.android.mail.mailservice.AttachmentIntentService.SHOW_START_DOWNLOAD_NOTIFICATION");
        intent.setClassName("com.htc.android.mail", "com.htc.android.mail.mailservice.AttachmentIntentService");
        intent.putExtra("accountID", accountId);
        intent.putExtra("messageId", mailId);
        intent.putExtra("attachId", attachId);
        intent.putExtra("attachName", attachTitle);
        intent.putExtra("globalMail", globalMail);
        // The forward flag is derived here from the same flags with hasXDaysFlag, so the service
        // receives only a boolean. Extended X-days flags never reach this line because
        // shouldSkipNotification has already returned true for them.
        intent.putExtra("isForwardMail", Attachment.hasXDaysFlag(attach_flag));
        context.startService(intent);
    }

    /**
     * Carries only the account, the attachment id and the new percentage. It has no message id or
     * title, so whatever handles it must find the existing notification from the attachment id
     * alone.
     */
    public static void updateNotificationProgressInLine(Context context, long accountId, long attachId, int attach_flag, int newprogress) {
        if(DebugFlags.debugLog) Logger.debug("AttachmentNotification", "updateNotificationProgressInLine>");

        if(shouldSkipNotification(attach_flag)){
            return;
        }
        Intent intent = new Intent("com.htc.android.mail.mailservice.AttachmentIntentService.UPDATE_NOTIFICATION_PROGRESS");
        intent.setClassName("com.htc.android.mail", "com.htc.android.mail.mailservice.AttachmentIntentService");
        intent.putExtra("accountID", accountId);
        intent.putExtra("attachId", attachId);
        intent.putExtra("attachProgress", newprogress);
        context.startService(intent);
    }

    /**
     * Same extras as the start request, plus the saved location under "attachPath" and the
     * download result under "statusCode". showDownloadCompleteNotification later branches on that
     * result.
     */
    public static void showDownloadCompleteNotificationInLine(Context context, long accountId, long mailId, long attachId, String attachUri, String attachTitle, boolean globalMail,
            int attach_flag, int responseCode) {
        if(DebugFlags.debugLog) Logger.debug("AttachmentNotification", "showDownloadCompleteNotificationInLine>");

        if(shouldSkipNotification(attach_flag)){
            return;
        }
        Intent intent = new Intent("com.htc.android.mail.mailservice.AttachmentIntentService.SHOW_DOWNLOAD_COMPLETE_NOTIFICATION");
        intent.setClassName("com.htc.android.mail", "com.htc.android.mail.mailservice.AttachmentIntentService");
        intent.putExtra("accountID", accountId);
        intent.putExtra("messageId", mailId);
        intent.putExtra("attachId", attachId);
        intent.putExtra("attachPath", attachUri);
        intent.putExtra("attachName", attachTitle);
        intent.putExtra("globalMail", globalMail);
        intent.putExtra("isForwardMail", Attachment.hasXDaysFlag(attach_flag));
        intent.putExtra("statusCode", responseCode);

        context.startService(intent);
    }

    /**
     * Has no flag check and no attachment id, so it always sends the request. Compare
     * clearAllProgress, which removes every NT_DOWNLOAD row regardless of account.
     */
    public static void clearAllProgressNotificationInLine(Context context) {
        if(DebugFlags.debugLog) Logger.debug("AttachmentNotification", "clearAllProgressNotificationInLine>");

        Intent intent = new Intent("com.htc.android.mail.mailservice.AttachmentIntentService.CLEAR_ALL_PROGRESS_NOTIFICATION");
        intent.setClassName("com.htc.android.mail", "com.htc.android.mail.mailservice.AttachmentIntentService");
        context.startService(intent);
    }

    /**
     * Only this single-clear call goes through shouldSkipNotification, which matches the show and
     * progress calls: a download that never got a notification is never asked to clear one.
     */
    public static void clearProgressNotificationInLine(Context context, long attachId, int attach_flag) {
        if(DebugFlags.debugLog) Logger.debug("AttachmentNotification", "clearProgressNotificationInLine>");

        if(shouldSkipNotification(attach_flag)){
            return;
        }
        sendClearSingleNotification(context, attachId, NT_DOWNLOAD);
    }

    /**
     * Takes no flags, so it sends a clear request for the NT_SUCCESS type in every case.
     */
    public static void clearSuccessNotificationInLine(Context context, long attachId) {
        if(DebugFlags.debugLog) Logger.debug("AttachmentNotification", "clearSuccessNotificationInLine>");

        sendClearSingleNotification(context, attachId, NT_SUCCESS);
    }

    /**
     * Takes no flags, like the success clear, and targets the NT_FORWARD_FAIL type.
     */
    public static void clearForwardFailNotificationInLine(Context context, long attachId) {
        if(DebugFlags.debugLog) Logger.debug("AttachmentNotification", "clearForwardFailNotificationInLine>");

        sendClearSingleNotification(context, attachId, NT_FORWARD_FAIL);
    }

    /**
     * Builds the same CLEAR_SINGLE_NOTIFICATION intent that the success, fail and forward-fail
     * notifications use as their delete intent, so a direct clear and a user swipe send the same
     * request.
     */
    private static void sendClearSingleNotification(Context context, long attachId, int type) {
        context.startService(createClearSingleIntent(attachId, type));
    }

    // Without force, the request is sent only once per process.
    public static void showAllCompleteAttachNotificationInBlockingMode(Context context, boolean force) {
        // A forced call skips the flag check and leaves the flag unchanged, so it never blocks a
        // later call. Example: force=true and then force=false sends twice, while false and then
        // false sends only the first time.
        if (!force) {
            if (allCompleteShown) {
                return;
            }
            allCompleteShown = true;
        }

        if(DebugFlags.debugLog) Logger.debug("AttachmentNotification", "showAllCompleteAttachNotificationInBlockingMode>");

        Intent intent = new Intent("com.htc.android.mail.mailservice.AttachmentIntentService.SHOW_ALL_COMPLETE_NOTIFICATION");
        intent.setClassName("com.htc.android.mail", "com.htc.android.mail.mailservice.AttachmentIntentService");
        context.startService(intent);
    }

    // -------------------------------------------------------------------------------------------

    private static final int NT_DOWNLOAD = 4;
    /**
     * Values stored in the _type column, starting with NT_DOWNLOAD at 4 just above. Every query on
     * the notification table in this class filters on _type, so rows of other types in that table
     * are never read or removed here.
     */
    private static final int NT_SUCCESS = 5;
    private static final int NT_FAIL = 6;
    private static final int NT_FORWARD_FAIL = 7;

    /**
     * Holds the columns of one notification row in memory, so that showAllCompleteNotifications
     * can close its cursor before it posts anything.
     */
    public static class NotificationRecord {
        public long rowId;
        public long accountId;
        public long messageId;
        public long attachId;
        public String attachName;
        public String attachUri;
        public int notificationType;

        /**
         * The parameters run row id, account id, message id, attachment id; title is stored as
         * attachName (from _title) and desc as attachUri (from _desc).
         */
        public NotificationRecord(long rid, long aid, long mid, long attid, String title, String desc, int ntype) {
            rowId = rid;
            accountId = aid;
            messageId = mid;
            attachId = attid;
            attachName = title;
            attachUri = desc;
            notificationType = ntype;
        }
    }

    /**
     * Upserts the notification row for one attachment and returns its _id, or -1. It returns -1
     * when the context is null, when any of the three ids is 0 or less, when the query returns a
     * null cursor, or when the insert fails. Example: a start for attachment 42 inserts row 7 with
     * type 4; on success the query finds row 7 and rewrites it to type 5, and posting under id 7
     * then replaces the progress notification.
     */
    private static long insertNotificationDB(Context context, long accountId, long mailId, long attachId, String attachTitle, String attachUri, int notificationType) {
        if(DebugFlags.debugLog) Logger.debug("AttachmentNotification", "insertNotificationDB> attachId: " + attachId + ", type: " + notificationType);

        long rowId = -1;

        if (context == null || (accountId <= 0) || (mailId <= 0) || (attachId <= 0)) {
            if(DebugFlags.debugLog) Logger.debug("AttachmentNotification", "insertNotificationDB fail: context = " + context + ", accountId = " + accountId + ", messageI = " + mailId + ", attachId = " + attachId + ", type = " + notificationType);
            return rowId;
        }

        // _date is refreshed on every call, updates included, so it records the latest state
        // change and not when the row was first made.
        long timeMillis = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("_accountid", accountId);
        values.put("_date", timeMillis);
        values.put("_title", attachTitle);
        values.put("_desc", attachUri);
        values.put("_type", notificationType);
        values.put("_messageid", mailId);
        // _number holds the attachment id. Every lookup in this class uses it as the key, together
        // with _type.
        values.put("_number", attachId);

        // Arguments are bound in placeholder order: the attachment id first, then the four types
        // for IN ( ?, ?, ?, ? ).
        String[] selectArgsString = { Long.toString(attachId), Integer.toString(NT_DOWNLOAD), Integer.toString(NT_SUCCESS),
                Integer.toString(NT_FAIL), Integer.toString(NT_FORWARD_FAIL) };

        String[] projection = new String[1];
        projection[0] = "_id";
        Cursor cursor = context.getContentResolver().query(MailProviderContract.notification, projection, "_number = ? AND _type IN ( ?, ?, ?, ? )", selectArgsString, null);
        // A null cursor skips both the update and the insert, so rowId stays -1 and the caller
        // shows nothing.
        if (cursor != null) {
            if(DebugFlags.debugLog) Logger.debug("AttachmentNotification", "existed duplicate item count = " + cursor.getCount());
            // Only the first matching row is reused. Any further rows for the same attachment stay
            // as they are.
            if (cursor.moveToNext()) {
                rowId = cursor.getLong(0);
                updateNotificationRow(context, rowId, attachId, values);
            } else {
                rowId = insertNotificationRow(context, accountId, attachId, values);
            }
            cursor.close();
        }

        if(DebugFlags.debugLog) Logger.debug("AttachmentNotification", "insertComplete");

        return rowId;
    }

    /**
     * Deletes the first row found for the attachment, whatever its type, and cancels the
     * notification with that row's id. If no row is found, it cancels nothing, because the
     * notification id is known only from the row.
     */
    private static void clearNotification(Context context, long attachId) {
        if(DebugFlags.debugLog) Logger.debug("AttachmentNotification", "clearNotification> attachId: " + attachId);

        if (context == null || (attachId <= 0)) {
            if(DebugFlags.debugLog) Logger.debug("AttachmentNotification", "clearNotification fail: context = " + context + ", attachId = " + attachId);
            return;
        }

        String[] selectArgsString = { Long.toString(attachId), Integer.toString(NT_DOWNLOAD), Integer.toString(NT_SUCCESS),
                Integer.toString(NT_FAIL), Integer.toString(NT_FORWARD_FAIL) };

        String[] projection = new String[1];
        projection[0] = "_id";
        Cursor cursor = context.getContentResolver().query(MailProviderContract.notification, projection, "_number = ? AND _type IN ( ?, ?, ?, ? )", selectArgsString, null);
        if (cursor != null) {
            if(DebugFlags.debugLog) Logger.debug("AttachmentNotification", "clearNotification count = " + cursor.getCount());
            if (cursor.moveToNext()) {
                long rowId = cursor.getLong(0);
                deleteNotificationRow(context, rowId, attachId);
                cancelNotification(context, rowId);
            } else {
                if(DebugFlags.debugLog) Logger.debug("AttachmentNotification", "can't find data in DB, can't cancel notification!");
            }
            cursor.close();
        }

        if(DebugFlags.debugLog) Logger.debug("AttachmentNotification", "clearComplete");
    }

    /**
     * Bulk form of clearNotification. Every matching row is deleted and cancelled, and the
     * attachment id read back from _number is used to drop its mapping in
     * AttachmentDownloadService. A null or empty array returns before any query.
     */
    public static void clearNotificationsByAttachIds(Context context, long[] attachIdList) {
        if (context == null || (attachIdList == null) || (attachIdList.length == 0)) {
            if(DebugFlags.debugLog) Logger.debug("AttachmentNotification", "clearNotification fail: context = " + context + ", attachIdList = " + attachIdList);
            return;
        }

        if(DebugFlags.debugLog) Logger.info("AttachmentNotification", "clearNotification attachIds>" + DeviceUtils.joinIds(attachIdList));

        String clearNotificationType = " AND _type IN ( ?, ?, ?, ? )";
        // The id list from DeviceUtils.joinIds goes into the SQL text itself, so selectArgs holds
        // only the four types that fill the trailing placeholders.
        String selection = ("_number IN (" + DeviceUtils.joinIds(attachIdList) + ")") + clearNotificationType;
        String[] selectArgsString = { Integer.toString(NT_DOWNLOAD), Integer.toString(NT_SUCCESS), Integer.toString(NT_FAIL),
                Integer.toString(NT_FORWARD_FAIL) };

        String[] projection = { "_id", "_number" };
        Cursor cursor = context.getContentResolver().query(MailProviderContract.notification, projection, selection, selectArgsString, null);
        if (cursor != null) {
            if(DebugFlags.debugLog) Logger.debug("AttachmentNotification", "clearNotification count = " + cursor.getCount());
            while (cursor.moveToNext()) {
                long rowId = cursor.getLong(0);
                long attachId = cursor.getLong(1);
                deleteNotificationRow(context, rowId, attachId);
                cancelNotification(context, rowId);
            }
            cursor.close();
        }

        if(DebugFlags.debugLog) Logger.debug("AttachmentNotification", "clearComplete");
    }

    /**
     * Unlike clearNotification, this matches exactly one given type, and the type is not checked
     * against the NT_ values. A row of another type for the same attachment is left alone, and so
     * is its notification.
     */
    public static void clearNotificationWithType(Context context, long attachId, int notificationType) {
        if(DebugFlags.debugLog) Logger.debug("AttachmentNotification", "clearNotificationWithType> attachId = " + attachId + ", type = " + notificationType);

        if (context == null || attachId <= 0 ) {
            if(DebugFlags.debugLog) Logger.debug("AttachmentNotification", "clearNotificationWithType fail: context = " + context + ", attachId = " + attachId);
            return;
        }

        String[] selectArgsString = { Long.toString(attachId), Integer.toString(notificationType) };
        String[] projection = new String[1];
        projection[0] = "_id";
        Cursor cursor = context.getContentResolver().query(MailProviderContract.notification, projection, "_number = ? AND _type = ?", selectArgsString, null);
        if (cursor != null) {
            if(DebugFlags.debugLog) Logger.debug("AttachmentNotification", "clearNotificationWithType count = " + cursor.getCount());
            if (cursor.moveToNext()) {
                long rowId = cursor.getLong(0);
                deleteNotificationRow(context, rowId, attachId);
                cancelNotification(context, rowId);
            } else {
                if(DebugFlags.debugLog) Logger.debug("AttachmentNotification", "can't find data in DB, can't cancel notification!");
            }
            cursor.close();
        }

        if(DebugFlags.debugLog) Logger.debug("AttachmentNotification", "clearComplete");
    }

    /**
     * Rewrites the row at notification/<rowId> and then records the attachment-to-row mapping. The
     * mapping is recorded even when the update count is 0.
     */
    private static void updateNotificationRow(Context context, long rowId, long attachId, ContentValues values) {
        Uri uri = Uri.withAppendedPath(MailProviderContract.notification, Long.toString(rowId));
        int upadteCount = context.getContentResolver().update(uri, values, null, null);

        // map the attachment to its notification row
        AttachmentDownloadService.rememberMessageId(attachId, rowId);

        if(DebugFlags.debugLog) Logger.debug("AttachmentNotification", "update rowId = " + rowId + ", attachId = " + attachId + ", upadteCount = " + upadteCount);
    }

    /**
     * The row is created through insertNotificationRecord from the base class, and the new _id is parsed
     * from the returned Uri. A null Uri or an id of -1 gives -1, and then nothing is recorded in
     * AttachmentDownloadService.
     */
    private static long insertNotificationRow(Context context, long accountId, long attachId, ContentValues values) {
        long rowId = -1;
        Uri uri = insertNotificationRecord(context, accountId, values);
        if (uri != null) {
            rowId = ContentUris.parseId(uri);
            if (rowId != -1) {
                // map the attachment to its notification row
                AttachmentDownloadService.rememberMessageId(attachId, rowId);
            }

            if(DebugFlags.debugLog) Logger.debug("AttachmentNotification", "insert complete rowId = " + rowId);
        }
        return rowId;
    }

    /**
     * Drops the mapping in AttachmentDownloadService even when nothing was deleted, so a later
     * progress update takes the rebuild path.
     */
    private static void deleteNotificationRow(Context context, long rowId, long attachId) {
        Uri uri = Uri.withAppendedPath(MailProviderContract.notification, Long.toString(rowId));
        int deletedRowNum = context.getContentResolver().delete(uri, null, null);
        if(DebugFlags.debugLog) Logger.debug("AttachmentNotification", "delete rowId = " + rowId + ", attachId = " + attachId + ", deletedRowNum = " + deletedRowNum);

        AttachmentDownloadService.forgetMessageId(attachId);
    }

    // --------------------------- Notification on notification manager --------------------------------------

    public static void showStartDownloadNotification(Context context, long accountId, long mailId, long attachId, String attachTitle, boolean globalMail, boolean isForwardMail, int progress, int mAccountPrimaryColor) {
        // Creates or reuses the NT_DOWNLOAD row, posts an ongoing progress notification under that
        // row id, and stores the builder in AttachmentDownloadService so progress updates can
        // reuse it. A missing account, or one whose delete flag is not -1, ends the call with no
        // notification and no change to the table.
        if(DebugFlags.debugLog) Logger.debug("AttachmentNotification", "------------------------------------------");
        if(DebugFlags.debugLog) Logger.debug("AttachmentNotification", "showStartDownloadNotification>");
        if(DebugFlags.debugLog) Logger.debug("AttachmentNotification", "accountId = " + accountId);
        if(DebugFlags.debugLog) Logger.debug("AttachmentNotification", "messageId = " + mailId);
        if(DebugFlags.debugLog) Logger.debug("AttachmentNotification", "attachId = " + attachId);
        if(DebugFlags.sensitiveLog) Logger.debug("AttachmentNotification", "attachName = " + attachTitle);
        if(DebugFlags.debugLog) Logger.debug("AttachmentNotification", "isForwardMail = " + isForwardMail);
        if(DebugFlags.debugLog) Logger.debug("AttachmentNotification", "progress = " + progress);
        if(DebugFlags.debugLog) Logger.debug("AttachmentNotification", "");

        Account account = AccountPool.AccountLookup.getAccount(context, accountId);
        if(account == null || account.getDeleteFlag() != -1){
            if(DebugFlags.debugLog) Logger.error("AttachmentNotification", "error account>" + accountId);
            return;
        }

        // There is no saved location yet, so _desc is stored as null for a progress row.
        long rowId = insertNotificationDB(context, accountId, mailId, attachId, attachTitle, null, NT_DOWNLOAD);

        if (rowId != -1) {
            // notification
            Notification.Builder builder = createStartDownloadNotification(context, accountId, mailId, attachId, attachTitle, globalMail, isForwardMail, progress, rowId, mAccountPrimaryColor);

            // Storing the builder lets updateNotificationProgress change only the bar and re-post
            // it, without querying the table or building the notification again.
            AttachmentDownloadService.updateNotificationBuilder(builder);
        } else {
            if(DebugFlags.debugLog)Logger.debug("AttachmentNotification", "insert DB fail, can't show start download notification!");
        }
    }

    /**
     * Fast path: with a stored row id for the attachment and a stored builder, it sets the new
     * percentage and re-posts. Otherwise it reloads the attachment and calls
     * showStartDownloadNotification, which recreates the row, the mapping and the builder at the
     * new percentage.
     */
    public static void updateNotificationProgress(Context context, long accountId, long attachId, int newprogress, int mAccountPrimaryColor) {
        if(DebugFlags.debugLog) Logger.debug("AttachmentNotification", "------------------------------------------");
        if(DebugFlags.debugLog) Logger.debug("AttachmentNotification", "updateNotificationProgress>");
        if(DebugFlags.debugLog) Logger.debug("AttachmentNotification", "accountId = " + accountId);
        if(DebugFlags.debugLog) Logger.debug("AttachmentNotification", "attachId = " + attachId);
        if(DebugFlags.debugLog) Logger.debug("AttachmentNotification", "progress = " + newprogress);
        if(DebugFlags.debugLog) Logger.debug("AttachmentNotification", "");

        Account account = AccountPool.AccountLookup.getAccount(context, accountId);
        if(account == null || account.getDeleteFlag() != -1){
            if(DebugFlags.debugLog) Logger.error("AttachmentNotification", "error account>" + accountId);
            return;
        }

        Notification.Builder builder = AttachmentDownloadService.currentNotificationBuilder();
        long notificationId = AttachmentDownloadService.lookupMessageId(attachId);

        if (notificationId == -1 || builder == null) {
            if(DebugFlags.debugLog) Logger.debug("AttachmentNotification", "rowId = " + notificationId + ", builder = " + builder);
            if(DebugFlags.debugLog) Logger.debug("AttachmentNotification", "can't get notificationId or notificationBuilder, query DB again");

            // The attachment is read with the third argument false, and if no attachment comes
            // back, the update is dropped and only logged.
            Attachment attachment = Attachment.getAttachmentById(context, attachId, false);

            if (attachment == null) {
                if(DebugFlags.debugLog) Logger.debug("AttachmentNotification", "can't find attachment");
            } else {
                long mailId = -1;
                try {
                    // messageId is kept as a String on Attachment. If it does not parse, mailId
                    // stays -1, insertNotificationDB rejects ids of 0 or less, and no notification
                    // is shown.
                    mailId = Long.parseLong(attachment.messageId);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                // Values come from the stored attachment rather than the caller: partId is used as
                // the attachment id, isFromServer as globalMail, and the forward flag is taken
                // from attachment.flags.
                showStartDownloadNotification(context, attachment.accountId, mailId, attachment.partId, attachment.fileName, attachment.isFromServer, Attachment.hasXDaysFlag(attachment.flags), newprogress,
                        mAccountPrimaryColor);
            }
        } else {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The maximum is 100, so newprogress is a percentage. Example: 37 fills 37 of 100 and
            // shows "37 %" as the content info.
            builder.setProgress(100, newprogress, false);
            builder.setContentInfo(newprogress + " %");
            // The id is the same row _id, cast the same way as when the notification was created,
            // so this post replaces the existing notification rather than adding one.
            nm.notify((int) notificationId, builder.build());
        }
    }

    /**
     * Ends a download according to responseCode. A missing or deleted account clears the row; 0
     * shows success, except for forward mail, which is only cleared; 2 and 256 are cleared without
     * a notification; any other code stores and shows a failure. Forward mail then gets a
     * broadcast whichever branch ran.
     */
    public static void showDownloadCompleteNotification(Context context, long accountId, long mailId, long attachId, String attachUri, String attachTitle, boolean globalMail,
                                                        boolean isForwardMail, int responseCode, int mAccountPrimaryColor) {

        if(DebugFlags.debugLog) Logger.debug("AttachmentNotification", "------------------------------------------");
        if(DebugFlags.debugLog) Logger.debug("AttachmentNotification", "showDownloadCompleteNotification>");
        if(DebugFlags.debugLog) Logger.debug("AttachmentNotification", "messageId: " + mailId);
        if(DebugFlags.debugLog) Logger.debug("AttachmentNotification", "attachId: " + attachId);
        if(DebugFlags.sensitiveLog) Logger.debug("AttachmentNotification", "attachName: " + attachTitle);
        if(DebugFlags.sensitiveLog) Logger.debug("AttachmentNotification", "attachPath:" + attachUri);
        if(DebugFlags.debugLog) Logger.debug("AttachmentNotification", "isGlobalMail: " + globalMail);
        if(DebugFlags.debugLog) Logger.debug("AttachmentNotification", "isForwardMail: " + isForwardMail);
        if(DebugFlags.debugLog) Logger.debug("AttachmentNotification", "statusCode: " + responseCode);

        Account account = AccountPool.AccountLookup.getAccount(context, accountId);
        if(account == null || account.getDeleteFlag() != -1){
            if(DebugFlags.debugLog) Logger.error("AttachmentNotification", "error account>" + accountId);
            // The row is removed and its notification cancelled, but the method does not return
            // here, so the forward broadcast below still goes out.
            clearNotification(context, attachId);
        }else{
            switch (responseCode) {
                case 0: // success
                    if (isForwardMail) {
                        clearNotification(context, attachId);
                    } else {
                        // The saved location goes into _desc, so showAllCompleteNotifications can
                        // rebuild this success notification later from the row alone.
                        long rowId = insertNotificationDB(context, accountId, mailId, attachId, attachTitle, attachUri, NT_SUCCESS);

                        if (rowId != -1) {
                            showSuccessNotification(context, attachId, attachUri, attachTitle, globalMail, rowId, mAccountPrimaryColor);
                        } else {
                            if(DebugFlags.debugLog) Logger.debug("AttachmentNotification", "insert DB fail, can't show download success notification!");
                        }
                    }
                    break;
                case 2:
                case 256:
                    clearNotification(context, attachId);
                    break;
                default:
                    // The row type depends on the forward flag, and showAllCompleteNotifications
                    // rebuilds from that type, so a re-posted notification keeps the same tap
                    // action.
                    long rowId = insertNotificationDB(context, accountId, mailId, attachId, attachTitle, null, isForwardMail ? NT_FORWARD_FAIL : NT_FAIL);

                    if (rowId != -1) {
                        if (isForwardMail) {
                            showForwardFailNotification(context, accountId, attachId, attachTitle, rowId, mAccountPrimaryColor);
                        } else {
                            showFailNotification(context, accountId, mailId, attachId, attachTitle, globalMail, rowId, mAccountPrimaryColor);
                        }
                    } else {
                        if(DebugFlags.debugLog) Logger.debug("AttachmentNotification", "insert DB fail, can't show download fail notification!");
                    }
                    break;
            }
        }
        // sendBroadcast with a permission argument delivers only to receivers that hold that
        // permission. The only extra is the message id.
        if (isForwardMail) {
            // send broadcast
            if(DebugFlags.debugLog) Logger.debug("AttachmentNotification", "sendBroadcast");
            Intent sendIntent = new Intent("com.htc.android.mail.FORWARD_ATTACH_COMPLETE_ACTION");
            sendIntent.putExtra("messageId", mailId);
            context.sendBroadcast(sendIntent, "com.htc.android.mail.FORWARD_ATTACH_COMPLETE_PERMISSION");
        }
    }

    // -------------------------------------------------------------------------------------------

    public static void clearAllProgress(Context context) {
        // Removes every NT_DOWNLOAD row of any account, cancels its notification, and drops its
        // mapping.
        String[] selectArgsString = { Integer.toString(NT_DOWNLOAD) };
        String[] projection = new String[2];
        projection[0] = "_id";
        projection[1] = "_number";
        Cursor cursor = context.getContentResolver().query(MailProviderContract.notification, projection, "_type = ?", selectArgsString, null);

        if (cursor != null) {
            if(DebugFlags.debugLog)Logger.debug("AttachmentNotification", "clearAllProgress count = " + cursor.getCount());

            // An IllegalArgumentException ends the loop early; rows not yet reached keep their row
            // and notification, and the cursor is still closed after the catch.
            try {
                while (cursor.moveToNext()) {
                    long rowId = cursor.getLong(0);
                    long attachId = cursor.getLong(1);
                    deleteNotificationRow(context, rowId, attachId);
                    cancelNotification(context, (int) rowId);

                    if(DebugFlags.debugLog)Logger.debug("AttachmentNotification", "clearAllProgress rowId = " + rowId + ", attachId = " + attachId);
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            cursor.close();
        }

    }

    /**
     * Clears every row of the four types for one account, for example when the account goes away.
     * Only -1 is rejected; other values are queried as given and may match nothing.
     */
    public static void clearAccountNotifications(Context context, long accountId) {
        if(DebugFlags.debugLog) Logger.debug("AttachmentNotification", "clearAccountNotification> accountId = " + accountId);

        if (accountId == -1) {
            if(DebugFlags.debugLog)Logger.debug("AttachmentNotification", "accountId == -1");
            return;
        }

        String[] projection = new String[2];
        projection[0] = "_id";
        projection[1] = "_number";
        String[] selectArgsStrings = { Long.toString(accountId), Integer.toString(NT_DOWNLOAD), Integer.toString(NT_SUCCESS),
                Integer.toString(NT_FAIL), Integer.toString(NT_FORWARD_FAIL) };
        Cursor cursor = context.getContentResolver().query(MailProviderContract.notification, projection, "_accountid = ? AND _type IN ( ?, ?, ?, ? )", selectArgsStrings, null);
        if (cursor != null) {
            if(DebugFlags.debugLog)Logger.debug("AttachmentNotification", "clearAccountNotification count = " + cursor.getCount());
            while (cursor.moveToNext()) {
                long rowId = cursor.getLong(0);
                long attachId = cursor.getLong(1);
                deleteNotificationRow(context, rowId, attachId);
                cancelNotification(context, (int) rowId);

                if(DebugFlags.debugLog)Logger.debug("AttachmentNotification", "clearAccountNotification rowId = " + rowId + ", attachId = " + attachId);
            }
            cursor.close();
        }
    }

    /**
     * Re-posts every stored success, fail and forward-fail row of any account, in one colour.
     * Progress rows are not included. globalMail is passed as false for all of them, since the
     * table does not store it.
     */
    public static void showAllCompleteNotifications(Context context, int color) {
        if(DebugFlags.debugLog) Logger.debug("AttachmentNotification", "showAllCompleteNotification>");

        ArrayList<NotificationRecord> records = new ArrayList<NotificationRecord>();

        String selection = "_type IN ( ?, ?, ? )";
        String[] selectionArgs = { Integer.toString(NT_SUCCESS), Integer.toString(NT_FAIL),
                Integer.toString(NT_FORWARD_FAIL) };

        String[] projection = new String[7];
        projection[0] = "_id";
        projection[1] = "_number";
        projection[2] = "_accountid";
        projection[3] = "_messageid";
        projection[4] = "_title";
        projection[5] = "_desc";
        projection[6] = "_type";

        Cursor cursor = context.getContentResolver().query(MailProviderContract.notification, projection, selection, selectionArgs, null);

        if (cursor != null) {
            if(DebugFlags.debugLog)Logger.debug("AttachmentNotification", "showAllComplete count = " + cursor.getCount());

            while (cursor.moveToNext()) {
                long rowId = cursor.getLong(0);
                long attachId = cursor.getLong(1);
                long accountId = cursor.getLong(2);
                long messageId = cursor.getLong(3);
                String attachName = cursor.getString(4);
                String attachPath = cursor.getString(5);
                // _type is read as a long and cast back to int for NotificationRecord. The values
                // 4 to 7 fit either way.
                long notificationType = cursor.getLong(6);

                if(DebugFlags.debugLog)Logger.debug("AttachmentNotification", "rowId = " + rowId);
                if(DebugFlags.debugLog)Logger.debug("AttachmentNotification", "attachId = " + attachId);
                if(DebugFlags.debugLog)Logger.debug("AttachmentNotification", "accountId = " + accountId);
                if(DebugFlags.debugLog)Logger.debug("AttachmentNotification", "messageId = " + messageId);
                if(DebugFlags.sensitiveLog)Logger.debug("AttachmentNotification", "attachName = " + attachName);
                if(DebugFlags.sensitiveLog)Logger.debug("AttachmentNotification", "attachPath = " + attachPath);
                if(DebugFlags.debugLog)Logger.debug("AttachmentNotification", "notificationType = " + notificationType);

                records.add(new NotificationRecord(rowId, accountId, messageId, attachId, attachName, attachPath, (int) notificationType));
            }
            cursor.close();
        }

        // Posting starts only after the cursor is closed. There is no default branch, and the
        // selection admits only these three types.
        for (NotificationRecord record : records) {
            switch (record.notificationType) {
            case NT_SUCCESS:
                showSuccessNotification(context, record.attachId, record.attachUri, record.attachName, false, record.rowId, color);
                break;
            case NT_FAIL:
                showFailNotification(context, record.accountId, record.messageId, record.attachId, record.attachName, false, record.rowId, color);
                break;
            case NT_FORWARD_FAIL:
                showForwardFailNotification(context, record.accountId, record.attachId, record.attachName, record.rowId, color);
                break;
            }
        }
    }

    // -------------------------------------------------------------------------------------------

    private static Notification.Builder createStartDownloadNotification(Context context, long accoutId, long mailId, long attachId, String attachTitle, boolean globalMail, boolean isForwardBody,
            int progress, long rowId, int mAccountPrimaryColor) {
        // A normal download taps through to the message's attachment tab. A forward download opens
        // CheckForwardAttachActivity with the account, message and title, and
        // FLAG_ACTIVITY_SINGLE_TOP reuses an instance already on top. The notification is posted
        // here, and the builder is returned for reuse.
        if(DebugFlags.debugLog) Logger.debug("AttachmentNotification", "createStartDownloadNotification> attachId = " + attachId);

        Intent intent;
        if (!isForwardBody) {
            intent = createAttachmentViewIntent(context, mailId, accoutId, globalMail);
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.putExtra("accountID", accoutId);
            intent.putExtra("messageId", mailId);
            intent.putExtra("attachName", attachTitle);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.setClass(context, CheckForwardAttachActivity.class);
        }

        // The request code is the attachment id cast to int. With FLAG_UPDATE_CURRENT, a later
        // call for the same attachment and an equal intent replaces the extras of the existing
        // PendingIntent rather than making a second one.
        PendingIntent pIntent = PendingIntent.getActivity(context, (int) attachId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The title is put into the "downloading" string resource with Locale.US formatting, and
        // the result becomes the ticker text.
        String msgTicker = String.format(Locale.US, context.getString(R.string.downloading), attachTitle);
        // setOngoing(true) keeps the user from swiping the notification away while the download
        // runs. setProgress(..., false) makes the bar show the given percentage rather than an
        // indeterminate animation.
        Notification.Builder builder = newNotificationBuilder(context).setColor(mAccountPrimaryColor).setTicker(msgTicker).setContentTitle(attachTitle).setSmallIcon(R.drawable.stat_sys_download_anim0)
                .setProgress(100, progress, false).setContentInfo(progress + " %").setContentIntent(pIntent).setOngoing(true);
        nm.notify((int) rowId, builder.build());
        return builder;
    }

    /**
     * Tapping sends OPEN_ATTACHMENT to AttachmentIntentService, and swiping sends a CLEAR_SINGLE
     * request for NT_SUCCESS. setAutoCancel removes the notification on tap. The text is the save
     * location label that Attachment.getSaveLocationLabel builds from attachUri.
     */
    private static void showSuccessNotification(Context context, long attachId, String attachUri, String attachTitle, boolean globalMail, long rowId, int mAccountPrimaryColor) {
        if(DebugFlags.debugLog) Logger.debug("AttachmentNotification", "showSuccessNotification> attachId = " + attachId);

        Intent intent = new Intent("com.htc.android.mail.mailservice.AttachmentIntentService.OPEN_ATTACHMENT");
        intent.setClassName("com.htc.android.mail", "com.htc.android.mail.mailservice.AttachmentIntentService");
        intent.putExtra("attachId", attachId);
        intent.putExtra("globalMail", globalMail);

        PendingIntent pIntent = PendingIntent.getService(context, (int) attachId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // This shares the request code with the tap intent, but its action differs, so Android
        // keeps the two as separate PendingIntents and neither overwrites the other.
        PendingIntent deleteIntent = PendingIntent.getService(context, (int) attachId, createClearSingleIntent(attachId, NT_SUCCESS), PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String desturi = Attachment.getSaveLocationLabel(context, attachUri);
        Notification.Builder builder = newNotificationBuilder(context).setColor(mAccountPrimaryColor).setTicker(desturi).setContentTitle(attachTitle).setContentText(desturi).setSmallIcon(
                R.drawable.stat_sys_upload_complete).setContentIntent(pIntent).setDeleteIntent(deleteIntent).setAutoCancel(true);

        nm.notify((int) rowId, builder.build());
    }

    /**
     * Tapping sends LAUNCH_ATTACH_LIST with the account, message, attachment and globalMail to
     * AttachmentIntentService, and swiping sends a CLEAR_SINGLE request for NT_FAIL. The title is
     * the attachment name and the text is the unableToSaveAttachment string.
     */
    private static void showFailNotification(Context context, long accountId, long mailId, long attachId, String attachTitle, boolean globalMail, long rowId, int mAccountPrimaryColor) {
        if(DebugFlags.debugLog) Logger.debug("AttachmentNotification", "showFailNotification> attachId = " + attachId);

        Intent intent = new Intent("com.htc.android.mail.mailservice.AttachmentIntentService.LAUNCH_ATTACH_LIST");
        intent.setClassName("com.htc.android.mail", "com.htc.android.mail.mailservice.AttachmentIntentService");
        intent.putExtra("accountID", accountId);
        intent.putExtra("messageId", mailId);
        intent.putExtra("attachId", attachId);
        intent.putExtra("globalMail", globalMail);

        PendingIntent pIntent = PendingIntent.getService(context, (int) attachId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent deleteIntent = PendingIntent.getService(context, (int) attachId, createClearSingleIntent(attachId, NT_FAIL), PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String msgFail = context.getString(R.string.unableToSaveAttachment);
        Notification.Builder builder = newNotificationBuilder(context).setColor(mAccountPrimaryColor).setTicker(msgFail).setContentTitle(attachTitle).setContentText(msgFail).setSmallIcon(
                R.drawable.stat_sys_upload_fail).setContentIntent(pIntent).setDeleteIntent(deleteIntent).setAutoCancel(true);

        nm.notify((int) rowId, builder.build());
    }

    /**
     * If the account has no outbox mailbox, nothing is posted, and the NT_FORWARD_FAIL row stays in
     * the table.
     */
    private static void showForwardFailNotification(Context context, long accountId, long attachId, String attachTitle, long rowId, int mAccountPrimaryColor) {
        if(DebugFlags.debugLog) Logger.debug("AttachmentNotification", "showForwardFailNotification> attachId = " + attachId);

        // notification
        long outBoxId = -1;

        // The account is looked up again here because only its outbox gives the target of the tap;
        // a missing account also leaves outBoxId at -1.
        Account account = AccountPool.AccountLookup.getAccount(context, accountId);
        if (account != null) {
            Mailbox outboxMailbox = account.getOutboxMailbox();
            if (outboxMailbox != null) {
                outBoxId = outboxMailbox.getMailboxId();
            }
        }

        if (outBoxId == -1) {
            if(DebugFlags.debugLog) Logger.debug("AttachmentNotification", "can't get outBoxId");
        } else {
            // The tap opens the outbox intent from SendErrorNotification through
            // PendingIntent.getActivity, with the attachment id and a fromAttachNotification
            // marker added. Swiping sends a CLEAR_SINGLE request for NT_FORWARD_FAIL.
            Intent intent = SendErrorNotification.createOutboxIntent(context, account, outBoxId);
            intent.putExtra("attachId", attachId);
            intent.putExtra("fromAttachNotification", true);

            PendingIntent pIntent = PendingIntent.getActivity(context, (int) attachId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent deleteIntent = PendingIntent.getService(context, (int) attachId, createClearSingleIntent(attachId, NT_FORWARD_FAIL), PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String msgFail = context.getString(R.string.messageNotForward);
            // The title names the attachment through the unableToDownload format, and the text and
            // ticker use messageNotForward.
            String msgDLFail = String.format(Locale.US, context.getString(R.string.unableToDownload), attachTitle);
            Notification.Builder builder = newNotificationBuilder(context).setColor(mAccountPrimaryColor).setTicker(msgFail).setContentTitle(msgDLFail).setContentText(msgFail).setSmallIcon(
                    R.drawable.stat_sys_upload_fail).setContentIntent(pIntent).setDeleteIntent(deleteIntent).setAutoCancel(true);

            nm.notify((int) rowId, builder.build());
        }
    }

    // ----------------------------------------------------------------------------

    private static Intent createClearSingleIntent(long attachId, int notificationType) {
        // Carries the attachment id and the NT_ type under "attachNotificationType". It is started
        // directly by sendClearSingleNotification and wrapped as the delete intent of the
        // completed notifications.
        Intent intent = new Intent("com.htc.android.mail.mailservice.AttachmentIntentService.CLEAR_SINGLE_NOTIFICATION");
        intent.setClassName("com.htc.android.mail", "com.htc.android.mail.mailservice.AttachmentIntentService");
        intent.putExtra("attachId", attachId);
        intent.putExtra("attachNotificationType", notificationType);
        return intent;

    }

    /**
     * Opens ReadScreenDetailActivity on messages/<messageId> with move_to_tab set to
     * "fragment_attachment". setFlags replaces any earlier flags with FLAG_ACTIVITY_CLEAR_TOP;
     * callers that need more flags must add them afterwards, as launchAttachList does.
     */
    private static Intent createAttachmentViewIntent(Context context, long messageId, long accountId, boolean isFromSearchSvrMailView) {
        Uri mailUri = Uri.withAppendedPath(MailProviderContract.messages, Long.toString(messageId));
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, mailUri);
        viewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        viewIntent.putExtra("accountID", accountId);
        viewIntent.putExtra("move_to_tab", "fragment_attachment");
        viewIntent.putExtra("messageId", messageId);
        viewIntent.putExtra("FromSearchSvrMailView", isFromSearchSvrMailView);
        viewIntent.putExtra("fromAttachNotification", true);

        viewIntent.setClass(context, ReadScreenDetailActivity.class);
        return viewIntent;
    }

    /**
     * Cancels by the row id cast to int, the same cast used when posting, so the ids match for any
     * row id.
     */
    public static void cancelNotification(Context context, long rowId) {
        if(DebugFlags.debugLog) Logger.debug("AttachmentNotification", "cancelNotification> notificationId = " + rowId);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel((int) rowId);
    }

    /**
     * Opens the message's attachment tab only if the message row still exists. Otherwise it shows
     * the emailNotExist toast through the given handler and starts nothing.
     */
    public static void launchAttachList(Context context, long accountId, long mailId, boolean isFromSearchSvrMailView, final AttachmentIntentService.ToastHandler toastHandler) {
        if(DebugFlags.debugLog) Logger.debug("AttachmentNotification", "launchAttachList> accountId = " + accountId + ", messageId = " + mailId);

        boolean result = true;
        String selection = "_id = ?";

        String[] selectArgsString = { Long.toString(mailId) };
        String[] projection = new String[1];
        projection[0] = "_id";
        Cursor cursor = context.getContentResolver().query(MailProviderContract.messages, projection, selection, selectArgsString, null);

        // A null cursor and an empty result both count as a missing message.
        if (cursor == null || cursor.getCount() == 0) {
            // show mail does not exist
            if (DebugFlags.debugLog) {
                Logger.debug("AttachmentNotification", "cannot find the input mail");
            }
            result = false;
        }

        if (cursor != null) {
            cursor.close();
        }

        if (!result) {
            toastHandler.postToast(R.string.emailNotExist, Toast.LENGTH_SHORT);
            return;
        }

        Intent intent = createAttachmentViewIntent(context, mailId, accountId, isFromSearchSvrMailView);
        // Android requires FLAG_ACTIVITY_NEW_TASK when startActivity is called on a Context that
        // is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }


}
