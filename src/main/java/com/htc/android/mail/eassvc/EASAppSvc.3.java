package com.htc.android.mail.eassvc;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.app.backup.BackupManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteFullException;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.util.EventLog;

import com.htc.android.mail.AccountPool;
import com.htc.android.mail.MailShortcut;
import com.htc.android.mail.eassvc.account.ExchangeAccountList;
import com.htc.android.mail.eassvc.account.ExchangeSyncSources;
import com.htc.android.mail.eassvc.account.HttpClientFactory;
import com.htc.android.mail.eassvc.calendar.CalendarUris;
import com.htc.android.mail.eassvc.contacts.ContactsHelper;
import com.htc.android.mail.eassvc.core.EasRequest;
import com.htc.android.mail.eassvc.core.RequestController;
import com.htc.android.mail.eassvc.core.ScheduleManager;
import com.htc.android.mail.eassvc.core.SyncManager;
import com.htc.android.mail.eassvc.core.SyncSource;
import com.htc.android.mail.eassvc.core.TaskSyncSource;
import com.htc.android.mail.eassvc.pim.EASEventCallback;
import com.htc.android.mail.eassvc.provision.DPCEASPolicyProcessor;
import com.htc.android.mail.eassvc.provision.EASProvisionDoc;
import com.htc.android.mail.eassvc.provision.ProvisionUtil;
import com.htc.android.mail.eassvc.util.AccountBuilder;
import com.htc.android.mail.eassvc.util.Cache;
import com.htc.android.mail.eassvc.util.EasCommonUtil;
import com.htc.android.mail.eassvc.util.EasEventBroadcaster;
import com.htc.android.mail.eassvc.util.EasSvcHelper;
import com.htc.android.mail.eassvc.util.SyncLockManager;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.DeviceUtils;
import com.htc.android.mail.util.SharedPreferencesUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

public class EASAppSvc extends Service{
    final static boolean DEBUG = com.htc.android.mail.eassvc.util.EasLog.DEBUG;

    static Context appContext;

    public static boolean screenOffEnabled = true;
    public static boolean autoSyncEnabled = true;

    static ExchangeAccountList accountList = null;
    private static Vector<String> accountEmails = new Vector<String>();
    private static Object lock = new Object();

    RequestController syncManager = null;

    private Object dataLock = new Object();

    SyncManager.AutoDiscoverTask accountListener = null;
    private EASEventCallback exchangeCallback = new SyncCallback(this);

    public class DelayMsgQueue {
    }

    private class ScreenOffReceiver extends BroadcastReceiver {
        private EventThread eventThread;

        public ScreenOffReceiver(EventThread eventThread) {
            this.eventThread = eventThread;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (EASAppSvc.this.isDestroyed()) {
                    com.htc.android.mail.eassvc.util.EasLog.error("EASAppSvc", "ScreenOffReceiver: service destroyed, skip.");
                } else {
                    if (com.htc.android.mail.eassvc.util.EasLog.DEBUG) {
                        com.htc.android.mail.eassvc.util.EasLog.debug("EASAppSvc", "ScreenOffReceiver: intent=" + intent);
                    }
                    if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()) && EASAppSvc.screenOffEnabled) {
                        EASAppSvc.this.handleScreenOff();
                        // hand the screen-off event over to the worker thread
                        if (eventThread != null) {
                            eventThread.postEvent(37);
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes eas and windowslive platform accounts that have no entry in accountList, along with
     * their contacts, calendars and tasks; accounts still listed are kept. Always returns true.
     */
    public boolean deleteAllExchangeAccount2() {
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
        com.htc.android.mail.Account account = AccountPool.AccountLookup.getAccount(appContext, accountId);
        if(account != null) {
            com.htc.android.mail.eassvc.util.EasLog.info("EASAppSvc", accountId, "deleteAccount: mailAccount delete");
            return account.delete();
        } else {
            com.htc.android.mail.eassvc.util.EasLog.info("EASAppSvc", accountId, "deleteAccount: deleteExchangeAccount");
            return deleteExchangeAccount2(accountId, m_contactCal, syncObj);
        }
    }

    public boolean deleteExchangeAccount2(long accountId, boolean m_contactCal, ExchangeSyncSources syncObj) {
        synchronized (lock) {
            com.htc.android.mail.eassvc.util.EasLog.info("EASAppSvc", accountId, "> deleteExchangeAccount()");
            EventLog.writeEvent(1000100, "Delete exchange account");
            // When no sync object is passed, it is looked up by id; an unknown id returns false
            // before any state changes.
            if (syncObj==null) {
                syncObj = accountList.getAccountById(accountId);
                if(syncObj == null) {
                    com.htc.android.mail.eassvc.util.EasLog.error("EASAppSvc", accountId, "deleteExchangeAccount(): Error, cannot find account");
                    return false;
                }
            }

            // mark the account as being deleted
            syncObj.account.status = 1;

            String accountAddress = "";
            SyncLockManager.Lock deleteLock = null;

            try {
                accountAddress = syncObj.account.emailAddress.toLowerCase();

                // accountEmails holds lower-cased addresses of accounts being deleted; the check
                // keeps one entry per address, and the finally block removes it again.
                if( !accountEmails.contains(accountAddress) ) {
                    accountEmails.add(syncObj.account.emailAddress.toLowerCase());
                }

                deleteLock = SyncLockManager.acquire(appContext, "EasDeleteAccount_120");

                AccountBuilder.beforeDeleteAccount(appContext, accountId);

                syncObj.syncNotifier.stopBackgroundSync();
                syncObj.syncNotifier.stopListening();
                syncObj.syncNotifier.release();
                syncManager.cancelSync(syncObj);
                // Background sync and the listener are stopped before the in-flight sync is
                // cancelled and waited on, so no new sync starts while data is being removed.
                syncManager.waitForSyncComplete(syncObj);

                com.htc.android.mail.eassvc.util.EasNotifications.clearMailNotifications(appContext, accountId, com.htc.android.mail.eassvc.util.EasNotifications.MailCleanScope.ALL, true);

                com.htc.android.mail.eassvc.util.EasNotifications.clearAccountNotifications(appContext, syncObj, accountList);

                DeviceUtils.updateState(appContext, false);

                SharedPreferencesUtil.clearLastAccountEnter(appContext, accountId);

                // delete account so sync stop, delete account at below
                android.accounts.Account account = EasCommonUtil.toAndroidAccount(syncObj.account);
                // The platform account is removed before local data so the sync framework stops
                // scheduling syncs for it, as the existing comment notes.
                AccountManager.get(appContext).removeAccount(account, null, null);

                // delete settings data for security, accountList delete the account
                accountList.removeAccount(accountId);
                EASProvisionDoc delDoc = ProvisionUtil.mergeProvisionDocs(accountList.getOtherProvisionDocs(accountId));

                // The merged doc may be null when no other account has a provision doc.
                ProvisionUtil.applyProvisionDoc(appContext, -1L, null, delDoc /*may be null*/);
                // Provisioning state is reset only when no remaining account is provisioned.
                if (!ProvisionUtil.hasProvisionedAccount(accountList)) {
                    ProvisionUtil.resetProvision(appContext);
                    SharedPreferencesUtil.removeDenyNoneEasAccount(appContext);
                }

                // Credential, HTTP client, file and provision cleanup run only when m_contactCal
                // is false.
                if (!m_contactCal) {
                    EasCommonUtil.setPassCertificateExists(appContext, accountId, false); //remove pass keyguard status

                    HttpClientFactory.reset(appContext, false);
                    removeAccountFiles(syncObj.account.id);
                    try {
                        ProvisionUtil.refreshProvision(appContext, accountList);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                this.removeSyncedDatabase(syncObj);

                SharedPreferencesUtil.clearAccountSyncSettings(appContext, accountId);
                AccountBuilder.afterDeleteAccount(appContext, syncObj.account);
                // backup Data after delete account
                BackupManager.dataChanged( "com.htc.android.mail" );

                DPCEASPolicyProcessor.process(accountList, appContext);
                // Once the last account is gone, the status-change listener and event receivers
                // are no longer needed.
                if (accountList.isAccountListEmpty()) {
                    removeStatusChangeListener2();
                    disableEventReceivers();
                }

                // Broadcast to UI
                EasEventBroadcaster.broadcastAccountDeleted(appContext, accountId);

                // Wake up widget to update
                EasEventBroadcaster.broadcastProgressMessage(appContext, 0, 3);

                if (DEBUG) {
                    com.htc.android.mail.eassvc.util.EasLog.debug("EASAppSvc", accountId, "deleteExchagneServer(): create buffer file");
                }

                // The id -1 skips the shortcut update; other ids refresh the shortcut for the
                // removed account, and a failure there is logged without aborting the delete.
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
                // Runs even when a step above throws, so the delete lock is always released and
                // the address leaves accountEmails; the method still returns true in that case.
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
     * Deletes depth first and stops at the first child that fails, returning false and leaving the
     * parent in place. A directory whose listing returns null is reported as deleted, though it is
     * not removed.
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

    private void removeSyncedDatabase(ExchangeSyncSources syncObj) {
        for (SyncSource source : syncObj.syncSources) {
            if (source.canSync(appContext)) {
                EasEventBroadcaster.broadcastProgressMessage(appContext, source.getType(), 1);
            } else if (DEBUG) {
                com.htc.android.mail.eassvc.util.EasLog.debug("EASAppSvc", syncObj, "removeSyncdDatabase: Skip broadcastProgressMessage on source " + source.getType() + ", ap is not exist");
            }
            // Contacts are type 1; removing them also changes favorites, so listeners are
            // notified.
            if (source.deleteData()) {
                if (source.getType() == 1)
                    notifyFavoriteChange();
            } else {
                com.htc.android.mail.eassvc.util.EasLog.error("EASAppSvc", syncObj.account, "! delete data failed: " + source.getType());
            }
        }
    }

    /**
     * SQLiteFullException is rethrown so callers see a full disk; other failures are only logged.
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
        Cache.SchedulingStatus status = Cache.getSchedulingStatus(appContext, roamingAutoSync);
        Bundle schedule = new Bundle();
        schedule.putSerializable("status", status);
        return  schedule;
    }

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
    

    private void doScheduledSyncAll(boolean schedule){
    	if( accountList != null ) {
    	    for (ExchangeSyncSources syncObj : accountList.getActiveAccounts()) {
                doScheduledSync2(syncObj, schedule);
            }
    	}
    }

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
        if (!syncObj.syncNotifier.isEnabled()) {
            if (DEBUG) {
                com.htc.android.mail.eassvc.util.EasLog.debug("EASAppSvc", syncObj, "doScheduledSync: not enabled.");
            }
            return;
        }
        ScheduleManager.doServiceStartSync2(appContext, syncObj, schedule);
    }

    /**
     * With wait true, each enabled source gets a ConditionVariable and the method blocks until
     * every queued request opens it. Type 3 is mail and goes through the mail queue; other types
     * go through queueDoSync2.
     */
    private void startSync4(ExchangeSyncSources syncObj, boolean wait, boolean schedule) {
        if(DEBUG) {
            com.htc.android.mail.eassvc.util.EasLog.debug("EASAppSvc", syncObj.account, "> startSync(" + wait + "," + schedule + ")");
        }

        try {
			ArrayList<SyncSource> oSources = syncObj.getActiveSyncSources();
			boolean onesEnabled = false;
			ArrayList<ConditionVariable> operations = new ArrayList<ConditionVariable>();

			if (oSources.size() == 0) {
			  com.htc.android.mail.eassvc.util.EasLog.debug("EASAppSvc", syncObj.account, "< startSync()- nothing need sync");
			  return;
			}

			SyncSource source = null;
			for (final Iterator<SyncSource> it = oSources.iterator(); it.hasNext(); ) {
			    source = it.next();
			    final boolean mgrEnabled = source.isEnabled();
			    final boolean actNotAllow = !source.isAvailable(appContext);
			    final boolean permGranted = EasSvcHelper.isPermissionGranted(source.getType(), appContext);
							
			    // A source is queued only when it is enabled, available and has its permission
			    // granted.
			    if (mgrEnabled && !actNotAllow && permGranted) {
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

    private void checkAutosyncWhenServiceReady2() {
        for (ExchangeSyncSources s : accountList.getActiveAccounts()) {
            // A sync schedule of 0 skips the account.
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
    
    private void checkAutosyncWhenNetworkReady2() {
        for (ExchangeSyncSources s : accountList.getActiveAccounts()) {
            if (s.options.syncSchedule != 0) {
                android.accounts.Account a = EasCommonUtil.toAndroidAccount(s.account);
                for (SyncSource source : s.syncSources) {
                    boolean bRetry = (source.getErrorCode() == 1);
                    boolean resyncable = SyncManager.isResyncable(source.getStatus());

                    // Only sources whose last error code is 1 and whose status allows a resync are
                    // requested again.
                    if (bRetry && resyncable) {
                        if (DEBUG) {
                            com.htc.android.mail.eassvc.util.EasLog.debug("EASAppSvc", "checkAutosyncWhenNetworkReady(): requestSync type=" + source.getType());
                        }
                        Bundle extras = new Bundle();
                        appContext.getContentResolver();
                        ContentResolver.requestSync(a, source.getAuthority(), extras);
                    }
                }
                // A schedule missed while disconnected runs once now; both flags are cleared so it
                // does not repeat.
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

    private void queueSync(ExchangeSyncSources syncObj, int type, boolean schedule) {
        queueDoSync2(syncObj, type, schedule, null, null);
    }

    // for directpush mail
    private void queueDirectPushSync(ExchangeSyncSources syncObj, int type, boolean schedule, boolean isPush) {
        Bundle bundle = null;
        if(isPush) {
            bundle = new Bundle();
            bundle.putBoolean("extra.isDirectpush", true);    
        }
        queueDoSync2(syncObj, type, schedule, null, bundle);
    }
    private EasRequest queueDoSync2(ExchangeSyncSources syncObj, int type, boolean schedule, ConditionVariable op, Bundle extraBundle) {
        EasRequest result = null;

        if (DEBUG) {
            com.htc.android.mail.eassvc.util.EasLog.debug("EASAppSvc", syncObj.account, "queueDoSync(" + type + ", " + schedule + ")");
        }
        // Type 3 here is queued as a direct-push mail sync.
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
            EasRequest selfSchedule = new EasRequest();
            selfSchedule.accountId = syncObj.account.id;
            selfSchedule.exchangeAccount = syncObj;
            selfSchedule.syncType = type;
            selfSchedule.priority = 10;
            // A scheduled request gets order 3 and a manual one -3; both use priority 10.
            if (schedule) {
                selfSchedule.order = 3;
            } else {
                selfSchedule.order = -3;
            }
            selfSchedule.conditionVariable = op;
            selfSchedule.bundle = extraBundle;
            syncManager.enqueueRequest(selfSchedule);
            result = selfSchedule;
        }
        return result;
    }

    private void queueDefaultMailSync(ExchangeSyncSources syncObj, boolean schedule) {
        queueMailSync2(syncObj, null, schedule, false, null);
    }

    private void queueBlockingMailSync(ExchangeSyncSources syncObj, boolean schedule, ConditionVariable op) {
        queueMailSync2(syncObj, null, schedule, false, op);
    }

    private EasRequest queueMailSync2(ExchangeSyncSources syncObj, String gotoAnchor, boolean schedule, boolean isDirectPush,
            ConditionVariable op) {
        EasRequest result = null;

        if (DEBUG) {
            com.htc.android.mail.eassvc.util.EasLog.debug("EASAppSvc", syncObj.account, "queueMailSync(" + gotoAnchor + ", " + schedule + ")");
        }
        EasRequest selfSchedule = new EasRequest();
        selfSchedule.accountId = syncObj.account.id;
        selfSchedule.exchangeAccount = syncObj;
        selfSchedule.syncType = 3;
        selfSchedule.priority = 10;
        if (schedule) {
            selfSchedule.order = 3;
        } else {
            selfSchedule.order = -3;
        }
        selfSchedule.bundle = new Bundle();
        // The anchor may be null; it is stored under the collection id key as given.
        selfSchedule.bundle.putString("parameter.collection_id", gotoAnchor);
        selfSchedule.bundle.putBoolean("extra.isDirectpush", isDirectPush);
        selfSchedule.conditionVariable = op;
        syncManager.enqueueRequest(selfSchedule);
        result = selfSchedule;
        return result;
    }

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

        // Blocking mode waits on op, so success reflects the request result: a missing result or
        // result code 1 counts as failure. Non-blocking mode only queues the sync and always
        // returns false.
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

        // Same rules as syncContacts2: blocking waits for the result, and non-blocking always
        // returns false.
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

    public void syncTasks2(long accountId, boolean blockingMode, boolean isInboundRoamingPolicy, Bundle extra) {
        if (DEBUG) {
            com.htc.android.mail.eassvc.util.EasLog.debug("EASAppSvc", accountId, "> syncTasks()" + "Check Roaming Policy" + (blockingMode ? " Blocking" : ""));
        }
        // The task sync is skipped while roaming unless the account's roaming option allows it.
        if (isAllowToSyncWhenRoaming(accountId, isInboundRoamingPolicy))
            syncTask2(accountId, blockingMode, extra);
        else {
            com.htc.android.mail.eassvc.util.EasLog.info("EASAppSvc", accountId, "syncTasks: Abort Sync due to SyncWhenRoaming option");
        }
     }

}
