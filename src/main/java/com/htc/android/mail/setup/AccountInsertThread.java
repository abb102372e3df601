/*
 * Runs on a background thread to make sure the account provider has a row for one email address.
 * It queries the accounts URI for rows whose "_account" equals the escaped address. Only when that
 * query finds none does it insert a row holding just that address.
 * SaveSettingsView.checkAccountExists creates and starts it, and the content resolver is reached
 * through that view's activity.
 */
package com.htc.android.mail.setup;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.htc.android.mail.Logger;

class AccountInsertThread
extends Thread
{
    final SaveSettingsView settingsView;
    final String accountEmail;
    AccountInsertThread ( final SaveSettingsView form , final String accountEmail)
    {
        super();
        settingsView = form;
		this.accountEmail = accountEmail;
    }
    @Override
    public void run()
    {
    	
		boolean accExists = false;
		Cursor cur = null;
		String[] projection = new String[] {"_account"};
		String where = "_account" + "= " + DatabaseUtils.sqlEscapeString(accountEmail);
		cur = settingsView.activity.getContentResolver().query(AccountSetupIntent.ACCOUNTS_URI, projection, where, null, null);
		try {
			if (cur != null) {
				int cnt = cur.getCount();
				if (cnt > 0)
					accExists = true;
			}
		}
		finally {
			if (cur != null) {
				cur.close();
				cur = null;
			}
		}
    	
		if (!accExists) {
			Uri uri = null;
			ContentValues values = new ContentValues();
			values.put("_account", accountEmail);
			try {
				uri = settingsView.activity.getContentResolver().insert(AccountSetupIntent.ACCOUNTS_URI, values);
			}
			catch (Exception e) {
				// An insert failure is printed and swallowed, so uri stays null and the debug line
				// below logs null.
				e.printStackTrace();
			}
			if(SaveSettingsView.debugLog)
				Logger.debug("EcEditAccountSaveSettingsUI","Inserted URI: " + uri);
		}
    }
}
