/*
 * Runs a background service that keeps a push handler per account waiting on the server for
 * changes, and turns each result into sync requests, retries or folder syncs. Start, stop and
 * restart-after-sync intents arrive in onStartCommand and are queued to MainHandler on its own
 * thread. They end in startDirectPush or stopDirectPushById, which drive the PushHandlerManager
 * and a per-account wake-up alarm. Each DirectPushHandler runs a blocking ping through its
 * PushPinger, dispatches on the result code and saves the heartbeat to a per-account properties
 * file. When no handlers remain the service stops itself, and later intents are parked in a static
 * queue and replayed through a check intent.
 */
package com.htc.android.mail.easdp;

import android.accounts.Account;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;

import com.htc.android.mail.MailSettings;
import com.htc.android.mail.easdp.setup.PushSetup;
import com.htc.android.mail.eassvc.EASAppSvc;
import com.htc.android.mail.eassvc.account.EasCommon;
import com.htc.android.mail.eassvc.pim.ExchangeAccount;
import com.htc.android.mail.eassvc.util.AccountBuilder;
import com.htc.android.mail.eassvc.util.Cache;
import com.htc.android.mail.eassvc.util.EasCommonUtil;
import com.htc.android.mail.eassvc.util.EasLog;
import com.htc.android.mail.eassvc.util.SyncLockManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

/**
 * Lifecycle and command dispatch for the push service; the destroyed and stopSelfCalled flags gate
 * work done on the handler threads.
 */
public class EASDirectpush extends Service {
	/**
	 * Static, so initDozeModeController registers at most one receiver while this is non-null;
	 * releaseDozeModeController nulls it so a later onCreate can register again.
	 */
	private static IdleModeReceiver idleModeReceiver;
	private static final String TAG = "EASDirectpush";
	private Context context = null;
	private MainHandler mainHandler = null;
	/**
	 * Service-level wake lock guarded by lock; onStartCommand and MainHandler share it through
	 * acquirePowerLock and releaseWakeLock.
	 */
	private SyncLockManager.ConnectionMonitor wakeLock = null;
	/**
	 * Set when checkAndCallStopSelf calls stopSelf and reset only in onCreate; while true,
	 * onStartCommand parks new start intents instead of dispatching them.
	 */
	private volatile boolean stopSelfCalled = false;
	private volatile boolean destroyed = false;
	private final PushHandlerManager pushManager = new PushHandlerManager();
	private final Object lock = new Object();
	/**
	 * Static, so parked intents outlive a destroy and re-create of the service; it is filled and
	 * drained only in onStartCommand.
	 */
	private static final ArrayList<Intent> pendingIntents = new ArrayList<Intent>();
	/**
	 * Runs service commands one at a time on the DPMainThread looper, so start, stop and restart
	 * requests never overlap.
	 */
	private class MainHandler extends Handler {
		private Context context;
		/**
		 * True while handleMessage is processing a start message; onStartCommand reads it to
		 * decide whether it or this handler releases the wake lock.
		 */
		private boolean busy;

		public MainHandler(Context context, Looper looper) {
			super(looper);
			this.context = context.getApplicationContext();
			setBusy(false);
		}

		private void setBusy(boolean busy) {
			this.busy = busy;
		}

		private boolean isBusy() {
			return this.busy;
		}

		private void removeAllMessages() {
			if (Common.DEBUG) {
				EasLog.debug(TAG, "MainHandler: removeAllMessages");
			}

			// A null token makes Handler remove every pending callback and message, not just one
			// kind.
			removeCallbacksAndMessages(null);
		}

		private void sendStartMessage(Object obj) {
			// The incoming intent rides as msg.obj so handleMessage can read its action and extras
			// on the handler thread.
			final Message msg = new Message();

			msg.what = MSG_SERVICE_START;
			msg.obj = obj;
			sendMessage(msg);
		}

		// ============================================================

		private static final int MSG_SERVICE_START = 1;

		@Override
		public void handleMessage(Message msg) {
			if (msg == null) {
				EasLog.error(TAG, "MainHandler: message is null, skip");
				return;
			}

			switch (msg.what) {
			case MSG_SERVICE_START:
				// Messages queued before onDestroy can still be delivered before the looper quits;
				// this drops them.
				if (isDestroyed()) {
					EasLog.debug(TAG, "MSG_SERVICE_START: Service destroyed, skip");
					break;
				}

				final Intent intent = (Intent) msg.obj;
				final String action = intent.getAction();
				// May be null; startDirectPush then fails isAccountConfigured and may stop the
				// service, and stopDirectPush logs and returns.
				final ExchangeAccount exchangeAccount = getExtraAccount(intent);

				if (Common.DEBUG) {
					EasLog.debug(TAG, exchangeAccount, "MSG_SERVICE_START: " + action);
				}

				try {
					// Busy is set before the lock is taken, so a concurrent onStartCommand finally
					// leaves the release to this handler's finally.
					setBusy(true);
					acquirePowerLock("MSG_SERVICE_START");

					// A null action or the start action schedules push with the intent's delayMs,
					// which is 0 when absent, meaning start now.
					if (action == null || "com.htc.android.mail.intent.dp.start".equals(action)) {
						final long delay = getDelayMs(intent);
						if (delay > 0) {
							EasLog.debug(TAG, exchangeAccount, "MSG_SERVICE_START: need delay=" + delay);
						}

						startDirectPush(exchangeAccount, delay);
					} else if ("com.htc.android.mail.intent.dp.stop".equals(action)) {
						stopDirectPush(exchangeAccount);
					} else if ("com.htc.android.mail.intent.dp.restartAfterSync".equals(action)) {
						// After a sync, a user cancel or an error both defer push by 300000 ms
						// (five minutes) through the alarm; only a clean sync restarts the ping at
						// once.
						final boolean isError = getErrorWhileSync(intent);
						final boolean userCancel = getUserCancel(intent);

						EasLog.debug(TAG, exchangeAccount, "restartAfterSync: isError=" + isError + ", userCancel=" + userCancel);

						if (userCancel) {
							startDirectPush(exchangeAccount, 300000L);
						} else if (isError) {
							startDirectPush(exchangeAccount, 300000L);
						} else {
							startDirectPushNow(exchangeAccount);
						}
					}
				} finally {
					// Runs even when a start throws, so the busy flag and the shared wake lock are
					// always cleared.
					setBusy(false);
					releaseWakeLock("MSG_SERVICE_START");
				}
				break;
			}
		}
	}

	private HandlerThread dozeThread = null;
	private IdleModeHandler dozeHandler = null;
	/**
	 * True only in the instance that registered the static receiver; it gates unregistering in
	 * releaseDozeModeController.
	 */
	private boolean receiverRegistered = false;
	/**
	 * Runs on mIdleModeThread, keeping the reflective power query and the service start off the
	 * receiver's thread.
	 */
	private class IdleModeHandler extends Handler {
		public IdleModeHandler(Looper looper) {
			super(looper);
		}

		private static final int MSG_ID_IDLE_MODE_CHANGED = 0x003c;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ID_IDLE_MODE_CHANGED:
				try {
					PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
					// isLightDeviceIdleMode is reached by reflection, so where it is absent
					// getMethod throws and the catch only prints the trace. Only entering light
					// idle (true) is forwarded; leaving it is ignored.
					final Method m = pm.getClass().getMethod("isLightDeviceIdleMode", new Class[] {});
					final boolean idleMode = (Boolean) m.invoke(pm);

					if (idleMode) {
						handleIdleModeChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	}

	/**
	 * Turns the light-idle broadcast into a message for the idle-mode thread; any other action is
	 * ignored.
	 */
	private class IdleModeReceiver extends BroadcastReceiver {
		private IdleModeHandler dozeHandler;

		public IdleModeReceiver(IdleModeHandler dozeHandler) {
			this.dozeHandler = dozeHandler;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null)
				return;
			if (EasLog.debugEnabled) {
				EasLog.debug(TAG, "IdleModeReceiver: intent=" + intent);
			}
			if ("android.os.action.LIGHT_DEVICE_IDLE_MODE_CHANGED".equals(intent.getAction()))
				dozeHandler.sendEmptyMessage(IdleModeHandler.MSG_ID_IDLE_MODE_CHANGED);
		}
	}

	// ============================================================

	public static Intent createStopIntent(long accountId) {
		// Stop intents carry only the account id, read back by getAccountId with -1 as default, so
		// a handler can be stopped without a parcelled account.
		final Intent intent = EasCommon.intentForClassName("com.htc.android.mail.intent.dp.stop", "com.htc.android.mail.easdp.EASDirectpush");
		intent.putExtra("accountId", accountId);
		return intent;
	}

	/**
	 * A delay of 0 or less means an immediate start; a positive delay arms an alarm instead of
	 * pinging.
	 */
	public static Intent createStartIntent(ExchangeAccount exchangeAccount, long delayMillis) {
		final Intent intent = EasCommon.intentForClassName("com.htc.android.mail.intent.dp.start", "com.htc.android.mail.easdp.EASDirectpush");
		intent.putExtra("exchangeAccount", exchangeAccount);
		intent.putExtra("delayMs", delayMillis);
		return intent;
	}

	public static Intent createRestartAfterSyncIntent(ExchangeAccount exchangeAccount, boolean errorWhileSync, boolean userCancel) {
		final Intent intent = EasCommon.intentForClassName("com.htc.android.mail.intent.dp.restartAfterSync", "com.htc.android.mail.easdp.EASDirectpush");
		intent.putExtra("exchangeAccount", exchangeAccount);
		intent.putExtra("errorWhileSync", errorWhileSync);
		intent.putExtra("userCancel", userCancel);
		// The account is also nested in a Bundle under accountBundle, which getExtraAccount falls
		// back to when the top-level extra reads as null. A failure here only prints the trace and
		// leaves the plain extras.
		try {
			Bundle b = new Bundle();
			b.putParcelable("accountBundle", exchangeAccount);
			intent.putExtra("accountBundle", b);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return intent;
	}

	/**
	 * Carries no extras; onStartCommand uses this action only to replay pendingIntents.
	 */
	private static Intent createCheckIntent() {
		return EasCommon.intentForClassName("com.htc.android.mail.intent.dp.check", "com.htc.android.mail.easdp.EASDirectpush");
	}

	private static long getAccountId(Intent intent) {
		return (intent != null) ? intent.getLongExtra("accountId", -1) : -1;
	}

	private long getDelayMs(Intent intent) {
		return (intent != null) ? intent.getLongExtra("delayMs", 0) : 0;
	}

	private boolean getErrorWhileSync(Intent intent) {
		return (intent != null) ? intent.getBooleanExtra("errorWhileSync", false) : false;
	}

	private boolean getUserCancel(Intent intent) {
		return (intent != null) ? intent.getBooleanExtra("userCancel", false) : false;
	}

	/**
	 * Returns the top-level parcelable, else the one nested in accountBundle, else null; an
	 * exception while reading the bundle is printed and null is returned.
	 */
	private static ExchangeAccount getExtraAccount(Intent intent) {
		ExchangeAccount exchangeAccount = null;
		if (intent == null) {
			EasLog.error(TAG, "getExtraAccount: intent is null");
			return exchangeAccount;
		}
		exchangeAccount = intent.getParcelableExtra("exchangeAccount");
		if (exchangeAccount == null) {
			EasLog.debug(TAG, "getExtraAccount: account is null, try to get from bundle");
			try {
				final Bundle b = intent.getBundleExtra("accountBundle");
				final ExchangeAccount account = (b != null)
						? (ExchangeAccount) b.getParcelable("accountBundle")
						: null;
				if (account != null) {
					if (exchangeAccount == null) {
						EasLog.debug(TAG, "getExtraAccount: account is null, use bundle instead");
						exchangeAccount = account;
					} else {
						checkPushItem(exchangeAccount, account);
					}
				} else {
					EasLog.debug(TAG, "getExtraAccount: account bundle is null");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return exchangeAccount;
	}

	/**
	 * Replaces account's directPushItems with the bundle copy when account's array is null, when
	 * it is empty while the bundle's is not, or when the two differ at some index.
	 */
	private static void checkPushItem(ExchangeAccount account, ExchangeAccount bundleAccount) {
		boolean diff = false;
		if (account == null || bundleAccount == null) {
			EasLog.error(TAG, "checkPushItem: parameter is null");
			return;
		}
		if (bundleAccount.directPushItems == null) {
			EasLog.error(TAG, "checkPushItem: bundle collectionList is null");
			return;
		}
		if (account.directPushItems == null && bundleAccount.directPushItems != null) {
			EasLog.debug(TAG, "checkPushItem: array null");
			account.directPushItems = bundleAccount.directPushItems;
		} else if (account.directPushItems.length <= 0 && bundleAccount.directPushItems.length > 0) {
			EasLog.debug(TAG, "checkPushItem: list length empty");
			account.directPushItems = bundleAccount.directPushItems;
		} else {
			// Walks the account array's indices. An index differs when the account item is null
			// but the bundle item is not, or when the account item has a non-empty name unequal to
			// the bundle item's. Example: names [A, B] against [A, C] differ at index 1, so the
			// array is replaced.
			for (int i = 0; i < account.directPushItems.length; i++) {
				final Common.DirectpushItem item = account.directPushItems[i];
				final Common.DirectpushItem bundleItem = bundleAccount.directPushItems[i];
				if (item == null && bundleItem != null) {
					diff = true;
					break;
				} else if (!TextUtils.isEmpty(item.name) && !item.name.equals(bundleItem.name)) {
					diff = true;
					break;
				}
			}
			if (diff) {
				EasLog.debug(TAG, "checkPushItem: array content difference");
				account.directPushItems = bundleAccount.directPushItems;
			}
		}
	}

	// ============================================================

	@Override
	public void onCreate() {
		if (Common.DEBUG) {
			EasLog.debug(TAG, "onCreate");
		}

		context = getApplicationContext();

		PushSetup.setup(context);
		MailSettings.installGmsProvider(context);

		// Clear both lifecycle flags so commands go straight to MainHandler until
		// checkAndCallStopSelf next fires.
		setStopSelfCalled(false);
		setDestroyed(false);

		initMainHandler();
		initPushHandlerMgr();
		initDozeModeController();

		// DnsCacheTtlTask runs on its own thread so onCreate does not wait for it.
		new Thread(new DnsCacheTtlTask(this)).start();

		if (Common.DEBUG) {
			EasLog.debug(TAG, "onCreate: finish");
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Every path returns START_REDELIVER_INTENT, including the early returns for a null intent
		// or action.
		if (intent == null) {
			EasLog.debug(TAG, "onStart: intent is null, ID=" + startId);
			return START_REDELIVER_INTENT;
		}

		final String action = intent.getAction();
		if (action == null) {
			EasLog.error(TAG, "onStart: intent action is null, return");
			return START_REDELIVER_INTENT;
		}

		if (Common.DEBUG) {
			EasLog.debug(TAG, "onStart: intent=" + intent.getAction() + ", ID=" + startId);
		}
		try {
			// Taken before dispatch. If MainHandler has picked up the message and set busy by the
			// time finally runs, that handler's finally releases the lock instead.
			acquirePowerLock("onStart: ID=" + startId);

			if ("com.htc.android.mail.intent.dp.stop".equals(action)) {
				// A stop discards every parked intent, for any account, then stops this id
				// directly on this thread rather than through MainHandler.
				if (pendingIntents.size() > 0) {
					pendingIntents.clear();
				}
				stopDirectPushById(getAccountId(intent));
			} else if ("com.htc.android.mail.intent.dp.check".equals(action)) {
				// Replays parked intents to MainHandler in arrival order; if MainHandler is null
				// the loop breaks, but the queue is still cleared.
				if (!pendingIntents.isEmpty()) {
					for (final Intent i : pendingIntents) {
						if (mainHandler != null) {
							if (Common.DEBUG) {
								EasLog.debug(TAG, "onStart: append intent:" + i.getAction());
							}
							mainHandler.sendStartMessage(i);
						} else {
							EasLog.debug(TAG, "onStart: MainHandler is null, leave");
							break;
						}
					}

					pendingIntents.clear();
				}
			} else {
				// Once stopSelf has been requested the intent is parked in the static queue, and a
				// check intent is sent to this service, whose handling replays the queue.
				if (!isStopSelfCalled()) {
					if (mainHandler != null) {
						mainHandler.sendStartMessage(intent);
					} else {
						EasLog.error(TAG, "onStart: MainHandler should not be null!");
					}
				} else {
					if (Common.DEBUG) {
						EasLog.debug(TAG, "onStart: had called stopself, intent add to queue");
					}

					pendingIntents.add(intent);
					startDirectPushCheck();
					return START_REDELIVER_INTENT;
				}
			}
		} finally {
			// Release here only when no command is running; otherwise MainHandler's finally
			// releases the lock.
			if (!mainHandler.isBusy()) {
				releaseWakeLock("onStart: finish, ID=" + startId);
			} else {
				EasLog.debug(TAG, "onStart: MainHandler is running, skip power relesed here");
			}
		}

		if (Common.DEBUG) {
			EasLog.debug(TAG, "onStart: finish, ID=" + startId);
		}

		return START_REDELIVER_INTENT;
	}

	private void startDirectPushCheck() {
		if (Common.DEBUG) {
			EasLog.debug(TAG, "startDirectPushCheck");
		}

		final Intent intent = createCheckIntent();
		context.startService(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		if (Common.DEBUG) {
			EasLog.debug(TAG, "onBind: intent=" + intent);
		}

		// The service is started only and cannot be bound.
		return null;
	}

	@Override
	public void onDestroy() {
		EasLog.debug(TAG, "onDestroy");

		// Set first, so MainHandler, DirectPushHandler and startDirectPush see the flag and bail
		// out while teardown proceeds.
		setDestroyed(true);

		releaseMainHandler();

		releasePushHandlerMgr();
		releaseWakeLock("onDestroy");
		releaseDozeModeController();

		super.onDestroy();
	}

	// ============================================================

	private void initMainHandler() {
		if (mainHandler == null) {
			if (Common.DEBUG) {
				EasLog.debug(TAG, "initMainHandler");
			}

			final HandlerThread t = new HandlerThread("DPMainThread");
			t.start();
			mainHandler = new MainHandler(context, t.getLooper());
		}
	}

	private void releaseMainHandler() {
		if (mainHandler != null) {
			if (Common.DEBUG) {
				EasLog.debug(TAG, "releaseMainHandler");
			}

			mainHandler.removeAllMessages();
			// Quitting the looper ends DPMainThread; nulling the field makes onStartCommand's null
			// checks skip dispatch afterwards.
			mainHandler.getLooper().quit();
			mainHandler = null;
		}
	}

	// ============================================================

	private void initPushHandlerMgr() {
		pushManager.init();
	}

	private void releasePushHandlerMgr() {
		EasLog.debug(TAG, "releasePushHandlerMgr");
		pushManager.release();
	}

	/**
	 * The idle thread and handler are made per instance, but the receiver is made only when the
	 * static field is null.
	 */
	private void initDozeModeController() {
		if (Common.DEBUG) {
			EasLog.debug(TAG, "initDozeModeController");
		}
		dozeThread = new HandlerThread("mIdleModeThread");
		dozeThread.start();
		dozeHandler = new IdleModeHandler(dozeThread.getLooper());

		if (idleModeReceiver == null) {
			idleModeReceiver = new IdleModeReceiver(dozeHandler);
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("android.os.action.LIGHT_DEVICE_IDLE_MODE_CHANGED");
			context.registerReceiver(idleModeReceiver, intentFilter);
			receiverRegistered = true;
		}
	}

	private void releaseDozeModeController() {
		if (Common.DEBUG) {
			EasLog.debug(TAG, "releaseDozeModeController");
		}
		if (receiverRegistered) {
			context.unregisterReceiver(idleModeReceiver);
			idleModeReceiver = null;
			receiverRegistered = false;
		}
		if (dozeThread != null) {
			// quitSafely still runs messages already due before the thread ends.
			dozeThread.quitSafely();
		}
	}

	// ============================================================

	private void checkAndCallStopSelf() {
		// Stops the service at most once per instance, and only when it is not destroyed, stopSelf
		// is not yet requested and the push manager holds no handlers.
		if (!isDestroyed() && !isStopSelfCalled() && pushManager.isEmpty()) {
			EasLog.debug(TAG, "checkAndCallStopSelf: have no active directpushs");

			setStopSelfCalled(true);
			stopSelf();
		} else {
			if (Common.DEBUG) {
				EasLog.debug(TAG, "checkAndCallStopSelf: Push handler list size= " + pushManager.size());
			}
		}
	}

	// ============================================================

	private void startDirectPushNow(ExchangeAccount account) {
		startDirectPush(account, 0);
	}

	/**
	 * Three outcomes. An unconfigured account may stop the service. A positive delay drops the
	 * account's handler and arms an alarm. Otherwise, with network present, it gets or makes the
	 * handler, merges account data, cancels any alarm and queues a ping unless one is running.
	 * Example: delayMs 300000 releases the handler and sets an RTC_WAKEUP alarm five minutes from
	 * now.
	 */
	private void startDirectPush(ExchangeAccount account, long delayMs) {
		if (isAccountConfigured(account) == 0) {
			EasLog.error(TAG, account, "startDirectPush: Account not configured, return");
			checkAndCallStopSelf();
			return;
		}
		if (isDestroyed()) {
			EasLog.debug(TAG, account, "startDirectPush: Service is destroyed, return");
			return;
		}
		final boolean delay = (delayMs > 0);
		// Network is checked only for an immediate start; a delayed start only arms the alarm.
		if (!delay && !Cache.isNetworkAvailable(context, account.calendarSync)) {
			EasLog.debug(TAG, account, "startDirectPush: Network is unavailable, return");
			return;
		}
		EasLog.debug(TAG, account, "startDirectPush: delay=" + delayMs);

		if (delay) {
			// Releasing the handler means no ping runs for this account until a later start.
			pushManager.releasePushHandler(account.accountId);
			resetAlarmToCheckSchedule(account.accountId, delayMs);

			if (Common.DEBUG) {
				EasLog.debug(TAG, account, "startDirectPush: need delay, skip now");
			}
		} else {
			final DirectPushHandler pushHandler = pushManager.prepareHandler(this, context, account);
			if (pushHandler == null) {
				EasLog.error(TAG, "startDirectPush: cannot prepare push handler, return");
				return;
			}

			// Merges fresh credentials and settings into the handler's copy of the account before
			// the ping is queued.
			checkAndUpdateAccount(pushHandler, account);

			// An immediate start replaces any delayed one, so the account's pending alarm is
			// cancelled.
			cancelAlarmCheckSchedule(account.accountId);

			if (!pushHandler.isPushRunning()) {
				if (Common.DEBUG) {
					EasLog.debug(TAG, account, "startDirectPush: sendPushMessage");
				}
				// Clears stale queued checks so that exactly one MSG_DO_PUSH_RECEIVER is pending.
				pushHandler.removeAllMessages();
				pushHandler.requestPushCheck();
			} else {
				if (Common.DEBUG) {
					EasLog.debug(TAG, account, "startDirectPush: pushHandler is already running, skip this request");
				}
			}
		}
	}

	/**
	 * Cancels the account's previous alarm before setting the new one, so repeated delays replace
	 * each other instead of stacking; the alarm fires at wall-clock now plus delay and wakes the
	 * device.
	 */
	private void resetAlarmToCheckSchedule(long accountId, long delay) {
		final PendingIntent pi = getAlarmPendingIntent(accountId);

		cancelAlarm(accountId, pi);

		final AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		if (am == null) {
			EasLog.error(TAG, accountId, "resetAlarmToCheckSchedule: AlarmManager is null, skip");
			return;
		}

		long time = new Date().getTime();

		am.set(AlarmManager.RTC_WAKEUP, time + delay, pi);

		EasLog.debug(TAG, accountId, "resetAlarmToCheckSchedule: alarm delay=" + delay);
	}

	private void cancelAlarmCheckSchedule(long accountId) {
		cancelAlarm(accountId, getAlarmPendingIntent(accountId));
	}

	private void cancelAlarm(long accountId, PendingIntent pi) {
		if (pi == null) {
			EasLog.error(TAG, accountId, "cancelAlarmCheckSchedule: PendingIntent is null, skip");
			return;
		}

		if (Common.DEBUG) {
			EasLog.debug(TAG, accountId, "cancelAlarmCheckSchedule");
		}

		final AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		if (am == null) {
			EasLog.error(TAG, "cancelAlarmCheckSchedule: AlarmManager is null, skip");
			return;
		}

		am.cancel(pi);
	}

	/**
	 * FLAG_CANCEL_CURRENT cancels a matching existing PendingIntent and returns a new one, which
	 * AlarmManager.cancel and set then match by intent equality.
	 */
	private PendingIntent getAlarmPendingIntent(long accountId) {
		final Intent intent = EASAppSvc.createCheckScheduleIntent(accountId);
		return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}

	/**
	 * Returns 1 only for a non-null account whose serverHost, domain, certificate and syncKey are
	 * all non-empty, and 0 otherwise.
	 */
	private int isAccountConfigured(ExchangeAccount account) {
		if (account == null || TextUtils.isEmpty(account.serverHost) || TextUtils.isEmpty(account.domain) || TextUtils.isEmpty(account.certificate) || TextUtils.isEmpty(account.syncKey)) {
			return 0;
		}

		return 1;
	}

	private void stopDirectPush(ExchangeAccount account) {
		if (account == null) {
			EasLog.error(TAG, account, "stopDirectPush: account is null, skip");
			return;
		}

		stopDirectPushById(account.accountId);
	}

	/**
	 * Order: release the handler, cancel its alarm, then stop the service if none remain; an
	 * unknown or -1 id still reaches checkAndCallStopSelf.
	 */
	private void stopDirectPushById(long accountId) {
		EasLog.debug(TAG, accountId, "stopDirectPush");

		pushManager.releasePushHandler(accountId);

		cancelAlarmCheckSchedule(accountId);

		checkAndCallStopSelf();
	}

	// ============================================================

	private void processDPChangeList(ExchangeAccount account, ArrayList<String> colIdList) {
		if (account == null || colIdList == null || colIdList.isEmpty()) {
			EasLog.error(TAG, account, "processDPChangeList: parameter is invalid");
			return;
		}

		if (Common.DEBUG) {
			EasLog.debug(TAG, account, "processDPChangeList: " + colIdList);
		}

		final ArrayList<String> mailFolderIdList = new ArrayList<String>();
		final ArrayList<String> contactFolderIdList = new ArrayList<String>();

		final Account androidAccount = EasCommonUtil.toAndroidAccount(account);
		// Every request from here is flagged as push-triggered, and this one Bundle is reused for
		// all requestSync calls below.
		final Bundle options = new Bundle();

		options.putBoolean("extra.isDirectpush", true);

		for (final String colId : colIdList) {
			final Common.DirectpushItem item = findPushItem(account.directPushItems, colId);
			if (item == null) {
				EasLog.warn(TAG, "processDPChangeList: Error, cannot found the item colId:" + colId);
				continue;
			}

			// priority: 1 contacts, 2 calendar, 3 mail, 4 tasks
			if (item.priority == 1) {
				contactFolderIdList.add(item.name);
			} else if (item.priority == 2) {
				if (Common.DEBUG) {
					EasLog.debug(TAG, account, "processDPChangeList: requestSync Calendar ");
				}
				ContentResolver.requestSync(androidAccount, "com.android.calendar", options);
			}
			else if (item.priority == 4) {
				if (Common.DEBUG) {
					EasLog.debug(TAG, account, "processDPChangeList: requestSync Task ");
				}
				ContentResolver.requestSync(androidAccount, "com.htc.task.dm", options);
			}
			else if (item.priority == 3) {
				mailFolderIdList.add(item.name);
			}
		}

		if (contactFolderIdList.size() > 0) {
			for (int i = 0; i < contactFolderIdList.size(); i++) {
				// Folder names go under numbered keys, collection_id_list0, collection_id_list1
				// and so on, in list order.
				options.putString("eas_dp.parameter.collection_id_list" + i, contactFolderIdList.get((i)));
			}

			if (Common.DEBUG) {
				EasLog.debug(TAG, account, "processDPChangeList: requestSync Contact, " + options);
			}
			ContentResolver.requestSync(androidAccount, "com.android.contacts", options);
		}

		if (mailFolderIdList.size() > 0) {
			for (int i = 0; i < mailFolderIdList.size(); i++) {
				options.putString("eas_dp.parameter.collection_id_list" + i, mailFolderIdList.get(i));
			}

			if (Common.DEBUG) {
				EasLog.debug(TAG, account, "processDPChangeList: requestSync Mail, " + options);
			}
			ContentResolver.requestSync(androidAccount, "mail", options);
		}
	}

	/**
	 * Linear, case-insensitive match on item name; null entries are skipped, and null is returned
	 * when nothing matches.
	 */
	private Common.DirectpushItem findPushItem(Common.DirectpushItem[] array, String colId) {
		for (int i = 0; i < array.length; i++) {
			if (array[i] != null && EasCommonUtil.isSameStringIgnoreCase(array[i].name, colId)) {
				return array[i];
			}
		}

		return null;
	}

	private void handleIdleModeChanged() {
		if (Common.DEBUG) {
			EasLog.debug(TAG, "handleIdleModeChanged");
		}

		// Forwards the light-idle event to EASAppSvc as an explicit service intent carrying the
		// same action.
		final Intent intent = new Intent("android.os.action.LIGHT_DEVICE_IDLE_MODE_CHANGED");
		intent.setClassName("com.htc.android.mail", "com.htc.android.mail.eassvc.EASAppSvc");
		context.startService(intent);
	}

	/**
	 * Releases the account's push handler, then asks EASAppSvc for a folder update with resetHttp
	 * set; usePerformSync travels as extra.isDirectpush.
	 */
	private void performFolderSync(long accountId, boolean timeout, boolean usePerformSync) {
		if (Common.DEBUG) {
			EasLog.debug(TAG, accountId, "performFolderSync");
		}

		pushManager.releasePushHandler(accountId);

		final Intent intent = EasCommon.intentForClassName("com.htc.android.mail.intent.folderUpdate", "com.htc.android.mail.eassvc.EASAppSvc");

		intent.putExtra("accountId", accountId);
		intent.putExtra("resetHttp", true);
		intent.putExtra("extra.isDirectpush", usePerformSync);

		context.startService(intent);
	}

	/**
	 * Merges the incoming account into the handler's copy, or uses the incoming one when the
	 * handler has none. The PushPinger is told only when syncKey, useSsl, password or a non-null
	 * domain changed; sync flags and directPushItems are copied silently. Example: toggling only
	 * calendarSync copies it but leaves valChanged false, so updateAccount is not called.
	 */
	private void checkAndUpdateAccount(DirectPushHandler pushHandler, ExchangeAccount account) {
		boolean valChanged = false;
		final ExchangeAccount oldAccount = pushHandler.account;
		final PushPinger pushReceiver = pushHandler.pushReceiver;

		ExchangeAccount mAccount = (oldAccount == null) ? account : oldAccount;

		if (mAccount.syncKey == null || !mAccount.syncKey.equals(account.syncKey)) {
			mAccount.syncKey = account.syncKey;
			valChanged = true;
			if (Common.DEBUG) {
				EasLog.debug(TAG, "checkAndUpdateAccount: password changed");
			}
		}
		if (mAccount.useSsl != account.useSsl) {
			mAccount.useSsl = account.useSsl;
			valChanged = true;
			if (Common.DEBUG) {
				EasLog.debug(TAG, "checkAndUpdateAccount: requireSSL changed");
			}
		}
		if (!EasCommonUtil.isSameString(mAccount.password, account.password)) {
			mAccount.password = account.password;
			valChanged = true;
			if (Common.DEBUG) {
				EasLog.debug(TAG, "checkAndUpdateAccount: domain name changed");
			}
		}
		if (mAccount.calendarSync != account.calendarSync) {
			mAccount.calendarSync = account.calendarSync;
		}
		if (mAccount.contactSync != account.contactSync) {
			mAccount.contactSync = account.contactSync;
		}

		mAccount.directPushItems = account.directPushItems;

		// domain is compared only when the stored one is non-null, so a null stored domain stays
		// null.
		if (mAccount.domain != null && !mAccount.domain.equals(account.domain)) {
			mAccount.domain = account.domain;
			valChanged = true;
			if (Common.DEBUG) {
				EasLog.debug(TAG, "checkAndUpdateAccount: server name changed");
			}
		}

		if (valChanged && pushReceiver != null) {
			EasLog.debug(TAG, mAccount, "checkAndUpdateAccount: account changed");

			pushReceiver.updateAccount(mAccount);
		}
	}

	private void setStopSelfCalled(boolean stopSelfCalled) {
		this.stopSelfCalled = stopSelfCalled;
	}

	private boolean isStopSelfCalled() {
		return this.stopSelfCalled;
	}

	private void setDestroyed(boolean destroyed) {
		this.destroyed = destroyed;
	}

	private boolean isDestroyed() {
		return this.destroyed;
	}

	/**
	 * Holds at most one shared lock: a call while one is held does nothing, and one
	 * releaseWakeLock frees it whatever the number of callers.
	 */
	private void acquirePowerLock(String usage) {
		synchronized (lock) {
			if (wakeLock == null) {
				if (usage != null) {
					EasLog.debug(TAG, "acquirePowerLock: reason= " + usage);
				}

				wakeLock = SyncLockManager.acquire(context, "EasDpStartService_5");
			}
		}
	}

	private void releaseWakeLock(String usage) {
		synchronized (lock) {
			if (usage != null) {
				EasLog.debug(TAG, "releaseWakeLock: reason= " + usage);
			}

			if (wakeLock != null) {
				SyncLockManager.release(wakeLock);
			}

			// Nulled every time, so the next acquirePowerLock takes a new lock.
			wakeLock = null;
		}
	}

	// ================================================

	class DirectPushHandler extends Handler {
		private Context context = null;
		private ExchangeAccount account = null;
		private PushPinger pushReceiver = null;

		/**
		 * Set by stopPush to make a queued or running doPushReceiver skip its ping or drop its
		 * result; handleMessage resets it to false after each message.
		 */
		private volatile boolean stopped = false;
		/**
		 * Loaded from the prefs file and refreshed from the pinger; passed to the pinger only when
		 * positive.
		 */
		private volatile int maxHeartbeatInterval;

		public DirectPushHandler(Context context, Looper looper, ExchangeAccount account) {
			super(looper);

			if (Common.DEBUG) {
				EasLog.debug(TAG, account, "DirectPushHandler: constructor=" + this);
			}

			this.context = context.getApplicationContext();
			this.account = account;

			initPushReceiver();

			setStopped(false);
		}

		private void initPushReceiver() {
			if (Common.DEBUG) {
				EasLog.debug(TAG, account, "initPushReceiver");
			}
			this.pushReceiver = new PushPinger(account, context);
			// A max of 0, from a missing file or key, leaves the pinger's own maximum in place.
			loadHeartbeatFromFile(account);
			if (maxHeartbeatInterval > 0) {
				this.pushReceiver.setMaxHeartbeatInterval(maxHeartbeatInterval);
			}
		}

		private boolean isPushRunning() {
			return this.pushReceiver.isRunning();
		}

		private void setStopped(boolean stopped) {
			this.stopped = stopped;
		}

		private boolean isStopped() {
			return this.stopped;
		}

		public void stopPush() {
			EasLog.debug(TAG, account, "DirectPushHandler: stopPush");

			setStopped(true);

			// The flag is set before the pinger stops, so doPushReceiver sees it when the ping
			// returns and skips the result dispatch.
			this.pushReceiver.stop();
		}

		public long getAccountId() {
			return (account != null) ? account.accountId : -1;
		}

		private static final int MSG_DO_PUSH_RECEIVER = 1;

		public void requestPushCheck() {
			sendEmptyMessage(MSG_DO_PUSH_RECEIVER);
		}

		public void removeAllMessages() {
			if (Common.DEBUG) {
				EasLog.debug(TAG, account, "DirectPushHandler: removeAllMessages");
			}

			removeCallbacksAndMessages(null);
		}

		@Override
		public void handleMessage(Message msg) {
			if (isDestroyed()) {
				EasLog.debug(TAG, account, "DirectPushHandler: service destroyed, skip");
				return;
			}
			if (Common.DEBUG) {
				EasLog.debug(TAG, account, "DirectPushHandler: > handleMessage");
			}

			switch (msg.what) {
			case MSG_DO_PUSH_RECEIVER:
				try {
					doPushReceiver();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}

			// we have finished handling the message, set false to continue

			setStopped(false);

			if (Common.DEBUG) {
				EasLog.debug(TAG, account, "DirectPushHandler: < handleMessage");
			}
		}

		/**
		 * result starts at 14, the force-shutdown code, so a skipped ping (stopped handler or
		 * empty collection list) falls into the no-op branch.
		 */
		private void doPushReceiver() {
			final int PP_RESULT_FORCE_SHUTDOWN = 14;
			int result = PP_RESULT_FORCE_SHUTDOWN;
			SyncLockManager.ConnectionMonitor wakeLock = null;

			EasLog.debug(TAG, account, "> doPushReceiver");

			try {
				if (isDestroyed()) {
					EasLog.error(TAG, account, "doPushReceiver: service destroyed, skip");
					return;
				}

				// Tag suffix is 5 * 2 = 10. This lock is separate from the service's, is passed to
				// ping and is released in finally even on exception.
				wakeLock = SyncLockManager.acquire(context, "EasDpStartPush_" + (5 * 2));
				final PushPinger pp = this.pushReceiver;

				final ArrayList<String> changedFolderIds = new ArrayList<String>();
				final Common.DirectpushItem[] colList = account.directPushItems;

				if (isStopped()) {
					EasLog.debug(TAG, account, "doPushReceiver: already stop");
				} else if (colList != null && colList.length == 0) {
					EasLog.debug(TAG, account, "doPushReceiver: collList is empty");
				} else {
					EasLog.debug(TAG, account, "doPushReceiver: start ping");

					result = pp.ping(colList, changedFolderIds, wakeLock);
					updateHeartbeat(pp);
				}

				EasLog.debug(TAG, "doPushReceiver: result= " + result);

				// Checked again because the ping can block for a whole heartbeat, during which the
				// service may be destroyed or the handler stopped; the result is then dropped.
				if (isDestroyed()) {
					EasLog.error(TAG, account, "doPushReceiver: service already destroyed after Ping");
					return;
				}
				if (isStopped()) {
					EasLog.debug(TAG, account, "doPushReceiver: Handler had stopped after Ping");
					return;
				}
				// Result 2 only syncs the changed folders and queues no ping here; 7 and 13
				// release this handler and request a folder sync; 5, 1 and 11 restart at once; 12
				// retries after 120000 ms (two minutes); 14 does nothing; anything else retries
				// after 300000 ms (five minutes).
				switch (result) {
				case 2:
					EasLog.debug(TAG, account, "DP - CHANGE OCCURRED : " + changedFolderIds.toString());
					processDPChangeList(account, changedFolderIds);
					break;
				case 7:
					EasLog.debug(TAG, account, "DP - NEED FOLDER SYNC");
					performFolderSync(account.accountId, false, true);
					break;
				case 5:
					EasLog.debug(TAG, account, "DP - HEARTBEAT OUTOF RANGE : " + pp.getHeartbeatInterval());
					startDirectPushNow(account);
					break;
				case 1:
					EasLog.debug(TAG, account, "DP - HEARTBEAT TIME OUT");
					startDirectPushNow(account);
					break;
				case PP_RESULT_FORCE_SHUTDOWN:
					EasLog.debug(TAG, account, "DP - HTC EXT FORCE SHUTDOWN");
					break;
				case 13:
					EasLog.debug(TAG, account, "DP - HTC EXT TRY FOLDER SYNC");
					performFolderSync(account.accountId, true, false);
					break;
				case 12:
					EasLog.debug(TAG, account, "DP - HTC EXT NETWORK ERROR RETRY");
					startDirectPush(account, 120000L);
					break;
				case 11:
					EasLog.debug(TAG, account, "DP - HTC EXT RETRY NOW");
					startDirectPushNow(account);
					break;
				default:
					EasLog.error(TAG, account, "DP - ERR:" + result);
					startDirectPush(account, 300000L);
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				SyncLockManager.release(wakeLock);

				EasLog.debug(TAG, account, "< doPushReceiver");
			}
		}

		// ============================================================

		private void loadHeartbeatFromFile(ExchangeAccount account) {
			final File pingInfoFile = new File(AccountBuilder.getAccountDirectory(context, account.accountId), "dp_config.prefs");

			// The literal is interned, so this lock serializes loads and saves across every
			// handler in the process, not just this account's.
			synchronized ("dp_config.prefs") {
				FileInputStream fis = null;
				final Properties props = new Properties();
				try {
					fis = new FileInputStream(pingInfoFile);
					props.load(fis);

					// Exceptions are printed: a missing file loads nothing, and a bad first value
					// stops before the second key is read, leaving the fields as they were.
					String tmp = (String) props.get("_easHeartBeatInternal");
					if (tmp != null) {
						account.syncInterval = Integer.parseInt(tmp);
					}

					tmp = (String) props.get("_easMaxHeartBeatInternal");
					if (tmp != null) {
						this.maxHeartbeatInterval = Integer.parseInt(tmp);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (fis != null) {
						try {
							fis.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}

			if (Common.DEBUG) {
				EasLog.debug(TAG, account, "loadHeartbeatFromFile, heartbeat=" + account.syncInterval);
			}
		}

		private void saveHeartbeatToFile(ExchangeAccount account) {
			final File pingInfoFile = new File(AccountBuilder.getAccountDirectory(context, account.accountId), "dp_config.prefs");

			synchronized ("dp_config.prefs") {
				FileOutputStream fos = null;
				final Properties props = new Properties();
				try {
					// Both values are written together and replace the whole file, so the stored
					// pair always comes from one save.
					props.put("_easHeartBeatInternal", Integer.toString(account.syncInterval));
					props.put("_easMaxHeartBeatInternal", Integer.toString(this.maxHeartbeatInterval));

					fos = new FileOutputStream(pingInfoFile);
					props.store(fos, null);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}

			if (Common.DEBUG) {
				EasLog.debug(TAG, account, "saveHeartbeatToFile, heartbeat=" + account.syncInterval);
			}
		}

		/**
		 * Writes to disk only when the pinger's heartbeat differs from the account's, so a changed
		 * max alone is not saved. Example: account 480 and pinger 600 refresh max, set
		 * syncInterval to 600 and save; a next call with 600 writes nothing.
		 */
		private void updateHeartbeat(PushPinger pp) {
			if (this.account.syncInterval != pp.getHeartbeatInterval()) {
				if (this.maxHeartbeatInterval != pp.getMaxHeartbeatInterval()) {
					this.maxHeartbeatInterval = pp.getMaxHeartbeatInterval();
				}
				this.account.syncInterval = pp.getHeartbeatInterval();

				// Save heartbeat if it is different from account heartbeat
				saveHeartbeatToFile(this.account);
			}
		}
	};
}
