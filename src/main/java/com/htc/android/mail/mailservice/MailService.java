package com.htc.android.mail.mailservice;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountLoginFailedNotification;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.MailUtils;
import com.htc.android.mail.Mailbox;
import com.htc.android.mail.NewMailNotification;

import java.util.Calendar;
import java.util.HashSet;

/**
 * The timed mail sync service. Each POP3, IMAP and hux account gets an alarm at its sync interval,
 * which comes from its peak or off-peak schedule; the alarm comes back here as MAIL_SERVICE_SYNC_MAIL
 * and the account's inbox is refreshed through ControllerService2, with ServerPool's server for
 * the account. A second alarm at the next peak boundary reschedules the accounts. A timed sync
 * without network waits for the network to come back.
 */
public class MailService extends Service {
    public static boolean debugLogging = DebugFlags.debugLog;
    private static final String TAG = "MailService";

    static final String ACTION_SYNC_MAIL = "com.htc.android.mail.intent.action.MAIL_SERVICE_SYNC_MAIL";
    static final String ACTION_RESCHEDULE = "com.htc.android.mail.intent.action.MAIL_SERVICE_RESCHEDULE";
    static final String ACTION_RESCHEDULE_PEAK = "com.htc.android.mail.intent.action.MAIL_SERVICE_RESCHEDULE_PEAK";
    static final String ACTION_REFRESH = "com.htc.android.mail.intent.action.MAIL_SERVICE_REFRESH";
    static final String ACTION_UI_RESUMED = "com.htc.android.mail.intent.action.MAIL_SERVICE_UI_RESUMED";
    static final String ACTION_NOTIFICATION_SETTING = "com.htc.android.mail.intent.action.MAIL_SERVICE_ACCOUNT_NOTIFICATION_SETTING";

    /**
     * Minutes between syncs by schedule code (the values of R.array.scheduling_values): 0 manual,
     * 1 push and 10 smart sync have none; 11 is 3 minutes.
     */
    private static final int[] SCHEDULE_MINUTES = { 0, 0, 5, 10, 15, 30, 60, 120, 240, 1440, 0, 3 };

    /**
     * A piece of sync work for one account. The interval is the schedule it runs for, 0 when it
     * runs on demand; a forced job runs even without network.
     */
    public abstract static class SyncJob implements Runnable {
        final long id;
        final int msec;
        private boolean forced;

        public SyncJob(long id, int msec, boolean force) {
            this.id = id;
            this.msec = msec;
            this.forced = force;
        }

        /** Started by the schedule rather than by the user. */
        public boolean isBackground() {
            // Only a job with an interval comes from the schedule.
            return msec > 0;
        }

        public boolean isForced() {
            return forced;
        }

        public void setForced(boolean forced) {
            this.forced = forced;
        }
    }

    /**
     * The service's worker thread: all sync work runs here, one piece after the other.
     */
    final class ServiceRunner {
        final MailService outer = MailService.this;
        private final Handler handler;

        ServiceRunner() {
            HandlerThread thread = new HandlerThread("MailService");
            thread.start();
            handler = new Handler(thread.getLooper());
        }

        void post(Runnable runnable) {
            handler.post(runnable);
        }

        void quit() {
            // Work already posted still runs; the thread ends after it.
            handler.getLooper().quitSafely();
        }
    }

    /**
     * Stops the service once no work is pending and no newer start has come.
     */
    final class StopHelper {
        void stopAt(int startId) {
            synchronized (MailService.this) {
                // stopSelf(startId) only stops the service when startId is the most recent start
                // id.
                if (pendingWork == 0) {
                    stopSelf(startId);
                }
            }
        }
    }

    final StopHelper stopHelper = new StopHelper();
    /** The account id that a notification setting applies to. */
    long unreadBadgeCount = -1L;

    private ServiceRunner runner;
    private ConnectivityReceiver connectivityReceiver;
    private PowerManager.WakeLock wakeLock;
    private int pendingWork = 0;
    private long nextJobId = 0;
    /** A sync ran since the last finishWork. */
    private boolean syncActive = false;
    /** False once the service winds down. */
    private boolean ready = true;
    /** The latest start id; work started by the service itself stops at it. */
    private int syncStatus = 0;
    /** Accounts whose timed sync found no network. */
    private final HashSet<Long> deferred = new HashSet<Long>();

    static void setSyncActive(MailService service, boolean active) {
        service.syncActive = active;
    }

    static void setReady(MailService service, boolean ready) {
        service.ready = ready;
    }

    static void setSyncStatus(MailService service, int status) {
        service.syncStatus = status;
    }

    // ---- what the other parts call

    public static void start(Context context) {
        context.startService(new Intent(context, MailService.class));
    }

    /** Syncs every account now. */
    public static void refresh(Context context) {
        startAction(context, ACTION_REFRESH);
    }

    /** Sets every account's sync alarm again. */
    public static void reschedule(Context context) {
        startAction(context, ACTION_RESCHEDULE);
    }

    public static void actionReschedule(Context context) {
        reschedule(context);
    }

    /** Applies the peak or off-peak schedule that holds now, and sets the next peak alarm. */
    public static void reschedulePeak(Context context) {
        startAction(context, ACTION_RESCHEDULE_PEAK);
    }

    public static void actionReschedulePeak(Context context) {
        reschedulePeak(context);
    }

    /** Reschedules unless the alarms are set already, as after the first start. */
    public static void actionRescheduleIfNeed(Context context) {
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, and only then are the
        // alarms set.
        if (PendingIntent.getService(context, 0, actionIntent(context, ACTION_RESCHEDULE_PEAK),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) == null) {
            reschedulePeak(context);
        }
    }

    /** The mail list came to the front: accounts that refresh when opened are synced. */
    public static void onUiResumed(Context context) {
        startAction(context, ACTION_UI_RESUMED);
    }

    private static void startAction(Context context, String action) {
        context.startService(actionIntent(context, action));
    }

    private static Intent actionIntent(Context context, String action) {
        Intent intent = new Intent(action);
        intent.setClass(context, MailService.class);
        return intent;
    }

    // ---- the service

    @Override
    public void onCreate() {
        super.onCreate();
        runner = new ServiceRunner();
        connectivityReceiver = new ConnectivityReceiver(this);
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        // The lock is not reference counted, so one release frees it however often prepareTask
        // acquired it; that is why finishWork releases only when the pending count reaches 0.
        wakeLock.setReferenceCounted(false);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (debugLogging) {
            Logger.debug(TAG, "onStartCommand> " + action + ", " + startId);
        }
        // A new start revives the service after prepareStop has begun to wind it down.
        ready = true;
        // Later work started by the service itself, after a network change, stops at this id.
        syncStatus = startId;
        // Every start counts as one piece of pending work, and each branch below ends with a
        // runnable that carries startId.
        prepareTask();
        if (ACTION_SYNC_MAIL.equals(action)) {
            // The alarm sets the id as the last segment of the data URI. Other callers pass the
            // checkAccountID extra, and the id is -1 when neither is given.
            long accountId = intent.getData() != null ? ContentUris.parseId(intent.getData())
                    : intent.getLongExtra("checkAccountID", -1L);
            // A push or a caller asks for the sync now; the alarm brings its interval along.
            int interval = intent.getIntExtra("interval", 0);
            // A sync asked for on demand runs even without network. One started by the alarm waits
            // for the network instead.
            boolean force = interval == 0;
            runner.post(new TaskRunThenSyncRunnable(this,
                    new TimedSyncWithAccountRunnable(this, nextJobId++, interval, force, accountId, 0), startId));
        } else if (ACTION_REFRESH.equals(action)) {
            for (Account account : syncedAccounts()) {
                runner.post(new AccountIdSyncRunnable(this, account.getAccountId(), -1L, 0));
            }
            // The worker thread runs work in the order it was posted, so this finish runs after
            // every account's sync.
            runner.post(new SyncFinishRunnable(this, startId));
        } else if (ACTION_UI_RESUMED.equals(action)) {
            for (Account account : syncedAccounts()) {
                if (account.isRefreshWhenOpen(this)) {
                    runner.post(new ServiceTaskRunnable(runner,
                            new TimedSyncRunnable(this, nextJobId++, 0, false, account.getAccountId(), 0)));
                }
            }
            runner.post(new SyncFinishRunnable(this, startId));
        } else if (ACTION_NOTIFICATION_SETTING.equals(action)) {
            unreadBadgeCount = intent.getLongExtra(NewMailNotification.accountIdKey, -1L);
            runner.post(new NotificationSettingRunnable(this, intent, startId));
        } else if (ACTION_RESCHEDULE_PEAK.equals(action)) {
            // The peak variant also sets the alarm for the next peak boundary. A plain reschedule
            // does not.
            runner.post(new Reschedule(true));
            runner.post(new ResetFinishRunnable(this, startId));
        } else {
            // A plain start, or MAIL_SERVICE_RESCHEDULE.
            runner.post(new Reschedule(false));
            runner.post(new ResetFinishRunnable(this, startId));
        }
        // The service is not restarted after being killed; the alarms start it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        prepareStop();
        runner.quit();
        super.onDestroy();
    }

    private final class Reschedule implements Runnable {
        final boolean peak;

        Reschedule(boolean peak) {
            this.peak = peak;
        }

        @Override
        public void run() {
            rescheduleAccounts();
            if (peak) {
                schedulePeakCheck();
            }
        }
    }

    // ---- the work

    /** A piece of work starts: the device stays awake until it is finished. */
    void prepareTask() {
        synchronized (this) {
            pendingWork++;
        }
        wakeLock.acquire();
    }

    /** A piece of work is finished; after a sync the launcher's unread count is updated. */
    void finishWork() {
        if (syncActive) {
            // It is cleared first, so the count update is sent once for all syncs since the last
            // finish.
            syncActive = false;
            Intent intent = new Intent("com.htc.android.mail.mailservice.MailIntentService.ACTION_UPDATE_BI_MAIL_COUNT");
            intent.setClass(this, MailIntentService.class);
            startService(intent);
        }
        boolean idle;
        synchronized (this) {
            // The count never goes below 0, even if finishWork is called more often than
            // prepareTask.
            pendingWork = Math.max(0, pendingWork - 1);
            idle = pendingWork == 0;
        }
        if (idle) {
            wakeLock.release();
        }
    }

    /** The service is about to stop: it no longer listens for the network. */
    void prepareStop() {
        // The service is winding down until the next start sets this true again.
        ready = false;
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
        // The lock is released only while it is held.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /** Syncs the accounts whose timed sync waited for the network. */
    void onNetworkConnected() {
        Long[] accountIds;
        synchronized (deferred) {
            // The set is copied and cleared under its lock, so an account deferred while these
            // syncs run is kept for the next connection.
            accountIds = deferred.toArray(new Long[0]);
            deferred.clear();
        }
        for (Long accountId : accountIds) {
            // Each deferred account counts as one piece of pending work, so the device stays awake
            // until its sync is through.
            prepareTask();
            runner.post(new AccountIdSyncRunnable(this, accountId, -1L, 0));
            // It stops at the latest start id, so stopSelf does nothing if a newer start has come
            // since.
            runner.post(new SyncFinishRunnable(this, syncStatus));
        }
    }

    /**
     * A sync that is not forced waits for the network when there is none. A timed sync sets the
     * account's next alarm.
     */
    void syncMailboxFull(long accountId, long mailboxId, int type, boolean force, boolean background) {
        if (!force && !MailUtils.isNetworkAvailable(this)) {
            synchronized (deferred) {
                deferred.add(accountId);
            }
        } else {
            syncMailbox(accountId, mailboxId, type, background);
        }
        // The next alarm is set even when the sync was deferred for lack of network, so the
        // schedule keeps going.
        if (background) {
            Account account = AccountPool.AccountLookup.getAccountById(this, accountId);
            if (account != null) {
                scheduleAccount(account);
            }
        }
    }

    /**
     * Refreshes the mailbox (the inbox for -1) through ServerPool's server for the account; type 1
     * checks for older mail instead. The clients see the sync start and end; a login failure in a
     * background sync shows a notification.
     */
    void syncMailbox(long accountId, long mailboxId, int type, boolean background) {
        Account account = AccountPool.AccountLookup.getAccountById(this, accountId);
        // A delete flag other than -1 marks an account being deleted, and it is not synced.
        if (account == null || account.getDeleteFlag() != -1) {
            return;
        }
        Mailbox mailbox = mailboxId != -1L ? account.getMailboxById(mailboxId) : null;
        ControllerBinder.listenerStub.onComplete(accountId);
        int status = ControllerService2.getInstance(this).syncMailbox(account, mailbox, type == 1, background);
        ControllerBinder.listenerStub.onItemFlag(accountId, status, null, false);
        syncActive = true;
        if (background && status == 0x0106) {
            Intent intent = new Intent("com.htc.android.mail.mailservice.MailIntentService.SHOW_ACCOUNT_LOGIN_FAILED_NOTIFICATION");
            intent.setClass(this, MailIntentService.class);
            intent.putExtra(AccountLoginFailedNotification.EXTRA_ACCOUNT_ID, accountId);
            startService(intent);
        }
    }

    // ---- the schedule

    /** The accounts this service syncs: POP3, IMAP and hux accounts that are not deleted. */
    private Account[] syncedAccounts() {
        java.util.ArrayList<Account> result = new java.util.ArrayList<Account>();
        AccountPool pool = AccountPool.AccountLookup.getAccountPool(this);
        Account[] accounts = pool != null ? pool.getAccounts(this) : null;
        if (accounts != null) {
            for (Account account : accounts) {
                int protocol = account != null ? account.getProtocol() : -1;
                if (account != null && account.getDeleteFlag() == -1 && protocol != 4 && protocol != 10
                        && account.getAccountId() != Long.MAX_VALUE) {
                    result.add(account);
                }
            }
        }
        return result.toArray(new Account[0]);
    }

    private void rescheduleAccounts() {
        for (Account account : syncedAccounts()) {
            scheduleAccount(account);
        }
    }

    /**
     * Sets the account's sync alarm at its interval from now, or cancels it when it has none. An
     * IMAP or hux account with poll frequency 9 ("as items arrive") gets its mail by direct push
     * instead; any other frequency stops its push.
     */
    private void scheduleAccount(Account account) {
        int pollFrequency = account.getPollFrequency(this);
        // Push needs both poll frequency 9 and a push-capable account. Otherwise any running push
        // is stopped.
        boolean push = pollFrequency == 9 && account.isPushCapable();
        if (push) {
            DirectPushService.startDp(this, account.getAccountId());
        } else {
            DirectPushService.sendStopDpBroadcast(this, account.getAccountId(), false);
        }
        // A pushed account gets 0 minutes, which cancels its alarm below.
        int minutes = push ? 0
                : syncIntervalMinutes(pollFrequency, account.getPeakOnFrequency(this), account.getPeakOffFrequency(this),
                        isPeak(account.getPeakDays(this), account.getPeakTimeStart(this), account.getPeakTimeEnd(this),
                                Calendar.getInstance()));
        Intent intent = actionIntent(this, ACTION_SYNC_MAIL);
        intent.setData(Uri.parse("content://mail/accounts/" + account.getAccountId()));
        // The interval travels in milliseconds, for example 15 minutes gives 900000.
        // onStartCommand reads it back; a non-zero value makes the job timed and not forced.
        intent.putExtra("interval", minutes * 60000);
        // All accounts share request code 0, but their intents differ in the data URI, so each
        // account has its own alarm. FLAG_UPDATE_CURRENT replaces the interval extra of an
        // existing one.
        PendingIntent pending = PendingIntent.getService(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (minutes > 0) {
            // The alarm fires once. The next one is set when the timed sync runs, in
            // syncMailboxFull.
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + minutes * 60000L, pending);
        } else {
            alarmManager.cancel(pending);
        }
        if (debugLogging) {
            Logger.debug(TAG, "schedule account " + account.getAccountId() + ": " + minutes + " min");
        }
    }

    /** Sets one alarm at the earliest peak boundary of the accounts. */
    private void schedulePeakCheck() {
        long next = Long.MAX_VALUE;
        Calendar now = Calendar.getInstance();
        for (Account account : syncedAccounts()) {
            long change = nextPeakChange(account.getPeakDays(this), account.getPeakTimeStart(this),
                    account.getPeakTimeEnd(this), now);
            // Accounts without a peak time return -1 and do not count.
            if (change > 0) {
                next = Math.min(next, change);
            }
        }
        PendingIntent pending = PendingIntent.getService(this, 0, actionIntent(this, ACTION_RESCHEDULE_PEAK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // When no account has a peak time, no peak alarm is kept.
        if (next != Long.MAX_VALUE) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, next, pending);
        } else {
            alarmManager.cancel(pending);
        }
    }

    /**
     * Minutes between timed syncs, from the schedule code of the current period, peak or
     * off-peak; 0 means none. An account that does not poll (poll frequency 0) has none.
     */
    static int syncIntervalMinutes(int pollFrequency, int peakOnFrequency, int peakOffFrequency, boolean peak) {
        int code = peak ? peakOnFrequency : peakOffFrequency;
        // For example, off-peak code 4 gives 15 minutes and code 11 gives 3. A code outside the
        // table gives 0.
        if (pollFrequency == 0 || code < 0 || code >= SCHEDULE_MINUTES.length) {
            return 0;
        }
        return SCHEDULE_MINUTES[code];
    }

    /**
     * Peak time needs a peak day (bit 0 Sunday to bit 6 Saturday) and a minute of the day within
     * start and end, both included; a range with start after end runs past midnight, and equal
     * start and end mean no peak.
     */
    static boolean isPeak(int peakDays, int startMinutes, int endMinutes, Calendar now) {
        // DAY_OF_WEEK counts from Sunday = 1, so day is 0 to 6. Wednesday is 3, which tests bit 8.
        int day = now.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        if ((peakDays & (1 << day)) == 0 || startMinutes == endMinutes) {
            return false;
        }
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        if (startMinutes < endMinutes) {
            return startMinutes <= minute && minute <= endMinutes;
        }
        // For 22:00 to 06:00 (1320 to 360), both 23:30 (1410) and 05:00 (300) are peak. After
        // midnight, the peak-day bit of the new day decides.
        return minute >= startMinutes || minute <= endMinutes;
    }

    /**
     * The time of the next change between peak and off-peak: the minute after the peak's end
     * while in peak, else the next peak start. Returns -1 when the account has no peak time.
     */
    static long nextPeakChange(int peakDays, int startMinutes, int endMinutes, Calendar now) {
        // 0x7f holds the seven day bits; with no peak day set there is never a change.
        if ((peakDays & 0x7f) == 0 || startMinutes == endMinutes) {
            return -1L;
        }
        boolean inPeak = isPeak(peakDays, startMinutes, endMinutes, now);
        // The caller's Calendar is left unchanged.
        Calendar change = (Calendar) now.clone();
        // Seconds are cleared so the returned time falls on a whole minute.
        change.set(Calendar.SECOND, 0);
        change.set(Calendar.MILLISECOND, 0);
        // Eight days of minutes (11520 steps) cover a full week plus one day, so any pattern of
        // peak days finds its next change. For 09:00 to 17:00 (540 to 1020) while in peak, the
        // change found is 17:01, because the end minute is still peak.
        for (int i = 0; i < 8 * 24 * 60; i++) {
            change.add(Calendar.MINUTE, 1);
            int minute = change.get(Calendar.HOUR_OF_DAY) * 60 + change.get(Calendar.MINUTE);
            // Only a peak start or the minute after a peak end can change the state.
            if ((minute == startMinutes || minute == (endMinutes + 1) % 1440)
                    && isPeak(peakDays, startMinutes, endMinutes, change) != inPeak) {
                return change.getTimeInMillis();
            }
        }
        return -1L;
    }
}
