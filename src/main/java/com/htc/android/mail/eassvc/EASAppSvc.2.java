package com.htc.android.mail.eassvc;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncStatusObserver;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.http.AndroidHttpClient;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.EventLog;
import com.htc.android.mail.eassvc.account.AccountSetup;
import com.htc.android.mail.eassvc.account.ExchangeAccountList;
import com.htc.android.mail.eassvc.account.ExchangeSyncSources;
import com.htc.android.mail.eassvc.account.HttpClientFactory;
import com.htc.android.mail.eassvc.binder.EasAppBinder;
import com.htc.android.mail.eassvc.binder.EasPublicBinder;
import com.htc.android.mail.eassvc.binder.HotmailTaskBinder;
import com.htc.android.mail.eassvc.binder.TaskBinder;
import com.htc.android.mail.eassvc.core.CalendarSyncSource;
import com.htc.android.mail.eassvc.core.ContactSyncSource;
import com.htc.android.mail.eassvc.core.EasRequest;
import com.htc.android.mail.eassvc.core.MailSyncSource;
import com.htc.android.mail.eassvc.core.RequestController;
import com.htc.android.mail.eassvc.core.ScheduleManager;
import com.htc.android.mail.eassvc.core.SyncException;
import com.htc.android.mail.eassvc.core.SyncManager;
import com.htc.android.mail.eassvc.core.TaskSyncSource;
import com.htc.android.mail.eassvc.core.request.RequestFactory;
import com.htc.android.mail.eassvc.pim.EASEventCallback;
import com.htc.android.mail.eassvc.pim.ExchangeAccount;
import com.htc.android.mail.eassvc.pim.MailUris;
import com.htc.android.mail.eassvc.provision.ProvisionUtil;
import com.htc.android.mail.eassvc.receiver.EASHtcDefaultEventReceiver;
import com.htc.android.mail.eassvc.util.AccountBuilder;
import com.htc.android.mail.eassvc.util.Cache;
import com.htc.android.mail.eassvc.util.EasLog;
import com.htc.android.mail.eassvc.util.IntentStore;
import com.htc.android.mail.eassvc.util.SyncLockManager;
import com.htc.android.mail.util.ScreenUtil;
import com.htc.android.mail.util.SharedPreferencesUtil;
import java.net.URLEncoder;
import java.util.ArrayList;

public class EASAppSvc extends Service {

	static Context appContext;
	static ExchangeAccountList accountList = null;

	static private ScreenOffReceiver screenOffReceiver;
	
	private EasAppBinder accountBinder = null;
	private EasPublicBinder bindBinder = null;
	private TaskBinder taskBinder = null;
	private HotmailTaskBinder hotmailTaskBinder = null;
	
	private SyncThread mainHandler = null;
	private SyncManager syncManager = null;
	RequestController requestController = null;

	private SyncFlags busyFlags = new SyncFlags();
	private int accountNetworkType = 0;
	IntentStore<Integer> pendingIds = new IntentStore<Integer>();
	DelayMsgQueue callback = null;
	
	private volatile boolean initialized = false;
	private volatile boolean destroyed = false;
	
	private Object dataLock = new Object();
	SyncManager.AutoDiscoverTask accountListener = null;
	SyncManager.TestServerTask accountState = null;
	static final boolean DEBUG = EasLog.DEBUG;
	private EASEventCallback exchangeCallback = new SyncCallback(this);
	

	static private Object statusChangeListener = null;
	static private SyncStatusObserver syncStatusObserver = new SettingSyncStatusObserver();
	
	public static boolean screenOffEnabled = true;
	public static boolean autoSyncEnabled = true;

	public class DelayMsgQueue {
	}
	
	public enum ConfirmState {
		NOT_CONFIRMED, CONFIRMED, OOBE_NOT_SHOW_CONFIRM
	}

	private class ScreenOffReceiver extends BroadcastReceiver {
		private SyncThread syncThread = null;

		public ScreenOffReceiver(SyncThread t) {
			super();
			syncThread = t;
		}

        @Override
		public void onReceive(Context context, Intent intent) {
        	// Broadcasts that arrive after teardown are ignored, because the members they would
        	// use may already be released.
        	if(null == intent)
        		return;
        	else if (isDestroyed())
        	{
        		EasLog.e("EASAppSvc", "ScreenOffReceiver: service destroyed, skip.");
        		return;
        	}
        	if(DEBUG)
        	{
        		EasLog.i("EASAppSvc", "ScreenOffReceiver: intent=" + intent);
        	}
			final String action = intent.getAction();
			// Acts on screen-off only while screenOffEnabled is set, and queues the request on the
			// sync thread passed in at construction.
			if (Intent.ACTION_SCREEN_OFF.equals(action) && screenOffEnabled) {
				stopForegroundPushChecker();
				if(syncThread != null)
					syncThread.addRequestByWhat(37);
			}
		}
	}
	
	private RequestController.ResultHolder executeCommand(ExchangeSyncSources s) {
		final EasRequest r = RequestFactory.createRequest(s, 3);
		requestController.enqueueRequest(r);
		return (RequestController.ResultHolder)r.result;
	}

	/**
	 * Polls until initialization finishes. The sleep grows by 100 ms per pass (20, 120, 220, ...).
	 * Returns false as soon as the service is destroyed, so callers must not assume the service is
	 * usable after a false result.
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
			// The destroyed flag is read under dataLock so this check cannot interleave with the
			// body of initEASService or uninitEASService.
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

		createExchangeSources2(exchangeList, callback, false);

		EasLog.v("EASAppSvc", "< initExchangeSources");
	}
	
	private void startSyncThread() {
		new ServiceRequestThread(this).start();
	}


	private void initEASService() {
		// Runs entirely under dataLock. The initialized and destroyed checks make repeated calls
		// no-ops, and stop a service that is already torn down from being brought back up.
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

			
					syncManager = new SyncManager(appContext);
					requestController = new RequestController(appContext, syncManager, accountList, accountNetworkType);
					requestController.addEventCallback(exchangeCallback);

					// Screen-off handling is on only when smart sync is enabled and the
					// foreground-push preference equals 1. Every other combination leaves it off.
					boolean enabled = ScheduleManager.isSmartSyncEnabled(appContext);
					if (enabled) {
						screenOffEnabled = (SharedPreferencesUtil.getForegroundPushPref(appContext) != 1 ? false : true);
					} else {
						screenOffEnabled = false;
					}
					
					// The receiver is static, so it is registered at most once across service
					// instances until uninitEASService unregisters it and clears the field.
					if(screenOffReceiver == null) {
						screenOffReceiver = new ScreenOffReceiver(mainHandler);

						IntentFilter foldersyncFilter = new IntentFilter();
						foldersyncFilter.addAction(Intent.ACTION_SCREEN_OFF);
						appContext.registerReceiver(screenOffReceiver, foldersyncFilter);
					}

					// Sync status listening and the manifest receivers are switched on only when
					// at least one Exchange account exists.
					if(!accountList.isAccountListEmpty()) {
						addStatusChangeListener2();
						enableEventReceivers();
					}
			
					if (Cache.hasPendingAutoSync(appContext)) {
						checkAutosyncWhenServiceReady2();
					}

					startSyncThread();

				} catch (Exception e) {
					EasLog.e("EASAppSvc","Error!!! EASAppSvc init fail!");
					EasLog.logException("EASAppSvc", e);
				}
				// Set even when the block above threw. Otherwise waitForInitComplete and
				// uninitEASService would keep polling for a flag that never flips.
				setInitialized(true);
				EasLog.i("EASAppSvc", "< initEASService");
		}
	}

	private void uninitEASService() {
		EasLog.d("EASAppSvc", "> uninitEASService");

		// Waits at most 50 polls of 200 ms, about ten seconds, for initialization. If it never
		// completes, it returns without tearing anything down.
		int retry = 0;
		while (!isInitialized()) {
			if(DEBUG) {
				EasLog.d("EASAppSvc", "uninitEASService: waitForInitComplete");}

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

				// Marked destroyed before anything is released, so the screen-off receiver and
				// waitForInitComplete stop using members that are about to be nulled.
				setDestroyed(true);

				appContext.unregisterReceiver(screenOffReceiver);
				screenOffReceiver = null;
				
				if(accountList.isAccountListEmpty()) {
					removeStatusChangeListener2();
				}
				
				requestController.release();
				if(mainHandler != null) {
					mainHandler.stopRunning();
					mainHandler = null;
				}
		
				if(accountList != null) {
					accountList.stopAllSyncs();
				}
				pendingIds.clear();
				// The fields below are nulled and the binders released only after the sync thread
				// is stopped and all syncs are halted, so nothing still running depends on them.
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
				if(taskBinder != null) {
					taskBinder.release();
					taskBinder = null;
				}
				if(hotmailTaskBinder != null) {
					hotmailTaskBinder.release();
					hotmailTaskBinder = null;
				}
		
				// Cleared last, still under dataLock, so a waiter never sees initialized=false
				// together with a half-released service.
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
	 * Returns an empty list, never null, when the account list has not been created.
	 */
	public ArrayList<Bundle> getAccounts() {
		if (accountList == null) {
			EasLog.i("EASAppSvc", "getAccounts: ExchangeList is null");
			return new ArrayList<Bundle>();
		}
		return accountList.getAccountBundles();
	}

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
     * The field is cleared on every call, so a later addStatusChangeListener2 always registers a
     * fresh observer.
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
	 * Loads Exchange accounts from the mail provider into exchangeList. The del flag picks deleted
	 * (_del = 1) or live (_del != 1) rows.
	 */
	private void createExchangeSources2(ExchangeAccountList exchangeList, DelayMsgQueue callback, boolean del) {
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

			// With del == false the selection reads "_protocol='4' AND _del != 1".
			cursor = appContext.getContentResolver().query(MailUris.ACCOUNTS_URI, PROJECTION, mailSelection, null, null);

			if (cursor.moveToFirst()) {
				do {
					final ExchangeAccount accountItem = new ExchangeAccount();
					accountItem.accountId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
					accountItem.description = cursor.getString(cursor.getColumnIndexOrThrow("_desc"));
					accountItem.emailAddress = cursor.getString(cursor.getColumnIndexOrThrow("_emailaddress"));
					accountItem.serverAddress = cursor.getString(cursor.getColumnIndexOrThrow("_inserver"));
					accountItem.domain = cursor.getString(cursor.getColumnIndexOrThrow("_easDomain"));
					accountItem.userName = cursor.getString(cursor.getColumnIndexOrThrow("_username"));
					accountItem.password = com.htc.android.mail.Account.unscrambleString(cursor.getString(cursor.getColumnIndexOrThrow("_password")));
		            
					accountItem.protocolVersion = cursor.getString(cursor.getColumnIndexOrThrow("_easSvrProtocol"));
					accountItem.useSsl = (cursor.getInt(cursor.getColumnIndexOrThrow("_useSSLin")) == 1);
					accountItem.heartbeatInterval = cursor.getInt(cursor.getColumnIndexOrThrow("_easHeartBeatInternal"));
					accountItem.deviceId = cursor.getString(cursor.getColumnIndexOrThrow("_easDeviceID"));
					accountItem.deviceType = cursor.getString(cursor.getColumnIndexOrThrow("_easDeviceType"));
					accountItem.deleted = cursor.getInt(cursor.getColumnIndexOrThrow("_del"));
					accountItem.provider = ExchangeSyncSources.parseProvider(cursor.getString(cursor.getColumnIndexOrThrow("_provider")));
					accountItem.encodedUserName = URLEncoder.encode(accountItem.userName, "UTF-8");
					accountItem.accountName = accountItem.emailAddress;
					accountItem.inboxFolderId = AccountBuilder.getInboxFolderId(appContext, accountItem.accountId);
					// An empty protocol version string is recorded as -1.0 instead of being
					// parsed.
					if(!TextUtils.isEmpty(accountItem.protocolVersion))
						accountItem.protocolVersionValue = Double.valueOf(accountItem.protocolVersion);
					else
						accountItem.protocolVersionValue = -1.0;
					
					if (DEBUG) {
						EasLog.v("EASAppSvc", "createExchangeSources(): get account "+ accountItem.accountId);
					}

					final ExchangeSyncSources item = new ExchangeSyncSources(appContext, accountItem, callback);
					item.nextFetchTime = cursor.getLong(cursor.getColumnIndexOrThrow("_nextfetchtime"));
					exchangeList.addAccount(item);
					item.syncNotifier.init();

				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		// Runs even after a failed query, so the merged provision document always reflects
		// whatever accounts were loaded.
		exchangeList.setProvisionDoc(ProvisionUtil.mergeProvisionDocs(exchangeList.getProvisionDocs()));
	}

	/**
	 * Disables all three receivers unconditionally. enableEventReceivers turns the
	 * recovery-password receiver back on only when a lock screen is installed.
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
	 * Each authority is marked syncable (1) only if its provider is available on the device, and
	 * non-syncable (0) otherwise.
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
	 * Any option missing from userData defaults to true, so an empty bundle enables all four sync
	 * sources.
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
	 * Creates the account on the server and saves it locally. resultCode stays at its initial
	 * value unless saving succeeds (1) or a specific failure code is set.
	 */
	private AccountSetup.CreateResult createAccount2(ExchangeAccount account) {
		EasLog.d("EASAppSvc", "> createAccount: ");
		EventLog.writeEvent(1000100, "Create exchange account, account id: " + account.accountId);

		final AccountSetup.CreateResult result = new AccountSetup.CreateResult();
		int retry = 0;
		boolean exceptionHappen = false;

		// Worst case is four attempts: the first try, one retry, one try through the device proxy
		// with the counter reset, and one retry of that. A non-retryable error ends the loop after
		// the current attempt.
		do {
			SyncLockManager.ConnectionMonitor connection = SyncLockManager.getConnectionMonitor(appContext, "EasOtherCommands_0");
			SyncLockManager.ControlledThread controlledThread = SyncLockManager.getControlledThread(appContext, "EasOtherCommands_0");
			AndroidHttpClient client = null;
			// Reset on every pass. Only a failure that schedules a retry sets it again.
			exceptionHappen = false;
			try {
				try {
					clearMailboxData(account.accountName, account.provider);
					client = HttpClientFactory.createHttpClient(appContext, account);
					if (syncManager == null) {
						EasLog.e("EASAppSvc", "createAccount : mSyncManager is null !!");
						throw new NullPointerException("mSyncManager is null");
					}
					syncManager.createAccount(account, client, result);
					if (AccountBuilder.saveAccount(appContext, account)) {
						// When the attempt that succeeded went through the proxy, the proxy
						// setting moves to this account and the global flag is cleared. Later
						// accounts therefore start without a proxy.
						removeAccountFiles(account.accountId);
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
					// Malformed URL, wipe and error 811 return immediately with no retry. The
					// finally block still releases the locks and closes the client.
					if (SyncManager.isMalformedUrlError(e)) {
						result.resultCode = -6;
						return result;
					} else if (SyncManager.isWipeError(e)) {
						result.resultCode = -7;
						return result;
					} else if (errorCode == 811) {
						result.resultCode = -9;
						return result;
					}
					if (errorCode == 1100 && DEBUG) {
						EasLog.i("EASAppSvc", "Download policy failed: " + errorCode);
					}
					
					// Only the first failure can be retried, and only if its error code is
					// retryable.
					if (retry < 1) { 
						retry ++;
						if (SyncManager.isRetryableError(se.getErrorCode())) {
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
							HttpClientFactory.setUseProxy(appContext, false);
							if(DEBUG) EasLog.i("EASAppSvc", "Exception happen, createAccount out of retry times, quit.");
						}
					}
				}	
			} finally {
				// Locks and the HTTP client are released on every path, including the early
				// returns above, before any retry takes new ones.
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

}
