/*
 * Dispatches mail-related intents by action string on the IntentService worker thread. It handles
 * boot and locale changes, shortcut updates, requests to show or clear notifications, account pool
 * start-up, sync alarm resets, DownloadManager events and per-account setting changes. Before each
 * intent is queued, onStartCommand runs on the main thread. For boot, locale and notification-show
 * actions it refreshes the theme and stores a theme color and an avatar in fields that
 * onHandleIntent later passes to the notification classes. Image-save results from the read screen
 * come back through a ToastHandler built in onCreate, which shows a toast on the main thread. On
 * boot the service also records the power-plug state and starts the attachment download service,
 * or sets an alarm for it when there is no network.
 */
package com.htc.android.mail.mailservice;

import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.Process;
import android.widget.Toast;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.AccountLoginFailedNotification;
import com.htc.android.mail.AttachmentNotification;
import com.htc.android.mail.BackgroundPermissionHelper;
import com.htc.android.mail.CertificateErrorNotification;
import com.htc.android.mail.CustomizationProvider;
import com.htc.android.mail.Logger;
import com.htc.android.mail.MailSettings;
import com.htc.android.mail.MailShortcut;
import com.htc.android.mail.MailUtils;
import com.htc.android.mail.NewMailNotification;
import com.htc.android.mail.SendErrorNotification;
import com.htc.android.mail.SendFailedSyncNotification;
import com.htc.android.mail.SmtpAccountErrorNotifier;
import com.htc.android.mail.server.ServerPool;
import com.htc.android.mail.util.BiMailCounter;
import com.htc.android.mail.util.MailComponentToggler;
import com.htc.android.mail.util.ReadScreenUtil;
import com.htc.android.mail.util.SharedPreferencesUtil;
import com.htc.android.mail.util.ThemeUtil;

import java.util.ArrayList;
import java.util.List;

public class MailIntentService extends IntentService {

    /**
     * Copied once, when the class loads, from MailSettings.debugLog. Later changes to that setting
     * are not seen here, unlike the branches that read MailSettings.debugLog directly.
     */
    private static boolean debugLogging = MailSettings.debugLog;
    private static final String TAG = "MailIntentService";
    /**
     * Holds the theme's default background color, set in onStartCommand; it stays 0 until a
     * matching action arrives. It is passed as the int argument of every notification call in
     * onHandleIntent.
     */
    private int unreadBadgeCount = 0;
    /**
     * Default avatar drawable from the theme, passed only to the new-mail notification calls; it
     * stays null until a matching action has refreshed the theme.
     */
    private Drawable notificationIcon = null;

    public MailIntentService() {
        // The name labels the single worker thread on which onHandleIntent runs.
        super("MailIntentService");
        // Redeliver the intent if the process dies before onHandleIntent() returns.
        setIntentRedelivery(true);
    }

    /**
     * Built in onCreate on the main thread, so the handler is bound to the main looper. Messages
     * posted from the worker thread are therefore handled on the main thread, where toasts can be
     * shown.
     */
    private ToastHandler handler;
    @Override
    public void onCreate() {
        handler = new ToastHandler(getApplicationContext());
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent may be null here; the action is then null, and the theme step is skipped.
        String action = (intent != null) ? intent.getAction() : null;
        // Only these actions refresh the theme. Any other action that reads unreadBadgeCount sees
        // whatever an earlier refresh left there, or 0 if none has run.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)
            || Intent.ACTION_LOCALE_CHANGED.equals(action)
            || "com.htc.android.mail.mailservice.MailIntentService.SHOW_NEWMAIL_NOTIFICATION".equals(action)
            || "com.htc.android.mail.mailservice.MailIntentService.SHOW_ALL_NEWMAIL_NOTIFICATION".equals(action)
            || "com.htc.android.mail.mailservice.MailIntentService.SHOW_SEND_ERROR_NOTIFICATION".equals(action)
            || "com.htc.android.mail.mailservice.MailIntentService.SHOW_CERTIFICATE_ERROR_NOTIFICATION".equals(action)
            || "com.htc.android.mail.mailservice.MailIntentService.SHOW_ACCOUNT_LOGIN_FAILED_NOTIFICATION".equals(action)
            || "com.htc.android.mail.mailservice.MailIntentService.SHOW_SMTP_ACCOUNT_ERROR_NOTIFICATION".equals(action)
            || "com.htc.android.mail.mailservice.MailIntentService.SHOW_SEND_FAILED_SYNC_NOTIFICATION".equals(action)) {
            ThemeUtil.initTheme(MailIntentService.this);// init theme in this procecss.
            ThemeUtil.refreshTheme(MailIntentService.this);
            // Both values are read after initTheme and refreshTheme so that they come from the
            // current theme.
            unreadBadgeCount = ThemeUtil.getDefaultBackgroundColor(MailIntentService.this);
            notificationIcon = ThemeUtil.getHtcDefaultAvatar(MailIntentService.this, true);
        }
        // Queues the intent for onHandleIntent. Because redelivery was enabled in the constructor,
        // this returns START_REDELIVER_INTENT.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (action == null) return;

        if ("com.htc.android.mail.mailservice.MailIntentService.CLEAR_IDLE_SERVER".equals(action)) {
            ServerPool.getInstance(this).clearAll();
        } else if ("com.htc.android.mail.mailservice.MailIntentService.CLEAR_MAIL_SHORTCUT".equals(action)) {
            // A missing account id extra reaches MailShortcut as 0.
            MailShortcut.clearShortcut(this, intent.getLongExtra(
                    "key_accountId", 0));
        } else if ("com.htc.android.mail.mailservice.MailIntentService.UPDATE_MAIL_SHORTCUT".equals(action)) {
            // When the cache-check extra is absent it defaults to true, both here and for the app
            // shortcut below.
            MailShortcut.updateShortcut(this, intent.getLongExtra(
                    "key_accountId", 0),
                    intent.getBooleanExtra("key_check_cache", true));
        } else if ("com.htc.android.mail.mailservice.MailIntentService.UPDATE_MAIL_AP_SHORTCUT".equals(action)) {
            MailShortcut.updateAppShortcut(this,
                    intent.getBooleanExtra("key_check_cache", true));
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            if (debugLogging)
                Logger.debug(TAG, "Mail Receiver get ACTION_BOOT_COMPLETED");

            // The pool may be null. The Exchange service is then not started, and the attachment
            // scheduler below receives -1 as the account id.
            AccountPool apl = AccountPool.AccountLookup.getAccountPool(this);
            if (null != apl && apl.hasExchangeAccount(this)) {
                // start EAS Service if needed on boot completed
                Intent easIntent = new Intent(intent.getAction());
                // Forwards the same boot action, by explicit component, to the Exchange service in
                // this package.
                easIntent.setClassName("com.htc.android.mail",
                        "com.htc.android.mail.eassvc.EASAppSvc");
                startService(easIntent);
            }
            Account.invalidateAllAccounts(this);

            MailSettings.updateServicesEnabled(this);
            if (debugLogging)
                Logger.debug(TAG, " try reschedule peak!");
            MailService.reschedulePeak(this);
            // Re-posts each kind of pending notification after boot, using the color that
            // onStartCommand stored for this boot intent.
            NewMailNotification.showAllNewMailNotifications(this);
            SmtpAccountErrorNotifier.notifyAccountErrors(this, unreadBadgeCount);
            CertificateErrorNotification.showCertificateErrors(this, unreadBadgeCount);

            SendErrorNotification.showNotifications(this, unreadBadgeCount);
            SendFailedSyncNotification.showAllNotifications(this, unreadBadgeCount);
            AccountLoginFailedNotification.showLoginFailedNotification(this, unreadBadgeCount);

            // Boot passes false here, while the locale branch passes true.
            AttachmentNotification.showAllCompleteAttachNotificationInBlockingMode(this, false);
            // Save/Update current power connected state.
            SharedPreferencesUtil.setUsbPlugStatus(this, isPowerConnected2());
            // Schedule attachment download service.
            scheduleAttachmentDownload(this, (null != apl) ?
                    apl.getDownloadAccountId(this) : -1);
            // force update bi mail count
            (new BiMailCounter(this)).forceUpdateCount();
        } else if ("com.htc.intent.action.CUSTOMIZATION_CHANGE".equals(intent
                .getAction())) {
            CustomizationProvider.onCustomizationChanged(this);
        } else if (Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction())) {
            if (debugLogging)
                Logger.debug(TAG, "enter locale changed");
            // Skipped entirely when the stored account count is 0. Otherwise it re-posts
            // notifications through the force, silent or "now" variants rather than the ones used
            // on boot.
            if (SharedPreferencesUtil.getAccountCount(this) > 0) {
                NewMailNotification.forceShowAllNewMailNotifications(this);
                // notify all existing sync errors
                SmtpAccountErrorNotifier.forceNotifyAccountErrors(this,
                        unreadBadgeCount);

                // show certificate error notification
                CertificateErrorNotification.showCertificateErrorsForced(this,
                        unreadBadgeCount);

                // show send error notification
                SendErrorNotification.forceShowNotifications(this, unreadBadgeCount);

                // show sync send error notification
                SendFailedSyncNotification.showAllNotificationsSilently(this,
                        unreadBadgeCount);

                // show login failed notification
                AccountLoginFailedNotification.showLoginFailedNotificationNow(
                        this, unreadBadgeCount);

                AttachmentNotification.showAllCompleteAttachNotificationInBlockingMode(this, true);
            }
        } else if ("com.htc.android.mail.mailservice.MailIntentService.INIT_ACCOUNT_POOL".equals(intent.getAction())) {
            // Raises the worker thread to foreground priority for the account pool start-up, then
            // restores the old priority. The restore matters because the same thread goes on to
            // handle later intents.
            final int original = Process
                    .getThreadPriority(Process.myTid());
            Process.setThreadPriority(Process.myTid(),
                    Process.THREAD_PRIORITY_FOREGROUND);
            AccountPool.initialize(MailIntentService.this);
            Process.setThreadPriority(Process.myTid(), original);

        } else if ("com.htc.android.mail.mailservice.MailIntentService.RESET_SYNC_ALARM".equals(intent.getAction())) {
            // A missing extra looks up account 0. Only an account found with delete flag -1 and a
            // protocol other than 4 or 10 has its sync alarm reset.
            Account account = AccountPool.AccountLookup.getAccountById(MailIntentService.this,
                    intent.getLongExtra("accountId", 0L));
            if (account != null && account.getDeleteFlag() == -1
                    && account.getProtocol() != 4
                    && account.getProtocol() != 10) {
                account.resetSyncAlarm();
                if (com.htc.android.mail.MailSettings.verboseLog)
                    Logger.debug(TAG,
                            "Reschedule account :" + account.getAccountId() + ", "
                                    + account.getProtocol());
            }
        } else if ("com.htc.android.mail.mailservice.MailIntentService.SHOW_NEWMAIL_NOTIFICATION".equals(intent.getAction())) {
            // Missing extras become 0 for the account id, the unread count and the first message
            // id.
            NewMailNotification.showNotification(
                    this,
                    intent.getLongExtra(NewMailNotification.accountIdKey, 0),
                    intent.getIntExtra(NewMailNotification.newUnreadKey, 0),
                    intent.getLongExtra(NewMailNotification.firstMessageIdKey, 0),
                    unreadBadgeCount,
                    notificationIcon);
        } else if ("com.htc.android.mail.mailservice.MailIntentService.SHOW_ALL_NEWMAIL_NOTIFICATION".equals(intent.getAction())) {
            NewMailNotification.executeShowAllNewMailNotifications(this
                    , unreadBadgeCount
                    , notificationIcon);
        } else if ("com.htc.android.mail.mailservice.MailIntentService.CLEAR_NEWMAIL_NOTIFICATION".equals(intent.getAction())) {
            NewMailNotification.clearNotification(this, intent.getLongExtra(NewMailNotification.accountIdKey, 0));

        } else if ("com.htc.android.mail.mailservice.MailIntentService.ACTION_CLEAR_SYNC_FAIL_NOTIFICATION".equals(intent.getAction())) {
            SendFailedSyncNotification.clearNotification(this,
                    intent.getLongExtra(NewMailNotification.accountIdKey, 0));

        } else if ("com.htc.android.mail.mailservice.MailIntentService.CANCEL_NEWMAIL_NOTIFICATION".equals(intent.getAction())) {
            // The accountId > 0 check ignores a missing extra (0) and negative ids.
            // CLEAR_NEWMAIL_NOTIFICATION above passes 0 through unchecked.
            long accountId = intent.getLongExtra(NewMailNotification.accountIdKey, 0);
            if (debugLogging)
                Logger.debug(TAG,
                        "***** HTC MailIntentService *****: cancel notifiy account>"
                                + accountId);
            if (accountId > 0) {
                NewMailNotification.clearNotification(this, accountId);
            }

        } else if ("com.htc.android.mail.mailservice.MailIntentService.CANCEL_CHILD_BUILDER_NEWMAIL_NOTIFICATION".equals(action)) {
            long accountId = 0;
            long messageId = 0;
            long first = 0L;
            accountId = intent.getLongExtra(NewMailNotification.accountIdKey, 0);
            messageId = intent.getLongExtra(NewMailNotification.messageIdKey, 0);
            first = intent.getLongExtra(NewMailNotification.firstMessageIdKey, 0);
            long rowId = intent.getLongExtra("rowId",0);
            // Only a positive message id triggers work. The message is marked seen, and the box id
            // returned by the first updateSeenTime call becomes an argument of the second call,
            // together with rowId and the current time. The shortcut is then refreshed with cache
            // checking.
            if (messageId > 0) {
                NewMailNotification.setMessageSeen(MailIntentService.this, true, messageId);
                long boxId_inbox = MailUtils.updateSeenTime(this, accountId, 9223372036854775802L, first);
                MailUtils.updateSeenTime(this, rowId, boxId_inbox, System.currentTimeMillis());
                MailShortcut.updateShortcut(MailIntentService.this, accountId, true);
            }
        } else if ("com.htc.android.mail.mailservice.MailIntentService.ACTION_NOTIFICATION_MEETING_ACTION".equals(intent.getAction())) {
            NewMailNotification.processMeetingAction(
                    this,
                    intent.getLongExtra(NewMailNotification.accountIdKey, 0),
                    intent.getLongExtra(NewMailNotification.mailboxIdKey, 0),
                    intent.getLongExtra(NewMailNotification.messageIdKey, 0),
                    intent.getIntExtra(NewMailNotification.meetingActionKey,0));

        } else if ("com.htc.android.mail.mailservice.MailIntentService.ACTION_DEVICE_WIPE_BROADCAST_RECEIVED".equals(intent.getAction())) {
            // Handed off whole to the device-wipe receiver, which reads what it needs from the
            // intent.
            AttDeviceWipeReceiver.handleDeviceWipeQuery(this, intent);

        } else if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {

            // The id is 0 if the extra is missing. The handler is passed so that the save result
            // can be shown as a toast through ToastHandler.onResult.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

            if (MailSettings.debugLog)
                Logger.debug(TAG, "download complete download id = " + id);

            ReadScreenUtil.ReadScreenImage.onDownloadManagerComplete(this, id, handler);

        } else if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(intent.getAction())) {

            // The id array is null when the extra is absent.
            ReadScreenUtil.ReadScreenImage.onDownloadManagerNotificationClick(
                    this, intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS));

        } else if ("com.htc.android.mail.mailservice.MailIntentService.ACTION_UPDATE_ACCOUNT_SYNC_STATE".equals(action)) {

            updateAccountSyncState(this, intent.getBundleExtra("sync_status_array"));

        } else if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            Account.handlePackageReplaced(this);
            MailComponentToggler.setupAccountEntries(this);
        } else if ("com.htc.android.mail.intent.action_MAIL_SERVICE_ACCOUNT_NOTIFICATION_SETTING".equals(intent.getAction())) {
            // -1 marks a missing extra and does nothing. Long.MAX_VALUE applies the flag to every
            // account in the pool; for example, three accounts all get 1 when EmailNotification is
            // true. Any other id updates just that account. Each updated account is disconnected
            // after its flag changes.
            long accountId = intent.getLongExtra(NewMailNotification.accountIdKey, -1);
            if (accountId != -1) {
                boolean enableNoti = intent.getBooleanExtra("EmailNotification", false);
                AccountPool ap = AccountPool.AccountLookup.getAccountPool(this);
                if (null != ap) {
                    if (accountId == Long.MAX_VALUE) {
                        Account[] accounts = ap.getAccounts(this);
                        if (accounts != null) {
                            for (int idx = 0, l = accounts.length; idx < l; idx++) {
                                Account ac = accounts[idx];
                                if (ac != null) {
                                    ac.setNotificationEnabled(enableNoti ? 1 : 0);
                                    ac.disconnect();
                                    if (MailSettings.debugLog)
                                        Logger.debug(TAG, "set notificatoin value " + enableNoti
                                                + ", id = " + ac.getAccountId());
                                }
                            }
                        }
                    } else {
                        Account account = ap.getAccount(this, accountId);
                        if (account != null) {
                            account.setNotificationEnabled(enableNoti ? 1 : 0);
                            account.disconnect();
                            if (MailSettings.debugLog)
                                Logger.debug(TAG, "set notificatoin value " + enableNoti
                                        + ", id = " + accountId);
                        }
                    }
                }
            }
        } else if ("com.htc.android.mail.mailservice.MailIntentService.ACTION_UPDATE_BI_MAIL_COUNT".equals(intent.getAction())) {
            // Uses the application context, calling refresh and then updateCount(Long.MAX_VALUE);
            // boot uses forceUpdateCount instead.
            BiMailCounter counter = new BiMailCounter(getApplicationContext());
            counter.refresh();
            counter.updateCount(Long.MAX_VALUE);
        } else if ("com.htc.android.mail.mailservice.MailIntentService.SHOW_SEND_ERROR_NOTIFICATION".equals(action)) {
            // Each show branch from here on builds a fresh notifier for one account, with the id
            // defaulting to 0, and passes the stored theme color.
            long accountId = intent.getLongExtra(SendErrorNotification.ACCOUNT_ID_EXTRA, 0);
            SendErrorNotification notification = new SendErrorNotification(this);
            notification.showNotification(accountId, unreadBadgeCount);
        } else if ("com.htc.android.mail.mailservice.MailIntentService.SHOW_CERTIFICATE_ERROR_NOTIFICATION".equals(action)) {
            long accountId = intent.getLongExtra(CertificateErrorNotification.accountIdKey, 0);
            CertificateErrorNotification notification = new CertificateErrorNotification(this);
            notification.showNotification(accountId, unreadBadgeCount);
        } else if ("com.htc.android.mail.mailservice.MailIntentService.SHOW_ACCOUNT_LOGIN_FAILED_NOTIFICATION".equals(action)) {
            long accountId = intent.getLongExtra(AccountLoginFailedNotification.EXTRA_ACCOUNT_ID, 0);
            String message = intent.getStringExtra(AccountLoginFailedNotification.EXTRA_MESSAGE);
            // The boolean is read from EXTRA_PREPEND_DESC and defaults to false.
            boolean appendDesc = intent.getBooleanExtra(AccountLoginFailedNotification.EXTRA_PREPEND_DESC, false);
            AccountLoginFailedNotification notification = new AccountLoginFailedNotification(this);
            notification.showAccountNotification(accountId, message, appendDesc, unreadBadgeCount);
        } else if ("com.htc.android.mail.mailservice.MailIntentService.SHOW_SMTP_ACCOUNT_ERROR_NOTIFICATION".equals(action)) {
            long accountId = intent.getLongExtra(SmtpAccountErrorNotifier.accountIdExtra, 0);
            SmtpAccountErrorNotifier mailServerIssueNotifier = new SmtpAccountErrorNotifier(this);
            mailServerIssueNotifier.showNotification(accountId, unreadBadgeCount);
        } else if ("com.htc.android.mail.mailservice.MailIntentService.SHOW_SEND_FAILED_SYNC_NOTIFICATION".equals(action)) {
            long accountId = intent.getLongExtra(SendFailedSyncNotification.EXTRA_ACCOUNT_ID, 0);
            long mailBoxId = intent.getLongExtra(SendFailedSyncNotification.EXTRA_MAILBOX_ID, 0);
            String mailBoxName = intent.getStringExtra(SendFailedSyncNotification.EXTRA_MAILBOX_NAME);
            SendFailedSyncNotification notification = new SendFailedSyncNotification(this);
            notification.showNotification(accountId, mailBoxId, mailBoxName, unreadBadgeCount);
        } else if ("com.htc.android.mail.mailservice.MailIntentService.REQUEST_PERMISSION_NOTIFICATION".equals(action)) {
            long accountId = intent.getLongExtra(BackgroundPermissionHelper.EXTRA_ACCOUNT_ID, 0);
            // The permission array is null when the extra is absent.
            String[] permissions = intent.getStringArrayExtra(BackgroundPermissionHelper.EXTRA_PERMISSIONS);
            new BackgroundPermissionHelper(this).showPermissionNotification(accountId, permissions, unreadBadgeCount);
        }
    }

    /**
     * Walks every account type listed in AccountSyncStateReceiver.accountPackages and reads the
     * array of per-account bundles stored under that type's key; a type with no array is skipped.
     * Each bundle is matched to a mail Account through a system Account built from its name and
     * type. refresh_when_open is written, and the account disconnected, only when the value
     * differs from the current one. Bundles with no matching account are only logged.
     */
    private void updateAccountSyncState(final Context ctx, final Bundle data) {
        List<Account> updated = new ArrayList<Account>();
        for (int i = 0, j = AccountSyncStateReceiver.accountPackages.length; i < j; i++) {
            Parcelable[] bundles = data.getParcelableArray(AccountSyncStateReceiver.accountPackages[i]);
            if (null == bundles) {
                continue;
            }

            for (int k = 0, l = bundles.length; k < l; k++) {
                // Each element is cast to Bundle, so the array must hold bundles.
                Bundle bd = (Bundle) bundles[k];
                String name = bd.getString("account_name");
                // Any positive int means true. A missing key reads as 0, which means false.
                boolean refreshWhenOpen = (bd.getInt("refresh_when_open") > 0);
                Account ac = AccountPool.AccountLookup.getAccountBySystemAccount(this, new android.accounts.Account(name, AccountSyncStateReceiver.accountPackages[i]));
                if (ac != null) {
                    if (refreshWhenOpen != ac.isRefreshWhenOpen(ctx)) {
                        ac.setRefreshWhenOpen(refreshWhenOpen);
                        ac.disconnect();
                    }
                } else {
                    if (MailSettings.debugLog)
                        Logger.debug(TAG, "updateAccountSyncState> account doesn't exist!");
                    if (MailSettings.verboseLog) {
                        Logger.debug(TAG, "updateAccountSyncState>" + name + ", " + AccountSyncStateReceiver.accountPackages[i]);
                    }
                }
             }
         }
    }

    /**
     * Adapts the read-screen save callback into a toast. onResult packs the text and duration into
     * message 101, and handleMessage shows the toast on this handler's looper. Other message codes
     * are only logged.
     */
    public static class ToastHandler extends Handler implements ReadScreenUtil.ReadScreenImage.SaveResultCallback {
        private Context context;

        public ToastHandler(Context context) {
            this.context = context;
        }

        @Override
        public void handleMessage(Message msg) {
            if (MailSettings.debugLog)
                Logger.debug(TAG, "handleMessage>"+msg.what);
            switch (msg.what) {
                case 101:
                    String str = (String)msg.obj;
                    // arg1 carries the duration given to onResult and is passed straight through
                    // as the Toast duration.
                    Toast.makeText(context, str, msg.arg1).show();
                    break;
            }
        }

        @Override
        public void onResult(String text, int duration) {
            // obtainMessage takes a message from the shared pool already targeted at this handler,
            // so sendToTarget queues it here.
            Message result = obtainMessage(101);
            result.arg1 = duration;
            result.obj = text;
            result.sendToTarget();
        }
    }

    /**
     * Registering a null receiver for ACTION_BATTERY_CHANGED registers nothing and returns the
     * last sticky battery intent. EXTRA_PLUGGED is 0 on battery and a positive plug type when
     * charging, with -1 here if the extra is missing. For example, USB (2) gives true, while 0 or
     * -1 gives false.
     */
    private boolean isPowerConnected2() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = registerReceiver(null, filter);

        // Check charging state.
        int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean isPlugged = plugged > 0;

        if (debugLogging)
            Logger.debug(TAG, "isPowerConnected(): plugged=" + isPlugged);

        return isPlugged;
    }

    /**
     * With a network it starts AttachmentDownloadService at once. Without one it sets a single
     * alarm that starts the same service through a PendingIntent.
     */
    private void scheduleAttachmentDownload(final Context ctx, long accountId) {
        if (MailSettings.debugLog) {
            Logger.info(TAG, "Start Attachment Download Service after boot complete.");
        }
        Intent serviceIntent = new Intent(ctx, AttachmentDownloadService.class);
        if (!MailUtils.isNetworkAvailable(ctx)) {
            if (MailSettings.debugLog)
                Logger.info(TAG,"No Network, check again in 5 minutes.");
            PendingIntent pending = PendingIntent.getService(ctx, 0, serviceIntent, 0);
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            // ELAPSED_REALTIME counts from boot and does not wake the device, so the 300000 ms
            // trigger is a point on that clock.
            am.set(AlarmManager.ELAPSED_REALTIME, 300000L, pending);
        } else {
            ctx.startService(serviceIntent);
        }
    }
}
