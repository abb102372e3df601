/*
 * Last step of editing an account: it shows the name and description and stores the edited
 * settings. startCheckSameAccountTask runs CheckSameAccountTask. Its onPreExecute shows dialog 13
 * and reads the description field. Its doInBackground checks for a matching account and, if none
 * is found, either replaces the account row or updates it in place. Its onPostExecute dismisses
 * the dialogs and then either shows dialog 1 for a match or shows a toast and finishes. Back and
 * cancel return result 61 with the current intent, so the previous screen keeps its state.
 */
package com.htc.android.mail.setup;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.DeviceUtils;
import com.htc.android.mail.Logger;
import com.htc.android.mail.R;
import com.htc.android.mail.activity.MailActivity;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.util.DialogUtil;
import com.htc.android.mail.util.ToastUtil;

import java.lang.ref.WeakReference;

public class EcEditAccountSaveSettings extends MailActivity {

    /**
     * Copied once from DebugFlags.debugLog when the class loads.
     */
    private static boolean logEnabled = DebugFlags.debugLog;

    private AccountEditIntent accountArgs;

    private boolean resumed = false;

    /**
     * Keeps the most recently started task so that onDestroy can cancel it.
     */
    private CheckSameAccountTask checkTask = null;

    /**
     * Passed to every dialog that this screen and its task show.
     */
    public DialogUtil.AppDialogFragment.DialogHook dialogCallback = new SaveSettingsDialogListener(this);

    /**
     * Each of the three task steps reads the weak reference again and stops if the activity is
     * gone, finishing or destroyed.
     */
    private class CheckSameAccountTask extends AsyncTask<Void, Void, Boolean> {

        private WeakReference<EcEditAccountSaveSettings> settingsRef = null;

        private String originalAddress = null;

        CheckSameAccountTask(EcEditAccountSaveSettings settings) {
            settingsRef = new WeakReference<EcEditAccountSaveSettings>(settings);
        }

        @Override
        protected void onPreExecute() {
            if (DebugFlags.debugLog)
                Logger.log("EcEditAccountSaveSettings", "CheckSameAccountTask, onPreExecute>");
            super.onPreExecute();

            EcEditAccountSaveSettings settings = settingsRef.get();
            if (null == settings || settings.isFinishing() || settings.isDestroyed()) {
                if (DebugFlags.debugLog)
                    Logger.log("EcEditAccountSaveSettings",
                            "EcEditAccountSaveSettings activity is null or finishing or destroyed");
                return;
            }

            // Dialog 13 stays up during the background work; onPostExecute removes it with
            // dismissDialogs.
            DialogUtil.showDialogFragment(settings.getFragmentManager(), 13, null,
                    settings.dialogCallback);
            // originalAddress takes the description field's text here on the UI thread, so that
            // doInBackground never touches the view.
            originalAddress = settings.accountForm.descField.getText().toString();
        }

        @Override
        protected Boolean doInBackground(Void... p) {
            if (DebugFlags.debugLog)
                Logger.log("EcEditAccountSaveSettings", "CheckSameAccountTask, doInBackground>");

            // Returning false when the activity is gone is harmless, because onPostExecute makes
            // the same check and returns.
            Boolean sameAccount = false;
            EcEditAccountSaveSettings settings = settingsRef.get();
            if (null == settings || settings.isFinishing() || settings.isDestroyed()) {
                if (DebugFlags.debugLog)
                    Logger.log("EcEditAccountSaveSettings",
                            "EcEditAccountSaveSettings activity is null or finishing or destroyed");
                return sameAccount;
            }

            // When a matching account is found, nothing is written and true leads to dialog 1.
            sameAccount = DeviceUtils.hasSameAccount(settings, originalAddress,
                    settings.accountArgs.getDesc());

            if (sameAccount) {
                return true;
            }

            long accountId = settings.accountArgs.getAccountId();

            // Replace path: the flag is cleared first, then the row is marked with _del = 1,
            // dropped from the pool and deleted. A new row is then inserted, so the account ends
            // up with a new id, reported through result 2010.
            if (settings.accountArgs.isDeleteCurrentAccount()) {
                // delete current
                settings.accountArgs.setDeleteCurrentAccount(false);
                ContentValues values = new ContentValues();
                Uri uri = Uri.parse(MailProviderContract.accounts + "/" + accountId);
                values.put("_del", 1);
                settings.getContentResolver().update(uri, values, null, null);
                AccountPool.AccountLookup.getInstance(settings).removeAccount(accountId);
                settings.getContentResolver().delete(uri, null, null);

                //add account
                doSaveAccount(settings);
            } else {
                // Update path: the values are built without the create flag, the server settings
                // are stored, and the same values are copied onto the pooled Account and saved.
                ContentValues values = settings.accountForm.buildValues(false);
                EcAccountUtil.saveServerSettings(settings, values, settings.accountArgs);
                settings.saveAccountValues(accountId, values);

                DebugFlags.updateServicesEnabled(settings);

                // After this step the settings store holds only this account's id.
                DebugFlags.settingsStore.clear();
                DebugFlags.settingsStore.add(accountId);
                DebugFlags.settingsStore.save(settings.getApplicationContext());
                settings.accountForm.checkAccountExists(settings.accountArgs.getEmailAddress());
                // The update path ends with RESULT_OK; the replace path sets 2010 inside
                // doSaveAccount instead.
                settings.setResult(Activity.RESULT_OK);
            }
            return sameAccount;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (DebugFlags.debugLog)
                Logger.log("EcEditAccountSaveSettings", "CheckSameAccountTask, onPostExecute>");
            super.onPostExecute(result);

            EcEditAccountSaveSettings settings = this.settingsRef.get();
            if (null == settings || settings.isFinishing() || settings.isDestroyed()) {
                if (DebugFlags.debugLog)
                    Logger.log("EcEditAccountSaveSettings",
                            "EcEditAccountSaveSettings activity is null or finishing or destroyed");
                return;
            }

            // All dialogs, including dialog 13, are removed before the result is shown.
            DialogUtil.dismissDialogs(settings.getFragmentManager());
            if (result) {
                DialogUtil.showDialogFragment(settings.getFragmentManager(), 1, null,
                        settings.dialogCallback);
            } else {
                settings.toaster.showToast(settings.getApplicationContext().getText(
                        R.string.accountSaved), Toast.LENGTH_SHORT);
                // Reached on both save paths and also when the insert returned no URI.
                settings.finish();
            }
        }

        /**
         * Builds a complete new row: create-mode values, account type values, then device
         * defaults. Example: a _peakonfrequency of 9 after defaults becomes 3, and any other value
         * is kept.
         */
        private void doSaveAccount(EcEditAccountSaveSettings settings) {
            Logger.log("EcEditAccountSaveSettings", "doSaveAccount>");
            ContentValues values = settings.accountForm.buildValues(true);
            settings.accountForm.addAccountTypeValues(values);
            DeviceUtils.applyDefaults(values, settings);
            if (values.getAsInteger("_peakonfrequency")
                    .intValue() == 9) {
                values.put("_peakonfrequency", Integer.valueOf(3));
            }
            EcAccountUtil.saveServerSettings(settings, values, settings.accountArgs);

            // When insertAccount returns null, no result is set here, and the caller still shows
            // the toast and finishes.
            Uri accountUri = Account.insertAccount(settings, values);
            Logger.log("EcEditAccountSaveSettings", "doSaveAccount>" + accountUri);
            if (accountUri != null) {
                // The pool is looked up by the id of the inserted row.
                Account account = AccountPool.AccountLookup.getAccount(settings,
                        ContentUris.parseId(accountUri));
                // Marked as default only if the pool finds the new row and the checkbox is ticked.
                if (account != null && settings.accountForm.defaultAccountCheck.isChecked()) {
                    account.setAsDefault();
                    account.save();
                }

                settings.accountForm.checkAccountExists(settings.accountArgs.getEmailAddress());
                Intent result = new Intent();
                result.putExtra("accountId", ContentUris.parseId(accountUri));
                // The new row's id goes back under "accountId" with result code 2010.
                settings.setResult(2010, result);
            }
        }
    }

    private SaveSettingsView accountForm;

    private ToastUtil toaster = null;


    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        accountArgs = new AccountEditIntent(getIntent());
        toaster = ToastUtil.getInstance(this);

        accountForm = new SaveSettingsView(this, accountArgs);
        accountForm.initViews();
        accountForm.previousButton.setOnClickListener(new SaveSettingsSaveClickListener(this));
        accountForm.nextButton.setOnClickListener(new SaveSettingsCancelClickListener(this));

        // Must run after initViews, because it writes into the form's fields.
        fillFields();
        accountForm.postTitleUpdate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (accountForm != null && accountForm.overlapLayout != null) {
            accountForm.overlapLayout.refreshLayout();
        }
    }

    @Override
    protected final void onResume() {
        super.onResume();
        resumed = true;
        boolean isValid = Account.exists(this, accountArgs.getAccountId());
        if (!isValid) {
            finish();
            return;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    private final void fillFields() {
        accountForm.nameField.setText(accountArgs.getName());
        accountForm.descField.setText(accountArgs.getDesc());
    }

    private void finishWithResult() {
        setResult(61, accountArgs.getIntent());
        finish();
    }

    final void cancel() {
        finishWithResult();
    }

    /**
     * Each call creates and starts a new task and replaces the stored reference.
     */
    final void startCheckSameAccountTask() {
        checkTask = new CheckSameAccountTask(this);
        checkTask.execute(new Void[0]);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithResult();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Copies sixteen columns from the built values onto the pooled Account, then saves it once.
     * Nothing happens when the pool has no account for the id. The default flag is only ever set
     * here, never cleared.
     */
    private void saveAccountValues(long accountId, ContentValues values) {
        Account account = AccountPool.AccountLookup.getAccount(this, accountId);
        if (account != null) {
            account.setProtocol(values.getAsInteger("_protocol"));
            account.setInServer(values.getAsString("_inserver"));
            account.setInPort(values.getAsInteger("_inport"));
            account.setOutServer(values.getAsString("_outserver"));

            account.setOutPort(values.getAsInteger("_outport"));
            account.setName(values.getAsString("_name"));
            account.setEmailAddress(values.getAsString("_emailaddress"));
            account.setDescription(values.getAsString("_desc"));
            account.setProvider(values.getAsString("_provider"));
            account.setUseSslIn(values.getAsInteger("_useSSLin"));
            account.setUseSslOut(values.getAsInteger("_useSSLout"));
            account.setSmtpAuth(values.getAsInteger("_smtpauth"));
            account.setUserName(values.getAsString("_username"));
            account.setPassword(values.getAsString("_password"));
            account.setOutUserName(values.getAsString("_outusername"));
            account.setOutPassword(values.getAsString("_outpassword"));

            if (accountForm.defaultAccountCheck.isChecked()) {
                account.setAsDefault();
            }
            account.save();
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Dropping the saved fragment state stops dialogs such as 13 or 1 from being recreated
        // with the activity.
        if (outState.getParcelable("android:fragments") != null) {
            outState.remove("android:fragments");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (checkTask != null) {
            // Unlike the other screens, this cancel passes true, which may interrupt the
            // background thread while it is saving.
            checkTask.cancel(true);
        }
    }
}
