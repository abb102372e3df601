/*
 * Runs the outgoing-server step of new-account setup. onCreate wraps the launching intent in a
 * SmartLoginIntent, builds an OutgoingSettingsScreen from it, wires the buttons, loads and fills
 * the fields, and restores saved state. verifyAndContinue checks the network and then the port.
 * When the settings are unchanged and the outgoing check flag is set, it starts
 * EcNewAccountSaveSettings with request 51; otherwise the form verifies SMTP. A result of 60 from
 * that screen refreshes this screen's intent, any other result is passed up to the caller, and
 * back returns 60.
 */
package com.htc.android.mail.setup;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.activity.MailActivity;

public class EcNewAccountOutgoing extends MailActivity
{
	/**
	 * True only between onResume and onPause.
	 */
	private boolean resumed15 = false;
	private OutgoingSettingsScreen form;
	private SmartLoginIntent params;
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		if (DebugFlags.debugLog) Logger.log("EcNewAccountOutgoing", "EcNewAccountScreen1 on Create>");
		params = new SmartLoginIntent(getIntent ());
		this.form = new OutgoingSettingsScreen (this, params);
		this.form.initViews ();
		this.form.previousButton.setOnClickListener (new OutgoingNextClickListener(this));
		this.form.nextButton.setOnClickListener (new OutgoingPrevClickListener (this));
		this.form.loadServerSettings ();
		this.form.updateNextButton ();
		this.form.populateFields ();
		// This runs after populateFields, so saved values replace the freshly filled ones.
		if(savedInstanceState!=null) {
			form.restoreState(savedInstanceState);
		}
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
	protected void onResume()
	{
		super.onResume();
		
		resumed15 = true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		
		resumed15 = false;
	}
	final void goBack()
	{
		this.backScreen ();
	}
	final void verifyAndContinue()
	{
		if (DebugFlags.debugLog) Logger.log("EcNewAccountOutgoing", "NEW_ACCOUNT_STEP_3>");
        // When this returns false, nothing more happens here apart from the log.
        if(!EcAccountUtil.checkNetworkAvailable(getApplicationContext(), getFragmentManager(), this.form.dialogCallbacks)){
    		if(DebugFlags.debugLog)Logger.log("EcNewAccountOutgoing", "no network");
        }else{
    		String port = this.form.outboundPort.getText ().toString ().trim ();
    		if(!EcAccountUtil.validatePortNumber(getApplicationContext(), getFragmentManager(), port, this.form.dialogCallbacks)){
    			if(DebugFlags.debugLog)Logger.log("EcNewAccountOutgoing", "wront port number");
    			return;
    		}
			if (DebugFlags.debugLog) Logger.log("EcNewAccountOutgoing", "checkAccountWithSmtp>");
			// A check has already passed and nothing changed, so SMTP verification is skipped and
			// the save screen opens directly.
			if(this.form.isSettingsUnchanged()&&params.isOutgoingCheck()){
				Intent intent = params.createIntentFor(this, EcNewAccountSaveSettings.class);
				startActivityForResult(intent, 51);
			}else{
				this.form.verifySmtp(this);
			}
        }
	}
	protected void onSaveInstanceState(Bundle state){
		super.onSaveInstanceState(state);
		// Stores the button label's index in EcAccountUtil.securityNames, as found by
		// indexOfString.
		int securityType = EcAccountUtil.indexOfString(EcAccountUtil.securityNames, form.securityButton.getText().toString());
		state.putInt("OutSecurityType", securityType);
		// Drops saved fragment state so the framework does not rebuild fragments from this bundle
		// on recreation.
		if(state.getParcelable("android:fragments")!=null)
			state.remove("android:fragments");
	}
	@Override
	final protected void onDestroy() {
		super.onDestroy();
		EcAccountUtil.resetAccountPool(this);
		// cancel(false) does not interrupt the running work; AsyncTask then skips onPostExecute.
		if(this.form.smtpTask!=null&&this.form.smtpTask.getStatus()==AsyncTask.Status.RUNNING)
			this.form.smtpTask.cancel(false);
	}
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean res;
		// Back returns result 60 instead of the default back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK){
			backScreen ();
			res = true;
		}
		else{
			res = super.onKeyDown(keyCode, event);
		}
		return res;
	}
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if(requestCode==51)
		{
			if(resultCode==60)
			{
				// Both the activity intent and params are updated, so a later backScreen returns
				// the data the save screen sent back.
				setIntent(intent);
				params.setIntent(intent);
			}
			else
			{
				setResult(resultCode, intent);
				finish();
			}
		}
	}
	public void backScreen ()
	{
		// 60 is the result code that onActivityResult in the previous step treats as a return,
		// matching the check above.
		setResult(60, params.getIntent());
		finish();
	}
}
