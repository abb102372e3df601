/*
 * Asks the user to confirm replacing the 139 account passed in the "accountId" extra, then waits
 * for a new one to appear. Only the VERIFY_139_MAIL action opens the yes/no dialog. On Yes, the
 * old account is deleted, a progress dialog is shown, a receiver for MAIL_SERVICE_ACCOUNT_CREATED
 * is registered and mHandler runs the identify request. The receiver closes the screen once a
 * matching 139 account exists, and No or Back closes it sooner. mEnableReceiver records whether
 * the receiver is registered, so onDestroy unregisters it only then.
 */
package com.htc.android.mail.chinamail;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;

import com.htc.android.mail.Account;
import com.htc.android.mail.Mail;
import com.htc.android.mail.R;
import com.htc.app.HtcProgressDialog;
import com.htc.widget.HtcAlertDialog;

/** 
 *  Asks whether to replace the existing 139 account. On confirmation the old account
 *  is deleted and a progress dialog is shown until the new 139 account has been created.
 */
public class China139AccountVerify extends Activity {
	
	private static final String 	TAG =	"China139AccountVerify";
	private static final boolean DEBUG = Mail.MAIL_DEBUG;
    /**
     * Dialog ids passed to showDialog and built in onCreateDialog.
     */
    private final int MAIL_ACCOUNT_VERIFY = 0;
    private final int VERIFY_ACCOUNT_DIALOG = 1;
    private long mAccountId = -1;
    /**
     * Message codes handled by mHandler; this class only sends START_IDENTIFY.
     */
    private static final int START_VERIFY = 100;
    private static final int SEND_ENABLE_PUSH_MAIL_FOR_139 = 101;
    private static final int START_IDENTIFY = 102;
    
    /**
     * True only between startCreatedReceiver and stopCreatedReceiver.
     */
    private boolean mEnableReceiver = false;
    
    
    @Override
    public final void onCreate(Bundle icicle) {
    	super.onCreate(icicle);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	String action = getIntent().getAction();
    	mAccountId = getIntent().getLongExtra("accountId", -1);
    	
    	if(mAccountId == -1 && mAccountId > 0){
    		finish(); 
    	}else if(action.equals("com.htc.android.mail.intent.action.VERIFY_139_MAIL")){
    		showDialog(MAIL_ACCOUNT_VERIFY);
    	}else{
    		finish();
    	}
    }
    
    @Override
	protected final void onDestroy() {
    	super.onDestroy();
		// Unregistering a receiver that was never registered throws IllegalArgumentException, so
		// the flag matters when the user leaves before pressing Yes.
		if(mEnableReceiver) stopCreatedReceiver();
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
    	switch (id) {
		case MAIL_ACCOUNT_VERIFY:
			dialog = new HtcAlertDialog.Builder(this)
			.setTitle(R.string.china_139_mail)
			.setMessage(R.string.china_139_change_account)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface i, int j) {
					Account.deleteAccount(China139AccountVerify.this, mAccountId);
					showDialog(VERIFY_ACCOUNT_DIALOG);
					// The receiver is registered before the identify request is queued, and the
					// queued message runs only after this click returns, so a created broadcast
					// that follows the request can be caught.
					startCreatedReceiver();
					mHandler.obtainMessage(START_IDENTIFY).sendToTarget();
				}				
			})
			.setNegativeButton(R.string.no, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface i, int j) {
					finish();
				}				
			})
			.setCancelable(true)
			.create();
			break;
		case VERIFY_ACCOUNT_DIALOG:
			HtcProgressDialog verifyDialog = new HtcProgressDialog(this);
			verifyDialog.setTitle(getString(R.string.china_139_mail));
			verifyDialog.setMessage(getString(R.string.china_139_waiting_verify));
			verifyDialog.setIndeterminate(true);
			verifyDialog.setCancelable(true);
			verifyDialog.setOnKeyListener(mDialogListener);
			dialog = verifyDialog;			
			break;			
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
    }
    
    private DialogInterface.OnKeyListener mDialogListener = new DialogInterface.OnKeyListener() {
		
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			boolean res = false;
		   // Back removes the progress dialog and finishes, and onDestroy then unregisters the
		   // receiver. Returning true consumes the key, so the dialog's own cancel handling does
		   // not also run.
		   if (KeyEvent.KEYCODE_BACK == keyCode) {
			   removeDialog(VERIFY_ACCOUNT_DIALOG);
			   res = true;
			   finish();
		   }
			
			return res;
		}
	};
    
    private void startCreatedReceiver(){
    	IntentFilter iFilter = new IntentFilter();
    	iFilter.addAction("com.htc.android.mail.intent.action.MAIL_SERVICE_ACCOUNT_CREATED");
    	registerReceiver(mChina139AccountCreatedReceiver, iFilter);
    	mEnableReceiver = true;
    }
    
    private void stopCreatedReceiver(){
    	unregisterReceiver(mChina139AccountCreatedReceiver);
    	mEnableReceiver = false;
    }

    private BroadcastReceiver mChina139AccountCreatedReceiver = new BroadcastReceiver() { 

		@Override 
		public void onReceive(Context context, Intent intent) { 
			
			String action = intent.getAction();        
			if (action.equals("com.htc.android.mail.intent.action.MAIL_SERVICE_ACCOUNT_CREATED")) {
				String provider = intent.getStringExtra("provider");
				String email = intent.getStringExtra("email");
				
				String suffix = "139.com";
				// Only the suffix is checked, so an email ending in "mail.139.com" also matches,
				// while a provider other than "139" is ignored and the progress dialog stays up.
				if(provider.equals("139") && email.endsWith(suffix)){
					
					// A result of -1 leaves the dialog up to wait for a later broadcast.
					if(Account.find139Account() != -1){
						removeDialog(VERIFY_ACCOUNT_DIALOG);
						finish();
					}
				}
		}
      } 
    }; 
	
	/**
	 * Runs the China139SendMessage request chosen by the message code on the main thread; unknown
	 * codes are ignored.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case START_VERIFY:				
				China139SendMessage.createStandardAccount();
				break;
			case SEND_ENABLE_PUSH_MAIL_FOR_139:
				China139SendMessage.confirmStandardAccount();
				break;
			case START_IDENTIFY:
				China139SendMessage.identifyStandardAccount();
				break;				
			default:
				break;
			}
		}
	};
	private int mDelayTimeForEnable = 5000;

    
}
