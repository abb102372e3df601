/*
 * Does nothing when easService is null; a RemoteException from the stopTestServer call is printed
 * and not rethrown.
 */
package com.htc.android.mail.easclient;

import android.content.DialogInterface;
import android.os.RemoteException;

/**
 * Cancelling this dialog calls stopTestServer on the bound service.
 */
class ServiceCCancelListener implements DialogInterface.OnCancelListener {
	final AbstractExchangeSetupActivity activity;

	ServiceCCancelListener(final AbstractExchangeSetupActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (activity.easService != null) {
			try {
				activity.easService.stopTestServer();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
}
