package com.htc.android.mail.easclient;

import android.content.DialogInterface;
import android.os.RemoteException;

/**
 * Cancelling this dialog calls stopAutoDiscover on the bound service, so an in-progress setup
 * request stops.
 */
class ServiceBCancelListener implements DialogInterface.OnCancelListener {
	final AbstractExchangeSetupActivity activity;

	ServiceBCancelListener(final AbstractExchangeSetupActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// The service may be unbound; a null check skips the call rather than failing.
		if (activity.easService != null) {
			try {
				activity.easService.stopAutoDiscover();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
}
