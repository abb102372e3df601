/*
 * Runs the last step of new-account setup: it saves the account described by a SmartLoginIntent.
 * On confirm, validateAndVerify either shows dialog 1 (when hasAccountDescription is true) or
 * calls saveAccount. For smart login, saveAccount runs LoadProviderTask, which fills ContentValues
 * from the provider row matching the email domain; otherwise the form builds the values.
 * doSaveAccount stores server settings and starts InsertAccountTask, which shows a static progress
 * dialog, inserts the account and updates the settings store. On the main thread it then returns a
 * result chosen by the calling activity, or opens the new account. Every exit of onAccountInserted
 * dismisses that dialog, and so does onDestroy.
 */
package com.htc.android.mail.setup;

import android.accounts.AccountAuthenticatorResponse;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.MailUtils;
import com.htc.android.mail.R;
import com.htc.android.mail.activity.MailActivity;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.util.PermissionUtils;
import com.htc.android.mail.util.DialogUtil;

import java.lang.ref.WeakReference;

public class EcNewAccountSaveSettings extends MailActivity
{
	/**
	 * Read once, when the class loads.
	 */
	private static boolean debugLog = DebugFlags.debugLog;
	/**
	 * Static, so it is shared by all instances; null means none is showing, and onPreExecute
	 * creates one only then.
	 */
	private static com.htc.lib1.cc.app.j progressDialog = null;
	SmartLoginIntent params;
	/**
	 * True only between onResume and onPause.
	 */
	private boolean resumed16 = false;
	private NewAccountSaveScreen form;
	private LoadProviderTask loadTask;
	private InsertAccountTask insertTask = null;
	
	@Override
	protected final void onResume() {
		super.onResume();
		if(debugLog)Logger.log("EcNewAccountSaveSettings","ecNewAccount on Resume>");
		
		resumed16 = true;
		// init runs in onCreate and again on every resume, so the form is re-initialized when the
		// user returns.
		form.init();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		
		if(debugLog)Logger.log("EcNewAccountSaveSettings", "EcNewAccountScreen4 on Create>");
		
		params = new SmartLoginIntent(getIntent ());
		this.form = new NewAccountSaveScreen (this, params);
		form.init();
		this.form.setupLayout ();
		this.form.previousButton.setOnClickListener (new SaveClickListener(this));
		this.form.nextButton.setOnClickListener (new SaveSettingsClickListener(this));
		this.form.updateContent ();
	}
	@Override
	 public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	    if(form!=null&&form.overlapLayout!=null)
	    	form.overlapLayout.refreshLayout();
	    if(form!=null&&form.footerBar!=null)
	    	form.footerBar.updateBackgroundStyle(this);
	}
	@Override
	protected void onPause()
	{
		super.onPause();
		
		this.resumed16 = false;
	}
	final void goBack()
	{
		backScreen ();
	}
	/**
	 * Static and taking the activity, so ValidateAndSaveRunnable can call it with the activity it
	 * gets from its weak reference. The guard keeps a dialog fragment from being shown on an
	 * activity that is going away.
	 */
	static void validateAndVerify(EcNewAccountSaveSettings target){
		if (target.form.hasAccountDescription(target.form.descEdit.getText().toString()))
		{
			if(!target.isFinishing()&&!target.isDestroyed())
				DialogUtil.showDialogFragment(target.getFragmentManager(), 1, null, target.resultListener);
			else{
				if(debugLog)Logger.log("EcNewAccountSaveSettings", "return in finish>");
			}
		}
		else{
			target.saveAccount();
		}
	}
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean res;
		if (keyCode == KeyEvent.KEYCODE_BACK){
			backScreen ();
			res = true;
		}
		else{
			res = super.onKeyDown(keyCode, event);
		}
		return res;
	}
	protected void onSaveInstanceState(Bundle state){
		super.onSaveInstanceState(state);
		if(state.getParcelable("android:fragments")!=null)
			state.remove("android:fragments");
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy ();
		if(progressDialog!=null){
			if(debugLog)Logger.log("EcNewAccountSaveSettings", "ecNewAccount on destroy and dismiss dialog");
			progressDialog.dismiss();
			progressDialog = null;
		}
		if(loadTask!=null&&loadTask.getStatus()==AsyncTask.Status.RUNNING)
			loadTask.cancel(false);
		if(insertTask!=null&&insertTask.getStatus()==AsyncTask.Status.RUNNING)
			insertTask.cancel(false);
	}
	private void setResultAndClose(long accountID)
	{
		if (debugLog)Logger.log("EcNewAccountSaveSettings", "setResultAndClose>");
		
		Intent resultIntent = new Intent();
		// The id goes in as an int under AccountId; only caller 90 also gets the full long under
		// accountID.
		resultIntent.putExtra("AccountId", (int)accountID);
		resultIntent.putExtra("AccountName", this.form.descEdit.getText().toString());
		// Maps the caller to a result: 90 gives 103 with data, 91 gives 104 and 92 gives 105 with
		// no data, 95 gives 109, 94 gives RESULT_OK, and anything else gives 107. For example,
		// caller 96 reaches here from onAccountInserted and gets 107.
		if(params.getCallingActivity() == 90)
		{
			resultIntent.putExtra("accountID", accountID);
			setResult(103, resultIntent);	
		}
		else if(params.getCallingActivity() == 91)
			setResult(104);
		else if(params.getCallingActivity() == 92)
			setResult(105);
		else if(params.getCallingActivity() == 95){
			setResult(109, resultIntent);
		}
		else if(params.getCallingActivity() == 94){
			setResult(RESULT_OK, resultIntent);
		}else{
			setResult(107, resultIntent);
		}
		
		finish();
	}
	private void saveAccount()
	{
		if(debugLog)Logger.log("EcNewAccountSaveSettings", "saveAccount new>");
        
		// Smart login takes only the name values from the form; server details come from the
		// provider table in the background.
		if(this.params.isSmartLoginCheck()){
			ContentValues values = this.form.buildNameValues();
			loadTask = new LoadProviderTask(this.getApplicationContext());
			loadTask.execute(values);
			return;
		}
		doSaveAccount(this.form.buildAccountValues(true));
	}
	private void doSaveAccount(ContentValues values){
		if(debugLog)Logger.log("EcNewAccountSaveSettings", "doSaveAccount new>");
		
		// A stored frequency of 9 becomes 3; any other value is kept.
		if (values.getAsInteger("_peakonfrequency") == 9)values.put("_peakonfrequency", 3);
		// Server settings are saved before the insert task starts.
		EcAccountUtil.saveServerSettings(this, values, params);
		insertTask = new InsertAccountTask();
		insertTask.execute(values);
	}
	public void backScreen ()
	{
		if(debugLog)Logger.log("EcNewAccountSaveSettings", "backScreen>");
		
		setResult(60, params.getIntent());
		finish();
	}
	
	/**
	 * Holds the activity weakly, so a pending permission action does not keep it alive. run goes
	 * on only if the activity still exists and is neither finishing nor destroyed.
	 */
	static class ValidateAndSaveRunnable extends PermissionUtils.ActionRunnable{
		
		private WeakReference<EcNewAccountSaveSettings> mWeakActivity;
		
		public ValidateAndSaveRunnable(EcNewAccountSaveSettings activity) {
			mWeakActivity = new WeakReference<EcNewAccountSaveSettings>(activity);
		}

		@Override
		public void run() {
			if(DebugFlags.debugLog) Logger.log("EcNewAccountSaveSettings", "ActionCheckPopPermissionRunnable starts");
			if (mWeakActivity==null){
				if(DebugFlags.debugLog) Logger.log("EcNewAccountSaveSettings", "mWeakActivity is null");
				return;
			}
			final EcNewAccountSaveSettings activity = mWeakActivity.get();
			if(activity!=null&&!activity.isFinishing()&&!activity.isDestroyed())
				validateAndVerify(activity);
			else{
				if(DebugFlags.debugLog)Logger.log("EcNewAccountSaveSettings", "target is null");
			}
		}
	}
	
	/**
	 * Passed as the callback for dialog 1 in validateAndVerify.
	 */
	public DialogUtil.AppDialogFragment.DialogHook resultListener = new SaveSettingsDialogCallbacks(this);
	
	/**
	 * An inner class, so it reads params, form and the content resolver of the outer activity.
	 */
	private class LoadProviderTask extends AsyncTask<ContentValues, Void, ContentValues>{

		private Context context;
		public LoadProviderTask(Context con){
			this.context = con;
		}
		@Override
		protected ContentValues doInBackground(ContentValues... in) {
			return loadProviderSettings(in);
		}
		@Override
		protected void onPostExecute(ContentValues result) {
			onSettingsLoaded(result);
		}
		@Override
		protected void onCancelled() {
		}
		
		/**
		 * Returns null when no provider row matches the domain; onSettingsLoaded then does not
		 * call doSaveAccount.
		 */
		protected ContentValues loadProviderSettings(ContentValues...values){
			
			// The caller's ContentValues are filled in place and returned.
			final ContentValues mValues = values[0];
			
			String email = EcNewAccountSaveSettings.this.params.getEmailAddress();
			String password = EcNewAccountSaveSettings.this.params.getPassword();
			// Lowercased and trimmed, then passed as the LIKE argument with no wildcards added.
			String domain = EcAccountUtil.getEmailDomain(email).toLowerCase().trim();

			Cursor cursor = getContentResolver().query(MailProviderContract.providerSettings, null, "_domain like ?",
					new String[]{domain}, null);
			// Only the first matching row is used.
			if (cursor.getCount() > 0){
				cursor.moveToNext();
				int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
				String provider = cursor.getString(cursor.getColumnIndexOrThrow("_provider"));
				String providerGroup = cursor.getString(cursor.getColumnIndexOrThrow("_providerGroup"));
				String inServer = cursor.getString(cursor.getColumnIndexOrThrow("_inserver"));
				int inPort = cursor.getInt(cursor.getColumnIndexOrThrow("_inport"));
				String outServer = cursor.getString(cursor.getColumnIndexOrThrow("_outserver"));
				int outPort = cursor.getInt(cursor.getColumnIndexOrThrow("_outport"));
				int protocol = cursor.getInt(cursor.getColumnIndexOrThrow("_inprotocol"));
				int useSSLIn = cursor.getInt(cursor.getColumnIndexOrThrow("_useSSLin"));
				int useSSLOut = cursor.getInt(cursor.getColumnIndexOrThrow("_useSSLout"));
				int authType = cursor.getInt(cursor.getColumnIndexOrThrow("_smtpauth"));
				
				
				// Site-specific domains use the username at the common domain
				if(!domain.equals("tao.corp.example")&&!domain.equals("tpe.corp.example"))
					domain = email;
				else
					domain = EcAccountUtil.getEmailUsername(email)+"@corp.example";
				if (DebugFlags.featureFlagB) Logger.log("EcNewAccountSaveSettings" ,"load>"+provider
						+","+inServer+","+inPort+","+outServer+","+outPort
						+","+protocol+","+useSSLIn+","+useSSLOut);
				// Default account is forced to 1 when the checkbox is disabled, set to 1 when it
				// is enabled and checked, and otherwise left as the form built it.
				if(!form.defaultAccountCheckBox.isEnabled())
					mValues.put("_defaultaccount", 1);
				else{
					if(form.defaultAccountCheckBox.isChecked())
						mValues.put("_defaultaccount", 1);
				}
				mValues.put("_protocol", protocol);
				mValues.put("_inserver", inServer.trim());
				mValues.put("_inport", inPort);
				mValues.put("_outserver", outServer.trim());
				mValues.put("_outport", outPort);
				// By this point domain holds a full address, not a domain.
				mValues.put("_emailaddress", domain);
				mValues.put("_provider", provider);
				mValues.put("_providerGroup", providerGroup);
				mValues.put("_providerid", id);
				mValues.put("_accountType", Account.getAccountPackage(context, protocol, provider, providerGroup));
				mValues.put("_username", EcNewAccountSaveSettings.this.params.getUserName());
				// The same password is scrambled for both incoming and outgoing logins.
				mValues.put("_password", Account.scrambleString(password));
				mValues.put("_outusername", EcNewAccountSaveSettings.this.params.getOutUserName());
				mValues.put("_outpassword", Account.scrambleString(password));
				mValues.put("_useSSLin", useSSLIn);
				mValues.put("_useSSLout", useSSLOut);
				mValues.put("_flags", 0);
				mValues.put("_smtpauth", authType);
				mValues.put("_accessToken", EcNewAccountSaveSettings.this.params.getAccessToken());
				mValues.put("_refreshToken", EcNewAccountSaveSettings.this.params.getRefreshToken());
				mValues.put("_expiresDate", EcNewAccountSaveSettings.this.params.getExpiresDate());
				mValues.put("_tokenType", EcNewAccountSaveSettings.this.params.getTokenType());
				// Defaults are applied after the explicit fields are set.
				MailUtils.applyDefaultValues(mValues, EcNewAccountSaveSettings.this);

				cursor.close();
			}
			else
			{
				cursor.close();
				return null;
			}
			return mValues;
		}
		
		protected void onSettingsLoaded(ContentValues values){
			if(values==null){
				if(debugLog)Logger.log("EcNewAccountSaveSettings", "no provider settings for domain");
				return;
			}
			doSaveAccount(values);
		}
	}
	
	private class InsertAccountTask extends AsyncTask<ContentValues, Void, Uri>{
		
		/**
		 * Runs on the background thread. It returns null when the activity is going away, when
		 * there are no values, when the insert fails or when the lookup finds no account;
		 * otherwise it returns the insert URI.
		 */
		protected Uri insertAccount(ContentValues...values){
			
			EcNewAccountSaveSettings activity = EcNewAccountSaveSettings.this;
			if(activity==null||activity.isFinishing()||activity.isDestroyed()){
				if(debugLog)
					Logger.log("EcNewAccountSaveSettings", "InsertAccountTask::doInBackground return in finish");
				return null;
			}
			if(values==null)
				return null;
			Uri accountID = Account.insert(activity, values[0]);
			if(debugLog)
				Logger.log("EcNewAccountSaveSettings", "Account Uri"+accountID);
			if(accountID==null)
				return null;
			// The row id is taken from the end of the URI returned by insert.
			Account account = AccountPool.AccountLookup.getAccount(activity, ContentUris.parseId(accountID));
			
			if(account!=null){
				// Only when the box is checked is the new account made default and then
				// disconnected.
				if(activity.form.defaultAccountCheckBox.isChecked()){
					account.setAsDefault();
					account.disconnect();
				}
				DebugFlags.updateServicesEnabled(activity.getApplicationContext());
				activity.form.saveAccountName(activity.params.getEmailAddress());
				// The store is emptied so that it holds just the new account before the commit.
				DebugFlags.settingsStore.clear();
				DebugFlags.settingsStore.addAccount(account.getAccountId());
				DebugFlags.settingsStore.commit(activity.getApplicationContext());
				return accountID;
			}
			return null;
		}

		@Override
		protected Uri doInBackground(ContentValues... values) {
			return insertAccount(values);
		}

		@Override
		protected void onCancelled() {

		}

		@Override
		protected void onPostExecute(Uri result) {
			onAccountInserted(result);
		}

		@Override
		protected void onPreExecute() {
			EcNewAccountSaveSettings activity = EcNewAccountSaveSettings.this;
			if (activity != null && !activity.isFinishing() && !activity.isDestroyed())
			{
				if (EcNewAccountSaveSettings.progressDialog == null)
				{
					EcNewAccountSaveSettings.progressDialog = new com.htc.lib1.cc.app.j(activity);
					EcNewAccountSaveSettings.progressDialog.a(activity.getText(R.string.wait_progressing));
					EcNewAccountSaveSettings.progressDialog.setCancelable(false);
					EcNewAccountSaveSettings.progressDialog.show();
				}
			}
			else
				if(debugLog)
					Logger.log("EcNewAccountSaveSettings", "InsertAccountTask::onPreExecute return in finish");
		}
		protected void onAccountInserted(Uri uri){
			EcNewAccountSaveSettings activity = EcNewAccountSaveSettings.this;
			// The activity is going away, so the dialog is dismissed and no result is set.
			if (activity == null || activity.isFinishing() || activity.isDestroyed())
			{
				if(debugLog)
					Logger.log("EcNewAccountSaveSettings", "InnserAccountTask::onPostExecute return in finish");
				if (EcNewAccountSaveSettings.progressDialog != null)
				{
					EcNewAccountSaveSettings.progressDialog.dismiss();
					EcNewAccountSaveSettings.progressDialog = null;
				}
				return;
			}
			// On a null uri the progress dialog is dismissed with no result set.
			if(uri==null){
				if(debugLog)
					Logger.log("EcNewAccountSaveSettings", "account uri is null");
				if(progressDialog!=null){
					progressDialog.dismiss();
					progressDialog = null;
				}
				return;
			}

			long accountID = ContentUris.parseId(uri);
			if(debugLog)
				Logger.log("EcNewAccountSaveSettings", "new account id>"+accountID);

			// Runs before the caller check, so a negative caller becomes 93 here and takes the
			// branch that opens the account screen.
			EcNewAccountSaveSettings.this.onAccountCreated(uri);
			// Callers 90, 94, 95 and 96 get a result through setResultAndClose; every other caller
			// opens the new account.
			if (EcNewAccountSaveSettings.this.params.getCallingActivity() == 90 || EcNewAccountSaveSettings.this.params.getCallingActivity() == 94
					|| EcNewAccountSaveSettings.this.params.getCallingActivity() == 95 || EcNewAccountSaveSettings.this.params.getCallingActivity() == 96)
			{
				setResultAndClose(accountID);
			}
			else{
				Intent intent = MailUtils.createAccountIntent(EcNewAccountSaveSettings.this, accountID);
				// Passes refresh=true to the screen opened for the new account.
				intent.putExtra("refresh", true);
				startActivity(intent);
				if(debugLog)
					Logger.log("EcNewAccountSaveSettings", "InsertAccountTask::onPostExecute call finish()");
				finish();
			}
			
			if(progressDialog!=null){
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	}
	/**
	 * If the launching intent carries an AccountAuthenticatorResponse, it gets an empty bundle. A
	 * calling activity below zero is set to 93.
	 */
	private void onAccountCreated(Uri accountUri)
	{
		Bundle bundle = new Bundle();
		AccountAuthenticatorResponse response = (AccountAuthenticatorResponse)getIntent().getParcelableExtra("accountAuthenticatorResponse");
		if (response != null) response.onResult(bundle);
		if(this.params.getCallingActivity()<0){
			this.params.setCallingActivity(93);
		}
	}
}
