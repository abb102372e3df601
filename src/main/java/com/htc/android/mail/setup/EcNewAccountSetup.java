/*
 * Activity for the first step of adding a mail account, where the user types an address and
 * password and a footer click runs handleNextClick. The address picks the path. A demo-unit
 * address may start a demo-mode activity, a missing network or a duplicate address stops the flow,
 * and a Gmail domain starts OAuth. Stored smart-login details that match go straight to the
 * save-settings screen, and anything else starts a GetAccountDataTask that reports through the
 * screen's handler. onActivityResult handles what the save-settings and OAuth screens return, and
 * onDestroy cancels pending tasks and resets the account pool. setupArgs wraps the launching
 * intent and screenViews owns the widgets; both are made in onCreate and used by every later
 * callback.
 */
package com.htc.android.mail.setup;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.R;
import com.htc.android.mail.activity.MailActivity;
import com.htc.android.mail.util.DialogUtil;

public class EcNewAccountSetup extends MailActivity{

	/**
	 * Wraps getIntent() at creation; onActivityResult later points it at the intent returned for
	 * request 51 with result 60, so the smart-login comparisons then use that data.
	 */
	private SmartLoginIntent setupArgs;
	private AccountSetupScreen screenViews;

	/**
	 * Lets other classes in this package run handleNextClick, which is private.
	 */
	static void performNextClick(EcNewAccountSetup mainScreen) {
		handleNextClick(mainScreen);
	}

	@Override
	protected final void onResume() {
		super.onResume();
		if(DebugFlags.debugLog)
			Logger.debug("EcNewAccountSetup","EcNewAccountScreen1 on Resume>");
		resumed = true;
		// init runs on every resume as well as once in onCreate, so it has to tolerate repeated
		// calls.
		screenViews.init();
	}
	
	@Override
	protected void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		if(DebugFlags.debugLog)
			Logger.debug("EcNewAccountSetup","EcNewAccountScreen1 on Create>");
		
		setupArgs = new SmartLoginIntent(getIntent());
		screenViews = new AccountSetupScreen(this,setupArgs);
		screenViews.init();
		screenViews.setupLayout();
		
		screenViews.manualSetupButton.setOnClickListener(new NextClickListener(this));
		screenViews.nextButton.setOnClickListener(new ManualSetupClickListener(this));
		
		screenViews.updateContent();
		
		// Unless the debug flag allows capture, FLAG_SECURE keeps this screen, which shows a
		// password field, out of screenshots and non-secure displays.
		if(!DebugFlags.allowScreenCapture){
		   Window window = getWindow();
		   window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// This runs instead of recreation, so the layout and footer style are refreshed by hand;
		// both members are null-checked before use.
		if(screenViews!=null && screenViews.overlapLayout != null)
			screenViews.overlapLayout.refreshLayout();
		
		if(screenViews != null && screenViews.footerBar != null)
			screenViews.footerBar.updateBackgroundStyle(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
	}
	
	private boolean resumed = false;
	final void refreshScreen() {
		screenViews.startManualSetup();
	}
	
	// When clicking next button, namely "emailAddressNextButton" on XML
	private static void handleNextClick(EcNewAccountSetup mainScreen) {
		
		// The typed address, not the one in setupArgs, drives every check below.
		String emailAddress = mainScreen.screenViews.emailEdit.getText().toString();
		
		// Demo-unit addresses never reach the normal flow. The method returns after either logging
		// a warning (calling-activity extra other than 94) or hiding the keyboard and launching
		// demo mode; a missing target activity is logged, not thrown.
		if (EcAccountUtil.isDemoUnitAccount(mainScreen, emailAddress)) {
			int callingActivity = mainScreen.setupArgs.getCallingActivity();
			if (callingActivity != 94) {
				Logger.warn("EcNewAccountSetup", "START_VERIZON_DEMO_MODE, Not called from OOBE> " + callingActivity);
			}
			else {
				mainScreen.screenViews.hideSoftInput();
				final Intent intent = new Intent("com.htc.settings.action.START_VERIZON_DEMO_MODE");
				try {
					mainScreen.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Logger.error("EcNewAccountSetup", "START_VERIZON_DEMO_MODE, ActivityNotFoundException> " + e.getMessage());
				}
			}
			return;
		}

		// The check is given the fragment manager and dialog callback; on false the click simply
		// ends.
		if (!EcAccountUtil.checkNetworkAvailable(mainScreen.getApplicationContext(), mainScreen.getFragmentManager(), mainScreen.screenViews.mDialogCallback))
			return;

		// A duplicate address shows dialog 2024 with the same-address warning and nothing else
		// happens.
		if (EcAccountUtil.hasDuplicateAccount(mainScreen,emailAddress)) {
			Bundle args = new Bundle();
            args.putString("message", mainScreen.getString(R.string.account_same_address_warning));  
            DialogUtil.showDialogFragment(mainScreen.getFragmentManager(), 2024, args, mainScreen.screenViews.mDialogCallback);
		}			
		else {
			String domain = EcAccountUtil.getEmailDomain(emailAddress);
			// A case-insensitive substring test: a domain such as "Mail.GMAIL.com" matches. OAuth
			// then starts with request code 3009, whose reply is handled in onActivityResult, and
			// validateInput is not run on this path.
			if (domain != null &&
				domain.toLowerCase().contains("Gmail".toLowerCase()))
			{
				EcAccountUtil.startOAuthAuthentication(mainScreen, emailAddress, "Gmail", 3009);
			}
			else {
				if(mainScreen.screenViews.validateInput()){
					
					// getEmailAddress and getPassword return an empty string rather than null, so
					// equals cannot throw. When both match the fields and the smart-login flag is
					// set, verification is skipped and EcNewAccountSaveSettings opens with request
					// code 51.
					if( mainScreen.setupArgs.getEmailAddress().equals(mainScreen.screenViews.emailEdit.getText().toString())
						&& mainScreen.setupArgs.getPassword().equals(mainScreen.screenViews.passwordItem.passwordField.getText().toString())
						&& mainScreen.setupArgs.isSmartLoginCheck()){
						
						Intent intent = mainScreen.setupArgs.createIntentFor(mainScreen, EcNewAccountSaveSettings.class);
						AccountSetupIntent.clearIntentFlag(intent);
						mainScreen.startActivityForResult(intent, 51);
						
					}else{
						
						// Only one verification runs at a time: an unfinished earlier task is
						// cancelled with interruption before verifyTask is replaced.
						if(mainScreen.verifyTask != null && mainScreen.verifyTask.getStatus()!=AsyncTask.Status.FINISHED){
							mainScreen.verifyTask.cancel(true);
						}
					
						// false selects the password variant; the OAuth path in onActivityResult
						// passes true together with the returned tokens.
						mainScreen.verifyTask = new EcAccountUtil.GetAccountDataTask(mainScreen.getApplicationContext(),
																						mainScreen.screenViews.mSetupHandler,
																						false,
																						mainScreen.screenViews.emailEdit.getText().toString(),
																						mainScreen.screenViews.passwordItem.passwordField.getText().toString());
						mainScreen.verifyTask.execute(new String[0]);
					}
	            }
	        }
	    }
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Drops the framework's saved fragment state, so no fragment, such as an open dialog, is
		// recreated from outState when the activity is rebuilt.
		if (outState.getParcelable("android:fragments") != null) {
			outState.remove("android:fragments");
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(DebugFlags.debugLog)
			Logger.debug("EcNewAccountSetup","onActivityResult> requestCode:"+requestCode+", resultCode:"+resultCode+", data:"+data);
		
        if (requestCode == 51)
        {
        	// With result 60 the screen stays open: the returned intent replaces both the
        	// activity's intent and setupArgs's intent, and both fields are refilled from it, so
        	// data must be non-null here. Any other result is passed to this activity's caller and
        	// the screen finishes.
        	if(resultCode == 60){
        		// set update intent
        		setIntent(data);
        		setupArgs.setIntent(data);
        		
        		screenViews.emailEdit.setText(data.getStringExtra("emailAddress"));
        		screenViews.passwordItem.passwordField.setText(data.getStringExtra("password"));
        	}
        	else{
        		setResult(resultCode, data);
        		finish();
        	}
        }
        else if (requestCode == 50) {
        	// nothing to do for this request
        }
        else if (requestCode == 3009) {
        	// The address comes from the returned data, not the edit field, and is checked for
        	// duplicates again before anything else.
        	if (resultCode == 2011) {	// Get oauth authorization
        		String emailAddress = data.getStringExtra("email_address");
        		String providerType = data.getStringExtra("oauth_provider_type");
        		if (EcAccountUtil.hasDuplicateAccount(this, emailAddress)) {
        			Bundle args = new Bundle();
		            args.putString("message", getString(R.string.account_same_address_warning));  
		            DialogUtil.showDialogFragment(getFragmentManager(), 2024, args, screenViews.mDialogCallback);
        		}			
        		else {
        			// The same smart-login shortcut as in handleNextClick, matched on the address
        			// only because no password is typed on this path.
        			if (setupArgs.getEmailAddress().equals(emailAddress) && setupArgs.isSmartLoginCheck()) {
        				Intent intent = setupArgs.createIntentFor(this, EcNewAccountSaveSettings.class);
						AccountSetupIntent.clearIntentFlag(intent);
						EcNewAccountSetup.this.startActivityForResult(intent, 51);
        			}
        			else {
	        			String accessToken = data.getStringExtra("access_token");
	        			String refreshToken = data.getStringExtra("refresh_token");
	        			long expiresDate = data.getLongExtra("expires_date", 0);
	        			String tokenType = data.getStringExtra("token_type");
	        			
	        			// true selects the OAuth variant, which takes the provider type, the
	        			// address, a fixed password string and the four token values returned by
	        			// the authorization screen.
	        			verifyTask = new EcAccountUtil.GetAccountDataTask( getApplicationContext(),
	        													screenViews.mSetupHandler,
			                                                true,
			                                                providerType,
			                                                emailAddress,
	                                                        "HtcMail_OAuth2_Passw0rd",
	                                                        accessToken,
	                                                        refreshToken,
	                                                        expiresDate,
	                                                        tokenType);
	        			verifyTask.execute(new String[0]);
        			}
        		}
        	}
        	else if (resultCode == 2012) {	// Cannot get oauth authorization
        		if (DebugFlags.debugLog)
        			Logger.debug("EcNewAccountSetup","Cannot get oauth authorization.");
        	}
        }
        else {
        	// Unknown request codes pass their result upward and close the screen, like the non-60
        	// results of request 51; request 50 is ignored.
        	if(DebugFlags.debugLog)
        		Logger.debug("EcNewAccountSetup","wrong requestCode: "+requestCode);
    		setResult(resultCode, data);
    		finish();
        }
	}	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:{
			// The back key calls backScreen and always reports the key as consumed, so super's own
			// back handling does not run; other keys go to super.
			backScreen();// simulate back key cancel 
			b = true;
			break;
		}
		default:
			b = super.onKeyDown(keyCode, event);
			break;
		}
		return b;
	}

	protected void backScreen(){
		// Result 200 is what this screen's caller receives when the user backs out.
		setResult(200);
		finish();
	}
	
	@Override
	protected final void onDestroy() {
		super.onDestroy();
		if(DebugFlags.debugLog)	
			Logger.info("EcNewAccountSetup","onDestroy>");
		
		// A pending or running verification is cancelled with interruption. The check-account task
		// below gets only a non-interrupting cancel, and only when RUNNING, so a PENDING one is
		// left alone.
		if(verifyTask != null && verifyTask.getStatus()!=AsyncTask.Status.FINISHED){
			verifyTask.cancel(true);
		}
		
		if(screenViews.mCheckAccountTask != null && screenViews.mCheckAccountTask.getStatus()==AsyncTask.Status.RUNNING){
			// Not interrupt even if it is running
			screenViews.mCheckAccountTask.cancel(false);
		}
		
		// The account pool is reset every time this activity is destroyed.
		EcAccountUtil.resetAccountPool(this);
	}
	
	/**
	 * The latest verification task, assigned by both the password and OAuth paths; null until the
	 * first one starts.
	 */
	private EcAccountUtil.GetAccountDataTask verifyTask;
}
