/*
 * Keeps a push-mail connection per account running in a background service and moves each account
 * between stopped, push, polling, idle and short-push states. Callers use the static helpers
 * (startDp, the stop variants, receiveHuxSms, the network notices and the alarms), and most of
 * them end in a start command to this service. onStartCommand maps each action to a Runnable and
 * posts it to one shared handler thread, so every state transition runs in order on that thread.
 * Each account has a DpContext in the shared DpContextStore, and its current HuxState decides what
 * an event does: exit the old state, pick the next one from network and settings, enter it, then
 * record it. When every context is back in the stop state, the service unregisters its receivers
 * and stops itself.
 */
package com.htc.android.mail.mailservice;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.Logger;
import com.htc.android.mail.MailSettings;
import com.htc.android.mail.MailUtils;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.server.Server;
import com.htc.android.mail.server.ServerPool;
import com.htc.android.mail.util.ListResult;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Runs only as a started service, since onBind returns null. State shared between commands lives
 * in contextStore and the two receiver fields and is changed by runnables on the handler thread.
 * The exception is the started flag, which only onStartCommand touches, on the main thread.
 */
public class DirectPushService extends Service
{
    private static final String TAG = "DirectPushService";

    /**
     * One handler serves the whole process because DirectPushHandler.getInstance is static. A
     * recreated service instance posts to the same thread as the old one, so runnables from both
     * instances still run one at a time.
     */
    private Handler handler = DirectPushHandler.getInstance();

    /**
     * Per-account contexts. Runnables keep a direct reference to this store, so they still work on
     * it after the service object they hold weakly has been destroyed. A new service instance
     * starts with a new, empty store.
     */
    private DpContextStore contextStore = new DpContextStore();
    /**
     * Built in onCreate and posted once, by the first onStartCommand, to bring push back for a
     * qualifying account read from the provider.
     */
    private InitialDirectPushRunnable initRunnable;

    /**
     * Guards the one-time posting of initRunnable; it is never reset, so later commands skip the
     * initial scan for the life of this instance.
     */
    private boolean started = false;

    /**
     * Registered by StartDpRunnable, and also by ReceiveHuxSmsRunnable, when every context is
     * stopped; StopDpRunnable unregisters it and sets it back to null once every context is
     * stopped again, so null means not registered.
     */
    private NetworkStateReceiver networkReceiver = null;

    /**
     * Registered only by StartDpRunnable and cleared with the network receiver by StopDpRunnable;
     * while it is null, broadcasts from sendStopDpBroadcast reach no receiver of this service.
     */
    private StopDpReceiver stopReceiver = null;

    @Override
    public void onCreate()
    {
        if (MailSettings.debugLog)
            Logger.debug(TAG, "onCreate");

        super.onCreate();

        initRunnable = new InitialDirectPushRunnable(this, contextStore);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Held only while the command is dispatched. Each posted runnable takes its own wake lock
        // when it runs, so the wait between posting and running is not covered by this one.
        PowerManager.WakeLock wakeLock = null;
        try
        {
            wakeLock = acquireWakeLock(this, "onStartCommand_0");

            if (MailSettings.debugLog)
                Logger.debug(TAG, "onStartCommand: intent: " + intent + ", flags: " + flags + ", startId: " + startId);

            // On the first command after creation, the initial scan is posted before this
            // command's own runnable, so it runs first on the handler thread. It carries the first
            // command's startId, so its stopSelf only stops the service if no later command has
            // arrived by the time it runs.
            if (!started)
            {
                started = true;
                initRunnable.setStartId(startId);

                handler.post(initRunnable);
            }

            if (intent != null)
            {
                // Each branch wraps its work in a Runnable that carries this startId.
                // stopSelf(startId) only stops the service when startId is the most recent one it
                // was given, so a runnable posted for an older command cannot stop a service that
                // has newer commands pending.
                if ("com.htc.android.mail.intent.action.ACTION_START_DP".equals(intent.getAction()))
                {
                    long accountId = intent.getLongExtra("accountId", -1);
                    // Long.MAX_VALUE asks for every account. The loop does not start them here: it
                    // calls startDp for each non-null account with a protocol other than 4 and a
                    // poll frequency of 9. startDp sends one new ACTION_START_DP per account, with
                    // the account's own id or the shared hux id for protocol 6, and a later
                    // command handles each.
                    if (accountId == Long.MAX_VALUE)
                    {
                        Account[] accounts = AccountPool.AccountPoolInstance.getInstance(this).getAccounts(this);
                        if (accounts != null)
                        {
                            for (Account a : accounts)
                            {
                                if (a != null)
                                {
                                    if (a.getProtocol() != 4)
                                    {
                                        // for item arrive
                                        if (a.getPollFrequency(this) == 9)
                                            startDp(this, a.getAccountId());
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        // For a single id, the runnable gets the account's DpContext, created in
                        // the stop state if absent, and tells its current state to start.
                        StartDpRunnable rb = new StartDpRunnable(startId, this, contextStore, accountId);
                        handler.post(rb);
                    }

                    // Queues a check command after the start work. The service then stops itself
                    // if no context ended up outside the stop state, for instance when the loop
                    // above found no account to start.
                    checkService(this);
                }
                else if ("com.htc.android.mail.intent.action.ACTION_STOP_DP".equals(intent.getAction()))
                {
                    // The id comes from the extra, or -1 if it is missing. The stop intents built
                    // by stopDp carry no isForce extra, because the force decision is already
                    // taken before the intent is sent.
                    long accountId = intent.getLongExtra("accountId", -1);
                    StopDpRunnable runnable = new StopDpRunnable(startId, this, contextStore, accountId);
                    handler.post(runnable);
                }
                else if ("com.htc.android.mail.intent.action.ACTION_RESTART_DP".equals(intent.getAction()))
                {
                    long accountId = intent.getLongExtra("accountId", -1);
                    // For all accounts, every non-null account with a protocol other than 4 is
                    // first force-stopped, then startDp is called for each account. Both calls
                    // issue new start commands, so every stop reaches the handler thread before
                    // the starts. startDp skips accounts whose poll frequency is not 9, so only
                    // push accounts come back.
                    if (accountId == Long.MAX_VALUE)
                    {
                        Account[] accounts = AccountPool.AccountPoolInstance.getInstance(this).getAccounts(this);
                        if (accounts != null)
                        {
                            for (Account a : accounts)
                                if (a != null && a.getProtocol() != 4)
                                {
                                    forceStopDp(this, a.getAccountId());
                                }

                            for (Account a : accounts)
                            {
                                startDp(this, a.getAccountId());
                            }
                        }
                    }
                    else
                    {
                        // A restart alarm for one account lands here. Stopping and then starting
                        // queues a STOP_DP and then a START_DP command, so the push state exits,
                        // closing its listener and cancelling its alarm, and is entered again with
                        // a new connection.
                        forceStopDp(this, accountId);
                        startDp(this, accountId);
                    }
                }
                else if ("com.htc.android.mail.intent.action.ACTION_SCHEDULE_SYNC".equals(intent.getAction()))
                {
                    long accountId = ContentUris.parseId(intent.getData());

                    ScheduleSyncRunnable runnable = new ScheduleSyncRunnable(startId, this, contextStore, accountId);
                    handler.post(runnable);
                }
                else if ("com.htc.android.mail.intent.action.ACTION_CHECK_SERIVCE".equals(intent.getAction()))
                {
                    CheckServiceRunnable runnable = new CheckServiceRunnable(startId, this, contextStore);
                    handler.post(runnable);
                }
                else if ("com.htc.android.mail.intent.action.ACTION_NETWORK_CONNECTED".equals(intent.getAction()))
                {
                    // The state change is posted first, then a check command, so the check sees
                    // the states the network event produced.
                    NetworkConnectedRunnable runnable = new NetworkConnectedRunnable(startId, this, contextStore);
                    handler.post(runnable);

                    CheckServiceRunnable runnable2 = new CheckServiceRunnable(startId, this, contextStore);
                    handler.post(runnable2);
                }
                else if ("com.htc.android.mail.intent.action.ACTION_NETWORK_DISCONNECTED".equals(intent.getAction()))
                {
                    NetworkDisconnectedRunnable runnable = new NetworkDisconnectedRunnable(startId, this, contextStore);
                    handler.post(runnable);

                    CheckServiceRunnable runnable2 = new CheckServiceRunnable(startId, this, contextStore);
                    handler.post(runnable2);
                }
                else if ("com.htc.android.mail.intent.action.ACTION_CHANGE_TO_IDLE".equals(intent.getAction()))
                {
                    // Ids of zero or below are not passed on, but the check command is still
                    // queued.
                    long accountId = ContentUris.parseId(intent.getData());
                    if (accountId > 0)
                    {
                        ChangeToIdleRunnable runnable = new ChangeToIdleRunnable(startId, this, contextStore, accountId);
                        handler.post(runnable);
                    }

                    CheckServiceRunnable runnable2 = new CheckServiceRunnable(startId, this, contextStore);
                    handler.post(runnable2);
                }
                else if ("com.htc.android.mail.intent.action.ACTION_RECEIVE_HUX_SMS".equals(intent.getAction()))
                {
                    long accountId = intent.getLongExtra("accountId", -1);
                    // receiveHuxSms always puts an id in the intent. A missing extra reads as -1,
                    // and then only the check runs.
                    if (accountId != -1)
                    {
                        ReceiveHuxSmsRunnable runnable = new ReceiveHuxSmsRunnable(startId, this, contextStore, accountId);
                        handler.post(runnable);
                    }

                    CheckServiceRunnable runnable2 = new CheckServiceRunnable(startId, this, contextStore);
                    handler.post(runnable2);
                }
                else if ("com.htc.android.mail.intent.action.ACTION_ADDITIONAL_SYNC_WHEN_ERROR".equals(intent.getAction()))
                {
                    // The error-retry intent carries its id in the data URI, read the same way as
                    // for the schedule-sync alarm.
                    long accountId = ContentUris.parseId(intent.getData());

                    AdditionalSyncWhenErrorRunnable runnable = new AdditionalSyncWhenErrorRunnable(startId, this, contextStore, accountId);
                    handler.post(runnable);

                    CheckServiceRunnable runnable2 = new CheckServiceRunnable(startId, this, contextStore);
                    handler.post(runnable2);
                }
                else if ("com.htc.android.mail.intent.action.ACTION_HANDLE_PUSH_MAIL_SYNC_ERROR".equals(intent.getAction()))
                {
                }
                else if ("com.htc.android.mail.intent.action.ACTION_CLEAR_PUSH_MAIL_SYNC_ERROR".equals(intent.getAction()))
                {
                }
                else
                {
                    // Any other action, including one this service does not know, only runs the
                    // check.
                    CheckServiceRunnable runnable = new CheckServiceRunnable(startId, this, contextStore);
                    handler.post(runnable);
                }
            }
            else
            {
                // A null intent also only runs the check, which stops the service unless a context
                // is still active.
                CheckServiceRunnable runnable = new CheckServiceRunnable(startId, this, contextStore);
                handler.post(runnable);
            }

            // Returns the base class's default start mode.
            return super.onStartCommand(intent, flags, startId);
        }
        finally
        {
            // Runs even if dispatch throws; releaseWakeLock skips a null or unheld lock.
            releaseWakeLock(wakeLock, "onStartCommand_0");
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    /**
     * Cancels a pending schedule-sync alarm. PendingIntent matching compares action, data URI and
     * component but not extras, and every alarm here uses request code 0. The per-account URI is
     * therefore the only thing that keeps one account's alarm apart from another's, and this
     * intent must be built exactly as addScheduleSyncAlarm builds it.
     */
    private static void cancelScheduleSyncAlarm(Context context, long accountId)
    {
        if (MailSettings.debugLog)
            Logger.debug(TAG, "cancelScheduleSyncAlarm, accountId: " + accountId);

        Intent intent = new Intent("com.htc.android.mail.intent.action.ACTION_SCHEDULE_SYNC", Uri
                .parse("content://mail/accounts/" + accountId));

        intent.setClassName("com.htc.android.mail", "com.htc.android.mail.mailservice.DirectPushService");

        // With flags 0, getService returns the matching PendingIntent if one exists or creates a
        // new one. cancel removes any alarm that was set with a matching PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        am.cancel(pendingIntent);
    }

    /**
     * Sets a one-shot alarm that wakes the device on the elapsed-realtime clock. When it fires,
     * Android starts this service with ACTION_SCHEDULE_SYNC for the account, and
     * ScheduleSyncRunnable handles it.
     */
    private static void addScheduleSyncAlarm(Context context, long accountId, long delay)
    {
        if (MailSettings.debugLog)
            Logger.debug(TAG, "addScheduleSyncAlarm, accountId: " + accountId + ", delay: " + delay);

        Intent intent = new Intent("com.htc.android.mail.intent.action.ACTION_SCHEDULE_SYNC", Uri
                .parse("content://mail/accounts/" + accountId));

        intent.setClassName("com.htc.android.mail", "com.htc.android.mail.mailservice.DirectPushService");

        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent, and AlarmManager.set replaces any
        // earlier alarm for that same PendingIntent. Each account therefore has at most one
        // pending schedule-sync alarm, and a second call moves its time instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Example: a delay of 900000 ms set when elapsedRealtime is 1,000,000 fires at 1,900,000
        // ms since boot, counting time spent asleep.
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, pendingIntent);
    }

    /**
     * Stores the flag on the pooled Account for this id through setPushEnabled2. If no account
     * exists for the id, nothing happens.
     */
    private static void setUnhandledSmsExisted(Context context, long accountId, boolean isExisted)
    {
        if (MailSettings.debugLog)
            Logger.debug(TAG, "setsetUnhandledSmsExisted, accountId: " + accountId + ", existed: " + isExisted);

        Account account = AccountPool.AccountPoolInstance.getAccount(context, accountId);
        if (account != null)
        {
            account.setPushEnabled2(isExisted);
        }
    }

    /**
     * Returns false for an id with no account; otherwise it returns the account's isSyncEnabled
     * value. HuxStopState.onStartDp reads it to decide whether to sync once when push starts in
     * idle.
     */
    private static boolean isUnhandledSmsExisted(Context context, long accountId)
    {
        if (MailSettings.debugLog)
            Logger.debug(TAG, "isUnhandledSmsExisted, accountId: " + accountId);

        boolean result = false;

        Account account = AccountPool.AccountPoolInstance.getAccount(context, accountId);
        if (account != null)
        {
            result = account.isSyncEnabled();

            if (MailSettings.debugLog)
                Logger.debug(TAG, "isAdditionalSyncWhenErrorEnabled, accountId: " + accountId + ", existed: " + result);
        }

        return result;
    }

    /**
     * Asks MailService to sync one account and marks the request as push-triggered. A hux account
     * (protocol 6) is never synced under its own id. The request goes to the shared unified
     * account, and only when that account exists and its poll frequency is 9; otherwise nothing is
     * sent. Other accounts are sent as they are. Called by the schedule-sync alarm, the error
     * retry, the stop state and each new-mail signal of a PushListener.
     */
    public static void startSync(Context context, long accountId)
    {
        if (MailSettings.debugLog)
            Logger.debug(TAG, "startSync, accountId: " + accountId);

        Account account = Account.poolInstance.getAccount(context, accountId);

        if (account == null)
        {
            if (MailSettings.debugLog)
                Logger.debug(TAG, "account is null");
        }
        else
        {
            if (account.getProtocol() == 6)
            {
                if (MailSettings.debugLog)
                    Logger.debug(TAG, "account is Hux account");

                // 9223372036854775805 is Long.MAX_VALUE - 2, the id this file uses for the shared
                // hux unified account. startDp, stopDp and receiveHuxSms map hux accounts to it,
                // and isSmsPushOff compares against it.
                Account huxUnifiedAccount = Account.poolInstance.getAccount(context, 9223372036854775805L);
                if (huxUnifiedAccount == null)
                {
                    if (MailSettings.debugLog)
                        Logger.warn(TAG, "startSync>> huxUnifiedAccount is null");
                }

                if (huxUnifiedAccount != null && (huxUnifiedAccount.getPollFrequency(context) == 9))
                {
                    if (MailSettings.debugLog)
                        Logger.debug(TAG, "hux accountId: " + huxUnifiedAccount.getAccountId());

                    // The account id goes both into the data URI and into the checkAccountID
                    // extra, and isPushMail tells MailService the sync came from push.
                    Intent i = new Intent("com.htc.android.mail.intent.action.MAIL_SERVICE_SYNC_MAIL", Uri
                            .parse("content://mail/accounts/" + huxUnifiedAccount.getAccountId()));
                    i.setClassName("com.htc.android.mail", "com.htc.android.mail.mailservice.MailService");
                    i.putExtra("checkAccountID", huxUnifiedAccount.getAccountId());
                    i.putExtra("isPushMail", true);
                    context.startService(i);
                }
            }
            else
            {
                // Non-hux accounts, and the shared id itself, are synced under the id passed in,
                // with no poll-frequency check here.
                Intent i = new Intent("com.htc.android.mail.intent.action.MAIL_SERVICE_SYNC_MAIL", Uri
                        .parse("content://mail/accounts/" + accountId));
                i.setClassName("com.htc.android.mail", "com.htc.android.mail.mailservice.MailService");
                i.putExtra("checkAccountID", accountId);
                i.putExtra("isPushMail", true);
                context.startService(i);
            }
        }
    }

    /**
     * Handles the poll state's schedule-sync alarm. It syncs now, then arms the alarm again 15
     * minutes ahead (900000 ms), so a polling account syncs every quarter hour until
     * HuxPollState.exit cancels the alarm. It does not look up the account's DpContext; the fired
     * alarm alone decides.
     */
    public static class ScheduleSyncRunnable implements Runnable
    {
        private Context context = null;

        private int startId = -1;

        private long accountId = -1;

        private WeakReference<DirectPushService> serviceRef;

        private DpContextStore contextStore;

        public ScheduleSyncRunnable(int startId, DirectPushService dpService, DpContextStore contextStore,
                long accountId)
        {
            this.serviceRef = new WeakReference<DirectPushService>(dpService);
            this.context = dpService.getApplicationContext();
            this.contextStore = contextStore;
            this.startId = startId;
            this.accountId = accountId;

        }

        @Override
        public void run()
        {
            PowerManager.WakeLock wakeLock = null;
            try
            {
                // The wake lock name includes the account id, so log lines for different accounts
                // can be told apart.
                wakeLock = acquireWakeLock(context, "ScheduleSyncRunnable" + accountId + "_0");

                if (MailSettings.debugLog)
                    Logger.debug(TAG, "ScheduleSyncRunnable");

                startSync(context, accountId);

                // Re-arming goes through the same PendingIntent, so it replaces rather than adds
                // to the account's schedule.
                addScheduleSyncAlarm(context, accountId, 900000L);
            }
            finally
            {
                releaseWakeLock(wakeLock, "ScheduleSyncRunnable" + accountId + "_0");
            }
        }
    }

    /**
     * Handles ACTION_ADDITIONAL_SYNC_WHEN_ERROR by clearing the context's additional-sync flag and
     * syncing once. Because it uses getOrCreate, an id with no context gets one here, starting in
     * the stop state.
     */
    public static class AdditionalSyncWhenErrorRunnable implements Runnable
    {
        private Context context = null;

        private int startId = -1;

        private long accountId = -1;

        private WeakReference<DirectPushService> serviceRef;

        private DpContextStore contextStore;


        public AdditionalSyncWhenErrorRunnable(int startId , DirectPushService dpService, DpContextStore contextStore, long accountId)
        {
            this.serviceRef = new WeakReference<DirectPushService>(dpService);
            this.context = dpService.getApplicationContext();
            this.contextStore = contextStore;
            this.startId = startId;
            this.accountId = accountId;

        }

        @Override
        public void run()
        {
            PowerManager.WakeLock wakeLock = null;
            try
            {
                wakeLock = acquireWakeLock(context, "AdditionalSyncWhenErrorRunnable_0");

                DpContext dpContext = contextStore
                        .getOrCreate(context, accountId);
                // The flag is cleared before the sync is requested, on the handler thread like
                // every other context change.
                dpContext.setAdditionalSync(false);
                if (MailSettings.debugLog)
                    Logger.debug(TAG, "AdditionalSyncWhenErrorRunnable, accountId: " + accountId);

                startSync(context, accountId);
            }
            finally
            {
                releaseWakeLock(wakeLock, "AdditionalSyncWhenErrorRunnable_0");
            }
        }
    }

    /**
     * Cancels the restart alarm by matching action, URI and component. The accountId extra added
     * by addRestartDpAlarm is not part of PendingIntent matching, so this intent finds the alarm
     * without it.
     */
    public static void cancelRestartDpAlarm(Context context, long accountId)
    {
        if (MailSettings.debugLog)
            Logger.debug(TAG, "cancelRestartDpAlarm, accountId: " + accountId);

        Intent intent = new Intent("com.htc.android.mail.intent.action.ACTION_RESTART_DP", Uri
                .parse("content://mail/accounts/" + accountId));

        intent.setClassName("com.htc.android.mail", "com.htc.android.mail.mailservice.DirectPushService");

        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        am.cancel(pendingIntent);
    }

    /**
     * Schedules an ACTION_RESTART_DP start command for one account. HuxDpState.enter sets it 29
     * minutes ahead (1740000 ms). PushListener sets it 5 minutes ahead (300000 ms) after an I/O
     * error while the network is up. Both use the same PendingIntent, so the later call replaces
     * the earlier time.
     */
    public static void addRestartDpAlarm(Context context, long accountId, long delay)
    {
        if (MailSettings.debugLog)
            Logger.debug(TAG, "addRestartDpAlarm, accountId: " + accountId + ", delay: " + delay);

        Intent intent = new Intent("com.htc.android.mail.intent.action.ACTION_RESTART_DP", Uri
                .parse("content://mail/accounts/" + accountId));

        intent.setClassName("com.htc.android.mail", "com.htc.android.mail.mailservice.DirectPushService");

        // The restart branch of onStartCommand reads the id from this extra, not from the URI, so
        // the extra must be present; FLAG_UPDATE_CURRENT below writes it into an existing
        // PendingIntent as well.
        intent.putExtra("accountId", accountId);

        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, pendingIntent);
    }

    /**
     * Cancels the short-push timeout alarm; it matches the intent from addChangeToIdleAlarm by
     * action, URI and component.
     */
    public static void cancelChangeToIdleAlarm(Context context, long accountId)
    {
        if (MailSettings.debugLog)
            Logger.debug(TAG, "cancelChangeToIdleAlarm, accountId: " + accountId);

        Intent intent = new Intent("com.htc.android.mail.intent.action.ACTION_CHANGE_TO_IDLE", Uri
                .parse("content://mail/accounts/" + accountId));

        intent.setClassName("com.htc.android.mail", "com.htc.android.mail.mailservice.DirectPushService");

        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        am.cancel(pendingIntent);
    }

    /**
     * Schedules ACTION_CHANGE_TO_IDLE for one account. onStartCommand reads the id from the data
     * URI with parseId, not from the extra, and only passes ids above zero to
     * ChangeToIdleRunnable.
     */
    public static void addChangeToIdleAlarm(Context context, long accountId, long delay)
    {
        if (MailSettings.debugLog)
            Logger.debug(TAG, "addChangeToIdleAlarm, accountId: " + accountId + ", delay: " + delay);

        Intent intent = new Intent("com.htc.android.mail.intent.action.ACTION_CHANGE_TO_IDLE", Uri
                .parse("content://mail/accounts/" + accountId));

        intent.setClassName("com.htc.android.mail", "com.htc.android.mail.mailservice.DirectPushService");

        intent.putExtra("accountId", accountId);

        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, pendingIntent);
    }

    /**
     * Owns the single HandlerThread on which every posted runnable, and so every state transition,
     * runs. The thread starts on first use and is never quit, so it outlives any one service
     * instance.
     */
    private static class DirectPushHandler extends Handler
    {
        private static Looper looper = null;

        /**
         * Only called from inside the synchronized block of getInstance, which keeps two calls
         * from each starting a thread.
         */
        private static Looper ensureLooper()
        {
            if (looper == null)
            {
                HandlerThread thread = new HandlerThread("DirectPushHandler");
                thread.start();

                // HandlerThread.getLooper blocks until the new thread has prepared its looper, so
                // the Looper returned is ready to accept messages.
                looper = thread.getLooper();
            }

            return looper;
        }

        private static Handler instance = null;

        /**
         * Double-checked creation. The outer check skips the lock once the handler exists, and the
         * inner check stops a second thread that waited on the lock from building another handler.
         */
        public static Handler getInstance()
        {
            if (instance == null)
            {
                synchronized (DirectPushHandler.class)
                {
                    if (instance == null)
                    {
                        instance = new DirectPushHandler(ensureLooper());
                    }
                }
            }

            return instance;
        }

        public DirectPushHandler(Looper looper)
        {
            super(looper);
        }
    }

    /**
     * Runs once per service instance, on the first command. It queries the accounts provider for
     * undeleted protocol-6 accounts (_del = -1) with poll frequency 9. If at least one row exists,
     * it calls startDp for the first row. startDp maps any hux account to the shared id, so one
     * row starts the shared context. With no row or a null cursor, it stops the service with the
     * first command's id.
     */
    private static class InitialDirectPushRunnable implements Runnable
    {
        private WeakReference<DirectPushService> serviceRef;

        private Context context;

        private int startId = -1;
        
        private DpContextStore contextStore;

        private ContentResolver resolver;

        public InitialDirectPushRunnable(DirectPushService service, DpContextStore contextStore)
        {
            this.serviceRef = new WeakReference<DirectPushService>(service);
            this.context = service.getApplicationContext();
            this.resolver = service.getApplicationContext().getContentResolver();
            this.contextStore = contextStore;
        }

        /**
         * Must be set before the runnable is posted; onStartCommand does this on the first command
         * only.
         */
        public void setStartId(int startId)
        {
            this.startId = startId;
        }

        @Override
        public void run()
        {
            PowerManager.WakeLock wakeLock = null;
            try
            {
                wakeLock = acquireWakeLock(context, "InitialDirectPushRunnable_0");

                String[] PROJECTION = new String[] { "_id" };

                // The selection is a fixed string with no arguments; it lists only the _id column
                // because startDp looks the account up again.
                Cursor cursor = resolver.query(MailProviderContract.accounts, PROJECTION,
                        "_del = -1 AND _protocol = 6 AND _poll_frequency_number = 9", null, null);

                boolean isDpStart = false;
                if (cursor != null)
                {
                    // Only the first matching row is used. Any further rows map to the same shared
                    // id in startDp.
                    if (cursor.moveToNext())
                    {
                        isDpStart = true;

                        long accountId = cursor.getLong(0);
                        startDp(context, accountId);
                    }

                    // Closed whether or not a row was read, before the decision to stop.
                    cursor.close();
                }
                
                if (!isDpStart)
                {
                    if (MailSettings.debugLog)
                        Logger.debug(TAG, "no need to inital direct push, stop DirectPushService");
                    
                    // The service may already be destroyed. The weak reference lets the runnable
                    // skip stopSelf in that case instead of keeping the service object alive while
                    // it waits in the queue.
                    DirectPushService service = serviceRef.get();
                    if (service != null)
                    {
                        service.stopSelf(startId);
                    }
                }
            }
            finally
            {
                releaseWakeLock(wakeLock, "InitialDirectPushRunnable_0");
            }
        }
    }

    /**
     * Turns connectivity broadcasts into NETWORK_CONNECTED or NETWORK_DISCONNECTED start commands.
     * Only the CONNECTED and DISCONNECTED states of the active network send anything; states such
     * as CONNECTING are dropped.
     */
    private static class NetworkStateReceiver extends BroadcastReceiver
    {
        // the first broadcast delivered right after registering is ignored
        private boolean initialized = false;

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // initialized is set after the check, so the call that sets it is the one that is
            // skipped. A new receiver is created each time one is registered, so each registration
            // skips its own first call, which is the sticky CONNECTIVITY_ACTION Android delivers
            // as soon as the receiver is registered.
            if (initialized)
            {
                ConnectivityManager cm = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = cm.getActiveNetworkInfo();
                // With no active network there is no state to read, so the method returns before
                // sending any notice.
                if (info == null)
                {
                    return;
                }
                NetworkInfo.State state = info.getState();

                if (MailSettings.debugLog)
                    Logger.debug(TAG, "network state: " + state + ", type: " + info.getTypeName() + ", " + info.getSubtypeName());

                if (state == NetworkInfo.State.CONNECTED)
                {
                    notifyNetworkConnected(context);
                }
                else if (state == NetworkInfo.State.DISCONNECTED)
                {
                    notifyNetworkDisconnected(context);
                }
            }

            initialized = true;
        }
    }

    /**
     * A forced stop skips the check that the shared hux account has turned push off.
     */
    private static void forceStopDp(Context context, long accountId)
    {
        stopDp(context, accountId, true);
    }

    /**
     * A soft stop keeps push for a hux account while the shared hux account still has poll
     * frequency 9; PushListener uses it when its account no longer qualifies.
     */
    private static void softStopDp(Context context, long accountId)
    {
        stopDp(context, accountId, false);
    }

    /**
     * Turns a stop request into an ACTION_STOP_DP start command. Hux accounts (protocol 6) are
     * stopped under the shared id. A soft stop of a hux account is dropped while the shared
     * account still has poll frequency 9, so one hux account leaving push does not stop the shared
     * context for the rest. An id with no account is only logged.
     */
    private static void stopDp(Context context, long accountId, boolean isForce)
    {
        if (MailSettings.debugLog)
            Logger.debug(TAG, "stopDp, accountId: " + accountId + ", force: " + isForce);

        Account account = Account.poolInstance.getAccount(context, accountId);

        if (account == null)
        {
            if (MailSettings.debugLog)
                Logger.debug(TAG, "account is null");
        }
        else
        {
            if (account.getProtocol() == 6)
            {
                if (MailSettings.debugLog)
                    Logger.debug(TAG, "account is Hux account");

                // The account object stays the one looked up, but the id sent from here on is the
                // shared one.
                accountId = 9223372036854775805L;

                if (!isForce)
                {
                    Account huxAccount = Account.poolInstance.getAccount(context, 9223372036854775805L);
                    if (huxAccount == null)
                    {
                        if (MailSettings.debugLog)
                            Logger.warn(TAG, "stopDp>> huxAccount is null");
                    }
                    if (huxAccount != null)
                    {
                        // if the push item of hux unified account is still
                        // turned on, don't stop Dp
                        if (huxAccount.getPollFrequency(context) == 9)
                        {
                            if (MailSettings.debugLog)
                                Logger.debug(TAG, "the push of hux account still is enabled");

                            return;
                        }
                    }
                }
            }

            // The intent carries the resolved id but not isForce. StopDpRunnable stops whatever
            // context holds that id, creating one in the stop state if none exists.
            Intent intent = new Intent("com.htc.android.mail.intent.action.ACTION_STOP_DP");

            intent.setClassName("com.htc.android.mail", "com.htc.android.mail.mailservice.DirectPushService");

            intent.putExtra("accountId", accountId);

            context.startService(intent);
        }
    }

    /**
     * Sends ACTION_START_DP for an account whose poll frequency is 9, using the shared id for hux
     * accounts. Example: hux account 12 with poll frequency 9 sends accountId 9223372036854775805,
     * so several hux accounts all start the one shared context. A repeat start while that context
     * is in the push state only logs in HuxDpState.onStartDp.
     */
    public static void startDp(Context context, long accountId)
    {
        if (MailSettings.debugLog)
            Logger.debug(TAG, "startDp, accountId: " + accountId);

        Account account = Account.poolInstance.getAccount(context, accountId);

        if (account == null)
        {
            if (MailSettings.debugLog)
                Logger.debug(TAG, "account is null");
        }
        else
        {
            if (account.getProtocol() == 6)
            {
                if (MailSettings.debugLog)
                    Logger.debug(TAG, "account is Hux account");

                accountId = 9223372036854775805L;
            }

            // if the push setting is not arrive, then don't start Dp
            if (account.getPollFrequency(context) != 9)
            {
                if (MailSettings.debugLog)
                    Logger.debug(TAG, "accountId: " + accountId + ", not item arrive");
            }
            else
            {
                Intent intent = new Intent("com.htc.android.mail.intent.action.ACTION_START_DP");

                intent.setClassName("com.htc.android.mail", "com.htc.android.mail.mailservice.DirectPushService");

                intent.putExtra("accountId", accountId);

                context.startService(intent);
            }
        }
    }

    /**
     * Handles an incoming push SMS for an account. If the account's poll frequency is 9, the
     * unhandled flag is cleared and ACTION_RECEIVE_HUX_SMS is sent under the resolved id.
     * Otherwise, if the peak-off or peak-on frequency is 9, the flag is set for the resolved id.
     * If neither is 9, the SMS produces no command at all.
     */
    public static void receiveHuxSms(Context context, long accountId)
    {
        if (MailSettings.debugLog)
            Logger.debug(TAG, "receiveHuxSms, accountId: " + accountId);

        Account account = Account.poolInstance.getAccount(context, accountId);

        if (account == null)
        {
            if (MailSettings.debugLog)
                Logger.debug(TAG, "account is null");
        }
        else
        {
            if (account.getProtocol() == 6)
            {
                if (MailSettings.debugLog)
                    Logger.debug(TAG, "account is Hux account");

                accountId = 9223372036854775805L;
            }

            if (account.getPollFrequency(context) != 9)
            {
                if (MailSettings.debugLog)
                    Logger.debug(TAG, "accountId: " + accountId + ", not item arrive");

                int pollOffFreq = account.getPeakOffFrequency(context);
                int pollOnFreq = account.getPeakOnFrequency(context);

                if (pollOffFreq == 9
                        || pollOnFreq == 9)
                {
                    // The flag is written under the resolved id, so for a hux account it lands on
                    // the shared account rather than the one passed in.
                    setUnhandledSmsExisted(context, accountId, true);
                }
            }
            else
            {
                setUnhandledSmsExisted(context, accountId, false);

                Intent intent = new Intent("com.htc.android.mail.intent.action.ACTION_RECEIVE_HUX_SMS");

                intent.setClassName("com.htc.android.mail", "com.htc.android.mail.mailservice.DirectPushService");

                intent.putExtra("accountId", accountId);

                context.startService(intent);
            }
        }
    }

    /**
     * Sends ACTION_NETWORK_CONNECTED; onStartCommand follows the transition with a check command.
     */
    public static void notifyNetworkConnected(Context context)
    {
        if (MailSettings.debugLog)
            Logger.debug(TAG, "networkCconnected");

        Intent intent = new Intent("com.htc.android.mail.intent.action.ACTION_NETWORK_CONNECTED");

        intent.setClassName("com.htc.android.mail", "com.htc.android.mail.mailservice.DirectPushService");

        context.startService(intent);
    }

    /**
     * Sends ACTION_NETWORK_DISCONNECTED, handled like the connected notice but with each state's
     * onDisconnected.
     */
    public static void notifyNetworkDisconnected(Context context)
    {
        if (MailSettings.debugLog)
            Logger.debug(TAG, "networkDisconnected");

        Intent intent = new Intent("com.htc.android.mail.intent.action.ACTION_NETWORK_DISCONNECTED");

        intent.setClassName("com.htc.android.mail", "com.htc.android.mail.mailservice.DirectPushService");

        context.startService(intent);
    }

    /**
     * Queues a check command. The check stops the service only when every context is stopped and
     * no newer start command has arrived in the meantime.
     */
    public static void checkService(Context context)
    {
        if (MailSettings.debugLog)
            Logger.debug(TAG, "checkService");

        Intent intent = new Intent("com.htc.android.mail.intent.action.ACTION_CHECK_SERIVCE");

        intent.setClassName("com.htc.android.mail", "com.htc.android.mail.mailservice.DirectPushService");

        context.startService(intent);
    }

    /**
     * Runs on the handler thread after the runnables posted before it, so it sees the states they
     * produced. An empty store counts as all stopped, so a service that never started any account
     * stops here. It only stops the service and leaves receivers alone; StopDpRunnable takes care
     * of those.
     */
    private static class CheckServiceRunnable implements Runnable
    {
        private Context context = null;

        private WeakReference<DirectPushService> serviceRef = null;

        private int startId = -1;

        private DpContextStore contextStore;

        public CheckServiceRunnable(int startId, DirectPushService service, DpContextStore contextStore)
        {
            this.serviceRef = new WeakReference<DirectPushService>(service);
            this.context = service.getApplicationContext();
            this.contextStore = contextStore;
            this.startId = startId;
        }

        @Override
        public void run()
        {
            PowerManager.WakeLock wakeLock = null;
            try
            {
                wakeLock = acquireWakeLock(context, "CheckServiceRunnable_0");

                if (MailSettings.debugLog)
                    Logger.debug(TAG, "CheckServiceRunnable");

                // Reads every context's state code under the store's lock.
                if (contextStore.allStopped())
                {
                    if (MailSettings.debugLog)
                        Logger.debug(TAG, "store is empty, stop service");

                    DirectPushService service = serviceRef.get();
                    if (service != null)
                    {
                        service.stopSelf(startId);
                    }
                }
                else
                {
                    if (MailSettings.debugLog)
                        Logger.debug(TAG, "store is not empty");
                }
            }
            finally
            {
                releaseWakeLock(wakeLock, "CheckServiceRunnable_0");
            }
        }
    }

    /**
     * Moves the account's context to the stop state through its current state's onStopDp; the stop
     * state itself only logs. If that leaves every context stopped, it unregisters the network and
     * stop receivers, clearing the fields so a later start registers them again, and then calls
     * stopSelf with this command's id.
     */
    private static class StopDpRunnable implements Runnable
    {
        private Context context = null;

        private int startId = -1;

        private long accountId = -1;

        private WeakReference<DirectPushService> serviceRef;

        private DpContextStore contextStore;

        public StopDpRunnable(int startId, DirectPushService dpService, DpContextStore contextStore, long accountId)
        {
            this.serviceRef = new WeakReference<DirectPushService>(dpService);
            this.context = dpService.getApplicationContext();
            this.contextStore = contextStore;
            this.startId = startId;
            this.accountId = accountId;
        }

        @Override
        public void run()
        {
            PowerManager.WakeLock wakeLock = null;
            try
            {
                wakeLock = acquireWakeLock(context, "StopDpRunnable_0");

                if (MailSettings.debugLog)
                    Logger.debug(TAG, "StopDpRunnable");

                DpContext dpContext = contextStore
                        .getOrCreate(context, accountId);
                // The state change runs before the all-stopped check, so the check includes this
                // account's new state.
                dpContext.getState().onStopDp(dpContext);

                if (contextStore.allStopped())
                {
                    if (MailSettings.debugLog)
                        Logger.debug(TAG, "store is empty, stop service");

                    DirectPushService service = serviceRef.get();
                    if (service != null)
                    {
                        // Unregistering uses the application context, the same one StartDpRunnable
                        // and ReceiveHuxSmsRunnable registered with. Android throws if a receiver
                        // is unregistered through a context that did not register it.
                        if (service.networkReceiver != null)
                        {
                            context.unregisterReceiver(service.networkReceiver);

                            service.networkReceiver = null;
                        }

                        if (service.stopReceiver != null)
                        {
                            context.unregisterReceiver(service.stopReceiver);
                            service.stopReceiver = null;
                        }

                        // Receivers are unregistered even when stopSelf then does not stop the
                        // service because a newer command is pending; that command's own runnable
                        // decides what happens next.
                        service.stopSelf(startId);
                    }
                }
                else
                {
                    if (MailSettings.debugLog)
                        Logger.debug(TAG, "store is not empty");
                }
            }
            finally
            {
                releaseWakeLock(wakeLock, "StopDpRunnable_0");
            }
        }
    }

    /**
     * Handles the short-push timeout alarm. Only HuxShortDpState reacts to onChangeToIdle, by
     * going idle; the stop, idle, poll and push states ignore it, so an alarm arriving in any of
     * them changes nothing.
     */
    private static class ChangeToIdleRunnable implements Runnable
    {
        private Context context = null;

        private int startId = -1;

        private long accountId = -1;

        private WeakReference<DirectPushService> serviceRef;

        private DpContextStore contextStore;

        public ChangeToIdleRunnable(int startId, DirectPushService dpService, DpContextStore contextStore,
                long accountId)
        {
            this.serviceRef = new WeakReference<DirectPushService>(dpService);
            this.context = dpService.getApplicationContext();
            this.contextStore = contextStore;
            this.startId = startId;
            this.accountId = accountId;

        }

        @Override
        public void run()
        {
            PowerManager.WakeLock wakeLock = null;
            try
            {
                wakeLock = acquireWakeLock(context, "ChangeToIdleRunnable_0");

                DpContext dpContext = contextStore
                        .getOrCreate(context, accountId);

                // getOrCreate means a stray alarm for an unknown id leaves a new context behind in
                // the stop state.
                dpContext.getState().onChangeToIdle(dpContext);
            }
            finally
            {
                releaseWakeLock(wakeLock, "ChangeToIdleRunnable_0");
            }
        }
    }

    /**
     * When every context is stopped before this start, meaning the first account is about to leave
     * the stop state, it registers the network and stop receivers, then starts the account's
     * context. The check is made before the state change, so it sees the state from before this
     * start.
     */
    private static class StartDpRunnable implements Runnable
    {
        private Context context = null;

        private int startId = -1;

        private long accountId = -1;

        private WeakReference<DirectPushService> serviceRef;

        private DpContextStore contextStore;

        public StartDpRunnable(int startId, DirectPushService dpService, DpContextStore contextStore, long accountId)
        {
            this.serviceRef = new WeakReference<DirectPushService>(dpService);
            this.context = dpService.getApplicationContext();
            this.contextStore = contextStore;
            this.startId = startId;
            this.accountId = accountId;

        }

        @Override
        public void run()
        {
            PowerManager.WakeLock wakeLock = null;
            try
            {
                wakeLock = acquireWakeLock(context, "StartDpRunnable_0");

                if (contextStore.allStopped())
                {
                    // If the service object is gone, registration is skipped but the start below
                    // still runs.
                    DirectPushService service = serviceRef.get();
                    if (service != null)
                    {
                        service.networkReceiver = new NetworkStateReceiver();
                        IntentFilter filter = new IntentFilter();
                        filter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);

                        context.registerReceiver(service.networkReceiver, filter);

                        IntentFilter filter2 = new IntentFilter();
                        filter2.addAction("com.htc.android.mail.intent.action.ACTION_STOP_DP");
                        // The stop receiver is registered with the permission, so only senders
                        // holding ACCESS_DIRECT_PUSH_SERVICE can deliver to it.
                        service.stopReceiver = new StopDpReceiver();
                        context.registerReceiver(service.stopReceiver, filter2,
                                "com.htc.android.mail.permission.ACCESS_DIRECT_PUSH_SERVICE", null);
                    }
                }

                DpContext dpContext = contextStore
                        .getOrCreate(context, accountId);

                // The stop state's onStartDp always moves to push, poll or idle, so after this the
                // store is no longer all stopped.
                dpContext.getState().onStartDp(dpContext);
            }
            finally
            {
                releaseWakeLock(wakeLock, "StartDpRunnable_0");
            }
        }
    }

    /**
     * Tells every context that the network came up. getAll returns a copy made under the lock, so
     * the loop runs outside it.
     */
    private static class NetworkConnectedRunnable implements Runnable
    {
        private int startId = -1;

        private WeakReference<DirectPushService> serviceRef;

        private Context context;

        private DpContextStore contextStore;

        public NetworkConnectedRunnable(int startId, DirectPushService service, DpContextStore contextStore)
        {
            this.serviceRef = new WeakReference<DirectPushService>(service);
            this.context = service.getApplicationContext();
            this.contextStore = contextStore;
            this.startId = startId;
        }

        @Override
        public void run()
        {
            PowerManager.WakeLock wakeLock = null;
            try
            {
                wakeLock = acquireWakeLock(context, "NetworkConnectedRunnable_0");

                for (DpContext dpContext : contextStore
                        .getAll(context))
                {
                    // Each state decides for itself: the stop state ignores the event, while idle,
                    // short-push and poll pick their next state again, and push only changes when
                    // SMS push applies or there is no network.
                    dpContext.getState().onConnected(dpContext);
                }
            }
            finally
            {
                releaseWakeLock(wakeLock, "NetworkConnectedRunnable_0");
            }
        }
    }

    /**
     * Tells every context, from a copy of the store, that the network went down. The same
     * copy-then-loop pattern as the connected case applies.
     */
    private static class NetworkDisconnectedRunnable implements Runnable
    {
        private int startId = -1;

        private WeakReference<DirectPushService> serviceRef;

        private Context context;

        private DpContextStore contextStore;

        public NetworkDisconnectedRunnable(int startId, DirectPushService service, DpContextStore contextStore)
        {
            this.serviceRef = new WeakReference<DirectPushService>(service);
            this.context = service.getApplicationContext();
            this.contextStore = contextStore;
            this.startId = startId;
        }

        @Override
        public void run()
        {
            PowerManager.WakeLock wakeLock = null;
            try
            {
                wakeLock = acquireWakeLock(context, "NetworkDisconnectedRunnable_0");

                for (DpContext dpContext : contextStore
                        .getAll(context))
                {
                    // The push state keeps its listener while MailUtils still reports a network,
                    // for example when another link took over.
                    dpContext.getState().onDisconnected(dpContext);
                }
            }
            finally
            {
                releaseWakeLock(wakeLock, "NetworkDisconnectedRunnable_0");
            }
        }
    }

    /**
     * When every context is stopped, it registers only the network receiver, not the stop
     * receiver, and then passes the SMS to the context's state. The idle and short-push states act
     * on an SMS; the stop, poll and push states ignore it.
     */
    private static class ReceiveHuxSmsRunnable implements Runnable
    {
        private Context context = null;

        private WeakReference<DirectPushService> serviceRef;

        private int startId = -1;

        private long accountId = -1;

        private DpContextStore contextStore;

        public ReceiveHuxSmsRunnable(int startId, DirectPushService dpService, DpContextStore contextStore, long accountId)
        {
            this.serviceRef = new WeakReference<DirectPushService>(dpService);
            this.context = dpService.getApplicationContext();
            this.contextStore = contextStore;
            this.startId = startId;
            this.accountId = accountId;
        }

        @Override
        public void run()
        {
            PowerManager.WakeLock wakeLock = null;
            try
            {
                wakeLock = acquireWakeLock(context, "ReceiveHuxSmsRunnable_0");

                if (contextStore.allStopped())
                {
                    DirectPushService service = serviceRef.get();
                    if (service != null)
                    {
                        service.networkReceiver = new NetworkStateReceiver();
                        IntentFilter filter = new IntentFilter();
                        filter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);

                        context.registerReceiver(service.networkReceiver, filter);

                    }
                }

                DpContext dpContext = contextStore
                        .getOrCreate(context, accountId);

                // A context that was stopped stays stopped here, since HuxStopState.onReceiveSms
                // does nothing.
                dpContext.getState().onReceiveSms(dpContext);
            }
            finally
            {
                releaseWakeLock(wakeLock, "ReceiveHuxSmsRunnable_0");
            }
        }
    }

    /**
     * Receives broadcasts from sendStopDpBroadcast while it is registered and runs them through
     * stopDp, so the isForce extra decides whether a hux stop checks the shared account. Missing
     * extras give id -1 and a soft stop, and stopDp only logs an id with no account.
     */
    private static class StopDpReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent != null)
            {
                if ("com.htc.android.mail.intent.action.ACTION_STOP_DP".equals(intent.getAction()))
                {
                    long accountId = intent.getLongExtra("accountId", -1);
                    boolean isForce = intent.getBooleanExtra("isForce", false);

                    stopDp(context, accountId, isForce);
                }
            }
        }
    }

    /**
     * Broadcasts instead of starting the service, so it only takes effect while StopDpReceiver is
     * registered, which is between the first start and the last stop. The permission argument
     * limits delivery to receivers whose app holds ACCESS_DIRECT_PUSH_SERVICE.
     */
    public static void sendStopDpBroadcast(Context context, long accountId, boolean isForce)
    {
        Intent intent = new Intent("com.htc.android.mail.intent.action.ACTION_STOP_DP");

        intent.putExtra("accountId", accountId);
        intent.putExtra("isForce", isForce);

        context.sendBroadcast(intent, "com.htc.android.mail.permission.ACCESS_DIRECT_PUSH_SERVICE");
    }

    /**
     * Hands out one instance of each state per factory and creates it the first time it is asked
     * for. Because the same object comes back every time, a state's stored listener thread is
     * still on it when exit runs later for the same context.
     */
    private static class HuxStateFactory implements HuxStateProvider
    {
        /**
         * Instance fields, so each DpContext, which creates its own HuxStateFactory, has its own
         * state objects. Lazy creation is not synchronized. It relies on all transitions
         * running on the single DirectPushHandler thread.
         */
        private HuxState stopState = null;

        private HuxState dpState = null;

        private HuxState pollState = null;

        private HuxState idleState = null;

        private HuxState shortDpState = null;

        @Override
        public HuxState getStopState()
        {
            if (stopState == null)
            {
                stopState = new HuxStopState();
            }

            return stopState;
        }

        @Override
        public HuxState getDpState()
        {
            if (dpState == null)
            {
                dpState = new HuxDpState();
            }

            return dpState;
        }

        @Override
        public HuxState getPollState()
        {
            if (pollState == null)
            {
                pollState = new HuxPollState();
            }

            return pollState;
        }

        @Override
        public HuxState getIdleState()
        {
            if (idleState == null)
            {
                idleState = new HuxIdleState();
            }

            return idleState;
        }

        @Override
        public HuxState getShortDpState()
        {
            if (shortDpState == null)
            {
                shortDpState = new HuxShortDpState();
            }

            return shortDpState;
        }
    }

    /**
     * The five states a context moves between. States reach their successors only through these
     * getters, never by constructing one.
     */
    private interface HuxStateProvider
    {
        public HuxState getStopState();

        public HuxState getDpState();

        public HuxState getPollState();

        public HuxState getIdleState();

        public HuxState getShortDpState();
    }

    /**
     * One per account id, or one for the shared hux id. It starts in the stop state, which is what
     * allStopped relies on for a new context. Its state and flag are changed only by runnables on
     * the handler thread.
     */
    private static class DpContext
    {
        public HuxStateProvider stateProvider = null;

        private boolean additionalSyncFlag = false;

        private HuxState state;

        private Context appContext;

        private long accountId;

        public DpContext(Context context, long accountId, HuxStateProvider stateProvider)
        {
            // Keeps the application context so the long-lived context does not hold the service or
            // an activity.
            this.appContext = context.getApplicationContext();
            this.accountId = accountId;
            this.stateProvider = stateProvider;

            // Starting in the stop state means an event that creates a context is handled by
            // HuxStopState, which acts only on a start.
            state = this.stateProvider.getStopState();
        }

        public void setAdditionalSync(boolean isSet)
        {
            additionalSyncFlag = isSet;
        }

        public HuxState getState()
        {
            return state;
        }

        public long getAccountId()
        {
            return accountId;
        }

        public Context getContext()
        {
            return appContext;
        }

        /**
         * The transitions call this after the new state's enter, so during enter getState still
         * returns the old state.
         */
        public void setState(HuxState state)
        {
            if (MailSettings.debugLog)
                Logger.debug(TAG, "current state: " + state.toString());

            this.state = state;
        }
    }

    /**
     * Holds contexts keyed by account id. getOrCreate adds entries and nothing in this class
     * removes them, so a stopped account keeps its context and its state objects. Every method is
     * synchronized on the store.
     */
    private static class DpContextStore
    {
        private ListResult<DpContext> contexts = new ListResult<DpContext>();

        /**
         * Returns a copy, so callers can loop and change states without holding the lock.
         */
        public synchronized DpContext[] getAll(Context context)
        {
            int size = contexts.size();
            DpContext[] result = new DpContext[size];

            for (int i = 0; i < size; i++)
            {
                result[i] = contexts
                        .valueAt(i);
            }

            return result;
        }

        /**
         * Example: the first event for id 12 creates a context with a new factory, in the stop
         * state, and stores it; a later call for 12 returns that same object.
         */
        public synchronized DpContext getOrCreate(Context context, long accountId)
        {
            DpContext res = contexts
                    .get(accountId);
            if (res == null)
            {
                res = new DpContext(context, accountId, new HuxStateFactory());

                contexts.put(accountId, res);
            }

            return res;
        }

        /**
         * An empty store returns true. Only STATE_CODE_STOP counts as stopped. The poll state has
         * its own code, and the idle, short-push and push states keep the default 0, so an account
         * idling while it waits for an SMS keeps the service running.
         */
        public synchronized boolean allStopped()
        {
            boolean allStopped = true;

            for (int i = 0, size = contexts.size(); i < size; i++)
            {
                if (contexts.valueAt(i).getState().stateCode != HuxState.STATE_CODE_STOP)
                {
                    allStopped = false;
                    break;
                }
            }

            return allStopped;
        }
    }

    /**
     * Base of the per-account state machine. A handler that changes state follows the same order:
     * exit the current state, pick the successor, call its enter, then store it on the context.
     * The exit methods belong to the subclasses, and only some of them stop a thread or cancel an
     * alarm.
     */
    private static abstract class HuxState
    {
        /**
         * Stays 0 for the idle, short-push and push states, which set no code of their own.
         */
        protected int stateCode = 0;

        /**
         * The thread is stored on the state object. Each DpContext gets its own state objects
         * from its HuxStateFactory, so each account has its own slot per state class.
         */
        private PushThread thread = null;

        protected static final int STATE_CODE_STOP = 1;

        protected static final int STATE_CODE_POLL = 2;

        /**
         * Only the short-push and push states set and read this thread.
         */
        public PushThread getThread()
        {
            return this.thread;
        }

        public void setThread(PushThread pushThread)
        {
            this.thread = pushThread;
        }

        public abstract void onStartDp(DpContext dpContext);

        public abstract void onDisconnected(DpContext dpContext);

        public abstract void onConnected(DpContext dpContext);

        public abstract void onStopDp(DpContext dpContext);

        public abstract void onReceiveSms(DpContext dpContext);

        public abstract void onChangeToIdle(DpContext dpContext);

        /**
         * Starts whatever the state needs, such as a listener thread or an alarm; it is called
         * just before the context records the state.
         */
        public abstract void enter(DpContext dpContext);
    }

    /**
     * The resting state. It reacts only to a start and ignores the network, SMS and idle-timeout
     * events. Its code is the one allStopped counts.
     */
    private static class HuxStopState extends HuxState
    {
        public HuxStopState()
        {
            stateCode = HuxState.STATE_CODE_STOP;
        }

        /**
         * The decision most transitions share. If SMS push is off for the context (not the shared
         * hux id, or airplane mode on): push when the network is available, poll when only a
         * data-path setting is on, otherwise idle. If SMS push is on, go idle and wait for an SMS.
         * Example: the shared id with airplane mode off goes idle even with the network up, and
         * syncs once if the unhandled check returns true.
         */
        @Override
        public void onStartDp(DpContext dc)
        {
            exit(dc);

            HuxState state;
            if (isSmsPushOff(dc))
            {
                if (MailUtils.isNetworkAvailable(dc.getContext()))
                {
                    if (MailSettings.debugLog)
                        Logger.debug(TAG, "network exists, start push mode");
                    state = dc.stateProvider.getDpState();
                }
                else
                {
                    if (isDataPathAvailable(dc.getContext()))
                    {
                        if (MailSettings.debugLog)
                            Logger.debug(TAG, "no network, set scheduled sync alarm");
                        state = dc.stateProvider.getPollState();
                    }
                    else
                    {
                        state = dc.stateProvider.getIdleState();
                    }
                }
            }
            else
            {
                state = dc.stateProvider.getIdleState();
                // The catch-up sync is requested under the context's id, which for a hux context
                // is the shared one.
                if (DirectPushService.isUnhandledSmsExisted(dc.getContext(), dc.getAccountId()))
                {
                    DirectPushService.startSync(dc.getContext(), dc.getAccountId());
                }
            }

            state.enter(dc);

            dc.setState(state);
        }

        @Override
        public void onDisconnected(DpContext dc)
        {

        }

        @Override
        public void onConnected(DpContext dc)
        {

        }

        /**
         * A second stop is logged and changes nothing.
         */
        @Override
        public void onStopDp(DpContext dc)
        {
            if (MailSettings.debugLog)
                Logger.debug(TAG, "already Stop Dp: " + dc.getAccountId());
        }

        @Override
        public void onReceiveSms(DpContext dc)
        {

        }

        @Override
        public void onChangeToIdle(DpContext dc)
        {

        }

        @Override
        public void enter(DpContext dc)
        {
            if (MailSettings.debugLog)
                Logger.debug(TAG, ">> HuxStopState");
        }

        public void exit(DpContext dc)
        {
            if (MailSettings.debugLog)
                Logger.debug(TAG, "<< HuxStopState");
        }

        @Override
        public String toString()
        {
            return "HuxStopState";
        }
    }

    /**
     * Idle, with no listener and no alarm. A start or a network change re-runs the shared
     * decision, an SMS may open a short push, and a stop moves it to stopped. When idle is chosen
     * again, exit and enter run on the same object and only log.
     */
    private static class HuxIdleState extends HuxState
    {
        @Override
        public void onStartDp(DpContext dc)
        {
            if (MailSettings.debugLog)
                Logger.debug(TAG, ">> hux onStartDp");

            exit(dc);

            HuxState state;
            if (isSmsPushOff(dc))
            {
                if (MailUtils.isNetworkAvailable(dc.getContext()))
                {
                    if (MailSettings.debugLog)
                        Logger.debug(TAG, "network exists, start push mode");
                    state = dc.stateProvider.getDpState();
                }
                else
                {
                    if (isDataPathAvailable(dc.getContext()))
                    {
                        if (MailSettings.debugLog)
                            Logger.debug(TAG, "no network, set scheduled sync alarm");
                        state = dc.stateProvider.getPollState();
                    }
                    else
                    {
                        state = dc.stateProvider.getIdleState();
                    }
                }
            }
            else
            {
                state = dc.stateProvider.getIdleState();
            }

            state.enter(dc);

            dc.setState(state);
        }

        /**
         * Same choice as onStartDp, including the data-path check when there is no network.
         */
        @Override
        public void onDisconnected(DpContext dc)
        {
            if (MailSettings.debugLog)
                Logger.debug(TAG, ">> hux onDisconnected");

            exit(dc);

            HuxState state;
            if (isSmsPushOff(dc))
            {
                if (MailUtils.isNetworkAvailable(dc.getContext()))
                {
                    if (MailSettings.debugLog)
                        Logger.debug(TAG, "network exists, start push mode");
                    state = dc.stateProvider.getDpState();
                }
                else
                {
                    if (isDataPathAvailable(dc.getContext()))
                    {
                        state = dc.stateProvider.getPollState();
                    }
                    else
                    {
                        state = dc.stateProvider.getIdleState();
                    }
                }
            }
            else
            {
                state = dc.stateProvider.getIdleState();
            }

            state.enter(dc);

            dc.setState(state);
        }

        /**
         * Unlike onDisconnected, a missing network goes straight to poll here without checking the
         * data-path settings.
         */
        @Override
        public void onConnected(DpContext dc)
        {
            if (MailSettings.debugLog)
                Logger.debug(TAG, ">> hux onConnected");

            exit(dc);

            HuxState state;
            if (isSmsPushOff(dc))
            {
                if (MailUtils.isNetworkAvailable(dc.getContext()))
                {
                    if (MailSettings.debugLog)
                        Logger.debug(TAG, "network exists, start push mode");
                    state = dc.stateProvider.getDpState();
                }
                else
                {
                    if (MailSettings.debugLog)
                        Logger.debug(TAG, "no network, set scheduled sync alarm");
                    state = dc.stateProvider.getPollState();
                }
            }
            else
            {
                state = dc.stateProvider.getIdleState();
            }

            state.enter(dc);

            dc.setState(state);
        }

        /**
         * Exit only logs here, since idle holds nothing to release.
         */
        @Override
        public void onStopDp(DpContext dc)
        {
            if (MailSettings.debugLog)
                Logger.debug(TAG, ">> hux onStopDp");

            exit(dc);

            HuxState state = dc.stateProvider.getStopState();

            state.enter(dc);

            dc.setState(state);
        }

        /**
         * An SMS opens a short push whenever there is network, whatever isSmsPushOff says;
         * otherwise the context stays idle.
         */
        @Override
        public void onReceiveSms(DpContext dc)
        {
            if (MailSettings.debugLog)
                Logger.debug(TAG, ">> hux onReceiveSMS");

            exit(dc);

            HuxState state;
            if (MailUtils.isNetworkAvailable(dc.getContext()))
            {
                if (MailSettings.debugLog)
                    Logger.debug(TAG, "network exists, start short push mode");
                state = dc.stateProvider.getShortDpState();
            }
            else
            {
                if (MailSettings.debugLog)
                    Logger.debug(TAG, "no network, set Idle state");

                state = dc.stateProvider.getIdleState();
            }

            state.enter(dc);

            dc.setState(state);
        }

        @Override
        public void onChangeToIdle(DpContext dc)
        {

        }

        @Override
        public void enter(DpContext dc)
        {
            if (MailSettings.debugLog)
                Logger.debug(TAG, ">> HuxIdleState");
        }

        public void exit(DpContext dc)
        {
            if (MailSettings.debugLog)
                Logger.debug(TAG, "<< HuxIdleState");
        }

        @Override
        public String toString()
        {
            return "HuxIdleState";
        }
    }

    /**
     * Short push after an SMS: a listener that neither restarts on error nor syncs on connect,
     * plus a five-minute alarm that sends the context back to idle. It leaves on the timeout, a
     * stop, a start or a network change, and a new SMS restarts it.
     */
    private static class HuxShortDpState extends HuxState
    {
        @Override
        public void onStartDp(DpContext dc)
        {
            if (MailSettings.debugLog)
                Logger.debug(TAG, ">> hux onStartDp");

            exit(dc);

            HuxState state;
            if (isSmsPushOff(dc))
            {
                if (MailUtils.isNetworkAvailable(dc.getContext()))
                {
                    if (MailSettings.debugLog)
                        Logger.debug(TAG, "network exists, start push mode");
                    state = dc.stateProvider.getDpState();
                }
                else
                {
                    if (isDataPathAvailable(dc.getContext()))
                    {
                        if (MailSettings.debugLog)
                            Logger.debug(TAG, "no network, set scheduled sync alarm");
                        state = dc.stateProvider.getPollState();
                    }
                    else
                    {
                        state = dc.stateProvider.getIdleState();
                    }
                }
            }
            else
            {
                state = dc.stateProvider.getIdleState();
            }

            state.enter(dc);

            dc.setState(state);
        }

        /**
         * A network loss ends the short session; with SMS push on, the context goes back to idle.
         */
        @Override
        public void onDisconnected(DpContext dc)
        {
            if (MailSettings.debugLog)
                Logger.debug(TAG, ">> hux onDisconnected");

            exit(dc);

            HuxState state;
            if (isSmsPushOff(dc))
            {
                if (MailUtils.isNetworkAvailable(dc.getContext()))
                {
                    if (MailSettings.debugLog)
                        Logger.debug(TAG, "network exists, start push mode");
                    state = dc.stateProvider.getDpState();
                }
                else
                {
                    if (isDataPathAvailable(dc.getContext()))
                    {
                        state = dc.stateProvider.getPollState();
                    }
                    else
                    {
                        state = dc.stateProvider.getIdleState();
                    }
                }
            }
            else
            {
                state = dc.stateProvider.getIdleState();
            }

            state.enter(dc);

            dc.setState(state);
        }

        /**
         * Even a connect event ends the current session, since exit stops the listener before the
         * successor is chosen.
         */
        @Override
        public void onConnected(DpContext dc)
        {
            if (MailSettings.debugLog)
                Logger.debug(TAG, ">> hux onConnected");

            exit(dc);

            HuxState state;
            if (isSmsPushOff(dc))
            {
                if (MailUtils.isNetworkAvailable(dc.getContext()))
                {
                    if (MailSettings.debugLog)
                        Logger.debug(TAG, "network exists, start push mode");
                    state = dc.stateProvider.getDpState();
                }
                else
                {
                    if (MailSettings.debugLog)
                        Logger.debug(TAG, "no network, set scheduled sync alarm");
                    state = dc.stateProvider.getPollState();
                }
            }
            else
            {
                state = dc.stateProvider.getIdleState();
            }

            state.enter(dc);

            dc.setState(state);
        }

        @Override
        public void onStopDp(DpContext dc)
        {
            if (MailSettings.debugLog)
                Logger.debug(TAG, ">> hux onStopDp");

            exit(dc);

            HuxState state = dc.stateProvider.getStopState();

            state.enter(dc);

            dc.setState(state);
        }

        /**
         * Another SMS restarts the session. exit stops the listener and cancels the alarm, then
         * enter starts a new listener and a new five-minute alarm, so the timeout counts from the
         * latest SMS.
         */
        @Override
        public void onReceiveSms(DpContext dc)
        {
            if (MailSettings.debugLog)
                Logger.debug(TAG, ">> hux onReceiveSMS");

            exit(dc);

            HuxState state;
            if (MailUtils.isNetworkAvailable(dc.getContext()))
            {
                if (MailSettings.debugLog)
                    Logger.debug(TAG, "network exists, start short push mode");
                state = dc.stateProvider.getShortDpState();
            }
            else
            {
                if (MailSettings.debugLog)
                    Logger.debug(TAG, "no network, set scheduled sync alarm");

                state = dc.stateProvider.getIdleState();
            }

            state.enter(dc);

            dc.setState(state);
        }

        /**
         * The only state that acts on the timeout alarm.
         */
        @Override
        public void onChangeToIdle(DpContext dc)
        {
            if (MailSettings.debugLog)
                Logger.debug(TAG, ">> hux onChangeToIdle");

            exit(dc);

            HuxState state = dc.stateProvider.getIdleState();

            state.enter(dc);

            dc.setState(state);
        }

        @Override
        public void enter(DpContext dc)
        {
            if (MailSettings.debugLog)
                Logger.debug(TAG, ">> HuxShortDpState");

            // restartOnError false means an I/O error schedules no restart alarm. syncOnEnable
            // false means no sync right after connecting; syncs happen only on new-mail signals.
            PushThread thread = new PushListener(dc.getContext(), dc.getAccountId(), false, false);
            thread.startListening();
            // Stored on this state object so exit can find it; the factory returns this same
            // object for the context.
            setThread(thread);

            // 5 * 60 * 1000 = 300000 ms. When it fires, ACTION_CHANGE_TO_IDLE reaches
            // onChangeToIdle above.
            addChangeToIdleAlarm(dc.getContext(), dc.getAccountId(), 5 * 60 * 1000);
        }

        public void exit(DpContext dc)
        {
            if (MailSettings.debugLog)
                Logger.debug(TAG, "<< HuxShortDpState");

            // The listener thread is not joined; it ends on its own once it sees the stop flag.
            PushThread thread = getThread();
            if (thread != null)
            {
                thread.stopListening();

                setThread(null);
            }

            // Cancelled on every exit, so a transition out of short push never leaves a stray idle
            // timeout behind.
            cancelChangeToIdleAlarm(dc.getContext(), dc.getAccountId());
        }

        @Override
        public String toString()
        {
            return "HuxShortDpState";
        }
    }

    /**
     * Polling without a connection. enter arms the 15-minute schedule-sync alarm and exit cancels
     * it; each firing syncs and re-arms through ScheduleSyncRunnable. Its own state code keeps
     * allStopped false, so the service stays up while polling.
     */
    private static class HuxPollState extends HuxState
    {
        public HuxPollState()
        {
            stateCode = HuxState.STATE_CODE_POLL;
        }

        @Override
        public void onStartDp(DpContext dc)
        {
            // Exit always cancels the alarm first, even when poll is chosen again.
            exit(dc);

            HuxState state;
            if (isSmsPushOff(dc))
            {
                if (MailUtils.isNetworkAvailable(dc.getContext()))
                {
                    if (MailSettings.debugLog)
                        Logger.debug(TAG, "network exists, start push mode");
                    state = dc.stateProvider.getDpState();
                }
                else
                {
                    if (isDataPathAvailable(dc.getContext()))
                    {
                        if (MailSettings.debugLog)
                            Logger.debug(TAG, "no network, set scheduled sync alarm");
                        state = dc.stateProvider.getPollState();
                    }
                    else
                    {
                        state = dc.stateProvider.getIdleState();
                    }
                }
            }
            else
            {
                state = dc.stateProvider.getIdleState();
            }

            state.enter(dc);

            dc.setState(state);
        }

        /**
         * Example: still no network and wifi on, so poll is chosen again. Exit cancels the alarm
         * and enter arms it again, so the next sync is moved a full 15 minutes out.
         */
        @Override
        public void onDisconnected(DpContext dc)
        {
            exit(dc);

            HuxState state;
            if (isSmsPushOff(dc))
            {
                if (MailUtils.isNetworkAvailable(dc.getContext()))
                {
                    state = dc.stateProvider.getDpState();
                }
                else
                {
                    if (isDataPathAvailable(dc.getContext()))
                    {
                        state = dc.stateProvider.getPollState();
                    }
                    else
                    {
                        state = dc.stateProvider.getIdleState();
                    }
                }
            }
            else
            {
                state = dc.stateProvider.getIdleState();
            }

            state.enter(dc);

            dc.setState(state);
        }

        /**
         * With SMS push off and no network, poll is kept here without the data-path check that
         * onDisconnected makes.
         */
        @Override
        public void onConnected(DpContext dc)
        {
            exit(dc);

            HuxState state;
            if (isSmsPushOff(dc))
            {
                if (MailUtils.isNetworkAvailable(dc.getContext()))
                {
                    if (MailSettings.debugLog)
                        Logger.debug(TAG, "network exists, start push mode");
                    state = dc.stateProvider.getDpState();
                }
                else
                {
                    if (MailSettings.debugLog)
                        Logger.debug(TAG, "no network, set scheduled sync alarm");
                    state = dc.stateProvider.getPollState();
                }
            }
            else
            {
                state = dc.stateProvider.getIdleState();
            }

            state.enter(dc);

            dc.setState(state);
        }

        @Override
        public void onStopDp(DpContext dc)
        {
            exit(dc);

            HuxState state = dc.stateProvider.getStopState();

            state.enter(dc);

            dc.setState(state);
        }

        /**
         * Polling ignores SMS; syncs here come only from the alarm.
         */
        @Override
        public void onReceiveSms(DpContext dc)
        {

        }

        @Override
        public void onChangeToIdle(DpContext dc)
        {

        }

        @Override
        public void enter(DpContext dc)
        {
            if (MailSettings.debugLog)
                Logger.debug(TAG, ">> HuxPollState");

            addScheduleSyncAlarm(dc.getContext(), dc.getAccountId(), 900000L);
        }

        public void exit(DpContext dc)
        {
            if (MailSettings.debugLog)
                Logger.debug(TAG, "<< HuxPollState");

            cancelScheduleSyncAlarm(dc.getContext(), dc.getAccountId());
        }

        @Override
        public String toString()
        {
            return "HuxPollState";
        }
    }

    /**
     * Long-lived push: a listener with the default restart-on-error and sync-on-connect behaviour,
     * plus a restart alarm 29 minutes out (1740000 ms) that force-stops and restarts the account.
     * A repeat start only logs.
     */
    private static class HuxDpState extends HuxState
    {
        @Override
        public void onStartDp(DpContext dc)
        {
            if (MailSettings.debugLog)
                Logger.debug(TAG, "already Start Dp: " + dc.getAccountId());
        }

        /**
         * While the network is still available the listener is left running. Otherwise the state
         * drops to poll or idle depending on the data-path settings; when SMS push applies, it
         * goes idle.
         */
        @Override
        public void onDisconnected(DpContext dc)
        {
            if (isSmsPushOff(dc))
            {
                if (MailUtils.isNetworkAvailable(dc.getContext()))
                {
                    if (MailSettings.debugLog)
                        Logger.debug(TAG, "network exists, already hux dp, do nothing");
                }
                else
                {
                    exit(dc);

                    HuxState state;
                    if (isDataPathAvailable(dc.getContext()))
                    {
                        state = dc.stateProvider.getPollState();
                    }
                    else
                    {
                        state = dc.stateProvider.getIdleState();
                    }

                    state.enter(dc);

                    dc.setState(state);
                }
            }
            else
            {
                exit(dc);

                HuxState state = dc.stateProvider.getIdleState();
                state.enter(dc);

                dc.setState(state);
            }
        }

        /**
         * Unlike onDisconnected, no network here goes straight to poll without checking the
         * data-path settings.
         */
        @Override
        public void onConnected(DpContext dc)
        {
            if (isSmsPushOff(dc))
            {
                if (MailUtils.isNetworkAvailable(dc.getContext()))
                {
                    if (MailSettings.debugLog)
                        Logger.debug(TAG, "network exists, already hux dp, do nothing");
                }
                else
                {
                    exit(dc);

                    if (MailSettings.debugLog)
                        Logger.debug(TAG, "no network, set scheduled sync alarm");
                    HuxState state = dc.stateProvider.getPollState();

                    state.enter(dc);

                    dc.setState(state);
                }
            }
            else
            {
                exit(dc);

                HuxState state = dc.stateProvider.getIdleState();
                state.enter(dc);

                dc.setState(state);
            }
        }

        @Override
        public void onStopDp(DpContext dc)
        {
            exit(dc);

            HuxState state = dc.stateProvider.getStopState();

            state.enter(dc);

            dc.setState(state);
        }

        /**
         * Push already listens, so an SMS changes nothing.
         */
        @Override
        public void onReceiveSms(DpContext dc)
        {

        }

        @Override
        public void onChangeToIdle(DpContext dc)
        {

        }

        @Override
        public void enter(DpContext dc)
        {
            if (MailSettings.debugLog)
                Logger.debug(TAG, ">> HuxDpState");

            // A new thread is built on every entry, because Thread.start can run only once per
            // object.
            PushThread thread = new PushListener(dc.getContext(), dc.getAccountId());
            thread.startListening();

            setThread(thread);

            // The alarm leads through ACTION_RESTART_DP to a stop and a start, which runs exit and
            // then this enter again with a new connection.
            addRestartDpAlarm(dc.getContext(), dc.getAccountId(), 1740000L);
        }

        public void exit(DpContext dc)
        {
            if (MailSettings.debugLog)
                Logger.debug(TAG, "<< HuxDpState");

            PushThread thread = getThread();
            if (thread != null)
            {
                thread.stopListening();

                setThread(null);
            }

            // Cancelled on every exit, so a stopped or demoted account gets no restart.
            cancelRestartDpAlarm(dc.getContext(), dc.getAccountId());
        }

        @Override
        public String toString()
        {
            return "HuxDpState";
        }
    }

    /**
     * Creates a new partial wake lock for each call, named after the caller, so the CPU keeps
     * running while the screen may be off. It is not reference counted, so a single release frees
     * it however many times it was acquired. Callers pair it with releaseWakeLock, in a finally
     * block or right after the work.
     */
    private static PowerManager.WakeLock acquireWakeLock(Context context, String name)
    {
        if (MailSettings.debugLog)
            Logger.debug(TAG, "WakeLock lock: " + name);

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, name);

        wakeLock.setReferenceCounted(false);
        if (wakeLock != null && !wakeLock.isHeld())
        {
            wakeLock.acquire();
        }

        return wakeLock;
    }

    /**
     * A null or already released lock is skipped, which lets finally blocks call this without
     * checking what happened before.
     */
    private static void releaseWakeLock(PowerManager.WakeLock wakeLock, String name)
    {
        if (MailSettings.debugLog)
            Logger.debug(TAG, "WakeLock release: " + name);

        if (wakeLock != null && wakeLock.isHeld())
        {
            wakeLock.release();
        }
    }

    /**
     * && binds tighter than ||, so this reads: wifi on, or USB network on, or (airplane mode off
     * and mobile data on). Example: airplane on, wifi off, mobile on gives false; airplane on and
     * wifi on gives true. It reads settings, not live connectivity.
     */
    private static boolean isDataPathAvailable(Context context)
    {
        return isWifiSettingOn(context) || isUsbNetSettingOn(context)
                || !isAirplaneModeOn(context) && isMobileDataSettingOn(context);
    }

    private static boolean isUsbNetSettingOn(Context context)
    {
        // Settings missing from the table read as 0, which counts as off.
        int value = Settings.System.getInt(context.getContentResolver(), "usbnet_on", 0);

        if (MailSettings.debugLog)
            Logger.debug(TAG, "isUsbNetSettingOn: " + value);

        return value == 1;
    }

    private static boolean isMobileDataSettingOn(Context context)
    {
        // Mobile data only counts when airplane mode is off; isDataPathAvailable makes that check.
        int value = Settings.System.getInt(context.getContentResolver(), "mobile_data", 0);

        if (MailSettings.debugLog)
            Logger.debug(TAG, "isMoileDataSettingOn: " + value);

        return value == 1;
    }

    /**
     * Push waits for the carrier's SMS only for the hux accounts (the shared id) outside airplane
     * mode; other accounts get no SMS, so they keep the connection open while there is network.
     */
    private static boolean isSmsPushOff(DpContext dc)
    {
        // Example: any id other than the shared one gives true whatever the airplane setting; the
        // shared id gives true only in airplane mode.
        return dc.getAccountId() != 9223372036854775805L || isAirplaneModeOn(dc.getContext());
    }

    private static boolean isAirplaneModeOn(Context context)
    {
        // Read by both isDataPathAvailable and isSmsPushOff, so one setting decides both the SMS
        // path and whether mobile data counts.
        int value = Settings.System.getInt(context.getContentResolver(), "airplane_mode_on", 0);

        if (MailSettings.debugLog)
            Logger.debug(TAG, "isAirPlaneModeOn: " + value);

        return value == 1;
    }

    private static boolean isWifiSettingOn(Context context)
    {
        int value = Settings.System.getInt(context.getContentResolver(), "wifi_on", 0);

        if (MailSettings.debugLog)
            Logger.debug(TAG, "isWifiSettingOn: " + value);

        return value == 1;
    }

    /**
     * The listener thread behind the push and short-push states. It checks that the account is
     * still undeleted with poll frequency 9, connects through a pooled receive server, syncs if
     * asked, then loops waiting for new mail and syncing on each signal. It ends on a stop request
     * or an error; an account that no longer qualifies triggers a soft stop instead.
     */
    private static class PushListener extends DirectPushService.PushThread
    {
        private long accountId = -1;

        private Server server = null;

        private Context context;

        private boolean restartOnError = true;

        private boolean syncOnEnable = true;

        /**
         * This constructor keeps both flags true, so the push state's listener restarts after I/O
         * errors and syncs right after connecting.
         */
        public PushListener(Context context, long accountId)
        {
            this.context = context;
            this.accountId = accountId;
        }

        public PushListener(Context context, long accountId, boolean restartOnError, boolean syncOnEnable)
        {
            this.context = context;
            this.accountId = accountId;

            this.restartOnError = restartOnError;
            this.syncOnEnable = syncOnEnable;
        }

        @Override
        public void run()
        {
            PowerManager.WakeLock wakeLock = null;

            ServerPool serverPool;

            try
            {
                // The wake lock covers only the account check and is released as soon as the
                // account qualifies, so the thread does not hold it while blocked.
                wakeLock = acquireWakeLock(context, "GetAccount_0");

                Account account = Account.poolInstance.getAccount(context, accountId);
                if (account != null && account.getDeleteFlag() == -1
                        && account.getPollFrequency(context) == 9)
                {
                    releaseWakeLock(wakeLock, "GetAccount_0");
                    wakeLock = null;
                }
                else
                {
                    // softStopDp only queues a stop command; the state's exit later calls
                    // stopListening on this thread object.
                    DirectPushService.softStopDp(context, accountId);
                    return;
                }

                serverPool = null;

                // Each pass takes the account again and a server from the pool. A pass ends with
                // an exception, after which stopListening has set the flag, or with a stop
                // request.
                while (!isStopRequested())
                {
                    PowerManager.WakeLock EnableDirectPushWakeLock = null;

                    PowerManager.WakeLock StartSyncWakeLock = null;

                    PowerManager.WakeLock exceptionWakeLock = null;

                    try
                    {
                        EnableDirectPushWakeLock = acquireWakeLock(context, "EnableDirectPush_0");

                        // The account is checked again on each pass, so a deletion or a change of
                        // poll frequency between passes triggers a soft stop.
                        account = Account.poolInstance.getAccount(context, accountId);
                        if (account != null && account.getDeleteFlag() == -1
                                && account.getPollFrequency(context) == 9)
                        {
                            serverPool = ServerPool.getInstance(context);
                            server = serverPool.getReceiveServer(context, account);
                            // Disconnecting before connectForPush makes a pooled server start from
                            // a new connection.
                            server.disconnect();

                            server.connectForPush();
                            server.setPushTimeout(0);

                            if (syncOnEnable)
                                DirectPushService.startSync(context, accountId);

                            // The wake lock is released before the blocking wait, so the device
                            // can sleep while the connection idles.
                            releaseWakeLock(EnableDirectPushWakeLock, "EnableDirectPush_0");
                            EnableDirectPushWakeLock = null;
                        }
                        else
                        {
                            DirectPushService.softStopDp(context, accountId);
                            return;
                        }

                        while (!isStopRequested())
                        {
                            if (MailSettings.debugLog)
                                Logger.debug(TAG, "start listen, accountId: " + accountId);

                            // blocks until the server reports new mail
                            server.waitForNewMail();

                            // Only the sync request is covered by this wake lock; it is released
                            // before the next wait.
                            StartSyncWakeLock = acquireWakeLock(context, "StartSync_0");

                            if (MailSettings.debugLog)
                                Logger.debug(TAG, "new mail arrival");

                            DirectPushService.startSync(context, accountId);

                            releaseWakeLock(StartSyncWakeLock, "StartSync_0");
                            StartSyncWakeLock = null;
                        }
                    }
                    catch (IOException ex)
                    {
                        // An I/O error while no stop was requested stops this listener. If the
                        // network is available and restartOnError is set, a restart alarm 5
                        // minutes out (300000 ms) will stop and start the account, replacing the
                        // pending 29-minute one. A short-push listener just ends. If a stop was
                        // already requested, the error is only logged.
                        exceptionWakeLock = acquireWakeLock(context, "IOException_0");

                        Logger.error(TAG, "catch exception", ex);
                        if (!isStopRequested())
                        {
                            stopListening();

                            if (MailUtils.isNetworkAvailable(context))
                            {
                                if (restartOnError)
                                {
                                    if (MailSettings.debugLog)
                                        Logger.debug(TAG, "Exception restart Dp");

                                    DirectPushService.addRestartDpAlarm(context, accountId, 300000L);
                                }
                            }
                            else
                            {
                                Logger.debug(TAG, "no network");
                            }
                        }
                        else
                        {
                            if (MailSettings.debugLog)
                                Logger.debug(TAG, "Dp is stop, accountId: " + accountId);
                        }

                        releaseWakeLock(exceptionWakeLock, "IOException_0");
                        exceptionWakeLock = null;
                    }
                    catch (final Exception e)
                    {
                        // Any other exception ends the listener without scheduling a restart,
                        // whatever restartOnError says.
                        exceptionWakeLock = acquireWakeLock(context, "Exception_0");

                        Logger.error(TAG, "catch exception", e);
                        if (!isStopRequested())
                        {
                            stopListening();
                        }
                        else
                        {
                            if (MailSettings.debugLog)
                                Logger.debug(TAG, "Dp is stop, accountId: " + accountId);
                        }

                        releaseWakeLock(exceptionWakeLock, "Exception_0");
                        exceptionWakeLock = null;
                    }
                    finally
                    {
                        // Runs after each pass: it resets pushState and returns the server to the
                        // pool under the freshly read account, then releases any wake lock an
                        // exception left held.
                        if (server != null)
                        {
                            server.pushState = 0;
                            account = Account.poolInstance.getAccount(context, accountId);
                            if (serverPool != null)
                            {
                                serverPool.releaseReceiveServer(context, account, server);
                            }
                            else
                            {
                                if (MailSettings.debugLog)
                                    Logger.warn(TAG, "ImapIdleInstance>> serverPool is null ");
                            }
                        }

                        if (EnableDirectPushWakeLock != null)
                        {
                            releaseWakeLock(EnableDirectPushWakeLock, "EnableDirectPush_0");
                        }

                        if (StartSyncWakeLock != null)
                        {
                            releaseWakeLock(StartSyncWakeLock, "StartSync_0");
                        }

                        if (exceptionWakeLock != null)
                        {
                            releaseWakeLock(exceptionWakeLock, "exception_0");
                        }
                    }
                }
            }
            finally
            {
                if (wakeLock != null)
                {
                    releaseWakeLock(wakeLock, "GetAccount_0");
                }
            }
        }

        /**
         * Called from a state's exit on the handler thread and from the listener's own catch
         * blocks. The flag is set before the disconnect, so if the disconnect ends the wait with
         * an exception, the catch blocks see the stop as requested and schedule no restart.
         */
        @Override
        public void stopListening()
        {
            if (MailSettings.debugLog)
                Logger.debug(TAG, "stopListening, accountId: " + accountId);

            requestStop();

            if (server != null)
            {
                server.disconnect();
            }
        }
    }

    /**
     * A thread with a stop flag. Subclasses loop until isStopRequested returns true and implement
     * stopListening to break out of their blocking work.
     */
    private static abstract class PushThread extends Thread
    {
        private int mode = 1;

        private boolean stopRequested = false;

        public boolean isStopRequested()
        {
            return stopRequested;
        }

        public void requestStop()
        {
            this.stopRequested = true;
        }

        /**
         * Clears the flag, then starts the thread. A Thread can be started only once, so every
         * session needs a new object.
         */
        public void startListening()
        {
            stopRequested = false;
            start();
        }

        public abstract void stopListening();
    }
}
