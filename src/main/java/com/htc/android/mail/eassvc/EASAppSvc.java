/*
 * Runs the background service that owns the in-memory list of EAS accounts, creates and deletes
 * those accounts, and turns incoming intents and binder calls into sync requests. onCreate starts
 * a SyncThread and queues messages 4, 5 and 1. These run VersionUtil.onUpgrade, load the accounts
 * from the mail provider into the static accountList, and build the RequestController in
 * initEASService. Every other queued message waits in waitForInitComplete until that last step
 * sets the initialized flag. onStartCommand wraps each intent in message 30; the thread dispatches
 * it by action and calls stopServiceById when done, so the service stops itself 30 or 61 seconds
 * after its last pending start id is released. Most public methods build an EasRequest, enqueue it
 * on syncManager and, for blocking calls, wait on a ConditionVariable attached as its completion.
 */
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
import com.htc.android.mail.eassvc.util.MdmHelper;
import com.htc.android.mail.eassvc.util.Timer;
import com.htc.android.mail.util.SharedPreferencesUtil;
import com.htc.android.mail.util.StorageControl;
import com.htc.android.mail.util.ThemeUtil;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Vector;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.http.AndroidHttpClient;
import android.text.TextUtils;
import android.util.EventLog;
import com.htc.android.mail.eassvc.account.HttpClientFactory;
import com.htc.android.mail.eassvc.core.CalendarSyncSource;
import com.htc.android.mail.eassvc.core.ContactSyncSource;
import com.htc.android.mail.eassvc.core.EasRequest;
import com.htc.android.mail.eassvc.core.MailSyncSource;
import com.htc.android.mail.eassvc.core.ScheduleManager;
import com.htc.android.mail.eassvc.core.TaskSyncSource;
import com.htc.android.mail.eassvc.core.request.RequestFactory;
import com.htc.android.mail.eassvc.receiver.EASHtcDefaultEventReceiver;
import com.htc.android.mail.eassvc.util.Cache;
import com.htc.android.mail.eassvc.util.SyncLockManager;
import com.htc.android.mail.util.ScreenUtil;
import android.app.backup.BackupManager;
import android.database.sqlite.SQLiteFullException;
import android.os.ConditionVariable;
import com.htc.android.mail.MailShortcut;
import com.htc.android.mail.eassvc.calendar.CalendarUris;
import com.htc.android.mail.eassvc.contacts.ContactsHelper;
import com.htc.android.mail.eassvc.core.SyncSource;
import com.htc.android.mail.eassvc.util.EasSvcHelper;
import com.htc.android.mail.DeviceUtils;
import java.io.File;
import java.util.Iterator;
import com.htc.android.mail.Mailbox;
import com.htc.android.mail.eassvc.core.AccountSetup;
import com.htc.android.mail.eassvc.core.CalendarSyncSource2;
import com.htc.android.mail.eassvc.core.SyncOperation;
import com.htc.android.mail.eassvc.pim.EASAccountInfo;
import com.htc.android.mail.eassvc.pim.EASLastSyncInfo;
import java.util.Arrays;
import java.util.List;
import com.htc.android.mail.eassvc.pim.EASMailSearchElement;
import com.htc.android.mail.eassvc.pim.EASMailSearchResult;
import com.htc.android.mail.eassvc.pim.EASMailbox;
import com.htc.android.mail.eassvc.pim.EASMoveItems;
import com.htc.android.mail.eassvc.pim.EASOofRequest;
import com.htc.android.mail.eassvc.pim.EASOofResult;
import com.htc.lib1.HtcEasPim.eas.EASGalSearchResult;
import com.htc.lib1.HtcEasPim.eas.EASResolveRecipientsResult;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.os.Handler;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import android.provider.Settings;
import com.htc.android.mail.eassvc.provision.RecoveryPasswordHelper;
import com.htc.android.mail.eassvc.util.VersionUtil;
import android.accounts.AbstractAccountAuthenticator;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.NetworkErrorException;
import com.htc.android.mail.database.ExchangeUtil;
import java.util.LinkedList;

/**
 * Account state lives in static fields (accountList, accountEmails, the status listener, lock, the
 * screen-off receiver), so a second instance in the same process reuses them. For example, message
 * 5 only builds a new list when accountList is still null.
 */
public class EASAppSvc extends Service {

    /**
     * Busy markers read by getBusyState. autoDiscover keeps calendarEnabled true and testServer
     * keeps contactsEnabled true while their network work runs. inProgress and foreground come
     * earlier in getBusyState's order, so they outrank those two.
     */
    class SyncFlags {
        boolean contactsEnabled;
        boolean calendarEnabled;
        boolean foreground;
        boolean inProgress;
    }

    /**
     * Empty type. The instance created in onCreate is handed to every ExchangeSyncSources as its
     * callback. Inside SyncThread a private class with the same name shadows this one, so the two
     * network wait lists there are that other type.
     */
    public class DelayMsgQueue {
    }

    /**
     * Registered once per process in initEASService, for SCREEN_OFF only. When screenOffEnabled is
     * set, the screen going dark cancels the one-minute foreground push alarm and queues message
     * 37, which makes the sync thread run checkScheduler again on every active account.
     */
    private class ScreenOffReceiver extends BroadcastReceiver {
        private SyncThread syncThread;

        public ScreenOffReceiver(SyncThread syncThread) {
            this.syncThread = syncThread;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // uninitEASService sets destroyed before it unregisters this receiver, so a
                // broadcast delivered in between is logged and ignored instead of reaching
                // released state.
                if (EASAppSvc.this.isDestroyed()) {
                    EasLog.error("EASAppSvc", "ScreenOffReceiver: service destroyed, skip.");
                } else {
                    if (EasLog.debugEnabled) {
                        EasLog.debug("EASAppSvc", "ScreenOffReceiver: intent=" + intent);
                    }
                    // Any action other than SCREEN_OFF, and any screen-off while screenOffEnabled
                    // is false, does nothing here.
                    if ("android.intent.action.SCREEN_OFF".equals(intent.getAction()) && EASAppSvc.screenOffEnabled) {
                        EASAppSvc.this.stopForegroundPushChecker();
                        // addRequestByWhat drops the message when an equal 37 is already waiting,
                        // so repeated screen-off events collapse into one reschedule pass.
                        if (syncThread != null) {
                            syncThread.addRequestByWhat(37);
                        }
                    }
                }
            }
        }
    }

    /**
     * Read from the provisionConfirm bundle in addAccount2, with OOBE_NOT_SHOW_CONFIRM as the
     * default when no bundle is given. CONFIRMED skips the server request and reuses the stored
     * provisionSettings with a count of 1024. For a policy reply, CONFIRMED and
     * OOBE_NOT_SHOW_CONFIRM merge the policy document into the list, while NOT_CONFIRMED resets
     * device policy and fails with -14.
     */
    public enum ConfirmState {
        NOT_CONFIRMED,
        CONFIRMED,
        OOBE_NOT_SHOW_CONFIRM;
    }

    /**
     * Static so only one screen-off receiver exists per process. initEASService registers it only
     * while it is null, and uninitEASService unregisters it and clears it.
     */
    private static ScreenOffReceiver screenOffReceiver = null;
    /**
     * Application context set in onCreate and used by nearly every method and inner class
     * afterwards, so those methods must not run before onCreate.
     */
    static Context appContext = null;
    /**
     * Copy of EasLog.debugEnabled taken when the class loads; log calls gated by DEBUG follow this
     * copy.
     */
    static final boolean DEBUG = EasLog.debugEnabled;
    // Request codes that need the required permission.
    private static final int[] actionCodes = new int[] {36, 5, 1, 50, 4, 37,
            37, 3, 2, 38, 21, 20, 30};
    /**
     * Actions that, when carried by a message 30, also need EasSvcHelper.requiredPermission.
     * checkPermission skips the whole message when the permission is missing. Actions not listed
     * here are dispatched without that check.
     */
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

    /**
     * Set in initEASService: true only when smart sync is enabled and the foreground push
     * preference equals 1. It decides whether screen-off cancels the foreground push alarm,
     * whether MAIL_LAUNCH starts it through message 36, and how long requestStopService waits.
     */
    public static boolean screenOffEnabled = true;
    public static boolean autoSyncEnabled = true;
    /**
     * Built by message 5 on the sync thread and then shared by every method. getAccounts, sendMail
     * and getOptionSyncWhileRoaming check it for null before use.
     */
    static ExchangeAccountList accountList;

    /** The accounts of the running service, or null before it loaded them. */
    public static ExchangeAccountList getAccountList() {
        return accountList;
    }
    /**
     * Lower-cased addresses of accounts whose deletion is under way. deleteExchangeAccount2 adds
     * the address and removes it again in its finally block. While an address is listed,
     * addAccount2, autoDiscover and testServer answer -20 for it, so it cannot be added again
     * while its old data is being removed.
     */
    private static Vector<String> accountEmails = new Vector<String>();
    /**
     * Handle returned by ContentResolver.addStatusChangeListener. A non-null value means the
     * shared observer is registered, which lets repeated add and remove calls do nothing.
     */
    private static Object statusChangeListener = null;
    // Static so that all EASAppSvc objects share the same lock.
    private static Object lock = new Object();
    /**
     * A single observer instance, shared by every registration and registered with mask 1 in
     * addStatusChangeListener2.
     */
    private static SyncStatusObserver syncStatusObserver = new SettingSyncStatusObserver();
    /**
     * The four binders handed out by onBind. uninitEASService releases each one and sets it to
     * null.
     */
    private EasAppBinder accountBinder;
    private EasPublicBinder bindBinder;
    private TaskBinder sourceC;
    private HotmailTaskBinder sourceD;
    /**
     * The SyncThread that runs every queued message in order. It is null after uninitEASService,
     * and the callers that check for null log an error instead of queueing.
     */
    private SyncThread mainHandler;
    /**
     * SyncManager built in initEASService. createAccount2 uses it to create the account on the
     * server, and applyPolicy3 uses it to check policy.
     */
    private SyncManager policyChecker;
    /**
     * RequestController that runs the EasRequest objects. It is created in initEASService and set
     * to null in uninitEASService; many request methods only enqueue when it is non-null.
     */
    RequestController syncManager;
    private SyncFlags busyFlags;
    boolean pendingRelease;
    boolean syncPaused;
    boolean started = false;
    private boolean cacheCheck;
    /**
     * Set on every onStartCommand from ThemeUtil.getDefaultBackgroundColor. It is passed on to the
     * RequestController and to notifyServerSettingError, and holds whatever value that call
     * returns.
     */
    private int accountNetworkType;
    /**
     * Start ids of intents still being handled, each mapped to its intent. stopServiceById
     * schedules the stop only when this becomes empty, so a start id that is never removed keeps
     * that call from scheduling it.
     */
    IntentStore<Integer> pendingIds;
    DelayMsgQueue callback;
    /**
     * Volatile because waitForInitComplete polls these two flags from other threads while the sync
     * thread writes them.
     */
    private volatile boolean initialized;
    private volatile boolean destroyed;
    /**
     * Guards the check-then-act in initEASService and uninitEASService and the destroyed check in
     * waitForInitComplete, so the three do not interleave.
     */
    private Object dataLock;
    /**
     * The autodiscover task in flight, kept so cancelAutoDiscover can reach it. autoDiscover
     * clears it after a run that was not cancelled and keeps it after a cancelled one.
     */
    AccountSetup.AutoDiscoverTask accountListener;
    /**
     * The server test in flight, kept for cancelTestServer; testServer clears it in its finally
     * block.
     */
    AccountSetup.TestServerTask accountState;
    /**
     * Registered on the RequestController in initEASService and set to null in uninitEASService.
     */
    private EASEventCallback exchangeCallback;

    /**
     * Only sets defaults. The binders, the sync thread and appContext are created in onCreate.
     */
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
        this.exchangeCallback = new SyncCallback(this);
    }

    /**
     * Builds the intent that, once delivered to this service, reaches handleIntentCheckSchedule
     * through message 30 and runs checkScheduler again for that one account. An id that is not in
     * the list only logs an error there.
     */
    public static Intent createCheckScheduleIntent(long accountId) {
        Intent cs = EasCommon.intentForClassName("com.htc.android.mail.eas.checkSchedule", "com.htc.android.mail.eassvc.EASAppSvc");
        cs.putExtra("extra.htc.eas.account_id", accountId);
        return cs;
    }

    @Override
    public void onCreate() {
        // Order matters: the thread is started and messages 4, 5 and 1 are queued in that order.
        // So the upgrade runs first, then accountList is filled, then initEASService builds the
        // controller around that list. run() lets these three messages through before
        // initialization, because they are the initialization.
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
        // Adds a SettingsUpdateRunnable for this service to ScreenUtil's listener list.
        registerAccountListener(appContext);
        EasLog.debug("EASAppSvc", "< onCreate");
    }

    @Override
    public void onDestroy() {
        // Teardown runs on the sync thread as message 2, so it waits behind messages already
        // queued. If a 2 is already waiting, addRequestIfAbsent drops this one.
        EasLog.info("EASAppSvc", "onDestroy");
        if (this.mainHandler != null) {
            this.mainHandler.addRequestByWhat(2);
        } else {
            EasLog.error("EASAppSvc", "onDestroy: Error, main handler is empty");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start first cancels a pending delayed stop (message 3), so a new intent keeps the
        // service alive. A null intent is finished at once. The keep-alive action and the light
        // idle change are not recorded in pendingIds. Every other intent is recorded under its
        // start id and handed to the thread as message 30, whose handling must release that id.
        ThemeUtil.initTheme(this);
        this.accountNetworkType = ThemeUtil.getDefaultBackgroundColor(this);
        cancelStopTimer();
        if (intent == null) {
            if (DEBUG) {
                EasLog.debug("EASAppSvc", "onStart: intent=null, ID=" + startId);
            }
            // Nothing was recorded under this id, so this only checks whether pendingIds is empty
            // and, if it is, schedules the delayed stop.
            stopServiceById(startId);
        } else if ("com.htc.mail.eas.ACTION_EAS_SET_SERVICE".equals(intent.getAction())) {
            // No work and no pending id. cancelStopTimer has already run and no stop is requested
            // here, so the service keeps running until some later start id is released.
            if (DEBUG) {
                EasLog.debug("EASAppSvc", "onStart: intent=ACTION_KEEP_EAS_AS_SERVICE, ID=" + startId);
            }
        } else if ("android.os.action.LIGHT_DEVICE_IDLE_MODE_CHANGED".equals(intent.getAction())) {
            // The light idle change is handled on the thread as message 6, without recording the
            // start id.
            this.mainHandler.addRequestByWhat(6);
        } else {
            if (DEBUG) {
                EasLog.debug("EASAppSvc", "onStart: intent=" + intent.getAction() + ", ID=" + startId);
            }
            if (intent != null) {
                this.pendingIds.putIntent(Integer.valueOf(startId), intent);
            }
            if (this.mainHandler != null) {
                // arg1 carries the start id so the handler can release it. Since start ids differ,
                // two of these messages never compare equal and neither is dropped as a duplicate.
                Message msg = new Message();
                msg.what = 30;
                msg.obj = intent;
                msg.arg1 = startId;
                this.mainHandler.addRequest(msg);
            } else {
                EasLog.error("EASAppSvc", "onStart: Error, mMainHandler is null.");
            }
        }
        // If the process is killed, undelivered intents are redelivered.
        return START_REDELIVER_INTENT;
    }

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
        // Returns the default of Service.onUnbind, so onRebind is not requested for later binds.
        if (DEBUG && intent != null) {
            EasLog.debug("EASAppSvc", "onUnbind:" + intent.getAction());
        }
        return super.onUnbind(intent);
    }

    /**
     * Removes a pending message 3 from both the handler's delayed list and the thread queue, which
     * is how a new start postpones shutdown.
     */
    private void cancelStopTimer() {
        if (this.mainHandler != null) {
            this.mainHandler.cancelRequest(3);
        }
    }

    final void requestStopService() {
        // Posts message 3 after a delay instead of stopping at once, so a start that arrives
        // within the window cancels it through cancelStopTimer. The window is 30000 ms, or 61000
        // ms when foreground push is on and mail is in front. 61000 ms is just over the 60000 ms
        // period of the foreground push alarm, so the next alarm tick arrives before the stop
        // fires.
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
            // MainHandler was created on the thread that built the SyncThread (onCreate's thread),
            // so the delayed message fires there, and handleMessage then copies it into the sync
            // thread's queue.
            this.mainHandler.addDelayedRequest(msg, timeout);
        }
    }

    /**
     * Drops every pending start id before asking to stop, so the stop is scheduled even while
     * other intents are still in flight; their later stopServiceById calls find nothing to remove.
     */
    final void stopService() {
        EasLog.debug("EASAppSvc", "stopService");
        this.pendingIds.clear();
        requestStopService();
    }

    /**
     * Removes one start id, and only the removal that empties the set schedules the delayed stop.
     * Removing an id that was never recorded still runs the empty check.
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
        // -99 marks that no syncSchedule option was given, so the schedule override further down
        // applies only when the caller set one.
        int syncSchedule;
        boolean isDefault = false;
        if (option == null || !option.containsKey("password") || !option.containsKey("username")) {
            EasLog.error("EASAppSvc", "addAccount(): Fail, " + (needGetFolderHierarchy ? "needGetFolderHierarchy" : "") + " option=" + (option != null ? option.keySet() : null));
            return null;
        }
        EasLog.debug("EASAppSvc", "> addAccount");
        Bundle resp = null;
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
            // Without a displayName option, the name defaults to the text after the '@'
            // (indexOf(64) finds it). With no '@', indexOf gives -1 and substring(0) keeps the
            // whole address.
            acc.userName = option.getString("displayName", acc.emailAddress.substring(acc.emailAddress.indexOf(64) + 1));
            // forceDisplayName is set on the CREATE intent path. If that name is already used by
            // an active account, the email address becomes the name, so that path only fails with
            // -23 when the address itself is also a name in use.
            if (option.getBoolean("forceDisplayName", false) && accountList.hasActiveAccount(acc.userName)) {
                acc.userName = acc.emailAddress;
            }
            // Option values land in these ExchangeAccount fields exactly as written.
            // createExchangeSources2 reads the same fields back from the matching provider
            // columns, so a change to either mapping must be mirrored in the other.
            acc.serverHost = option.getString("emailAddr");
            acc.domain = option.getString("serverAddr");
            acc.password = option.getString("domain");
            // Defaults to the text before the '@' when no username option is given.
            acc.certificate = option.getString("username", acc.emailAddress.substring(0, acc.emailAddress.indexOf(64)));
            acc.syncKey = option.getString("password");
            acc.useSsl = option.getBoolean("useSSL");
            acc.statusText = option.getString("eas_svr_protocol");
            acc.taskFolderId = URLEncoder.encode(acc.certificate);
            acc.inboxFolderId = option.getString("clientCertAlias", "");
            // Device id and type come from the device, not from the options, so every account
            // created here carries the same pair.
            acc.contactsFolderId = DeviceInfo.getDeviceId(appContext);
            acc.calendarFolderId = DeviceInfo.getDeviceType(appContext);
            // Version 1 marks an unfinished creation. A stored account that matches with version 1
            // lets creation continue with code 1, while any other version fails with -20. The
            // version turns to -1 only once setup is saved, and the catch block uses that mark.
            acc.version = 1;
            isDefault = option.getBoolean("setDefaultAccount", false);
            Account newAccount = EasCommonUtil.toAndroidAccount(acc);
            String encypassword = null;
            // Only the scrambled password is handed to AccountManager later; a null password stays
            // null.
            if (acc.syncKey != null) {
                encypassword = com.htc.android.mail.Account.scrambleString(acc.syncKey);
            }
            // The pass-certificate flag is first stored under id -1 because the account has no id
            // yet. After a successful create it is moved to the real id and the -1 entry is
            // cleared.
            if (option.getBoolean("needAuthFailNotification")) {
                EasCommonUtil.setPassCertificateExists(appContext, -1L, true);
            }
            // The first check that hits decides the result. In order: an address being deleted
            // gives -20; a matching account resumes when its version is 1 and gives -20 otherwise;
            // a full list gives -21; a name already used by an active account gives -23. Only when
            // none apply does createAccount2 contact the server.
            ExchangeSyncSources account = accountList.findMatchingAccount(acc);
            if (accountEmails.contains(acc.emailAddress.toLowerCase())) {
                EasLog.error("EASAppSvc", account, "create account fail, account email is already exist - deleting.");
                result.resultCode = -20;
            } else if (account != null) {
                if (account.account.version == 1) {
                    EasLog.info("EASAppSvc", account.account.accountId, "continue create account.");
                    result.resultCode = 1;
                } else {
                    EasLog.error("EASAppSvc", account.account.accountId, "create account fail, account email is already exist.");
                    result.resultCode = -20;
                }
            } else if (accountList.isAccountLimitReached()) {
                result.resultCode = -21;
            } else if (accountList.hasActiveAccount(acc.userName)) {
                result.resultCode = -23;
            } else {
                // Cached account data is cleared before a fresh create, never before a resumed
                // one.
                AccountBuilder.clearAccountCache(appContext);
                result = createAccount2(acc);
            }
            // Any negative code skips all of the setup below; the code still goes back to the
            // caller in the result bundle.
            if (result.resultCode < 0) {
                EasLog.error("EASAppSvc", "addAccount failed (" + result + ")");
            } else {
                if (EasCommonUtil.hasPassCertificate(appContext, -1L)) {
                    EasCommonUtil.setPassCertificateExists(appContext, acc.accountId, true);
                    EasCommonUtil.setPassCertificateExists(appContext, -1L, false);
                }
                // A fresh account gets a new ExchangeSyncSources with the server's supported
                // version and commands from the create result. A resumed one keeps its object,
                // takes in the new fields, is saved only if updateFrom reports a change, and from
                // then on acc refers to its stored account.
                if (account == null) {
                    account = new ExchangeSyncSources(appContext, acc, this.callback);
                    account.serverSupportVersion = result.serverVersion;
                    account.serverSupportCommand = result.serverCommand;
                    account.writeGlobalInfo();
                } else if (account != null && account.account != null) {
                    if (account.account.updateFrom(acc)) {
                        AccountBuilder.updateAccountRecord(appContext, account.account, false);
                    }
                    acc = account.account;
                }
                // When full EASOptions are passed, they replace the account's options and the mail
                // settings from the bundle are written to the account row in the mail provider.
                // Otherwise only an explicit syncSchedule is applied. Int options are stored as
                // strings, and getInt returns 0 for absent keys, so missing settings are written
                // as "0", except sort, which defaults to -1.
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
                    // Trace: attachment_cache 0 becomes 2. A value of 1 or more becomes 2 unless
                    // the storage type is 3, in which case it is kept. A negative value is kept as
                    // it is.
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
                    // Only 0 and 10 are copied into peakSchedule too; any other value leaves
                    // peakSchedule as it was.
                    account.options.syncSchedule = syncSchedule;
                    if (syncSchedule == 0 || syncSchedule == 10) {
                        account.options.peakSchedule = syncSchedule;
                    }
                }
                // The account is added to accountList and the status listener registered before
                // the folder request below runs.
                accountList.addAccount(account);
                addStatusChangeListener2();
                // The folder sync key goes back to "0", the initial key, before any folder request
                // is made.
                account.folderSyncKey = "0";
                ConfirmState confirmState = ConfirmState.OOBE_NOT_SHOW_CONFIRM;
                Bundle confirmBundle = (Bundle) option.getParcelable("provisionConfirm");
                if (confirmBundle != null) {
                    confirmBundle.setClassLoader(getClassLoader());
                    confirmState = (ConfirmState) confirmBundle.getSerializable("provisionConfirm");
                }
                // Only the authenticator path passes true here. The CREATE intent and the MDM path
                // pass false and skip both the request and its policy handling.
                if (needGetFolderHierarchy) {
                    RequestController.ResultHolder res = new RequestController.ResultHolder();
                    if (confirmState != ConfirmState.CONFIRMED) {
                        // executeCommand queues a request of kind 3 and returns its result holder;
                        // count carries the outcome checked below.
                        res = executeCommand(account);
                    } else {
                        res.count = 1024;
                        res.payload = account.provisionSettings;
                    }
                    // When resultCode is 1, count decides. 1022 stores the policy and fails with
                    // -12. 1024 or 1023 store it and merge it into the list, or fail with -14 when
                    // not confirmed. 401 fails with -22, 790 with -24, and any other non-zero
                    // count with -1. A count of 0 continues. Each failure throws a SyncException
                    // so the catch block skips the rest of setup but keeps the code just set.
                    if (res != null && res.resultCode == 1) {
                        if (res.count == 1022 && (res.payload instanceof ProvisionRecord)) {
                            ProvisionRecord record = (ProvisionRecord) res.payload;
                            ProvisionUtil.writeProvisionData(appContext, acc.accountId, record);
                            result.resultCode = -12;
                            throw new SyncException(1011, "Provision Error, need policy");
                        } else if ((res.count == 1024 || res.count == 1023) && (res.payload instanceof ProvisionRecord)) {
                            ProvisionRecord record = (ProvisionRecord) res.payload;
                            ProvisionUtil.writeProvisionData(appContext, acc.accountId, record);
                            if (confirmState == ConfirmState.CONFIRMED || confirmState == ConfirmState.OOBE_NOT_SHOW_CONFIRM) {
                                // The account's document is appended to the documents already in
                                // the list, and the merged result is stored back;
                                // getServerProvisionDoc computes the same merge.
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
                // The system account and its syncable authorities are registered only after the
                // folder step has passed. The manifest receivers are then switched on, since at
                // least one account now exists.
                addSystemAccountAndSetSyncable(newAccount, encypassword, account, acc);
                enableEventReceivers();
                // Version -1 marks the account as finished. From here on, an exception in the
                // remaining steps no longer turns a positive result into -1.
                acc.version = -1;
                // Each of the four sync kinds is enabled unless the bundle explicitly holds false
                // for it.
                applySyncOptions(option, account);
                AccountBuilder.saveAccountRecord(appContext, acc, true);
                if (option.containsKey("update_when_open")) {
                    // The setting is applied to the mail-side Account object, which is then
                    // disconnected.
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
                account.syncNotifier.checkScheduler();
                AccountBuilder.finalizeAccountSetup(appContext, acc.accountId);
                EasLog.info("EASAppSvc", acc.accountId, "EasAuthenticator.addAccount(): create success");
            }
        } catch (Exception e) {
            // Every failure ends up here, including the SyncExceptions thrown above. A result that
            // is still positive becomes -1 unless setup already reached the version -1 mark;
            // negative codes are kept.
            e.printStackTrace();
            if (acc.version != -1 && result.resultCode > 0) {
                result.resultCode = -1;
            }
        } finally {
            // Runs on every outcome, failures included: after a restore, a default account is
            // forced.
            if (option.getBoolean("restore_last_account", false)) {
                if (DEBUG) {
                    EasLog.info("EASAppSvc", "restored last account already, check default account.");
                }
                com.htc.android.mail.Account.forceDefaultAccount(appContext);
            }
        }
        // The server-settings notification is shown for every negative code except -20, and only
        // when the caller put needAuthFailNotification in the options.
        if (option.containsKey("needAuthFailNotification") && result.resultCode < 0 && result.resultCode != -20) {
            EasNotifications.notifyServerSettingError(appContext, acc, this.accountNetworkType);
        }
        if (option.containsKey("needMDMResponse")) {
            Strings.sendMdmResult(result.resultCode, appContext);
        }
        // Once the precondition has passed, a bundle always comes back with booleanResult true,
        // whatever the outcome; callers must read extra.htc.eas.result to learn whether the create
        // worked.
        resp = new Bundle();
        resp.putString("authAccount", acc.emailAddress);
        resp.putString("accountType", acc.packageName);
        resp.putInt("extra.htc.eas.result", result.resultCode);
        resp.putLong("extra.htc.eas.account_id", acc.accountId);
        resp.putBoolean("booleanResult", true);
        EasLog.debug("EASAppSvc", "< addAccount");
        return resp;
    }
	
	/**
	 * Builds the request through RequestFactory with kind 3, enqueues it, and returns its result
	 * holder as soon as enqueueRequest returns.
	 */
	private RequestController.ResultHolder executeCommand(ExchangeSyncSources s) {
		final EasRequest r = RequestFactory.createRequest(s, 3);
		syncManager.enqueueRequest(r);
		return r.result;
	}

	/**
	 * Polls instead of waiting on a lock. It sleeps 20 ms, then 120, 220 and so on, 100 ms longer
	 * each round, so after n rounds it has slept 20n + 50n(n-1) ms (1100 ms after five). It
	 * returns false as soon as destroyed is set and true once initialized; otherwise it keeps
	 * waiting.
	 */
	public boolean waitForInitComplete() {
		long delay = 20L;
		while (!isInitialized()) {
			if (DEBUG) {
				EasLog.i("EASAppSvc", "> waitForInitComplete: " + this);
			}
			try {
				// after a long wait, dump where the sync thread is stuck
				if (delay > 1000L && mainHandler != null) {
					EasLog.w("EASAppSvc", getStackTraceMessage(mainHandler));
				}
				Thread.sleep(delay);
				delay += 100L;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			synchronized (dataLock) {
				if (isDestroyed()) {
					EasLog.e("EASAppSvc", "< waitForInitComplete: already destroy. " + this);
					return false;
				}
				if (DEBUG) {
					EasLog.i("EASAppSvc", "< waitForInitComplete: " + this);
				}
			}
		}
		return true;
	}

	/**
	 * Formats the thread's current stack, one indented frame per line; 700 is only the buffer's
	 * initial capacity.
	 */
	private String getStackTraceMessage(Thread thread) {
		if (thread == null) {
			return "getStackTraceMessage(null)";
		}
		StringBuffer buffer = new StringBuffer(700);
		buffer.append("getStackTraceMessage():");
		for (StackTraceElement element : thread.getStackTrace()) {
			buffer.append("\n");
			buffer.append("    ");
			buffer.append(element.toString());
		}
		return buffer.toString();
	}

	private void initExchangeSources(ExchangeAccountList exchangeList) {
		EasLog.i("EASAppSvc", "> initExchangeSources");

		// Passing false loads only the accounts not marked deleted.
		createExchangeSources2(exchangeList, callback, false);

		EasLog.v("EASAppSvc", "< initExchangeSources");
	}
	
	/**
	 * Called last in initEASService, after the controller exists; it starts a ServiceRequestThread
	 * for this service.
	 */
	private void startSyncThread() {
		new ServiceRequestThread(this).start();
	}


	/**
	 * Runs at most once per instance under dataLock and returns early if already initialized or
	 * destroyed. It needs accountList from message 5. initialized is set even when a step throws,
	 * so waiters are released, although the steps after the failing one have not run.
	 */
	private void initEASService() {
		synchronized (dataLock) {
				if (isInitialized()) {

					if (DEBUG) {
						EasLog.i("EASAppSvc",
								"initEASService: already init, return");}

						return;
					
				}

				if (isDestroyed()) {
					if (DEBUG) {
						EasLog.i("EASAppSvc",
								"initEASService: already destroyed, return");}

						return;
				}

				try {

					EasLog.i("EASAppSvc", "> initEASService");

			
					policyChecker = new SyncManager(appContext);
					syncManager = new RequestController(appContext, policyChecker, accountList, accountNetworkType);
					syncManager.addEventCallback(exchangeCallback);

					// Trace: smart sync on with preference 1 gives true; smart sync on with any
					// other preference, or smart sync off, gives false.
					boolean enabled = ScheduleManager.isSmartSyncEnabled(appContext);
					if (enabled) {
						screenOffEnabled = (SharedPreferencesUtil.getForegroundPushPref(appContext) != 1 ? false : true);
					} else {
						screenOffEnabled = false;
					}
					
					// Registered with the application context and the sync thread, so screen-off
					// events reach this thread for as long as the receiver stays registered.
					if(screenOffReceiver == null) {
						screenOffReceiver = new ScreenOffReceiver(mainHandler);

						IntentFilter foldersyncFilter = new IntentFilter();
						foldersyncFilter.addAction(Intent.ACTION_SCREEN_OFF);
						appContext.registerReceiver(screenOffReceiver, foldersyncFilter);
					}

					// With no accounts, neither the status listener nor the manifest receivers are
					// switched on; addAccount2 switches them on when the first account arrives.
					if(!accountList.isAccountListEmpty()) {
						addStatusChangeListener2();
						enableEventReceivers();
					}
			
					// Syncs marked pending in Cache are requested again now that the controller
					// can take them.
					if (Cache.hasPendingAutoSync(appContext)) {
						checkAutosyncWhenServiceReady2();
					}

					// Started only after every step above has run.
					startSyncThread();

				} catch (Exception e) {
					EasLog.e("EASAppSvc","Error!!! EASAppSvc init fail!");
					EasLog.logException("EASAppSvc", e);
				}
				setInitialized(true);
				EasLog.i("EASAppSvc", "< initEASService");
		}
	}

	/**
	 * Waits up to 50 rounds of 200 ms (about 10 s) for initialization and returns without tearing
	 * anything down if it never completes. Under dataLock it sets destroyed first, so
	 * waitForInitComplete callers return false. It then unregisters the receiver, releases the
	 * controller, stops the thread and every account's syncs, releases the binders and clears
	 * initialized.
	 */
	private void uninitEASService() {
		EasLog.d("EASAppSvc", "> uninitEASService");

		int retry = 0;
		while (!isInitialized()) {
			if(DEBUG) {
				EasLog.d("EASAppSvc", "uninitEASService: waitForInitComplete");}

			// retry is compared before it is incremented, so checks at 0 through 49 pass and the
			// fiftieth sleep is followed by the return.
			if(50 <= retry++){
				EasLog.w("EASAppSvc", "uninitEASService: waitForInitComplete, out of retry times, break.");
				return;
			}

			try {
			    Thread.sleep(200);
			} catch (InterruptedException e) {
			    e.printStackTrace();
			}
		}
		
		synchronized (dataLock) {
			if(DEBUG) {
				EasLog.i("EASAppSvc", "uninitEASService: start to uninitEASService");}

				setDestroyed(true);

				// The static receiver is cleared too, so a later initEASService in the same
				// process registers a new one.
				appContext.unregisterReceiver(screenOffReceiver);
				screenOffReceiver = null;
				
				// The listener is removed only when no accounts remain; otherwise it stays
				// registered in the process after this instance is gone.
				if(accountList.isAccountListEmpty()) {
					removeStatusChangeListener2();
				}
				
				syncManager.release();
				if(mainHandler != null) {
					// This runs on the sync thread itself. stopRunning sets the stop flag, empties
					// the queue and interrupts, so run() ends after this message instead of taking
					// another.
					mainHandler.stopRunning();
					mainHandler = null;
				}
		
				if(accountList != null) {
					accountList.stopAllSyncs();
				}
				pendingIds.clear();
				busyFlags = null;
				syncManager = null;
				exchangeCallback = null;
				accountListener = null;
				accountState = null;
			
				if(accountBinder != null) {
					accountBinder.release();
					accountBinder = null;
				}
				if(bindBinder != null) {
					bindBinder.release();
					bindBinder = null;
				}
				if(sourceC != null) {
					sourceC.release();
					sourceC = null;
				}
				if(sourceD != null) {
					sourceD.release();
					sourceD = null;
				}
		
				setInitialized(false);
				EasLog.d("EASAppSvc", "< uninitEASService");
		}
	}

	private void registerAccountListener(final Context context){
		ScreenUtil.getInstance(context).addListener(new SettingsUpdateRunnable(this));
	}

	public boolean isInitialized() {
		return initialized;
	}

	private void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}

	public boolean isDestroyed() {
		return destroyed;
	}

	private void setDestroyed(boolean destroyed) {
		this.destroyed = destroyed;
	}

	/**
	 * Returns an empty list rather than null while accounts are not loaded.
	 */
	public ArrayList<Bundle> getAccounts() {
		if (accountList == null) {
			EasLog.i("EASAppSvc", "getAccounts: ExchangeList is null");
			return new ArrayList<Bundle>();
		}
		return accountList.getAccountBundles();
	}

	/**
	 * Registers the shared observer at most once per process, however many accounts call this.
	 */
	void addStatusChangeListener2() {
        if (statusChangeListener == null) {
            if (DEBUG) {
                EasLog.v("EASAppSvc", "addStatusChangeListener()");
            }
			appContext.getContentResolver();
            statusChangeListener = ContentResolver.addStatusChangeListener(1, syncStatusObserver);
        }
    }
    
    /**
     * After the first call the handle is null, so further calls only clear it again.
     */
    void removeStatusChangeListener2() {
        if (statusChangeListener != null) {
            if (DEBUG) {
                EasLog.v("EASAppSvc", "removeStatusChangeListener()");
            }
			appContext.getContentResolver();
            ContentResolver.removeStatusChangeListener(statusChangeListener);
        }
        statusChangeListener = null;
    }

	/**
	 * Reads the protocol-4 account rows from the mail provider, deleted or not depending on del,
	 * and turns each into an ExchangeSyncSources that is added to exchangeList with its scheduler
	 * checked. Any exception, a null cursor included, stops reading at that row and keeps the
	 * accounts already added. Finally the list's policy documents are merged, even when no row was
	 * read.
	 */
	void createExchangeSources2(ExchangeAccountList exchangeList, DelayMsgQueue callback, boolean del) {
		if (DEBUG) {
			EasLog.v("EASAppSvc", "createExchangeSources(): " + (del ? "Deleted"	: "not Deleted"));}
		Cursor cursor = null;

		try {
			final String[] PROJECTION = new String[] { 
					"_id",
					"_emailaddress",
					"_inserver",
					"_easDomain",
					"_username",
					"_password",
					"_easSvrProtocol",
					"_useSSLin",
					"_easHeartBeatInternal",
					"_easDeviceID",
					"_easDeviceType",
					"_del",
					"_desc",
					"_nextfetchtime",
					"_provider"};

			// Exchange accounts only, deleted or not as requested
			final String mailSelection = "_protocol='" + Integer.toString(4)
					+ (del ? "' AND _del = 1" : "' AND _del != 1");

			// With del false the selection reads _protocol='4' AND _del != 1; with true it reads
			// _protocol='4' AND _del = 1.
			cursor = appContext.getContentResolver().query(MailUris.ACCOUNTS_URI, PROJECTION, mailSelection, null, null);

			if (cursor.moveToFirst()) {
				do {
					final ExchangeAccount accountItem = new ExchangeAccount();
					accountItem.accountId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
					accountItem.userName = cursor.getString(cursor.getColumnIndexOrThrow("_desc"));
					accountItem.emailAddress = cursor.getString(cursor.getColumnIndexOrThrow("_emailaddress"));
					accountItem.serverHost = accountItem.emailAddress;
					accountItem.domain = cursor.getString(cursor.getColumnIndexOrThrow("_inserver"));
					accountItem.password = cursor.getString(cursor.getColumnIndexOrThrow("_easDomain"));
					accountItem.certificate = cursor.getString(cursor.getColumnIndexOrThrow("_username"));
					// The password column holds the scrambled form written by addAccount2;
					// unscrambleString turns it back before it goes into syncKey.
					accountItem.syncKey = com.htc.android.mail.Account.unscrambleString(cursor.getString(cursor.getColumnIndexOrThrow("_password")));
		            
					accountItem.statusText = cursor.getString(cursor.getColumnIndexOrThrow("_easSvrProtocol"));
					accountItem.useSsl = (cursor.getInt(cursor.getColumnIndexOrThrow("_useSSLin")) == 1);
					accountItem.syncInterval = cursor.getInt(cursor.getColumnIndexOrThrow("_easHeartBeatInternal"));
					accountItem.contactsFolderId = cursor.getString(cursor.getColumnIndexOrThrow("_easDeviceID"));
					accountItem.calendarFolderId = cursor.getString(cursor.getColumnIndexOrThrow("_easDeviceType"));
					accountItem.deleteStatus = cursor.getInt(cursor.getColumnIndexOrThrow("_del"));
					accountItem.packageName = ExchangeSyncSources.getPackageName(ExchangeSyncSources.getServerTypeName(cursor.getString(cursor.getColumnIndexOrThrow("_provider"))));
					// A null username makes encode throw, which ends the loop through the catch,
					// leaving this account and later ones out.
					accountItem.taskFolderId = URLEncoder.encode(accountItem.certificate, "UTF-8");
					accountItem.inboxFolderId = AccountBuilder.getInboxFolderId(appContext, accountItem.accountId);
					// statusText holds the protocol string from _easSvrProtocol and is parsed into
					// timeZoneOffset, which isSupportSearchOnServer2 and getServerProtocol2 read
					// as the protocol number. Empty gives -1.0; non-numeric text throws
					// NumberFormatException and ends the loop.
					if(!TextUtils.isEmpty(accountItem.statusText))
						accountItem.timeZoneOffset = Double.valueOf(accountItem.statusText);
					else
						accountItem.timeZoneOffset = -1.0;
					
					if (DEBUG) {
						EasLog.v("EASAppSvc", "createExchangeSources(): get account "+ accountItem.accountId);
					}

					final ExchangeSyncSources item = new ExchangeSyncSources(appContext, accountItem, callback);
					// handleIntentBootCompleted compares this value with the current time to
					// decide whether a scheduled sync was missed while the device was off.
					item.lastSyncTime = cursor.getLong(cursor.getColumnIndexOrThrow("_nextfetchtime"));
					exchangeList.addAccount(item);
					item.syncNotifier.checkScheduler();

				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		// The merged document of all loaded accounts becomes the list's combined policy.
		exchangeList.setProvisionDoc(ProvisionUtil.mergeProvisionDocs(exchangeList.getProvisionDocs()));
	}

	/**
	 * Turns off the three manifest receivers when the last account is deleted, without killing the
	 * app. enableEventReceivers always turns on the first two, and the recovery-password one only
	 * when the lock screen is installed.
	 */
	private void disableEventReceivers() {
		PackageManager pm = appContext.getPackageManager();
				
		final ComponentName easEventReceiver = new ComponentName(appContext,
				EASEventReceiver.class);
		
		final ComponentName easDefaultReceiver = new ComponentName(appContext,
				EASHtcDefaultEventReceiver.class);

		final ComponentName easRecoveryPasswordReceiver = new ComponentName(
				appContext, EASRecoveryPasswordReceiver.class);
		
		pm.setComponentEnabledSetting(easEventReceiver,
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);
		
		pm.setComponentEnabledSetting(easDefaultReceiver,
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);
		
		pm.setComponentEnabledSetting(easRecoveryPasswordReceiver,
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);
	}

	/**
	 * Adds the system account with the scrambled password and a no_new_task user-data flag. Each
	 * of the four authorities is then marked syncable (1) or not (0) depending on whether its
	 * provider is available. The boolean from addAccountExplicitly is not checked, so the flags
	 * are set either way.
	 */
	private void addSystemAccountAndSetSyncable( Account account, String password, ExchangeSyncSources es, ExchangeAccount ea) {

		final Bundle userData = new Bundle();

		userData.putString("no_new_task", "true");
		AccountManager.get(appContext).addAccountExplicitly(account, password, userData);
		
		boolean contactsAvailable = ContactSyncSource.isAvailable(appContext);
		boolean calendarAvailable = CalendarSyncSource.isCalendarAvailable(appContext);
		boolean mailAvailable = MailSyncSource.isAvailable(appContext);
		boolean taskAvailable = TaskSyncSource.isTaskProviderAvailable(appContext);
		
		appContext.getContentResolver();
		ContentResolver.setIsSyncable(account,
				"com.android.contacts",(contactsAvailable ? 1 : 0));
		appContext.getContentResolver();
		ContentResolver.setIsSyncable(account,
				"com.android.calendar",(calendarAvailable ? 1 : 0));
		appContext.getContentResolver();
		ContentResolver.setIsSyncable(account,
				"mail",(mailAvailable ? 1 : 0));
		appContext.getContentResolver();
		ContentResolver.setIsSyncable(account,
				"com.htc.task.dm",(taskAvailable ? 1 : 0));
		if(DEBUG){
            EasLog.i("EASAppSvc", ea.accountId, "addSystemAccountAndSetSyncable: "+
        	"setIsSyncable = { "+
        	"Contact:"+contactsAvailable+
        	", Calendar:"+calendarAvailable+
        	", Mail :"+mailAvailable+
        	", Task :"+taskAvailable+"}");
        }
	}

	private void enableEventReceivers() {
		PackageManager pm = appContext.getPackageManager();
				
		final ComponentName easEventReceiver = new ComponentName(appContext,
				EASEventReceiver.class);
		
		final ComponentName easDefaultReceiver = new ComponentName(appContext,
				EASHtcDefaultEventReceiver.class);

		pm.setComponentEnabledSetting(easEventReceiver,
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);

		pm.setComponentEnabledSetting(easDefaultReceiver,
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);
		// check if lock screen installed
		if (ProvisionUtil.isLockScreenInstalled(appContext)) {
			final ComponentName easRecoveryPasswordReceiver = new ComponentName(
					appContext, EASRecoveryPasswordReceiver.class);
			pm.setComponentEnabledSetting(easRecoveryPasswordReceiver,
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
					PackageManager.DONT_KILL_APP);
		}
	}

	/**
	 * Each flag defaults to true when absent, so an account created without these keys syncs all
	 * four kinds.
	 */
	private void applySyncOptions(Bundle userData, ExchangeSyncSources mAccount) {
		// apply syncOptions
		boolean syncContact = userData.getBoolean("syncContacts", true);
		boolean syncCalendar = userData.getBoolean("syncCalendar", true);
		boolean syncMail = userData.getBoolean("syncMail", true);
		boolean syncTasks = userData.getBoolean("syncTasks", true);
		mAccount.enableSyncSources(syncContact, syncCalendar, syncMail, syncTasks);
	}

	/**
	 * Each pass takes the shared connection monitor and controlled thread named EasOtherCommands_0
	 * and builds a new HTTP client. It first clears contacts, calendars and task sync data left
	 * under the same address and account type, then lets SyncManager.createAccount fill result.
	 * resultCode becomes 1 only if AccountBuilder.saveAccount succeeds, after which the account's
	 * old files are removed.
	 */
	private AccountSetup.CreateResult createAccount2(ExchangeAccount account) {
		EasLog.d("EASAppSvc", "> createAccount: ");
		EventLog.writeEvent(1000100, "Create exchange account, account id: " + account.accountId);

		final AccountSetup.CreateResult result = new AccountSetup.CreateResult();
		int retry = 0;
		boolean exceptionHappen = false;

		do {
			// A new monitor and thread handle are taken on every pass and released in finally, so
			// a retry never holds two of them.
			SyncLockManager.ConnectionMonitor connection = SyncLockManager.getConnectionMonitor(appContext, "EasOtherCommands_0");
			SyncLockManager.ControlledThread controlledThread = SyncLockManager.getControlledThread(appContext, "EasOtherCommands_0");
			AndroidHttpClient client = null;
			exceptionHappen = false;
			try {
				try {
					// Runs before every attempt. An SQLiteFullException from it is rethrown by
					// clearMailboxData and goes through the same error mapping as any other
					// exception.
					clearMailboxData(account.emailAddress, account.packageName);
					client = HttpClientFactory.createHttpClient(appContext, account);
					if (policyChecker == null) {
						EasLog.e("EASAppSvc", "createAccount : mSyncManager is null !!");
						throw new NullPointerException("mSyncManager is null");
					}
					policyChecker.createAccount(account, client, result);
					// Only a saved account counts as success. If saveAccount returns false, no
					// exception is raised, the loop ends, and resultCode keeps whatever
					// SyncManager.createAccount left.
					if (AccountBuilder.saveAccount(appContext, account)) {
						removeAccountFiles(account.accountId);
						// A proxy that was switched on for this create is moved from the global
						// setting to this account, and the global setting is turned off again.
						if (HttpClientFactory.isUseProxy(appContext)) {
							HttpClientFactory.setAccountUseProxy(appContext, account.accountId, true);
							HttpClientFactory.setUseProxy(appContext, false);
						}
						result.resultCode = 1;
					}
				} catch (Exception e) {
					EventLog.writeEvent(1000100, "createAccount fail: " + e.getClass().getName() + " " + e.getMessage());
					e.printStackTrace();
					
					SyncException se = SyncManager.toSyncException(e);
					int errorCode = se.getErrorCode();
					// Malformed URL, wipe, error 811 and a refused sign-in (401) return immediately
					// with no retry. The finally block still releases the locks and closes the client.
					if (SyncManager.isMalformedUrlError(e)) {
						result.resultCode = -6;
						return result;
					} else if (SyncManager.isWipeError(e)) {
						result.resultCode = -7;
						return result;
					} else if (errorCode == 811) {
						result.resultCode = -9;
						return result;
					} else if (errorCode == 401) {
						result.resultCode = -22;
						return result;
					}
					if (errorCode == 1100 && DEBUG) {
						EasLog.i("EASAppSvc", "Download policy failed: " + errorCode);
					}
					
					// Retry trace. If the first failure is retryable, retry becomes 1 and a second
					// pass runs; if not, the loop ends without trying the proxy. A second failure
					// either switches to the device proxy with retry reset to 0, or stops. Through
					// the proxy the same pattern repeats, so there are at most four attempts: two
					// direct and two through the proxy.
					if (retry < 1) { 
						retry ++;
						if (SyncManager.isRetryable(se.getErrorCode())) {
							exceptionHappen = true;
							if(DEBUG) EasLog.i("EASAppSvc", "Exception happen, do retry createAccount("+retry+")");
						}
					} else {
						// retries exhausted: try once more through the device proxy, if one is set
						if (HttpClientFactory.hasDeviceProxy(appContext) && !(HttpClientFactory.isUseProxy(appContext))) {
							if(DEBUG) EasLog.i("EASAppSvc", "Device had set Proxy, try to use proxy to createAccount again.");
							HttpClientFactory.setUseProxy(appContext, true);
							retry = 0;
							exceptionHappen = true;
						} else {
							// Resets the global proxy switch so later requests go direct.
							HttpClientFactory.setUseProxy(appContext, false);
							if(DEBUG) EasLog.i("EASAppSvc", "Exception happen, createAccount out of retry times, quit.");
						}
					}
				}	
			} finally {
				SyncLockManager.releaseControlledThread(controlledThread);
				SyncLockManager.releaseConnectionMonitor(connection);

				if (client != null) {
					client.close();
				}
			}
		} while (exceptionHappen);
		EasLog.d("EASAppSvc", "< createAccount: ");
		return result;
	}

    public boolean deleteAllExchangeAccount2() {
        // Under the static lock, finds system accounts of both account types that have no entry in
        // accountList. For each, it removes their synced contacts, calendars and tasks and then
        // the system account itself. Accounts present in the list are left alone, and the result
        // is always true.
        synchronized (lock) {
            com.htc.android.mail.eassvc.util.EasLog.info("EASAppSvc", "> deleteAllExchangeAccount()");
            EventLog.writeEvent(1000100, "Delete exchange remain account");
            // delete all exchange account
            Account[] accounts = AccountManager.get(appContext).getAccountsByType("com.htc.android.mail.eas");
            Account[] wlAccounts = AccountManager.get(appContext).getAccountsByType("com.htc.android.windowslive");
            ArrayList<Account>  combineAccounts = new ArrayList<Account>();
            if(accounts != null && accounts.length > 0) {
                for(Account account : accounts)
                    combineAccounts.add(account);
            } 
            
            if(wlAccounts != null && wlAccounts.length > 0) {
                for(Account wlAccount : wlAccounts) {
                    combineAccounts.add(wlAccount);
                }
            }
           
            for (Account account : combineAccounts) {
                if (accountList.getAccountByName(account.name) == null) {
                    com.htc.android.mail.eassvc.util.EasLog.warn("EASAppSvc", "deleteExchangeRemainDatas(): delete account-" + account.name);
                    ContactsHelper.removeAllSyncPeople(EASAppSvc.appContext, EASAppSvc.appContext.getContentResolver(), account.type, account.name, true);
                    CalendarUris.deleteCalendars(appContext, appContext.getContentResolver(), account.name, account.type, true);
                    TaskSyncSource.deleteTaskItems(EASAppSvc.appContext.getContentResolver(), account.name, account.type);
                    AccountManager.get(appContext).removeAccount(account, null, null);
                }
            }
            com.htc.android.mail.eassvc.util.EasLog.info("EASAppSvc", "< deleteAllExchangeAccount()");
            return true;
        }
    }
    // Delete either Mail account or Exchange account
    public boolean deleteAccount(long accountId, boolean m_contactCal, ExchangeSyncSources syncObj) {
        // An id that AccountPool knows is deleted as a mail account and reports true without
        // touching the EAS path. Only when that lookup returns null does deleteExchangeAccount2
        // run, and there an id not in accountList fails unless syncObj is given.
        com.htc.android.mail.Account account = AccountPool.AccountLookup.getAccount(appContext, accountId);
        if(account != null) {
            com.htc.android.mail.eassvc.util.EasLog.info("EASAppSvc", accountId, "deleteAccount: mailAccount delete");
            account.delete();
            return true;
        } else {
            com.htc.android.mail.eassvc.util.EasLog.info("EASAppSvc", accountId, "deleteAccount: deleteExchangeAccount");
            return deleteExchangeAccount2(accountId, m_contactCal, syncObj);
        }
    }

    public boolean deleteExchangeAccount2(long accountId, boolean m_contactCal, ExchangeSyncSources syncObj) {
        // The static lock makes deletions, and deleteAllExchangeAccount2, run one at a time. The
        // account is marked deleted and its address marked pending before the EasDeleteAccount_120
        // lock is taken. An unknown id returns false; every other path returns true, even when an
        // exception stopped the steps part way.
        synchronized (lock) {
            com.htc.android.mail.eassvc.util.EasLog.info("EASAppSvc", accountId, "> deleteExchangeAccount()");
            EventLog.writeEvent(1000100, "Delete exchange account");
            if (syncObj==null) {
                syncObj = accountList.getAccountById(accountId);
                if(syncObj == null) {
                    com.htc.android.mail.eassvc.util.EasLog.error("EASAppSvc", accountId, "deleteExchangeAccount(): Error, cannot find account");
                    return false;
                }
            }

            // mark the account as being deleted
            syncObj.account.deleteStatus = 1;

            String accountAddress = "";
            SyncLockManager.Lock deleteLock = null;

            try {
                accountAddress = syncObj.account.emailAddress.toLowerCase();

                if( !accountEmails.contains(accountAddress) ) {
                    accountEmails.add(syncObj.account.emailAddress.toLowerCase());
                }

                // The remaining steps run in order: schedules and push are stopped, running syncs
                // are cancelled and waited for, notifications are cleared, the system account and
                // list entry are removed, policy is reset, local data is deleted, and removal is
                // broadcast. An exception skips every step after it.
                deleteLock = SyncLockManager.acquire(appContext, "EasDeleteAccount_120");

                AccountBuilder.beforeDeleteAccount(appContext, accountId);

                syncObj.syncNotifier.stopSchedule();
                syncObj.syncNotifier.stopDirectpush2();
                syncObj.syncNotifier.stopPeakTimeCheck2();
                syncManager.cancelSync(syncObj);
                // Blocks until the controller has no sync running for this account, so the data
                // deletion below does not overlap a sync that is still writing.
                syncManager.waitForSyncComplete(syncObj);

                com.htc.android.mail.eassvc.util.EasNotifications.broadcastMailCleanNotification2(appContext, accountId, com.htc.android.mail.eassvc.util.EasNotifications.MailCleanScope.ALL, true);

                com.htc.android.mail.eassvc.util.EasNotifications.cancelSyncNotifications(appContext, syncObj, accountList);

                DeviceUtils.updateState(appContext, false);

                SharedPreferencesUtil.clearLastAccountEnter(appContext, accountId);

                // delete account so sync stop, delete account at below
                android.accounts.Account account = EasCommonUtil.toAndroidAccount(syncObj.account);
                AccountManager.get(appContext).removeAccount(account, null, null);

                // delete settings data for security, accountList delete the account
                accountList.removeAccount(accountId);


                // Device policy is recomputed from the accounts that remain now that this one is
                // out of the list. If none of them needs a policy, the deny-none flag is cleared
                // too.
                ProvisionUtil.resetDevicePolicy(appContext, accountList);
                if (!ProvisionUtil.hasPolicyRequiredSource(accountList)) {
                    SharedPreferencesUtil.removeDenyNoneEasAccount(appContext);
                }

                // When m_contactCal is false, the pass-keyguard flag, the HTTP client state and
                // the account's files are also cleared, and policy is reset once more.
                if (!m_contactCal) {
                    EasCommonUtil.setPassCertificateExists(appContext, accountId, false); //remove pass keyguard status

                    HttpClientFactory.reset(appContext, false);
                    removeAccountFiles(syncObj.account.accountId);
                    try {
                        ProvisionUtil.resetDevicePolicy(appContext, accountList);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                this.removeSyncedDatabase(syncObj);

                SharedPreferencesUtil.clearAccountSyncSettings(appContext, accountId);
                AccountBuilder.afterDeleteAccount(appContext, syncObj.account);
                // backup Data after delete account
                BackupManager.dataChanged( "com.htc.android.mail" );

                // With the last account gone, the status listener is removed and the manifest
                // receivers disabled, undoing what addAccount2 switched on.
                if (accountList.isAccountListEmpty()) {
                    removeStatusChangeListener2();
                    disableEventReceivers();
                }

                // Broadcast to UI
                EasEventBroadcaster.broadcastAccountRemoved(appContext, accountId);

                // Wake up widget to update
                EasEventBroadcaster.broadcastProgressChange(appContext, 0, 3);

                if (DEBUG) {
                    com.htc.android.mail.eassvc.util.EasLog.debug("EASAppSvc", accountId, "deleteExchagneServer(): create buffer file");
                }

                if(accountId != -1) {
                    try {
                        if(DEBUG) {
                            com.htc.android.mail.eassvc.util.EasLog.debug("EASAppSvc", accountId, "deleteExchagneServer(): update mail shortcut");
                        }

                        MailShortcut.updateShortcut(appContext, accountId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs after an exception too, so the delete lock is always released and the
                // address can be used again.
                SyncLockManager.release(deleteLock);

                accountEmails.remove(accountAddress);
            }
            com.htc.android.mail.eassvc.util.EasLog.info("EASAppSvc", accountId, "< deleteExchangeAccount()");
            EventLog.writeEvent(1000100, "Delete exchange account finish");
            if (DebugFlags.atsLog) {
                com.htc.android.mail.eassvc.util.EasLog.debug("EASAppSvc", accountId, "[ATS][com.htc.android.mail][delete_account][successful]");
            }
            return true;
        }
    }

    /**
     * Removes the files kept for the account.
     */
    private void removeAccountFiles(long aId) {
        File accountFiles = AccountBuilder.getAccountFiles(appContext, aId);
        deleteRecursively(accountFiles);
    }

    /**
     * Depth-first: children are deleted before their directory, and the first child that fails
     * stops the walk and returns false, leaving the rest in place. A directory whose listing
     * returns null reports true without deleting anything, and a path that does not exist returns
     * false because File.delete fails for it.
     */
    public static boolean deleteRecursively(File f) {
        boolean ret = false;
        if (f.isDirectory()) {
            String list[] = f.list();
            if (list == null)
                return true;
            for (int i = 0; i < list.length; i++) {
                File childFile = new File(f, list[i]);
                if( ! deleteRecursively( childFile ) ) {
                    return ret;
                }
            }
        }
        ret = f.delete();
        return ret;
    }

    /**
     * For each source, progress kind 1 is broadcast only when its app can sync, and then its data
     * is deleted. A successful contacts delete (type 1) also sends the favorite-change broadcast.
     * A failed delete is logged and the loop moves on to the next source.
     */
    private void removeSyncedDatabase(ExchangeSyncSources syncObj) {
        for (SyncSource source : syncObj.syncSources) {
            if (source.canSync(appContext)) {
                EasEventBroadcaster.broadcastProgressChange(appContext, source.getType(), 1);
            } else if (DEBUG) {
                com.htc.android.mail.eassvc.util.EasLog.debug("EASAppSvc", syncObj, "removeSyncdDatabase: Skip broadcastProgressMessage on source " + source.getType() + ", ap is not exist");
            }
            if (source.deleteData()) {
                if (source.getType() == 1)
                    notifyFavoriteChange();
            } else {
                com.htc.android.mail.eassvc.util.EasLog.error("EASAppSvc", syncObj.account, "! delete data failed: " + source.getType());
            }
        }
    }

    /**
     * Removes what an earlier account with the same address and type left in contacts, calendars
     * and task sync info. A full database is rethrown so account creation fails; other errors are
     * only printed.
     */
    private void clearMailboxData(String accountName, String accountType) {
        try {
            int deletedContact = ContactsHelper.removeAllSyncPeople(appContext, appContext.getContentResolver(), accountType, accountName, true);
            if( deletedContact > 0 ) {
                notifyFavoriteChange();
            }

            CalendarUris.deleteCalendars(appContext, appContext.getContentResolver(), accountName, accountType, true);

            // for Task
            TaskSyncSource.deleteSyncInfo(appContext.getContentResolver(), accountName, accountType);
            
        } catch (SQLiteFullException e) {
            // Rethrown so createAccount2 maps it to a result code instead of going on with a full
            // database.
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the scheduling status of the account, taking its roaming option into account.
     */
    public Bundle getAccountStatus(long accountId) {
        //Check Roaming Policy
        final boolean roamingAutoSync = getOptionSyncWhileRoaming(accountId);
        // getOptionSyncWhileRoaming returns the account's disableAtXMode option, and false when
        // the account or its options are missing.
        Cache.SchedulingStatus status = Cache.getSchedulingStatus(appContext, roamingAutoSync);
        Bundle schedule = new Bundle();
        schedule.putSerializable("status", status);
        return  schedule;
    }

    /**
     * Blocking, scheduled sync of every active source of one account; it returns only after all
     * queued requests have signalled completion.
     */
    public void startSync3(long accountId) {
        ExchangeSyncSources syncObj = accountList.getAccountById(accountId);
        if(syncObj == null) {
            if(DEBUG) {
                com.htc.android.mail.eassvc.util.EasLog.debug("EASAppSvc", accountId, "startSync(): Error, cannot find account");
            }
            return;
        }
        startSync4(syncObj, true, true);
    }
    

    /**
     * Runs doScheduledSync2 for every active account; does nothing while accountList is null.
     */
    private void doScheduledSyncAll(boolean schedule){
    	if( accountList != null ) {
    	    for (ExchangeSyncSources syncObj : accountList.getActiveAccounts()) {
                doScheduledSync2(syncObj, schedule);
            }
    	}
    }

    /**
     * An account is only synced when its notifier reports scheduling as enabled; ScheduleManager
     * then decides what to start. A null account is logged and ignored.
     */
    private void doScheduledSync2(ExchangeSyncSources syncObj, boolean schedule) {
        if (DEBUG) {
            com.htc.android.mail.eassvc.util.EasLog.debug("EASAppSvc", syncObj, "doScheduledSync");
        }
        if (syncObj == null) {
            if (DEBUG) {
                com.htc.android.mail.eassvc.util.EasLog.debug("EASAppSvc", syncObj, "doScheduledSync(): Error, cannot find account");
            }
            return;
        }
        if (!syncObj.syncNotifier.isScheduleEnabled()) {
            if (DEBUG) {
                com.htc.android.mail.eassvc.util.EasLog.debug("EASAppSvc", syncObj, "doScheduledSync: not enabled.");
            }
            return;
        }
        ScheduleManager.doServiceStartSync2(appContext, syncObj, schedule);
    }

    /**
     * Queues one request per source that is enabled in the manager, allowed by its app and
     * permitted. Mail (type 3) goes through queueMailSync2 without a collection, and the other
     * types through queueDoSync2. With wait, each request gets a closed ConditionVariable and the
     * method blocks on them one after another, so it returns after the slowest. Exceptions are
     * printed and end the method.
     */
    private void startSync4(ExchangeSyncSources syncObj, boolean wait, boolean schedule) {
        if(DEBUG) {
            com.htc.android.mail.eassvc.util.EasLog.debug("EASAppSvc", syncObj.account, "> startSync(" + wait + "," + schedule + ")");
        }

        try {
			ArrayList<SyncSource> oSources = syncObj.getActiveSyncSources();
			boolean onesEnabled = false;
			ArrayList<ConditionVariable> operations = new ArrayList<ConditionVariable>();

			// No active sources: nothing is queued and nothing is waited for.
			if (oSources.size() == 0) {
			  com.htc.android.mail.eassvc.util.EasLog.debug("EASAppSvc", syncObj.account, "< startSync()- nothing need sync");
			  return;
			}

			SyncSource source = null;
			for (final Iterator<SyncSource> it = oSources.iterator(); it.hasNext(); ) {
			    source = it.next();
			    final boolean mgrEnabled = source.isEnabled();
			    final boolean actNotAllow = !source.isEnabled(appContext);
			    final boolean permGranted = EasSvcHelper.isPermissionGranted(source.getType(), appContext);
							
			    if (mgrEnabled && !actNotAllow && permGranted) {
			    	// A task source without a valid collection id has its condition opened at once
			    	// inside queueDoSync2, so waiting on it returns immediately.
			    	if(source.getType() != 3) {
			            if (wait) {
			                final ConditionVariable op = new ConditionVariable(false);
			                queueDoSync2(syncObj, source.getType(), schedule, op, null);
			                operations.add(op);
			            } else {
			                queueSync(syncObj, source.getType(), schedule);
			            }
			        } else {
			            if (wait) {
			                final ConditionVariable op = new ConditionVariable(false);
			                queueBlockingMailSync(syncObj, schedule, op);
			                operations.add(op);
			            } else {
			                queueDefaultMailSync(syncObj, schedule);
			            }
			        }
			        onesEnabled = true;
			    } else {
			    	if (DEBUG) {
			            com.htc.android.mail.eassvc.util.EasLog.debug("EASAppSvc", syncObj, "< startSync:"
			                        + source.getType() + (mgrEnabled ? "" : ":disable")
			                        + (actNotAllow ? ":not allow" : "")
			                        + (permGranted ? "" : ":permission not grant")
			                );
			    	}
				}
			}

			if (!onesEnabled) {
				if (DEBUG) {
					com.htc.android.mail.eassvc.util.EasLog.debug("EASAppSvc", syncObj.account,
							"< startSync()- nothing enabled");
				}
				return;
			}

			// Blocking in list order still waits for every request, whatever order they finish in.
			if (wait) {
				for (final ConditionVariable op : operations) {
					op.block();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	    
        if(DEBUG) {
            com.htc.android.mail.eassvc.util.EasLog.debug("EASAppSvc", syncObj.account, "< startSync(" + wait + ")");
        }
    }

    /**
     * For each active account not on schedule 0, asks the platform sync framework again for every
     * source whose sync is still marked pending, using the account's system Account and the
     * source's authority.
     */
    private void checkAutosyncWhenServiceReady2() {
        for (ExchangeSyncSources s : accountList.getActiveAccounts()) {
            if (s.options.syncSchedule != 0) {
                android.accounts.Account a = EasCommonUtil.toAndroidAccount(s.account);
                for (SyncSource source : s.syncSources) {
					if (s.syncStateStore.isSyncPending(source)) {
                        if (DEBUG) {
                            com.htc.android.mail.eassvc.util.EasLog.debug("EASAppSvc", "checkAutosyncWhenServiceReady(): requestSync type=" + source.getType());
                        }
                        Bundle extraBundle = new Bundle();
                        appContext.getContentResolver();
                        ContentResolver.requestSync(a, source.getAuthority(), extraBundle);
                    }
                }
            }
        }
    }
    
    /**
     * After a reconnect, requests a sync again for each source whose last error code is 1 and
     * whose status SyncManager calls resyncable.
     */
    private void checkAutosyncWhenNetworkReady2() {
        for (ExchangeSyncSources s : accountList.getActiveAccounts()) {
            if (s.options.syncSchedule != 0) {
                android.accounts.Account a = EasCommonUtil.toAndroidAccount(s.account);
                for (SyncSource source : s.syncSources) {
                    boolean bRetry = (source.getErrorCode() == 1);
                    boolean resyncable = SyncManager.isResyncable(source.getStatus());

                    if (bRetry && resyncable) {
                        if (DEBUG) {
                            com.htc.android.mail.eassvc.util.EasLog.debug("EASAppSvc", "checkAutosyncWhenNetworkReady(): requestSync type=" + source.getType());
                        }
                        Bundle extras = new Bundle();
                        appContext.getContentResolver();
                        ContentResolver.requestSync(a, source.getAuthority(), extras);
                    }
                }
                // A schedule missed while offline is run now with the remembered schedule flag,
                // and both flags are cleared so it runs only once.
                if (s.scheduleInDisconnect) {
                    if (DEBUG)
                        com.htc.android.mail.eassvc.util.EasLog.debug("EASAppSvc", "checkAutosyncWhenNetworkReady(): bScheduleInDisconnect=true");
                    s.scheduleInDisconnect = false;
                    doScheduledSync2(s, s.scheduleAfterReconnect);
                    s.scheduleAfterReconnect = false;
                }
            }
        }
    }

    /**
     * Non-blocking request with no extras and no completion.
     */
    private void queueSync(ExchangeSyncSources syncObj, int type, boolean schedule) {
        queueDoSync2(syncObj, type, schedule, null, null);
    }

    // for directpush mail
    private void queueDirectPushSync(ExchangeSyncSources syncObj, int type, boolean schedule, boolean isPush) {
        // Extras are attached only for pushes, so a non-push request carries null params.
        Bundle bundle = null;
        if(isPush) {
            bundle = new Bundle();
            bundle.putBoolean("extra.isDirectpush", true);    
        }
        queueDoSync2(syncObj, type, schedule, null, bundle);
    }
    /**
     * Type 3 is forwarded to queueMailSync2 as a push mail request with no collection, and
     * extraBundle is dropped. Type 4 needs a task source with a valid collection id. Without the
     * source it returns null; without the id it reports a failed refresh when asked from the task
     * app, opens op, and returns null. Other types become an EasRequest at priority 10 with op as
     * its completion.
     */
    private EasRequest queueDoSync2(ExchangeSyncSources syncObj, int type, boolean schedule, ConditionVariable op, Bundle extraBundle) {
        EasRequest result = null;

        if (DEBUG) {
            com.htc.android.mail.eassvc.util.EasLog.debug("EASAppSvc", syncObj.account, "queueDoSync(" + type + ", " + schedule + ")");
        }
        if(type == 3) {
            result = queueMailSync2(syncObj, null, schedule, true, op);
        } else {
            if (4 == type) {
                final TaskSyncSource taskSource = (TaskSyncSource) syncObj.getSyncSource(4);
                
                if (taskSource == null) {
                    com.htc.android.mail.eassvc.util.EasLog.error("EASAppSvc", "queueDoSync: task sync source is null");
                    return result;
                } else if (!taskSource.hasValidColId()) {
                    if (extraBundle != null && extraBundle.getBoolean("isRefreshFromTaskApp", false)) {
                       syncObj.mailSource.notifyRefreshFailed();
                    }
                    if (op != null) {
                        op.open();
                    }
                    return result;
                }
            }
            // Order 3 for scheduled requests and -3 otherwise; the same rule holds in
            // queueMailSync2.
            EasRequest selfSchedule = new EasRequest();
            selfSchedule.accountId = syncObj.account.accountId;
            selfSchedule.syncSources = syncObj;
            selfSchedule.type = type;
            selfSchedule.priority = 10;
            if (schedule) {
                selfSchedule.order = 3;
            } else {
                selfSchedule.order = -3;
            }
            selfSchedule.completion = op;
            selfSchedule.params = extraBundle;
            syncManager.enqueueRequest(selfSchedule);
            result = selfSchedule;
        }
        return result;
    }

    /**
     * Non-blocking mail sync of the account's default mailboxes, without the push flag.
     */
    private void queueDefaultMailSync(ExchangeSyncSources syncObj, boolean schedule) {
        queueMailSync2(syncObj, null, schedule, false, null);
    }

    /**
     * Like queueDefaultMailSync, but op is attached as the request's completion so the caller can
     * block on it.
     */
    private void queueBlockingMailSync(ExchangeSyncSources syncObj, boolean schedule, ConditionVariable op) {
        queueMailSync2(syncObj, null, schedule, false, op);
    }

    /**
     * Always queues. params carry the collection id (null when no specific collection is given)
     * and the push flag, at priority 10 with order 3 or -3.
     */
    private EasRequest queueMailSync2(ExchangeSyncSources syncObj, String gotoAnchor, boolean schedule, boolean isDirectPush,
            ConditionVariable op) {
        EasRequest result = null;

        if (DEBUG) {
            com.htc.android.mail.eassvc.util.EasLog.debug("EASAppSvc", syncObj.account, "queueMailSync(" + gotoAnchor + ", " + schedule + ")");
        }
        EasRequest selfSchedule = new EasRequest();
        selfSchedule.accountId = syncObj.account.accountId;
        selfSchedule.syncSources = syncObj;
        selfSchedule.type = 3;
        selfSchedule.priority = 10;
        if (schedule) {
            selfSchedule.order = 3;
        } else {
            selfSchedule.order = -3;
        }
        selfSchedule.params = new Bundle();
        selfSchedule.params.putString("parameter.collection_id", gotoAnchor);
        selfSchedule.params.putBoolean("extra.isDirectpush", isDirectPush);
        selfSchedule.completion = op;
        syncManager.enqueueRequest(selfSchedule);
        result = selfSchedule;
        return result;
    }

    /**
     * Returns false for an unknown account or when contacts permission is missing. In blocking
     * mode it waits for the request; no result or resultCode 1 gives false, and any other code
     * gives true. Non-blocking mode queues the request and returns false at once, so a false
     * return there does not mean anything failed.
     */
    public boolean syncContacts2(long accountId, boolean blocking, Bundle extra) {
        boolean success = true;
        if(DEBUG) {
            com.htc.android.mail.eassvc.util.EasLog.debug("EASAppSvc", accountId, "> syncContacts()" + (blocking ? " Blocking" : ""));
        }

        ExchangeSyncSources syncObj = accountList.getAccountById(accountId);
        if(syncObj == null) {
            if(DEBUG) {
                com.htc.android.mail.eassvc.util.EasLog.debug("EASAppSvc", accountId, "< syncContacts(): Error, Cannot find accountId");
            }
            return false;
        }
        final boolean permGranted = EasSvcHelper.hasPermission(syncObj, appContext, 1);
        if (!permGranted) {
            com.htc.android.mail.eassvc.util.EasLog.error("EASAppSvc", "> syncContacts: permission not granted");
            return false;
        }

        if(blocking) {
            final ConditionVariable op = new ConditionVariable(false);
            EasRequest result = queueDoSync2(syncObj, 1, true, op, extra);
            op.block();

            if(result == null) {
                com.htc.android.mail.eassvc.util.EasLog.error("EASAppSvc", accountId, "syncContacts()" + "Error! result is null.");
                return false;
            } else if( result.result == null ) {
                success = false;
            } else if( result.result.resultCode == 1 ) {
                success = false;
            }
        } else {
            queueSync(syncObj, 1, true);
            success = false;
        }
        if(DEBUG) com.htc.android.mail.eassvc.util.EasLog.debug("EASAppSvc", accountId, "< syncContacts()");
        return success;
    }

    /**
     * Same flow as syncContacts2, for type 2 and the calendar permission.
     */
    public boolean syncCalendar2(long accountId, boolean blocking, Bundle extra) {
        boolean success = true;
        if(DEBUG) {
            com.htc.android.mail.eassvc.util.EasLog.debug("EASAppSvc", accountId, "> syncCalendar()" + (blocking ? " Blocking" : ""));
        }

        ExchangeSyncSources syncObj = accountList.getAccountById(accountId);
        if(syncObj == null) {
            if(DEBUG) {
                com.htc.android.mail.eassvc.util.EasLog.debug("EASAppSvc", "< syncCalendar(): Error, Cannot find accountId:" + accountId);
            }
            return false;
        }
        final boolean permGranted = EasSvcHelper.hasPermission(syncObj, appContext, 2);
        if (!permGranted) {
            com.htc.android.mail.eassvc.util.EasLog.error("EASAppSvc", "syncCalendar: permission not granted");
            return false;
        }

        if(blocking) {
            final ConditionVariable op = new ConditionVariable(false);
            EasRequest result = queueDoSync2(syncObj, 2, true, op, extra);
            op.block();

            if(result == null) {
                com.htc.android.mail.eassvc.util.EasLog.error("EASAppSvc", accountId, "syncCalendar()" + "Error! result is null.");
                success = false;
            } else if(result.result == null) {
                success = false;
            } else if(result.result.resultCode == 1) {
                success = false;
            }
        } else {
            queueSync(syncObj, 2, true);
            success = false;
        }
        if(DEBUG) com.htc.android.mail.eassvc.util.EasLog.debug("EASAppSvc", accountId, "< syncCalendar()");
        return success;
    }

    /**
     * isInboundRoamingPolicy is passed as the manual flag, so true always skips the roaming check.
     */
    public void syncTasks2(long accountId, boolean blockingMode, boolean isInboundRoamingPolicy, Bundle extra) {
        if (DEBUG) {
            com.htc.android.mail.eassvc.util.EasLog.debug("EASAppSvc", accountId, "> syncTasks()" + "Check Roaming Policy" + (blockingMode ? " Blocking" : ""));
        }
        if (isAllowToSyncWhenRoaming(accountId, isInboundRoamingPolicy))
            syncTask2(accountId, blockingMode, extra);
        else {
            com.htc.android.mail.eassvc.util.EasLog.info("EASAppSvc", accountId, "syncTasks: Abort Sync due to SyncWhenRoaming option");
        }
     }
    

    /**
     * Like syncContacts2 for type 4, but without a permission check. A null request from
     * queueDoSync2 (no task source or no collection id) returns false before any blocking.
     */
    public boolean syncTask2(long accountId, boolean blocking,Bundle parameter) 
    {

        boolean ret = true;

        if (DEBUG) EasLog.debug("EASAppSvc", accountId, "> syncTask()" + (blocking ? " Blocking":""));
 
        ExchangeSyncSources exchangeList = accountList.getAccountById(accountId);
        if (exchangeList == null)
        {
            if (DEBUG) EasLog.debug("EASAppSvc", "< syncTask(): Error, Cannot find accountId:" + accountId);
            return false;
        }
        
        if (blocking)
        {
            ConditionVariable cond = new ConditionVariable(false);
            EasRequest worker = queueDoSync2(exchangeList, 4, 
                    true, cond, parameter);

            if (worker == null) 
            {
                return false;
            }

            cond.block();

            // No result gives false; resultCode 1 gives false; any other code gives true.
            ret = (worker.result == null) ? false :
                    worker.result.resultCode != 1;

        }
        else 
        {
            queueDoSync2(exchangeList, 4, 
                    true, null, parameter);
            ret = false; // Does not wait for the sync result.
            
        }

        if (DEBUG) EasLog.debug("EASAppSvc", accountId, "< syncTask()");

        return ret;
    }
    


    /**
     * Convenience form of syncMailWith with no extra parameters.
     */
    public boolean syncMail2(long accountId) 
    {
        if (DEBUG) EasLog.debug("EASAppSvc", accountId, "syncMail");

        return syncMailWith(accountId, (Bundle)null);
    }

    /**
     * Queues a command-10 mail request at priority 3 and always blocks until it completes. The
     * result is true for any resultCode other than 1, and false for 1 or when there is no result.
     */
    public boolean syncMailWith(long accountId, Bundle params)
    {
        boolean ret = false;

        if (DEBUG) EasLog.debug("EASAppSvc", accountId, "> sycMailWith");

        ConditionVariable cond = new ConditionVariable(false);

        EasRequest request = new EasRequest();
        request.accountId = accountId;
        request.type = 3;
        request.command = 10;
        request.syncSources = accountList.getAccountById(request.accountId);
        if (request.syncSources == null)
        {
            if (DEBUG) EasLog.debug("EASAppSvc", "syncMail(): Error, Cannot find accountId:" + request.accountId);
            return ret;
        }
        
        request.priority = 3;
        request.completion = cond;
        request.params = params;

        syncManager.enqueueRequest(request);

        cond.block();

        if (DEBUG) EasLog.debug("EASAppSvc", accountId, "< sycMailWith");

        ret = request.result != null? (request.result.resultCode == 1 ? false:true) : false;

        return ret;
    }
    
    /**
     * Every missing piece (list, account or options) yields false and is logged; a missing account
     * also prints the list's contents.
     */
    private boolean getOptionSyncWhileRoaming(long accountId){
        
        boolean result = false;
        if(accountList!= null){
            ExchangeSyncSources exSyncSource = accountList.getAccountById(accountId);
            if(exSyncSource != null){
                if(exSyncSource.options != null){
                    result = exSyncSource.options.disableAtXMode;
                }else{
                    EasLog.warn("EASAppSvc", accountId, "getOptionSyncWhileRoaming>: exSyncSource.option == null");
                }
            }else{
                EasLog.warn("EASAppSvc", accountId, "getOptionSyncWhileRoaming>: exSyncSource == null");
                accountList.printAccountInformation();
            }
        }else{
            EasLog.warn("EASAppSvc", accountId, "getOptionSyncWhileRoaming> sExchangeList is null");
        }
        return result;
    }
    // ---------------------------------------------------------------------------
    // Synchronization Operation (Individual Mailbox)
    // ---------------------------------------------------------------------------

    public boolean isAllowToSyncWhenRoaming(long accountId, boolean isManualSync) { 
        if(DEBUG) EasLog.debug("EASAppSvc", accountId, "isAllowToSyncWhenRoaming>");
        
        // Trace: a manual sync always proceeds; an automatic one proceeds only when
        // Cache.isSyncAllowed accepts the account's roaming option.
        boolean optionSyncWhileRoaming = getOptionSyncWhileRoaming(accountId);
        
        // Automatic sync is cancelled when the roaming policy does not allow it.
        boolean isNeedToCancel = !isManualSync && !Cache.isSyncAllowed(appContext,optionSyncWhileRoaming);
        
        // A false return makes every caller skip its sync without queueing anything.
        if(isNeedToCancel){
            EasLog.info("EASAppSvc", accountId, "isAllowToSyncWhenRoaming: "
               +"Abort Sync, isManualSync:"+isManualSync );
            return false;
        }else{
            if(DEBUG) EasLog.debug("EASAppSvc", accountId, "isAllowToSyncWhenRoaming: Continue to sync");
            return true;
        }
    }
                
    public boolean syncMailbox2(long accountId, String collectionId, Bundle bundle) 
    {     
        
        if (DEBUG) EasLog.debug("EASAppSvc", accountId, "syncMailbox: collectionId=" + collectionId);

        // A manual sync is allowed even when the roaming policy forbids sync.
        boolean isManualSync = true;
        boolean isDirectpush = false;
        long currentMailboxId = -1L;
        // With a bundle, isManualSync is read from it and is false when the key is absent, so a
        // bundle without that key makes the roaming check apply. Only a null bundle keeps the
        // manual default.
        if(bundle != null){
            isManualSync = bundle.getBoolean("isManualSync");
            isDirectpush = bundle.getBoolean("extra.isDirectpush", false);
            // A Mailbox under the "Mailbox" key supplies the current mailbox id; any other object
            // there makes the cast throw.
            Object obj = bundle.get("Mailbox");
            if(obj != null){
                final Mailbox mailbox = (Mailbox)obj;
                currentMailboxId = mailbox.getMailboxId();
            }
        }
        if(!isAllowToSyncWhenRoaming(accountId, isManualSync)){
            if (DEBUG) EasLog.warn("EASAppSvc", accountId, "syncMailbox: Abort Sync due to Roaming Policy");
            return false;
        }
        
        boolean ret = true;

        ConditionVariable cond = new ConditionVariable(false);

        EasRequest request = new EasRequest();
        request.accountId = accountId;
        request.type = 3;
        request.command = 10;
        request.syncSources = accountList.getAccountById(request.accountId);
        if (request.syncSources == null)
        {
            if (DEBUG) EasLog.debug("EASAppSvc", "syncMailbox(): Error, Cannot find accountId:" + request.accountId);
            return false;
        }
        
        // The caller's bundle is copied first, so the collection id, mailbox id and push flag
        // written afterwards override same-named keys in it.
        request.params = new Bundle();
        if(bundle != null){
            request.params.putAll(bundle);
        }
        request.params.putString("parameter.collection_id", collectionId);
        if(currentMailboxId != -1L){
            request.params.putLong("parameter.current_mailbox_id", currentMailboxId);
        }
        request.params.putBoolean("extra.isDirectpush", isDirectpush);
        
        request.priority = 3;
        request.completion = cond;

        syncManager.enqueueRequest(request);

        cond.block();
        // True unless resultCode is 1 or no result came back.
        ret = request.result != null? (request.result.resultCode == 1 ? false:true) : false;

        return ret;
    }

    /**
     * Same flow as syncMailbox2, but for a list of collection ids under
     * parameter.collection_id_list, and without a current mailbox id.
     */
    public boolean syncMailboxes(long accountId, String[] collectionIdList, Bundle bundle) 
    {  
        boolean ret = false;

        if (DEBUG) EasLog.debug("EASAppSvc", accountId, "> syncMailboxs: " + Arrays.toString(collectionIdList));

        boolean isManualSync = true;
        boolean isDirectpush = false;
        if(bundle != null){
            isManualSync = bundle.getBoolean("isManualSync");
            isDirectpush = bundle.getBoolean("extra.isDirectpush", false);
        }
        if(!isAllowToSyncWhenRoaming(accountId, isManualSync)){
            if (DEBUG) EasLog.warn("EASAppSvc", accountId, "syncMailboxs: Abort Sync due to Roaming Policy");
            return ret;
        }else{
            ConditionVariable cond = new ConditionVariable(false);
    
            EasRequest request = new EasRequest();
            request.accountId = accountId;
            request.type = 3;
            request.command = 10;
            request.syncSources = accountList.getAccountById(request.accountId);
            if (request.syncSources == null)
            {
                if (DEBUG) EasLog.debug("EASAppSvc", "syncMailboxs(): Error, Cannot find accountId:" + request.accountId);
                return ret;
            }
            
            request.params = new Bundle();
            if(bundle != null){
                request.params.putAll(bundle);
            }
            request.params.putStringArray("parameter.collection_id_list", collectionIdList);
            request.params.putBoolean("extra.isDirectpush", isDirectpush);
            
            request.priority = 3;
            request.completion = cond;
    
            syncManager.enqueueRequest(request);
            cond.block();
            if (DEBUG) EasLog.debug("EASAppSvc", accountId, "< syncMailboxs");
            
            ret = request.result != null ? (request.result.resultCode == 1 ? false:true) : false;
        }

        return ret;
    }

    /**
     * Cancels everything the controller runs for this account; unknown ids are logged and ignored.
     */
    public void cancelSync2(long accountId) 
    {
        if (DEBUG) EasLog.debug("EASAppSvc", accountId, "- cancelSync()");
        
        ExchangeSyncSources exchangeList = accountList.getAccountById(accountId);
        if (exchangeList == null)
        {
            EasLog.error("EASAppSvc", accountId, "< cancelSync(): Error, Cannot find accountId");
            return;
        }
        
        syncManager.cancelSync(exchangeList);            
    }

    /**
     * Cancels only the requests of one sync type for this account.
     */
    public void cancelSyncSource2(long accountId ,int syncType) 
    {
        if (DEBUG) EasLog.debug("EASAppSvc", accountId, "- cancelSyncSource: " + syncType);
        
        ExchangeSyncSources exchangeList = accountList.getAccountById(accountId);
        if (exchangeList == null)
        {
            EasLog.error("EASAppSvc", accountId, "< cancelSyncSource(): Error, Cannot find accountId");
            return;
        }
        
        syncManager.cancelSyncSource(exchangeList, syncType);    
    }

    /**
     * Passes the mode and retry type straight to the controller, which decides what matches.
     */
    public void cancelSyncSourceByMode2(long accountId, int eas_request_modes, int retry_type) 
    {
        if (DEBUG) EasLog.debug("EASAppSvc", accountId, "cancelSyncSourceByMode: " + eas_request_modes + "," + retry_type);
        
        ExchangeSyncSources exchangeList = accountList.getAccountById(accountId);
        if (exchangeList == null)
        {
            EasLog.error("EASAppSvc", accountId, "< cancelSyncSourceByMode(): Error, Cannot find accountId");
            return;
        }
        
        syncManager.cancelSyncSourceByMode(exchangeList, eas_request_modes, retry_type);    
    }

    /**
     * Autodiscover first. Only a return of 1 leads to building an account from the discovered data
     * and testing it with id -1, so the duplicate and limit checks in testServer apply. The test
     * result is added as test_server_return to the same bundle; any other autodiscover code comes
     * back unchanged. A null discover result or a failed account build gives null.
     */
    public Bundle verifyServer(String accountType, String emailAddress, String domain, String user, String password) 
    {          
        if (DEBUG) EasLog.debug("EASAppSvc", "> verifyServer: try autoDiscover");
        Bundle resultData = autoDiscover(emailAddress, user, password, domain);
        if (resultData == null)
        {
            EasLog.error("EASAppSvc", "verifyServer: autoDiscover result is null");
            return null;
        }

        int autodiscResult = resultData.getInt("return");

        if (autodiscResult == 1)
        {
            if (DEBUG) EasLog.debug("EASAppSvc", "verifyServer: autoDiscover OK, try testServer");

            // Try final configuration again
            ExchangeAccount account = AccountBuilder.buildAccount(accountType, resultData);

            if (account == null) 
            {
                EasLog.error("EASAppSvc", "verifyServer: getEndAutodiscoverAccount is null");
                return null;
            }

            int testResult = testServer(account, -1L);
            resultData.putInt("test_server_return", testResult);

            if (DEBUG) EasLog.debug("EASAppSvc", "< verifyServer: " + testResult);
        }
        else
        {            
            if (DEBUG) EasLog.debug("EASAppSvc", "verifyServer: autoDiscover error code: " + autodiscResult);
        }

        return resultData;
    }
    /**
     * Rejects, before any network work, an address used by a live account or pending deletion
     * (-20) and a full list (-21). An account already marked deleted does not block the address.
     */
    public Bundle autoDiscover(String emailAddress, String user, String password, String domain) 
    { 
        ExchangeSyncSources matchingSyncSource = accountList.getAccountByName(emailAddress);
        boolean matchPendingEmail = accountEmails.contains(emailAddress.toLowerCase());        
        
        if ((matchingSyncSource != null && matchingSyncSource.account.deleteStatus != 1) || matchPendingEmail)
        {
            // Already added, return error.
            Bundle resultData = new Bundle();
            resultData.putInt("return", -20);
            return resultData;
        }        

        if (accountList.isAccountLimitReached())
        {
            Bundle resultData = new Bundle();
            resultData.putInt("return", -21);
            return resultData;
        }
        
        Bundle resultData = null;
        
        // getBusyState reports 3 while this flag is set; finally clears it even when discover
        // throws.
        busyFlags.calendarEnabled = true;
        try 
        {
            accountListener = new AccountSetup.AutoDiscoverTask(appContext);            
            resultData = accountListener.discover(emailAddress, user, password, domain);
        } 
        catch (Exception ex) 
        {
            ex.printStackTrace();
        } 
        finally 
        {
            busyFlags.calendarEnabled = false;
        }
        
        // If the task was cancelled while running, a non-null result is replaced by a -11 bundle
        // and accountListener is kept. A null result from a thrown exception is returned as null.
        if (accountListener.isCancelled() && resultData != null 
                && resultData.getInt("return") != -11)
        {
            if (DEBUG) EasLog.debug("EASAppSvc", "Auto discover cancel by user.");
            resultData = new Bundle();
            resultData.putInt("return", -11);
        }
        else
        {
            accountListener = null;
        }
        
        return resultData;
    }

    /**
     * Reaches only a discovery still held in accountListener, which includes a cancelled one kept
     * after its result.
     */
    public void cancelAutoDiscover() 
    {
        if (accountListener != null) accountListener.cancel();
    }
    
    /**
     * serverHost is copied into emailAddress before matching, so the duplicate check uses that
     * field. Duplicate and limit checks apply only to a new account (accountId < 0); an existing
     * account can be retested freely. contactsEnabled makes getBusyState report 4 while this runs,
     * and accountState is cleared in finally even when test throws.
     */
    public int testServer(ExchangeAccount account, long accountId) 
    {
        busyFlags.contactsEnabled = true;

        try 
        {
            account.emailAddress = account.serverHost;
            ExchangeSyncSources matchingSyncSource = accountList.findMatchingAccount(account);
            boolean matchPendingEmail = accountEmails.contains(account.emailAddress.toLowerCase());        

            if (accountId < 0)
            {
                if ((matchingSyncSource != null && matchingSyncSource.account.deleteStatus != 1) || matchPendingEmail)
                {
                    // Already added, return error.
                    return -20;
                }
        
                if (accountList.isAccountLimitReached())
                {
                    return -21;
                }                
            }
            
            accountState = new AccountSetup.TestServerTask(appContext);
            return accountState.test(account);
        } 
        finally 
        {
            busyFlags.contactsEnabled = false;
            accountState = null;
        }
    }

    public void cancelTestServer() 
    {
        if (accountState != null) accountState.cancel();
    }

    /**
     * Sent after contacts are removed so listeners can refresh their favorites.
     */
    private void notifyFavoriteChange()
    {
        Intent intent = new Intent("com.htc.intent.action.FAVORITE_CHANGE");
        appContext.sendBroadcast(intent);
    }

    // ---------------------------------------------------------------------------
    // Internal handler
    // ---------------------------------------------------------------------------    
    public int getBusyState()
    {
        // The first set flag wins: inProgress 1, foreground 2, calendarEnabled (autodiscover) 3,
        // contactsEnabled (server test) 4, otherwise 0. If discovery and a test overlap, 3 is
        // reported.
        return busyFlags.inProgress ? 1 : 	
        	busyFlags.foreground ? 2 : 
        		busyFlags.calendarEnabled ? 3 :
        			busyFlags.contactsEnabled ? 4 : 0;
    }
                    




    // ---------------------------------------------------------------------------
    // Account Operations
    // ---------------------------------------------------------------------------


    public long getAccountId2(String name)
    {
        // -1 for an unknown name; the name is written to the log only when EasLog.showPrivate is
        // set.
        ExchangeSyncSources exchangeList = accountList.getAccountByName(name);
        if (exchangeList == null) 
        {
            if (EasLog.showPrivate) EasLog.info("EASAppSvc", "- getAccountId(): Error, cannot find account:" + name); 
            else EasLog.info("EASAppSvc", "- getAccountId(): Error, cannot find account"); 
            return (long)-1;
        }

        return exchangeList.account.accountId;
    }

    /**
     * Returns the ExchangeAccount held by the list, the same object, so changes made by the caller
     * change the account in memory.
     */
    public ExchangeAccount getAccountInfo2(long accountId)
    {
        ExchangeSyncSources exchangeList = accountList.getAccountById(accountId);
        if (exchangeList != null)
        {
            return exchangeList.account;
        }
        
        EasLog.info("EASAppSvc", accountId, "- getAccountInfo(): Error, cannot find account");
        return null;
    }
    
    public int getAccountCount()
    {
        return accountList.getActiveAccountCount();
    }
    
    /**
     * Builds a new EASAccountInfo from the account's fields and the sources' states; displayName
     * repeats userName, and available is always true.
     */
    public EASAccountInfo getExchangeAccountInfo(long accountId)
    {
        ExchangeSyncSources exchangeList = accountList.getAccountById(accountId);
        if (exchangeList == null)
        {
            if (DEBUG) EasLog.debug("EASAppSvc", accountId, "- getExchangeAccountInfo: Error, cannot find account");
            return null;
        }
        
        if (DEBUG) EasLog.verbose("EASAppSvc", accountId, "> getExchangeAccountInfo");


        EASAccountInfo info = new EASAccountInfo();
        info.serverHost = exchangeList.account.serverHost;
        info.domain = exchangeList.account.domain;
        info.userName = exchangeList.account.userName;
        info.password = exchangeList.account.password;
        info.displayName = exchangeList.account.userName;
        info.useSsl = exchangeList.account.useSsl;
        info.syncWindow = exchangeList.calendarSource.getSyncWindow();
        info.accountType = exchangeList.account.packageName;
        info.syncMode = exchangeList.options.syncSchedule;
        info.available = true;
        info.calendarState = exchangeList.taskSource.isCancelled();
        info.contactState = exchangeList.contactSource.isCancelled();
        info.mailState = exchangeList.calendarSource.isCancelled();
        
        if (DEBUG) EasLog.verbose("EASAppSvc", accountId, "< getExchangeAccountInfo");

        return info;
    }
    

    /**
     * One entry per sync source, in list order. An unknown account gives an empty list, never
     * null.
     */
    public List<EASLastSyncInfo> getLastSyncInfo2(long accountId)
    {
        List<EASLastSyncInfo> ret = new ArrayList<EASLastSyncInfo>();

        ExchangeSyncSources exchangeList = accountList.getAccountById(accountId);
        if (exchangeList != null)
        {
            for (SyncOperation source : exchangeList.syncSources)
            {
                EASLastSyncInfo info = source.getLastSyncInfo();

                ret.add(info);
            }            
        }
        else
        {
            EasLog.info("EASAppSvc", accountId, "- getLastSyncInfo(): Error, cannot find account");
        }

        return ret;
    }

    /**
     * Returns isCancelled() of the first source whose getRetryCount() equals syncType; false when
     * none matches or the account is unknown.
     */
    public boolean isSyncSourceEnabled2 (long accountId, int syncType)
    {
        ExchangeSyncSources exchangeList = accountList.getAccountById(accountId);
        if (exchangeList != null)
        {
            for (SyncOperation source : exchangeList.syncSources)
            {
                if (source.getRetryCount() == syncType) 
                {
                    return source.isCancelled();
                }
            }
        }
        else
        {
            EasLog.info("EASAppSvc", accountId, "- isSyncSourceEnabled(): Error, cannot find account");
        }

        return false;
    }


    public boolean isSupportSearchOnServer2(long accountId) 
    {
        ExchangeSyncSources exchangeList = accountList.getAccountById(accountId);
        // An unknown account answers true. For a known one, a protocol number of 2.5 returns false
        // without asking which commands the account supports.
        if (exchangeList == null || exchangeList.account == null)
        {
            EasLog.info("EASAppSvc", accountId, "- isSupportSearchOnServer(): Error, cannot find account");
            return true;
        }

        // Search on server needs 12.0 or later
        if (exchangeList.account.timeZoneOffset < 12.0)
        {
            return false;
        }

        return exchangeList.isCommandSupported("Search", true);
    }

    /**
     * Builds a temporary source of the requested type around an account that carries only its id,
     * and returns its isCancelled(). Types other than 1, 2 and 4 use CalendarSyncSource2.
     */
    public boolean runSyncSource(long accountId, int syncType)
    {
        ExchangeAccount testAccount = new ExchangeAccount();
        testAccount.accountId = accountId;
        
        SyncOperation syncOperation;

        switch (syncType)
        {
            case 1:
                syncOperation = new ContactSyncSource (appContext, testAccount, null, callback);
                break;
            case 2:
                syncOperation = new CalendarSyncSource (appContext, testAccount, callback);
                break;
            case 4:
                syncOperation = new TaskSyncSource (appContext, testAccount, null, callback);
                break;                
            default:
                syncOperation = new CalendarSyncSource2 (appContext, testAccount, null, callback);
        }

        return syncOperation.isCancelled();
    }

    
    /**
     * Queues command 33 and reads the response as soon as enqueueRequest returns; no response, or
     * no controller, gives false.
     */
    public boolean prepareAttachment (long accountId, String fileReference)
    {
        EasRequest request = new EasRequest();
        request.accountId = accountId;
        request.type = 3;
        request.command = 33;
        request.syncSources = accountList.getAccountById(request.accountId);
        request.params = new Bundle();
        request.params.putString ("parameter.attach.file_ref", fileReference);
        request.priority = 3;

        if(syncManager != null) syncManager.enqueueRequest(request);
        return request.response != null ? ((Boolean) request.response).booleanValue() : false;     
    }
    
    /** 
     * Retrieves an EAS attachment.
     * @return an integer indicating the result
     */
    public int getAttachment2(long accountId, long messageId, long partId, String fileReference, String fileName, boolean backgroundPriority, int attachType, int estimateSize) 
    {
        // Check the EAS policy first
        ExchangeSyncSources exchangeList = accountList.getAccountById(accountId);

        // Policy checks apply only when the account has a provision document. If attachments are
        // disabled, 311 is returned before anything is queued.
        if (exchangeList != null && exchangeList.provisionSettings != null && exchangeList.provisionSettings.provisionDoc != null)
        {
            if (!EasCommonUtil.getBoolean(exchangeList.provisionSettings.provisionDoc.AttachmentsEnabled, true)) 
            {
                EasLog.info("EASAppSvc", accountId, "getAttachment(): Policy Not Allow");
                return 311;
            }

            // When MaxAttachmentSize is missing or not an integer, the limit stays
            // Integer.MAX_VALUE and no size is refused. For example, a limit of "1024" with an
            // estimateSize of 2048 returns 309.
            int maxAttachmentSize = Integer.MAX_VALUE;                
            try 
            {
                if (exchangeList.provisionSettings.provisionDoc.MaxAttachmentSize != null)
                {
                    maxAttachmentSize = Integer.parseInt(exchangeList.provisionSettings.provisionDoc.MaxAttachmentSize);                    
                }
                else
                {
                    EasLog.info("EASAppSvc", accountId, "getAttachment(): MaxAttachmentSize is null");
                }
            } 
            catch (Exception ex) 
            {
                ex.printStackTrace();
            }
    
            if (estimateSize > maxAttachmentSize)
            {
                EasLog.info("EASAppSvc", accountId, "getAttachment(): exceed policy limitation." + "size(estimate):" + estimateSize + ", policy limitation:" + maxAttachmentSize);
                return 309;
            }         
        }

        // Create and queue the request
        EasRequest request = new EasRequest();
        request.accountId = accountId;
        request.type = 3;
        request.syncSources = exchangeList;
        request.command = 30;
        request.params = new Bundle();
        request.params.putString("parameter.attach.file_ref", fileReference);
        request.params.putString("parameter.attach.file_name", fileName);
        request.params.putLong("parameter.mail.message_id", messageId);
        request.params.putLong("parameter.attach.part_id", partId);
        request.params.putBoolean("parameter.attach.global", backgroundPriority);
        request.params.putInt("parameter.attach.attachtype", attachType);
        request.priority = 3;

        if(syncManager != null) syncManager.enqueueRequest(request);

        // The response is expected to be an Integer. If there is none, or it is of another type
        // (the ClassCastException is caught), the result falls back to 306.
        if (request.response != null)
        {
            try
            {
                return (Integer) request.response;
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        
        return 306;
    }

    /**
     * Command 40 with origin 3 and no completion. Returns the Integer response, or 0 when there is
     * none or it is not an Integer.
     */
    public int fetchMailBody(long accountId, String collectionId, String serverUid, int type, long truncationSize, int allOrNone, boolean includeAttachment) {
    	EasRequest request = new EasRequest();
		request.accountId = accountId;
		request.syncSources = accountList.getAccountById(request.accountId);
		request.type = 3;
		request.command = 40;
		request.params = new Bundle();
		request.params.putString("parameter.collection_id", collectionId);
		request.params.putString("parameter.mailbody.uid", serverUid);
		request.params.putInt("parameter.mailbody.type", type);
		request.params.putInt("parameter.mailbody.all_or_none", allOrNone);
		request.params.putLong("parameter.mailbody.truncation_size", truncationSize);
		request.params.putBoolean("parameter.mailbody.global", includeAttachment);
		request.origin = 3;
		if(syncManager != null)
			syncManager.enqueueRequest(request);

		if(request.response != null) {
			try {
				return (Integer) request.response;
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		return 0;
    }

   	/**
   	 * Callbacks are held by the controller, so they cover only this controller's lifetime.
   	 */
   	public void registerEventCallback(final EASEventCallback callback) {
		syncManager.addEventCallback(callback);
    }

    public void unregisterEventCallback(final EASEventCallback callback) {
		syncManager.removeEventCallback(callback);
    }

    // When waitForResult is set, blocks until the folder sync request has completed.
    public int updateFolderHierarchy(long accountId, boolean waitForResult, boolean updateSyncInfo, boolean directPush) {
    	int result = 0;
    	// The completion is attached only when waiting. A call that does not wait returns 0 at
    	// once and never reads the response.
    	ConditionVariable completion = new ConditionVariable(false);
    	EasRequest request = new EasRequest();
		request.accountId = accountId;
		request.type = 3;
		request.command = 12;
		request.syncSources = accountList.getAccountById(request.accountId);
		request.origin = 3;
		if (waitForResult) {
			request.completion = completion;
		}
		request.params = new Bundle();
		request.params.putBoolean("extra.isDirectpush", directPush);
		// parameter.update_sync_info is written only as false; leaving the key out asks for the
		// default behaviour.
		if (!updateSyncInfo) {
			request.params.putBoolean("parameter.update_sync_info", false);
		}
		if (syncManager != null) {
			syncManager.enqueueRequest(request);
		}
		if (waitForResult) {
			if (DEBUG) EasLog.debug("EASAppSvc", "updateFolderHierarchy: block");
			completion.block();
			if (DEBUG) EasLog.debug("EASAppSvc", "updateFolderHierarchy: block released");
			if (request.response != null) {
				result = (Integer) request.response;
			}
		}
		return result;
    }

    /**
     * Checks the account's policy against the whole list through SyncManager.checkPolicy. A result
     * of 0 clears the policy-error notification and asks the platform for a manual sync of every
     * active source. The global info and the policy document are written back after either result;
     * an exception is printed and skips those writes.
     */
    public void applyPolicy3(final ExchangeAccount set) {
		if (DEBUG) EasLog.debug("EASAppSvc", set, "applyPolicy");
		if (set == null) {
        	EasLog.error("EASAppSvc", set, "applyPolicy(): Error, ExchangeAccount set is null.");
        	return;
        }
		ExchangeSyncSources syncSources = accountList.getAccountById(set.accountId);
		if ( syncSources == null ) {
			EasLog.error("EASAppSvc", set, "applyPolicy(): Error, cannot find this account");
			return;
		}
		try {
			int result = policyChecker.checkPolicy(accountList, syncSources);
			if ( result == 0 ) {
				EasNotifications.cancelPolicyErrorNotification2(appContext);
				Account acct = EasCommonUtil.toAndroidAccount(set);
				Bundle bundle = new Bundle();
				bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
				for (SyncOperation so : syncSources.getActiveSyncSources()) {
					appContext.getContentResolver().requestSync(acct, so.getSyncKey(), bundle);
				}
			}
			syncSources.writeGlobalInfo();
			syncSources.writePolicyDoc2();
		}
		catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	/**
	 * null for an unknown account; otherwise the account's own policy document converted to a
	 * Bundle.
	 */
	public Bundle getPolicyDoc2(final long accountId) {
		Bundle bundle = null;
		ExchangeSyncSources syncSources = accountList.getAccountById(accountId);
		if ( syncSources == null ) {
			EasLog.error("EASAppSvc", accountId, "getPolicyDoc(): Error, cannot find account id");
		}
		else {
			bundle = ProvisionUtil.toBundle(syncSources.provisionSettings.provisionDoc);
		}
		return bundle;
	}
	
	/**
	 * The document merged from every account in the list, not a single account's.
	 */
	public EASProvisionDoc getServerProvisionDoc() {
		return ProvisionUtil.mergeProvisionDocs(accountList.getProvisionDocs());
	}
    
    /**
     * An unknown account passes a null package name to SyncException.getErrorString.
     */
    public String getAccountString(final long accountId, final int nErrorId) {
		ExchangeSyncSources syncSources = accountList.getAccountById(accountId);
		String pkgName = (syncSources != null) ? syncSources.account.packageName : null;
		return SyncException.getErrorString(appContext, nErrorId, pkgName);
    }

    /**
     * group is passed to the controller as the request type to look for.
     */
    public boolean isFolderSyncing(long accountId, int group) {
    	return syncManager.hasRequestOfType(accountId, group);
    }

    /**
     * Copies the editable fields into the account in memory, derives taskFolderId again from the
     * new certificate field, and saves the record. The account's data is reset whether or not
     * saving worked; an encode or save failure is only logged.
     */
    public void updateAccountInfo2(final long accountId, final ExchangeAccount set) {
		ExchangeSyncSources syncSources = accountList.getAccountById(accountId);
		if ( syncSources == null ) {
			EasLog.error("EASAppSvc", accountId, "updateAccountInfo(): error! cannot find account");
			return;
		}
		if (DEBUG) EasLog.debug("EASAppSvc", accountId, "updateAccountInfo");

		syncSources.account.userName = set.userName;
		syncSources.account.serverHost = set.serverHost;
		syncSources.account.password = set.password;
		syncSources.account.certificate = set.certificate;
		syncSources.account.domain = set.domain;
		syncSources.account.useSsl = set.useSsl;
		syncSources.account.inboxFolderId = set.inboxFolderId;
		try {
			syncSources.account.taskFolderId = URLEncoder.encode(set.certificate, "UTF-8");
			AccountBuilder.updateAccountRecord(appContext, syncSources.account, true);
		} catch (Exception e) {
			EasLog.info("EASAppSvc", accountId, e);
		}

		syncSources.resetAccountData();
    }

	/**
	 * An unknown account reports 2.5; a known one returns the parsed protocol kept in
	 * timeZoneOffset, which is -1.0 when the stored string was empty.
	 */
	public double getServerProtocol2(long accountId) {
		double server_protocol = 0;
		ExchangeSyncSources syncSources = accountList.getAccountById(accountId);
		if ( syncSources == null ) {
			EasLog.error("EASAppSvc", accountId, "getServerProtocol(): error! cannot find account");
			server_protocol = 2.5;
		}
		else {
			server_protocol = syncSources.account.timeZoneOffset;
		}
		return server_protocol;
	}

	/**
	 * An unknown account gets a new EASOptions(-1.0) rather than null; a known one gets the
	 * options object held by the account.
	 */
	public EASOptions getSyncOptions2(final long accountId) {
		EASOptions option = null;
		ExchangeSyncSources syncSources = accountList.getAccountById(accountId);
		if ( syncSources == null ) {
			EasLog.error("EASAppSvc", accountId, "getSyncOptions(): error! cannot find account");
			option = new EASOptions(-1.0);
		}
		else {
			option = syncSources.options;
		}
		return option;
	}

	/**
	 * Options equal by isSameAs are ignored. Otherwise the passed object itself becomes the
	 * account's options, keeping the old accountId, and is then saved, broadcast, and followed by
	 * a scheduler check, so later changes by the caller show up here as well.
	 */
	public void setSyncOptions2(final long accountId, final EASOptions recv_options) {
		if (DEBUG) EasLog.info("EASAppSvc", accountId, "- setSyncOptions()");
		ExchangeSyncSources syncSources = accountList.getAccountById(accountId);
		if ( syncSources == null ) {
			EasLog.error("EASAppSvc", accountId, "setSyncOptions(): Error, cannot find account");
		}
		else if (syncSources.options.isSameAs(recv_options)) {
			if (DEBUG) EasLog.info("EASAppSvc", accountId, "setSyncOptions(): New options is the same as old one, skip.");
		}
		else {
			// keep the account id of the current options
			int tmpAcctId = syncSources.options.accountId;
			syncSources.options = recv_options;
			syncSources.options.accountId = tmpAcctId;
			syncSources.writeSyncOptions2(true);
			EasEventBroadcaster.broadcastOptionChange(appContext);
			syncSources.syncNotifier.checkScheduler();
		}
	}
	
    /**
     * An unknown account reports 4.
     */
    public int getSyncStatus(final long accountId) {
		ExchangeSyncSources syncSources = accountList.getAccountById(accountId);
		return syncSources == null ? 4 : syncSources.syncNotifier.getMappingSchedule2();
    }

    /**
     * Returns -1 when the list or the account is missing. The request built by RequestFactory
     * decides whether there is a completion to block on; an Integer response replaces the default
     * of 1 when one is present.
     */
    public int sendMail(final long accountId, final long draftId) {
		int ret = 1;
		if(accountList == null) {
			EasLog.error("EASAppSvc", accountId, "sendMail ERROR! sExchangeList null");
			return -1;
		}
		ExchangeSyncSources syncSources = accountList.getAccountById(accountId);
		if(syncSources == null) {
			EasLog.error("EASAppSvc", accountId, "sendMail ERROR! ExchangeSyncSources null");
			return -1;
		}
		
		EasRequest req = RequestFactory.createSendMailRequest(syncSources, draftId, true, true, 3);
		syncManager.enqueueRequest(req);
		if (req.completion != null) {
			EasLog.debug("EASAppSvc", accountId, "sendMail: block, id=" + draftId);
			req.completion.block();
			EasLog.debug("EASAppSvc", accountId, "sendMail: block release, id=" + draftId);
		}
		if (req.response != null) {
			ret = (Integer) req.response;
			EasLog.debug("EASAppSvc", accountId, "sendMail: id=" + draftId + ", return " + ret);
		}
		else
			EasLog.debug("EASAppSvc", accountId, "sendMail: id=" + draftId + ", return");
		return ret;
    }
	
	/**
	 * No return value: the request is queued only when both the controller and the built request
	 * exist, and otherwise only logged.
	 */
	public void respondMeeting(final long accountId, final String collectionId, final String requestId, final int response) {
		EasRequest meetingResponseRequest = RequestFactory.createMeetingResponseRequest(
				accountList.getAccountById(accountId),
				collectionId, requestId, response);
        if (syncManager != null && meetingResponseRequest != null) {
        	syncManager.enqueueRequest(meetingResponseRequest);
        }
		else {
			EasLog.error("EASAppSvc", accountId, "meetingResp: request or request is null");
		}
	}
	
	/**
	 * Command 52; a Boolean response becomes the result, and no response gives false.
	 */
	public boolean moveItems(long accountId, EASMoveItems items) {
		ConditionVariable completion = new ConditionVariable(true);
		EasRequest request = new EasRequest();
		request.accountId = accountId;
		request.type = 3;
		request.syncSources = accountList.getAccountById(request.accountId);
		request.command = 52;
		request.params = new Bundle();
		request.params.putParcelable("parameter.mail.movemail.item", items);
		request.origin = 3;
		if (syncManager != null)
			syncManager.enqueueRequest(request);
		completion.block();
		boolean response = false;
		if (request.response != null)
			response = (Boolean) request.response;
		return response;
	}

	/**
	 * Command 53 with the body type; null when no response came back.
	 */
	public EASOofResult getOofSettings(long accountId, String mimeType) {
		EasRequest request = new EasRequest();
		request.accountId = accountId;
		request.type = 3;
		request.syncSources = accountList.getAccountById(request.accountId);
		request.command = 53;
		request.params = new Bundle();
		request.params.putString("parameter.mail.oof.body_type", mimeType);
		request.origin = 3;
		if (syncManager != null)
			syncManager.enqueueRequest(request);
		EASOofResult result = null;
		if (request.response != null)
			result = (EASOofResult) request.response;
		return result;
	}

	/**
	 * Command 54; -1 when no response came back.
	 */
	public int setOofSettings(long accountId, EASOofRequest easReq) {
		EasRequest request = new EasRequest();
		request.accountId = accountId;
		request.type = 3;
		request.syncSources = accountList.getAccountById(request.accountId);
		request.command = 54;
		request.params = new Bundle();
		request.params.putParcelable("parameter.mail.oof.request", easReq);
		request.origin = 3;
		if (syncManager != null)
			syncManager.enqueueRequest(request);
		int result = -1;
		if (request.response != null)
			result = (Integer) request.response;
		return result;
	}

	/**
	 * Command 59 with no parameters and no completion; nothing is returned.
	 */
	public void startSync2(long accountId) {
		EasRequest request = new EasRequest();
		request.accountId = accountId;
		request.type = 3;
		request.syncSources = accountList.getAccountById(request.accountId);
		request.command = 59;
		if(syncManager!=null)
			syncManager.enqueueRequest(request);
	}

	/**
	 * Command 55. A null element is logged and gives null; otherwise the response is read straight
	 * after queueing.
	 */
	public EASMailSearchResult searchGlobalMail(EASMailSearchElement element) {
		EASMailSearchResult result = null;
		if (null == element) {
			EasLog.error("EASAppSvc", "searchGlobalMail: searchElement is null");
		} else {
			EasRequest request = new EasRequest();
			request.accountId = element.accountId;
			request.type = 3;
			request.syncSources = accountList.getAccountById(request.accountId);
			request.command = 55;
			request.params = new Bundle();
			request.params.putParcelable("parameter.search.mail.element", element);
			request.origin = 3;
			if (syncManager != null) {
				syncManager.enqueueRequest(request);
			}
			if (request.response != null) {
				result = (EASMailSearchResult) request.response;
			}
		}
		return result;
	}

	/**
	 * Command 56 for one account, with no completion.
	 */
	public void stopSync(long accountId) {
		EasRequest reqest = new EasRequest();
		reqest.accountId = accountId;
		reqest.type = 3;
		reqest.syncSources = accountList.getAccountById(reqest.accountId);
		reqest.command = 56;
		reqest.origin = 3;
		if (syncManager != null)
			syncManager.enqueueRequest(reqest);
	}

    /**
     * Command 60 without an account id or sources, so it is not tied to one account.
     */
    public void flushPendingRequests() {
		EasRequest reqest = new EasRequest();
		reqest.type = 3;
		reqest.command = 60;
		reqest.origin = 3;
		if (syncManager != null)
			syncManager.enqueueRequest(reqest);
    }
    
	/**
	 * Queued only when both the controller and the built request exist.
	 */
	public void emptyFolderContents(long accountId, String folderId, boolean isHard) {
    	EasLog.debug("EASAppSvc", accountId, "EmptyFolderContents: " + folderId);
    	EasRequest emptyFolderRequest = RequestFactory.createEmptyFolderRequest(accountList.getAccountById(accountId), folderId);
        if (syncManager != null && emptyFolderRequest != null) {
        	syncManager.enqueueRequest(emptyFolderRequest);
        }
		else {
			EasLog.error("EASAppSvc", accountId, "EmptyFolderContents: controller or request null");
		}
	}

	/**
	 * The account is looked up by name, not id, and the request uses type -2 with command 15. The
	 * response is read straight after queueing, and null means no result.
	 */
	public EASGalSearchResult searchGal(String displayName, String keyword, boolean searchForCompose) {
		EASGalSearchResult result = null;

		EasRequest request = new EasRequest();
		request.syncSources = accountList.getAccountByName(displayName);
		if ( request.syncSources == null ) {
			if ( EasLog.debugEnabled ) {
				EasLog.error("EASAppSvc", "searchGAL(" + displayName + "): Error, cannot find account");
			}
			else {
				EasLog.error("EASAppSvc", "searchGAL(): Error, cannot find account");
			}
			return result;
		}
		request.accountId = request.syncSources.account.accountId;
		request.type = -2;
		request.command = 15;
		request.params = new Bundle();
		request.params.putString("parameter.gal.query_string", keyword);
		request.params.putBoolean("parameter.gal.query_from_compose_string", searchForCompose);
		request.origin = 3;
		if (syncManager != null) {
			syncManager.enqueueRequest(request);
		}
		if (request.response != null) {
			result = (EASGalSearchResult) request.response;
		}

		return result;
	}

	/**
	 * Command 16 with type -2; the accounts and the from and to times go into params under short
	 * keys.
	 */
	public EASResolveRecipientsResult resolveRecipients(String displayName, String[] accounts, long fromUtcTime, long toUtcTime){
		EASResolveRecipientsResult result = null;

		EasRequest request = new EasRequest();
		request.syncSources = accountList.getAccountByName(displayName);
		if ( request.syncSources == null ) {
			if ( EasLog.debugEnabled ) {
				EasLog.error("EASAppSvc", "retrievingFreeBusyData(" + displayName + "): Error, cannot find account");
			}
			else {
				EasLog.error("EASAppSvc", "retrievingFreeBusyData(): Error, cannot find account");
			}
			return result;
		}
		request.accountId = request.syncSources.account.accountId;
		request.type = -2;
		request.command = 16;			
		request.params = new Bundle();			
		request.params.putStringArray("accounts", accounts);
		request.params.putLong("from", fromUtcTime);
		request.params.putLong("to", toUtcTime);			
		request.origin = 3;
		syncManager.enqueueRequest(request);					
		if (request.response != null) {
			result = (EASResolveRecipientsResult) request.response;
		}

		return result;
	}

	/**
	 * Delegates to calendarSource.setMailFlag; -1 when the account or that source is missing or
	 * the call throws.
	 */
	public int setMailFlagStatus(long accountId, long messageId, int status, Bundle bundle) {
		int ret = -1;
		ExchangeSyncSources syncSources = accountList.getAccountById(accountId);
		if(syncSources != null && syncSources.calendarSource!=null){
			try{
				ret = syncSources.calendarSource.setMailFlag(messageId, status);
			}catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			EasLog.error("EASAppSvc", "setMailFlagStatus ERROR: syncSources null");
		}
		return ret;
	}

    /**
     * Asks the controller whether a mail request for this account is queued or running.
     */
    public boolean hasPendingSync(long accountId) {
    	return syncManager.hasMailRequest(accountId);
    }

    public boolean isAccountIdle(long accountId) {
		return syncManager.isAccountIdle(accountId);
    }

	/**
	 * Looks at the controller's current request of type 3. If it belongs to this account, its
	 * collection id is returned, falling back to the running collection id when the first is
	 * empty; any other case gives null.
	 */
	public String getMailboxRefreshing2(final long accountId){
		if (DEBUG) EasLog.debug("EASAppSvc", accountId, "- getMailboxRefreshing()");			
		String ret = null;
        EasRequest request = syncManager.getRequestBySyncType(3);
        if (request != null && request.accountId == accountId && request.params != null) {
        	ret = request.params.getString("parameter.collection_id");
        	if (TextUtils.isEmpty(ret)) {
        		ret = request.params.getString("parameter.collection_id_running");
			}
	    }
		return ret;
	}

	/**
	 * Every code needs a non-empty fileId. 101 queues command 41 with fileId as
	 * parameter.mailbody.uid. 100 and every other code queue command 32 with fileId parsed as a
	 * long part id, which throws NumberFormatException for non-numeric text.
	 */
	public void cancelMailOperation(final long accountId, int cancelCode, String fileId){
		if (DEBUG) EasLog.debug("EASAppSvc", accountId, "cancelMailOperation: option=" + cancelCode);			
        EasRequest reqest = new EasRequest();
        reqest.accountId = accountId;
        reqest.type = 3;
        reqest.syncSources = accountList.getAccountById(reqest.accountId);
        if (reqest.syncSources == null) {
        	EasLog.error("EASAppSvc", accountId, "cancel operation error: request.exSyncSources is null.");
			return;
		}
        reqest.origin = 3;
		reqest.params = new Bundle();
		   
		if ( syncManager == null ) {
			EasLog.error("EASAppSvc", accountId, "cancel operation error: mEasReqController is null.");
			return;		
		}
		
		switch (cancelCode) {
		case 100:
			if (TextUtils.isEmpty(fileId)) {
				EasLog.error("EASAppSvc", "cancel operation error: parameter is null");
				return;
			}
			reqest.command = 32;
			reqest.params.putLong("parameter.attach.part_id", Long.parseLong(fileId));
			syncManager.enqueueRequest(reqest);
			break;
			
		case 101:
			if (TextUtils.isEmpty(fileId)) {
				EasLog.error("EASAppSvc", "cancel operation error: parameter is null");
				return;
			}
			reqest.command = 41;
			reqest.params.putString("parameter.mailbody.uid", fileId);
			syncManager.enqueueRequest(reqest);
			break;

		default:
			if (TextUtils.isEmpty(fileId)) {
				EasLog.error("EASAppSvc", "cancel operation error: parameter is null");
				return;
			}
			reqest.command = 32;
			reqest.params.putLong("parameter.attach.part_id", Long.parseLong(fileId));
			syncManager.enqueueRequest(reqest);
			break;
		}
	}

	/**
	 * Stores the names on calendarSource; an unknown account is logged and ignored.
	 */
	public void setDefaultSyncMailbox2(final long accountId, final String[] mailboxNameList) {
    	if (DEBUG) EasLog.debug("EASAppSvc", accountId, "setDefaultSyncMailbox()" +Arrays.toString(mailboxNameList));
		ExchangeSyncSources syncSources = accountList.getAccountById(accountId);
		if ( syncSources == null ) {
			EasLog.error("EASAppSvc", accountId, "setDefaultSyncMailbox(): Error, cannot find account.");
			return;
		}
		syncSources.calendarSource.setDefaultMailboxes(mailboxNameList);
		
		// restart the schedule when the account syncs automatically
		if (syncSources.syncNotifier.isScheduled()) {
			syncSources.syncNotifier.startSchedule();
		}
    }

	/**
	 * null for an unknown account.
	 */
	public String[] getDefaultSyncMailboxNames(final long local_id) {
    	ExchangeSyncSources syncSources = accountList.getAccountById(local_id);
		if ( syncSources == null ) {
			EasLog.error("EASAppSvc", local_id, "getDefaultSyncMailbox(): Error, cannot find account.");
			return null;
		}
        return syncSources.calendarSource.getDefaultMailboxNames();
	}

	/**
	 * Copies each MailboxInfo field by field into a new EASMailbox, so the returned array is
	 * separate from the source's list; null for an unknown account.
	 */
	public EASMailbox[] getMailboxes(long accountId) {
		ExchangeSyncSources syncSources = accountList.getAccountById(accountId);
		if ( syncSources == null ) {
			EasLog.error("EASAppSvc", accountId, "getDefaultSyncMailbox(): Error, cannot find account.");
			return null;
		}
		ArrayList<EASMailbox> list = new ArrayList<EASMailbox>();
		for( com.htc.android.mail.eassvc.core.MailSyncSource.MailboxInfo mbox : syncSources.calendarSource.getMailboxInfos() ) {
			EASMailbox easMailbox = new EASMailbox();
			easMailbox.id = mbox.id;
			easMailbox.serverId = mbox.serverId;
			easMailbox.parentId = mbox.parentId;
			easMailbox.displayName = mbox.displayName;
			easMailbox.type = mbox.type;
			easMailbox.syncKey = mbox.syncKey;
			easMailbox.syncLookback = mbox.syncLookback;
			easMailbox.syncInterval = mbox.syncInterval;
			easMailbox.flags = mbox.flags;
			list.add(easMailbox);
		}
		return list.toArray(new EASMailbox[0]);
	}
    /**
     * Negative ids are rejected; unknown ones are silently ignored.
     */
    public void cancelErrorNotification(long accountId){
        if (accountId < 0) {
            EasLog.error("EASAppSvc", "cancelErrorNotification: accountId is invalid");
            return;
        }

        if (DEBUG) {
            EasLog.debug("EASAppSvc", accountId, "cancelErrorNotification");
        }

        ExchangeSyncSources account = accountList.getAccountById(accountId);
        if (account != null) {
            EasNotifications.cancelSyncNotifications(appContext, account, accountList);
        }
    }

    /**
     * Recomputes device policy from the current list; exceptions are only printed.
     */
    public void resetDevicePolicy() {
        if (DEBUG)
            EasLog.debug("EASAppSvc", "resetDevicePolicy");
        try {
            ProvisionUtil.resetDevicePolicy(appContext, accountList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when any account in the list requires a device policy.
     */
    public boolean isProvisioned() {
        return ProvisionUtil.hasPolicyRequiredSource(accountList);
    }

    /**
     * Marker file isBooted in the private config directory. Boot handling creates it, and the
     * first connectivity event with a network deletes it and runs a scheduled sync for each active
     * account. createNewFile does nothing when the file already exists.
     */
    private void createBootFile() {
        try {
            File cachePath = appContext.getDir("config", Context.MODE_PRIVATE);
            // create a boot file.
            File bootFile = new File(cachePath, "isBooted");
            bootFile.createNewFile();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing unless the marker exists, so the post-boot sync runs once per boot, on the
     * first connectivity change that reports a network.
     */
    private void syncAfterBoot() {
        try {
            File cachePath = appContext.getDir("config", Context.MODE_PRIVATE);
            // delete a boot file.
            File bootFile = new File(cachePath, "isBooted");
            if (bootFile.exists()) {
                bootFile.delete();

                if (DEBUG) {
                    EasLog.debug("EASAppSvc", "deleted boot file.");
                    EasLog.debug("EASAppSvc", "Syncing... (after boot)");
                }

                for (ExchangeSyncSources account : accountList.getActiveAccounts()) {
                    doScheduledSync2(account, true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same component, action and request code 0 every time, so start and stop build matching
     * PendingIntents and cancel finds the alarm that start set.
     */
    PendingIntent createForegroundPushIntent() {
        Intent intent;

        intent = new Intent(appContext, EASAppSvc.class);
        intent.setAction("com.htc.android.mail.eas.foreground_push_checker");

        return PendingIntent.getService(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    void startForegroundPushChecker() {
        if (DEBUG)
            EasLog.debug("EASAppSvc", "startForegroundPushChecker");

        AlarmManager alarmMgr = (AlarmManager)appContext.getSystemService(Context.ALARM_SERVICE);

        // The first run is at the current time, so a check happens almost at once; RTC alarms do
        // not wake a sleeping device.
        PendingIntent operation = createForegroundPushIntent();

        // repeat every minute
        alarmMgr.setRepeating(AlarmManager.RTC, (new Date()).getTime(),
            60000L, operation);
    }

    /**
     * Cancels the alarm through an equal PendingIntent; nothing happens if no alarm is set.
     */
    void stopForegroundPushChecker() {
        if (DEBUG)
            EasLog.debug("EASAppSvc", "stopForegroundPushChecker");

        AlarmManager alarmMgr = (AlarmManager)appContext.getSystemService(Context.ALARM_SERVICE);
        PendingIntent operation = createForegroundPushIntent();
        alarmMgr.cancel(operation);
    }

    /**
     * Null context or intent is only logged. Otherwise the response runs on a new thread, so the
     * sync thread does not wait for it.
     */
    private void sendResponseMeetingMail(Context context, Intent intent) {
        if (context == null) {
            EasLog.warning("EASAppSvc", ">sendResponseMeetingMail: context is null");
            return;
        }

        if (intent == null) {
            EasLog.warning("EASAppSvc", ">sendResponseMeetingMail: intent is null");
            return;
        }

        new Thread(new MeetingResponseRunnable(this, intent, context)).start();
    }

    // Throws a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred at the call site, and the cast is erased at run time, so the original
        // Throwable is thrown unchanged; the declared RuntimeException return is never produced.
        throw (T) thrown;
    }


    // Worker thread of the service; requests delayed by network type (20: wifi, 21: 3G) wait in their own queues.
    class SyncThread extends Thread {
        /**
         * Set by stopRunning or message 35. run() checks it before each take, so the message being
         * handled always finishes first.
         */
        boolean stopped = false;
        /**
         * The message being handled; run()'s finally block recycles and clears it.
         */
        Message pendingMessage = null;
        /**
         * Created while the SyncThread object is built, so it is bound to onCreate's thread and
         * not to this one. Its delayed messages are copied back into queue when they fire.
         */
        MainHandler handler = new MainHandler();
        /** message queue */
        private BlockingQueue<Message> queue = new LinkedBlockingQueue<Message>();
        // Requests waiting for a Wi-Fi connection
        private DelayMsgQueue accountSyncer = new DelayMsgQueue(handler, 20);
        // Requests waiting for a mobile data connection
        private DelayMsgQueue mailSyncer = new DelayMsgQueue(handler, 21);
        String tag = getClass().getSimpleName();
        final EASAppSvc service = EASAppSvc.this;

        /**
         * Every delivered message is copied into the thread queue, because the Looper recycles the
         * original after handleMessage returns. For 20 and 21 it also drops the matching entry
         * from that network's wait list, since the copy now carries the request.
         */
        private class MainHandler extends Handler {
            @Override
            public void handleMessage(Message msg) {
                Message msgCopy = Message.obtain(msg);
                addRequestIfAbsent(msgCopy);
                switch (msg.what) {
                    case 20:
                        accountSyncer.removeByStartId(msg.arg1);
                        break;
                    case 21:
                        mailSyncer.removeByStartId(msg.arg1);
                        break;
                }
            }
        }

        /**
         * Names the thread after its class for stack dumps and logs.
         */
        public SyncThread() {
            setName(tag);
        }

        /**
         * The flag is set first so run() exits after its current message. Then the delayed 20 and
         * 21 messages and the queue are cleared, the thread is interrupted out of take(), and a 35
         * is queued in case it was not blocked there.
         */
        public void stopRunning() {
            EasLog.debug("EASAppSvc", tag +": MainHandlerThread.stopRunning");
            stopped = true;
            removeAllRequests();
            interrupt();
            sendStopMessage();
        }

        /**
         * Every entry point goes through addRequestIfAbsent, so an equal message already waiting
         * is never queued twice.
         */
        public void addRequest(Message msg) {
            addRequestIfAbsent(msg);
        }

        public void sendStopMessage() {
            Message msg = Message.obtain();
            msg.what = 35;
            addRequestIfAbsent(msg);
        }

        /**
         * Messages with only what set compare equal. For example, three screen-off events while a
         * 37 waits leave a single 37.
         */
        public void addRequestByWhat(int what) {
            Message msg = Message.obtain();
            msg.what = what;
            addRequestIfAbsent(msg);
        }

        /**
         * Linear scan under the queue's monitor. Equality means the same what, arg1, arg2 and the
         * same obj object, so intents and boxed ids merge only when they are the identical object.
         * A duplicate is simply dropped, not recycled.
         */
        public void addRequestIfAbsent(Message msg) {
            boolean existInQueue = false;
            synchronized(queue){
                for (Message m : queue) {
                    if (messagesEqual(m, msg)) {
                        existInQueue = true;
                        break;
                    }
                }
                if (!existInQueue) {
                    queue.add(msg);
                } else {
                    if (DEBUG) {
                        EasLog.debug("EASAppSvc", tag +".addRequest: request already exist, skip.");
                    }
                }
            }
        }

        /**
         * The message waits in MainHandler, not in the queue, so it is not seen by the duplicate
         * check until it fires.
         */
        public void addDelayedRequest(Message msg, long delay) {
            handler.sendMessageDelayed(msg, delay);
        }

        /**
         * Used by cancelStopTimer to drop a pending message 3.
         */
        public void cancelRequest(int what) {
            removeRequestsByWhat(what);
        }

        /**
         * Clears the what from both places a message can wait: the handler's delayed list and the
         * thread queue.
         */
        public void removeRequestsByWhat(int what) {
            // clear this command in the main handler
            handler.removeMessages(what);

            // clear them in the queue
            synchronized(queue){
                // Iterates over a snapshot array so the queue can be changed inside the loop.
                Message[] msgs = queue.toArray(new Message[0]);
                for (int i = msgs.length-1; i >= 0; --i) {
                    if (msgs[i].what == what) {
                        queue.remove(msgs[i]);
                    }
                }
            }
        }

        /**
         * Only the delayed 20 and 21 messages are removed from the handler; a delayed 3, 36 or 38
         * can still fire and reach the queue later.
         */
        public void removeAllRequests() {
            if (DEBUG) {
                EasLog.debug("EASAppSvc", tag +".removeAllRequest");
            }

            handler.removeMessages(20);
            handler.removeMessages(21);
            synchronized(queue){
                queue.clear();
            }
        }

        private boolean isWhatInArray(int[] set, int what) {
            return EasSvcHelper.contains(set, what);
        }

        /**
         * Only message 30 carries an intent action, so for any other what the action list is not
         * consulted.
         */
        private boolean isActionAllowed(String[] allowed, int what, String action) {
            if (what == 30) {
                return EasSvcHelper.contains(allowed, action);
            }
            return false;
        }

        /**
         * A message needs EasSvcHelper.requiredPermission if its what is in actionCodes, or if it
         * is a 30 whose intent action is in intentActions. Without that permission it is skipped.
         * Other messages, and a 30 whose obj is not an Intent, pass.
         */
        private boolean checkPermission(Message msg) {
            boolean isAllowed = true;
            String intentAction = "";

            Object obj = msg.obj;
            Intent intent = null;
            if (obj instanceof Intent) {
                intent = (Intent)obj;
            }

            if (intent != null)
                intentAction = intent.getAction();

            // For example, a 30 carrying BOOT_COMPLETED is in intentActions and a 37 is in
            // actionCodes, so both need the permission.
            if (isWhatInArray(actionCodes, msg.what)
                || isActionAllowed(intentActions, msg.what, intentAction)) {

                if (!EasSvcHelper.hasPermission(appContext, EasSvcHelper.requiredPermission)) {
                    isAllowed = false;
                    EasLog.error("EASAppSvc", "Permission not granted, skip request: what:" + msg.what + ", action:" + intentAction);
                }
            }

            return isAllowed;
        }

        @Override
        public void run() {
            while (!stopped) {
                try {
                    // Blocks until a message is queued.
                    pendingMessage = queue.take();
                    if (pendingMessage == null) {
                        continue;
                    }
                    if (DEBUG)
                        EasLog.d("EASAppSvc", tag + ": run msg=" + pendingMessage.what);

                    // Messages 1, 4, 5 and 35 are the ones that must run before initialization, so
                    // they skip the wait.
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
                        // Builds the list at most once per process, since accountList is static.
                        // The list's monitor is held while it fills, so code that synchronizes on
                        // the list waits for it.
                        case 5:
                            if (accountList == null) {
                                accountList = new ExchangeAccountList();
                                synchronized (accountList) {
                                    initExchangeSources(accountList);
                                }
                            }
                            break;
                        // Light idle mode is passed to ScheduleManager for every active account;
                        // without a list it is only logged.
                        case 6:
                            if (accountList != null) {
                                ScheduleManager.handleLightIdleMode(appContext,
                                        accountList.getActiveAccounts(), Boolean.valueOf(true));
                                break;
                            }
                            EasLog.d("EASAppSvc", "onStart: ExchangeList is null");
                            break;

                        // Reached either when the 15000 ms delay expires or earlier through flush
                        // on a connectivity change. Either way the sync is forced, the schedule
                        // power locks taken when the schedule fired are released, and that
                        // schedule intent's start id is let go.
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
                                doScheduledSync2(syncSources, false);
                                syncSources.releaseSchedulePowerLocks();
                            }
                            stopServiceById(startId);
                            break;
                        }

                        // Same as 20, for requests that waited 5000 ms for mobile data.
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
                                doScheduledSync2(syncSources, false);
                                syncSources.releaseSchedulePowerLocks();
                            }
                            stopServiceById(startId);
                            break;
                        }

                        // A null intent or action releases the start id at once. Each action
                        // branch below decides for itself whether to release it.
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

                            // Boot handling sends missed schedules, reschedules every account and
                            // creates the boot marker.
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
                                // A short lock (EasScheduleStartService_5) is held until the
                                // account's own schedule power locks are taken, and is then
                                // released. In the wait-for-network paths below, the schedule
                                // locks stay held until message 20 or 21 runs.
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
                                // Held across the network decision below and released by whichever
                                // path ends the run.
                                exSyncSources.acquireSchedulePowerLocks();

                                // Check if autosync is enabled
                                appContext.getContentResolver();
                                // With master auto-sync off, the scheduled run ends here and frees
                                // both locks and the start id.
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
                                    // Schedule states 2 to 4 reset the power-saving alarm and
                                    // state 10 advances the smart sync stage, both before the
                                    // network check.
                                    int state = exSyncSources.syncNotifier.getMappingSchedule2();
                                    if (state >= 2 && state <= 4) {
                                        exSyncSources.syncNotifier.resetPowerSavingAlarm();
                                    } else if (state == 10) {
                                        exSyncSources.syncNotifier.increaseSmartSyncStage2();
                                    }

                                    // Check network state
                                    if (Cache.isNetworkConnected(appContext)) {
                                        //force start sync
                                        doScheduledSync2(exSyncSources, false);
                                        // Connected: the sync was forced just above, and the
                                        // schedule locks are released.
                                        exSyncSources.releaseSchedulePowerLocks();
                                        break;
                                    }
                                    // Wi-Fi switched on but not connected: a broadcast goes to
                                    // registered receivers, message 20 is delayed 15000 ms, and
                                    // the request is remembered in accountSyncer so an earlier
                                    // connectivity event can flush it. Settings.Secure.getInt
                                    // without a default throws when the setting is missing, and
                                    // the catch below handles that.
                                    if (Settings.Secure.getInt(appContext
                                        .getContentResolver(), Settings.Secure.WIFI_ON) == 1) {
                                        // Wifi is on, but not connected
                                        EasLog.i("EASAppSvc", accountId,
                                                "Schedule - Wait for Wifi network");
                                        Intent networkIntent = new Intent(
                                                "com.htc.intent.action.WIFIACTIVE");
                                        networkIntent.putExtra(
                                                "extra.com.htc.eas.wifi_active", true);
                                        networkIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                                        appContext.sendBroadcast(networkIntent);
                                        // Set true here; this is the only place in this class that
                                        // writes it.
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

                                        // Remembered so cancelDelayedMessages can run it early and
                                        // MainHandler can drop it once the delayed message fires.
                                        accountSyncer
                                              .enqueue(new AccountRequest(
                                                                accountId,
                                                                startId));
                                        break;
                                    }
                                    // Mobile data on but not connected: same handling, with
                                    // message 21 after 5000 ms and mailSyncer.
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
                                    exSyncSources.scheduleInDisconnect = true;
                                    // No network at all: these flags make
                                    // checkAutosyncWhenNetworkReady2 run the missed schedule on
                                    // the next network-ready message 50.
                                    exSyncSources.scheduleAfterReconnect = true;
                                    exSyncSources.releaseSchedulePowerLocks();
                                    stopServiceById(startId);
                                    break;
                                } catch (Exception e) {
                                    // Any exception releases the schedule locks so they are not
                                    // left held.
                                    e.printStackTrace();
                                    exSyncSources.releaseSchedulePowerLocks();
                                    break;
                                }

                            } else if ("com.htc.eas.peaktime.check.action".equals(intentAction)) {
                                // The lock is released in finally, covering both the lookup
                                // failure and a scheduler check that throws.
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
                                    syncSources.syncNotifier.checkScheduler();
                                } finally {
                                    SyncLockManager.release(wakeClient);
                                }
                                stopServiceById(startId);
                            } else if ("com.htc.intent.action.MEETING_RESPONSE_FROM_CAL"
                                    .equals(intentAction)) {
                                // The meeting response runs on its own thread, so the start id is
                                // released here without waiting for it.
                                sendResponseMeetingMail(appContext, intent);
                                stopServiceById(startId);
                            } else if ("com.htc.android.eas.syncContacts".equals(intentAction)
                                    || "com.htc.intent.action.CONTACT_DB_CORRUPT".equals(intentAction)) {
                                // Contacts can be asked for by the contacts action or by the
                                // database-corrupt action, and both take the same path.
                                handleIntentSyncContact(intent);

                            } else if ("com.htc.android.eas.syncCalendar".equals(intentAction)) {
                                handleIntentSyncCalendar(intent);

                            } else if ("com.htc.task.ACTION_REQUEST_SYNC".equals(intentAction)) {
                                handleIntentSyncTask(intent);

                            } else if ("com.htc.android.eas.syncEMail".equals(intentAction)) {
                                handleIntentSyncMail(intent);

                            } else if (intentAction.equals("com.htc.android.mail.intent.startSync")) {
                                // An id of 0 or more is looked up by id, otherwise by name.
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
                                // Without syncColls, every active source is queued without
                                // blocking.
                                if (syncColls == null) {
                                    startSync4(exSyncSources,
                                            false, true);
                                } else {
                                    // Each collection id is matched against every source. A
                                    // non-mail source that owns it gets a push-aware queueDoSync2.
                                    // The mail source queues a mail sync for the first mailbox in
                                    // calendarSource's list whose server id matches, ignoring
                                    // case.
                                    for (String syncColId : syncColls) {
                                        for (SyncOperation op : exSyncSources.syncSources) {
                                            if (op.getType() != 3) {
                                                if (op.hasCollection(syncColId)) {
                                                    queueDirectPushSync(exSyncSources,
                                                                   op.getType(), true, isFromPush);
                                                }
                                            } else {
                                                for (ContactSyncTags.Mailbox item : exSyncSources.calendarSource
                                                        .getMailboxes()) {
                                                    if (item.serverId
                                                        .equalsIgnoreCase(syncColId)) {
                                                        queueMailSync2(exSyncSources,
                                                                syncColId, false, isFromPush, null);
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                            } else if (intentAction.equals("com.htc.android.mail.intent.cancelSync")) {
                                // Looked up by id when it is 0 or more, else by a non-empty name.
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
                                // With no account found, the syncs of every account are cancelled.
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
                                // A missing extra gives source type 0.
                                byte sourceType
                                    = intent.getByteExtra("syncSourceType", (byte)0);
                                ExchangeSyncSources exSyncSources = null;
                                if (!TextUtils.isEmpty(accountName)) {
                                    exSyncSources
                                        = accountList.getAccountByName(accountName);
                                }
                                if (exSyncSources != null) {
                                    cancelSyncSource2(exSyncSources.account.accountId, sourceType);
                                }
                                stopServiceById(startId);
                            } else if (intentAction.equals("com.htc.android.mail.intent.folderUpdate")) {
                                String accountName
                                    = intent.getStringExtra("accountName");
                                // Boxed as Long; the comparison with 0 unboxes it.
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
                                // Queues a folder hierarchy request without waiting for it,
                                // passing the push flag on.
                                updateFolderHierarchy(exSyncSources.account.accountId,
                                        false, true, isFromPush);

                            } else if (intentAction.equals("com.htc.android.mail.intent.dp.restart")) {
                                // Direct push is restarted on every active account.
                                for (ExchangeSyncSources acc
                                    : accountList.getActiveAccounts()) {
                                    acc.syncNotifier.restartDirectpush(false, true);
                                }
                                stopServiceById(startId);
                            } else if ("com.htc.android.mail.eas.checkSchedule".equals(intentAction)) {
                                handleIntentCheckSchedule(intent);

                            } else if (intentAction
                                    .equals("com.htc.android.mail.eas.SettingSyncStatusChanged")
                                    || intentAction
                                            .equals(ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED)) {
                                // Accounts in schedule state 1 have push stopped first; then every
                                // account checks its schedule again, which may start push again.
                                for (ExchangeSyncSources acc
                                    : accountList.getActiveAccounts()) {
                                    if (acc.syncNotifier.getMappingSchedule2() == 1) {
                                        acc.syncNotifier.stopDirectpush2();
                                    }
                                    acc.syncNotifier.checkScheduler();
                                }
                                stopServiceById(startId);
                            } else if (intentAction.equals("com.htc.eas.deleteaccount")) {
                                // The delete runs on a new thread given this SyncThread, so this
                                // loop goes on at once.
                                new Thread(new DeleteAccountRunnable(this))
                                        .start();
                            } else if (intentAction.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
                                if (DEBUG)
                                    EasLog.d("EASAppSvc", "Get airplane mode changed"
                                                   + Cache.isWifiConnected(appContext));

                                // Syncs on every account are cancelled only if the change left no
                                // network; schedules are checked again either way.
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
                                    acc.syncNotifier.checkScheduler();
                                }

                                stopServiceById(startId);
                            } else if (intentAction.equals("com.htc.eas.checkUploadRP")) {
                                // The upload check runs on this thread, and the start id is
                                // released afterwards.
                                EasLog.i("EASAppSvc", "GET intent: ACTION_CHECK_UPLOAD_RP");
                                RecoveryPasswordHelper.checkUpload(appContext);
                                stopServiceById(startId);
                            } else if (intentAction.equals("com.htc.lockscreen.eas.recoveryPasswordChanged")) {
                                EasLog.i("EASAppSvc", "GET intent: EAS_RECOVERY_PASSWORD_CHANGED");
                                // The password is not uploaded here. It travels in a bundle on
                                // message 38, delayed 10000 ms, and is uploaded when that fires.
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
                                    // When the broadcast reports connectivity, the post-boot sync
                                    // runs if the marker exists, and syncs still waiting for Wi-Fi
                                    // or mobile data are flushed now instead of after their delay.
                                    if (!intent.getBooleanExtra(
                                            ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                                        if (DEBUG) {
                                            EasLog.d("EASAppSvc", "Network is available.");
                                        }

                                        syncAfterBoot();
                                        cancelDelayedMessages();

                                    } else {
                                        if (DEBUG) {
                                            EasLog.d("EASAppSvc", "Network is NOT available.");
                                        }
                                    }
                                }
                                // Message 50 is queued either way and carries the start id, which
                                // case 50 releases.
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
                                // Power-connected handling is passed to ScheduleManager for every
                                // active account.
                                handleIntentPowerConnected();
                                stopServiceById(startId);
                            } else if (intentAction.equals(Intent.ACTION_TIME_CHANGED)
                                    || intentAction.equals(Intent.ACTION_TIMEZONE_CHANGED)
                                    || intentAction.equals(Intent.ACTION_DATE_CHANGED)) {
                                // Any clock, time zone or date change makes every active account
                                // check its schedule again.
                                for (ExchangeSyncSources acc : accountList.getActiveAccounts()) {
                                    acc.syncNotifier.checkScheduler();
                                }
                                stopServiceById(startId);

                            } else if (intentAction.equals("com.htc.task.permission.TaskSource.ACTION_GRANTED")) {
                                if (DEBUG) {
                                    EasLog.d("EASAppSvc",
                                            "Tasks DB is ready");
                                }
                                // reset the collectionID
                                for (ExchangeSyncSources account : accountList.getActiveAccounts()) {
                                    // A missing stored task collection id disables the source held
                                    // in mailSource; a found one enables it and sets that id. Push
                                    // in schedule state 1 is then stopped and restarted.
                                    String collectionId
                                        = account.mailSource.readColId();
                                    if (collectionId == null) {
                                        EasLog.e("EASAppSvc",
                                                "FOTA : there is no Tasks Collection ID");
                                        account.mailSource.setEnabled(false);
                                    } else {
                                        account.mailSource.setEnabled(true);
                                        account.mailSource.setColId(collectionId);
                                    }

                                    if (account.syncNotifier.getMappingSchedule2() == 1) {
                                        account.syncNotifier.stopDirectpush2();
                                        account.syncNotifier.restartDirectpush(false, true);
                                    }
                                }
                                stopServiceById(startId);
                            } else if (intentAction.equals("com.htc.android.mail.intent.action.MAIL_LAUNCH")) {
                                // With foreground push on, message 36 is delayed 2000 ms; case 36
                                // then checks whether mail is in the foreground before starting
                                // the one-minute checker. Otherwise only accounts in schedule
                                // state 10 check their schedule.
                                if (screenOffEnabled) {
                                    Message message = new Message();
                                    message.what = 36;
                                    mainHandler.addDelayedRequest(message, 2000L);
                                } else {
                                    for (ExchangeSyncSources account : accountList.getActiveAccounts()) {
                                        if (account.syncNotifier.getMappingSchedule2()
                                                == 10) {
                                            account.syncNotifier.checkScheduler();
                                        }
                                    }
                                }
                                stopServiceById(startId);

                            } else if (intentAction
                                    .equals("com.htc.android.mail.eassvc.account.CREATE")) {
                                // The intent extras are used as the option bundle.
                                // forceDisplayName avoids a duplicate-name failure, and
                                // needAuthFailNotification turns on the failure notification. No
                                // folder request is made on this path.
                                Bundle bundle = intent.getExtras();
                                bundle.putBoolean("forceDisplayName", true);
                                bundle.putBoolean("needAuthFailNotification", true);
                                bundle.putBoolean("needAuthFailNotification", true);
                                addAccount2(bundle, false);
                                stopServiceById(startId);

                            } else if (intentAction
                                    .equals("com.htc.android.mail.eassvc.account.mdm.CREATE")) {
                                // MDM
                                handleIntentMDMCreateAccount(intent);
                                // The MDM create and delete requests run on this thread, and their
                                // start ids are released afterwards.
                                stopServiceById(startId);
                            } else if (intentAction
                                    .equals("com.htc.android.mail.eassvc.account.mdm.DELETE")) {
                                // MDM
                                handleIntentMDMDeleteAccount(intent);
                                stopServiceById(startId);
                            } else if (intentAction.
                                    equals("com.htc.android.mail.eassvc.device.mdm.GET_ID")) {
                                handleIntentMDMReport();
                                stopServiceById(startId);

                            } else if (intentAction.
                                       equals(Intent.ACTION_PACKAGE_ADDED)) {
                                handleIntentPackageAdded(intent);
                                stopServiceById(startId);

                            } else if (intentAction.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                                handleIntentPackageRemoved(intent);
                                stopServiceById(startId);

                            } else {
                                // Unknown actions still release their start id so the service can
                                // stop.
                                stopServiceById(startId);
                            }

                            break;
                        }

                        case 35:
                            // Ends the loop after this pass.
                            stopped = true;
                            break;
                        case 36:
                            // Starts the one-minute checker and reschedules only if mail is still
                            // in the foreground when the delay ends.
                            if (EasCommonUtil.isMailInForeground(appContext)) {
                                startForegroundPushChecker();
                                for (ExchangeSyncSources acc : accountList.getActiveAccounts()) {
                                    acc.syncNotifier.checkScheduler();
                                }
                            }
                            break;
                        case 37:
                            // Queued by the screen-off receiver; every active account checks its
                            // schedule again.
                            for (ExchangeSyncSources acc : accountList.getActiveAccounts()) {
                                acc.syncNotifier.checkScheduler();
                            }
                            break;
                        case 38: {
                            // A message without data only logs; otherwise the password goes to
                            // RecoveryPasswordHelper with the controller.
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
                            // Failed syncs are requested again only when the network is really up.
                            if (Cache.isNetworkConnected(appContext)) {
                                checkAutosyncWhenNetworkReady2();
                            }
                            // A start id of 0 means none was attached, so nothing is released.
                            if (pendingMessage.arg1 != 0) {
                                stopServiceById(pendingMessage.arg1);
                            }
                            // Schedules are checked again for every account in state 1, and for
                            // the others only while Wi-Fi is connected.
                            for (ExchangeSyncSources acc : accountList.getAccounts()) {
                                if (acc.syncNotifier.getMappingSchedule2() == 1) {
                                    acc.syncNotifier.checkScheduler();
                                    continue;
                                }
                                if (Cache.isWifiConnected(appContext)) {
                                    acc.syncNotifier.checkScheduler();
                                }
                            }
                            break;

                        default:
                            break;
                    }
                } catch (InterruptedException e) {
                    // Interrupted out of take(), for example by stopRunning; the loop then checks
                    // stopped.
                    EasLog.e("EASAppSvc", tag + ": stop running");
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Messages taken here are either newly built ones or MainHandler's copies,
                    // never a Looper-owned original, so recycling them here does not return one
                    // message to the pool twice.
                    if (pendingMessage != null) {
                        pendingMessage.recycle();
                        pendingMessage = null;
                    }
                }
            }
        }

		/**
		 * Flushes a network wait list only while the handler still holds its delayed message.
		 * Requests whose 20 or 21 already fired were removed by MainHandler and are not run again.
		 */
		private void cancelDelayedMessages() {
			if (handler.hasMessages(20)) {
				if (DEBUG) EasLog.debug("EASAppSvc", "Cancel all wifi-delayed messages, handle it directly.");
				accountSyncer.flush();
			}

			if (handler.hasMessages(21)) {
				if (DEBUG) EasLog.debug("EASAppSvc", "Cancel all 3G-delayed messages, handle it directly.");
				mailSyncer.flush();
			}
		}

		/**
		 * obj is compared by identity, not with equals.
		 */
		protected boolean messagesEqual(Message pendingMessage, Message msg) {
			return pendingMessage.what == msg.what && pendingMessage.arg1 == msg.arg1 && pendingMessage.arg2 == msg.arg2
			        && pendingMessage.obj == msg.obj;
		}

		private void handleIntentBootCompleted() throws PendingIntent.CanceledException {
			if (EasLog.debugEnabled) EasLog.debug("EASAppSvc", "> handleIntentBootCompleted");
			// Sources whose next sync time passed while the device was off get their sync intent
			// sent now. nextSyncTime is then reset to Long.MIN_VALUE before reschedule, so every
			// source gets a fresh schedule after boot, and push starts or stops to match it.
			long now = new Date().getTime();
			// getScheduledSyncIntent().send() can throw PendingIntent.CanceledException. That
			// leaves this method, skipping the remaining accounts and the boot marker, and run()'s
			// general catch prints it.
			for (ExchangeSyncSources source : accountList.getActiveAccounts()) {
				if (source.lastSyncTime < now) {
					if (DEBUG) EasLog.debug("EASAppSvc", source, "send schedule when boot");
					source.syncNotifier.getScheduledSyncIntent().send();
				}
				source.lastSyncTime = Long.MIN_VALUE;
				source.syncNotifier.checkScheduler();
			}
			// If the device booted on power, the power-connected handling runs for every active
			// account as well.
			if (Timer.isPowerConnected(appContext)) {
				ScheduleManager.handlePowerConnected(accountList.getActiveAccounts());
			}
			// The marker makes the first connectivity event with a network run a scheduled sync
			// for each active account.
			createBootFile();
			if (EasLog.debugEnabled) EasLog.debug("EASAppSvc", "< handleIntentBootCompleted");
		}

		/**
		 * Called by the one-minute alarm. Once mail leaves the foreground, the alarm is cancelled
		 * and each account checks its schedule again; while mail stays in front nothing changes.
		 */
		private void handleIntentForegroundPushCheck() {
			if (EasLog.debugEnabled) EasLog.debug("EASAppSvc", "> handleIntentForegroundPushCheck");
			if (!EasCommonUtil.isMailInForeground(appContext)) {
				if (DEBUG) EasLog.debug("EASAppSvc", "handleIntentForegroundPushCheck: background");
				stopForegroundPushChecker();
				for (ExchangeSyncSources source : accountList.getActiveAccounts()) {
					source.syncNotifier.checkScheduler();
				}
			} else if (DEBUG) {
				EasLog.debug("EASAppSvc", "handleIntentForegroundPushCheck: foreground");
			}
			if (EasLog.debugEnabled) EasLog.debug("EASAppSvc", "< handleIntentForegroundPushCheck");
		}

		/**
		 * Power connected: ScheduleManager adjusts every active account.
		 */
		private void handleIntentPowerConnected() {
			if (EasLog.debugEnabled) {
				EasLog.debug("EASAppSvc", "handleIntentPowerConnected: " + Timer.isPowerConnected(appContext));
			}
			ScheduleManager.handlePowerConnected(accountList.getActiveAccounts());
		}

		/**
		 * The option bundle comes from MdmHelper; no folder request is made.
		 */
		private void handleIntentMDMCreateAccount(Intent intent) {
			if (intent == null) {
				EasLog.warn("EASAppSvc", "handleIntentMDMCreateAccount: intent is null");
			} else {
				EasLog.info("EASAppSvc", "handleIntentMDMCreateAccount");
				addAccount2(MdmHelper.toAccountBundle(intent), false);
			}
		}

		/**
		 * Looks the account up by its address and reports success only when deleteAccount returns
		 * true. An unknown address gives id -1, and the result is sent with that id.
		 */
		private void handleIntentMDMDeleteAccount(Intent intent) {
			EasLog.warn("EASAppSvc", "handleIntentMDMDeleteAccount");
			if (intent == null) {
				EasLog.warn("EASAppSvc", "handleIntentMDMDeleteAccount: intent is null");
			} else {
				try {
					String emailAddress = intent.getStringExtra("emailAddr");
					int result = MdmHelper.RESULT_FAILURE;
					// Exceptions from lookup, delete or reporting are printed, and then no result
					// is sent.
					long accountId = getAccountId2(emailAddress);
					MdmHelper.sendDeleteResult(intent,
					        deleteAccount(accountId, false, (ExchangeSyncSources) null) ? MdmHelper.RESULT_SUCCESS : result,
					        appContext, accountId);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		private void handleIntentMDMReport() {
			MdmHelper.report(appContext);
		}

		/**
		 * Without an account name, every active account is synced without blocking, skipping
		 * manual-schedule accounts unless the intent asks for a manual sync. With a name, only
		 * that active account is synced. Unlike calendar, no roaming check is made here.
		 */
		private void handleIntentSyncContact(Intent intent) {
			if (intent == null) {
				return;
			}
			String accountName = intent.getStringExtra("extra.eas.account_name");
			boolean syncManually = intent.getBooleanExtra("com.htc.eas.extra.sync_manually", false);
			if (DEBUG) EasLog.debug("EASAppSvc", "> handleIntentSyncContact: manually=" + syncManually);
			if (accountName == null) {
				for (ExchangeSyncSources source : accountList.getActiveAccounts()) {
					// schedule mode 0 means manual sync only
					if (!syncManually && source.options.syncSchedule == 0) {
						EasLog.info("EASAppSvc", "handleIntentSyncContact: schedule is manually, skip");
						continue;
					}
					syncContacts2(source.account.accountId, false, (Bundle) null);
				}
			} else {
				// Only active accounts are found by name, so an account being deleted is skipped.
				ExchangeSyncSources source = accountList.getActiveAccountByName(accountName);
				if (source == null) {
					if (DEBUG) EasLog.debug("EASAppSvc", "handleIntentSyncContact: account already delete, skip");
				} else if (!syncManually && source.options.syncSchedule == 0) {
					EasLog.info("EASAppSvc", "handleIntentSyncContact: account schedule is manually, skip");
				} else {
					syncContacts2(source.account.accountId, false, (Bundle) null);
				}
			}
			if (DEBUG) EasLog.debug("EASAppSvc", "< handleIntentSyncContact");
		}

		/**
		 * Same selection rules as contacts, plus a roaming check. It treats the sync as manual
		 * unless sync_when_open is set, so syncs started when the app opens are the ones subject
		 * to the roaming policy.
		 */
		private void handleIntentSyncCalendar(Intent intent) {
			if (intent == null) {
				return;
			}
			String accountName = intent.getStringExtra("extra.eas.account_name");
			long eventId = intent.getLongExtra("com.htc.eas.extra.calendar.event_id", 0L);
			boolean syncManually = intent.getBooleanExtra("com.htc.eas.extra.sync_manually", false);
			boolean syncWhenOpen = intent.getBooleanExtra("com.htc.eas.extra.sync_when_open", false);
			if (DEBUG) EasLog.debug("EASAppSvc", "> handleIntentSyncCalendar: eventId=" + eventId);
			if (accountName == null) {
				for (ExchangeSyncSources source : accountList.getActiveAccounts()) {
					if (!syncManually && source.options.syncSchedule == 0) {
						EasLog.info("EASAppSvc", "handleIntentSyncCalendar: schedule is manually, skip");
						continue;
					}
					// Trace: sync_when_open false passes true as the manual flag and always
					// proceeds; true passes false and lets Cache decide.
					if (isAllowToSyncWhenRoaming(source.account.accountId, !syncWhenOpen)) {
						syncCalendar2(source.account.accountId, false, (Bundle) null);
						continue;
					}
					if (DEBUG) EasLog.debug("EASAppSvc", "Abort Sync Calendar due to Roaming Policy:1");
				}
			} else {
				ExchangeSyncSources source = accountList.getActiveAccountByName(accountName);
				if (source == null) {
					if (DEBUG) {
						EasLog.debug("EASAppSvc", "EASManager.INTENT_SYNC_CALENDAR: account already delete, skip");
					}
				} else if (!syncManually && source.options.syncSchedule == 0) {
					EasLog.info("EASAppSvc", "handleIntentSyncCalendar: account schedule is manually, skip");
				} else if (isAllowToSyncWhenRoaming(source.account.accountId, !syncWhenOpen)) {
					syncCalendar2(source.account.accountId, false, (Bundle) null);
				} else if (DEBUG) {
					EasLog.debug("EASAppSvc", "Abort Sync Calendar due to Roaming Policy:2");
				}
			}
			if (DEBUG) EasLog.debug("EASAppSvc", "< handleIntentSyncCalendar");
		}

		/**
		 * Same selection rules as contacts, for type 4.
		 */
		private void handleIntentSyncTask(Intent intent) {
			if (intent == null) {
				return;
			}
			intent.getStringExtra("com.htc.extra.task.ACCOUNT_TYPE");
			String accountName = intent.getStringExtra("com.htc.extra.task.account");
			boolean syncManually = intent.getBooleanExtra("com.htc.extra.task.sync_manually", false);
			// Every request is marked isRefreshFromTaskApp, so a missing task collection is
			// reported back as a failed refresh.
			Bundle options = new Bundle();
			options.putBoolean("isRefreshFromTaskApp", true);
			if (DEBUG) EasLog.debug("EASAppSvc", "> handleIntentSyncTask");
			if (accountName == null) {
				for (ExchangeSyncSources source : accountList.getActiveAccounts()) {
					if (!syncManually && source.options.syncSchedule == 0) {
						if (DEBUG) {
							EasLog.debug("EASAppSvc", "com.htc.task.ACTION_REQUEST_SYNC : schedule is manually, skip");
						}
						continue;
					}
					syncTask2(source.account.accountId, false, options);
				}
			} else {
				ExchangeSyncSources source = accountList.getActiveAccountByName(accountName);
				if (source == null) {
					if (DEBUG) EasLog.debug("EASAppSvc", "com.htc.task.source account already delete, skip");
				} else if (!syncManually && source.options.syncSchedule == 0) {
					if (DEBUG) {
						EasLog.debug("EASAppSvc", "com.htc.task.ACTION_REQUEST_SYNC : schedule is manually, skip");
					}
				} else {
					syncTask2(source.account.accountId, false, options);
				}
			}
			if (DEBUG) EasLog.debug("EASAppSvc", "< handleIntentSyncTask");
		}

		/**
		 * An unknown account is logged and ignored.
		 */
		private void handleIntentSyncMail(Intent intent) {
			if (intent == null) {
				return;
			}
			long accountId = intent.getLongExtra("accountId", -1L);
			long mailboxId = intent.getLongExtra("mailboxId", -1L);
			if (accountList.getAccountById(accountId) == null) {
				EasLog.error("EASAppSvc", accountId, "handleIntentSyncMail: cannot find exchange account");
				return;
			}
			if (DEBUG) EasLog.debug("EASAppSvc", accountId, "> handleIntentSyncMail: mailbox=" + mailboxId);
			// A mailbox id is turned into its server collection id through ExchangeUtil; without a
			// mailbox id the account's default mail sync is queued. Both are non-blocking and
			// unscheduled (order -3).
			if (-1L != mailboxId) {
				String collectionId = ExchangeUtil.getMailboxSvrIdbyMailboxId(mailboxId, appContext.getContentResolver());
				if (collectionId == null) {
					EasLog.error("EASAppSvc", accountId, "handleIntentSyncMail: collId is null, mailboxId=" + mailboxId);
					return;
				}
				queueMailSync2(accountList.getAccountById(accountId), collectionId, false, false, null);
			} else {
				if (DEBUG) EasLog.debug("EASAppSvc", accountId, "handleIntentSyncMail: startSyncEMail");
				queueDefaultMailSync(accountList.getAccountById(accountId), false);
			}
			if (DEBUG) EasLog.debug("EASAppSvc", accountId, "< handleIntentSyncMail");
		}

		/**
		 * Any package whose data string contains the task package name enables the task source on
		 * every active account again.
		 */
		private void handleIntentPackageAdded(Intent intent) {
			if (DEBUG) EasLog.info("EASAppSvc", "handleIntentPackageAdded");
			String dataString = intent.getDataString();
			if (dataString != null && dataString.contains("com.htc.task")) {
				for (ExchangeSyncSources source : accountList.getActiveAccounts()) {
					source.mailSource.setEnabled(true);
				}
			} else {
				EasLog.warn("EASAppSvc", "handleIntentPackageAdded: other AP." + dataString);
			}
		}

		/**
		 * For the task package, type 4 syncs are cancelled first and the source is then disabled
		 * on every active account.
		 */
		private void handleIntentPackageRemoved(Intent intent) {
			if (DEBUG) EasLog.debug("EASAppSvc", "handleIntentPackageRemoved");
			String dataString = intent.getDataString();
			if (dataString != null && dataString.contains("com.htc.task")) {
				for (ExchangeSyncSources source : accountList.getActiveAccounts()) {
					syncManager.cancelSyncSource(source, 4);
					source.mailSource.setEnabled(false);
				}
			} else {
				EasLog.warn("EASAppSvc", "handleIntentPackageRemoved: other AP." + dataString);
			}
		}

		/**
		 * An id that is missing or not in the list is only logged.
		 */
		private void handleIntentCheckSchedule(Intent intent) {
			long accountId = intent.getLongExtra("extra.htc.eas.account_id", -1L);
			if (DEBUG) EasLog.debug("EASAppSvc", accountId, "handleIntentCheckSchedule");
			ExchangeSyncSources source = accountList.getAccountById(accountId);
			if (source == null) {
				EasLog.error("EASAppSvc", accountId, "handleIntentCheckSchedule: ExchangeSyncSource is null");
			} else {
				source.syncNotifier.checkScheduler();
			}
		}

		/**
		 * Requests waiting for one network type, each keyed by the start id of its schedule
		 * intent. An entry leaves when its delayed message fires (removeByStartId) or all at once
		 * through flush. The methods are synchronized because onCreate's thread and the sync
		 * thread both touch the list.
		 */
		private class DelayMsgQueue {
			int msgWhat = 0;
			LinkedList<AccountRequest> queue = null;
			MainHandler handler = null;

			public DelayMsgQueue(MainHandler handler, int what) {
				this.handler = handler;
				msgWhat = what;
				queue = new LinkedList<AccountRequest>();
			}

			/**
			 * Only records the request; the delayed message that matches it is posted separately
			 * by the caller.
			 */
			public synchronized void enqueue(AccountRequest req) {
				if (DEBUG)
					EasLog.debug("EASAppSvc", msgWhat + " Add a delay msg: " + req.toString());
				queue.add(req);
			}

			/**
			 * Removes only the first entry with that start id.
			 */
			public synchronized void removeByStartId(int startId) {
				if (DEBUG)
					EasLog.debug("EASAppSvc", msgWhat + " remove startId: " + startId);
				int size = queue.size();
				for (int i = 0; i < size; i++) {
					if (startId == queue.get(i).getStartId()) {
						queue.remove(i);
						break;
					}
				}
			}

			// Drops the pending delayed messages and hands every queued request to the thread at once.
			public synchronized void flush() {
				if (DEBUG)
					EasLog.debug("EASAppSvc", "flush delayMsgList " + msgWhat);
				// The delayed messages are removed first so they do not fire later for requests
				// already handed over here.
				handler.removeMessages(msgWhat);
				Message msg;
				for (AccountRequest req : queue) {
					msg = handler.obtainMessage(msgWhat);
					msg.obj = req.getAccountId4();
					msg.arg1 = req.getStartId();
					// The new messages go straight into the thread queue and are handled as 20 or
					// 21 on later passes.
					addRequestIfAbsent(msg);
				}
				queue.clear();
			}
		}

		/**
		 * Pairs an account with the start id of its schedule intent, so that id can be released
		 * after the delayed sync.
		 */
		private class AccountRequest {
			private long accountId;
			private int startId;

			public AccountRequest(long aid, int sid) {
				accountId = aid;
				startId = sid;
			}

			public long getAccountId4() {
				return accountId;
			}

			public int getStartId() {
				return startId;
			}

			@Override
			public String toString() {
				return "accountId: " + accountId + ", startId: " + startId;
			}
		}}



	/**
	 * System account hooks. Removal and add wait for initialization and then go through this
	 * service; every other authenticator call returns null.
	 */
	class AccountAuthenticator extends AbstractAccountAuthenticator {

		public AccountAuthenticator(Context context) {
			super(context);
		}

		@Override
		public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response, Account account)
		        throws NetworkErrorException {
			// If the service is destroyed before init completes, a bundle with result -1 and
			// booleanResult true comes back instead of the default answer.
			if (!waitForInitComplete()) {
				Bundle result = new Bundle();
				result.putInt("extra.htc.eas.result", -1);
				result.putBoolean("booleanResult", true);
				return result;
			}
			// Local data is deleted first, then super.getAccountRemovalAllowed gives its default
			// answer.
			long accountId = getAccountId2(account.name);
			deleteAccount(accountId, false, (ExchangeSyncSources) null);
			return super.getAccountRemovalAllowed(response, account);
		}

		@Override
		public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures,
		        Bundle options) {
			Bundle result = null;
			// Same destroyed-before-init answer as in removal.
			if (!waitForInitComplete()) {
				result = new Bundle();
				result.putInt("extra.htc.eas.result", -1);
				result.putBoolean("booleanResult", true);
				return result;
			}
			EasLog.debug("EASAppSvc", "EasAuthenticator.addAccount");
			// With both credentials present, the account is created directly, folder request
			// included.
			if (options != null && options.containsKey("password") && options.containsKey("username")) {
				result = addAccount2(options, true);
			} else {
				// Otherwise the result asks the platform to open the setup screen, passing the
				// response so that screen can finish the flow.
				result = new Bundle();
				Intent i = new Intent();
				i.setClassName("com.htc.android.mail", "com.htc.android.mail.easclient.ExchangeSvrSetting");
				i.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
				i.putExtra("intent.eas.mode.wizard", true);
				if (options != null) {
					// CallingActivity defaults to 96 when the options do not set it.
					i.putExtra("CallingActivity", options.getInt("CallingActivity", 96));
				}
				result.putParcelable(AccountManager.KEY_INTENT, i);
			}
			return result;
		}

		@Override
		public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
			return null;
		}

		@Override
		public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
			return null;
		}

		@Override
		public String getAuthTokenLabel(String authTokenType) {
			return null;
		}

		@Override
		public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
			return null;
		}

		@Override
		public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
			return null;
		}

		@Override
		public Bundle confirmCredentials(AccountAuthenticatorResponse r, Account a, Bundle o) {
			return null;
		}
	}
}
