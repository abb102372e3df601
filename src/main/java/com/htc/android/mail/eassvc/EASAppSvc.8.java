package com.htc.android.mail.eassvc;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import com.htc.android.mail.database.ExchangeUtil;
import com.htc.android.mail.eassvc.binder.EasAppBinder;
import com.htc.android.mail.eassvc.core.AccountStatus;
import com.htc.android.mail.eassvc.core.ChargingSyncHelper;
import com.htc.android.mail.eassvc.core.SyncManager;
import com.htc.android.mail.eassvc.source.ExchangeSyncSource;
import com.htc.android.mail.eassvc.source.ExchangeSyncSourceManager;
import com.htc.android.mail.eassvc.source.SourceCategoryHelper;
import com.htc.android.mail.eassvc.util.AppState;
import com.htc.android.mail.eassvc.util.BootHelper;
import com.htc.android.mail.eassvc.util.EasLog;
import com.htc.android.mail.eassvc.util.MdmHelper;
import com.htc.android.mail.eassvc.util.PowerUtil;
import com.htc.android.mail.eassvc.util.PushSettings;
import com.htc.lib.mdm.api.account.result.MdmResult;
import java.util.Date;
import java.util.LinkedList;

public class EASAppSvc extends Service {
	
	/**
	 * One lock shared by all instances of the service.
	 */
	private static Object lock = new Object();

	class SyncFlags {
		boolean inProgress;
		boolean foreground;
		boolean calendarEnabled;
		boolean contactsEnabled;
	}

	public class Marker {}

	private class ScreenOffReceiver extends BroadcastReceiver {
		private SyncThread syncThread;

		public ScreenOffReceiver(SyncThread thread) {
			syncThread = thread;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Null intents are ignored. Once the service is destroyed, broadcasts still arriving
			// are also skipped.
			if (intent == null) {
				return;
			}
			if (isDestroyed()) {
				EasLog.error("EASAppSvc", "ScreenOffReceiver: service destroyed, skip.");
				return;
			}
			if (EasLog.debugEnabled) {
				EasLog.debug("EASAppSvc", "ScreenOffReceiver: intent=" + intent);
			}
			// On screen off, when that feature is on, the foreground push checker stops and
			// request 37 is queued on the worker thread.
			if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()) && screenOffEnabled) {
				stopForegroundPushChecker();
				if (syncThread != null) {
					syncThread.addRequestByWhat(37);
				}
			}
		}
	}

	// Worker thread of the service; requests delayed by network type (20: wifi, 21: 3G) wait in their own queues.
	class SyncThread extends Thread {
		boolean stopped = false;
		Message pendingMessage = null;
		MainHandler handler = new MainHandler();
		private DelayMsgQueue accountSyncer = new DelayMsgQueue(handler, 20);
		private DelayMsgQueue mailSyncer = new DelayMsgQueue(handler, 21);
		String tag = this.getClass().getSimpleName();

		/**
		 * Each queue is flushed only when its handler still holds delayed messages of that what,
		 * 20 for wifi and 21 for 3G, so queued requests run at once instead of waiting out their
		 * delay.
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

		protected boolean messagesEqual(Message pendingMessage, Message msg) {
			return pendingMessage == msg && pendingMessage.arg1 == msg.arg1 && pendingMessage.arg2 == msg.arg2
			        && pendingMessage.obj == msg.obj;
		}

		private void handleIntentBootCompleted() throws PendingIntent.CanceledException {
			if (EasLog.debugEnabled) EasLog.debug("EASAppSvc", "> handleIntentBootCompleted");
			// Push is started or stopped at boot to match the saved setting, before any scheduled
			// syncs are sent.
			if (PushSettings.isEnabled(appContext)) {
				startPush(true);
			} else {
				stopPush();
			}
			// Sources whose next sync time passed while the device was off get their sync intent
			// sent now. nextSyncTime is then reset to Long.MIN_VALUE before reschedule, so every
			// source gets a fresh schedule after boot.
			long now = new Date().getTime();
			for (ExchangeSyncSource source : accountList.getAll()) {
				if (source.nextSyncTime < now) {
					if (DEBUG) EasLog.debug("EASAppSvc", source, "send schedule when boot");
					// send() throws PendingIntent.CanceledException if the intent was cancelled;
					// the exception leaves this method, and any sources later in the list are then
					// not rescheduled.
					source.scheduler.getSyncIntent().send();
				}
				source.nextSyncTime = Long.MIN_VALUE;
				source.scheduler.reschedule();
			}
			// If the device boots while charging, no power-connected intent is handled for it, so
			// charging syncs are started here.
			if (PowerUtil.isPowerConnected(appContext)) {
				ChargingSyncHelper.syncAll(accountList.getAll());
			}
			BootHelper.onBootCompleted(appContext);
			if (EasLog.debugEnabled) EasLog.debug("EASAppSvc", "< handleIntentBootCompleted");
		}

		private void handleIntentForegroundPushCheck() {
			if (EasLog.debugEnabled) EasLog.debug("EASAppSvc", "> handleIntentForegroundPushCheck");
			// The checker stops only when the app has left the foreground, and each account's
			// schedule is then checked again. While in the foreground the checker keeps running.
			if (!AppState.isForeground(appContext)) {
				if (DEBUG) EasLog.debug("EASAppSvc", "handleIntentForegroundPushCheck: background");
				stopForegroundPushChecker();
				for (ExchangeSyncSource source : accountList.getAll()) {
					source.scheduler.checkSchedule();
				}
			} else if (DEBUG) {
				EasLog.debug("EASAppSvc", "handleIntentForegroundPushCheck: foreground");
			}
			if (EasLog.debugEnabled) EasLog.debug("EASAppSvc", "< handleIntentForegroundPushCheck");
		}

		private void handleIntentPowerConnected() {
			if (EasLog.debugEnabled) {
				EasLog.debug("EASAppSvc", "handleIntentPowerConnected: " + PowerUtil.isPowerConnected(appContext));
			}
			ChargingSyncHelper.syncAll(accountList.getAll());
		}

		private void handleIntentMDMCreateAccount(Intent intent) {
			if (intent == null) {
				EasLog.warn("EASAppSvc", "handleIntentMDMCreateAccount: intent is null");
			} else {
				EasLog.info("EASAppSvc", "handleIntentMDMCreateAccount");
				addAccount2(MdmHelper.toAccountBundle(intent), false);
			}
		}

		private void handleIntentMDMDeleteAccount(Intent intent) {
			EasLog.warn("EASAppSvc", "handleIntentMDMDeleteAccount");
			if (intent == null) {
				EasLog.warn("EASAppSvc", "handleIntentMDMDeleteAccount: intent is null");
			} else {
				try {
					String emailAddress = intent.getStringExtra("emailAddr");
					// Failure is the default result; it is sent when deleteAccount returns false,
					// including when no account matches the address.
					int result = MdmResult.failure();
					long accountId = getAccountId2(emailAddress);
					MdmHelper.sendDeleteResult(intent,
					        deleteAccount(accountId, false, (ExchangeSyncSource) null) ? MdmResult.success() : result,
					        appContext, accountId);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		private void handleIntentMDMReport() {
			MdmHelper.report(appContext);
		}

		private void handleIntentSyncContact(Intent intent) {
			if (intent == null) {
				return;
			}
			String accountName = intent.getStringExtra("extra.eas.account_name");
			boolean syncManually = intent.getBooleanExtra("com.htc.eas.extra.sync_manually", false);
			if (DEBUG) EasLog.debug("EASAppSvc", "> handleIntentSyncContact: manually=" + syncManually);
			if (accountName == null) {
				for (ExchangeSyncSource source : accountList.getAll()) {
					// schedule mode 0 means manual sync only
					if (!syncManually && source.syncSchedule.mode == 0) {
						EasLog.info("EASAppSvc", "handleIntentSyncContact: schedule is manually, skip");
						continue;
					}
					startSyncContact(source.account.id, false, (Bundle) null);
				}
			} else {
				ExchangeSyncSource source = accountList.findByAccountName(accountName);
				if (source == null) {
					if (DEBUG) EasLog.debug("EASAppSvc", "handleIntentSyncContact: account already delete, skip");
				} else if (!syncManually && source.syncSchedule.mode == 0) {
					EasLog.info("EASAppSvc", "handleIntentSyncContact: account schedule is manually, skip");
				} else {
					startSyncContact(source.account.id, false, (Bundle) null);
				}
			}
			if (DEBUG) EasLog.debug("EASAppSvc", "< handleIntentSyncContact");
		}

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
				for (ExchangeSyncSource source : accountList.getAll()) {
					if (!syncManually && source.syncSchedule.mode == 0) {
						EasLog.info("EASAppSvc", "handleIntentSyncCalendar: schedule is manually, skip");
						continue;
					}
					// The second argument is true unless the request comes from opening the
					// calendar, so a sync on open gets its own roaming check.
					if (isSyncAllowedWhenRoaming(source.account.id, !syncWhenOpen)) {
						startSyncCalendar(source.account.id, false, (Bundle) null);
						continue;
					}
					if (DEBUG) EasLog.debug("EASAppSvc", "Abort Sync Calendar due to Roaming Policy:1");
				}
			} else {
				ExchangeSyncSource source = accountList.findByAccountName(accountName);
				if (source == null) {
					if (DEBUG) {
						EasLog.debug("EASAppSvc", "EASManager.INTENT_SYNC_CALENDAR: account already delete, skip");
					}
				} else if (!syncManually && source.syncSchedule.mode == 0) {
					EasLog.info("EASAppSvc", "handleIntentSyncCalendar: account schedule is manually, skip");
				} else if (isSyncAllowedWhenRoaming(source.account.id, !syncWhenOpen)) {
					startSyncCalendar(source.account.id, false, (Bundle) null);
				} else if (DEBUG) {
					EasLog.debug("EASAppSvc", "Abort Sync Calendar due to Roaming Policy:2");
				}
			}
			if (DEBUG) EasLog.debug("EASAppSvc", "< handleIntentSyncCalendar");
		}

		private void handleIntentSyncTask(Intent intent) {
			if (intent == null) {
				return;
			}
			intent.getStringExtra("com.htc.extra.task.ACCOUNT_TYPE");
			String accountName = intent.getStringExtra("com.htc.extra.task.account");
			boolean syncManually = intent.getBooleanExtra("com.htc.extra.task.sync_manually", false);
			Bundle options = new Bundle();
			// This flag tells the task sync that the request came from the task app.
			options.putBoolean("isRefreshFromTaskApp", true);
			if (DEBUG) EasLog.debug("EASAppSvc", "> handleIntentSyncTask");
			if (accountName == null) {
				for (ExchangeSyncSource source : accountList.getAll()) {
					if (!syncManually && source.syncSchedule.mode == 0) {
						if (DEBUG) {
							EasLog.debug("EASAppSvc", "com.htc.task.ACTION_REQUEST_SYNC : schedule is manually, skip");
						}
						continue;
					}
					startSyncTask(source.account.id, false, options);
				}
			} else {
				ExchangeSyncSource source = accountList.findByAccountName(accountName);
				if (source == null) {
					if (DEBUG) EasLog.debug("EASAppSvc", "com.htc.task.source account already delete, skip");
				} else if (!syncManually && source.syncSchedule.mode == 0) {
					if (DEBUG) {
						EasLog.debug("EASAppSvc", "com.htc.task.ACTION_REQUEST_SYNC : schedule is manually, skip");
					}
				} else {
					startSyncTask(source.account.id, false, options);
				}
			}
			if (DEBUG) EasLog.debug("EASAppSvc", "< handleIntentSyncTask");
		}

		private void handleIntentSyncMail(Intent intent) {
			if (intent == null) {
				return;
			}
			long accountId = intent.getLongExtra("accountId", -1L);
			long mailboxId = intent.getLongExtra("mailboxId", -1L);
			// A request for an unknown account is dropped before the mailbox is looked up.
			if (accountList.findByAccountId(accountId) == null) {
				EasLog.error("EASAppSvc", accountId, "handleIntentSyncMail: cannot find exchange account");
				return;
			}
			if (DEBUG) EasLog.debug("EASAppSvc", accountId, "> handleIntentSyncMail: mailbox=" + mailboxId);
			// A mailboxId of -1, also the value used when the extra is missing, syncs all mail for
			// the account. Any other id must map to a collection id, or the request is dropped.
			if (-1L != mailboxId) {
				String collectionId = ExchangeUtil.getCollectionId(mailboxId, appContext.getContentResolver());
				if (collectionId == null) {
					EasLog.error("EASAppSvc", accountId, "handleIntentSyncMail: collId is null, mailboxId=" + mailboxId);
					return;
				}
				startSyncMailbox(accountId, collectionId, null);
			} else {
				if (DEBUG) EasLog.debug("EASAppSvc", accountId, "handleIntentSyncMail: startSyncEMail");
				startSyncEmail(accountId);
			}
			if (DEBUG) EasLog.debug("EASAppSvc", accountId, "< handleIntentSyncMail");
		}

		private void handleIntentPackageAdded(Intent intent) {
			if (DEBUG) EasLog.info("EASAppSvc", "handleIntentPackageAdded");
			String dataString = intent.getDataString();
			// Only added or removed packages whose data string contains "com.htc.task" change
			// category 4 on every account; other packages are only logged.
			if (dataString != null && dataString.contains("com.htc.task")) {
				for (ExchangeSyncSource source : accountList.getAll()) {
					SourceCategoryHelper.enableCategory(source, 4);
				}
			} else {
				EasLog.warn("EASAppSvc", "handleIntentPackageAdded: other AP." + dataString);
			}
		}

		private void handleIntentPackageRemoved(Intent intent) {
			if (DEBUG) EasLog.debug("EASAppSvc", "handleIntentPackageRemoved");
			String dataString = intent.getDataString();
			if (dataString != null && dataString.contains("com.htc.task")) {
				for (ExchangeSyncSource source : accountList.getAll()) {
					syncManager.stopCategory(4);
					SourceCategoryHelper.disableCategory(source, 4);
				}
			} else {
				EasLog.warn("EASAppSvc", "handleIntentPackageRemoved: other AP." + dataString);
			}
		}

		private void handleIntentCheckSchedule(Intent intent) {
			long accountId = intent.getLongExtra("extra.htc.eas.account_id", -1L);
			if (DEBUG) EasLog.debug("EASAppSvc", accountId, "handleIntentCheckSchedule");
			ExchangeSyncSource source = accountList.findByAccountId(accountId);
			if (source == null) {
				EasLog.error("EASAppSvc", accountId, "handleIntentCheckSchedule: ExchangeSyncSource is null");
			} else {
				source.scheduler.checkSchedule();
			}
		}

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
			 * The delay queue methods are synchronized because enqueue and removal run on the
			 * handler's thread, while flush may be called from the worker thread.
			 */
			public synchronized void enqueue(AccountRequest req) {
				if (DEBUG)
					EasLog.debug("EASAppSvc", msgWhat + " Add a delay msg: " + req.toString());
				queue.add(req);
			}

			public synchronized void removeByStartId(int startId) {
				if (DEBUG)
					EasLog.debug("EASAppSvc", msgWhat + " remove startId: " + startId);
				int size = queue.size();
				// Only the first request with this start id is removed; the loop breaks right
				// after the removal, so the shifted indexes are never read.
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
				// Pending delayed messages are removed before the queue is replayed, so no request
				// runs both now and again when its delay ends.
				handler.removeMessages(msgWhat);
				Message msg;
				for (AccountRequest req : queue) {
					msg = handler.obtainMessage(msgWhat);
					// The account id goes in obj, boxed as a Long, and the start id in arg1;
					// MainHandler reads arg1 to find the matching delay queue entry.
					msg.obj = req.getAccountId4();
					msg.arg1 = req.getStartId();
					addRequestIfAbsent(msg);
				}
				// Every request has been handed on above, so the queue is emptied; an entry left
				// here would be queued again by the next flush.
				queue.clear();
			}
		}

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
		}

		// Passes a due delayed message on as a request and drops it from its delay queue.
		private class MainHandler extends Handler {
			@Override
			public void handleMessage(Message msg) {
				// The handler recycles msg once handleMessage returns, so a copy is queued;
				// passing msg itself would let its fields be reused while the request is still
				// pending.
				Message message = Message.obtain(msg);
				addRequestIfAbsent(message);
				switch (msg.what) {
					case 20:
						// The delayed request has now been queued for work, so its record is
						// dropped from the delay queue by start id; otherwise a later flush would
						// queue it a second time.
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
	}

	class AccountAuthenticator extends AbstractAccountAuthenticator {

		public AccountAuthenticator(Context context) {
			super(context);
		}

		@Override
		public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response, Account account)
		        throws NetworkErrorException {
			// If initialization does not finish, a result of -1 is returned with booleanResult
			// true, so the system may still remove the account even though nothing was deleted
			// here.
			if (!waitForInitComplete()) {
				Bundle result = new Bundle();
				result.putInt("extra.htc.eas.result", -1);
				result.putBoolean("booleanResult", true);
				return result;
			}
			long accountId = getAccountId2(account.name);
			// The account's own data is deleted first; the removal result then comes from the base
			// class.
			deleteAccount(accountId, false, (ExchangeSyncSource) null);
			return super.getAccountRemovalAllowed(response, account);
		}

		@Override
		public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures,
		        Bundle options) {
			Bundle result = null;
			if (!waitForInitComplete()) {
				result = new Bundle();
				result.putInt("extra.htc.eas.result", -1);
				result.putBoolean("booleanResult", true);
				return result;
			}
			EasLog.debug("EASAppSvc", "EasAuthenticator.addAccount");
			// Credentials in the options create the account directly; without them the caller is
			// sent the server setup screen in wizard mode.
			if (options != null && options.containsKey("password") && options.containsKey("username")) {
				result = addAccount2(options, true);
			} else {
				result = new Bundle();
				Intent i = new Intent();
				i.setClassName("com.htc.android.mail", "com.htc.android.mail.easclient.ExchangeSvrSetting");
				i.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
				i.putExtra("intent.eas.mode.wizard", true);
				if (options != null) {
					// 96 is sent when the options have no CallingActivity; with null options the
					// extra is left out.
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

	private EasAppBinder accountBinder = null;
	private SyncThread mainHandler = null;
	SyncManager syncManager = null;
	AccountStatus.Listener accountListener = null;
	AccountStatus.State accountState = null;
	/**
	 * These flags are static, so they are shared by every instance and by the receivers.
	 */
	public static boolean screenOffEnabled = true;
	public static boolean autoSyncEnabled = true;
	static final boolean DEBUG = EasLog.debugEnabled;
	static ExchangeSyncSourceManager accountList = null;
	static Context appContext;

	public enum ConfirmState {
		NOT_CONFIRMED, CONFIRMED, OOBE_NOT_SHOW_CONFIRM
	}
}
