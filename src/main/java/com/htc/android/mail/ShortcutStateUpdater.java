/*
 * Runs as a task that shows or hides the mail shortcut component according to whether any account
 * exists. It counts the accounts whose _del column is -1, enables MailShortcut for a positive
 * count and disables it otherwise.
 */
package com.htc.android.mail;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;

import com.htc.android.mail.provider.MailProviderContract;

final class ShortcutStateUpdater implements Runnable {
	
	final Context context;
	
	ShortcutStateUpdater(Context context) {
		this.context = context;
	}

	@Override
	public void run() {		
	// A null context ends the task without touching the component.
	if(context==null){
		return;
	}
	Cursor c = null;
	boolean enabled = false;
	try {
		 c= context.getContentResolver().query(
			 MailProviderContract.accounts,
			 new String[] { "count(_id) as _total" }, "_del = -1", null, null);
		if(c!=null && c.getCount()>0){
			if (MailUtils.DEBUG) Logger.debug("MailCommon", "count is " + c.getCount()); 
			if(c.moveToNext()){
				int columnIndex = c.getColumnIndexOrThrow("_total");
				int value = c.getInt(columnIndex);
				if (MailUtils.DEBUG) Logger.debug("MailCommon", "value is " + value); 
				// For example, a total of 3 enables the shortcut and a total of 0 disables it.
				enabled = (value > 0) ? true: false;
				if (MailUtils.DEBUG) Logger.debug("MailCommon", "enabled is " + enabled);
			}
		}
	} catch (Exception e) {
		// A failed query is logged and leaves enabled false, so the shortcut is then disabled.
		Logger.debug("MailCommon", "setMailShortcutState exception: " + e.getMessage());
	}
	Logger.debug("MailCommon", "set MailShortcut state is " 
			+ (enabled ? "COMPONENT_ENABLED_STATE_ENABLED" : "COMPONENT_ENABLED_STATE_DISABLED"));
	int newState = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
	PackageManager pkgMgr = context.getPackageManager();
	// The component is written only when its current setting differs, and DONT_KILL_APP keeps the
	// process running.
	if(pkgMgr.getComponentEnabledSetting(new ComponentName(context, MailShortcut.class)) != newState)
		pkgMgr.setComponentEnabledSetting(new ComponentName(context, MailShortcut.class), 
				enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED ,
					PackageManager.DONT_KILL_APP);
	if(c!=null && !c.isClosed()) c.close();
	
  }
}
