/*
 * Sends the Exchange service's event broadcasts (meeting mail sent, new meeting, delete progress,
 * account removed, scheduler or option change, all-sync start and finish), some restricted to
 * receivers holding the EAS broadcast permission. It also wraps provider cleanup and decides
 * whether to open the policy confirmation dialog for a policy error code. The dialog check uses
 * EasCommonUtil to require that the mail app is in the foreground and that no confirmation
 * activity is already among the top running activities. The all-sync finish broadcast reads and
 * clears a pending delete-mail flag held by the calendar sync source.
 */
package com.htc.android.mail.eassvc.util;

import android.content.Context;
import android.content.Intent;

import com.htc.android.mail.Account;
import com.htc.android.mail.MailSettings;
import com.htc.android.mail.R;
import com.htc.android.mail.easclient.EASPolicyConfirmDialog;
import com.htc.android.mail.eassvc.account.ExchangeSyncSources;
import com.htc.android.mail.eassvc.core.CalendarSyncSource2;
import com.htc.android.mail.provider.MailProviderUtil;

public class EasEventBroadcaster {
    private static final boolean debugEnabled = MailSettings.debugBuild;

    public static void broadcastSendMeetingMailFinish(Context context, long accountId, int status) {
        if(debugEnabled) EasLog.info("EASEventBroadcaster", accountId, "broadcastSendMeetingMailFinish");
        final Intent i = new Intent("com.htc.mail.eas.send_meeting_finish");
        i.putExtra("accountId", accountId);
        i.putExtra("status", status);
        context.sendBroadcast(i);
    }
    
    public static void broadcastNewMeeting(Context ctx) {
        ctx.sendBroadcast(new Intent("com.htc.mail.eas.newMeeting"));
    }

    /**
     * deleteType 1 to 4 selects the contacts, calendar, mail or tasks delete message; any other
     * value leaves the message empty. Result 1 attaches the message, result 3 attaches sync_result
     * 1, and any other result sends the intent with no extras.
     */
    public static void broadcastProgressChange(final Context ctx, int deleteType, int result) {
        String content = "";
        
        if (deleteType == 1) {
            content = ctx.getText(R.string.message_delete_contacts).toString();
        } else if (deleteType == 2) {
            content = ctx.getText(R.string.message_delete_calendar).toString();
        } else if (deleteType == 3) {
            content = ctx.getText(R.string.message_delete_mail).toString();
        } else if (deleteType == 4) {
            content = ctx.getText(R.string.message_delete_tasks).toString();
        }

        final Intent i = new Intent("com.htc.mail.eas.progressChange");
        if (result == 1) {
            i.putExtra("extra.eas.progress.message", content);
        } else if (result == 3) {
            i.putExtra("extra.sync_result", 1);
        }
        
        ctx.sendBroadcast(i, "com.htc.permission.mail.EAS_BROADCAST");
    }
    
    public static void broadcastAccountRemoved(final Context ctx, final long accountId) {
        final Intent i = new Intent("com.htc.mail.eas.accountRemoved");
        i.putExtra("accountId", accountId);
        ctx.sendBroadcast(i);
    }
    
    /**
     * Accounts are refreshed only when cleanup removed at least one account.
     */
    public static void removeAccountsIfAny(Context context) {
        if (MailProviderUtil.cleanUpAccounts(context, false) > 0) {
            Account.refreshAccounts(context);
        }
    }
    
    public static void resetProviderData(final Context context) {
        MailProviderUtil.resetData(context);
    }

    /**
     * To notify that the user has changed the default scheduling settings.
     * @param context The context to use.
     * @param accountId The account.
     */
    public static void broadcastSchedulerChange(final Context context, long accountId) {
        final Intent i = new Intent("com.htc.mail.eas.schedulerChange");
        i.putExtra("accountId", accountId);
        context.sendBroadcast(i, "com.htc.permission.mail.EAS_BROADCAST");
    }
    
    /**
     * To notify that the user has changed the options settings.
     * @param context The context to use.
     */
    public static void broadcastOptionChange(Context context) {
        context.sendBroadcast(new Intent("com.htc.mail.eas.optionChange"), 
                "com.htc.permission.mail.EAS_BROADCAST");
    }
    
    /**
     * On finish, the calendar source's delete-mail pending flag is read and then cleared, so only
     * the first finish broadcast after it was set reports true. A null source reports false. A
     * null context sends nothing and only logs.
     */
    public static void broadcastAllSyncState(Context context, boolean isAllSyncStart, 
            CalendarSyncSource2 calendarSyncSource, long accountId) {
        if (context != null) {
            if (isAllSyncStart) {
                Intent intent = new Intent("com.htc.eas.intent.all_sync_start");
                intent.putExtra("accountId", accountId);
                context.sendBroadcast(intent);
            } else {
                Intent intent = new Intent("com.htc.eas.intent.all_sync_finish");
                intent.putExtra("accountId", accountId);
                boolean isDeleteMail = false;
                if (calendarSyncSource != null) {
                    isDeleteMail = calendarSyncSource.isDeleteMailPending();
                    calendarSyncSource.setDeleteMailPending(false);
                }
                intent.putExtra("com.htc.eas.intent.delete_mail_finish", isDeleteMail);
                context.sendBroadcast(intent);
            }
        } else {
            EasLog.error("EASEventBroadcaster", "sendBroadcastAllSyncStart():context is null.");
        }
    }
    
    /**
     * Only the codes 1024 and 1021 count as policy errors.
     */
    public static boolean isPolicyError(int errorId) {
        return errorId == 1024 
                || errorId == 1021;
    }
    
    /**
     * To show the warning dialog if policy issue happens.
     * @param context The context to use.
     * @param sources The sync sources holding the provision document and account.
     * @param errorId The error code contains policy error
     */
    public static void checkShowPolicyDialog(Context context , ExchangeSyncSources sources, int errorId) {
        // Any non-policy errorId does nothing. The dialog is started only when mail is in the
        // foreground and no confirmation activity is already a top activity, which avoids stacking
        // a second dialog.
        EasLog.debug("EASEventBroadcaster", "checkShowPolicyDialog");
        if (EasEventBroadcaster.isPolicyError(errorId)) {
            EasLog.debug("EASEventBroadcaster", "checkShowPolicyDialog, policy error");
            // check if current app foreground
            if (EasCommonUtil.isMailInForeground(context)
                    && !EasCommonUtil.isActivityExistInActivityStack(EASPolicyConfirmDialog.CONFIRM_ACTIVITY_NAMES, context)) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setClass(context, EASPolicyConfirmDialog.class);
                intent.putExtra("aggregatedProvisionDoc", sources.provisionDoc);
                intent.putExtra("accountInfo", sources.account);
                // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a context that is not
                // an activity, and the task stays out of recents.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                context.startActivity(intent);
            } else {
                EasLog.debug("EASEventBroadcaster", "checkShowPolicyDialog, not foreground or performing policy");
            }
        }
    }

}
