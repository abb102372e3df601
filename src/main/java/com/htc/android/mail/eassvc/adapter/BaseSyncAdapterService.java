/*
 * Android sync-adapter service base that turns each framework sync request into a call on the
 * bound EasPimService. onCreate builds the inner SyncAdapter and binds through ServiceBinder,
 * onBind hands the adapter's binder to the sync framework, and onDestroy unbinds. onPerformSync
 * resolves the account id, its ExchangeAccount and EASOptions, skips manual-schedule accounts
 * unless forced, and otherwise calls the subclass's doSync. On cancel it starts EASAppSvc with a
 * cancel action naming the last synced account and this service's syncSourceType.
 */
package com.htc.android.mail.eassvc.adapter;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.htc.android.mail.eassvc.account.EasCommon;
import com.htc.android.mail.eassvc.pim.EASOptions;
import com.htc.android.mail.eassvc.pim.EasPimService;
import com.htc.android.mail.eassvc.pim.ExchangeAccount;
import com.htc.android.mail.eassvc.util.EasLog;

public abstract class BaseSyncAdapterService extends Service {
    /**
     * Static, so all subclass instances share it; each onCreate overwrites it, and the adapter
     * later uses it to rebind and to start EASAppSvc.
     */
    protected static Context appContext = null;
    private final String tag;
    protected SyncAdapter syncAdapter;
    /**
     * Set by each subclass constructor and sent as the syncSourceType extra when a sync is
     * cancelled.
     */
    protected byte syncSourceType;

    public class SyncAdapter extends AbstractThreadedSyncAdapter {
        /**
         * Last account passed to onPerformSync; while it is still null, onSyncCanceled sends
         * nothing.
         */
        private Account account;

        public SyncAdapter(Context context) {
            // Passing true lets the framework class handle initialize-only requests itself by
            // marking the account syncable, so they do not reach onPerformSync.
            super(context, true);
        }

        public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
            if (EasLog.detailed) {
                EasLog.log(BaseSyncAdapterService.this.tag, "> performSync " + account.name);
            } else {
                EasLog.log(BaseSyncAdapterService.this.tag, "> performSync");
            }
            this.account = account;
            // If the binding is not up yet, one rebind is tried and the service re-read; a second
            // null ends the sync without touching syncResult.
            EasPimService service = ServiceBinder.getService();
            if (service == null) {
                EasLog.error(BaseSyncAdapterService.this.tag, "performSync: service is null, retry getEASService!!");
                ServiceBinder.bind(BaseSyncAdapterService.appContext);
                service = ServiceBinder.getService();
                if (service == null) {
                    EasLog.error(BaseSyncAdapterService.this.tag, "< performSync: service is still null, return");
                    return;
                }
            }
            if (EasLog.verbose) {
                EasLog.log(BaseSyncAdapterService.this.tag, "performSync: service ready");
            }
            boolean success = false;
            try {
                long accountId = service.getAccountId(account.name);
                // A negative id means the service does not know this account name.
                if (accountId < 0) {
                    EasLog.error(BaseSyncAdapterService.this.tag, "< performSync: Error! accountId < 0");
                    return;
                }
                ExchangeAccount easAccount = service.getAccountInfo(accountId);
                // A missing account, or one whose version is 1, is logged as deleted and skipped.
                if (easAccount == null || easAccount.version == 1) {
                    EasLog.error(BaseSyncAdapterService.this.tag, accountId, "< performSync: Error! account deleted");
                    return;
                }
                // Bundle.getBoolean returns false when the force extra is absent, so only an
                // explicit true overrides a manual schedule.
                boolean isForceSync = extras.getBoolean("force");
                EASOptions options = service.getOptions(accountId);
                if (options == null) {
                    EasLog.error(BaseSyncAdapterService.this.tag, accountId, "< performSync: Error! options is null");
                    return;
                }
                // Schedule 0 without force skips the sync and leaves syncResult untouched.
                if (options.syncSchedule == 0 && !isForceSync) {
                    EasLog.log(BaseSyncAdapterService.this.tag, accountId, "performSync schedule=maunally && !force, skip");
                    success = false;
                } else {
                    success = BaseSyncAdapterService.this.doSync(accountId, extras, service);
                    if (!success) {
                        // A false doSync sets tooManyRetries so the framework does not keep
                        // rescheduling this sync; an exception skips this and only prints its
                        // trace.
                        syncResult.tooManyRetries = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (EasLog.detailed) {
                EasLog.log(BaseSyncAdapterService.this.tag, "< performSync " + account.name + (success ? " done" : " fail"));
            } else {
                EasLog.log(BaseSyncAdapterService.this.tag, "< performSync " + (success ? " done" : " fail"));
            }
        }

        public void onSyncCanceled() {
            EasLog.log(BaseSyncAdapterService.this.tag, "cancelSync");
            if (this.account != null) {
                Intent intent = EasCommon.intentForClassName("com.htc.android.mail.intent.cancelSyncSource", "com.htc.android.mail.eassvc.EASAppSvc");
                intent.putExtra("accountName", this.account.name);
                intent.putExtra("syncSourceType", BaseSyncAdapterService.this.syncSourceType);
                BaseSyncAdapterService.appContext.startService(intent);
            }
            super.onSyncCanceled();
        }
    }

    /**
     * Runs the sync for one resolved account; the result decides tooManyRetries and the done or
     * fail log, and a RemoteException is caught by onPerformSync.
     */
    public abstract boolean doSync(long accountId, Bundle extras, EasPimService service) throws RemoteException;

    public BaseSyncAdapterService(String tag) {
        this.syncAdapter = null;
        this.tag = tag;
    }

    public void onCreate() {
        super.onCreate();
        if (EasLog.verbose) {
            EasLog.log(this.tag, "onCreate");
        }
        appContext = getApplicationContext();
        if (this.syncAdapter == null) {
            this.syncAdapter = new SyncAdapter(appContext);
        }
        ServiceBinder.bind(appContext);
    }

    public void onDestroy() {
        EasLog.log(this.tag, "onDestroy");
        ServiceBinder.unbind(appContext);
        super.onDestroy();
    }

    public IBinder onBind(Intent intent) {
        // Valid only after onCreate has created syncAdapter.
        return this.syncAdapter.getSyncAdapterBinder();
    }
}
