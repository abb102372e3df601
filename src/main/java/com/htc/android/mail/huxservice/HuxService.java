/*
 * Decides where account setup goes by checking for a stored default account and the user list in
 * the device info. onCreate shows a checking dialog, then either finishes, forwards to
 * ProviderListScreen, or starts one of three tasks. Which one depends on the stored name, the last
 * sync time and the stored key. ServiceHandler receives the results: field 2 posts 8 or 9
 * depending on whether users are listed, 8 and 9 open ProviderListScreen or HuxRestoreAccount, and
 * 10, 20 and 21 handle failures. Every launch forwards its result to this activity's caller and
 * finishes this one.
 */
package com.htc.android.mail.huxservice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.Window;

import com.htc.android.mail.Account;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.ProviderListScreen;
import com.htc.android.mail.R;
import com.htc.android.mail.util.DialogUtil;

import java.lang.ref.WeakReference;

public class HuxService extends HuxSetAccountBase {

	private final String TAG = "HuxService";
	/**
	 * Set from the isRestoreAccountOnly extra. When true, the field 2 path and the error paths
	 * finish or show a dialog instead of opening the provider list.
	 */
	private boolean restoreAccountOnly = false;

	public class ServiceHandler extends ResultHandler {

		final HuxService huxService = HuxService.this;

		public ServiceHandler(final Context context, final HuxSetAccountBase act){
			super(context, act);
		}

		@Override
		public void handleMessage(Message msg) {

			if (DebugFlags.debugLog){
				Logger.debug(TAG, "handleMessage>" + msg.what);
			}

			HuxSetAccountBase target = activityRef.get();
			if ( target == null || target.isFinishing() || target.destroyed ){
				if (DebugFlags.debugLog) Logger.debug(TAG, "target is null or target is finishing");
				return;
			}

			switch (msg.what) {
			case 3:
				int field = msg.arg1;
				switch(field){
					case 2:
		            	// In a restore-only run, an empty user list simply finishes. Otherwise
		            	// both modes post 9 for a non-empty list, and normal mode posts 8 when the
		            	// list is empty.
		            	HUXUTIL.VerifyDeviceInfo result = (HUXUTIL.VerifyDeviceInfo) msg.obj;
					    if(HuxService.this.restoreAccountOnly) {
		            		if(result.users.isEmpty()) {
		                        HuxService.this.finish();
		            		}
		            		else {
		            			((HuxProvController.HuxHandler) HuxService.this.handlerRef.get()).postResult(9, null);
		            		}
		            		return;
		            	}
		            	if (result.users.isEmpty()) {
		            		((HuxProvController.HuxHandler) HuxService.this.handlerRef.get()).postResult(8, null);
		            	}
						else{
							((HuxProvController.HuxHandler) HuxService.this.handlerRef.get()).postResult(9, null);
		            	}
						break;

						case 8:
							// Passes the caller's id and the device info with huxAuthReady set.
							// FLAG_ACTIVITY_FORWARD_RESULT makes the launched screen reply to this
							// activity's caller, so this one can finish right away.
							Intent intent = new Intent(HuxService.this.context, ProviderListScreen.class);
							intent.putExtra("CallingActivity", HuxService.this.callingActivity);
							intent.putExtra("verifyDeviceInfo", HuxService.this.verifyDeviceInfo);
							intent.putExtra("huxAuthReady", true);
							intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
							startActivity(intent);
							HuxService.this.finish();
							break;
						case 9:
							intent = new Intent(HuxService.this.context, HuxRestoreAccount.class);
							intent.putExtra("CallingActivity", HuxService.this.callingActivity);
							intent.putExtra("verifyDeviceInfo", HuxService.this.verifyDeviceInfo);
							intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
							startActivity(intent);
							HuxService.this.finish();
							break;

						case 10:
						case 20:
						case 21:
							// In restore-only mode, errors 10, 20 and 21 show an unavailable
							// message. Otherwise the provider list opens with HuxCmdTimeOut set.
							// Either way the base handler is skipped.
							if(HuxService.this.restoreAccountOnly) {
								Bundle args = new Bundle();
			                    args.putString("message", getString(R.string.Net_service_unavailable));
			                    DialogUtil.showDialogFragment(getFragmentManager(), 2024, args, null, new FinishClickListener(this));
							}
			            	else {
			            		intent = new Intent(HuxService.this.context, ProviderListScreen.class);
								intent.putExtra("CallingActivity", HuxService.this.callingActivity);
								intent.putExtra("HuxCmdTimeOut", true);
								intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
								startActivity(intent);
								HuxService.this.finish();
			            	}
							return;
					default:
				}
				break;
        	}
			super.handleMessage(msg);
		}
	}

	public void verifyDevice(Context context) {
		// Starts GetPinTask with the verifyDevice request path.
		new GetPinTask().execute( new String[]{"GET/snc/user/authTwo/verifyDevice"});
	}

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (DebugFlags.debugLog){
			Logger.debug(TAG, "onCreate>");
		}

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		handler = new ServiceHandler(context, this);
		handlerRef = new WeakReference<>(handler);
		Bundle args = new Bundle();
        args.putString("message", getString(R.string.checking_existing_account));
        // The checking dialog is shown before any branch, including the branches that finish
        // immediately.
        DialogUtil.showDialogFragment(getFragmentManager(), 2027, args, null, false);
		pendingIntent = getIntent();
		callingActivity = pendingIntent.getIntExtra("CallingActivity", -1);
		restoreAccountOnly = pendingIntent.getBooleanExtra("isRestoreAccountOnly", false);

		if (restoreAccountOnly == false) {
			if (DebugFlags.debugLog) Logger.debug(TAG, "Calling from ProviderListScreen");
		} else {
			if (DebugFlags.debugLog) Logger.debug(TAG, "Calling from OOBE");
		}

		// A stored default account name sends a restore-only run straight to finish. It reports
		// RESULT_OK only when CallingActivity is 94.
		if (Account.getDefaultAccountName(context) != null) {
			if (DebugFlags.debugLog) Logger.debug(TAG, "hux token exists");
			if (restoreAccountOnly) {
				if (callingActivity == 94)
					setResult(Activity.RESULT_OK);
				finish();
			} else {                  
			     long currentTime = System.currentTimeMillis();
			     long lastSyncTime = Account.getLastSyncTime(context);
			     // The threshold is 60*60*24*1000 = 86,400,000 ms. A last sync 25 hours ago
			     // (90,000,000 ms) refreshes through GetMasterEndpointTask, while a sync 2 hours
			     // ago reuses device info built from the context.
			     if ((currentTime - lastSyncTime) > (60 * 60 * 24 * 1000)) { //24 hours
							new GetMasterEndpointTask().execute(new String[]{""});
			     } else {
					verifyDeviceInfo = new HUXUTIL.VerifyDeviceInfo(context);
					Intent intent = new Intent(HuxService.this, ProviderListScreen.class);
					intent.putExtra("CallingActivity", callingActivity);
					intent.putExtra("verifyDeviceInfo", verifyDeviceInfo);
					intent.putExtra("huxAuthReady", true);
					// Unlike the handler's launches, this launch also sets showbackup.
					intent.putExtra("showbackup", true);
					intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
					startActivity(intent);
					finish();
			     }
			}
		} else {
			if (DebugFlags.debugLog) Logger.debug(TAG, "hux token not exists");
	    	// Without a default name, the stored key picks the route: no key starts the
	    	// verifyDevice request, and a key fetches device info.
	    	String key = Account.getDefaultAccountKey(context);
	    	if (key == null)
	    	{
	    		verifyDevice(context);
	    	}
	    	else
	    	{
	    		new GetVerifyDeviceInfoTask().execute(new String[]{""});
	    	}
		}
	}

	@Override
	protected void onResume()
	{
		if (DebugFlags.debugLog)
			Logger.debug(TAG, "onResume> ");
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (DebugFlags.debugLog)
			Logger.debug(TAG,"onActivityResult>"+requestCode+","+resultCode+","+data);
		// Any result that returns, whatever its request code, is passed to this activity's caller,
		// and this activity finishes.
		setResult(resultCode, data);
		finish();
	}
}
