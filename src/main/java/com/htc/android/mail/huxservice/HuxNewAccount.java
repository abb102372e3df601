/*
 * Signs in to a provider and creates a new mail account in two form steps. onCreate exits unless
 * the device flag check passes, then reads provider details and terms from the intent and opens
 * the form at step 20. At step 20, onNext validates the credentials and then either shows a
 * confirmation dialog or starts a token request. SignInHandler reacts to the results: field 3
 * moves the form to step 30, and fields 16, 18 and 19 save. At step 30, onNext saves unless the
 * account name already exists.
 */
package com.htc.android.mail.huxservice;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.htc.android.mail.Account;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.R;
import com.htc.android.mail.util.DialogUtil;

import java.lang.ref.WeakReference;

public class HuxNewAccount extends HuxSetAccountBase {

	/**
	 * Listener handed to dialog 2025 in onNext; it handles that dialog's buttons.
	 */
	protected DialogInterface.OnClickListener onClickListener = new NewAccountClickListener(this);

	public class SignInHandler extends ResultHandler {

		public SignInHandler(final Context context, final HuxSetAccountBase act){
			super(context, act);
		}

		@Override
		public void handleMessage(Message msg) {

			if (DebugFlags.debugLog) {
				Logger.debug("HuxNewAccount", "handleMessage>" + msg.what);
			}

			// Messages that arrive after the activity is gone, finishing or destroyed are dropped
			// without reaching the base handler.
			HuxSetAccountBase target = activityRef.get();
			if ( target == null || target.isFinishing() || target.destroyed ){
				if (DebugFlags.debugLog) Logger.debug("HuxNewAccount", "target is null or target is finishing");
				return;
			}

			switch (msg.what) {
				case 3:
					int field = msg.arg1;
					switch(field)
					{
						// Field 3 closes any dialogs, requests a sync and advances the form to
						// step 30. It returns early, so the base handler never sees it.
						case 3:
			            	DialogUtil.dismissDialogs(HuxNewAccount.this.getFragmentManager());
			            	HuxProvController.requestSync(HuxNewAccount.this.context, null);
			            	HuxNewAccount.this.formViews.setStep(30);
			            	return;

						case 16:
						case 18:
						case 19:
							// With the default-account box checked, the account name becomes the
							// email entered at step 20. Otherwise accountName keeps whatever value
							// it already had.
							if(HuxNewAccount.this.formViews.defaultAccountCheckBox.isChecked())
								HuxNewAccount.this.accountName = HuxNewAccount.this.email;
		            		//save new account
		            		HuxNewAccount.this.new SaveAccountTask().execute(HuxNewAccount.this.context);
		            		// The sync flag is cleared right after the save task is queued. The
		            		// message still reaches the base handler afterwards.
		            		Account.setAccountSyncFlag(HuxNewAccount.this.context, false);
		            		break;

						default:
						
					}
            		break;
			}
			super.handleMessage(msg);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		if (DebugFlags.debugLog){
			Logger.debug("HuxNewAccount", "onCreate> ");
		}
		
		// super.onCreate has already run, so finishing here still leaves a created activity. The
		// return skips the handler and form setup.
		if (!DebugFlags.isDeviceFlagOne()) {
			if (DebugFlags.debugLog) Logger.debug("HuxNewAccount", "Hux not enabled");
			finish();
			return;
		}

		handler = new SignInHandler(context, this);
		handlerRef = new WeakReference<>(handler); 

		this.pendingIntent = getIntent();
		provider = pendingIntent.getStringExtra("provider");
		providerDesc = pendingIntent.getStringExtra("providerDesc");
		callingActivity = pendingIntent.getIntExtra("CallingActivity", -1);
		
		title = providerDesc + " - Sign in";
		
		// The terms id is taken only when the intent carries device info; otherwise terms keeps
		// its default.
		HUXUTIL.VerifyDeviceInfo verifyDeviceInfo = (HUXUTIL.VerifyDeviceInfo) pendingIntent.getParcelableExtra("verifyDeviceInfo");
		if(verifyDeviceInfo!=null)
			terms =  verifyDeviceInfo.terms.termId;

		if (DebugFlags.debugLog){
			Logger.debug("HuxNewAccount", "provider="+provider+" CallingActivity="+callingActivity);
		}

		// A CallingActivity of 94 selects the isOOBE form variant; the default -1 does not.
		boolean isOOBE = callingActivity==94;
		formViews = new HuxAccountDetailView(this, 20, isOOBE);
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (DebugFlags.debugLog){
			Logger.debug("HuxNewAccount", "onPause> ");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (DebugFlags.debugLog){
			Logger.debug("HuxNewAccount", "onResume> ");
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(formViews != null && formViews.overlapLayout != null ) formViews.overlapLayout.refreshLayout();
	}

	@Override
	protected void finishActivity() {
		// Result code 200 is reported only from steps 0 and 20.
		switch (formViews.step) {
			case 0:
			case 20:
				setResult(200);
				finish();
				break;

			default:
		}
	}

	@Override
	protected void onBack() {
		// Back at step 30 calls finishActivity, whose switch matches only 0 and 20, so Back there
		// leaves the screen as it is.
		switch (formViews.step) {
			case 30:
			case 20:
				finishActivity();
				break;

			default:
		}
	}

	@Override
	protected void onNext() {
		switch (formViews.step) {
			case 20:
				// The email is trimmed but the password is not. The password is HTML-escaped, e.g.
				// p<1 becomes p&lt;1.
				email = formViews.emailEdit.getText().toString().trim();
				password = TextUtils.htmlEncode(formViews.passwordItem.passwordField.getText().toString());
				endpointId = HUXUTIL.getStoredEndpointId(context, provider);
				if(validateEmail(email, password)) {
					// For this one provider string no request starts here; the dialog and its
					// listener take over.
					if("MSN".equals(provider)) {
						Bundle args = new Bundle();
						args.putString("title", getString(R.string.sign_in));
						args.putString("message", getString(R.string.store_info_text));
			            DialogUtil.showDialogFragment(getFragmentManager(), 2025, args, null, onClickListener);
					}
					else {
						DialogUtil.showDialogFragment(getFragmentManager(), 1021, null, dialogCallback, false);
						// A negative stored endpoint id means none is stored, so device info is
						// fetched first. Otherwise the token request is posted directly with the
						// stored id, the credentials and the terms.
						if (endpointId < 0) {
							new GetVerifyDeviceInfoTask().execute( new String[]{"POST/snc/user/authTwo/getToken"});
						}
						else {
							String data = HUXUTIL.buildGetTokenRequest(endpointId, email, password, 0, terms);
							new PostTokenTask().execute(new String[]{"",data});
						}
					}
				}
				break;
			case 30:
				// A duplicate name shows the warning and stops before any progress dialog or save.
				if (accountNameExists()) {
					Bundle args = new Bundle();
					args.putString("message", getString(R.string.account_detail_same_account_warning));
		            DialogUtil.showDialogFragment(getFragmentManager(), 2024, args, null);
					break;
				}

				DialogUtil.showDialogFragment(getFragmentManager(), 1021, null, dialogCallback, false);
				saveAccount(context);
				break;
			default:
		}
	}
}
