/*
 * Builds and posts Android status-bar notifications for Exchange sync, policy, certificate and
 * send failures, and cancels or clears them again. notifySyncFail first filters the status through
 * shouldShowSyncFailNotification, then picks a title, text and target activity per status, and
 * hands them to postNotification, which creates a builder and passes it to showNotification.
 * Notification ids follow a shared scheme: per-account errors use EasCommon.SERVICE_ID plus the
 * account id, so a later error for the same account replaces the earlier one and
 * cancelErrorNotification2 removes it. Password-expiry, policy and encryption errors use fixed
 * negative ids shared by all accounts. The mail-clean, send-error and mail-event methods delegate
 * to the app's notification helpers and print, rather than rethrow, their exceptions.
 */
package com.htc.android.mail.eassvc.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.htc.android.mail.BaseNotification;
import com.htc.android.mail.NewMailNotification;
import com.htc.android.mail.R;
import com.htc.android.mail.SendErrorNotification;
import com.htc.android.mail.SmtpAccountErrorNotifier;
import com.htc.android.mail.easclient.EASPolicyConfirmDialog;
import com.htc.android.mail.easclient.EASWarningDialog;
import com.htc.android.mail.easclient.ExchangeAccountSetting;
import com.htc.android.mail.eassvc.account.EasCommon;
import com.htc.android.mail.eassvc.account.ExchangeAccountList;
import com.htc.android.mail.eassvc.account.ExchangeSyncSources;
import com.htc.android.mail.eassvc.core.SyncException;
import com.htc.android.mail.eassvc.pim.ExchangeAccount;
import com.htc.android.mail.eassvc.provision.EASProvisionDoc;
import com.htc.android.mail.eassvc.provision.ProvisionUtil;
import com.htc.android.mail.util.ErrorMessages;

public class EasNotifications {
	/**
	 * Selects what broadcastMailCleanNotification2 clears: SEND_MAIL clears only send errors,
	 * while ALL also clears SMTP account errors and new-mail notifications.
	 */
	public static enum MailCleanScope {
		ALL,
		SEND_MAIL;
	};
	
	/**
	 * Used by the paths that need no builder beforehand; notifyClientCertError and
	 * notifyServerSettingError create their own builder because they also use its hash code as the
	 * PendingIntent request code.
	 */
	private static void postNotification(Context context, int pushColor, CharSequence contentTitle, CharSequence contentText, PendingIntent contentIntent, int id) {
		Notification.Builder builder = BaseNotification.newNotificationBuilder(context);
		showNotification(builder, context, pushColor, contentTitle, contentText, contentIntent, id);
    }
	
	/**
	 * Shows at most one notification for a failed sync; for status 790 with the mail app in front,
	 * it shows a dialog instead. Statuses rejected by the filter, and accepted statuses that match
	 * no branch below, return without posting anything.
	 */
	public static void notifySyncFail(Context context, ExchangeSyncSources syncSources, int syncStatus, int pushColor) {
        final ExchangeAccount account = syncSources.account;
        if (!shouldShowSyncFailNotification(context, syncStatus)) {
            EasLog.info("EASNotification", syncSources, "notifySyncFail: no need to ShowNotification, return");
            return;
        }

        CharSequence contentTitle = null;
        CharSequence contentText = null;
        PendingIntent contentIntent = null;
        int notifyId = 0;

        // Default text and title, kept only by the 401/403 branch; every other posting branch
        // replaces one or both of them.
        contentText = SyncException.getErrorMessage(context, syncStatus, account.packageName);
        contentTitle = context.getString(ErrorMessages.resolveStringId(R.string.sync_error_title,
                ErrorMessages.windowsLiveAccountType, account.packageName));

        // An authentication failure opens the account settings screen outside the wizard, flagged
        // as an auth failure. The id is per account, e.g. account 5 gets SERVICE_ID + 5, so it
        // replaces any earlier per-account error of that account.
        if (syncStatus == 403 || syncStatus == 401) {
            Uri mAccountUri = Uri.parse("content://mail/accounts/" + account.accountId);
            Intent intent = new Intent(Intent.ACTION_MAIN, mAccountUri);
            intent.setClassName("com.htc.android.mail", "com.htc.android.mail.easclient.ExchangeAccountSetting");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("intent.eas.mode.wizard", false);
            intent.putExtra("intent.eas.auth_fail", true);
            contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
            notifyId = EasCommon.SERVICE_ID + (int) account.accountId;
        } else if (syncStatus == 1020) { // password expired
            // Password expiry opens the system set-new-password screen. The fixed id -1020 is
            // shared by all accounts and is removed by cancelPasswdExpiredNotification2.
            contentTitle = context.getString(ErrorMessages.resolveStringId(R.string.sync_exception_policy_required,
                    ErrorMessages.windowsLiveAccountType, account.packageName));
            contentText = context.getString(R.string.sync_exception_password_expire);
            Intent intent = new Intent("android.app.action.SET_NEW_PASSWORD");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            // FLAG_ONE_SHOT lets this pending intent be sent only once.
            contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
            notifyId = -1020;
        } else if (syncStatus == 1026) { // SD card encryption required

            if (EasLog.debugEnabled) {
                EasLog.debug("EASNotification", "notifySyncFail: DM_SD_ENCRPYTION_NOT_SATISFIED");
            }
            // SD card encryption points at the encryption settings action, with extras selecting
            // encryption of the SD card, under the fixed id -1026.
            contentTitle = context.getString(ErrorMessages.resolveStringId(R.string.policy_error_title, ErrorMessages.windowsLiveAccountType, account.packageName));
            contentText = context.getString(R.string.sync_exception_policy_required);
            Intent intent = new Intent("com.htc.settings.action.START_ENCRYPTION");
            intent.putExtra("action_type", "encrypt");
            intent.putExtra("storage_type", "sd_card");
            contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
            notifyId = -1026;
        } else if (EasEventBroadcaster.isPolicyError(syncStatus)) {
            // Other policy errors open the policy confirmation dialog with the aggregated
            // provision document and the account. Id -1024 is removed by
            // cancelPolicyErrorNotification2, which cancelSyncNotifications calls only once every
            // active account is provisioned.
            contentTitle = context.getString(ErrorMessages.resolveStringId(R.string.sync_exception_policy_required,
                    ErrorMessages.windowsLiveAccountType, account.packageName));
            contentText = context.getString(R.string.click_to_enable);
			
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClass(context, EASPolicyConfirmDialog.class);
            intent.putExtra("aggregatedProvisionDoc", syncSources.provisionDoc);
            intent.putExtra("accountInfo", account);

		    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            notifyId = -1024;
            contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
            
        } else if (syncStatus == 813) {
            // Attachment download failure uses a separate per-account id, SERVICE_DF_ID plus the
            // account id, so it neither replaces nor is cancelled with the SERVICE_ID
            // notifications.
            contentTitle = context.getString(R.string.notification_title_unable_download_attachment);
            contentText = context.getString(R.string.notification_description_tap_to_change_setting);

            Uri mAccountUri = Uri.parse("content://mail/accounts/" + account.accountId);
            Intent intent = new Intent(Intent.ACTION_MAIN, mAccountUri);
            intent.setClassName("com.htc.android.mail",
                    "com.htc.android.mail.DownloadAttachmentSDFullDialog");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("accountId", account.accountId);
            contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
            notifyId = EasCommon.SERVICE_DF_ID + (int) account.accountId;
        } else if (syncStatus == 730) { // ABQ blocked
            // Status 730 opens the warning dialog in its ABQ-blocked mode and shares the
            // per-account SERVICE_ID slot.
            contentTitle = context.getString(R.string.sync_error_unalbe_to_sync);
            contentText = context.getString(R.string.sync_error_type_for_information);

            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClass(context, EASWarningDialog.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.putExtra("action.dialog.type", "dialog.type.abq.blocked");
            contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
            notifyId = EasCommon.SERVICE_ID + (int) account.accountId;
        } else if (syncStatus == 790) { // maximum number of devices reached
            Intent intent = new Intent(Intent.ACTION_MAIN);
            // With the mail app in front, the dialog is started at once and contentIntent stays
            // null, so the check at the end only logs and no notification is posted.
            if (Utilities.isMailInForeground(context)) { // show the dialog directly instead of a notification
                intent.setClass(context, EASWarningDialog.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("action.dialog.type", "dialog.type.reached.maximum.devices");
                intent.putExtra("reach.maximum.devices.accountname", syncSources.account.userName);
                context.startActivity(intent);
            }else {
                contentTitle = context.getString(R.string.sync_error_title_reach_maximum_devices);
                contentText = context.getString(R.string.sync_error_type_for_reach_maximum_devices);
    
                intent.setClass(context, EASWarningDialog.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                intent.putExtra("action.dialog.type", "dialog.type.reached.maximum.devices");
                intent.putExtra("reach.maximum.devices.accountname", account.userName);
                contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
                notifyId = EasCommon.SERVICE_ID + (int) account.accountId;
            }
        } else if (syncStatus == 791) { // client certificate error
            // Posts its own notification; contentIntent stays null here, so the generic post below
            // is skipped and only logged.
            EasNotifications.notifyClientCertError(context, account, pushColor);
        } else {
            // Accepted statuses with no branch here, such as 516 or 800 unless isPolicyError
            // matches them, post nothing.
            return;
        }

        if (contentIntent != null) {
            postNotification(context, pushColor, contentTitle, contentText, contentIntent, notifyId);
        } else {
            EasLog.info("EASNotification", "notifySyncFail: skip send notification " + syncStatus);
        }
    }
	
	/**
	 * Opens the policy-not-sufficient dialog in mode 1 with the provision document. Its text comes
	 * from error code 1022, and it takes the per-account SERVICE_ID slot.
	 */
	public static void notifyPolicyNotSufficient(Context context, ExchangeAccount account, EASProvisionDoc provisionDoc, int pushColor) {
        CharSequence contentText = SyncException.getErrorMessage(context, 1022, account.packageName);

        CharSequence contentTitle = context.getString(ErrorMessages.resolveStringId(R.string.policy_error_title,
                ErrorMessages.windowsLiveAccountType,
                account.packageName));

        int notifyId = EasCommon.SERVICE_ID + (int) account.accountId;

        String className = "com.htc.android.mail.easclient.EASPolicyNotSufficientDialog";
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName("com.htc.android.mail", className);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        intent.putExtra("mode", 1);
        intent.putExtra("provisionDoc", provisionDoc);

        // With request code 0 and no update flag, Android returns any existing PendingIntent for
        // an equal intent (extras are not compared), and that PendingIntent keeps its old extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
        postNotification(context, pushColor, contentTitle, contentText, contentIntent, notifyId);
    }
	
	/**
	 * A null account is logged and ignored. A non-empty username is appended after a space, e.g.
	 * the description text followed by " user1".
	 */
	public static void notifyClientCertError(Context context, ExchangeAccount account, int pushColor) {

        if (EasLog.debugEnabled) {
            EasLog.debug("EASNotification", account, "showClientCertErrorNotification");
        }
        if (account == null) {
            EasLog.error("EASNotification", "showClientCertErrorNotification ERROR: ExchangeAccount is null");
            return;
        }
        String account_description = "";
        if (!TextUtils.isEmpty(account.userName)) {
            account_description = " " + account.userName;
        }
        CharSequence contentText = null;
        CharSequence contentTitle = null;
        contentText = context.getString(R.string.notify_desc_invalid_client_cert) + account_description;
        contentTitle = context.getString(ErrorMessages.resolveStringId(R.string.client_cert_error,
                                 ErrorMessages.windowsLiveAccountType, account.packageName));

        Uri mAccountUri = Uri.parse("content://mail/accounts/" + account.accountId);
        // Targets ExchangeAccountSetting for this account's content URI in non-wizard mode,
        // preloaded with the account's fields as extras.
        Intent intent = new Intent(Intent.ACTION_MAIN, mAccountUri, context, ExchangeAccountSetting.class);
        intent.putExtra("intent.eas.from_where", "extra.eas.from.mail");
        intent.putExtra("intent.eas.mode.wizard", false);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("intent.eas.from_where", "extra.eas.from.mail");
        intent.putExtra("fromAurora", true);
        intent.putExtra("accountName", account.emailAddress);
        intent.putExtra("emailAddr", account.serverHost);
        intent.putExtra("serverAddr", account.domain);
        intent.putExtra("username", account.certificate);
        intent.putExtra("domain", account.password);
        intent.putExtra("useSSL", account.useSsl);
        intent.putExtra("clientCert", account.inboxFolderId);
        // The account-type extra is added only for the Windows Live package.
        if (account.packageName.equals("com.htc.android.windowslive")) {
            intent.putExtra("extra.mail.eas.account_type", "WindowsLive");
        }


        Notification.Builder builder = BaseNotification.newNotificationBuilder(context);
        // Using the builder's hash code as the request code keeps this PendingIntent apart from
        // others for the same screen, so an older one's extras are not reused. FLAG_ONE_SHOT lets
        // it fire once.
        PendingIntent contentIntent = PendingIntent.getActivity(context, builder.hashCode(), intent, PendingIntent.FLAG_ONE_SHOT);

        int notifyId = EasCommon.SERVICE_ID + (int) account.accountId;

        showNotification(builder, context, pushColor, contentTitle, contentText, contentIntent, notifyId);
    }

	/**
	 * Opens the server settings screen with the account's fields, using the status-401 error text.
	 * It takes the per-account SERVICE_ID slot, so it replaces any auth, certificate or policy
	 * notification of that account.
	 */
	public static void notifyServerSettingError(Context context, ExchangeAccount account, int pushColor) {
        CharSequence contentText = SyncException.getErrorMessage(context, 401, account.packageName);

        CharSequence contentTitle = context.getString(
                ErrorMessages.resolveStringId(R.string.sync_error_title,
                                              ErrorMessages.windowsLiveAccountType, account.packageName));

        String className = "com.htc.android.mail.easclient.ExchangeSvrSetting";

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName("com.htc.android.mail", className);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                |Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("intent.eas.from_where", "extra.eas.from.mail");
        intent.putExtra("fromAurora", true);
        intent.putExtra("emailAddr", account.serverHost);
        intent.putExtra("serverAddr", account.domain);
        intent.putExtra("username", account.certificate);
        intent.putExtra("domain", account.password);
        intent.putExtra("useSSL", account.useSsl);
        if (account.packageName.equals("com.htc.android.windowslive")) {
            intent.putExtra("extra.mail.eas.account_type", "WindowsLive");
        }
        Notification.Builder builder = BaseNotification.newNotificationBuilder(context);
        PendingIntent contentIntent = PendingIntent.getActivity(context, builder.hashCode(), intent, PendingIntent.FLAG_ONE_SHOT);

        int notifyId = EasCommon.SERVICE_ID + (int) account.accountId;
        showNotification(builder, context, pushColor, contentTitle, contentText, contentIntent, notifyId);
    }

	/**
	 * Statuses worth a notification. 450, 452 and 712 qualify only when network-error
	 * notifications are enabled in Cache; otherwise they fall through to false like any unlisted
	 * status.
	 */
	private static boolean shouldShowSyncFailNotification(Context ctx, int syncStatus) {
        switch (syncStatus) {
            case 401:
            case 403:
            case 516:
            case 517:
            case 518:
            case 519:
            case 714:
            case 722:
            case 790:
            case 791:
            case 800:
            case 811:
            case 813:
            case 1020:
            case 1021:
            case 1024:
            case 1026:
                return true;
            case 450:
            case 452:
            case 712:
                if (Cache.isNetworkErrorNotifyEnabled(ctx)) {
                    return true;
                }
                // falls through
            default:
                return false;
        }
    }
	
	/**
	 * The negative-id policy and password notifications are not tied to one account, so they are
	 * cleared only when no active account still has a provisioning error. The per-account
	 * SERVICE_ID notification is always cleared.
	 */
	public static void cancelSyncNotifications(Context context, ExchangeSyncSources syncSources, ExchangeAccountList accountList) {
        if (EasNotifications.allAccountsProvisioned(accountList)) {
            cancelPolicyErrorNotification2(context);
            cancelPasswdExpiredNotification2(context);
        }
        cancelErrorNotification2(context, syncSources.account.accountId);
    }
	
	/**
	 * Returns true for an empty active list; a single account whose latest sync info is a
	 * provision error makes it false.
	 */
	public static boolean allAccountsProvisioned(ExchangeAccountList accountList) {
        for (ExchangeSyncSources source : accountList.getActiveAccounts()) {
            if (ProvisionUtil.isProvisionError(ExchangeSyncSources.getLatestSyncInfo(source))) {
                return false;
            }
        }
        return true;
    }
	
	 /**
	  * Auto-cancel removes the notification once tapped. Notifying with an id that is already
	  * showing replaces that notification.
	  */
	 private static void showNotification(Notification.Builder builder, Context context, int pushColor, CharSequence contentTitle, CharSequence contentText, PendingIntent contentIntent, int notifyId) {
        Notification notification = builder
            .setColor(pushColor)
            .setSmallIcon(R.drawable.stat_notify_sync_error)
            .setWhen(System.currentTimeMillis())
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setContentIntent(contentIntent)
            .setAutoCancel(true).build();
        
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(notifyId, notification);
    }
	 
	 /**
	  * Removes the SERVICE_ID-plus-account slot shared by the auth, ABQ, maximum-devices,
	  * certificate, server-setting and policy-not-sufficient notifications. A null context is only
	  * logged.
	  */
	 public static void cancelErrorNotification2(Context context, long accountId) {
        if (context != null) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(EasCommon.SERVICE_ID + (int) accountId);
        }else {
            EasLog.error("EASNotification","cancelErrorNotification():context is null.");
        }
    }
	 
	 /**
	  * Removes the shared policy notification with id -1024; a null context is only logged.
	  */
	 public static void cancelPolicyErrorNotification2(Context context) {
        if (context != null) {
            if (EasLog.debugEnabled) {
                EasLog.debug("EASNotification", "cancelPolicyErrorcation()");
            }

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(-1024);
        }else {
            EasLog.error("EASNotification","cancelPolicyErrorNotification():context is null.");
        }
    }

    /**
     * Removes the shared password-expiry notification with id -1020; a null context is only
     * logged.
     */
    public static void cancelPasswdExpiredNotification2(Context context) {
        if (context != null) {
            if (EasLog.debugEnabled) {
                EasLog.debug("EASNotification", "cancelPasswdExpiredNotification()");
            }

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(-1020);
        }else {
            EasLog.error("EASNotification","cancelPasswdExpiredNotification():context is null.");
        }
    }
    
	/**
	 * ALL clears the SMTP account error, send error and new-mail notifications for the id, and
	 * isDeleteAcct only changes the log text. An exception skips the remaining clears in the same
	 * try block and is printed, not thrown.
	 */
	public static void broadcastMailCleanNotification2(Context context, long id, MailCleanScope scope, boolean isDeleteAcct) {
        if (scope == MailCleanScope.SEND_MAIL) {
            if (EasLog.debugEnabled) {
                EasLog.debug("EASNotification", "broadcastMailCleanNotification(send_mail)");
            }
            try {
                SendErrorNotification sendNoti = new SendErrorNotification(context);
                sendNoti.clearNotification(id);
            }catch(Exception e) {
                e.printStackTrace();
            }
        }else {
            if (EasLog.debugEnabled) {
                EasLog.debug("EASNotification", "broadcastMailCleanNotification(all)" + (isDeleteAcct ? ",isDeleteAccount" : ""));
            }
            try {
                SmtpAccountErrorNotifier smtpNotifier = new SmtpAccountErrorNotifier(context);
                smtpNotifier.clearNotification(id);

                SendErrorNotification sendNoti = new SendErrorNotification(context);
                sendNoti.clearNotification(id);

                NewMailNotification.clearNotification(context, id);
            }catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
	
	/**
	 * Reason 747 (insufficient server storage, per the log) is shown inline with its reason code;
	 * any other reason gets the generic send-error notification. Exceptions are printed, not
	 * thrown.
	 */
	public static void broadcastSendMailError(Context context, long accountId, int reason, int pushColor) {
        if (EasLog.debugEnabled) {
            EasLog.debug("EASNotification", accountId, "broadcastSendMailErrorNotification");
        }
        try {
            if (reason == 747) {
            	if (EasLog.debugEnabled) {
            		EasLog.debug("EASNotification", "sendmail fail (INSUFFICIENT_SERVER_STORAGE)");
            	}
                SendErrorNotification sendNoti = new SendErrorNotification(context);
                sendNoti.showNotificationInLine(accountId, reason, pushColor);
            }else {
                EasLog.error("EASNotification", "sendmail fail");
                SendErrorNotification sendNoti = new SendErrorNotification(context);
                sendNoti.showNotification(accountId, pushColor);
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards the event and its argument to NewMailNotification; failures are printed and
     * swallowed.
     */
    public static void broadcastMailEvent(Context context, long accountId, int event, long arg) {
        try {
            NewMailNotification.showNotificationInLine(context, accountId, event, arg);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }
}
