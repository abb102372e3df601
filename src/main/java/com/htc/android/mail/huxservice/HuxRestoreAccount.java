/*
 * Restores accounts listed in the device info that the intent passes in. onCreate lists those user
 * endpoints at step 11. Picking one stores its email and ids and opens dialog 1027, while onNext
 * at step 11 shows a continue warning whose listener drives the next stage. RestoreAccountHandler
 * saves directly on fields 3 and 5, and on fields 16 and 18 adds an extra entry and shows the
 * default-account list at step 21. On field 19 it either shows that list or saves the only
 * endpoint. At step 21, onNext saves the chosen default.
 */
package com.htc.android.mail.huxservice;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.htc.android.mail.Account;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.R;
import com.htc.android.mail.util.DialogUtil;

import java.lang.ref.WeakReference;

public class HuxRestoreAccount extends HuxSetAccountBase {
    /**
     * Handles the buttons of the warning dialog 2025 shown from step 11.
     */
    private DialogInterface.OnClickListener onClickListener = new RestoreAccountClickListener(this);

    public class RestoreAccountHandler extends ResultHandler {

		public RestoreAccountHandler(final Context context, final HuxSetAccountBase act){
			super(context, act);
		}

		@Override
		public void handleMessage(Message msg) {

			if (DebugFlags.debugLog){
				Logger.debug("HuxRestoreAccount", "handleMessage>" + msg.what);
			}

			// Messages that arrive after the activity is gone, finishing or destroyed are dropped,
			// base handling included.
			HuxSetAccountBase target = activityRef.get();
			if ( target == null || target.isFinishing() || target.destroyed ){
				if (DebugFlags.debugLog) Logger.debug("HuxRestoreAccount", "target is null or target is finishing");
				return;
			}

			switch (msg.what) {
				case 3:
					int field = msg.arg1;
					switch(field)
					{
						case 3:
						case 5:
							// Fields 3 and 5 request a sync and save at once. They return early,
							// so the base handler is skipped.
							HuxProvController.requestSync(HuxRestoreAccount.this.context, null);
							HuxRestoreAccount.this.saveAccount(HuxRestoreAccount.this.context);
							return;

						case 16:
						case 18:
							// Both fields append an entry labelled with the exchange_active_sync
							// string and -1 ids. Field 18 takes its email from profileInfo and
							// field 16 from existingAccount; the enlarged list is then shown at
							// step 21.
							if (field == 18) {
								HUXUTIL.userEndpointInfo info = new HUXUTIL.userEndpointInfo(HuxRestoreAccount.this.profileInfo.exchangeInfo.email,
										HuxRestoreAccount.this.getString(R.string.exchange_active_sync),
										-1, -1, false);
								HuxRestoreAccount.this.userEndpoints.add(info);
							} else if (field == 16) {
								HUXUTIL.userEndpointInfo info = new HUXUTIL.userEndpointInfo(HuxRestoreAccount.this.existingAccount.getEmailAddress(),
										HuxRestoreAccount.this.getString(R.string.exchange_active_sync),
										-1, -1, false);
								HuxRestoreAccount.this.userEndpoints.add(info);
							}
							HuxRestoreAccount.this.formViews.showDefaultAccounts(HuxRestoreAccount.this.userEndpoints);
							HuxRestoreAccount.this.formViews.setStep(21);
			            	break;

						case 19:
							// With two or more endpoints, the user picks the default at step 21.
							// With fewer, the first entry's user name becomes accountName and the
							// save starts without that step.
							if(HuxRestoreAccount.this.userEndpoints.size()>1){
								HuxRestoreAccount.this.formViews.showDefaultAccounts(HuxRestoreAccount.this.userEndpoints);
								HuxRestoreAccount.this.formViews.setStep(21);
							} else {
								HuxRestoreAccount.this.accountName = HuxRestoreAccount.this.userEndpoints.get(0).userName;
			            		DialogUtil.showDialogFragment(HuxRestoreAccount.this.getFragmentManager(), 1021, null, HuxRestoreAccount.this.dialogCallback, false);
			            		//save new account
			            		HuxRestoreAccount.this.new SaveAccountTask().execute(HuxRestoreAccount.this.context);
			            		// Clears the sync flag right after queueing the save, matching the
			            		// step 21 path in onNext.
			            		Account.setAccountSyncFlag(HuxRestoreAccount.this.context, false);
							}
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
			Logger.debug("HuxRestoreAccount", "onCreate> ");
		}

		handler = new RestoreAccountHandler(context, this);
		handlerRef = new WeakReference<>(handler); 

		this.pendingIntent = getIntent();
		callingActivity = pendingIntent.getIntExtra("CallingActivity", -1);
		verifyDeviceInfo = (HUXUTIL.VerifyDeviceInfo) pendingIntent.getParcelableExtra("verifyDeviceInfo");
		if (DebugFlags.debugLog)
			Logger.debug("HuxRestoreAccount", "CallingActivity="+callingActivity);

		// A CallingActivity of 94 selects the isOOBE variant. In finishActivity it also makes the
		// result RESULT_CANCELED instead of 200.
		boolean isOOBE = callingActivity==94;

		// userEndpoints is the same list object as verifyDeviceInfo.users, so entries the handler
		// adds later also appear in the device info.
		userEndpoints = verifyDeviceInfo.users;
		formViews = new HuxAccountDetailView(this, 11, isOOBE);
		formViews.showRestoreAccounts(userEndpoints);
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (DebugFlags.debugLog){
			Logger.debug("HuxRestoreAccount", "onPause> ");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (DebugFlags.debugLog){
			Logger.debug("HuxRestoreAccount", "onResume> ");
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(formViews != null && formViews.overlapLayout != null ) formViews.overlapLayout.refreshLayout();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (DebugFlags.debugLog)
			Logger.debug("HuxRestoreAccount","onActivityResult>"+requestCode+","+resultCode+","+data);
		// Request 1 passes its result and data back to this activity's caller and closes the
		// screen. Request 50 is ignored, and other requests go to the base class.
		switch (requestCode) {
		case 1:
			setResult(resultCode, data);
			finish();
			break;

		case 50:
			break;

		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void finishActivity() {
		// Only step 11 closes the screen; when Back reaches here at step 21, nothing happens.
		switch (formViews.step) {
			case 11:
				if(callingActivity == 94) setResult(RESULT_CANCELED);
				else setResult(200);
				finish();
				break;

			default:
		}
	}

	@Override
	protected void onBack() {
		switch (formViews.step) {
			case 11:
			case 21:
				finishActivity();
				break;

			default:
		}
	}

	@Override
	protected void onNext() {
		switch (formViews.step) {
			case 11:
	            // The warning only asks for confirmation; onClickListener decides what follows.
	            Bundle args = new Bundle();
                args.putString("title", getString(R.string.common_st_warning));
                args.putString("message", getString(R.string.hux_add_account_notice));
                args.putString("POSITIVE_BUTTON_TEXT", getString(R.string.continue_button));
                DialogUtil.showDialogFragment(getFragmentManager(), 2025, args, null, onClickListener);
				break;
			case 21:
				// Saves with whatever email, endpoint ids and accountName the earlier steps set.
				DialogUtil.showDialogFragment(getFragmentManager(), 1021, null, dialogCallback, false);
	    		//save new account
	    		new SaveAccountTask().execute(context);
	    		Account.setAccountSyncFlag(context, false);
	    		break;
			default:
		}
	}

	@Override
	protected void onEndpointSelected(View view, int position) {
		if (DebugFlags.debugLog)
			Logger.debug("HuxRestoreAccount", "view.getTag()\uff1a " + view.getTag());

		if (DebugFlags.debugLog) Logger.debug("HuxRestoreAccount", "in restore account");

		// Each row's tag must be a userEndpointInfo. Its user name and both ids are copied into
		// the fields that later saves read.
		HUXUTIL.userEndpointInfo endpointInfo = (HUXUTIL.userEndpointInfo) view.getTag();
		email = endpointInfo.userName;
		endpointId = endpointInfo.endpointId;
		userEndpointId = endpointInfo.userEndpointId;
    	DialogUtil.showDialogFragment(getFragmentManager(), 1027, null, dialogCallback);
	}	
}
