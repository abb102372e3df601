package com.htc.android.mail.eassvc;

import android.accounts.Account;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncStatusObserver;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;

import com.htc.android.mail.AccountPool;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.eassvc.account.ContactSyncTags;
import com.htc.android.mail.eassvc.account.EasCommon;
import com.htc.android.mail.eassvc.account.ExchangeAccountList;
import com.htc.android.mail.eassvc.account.ExchangeSyncSources;
import com.htc.android.mail.eassvc.binder.EasAppBinder;
import com.htc.android.mail.eassvc.binder.EasPublicBinder;
import com.htc.android.mail.eassvc.binder.HotmailTaskBinder;
import com.htc.android.mail.eassvc.binder.TaskBinder;
import com.htc.android.mail.eassvc.core.RequestController;
import com.htc.android.mail.eassvc.core.SyncException;
import com.htc.android.mail.eassvc.core.SyncManager;
import com.htc.android.mail.eassvc.pim.EASEventCallback;
import com.htc.android.mail.eassvc.pim.EASOptions;
import com.htc.android.mail.eassvc.pim.ExchangeAccount;
import com.htc.android.mail.eassvc.pim.MailUris;
import com.htc.android.mail.eassvc.provision.EASProvisionDoc;
import com.htc.android.mail.eassvc.provision.ProvisionRecord;
import com.htc.android.mail.eassvc.provision.ProvisionUtil;
import com.htc.android.mail.eassvc.util.AccountBuilder;
import com.htc.android.mail.eassvc.util.DeviceInfo;
import com.htc.android.mail.eassvc.util.EasCommonUtil;
import com.htc.android.mail.eassvc.util.EasEventBroadcaster;
import com.htc.android.mail.eassvc.util.EasLog;
import com.htc.android.mail.eassvc.util.EasNotifications;
import com.htc.android.mail.eassvc.util.IntentStore;
import com.htc.android.mail.eassvc.util.Strings;
import com.htc.android.mail.util.SharedPreferencesUtil;
import com.htc.android.mail.util.StorageControl;
import com.htc.android.mail.util.ThemeUtil;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Vector;

public class EASAppSvc extends Service {

    /**
     * Per-service sync state. A fresh instance is created with the service and never replaced.
     */
    class SyncFlags {
        boolean inProgress;
        boolean boolField;
        boolean calendarEnabled;
        boolean contactsEnabled;
    }

    public class DelayMsgQueue {
    }

    private class ScreenOffReceiver extends BroadcastReceiver {
        private SyncThread syncThread;

        public ScreenOffReceiver(SyncThread syncThread) {
            this.syncThread = syncThread;
        }

        /**
         * The receiver can outlive the service, so it checks isDestroyed first and ignores events
         * that arrive after teardown.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (EASAppSvc.this.isDestroyed()) {
                    EasLog.error("EASAppSvc", "ScreenOffReceiver: service destroyed, skip.");
                } else {
                    if (EasLog.debugEnabled) {
                        EasLog.debug("EASAppSvc", "ScreenOffReceiver: intent=" + intent);
                    }
                    // Screen-off only stops the foreground push checker and queues request 37 when
                    // screenOffEnabled is set; other actions are ignored.
                    if ("android.intent.action.SCREEN_OFF".equals(intent.getAction()) && EASAppSvc.screenOffEnabled) {
                        EASAppSvc.this.stopForegroundPushChecker();
                        if (syncThread != null) {
                            syncThread.addRequestByWhat(37);
                        }
                    }
                }
            }
        }
    }

    public enum ConfirmState {
        NOT_CONFIRMED,
        CONFIRMED,
        OOBE_NOT_SHOW_CONFIRM;
    }

    private static ScreenOffReceiver screenOffReceiver = null;
    static Context appContext = null;
    static final boolean DEBUG = EasLog.debugEnabled;
    private static final int[] actionCodes = new int[] {36, 5, 1, 50, 4, 37,
            37, 3, 2, 38, 21, 20, 30};
    private static final String[] intentActions = new String[] {
            Intent.ACTION_AIRPLANE_MODE_CHANGED, Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_DATE_CHANGED, Intent.ACTION_PACKAGE_ADDED,
            Intent.ACTION_PACKAGE_REMOVED, Intent.ACTION_POWER_CONNECTED,
            Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED,
            "android.net.conn.BACKGROUND_DATA_SETTING_CHANGED",
            ConnectivityManager.CONNECTIVITY_ACTION, "com.htc.eas.checkUploadRP",
            "com.htc.lockscreen.eas.recoveryPasswordChanged", "com.htc.android.mail.eas.SettingSyncStatusChanged",
            "com.htc.task.permission.TaskSource.ACTION_GRANTED",
            "com.htc.android.mail.intent.action.MAIL_LAUNCH", "com.htc.android.mail.eas.checkSchedule",
            "com.htc.android.mail.intent.dp.restart", "com.htc.android.mail.eassvc.account.CREATE"
    };

    public static boolean screenOffEnabled = true;
    public static boolean autoSyncEnabled = true;
    static ExchangeAccountList accountList;
    private static Vector<String> accountEmails = new Vector<String>();
    private static Object statusChangeListener = null;
    private static Object lock = new Object();
    private static SyncStatusObserver syncStatusObserver = new SettingSyncStatusObserver();
    private EasAppBinder accountBinder;
    private EasPublicBinder bindBinder;
    private TaskBinder sourceC;
    private HotmailTaskBinder sourceD;
    private SyncThread mainHandler;
    private SyncManager policyChecker;
    RequestController syncManager;
    private SyncFlags busyFlags;
    boolean pendingRelease;
    boolean syncPaused;
    private boolean cacheCheck;
    private int accountNetworkType;
    IntentStore<Integer> pendingIds;
    DelayMsgQueue callback;
    private volatile boolean initialized;
    private volatile boolean destroyed;
    private Object dataLock;
    SyncManager.AutoDiscoverTask accountListener;
    SyncManager.TestServerTask accountState;
    private EASEventCallback exchangeCallback;

    public EASAppSvc() {
        this.accountBinder = null;
        this.bindBinder = null;
        this.sourceC = null;
        this.sourceD = null;
        this.mainHandler = null;
        this.policyChecker = null;
        this.syncManager = null;
        this.busyFlags = new SyncFlags();
        this.pendingRelease = false;
        this.syncPaused = false;
        this.cacheCheck = false;
        this.accountNetworkType = 0;
        this.pendingIds = new IntentStore<Integer>();
        this.callback = null;
        this.initialized = false;
        this.destroyed = false;
        this.dataLock = new Object();
        this.accountListener = null;
        this.accountState = null;
        // The callback gets this service at construction, before onCreate, so it must not rely on
        // appContext being set yet.
        this.exchangeCallback = new SyncCallback(this);
    }

    public static Intent createCheckScheduleIntent(long accountId) {
        Intent cs = EasCommon.intentForClassName("com.htc.android.mail.eas.checkSchedule", "com.htc.android.mail.eassvc.EASAppSvc");
        cs.putExtra("extra.htc.eas.account_id", accountId);
        return cs;
    }

    /**
     * The worker thread is started before any request is queued, and requests 4, 5 and 1 are
     * handled in that order.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        EasLog.debug("EASAppSvc", "> onCreate");
        appContext = getApplicationContext();
        this.callback = new DelayMsgQueue();
        this.accountBinder = new EasAppBinder(this);
        this.bindBinder = new EasPublicBinder(this);
        this.sourceC = new TaskBinder(this);
        this.sourceD = new HotmailTaskBinder(this);
        this.mainHandler = new SyncThread();
        this.mainHandler.start();
        this.mainHandler.addRequestByWhat(4);
        this.mainHandler.addRequestByWhat(5);
        this.mainHandler.addRequestByWhat(1);
        registerAccountListener(appContext);
        EasLog.debug("EASAppSvc", "< onCreate");
    }

    /**
     * Teardown is queued as request 2 on the worker thread rather than done inline, so it runs
     * after requests already queued there.
     */
    @Override
    public void onDestroy() {
        EasLog.info("EASAppSvc", "onDestroy");
        if (this.mainHandler != null) {
            this.mainHandler.addRequestByWhat(2);
        } else {
            EasLog.error("EASAppSvc", "onDestroy: Error, main handler is empty");
        }
    }

    /**
     * Every start cancels a pending delayed stop (request 3), so a new command keeps the service
     * alive.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ThemeUtil.initTheme(this);
        this.accountNetworkType = ThemeUtil.getDefaultBackgroundColor(this);
        cancelStopTimer();
        if (intent == null) {
            if (DEBUG) {
                EasLog.debug("EASAppSvc", "onStart: intent=null, ID=" + startId);
            }
            // A null intent carries no work, so this start id is dropped at once and the service
            // may schedule its own stop.
            stopServiceById(startId);
        } else if ("com.htc.mail.eas.ACTION_EAS_SET_SERVICE".equals(intent.getAction())) {
            if (DEBUG) {
                EasLog.debug("EASAppSvc", "onStart: intent=ACTION_KEEP_EAS_AS_SERVICE, ID=" + startId);
            }
        } else if ("android.os.action.LIGHT_DEVICE_IDLE_MODE_CHANGED".equals(intent.getAction())) {
            this.mainHandler.addRequestByWhat(6);
        } else {
            if (DEBUG) {
                EasLog.debug("EASAppSvc", "onStart: intent=" + intent.getAction() + ", ID=" + startId);
            }
            if (intent != null) {
                // The intent is stored by start id until its work finishes. The service stops only
                // when no ids remain.
                this.pendingIds.putIntent(Integer.valueOf(startId), intent);
            }
            if (this.mainHandler != null) {
                Message msg = new Message();
                msg.what = 30;
                msg.obj = intent;
                msg.arg1 = startId;
                this.mainHandler.addRequest(msg);
            } else {
                EasLog.error("EASAppSvc", "onStart: Error, mMainHandler is null.");
            }
        }
        // 3 is Service.START_REDELIVER_INTENT: if the process is killed, undelivered intents are
        // redelivered.
        return 3;
    }

    /**
     * Binders are chosen by action. Any unknown action, including a null action, gets the general
     * account binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        if (intent == null) {
            return null;
        }
        if (EasLog.debugEnabled) {
            EasLog.debug("EASAppSvc", "onBind: " + intent.getAction());
        }
        if ("android.accounts.AccountAuthenticator".equals(intent.getAction())) {
            return new AccountAuthenticator(appContext).getIBinder();
        }
        if ("com.htc.android.mail.eassvc.EASAppSvc.bind".equals(intent.getAction())) {
            return this.bindBinder.asBinder();
        }
        if ("com.htc.task.source.com.htc.android.mail.eas".equals(intent.getAction())) {
            return this.sourceC.asBinder();
        }
        if ("com.htc.task.source.com.htc.android.windowslive".equals(intent.getAction())) {
            return this.sourceD.asBinder();
        }
        // The generic task source gives the Hotmail binder only for that account type; a missing
        // or other type gets the EAS task binder.
        if ("com.htc.task.source".equals(intent.getAction())) {
            String accountType = intent.getStringExtra("com.htc.extra.task.ACCOUNT_TYPE");
            if (DEBUG) {
                EasLog.debug("EASAppSvc", "onBind: task account type: " + accountType);
            }
            return accountType != null && "com.htc.android.windowslive".equals(accountType) ? this.sourceD.asBinder() : this.sourceC.asBinder();
        }
        return this.accountBinder.asBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (DEBUG && intent != null) {
            EasLog.debug("EASAppSvc", "onUnbind:" + intent.getAction());
        }
        return super.onUnbind(intent);
    }

    private void cancelStopTimer() {
        if (this.mainHandler != null) {
            this.mainHandler.cancelRequest(3);
        }
    }

    /**
     * The stop is delayed, not immediate: 30 s normally, and 61 s when screen-off handling is on
     * and mail is in the foreground. A new start cancels it before it fires.
     */
    final void requestStopService() {
        int timeout = 30000;
        if (screenOffEnabled && EasCommonUtil.isMailInForeground(appContext)) {
            timeout = 61000;
        }
        if (DEBUG) {
            EasLog.debug("EASAppSvc", "stopSelfService: timeout=" + timeout);
        }
        Message msg = new Message();
        msg.what = 3;
        if (this.mainHandler != null) {
            this.mainHandler.addDelayedRequest(msg, timeout);
        }
    }

    /**
     * All pending start ids are discarded, so the stop is scheduled no matter how many starts were
     * outstanding.
     */
    final void stopService() {
        EasLog.debug("EASAppSvc", "stopService");
        this.pendingIds.clear();
        requestStopService();
    }

    /**
     * Removes only this start id. The delayed stop is scheduled only when it was the last
     * outstanding one; otherwise the remaining ids are logged.
     */
    private void stopServiceById(int startId) {
        if (DEBUG) {
            EasLog.debug("EASAppSvc", "stopService: startId=" + startId);
        }
        this.pendingIds.removeIntent(Integer.valueOf(startId));
        if (this.pendingIds.isEmpty()) {
            requestStopService();
        } else if (DEBUG) {
            this.pendingIds.logRemaining("EASAppSvc", "stopService");
        }
    }

    // Creates an Exchange account from the given options; returns null when password or username is missing.
    public Bundle addAccount2(Bundle option, boolean needGetFolderHierarchy) {
        // -99 marks "syncSchedule absent", so a caller-supplied 0 or 10 can still be told apart
        // from no value at all.
        int syncSchedule;
        boolean isDefault = false;
        // Password and username are the only required keys; with no options there is no account to
        // report, so null is returned instead of a result bundle.
        if (option == null || !option.containsKey("password") || !option.containsKey("username")) {
            EasLog.error("EASAppSvc", "addAccount(): Fail, " + (needGetFolderHierarchy ? "needGetFolderHierarchy" : "") + " option=" + (option != null ? option.keySet() : null));
            return null;
        }
        EasLog.debug("EASAppSvc", "> addAccount");
        Bundle resp = null;
        // The sentinel is checked again further down, and only when no EASOptions parcel is
        // supplied.
        syncSchedule = option.getInt("syncSchedule", -99);
        ExchangeAccount acc = new ExchangeAccount();
        acc.emailAddress = option.getString("emailAddr");
        com.htc.android.mail.eassvc.account.ContactSyncTags.AddAccountResult result = new ContactSyncTags.AddAccountResult();
        try {
            String type = option.getString("accountType", "com.htc.android.mail.eas");
            if (DEBUG) {
                EasLog.debug("EASAppSvc", "addAccount type: " + type);
            }
            acc.packageName = type;
            // Character 64 is '@', so the default display name is the part after it: "name@host"
            // gives "host". An address without '@' gives indexOf -1 and so the whole address.
            acc.userName = option.getString("displayName", acc.emailAddress.substring(acc.emailAddress.indexOf(64) + 1));
            if (option.getBoolean("forceDisplayName", false) && accountList.isDisplayNameUsed(acc.userName)) {
                acc.userName = acc.emailAddress;
            }
            acc.serverHost = option.getString("emailAddr");
            acc.domain = option.getString("serverAddr");
            acc.password = option.getString("domain");
            // Default username is the part before '@': "name@host" gives "name". An address
            // without '@' makes substring(0, -1) throw, and the catch below handles it.
            acc.certificate = option.getString("username", acc.emailAddress.substring(0, acc.emailAddress.indexOf(64)));
            acc.syncKey = option.getString("password");
            acc.useSsl = option.getBoolean("useSSL");
            acc.statusText = option.getString("eas_svr_protocol");
            acc.taskFolderId = URLEncoder.encode(acc.certificate);
            acc.inboxFolderId = option.getString("clientCertAlias", "");
            acc.contactsFolderId = DeviceInfo.getDeviceId(appContext);
            acc.calendarFolderId = DeviceInfo.getDeviceType(appContext);
            // Version 1 marks an account whose setup has not finished; a later call for the same
            // account checks it to resume instead of rejecting a duplicate.
            acc.version = 1;
            isDefault = option.getBoolean("setDefaultAccount", false);
            Account newAccount = EasCommonUtil.toAndroidAccount(acc);
            String encypassword = null;
            if (acc.syncKey != null) {
                encypassword = com.htc.android.mail.Account.scrambleString(acc.syncKey);
            }
            if (option.getBoolean("needAuthFailNotification")) {
                // -1L stands in for the account id, which is not known yet. On success the flag is
                // moved to the real id and cleared for -1L.
                EasCommonUtil.setPassCertificateExists(appContext, -1L, true);
            }
            ExchangeSyncSources account = accountList.findAccount(acc);
            // Addresses are compared lower-cased, so a case-only difference still counts as a
            // duplicate (-20).
            if (accountEmails.contains(acc.emailAddress.toLowerCase())) {
                EasLog.error("EASAppSvc", account, "create account fail, account email is already exist - deleting.");
                result.resultCode = -20;
            } else if (account != null) {
                // A matching account that is still at version 1 is a half-finished earlier
                // attempt, so setup continues with result 1 instead of failing with -20.
                if (account.exchangeAccount.version == 1) {
                    EasLog.info("EASAppSvc", account.exchangeAccount.accountId, "continue create account.");
                    result.resultCode = 1;
                } else {
                    EasLog.error("EASAppSvc", account.exchangeAccount.accountId, "create account fail, account email is already exist.");
                    result.resultCode = -20;
                }
            } else if (accountList.isAccountLimitReached()) {
                result.resultCode = -21;
            } else if (accountList.isDisplayNameUsed(acc.userName)) {
                result.resultCode = -23;
            } else {
                AccountBuilder.clearAccountCache(appContext);
                result = createAccount2(acc);
            }
            // Negative result codes are failures. Nothing is persisted past this point for them,
            // but the response bundle is still built below.
            if (result.resultCode < 0) {
                EasLog.error("EASAppSvc", "addAccount failed (" + result + ")");
            } else {
                if (EasCommonUtil.hasPassCertificate(appContext, -1L)) {
                    EasCommonUtil.setPassCertificateExists(appContext, acc.accountId, true);
                    EasCommonUtil.setPassCertificateExists(appContext, -1L, false);
                }
                if (account == null) {
                    account = new ExchangeSyncSources(appContext, acc, this.callback);
                    account.syncNotifier.setCacheCheck(this.cacheCheck);
                    account.serverSupportVersion = result.serverVersion;
                    account.serverSupportCommand = result.serverCommand;
                    account.writeGlobalInfo();
                } else if (account != null && account.exchangeAccount != null) {
                    if (account.exchangeAccount.updateFrom(acc)) {
                        AccountBuilder.updateAccountRecord(appContext, account.exchangeAccount, false);
                    }
                    acc = account.exchangeAccount;
                }
                EASOptions opt = (EASOptions) option.getParcelable("eas_options");
                int attCache;
                if (opt != null) {
                    account.options = opt;
                    ContentValues cv = new ContentValues();
                    cv.put("_fontSize", "" + option.getInt("font_size"));
                    cv.put("_useSignature", "" + option.getInt("use_signature"));
                    cv.put("_signature", option.getString("signature"));
                    cv.put("_defaultaccount", "" + option.getInt("default_account"));
                    attCache = option.getInt("attachment_cache");
                    // Outcome: 0 becomes 2; any value of 1 or more also becomes 2 unless storage
                    // type is 3, in which case it is kept; negative values are kept.
                    if (attCache < 1 || StorageControl.getStorageType(appContext) == 3) {
                        if (attCache == 0) {
                            attCache = 2;
                        }
                    } else {
                        attCache = 2;
                    }
                    cv.put("_enableSDsave", "" + attCache);
                    cv.put("_askBeforeDelete", "" + option.getInt("ask_before_delete"));
                    cv.put("_previewLinesNumber", "" + option.getInt("preview_line_num"));
                    cv.put("_threadedMail", "" + option.getInt("show_threaded_view"));
                    cv.put("_replyWithText", "" + option.getInt("reply_with_original_text"));
                    cv.put("_downloadMessageWhenScroll", "" + option.getInt("download_mail_when_scroll"));
                    cv.put("_fetchMailDays", "" + option.getInt("fetch_mail_days"));
                    cv.put("_autoDownloadOnWifi", "" + option.getInt("auto_download_on_wifi"));
                    cv.put("_alwaysBccMyself", "" + option.getInt("always_bcc_me"));
                    cv.put("_forward_with_attach", "" + option.getInt("forward_with_attach"));
                    cv.put("_emailnotifications", "" + option.getInt("email_notifications"));
                    cv.put("_sound", "" + option.getInt("notification_sound"));
                    cv.put("_vibrate", "" + option.getInt("notification_vibrate"));
                    cv.put("_sortby", "" + option.getInt("sort", -1));
                    cv.put("_filterby", "" + option.getInt("filterby", 0));
                    cv.put("_ringtone", option.getString("notification_ringtone"));
                    Uri.Builder bu = MailUris.ACCOUNTS_URI.buildUpon();
                    bu.appendEncodedPath(String.valueOf(acc.accountId));
                    appContext.getContentResolver().update(bu.build(), cv, null, null);
                    SharedPreferencesUtil.setSearchFilterPref(appContext, acc.accountId, option.getInt("search_options", -1));
                } else if (syncSchedule != -99) {
                    if (DEBUG) {
                        EasLog.debug("EASAppSvc", "set up schedule: " + syncSchedule);
                    }
                    account.options.syncSchedule = syncSchedule;
                    if (syncSchedule == 0 || syncSchedule == 10) {
                        account.options.peakSchedule = syncSchedule;
                    }
                }
                accountList.addSyncSource(account);
                addStatusChangeListener2();
                // A folder sync key of "0" makes the first folder sync start from scratch.
                account.folderSyncKey = "0";
                // With no confirm bundle the state defaults to OOBE_NOT_SHOW_CONFIRM, which the
                // branches below treat the same as CONFIRMED.
                ConfirmState confirmState = ConfirmState.OOBE_NOT_SHOW_CONFIRM;
                Bundle confirmBundle = (Bundle) option.getParcelable("provisionConfirm");
                if (confirmBundle != null) {
                    // The class loader must be set before getSerializable so the ConfirmState enum
                    // can be rebuilt from the parcel.
                    confirmBundle.setClassLoader(getClassLoader());
                    confirmState = (ConfirmState) confirmBundle.getSerializable("provisionConfirm");
                }
                if (needGetFolderHierarchy) {
                    RequestController.ResultHolder res = new RequestController.ResultHolder();
                    // Once the policy is already confirmed, no server call is made. The stored
                    // provision settings are used with count 1024, which goes down the same path
                    // as a server-supplied policy.
                    if (confirmState != ConfirmState.CONFIRMED) {
                        res = executeCommand(account);
                    } else {
                        res.count = 1024;
                        res.payload = account.provisionSettings;
                    }
                    // The count field carries the status: 1022 means a policy is needed (-12);
                    // 1023 or 1024 means a policy record to store and merge; 401 means
                    // unauthorized (-22); 790 means too many device partnerships (-24); any other
                    // non-zero count is a generic failure (-1). A count of 0 passes.
                    if (res != null && res.resultCode == 1) {
                        if (res.count == 1022 && (res.payload instanceof ProvisionRecord)) {
                            ProvisionRecord record = (ProvisionRecord) res.payload;
                            ProvisionUtil.writeProvisionData(appContext, acc.accountId, record);
                            result.resultCode = -12;
                            // The result code is set before the throw, and the catch keeps
                            // negative codes, so this code is the one the caller sees.
                            throw new SyncException(1011, "Provision Error, need policy");
                        } else if ((res.count == 1024 || res.count == 1023) && (res.payload instanceof ProvisionRecord)) {
                            ProvisionRecord record = (ProvisionRecord) res.payload;
                            ProvisionUtil.writeProvisionData(appContext, acc.accountId, record);
                            if (confirmState == ConfirmState.CONFIRMED || confirmState == ConfirmState.OOBE_NOT_SHOW_CONFIRM) {
                                // The new account's policy is merged with the policies of the
                                // existing accounts, so the device policy covers all accounts.
                                ArrayList<EASProvisionDoc> docs = accountList.getProvisionDocs();
                                docs.add(account.provisionSettings.provisionDoc);
                                accountList.setProvisionDoc(ProvisionUtil.mergeProvisionDocs(docs));
                            } else if (confirmState == ConfirmState.NOT_CONFIRMED) {
                                ProvisionUtil.resetDevicePolicy(appContext, accountList);
                                result.resultCode = -14;
                                throw new SyncException(1011, "Provision Error, need policy");
                            }
                        } else if (res.count == 401) {
                            result.resultCode = -22;
                            throw new SyncException(401, "getFolderHierachy unauthorized.");
                        } else if (res.count == 790) {
                            result.resultCode = -24;
                            throw new SyncException(790, "The user's account has too many device partnerships");
                        } else if (res.count != 0) {
                            result.resultCode = -1;
                            throw new SyncException(800, "updateFolderHierarchy fail.");
                        }
                    }
                }
                addSystemAccountAndSetSyncable(newAccount, encypassword, account, acc);
                enableEventReceivers();
                // Version -1 marks setup as done. After this, an exception in the remaining steps
                // no longer turns a positive result into -1.
                acc.version = -1;
                applySyncOptions(option, account);
                AccountBuilder.saveAccountRecord(appContext, acc, true);
                if (option.containsKey("update_when_open")) {
                    com.htc.android.mail.Account mailAccount = AccountPool.AccountLookup.getAccountById(appContext, acc.accountId);
                    if (mailAccount != null) {
                        mailAccount.setUpdateWhenOpen(option.getBoolean("update_when_open", true));
                        mailAccount.disconnect();
                    } else {
                        EasLog.error("EASAppSvc", acc.accountId, "Can not retrieve account: " + acc.accountId);
                    }
                }
                DebugFlags.updateServicesEnabled(appContext);
                account.writeSyncOptions2(false);
                if (isDefault) {
                    AccountBuilder.notifyAccountChanged(appContext, acc);
                }
                EasEventBroadcaster.removeAccountsIfAny(appContext);
                account.syncNotifier.refresh();
                AccountBuilder.finalizeAccountSetup(appContext, acc.accountId);
                EasLog.info("EASAppSvc", acc.accountId, "EasAuthenticator.addAccount(): create success");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Only a positive result from an unfinished setup is downgraded to -1. Codes that were
            // already negative, such as those set before the throws above, are kept.
            if (acc.version != -1 && result.resultCode > 0) {
                result.resultCode = -1;
            }
        } finally {
            // Runs on both success and failure, so the default account is re-checked even after an
            // exception.
            if (option.getBoolean("restore_last_account", false)) {
                if (DEBUG) {
                    EasLog.info("EASAppSvc", "restored last account already, check default account.");
                }
                com.htc.android.mail.Account.forceDefaultAccount(appContext);
            }
        }
        // Duplicate-address failures (-20) raise no server-settings notification; every other
        // failure does when this key is present.
        if (option.containsKey("needAuthFailNotification") && result.resultCode < 0 && result.resultCode != -20) {
            EasNotifications.notifyServerSettingError(appContext, acc, this.accountNetworkType);
        }
        if (option.containsKey("needMDMResponse")) {
            Strings.sendMdmResult(result.resultCode, appContext);
        }
        // A bundle is always returned once options pass the first check. Callers must read
        // extra.htc.eas.result for the outcome, because booleanResult is always true.
        resp = new Bundle();
        resp.putString("authAccount", acc.emailAddress);
        resp.putString("accountType", acc.packageName);
        resp.putInt("extra.htc.eas.result", result.resultCode);
        resp.putLong("extra.htc.eas.account_id", acc.accountId);
        resp.putBoolean("booleanResult", true);
        EasLog.debug("EASAppSvc", "< addAccount");
        return resp;
    }
}
