/*
 * Connects the settings fragment to EasPimService: on connect it stores the service interface in
 * the fragment and starts AccountLoader on a new thread, and on disconnect it clears the stored
 * interface.
 */
package com.htc.android.mail.accountsettings;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.htc.android.mail.MailSettings;
import com.htc.android.mail.eassvc.pim.EasPimService;
import com.htc.android.mail.eassvc.util.EasLog;

class ContactServiceConnection implements ServiceConnection {

	final EasSettingFragment fragment;
	
	ContactServiceConnection(EasSettingFragment f)
	{
		fragment = f;
	}
	
	@Override
	public void onServiceConnected(ComponentName className, IBinder service)
	{
		if (MailSettings.debugLog) EasLog.logDebug(fragment.tag, fragment.accountId, "onServiceConnected");
		// A connection that arrives after the fragment is destroyed is ignored, leaving service
		// unset.
		if(fragment.destroyed){
			EasLog.logWarning(fragment.tag, "handleMessage: mIsDestory == true, return");
			return;
		}
		
		fragment.service = EasPimService.Stub.asInterface(service);

		
		// onServiceConnected is delivered on the main thread, so the loader's work runs on a
		// separate thread instead.
		new Thread(new AccountLoader(this)).start();
	}
	
	@Override
	public void onServiceDisconnected(ComponentName className)
	{
		if (MailSettings.debugLog) EasLog.logDebug(fragment.tag, fragment.accountId, "onServiceDisconnected");
		fragment.service = null;
	}
}
