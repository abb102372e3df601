package com.htc.android.mail.eassvc;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import com.htc.android.mail.DeviceUtils;
import com.htc.android.mail.eassvc.account.ContactSyncTags;
import com.htc.android.mail.eassvc.account.ExchangeAccountList;
import com.htc.android.mail.eassvc.account.ExchangeSyncSources;
import com.htc.android.mail.eassvc.binder.EasAppBinder;
import com.htc.android.mail.eassvc.binder.EasPublicBinder;
import com.htc.android.mail.eassvc.core.RequestController;
import com.htc.android.mail.eassvc.core.ScheduleManager;
import com.htc.android.mail.eassvc.core.SyncManager;
import com.htc.android.mail.eassvc.core.SyncOperation;
import com.htc.android.mail.eassvc.provision.RecoveryPasswordHelper;
import com.htc.android.mail.eassvc.util.Cache;
import com.htc.android.mail.eassvc.util.EasCommonUtil;
import com.htc.android.mail.eassvc.util.EasLog;
import com.htc.android.mail.eassvc.util.SyncLockManager;
import com.htc.android.mail.eassvc.util.VersionUtil;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class EASAppSvc extends Service {

    static final boolean DEBUG = EasLog.DEBUG;

    // Message codes handled by the sync thread
    private static final int[] actionCodes
        = {
                36, 5, 1, 50, 4, 37, 37, 3, 2, 38, 21, 20, 30
        };


    private static ScreenOffReceiver screenOffReceiver;

    static Context appContext;

    public static boolean screenOffEnabled = true;

    public static boolean autoSyncEnabled = true;

    static ExchangeAccountList accountList = null;

    private static Object lock = new Object();

    private EasAppBinder accountBinder = null;

    private EasPublicBinder bindBinder = null;

    private SyncThread mainHandler = null;

    RequestController syncManager = null;

    boolean pendingRelease = false;

    private volatile boolean initialized = false;

    private volatile boolean destroyed = false;


    SyncManager.AutoDiscoverTask accountListener = null;

    private class ScreenOffReceiver extends BroadcastReceiver {
        private SyncThread syncThread;

        public ScreenOffReceiver(SyncThread syncThread) {
            this.syncThread = syncThread;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            if (isDestroyed()) {
                EasLog.e("EASAppSvc", "ScreenOffReceiver: service destroyed, skip.");
                return;
            }
            if (EasLog.DEBUG) EasLog.d("EASAppSvc", "ScreenOffReceiver: intent=" + intent);
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                if (screenOffEnabled) {
                    stopForegroundPushChecker();
                    if (syncThread != null) {
                        syncThread.addRequestByWhat(37);
                    }
                }
            }
        }
    }

    public enum ConfirmState {
        NOT_CONFIRMED, CONFIRMED, OOBE_NOT_SHOW_CONFIRM
    }

    class SyncFlags {
        boolean inProgress = false;
        boolean foreground = false;
        boolean contactsEnabled = false;
        boolean calendarEnabled = false;
    }


    class SyncThread extends Thread {

        boolean stopped = false;

        Message pendingMessage = null;

        /** message queue */
        private BlockingQueue<Message> queue = new LinkedBlockingQueue<Message>();
        // Requests waiting for a Wi-Fi connection
        private DelayMsgQueue accountSyncer = new DelayMsgQueue(timeoutHandler, 20);
        // Requests waiting for a mobile data connection
        private DelayMsgQueue mailSyncer = new DelayMsgQueue(timeoutHandler, 21);

        String tag = getClass().getSimpleName();

        private class AccountRequest {
            private long accountId;
            private int startId;

            public AccountRequest(long accountId, int startId) {
                this.accountId = accountId;
                this.startId = startId;
            }

            public long getAccountId() {
                return accountId;
            }

            public int getStartId() {
                return startId;
            }

            @Override
            public String toString() {
                return "accountId: " + accountId + ", startId: " + startId;
            }
        }

        private class MainHandler extends Handler {

            @Override
            public void handleMessage(Message msg) {
                Message newMsg = Message.obtain(msg);
                addRequestIfAbsent(newMsg);
                switch (msg.what) {
                    case 20:
                        accountSyncer.removeByStartId(msg.arg1);
                        break;
                    case 21:
                        mailSyncer.removeByStartId(msg.arg1);
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void run() {
            while (!stopped) {
                try {
                    pendingMessage = queue.take();
                    if (pendingMessage == null) {
                        continue;
                    }
                    if (DEBUG)
                        EasLog.d("EASAppSvc", tag + ": run msg=" + pendingMessage.what);

                    if (pendingMessage.what != 1
                            && pendingMessage.what != 4
                            && pendingMessage.what != 5
                            && pendingMessage.what != 35
                            && !waitForInitComplete()) {
                        EasLog.e("EASAppSvc", tag + ": service already destroy.");
                        return;
                    }

                    if (!checkPermission(pendingMessage)) {
                        EasLog.e("EASAppSvc", "permission not granted, skip this request.");
                        continue;
                    }

                    switch (pendingMessage.what) {
                        case 1:
                            initEASService();
                            break;
                        case 2:
                            uninitEASService();
                            break;
                        case 3:
                            EasLog.d("EASAppSvc", "MSG_STOP_SERVICE: stopSelf");
                            stopSelf();
                            break;
                        case 4:
                            VersionUtil.onUpgrade(appContext);
                            break;
                        case 5:
                            if (accountList == null) {
                                accountList = new ExchangeAccountList();
                                synchronized (accountList) {
                                    initExchangeSources(accountList);
                                }
                            }
                            break;
                        case 6:
                            if (accountList != null) {
                                ScheduleManager.handleLightIdleMode(appContext,
                                        accountList.getActiveAccounts(), Boolean.valueOf(true));
                                break;
                            }
                            EasLog.d("EASAppSvc", "onStart: ExchangeList is null");
                            break;

                        case 20: {
                            long accountId = (Long) pendingMessage.obj;
                            int startId = pendingMessage.arg1;
                            ExchangeSyncSources syncSources
                                = accountList.getAccountById(accountId);
                            if (syncSources == null) {
                                EasLog.e("EASAppSvc", accountId,
                                               "Error! wait network "
                                                + pendingMessage.what
                                                + " do not find account.");
                            } else {
                                //force start sync
                                doScheduledSync(syncSources, false);
                                syncSources.releaseSchedulePowerLocks();
                            }
                            stopServiceById(startId);
                            break;
                        }

                        case 21: {
                            long accountId = (Long) pendingMessage.obj;
                            int startId = pendingMessage.arg1;
                            ExchangeSyncSources syncSources
                                = accountList.getAccountById(accountId);
                            if (syncSources == null) {
                                EasLog.e("EASAppSvc", accountId,
                                               "Error! wait network "
                                                + pendingMessage.what
                                                + " do not find account.");
                            } else {
                                //force start sync
                                doScheduledSync(syncSources, false);
                                syncSources.releaseSchedulePowerLocks();
                            }
                            stopServiceById(startId);
                            break;
                        }

                        case 30: {
                            Intent intent = (Intent) pendingMessage.obj;
                            int startId = pendingMessage.arg1;
                            if (intent == null) {
                                EasLog.e("EASAppSvc", tag + ": service onStart, intent is null");
                                stopServiceById(startId);
                                break;
                            }
                            String intentAction = intent.getAction();
                            if (intentAction == null) {
                                EasLog.e("EASAppSvc", tag + ": service onStart, action is null");
                                stopServiceById(startId);
                                break;
                            }

                            if (DEBUG)
                                EasLog.d("EASAppSvc", tag + ": service onStart, intent="
                                               + intentAction);

                            if (Intent.ACTION_BOOT_COMPLETED.equals(intentAction)) {
                                handleIntentBootCompleted();
                                stopServiceById(startId);
                            } else if ("com.htc.android.mail.eas.foreground_push_checker"
                                .equals(intentAction)) {
                                handleIntentForegroundPushCheck();
                                stopServiceById(startId);

                            } else if (intentAction
                                        .equals("com.htc.eas.scheduled.sync.action")
                                        || intentAction
                                            .equals("com.htc.eas.schedule.power_saving.action")) {
                                SyncLockManager.ConnectionMonitor wakeClient = SyncLockManager
                                    .acquire(appContext, "EasScheduleStartService_5");
                                long accountId = intent
                                    .getLongExtra("accountId", -1L);
                                ExchangeSyncSources exSyncSources
                                    = accountList.getAccountById(accountId);
                                if (exSyncSources == null) {
                                    EasLog.e("EASAppSvc", accountId,
                                            "ACTION_SCHEDULED_* Error, cannot find account :" + intent);
                                    SyncLockManager.release(wakeClient);
                                    stopServiceById(startId);
                                    break;
                                }
                                if (DEBUG)
                                    EasLog.d("EASAppSvc", accountId, "Schedule sync");
                                exSyncSources.acquireSchedulePowerLocks();

                                // Check if autosync is enabled
                                appContext.getContentResolver();
                                if (!ContentResolver.getMasterSyncAutomatically()) {
                                    if (DEBUG) {
                                        EasLog.d("EASAppSvc", accountId,
                                                       "Schedule sync: AutoSync disabled");
                                    }
                                    exSyncSources.releaseSchedulePowerLocks();
                                    SyncLockManager.release(wakeClient);
                                    stopServiceById(startId);
                                    break;
                                }
                                SyncLockManager.release(wakeClient);

                                try {
                                    int state = exSyncSources.accountState.value;
                                    if (state >= 2 && state <= 4) {
                                        exSyncSources.scheduler.resetSchedule();
                                    } else if (state == 10) {
                                        exSyncSources.scheduler.resetPushSetting();
                                    }

                                    // Check network state
                                    if (Cache.isNetworkConnected(appContext)) {
                                        //force start sync
                                        doScheduledSync(exSyncSources, false);
                                        exSyncSources.releaseSchedulePowerLocks();
                                        break;
                                    }
                                    if (Settings.Secure.getInt(appContext
                                        .getContentResolver(), Settings.Secure.WIFI_ON) == 1) {
                                        // Wifi is on, but not connected
                                        EasLog.i("EASAppSvc", accountId,
                                                "Schedule - Wait for Wifi network");
                                        Intent networkIntent = new Intent(
                                                "com.htc.intent.action.WIFIACTIVE");
                                        networkIntent.putExtra(
                                                "extra.com.htc.eas.wifi_active", true);
                                        networkIntent.addFlags(0x40000000);
                                        appContext.sendBroadcast(networkIntent);
                                        pendingRelease = true;

                                        if (mainHandler == null) {
                                            EasLog.e("EASAppSvc", accountId,
                                                    "ACTION_SCHEDULED_* Wait for Wifi network Error,"
                                                            + " mMainHandler is null");
                                            throw new java.lang.NullPointerException(
                                                    "mMainHandler is null");
                                        }
                                        Message message = new Message();
                                        message.what = 20;
                                        message.obj = accountId;
                                        message.arg1 = startId;
                                        mainHandler
                                               .addDelayedRequest(message, 15000L);

                                        accountSyncer
                                              .enqueue(new AccountRequest(
                                                                accountId,
                                                                startId));
                                        break;
                                    }
                                    if (DeviceUtils.isMobileDataEnabled(appContext)) {
                                        // 3G is on, but not connected
                                        EasLog.i("EASAppSvc", accountId,
                                                "Schedule - Wait for 3G network");

                                        if (mainHandler == null) {
                                            EasLog.e("EASAppSvc", accountId,
                                                    "ACTION_SCHEDULED_* Wait for 3G network Error,"
                                                            + " mMainHandler is null");
                                            throw new java.lang.NullPointerException(
                                                    "mMainHandler is null");
                                        }
                                        Message message = new Message();
                                        message.what = 21;
                                        message.obj = accountId;
                                        message.arg1 = startId;
                                        mainHandler
                                              .addDelayedRequest(message, 5000L);

                                        mailSyncer
                                               .enqueue(new AccountRequest(
                                                                accountId,
                                                                startId));
                                        break;
                                    }
                                    // No connection
                                    if (DEBUG) {
                                        EasLog.d("EASAppSvc", accountId,
                                                "Schedule - Network unavailable. "
                                                + "Try next time.");
                                    }
                                    // continue to schedule next time
                                    exSyncSources.pendingSync = true;
                                    exSyncSources.releaseSchedulePowerLocks();
                                    stopServiceById(startId);
                                    break;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    exSyncSources.releaseSchedulePowerLocks();
                                    break;
                                }

                            } else if ("com.htc.eas.peaktime.check.action".equals(intentAction)) {
                                SyncLockManager.ConnectionMonitor wakeClient = SyncLockManager
                                        .acquire(appContext, "EasScheduleStartService_5");
                                try {
                                    long accountId = intent
                                            .getLongExtra("accountId", -1L);
                                    if (DEBUG) {
                                        EasLog.d("EASAppSvc", accountId,
                                                "ACTION_PEAK_TIME_CHECK");
                                    }
                                    ExchangeSyncSources syncSources
                                        = accountList.getAccountById(accountId);
                                    if (syncSources == null) {
                                        EasLog.e("EASAppSvc", accountId
                                                       + " exSyncSources is null.");
                                        break;
                                    }
                                    syncSources.scheduler.checkPeakTime(true);
                                } finally {
                                    SyncLockManager.release(wakeClient);
                                }
                                stopServiceById(startId);
                            } else if ("com.htc.intent.action.MEETING_RESPONSE_FROM_CAL"
                                    .equals(intentAction)) {
                                sendResponseMeetingMail(appContext, intent);
                                stopServiceById(startId);
                            } else if ("com.htc.android.eas.syncContacts".equals(intentAction)
                                    || "com.htc.intent.action.CONTACT_DB_CORRUPT".equals(intentAction)) {
                                handleIntentSyncContact(intent);

                            } else if ("com.htc.android.eas.syncCalendar".equals(intentAction)) {
                                handleIntentSyncCalendar(intent);

                            } else if ("com.htc.task.ACTION_REQUEST_SYNC".equals(intentAction)) {
                                handleIntentSyncTask(intent);

                            } else if ("com.htc.android.eas.syncEMail".equals(intentAction)) {
                                handleIntentSyncMail(intent);

                            } else if (intentAction.equals("com.htc.android.mail.intent.startSync")) {
                                String accountName
                                    = intent.getStringExtra("accountName");
                                long accountId
                                    = intent.getLongExtra("accountId", -1L);
                                ExchangeSyncSources exSyncSources = null;
                                if (accountId >= 0) {
                                    exSyncSources = accountList.getAccountById(accountId);
                                } else {
                                    exSyncSources
                                        = accountList.getAccountByName(accountName);
                                }
                                boolean isFromPush
                                    = intent.getBooleanExtra("extra.isDirectpush", false);
                                String[] syncColls
                                    = intent.getStringArrayExtra("syncColls");
                                if (exSyncSources == null) {
                                    if (EasLog.VERBOSE) {
                                        EasLog.e("EASAppSvc",
                                                tag + ": startSync - cannot find exchange account "
                                                        + (accountId < 0
                                                            ? accountName : accountId));
                                    } else {
                                        EasLog.e("EASAppSvc",
                                                tag + ": startSync - cannot find exchange account "
                                                        + (accountId));
                                    }
                                    break;
                                }
                                if (DEBUG) {
                                    EasLog.d("EASAppSvc", exSyncSources.account, tag + ": startSync");
                                }
                                if (syncColls == null) {
                                    startSync(exSyncSources,
                                            false, true);
                                } else {
                                    for (String syncColId : syncColls) {
                                        for (SyncOperation op : exSyncSources.syncOperations) {
                                            if (op.getType() != 3) {
                                                if (op.hasCollectionId(syncColId)) {
                                                    queueDirectPushSync(exSyncSources,
                                                                   op.getType(), true, isFromPush);
                                                }
                                            } else {
                                                for (ContactSyncTags.Folder item : exSyncSources.mailSource
                                                        .getFolders()) {
                                                    if (item.collectionId
                                                        .equalsIgnoreCase(syncColId)) {
                                                        queueMailSync(exSyncSources,
                                                                syncColId, false, isFromPush, null);
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                            } else if (intentAction.equals("com.htc.android.mail.intent.cancelSync")) {
                                String accountName
                                    = intent.getStringExtra("accountName");
                                long accountId
                                    = intent.getLongExtra("accountId", -1L);
                                ExchangeSyncSources exSyncSources = null;
                                if (accountId >= 0) {
                                    exSyncSources = accountList.getAccountById(accountId);
                                } else if (!TextUtils.isEmpty(accountName)) {
                                    exSyncSources
                                        = accountList.getAccountByName(accountName);
                                }
                                if (exSyncSources == null) {
                                    // account not specified, stop all account
                                    for (ExchangeSyncSources acc : accountList.getAccounts()) {
                                        syncManager.cancelSync(acc);
                                    }
                                } else {
                                    syncManager.cancelSync(exSyncSources);
                                }
                                stopServiceById(startId);
                            } else if (intentAction.equals("com.htc.android.mail.intent.cancelSyncSource")) {
                                String accountName
                                    = intent.getStringExtra("accountName");
                                byte sourceType
                                    = intent.getByteExtra("syncSourceType", (byte)0);
                                ExchangeSyncSources exSyncSources = null;
                                if (!TextUtils.isEmpty(accountName)) {
                                    exSyncSources
                                        = accountList.getAccountByName(accountName);
                                }
                                if (exSyncSources != null) {
                                    cancelSyncSource(exSyncSources.account.id, sourceType);
                                }
                                stopServiceById(startId);
                            } else if (intentAction.equals("com.htc.android.mail.intent.folderUpdate")) {
                                String accountName
                                    = intent.getStringExtra("accountName");
                                Long accountId
                                    = intent.getLongExtra("accountId", -1L);
                                boolean isFromPush
                                    = intent.getBooleanExtra("extra.isDirectpush", false);
                                ExchangeSyncSources exSyncSources = null;
                                if (accountId >= 0) {
                                    exSyncSources = accountList.getAccountById(accountId.longValue());
                                } else {
                                    exSyncSources
                                        = accountList.getAccountByName(accountName);
                                }

                                if (exSyncSources == null) {
                                    if (EasLog.VERBOSE) {
                                        EasLog.e("EASAppSvc", tag
                                                + ": startSync - cannot find exchange account="
                                                + accountName + ", accountId=" + accountId);
                                    } else {
                                        EasLog.e("EASAppSvc", tag
                                                + ": startSync - cannot find exchange accountId="
                                                + accountId);
                                    }
                                    break;
                                }

                                if (DEBUG) {
                                    EasLog.d("EASAppSvc", accountId.longValue(),
                                           "startSync: folderUpdate, isFromPush=" + isFromPush);
                                }
                                updateFolderHierarchy(exSyncSources.account.id,
                                        false, true, isFromPush);

                            } else if (intentAction.equals("com.htc.android.mail.intent.dp.restart")) {
                                for (ExchangeSyncSources acc
                                    : accountList.getActiveAccounts()) {
                                    acc.scheduler.restartPush();
                                }
                                stopServiceById(startId);
                            } else if ("com.htc.android.mail.eas.checkSchedule".equals(intentAction)) {
                                handleIntentCheckSchedule(intent);

                            } else if (intentAction
                                    .equals("com.htc.android.mail.eas.SettingSyncStatusChanged")
                                    || intentAction
                                            .equals(ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED)) {
                                for (ExchangeSyncSources acc
                                    : accountList.getActiveAccounts()) {
                                    if (acc.accountState.value == 1) {
                                        acc.scheduler.stopPush();
                                    }
                                    acc.scheduler.updateAlarm();
                                }
                                stopServiceById(startId);
                            } else if (intentAction.equals("com.htc.eas.deleteaccount")) {
                                new Thread(new DeleteAccountRunnable(this))
                                        .start();
                            } else if (intentAction.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
                                if (DEBUG)
                                    EasLog.d("EASAppSvc", "Get airplane mode changed"
                                                   + Cache.isWifiConnected(appContext));

                                if (!Cache.isNetworkConnected(appContext)) {
                                    /*
                                     * close all sync on disconnect
                                     */
                                    for (ExchangeSyncSources acc : accountList.getAccounts()) {
                                        syncManager.cancelSync(acc);
                                    }
                                }

                                // Update smart sync alarm
                                for (ExchangeSyncSources acc : accountList.getAccounts()) {
                                    acc.scheduler.updateAlarm();
                                }

                                stopServiceById(startId);
                            } else if (intentAction.equals("com.htc.eas.checkUploadRP")) {
                                EasLog.i("EASAppSvc", "GET intent: ACTION_CHECK_UPLOAD_RP");
                                RecoveryPasswordHelper.checkUpload(appContext);
                                stopServiceById(startId);
                            } else if (intentAction.equals("com.htc.lockscreen.eas.recoveryPasswordChanged")) {
                                EasLog.i("EASAppSvc", "GET intent: EAS_RECOVERY_PASSWORD_CHANGED");
                                String newRP = intent.getStringExtra("password");
                                if (TextUtils.isEmpty(newRP)) {
                                    EasLog.e("EASAppSvc", "get recoveryPassworChanged"
                                                   + " intent, Error: password is null or empty");
                                } else {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("password", newRP);
                                    if (mainHandler != null) {
                                        Message msg = new Message();
                                        msg.what = 38;
                                        msg.setData(bundle);
                                        mainHandler.addDelayedRequest(msg, 10000L);
                                    } else {
                                        EasLog.i("EASAppSvc",
                                                "EAS_RECOVERY_PASSWORD_CHANGED: mMainHandler is null!!");
                                    }
                                }
                                stopServiceById(startId);
                            } else if (intentAction
                                    .equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                                if (intent != null) {
                                    if (EasLog.VERBOSE) {
                                        EasLog.d(
                                                "EASAppSvc",
                                                "HtcWrapConnectivityManager.CONNECTIVITY_ACTION :"
                                                        + ((ConnectivityManager) appContext
                                                                .getSystemService(Context.CONNECTIVITY_SERVICE))
                                                                .getActiveNetworkInfo());
                                    }
                                    if (!intent.getBooleanExtra(
                                            ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                                        if (DEBUG) {
                                            EasLog.d("EASAppSvc", "Network is available.");
                                        }

                                        syncAfterBoot();
                                        onNetworkAvailable();

                                    } else {
                                        if (DEBUG) {
                                            EasLog.d("EASAppSvc", "Network is NOT available.");
                                        }
                                    }
                                }
                                if (mainHandler != null) {
                                    Message message = new Message();
                                    message.what = 50;
                                    message.arg1 = startId;
                                    mainHandler.addRequest(message);
                                } else {
                                    EasLog.e("EASAppSvc",
                                            "CONNECTIVITY_ACTION Error, mMainHandler is null");
                                }
                            } else if (intentAction
                                    .equals(Intent.ACTION_POWER_CONNECTED)) {
                                handleIntentPowerConnected();
                                stopServiceById(startId);
                            } else if (intentAction.equals(Intent.ACTION_TIME_CHANGED)
                                    || intentAction.equals(Intent.ACTION_TIMEZONE_CHANGED)
                                    || intentAction.equals(Intent.ACTION_DATE_CHANGED)) {
                                for (ExchangeSyncSources acc : accountList.getActiveAccounts()) {
                                    acc.scheduler.updateAlarm();
                                }
                                stopServiceById(startId);

                            } else if (intentAction.equals("com.htc.task.permission.TaskSource.ACTION_GRANTED")) {
                                if (DEBUG) {
                                    EasLog.d("EASAppSvc",
                                            "Tasks DB is ready");
                                }
                                // reset the collectionID
                                for (ExchangeSyncSources account : accountList.getActiveAccounts()) {
                                    String collectionId
                                        = account.taskSource.queryCollectionId();
                                    if (collectionId == null) {
                                        EasLog.e("EASAppSvc",
                                                "FOTA : there is no Tasks Collection ID");
                                        account.taskSource.setEnabled(false);
                                    } else {
                                        account.taskSource.setEnabled(true);
                                        account.taskSource.setCollectionId(collectionId);
                                    }

                                    if (account.scheduler.getStage() == 1) {
                                        account.scheduler.stopPush();
                                        account.scheduler.restartPush();
                                    }
                                }
                                stopServiceById(startId);
                            } else if (intentAction.equals("com.htc.android.mail.intent.action.MAIL_LAUNCH")) {
                                if (screenOffEnabled) {
                                    Message message = new Message();
                                    message.what = 36;
                                    addDelayedRequest(message, 2000L);
                                } else {
                                    for (ExchangeSyncSources account : accountList.getActiveAccounts()) {
                                        if (account.scheduler.getStage()
                                                == 10) {
                                            account.scheduler.applyPushSetting();
                                        }
                                    }
                                }
                                stopServiceById(startId);

                            } else if (intentAction
                                    .equals("com.htc.android.mail.eassvc.account.CREATE")) {
                                Bundle bundle = intent.getExtras();
                                bundle.putBoolean("forceDisplayName", true);
                                bundle.putBoolean("needAuthFailNotification", true);
                                bundle.putBoolean("needAuthFailNotification", true);
                                addAccount(bundle, false);
                                stopServiceById(startId);

                            } else if (intentAction
                                    .equals("com.htc.android.mail.eassvc.account.mdm.CREATE")) {
                                // MDM
                                handleIntentMDMCreateAccount(intent);
                                stopServiceById(startId);
                            } else if (intentAction
                                    .equals("com.htc.android.mail.eassvc.account.mdm.DELETE")) {
                                // MDM
                                handleIntentMDMDeleteAccount(intent);
                                stopServiceById(startId);
                            } else if (intentAction.
                                    equals("com.htc.android.mail.eassvc.device.mdm.GET_ID")) {
                                handleIntentMDMPolicy();
                                stopServiceById(startId);

                            } else if (intentAction.
                                       equals(Intent.ACTION_PACKAGE_ADDED)) {
                                handleIntentPackageAdded(intent);
                                stopServiceById(startId);

                            } else if (intentAction.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                                handleIntentPackageRemoved(intent);
                                stopServiceById(startId);

                            } else {
                                stopServiceById(startId);
                            }

                            break;
                        }

                        case 35:
                            stopped = true;
                            break;
                        case 36:
                            if (EasCommonUtil.isMailForeground(appContext)) {
                                startForegroundPushChecker();
                                for (ExchangeSyncSources acc : accountList.getActiveAccounts()) {
                                    acc.scheduler.updateAlarm();
                                }
                            }
                            break;
                        case 37:
                            for (ExchangeSyncSources acc : accountList.getActiveAccounts()) {
                                acc.scheduler.updateAlarm();
                            }
                            break;
                        case 38: {
                            Bundle data = pendingMessage.getData();
                            if (data != null) {
                                String password = data.getString("password");
                                RecoveryPasswordHelper.uploadPassword(accountList, appContext,
                                        syncManager, password);
                                break;
                            }
                            EasLog.e("EASAppSvc", "case MSG_UPLOAD_RP: bundle is null");
                            break;
                        }
                        case 50:
                            if (Cache.isNetworkConnected(appContext)) {
                                checkAutoSyncWhenNetworkReady();
                            }
                            if (pendingMessage.arg1 != 0) {
                                stopServiceById(pendingMessage.arg1);
                            }
                            for (ExchangeSyncSources acc : accountList.getAccounts()) {
                                if (acc.scheduler.getMode() == 1) {
                                    acc.scheduler.updateAlarm();
                                    continue;
                                }
                                if (Cache.isWifiConnected(appContext)) {
                                    acc.scheduler.updateAlarm();
                                }
                            }
                            break;

                        default:
                            break;
                    }
                } catch (InterruptedException e) {
                    EasLog.e("EASAppSvc", tag + ": stop running");
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (pendingMessage != null) {
                        pendingMessage.recycle();
                        pendingMessage = null;
                    }
                }
            }
        }

    }

}
