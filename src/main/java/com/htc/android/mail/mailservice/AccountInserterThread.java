/*
 * Runs on its own thread to make sure the accounts content provider has a row whose _account
 * column equals accountName. It queries for such a row first and inserts a one-column row only
 * when the query found none. A null cursor counts as no row, so the insert is still tried.
 */
package com.htc.android.mail.mailservice;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.htc.android.mail.MailSettings;

class AccountInserterThread extends Thread {
	AccountInserterThread (SetupAccountIntentService svc, String accountName) {
		this.service = svc;
		this.accountName = accountName;
	}

	@Override
	public void run() {
		final Uri uri = Uri.parse("content://com.htc.accounts/accounts");
		final String[] projection = {"_account"};
		String selection = "_account=?";
		String[] selectionArgs = {accountName};
		ContentResolver resolver = service.context.getContentResolver();
		boolean existAccount=false;
		Cursor c = null;
		try{
			c = resolver.query(uri, projection, selection, selectionArgs, null);
			if(c!=null && c.getCount()>0){
				existAccount=true;
				if (MailSettings.debugLog)
					Log.i("SetupAccountIntentService", "Account exist: " + existAccount);
			}
		}finally{
			// Closing in finally frees the cursor even when getCount or the log call throws.
			if(c!=null)c.close();
		}
		if(!existAccount){
			ContentValues values = new ContentValues ();
			values.put("_account", accountName);
			Uri ret = null;
			try {
				ret = resolver.insert(uri, values);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (MailSettings.infoLog) Log.i("SetupAccountIntentService", "Inserted URI: " + ret);
		}
	}

	final SetupAccountIntentService service;
	final String accountName;
}
