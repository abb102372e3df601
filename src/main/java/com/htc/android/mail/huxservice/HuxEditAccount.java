/*
 * Edits an existing mail account's name and description. onCreate takes the account id from the
 * intent's data URI, looks the account up in the pool and builds the edit form at step 40. onNext
 * either checks a new password and runs UpdateEndpointTask, or runs UpdateAccountTask directly.
 * UpdateAccountTask writes the form values to the account row off the UI thread, resets the shared
 * settings store, asks the account to sync, and on completion shows a toast and finishes.
 * SaveAccountHandler also starts UpdateAccountTask when it receives message 3 with arg1 14.
 */
package com.htc.android.mail.huxservice;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.util.DialogUtil;

import java.lang.ref.WeakReference;

public class HuxEditAccount extends HuxSetAccountBase {

	/**
	 * Saves the edited fields and refreshes shared settings. The database and sync work runs in
	 * doInBackground, and the activity is finished on the main thread afterwards.
	 */
	private class UpdateAccountTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... args) {
			if (DebugFlags.debugLog) {
				Logger.debug("HuxEditAccount", "doUpdateAccount bg>");
			}
			// The row URI is the accounts base plus the numeric id, e.g. id 7 gives accounts +
			// "/7". Only the columns from buildContentValues are updated, and no selection is
			// applied.
			Uri mAccountUri = Uri.parse(MailProviderContract.accounts + "/" + accountId);
			getContentResolver().update(mAccountUri, buildContentValues(), null, null);
			DebugFlags.updateServicesEnabled(HuxEditAccount.this);
			// The store is cleared globally and for this account before the reload, so the reload
			// starts from empty rather than merging with old values.
			DebugFlags.settingsStore.clear();
			DebugFlags.settingsStore.clearAccount(accountId);
			DebugFlags.settingsStore.reload(getApplicationContext());

			// The result is set here, before finish() runs in onAccountSaved, so the caller sees
			// RESULT_OK.
			HuxEditAccount.this.setResult(Activity.RESULT_OK);

		    // A sync is requested only when the pool holds the account; a null lookup skips it.
		    Account account = AccountPool.AccountPoolInstance.getAccount(HuxEditAccount.this, accountId);
	    	if (account != null)
	    		account.sync();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			onAccountSaved(result);
		}

		protected void onAccountSaved(final Void result)
        {
    		Toast.makeText(HuxEditAccount.this, com.htc.android.mail.R.string.accountSaved, Toast.LENGTH_SHORT).show();
    		HuxEditAccount.this.finish();
        }
	}

	public class SaveAccountHandler extends ResultHandler {

		public SaveAccountHandler(final Context context, final HuxSetAccountBase act){
			super(context, act);
		}

		@Override
		public void handleMessage(Message msg) {
			if (DebugFlags.debugLog) {
				Logger.debug("HuxEditAccount", "handleMessage>" + msg.what);
			}

			// The handler holds the activity weakly. If the activity is gone, finishing or
			// destroyed, the message is dropped entirely, including the base handling below.
			HuxSetAccountBase target = activityRef.get();
			if ( target == null || target.isFinishing() || target.destroyed ){
				if (DebugFlags.debugLog) Logger.debug("HuxEditAccount", "target is null or target is finishing");
				return;
			}

			switch (msg.what) {

				case 3:
					int field = msg.arg1;

					// Only arg1 14 starts the save; every other field of message 3 goes on to the
					// base handler unchanged.
					if (field == 14) {
               			new UpdateAccountTask().execute();
            		}
            		break;
			}
			super.handleMessage(msg);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (DebugFlags.debugLog){
			Logger.debug("HuxEditAccount", "onCreate> ");
		}
		super.onCreate(savedInstanceState);

		handler = new SaveAccountHandler(context, this);
		handlerRef = new WeakReference<>(handler);

		this.pendingIntent = getIntent();
		accountUri = pendingIntent.getData();
		// parseId reads the trailing number of the data URI, e.g. .../accounts/12 gives 12. The id
		// is needed for the pool lookup and for the later update URI.
		accountId = ContentUris.parseId(accountUri);

	    account = AccountPool.AccountPoolInstance.getAccount(this, accountId);
    	if (account != null) {
    		email = account.getEmailAddress();
    	}

		title = this.getText(com.htc.android.mail.R.string.editAccount).toString();

		// page 40: edit account page
		formViews = new HuxAccountDetailView(this, 40, false);

		// Runs EditAccountRunnable on a plain thread, started once per onCreate.
		Thread verifyPasswordThread = new Thread(new EditAccountRunnable(this));
		verifyPasswordThread.start();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(formViews != null && formViews.overlapLayout != null ) formViews.overlapLayout.refreshLayout();
	}

	@Override
	protected void finishActivity() {
		// Only steps 0 and 40 close the screen; any other step leaves it open.
		switch (formViews.step) {
			case 0:
			case 40:
				finish();
				break;

			default:
		}
	}

	@Override
	protected void onBack() {
		switch (formViews.step) {
			case 40:
				finishActivity();
				break;

			default:
		}
	}

	@Override
	protected void onNext() {
		switch (formViews.step) {
			case 40:
				// An invalid password starts no task and shows nothing from here. The progress
				// dialog 1021 appears only when a task is about to run.
				if (formViews.updatePwdCheckBox.isChecked()){ //update pwd
                    if(validatePassword(formViews.editPassword.getText().toString())){
                    	DialogUtil.showDialogFragment(getFragmentManager(), 1021, null, dialogCallback, false);
                        // htmlEncode escapes markup characters before sending, e.g. a&b becomes
                        // a&amp;b.
                        new UpdateEndpointTask().execute(account, TextUtils.htmlEncode(formViews.editPassword.getText().toString()));
                    }
                }
				else{
	    			DialogUtil.showDialogFragment(getFragmentManager(), 1021, null, dialogCallback, false);
		            new UpdateAccountTask().execute();
                }
				break;

			default:
		}
	}

	/**
	 * Reads the current text of the two form fields; only the name and description columns change.
	 */
	private ContentValues buildContentValues() {
    	ContentValues values = new ContentValues();
        values.put("_name", formViews.editYourName.getText().toString());
        values.put("_desc", formViews.editAccountName.getText().toString());
        if (DebugFlags.debugLog)
			Logger.debug("HuxEditAccount", "ContentValues:" + values);
        return values;
    }
}
