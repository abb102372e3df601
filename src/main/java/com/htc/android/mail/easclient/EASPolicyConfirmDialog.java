/*
 * Runs the flow that has the user confirm and meet an Exchange device policy, then applies it.
 * onCreate reads the aggregated provision document, the account, the sync list and two flags from
 * the launching intent, starts a background handler thread and binds the sync service. Message 1
 * on PolicyHandler starts execPolicy2, which checks in a fixed order: device admin, device
 * password, SD card encryption, disk encryption, then removal of non-EAS accounts. Each unmet step
 * launches a system screen whose result comes back through onActivityResult, which re-enters
 * execPolicy2 or cancels. Every path ends with message 2, which applies the policy or rolls back,
 * sets the result and finishes.
 */
package com.htc.android.mail.easclient;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.storage.StorageManager;
import android.provider.Settings;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.DeviceUtils;
import com.htc.android.mail.activity.TranslucentActivity;
import com.htc.android.mail.eassvc.EASAppSvc;
import com.htc.android.mail.eassvc.account.EasCommon;
import com.htc.android.mail.eassvc.pim.EasPimService;
import com.htc.android.mail.eassvc.pim.ExchangeAccount;
import com.htc.android.mail.eassvc.provision.EASDeviceAdmin;
import com.htc.android.mail.eassvc.provision.EASProvisionDoc;
import com.htc.android.mail.eassvc.provision.EASProvisionUtil;
import com.htc.android.mail.eassvc.util.EasLog;
import com.htc.android.mail.eassvc.util.EasNotifications;
import com.htc.android.mail.util.DialogUtil;
import com.htc.android.mail.util.MailAccountCustomization;
import com.htc.android.mail.util.MailComponentToggler;
import com.htc.android.mail.util.SharedPreferencesUtil;
import com.htc.android.mail.util.StorageControl;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The activity of policy user confirm flow
 */
public class EASPolicyConfirmDialog extends TranslucentActivity {

    public static  final String CONFIRM_ACTIVITY_NAMES[] = {"com.htc.android.mail.easclient.EASPolicyConfirmDialog", 
    		"com.android.settings.DeviceAdminAdd",
    		"com.android.settings.ChooseLockGeneric",
    		};
    static final boolean DEBUG = DebugFlags.debugBuild;
    /**
     * Aggregated policy read from the intent; every admin, password and encryption check in this
     * class compares device state against it.
     */
    EASProvisionDoc provisionDoc = null;
    Context context = null;
    boolean resultReceived = false;
    /**
     * Remote sync service; null until it is assigned after binding, and cleared in onDestroy, so
     * message 2 on PolicyHandler waits for it.
     */
    EasPimService syncService;	
    /**
     * When true, message 1 only reports result 6 and finishes, message 2 may reset the device
     * policy, and shouldApplyPolicy always returns true.
     */
    boolean onlyShowConfirm = false;
    /**
     * When true, execPolicy2 pushes the document to the active admin before checking password and
     * encryption.
     */
    boolean execPolicy = false;
    ArrayList<String> syncSources;
    ExchangeAccount	account = null;
    StorageManager storageManager = null;
    DevicePolicyManager devicePolicyManager = null;
    /**
     * Runs on the looper of the "EASPolicyThread" thread; it is created only when the flow starts,
     * and userCancel2 and execPolicy2 use it without a null check.
     */
    PolicyHandler handler = null;

    /**
     * The same instance must be passed to bindService and unbindService, so it is created once per
     * activity.
     */
    private ServiceConnection serviceConnection = new PolicyServiceConnection(this);
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(DEBUG) EasLog.info("EASPolicyConfirmDialog", "- onCreate()");
        // remove the background screen
        getWindow().getDecorView().setBackgroundDrawable(null);
        context = this;

        // ready variables
        final Intent intent = getIntent();
        provisionDoc = intent.getParcelableExtra("aggregatedProvisionDoc");
        account = intent.getParcelableExtra("accountInfo");
        syncSources = (ArrayList<String>) intent.getSerializableExtra("syncList");
        onlyShowConfirm = intent.getBooleanExtra("onlyShowConfirm", false);
        execPolicy = intent.getBooleanExtra("execPolicy", false);

        // The flow starts only with a document to enforce or in confirm-only mode; otherwise the
        // activity finishes at once without setting a result.
        if (onlyShowConfirm || provisionDoc != null) {

            EasNotifications.cancelPolicyErrorNotification2(context);

            // Blocking work in PolicyHandler, such as the five-second wait for the service in
            // message 2, runs on this thread rather than the UI thread.
            final HandlerThread thread = new HandlerThread("EASPolicyThread");
            thread.start();
            handler = new PolicyHandler(thread.getLooper());
            // Binding goes through the application context, and onDestroy unbinds through the same
            // context.
            boolean ret = this.getApplicationContext().bindService(
                    EasCommon.intentForClass(this.getApplicationContext(), EASAppSvc.class), 
                    serviceConnection, Context.BIND_AUTO_CREATE);
            // A failed bind reports RESULT_OK, the same code PolicyHandler sets when the flow is
            // cancelled or fails.
            if (!ret) {
                EasLog.errorForAccount("EASPolicyConfirmDialog", account, "Fail to bind EAS AppSvc!");
                this.setResult(Activity.RESULT_OK);
                finish();

            }
            return;
        } else {
            EasLog.error("EASPolicyConfirmDialog", "onCreate(): Error, mAggregatedProvisionDoc is null");
            finish();
        }
    }

    /**
     * These are built from this activity; the two runnables show and dismiss the wait dialog and
     * are posted from applyPolicy2 and DeleteNonEasAccountsTask.
     */
    public DialogUtil.AppDialogFragment.DialogHook policyListener = new PolicyDialogFactory(this);
    Runnable progressRunnable = new ShowWaitDialogRunnable(this);
    Runnable dismissRunnable = new DismissDialogRunnable(this);

    @Override
    public void onDestroy() {
        EasLog.infoForAccount("EASPolicyConfirmDialog", account, "onDestroy");
        DialogUtil.dismissDialogs(getFragmentManager());
        // Quitting the looper stops PolicyHandler, and any messages still queued are discarded.
        if (handler != null) handler.getLooper().quit();
        EasNotifications.cancelPolicyErrorNotification2(context);
        super.onDestroy();

        // unbindService throws when the connection was never bound, for example when onCreate
        // finished early, so any exception here is ignored.
        try {
            this.getApplicationContext().unbindService(serviceConnection);
            serviceConnection = null;
            syncService = null;


        } catch (Exception e) {;}

    }

    @Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (DEBUG) EasLog.infoForAccount("EASPolicyConfirmDialog", account, "onActivityResult(" + requestCode + "," +
                resultCode + ")");
        // Set for every request code, including ones this switch does not handle.
        resultReceived = true;

        // Each code matches a step launched by execPolicy2 or setPassword: 100 admin, 101
        // password, 103 SD card encryption, 104 disk encryption. A met step re-enters execPolicy2,
        // which moves on to the next unmet requirement; otherwise userCancel2 ends the flow.
        switch (requestCode) {
        case 100: 
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // The admin has just been activated, so the document is pushed to it here; a
                    // failure is only printed and the flow continues.
                    EASProvisionUtil.enforcePolicyToAdmin(context, provisionDoc);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                execPolicy2();
            } else {
                if (DEBUG) EasLog.infoForAccount("EASPolicyConfirmDialog", account, "exchange admin check fail.");
                userCancel2();
            }
            break;
        // For codes 101, 103 and 104 the result code is ignored; success is judged by rechecking
        // device state, so a user who backs out after meeting the requirement still proceeds.
        case 101: 
            if (EASProvisionUtil.isDevicePasswordSufficient(context, provisionDoc)) {
                execPolicy2();
            } else {
                userCancel2();
            }
            break;
        case 103: {
            if (!EASProvisionUtil.needSdCardEncryption(context, provisionDoc)) {
                execPolicy2();
            } else {
                userCancel2();
            }
        }
        break;
        case 104: {
            if (!EASProvisionUtil.needDiskEncryption(context, provisionDoc)) {    
                execPolicy2();
            } else {
                //Failed by user.
                userCancel2();
            }
        }
        break;
        default:
            break;
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Dropping the saved fragment state keeps dialogs from being restored when the activity is
        // recreated.
        if (outState.getParcelable("android:fragments") != null) {
            outState.remove("android:fragments");
        }
    }


    final void userCancel2() {
        if (DEBUG) EasLog.debugForAccount("EASPolicyConfirmDialog", account, "userCancel()");

        Bundle data = new Bundle();
        // A negative Result sends PolicyHandler into the rollback branch; a message without this
        // key reads as 1 and takes the apply branch.
        data.putInt("Result", -1);

        Message m = new Message();
        m.what = 2;
        m.setData(data);
        handler.sendMessage(m);

    }

    /**
     * The function starts the system activity to set new password for user.
     * @param cxt  The context
     */
    public void setPassword(Context cxt) {
        EasLog.infoForAccount("EASPolicyConfirmDialog", account, "setPassword");
        Intent intent;
        // Either action leads to a password or lock-screen setup screen whose result comes back
        // with request code 101.
        if (DeviceUtils.isNewPasswordSupported(cxt)) {
            intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
        } else {
            intent =  new Intent("com.android.settings.SETUP_LOCK_SCREEN");
        }
        startActivityForResult(intent, 101);
    }

    /**
     * The function applies the policies to system.
     */
    void applyPolicy2() {
        // Called from message 2 on the handler thread, so the wait dialog is shown and dismissed
        // through runOnUiThread.
        if (account == null) {
            EasLog.errorForAccount("EASPolicyConfirmDialog", account, "applyPolicy(): skip, account is null.");
            return;
        }

        EasLog.infoForAccount("EASPolicyConfirmDialog", account, "applyPolicy");
        // Shown before the remote calls; the finally block dismisses it even when a
        // RemoteException stops the syncs.
        runOnUiThread(progressRunnable);
        try {
            syncService.applyPolicy(account);

            // An empty or missing sync list skips syncing, and a negative accountId skips it with
            // an error, after the policy itself was already applied.
            if (syncSources != null && syncSources.size() > 0) {
                long accountId = account.accountId;
                if (accountId >= 0) {
                    // Example: a list of "1" and "3,5" calls syncContacts, then
                    // syncTasks(accountId, false); "4" matches no branch and is skipped.
                    for (String syncSource:syncSources) {
                        if (DEBUG) EasLog.infoForAccount("EASPolicyConfirmDialog", account, "applyPolicy(): sync source " +
                                syncSource + " Need to sync.");
                        // Sync sources are numeric strings: "1" contacts, "2" calendar, and values
                        // starting with "3" tasks. The service has no task sync that takes a
                        // parameter, so "3,x" syncs tasks as "3" does.
                        if (syncSource.equals(String.valueOf(1))) {
                            syncService.syncContacts(accountId);
                        }else if (syncSource.equals(String.valueOf(2))) {
                            syncService.syncCalendar(accountId);
                        }else if (syncSource.startsWith(String.valueOf(3))) {
                            syncService.syncTasks(accountId, false);
                        }
                    }
                } else EasLog.errorForAccount("EASPolicyConfirmDialog", account, "Error account Id.");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } finally {
            runOnUiThread(dismissRunnable);
        }

    }

    /**
     * The function sets screen lock immediately. This only apply customized project.
     */
    void setScreenLockImmediately() {
        try {
            // Any failure writing the system setting is only printed, so policy application in
            // message 2 still goes ahead.
            if (MailAccountCustomization.isScreenLockImmediatelyAfterPolicy()) {
                EasLog.info("EASPolicyConfirmDialog", "setScreenLockImmediatlly: Settings.System.INACTIVITY_TIME=0");
                Settings.System.putInt(this.getContentResolver(), "inactivity_time", 0);
            } else {
                EasLog.info("EASPolicyConfirmDialog", "setScreenLockImmediatlly: Not customized");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * This function  check on system state and provisiondoc to decide to do policy.
     * 
     * @param applyAlways true to apply the policy in any case
     * @return boolean true if need to apply policy.
     */
    boolean shouldApplyPolicy(boolean applyAlways) {
        // True if any condition holds. Example: admin active, password status not 1024, no
        // encryption needed, onlyShowConfirm and applyAlways false gives false.
        boolean isActive = isDeviceAdminActive();
        boolean hasPasswordStatusFlag = EASProvisionUtil.getPasswordStatus(context, provisionDoc) == 1024;
        if (onlyShowConfirm || !isActive || hasPasswordStatusFlag || 
                EASProvisionUtil.needDiskEncryption(context, provisionDoc) || 
                EASProvisionUtil.needSdCardEncryption(context, provisionDoc) || applyAlways) {
            return true;
        }

        return false;
    }

    /** 
     * The function runs the next step of the policy flow: device admin, device password,
     * encryption and removal of non-EAS accounts, then finishes the flow.
     */
    final void execPolicy2() {
        EasLog.infoForAccount("EASPolicyConfirmDialog", account, "execPolicy");

        // Each branch that starts an activity returns through onActivityResult, which calls this
        // method again, so it is re-entered until a final branch sends message 2 or starts the
        // deletion task.
        if (!isDeviceAdminActive()) {
            if (DEBUG) EasLog.infoForAccount("EASPolicyConfirmDialog", account, "execPolicy(): need admin");

            // The admin component is enabled before the system add-admin screen is asked to
            // activate it; that screen answers with code 100.
            EASProvisionUtil.enableEasAdmin(context);
            Intent exchangeAdminIntent = new Intent(
                    "android.app.action.ADD_DEVICE_ADMIN");
            exchangeAdminIntent
            .putExtra(
                    DevicePolicyManager.EXTRA_DEVICE_ADMIN,
                    new ComponentName(this
                            , EASDeviceAdmin.class));
            startActivityForResult(exchangeAdminIntent , 100);
        } else {
            if (execPolicy) {// apply the policy to the device admin when requested
                try {
                    EASProvisionUtil.enforcePolicyToAdmin(context, provisionDoc);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Password is checked before encryption, so at most one system screen is open at a
            // time.
            if (!EASProvisionUtil.isDevicePasswordSufficient(context, provisionDoc)) {
                if (DEBUG) EasLog.infoForAccount("EASPolicyConfirmDialog", account, "execPolicy(): need device password");
                setPassword(context);
            } else if (EASProvisionUtil.needSdCardEncryption(context, provisionDoc)) {
                if (DEBUG) EasLog.infoForAccount("EASPolicyConfirmDialog", account, "execPolicy(): need sdcard encryption.");
                Intent i = new Intent("com.htc.settings.action.START_ENCRYPTION");
                i.putExtra("action_type", "encrypt");
                // getStorageType can return null, in which case the extra is null.
                i.putExtra("storage_type", getStorageType());
                startActivityForResult(i, 103);
            } else if (EASProvisionUtil.needDiskEncryption(context, provisionDoc)) {
                if (DEBUG) EasLog.infoForAccount("EASPolicyConfirmDialog", account, "execPolicy(): need disk encryption.");
                Intent e = new Intent("com.htc.settings.action.START_ENCRYPTION");
                e.putExtra("action_type", "encrypt");
                e.putExtra("storage_type", "internal_storage");
                startActivityForResult(e, 104);
            } else if (isNeedConfirmedDenyNoneEASAccount()) {
                // The task deletes non-EAS accounts in the background and calls execPolicy2 again
                // from onPostExecute when the service reference is still held.
                new DeleteNonEasAccountsTask(context, handler, syncService, account).execute();
            } else {
                if (DEBUG) EasLog.infoForAccount("EASPolicyConfirmDialog", account, "execPolicy(): finish.");
                // The message carries no data, so PolicyHandler reads Result as 1 and applies the
                // policy if the password is sufficient.
                Message m = new Message();
                m.what = 2;
                handler.sendMessage(m);
            }
        }
    }

    boolean isDeviceAdminActive() {
        boolean isActive = false;
        // The policy manager is fetched once and cached for later checks.
        if (devicePolicyManager == null)  devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName adminComp = new ComponentName(context, EASDeviceAdmin.class);
        isActive = devicePolicyManager.isAdminActive(adminComp);
        return isActive;
    }
    /**
     * StorageControl types 1 and 3 map to "sd_card", type 2 maps to "phone_storage" unless phone
     * storage is fused; any other case returns null.
     */
    private String getStorageType() {
        String storageType = null;
        byte type = StorageControl.getStorageType(context);

        if (type == 3
                || type == 1) {
            storageType = "sd_card";
        } else if (type == 2
                && !StorageControl.isPhoneStorageFused()) {
            storageType = "phone_storage";
        }

        return storageType;
    }

    class PolicyHandler extends Handler {

        public PolicyHandler(Looper myLooper) {
            super(myLooper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1 :
                // continue the policy flow, or only report the confirmation
                if (onlyShowConfirm) {
                    setResult(6);
                    finish();
                } else execPolicy2();
                break;
            case 2 :
                // finish the flow and report the result
                if (syncService == null) {
                    //May handle late of bind service due to system busy.
                    synchronized (handler) {
                        try {
                            handler.wait(5000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (syncService == null) {
                            finish();
                            break;
                        }
                    }
                }
                Bundle data = msg.getData();
                // Messages without data default to 1, which selects the apply branch.
                int resCode = data.getInt("Result", 1);
                // Success needs both a non-negative result and a sufficient password, so a
                // password that no longer meets the document falls back to the rollback branch.
                if (resCode >= 0 && 
                        EASProvisionUtil.isDevicePasswordSufficient(EASPolicyConfirmDialog.this, provisionDoc)) {

                    setScreenLockImmediately();

                    applyPolicy2();

                    // RESULT_FIRST_USER is 1, so success reports 5; confirm-only mode reports 6
                    // from message 1.
                    setResult(Activity.RESULT_FIRST_USER + 4);
                } else {
                    try {
                        // Rollback: with no accounts left, the EAS admin is disabled; otherwise
                        // the device policy is reset only in confirm-only mode. Errors are printed
                        // and RESULT_OK is still set.
                        if (syncService.getAccountCount() == 0) {
                            EASProvisionUtil.disableEasAdmin(context);
                        } else if (onlyShowConfirm) {
                            syncService.resetDevicePolicy();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    setResult(Activity.RESULT_OK);
                }
                finish();
                break;
            default:
                break;
            } // end switch
        }
    }

    final boolean isNeedConfirmedDenyNoneEASAccount() {
        // Without an account or a bound service this step is skipped by returning false, and
        // execPolicy2 goes on to finish the flow.
        if (account == null || syncService == null) {
            EasLog.error("EASPolicyConfirmDialog", "isNeedConfirmedDenyNoneEASAccount: object is null" + account + 
                    ", " + syncService);
            return false;
        }

        Bundle provisionDocBundle = null;
        try {
            // Reads the document stored for this account from the service, not the aggregated one
            // from the intent; a failure is logged and leads to false.
            provisionDocBundle = syncService.getProvisionDoc(account.accountId);
        } catch (Exception e) {
            EasLog.error("EASPolicyConfirmDialog", "isNeedConfirmedDenyNoneEASAccount: fail to getProvisionDoc " + account.accountId);
        }

        boolean result = false;
        if (provisionDocBundle != null) {
            // True only when the stored document does not allow non-EAS accounts for this account.
            if (!EASProvisionUtil.isNoneEasAccountAllowed(context, account.accountId, provisionDocBundle)) {
                result = true;
            }
        } else {
            EasLog.error("EASPolicyConfirmDialog", "isNeedConfirmedDenyNoneEASAccount: provisionDocBundle is null");
        }

        EasLog.infoForAccount("EASPolicyConfirmDialog", account, "isNeedConfirmedDenyNoneEASAccount()" + result);
        return result;
    }


    /**
     * As an inner class it also reaches the activity's runnables and execPolicy2; the weak
     * references cover only the handler, the service and the account.
     */
    private class DeleteNonEasAccountsTask extends AsyncTask<Void, Void, Integer> {
    	
        Context context;
        private WeakReference<Handler> handlerRef;
        private WeakReference<EasPimService> syncServiceRef;
        private WeakReference<ExchangeAccount> accountRef;

        public DeleteNonEasAccountsTask(Context ctx, Handler hndl, EasPimService syncService, ExchangeAccount acc) {
            context = ctx;
            handlerRef = new WeakReference<Handler>(hndl);
            syncServiceRef = new WeakReference<EasPimService>(syncService);
            accountRef = new WeakReference<ExchangeAccount>(acc);
        }

        @Override
        protected void onPreExecute() {
            Handler handler = handlerRef.get();
            if (handler != null) {
                // The wait dialog runnable is posted to the policy handler with a one-second
                // delay.
                handler.postDelayed(progressRunnable, 1000);
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            ExchangeAccount acc = accountRef.get();
            int deletedAccCount = 0;

            // If the account was collected, nothing is recorded or deleted and the count stays 0.
            if (acc == null) return deletedAccCount;
            // The user's confirmation for this account and the global deny flag are stored before
            // any account is deleted.
            SharedPreferencesUtil.setUserConfirmedDenyNoneEasAccount(context, acc.accountId, true);
            SharedPreferencesUtil.setDenyNoneEasAccount(context, true);

            AccountPool pool = AccountPool.AccountPoolInstance.getPool(context);
            if(pool != null) {
                Account[] accs = pool.getAccounts(context);
                if (accs != null) {
                    // Every account that is not an EAS account is deleted; the count is only
                    // logged and checked in onPostExecute.
                    for (Account account : accs) {
                        if (!account.isEasAccount()) {
                            account.delete();
                            deletedAccCount++;
                        }

                    }
                    if(DEBUG)
                        EasLog.info("EASPolicyConfirmDialog", "delete " + deletedAccCount + " none EAS accounts.");
                }
            }
            if(DEBUG)
                EasLog.info("EASPolicyConfirmDialog", "Hide none EAS account type...");

            // Turns off the policy entries for non-EAS account types after the deletions.
            MailComponentToggler.setupEasAllowPolicyEntries(context, false);
            return deletedAccCount;
        }

        @Override
        protected void onPostExecute(Integer deletedAccCount) {
            EasPimService syncService = syncServiceRef.get();

            if (syncService != null) {
                // The flow goes on only while the service reference is still held; otherwise the
                // activity stays open with no further step.
                execPolicy2();
                Handler handler = handlerRef.get();
                if (handler != null) {
                    // Dismissal is posted to the same handler that received the delayed progress
                    // runnable.
                    handler.post(dismissRunnable);

                    if (deletedAccCount > 0) {
                        if (DEBUG)
                        EasLog.info("EASPolicyConfirmDialog", "relaunch Mail...");
                    }
                }
            }
        }

    }


}
