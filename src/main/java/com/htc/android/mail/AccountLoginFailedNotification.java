package com.htc.android.mail;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.htc.android.mail.easclient.ExchangeAccountSetting;
import com.htc.android.mail.huxservice.HuxEditAccount;
import com.htc.android.mail.setup.EcEditAccountIncoming;

/**
 * Login-failure notification shown per account; it opens the matching account settings screen for
 * the account's protocol.
 */
public class AccountLoginFailedNotification extends BaseNotification {

    /**
     * Stored as the _type column, so each account keeps at most one record of this kind for lookup
     * and cancel.
     */
    static int notificationType = 10;

    public static String EXTRA_ACCOUNT_ID = "AccountId";
    public static String EXTRA_MESSAGE = "Message";
    public static String EXTRA_PREPEND_DESC = "PrependDesc";

    /**
     * Guards against piling up notifications; only the non-forced path reads or sets it, and
     * nothing shown here clears it.
     */
    private static boolean notificationPending = false;

    /**
     * Creates a notifier instance.
     *
     * @param context
     *            context.
     */
    public AccountLoginFailedNotification(Context context) {
        this.context = context;
        this.smallIcon = R.drawable.stat_notify_sync_error;
        this.messageId = 0;
        this.tickerText = context.getString(R.string.dlg_login_fail);
        this.description = "";
        this.title = context.getString(R.string.dlg_login_fail);

    }

    /**
     * Asks the mail intent service to show the login failed notification.
     *
     * @param context
     *            application context
     * @param accountId
     *            account ID
     * @param errorMessage
     *            error message
     * @param prependDesc
     *            prepend desc
     */
    public static int showCertificateErrorNotification(final Context context, long accountId, String errorMessage,
            boolean prependDesc) {
        if (DebugFlags.debugLog)
            Logger.info("AccountLoginFailedNotification", "showNotificationInLine: context>" + context + ", accid>" + accountId);
        Intent accountIntent = new Intent("com.htc.android.mail.mailservice.MailIntentService.SHOW_ACCOUNT_LOGIN_FAILED_NOTIFICATION");
        accountIntent.setClassName("com.htc.android.mail", "com.htc.android.mail.mailservice.MailIntentService");
        accountIntent.putExtra(EXTRA_ACCOUNT_ID, accountId);
        accountIntent.putExtra(EXTRA_MESSAGE, errorMessage);
        accountIntent.putExtra(EXTRA_PREPEND_DESC, prependDesc);
        context.startService(accountIntent);
        return 0;
    }

    public int showAccountNotification(long accountId, String errorMessage, boolean prependDesc, int color) {
        if (DebugFlags.debugLog)
            Logger.info("AccountLoginFailedNotification", "showNotification>" + accountId + " " + errorMessage);
        int result = -1;

        Account account = AccountPool.AccountLookup.getAccountById(context, accountId);
        // Returns -1 for an unknown account or one flagged deleted (flag 1).
        if (null != account && account.getDeleteFlag() != 1) {
            Uri uri = Uri.parse("content://mail/accounts/" + accountId);
            int protocolType = account.getProtocol();
            // Protocol picks the settings screen: 6 and 4 have their own screens, all others use
            // the incoming-server editor.
            if (protocolType == 6) {
                intent = new Intent("android.intent.action.MAIN", uri, context, HuxEditAccount.class);
            }else if (protocolType == 4) {
                intent = new Intent("android.intent.action.MAIN", uri, context, ExchangeAccountSetting.class);
                intent.putExtra("intent.eas.from_where", "extra.eas.from.mail");
                intent.putExtra("intent.eas.mode.wizard", false);
            } else {
                intent = new Intent("android.intent.action.MAIN", uri, context, EcEditAccountIncoming.class);
            }

            when = System.currentTimeMillis();
            description = account.getEmailAddress(); // header
            if (prependDesc && !TextUtils.isEmpty(errorMessage) && !TextUtils.isEmpty(description))
                errorMessage = description + "\n" + errorMessage;  // description \n big.text

            result = insertAndNotify(context, accountId, smallIcon, title, description, errorMessage, tickerText, when,
                    notificationType, intent, account.getSound(), account.getVibrate(), color);
        }
        return result;
    }
    /**
     * Cancels the notification shown for the given account.
     *
     * @param accountId
     *            account ID
     * @return 0 if a notification was cancelled, -1 otherwise
     */
    public int cancelAccountNotification(long accountId) {
        return cancelNotification(context, accountId, notificationType);
    }

    /**
     * Display a login failed notification. Further requests are dropped while a notification is pending.
     * @param context context.
     */
    public static void showLoginFailedNotification(Context context, int color) {
        postLoginFailedNotification(context, false, false, color);
    }

    /**
     * Display a login failed notification now, even if one is pending. Operation is synchronous.
     *
     * @param context  context.
     */
    public static void showLoginFailedNotificationNow(Context context, int color) {
        postLoginFailedNotification(context, false, true, color);
    }

    /**
     * Posts a login failed notification. Unless postNow is set, only one notification is sent at a time and others
     * are dropped.
     * @param context
     * @param waiting run on a background thread
     * @param postNow ignore a pending notification
     */
    private static void postLoginFailedNotification(final Context context, boolean waiting, boolean postNow, int color) {
        // A forced post skips the pending check and leaves the flag unchanged.
        if (!postNow) {
            if (notificationPending) {
                // A notification is already pending. Ignore the request.
                return;
            } else {
                notificationPending = true;
            }
        }

        Runnable insertRun = new LoginFailedNotifier(context, color);

        // Both public entry points pass waiting=false, so the notifier runs on the caller's
        // thread.
        if (waiting) {
            // Post from a background thread.
            Thread t = new Thread(insertRun);
            t.start();
        } else {
            insertRun.run();
        }
    }
}
