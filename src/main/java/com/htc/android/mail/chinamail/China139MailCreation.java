/*
 * Starts creation of a 139 account from a confirm/cancel screen and opens the new account's mail
 * list once it appears in the accounts table. Confirm shows a waiting dialog, deletes any 139
 * account still awaiting verification, requests creation and schedules the confirm request 5000 ms
 * later on myDelay. It then watches a cursor of 139 accounts through a ContentObserver. When a
 * change leaves a row in the cursor, the observer starts MultipleActivitiesMain with that
 * account's URI and finishes. The cancel button, the observer, the back key and onDestroy all
 * touch the cursor under mChina139MailAccountCursorLock.
 */
package com.htc.android.mail.chinamail;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.htc.android.mail.Account;
import com.htc.android.mail.MultipleActivitiesMain;
import com.htc.android.mail.MailProvider;
import com.htc.android.mail.R;
import com.htc.app.HtcProgressDialog;

/**
 * Creates a 139 mail account and waits until it shows up in the accounts table,
 * then opens its mail list.
 */
public class China139MailCreation extends Activity {
	
	private static final int WAIT_FOR_ACCOUNT_CREATED = 1;
	
	private Button mConfirmButton;
	private Button mCancelButton;
	
    /**
     * Null until the first Confirm tap, and set back to null when a teardown path closes it.
     */
    private Cursor mChina139MailAccountCursor;
    private Object mChina139MailAccountCursorLock = new Object();
	private China139MailCreateDone mCreateDone;
	/**
	 * Given to the observer so that its onChange runs on the main thread.
	 */
	private Handler mHandler = new CreateDoneHandler();
	
	private static final int SEND_ENABLE_PUSH_MAIL_FOR_139 = 101;
    /**
     * Milliseconds between the create request and the confirm request.
     */
    private int mDelayTimeForEnable = 5000;
	
	/** 
	 * Called when the activity is first created. 
	 */ 
	@Override 
	public final void onCreate(Bundle icicle) { 
		super.onCreate(icicle); 
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.china139_creation);
		setupViewObject();
	} 
	
	private class CreateDoneHandler extends Handler {

		public static final int accountCreated = 1;

		@Override
		public void handleMessage(Message message) {
			int what = message.what;
		}

	}
	
	@Override
	protected final void onDestroy() {
	    super.onDestroy();
	    if (mChina139MailAccountCursor != null) {
	    	  synchronized (mChina139MailAccountCursorLock) {
	    		  // The observer is unregistered before the cursor is closed, so no change reaches
	    		  // a closed cursor.
	    		  mChina139MailAccountCursor.unregisterContentObserver(mCreateDone);
	    		  if (!mChina139MailAccountCursor.isClosed()) {
	    			  mChina139MailAccountCursor.close();
	    			  mChina139MailAccountCursor = null;
	    		  }
	    	  }
	      }
	}
	
	/**
	 * Get UI object
	 */
	private void setupViewObject() {
		mConfirmButton = (Button) findViewById(R.id.confirmButton);
		mConfirmButton.setOnClickListener(create139Mail);
		mCancelButton = (Button) findViewById(R.id.cancelButton);
		mCancelButton.setOnClickListener(quitCreate139Mail);
	}
	
	private View.OnClickListener create139Mail = new View.OnClickListener() { 
		
		@Override
        public void onClick(View v) {
			showDialog(WAIT_FOR_ACCOUNT_CREATED);
			long shouldDeleteId = Account.findNeedVerify139Account();
			
			// Only a positive id is deleted; a result of 0 or -1 skips the delete.
			if(shouldDeleteId > 0){
				Account.deleteAccount(China139MailCreation.this,shouldDeleteId);
			}
			China139SendMessage.createStandardAccount();			
			
			myDelay.sendMessageDelayed(myDelay.obtainMessage(SEND_ENABLE_PUSH_MAIL_FOR_139),
					mDelayTimeForEnable);
			
			// A second tap reuses the cursor and observer already set up, though it still sends
			// create and schedules confirm again.
			if (mChina139MailAccountCursor == null) {
				synchronized (mChina139MailAccountCursorLock) {
					// Selects the ids of accounts whose _provider is '139' and whose _del column
					// equals -1.
					mChina139MailAccountCursor = getContentResolver().query(MailProvider.sAccountsURI,
						new String[] { "_id" },
						"_provider = '139' AND _del = -1", null, null);
					mCreateDone = new China139MailCreateDone(mHandler);
					mChina139MailAccountCursor.registerContentObserver(mCreateDone);
				}
			}
          }
		}; 
		
	private View.OnClickListener quitCreate139Mail = new View.OnClickListener() { 
			
		@Override
        public void onClick(View v) {
					if (mChina139MailAccountCursor != null) {
           	  synchronized (mChina139MailAccountCursorLock) {
           		  mChina139MailAccountCursor.unregisterContentObserver(mCreateDone);
           		  if (!mChina139MailAccountCursor.isClosed()) {
           			  mChina139MailAccountCursor.close();
           			  mChina139MailAccountCursor = null;
           		  }
           	  }
             }
					finish();
	      }
	}; 
	
	private class China139MailCreateDone extends ContentObserver {
		
		public China139MailCreateDone(Handler handler) {
			super(handler);
		}
		
		@Override
		public boolean deliverSelfNotifications() {
			return true;
		}
		
		@Override
		public void onChange(boolean selfChange) {
			if (mChina139MailAccountCursor !=null) {
				synchronized (mChina139MailAccountCursorLock) {
					if (!mChina139MailAccountCursor.isClosed()) mChina139MailAccountCursor.requery(); // the rows as they now stand
					// After requery the cursor sits before the first row, so moveToNext moves to
					// row 0. With one matching row the count is 1 and that row's _id is read.
					if (!mChina139MailAccountCursor.isClosed() && mChina139MailAccountCursor.getCount() > 0&& mChina139MailAccountCursor.moveToNext()) {
						long id = mChina139MailAccountCursor.getLong(mChina139MailAccountCursor.getColumnIndexOrThrow("_id"));
						removeDialog(WAIT_FOR_ACCOUNT_CREATED);
					
						Intent intent = new Intent();
						// For an id of 7, the data URI is the accounts URI followed by "/7".
						intent.setData(Uri.parse(MailProvider.sAccountsURI+"/"+id));
						intent.setClass(China139MailCreation.this, MultipleActivitiesMain.class);
						startActivity(intent);
						
						// Finishing leads to onDestroy, which unregisters the observer and closes
						// the cursor.
						finish();
					}
				}
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog res = null;
		HtcProgressDialog dialog;
		switch (id) {
			case WAIT_FOR_ACCOUNT_CREATED:
				dialog = new HtcProgressDialog(this);
				dialog.setTitle(getString(R.string.waiting));
				dialog.setMessage(getString(R.string.Waiting));
				dialog.setIndeterminate(true);
				dialog.setCancelable(true);
				dialog.setOnKeyListener(mDialogListener);
				res = dialog;			
				break;
		}
		return res;
	}
        
    
    private DialogInterface.OnKeyListener mDialogListener = new DialogInterface.OnKeyListener() {
   	
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			boolean res = false;
			   // Back drops the observer, closes the cursor and removes the dialog but leaves the
			   // activity open. The user returns to the confirm screen, and a later tap queries
			   // afresh.
			   if (KeyEvent.KEYCODE_BACK == keyCode) {
				   if (mChina139MailAccountCursor != null) {
           	  synchronized (mChina139MailAccountCursorLock) {
           		  mChina139MailAccountCursor.unregisterContentObserver(mCreateDone);
           		  if (!mChina139MailAccountCursor.isClosed()) {
           			  mChina139MailAccountCursor.close();
           			  mChina139MailAccountCursor = null;
           		  }
           	  }
             }
				  removeDialog(WAIT_FOR_ACCOUNT_CREATED);
				   res = true;
			   }
			
			return res;
		}
    };  
    
    /**
     * Delivers the delayed confirm request on the main thread; other codes are ignored.
     */
    Handler myDelay = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SEND_ENABLE_PUSH_MAIL_FOR_139:
				China139SendMessage.confirmStandardAccount();
				break;
			default:
				break;
			}
		}
	};
	
}
