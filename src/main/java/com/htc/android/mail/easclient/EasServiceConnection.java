/*
 * Connects the EAS app service to a setup activity. On connect, it wraps the binder as an
 * EasPimService, stores it on the activity and calls onServiceReady. On disconnect, it clears the
 * stored service.
 */
package com.htc.android.mail.easclient;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.htc.android.mail.eassvc.pim.EasPimService;
import com.htc.android.mail.eassvc.util.EasLog;

class EasServiceConnection implements ServiceConnection {
	final AbstractExchangeSetupActivity activity;
	
	EasServiceConnection(AbstractExchangeSetupActivity activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		if (AbstractExchangeSetupActivity.debug) EasLog.info( activity.className, "onServiceConnected" );
		// This keeps a late connection from reaching a destroyed activity.
		if (activity.activityDestroyed) {
			EasLog.d(activity.className, "onServiceConnected: activity is already destroyed.");
			return;
		}
		
		activity.easService = EasPimService.EasPimServiceStub.asInterface(service);
		activity.onServiceReady();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		if (AbstractExchangeSetupActivity.debug) EasLog.info( activity.className, "onServiceDisconnected" );
		activity.easService = null;
	}	
}
